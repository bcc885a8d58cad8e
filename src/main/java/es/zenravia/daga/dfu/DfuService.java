package es.zenravia.daga.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * In case you want to change the Activity name - override the {@link #getNotificationTarget()} method.
 */
public class DfuService extends DfuBaseService {

	/**
	 * Tapping the DFU progress notification opens NotificationActivity, which closes itself
	 * straight away.
	 */
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		/*
		 * NotificationActivity is used as the target of the DFU notification.
		 */
		return NotificationActivity.class;
	}
}
