// Stand-in for Crashlytics Answers: writes the custom events it is given to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";

    private static Answers sInstance;

    /** The instance started by Fabric.with; null before that, as with the real kit. */
    public static Answers getInstance() {
        return sInstance;
    }

    @Override
    protected void onStart() {
        sInstance = this;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
