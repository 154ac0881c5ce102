/*
 * Stands in for the app's backend (the web API at BuildConfig.API_BASE that ApiAccessUtil calls),
 * which can't be had here. It answers the contract in shared/API.md from stubs/api-data.json and
 * its own state: feeds paged by since_id, each device's favourite artists, artist search, weekly
 * rankings, shop search by place and name, beacon popups, unread notices and device tokens.
 * Devices are told apart by the X-Device-Id header. Images (/images/<name>.png) and web pages
 * (/web/...) that the data links to are served by it too.
 *
 * Standalone: java -cp <classes>:<gson.jar> com.solvivia.damchannel.stub.ApiServer PORT [DATA_FILE]
 * In-process: ApiServer server = ApiServer.start(0); System.setProperty("api.base", server.baseUrl());
 * The data file is stubs/api-data.json (relative to the project root) unless the system property
 * api.data or the second argument names another.
 */
package com.solvivia.damchannel.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ApiServer {

    private static final String API_PATH = "/api/v1/";
    private static final String DEVICE_HEADER = "X-Device-Id";

    private final HttpServer mServer;
    private final String mRoot;
    private final JsonObject mData;
    private final int mPageSize;
    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // 端末ごとの状態: お気に入り(artist_no → 登録順), 取得済みのお知らせ, デバイストークン
    private final Map<String, LinkedHashMap<Integer, Long>> mFavorites = new HashMap<>();
    private final Map<String, Set<String>> mReadNotices = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private long mFavoriteSeq = 0;

    private ApiServer(int port, String dataPath) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mRoot = "http://127.0.0.1:" + mServer.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8);
        mData = JsonParser.parseString(text.replace("${server}", mRoot)).getAsJsonObject();
        mPageSize = mData.getAsJsonObject("settings").get("page_size").getAsInt();
        mServer.createContext("/", this::fncHandle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the default data file. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port, System.getProperty("api.data", "stubs/api-data.json"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : System.getProperty("api.data", "stubs/api-data.json");
        ApiServer server = new ApiServer(port, data);
        System.out.println("API server: " + server.baseUrl() + "  (run the app with -Dapi.base=" + server.baseUrl() + ")");
    }

    /** The API base URL, e.g. http://127.0.0.1:PORT/api/v1/ */
    public String baseUrl() {
        return mRoot + API_PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The device token last sent by a device (null when none). */
    public synchronized String fncGetDeviceToken(String deviceId) {
        return mTokens.get(deviceId);
    }

    // ---------------------------------------------------------------- routing

    private void fncHandle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                fncSend(ex, 200, "image/png", fncMakePng(path));
            } else if (path.startsWith("/web/")) {
                String html = "<html><head><meta charset=\"utf-8\"></head><body><h1>" + path + "</h1></body></html>";
                fncSend(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(API_PATH)) {
                Answer a;
                synchronized (this) {
                    a = fncApi(ex.getRequestMethod(), path.substring(API_PATH.length()),
                            fncParseQuery(ex.getRequestURI().getRawQuery()), fncDevice(ex), ex.getRequestBody());
                }
                byte[] body = a.body == null ? new byte[0] : mGson.toJson(a.body).getBytes(StandardCharsets.UTF_8);
                fncSend(ex, a.code, "application/json; charset=utf-8", body);
            } else {
                fncSend(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            fncSend(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Answer fncApi(String method, String path, Map<String, String> q, String device, InputStream in)
            throws IOException {
        String[] p = path.split("/");
        if (method.equals("GET")) {
            switch (path) {
                case "version":
                    JsonObject v = new JsonObject();
                    v.addProperty("minimum", fncSetting("minimum_version").getAsString());
                    return new Answer(200, v);
                case "pickup":
                    return fncOk(fncPage(fncArticles("pickup"), "id", q, path));
                case "news":
                    return fncOk(fncPage(fncArticles("event".equals(q.get("type")) ? "event" : "tv"), "id", q, path));
                case "topics":
                    return fncOk(fncPage(fncList("tweets"), "id", q, path));
                case "favorite":
                    return fncOk(fncPage(fncFavoriteArticles(device), "id", q, path));
                case "notifications":
                    return fncOk(fncNotifications(device, q, path));
                case "notifications/count":
                    return fncOk(fncNotificationCount(device));
                case "artists":
                    return fncOk(fncSearchArtists(device, q.get("word")));
                case "my_artists":
                    return fncMyArtists(device, q, path);
                case "ranking":
                    return fncRanking(q.get("week"));
                case "shops":
                    return fncOk(fncShopsNear(q));
                case "shops/search":
                    return fncOk(fncShopSearch(q, path));
                case "beacons":
                    return fncOk(fncBeacon(q));
            }
            if (p.length == 2 && p[0].equals("artists")) {
                return fncArtistData(device, fncInt(p[1]), q, path);
            }
            if (p.length == 2 && p[0].equals("shops")) {
                JsonObject shop = fncFind(fncList("shops"), "id", p[1]);
                return shop == null ? fncNotFound() : fncOk(fncWrap(shop));
            }
        } else if (p.length == 2 && p[0].equals("my_artists") && (method.equals("POST") || method.equals("DELETE"))) {
            int no = fncInt(p[1]);
            LinkedHashMap<Integer, Long> fav = fncFavorites(device);
            if (method.equals("POST")) {
                if (fncArtist(no) == null) {
                    return fncNotFound();
                }
                fav.remove(no);
                fav.put(no, ++mFavoriteSeq);
                return new Answer(201, null);
            }
            return fav.remove(no) == null ? fncNotFound() : new Answer(200, null);
        } else if (method.equals("POST") && path.equals("device_token")) {
            String token = fncParseQuery(new String(fncReadAll(in), StandardCharsets.UTF_8)).get("token");
            if (token == null || token.isEmpty()) {
                return new Answer(400, null);
            }
            mTokens.put(device, token);
            return new Answer(201, null);
        }
        return fncNotFound();
    }

    // ---------------------------------------------------------------- feeds

    /** One page of items starting after the item whose idKey equals since_id. */
    private JsonObject fncPage(List<JsonObject> items, String idKey, Map<String, String> q, String path) {
        int start = 0;
        String since = q.get("since_id");
        if (since != null) {
            start = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).get(idKey).getAsString().equals(since)) {
                    start = i + 1;
                }
            }
        }
        int end = Math.min(start + mPageSize, items.size());
        JsonObject page = new JsonObject();
        if (end < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(q);
            next.remove("since_id");
            next.put("since_id", items.get(end - 1).get(idKey).getAsString());
            page.addProperty("next", fncUrl(path, next));
        } else {
            page.add("next", JsonNull.INSTANCE);
        }
        page.add("list", fncArray(items.subList(start, end)));
        return page;
    }

    private List<JsonObject> fncArticles(String feed) {
        List<JsonObject> ret = new ArrayList<>();
        for (JsonObject a : fncList("articles")) {
            if (a.get("feed").getAsString().equals(feed)) {
                ret.add(fncPublicArticle(a));
            }
        }
        return ret;
    }

    private List<JsonObject> fncArtistArticles(Set<Integer> artistNos) {
        List<JsonObject> ret = new ArrayList<>();
        for (JsonObject a : fncList("articles")) {
            if (a.has("artists")) {
                for (JsonElement no : a.getAsJsonArray("artists")) {
                    if (artistNos.contains(no.getAsInt())) {
                        ret.add(fncPublicArticle(a));
                        break;
                    }
                }
            }
        }
        ret.sort(Comparator.comparing((JsonObject a) -> a.get("pubDate").getAsString()).reversed());
        return ret;
    }

    private List<JsonObject> fncFavoriteArticles(String device) {
        return fncArtistArticles(fncFavorites(device).keySet());
    }

    // 記事の内部キー(feed, artists)を除いたもの
    private JsonObject fncPublicArticle(JsonObject a) {
        JsonObject ret = a.deepCopy();
        ret.remove("feed");
        ret.remove("artists");
        return ret;
    }

    // 一覧で返したお知らせは既読にする
    private JsonObject fncNotifications(String device, Map<String, String> q, String path) {
        JsonObject page = fncPage(fncList("notices"), "id", q, path);
        Set<String> read = fncReadNotices(device);
        for (JsonElement e : page.getAsJsonArray("list")) {
            JsonObject n = e.getAsJsonObject();
            n.addProperty("isNew", read.add(n.get("id").getAsString()));
        }
        return page;
    }

    private JsonObject fncNotificationCount(String device) {
        Set<String> read = fncReadNotices(device);
        int count = 0;
        for (JsonObject n : fncList("notices")) {
            if (!read.contains(n.get("id").getAsString())) {
                count++;
            }
        }
        JsonObject ret = new JsonObject();
        ret.addProperty("count", count);
        return ret;
    }

    // ---------------------------------------------------------------- artists

    private JsonObject fncSearchArtists(String device, String word) {
        String w = word == null ? "" : word.toLowerCase(Locale.ROOT);
        List<JsonObject> ret = new ArrayList<>();
        for (JsonObject a : fncList("artists")) {
            if (a.get("name").getAsString().toLowerCase(Locale.ROOT).contains(w) || a.get("kana").getAsString().contains(w)) {
                JsonObject r = fncArtistName(a);
                r.addProperty("isFav", fncFavorites(device).containsKey(a.get("artist_no").getAsInt()));
                ret.add(r);
            }
        }
        JsonObject body = new JsonObject();
        body.add("list", fncArray(ret));
        return body;
    }

    private Answer fncArtistData(String device, int no, Map<String, String> q, String path) {
        JsonObject a = fncArtist(no);
        if (a == null) {
            return fncNotFound();
        }
        JsonObject artist = fncArtistName(a);
        for (String key : Arrays.asList("twitter_id", "instagram_id", "youtube_id")) {
            artist.add(key, a.get(key));
        }
        artist.addProperty("isFav", fncFavorites(device).containsKey(no));
        JsonArray songs = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("newsongs")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("artist_no", no);
            songs.add(s);
        }
        Set<Integer> nos = new HashSet<>();
        nos.add(no);
        JsonObject body = fncPage(fncArtistArticles(nos), "id", q, path);
        body.add("artist", artist);
        body.add("newsongs", songs);
        return fncOk(body);
    }

    private Answer fncMyArtists(String device, Map<String, String> q, String path) {
        final LinkedHashMap<Integer, Long> fav = fncFavorites(device);
        if (fav.isEmpty()) {
            return fncOk(new JsonArray());
        }
        List<JsonObject> list = new ArrayList<>();
        List<JsonObject> withSongs = new ArrayList<>();
        for (int no : fav.keySet()) {
            list.add(fncArtist(no));
        }
        if ("name".equals(q.get("sort"))) {
            final Collator collator = Collator.getInstance(Locale.JAPANESE);
            list.sort((x, y) -> collator.compare(x.get("kana").getAsString(), y.get("kana").getAsString()));
        } else {
            // 登録の新しい順
            list.sort((x, y) -> Long.compare(fav.get(y.get("artist_no").getAsInt()), fav.get(x.get("artist_no").getAsInt())));
        }
        List<JsonObject> names = new ArrayList<>();
        for (JsonObject a : list) {
            names.add(fncArtistName(a));
            if (a.getAsJsonArray("newsongs").size() > 0) {
                withSongs.add(fncArtistName(a));
            }
        }
        JsonObject body = fncPage(names, "artist_no", q, path);
        body.add("artistsWithNewsongs", fncArray(withSongs));
        body.addProperty("artistsWithNewsongsCount", withSongs.size());
        return fncOk(body);
    }

    private JsonObject fncArtistName(JsonObject a) {
        JsonObject r = new JsonObject();
        r.add("name", a.get("name"));
        r.add("artist_no", a.get("artist_no"));
        return r;
    }

    private JsonObject fncArtist(int no) {
        return fncFind(fncList("artists"), "artist_no", String.valueOf(no));
    }

    // ---------------------------------------------------------------- ranking

    // week 未指定なら最新週。prev/next は前後の週のURL
    private Answer fncRanking(String week) {
        List<JsonObject> weeks = fncList("ranking");
        int i = weeks.size() - 1;
        if (week != null) {
            i = weeks.indexOf(fncFind(weeks, "week", week));
            if (i < 0) {
                return fncNotFound();
            }
        }
        JsonObject w = weeks.get(i);
        JsonObject body = new JsonObject();
        body.add("start_date", w.get("start_date"));
        body.add("end_date", w.get("end_date"));
        body.add("prev", i > 0 ? fncWeekUrl(weeks.get(i - 1)) : JsonNull.INSTANCE);
        body.add("next", i < weeks.size() - 1 ? fncWeekUrl(weeks.get(i + 1)) : JsonNull.INSTANCE);
        body.add("list", w.get("list"));
        return fncOk(body);
    }

    private JsonElement fncWeekUrl(JsonObject week) {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("week", week.get("week").getAsString());
        return mGson.toJsonTree(fncUrl("ranking", q));
    }

    // ---------------------------------------------------------------- shops

    // 半径内の店舗を近い順に
    private JsonObject fncShopsNear(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lng = Double.parseDouble(q.get("lng"));
        double radius = fncSetting("shop_radius_m").getAsDouble();
        List<JsonObject> ret = new ArrayList<>();
        for (JsonObject s : fncShopsByDistance(fncFilterShops(fncList("shops"), q.get("filter")), lat, lng)) {
            if (fncDistance(s, lat, lng) <= radius) {
                JsonObject r = new JsonObject();
                for (String key : Arrays.asList("id", "shop_name", "latitude", "longitude")) {
                    r.add(key, s.get(key));
                }
                ret.add(r);
            }
        }
        return fncWrap(ret.toArray(new JsonObject[0]));
    }

    // 店名で検索。位置があれば距離を付けて近い順
    private JsonObject fncShopSearch(Map<String, String> q, String path) {
        String name = q.get("name") == null ? "" : q.get("name");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject s : fncFilterShops(fncList("shops"), q.get("filter"))) {
            if (s.get("shop_name").getAsString().contains(name)) {
                hits.add(s);
            }
        }
        boolean located = q.get("lat") != null && q.get("lng") != null;
        double lat = located ? Double.parseDouble(q.get("lat")) : 0;
        double lng = located ? Double.parseDouble(q.get("lng")) : 0;
        if (located) {
            hits = fncShopsByDistance(hits, lat, lng);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject s : hits) {
            JsonObject r = new JsonObject();
            for (String key : Arrays.asList("id", "shop_name", "address")) {
                r.add(key, s.get(key));
            }
            r.addProperty("distance", located ? Math.round(fncDistance(s, lat, lng)) : 0);
            rows.add(r);
        }
        JsonObject body = fncPage(rows, "id", q, path);
        body.addProperty("total", rows.size());
        return body;
    }

    // filter の全コードのフラグが1の店舗
    private List<JsonObject> fncFilterShops(List<JsonObject> shops, String filter) {
        List<JsonObject> ret = new ArrayList<>();
        for (JsonObject s : shops) {
            boolean ok = true;
            if (filter != null && !filter.isEmpty()) {
                for (String code : filter.split(",")) {
                    ok &= s.has(code) && s.get(code).getAsInt() == 1;
                }
            }
            if (ok) {
                ret.add(s);
            }
        }
        return ret;
    }

    private List<JsonObject> fncShopsByDistance(List<JsonObject> shops, double lat, double lng) {
        List<JsonObject> ret = new ArrayList<>(shops);
        ret.sort(Comparator.comparingDouble(s -> fncDistance(s, lat, lng)));
        return ret;
    }

    // 2点間の距離(m)
    private static double fncDistance(JsonObject shop, double lat, double lng) {
        double p1 = Math.toRadians(lat);
        double p2 = Math.toRadians(shop.get("latitude").getAsDouble());
        double dp = p2 - p1;
        double dl = Math.toRadians(shop.get("longitude").getAsDouble() - lng);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------- beacons

    private JsonObject fncBeacon(Map<String, String> q) {
        List<JsonObject> ret = new ArrayList<>();
        for (JsonObject b : fncList("beacons")) {
            if (b.get("uuid").getAsString().equalsIgnoreCase(String.valueOf(q.get("uuid")))
                    && b.get("major").getAsString().equals(q.get("major"))
                    && b.get("minor").getAsString().equals(q.get("minor"))) {
                ret.add(b.getAsJsonObject("popup"));
            }
        }
        return fncWrap(ret.toArray(new JsonObject[0]));
    }

    // ---------------------------------------------------------------- helpers

    private static class Answer {
        final int code;
        final JsonElement body;

        Answer(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Answer fncOk(JsonElement body) {
        return new Answer(200, body);
    }

    private static Answer fncNotFound() {
        JsonObject body = new JsonObject();
        body.addProperty("error", "not found");
        return new Answer(404, body);
    }

    private JsonElement fncSetting(String key) {
        return mData.getAsJsonObject("settings").get(key);
    }

    private List<JsonObject> fncList(String key) {
        List<JsonObject> ret = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray(key)) {
            ret.add(e.getAsJsonObject());
        }
        return ret;
    }

    private static JsonObject fncFind(List<JsonObject> items, String key, String value) {
        for (JsonObject o : items) {
            if (o.get(key).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static JsonArray fncArray(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject o : items) {
            array.add(o.deepCopy());
        }
        return array;
    }

    private static JsonObject fncWrap(JsonObject... items) {
        JsonObject body = new JsonObject();
        body.add("list", fncArray(Arrays.asList(items)));
        return body;
    }

    private LinkedHashMap<Integer, Long> fncFavorites(String device) {
        return mFavorites.computeIfAbsent(device, k -> new LinkedHashMap<>());
    }

    private Set<String> fncReadNotices(String device) {
        return mReadNotices.computeIfAbsent(device, k -> new HashSet<>());
    }

    private static String fncDevice(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst(DEVICE_HEADER);
        return id == null ? "" : id;
    }

    private static int fncInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // このサーバー上の絶対URL
    private String fncUrl(String path, Map<String, String> q) {
        StringBuilder url = new StringBuilder(baseUrl()).append(path);
        String sep = "?";
        for (Map.Entry<String, String> e : q.entrySet()) {
            url.append(sep).append(e.getKey()).append('=').append(fncEncode(e.getValue()));
            sep = "&";
        }
        return url.toString();
    }

    private static String fncEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> fncParseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] fncReadAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // 名前ごとに色の違う小さな単色PNG
    private static byte[] fncMakePng(String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void fncSend(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
