/*
 * Receives scheduled notification alarms and decides whether to show, suppress or cancel them. IDs
 * 2, 4, 6 and 8 first nudge the BLE device toward a sync. They are then suppressed when records of
 * the relevant kind already exist for the time window, and otherwise shown only if
 * bracelet_syncRemindersEnabled allows it. Any other ID is shown unconditionally, or, when the
 * cancel extra is set, cancelled together with its pending AlarmManager broadcast.
 */
package es.zenravia.daga.broadcast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;

import java.util.Calendar;

public class NotificationPublisher extends BroadcastReceiver {

    private static final String TAG = NotificationPublisher.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing ID defaults to 0, which falls into the generic branch and skips the
        // AlarmManager cancel below.
        Notification notification = intent.getParcelableExtra("notificationObject");
        int notificationID = intent.getIntExtra("notificationAlarmId", 0);
        String notificationMessage = intent.getStringExtra("notificationMessage");
        boolean isCancelRequest = intent.getBooleanExtra("INTENT_EXTRA_NOTIFICATION_OPERATION_IS_CANCEL", false);

        // Bracelet reminder notifications
        if (notificationID == 2 || notificationID == 6 || notificationID == 4 || notificationID == 8) {
            if (BluetoothLeService.getInstance() != null) {
                String defaultBraceletMACAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
                // A null address triggers a reconnect attempt instead of a sync; an empty address
                // does neither.
                if (defaultBraceletMACAddress == null) {
                    BluetoothLeService.getInstance().tryToConnectToSavedBracelet();
                }else if (!defaultBraceletMACAddress.isEmpty()) {
                    Intent sendIntent;

                    // Two separate start broadcasts request the steps action and then the sleep
                    // action for the same device.
                    sendIntent = new Intent("es.zenravia.daga.ble.start");
                    sendIntent.putExtra("deviceAddress", defaultBraceletMACAddress);
                    sendIntent.putExtra("action", "steps");
                    DagaApplication.getInstance().sendBroadcast(sendIntent);

                    sendIntent = new Intent("es.zenravia.daga.ble.start");
                    sendIntent.putExtra("deviceAddress", defaultBraceletMACAddress);
                    sendIntent.putExtra("action", "sleep");
                    DagaApplication.getInstance().sendBroadcast(sendIntent);
                }
            }

            // Stays false for IDs 6 and 8, so those go straight to the settings check.
            boolean pendingRecords = false;
            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            DGUser user = DagaApplication.getInstance().getUserData();

            // Without a user or a token, nothing is shown and the method returns silently.
            if (user != null && user.getToken() != null) {
                String token = user.getToken();

                // The hour is set and minutes, seconds and milliseconds are cleared. At
                // 14:25:10 the window starts at 06:00:00 today.
                if (notificationID == 2) {
                    Calendar dailyAlarmDate = Calendar.getInstance();
                    dailyAlarmDate.set(Calendar.HOUR_OF_DAY, 6);
                    dailyAlarmDate.set(Calendar.MINUTE, 0);
                    dailyAlarmDate.set(Calendar.SECOND, 0);
                    dailyAlarmDate.set(Calendar.MILLISECOND, 0);
                    // Looks for type 3 records from 06:00 today up to now; any match means data
                    // already arrived, and the reminder is skipped.
                    pendingRecords = !dbManager.readRecordsFromUserBetweenDates(token, 3, dailyAlarmDate, Calendar.getInstance()).isEmpty();
                } else if (notificationID == 4) {
                    Calendar dailyAlarmDate = Calendar.getInstance();
                    // Looks back one hour, so at 14:25 it checks for type 2 records between 13:25
                    // and 14:25.
                    dailyAlarmDate.add(Calendar.HOUR, -1);
                    pendingRecords = !dbManager.readRecordsFromUserBetweenDates(token, 2, dailyAlarmDate, Calendar.getInstance()).isEmpty();
                }

                if (pendingRecords){
                    Log.e(TAG, "Bracelet is already synced. Do not show notification.");
                    return;
                }

                // Defaults to true when the setting is absent, so reminders show unless they are
                // turned off.
                Boolean showAlarmNotifications = DagaApplication.getInstance().getActualUser().getSettingList().getBooleanSetting("bracelet_syncRemindersEnabled", Boolean.valueOf(true));
                if (showAlarmNotifications != null && showAlarmNotifications) {
                    try {
                        Log.d(TAG, "Showing notification with id = " + notificationID + " and message = " + notificationMessage);
                        DagaApplication.getInstance().getNotificationManager().notify(notificationID, notification);
                    } catch (Exception e) {
                        Log.e(TAG, "Alarm error. Cause: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "Alarm notifications disabled.");
                }
            }
        } else {
            // Was a cancellation request. Remove notification with given id an cancel delayed alarm (if needed).
            if (isCancelRequest) {
                Log.d(TAG, "=========== cancelling alarm with ID " + notificationID + " ===========");
                DagaApplication.getInstance().getNotificationManager().cancel(notificationID);

                if (notificationID > 0) {
                    Intent mainIntent = new Intent(DagaApplication.getInstance().getApplicationContext(), NotificationPublisher.class);
                    // Rebuilds a PendingIntent that matches the scheduled one by target class and
                    // request code. Android ignores extras when it matches PendingIntents, so
                    // cancel finds the scheduled alarm.
                    PendingIntent mainPendingIntent = PendingIntent.getBroadcast(DagaApplication.getInstance().getApplicationContext(), notificationID, mainIntent, 0);

                    AlarmManager alarmManager = (AlarmManager) DagaApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(mainPendingIntent);
                }
            } else {
                // Show the notification.
                Log.d(TAG, "Showing notification with id = " + notificationID + " and message = " + notificationMessage);
                DagaApplication.getInstance().getNotificationManager().notify(notificationID, notification);
            }
        }
    }
}
