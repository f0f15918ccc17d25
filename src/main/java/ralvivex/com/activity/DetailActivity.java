/*
 * Shows one lesson, loaded from the database by the id in the launching intent, as HTML in a
 * WebView whose script reaches back into Java through a JavaScript bridge to fetch and play lesson
 * audio. Three media objects live in the activity's fields: the lesson audio player, the voice
 * recorder, and a player for the recorded voice. Before each one starts, the others are paused or
 * stopped. updateButtons works out the look of the three buttons and the progress bar from those
 * fields and the download indicator, so each state change ends by calling it. Leaving through up,
 * back or onStop cancels the audio provider and releases all media.
 */
package ralvivex.com.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import ralvivex.com.BuildConfig;
import ralvivex.com.R;
import ralvivex.com.env.Analytics;
import ralvivex.com.env.DBHelper;
import ralvivex.com.env.LessonAudioProvider;
import ralvivex.com.env.ProductType;
import ralvivex.com.model.Lesson;
import ralvivex.com.utils.PermissionManager;
import ralvivex.com.widget.ProgressIndicator;
import ralvivex.com.widget.ProgressScroller;

public class DetailActivity extends CommonActivity {
    private static final String LOG_TAG = "DetailActivity";
    /**
     * The two request codes tell the microphone request and the storage request apart when they
     * are passed to requestPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;

    /**
     * Single file name inside the cache directory, so each new recording overwrites the previous
     * one.
     */
    private static final String RECORD_FILE_NAME = "recorded";

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Created with the activity on the main thread, so it runs its posted work on the UI thread;
     * the JavaScript bridge and media callbacks post through it to reach views and players.
     */
    private Handler mHandler = new Handler();

    private Lesson mLesson;

    private WebView mWebView;

    private ImageView mVoiceRecordBtn;
    private ImageView mVoicePlayBtn;
    private ImageView mAudioPlayBtn;
    private ProgressScroller mAudioProgress;
    private ProgressIndicator mDownloadProgress;

    private MediaRecorder mVoiceRecorder;
    private MediaPlayer mVoicePlayer;
    private MediaPlayer mAudioPlayer;

    /**
     * Message 0 refreshes the progress bar and schedules itself again every 250 ms while the audio
     * plays, so a 10-second clip gets about 40 refreshes; pause, rewind and stop remove pending 0
     * messages to end the loop.
     */
    private Handler mAudioProgressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                    updateAudioProgress();
                    if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                        sendMessageDelayed(obtainMessage(0), 250);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.detail_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Falls back to 0 when the launching intent carries no lesson id.
        final int lessonId = intent.getIntExtra("lesson_id", 0);
        String lessonTitle = intent.getStringExtra("lesson_title");

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setTitle(lessonTitle);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setDisplayZoomControls(false);

