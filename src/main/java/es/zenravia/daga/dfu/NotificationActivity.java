package es.zenravia.daga.dfu;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the DFU notification. It finishes immediately, so tapping the
 * notification only brings the app back without opening a new screen.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finishing in onCreate means no layout is ever set or shown.
		finish();

	}

}
