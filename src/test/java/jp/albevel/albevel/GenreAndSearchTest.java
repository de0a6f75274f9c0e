/*
 * Drives the genre list and search screens of FirstViewActivity, started past the tutorial, and
 * checks them through list adapter counts: a page holds 10 rows, and PS4's RPG has 14 reviews.
 * Each test reaches its list by clicking views, waits for asynchronous loads by polling conditions
 * with waitFor, and settles the activity before it reads the drawer state. Paging is started by
 * selecting a row in the list, and the fragment's lock flag shows when a load is out or paging has
 * stopped.
 */
package jp.albevel.albevel;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import jp.albevel.model.Article;
import jp.albevel.model.ReviewArticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenreAndSearchTest extends AppTestBase {

    /** Opens the drawer and taps PS4's RPG, which has 14 reviews. */
    static GenreArticleListViewActivityFragment openGenre(FirstViewActivity activity) {
        LinearLayout genres = activity.findViewById(R.id.genres);
        // Genre rows arrive asynchronously, so the test waits for them before it clicks one.
        waitFor(() -> genres.getChildCount() > 0);
        FirstViewFragment home = find(activity, FirstViewFragment.class);
        activity.findViewById(R.id.menu).performClick();
        settle(activity);
        assertTrue(home.isDrawerOpen());
        // Index 0 is the PS4 platform heading, so index 1 is the first genre under it.
        genres.getChildAt(1).performClick();
        waitFor(() -> find(activity, GenreArticleListViewActivityFragment.class) != null);
        settle(activity);
        // Opening a genre closes the drawer, and the back test below expects the drawer to reopen.
        assertFalse(home.isDrawerOpen());
        return find(activity, GenreArticleListViewActivityFragment.class);
    }

    @Test
    public void drawerGenreOpensItsList() {
        FirstViewActivity activity = start(true).get();
        GenreArticleListViewActivityFragment genre = openGenre(activity);
        assertEquals("RPG", ((TextView) genre.getView().findViewById(R.id.genre_name)).getText().toString());
        // Only the first page is loaded, so 10 of the 14 reviews show.
        waitFor(() -> genre.getListAdapter().getCount() == 10);
        assertEquals("RPG", ((ReviewArticle) genre.getListAdapter().getItem(0)).genreName);
    }

    @Test
    public void genreListPagesOrdersAndGoesBackToTheDrawer() {
        FirstViewActivity activity = start(true).get();
        GenreArticleListViewActivityFragment genre = openGenre(activity);
        ListView list = genre.getListView();
        waitFor(() -> list.getAdapter().getCount() == 10);
        // Scrolling to the end brings the second page, not the first again.
        list.setSelection(9);
        // Showing the last row asks for offset 10, and the server's reply holds rows 10 to 13,
        // which makes 14.
        waitFor(() -> list.getAdapter().getCount() == 14);
        // The end: an empty page keeps paging stopped, and a pull then only stops its spinner.
        list.setSelection(13);
        // Selecting the last of the 14 rows asks for offset 14, which returns an empty page.
        waitFor(() -> genre.lock);
        // This genre load is queued behind the fragment's, so when it returns, the empty page has
        // already been handled.
        APITest.call(c -> API.callGenreAPI(c, "rpg", "latest", 1, 14));
        ArticleListTest.pullToRefresh(list);
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());

        ((RadioButton) genre.getView().findViewById(R.id.radio_score)).setChecked(true);
        // Changing the order clears the list at once, before the first page in the new order
        // arrives.
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() == 10);
        // The server sorts score order by star, highest first, so the top row has the highest
        // star.
        assertEquals(5.0, ((ReviewArticle) list.getAdapter().getItem(0)).star, 0);

        ((RadioButton) genre.getView().findViewById(R.id.radio_trial)).setChecked(true);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The server drops reviews whose has_trial is not 1, so every row must have hasTrial set.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((ReviewArticle) list.getAdapter().getItem(i)).hasTrial);
        }

        ArticleListTest.pullToRefresh(list);
        // A refresh reloads the trial filter from offset 0, and only 4 of the genre's reviews have
        // a trial.
        waitFor(() -> list.getAdapter().getCount() == 4);

        // The back button returns to the list with the drawer open; the close button, below,
        // leaves it shut.
        genre.getView().findViewById(R.id.back).performClick();
        waitFor(() -> find(activity, GenreArticleListViewActivityFragment.class) == null);
        settle(activity);
        assertTrue(find(activity, FirstViewFragment.class).isDrawerOpen());

        openGenre(activity).getView().findViewById(R.id.close).performClick();
        waitFor(() -> find(activity, GenreArticleListViewActivityFragment.class) == null);
        settle(activity);
        assertFalse(find(activity, FirstViewFragment.class).isDrawerOpen());
    }

    @Test
    public void searchFindsPagesAndRefreshes() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The path is the search for "dragon road" at offset 10, its second page; release controls
        // when that answer is let through.
        HttpServer late = front("/api/search/dragon+road/10", release, false);
        FirstViewActivity activity = start(true).get();
        activity.findViewById(R.id.search).performClick();
        waitFor(() -> find(activity, SearchViewFragment.class) != null);
        SearchViewFragment search = find(activity, SearchViewFragment.class);
        SearchView field = search.getView().findViewById(R.id.search_view);
        // Passing true submits the query, as pressing enter would.
        field.setQuery("dragon road", true);
        ListView list = search.getListView();
        waitFor(() -> list.getAdapter().getCount() == 10);
        // A new word while the old word's next page is on its way: that page is not added.
        list.setSelection(9);
        // lock is true once the second-page request is out.
        waitFor(() -> search.lock);
        field.setQuery("star blade", true);
        // The answer is released only after the new word has been submitted, so the old page
        // arrives late and must be dropped.
        release.countDown();
        // "star blade" matches 5 posts, fewer than a page.
        waitFor(() -> list.getAdapter().getCount() == 5);
        for (int i = 0; i < 5; i++) {
            assertTrue(((Article) list.getAdapter().getItem(i)).postTitle.startsWith("Star Blade"));
        }

        field.setQuery("dragon road", true);
        waitFor(() -> list.getAdapter().getCount() == 10);
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() == 14);
        ArticleListTest.pullToRefresh(list);
        // A refresh replaces the 14 loaded rows with a new first page of 10.
        waitFor(() -> list.getAdapter().getCount() == 10);
        ArticleListTest.openFirstRow(activity, list);

        // The first back closes the article, and the second closes the search screen.
        activity.onBackPressed();
        waitFor(() -> find(activity, ArticleFragment.class) == null);
        activity.onBackPressed();
        waitFor(() -> find(activity, SearchViewFragment.class) == null);
        assertNull(find(activity, SearchViewFragment.class));
        // stop(0) closes the held server without waiting for open exchanges.
        late.stop(0);
    }
}
