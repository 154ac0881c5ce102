/*
 * Sends a Firebase Analytics select-content event when a top-screen content item is tapped.
 * sendTopContentTapEvent maps the tapped SubMenuContent to its title, then hands that title to
 * setEvent, which packs the item id and a fixed content type into a Bundle.
 */
package com.solvivia.damchannel.utility.Analytics;

import android.os.Bundle;

import com.solvivia.damchannel.data.SubMenuContent;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsManager {

    //トップコンテンツのクリックイベント
    public static void sendTopContentTapEvent(FirebaseAnalytics firebaseAnalytics, SubMenuContent subMenuContent){
        //nullの場合処理をしない
        if(firebaseAnalytics == null){
            return;
        }

        // Stays "no_id" for any SubMenuContent constant other than the four handled below.
        String itemId = "no_id";

        switch (subMenuContent){
            case PICK_UP:
                itemId = SubMenuContent.PICK_UP.getTitle();
                break;
            case EVENT:
                itemId = SubMenuContent.EVENT.getTitle();
                break;
            case TOPICS:
                itemId = SubMenuContent.TOPICS.getTitle();
                break;
            case DAM_CHANNEL_TV:
                itemId = SubMenuContent.DAM_CHANNEL_TV.getTitle();
                break;
            default:
                break;
        }

        setEvent(firebaseAnalytics,itemId,"HOME_NEWS_CELL");
    }

    /**
     * This method is package-private and does no null check of its own, so callers must pass a
     * non-null FirebaseAnalytics; only sendTopContentTapEvent checks for null before calling it.
     */
    static void setEvent(FirebaseAnalytics firebaseAnalytics,String itemId, String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
}
