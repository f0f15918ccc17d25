/*
 * Shows the sub-packages of one package group as an expandable list, and each group expands into
 * its lessons. The group id comes from the "package_group_id" extra and the toolbar title from
 * "package_name". Sub-packages are read when the screen opens, while a group's lessons are read
 * only the first time it is expanded. Tapping a lesson opens DetailActivity for a result, and a
 * returned favorite flag is written into the cached lesson before the list redraws. Submitting a
 * search opens DetailedListActivity limited to this group, with the same request code, so the
 * favorite result it forwards goes through the same handler.
 */
package ralvivex.com.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.List;

import ralvivex.com.R;
import ralvivex.com.env.Analytics;
import ralvivex.com.env.DBHelper;
import ralvivex.com.model.LessonSummary;
import ralvivex.com.model.SubPackage;

@SuppressWarnings("deprecation")
public class ListActivity extends CommonActivity {
    private static final String LOG_TAG
            = "ListActivity";
    /**
     * Request code used for both DetailActivity and DetailedListActivity; onActivityResult handles
     * results of either.
     */
    private static final int FAVORITE_CHANGED = 1234;

    private int mPackageGroupId;

    private ExpandableListView mListView;
    private SearchView mSearchView;

    private ExpandableListAdapter mAdapter;

    /** 最後に選択されたレッスン概要。お気に入りの変更を反映するために保持する。 */
    private LessonSummary mSummaryCache;

