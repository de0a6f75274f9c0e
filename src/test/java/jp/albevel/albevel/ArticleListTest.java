/*
 * Drives the home screen of a started FirstViewActivity with the tutorial already shown. Pages are
 * reached through the pager's adapter: 0 shows favourites, 1 news and 2 reviews. The tests cover
 * paging, pull to refresh and opening an article. They also cover a page answered late or with an
 * error through AppTestBase.front, favourites kept across a second activity, and tag links from an
 * article page.
 */
package jp.albevel.albevel;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import jp.albevel.model.Article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest extends AppTestBase {

    /**
     * Waits for the boot answer to give the pager enough pages and for the page's view to exist,
     * since getListView needs a created view.
     */
    static ListView homeList(FirstViewActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > page);
        Fragment f = ((ListFragmentPagerAdapter) pager.getAdapter()).getItem(page);
        waitFor(() -> f.getView() != null);
        return ((ListViewActivityFragment) f).getListView();
    }

    /** What a pull on the list's SwipeRefreshLayout starts: its spinner, then its listener. */
    static void pullToRefresh(ListView list) {
        // The list's parent must be the SwipeRefreshLayout. Its listener is read from the private
        // field mListener, so a change to that field's name in the support library breaks this
        // helper.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
    }

    static ArticleFragment openFirstRow(FirstViewActivity activity, ListView list) {
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Clicks position 0 with no row view and id 0, then waits for the article screen to be
        // added.
        list.performItemClick(null, 0, 0);
        waitFor(() -> find(activity, ArticleFragment.class) != null);
        return find(activity, ArticleFragment.class);
    }

    @Test
    public void tabListPagesRefreshesAndOpensArticles() {
        FirstViewActivity activity = start(true).get();
        ListView list = homeList(activity, 1);
        // The featured news item leads the first ten.
        waitFor(() -> list.getAdapter().getCount() == 11);
        Article first = (Article) list.getAdapter().getItem(0);
        assertTrue(first.isFeatured());
        assertEquals("1025", first.postId);

        // Selecting the last of the 11 rows scrolls to the end and loads the next page. The list
        // grows by three, though APITest finds four rows on that page.
        list.setSelection(10);
        waitFor(() -> list.getAdapter().getCount() == 14);

        pullToRefresh(list);
        // A refresh empties the list at once, before the first page comes back.
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() == 11);

        ArticleFragment article = openFirstRow(activity, list);
        WebView web = article.getView().findViewById(R.id.web);
        // The article URL is the API host followed by the post id.
        assertEquals(LocalData.baseAPIHost() + "/1025", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tabPageAnsweredWhileItsViewIsDownShowsOnReturn() throws Exception {
        // The Reviews tab's first page is held until released.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer late = front("/api/category/review/0", release, false);
        FirstViewActivity activity = start(true).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        homeList(activity, 2);
        Fragment reviews = ((ListFragmentPagerAdapter) pager.getAdapter()).getItem(2);
        // Page 0 is too far from the reviews' page 2 to keep its view.
        pager.setCurrentItem(0, false);
        // The reviews page's view is destroyed while its request is still held.
        waitFor(() -> reviews.getView() == null);
        release.countDown();
        // The answer arrives while there is no view and still fills the adapter, which the
        // recreated list then shows.
        waitFor(() -> ((ListViewActivityFragment) reviews).getListAdapter().getCount() == 11);
        pager.setCurrentItem(2, false);
        assertEquals(11, homeList(activity, 2).getAdapter().getCount());
        late.stop(0);
    }

    @Test
    public void tabListLoadsAgainAfterAFailedPage() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // With fail set, the first news page gets a 500 while the latch is closed.
        HttpServer failing = front("/api/category/news/0", release, true);
        FirstViewActivity activity = start(true).get();
        ListView list = homeList(activity, 1);
        // Loads run one after another: once a later one has answered, the failed page has too.
        APITest.call(c -> API.callAPI(c, "category/review", 0));
        assertEquals(0, list.getAdapter().getCount());
        // Opening the latch lets later requests through to the API server, so the refresh that
        // follows loads the page.
        release.countDown();
        pullToRefresh(list);
        waitFor(() -> list.getAdapter().getCount() == 11);
        failing.stop(0);
    }

    @Test
    public void favouritesFollowTheArticleScreenAndOutliveARestart() {
        FirstViewActivity activity = start(true).get();
        ListView favorites = homeList(activity, 0);
        ListView news = homeList(activity, 1);
        ArticleFragment article = openFirstRow(activity, news);
        View favorite = article.getView().findViewById(R.id.favorite);
        assertEquals(R.mipmap.fav_off, shadowOf(favorite.getBackground()).getCreatedFromResId());
        favorite.performClick();
        assertEquals(R.mipmap.fav_on, shadowOf(favorite.getBackground()).getCreatedFromResId());
        article.getView().findViewById(R.id.close).performClick();
        waitFor(() -> find(activity, ArticleFragment.class) == null);
        // The favourites page shows the new favourite once the article closes, with no refresh by
        // the test.
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("1025", ((Article) favorites.getAdapter().getItem(0)).postId);

        // A second activity reads the favourites from the database, so the one saved above is
        // still there.
        FirstViewActivity again = start(true).get();
        ListView favoritesAgain = homeList(again, 0);
        waitFor(() -> favoritesAgain.getAdapter().getCount() == 1);
        ArticleFragment reopened = openFirstRow(again, favoritesAgain);
        reopened.getView().findViewById(R.id.favorite).performClick();
        again.onBackPressed();
        waitFor(() -> find(again, ArticleFragment.class) == null);
        // Removing it on the reopened article and going back empties the list.
        assertEquals(0, favoritesAgain.getAdapter().getCount());
    }

    @Test
    public void tagLinkOpensTagListWithItsBarAndClose() {
        FirstViewActivity activity = start(true).get();
        ArticleFragment article = openFirstRow(activity, homeList(activity, 1));
        WebView web = article.getView().findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A plain article link returns false and is left to the WebView; a tag link returns true
        // and opens the tag's list instead.
        assertFalse(client.shouldOverrideUrlLoading(web, LocalData.baseAPIHost() + "/1024"));
        assertTrue(client.shouldOverrideUrlLoading(web, LocalData.baseAPIHost() + "/tag/Sale"));
        waitFor(() -> find(activity, CategoryListViewActivityFragment.class) != null);
        CategoryListViewActivityFragment tag = find(activity, CategoryListViewActivityFragment.class);
        assertEquals(View.VISIBLE, tag.getView().findViewById(R.id.appbar).getVisibility());
        waitFor(() -> tag.getListAdapter().getCount() == 4);
        tag.getView().findViewById(R.id.close).performClick();
        waitFor(() -> find(activity, CategoryListViewActivityFragment.class) == null);
        // The tag list was added over the article, so closing it leaves the article screen and
        // opens no genre list.
        assertNotNull(find(activity, ArticleFragment.class));
        assertNull(find(activity, GenreArticleListViewActivityFragment.class));
    }
}
