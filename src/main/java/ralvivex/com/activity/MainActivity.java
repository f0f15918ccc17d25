/*
 * Builds the home list from two fixed entries followed by every package group read from the
 * database, and turns a tap into a screen launch. Positions 0 and 1 start DetailedListActivity
 * with a list type. Any later position is shifted back by two to find its group in mPackageGroups,
 * and that group's id and name are passed to ListActivity.
 */
package ralvivex.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ralvivex.com.R;
import ralvivex.com.env.Analytics;
import ralvivex.com.env.DBHelper;
import ralvivex.com.model.PackageGroup;

/**
 * The home screen: Favourites and Lookup first, then one row for each package group.
 */
public class MainActivity extends CommonActivity {
    /**
     * Kept in the same order as the titles after the first two, so a row position minus two
     * indexes it.
     */
    private List<PackageGroup> mPackageGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setSupportActionBar(findViewById(R.id.toolbar));

        mPackageGroups = PackageGroup.loadList(DBHelper.getInstance(this).getWritableDatabase());
        List<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.main_favorite_title));
        titles.add(getString(R.string.main_lookup_title));
        for (PackageGroup group : mPackageGroups)
            titles.add(group.name);

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Position 0 maps to the favourites list type and position 1 to the all-lessons
                // type.
                if (position < 2) {
                    // Lookup passes no package group, so it searches all of them.
                    intent = new Intent(MainActivity.this, DetailedListActivity.class);
                    intent.putExtra("list_type", position == 0
                            ? DetailedListActivity.LIST_TYPE_FAVORITE : DetailedListActivity.LIST_TYPE_ALL);
                } else {
                    // Example: with two groups the list has four rows, and a tap on row 3 reads
                    // mPackageGroups.get(1).
                    PackageGroup group = mPackageGroups.get(position - 2);
                    intent = new Intent(MainActivity.this, ListActivity.class);
                    intent.putExtra("package_group_id", group.packageGroupId);
                    intent.putExtra("package_name", group.name);
                }
                startActivity(intent);
            }
        });

        // Sent once each time the screen is created, including re-creation after a configuration
        // change.
        Analytics.sendScreenName(getApplication(), "Main Screen");
    }
}
