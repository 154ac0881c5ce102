/*
 * Holds one shop from a search result, copied field by field from a JSON object by setData; the
 * getters return null or 0 until setData runs.
 */
package com.solvivia.damchannel.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店舗検索結果1件分のデータ
 */
public class ShopData {
    private String id;          //店舗ID
    private String shopName;    //店舗名
    private String address;     //住所
    private int distance;       //距離(m)

    /**
     * 店舗検索結果 (list の要素) を設定する。キーが無い場合はJSONExceptionを投げる。
     */
    public void setData(JSONObject aJsonObject) throws JSONException {
        // If a later key is missing, the fields read before it keep their new values when the
        // exception leaves.
        id = aJsonObject.getString("id");
        shopName = aJsonObject.getString("shop_name");
        address = aJsonObject.getString("address");
        // getInt accepts a JSON number or numeric string and truncates fractions, so 125.9 becomes
        // 125.
        distance = aJsonObject.getInt("distance");
    }

    public String getId() {
        return id;
    }

    public String getShopName() {
        return shopName;
    }

    public String getAddress() {
        return address;
    }

    public int getDistance() {
        return distance;
    }
}
