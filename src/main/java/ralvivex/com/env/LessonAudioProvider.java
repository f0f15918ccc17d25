/*
 * Supplies lesson audio as a local file, downloading it with DownloaderTask into one shared cache
 * file. The singleton remembers which remote file the cache holds and which download is running.
 * Because every download writes the same file, a request for a new file cancels the running task.
 * If that task is already writing, the new request waits for its cancel callback before
 * restarting.
 */
package ralvivex.com.env;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileDescriptor;

public class LessonAudioProvider {


    private final String TAG = "LessonAudioProvider(HTTP)";

    /**
     * A single cache file is reused for every lesson, so only the most recently downloaded audio
     * is ever cached.
     */
    private static final String CACHE_FILENAME = "lesson_audio.mp3";

    public interface OnAudioPrepareListener {
        void onProgress(float progress);

        void onPrepare(String remoteFileName, FileDescriptor fd, int offset, int length);

        void onPrepare(String remoteFileName, String localFilePath);

        void onFail(String fileName, String msg);
    }

    private static LessonAudioProvider ourInstance = new LessonAudioProvider();

    /**
     * Names the remote file whose download last completed into the cache; it is null while a
     * download is pending or after a failure.
     */
    private String mCurrentFileName;
    private DownloaderTask mDownloader;


    public static LessonAudioProvider getInstance() {
        return ourInstance;
    }

    private LessonAudioProvider() {
    }

    public void prepare(final Context context, final String filename, final OnAudioPrepareListener listener) {
        if (mDownloader != null) {
            // A repeat request for the file already downloading is dropped; the new listener gets
            // no callbacks, only the first request's listener does.
            if (mDownloader.getFileName().equals(filename)) {
                return;
            } else {
                if (mDownloader.isWriting()) {
                    // Restarting from onCancel delays the new download until the old task has
                    // stopped writing the shared cache file.
                    mDownloader.setOnCancelListener(new DownloaderTask.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            mDownloader = null;
                            prepare(context, filename, listener);
                        }
                    });

                    mDownloader.cancel(true);

                    return;
                } else {
                    // The old task has not opened the file yet, so it can be dropped at once
                    // without a restart callback.
                    mDownloader.setOnCancelListener(null);
                    mDownloader.cancel(true);
                    mDownloader = null;
                }
            }
        }

        final File cache = getCacheFile(context);

        // File is already in cache
        if (mCurrentFileName != null && mCurrentFileName.equals(filename) && cache.exists() && cache.length() > 0) {
            dispatchOnPrepare(cache, listener);
        } else {
            // Cleared before downloading so a partial or failed write into the cache is never
            // taken as a cached copy.
            mCurrentFileName = null;

            try {
                Class.forName("android.os.AsyncTask");
            } catch (Throwable ignore) {

            }

            mDownloader = new DownloaderTask(context, filename, cache, new DownloaderTask.OnDownloadListener() {
                @Override
                public void onComplete(String fileName) {
                    // Ignores completions for a name other than the one this request asked for.
                    if (!filename.equals(fileName))
                        return;

                    mDownloader = null;
                    mCurrentFileName = fileName;

                    dispatchOnPrepare(cache, listener);
                }

                @Override
                public void onProgress(float progress) {
                    listener.onProgress(progress);
                }

                @Override
                public void onFail() {
                    mDownloader = null;
                    mCurrentFileName = null;

                    listener.onFail(filename, "Error");
                }
            });

            mDownloader.execute();
        }
    }

    /**
     * Clears the cancel listener first so cancelling starts no queued restart.
     */
    public void cancel() {
        if (mDownloader == null)
            return;

        mDownloader.setOnCancelListener(null);
        mDownloader.cancel(true);
        mDownloader = null;
    }

    private void dispatchOnPrepare(final File localFile, final OnAudioPrepareListener listener) {
        // Always reports the local path; called right after mCurrentFileName is set, so the name
        // matches the file.
        listener.onPrepare(mCurrentFileName, localFile.getPath());

    }

    private File getCacheFile(Context context) {
        // Get the external app cache directory.
        File file = null;

        // Prefers the external app cache. getExternalCacheDir can return null, for example when
        // external storage is not mounted, and then the internal cache is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            file = context.getExternalCacheDir();

        if (file == null) {
            // Otherwise use internal cache dir
            file = context.getCacheDir();
        }

        return new File(file, CACHE_FILENAME);
    }
}
