/*
 * Checks the home screen FirstViewActivity shows when started past the tutorial: its fragments,
 * the boot event in the Track log, the tabs, notices and drawer genres that appear after the boot
 * answer, a recreate while the boot answer is held, and a boot that cannot reach its server.
 */
package jp.albevel.albevel;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Test
    public void startShowsHomeAndGenreMenuAndTracksBoot() {
        FirstViewActivity activity = start(true).get();
        assertNotNull(activity.findViewById(R.id.fragment));
        assertNotNull(find(activity, FirstViewFragment.class));
        assertNotNull(find(activity, GenreListFragment.class));
        // ShadowLog keeps the app's log lines, so the boot tracking is read back under the tag
        // Track.
        assertTrue(ShadowLog.getLogsForTag("Track").stream().anyMatch(l -> l.msg.equals("event boot normal")));
    }

    @Test
    public void bootBuildsTabsNoticesAndDrawer() {
        FirstViewActivity activity = start(true).get();
        TabLayout tabs = activity.findViewById(R.id.toolbarLayout);
        // Tabs appear only after the boot answer, so the test waits for all three.
        waitFor(() -> tabs.getTabCount() == 3);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The middle tab, News, is selected first, and the pager shows the same page.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("News", tabs.getTabAt(1).getText());

        LinearLayout notices = activity.findViewById(R.id.notice_base);
        assertEquals(View.VISIBLE, notices.getVisibility());
        TextView notice = notices.getChildAt(0).findViewById(R.id.notice_text);
        assertEquals("Maintenance on Dec 20", notice.getText().toString());
        notices.getChildAt(0).performClick();
        // Robolectric records started intents instead of launching them, so the click can be
        // checked as a view intent for a URL on the API host.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(LocalData.baseAPIHost() + "/2001", viewer.getDataString());

        // Two platform names, each over its genres: PS4 with three, Switch with two.
        LinearLayout genres = activity.findViewById(R.id.genres);
        // Two headings plus three and two genres make 7; Switch sits at index 4 because PS4 and
        // its three genres fill indexes 0 to 3.
        assertEquals(7, genres.getChildCount());
        assertEquals("PS4", ((TextView) genres.getChildAt(0)).getText().toString());
        assertEquals("Switch", ((TextView) genres.getChildAt(4)).getText().toString());
    }

    @Test
    public void recreatedBeforeTheBootAnswersKeepsOneMenu() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer late = front("/api/boot", release, false);
        ActivityController<FirstViewActivity> controller = start(true);
        // The first activity is destroyed and a new one is built while the first boot is still
        // held.
        controller.recreate();
        release.countDown();
        // The first screen's boot answers after it has left; the new screen builds home.
        FirstViewActivity activity = controller.get();
        LinearLayout genres = activity.findViewById(R.id.genres);
        waitFor(() -> genres.getChildCount() == 7);
        // Only home and the genre menu are present, so the late answer to the old screen added
        // nothing.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        late.stop(0);
    }

    @Test
    public void failedBootLeavesNoTabs() {
        // The API is pointed at a local port with no server, so loads fail.
        System.setProperty("albevel.api", "http://localhost:1");
        FirstViewActivity activity = start(true).get();
        // Loads run one after another: once a later one has reported, the boot has too.
        APITest.call(API::callBootAPI);
        TabLayout tabs = activity.findViewById(R.id.toolbarLayout);
        assertEquals(0, tabs.getTabCount());
        // With no boot answer, the notice bar stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.notice_base).getVisibility());
    }
}
