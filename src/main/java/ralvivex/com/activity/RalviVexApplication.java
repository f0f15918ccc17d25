/*
 * Gives the app one FirebaseAnalytics instance, made on first request; synchronization stops
 * concurrent first calls from making two.
 */
package ralvivex.com.activity;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class RalviVexApplication extends Application {
    private FirebaseAnalytics mTracker;

    public synchronized FirebaseAnalytics getTracker() {
        if (mTracker == null)
            mTracker = FirebaseAnalytics.getInstance(this);
        return mTracker;
    }
}
