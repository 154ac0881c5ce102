/*
 * Lists the news layout kinds, each with a numeric id and the string used for it in news JSON, and
 * maps a JSON type string back to a kind.
 */
package com.solvivia.damchannel.data;

public enum NewsType {
    NON_TYPE(-1, "nonType"),
    IMAGE_AND_TITLE(0, "imageWithTitle"),
    MOVIE_AND_TITLE(1, "movieWithTitle"),
    IMAGE_ONLY(2, "imageOnly"),
    CELL_TYPE(3, "cellType"),
    TEXT_ONLY(4, "textOnly"),
    /**
     * Shares id 4 with TEXT_ONLY, so getId cannot tell these two apart.
     */
    TITLE(4, "title")
    ;

    private final int id;
    private final String strTitle;


    private NewsType(int id, String strTitle) {
        this.strTitle = strTitle;
        this.id = id;
    }

    /**
     * Matches case-sensitively by exact equality. "textOnly" and "nonType" are not checked, so
     * they, like any unknown string, return NON_TYPE. A null argument throws NullPointerException.
     */
    public static NewsType getType(String strTitle) {
        if (strTitle.equals(IMAGE_AND_TITLE.getTitle())) {
            return IMAGE_AND_TITLE;
        } else if (strTitle.equals(IMAGE_ONLY.getTitle())) {
            return IMAGE_ONLY;
        } else if (strTitle.equals(CELL_TYPE.getTitle())) {
            return CELL_TYPE;
        } else if (strTitle.equals(MOVIE_AND_TITLE.getTitle())) {
            return MOVIE_AND_TITLE;
        } else if (strTitle.equals(TITLE.getTitle())) {
            return TITLE;
        }
        return NON_TYPE;
    }

    public int getId() {return id;}
    public String getTitle() {return strTitle;}
}
