/*
 * Sends Firebase Analytics events through the tracker held by the app's RalviVexApplication.
 * Screen views go out as the standard view-item event tagged with category "screen", and custom
 * events use the category as the event name and the action as a parameter.
 */
package ralvivex.com.env;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ralvivex.com.activity.RalviVexApplication;

public class Analytics {


    public static void sendScreenName(Application app, String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        // The cast requires the passed Application to be a RalviVexApplication; any other class
        // throws ClassCastException.
        FirebaseAnalytics tracker = ((RalviVexApplication) app).getTracker();
        tracker.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    public static void sendEvent(Application app, String category, String action) {

        Bundle params = new Bundle();
        params.putString("Action", action);
        FirebaseAnalytics tracker = ((RalviVexApplication) app).getTracker();
        // The category becomes the Firebase event name itself, so it must follow Firebase's
        // event-name rules to be recorded.
        tracker.logEvent(category, params);
    }
}
