/*
 * Downloads one audio file over HTTP into a given local file, on a background thread through
 * AsyncTask. doInBackground builds the URL, streams the response body into the output file, and
 * publishes the fraction done. The listener then gets onProgress, and a final onComplete or onFail
 * from onPostExecute on the UI thread. A cancelled task reports through the optional cancel
 * listener instead, because AsyncTask calls onCancelled in place of onPostExecute. isWriting tells
 * callers whether the output file has been opened for writing.
 */
package ralvivex.com.env;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ralvivex.com.utils.SharedData;

public class DownloaderTask extends AsyncTask<Void, Float, Boolean> {

    private final String TAG = "LessonAudioProvider (HTTP)";

    private static final String URL_PREFIX = "https://www.ralvivex.com/apps/ralvivex/audio/";


    final OnDownloadListener mListener;
    OnCancelListener mCancelListener;

    final Context mContext;
    final String mFileName;
    final File mOutputFile;

    /**
     * Becomes true once a 200 response is received, just before the output file is opened; it
     * stays true for the rest of the task.
     */
    boolean mWritingFile;

    public DownloaderTask(Context context, String fileName, File outputFile, OnDownloadListener listener) {
        mContext = context;
        mFileName = fileName;
        mOutputFile = outputFile;

        mListener = listener;
        mWritingFile = false;
    }

    public String getFileName() {
        return mFileName;
    }

    public boolean isWriting() {
        return mWritingFile;
    }

    public void setOnCancelListener(OnCancelListener l) {
        mCancelListener = l;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... voids) {

        // Stays false unless a 200 response is copied to the end of its stream; every other path
        // reports failure.
        boolean ret = false;
        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;

        // The remote URL is the prefix after SharedData's path replacement, with the file name
        // appended.
        String audioStr = SharedData.getInstance().replacePath(URL_PREFIX,SharedData.getInstance().currentPath,SharedData.getInstance().newPath) + mFileName;

        URL url;
        try {
            url = new URL(audioStr);
        } catch (MalformedURLException e) {
            return false;
        }

        try {
            conn = (HttpURLConnection) url.openConnection();

            // Timeouts keep the task from hanging when the server accepts the
            // connection but does not respond.

            conn.setConnectTimeout( 4000 /* milliseconds */ );
            conn.setReadTimeout( 10000 /* milliseconds */ );


            // Checked before the blocking getResponseCode, so a task cancelled while connecting
            // does not wait for the server.
            if (isCancelled()) {
                conn.disconnect();
                Log.v(TAG, "File downloaded Cancelled " + mFileName);
                return false;
            }

            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                mWritingFile = true;

                String disposition = conn.getHeaderField("Content-Disposition");
                String contentType = conn.getContentType();
                int contentLength = conn.getContentLength();

                Log.v(TAG, mFileName + " Content-Type = " + contentType);
                Log.v(TAG, mFileName + " Content-Disposition = " + disposition);
                Log.v(TAG, mFileName + " Content-Length = " + contentLength);

                input = conn.getInputStream();
                output = new FileOutputStream(mOutputFile);

                // Sent before the first read so the listener gets a zero even when the length is
                // unknown and no later fraction follows.
                publishProgress(0.0f);

                byte[] data = new byte[4096];
                int total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);

                    // Checked after each chunk. On cancel the task returns with a partial file on
                    // disk; the caller must not treat that file as complete.
                    if (isCancelled()) {
                        output.close();
                        input.close();

                        conn.disconnect();

                        Log.v(TAG, "File downloaded Cancelled " + mFileName);
                        return false;
                    }

                    total += count;

                    // getContentLength returns -1 when the header is missing, so progress is only
                    // sent with a known length; for example, 2048 of 8192 bytes sends 0.25.
                    if (contentLength > 0)
                        publishProgress((float) total / contentLength);
                }

                output.close();
                input.close();


                Log.v(TAG, "File downloaded " + mFileName);

                ret = true;
            } else {
                Log.v(TAG, "No file to download. Server replied HTTP code: " + response + ", " + audioStr);
            }
        } catch (Exception e) {

            // Any I/O or network failure ends here with ret still false, which onPostExecute turns
            // into onFail.
            e.printStackTrace();
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception ignore) {
            }
        }

        if (conn != null)
            conn.disconnect();

        return ret;
    }

    @Override
    protected void onProgressUpdate(Float... progress) {

        // Clamped to 1.0 because the bytes read can exceed a wrong Content-Length header.
        mListener.onProgress(Math.min(1.0f, progress[0]));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            mListener.onComplete(mFileName);
        } else {
            mListener.onFail();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Runs on the UI thread after a cancelled task finishes, so the cancel listener can start
        // the next download.
        if (mCancelListener != null) {
            mCancelListener.onCancel();
        }
    }

    public interface OnDownloadListener {
        void onProgress(float progress);

        void onComplete(String fileName);

        void onFail();
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
