/*
 * JUnit tests, run under Robolectric, that fix how the app behaves in its search lists, search
 * box, favourite stars, progress scroller, audio provider, purchase countdown and bundled
 * database. Each test starts activities or calls app classes directly, then checks views, started
 * intents, activity results, preferences, log lines or recorded HTTP requests. Within a test the
 * steps must run in order, because later checks depend on earlier writes, such as a favourite set
 * before a list is started or a countdown value stored before a screen opens.
 */
package ralvivex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import androidx.appcompat.widget.SearchView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ralvivex.com.activity.DetailActivity;
import ralvivex.com.activity.DetailedListActivity;
import ralvivex.com.activity.ListActivity;
import ralvivex.com.activity.MainActivity;
import ralvivex.com.env.DBHelper;
import ralvivex.com.env.LessonAudioProvider;
import ralvivex.com.model.Lesson;
import ralvivex.com.widget.ProgressScroller;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestCase {

    /**
     * Builds the intent that opens DetailedListActivity as a search, with the given keyword in the
     * "keyword" extra.
     */
    static Intent lookup(String keyword) {
        return intent(DetailedListActivity.class).putExtra("keyword", keyword);
    }

    @Test
    public void searchListIndexesTitlesByInitialAndFavouritesHaveNoIndex() throws Exception {
        // With keyword "e" the sections are the distinct title initials in order.
        // getPositionForSection gives the first row of each initial: 'B' starts at row 2, so two
        // 'A' titles come first, and 'T', the ninth section, starts at row 11.
        ListView list = loadedList(start(DetailedListActivity.class, lookup("e")));
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        assertArrayEquals(new Object[]{"A", "B", "C", "G", "I", "O", "P", "S", "T"}, index.getSections());
        assertEquals(0, index.getPositionForSection(0));
        assertEquals(2, index.getPositionForSection(1));
        assertEquals(5, index.getPositionForSection(2));
        assertEquals(11, index.getPositionForSection(8));

        // Lesson 3 is made a favourite first so the favourites list has a row; its adapter still
        // reports no sections and answers 0 for any section number.
        Lesson.load(db(), 3).setFavorite(db(), true);
        ListView favourites = loadedList(start(DetailedListActivity.class, intent(DetailedListActivity.class)
                .putExtra("list_type", DetailedListActivity.LIST_TYPE_FAVORITE)));
        assertNull(((SectionIndexer) favourites.getAdapter()).getSections());
        assertEquals(0, ((SectionIndexer) favourites.getAdapter()).getPositionForSection(3));
    }

    /**
     * Reads the SearchView's private listener field mOnQueryChangeListener by reflection and calls
     * onQueryTextSubmit, so the query reaches the app's handler exactly as given, blanks included.
     */
    static void submit(SearchView view, String query) throws Exception {
        Field listener = SearchView.class.getDeclaredField("mOnQueryChangeListener");
        listener.setAccessible(true);
        ((SearchView.OnQueryTextListener) listener.get(view)).onQueryTextSubmit(query);
    }

    @Test
    public void blankSearchesAreIgnoredAndTheSameKeywordIsNotLoadedAgain() throws Exception {
        ListActivity screen = start(ListActivity.class, JobsTest.group(1, "Everyday English"));
        // A query of spaces only must not start any activity from the group list.
        submit(search(screen), "   ");
        assertNull(shadowOf(screen).getNextStartedActivity());

        DetailedListActivity results = start(DetailedListActivity.class, lookup("taxi"));
        ListAdapter shown = loadedList(results).getAdapter();
        // A blank submit, and the loaded keyword padded with spaces, must both leave the very same
        // adapter object in place, so neither reloads the list.
        submit(search(results), "   ");
        search(results).setQuery(" taxi ", true);
        assertSame(shown, loadedList(results).getAdapter());
        // FirebaseAnalytics writes each event to the log under this tag, so the missing "Search
        // Action=" text shows that neither ignored query was reported.
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("Search Action="));

        // A new keyword swaps in a new adapter whose first row is "Paying by Card".
        search(results).setQuery("card", true);
        assertNotSame(shown, loadedList(results).getAdapter());
        assertEquals("Paying by Card", rowText(loadedList(results), 0, R.id.title));
    }

    @Test
    public void searchListRedrawsTheStarAndPassesTheResultOn() throws Exception {
        DetailedListActivity results = start(DetailedListActivity.class, lookup("coffee"));
        ListView list = loadedList(results);
        // Clicking the first coffee row opens the lesson with id 7, sent as lesson_id.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(results).getNextStartedActivity();
        assertEquals(7, open.getIntExtra("lesson_id", 0));

        // A result that names another lesson (3) leaves row 0's star GONE.
        Intent other = new Intent().putExtra("lesson_id", 3).putExtra("favorite", true);
        shadowOf(results).receiveResult(open, Activity.RESULT_OK, other);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.favorite).getVisibility());

        Intent changed = new Intent().putExtra("lesson_id", 7).putExtra("favorite", true);
        // A result for lesson 7 with favorite true shows the star on redraw, and the same
        // lesson_id and favorite flag become this screen's own RESULT_OK result, passing the
        // change on to its caller.
        shadowOf(results).receiveResult(open, Activity.RESULT_OK, changed);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.favorite).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        assertEquals(7, shadowOf(results).getResultIntent().getIntExtra("lesson_id", 0));
        assertTrue(shadowOf(results).getResultIntent().getBooleanExtra("favorite", false));
    }

    /**
     * Builds a touch event at horizontal position x, with down time and event time 0, y of 1 and
     * no meta state.
     */
    static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, 0, action, x, 1, 0);
    }

    @Test
    public void scrollerClampsAndSendsOnlyMovesPastTheThreshold() {
        DetailActivity page = start(DetailActivity.class, JobsTest.lesson(1, "Greeting a Friend"));
        // The download progress view does not consume a touch down.
        assertFalse(page.findViewById(R.id.download_progress).onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1)));

        ProgressScroller scroller = page.findViewById(R.id.audio_progress);
        // setProgress clamps to the range 0 to 1: 1.5 becomes 1 and -0.5 becomes 0.
        scroller.setProgress(1.5f);
        assertEquals(1f, scroller.getProgress(), 0f);
        scroller.setProgress(-0.5f);
        assertEquals(0f, scroller.getProgress(), 0f);

        List<Float> sent = new ArrayList<Float>();
        scroller.setOnProgressScrollListener(sent::add);
        // Positions are fractions of the track, which is the width minus left and right padding. A
        // down inside the left padding is not consumed.
        int left = scroller.getPaddingLeft();
        float track = scroller.getWidth() - left - scroller.getPaddingRight();
        assertFalse(scroller.onTouchEvent(touch(MotionEvent.ACTION_DOWN, left / 2f)));
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_DOWN, left + 0.40f * track)));
        // All moves are consumed, but no callback runs until the looper idles. Then only 0.40 and
        // 0.46 arrive: 0.44 and the move to 1.2 add nothing. getProgress stays at the 0 last set,
        // so dragging does not change it.
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_MOVE, left + 0.44f * track)));
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_MOVE, left + 0.46f * track)));
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_MOVE, left + 1.2f * track)));
        assertTrue(sent.isEmpty());
        idle();
        assertEquals(2, sent.size());
        assertEquals(0.40f, sent.get(0), 0.001f);
        assertEquals(0.46f, sent.get(1), 0.001f);
        assertEquals(0f, scroller.getProgress(), 0f);
    }

    /** Records what the audio provider tells its caller. */
    static class Heard implements LessonAudioProvider.OnAudioPrepareListener {
        /**
         * Synchronized because waitFor polls this list from the test thread while the provider's
         * callbacks add to it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Progress updates are ignored, so only outcomes are recorded.
         */
        public void onProgress(float progress) {
        }

        /**
         * Both prepare overloads record the same text, so checks do not depend on whether the file
         * came as a descriptor or a path.
         */
        public void onPrepare(String name, FileDescriptor fd, int offset, int length) {
            events.add("prepared " + name);
        }

        public void onPrepare(String name, String path) {
            events.add("prepared " + name);
        }

        public void onFail(String name, String msg) {
            events.add("failed " + name);
        }
    }

    @Test
    public void audioProviderHearsOneCallerCancelsOnSwitchAndForgetsFailedFiles() throws Exception {
        // serveAudio returns the server the provider downloads from, and audioRequests holds the
        // paths asked for. Stopping it in finally keeps a failed check from leaving it running.
        HttpServer server = serveAudio();
        try {
            Context context = RuntimeEnvironment.getApplication();
            LessonAudioProvider provider = LessonAudioProvider.getInstance();
            Heard first = new Heard(), again = new Heard();
            // For two prepares of the same file, only the first listener hears back, and only
            // once.
            provider.prepare(context, "coffee.wav", first);
            provider.prepare(context, "coffee.wav", again);
            waitFor(() -> !first.events.isEmpty());
            assertEquals(Arrays.asList("prepared coffee.wav"), first.events);
            assertTrue(again.events.isEmpty());

            Heard left = new Heard(), switched = new Heard();
            // Asking for card.wav before taxi.wav is reported leaves the taxi listener silent.
            provider.prepare(context, "taxi.wav", left);
            provider.prepare(context, "card.wav", switched);
            waitFor(() -> !switched.events.isEmpty());
            assertEquals(Arrays.asList("prepared card.wav"), switched.events);
            assertTrue(left.events.isEmpty());

            Heard failed = new Heard(), reloaded = new Heard();
            // After missing.wav fails, the next card.wav prepare fetches the file again, so the
            // last three requests are card, missing, card. coffee.wav was fetched once despite two
            // prepares.
            provider.prepare(context, "missing.wav", failed);
            waitFor(() -> !failed.events.isEmpty());
            assertEquals(Arrays.asList("failed missing.wav"), failed.events);
            provider.prepare(context, "card.wav", reloaded);
            waitFor(() -> !reloaded.events.isEmpty());
            assertEquals(Arrays.asList("/card.wav", "/missing.wav", "/card.wav"),
                    audioRequests.subList(audioRequests.size() - 3, audioRequests.size()));
            assertEquals(1, Collections.frequency(audioRequests, "/coffee.wav"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void purchaseCountdownStartsOnBillingScreensAndStopsAtZero() {
        // Starting MainActivity leaves no purchase_countdown key. The first ListActivity start
        // writes 80, and each later start lowers it by one.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        start(MainActivity.class, intent(MainActivity.class));
        assertFalse(preferences.contains("purchase_countdown"));
        start(ListActivity.class, JobsTest.group(1, "Everyday English"));
        assertEquals(80, preferences.getInt("purchase_countdown", -1));
        start(ListActivity.class, JobsTest.group(1, "Everyday English"));
        assertEquals(79, preferences.getInt("purchase_countdown", -1));

        // At 0 a further start keeps 0 and shows no dialog.
        preferences.edit().putInt("purchase_countdown", 0).apply();
        start(ListActivity.class, JobsTest.group(1, "Everyday English"));
        assertEquals(0, preferences.getInt("purchase_countdown", -1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bundledDatabaseIsCopiedAgainOnlyOnAVersionChange() throws Exception {
        // The favourite is written, the database closed and DBHelper's static mInstance cleared,
        // so the next db() call builds a new helper. At the same version the favourite survives,
        // so the bundled copy was not written over it.
        Lesson.load(db(), 1).setFavorite(db(), true);
        db().close();
        set(DBHelper.class, null, "mInstance", null);
        assertTrue(Lesson.load(db(), 1).favorite);

        // With the stored version set to 20008, reopening replaces the data: the favourite is gone
        // and the version reads 20009.
        db().setVersion(20008);
        db().close();
        set(DBHelper.class, null, "mInstance", null);
        assertFalse(Lesson.load(db(), 1).favorite);
        assertEquals(20009, db().getVersion());
    }
}
