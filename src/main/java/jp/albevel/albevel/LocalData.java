package jp.albevel.albevel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the API lives and what the app keeps between starts. The hosts are the system properties
 * albevel.api and albevel.cdn (the CDN defaults to the API host); the rest is kept in
 * SharedPreferences.
 */
public class LocalData {
    private static final String PREFS = "albevel";
    private static final String TUTORIAL = "shown_tutorial";
    private static final String GCM = "gcm_setting";

    public static String baseAPIHost() {
        return System.getProperty("albevel.api", "http://localhost:8765");
    }

    public static String baseCDNAPIHost() {
        return System.getProperty("albevel.cdn", baseAPIHost());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasShownTutorial(Context context) {
        return prefs(context).getBoolean(TUTORIAL, false);
    }

    public static void setShownTutorial(Context context, boolean shown) {
        prefs(context).edit().putBoolean(TUTORIAL, shown).apply();
    }

    public static boolean getGcmSetting(Context context) {
        return prefs(context).getBoolean(GCM, true);
    }

    public static void setGcmSetting(Context context, boolean on) {
        prefs(context).edit().putBoolean(GCM, on).apply();
    }
}
