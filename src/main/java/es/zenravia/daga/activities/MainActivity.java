/*
 * Main screen built on the flavor base activity; it asks for a Google Fit connection and sends
 * back presses to a registered listener, or to the base back handling when none is set.
 */
package es.zenravia.daga.activities;

import android.os.Bundle;

import es.zenravia.daga.activities.base.BaseFlavorMainActivity;

public class MainActivity extends BaseFlavorMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean flavorNeedsToConnectToGoogleFit() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (this.onBackPressedListener != null)
            this.onBackPressedListener.doBack();
        else
            this.backPressed();
    }
}
