// Stand-in for AWS Mobile Analytics' MobileAnalyticsManager (com.amazonaws.mobileconnectors.amazonmobileanalytics),
// which is not on Maven Central here. One manager per app id, kept for the process, with a session client and an
// event client; nothing is sent anywhere: submitted events stay in EventClient.getSubmittedEvents().
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {

    private static final Map<String, MobileAnalyticsManager> mInstances = new HashMap<String, MobileAnalyticsManager>();

    private final EventClient mEventClient = new EventClient();
    private final SessionClient mSessionClient = new SessionClient(mEventClient);

    private MobileAnalyticsManager() {
    }

    /**
     * Returns the manager of this app id, creating it on the first call. Throws when the context or an id
     * is missing.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            String identityPoolId) throws InitializationException {
        // Here the identity pool id is only checked for presence. The library uses it to get
        // Amazon Cognito credentials, which this stub never does.
        if (context == null || appId == null || appId.isEmpty() || identityPoolId == null
                || identityPoolId.isEmpty()) {
            throw new InitializationException("context, app id and identity pool id are required");
        }
        MobileAnalyticsManager manager = mInstances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            mInstances.put(appId, manager);
        }
        return manager;
    }

    /**
     * The manager already created for this app id, or null.
     */
    public static synchronized MobileAnalyticsManager getInstance(String appId) {
        return mInstances.get(appId);
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
