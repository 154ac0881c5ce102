/*
 * Lists the ranking tab categories, each with a display title. The tab index is the constant's
 * ordinal, and a converter maps an index back to a category.
 */
package com.solvivia.damchannel.data;

public enum RankingType implements TabTypeInterface {

    SYNTHESIS("総合"),
    ANIME("アニメ"),
    ENKA("演歌"),
    FOREIGN_MUSIC("洋楽"),
    DUET("デュエット");

    /**
     * Number of constants, 5, computed once when the enum is loaded.
     */
    public static final int length = RankingType.values().length;
    String mTitle;

    private RankingType(String title) {
        this.mTitle = title;
    }

    /**
     * int値でEnumを取得します
     *
     * @param index int
     * @return Enum
     */
    public static RankingType convert(int index) {
        if (index >= 0 && index <= DUET.ordinal()) {
            return RankingType.values()[index];
        }
        return RankingType.SYNTHESIS;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int getInt() {
        return ordinal();
    }

    @Override
    public int getLength() {
        return length;
    }
}
