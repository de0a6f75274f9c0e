// Stand-in for the app's API server, which can't be had here: a small HTTP server that answers
// the paths API.java requests, computing each answer from a data file (posts, tabs, genres per
// platform, platforms, notices, ranking periods), and serves the image files the data names from
// the folder "files" beside it. A page is PAGE items; an offset counts the items already shown.
// Settings: the system properties apiserver.port (8765) and apiserver.data (stubs/apiserver/data.json).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class ApiServer {
    static final int PAGE = 10;

    private final HttpServer server;
    private final JSONObject data;
    private final File files;
    private final List<JSONObject> posts = new ArrayList<>();

    public ApiServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        files = new File(dataFile.getParentFile(), "files");
        JSONArray all = data.getJSONArray("posts");
        for (int i = 0; i < all.length(); i++) {
            posts.add(all.getJSONObject(i));
        }
        // Newest first: post_date is yyyy-MM-dd HH:mm:ss, which sorts as text.
        posts.sort(Comparator.comparing((JSONObject p) -> p.optString("post_date")).reversed());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = new ApiServer(Integer.getInteger("apiserver.port", 8765),
                new File(System.getProperty("apiserver.data", "stubs/apiserver/data.json")));
        System.out.println("API stand-in at http://localhost:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/api/")) {
                Object answer = answer(path.substring(5).split("/"));
                body = answer == null ? null : new JSONObject().put("data", answer).toString().getBytes(StandardCharsets.UTF_8);
            } else if (new File(files, path).isFile()) {
                body = Files.readAllBytes(new File(files, path).toPath());
                type = "image/png";
            }
        } catch (RuntimeException | JSONException e) {
            // A path with too few parts or a number that isn't one.
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The "data" of the answer to /api/{p[0]}/{p[1]}/..., or null for an unknown path. */
    private Object answer(String[] p) throws JSONException {
        switch (p[0]) {
            case "boot":
                return boot();
            case "search": {
                String word = decode(p[1]).toLowerCase();
                return page(filter(a -> a.optString("post_title").toLowerCase().contains(word)
                        || a.optString("title").toLowerCase().contains(word)), p[2]);
            }
            case "post":
                return page(filter(a -> a.optString("post_id").equals(p[1])), "0");
            case "review":
                return featuredAndList(filter(a -> a.has("id")), p[1]);
            case "genre":
                return genre(p[1], p[2], p[3], Integer.parseInt(p[4]));
            case "ranking":
                return ranking(Integer.parseInt(p[1]), p[2], p[3]);
            case "category": {
                String key = decode(p[1]);
                return featuredAndList(filter(a -> a.optString("category").equalsIgnoreCase(key)), p[2]);
            }
            case "tag": {
                String key = decode(p[1]);
                return featuredAndList(filter(a -> strings(a.optJSONArray("tag")).contains(key)), p[2]);
            }
            default:
                return null;
        }
    }

    /** Tabs, platforms and notices as they stand; each platform's genres with their review counts. */
    private JSONObject boot() throws JSONException {
        JSONArray platforms = data.getJSONArray("platform");
        JSONArray genres = new JSONArray();
        for (int i = 0; i < platforms.length(); i++) {
            String platform = platforms.getJSONObject(i).getString("name");
            JSONArray own = new JSONArray();
            JSONArray listed = data.getJSONArray("genre").getJSONArray(i);
            for (int k = 0; k < listed.length(); k++) {
                JSONObject genre = new JSONObject(listed.getJSONObject(k).toString());
                String slug = genre.getString("slug");
                genre.put("count", filter(a -> slug.equals(a.optString("genre_slug"))
                        && strings(a.optJSONArray("platform")).contains(platform)).size());
                own.put(genre);
            }
            genres.put(own);
        }
        return new JSONObject().put("tab", data.get("tab")).put("platform", platforms)
                .put("genre", genres).put("notice", data.get("notice"));
    }

    /** Reviews of the genre on the platform, in the order or with the filter orderType names. */
    private JSONArray genre(String slug, String orderType, String offset, int platformId) throws JSONException {
        String platform = platformName(platformId);
        List<JSONObject> list = filter(a -> slug.equals(a.optString("genre_slug"))
                && strings(a.optJSONArray("platform")).contains(platform));
        switch (orderType) {
            case "latest":
                break;
            case "ranking":
                list.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("downloads")).reversed());
                break;
            case "score":
                list.sort(Comparator.comparingDouble((JSONObject a) -> a.optDouble("star")).reversed());
                break;
            case "trial":
                list.removeIf(a -> a.optInt("has_trial") != 1);
                break;
            default:
                return null;
        }
        return page(list, offset);
    }

    /**
     * Reviews on the platform by downloads, each with the arrow from its last rank to this one,
     * and the period that data.ranking gives for rankType.
     */
    private JSONObject ranking(int platformId, String rankType, String offset) throws JSONException {
        JSONObject period = data.getJSONObject("ranking").optJSONObject(rankType);
        if (period == null) {
            return null;
        }
        String platform = platformName(platformId);
        List<JSONObject> list = filter(a -> a.has("id") && strings(a.optJSONArray("platform")).contains(platform));
        list.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("downloads")).reversed());
        List<JSONObject> ranked = new ArrayList<>();
        for (int rank = 1; rank <= list.size(); rank++) {
            JSONObject item = new JSONObject(list.get(rank - 1).toString());
            int last = item.optInt("last_rank");
            item.put("arrow", last > rank ? "up" : last < rank ? "down" : "stay");
            ranked.add(item);
        }
        return new JSONObject().put("list", page(ranked, offset)).put("info", period);
    }

    /**
     * The flagged items as featured, the others as the list. The app shows the featured items
     * first, so they count among the items an offset says were shown.
     */
    private JSONObject featuredAndList(List<JSONObject> list, String offset) throws JSONException {
        JSONArray featured = new JSONArray();
        List<JSONObject> rest = new ArrayList<>();
        for (JSONObject a : list) {
            if (a.optBoolean("featured")) {
                featured.put(a);
            } else {
                rest.add(a);
            }
        }
        int shown = Math.max(0, Integer.parseInt(offset) - featured.length());
        return new JSONObject().put("featured", featured).put("list", page(rest, String.valueOf(shown)));
    }

    private List<JSONObject> filter(Predicate<JSONObject> test) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : posts) {
            if (test.test(a)) {
                list.add(a);
            }
        }
        return list;
    }

    private static JSONArray page(List<JSONObject> list, String offset) {
        int from = Math.min(Integer.parseInt(offset), list.size());
        return new JSONArray(list.subList(from, Math.min(from + PAGE, list.size())));
    }

    private String platformName(int id) throws JSONException {
        JSONArray platforms = data.getJSONArray("platform");
        for (int i = 0; i < platforms.length(); i++) {
            if (platforms.getJSONObject(i).getInt("id") == id) {
                return platforms.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static String decode(String part) {
        try {
            return URLDecoder.decode(part, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
