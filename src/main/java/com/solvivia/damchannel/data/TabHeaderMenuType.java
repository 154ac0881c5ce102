/*
 * Lists the two header tabs. convert maps an index to its constant and falls back to TOP when the
 * index is out of range.
 */
package com.solvivia.damchannel.data;

public enum TabHeaderMenuType {
    TOP,
    RANKING;

    public static TabHeaderMenuType convert(int id) {
        if (id >= 0 && id <= TabHeaderMenuType.RANKING.ordinal()) {
            return values()[id];
        }
        return TabHeaderMenuType.TOP;
    }
}
