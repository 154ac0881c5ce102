// Stand-in for AWS Mobile Analytics (com.amazonaws.mobileconnectors.amazonmobileanalytics), which is not
// on Maven Central here: the checked exception MobileAnalyticsManager.getOrCreateInstance throws.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
