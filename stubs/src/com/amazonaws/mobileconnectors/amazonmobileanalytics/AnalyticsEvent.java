// Stand-in for AWS Mobile Analytics' AnalyticsEvent (com.amazonaws.mobileconnectors.amazonmobileanalytics), which
// is not on Maven Central here: an event type with string attributes.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Only string attributes; the library's events also carry metrics, absent here.
 */
public class AnalyticsEvent {

    private final String mEventType;
    private final Map<String, String> mAttributes = new HashMap<String, String>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        mAttributes.put(name, value);
        return this;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }
}
