// Stand-in for Fabric's Kit (io.fabric.sdk.android), which is not on Maven Central here: a component that
// Fabric.with starts once.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Fabric's own Kit is generic and declares more abstract members.
 */
public abstract class Kit {
    protected abstract void onInitialize(Context context);
}
