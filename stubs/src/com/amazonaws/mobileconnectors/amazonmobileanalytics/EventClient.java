// Stand-in for AWS Mobile Analytics' EventClient (com.amazonaws.mobileconnectors.amazonmobileanalytics), which is
// not on Maven Central here. Recorded events wait until submitEvents(), which moves them to the submitted list
// instead of sending them. Stand-in hook: getSubmittedEvents() (oldest first; it lasts for the process, so a test
// compares against the count it saw before).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {

    private final List<AnalyticsEvent> mRecordedEvents = new ArrayList<AnalyticsEvent>();
    private final List<AnalyticsEvent> mSubmittedEvents = new ArrayList<AnalyticsEvent>();

    EventClient() {
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        mRecordedEvents.add(event);
    }

    public synchronized void submitEvents() {
        mSubmittedEvents.addAll(mRecordedEvents);
        mRecordedEvents.clear();
    }

    /** Stand-in hook: the events submitted so far, oldest first (a copy). */
    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return new ArrayList<AnalyticsEvent>(mSubmittedEvents);
    }
}
