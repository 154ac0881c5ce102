/*
 * Parses one news notice from JSON in its constructor, turning the notify date and show start
 * timestamps into yyyy/MM/dd text. Fields are then read and changed through getters and setters.
 */
package com.solvivia.damchannel.data;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class NewsData {
    private int newsId;
    private String newsTitle;
    private String newsLink;
    private String notifyDate;
    private String notifyFormatDate;
    private String performersName;
    private String showStart;
    private String venue;
    private String ticketinfo;
    private boolean isNew;

    public NewsData(JSONObject aJsonObject) {
        fncSetJsonObject(aJsonObject);
    }

    /**
     * Every key is required: getInt, getString and getBoolean throw on a missing key, and parse
     * throws on a bad timestamp. The first failure stops parsing, leaving every later field at its
     * Java default (null, 0 or false). The constructor ignores the false result, so a failed parse
     * still yields an object.
     */
    private boolean fncSetJsonObject (JSONObject aJsonObject) {
        try {
            newsId      = aJsonObject.getInt("id");
            newsTitle   = aJsonObject.getString("title");
            notifyDate = aJsonObject.getString("notifyDate");

            // "+09:00" is matched as literal text. Month 3 and day 5 come out zero-padded as
            // yyyy/03/05, and the time of day is dropped.
            SimpleDateFormat clsBeforeSdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss+09:00");
            SimpleDateFormat clsAfterSdf = new SimpleDateFormat("yyyy'/'MM'/'dd");

            notifyFormatDate = clsAfterSdf.format(clsBeforeSdf.parse(notifyDate));
            newsLink    = aJsonObject.getString("link");
            performersName = aJsonObject.getString("performers");
            // show_start must use the same timestamp pattern as notifyDate, or parsing stops here
            // with venue, ticket info and isNew left unset.
            showStart = clsAfterSdf.format(clsBeforeSdf.parse(aJsonObject.getString("show_start")));
            venue = aJsonObject.getString("venue");
            ticketinfo = aJsonObject.getString("ticket_info");
            isNew = aJsonObject.getBoolean("isNew");
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public String getNotifyFormatDate() {
        return notifyFormatDate;
    }

    public void setNotifyFormatDate(String notifyFormatDate) {
        this.notifyFormatDate = notifyFormatDate;
    }

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle;
    }

    public String getNewsLink() {
        return newsLink;
    }

    public void setNewsLink(String newsLink) {
        this.newsLink = newsLink;
    }

    public String getNotifyDate() {
        return notifyDate;
    }

    public void setNotifyDate(String notifyDate) {
        this.notifyDate = notifyDate;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }
}
