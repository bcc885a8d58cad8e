// Stand-in for Fabric: starts the kits it is given (the crash and analytics stand-ins log to android.util.Log).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private final Kit[] mKits;
    private final boolean mDebuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        mKits = kits;
        mDebuggable = debuggable;
    }

    /**
     * Starts the kits again on every call, on this thread; the real Fabric initializes once, in
     * the background.
     */
    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.mKits) {
            Log.i(TAG, "Starting kit " + kit.getClass().getSimpleName() + (fabric.mDebuggable ? " (debuggable)" : ""));
            kit.onStart();
        }
        return fabric;
    }

    public static class Builder {
        private Kit[] mKits = new Kit[0];
        private boolean mDebuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            mKits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits, mDebuggable);
        }
    }
}
