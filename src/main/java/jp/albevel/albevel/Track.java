package jp.albevel.albevel;

import android.app.Activity;
import android.util.Log;

/**
 * Page views and events. No analytics service is part of this program: each one is written to the
 * log under the tag "Track", with all its fields.
 */
public class Track {
    private static final String TAG = "Track";

    public static void trackPageView(String page, Activity activity) {
        Log.i(TAG, "page " + page);
    }

    public static void trackEvent(String category, String action, Activity activity) {
        Log.i(TAG, "event " + category + " " + action);
    }

    public static void trackEvent(String category, String action, String label, Activity activity) {
        Log.i(TAG, "event " + category + " " + action + " " + label);
    }
}
