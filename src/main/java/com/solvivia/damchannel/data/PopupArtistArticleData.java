/*
 * Row model for a popup list of an artist's songs. The type field picks between a header row and a
 * song row. The setter for the publish date converts incoming yyyy-MM-dd text into yyyy/MM/dd for
 * display.
 */
package com.solvivia.damchannel.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class PopupArtistArticleData {

    // 一覧種別
    public enum PopupListType {normal, header}

    private PopupListType type;
    private int artistNumber;
    private String artistName;          //アーティスト名
    private String songTitle;           //曲名
    private String requestNumber;       //リクエスト番号
    private String publishDate;         //発売日


    public PopupListType getType() {
        return type;
    }

    public void setType(PopupListType aType) { type = aType; }

    public int getArtistNumber() {
        return artistNumber;
    }

    public void setArtistNumber(int artistNumber) {
        this.artistNumber = artistNumber;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }

    public String getPublishDate() { return publishDate;  }

    /**
     * Parses yyyy-MM-dd and stores yyyy/MM/dd, so month 3 day 5 becomes yyyy/03/05. The parameter
     * is reassigned with the result, so on a ParseException the stack trace is printed and the
     * input is stored unchanged.
     */
    public void setPublishDate(String publishDate) {
        // 日付フォーマットの変更
        SimpleDateFormat beforeDate = new SimpleDateFormat("yyyy'-'MM'-'dd");
        SimpleDateFormat afterDate = new SimpleDateFormat("yyyy'/'MM'/'dd");

        try {
            publishDate = afterDate.format(beforeDate.parse(publishDate));
        } catch (ParseException aParseException) {
            aParseException.printStackTrace();
        }

        this.publishDate = publishDate;
    }

}
