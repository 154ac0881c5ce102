/*
 * Holds one artist's profile fields and favourite flag, filled through setters and read through
 * getters with no checks or conversion.
 */
package com.solvivia.damchannel.data;

/**
 * アーティスト情報 (fncGetArtistData の artist)
 * 文字列は取得前も "" にしておく (取得前の画面更新で equals が呼ばれるため)。
 */
public class ArtistInformationDate {
    private String artistName = "";     //アーティスト名
    private int artistNumber;           //アーティスト番号
    private String twitterId = "";      //TwitterID
    private String instagramId = "";    //InstagramID
    private String youtubeUrl = "";     //YoutubeURL
    /**
     * False until setFav is called; artistNumber is likewise 0 until set.
     */
    private boolean isFav;              //お気に入り

    public String getArtistName() {
        return artistName;
    }

    /**
     * Passing null here gives up the empty-string default that the class comment relies on for
     * equals; the other string setters behave the same.
     */
    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setArtistNumber(int artistNumber) {
        this.artistNumber = artistNumber;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getInstagramId() {
        return instagramId;
    }

    public void setInstagramId(String instagramId) {
        this.instagramId = instagramId;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean fav) {
        isFav = fav;
    }
}
