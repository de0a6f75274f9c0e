/*
 * Renders rows of ArticleListAdapter outside any list and reads them back. Two reviews and two
 * news items fetched through APITest.call fill positions 0 to 3. Each getView builds a fresh row
 * into a FrameLayout, and the helpers read a TextView's text, a label bar's children joined by
 * "|", and the resource a star image was made from. The test ends by waiting for icons and images
 * loaded in the background to reach ImageCache.
 */
package jp.albevel.albevel;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.albevel.model.Article;
import jp.albevel.model.ReviewArticle;
import jp.albevel.util.ImageCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleListAdapterTest extends AppTestBase {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Every child must be a TextView. Labels come out in child order, for example RPG|PS4.
     */
    static String labels(View row, int id) {
        LinearLayout labels = row.findViewById(id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < labels.getChildCount(); i++) {
            s.append(i > 0 ? "|" : "").append(((TextView) labels.getChildAt(i)).getText());
        }
        return s.toString();
    }

    static int starImage(View row) {
        // Works only when the star view holds a BitmapDrawable, and yields the mipmap id that
        // bitmap was created from.
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.star)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTheirFieldsAndLoadImagesIntoTheCache() {
        ImageCache cache = ImageCache.getInstance();
        ArticlesAPIResponse reviews = APITest.call(c -> API.callNewReviewAPI(c, 0));
        ArticlesAPIResponse news = APITest.call(c -> API.callAPI(c, "category/news", 0));
        ArticleListAdapter adapter = new ArticleListAdapter(RuntimeEnvironment.getApplication(), R.layout.article_listview);
        adapter.add(reviews.articles.get(0));
        adapter.add(reviews.articles.get(1));
        adapter.add(news.articles.get(0));
        adapter.add(news.articles.get(1));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Featured review 1001: 2.5 stars, a trial, on PS4 and Switch.
        View featured = adapter.getView(0, null, parent);
        // Featured rows use the big star images and ordinary rows the mid ones. Prices are grouped
        // by thousands, as in 1,480円 below.
        assertEquals(R.mipmap.star_25_big, starImage(featured));
        assertEquals("980円", text(featured, R.id.price));
        assertEquals("RPG|Switch|PS4", labels(featured, R.id.bottom));
        assertEquals(View.VISIBLE, featured.findViewById(R.id.trial_image).getVisibility());

        View review = adapter.getView(1, null, parent);
        assertEquals(R.mipmap.star_30_mid, starImage(review));
        assertEquals("Dragon Road 2 review", text(review, R.id.post_title));
        assertEquals("Dragon Road 2", text(review, R.id.title));
        assertEquals("1,480円", text(review, R.id.price));
        assertEquals("11月27日 10:01", text(review, R.id.date));
        // Ordinary rows carry their labels at the top, featured ones at the bottom.
        assertEquals("RPG|PS4", labels(review, R.id.top));
        // A rating below the lowest image shows that image, not five stars.
        ((ReviewArticle) adapter.getItem(1)).star = 2.0;
        assertEquals(R.mipmap.star_25_mid, starImage(adapter.getView(1, null, parent)));

        View featuredNews = adapter.getView(2, null, parent);
        // News labels end with the post date as month, day and time.
        assertEquals("News|Sale|12月15日 09:00", labels(featuredNews, R.id.bottom));
        View item = adapter.getView(3, null, parent);
        assertEquals("News 2: New trailer shown", text(item, R.id.post_title));
        assertEquals("News|Trailer|12月14日 09:01", labels(item, R.id.top));

        Article row = (Article) adapter.getItem(1);
        ImageView icon = review.findViewById(R.id.icon);
        // The icon must both reach the cache and be drawn into the row built above.
        waitFor(() -> cache.get(row.iconUrl) != null && icon.getDrawable() != null);
        waitFor(() -> cache.get(((Article) adapter.getItem(0)).imageUrl) != null);
        assertNotNull(((ImageView) featured.findViewById(R.id.image)).getDrawable());
    }
}
