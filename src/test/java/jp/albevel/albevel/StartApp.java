package jp.albevel.albevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apiserver.ApiServer;

/**
 * Not a test: starts the app as Android would, under Robolectric (the manifest's AlbeVelApp, then
 * FirstViewActivity's lifecycle), against the API server that albevel.api names, else the
 * stand-in from stubs/. When the boot has loaded and the first list filled, it prints the visible
 * screen as text and saves it as target/screen.png. -Dstart.tutorialShown=true starts it as a
 * returning user would, past the tutorial. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty("albevel.api") == null) {
            ApiServer server = new ApiServer(0, new File("stubs/apiserver/data.json"));
            System.setProperty("albevel.api", "http://localhost:" + server.getPort());
        }
        LocalData.setShownTutorial(RuntimeEnvironment.getApplication(), Boolean.getBoolean("start.tutorialShown"));
        FirstViewActivity activity = Robolectric.buildActivity(FirstViewActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.toolbarLayout);
        ViewPager pager = activity.findViewById(R.id.pager);
        AppTestBase.waitFor(() -> tabs.getTabCount() > 0 && ((ListViewActivityFragment) ((ListFragmentPagerAdapter)
                pager.getAdapter()).getItem(pager.getCurrentItem())).getListAdapter().getCount() > 0);
        // The row images load after the rows.
        long end = System.currentTimeMillis() + 1000;
        AppTestBase.waitFor(() -> System.currentTimeMillis() > end);

        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /** Each visible view, in drawing order: its class, id and text. */
    static void print(View v, String indent) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (text != null && text.length() > 0) {
            line.append(" \"").append(text).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
