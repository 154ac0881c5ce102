/*
 * Holds one image's URL, width and height, read from a JSON object with keys url, width and
 * height.
 */
package com.solvivia.damchannel.data;

import org.json.JSONObject;

public class ImageData {

    public String m_strUrl;     // url
    public int m_nWidth;        // 横幅
    public int m_nHeight;       // 縦幅

    //==============================================================================
    // コンストラクタ
    //==============================================================================
    public ImageData(JSONObject objData) {
        // The result of fncSetData is ignored, so a bad object still yields an instance holding
        // defaults.
        fncInit();                                  // 初期化
        this.fncSetData(objData);          // データ設定
    }

    //==============================================================================
    // データクラス初期化
    //==============================================================================
    public void fncInit() {
        m_strUrl = "";
        m_nWidth = 0;
        m_nHeight = 0;
    }

    //==============================================================================
    // データ設定
    //==============================================================================
    public Boolean fncSetData(JSONObject objData) {
        try {
            m_strUrl = objData.getString("url");
            m_nWidth = objData.getInt("width");
            m_nHeight = objData.getInt("height");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
