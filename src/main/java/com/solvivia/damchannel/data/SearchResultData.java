/*
 * Model for one artist search row: the name, the artist number and the favorite flag, which the
 * search adapter updates after the server confirms a change.
 */
package com.solvivia.damchannel.data;

public class SearchResultData {
    private String artistName;
    private boolean isFavorite ;
    private int artistNumber;


    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getArtistName() {
        return artistName;
    }

    /**
     * The Boolean is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setFavorite(Boolean favorite) {
        this.isFavorite = favorite;
    }

    public Boolean getFavorite() {
        return isFavorite;
    }

    /**
     * The Integer is unboxed, so a null argument throws NullPointerException; the getter boxes the
     * value again.
     */
    public void setArtistNumber(Integer artistNumber) { this.artistNumber = artistNumber; }

    public Integer getArtistNumber() { return artistNumber; }
}
