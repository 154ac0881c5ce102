package com.solvivia.damchannel.utility;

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
        EventClient eventClient = fncGetEventClient();
        if (eventClient != null) {
            eventClient.recordEvent(eventClient.createEvent("View")
                    .withAttribute("screen", screen));
        }
    }

    // 画面表示（URL付き）
    public static void view(String screen, String url) {
        EventClient eventClient = fncGetEventClient();
        if (eventClient != null) {
            eventClient.recordEvent(eventClient.createEvent("View")
                    .withAttribute("screen", screen)
                    .withAttribute("url", url));
        }
    }

    // アーティスト検索
    public static void search(String word) {
        EventClient eventClient = fncGetEventClient();
        if (eventClient != null) {
            eventClient.recordEvent(eventClient.createEvent("Search")
                    .withAttribute("word", word));
        }
    }

    // お気に入り登録
    public static void like(String name) {
        EventClient eventClient = fncGetEventClient();
        if (eventClient != null) {
            eventClient.recordEvent(eventClient.createEvent("Like")
                    .withAttribute("name", name));
        }
    }

    private static EventClient fncGetEventClient() {
        MobileAnalyticsManager analytics = MobileAnalyticsManager.getInstance(APP_ID);
        return analytics == null ? null : analytics.getEventClient();
    }
}
