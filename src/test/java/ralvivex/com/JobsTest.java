package ralvivex.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralvivex.com.activity.ListActivity;
import ralvivex.com.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Test
    public void launcherListsGroupsAndOpensThem() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.listview);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Everyday English", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
    }
}
