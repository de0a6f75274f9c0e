package jp.albevel.albevel;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParsePush;

/**
 * Starts Parse for push notifications and keeps the push subscription in step with the stored
 * notification setting. The push server is not part of this program: its URL is the system
 * property albevel.parse, and a subscription that cannot be saved there only fails in the
 * background.
 */
public class AlbeVelApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("albevel")
                .server(System.getProperty("albevel.parse", "http://localhost:1337/parse/"))
                .build());
        if (LocalData.getGcmSetting(this)) {
            Parsesubscribe();
        }
    }

    public void Parsesubscribe() {
        ParsePush.subscribeInBackground("");
    }

    public void ParseUnsubscribe() {
        ParsePush.unsubscribeInBackground("");
    }
}
