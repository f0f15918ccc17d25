/*
 * Drives each screen through Robolectric the way the app launches it, using intents with the same
 * extras the screens send each other. Each test checks views, stored rows, preferences, logs or
 * started activities. The tests rely on the bundled database contents, such as lesson ids 1, 2, 7
 * and 11 and group ids 1 and 2, and on AppTestCase resetting the singletons before each one. Audio
 * comes from a local HTTP server, and voice recording uses a shadow that makes very short
 * recordings fail to stop.
 */
package ralvivex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;

import ralvivex.com.activity.DetailActivity;
import ralvivex.com.activity.DetailedListActivity;
import ralvivex.com.activity.ListActivity;
import ralvivex.com.activity.MainActivity;
import ralvivex.com.env.DBHelper;
import ralvivex.com.model.Lesson;
import ralvivex.com.widget.ProgressIndicator;
import ralvivex.com.widget.ProgressScroller;

/** One test for each job of the app, started as the app starts it. */
public class JobsTest extends AppTestCase {

    /**
     * Returns the resource id the view's drawable was created from, so icon state can be compared
     * with R.drawable ids.
     */
    static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds the same extras that MainActivity sends to ListActivity.
     */
    static Intent group(int id, String name) {
        return intent(ListActivity.class).putExtra("package_group_id", id).putExtra("package_name", name);
    }

    /**
     * Uses the extras the lesson page reads; the title becomes its toolbar title.
     */
    static Intent lesson(int id, String title) {
        return intent(DetailActivity.class).putExtra("lesson_id", id).putExtra("lesson_title", title);
    }

    @Test
    public void launcherListsGroupsAndOpensThem() {
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        ListView list = main.findViewById(R.id.listview);
        // Two fixed entries plus two package groups give four rows; row 3 is the second group, so
        // its id 2 and its name are sent.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Travel English", list.getAdapter().getItem(3));
        shadowOf(list).performItemClick(3);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("package_group_id", 0));
        assertEquals("Travel English", next.getStringExtra("package_name"));

