/*
 * Forwards phone call state changes to a connected BLE device by broadcasting an incomingCall
 * action, at most once per call.
 */
package es.zenravia.daga.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.BluetoothLeService;

public class IncomingCallReceiver extends BroadcastReceiver {

	/**
	 * Static so it survives across broadcasts; it stays true from RINGING or OFFHOOK until IDLE.
	 */
	public static boolean wasRinging = false;

	private void sendReminder(){
		DGSettingList settings = DagaApplication.getInstance().getActualUser().getSettingList();
		try {
			// A false vibrateCall setting, or one that throws when read, stops the reminder.
			if(!settings.getBooleanSetting("vibrateCall")){
				return;
			}
		}catch (Exception e){
			return;
		}
		// The start broadcast goes out only when getDeviceAddressIfConnected returns a non-null
		// address.
		String address = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
		if(address!=null) {
			Intent sendIntent = new Intent("es.zenravia.daga.ble.start");
			sendIntent.putExtra("deviceAddress", address);
			sendIntent.putExtra("action", "incomingCall");
			DagaApplication.getInstance().sendBroadcast(sendIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing state extra makes state.equals throw, which the catch below logs.
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				wasRinging = true;
				sendReminder();
			}else{
				if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					// OFFHOOK without a prior RINGING, as on an outgoing call, still sends one
					// reminder, so each call reminds once.
					if(!wasRinging) sendReminder();
					wasRinging = true;
				}
				else{
					if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						wasRinging = false;
					}
				}
			}
		} catch (Exception e) {
			Log.e("IncomingCallReceiver", "Error sending call reminder to bracelet");
			e.printStackTrace();
		}
	}
}
