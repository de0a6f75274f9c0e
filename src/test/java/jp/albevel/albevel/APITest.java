/*
 * Checks each API call against the data of the API server that AppTestBase starts. call turns the
 * callback interface into a return value: it passes a callback that stores the response, or ERROR
 * on error(), then runs the main looper until something is stored. The failure test swaps the host
 * for a local server that returns broken bodies, and parseArticle is checked on literal JSON.
 */
package jp.albevel.albevel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jp.albevel.model.Article;
import jp.albevel.model.RankingReviewArtilcle;
import jp.albevel.model.ReviewArticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class APITest extends AppTestBase {
    /**
     * Compared by identity with assertSame, so no real response can be mistaken for it.
     */
    static final APIResponse ERROR = new APIResponse() {
    };

    /** What the call hands its callback: the response, or ERROR. */
    @SuppressWarnings("unchecked")
    static <T extends APIResponse> T call(Consumer<APIResultCallback> call) {
        // Null means no answer yet, so a success with a null response would look like none, and
        // waitFor would time out.
        AtomicReference<APIResponse> result = new AtomicReference<>();
        call.accept(new APIResultCallback() {
            @Override
            public void success(APIResponse apiResponse) {
                result.set(apiResponse);
            }

            @Override
            public void error() {
                result.set(ERROR);
            }
        });
        waitFor(() -> result.get() != null);
        // The cast is unchecked. When the call errors, ERROR comes back, and assigning it to a
        // response type throws ClassCastException at the caller, which is why the failure test
        // only compares it.
        return (T) result.get();
    }

    @Test
    public void everyCallReachesItsData() {
        BootAPIResponse boot = call(API::callBootAPI);
        assertEquals(3, boot.tabs.size());
        assertEquals(14, boot.genres.get(0).get(0).count);
        // Icon paths come back joined to the CDN host, which defaults to the API host.
        assertEquals(LocalData.baseCDNAPIHost() + "/wp-content/uploads/genre_rpg.png", boot.genres.get(0).get(0).iconFile);
        assertEquals(2, boot.platforms.get(1).id);
        assertEquals(2001, boot.notices.get(0).postId);

        ArticlesAPIResponse news = call(c -> API.callAPI(c, "category/news", 0));
        assertTrue(news.articles.get(0).isFeatured());
        // Eleven rows: the featured item and ten more. The next page starts at offset 11.
        assertEquals(11, news.articles.size());
        // The next page: the featured item again, then the last three.
        assertEquals(4, ((ArticlesAPIResponse) call(c -> API.callAPI(c, "category/news", 11))).articles.size());

        ArticlesAPIResponse search = call(c -> API.callSearchAPI(c, "star blade 15", 0));
        assertEquals("Star Blade 15 review", search.articles.get(0).postTitle);

        ArticlesAPIResponse post = call(c -> API.callArticleAPI(c, "1003"));
        assertEquals("1003", post.articles.get(0).postId);

        ArticlesAPIResponse reviews = call(c -> API.callNewReviewAPI(c, 0));
        assertTrue(reviews.articles.get(0) instanceof ReviewArticle);
        assertTrue(reviews.articles.get(0).isFeatured());

        ArticlesAPIResponse genre = call(c -> API.callGenreAPI(c, "rpg", "ranking", 1, 0));
        assertEquals("ranking", genre.option);
        assertTrue(((ReviewArticle) genre.articles.get(0)).star > 0);

        RankingAPIResponse ranking = call(c -> API.callRankingAPI(c, 1, "weekly", 0));
        assertEquals("weekly", ranking.option);
        assertEquals("2026-11-22", new SimpleDateFormat("yyyy-MM-dd").format(ranking.startDate));
        assertEquals("2026-11-28", new SimpleDateFormat("yyyy-MM-dd").format(ranking.endDate));
        assertTrue(ranking.articles.get(0) instanceof RankingReviewArtilcle);
    }

    @Test
    public void failedLoadsAndMalformedJsonGiveError() throws Exception {
        assertSame(ERROR, call(c -> API.callRankingAPI(c, 1, "yearly", 0)));
        // Port 0 takes any free port. Every answer has status 200: paths ending in boot get a data
        // section with an empty tab list, ranking paths get a list with no info, and all others
        // get a non-JSON body.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = (path.endsWith("boot") ? "{\"data\":{\"tab\":[]}}"
                    : path.contains("ranking") ? "{\"data\":{\"list\":[]}}" : "<html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        try {
            // The API host is read on every call, so this takes effect at once; pointAtServer sets
            // it back before the next test.
            System.setProperty("albevel.api", "http://localhost:" + bad.getAddress().getPort());
            assertSame(ERROR, call(API::callBootAPI));
            assertSame(ERROR, call(c -> API.callAPI(c, "category/news", 0)));
            // A ranking without its info section.
            assertSame(ERROR, call(c -> API.callRankingAPI(c, 1, "weekly", 0)));
        } finally {
            bad.stop(0);
        }
        // The property still names the stopped server, so this request cannot connect.
        assertSame(ERROR, call(c -> API.callSearchAPI(c, "x", 0)));
    }

    @Test
    public void parseArticleRules() {
        String review = "{\"id\":\"1\",\"genre_name\":\"RPG\",\"title\":\"T\",\"developer\":\"D\",\"image_url\":\"https://cdn/i.png\","
                + "\"youtube_id\":\"\",\"has_trial\":2,\"platform\":[3],\"star\":4.5,\"price_include_tax\":4980,"
                + "\"tag\":[\"a\",\"b\"],\"post_title\":\"P\",\"post_id\":\"9\",\"icon_url\":\"/i.png\",\"post_date\":\"bad\"}";
        // The review sample shows the parsing rules. An absolute image_url is kept, a relative
        // icon_url gets the CDN host, and has_trial 2 reads as no trial. Numeric platforms become
        // strings, the two tags give one, and an unparsable post_date becomes about now, within a
        // minute.
        ReviewArticle r = (ReviewArticle) API.parseArticle(review);
        assertFalse(r instanceof RankingReviewArtilcle);
        assertEquals("https://cdn/i.png", r.imageUrl);
        assertEquals(LocalData.baseCDNAPIHost() + "/i.png", r.iconUrl);
        assertFalse(r.hasTrial);
        assertEquals("3", r.platforms.get(0));
        assertEquals(1, r.tags.size());
        assertTrue(Math.abs(r.postDate.getTime() - System.currentTimeMillis()) < 60000);
        // Adding an arrow key alone turns the review into a ranking review.
        assertTrue(API.parseArticle(review.replace("\"id\":\"1\"", "\"id\":\"1\",\"arrow\":\"up\"")) instanceof RankingReviewArtilcle);

        Article a = API.parseArticle("{\"id\":null,\"post_title\":\"P\",\"post_id\":\"8\",\"icon_url\":\"http://x/i.png\",\"post_date\":\"2026-01-02 03:04:05\"}");
        assertFalse(a instanceof ReviewArticle);
        assertEquals("http://x/i.png", a.iconUrl);
        assertEquals(null, a.imageUrl);
    }
}
