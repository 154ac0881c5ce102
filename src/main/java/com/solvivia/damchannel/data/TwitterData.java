/*
 * Holds one tweet copied from a JSON object in the constructor, which throws JSONException if a
 * required key is missing. Since getString either returns a string or throws, every field except
 * tweetImg is non-null in a constructed object.
 */
package com.solvivia.damchannel.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ツイート1件分のデータ (fncGetTopics の list の要素)
 */
public class TwitterData {
    private String imageUrl;        // アイコン画像URL
    private String name;            // 名前
    private String screen_name;     // ユーザーID
    private String text;            // ツイート本文
    /**
     * Kept as the raw string; no date parsing happens here.
     */
    private String created_at;      // ツイート時間 (EEE MMM dd HH:mm:ss Z yyyy)
    private String tweetImg;        // ツイート画像URL (無い場合はnull)
    private String url;             // ツイートURL

    /**
     * 画像以外のキーは必須。無い場合はJSONExceptionを投げる。
     */
    public TwitterData(JSONObject aJsonObject) throws JSONException {
        imageUrl = aJsonObject.getString("image_url");
        name = aJsonObject.getString("name");
        screen_name = aJsonObject.getString("screen_name");
        text = aJsonObject.getString("text");
        created_at = aJsonObject.getString("created_at");
        // 画像の無いツイートはキーが無いかnull
        tweetImg = aJsonObject.isNull("tweet_img") ? null : aJsonObject.getString("tweet_img");
        url = aJsonObject.getString("url");
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public String getText() {
        return text;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getTweetImg() {
        return tweetImg;
    }

    public String get_url() {
        return url;
    }
}
