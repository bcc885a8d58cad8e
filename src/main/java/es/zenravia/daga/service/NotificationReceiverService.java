/*
 * Relays posted system notifications to a connected bracelet by broadcasting an intent. The
 * platform calls onNotificationPosted, which hands the posting package name to
 * handleNotificationPosted. That method first confirms a bracelet is connected, then tests the
 * package against eleven rules, each gated by a boolean user setting, and calls pushMsg with the
 * matching snsType code. The rules are independent, so one notification can yield several
 * broadcasts. Bracelet detection goes through the shared BluetoothLeService instance and settings
 * through DagaApplication's user data; neither is stored here.
 */
package es.zenravia.daga.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;

public class NotificationReceiverService extends NotificationListenerService {
    public static String TAG = NotificationReceiverService.class.getSimpleName();
    /**
     * Holds the fully qualified class name, as returned by getCanonicalName.
     */
    public static String PACKAGE_NAME = NotificationReceiverService.class.getCanonicalName();

    /**
     * Message-type codes 0 to 10, sent as the int messageType extra; each rule in
     * handleNotificationPosted maps to exactly one of them.
     */
    public static final int snsType_call=0;
    public static final int snsType_sms=1;
    public static final int snsType_QQ=2;
    public static final int snsType_weChart=3;
    public static final int snsType_FaceBook=4;
    public static final int snsType_Twitter=5;
    public static final int snsType_WhatsApp=6;
    public static final int snsType_Instagram=7;
    public static final int snsType_email=8;
    public static final int snsType_line=9;
    public static final int snsType_skype=10;

    /**
     * Forwards the posting package and notification, with this service itself as the context.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(TAG, "onNotificationPosted");
        handleNotificationPosted(this, sbn.getPackageName(), sbn.getNotification());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) { }

    /**
     * Does nothing unless a bracelet is connected. Each following if is checked on its own, so no
     * rule stops the others: a package name containing both "email" and "line" would push both
     * code 8 and code 9.
     */
    public void handleNotificationPosted(Context context, String packageName, Notification notification) {
        Log.d(TAG, "onNotificationPosted pkg = " + packageName);
        if (isConnectedPurifitBracelet()) {
            // Call
            if (isEnabledSetting("purifitAlert_PhoneCalls") && "com.google.android.dialer".equals(packageName)) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_call);
            }

            // sms
            if (isEnabledSetting("purifitAlert_SMS") && (packageName.toLowerCase().contains("com.android.mms") || packageName.toLowerCase().contains("com.samsung.android.messaging"))) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_sms);
            }

            // weChart
            if (isEnabledSetting("purifitAlert_WeChat") && "com.tencent.mm".equals(packageName)) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_weChart);
            }

            // qq
            if (isEnabledSetting("purifitAlert_QQ") && ("com.tencent.mobileqq".equals(packageName) || "com.tencent.mobileqqi".equals(packageName))) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_QQ);
            }

            // email
            if (isEnabledSetting("purifitAlert_Email") && ("com.android.email".equals(packageName) || packageName.toLowerCase().contains("email") || "com.google.android.gm".equals(packageName))) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_email);
            }

            // facebook
            if (isEnabledSetting("purifitAlert_Facebook") && ("com.facebook.katana".equals(packageName) || "com.facebook.orca".equals(packageName))) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_FaceBook);
            }

            // Twitter
            if (isEnabledSetting("purifitAlert_Twitter") && "com.twitter.android".equals(packageName)) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_Twitter);
            }

            // WhatsApp
            if (isEnabledSetting("purifitAlert_WhatsApp") && "com.whatsapp".equals(packageName)) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_WhatsApp);
            }

            // Instagram
            if (isEnabledSetting("purifitAlert_Instagram") && "com.instagram.android".equals(packageName)) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_Instagram);
            }

            // Line
            if (isEnabledSetting("purifitAlert_Line") && packageName.toLowerCase().contains("line")) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_line);
            }

            // Skype
            if (isEnabledSetting("purifitAlert_Skype") && packageName.toLowerCase().contains("skype")) {
                Log.e(TAG, "handleNotificationPosted");
                pushMsg(snsType_skype);
            }
        }
    }

    /**
     * Returns the address only when four things hold: the shared service exists, it reports a
     * connected device of type 2, that address is non-empty, and the device found at that address
     * is a DGBleDeviceBraceletAT500. Every other case yields the empty string, never null.
     */
    private String getDeviceAddress() {
        if (BluetoothLeService.getInstance() != null) {
            // device type 2 = bracelet
            String deviceAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
            if (deviceAddress != null && !deviceAddress.isEmpty()) {
                DGBleDevice device = BluetoothLeService.getInstance().getConnectedDeviceByAddr(deviceAddress);
                if ((device != null) && (device instanceof DGBleDeviceBraceletAT500)) {
                    return deviceAddress;
                }
            }
        }

        return "";
    }

    /**
     * Connected means getDeviceAddress gave a non-empty address; each pushMsg queries it again, so
     * the address sent is read at push time.
     */
    private boolean isConnectedPurifitBracelet() {
        String deviceAddress = getDeviceAddress();
        return ((deviceAddress != null) && (!deviceAddress.isEmpty()));
    }

    /**
     * Broadcasts through the application instance. The intent carries the bracelet address, the
     * fixed action tag purifitMessageReceived and the snsType code as an int.
     */
    private void pushMsg(int type) {
        Intent intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", getDeviceAddress());
        intent.putExtra("action", "purifitMessageReceived");
        intent.putExtra("messageType", type);
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * True only when user data exists and the named setting is a non-null Boolean true. Missing
     * user data, a missing setting or any exception while reading it all give false, so an
     * unconfigured alert stays off.
     */
    private boolean isEnabledSetting(String name) {
        try {
            if (DagaApplication.getInstance().getUserData() != null) {
                Boolean value = DagaApplication.getInstance().getUserData().getSettingList().getBooleanSetting(name);
                if (value != null && value) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