    @Override
    public boolean isBillingEnabled() {
        return true;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setContentView(R.layout.list_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSearchView = new SearchView(this);
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus collapses the search field back to its icon.
                    mSearchView.setIconified(true);
                }
            }
        });

        mListView = findViewById(R.id.expandable_listview);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView parent, final View view
                    , final int groupPosition, final int childPosition, final long id
            ) {
                // getChild needs the group's lessons loaded; a child can only be clicked after its
                // group has expanded, and expanding loads them.
                LessonSummary lesson = mAdapter.getChild(groupPosition, childPosition);
                // Keeps the very object the adapter shows, so onActivityResult can change its
                // favorite flag in place.
                mSummaryCache = lesson;
                Analytics.sendEvent(getApplication(), "Lesson", lesson.title.toString());
                Intent intent = new Intent(ListActivity.this, DetailActivity.class);
                intent.putExtra("lesson_id", lesson.lessonId);
                intent.putExtra("lesson_title", lesson.title);
                ListActivity.this.startActivityForResult(intent, FAVORITE_CHANGED);
                return true;
            }
        });

        Intent intent = getIntent();
        // The default is 0, not negative. DetailedListActivity searches everything only for
        // negative ids, so a search started from here is always limited to this id.
        mPackageGroupId = intent.getIntExtra("package_group_id", 0);
        String packageName = intent.getStringExtra("package_name");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(packageName);
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadData(mPackageGroupId);

        Analytics.sendScreenName(getApplication(), "Sub-package List Screen");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.add(Menu.NONE, R.string.search_title
                , Menu.NONE, R.string.search_title).setIcon(R.drawable.ic_search);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionView(item, mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // The posted call collapses the field again after the current event has been
                // handled.
                mSearchView.setIconified(true);
                mSearchView.post(new Runnable() {
                    @Override
                    public void run() {
                        mSearchView.setIconified(true);
                    }
                });
                String value;
                if (query == null) {
                    value = "";
                }else {
                    value = query.trim();
                }
                // A blank submission is consumed with no search started.
                if (value.isEmpty()) {
                    return true;
                }
                Analytics.sendEvent(getApplication(), "Search", value);

                // 遷移。
                Intent intent = new Intent(ListActivity.this, DetailedListActivity.class);
                // LIST_TYPE_ALL with this screen's group id makes DetailedListActivity search only
                // inside this group.
                intent.putExtra("list_type", DetailedListActivity.LIST_TYPE_ALL);
                intent.putExtra("keyword", value);
                intent.putExtra("package_group_id", mPackageGroupId);
                // DetailedListActivity passes a favorite change back through setResult, and it
                // arrives in onActivityResult under this same code.
                ListActivity.this.startActivityForResult(intent, FAVORITE_CHANGED);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FAVORITE_CHANGED && resultCode == RESULT_OK && data != null
                && mSummaryCache != null
        ) {
            int lessonId = data.getIntExtra("lesson_id", -1);
            boolean isFavorite = data.getBooleanExtra("favorite", false);
            // 該当のアイテムが見つかった場合は、
            if (lessonId == mSummaryCache.lessonId) {
                mSummaryCache.favorite = isFavorite;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the sub-packages on the calling thread. Each one's lessons start null and are loaded
     * when its group is first expanded.
     */
    private void loadData(final int packageGroupId) {
        SQLiteDatabase db = DBHelper.getInstance(this)
                .getWritableDatabase();
        mAdapter = new ExpandableListAdapter(db
                , SubPackage.loadList(db, packageGroupId)
        );
        mListView.setAdapter(mAdapter);
    }

    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Expanded state per group, 1 or 0, used only to pick the arrow icon; sized once from the
         * sub-package count.
         */
        private int [] groupStatus;
        private LayoutInflater mInflater;

        private List<SubPackage> mSubPackages;
        private SQLiteDatabase mDb;

        public ExpandableListAdapter(final SQLiteDatabase db
                , final List<SubPackage> subPackages
        ) {
            mDb = db;
            mInflater = getLayoutInflater();
            mSubPackages = subPackages;
            groupStatus = new int[mSubPackages.size()];
            // The constructor registers expand and collapse listeners on mListView, replacing any
            // set by an earlier adapter.
            setListEvent();
        }

        private void setListEvent() {
            mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(final int groupPosition) {
                    // The flag is set before loading so the next getGroupView draws the expanded
                    // icon.
                    groupStatus[groupPosition] = 1;
                    SubPackage subPackage = mSubPackages.get(groupPosition);
                    // レッスン一覧は初めて開いたときに読み込む。
                    if (subPackage.lessons == null) {
                        subPackage.lessons = LessonSummary.loadList(mDb, subPackage.packageGroupId
                                , subPackage.subPackageId
                        );
                        // Notifying makes the view ask getChildrenCount again, which gave 0 while
                        // lessons was null.
                        notifyDataSetChanged();
                    }
                }
            });
            mListView.setOnGroupCollapseListener(
                    new ExpandableListView.OnGroupCollapseListener() {

                        @Override
                        public void onGroupCollapse(final int groupPosition) {
                            groupStatus[groupPosition] = 0;
                        }
                    });
        }

        @Override
        public LessonSummary getChild(final int groupPosition, final int childPosition) {
            // Valid only after the group has been expanded; lessons is null before that.
            return mSubPackages.get(groupPosition).lessons.get(childPosition);
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            // Every child has id 0.
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition
                , final int childPosition, final boolean isLastChild, View convertView
                , final ViewGroup parent
        ) {
            LessonSummaryViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lesson_summary_item, null);
                holder = new LessonSummaryViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.desc = convertView.findViewById(R.id.descr);
                holder.favorite = convertView.findViewById(R.id.favorite);
                convertView.setTag(holder);
            } else {
                holder = (LessonSummaryViewHolder) convertView.getTag();
            }
            LessonSummary lesson = mSubPackages.get(groupPosition).lessons.get(childPosition);

            holder.title.setText(lesson.title);
            holder.desc.setText(lesson.summary);
            holder.favorite.setVisibility(lesson.favorite ? View.VISIBLE : View.GONE);
            return convertView;
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            List<LessonSummary> list = mSubPackages.get(groupPosition).lessons;
            // A group never expanded counts as having no children.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return mSubPackages.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mSubPackages.size();
        }

        @Override
        public long getGroupId(final int groupPosition) {
            // The group id is the position, which hasStableIds declares stable.
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded
                , View convertView, final ViewGroup parent
        ) {
            PackageViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.package_item, null);
                holder = new PackageViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.accessory = convertView.findViewById(R.id.accessory);
                convertView.setTag(holder);
            } else {
                holder = (PackageViewHolder) convertView.getTag();
            }

            // 0 means collapsed, which is also the initial value of each new array slot.
            if (groupStatus[groupPosition] == 0) {
                holder.accessory.setImageResource(R.drawable.ic_folded);
            } else {
                holder.accessory.setImageResource(R.drawable.ic_expanded);
            }

            holder.title.setText(mSubPackages.get(groupPosition).title);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return true;
        }

        /** Viewの使い回しに使う領域。 */
        class PackageViewHolder {
            TextView title;
            ImageView accessory;
        }
        class LessonSummaryViewHolder {
            TextView title;
            TextView desc;
            ImageView favorite;
        }
    }
}
