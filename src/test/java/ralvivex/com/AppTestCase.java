package ralvivex.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowMediaPlayer;

import ralvivex.com.env.DBHelper;
import ralvivex.com.env.LessonAudioProvider;
import ralvivex.com.utils.PermissionManager;
import ralvivex.com.utils.SharedData;

/**
 * Runs each test on a new app: the app's singletons start as they do in a new process. Media
 * players take any source as a 400 ms clip.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void newProcess() throws Exception {
        set(DBHelper.class, null, "mInstance", null);
        set(PermissionManager.class, PermissionManager.getInstance(), "mFlag", 0);
        set(SharedData.class, SharedData.getInstance(), "currentPath", null);
        set(SharedData.class, SharedData.getInstance(), "newPath", null);
        set(LessonAudioProvider.class, LessonAudioProvider.getInstance(), "mCurrentFileName", null);
        set(LessonAudioProvider.class, LessonAudioProvider.getInstance(), "mDownloader", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /** The paths that the audio server was asked for. */
    final List<String> audioRequests = new ArrayList<String>();

    /**
     * Serves stubs/audio on a free loopback port, as the audio server would, and points the app
     * at it through SharedData.
     */
    HttpServer serveAudio() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            audioRequests.add(path);
            File file = new File("stubs/audio", path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        SharedData.getInstance().currentPath = "https://www.ralvivex.com/apps/ralvivex/audio/";
        SharedData.getInstance().newPath = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static SQLiteDatabase db() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The search field in the toolbar of a screen. */
    static SearchView search(Activity activity) {
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.string.search_title).getActionView();
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The list of a DetailedListActivity, once its latest load has finished. */
    static ListView loadedList(Activity activity) throws InterruptedException {
        View spinner = activity.findViewById(R.id.spinner);
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> spinner.getVisibility() == View.GONE && list.getAdapter() != null);
        return list;
    }

    /** The text of a view in a row; id 0 takes the row itself. */
    static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }
}
