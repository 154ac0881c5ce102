/*
 * Builds each backend request from the base URL, a relative path and optional query parameters,
 * attaches the device ID header, and runs it synchronously on one shared OkHttpClient. Endpoint
 * methods go through fncUrl to build the URL, fncSince or fncFilter to add paging and filter
 * parameters, fncRequest to add the header, and fncExecute to run the call. A network failure and
 * an unparseable URL both come back as null, while an HTTP error status still comes back as a
 * Response, so callers must check for both and close the body.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.text.TextUtils;

import com.solvivia.damchannel.BuildConfig;
import com.solvivia.damchannel.data.SubMenuContent;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリのバックエンドAPIへのアクセス.
 * 呼び出し元は全てワーカースレッドなので同期で通信し、okhttpのResponseを返す(通信できなければnull).
 * ベースURLは BuildConfig.API_BASE。システムプロパティ api.base があればそちらを使う.
 */
public class ApiAccessUtil {

    // インストールごとの端末ID(MainActivityで設定。未設定の間は Pref "key_uuid" を使う)
    public static String UUID = null;
    // 1ページ目の読み込み
    public static final String NO_SINCE_ID = null;

    private static final String HEADER_DEVICE_ID = "X-Device-Id";
    private static final String HEADER_APP_VERSION = "X-App-Version";

    /**
     * Shared by all instances so they reuse one connection pool.
     */
    private static final OkHttpClient mClient = new OkHttpClient();

    private Context mContext;
    private HttpUrl mBaseUrl;

    public ApiAccessUtil(Context context) {
        mContext = context;
        // Read once per instance, so an api.base property set later does not affect an existing
        // instance.
        mBaseUrl = HttpUrl.parse(System.getProperty("api.base", BuildConfig.API_BASE));
    }

    // 次ページURLから since_id を取り出す(含まなければそのまま返す)
    public static String fncGetNextSinceId(String next) {
        // null means there is no next page and is passed through as is.
        if (next == null) {
            return null;
        }
        HttpUrl url = HttpUrl.parse(next);
        // A value such as 42 that is not an absolute URL parses to null and comes back unchanged;
        // an absolute http URL whose query has since_id=42 gives 42.
        if (url == null || url.queryParameter("since_id") == null) {
            return next;
        }
        return url.queryParameter("since_id");
    }

    public Response fncGetVersion() {
        return fncGet(fncUrl("version").build());
    }

    public Response fncGetPickUp(String sinceId) {
        return fncGet(fncSince(fncUrl("pickup"), sinceId));
    }

    public Response fncGetNewsPublisher(SubMenuContent type, String sinceId) {
        // Any type other than EVENT is sent as tv.
        HttpUrl.Builder url = fncUrl("news").addQueryParameter("type", type == SubMenuContent.EVENT ? "event" : "tv");
        return fncGet(fncSince(url, sinceId));
    }

    public Response fncGetTopics(String sinceId) {
        return fncGet(fncSince(fncUrl("topics"), sinceId));
    }

    public Response fncGetFavorite(String sinceId) {
        return fncGet(fncSince(fncUrl("favorite"), sinceId));
    }

    public Response fncGetNotification(String sinceId) {
        return fncGet(fncSince(fncUrl("notifications"), sinceId));
    }

    public Response fncGetNotificationCount() {
        return fncGet(fncUrl("notifications/count").build());
    }

    public Response fncGetSearchArtists(String word) {
        // addQueryParameter percent-encodes word, so callers pass it unencoded.
        return fncGet(fncUrl("artists").addQueryParameter("word", word).build());
    }

    public Response fncGetArtistData(int artistNo, String sinceId) {
        return fncGet(fncSince(fncUrl("artists/" + artistNo), sinceId));
    }

    public Response fncGetMyArtists(String sortType, String sinceId) {
        return fncGet(fncSince(fncUrl("my_artists").addQueryParameter("sort", sortType), sinceId));
    }

    public Response fncAddMyArtists(int artistNo) {
        // okhttp requires a body for POST, so an empty one is sent.
        return fncExecute(fncRequest(fncUrl("my_artists/" + artistNo).build())
                .post(RequestBody.create(null, new byte[0])));
    }

    public Response fncDeleteMyArtists(int artistNo) {
        return fncExecute(fncRequest(fncUrl("my_artists/" + artistNo).build()).delete());
    }

    // 空文字なら今週のランキング、それ以外は前週/次週のURL
    public Response fncGetKaraokeRanking(String url) {
        // Both null and "" select this week's ranking.
        if (TextUtils.isEmpty(url)) {
            return fncGet(fncUrl("ranking").build());
        }
        // Other values must be absolute URLs; an unparseable one returns null.
        return fncRequestURL(url);
    }

