// Stand-in for AWS Mobile Analytics' SessionClient (com.amazonaws.mobileconnectors.amazonmobileanalytics), which
// is not on Maven Central here: pausing and resuming the session record "_session.pause" and "_session.resume"
// events on the manager's event client.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {

    private final EventClient mEventClient;

    SessionClient(EventClient eventClient) {
        mEventClient = eventClient;
    }

    public void pauseSession() {
        mEventClient.recordEvent(mEventClient.createEvent("_session.pause"));
    }

    public void resumeSession() {
        mEventClient.recordEvent(mEventClient.createEvent("_session.resume"));
    }
}