        // getNextStartedActivity takes each started intent off the queue, so each click is checked
        // against its own intent.
        shadowOf(list).performItemClick(0);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailedListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DetailedListActivity.LIST_TYPE_FAVORITE, next.getIntExtra("list_type", -1));
        shadowOf(list).performItemClick(1);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailedListActivity.LIST_TYPE_ALL, next.getIntExtra("list_type", -1));
        assertFalse(next.hasExtra("package_group_id"));
    }

    @Test
    public void packageGroupExpandsSubPackageToLessons() {
        ListActivity screen = start(ListActivity.class, group(1, "Everyday English"));
        assertEquals("Everyday English", screen.getSupportActionBar().getTitle());
        ExpandableListView view = screen.findViewById(R.id.expandable_listview);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        // Group 1 has three sub-packages; a collapsed header reports no children, and expanding
        // the second one gives three lessons.
        assertEquals(3, adapter.getGroupCount());
        assertEquals(0, adapter.getChildrenCount(1));

        view.expandGroup(1);
        assertEquals(3, adapter.getChildrenCount(1));
        View header = adapter.getGroupView(1, true, null, view);
        assertEquals("Shopping", ((TextView) header.findViewById(R.id.title)).getText().toString());
        // The expanded header shows the expanded accessory icon; the first lesson row is not a
        // favourite, so its star is hidden.
        assertEquals(R.drawable.ic_expanded, iconOf(header.findViewById(R.id.accessory)));
        View row = adapter.getChildView(1, 0, false, null, view);
        assertEquals("Buying Groceries", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.descr)).getText().toString().startsWith("Find what you need"));
        assertEquals(View.GONE, row.findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void lessonPageShowsTitleAndHtml() {
        DetailActivity page = start(DetailActivity.class, lesson(7, "Ordering Coffee"));
        assertEquals("Ordering Coffee", page.getSupportActionBar().getTitle());
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webView));
        String html = web.getLastLoadDataWithBaseURL().data;
        // The page wraps the lesson HTML with a SetURL script that forwards audio links to the
        // AndroidFunction bridge, which is registered as a DetailActivity.JavaScriptInterface.
        assertTrue(html.contains("function SetURL(url){    AndroidFunction.playAudio(url);}"));
        assertTrue(html.contains("<a href=\"javascript:SetURL('coffee.wav')\">"));
        assertTrue(web.getJavascriptInterface("AndroidFunction") instanceof DetailActivity.JavaScriptInterface);
    }

    @Test
    public void favouriteFromLessonPageIsStoredAndRedrawsTheStar() {
        ListActivity screen = start(ListActivity.class, group(1, "Everyday English"));
        ExpandableListView view = screen.findViewById(R.id.expandable_listview);
        view.expandGroup(0);
        // With group 0 expanded, flat position 0 is the header, so position 2 is its second child,
        // lesson 2.
        view.performItemClick(null, 2, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("Introducing Yourself", open.getStringExtra("lesson_title"));

        DetailActivity page = start(DetailActivity.class, open);
        idle();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // Selecting the favourite item switches the menu title to the reset text, stores the flag
        // for lesson 2 and sets RESULT_OK for the caller.
        page.onOptionsItemSelected(toolbar.getMenu().findItem(R.string.main_set_favorite));
        idle();
        assertEquals(string(R.string.main_reset_favorite),
                toolbar.getMenu().findItem(R.string.main_set_favorite).getTitle().toString());
        assertTrue(Lesson.load(db(), 2).favorite);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // Delivering that result to the list screen makes the same child row show its star.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        View row = view.getExpandableListAdapter().getChildView(0, 1, false, null, view);
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void favouritesListShowsFavouritesFiltersAndSaysWhenEmpty() throws Exception {
        Intent favourites = intent(DetailedListActivity.class)
                .putExtra("list_type", DetailedListActivity.LIST_TYPE_FAVORITE);
        // With no favourites the list holds one row carrying the empty message; rowText with id 0
        // reads the row itself.
        ListView empty = loadedList(start(DetailedListActivity.class, favourites));
        assertEquals(string(R.string.no_favorite_yet), rowText(empty, 0, 0));

        // Marking lessons 7 and 11 and then reopening the screen gives two rows sorted by title,
        // each labelled with its group and sub-package.
        Lesson.load(db(), 7).setFavorite(db(), true);
        Lesson.load(db(), 11).setFavorite(db(), true);
        DetailedListActivity screen = start(DetailedListActivity.class, favourites);
        ListView list = loadedList(screen);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Asking for Directions", rowText(list, 0, R.id.title));
        assertEquals("Travel English > At the Hotel", rowText(list, 0, R.id.category));

        // Submitting a query reloads the same screen, and the keyword narrows the favourites to
        // one.
        search(screen).setQuery("coffee", true);
        list = loadedList(screen);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ordering Coffee", rowText(list, 0, R.id.title));
    }

    @Test
    public void searchWithinAGroupOrAcrossAll() throws Exception {
        ListActivity travel = start(ListActivity.class, group(2, "Travel English"));
        // The padded query is trimmed before it is passed on, together with the current group id.
        search(travel).setQuery(" coffee ", true);
        Intent scoped = shadowOf(travel).getNextStartedActivity();
        assertEquals("coffee", scoped.getStringExtra("keyword"));
        assertEquals(2, scoped.getIntExtra("package_group_id", -1));
        ListView none = loadedList(start(DetailedListActivity.class, scoped));
        // No lesson in group 2 matches, so the scoped list shows a single no-result row.
        assertEquals(string(R.string.no_search_result), rowText(none, 0, 0));

        DetailedListActivity lookup = start(DetailedListActivity.class, intent(DetailedListActivity.class));
        // Opened with no extras, the lookup screen first shows a prompt row. An upper-case query
        // still finds a match because SQLite LIKE ignores ASCII letter case, and the query becomes
        // the title.
        assertEquals(string(R.string.search_message), rowText(loadedList(lookup), 0, 0));
        search(lookup).setQuery("PASSPORT", true);
        ListView found = loadedList(lookup);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Checking In", rowText(found, 0, R.id.title));
        assertEquals("PASSPORT", lookup.getSupportActionBar().getTitle());
    }

    @Test
    public void lessonAudioDownloadsIsCachedPlaysAndSeeks() throws Exception {
        // serveAudio points SharedData at a local server, so audio requests reach stubs/audio and
        // are recorded in audioRequests.
        HttpServer server = serveAudio();
        try {
            DetailActivity page = start(DetailActivity.class, lesson(7, "Ordering Coffee"));
            DetailActivity.JavaScriptInterface js = (DetailActivity.JavaScriptInterface)
                    shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("AndroidFunction");
            ImageView play = page.findViewById(R.id.btn_audio_play);
            ProgressIndicator download = page.findViewById(R.id.download_progress);
            ProgressScroller scroller = page.findViewById(R.id.audio_progress);
            // Play stays disabled until the audio is ready.
            assertFalse(play.isEnabled());

            // The bridge call starts a download; once it finishes, the bar reaches 1 and hides,
            // and playback starts with the pause icon showing.
            js.playAudio("coffee.wav");
            waitFor(() -> play.isEnabled());
            assertEquals(1f, download.getProgress(), 0f);
            assertEquals(View.GONE, download.getVisibility());
            assertEquals(R.drawable.ic_pause, iconOf(play));

            // A click pauses, and touching the middle of the scroller seeks to half of the 400 ms
            // clip and resumes playback.
            play.performClick();
            assertEquals(R.drawable.ic_play, iconOf(play));
            float middle = scroller.getWidth() / 2f;
            scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 1, 0));
            idle();
            assertEquals(0.5f, scroller.getProgress(), 0.01f);
            assertEquals(R.drawable.ic_pause, iconOf(play));

            // Asking for the same file again plays it without a second request, so only one path
            // reaches the server.
            js.playAudio("coffee.wav");
            idle();
            assertEquals(R.drawable.ic_pause, iconOf(play));
            assertEquals(Arrays.asList("/coffee.wav"), audioRequests);

            // A file the server answers with 404 ends in the download-failed dialog.
            js.playAudio("missing.wav");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(string(R.string.message_download_failed),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    /** A recorder that, as on a device, fails to stop when it has recorded next to nothing. */
    @Implements(MediaRecorder.class)
    public static class ShadowDeviceRecorder extends ShadowMediaRecorder {
        /**
         * Uptime when recording began, which stop compares against to decide whether to fail.
         */
        private long startedAt;

        @Implementation
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // Less than one second of uptime makes the stop throw; a stop 0 ms after start fails,
            // while one 30 s later succeeds.
            if (SystemClock.uptimeMillis() - startedAt < 1000)
                throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    @Test
    @Config(shadows = ShadowDeviceRecorder.class)
    public void voiceRecordsWithPermissionStopsAfter30SecondsAndPlaysBack() throws Exception {
        // Storage is granted up front, so only the microphone permission is missing on the first
        // tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailActivity page = start(DetailActivity.class, lesson(1, "Greeting a Friend"));
        ImageView record = page.findViewById(R.id.btn_voice_record);
        ImageView play = page.findViewById(R.id.btn_voice_play);

        // Without RECORD_AUDIO the tap only asks for that permission, and recording does not
        // start.
        record.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(R.drawable.ic_record, iconOf(record));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record.performClick();
        record.performClick();
        assertEquals(R.drawable.ic_stop, iconOf(record));
        // This stop comes without the clock moving, so the shadow recorder throws; the icon still
        // returns to record.
        record.performClick();
        idle();
        assertEquals(R.drawable.ic_record, iconOf(record));
        record.performClick();
        assertEquals(R.drawable.ic_stop, iconOf(record));
        assertFalse(play.isEnabled());
        // Writes a three-byte file named recorded into the external cache directory, or into the
        // internal one when there is none.
        File dir = page.getExternalCacheDir() != null ? page.getExternalCacheDir() : page.getCacheDir();
        Files.write(new File(dir, "recorded").toPath(), new byte[]{1, 2, 3});
        // Thirty seconds on the main looper reach the recording limit, and that stop passes the
        // one-second rule. The file then enables playback, whose button shows stop while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(R.drawable.ic_record, iconOf(record));

        assertTrue(play.isEnabled());
        play.performClick();
        assertEquals(R.drawable.ic_stop, iconOf(play));
    }

    @Test
    public void purchasePromptAfterTheCountdownAndItsButtons() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putInt("purchase_countdown", 2).apply();
        // No prompt appears when the list screen opens with the countdown at 2.
        start(ListActivity.class, group(1, "Everyday English"));
        assertNull(ShadowDialog.getLatestDialog());

        // Each pass sets the countdown to 1, so the lesson page shows the prompt and resets the
        // countdown to 80. The positive button then sets it to 0 and opens the store page, neutral
        // leaves 80, and negative sets 0 without opening anything.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        int[] countdowns = {0, 80, 0};
        for (int i = 0; i < buttons.length; i++) {
            preferences.edit().putInt("purchase_countdown", 1).apply();
            DetailActivity page = start(DetailActivity.class, lesson(1, "Greeting a Friend"));
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertEquals(80, preferences.getInt("purchase_countdown", -1));
            prompt.getButton(buttons[i]).performClick();
            idle();
            assertEquals(countdowns[i], preferences.getInt("purchase_countdown", -1));
            Intent store = shadowOf(page).getNextStartedActivity();
            assertEquals(i == 0 ? "market://details?id=ralvivex.com" : null, store == null ? null : store.getDataString());
        }
    }

    @Test
    public void analyticsLogsScreenNamesAndEvents() {
        // Screen names and the search action appear in the Robolectric log under the
        // FirebaseAnalytics tag.
        start(MainActivity.class, intent(MainActivity.class));
        ListActivity screen = start(ListActivity.class, group(1, "Everyday English"));
        search(screen).setQuery("coffee", true);
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(log, log.contains("item_name=Main Screen"));
        assertTrue(log, log.contains("item_name=Sub-package List Screen"));
        assertTrue(log, log.contains("msg='Search Action=coffee'"));
    }

    @Test
    public void firstOpenCopiesTheBundledDatabase() {
        // The database file does not exist before the first open.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("data.sqlite");
        assertFalse(file.exists());
        // A context whose resources come from the system has no bundled database asset, so opening
        // fails and no file is left behind.
        Context noAsset = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return Resources.getSystem();
            }
        };
        assertThrows(RuntimeException.class, () -> DBHelper.getInstance(noAsset));
        assertFalse(file.exists());

        // A normal open copies the bundled file, with version 20009, 12 lessons and 5
        // sub-packages.
        SQLiteDatabase db = db();
        assertTrue(file.exists());
        assertEquals(20009, db.getVersion());
        assertEquals(12, DatabaseUtils.queryNumEntries(db, "tblDetail"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "tblSubPackage"));

        // The helper counts opens: db() made one and these two calls make three, so the database
        // closes only on the third close.
        DBHelper helper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase();
        helper.getWritableDatabase();
        helper.close();
        helper.close();
        assertTrue(db.isOpen());
        helper.close();
        assertFalse(db.isOpen());
    }
}
