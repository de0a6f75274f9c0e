/*
 * Covers the first-start tutorial, the notification setting and back navigation. start(false)
 * opens FirstViewActivity before the tutorial has been shown, and start(true) opens it afterwards.
 * The tutorial's end is checked through LocalData, and the setting through LocalData, the setting
 * button's icon resource and the Parse installation's channel list. Back navigation is checked
 * through the drawer state and isFinishing.
 */
package jp.albevel.albevel;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartSettingsTest extends AppTestBase {

    @Test
    public void tutorialShowsOnFirstStartOnly() {
        FirstViewActivity activity = start(false).get();
        TutorialViewFragment tutorial = find(activity, TutorialViewFragment.class);
        assertNotNull(tutorial);
        ViewPager pager = tutorial.getView().findViewById(R.id.tutorial_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // On pages 0 to 2, each page's next button moves the pager one page on.
        for (int page = 1; page < 4; page++) {
            nextButton(tutorial, page - 1).performClick();
            waitFor(() -> true);
            assertEquals(page, pager.getCurrentItem());
        }
        // Next on the last page, index 3, ends the tutorial instead of paging.
        nextButton(tutorial, 3).performClick();
        waitFor(() -> find(activity, TutorialViewFragment.class) == null);
        assertTrue(LocalData.hasShownTutorial(activity));
        // A second start, past the tutorial, shows no tutorial.
        assertNull(find(start(true).get(), TutorialViewFragment.class));
    }

    /**
     * Page fragments are matched by their "position" argument, and the method returns null when no
     * created page has that position.
     */
    static View nextButton(TutorialViewFragment tutorial, int page) {
        for (Fragment f : tutorial.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("position") == page) {
                return f.getView().findViewById(R.id.tutorial_next);
            }
        }
        return null;
    }

    @Test
    public void swipeOnLastTutorialPageFinishesIt() {
        FirstViewActivity activity = start(false).get();
        ViewPager pager = find(activity, TutorialViewFragment.class).getView().findViewById(R.id.tutorial_pager);
        pager.setCurrentItem(3, false);
        long now = SystemClock.uptimeMillis();
        // A leftward swipe from x 250 to 100 within 50 ms on the last page tries to go past the
        // end, which ends the tutorial.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor(() -> find(activity, TutorialViewFragment.class) == null);
        assertTrue(LocalData.hasShownTutorial(activity));
    }

    @Test
    public void notificationToggleFlipsSettingSubscriptionAndIcon() {
        FirstViewActivity activity = start(true).get();
        View setting = activity.findViewById(R.id.setting);
        assertEquals(R.mipmap.setting_on, shadowOf(setting.getBackground()).getCreatedFromResId());
        // The subscription is an entry in the installation's channels and is updated in the
        // background, so the test polls for it.
        waitFor(() -> channels().contains(""));

        setting.performClick();
        // One click turns the setting off and swaps the icon, and the channel is then removed in
        // the background.
        assertFalse(LocalData.getGcmSetting(activity));
        assertEquals(R.mipmap.setting_off, shadowOf(setting.getBackground()).getCreatedFromResId());
        waitFor(() -> channels().isEmpty());

        setting.performClick();
        assertTrue(LocalData.getGcmSetting(activity));
        assertEquals(R.mipmap.setting_on, shadowOf(setting.getBackground()).getCreatedFromResId());
        waitFor(() -> channels().contains(""));
    }

    static List<Object> channels() {
        List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // An installation with no channels list is read as an empty one.
        return channels == null ? List.of() : channels;
    }

    @Test
    public void backClosesDrawerThenTopScreenThenLeaves() {
        FirstViewActivity activity = start(true).get();
        FirstViewFragment home = find(activity, FirstViewFragment.class);
        activity.findViewById(R.id.search).performClick();
        waitFor(() -> find(activity, SearchViewFragment.class) != null);
        // Back from the search screen closes that screen first.
        activity.onBackPressed();
        waitFor(() -> find(activity, SearchViewFragment.class) == null);

        home.openDrawer();
        settle(activity);
        // With the drawer open, back only closes the drawer and leaves the activity running.
        activity.onBackPressed();
        settle(activity);
        assertFalse(home.isDrawerOpen());
        assertFalse(activity.isFinishing());

        // With nothing left to close, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
