/*
 * Holds one news content entry in public fields, filled either from a JSON object or by copying
 * another instance. Each constructor first runs fncInit to reset fields to empty defaults, so keys
 * missing from the JSON keep those defaults. The JSON path also derives a short month-and-day
 * display string from the publication timestamp.
 */
package com.solvivia.damchannel.data;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class NewsContentData {

    /**
     * Stays 0 when the JSON has no "id".
     */
    public int m_nID;

    /**
     * NON_TYPE when "type" is absent; unmatched type strings also map to NON_TYPE through
     * NewsType.getType.
     */
    public NewsType mType;

    public String m_strPublisherName;
    public String m_strTitle;
    public String m_strLink;
    public String m_strPubData;
    /**
     * Derived only from a non-empty pubDate. fncInit never sets it, so it stays null when no date
     * is given.
     */
    public String m_strPubFormatDate;

    /**
     * Stays null when the JSON has no "image" object.
     */
    public ImageData mImageData;

    public String m_strPerformers;

    public String m_strShowStart;
    public String m_strVenue;
    public String m_strTicketInfo;

    public String m_strDescription;

    public String m_strEmbedHtml;

    // コンストラクタ
    public NewsContentData() {
        fncInit();
    }

    public NewsContentData(JSONObject aJsonObject) {
        fncInit();
        fncSetData(aJsonObject);
    }

    public NewsContentData(NewsContentData aNewsContentData) {
        fncInit();
        fncSetData(aNewsContentData);
    }

    //初期化
    public void fncInit() {
        m_nID = 0;

        mType = NewsType.NON_TYPE;

        m_strPublisherName = "";
        m_strTitle = "";
        m_strLink = "";
        m_strPubData = "";

        m_strPerformers = "";

        m_strShowStart = "";
        m_strVenue = "";
        m_strTicketInfo = "";

        m_strDescription = "";

        m_strEmbedHtml = "";

        mImageData = null;
    }

    // コンテンツデータセット
    public Boolean fncSetData(JSONObject aJsonObject) {
        try {
            if ( !aJsonObject.isNull("id") ) {
                m_nID = aJsonObject.getInt("id");
            }

            if ( !aJsonObject.isNull("type") ) {
                String strType = aJsonObject.getString("type");
                mType = NewsType.getType(strType);
            }

            if ( !aJsonObject.isNull("publisher_name") ) {
                m_strPublisherName = aJsonObject.getString("publisher_name");
            }
            else {
                m_strPublisherName = "";
            }

            if ( !aJsonObject.isNull("title") ) {
                m_strTitle = aJsonObject.getString("title");
            }

            if ( !aJsonObject.isNull("link") ) {
                m_strLink = aJsonObject.getString("link");
            }

            if ( !aJsonObject.isNull("pubDate") ) {
                m_strPubData = aJsonObject.getString("pubDate");
            }

            if ( (m_strPubData != null) && !m_strPubData.isEmpty() ) {
                // "+09:00" is literal text in the pattern, so only timestamps ending in exactly
                // that suffix parse; any other throws and makes the method return false. kk is
                // hour 1-24. Month 3 and day 5 format as 3月5日, with no leading zeros.
                SimpleDateFormat clsBeforeSdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss+09:00");
                SimpleDateFormat clsAfterSdf = new SimpleDateFormat("M'月'd'日'");
                m_strPubFormatDate = clsAfterSdf.format(clsBeforeSdf.parse(m_strPubData));
            }

            if ( !aJsonObject.isNull("image") ) {
                // The nested "image" object is handed whole to ImageData.
                JSONObject clsJsonObject = aJsonObject.getJSONObject("image");
                mImageData = new ImageData(clsJsonObject);
            }

            if ( !aJsonObject.isNull("performers") ) {
                m_strPerformers = aJsonObject.getString("performers");
            }

            if ( !aJsonObject.isNull("show_start") ) {
                m_strShowStart = aJsonObject.getString("show_start");
            }

            if ( !aJsonObject.isNull("venue") ) {
                m_strVenue = aJsonObject.getString("venue");
            }

            if ( !aJsonObject.isNull("ticket_info") ) {
                m_strTicketInfo = aJsonObject.getString("ticket_info");
            }

            if ( !aJsonObject.isNull("description") ) {
                m_strDescription = aJsonObject.getString("description");
            }

            if ( !aJsonObject.isNull("embedHtml") ) {
                m_strEmbedHtml = aJsonObject.getString("embedHtml");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    // コンテンツデータセット(既存のデータ)
    public Boolean fncSetData(NewsContentData aNewsContentData) {
        m_nID = aNewsContentData.m_nID;

        mType = aNewsContentData.mType;

        m_strPublisherName = aNewsContentData.m_strPublisherName;
        m_strTitle = aNewsContentData.m_strTitle;
        m_strLink = aNewsContentData.m_strLink;
        m_strPubData = aNewsContentData.m_strPubData;
        m_strPubFormatDate = aNewsContentData.m_strPubFormatDate;

        mImageData = aNewsContentData.mImageData;

        m_strPerformers = aNewsContentData.m_strPerformers;

        m_strShowStart = aNewsContentData.m_strShowStart;
        m_strVenue = aNewsContentData.m_strVenue;
        m_strTicketInfo = aNewsContentData.m_strTicketInfo;

        m_strDescription = aNewsContentData.m_strDescription;

        m_strEmbedHtml = aNewsContentData.m_strEmbedHtml;

        return true;
    }
}