    public Response fncGetShopList(double latitude, double longitude, String filter) {
        HttpUrl.Builder url = fncUrl("shops")
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lng", String.valueOf(longitude));
        return fncGet(fncFilter(url, filter).build());
    }

    public Response fncGetShop(String shopId) {
        return fncGet(fncUrl("shops/" + shopId).build());
    }

    // shopName は呼び出し元でURLエンコード済み
    public Response fncGetShop(String shopName, Double latitude, Double longitude, String sinceId, String filter) {
        // addEncodedQueryParameter keeps shopName as given, so an unencoded name containing & or
        // spaces would split or break the query.
        HttpUrl.Builder url = fncUrl("shops/search").addEncodedQueryParameter("name", shopName);
        // Coordinates are sent only when both are non-null; one alone is dropped.
        if (latitude != null && longitude != null) {
            url.addQueryParameter("lat", String.valueOf(latitude))
                    .addQueryParameter("lng", String.valueOf(longitude));
        }
        return fncGet(fncSince(fncFilter(url, filter), sinceId));
    }

    public Response fncRequestURL(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        return fncGet(httpUrl);
    }

    public Response fncGetBeaconInfo(String uuid, int major, int minor) {
        return fncGet(fncUrl("beacons")
                .addQueryParameter("uuid", uuid)
                .addQueryParameter("major", String.valueOf(major))
                .addQueryParameter("minor", String.valueOf(minor)).build());
    }

    public Response fncSendDeviceToken(String token) {
        RequestBody body = new FormEncodingBuilder().add("token", token).build();
        return fncExecute(fncRequest(fncUrl("device_token").build()).post(body));
    }

    // WebView用: urlがAPIと同じホストか
    public boolean fncInBaseDomain(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // Only the host is compared: scheme and port are ignored, and a subdomain of the base host
        // does not match.
        return httpUrl != null && httpUrl.host().equals(mBaseUrl.host());
    }

    // WebView用の独自ヘッダ
    public Map<String, String> fncMakeWebDamHeaders() {
        Map<String, String> headers = new HashMap<>();
        String deviceId = fncGetDeviceId();
        // The device ID header is omitted while no ID is known, but the version header is always
        // sent.
        if (!TextUtils.isEmpty(deviceId)) {
            headers.put(HEADER_DEVICE_ID, deviceId);
        }
        headers.put(HEADER_APP_VERSION, BuildConfig.VERSION_NAME);
        return headers;
    }

    public Map<String, String> fncMakeWebDamHeadersIfInBaseDomain(String url) {
        if (fncInBaseDomain(url)) {
            return fncMakeWebDamHeaders();
        }
        // Returns a new empty map rather than null so callers can pass it on unchecked.
        return new HashMap<>();
    }

    private String fncGetDeviceId() {
        if (UUID != null) {
            return UUID;
        }
        // Falls back to the stored UUID, or "" if none was saved, which fncRequest and
        // fncMakeWebDamHeaders treat as no ID.
        return Pref.getString(mContext, "key_uuid", "");
    }

    private HttpUrl.Builder fncUrl(String path) {
        // resolve follows relative-reference rules: with a base path /api/, version becomes
        // /api/version, but with a base path /api the last segment is replaced and it becomes
        // /version.
        return mBaseUrl.resolve(path).newBuilder();
    }

    private static HttpUrl fncSince(HttpUrl.Builder url, String sinceId) {
        // Only null skips the parameter; an empty string is sent as since_id=.
        if (sinceId != null) {
            url.addQueryParameter("since_id", sinceId);
        }
        return url.build();
    }

    private static HttpUrl.Builder fncFilter(HttpUrl.Builder url, String filter) {
        // Unlike fncSince, both null and empty skip the parameter.
        if (!TextUtils.isEmpty(filter)) {
            url.addQueryParameter("filter", filter);
        }
        return url;
    }

    private Request.Builder fncRequest(HttpUrl url) {
        Request.Builder builder = new Request.Builder().url(url);
        String deviceId = fncGetDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            // header() replaces any existing value, so a request carries at most one device ID.
            builder.header(HEADER_DEVICE_ID, deviceId);
        }
        return builder;
    }

    private Response fncGet(HttpUrl url) {
        return fncExecute(fncRequest(url).get());
    }

    private Response fncExecute(Request.Builder builder) {
        try {
            // execute blocks until the response headers arrive; on the main thread Android would
            // throw NetworkOnMainThreadException.
            return mClient.newCall(builder.build()).execute();
        } catch (IOException e) {
            // Only I/O failures are caught; runtime exceptions from building the request propagate
            // to the caller.
            Define.trace(e);
            return null;
        }
    }
}
