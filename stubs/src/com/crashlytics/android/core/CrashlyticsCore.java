// Stand-in for Crashlytics' CrashlyticsCore (com.crashlytics.android.core), which is not on Maven Central here:
// only its builder, whose result Crashlytics.Builder.core takes.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private CrashlyticsCore() {
    }

    public static class Builder {
        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
