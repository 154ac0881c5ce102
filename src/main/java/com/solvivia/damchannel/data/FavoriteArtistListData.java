/*
 * Holds one row of the favourite-artist list: a ListType telling what kind of row it is, plus the
 * artist name and number.
 */
package com.solvivia.damchannel.data;

public class FavoriteArtistListData {

    // 一覧種別
    public enum ListType {normal, new_song, index_new, index_favorite, button}

    /**
     * Null until setType is called; artistName is likewise null and artistId 0 by default.
     */
    private ListType type;
    private String artistName;          //アーティスト名
    private int artistId;               //アーティスト番号

    public ListType getType() {
        return type;
    }

    public void setType(ListType aType) {
        type = aType;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public int getArtistId() {
        return artistId;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }
}
