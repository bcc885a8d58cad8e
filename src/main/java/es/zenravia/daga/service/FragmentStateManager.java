/*
 * Keeps one Bundle in a static field shared by every caller; getExtras returns that same object,
 * and setExtras replaces it, even with null.
 */
package es.zenravia.daga.service;

import android.os.Bundle;

public class FragmentStateManager {

    private static Bundle extras = new Bundle();

    public static Bundle getExtras() {
        return extras;
    }

    public static void setExtras(Bundle extras) {
        FragmentStateManager.extras = extras;
    }
}
