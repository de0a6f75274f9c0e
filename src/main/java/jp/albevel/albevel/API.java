/*
 * Fetches JSON from the endpoints under LocalData.baseCDNAPIHost() + "/api" and turns the "data"
 * payload into response objects for an APIResultCallback. Each public call method builds a fresh
 * AsyncJsonLoader and starts it with a URL built from its arguments. The loader's postExecute then
 * either calls error for a null result or parses the payload through the shared private helpers,
 * with parseList feeding each item to parseArticle and the boot payload going through parseTab,
 * parseGenres, parsePlatforms and parseNotices. The class keeps no state, so calls are independent
 * and may overlap.
 */
package jp.albevel.albevel;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.albevel.model.Article;
import jp.albevel.model.Genre;
import jp.albevel.model.Notice;
import jp.albevel.model.Platform;
import jp.albevel.model.RankingReviewArtilcle;
import jp.albevel.model.ReviewArticle;
import jp.albevel.model.Tab;
import jp.albevel.util.AsyncJsonLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

    /**
     * Requests host/api/ranking/{platform}/{rankType}/{offset} and answers with the articles from
     * data.list, the date range from data.info, and rankType as the option, so the receiver can
     * tell which ranking a response belongs to.
     */
    public static void callRankingAPI(final APIResultCallback callback, final int platform, final String rankType, final int offset) {

        AsyncJsonLoader asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(JSONObject result) {
                // A null result from the loader is reported as an error without any parsing; every
                // call method below handles it the same way.
                if(result == null) {
                    callback.error();
                } else {

                    try {
                        RankingAPIResponse res = new RankingAPIResponse();

                        // TODO: フォーマットエラーの場合。

                        JSONObject dataJson = result.getJSONObject("data");

                        res.articles.addAll(parseList(dataJson, "list"));

                        // data.info and both its date keys are required; a missing one throws
                        // JSONException and ends in error rather than success.
                        JSONObject rankingInfoJson = dataJson.getJSONObject("info");
                        res.startDate = parseDate(rankingInfoJson, "start_date");
                        res.endDate = parseDate(rankingInfoJson, "end_date");

                        // parseDate never returns null, so this log call cannot fail on the date
                        // itself.
                        android.util.Log.d("start", res.startDate.toString());

                        res.option = rankType;
                        callback.success(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {

            }

            @Override
            public void cancel() {

            }
        });

        String url = LocalData.baseCDNAPIHost()+"/api/ranking/"+platform+"/"+rankType+"/"+offset;
        asyncJsonLoader.execute(url);
    }

    /**
     * Reads json[key] as a date in yyyy-MM-dd form, parsed in the device's default time zone. A
     * new formatter is made on every call, so no formatter state is shared between calls.
     */
    private static Date parseDate(JSONObject json, String key) throws JSONException {
        String dateText = json.getString(key);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = df.parse(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable date falls back to the current time instead of failing the response;
            // a missing key still throws.
            date = new Date();
        }

        return date;
    }

    /**
     * Requests host/api/{method}/{offset} for a general article list, whose data may be an object
     * or a bare array.
     */
    public static void callAPI(final APIResultCallback callback, String method, int offset) {

        // The null check runs before the loader is created, so a null method sends no request.
        if ( method == null ) {
            throw new NullPointerException();
        }

        AsyncJsonLoader asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(JSONObject result) {
                if(result == null) {
                    callback.error();
                } else {
                    try {
                        ArticlesAPIResponse res = new ArticlesAPIResponse();

                        // TODO: フォーマットエラーの場合。

                        android.util.Log.d("API", result.toString());

                        // Objects are read as featured plus list, and anything else is cast to an
                        // array and read as a plain list.
                        Object root = result.get("data");

                        if ( root instanceof JSONObject ) {
                            JSONObject dataJson = (JSONObject)root;
                            // Only the first featured article is flagged and put at the head of
                            // articles, while res.featured keeps all of them. For example,
                            // featured [A, B] and list [C, D] give articles [A, C, D] with A
                            // flagged. An empty featured array adds nothing.
                            if ( dataJson.has("featured")) {
                                res.featured = parseList(dataJson, "featured");
                                if (res.featured.size() > 0) {
                                    res.featured.get(0).setFeatured(true);
                                    res.articles.add(res.featured.get(0));
                                }
                            }

                            res.articles.addAll(parseList(dataJson, "list"));
                        } else {
                            JSONArray dataJson = (JSONArray)root;
                            res.articles.addAll(parseList(dataJson));
                        }

                        callback.success(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {

            }

            @Override
            public void cancel() {

            }
        });

        // Unlike the search call, method is put into the path as given, so callers pass it ready
        // to use.
        asyncJsonLoader.execute(LocalData.baseCDNAPIHost() + "/api/" + method + "/" + offset);
    }

    /**
     * Requests host/api/search/{word}/{offset}; data must be an array of articles.
     */
    public static void callSearchAPI(final APIResultCallback callback, final String word, int offset) {

        AsyncJsonLoader asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(JSONObject result) {
                if(result == null) {
                    callback.error();
                } else {

                    try {
                        ArticlesAPIResponse res = new ArticlesAPIResponse();

                        android.util.Log.d("API", result.toString());

                        JSONArray dataJson = result.getJSONArray("data");

                        res.articles.addAll(parseList(dataJson));
                        // The word goes back with the response so the receiver sees which search
                        // the list belongs to.
                        res.option = word;

                        callback.success(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {

            }

            @Override
            public void cancel() {

            }
        });

        try {
            // The word is percent-encoded as UTF-8 so that spaces, slashes and non-ASCII text stay
            // inside one path segment.
            String method = "search/"+URLEncoder.encode(word, "UTF-8");
            asyncJsonLoader.execute(LocalData.baseCDNAPIHost() + "/api/" + method + "/" + offset);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java platforms, so this checked exception is only
            // rethrown as unchecked to satisfy the compiler.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches host/api/post/{articleId}; data must be an array, so the article arrives as a list,
     * usually of one item.
     */
    public static void callArticleAPI(final APIResultCallback callback, String articleId) {

        AsyncJsonLoader asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(JSONObject result) {
                if(result == null) {
                    callback.error();
                } else {

                    try {
                        ArticlesAPIResponse res = new ArticlesAPIResponse();

                        // TODO: フォーマットエラーの場合。
                        JSONArray dataJson = result.getJSONArray("data");

                        res.articles.addAll(parseList(dataJson));

                        callback.success(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {

            }

            @Override
            public void cancel() {

            }
        });

        asyncJsonLoader.execute(LocalData.baseCDNAPIHost() + "/api/post/" + articleId);
    }

    /**
     * Requests host/api/review/{offset}; data must be an object with a list array and an optional
     * featured array, handled as in callAPI.
     */
    public static void callNewReviewAPI(final APIResultCallback callback, int offset) {

        AsyncJsonLoader asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(JSONObject result) {
                if(result == null) {
                    callback.error();
                } else {

                    try {
                        ArticlesAPIResponse res = new ArticlesAPIResponse();

                        // TODO: フォーマットエラーの場合。

                        JSONObject dataJson = result.getJSONObject("data");

                        if ( dataJson.has("featured")) {
                            res.featured = parseList(dataJson, "featured");
                            if ( res.featured.size() > 0 ) {
                                res.featured.get(0).setFeatured(true);
                                res.articles.add(res.featured.get(0));
                            }
                        }

                        res.articles.addAll(parseList(dataJson, "list"));

                        callback.success(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {

            }

            @Override
            public void cancel() {

            }
        });

        asyncJsonLoader.execute(LocalData.baseCDNAPIHost() + "/api/review/" + offset);
    }

    /**
     * Requests a genre listing. orderType is returned as the option so the receiver can tell which
     * ordering a response belongs to.
     */
    public static void callGenreAPI(final APIResultCallback callback, String genre, final String orderType, int platformid, int offset) {

        android.util.Log.d("API", "callGenreAPI");

        AsyncJsonLoader asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(JSONObject result) {
                if(result == null) {
                    callback.error();
                } else {

                    try {
                        ArticlesAPIResponse res = new ArticlesAPIResponse();

                        JSONArray dataJson = result.getJSONArray("data");

                        android.util.Log.d("API", dataJson.toString());

                        res.articles.addAll(parseList(dataJson));
                        res.option = orderType;

                        callback.success(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {

            }

            @Override
            public void cancel() {

            }
        });

        // Path order is genre, orderType, offset, then platform id. This differs from the ranking
        // call, where the platform comes first.
        asyncJsonLoader.execute(LocalData.baseCDNAPIHost()+"/api/genre/"+genre+"/"+orderType+"/"+offset+"/"+platformid);
    }

    /**
     * Fetches host/api/boot, the start-up data of tabs, genres, platforms and notices, and answers
     * with a BootAPIResponse.
     */
    public static void callBootAPI(final APIResultCallback callback) {
        android.util.Log.d("API", "BOOT");

        AsyncJsonLoader asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(JSONObject result) {
                if (result == null) {
                    callback.error();
                } else {

                    try {
                        BootAPIResponse boot = new BootAPIResponse();

                        // The tab, genre, platform and notice arrays are all required; if any one
                        // is missing, the whole boot call reports error.
                        JSONObject dataJson = result.getJSONObject("data");

                        boot.tabs = parseTab(dataJson);

                        boot.genres = parseGenres(dataJson);

                        boot.platforms = parsePlatforms(dataJson);

                        boot.notices = parseNotices(dataJson);

                        callback.success(boot);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {

            }

            @Override
            public void cancel() {

            }
        });

        asyncJsonLoader.execute(LocalData.baseCDNAPIHost() + "/api/boot");
    }

    @NonNull
    private static List<Article> parseList(JSONObject dataJson, String key) throws JSONException {
        ArrayList<Article> res = new ArrayList<>();
        JSONArray items = dataJson.getJSONArray(key);
        for ( int i = 0; i < items.length(); ++i ) {
            JSONObject json = items.getJSONObject(i);

            Article item = parseArticle(json);

            res.add(item);
        }
        return res;
    }

    @NonNull
    private static List<Article> parseList(JSONArray items) throws JSONException {
        ArrayList<Article> res = new ArrayList<>();
        for ( int i = 0; i < items.length(); ++i ) {
            JSONObject json = items.getJSONObject(i);

            Article item = parseArticle(json);

            res.add(item);
        }
        return res;
    }

    @NonNull
    public static Article parseArticle(String json) {
        try {
            return parseArticle(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    public static Article parseArticle(JSONObject json) throws JSONException {

        android.util.Log.d("API", json.toString());

        Article item;

        // An id that is present but JSON null counts as absent, so the item is parsed as a plain
        // article.
        if (json.has("id") && !json.isNull("id")) {
            ReviewArticle review;

            // Items carrying an arrow value become the ranking review subtype, and the arrow is
            // stored on it.
            if (json.has("arrow") && json.getString("arrow") != null) {
                // The constructor receives the item's full JSON text before any fields are filled
                // in.
                RankingReviewArtilcle rankReview = new RankingReviewArtilcle(json.toString());
                rankReview.arrow = json.getString("arrow");
                review = rankReview;
            } else {
                review = new ReviewArticle(json.toString());
            }
            review.id = json.getString("id");
            review.genreName = json.getString("genre_name");
            review.title = json.getString("title");
            review.developer = json.getString("developer");
            review.imageUrl = json.getString("image_url");
            // Relative paths are joined onto the host, so "/img/a.png" becomes host +
            // "/img/a.png". Values starting with "http", including "https", are kept as they are.
            if (!review.imageUrl.startsWith("http")) {
                review.imageUrl = LocalData.baseCDNAPIHost() + review.imageUrl;
            }
            review.youtubeId = json.getString("youtube_id");
            // Only the integer 1 means a trial exists; 0 or any other number gives false.
            review.hasTrial = json.getInt("has_trial") == 1;
            JSONArray ps = json.getJSONArray("platform");
            List<String> platforms = new ArrayList<>();
            for (int k = 0; k < ps.length(); k++) {
                // Each element is kept as text, so a numeric platform 3 becomes "3".
                String p = ps.get(k).toString();
                platforms.add(p);
            }
            review.platforms = platforms;
            review.star = json.getDouble("star");
            review.price = json.getInt("price_include_tax");
            item = review;
        } else {
            item = new Article(json.toString());
            // image_url is optional for plain articles; without it imageUrl is left as the
            // constructor set it.
            if ( json.has("image_url") ) {
                item.imageUrl = json.getString("image_url");
                if (!item.imageUrl.startsWith("http")) {
                    item.imageUrl = LocalData.baseCDNAPIHost() + item.imageUrl;
                }
            }
        }

        // Without a tag key, tags keep their default. An empty tag array gives an empty list, and
        // a longer one keeps only its first entry.
        if (json.has("tag")) {
            JSONArray ts = json.getJSONArray("tag");
            List<String> tags = new ArrayList<>();
            int maxtagnum = ts.length();
            if ( maxtagnum > 1 ) maxtagnum = 1; // 2個以上入っている場合は1個だけ取り出す(暫定)
            for (int k = 0; k < maxtagnum; k++) {
                String t = ts.get(k).toString();
                tags.add(t);
            }
            item.tags = tags;
        }

        // category is optional, like tag; both apply to reviews and plain articles alike.
        if (json.has("category")) {
            item.category = json.getString("category");
        }

        // These three keys are required for every article, so a missing one throws and fails the
        // whole response.
        item.postTitle = json.getString("post_title");

        item.postId = json.getString("post_id");

        String icurl = json.getString("icon_url");
        // The icon path gets the same host prefixing as image_url.
        if (!icurl.startsWith("http")) {
            icurl = LocalData.baseCDNAPIHost()+icurl;
        }
        item.iconUrl = icurl;
        android.util.Log.d("API", item.iconUrl);

        String dateStr = json.getString("post_date");
        android.util.Log.d("API", dateStr);

        // post_date includes the time, unlike the yyyy-MM-dd dates in parseDate. It is parsed in
        // the device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            item.postDate = df.parse(dateStr);

        } catch (ParseException e) {
            e.printStackTrace();
            // As in parseDate, a bad date string falls back to the current time so the article is
            // still delivered.
            item.postDate = new Date();
        }
        return item;
    }

    @NonNull
    private static List<Notice> parseNotices(JSONObject dataJson) throws JSONException {
        ArrayList<Notice> notices = new ArrayList<>();
        JSONArray items = dataJson.getJSONArray("notice");
        for (int i = 0; i < items.length(); ++i) {
            Notice notice = new Notice();
            JSONObject noticeJson = items.getJSONObject(i);
            notice.title = noticeJson.getString("post_title");
            notice.postId = noticeJson.getInt("post_id");
            notices.add(notice);
        }

        return notices;
    }

    @NonNull
    private static List<Platform> parsePlatforms(JSONObject dataJson) throws JSONException {
        ArrayList<Platform> platforms = new ArrayList<>();
        JSONArray items = dataJson.getJSONArray("platform");
        for (int i = 0; i < items.length(); ++i) {
            Platform platform = new Platform();
            JSONObject platformJson = items.getJSONObject(i);
            platform.name = platformJson.getString("name");
            platform.id = platformJson.getInt("id");
            platforms.add(platform);
        }

        return platforms;
    }

    @NonNull
    private static List<List<Genre>> parseGenres(JSONObject dataJson) throws JSONException {
        List<List<Genre>> genres = new ArrayList<>();
        JSONArray items = dataJson.getJSONArray("genre");
        for (int i = 0; i < items.length(); ++i) {
            ArrayList<Genre> pgenres = new ArrayList<>();
            JSONArray pfGenres = items.getJSONArray(i);
            for ( int k = 0; k < pfGenres.length(); ++k ) {
                Genre genre = new Genre();
                JSONObject genreJson = pfGenres.getJSONObject(k);
                genre.name = genreJson.getString("name");
                genre.slug = genreJson.getString("slug");
                genre.count = genreJson.getInt("count");
                // icon_file holds only a file name, so the host and the uploads directory are put
                // in front of it.
                genre.iconFile = LocalData.baseCDNAPIHost()+"/wp-content/uploads/"+genreJson.getString("icon_file");
                pgenres.add(genre);
            } 
            genres.add(pgenres);
        }

        return genres;
    }

    @NonNull
    private static List<Tab> parseTab(JSONObject dataJson) throws JSONException {
        ArrayList<Tab> tabs = new ArrayList<>();
        JSONArray tabsJson = dataJson.getJSONArray("tab");
        for (int i = 0; i < tabsJson.length(); ++i) {
            Tab tab = new Tab();
            JSONObject tabJson = tabsJson.getJSONObject(i);
            tab.key = tabJson.getString("key");
            tab.label = tabJson.getString("label");
            tab.type = tabJson.getString("type");
            // param is optional; a tab without it keeps the Tab default.
            if ( tabJson.has("param")) {
                tab.param = tabJson.getString("param");
            }
            tabs.add(tab);
        }

        return tabs;
    }
}
