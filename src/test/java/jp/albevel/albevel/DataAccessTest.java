/*
 * Checks DataAccess on Robolectric's application context: cached articles are looked up by post
 * id, a second add under an existing id replaces the first, and favourites are a separate set of
 * ids that the favourite list joins with the cached articles.
 */
package jp.albevel.albevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.albevel.model.Article;
import jp.albevel.model.DataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {

    static Article article(String id, String title) {
        // The JSON is built by plain concatenation, so the id and title must not hold quotes or
        // backslashes.
        return API.parseArticle("{\"post_title\":\"" + title + "\",\"post_id\":\"" + id
                + "\",\"icon_url\":\"http://x/i.png\",\"post_date\":\"2026-01-02 03:04:05\"}");
    }

    @Test
    public void favouritesAndJsonCache() throws Exception {
        DataAccess da = DataAccess.openWritable(RuntimeEnvironment.getApplication());
        assertNull(da.getArticle("1"));
        da.addArticle(article("1", "old"));
        da.addArticle(article("1", "new"));
        assertEquals("new", da.getArticle("1").postTitle);
        assertFalse(da.existsFavorite("1"));
        da.addFavorite("1");
        da.addFavorite("2");
        assertTrue(da.existsFavorite("1"));
        // A favourite with no cached JSON is left out of the list.
        assertEquals(1, da.getFavoriteList().size());
        assertEquals("new", da.getFavoriteList().get(0).postTitle);
        // Once the only favourite with a cached article is deleted, the list is empty even though
        // id 2 is still a favourite.
        da.delFavorite("1");
        assertFalse(da.existsFavorite("1"));
        assertEquals(0, da.getFavoriteList().size());
        da.close();
    }
}
