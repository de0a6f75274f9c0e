/*
 * Hosts the main layout, starts Crashlytics through Fabric and records a boot event when created.
 * Back handling counts the fragments in the activity's support manager. At home that count is two,
 * so with exactly two it closes an open drawer on the home fragment instead of leaving. Every
 * other case goes to the default Back behavior.
 */
package jp.albevel.albevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class FirstViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.main);
        Track.trackEvent("boot", "normal", this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d("MAIN", "onBackPressed");
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fms = fm.getFragments();
        // More than two fragments means a screen sits over home, and the default handling pops the
        // top back-stack entry. The list can hold null slots, so the log loop skips them.
        if(fms.size() > 2) {
            Log.d("MAIN", "fm ->" + fms.size());
            for(Fragment f : fms) {
                if(f != null) {
                    Log.d("MAIN", f.toString());
                }
            }
            super.onBackPressed();
        }
        else if(fms.size() == 2) {
            Log.d("MAIN", "one fragment");
            // Index 0 is taken to be the home fragment; if it is not a FirstViewFragment, Back
            // gets the default handling.
            Fragment f = fms.get(0);
            if(f instanceof FirstViewFragment) {
                Log.d("MAIN", "fvf");
                FirstViewFragment fvf = (FirstViewFragment) f;
                // With the drawer open, Back only closes it and the activity stays.
                if(fvf.isDrawerOpen()) {
                    Log.d("MAIN", "drawer open");
                    fvf.closeDrawer();
                }
                else {
                    Log.d("MAIN", "close");
                    super.onBackPressed();
                }
            }
            else {
                Log.d("MAIN", "close");
                super.onBackPressed();
            }
        }
        else {
            // Fewer than two fragments, for example before home has added its menu, also falls
            // through to the default behavior.
            Log.d("MAIN", "close");
            super.onBackPressed();
        }

    }
}