        mVoiceRecordBtn = findViewById(R.id.btn_voice_record);
        mVoiceRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVoiceRecordBtnClick();
            }
        });

        mVoicePlayBtn = findViewById(R.id.btn_voice_play);
        mVoicePlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVoicePlayBtnClick();
            }
        });

        mAudioPlayBtn = findViewById(R.id.btn_audio_play);
        mAudioPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAudioPlayBtnClick();
            }
        });

        mAudioProgress = findViewById(R.id.audio_progress);
        mAudioProgress.setOnProgressScrollListener(new ProgressScroller.OnProgressScrollListener() {
            @Override
            public void onProgressScroll(float progress) {
                seekAudio(progress);
            }
        });

        mDownloadProgress = findViewById(R.id.download_progress);
        // Must run after every view is found, because updateButtons reads the download indicator
        // and all three buttons; loadData must set mLesson before the options menu is prepared.
        updateButtons();
        loadData(lessonId);
        checkSelfPermissions();

        Analytics.sendScreenName(getApplication(), "Lesson Screen");
    }

    /**
     * For each of the two permissions, the PermissionManager flag is set only when it is already
     * granted or the device is older than Marshmallow; otherwise a request is made and the flag
     * stays clear, so recordVoice keeps calling back here until a later check finds the grant.
     * Always returns true.
     */
    public boolean checkSelfPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                // When a rationale should be shown, no request is made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {

                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            } else {
                PermissionManager.getInstance().setFlag(PermissionManager.FLAG_AUDIO_RECORD_ENABLED);
            }
        } else {
            PermissionManager.getInstance().setFlag(PermissionManager.FLAG_AUDIO_RECORD_ENABLED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // When a rationale should be shown, no request is made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
            else
            {
                PermissionManager.getInstance().setFlag(PermissionManager.FLAG_WRITE_EXTERNAL_STORAGE_ENABLED);
            }
        }
        else
        {
            PermissionManager.getInstance().setFlag(PermissionManager.FLAG_WRITE_EXTERNAL_STORAGE_ENABLED);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The string resource id doubles as the menu item id, so findItem and
        // onOptionsItemSelected look it up by R.string.main_set_favorite; the initial title and
        // icon are replaced in onPrepareOptionsMenu.
        MenuItem miFav = menu.add(0, R.string.main_set_favorite, 0, R.string.main_reset_favorite);
        miFav.setIcon(R.drawable.ic_unfavorite);
        MenuItemCompat.setShowAsAction(miFav, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miFav = menu.findItem(R.string.main_set_favorite);
        // Relies on mLesson, which loadData set during onCreate.
        miFav.setTitle(mLesson.favorite ? R.string.main_reset_favorite : R.string.main_set_favorite);
        miFav.setIcon(mLesson.favorite ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Up cancels any pending audio download and releases all media before finishing, the
            // same cleanup as back and onStop.
            case android.R.id.home:
                LessonAudioProvider.getInstance().cancel();
                stopAllMedia();
                finish();
                return true;
            case R.string.main_set_favorite:
                SQLiteDatabase db = DBHelper.getInstance(this).getWritableDatabase();
                // Persists the toggled favorite, then invalidateOptionsMenu makes
                // onPrepareOptionsMenu swap the title and icon; each toggle replaces the result
                // intent, so the caller receives only the final id and favorite state.
                mLesson.setFavorite(db, !mLesson.favorite);
                invalidateOptionsMenu();
                Analytics.sendEvent(getApplication(), (mLesson.favorite ? "Favorite" : "Unfavorite"), mLesson.title.toString());
                Intent data = new Intent();
                data.putExtra("lesson_id", mLesson.lessonId);
                data.putExtra("favorite", mLesson.favorite);
                setResult(RESULT_OK, data);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadData(int lessonId) {
        mLesson = Lesson.load(DBHelper.getInstance(this).getWritableDatabase(), lessonId);
        updateContent();
    }

    private void updateContent()
    {
        // Wraps the lesson HTML in a full document with styles and a SetURL script function, so
        // lesson script that calls SetURL(url) reaches playAudio on the Java bridge.
        String html = mLesson.contentHtml;
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                activity.setProgress(progress * 1000);
            }
        });

        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        // The name AndroidFunction must match the object the injected SetURL script calls.
        mWebView.addJavascriptInterface(jsInterface, "AndroidFunction");

        String injection = "<script type=\"text/javascript\">function SetURL(url){"
                + "    AndroidFunction.playAudio(url);" + "}</script>";

        final String mimeType = "text/html";
        final String encoding = "UTF-8";
        String padding = "padding:40 0 64 0;";
        String styles = "<style> a { text-decoration: none; } </style>";

        final String systemColor = "#484a4f";
        final String bgColor = "transparent";
        html = "<html><head><meta charset=\"UTF-8\">" + styles + "</head>" + injection
                + "<body style='background-color:" + bgColor + ";color:" + systemColor + ";"
                + padding + "'>" + html + "</body></html>";
        // With a null base URL and an empty history URL, the content is loaded straight from the
        // built string.
        mWebView.loadDataWithBaseURL(null, html, mimeType, encoding, "");
    }

    /**
     * While the indicator is visible, updateButtons reports the audio as waiting and disables the
     * audio controls.
     */
    private void showDownloadProgress(float progress)
    {
        mDownloadProgress.setVisibility(View.VISIBLE);
        mDownloadProgress.setProgress(progress);
        updateButtons();
    }

    /**
     * Hiding the indicator lets updateButtons fall back to the player's own state.
     */
    private void hideDownloadProgress()
    {
        mDownloadProgress.setVisibility(View.GONE);
        updateButtons();
    }

    /**
     * Walks the asset tree depth-first and logs each name; an entry whose list is empty counts as
     * a leaf and returns true, and the first IOException at any depth makes the whole walk return
     * false.
     */
    private boolean listAssetFiles(Context context, String path) {

        String [] list;
        try {
            list = context.getAssets().list(path);
            if (list.length > 0) {
                // This is a folder
                for (String file : list) {
                    Log.v(LOG_TAG, "FILE : " + file );
                    if (!listAssetFiles(context, path + "/" + file))
                        return false;
                }
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending download before stopping media, so a late prepare callback has no
        // download left to finish.
        LessonAudioProvider.getInstance().cancel();
        stopAllMedia();
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Stopping the activity, not only leaving it, ends playback and recording.
        LessonAudioProvider.getInstance().cancel();
        stopAllMedia();
        super.onStop();
    }

    public class JavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }


        /**
         * WebView calls bridge methods on a background thread, so the logging and analytics run
         * here while all player and view work is posted to mHandler.
         */
        @JavascriptInterface
        public void playAudio(final String filePath) {
            Log.v(LOG_TAG, "Play audio path: " + filePath);
            System.out.println("Play audio path: " + filePath);
            Analytics.sendEvent(getApplication(), "Play Audio", filePath);
            mHandler.post(new Runnable() {
                public void run() {
                    stopAudio(false);
                    pauseVoice(false);
                    updateButtons();
                    // The provider answers with either a file descriptor and byte range or a plain
                    // path, reports download progress through onProgress, and calls onFail on
                    // error; playback starts only if the user has not begun voice playback or
                    // recording while the download ran.
                    LessonAudioProvider.getInstance().prepare(DetailActivity.this, filePath,
                        new LessonAudioProvider.OnAudioPrepareListener() {
                            @Override
                            public void onPrepare(String key, FileDescriptor fd, int off, int len) {
                                hideDownloadProgress();
                                if (!isVoicePlaying() && !isVoiceRecording())
                                    DetailActivity.this.playAudio(fd, off, len);
                            }

                            @Override
                            public void onPrepare(String key, String path) {
                                hideDownloadProgress();
                                if (!isVoicePlaying() && !isVoiceRecording())
                                    DetailActivity.this.playAudio(path);
                            }

                            @Override
                            public void onProgress(float progress) {
                                showDownloadProgress(progress);
                            }

                            @Override
                            public void onFail(String key, String errmsg) {
                                hideDownloadProgress();
                                // Only the STANDARD product type shows a dialog; other product
                                // types just hide the progress indicator.
                                if (BuildConfig.PRODUCT_TYPE == ProductType.STANDARD) {
                                    new AlertDialog.Builder(DetailActivity.this)
                                        .setTitle("Download Failed")
                                        .setMessage(R.string.message_download_failed)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                }
                            }
                        }
                    );
                }
            });
        }
    }

    /**
     * Media is released in order: audio, voice, then recorder. Each is released and the buttons
     * are refreshed even when a stop throws.
     */
    private void stopAllMedia()
    {
        try {
            if (mAudioPlayer != null) {
                try {
                    mAudioPlayer.stop();
                } catch (RuntimeException ex) {
                    // Synchronous stop may throw exception
                }
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
            if (mVoicePlayer != null) {
                try {
                    mVoicePlayer.stop();
                } catch (RuntimeException ex) {
                    // Synchronous stop may throw exception
                }
                mVoicePlayer.release();
                mVoicePlayer = null;
            }
            if (mVoiceRecorder != null) {
                try {
                    mVoiceRecorder.stop();
                } catch (RuntimeException ex) {
                    // Synchronous stop may throw exception
                }
                mVoiceRecorder.release();
                mVoiceRecorder = null;
            }
        } finally {
            updateButtons();
        }
    }

    /**
     * A voice player that exists but is not playing counts as not playing.
     */
    private boolean isVoicePlaying() {
        return mVoicePlayer != null && mVoicePlayer.isPlaying();
    }

    /**
     * Recording state is simply whether a recorder exists; it is set in recordVoice and cleared by
     * every stop path and by a failed start.
     */
    private boolean isVoiceRecording() {
        return mVoiceRecorder != null;
    }

    private boolean isAudioPlaying() {
        return mAudioPlayer != null && mAudioPlayer.isPlaying();
    }

    /**
     * Prefers the external cache and falls back to the internal cache when external storage gives
     * no directory, so the path can change between calls if storage is mounted or unmounted.
     */
    private File getRecordFile() {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            dir = getExternalCacheDir();
        if (dir == null)
            dir = getCacheDir();
        Log.v(LOG_TAG, "getRecordFile Dir: " + dir);
        return new File(dir, RECORD_FILE_NAME);
    }

    /**
     * A zero-length file, such as one left by a failed recording, counts as absent and keeps voice
     * playback disabled.
     */
    private boolean isRecordFileExists() {
        File file = getRecordFile();
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * A tap starts recording when no recorder exists; otherwise the stop is posted to the UI
     * handler.
     */
    private void onVoiceRecordBtnClick() {
        if (mVoiceRecorder == null) {
            recordVoice();
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    stopRecord(true);
                }
            });
        }
    }

    /**
     * pauseVoice fully stops and releases the player, so after a pause the next tap goes through
     * playVoice and starts from the beginning.
     */
    private void onVoicePlayBtnClick() {
        if (mVoicePlayer == null)
            playVoice();
        else if (mVoicePlayer.isPlaying())
            pauseVoice(true);
        else
            resumeVoice();
    }

    /**
     * Does nothing until lesson audio has been prepared through the JavaScript bridge; after that
     * it toggles pause and resume.
     */
    private void onAudioPlayBtnClick() {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying())
                pauseAudio(true);
            else
                resumeAudio();
        }
    }

    /**
     * Works out an audio state and a record state, then maps them to enablement, icon and
     * background; for example, a visible download indicator gives STATE_AUDIO_WAITING, which
     * disables both the audio button and the scroller and shows the play icon.
     */
    private void updateButtons() {
        final int STATE_AUDIO_INACTIVE = 0;
        final int STATE_AUDIO_PLAY = 1;
        final int STATE_AUDIO_PAUSE = 2;
        final int STATE_AUDIO_WAITING = 3;
        final int STATE_RECORD_INACTIVE = 10;
        final int STATE_RECORD_STOP = 11;
        final int STATE_RECORD_PLAY = 12;
        final int STATE_RECORD_RECORDING = 13;
        // Waiting is checked first, so even a paused existing player shows as waiting while a new
        // download is under way.
        int audioState = mDownloadProgress.getVisibility() == View.VISIBLE ? STATE_AUDIO_WAITING : (
                mAudioPlayer == null ? STATE_AUDIO_INACTIVE : (
                        mAudioPlayer.isPlaying() ? STATE_AUDIO_PLAY : STATE_AUDIO_PAUSE
                )
        );
        // An existing voice player takes precedence over the recorder; the voice play button is
        // enabled when not recording and a player exists or a non-empty recording file is on disk.
        int recordState = mVoicePlayer != null ? (
                mVoicePlayer.isPlaying() ? STATE_RECORD_PLAY : STATE_RECORD_STOP
        ) : (
                mVoiceRecorder != null ? STATE_RECORD_RECORDING : STATE_RECORD_INACTIVE
        );
        mAudioPlayBtn.setEnabled(audioState != STATE_AUDIO_WAITING && audioState != STATE_AUDIO_INACTIVE);
        mAudioPlayBtn.setImageResource(audioState == STATE_AUDIO_PLAY ? R.drawable.ic_pause : R.drawable.ic_play);
        mAudioPlayBtn.setBackgroundResource(audioState == STATE_AUDIO_PLAY ? R.drawable.clickable_overlay_blue_bg : R.drawable.clickable_overlay_green_bg);
        mAudioProgress.setEnabled(audioState != STATE_AUDIO_WAITING);
        mVoicePlayBtn.setEnabled(recordState != STATE_RECORD_RECORDING && (recordState != STATE_RECORD_INACTIVE || isRecordFileExists()));
        mVoicePlayBtn.setImageResource(recordState == STATE_RECORD_PLAY ? R.drawable.ic_stop : R.drawable.ic_play);
        mVoicePlayBtn.setBackgroundResource(recordState == STATE_RECORD_PLAY ? R.drawable.clickable_overlay_blue_bg : R.drawable.clickable_overlay_green_bg);
        mVoiceRecordBtn.setEnabled(recordState != STATE_RECORD_PLAY);
        mVoiceRecordBtn.setImageResource(recordState == STATE_RECORD_RECORDING ? R.drawable.ic_stop : R.drawable.ic_record);
        mVoiceRecordBtn.setBackgroundResource(recordState == STATE_RECORD_RECORDING ? R.drawable.clickable_overlay_blue_bg : R.drawable.clickable_overlay_red_bg);
        updateAudioProgress();
    }

    /**
     * Position over duration, clamped to 0..1; for example 4500 ms of 9000 ms gives 0.5, and an
     * unknown duration of 0 gives 0 instead of dividing by zero.
     */
    private void updateAudioProgress() {
        if (mAudioPlayer == null)
            mAudioProgress.setProgress(0);
        else {
            final int dur = mAudioPlayer.getDuration(), pos = mAudioPlayer.getCurrentPosition();
            final float progress;
            if(dur != 0)
                progress = Math.max(0, Math.min(1, (float)pos / dur));
            else
                progress = 0;
            mAudioProgress.setProgress(progress);

        }
    }

    /**
     * Prepares synchronously; on IOException the player is released and cleared, so updateButtons
     * shows the audio as inactive.
     */
    private void playAudio(String filePath) {
        stopAudio(false);
        pauseVoice(false);
        mAudioPlayer = new MediaPlayer();
        try {
            mAudioPlayer.setDataSource(filePath);
            mAudioPlayer.prepare();
        } catch (IOException e) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        if (mAudioPlayer != null) {
            // On completion the player is rewound and paused instead of released, so the play
            // button can replay it.
            mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rewindAudio();
                        }
                    });
                }
            });
            // The progress message is queued on the main thread and handled only after start
            // returns, so isPlaying is already true and the polling loop continues.
            mAudioProgressHandler.sendEmptyMessage(0);
            mAudioPlayer.start();
        }
        updateButtons();
    }

    /**
     * Same flow as the path version, but the source is a byte range of an open descriptor; start
     * runs in a posted task after the buttons are refreshed.
     */
    private void playAudio(final FileDescriptor fd, final int off, final int len) {
        stopAudio(false);
        pauseVoice(false);
        mAudioPlayer = new MediaPlayer();
        try {
            mAudioPlayer.setDataSource(fd, off, len);
            mAudioPlayer.prepare();
        } catch (IOException e) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        updateButtons();
        if (mAudioPlayer != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mHandler.post(new Runnable()
                            {
                                public void run() {
                                    rewindAudio();
                                }
                            });
                        }
                    });
                    mAudioProgressHandler.sendEmptyMessage(0);
                    mAudioPlayer.start();
                    updateButtons();
                }
            });
        }
    }

    /**
     * Removes the polling message before pausing so the progress bar stops at the paused position.
     */
    private void pauseAudio(boolean updateBtns) {
        if (mAudioPlayer != null) {
            mAudioProgressHandler.removeMessages(0);
            mAudioPlayer.pause();
        }
        if (updateBtns)
            updateButtons();
    }

    /**
     * pauseVoice stops both voice playback and any recording before lesson audio resumes.
     */
    private void resumeAudio() {
        if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            pauseVoice(false);
            mAudioProgressHandler.sendEmptyMessage(0);
            mAudioPlayer.start();
            updateButtons();
        }
    }

    /**
     * The fraction maps onto the duration; for example 0.25 of a 120000 ms clip seeks to 30000 ms.
     * A zero duration aborts, and seeking while paused also resumes playback.
     */
    private void seekAudio(float progress) {
        if (mAudioPlayer != null) {
            final int dur = mAudioPlayer.getDuration();
            if(dur == 0)
                return;
            final int pos = (int)(dur * progress);
            mAudioPlayer.seekTo(pos);
            if (!mAudioPlayer.isPlaying())
                resumeAudio();
            else
                updateAudioProgress();
        }
    }

    /**
     * Runs on completion: polling stops, the position returns to 0 and the player stays allocated
     * in a paused state.
     */
    private void rewindAudio() {
        if (mAudioPlayer != null) {
            mAudioProgressHandler.removeMessages(0);
            mAudioPlayer.seekTo(0);
            mAudioPlayer.pause();
        }
        updateButtons();
    }

    /**
     * Releases the player entirely, unlike pause and rewind; callers pass false when they refresh
     * the buttons themselves afterwards.
     */
    private void stopAudio(boolean updateBtns) {
        if (mAudioPlayer != null) {
            mAudioProgressHandler.removeMessages(0);
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        if (updateBtns)
            updateButtons();
    }

    /**
     * Runs only when the recording file is non-empty; it pauses lesson audio and stops any earlier
     * voice player or recorder, and on completion the voice player is released entirely.
     */
    private void playVoice() {
        final File file = getRecordFile();
        if (!(file == null || !file.exists() || file.length() == 0)) {
            String path = file.getPath();
            pauseAudio(false);
            stopVoice(false);
            mVoicePlayer = new MediaPlayer();
            try {
                mVoicePlayer.setDataSource(path);
                mVoicePlayer.prepare();
            } catch (IOException e) {
                mVoicePlayer.release();
                mVoicePlayer = null;
            }
            if (mVoicePlayer != null) {
                mVoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopVoice(true);
                            }
                        });
                    }
                });
                mVoicePlayer.start();
            }
            updateButtons();
            Analytics.sendEvent(getApplication(), "Play Voice", mLesson.title.toString());
        }
    }

    /**
     * No paused voice state is kept; pausing stops and releases the player and any recorder.
     */
    private void pauseVoice(boolean updateBtns) {
        stopVoice(updateBtns);
    }

    private void resumeVoice() {
        if (mVoicePlayer != null && !mVoicePlayer.isPlaying()) {
            stopRecord(false);
            pauseAudio(false);
            mVoicePlayer.start();
            updateButtons();
        }
    }

    /**
     * Stopping voice also ends any recording in progress, because both objects are released here.
     */
    private void stopVoice(boolean updateBtns) {
        try {
            if (mVoicePlayer != null) {
                try {
                    mVoicePlayer.stop();
                } catch(RuntimeException ex) {
                    // Synchronous stop may throw exception
                }
                mVoicePlayer.release();
                mVoicePlayer = null;
            }
            if (mVoiceRecorder != null) {
                try {
                    mVoiceRecorder.stop();
                } catch(RuntimeException ex) {
                    // Synchronous stop may throw exception
                }
                mVoiceRecorder.release();
                mVoiceRecorder = null;
            }
        } finally {
            if (updateBtns)
                updateButtons();
        }
    }

    private void recordVoice() {
        // Without the flag, permissions are checked again and the tap ends; a tap after the user
        // grants access sets the flag, and the next tap records.
        if ((PermissionManager.getInstance().getFlag() & PermissionManager.FLAG_AUDIO_RECORD_ENABLED) == 0) {
            checkSelfPermissions();
            return;
        }
        final File file = getRecordFile();
        if (file == null)
            return;
        pauseAudio(false);
        stopVoice(false);
        mVoiceRecorder = new MediaRecorder();
        mVoiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // API 10 and above record AAC in MPEG-4 at 44.1 kHz and 96 kbps; older devices record
        // AMR-NB in 3GP at 8 kHz and 12.2 kbps. The source is set first, the output format before
        // the encoder, and the output file before prepare, as MediaRecorder's state order
        // requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mVoiceRecorder.setAudioSamplingRate(44100);
            mVoiceRecorder.setAudioEncodingBitRate(96000);
            mVoiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mVoiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            mVoiceRecorder.setAudioSamplingRate(8000);
            mVoiceRecorder.setAudioEncodingBitRate(12200);
            mVoiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mVoiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        mVoiceRecorder.setOutputFile(file.getPath());
        try {
            mVoiceRecorder.prepare();
            mVoiceRecorder.start();
            // The captured recorder lets the delayed task tell its own recording apart, so if the
            // user stops and starts a new one within 30 seconds, the old timer finds a different
            // recorder and does nothing.
            final MediaRecorder recorder = mVoiceRecorder;
            // Recording stops by itself after 30 seconds
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVoiceRecorder != recorder)
                        return;
                    stopVoice(true);
                }
            }, 30000);
            Analytics.sendEvent(getApplication(), "Record Voice", mLesson.title.toString());
        } catch (Throwable t) {
            t.printStackTrace();
            // Releasing and clearing the field keeps the UI out of the recording state after
            // prepare or start fails.
            mVoiceRecorder.release();
            mVoiceRecorder = null;
        } finally {
            updateButtons();
        }
    }

    /**
     * Touches only the recorder and leaves any voice player alone, unlike stopVoice.
     */
    private void stopRecord(boolean updateBtns)
    {
        try {
            if (mVoiceRecorder != null)
            {
                try {
                    mVoiceRecorder.stop();
                } catch(RuntimeException ex)
                {
                    // Synchronous stop may throw exception
                }
                mVoiceRecorder.release();
                mVoiceRecorder = null;
            }
        } finally
        {
            if (updateBtns)
                updateButtons();
        }
    }

    /**
     * Reports true to CommonActivity in every case.
     */
    @Override
    public boolean isBillingEnabled() {
        return true;
    }
}
