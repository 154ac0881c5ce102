/*
 * Each public method turns its arguments into one event type with name-value attributes and hands
 * it to fncRecord, which looks up the manager, builds the event and records it.
 */
package com.solvivia.damchannel.utility;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

/**
 * Records screen views, artist searches and favourite registrations as Mobile Analytics events.
 * BaseActivity creates the manager and submits the recorded events on every pause. Nothing is
 * recorded while the manager has not been created.
 */
public class EventTracker {

    // BaseActivityと同じアプリID
    private static final String APP_ID = "YOUR_MOBILE_ANALYTICS_APP_ID";

    // 画面表示
    public static void view(String screen) {
        fncRecord("View", "screen", screen);
    }

    // 画面表示（URL付き）
    public static void view(String screen, String url) {
        fncRecord("View", "screen", screen, "url", url);
    }

    // アーティスト検索
    public static void search(String word) {
        fncRecord("Search", "word", word);
    }

    // お気に入り登録
    public static void like(String name) {
        fncRecord("Like", "name", name);
    }

    // attributes: 名前と値の組
    private static void fncRecord(String eventType, String... attributes) {
        // getInstance with the app ID returns null until the manager exists, and the event is then
        // dropped.
        MobileAnalyticsManager analytics = MobileAnalyticsManager.getInstance(APP_ID);
        if (analytics == null) {
            return;
        }
        EventClient eventClient = analytics.getEventClient();
        AnalyticsEvent event = eventClient.createEvent(eventType);
        // Attributes are read as pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < attributes.length; i += 2) {
            event.withAttribute(attributes[i], attributes[i + 1]);
        }
        // Recording only queues the event; it is sent when the events are submitted.
        eventClient.recordEvent(event);
    }
}
