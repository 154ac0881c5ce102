// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which is not on Maven Central here. The first with() in a
// process starts the given kits; later calls return the same instance and start nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric mSingleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (mSingleton == null) {
            mSingleton = new Fabric();
            for (Kit kit : kits) {
                // Starts kits synchronously here, while real Fabric initializes them on background
                // threads.
                kit.onInitialize(context.getApplicationContext());
            }
        }
        return mSingleton;
    }
}
