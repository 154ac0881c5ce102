/*
 * Enumerates the sub-menu tabs, each pairing a display title with an integer id, with NO_CONTENT
 * (id -1) as the fallback for unknown ids. getContent and getPrefKey map ids 0–3 to a constant and
 * to a preference key, and getLength exposes the tab count through TabTypeInterface.
 */
package com.solvivia.damchannel.data;

@SuppressWarnings("NullableProblems")
public enum SubMenuContent implements TabTypeInterface {
    NO_CONTENT("NO_CONTENT", -1),
    PICK_UP("PICK UP", 0),
    EVENT("ライブ情報", 1),
    TOPICS("Twitter", 2),
    DAM_CHANNEL_TV("Youtube", 3);

    private final String strTitle;
    private final int id;

    SubMenuContent(String strTitle, int id) {
        this.strTitle = strTitle;
        this.id = id;
    }

    public static SubMenuContent getContent(int id) {
        switch (id) {
            case 0:
                return PICK_UP;
            case 1:
                return EVENT;
            case 2:
                return TOPICS;
            case 3:
                return DAM_CHANNEL_TV;
        }
        // Any id outside 0–3, including -1, falls through to NO_CONTENT.
        return NO_CONTENT;
    }

    /**
     * values().length is 5, so this is 4 because NO_CONTENT is excluded. Adding a constant changes
     * this count and the one below.
     */
    public final static int MENU_CONTENT_COUNT = SubMenuContent.values().length - 1;
    /**
     * With 4 menu tabs this gives 2.
     */
    public final static int NEWS_CONTENT_COUNT = MENU_CONTENT_COUNT - 2;


    public String getTitle() {
        return this.strTitle;
    }

    public int getInt() {
        return this.id;
    }

    public static String getPrefKey(int id) {
        // Ids outside 0–3 return the empty string.
        String key = "";
        switch (id) {
            case 0:
                key = "end_pick_up";
                break;
            case 1:
                key = "end_event";
                break;
            case 2:
                key = "end_topics";
                break;
            case 3:
                key = "end_dam_channel_tv";
                break;
        }
        return key;
    }

    @Override
    public int getLength() {
        // Every constant returns the same count, 4, whichever tab it is.
        return SubMenuContent.MENU_CONTENT_COUNT;
    }
}
