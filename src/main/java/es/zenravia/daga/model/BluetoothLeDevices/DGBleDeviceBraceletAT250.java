/*
 * Handles the AT250 bracelet. Connecting starts a BraceletNewSendQueue thread that receives action
 * codes. sendMessage records each command's first byte. characteristicReadProcessData accepts only
 * replies that begin with that byte, and most of them end the command through taskFinished. On
 * reaching status 3 the bracelet gets the time, the profile and the step goal, then is asked how
 * many days hold data. The reply queues one activity-data read per day. The slot packets become
 * step and sleep records, which go to the listener when the closing packet arrives.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.queues.BraceletNewSendQueue;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.Utils;
import no.nordicsemi.android.dfu.DfuBaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Activity bracelet driven through BraceletNewSendQueue, one command at a time. Frames travel over
 * the Nordic UART service: commands are written to the RX characteristic and replies are notified
 * on the TX characteristic. The first byte of every frame is the command code, which is the queue
 * action code; a reply starting with the code of the command in flight finishes it.
 */
public class DGBleDeviceBraceletAT250 extends DGBleDevice {
    private static final String TAG = DGBleDeviceBraceletAT250.class.getSimpleName();

    private static final String DEVICE_NAME = "AT250";

    private static final UUID UUID_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_NOTIFY_CHARACTERISTIC = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Each code is also the first byte of its frame; ACTION_UPDATE_FIRMWARE is 0x0E.
     */
    public static final int ACTION_GET_TIME = 0;
    public static final int ACTION_SET_TIME = 1;
    public static final int ACTION_GET_PERSONAL_INFO = 2;
    public static final int ACTION_PERSONAL_INFO = 3;
    public static final int ACTION_GET_ACTIVITY_DATA = 4;
    public static final int ACTION_TARGET_STEPS = 5;
    public static final int ACTION_GET_TARGET_STEPS = 6;
    public static final int ACTION_GET_ACTIVITY_DATA_DISTRIBUTION = 7;
    public static final int ACTION_START_REAL_TIME_ACTIVITY_DATA = 8;
    public static final int ACTION_UPDATE_FIRMWARE = 14;
    public static final int ACTION_GET_FIRMWARE_VERSION_NUMBER = 15;

    /**
     * Marks the last packet of an activity-data reply, in place of the slot number.
     */
    private static final int LAST_SLOT = 0xFF;

    /**
     * Static, so all instances share it, and each connectGatt replaces the previous queue.
     */
    static BraceletNewSendQueue sendingThread;

    /**
     * Stays -1 until the first command; no reply byte compared with it as a command code matches
     * before then.
     */
    private int lastCommandSent = -1;
    /**
     * Filled slot by slot during one day's read; reset when each read starts and when it ends.
     */
    private List<DGStepsRecord> stepsRecords = new ArrayList<>();
    private List<DGSleepRecord> sleepRecords = new ArrayList<>();

    public DGBleDeviceBraceletAT250(BluetoothDevice device) {
        mBluetoothDevice = device;
        dbDeviceData.setName(device.getName());
        dbDeviceData.setUuid(device.getAddress());
        dbDeviceData.setType(getDeviceType());
        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    public static boolean isNewBraceletDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    @Override
    public int getDeviceType() {
        // Type 2 is used in the status broadcast to BluetoothLeService.
        return 2;
    }

    @Override
    public void connectGatt(Context context, boolean firstTime) {
        // Started before connecting, so the queue exists when the status-3 commands are added.
        sendingThread = new BraceletNewSendQueue(this);
        sendingThread.start();

        super.connectGatt(context, firstTime);
    }

    @Override
    public void disconnectGatt() {
        if (sendingThread != null) {
            // The queue is stopped before the link is dropped, so no command is sent to a closing
            // connection.
            sendingThread.queueFinished();
            sendingThread.interrupt();
        }

        super.disconnectGatt();
    }

    /**
     * "at250UpdateFirmware" takes the firmware package (zip) from the intent's
     * DfuBaseService.EXTRA_FILE_URI extra.
     */
    @Override
    public void startReceiver(String action, Intent intent) {
        Log.d(TAG, "startReceiver: " + action);
        // Actions that arrive without a connection are ignored.
        if (mBluetoothGatt == null) {
            return;
        }
        switch (action) {
            case "steps":
            case "sleep":
                // Both read today's data (daysAgo 0).
                sendingThread.addToQueue(ACTION_GET_ACTIVITY_DATA, 0);
                break;
            case "updateBraceletTarget":
                sendingThread.addToQueue(ACTION_TARGET_STEPS);
                break;
            case AppConstants.ACTION_AT250_UPDATE_FIRMWARE:
                Uri firmwarePackage = (intent == null) ? null : (Uri) intent.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
                if (firmwarePackage == null) {
                    Log.e(TAG, "No firmware package given");
                    break;
                }
                // The package is stored on the updater before the command is queued, so it is set
                // before the bracelet acknowledges.
                DGBleDeviceBraceletAT250FirmwareUpdater.setFirmwarePackage(firmwarePackage);
                sendingThread.addToQueue(ACTION_UPDATE_FIRMWARE);
                break;
            default:
                break;
        }
    }

    /**
     * When ready: time, user profile and step goal are sent, then the stored days are read.
     */
    @Override
    public void sendDeviceStatus() {
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
        intent.putExtra("status", mDeviceStatus);
        intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
        sendBroadcast(intent);
        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);

        // Only the ready transition queues commands; they are added in this order.
        if (mDeviceStatus == 3) {
            sendingThread.addToQueue(ACTION_SET_TIME);
            sendingThread.addToQueue(ACTION_PERSONAL_INFO);
            sendingThread.addToQueue(ACTION_TARGET_STEPS);
            sendingThread.addToQueue(ACTION_GET_ACTIVITY_DATA_DISTRIBUTION);
        }
    }

    @Override
    public void enableDeviceNotification() {
        if (!enableCharacteristic(UUID_SERVICE, UUID_NOTIFY_CHARACTERISTIC, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA"));
        }
    }

    @Override
    public void sendMessage(byte[] data) {
        if (mBluetoothGatt == null) {
            Log.e(TAG, "sendMessage: mBluetoothGatt is null");
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
        BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
        if (characteristic == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }
        // Recorded before the write, so an immediate reply already matches. A later command
        // replaces it, and from then on replies to the earlier one are dropped.
        lastCommandSent = data[0];
        // WRITE_TYPE_DEFAULT asks for a write response, so each 20-byte chunk waits for
        // onCharacteristicWrite before the next.
        dividePacketsAndSendMessage(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    //region commands
    public void sendGetTime() {
        sendMessage(new byte[]{ACTION_GET_TIME});
    }

    /**
     * 01 YY MM DD hh mm ss, local time, year - 2000.
     */
    public void sendSetTime() {
        // Calendar.MONTH counts from 0, hence the + 1.
        Calendar now = Calendar.getInstance();
        sendMessage(new byte[]{ACTION_SET_TIME, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND)});
    }

    public void sendGetPersonalInfo() {
        sendMessage(new byte[]{ACTION_GET_PERSONAL_INFO});
    }

    /**
     * 03 sex(1 male, 0 female) age heightCm weightKg, each capped at 255. Nothing is sent without
     * a user.
     */
    public void sendPersonalInfo() {
        DGUser user = DagaApplication.getInstance().getUserData();
        if (user == null) {
            // No reply will come, so the queue is released here.
            sendingThread.taskFinished();
            return;
        }
        // The caps keep values from wrapping in the byte cast, e.g. a height of 300 is sent as
        // 255; kg is truncated, so 72.9 becomes 72.
        sendMessage(new byte[]{ACTION_PERSONAL_INFO, (byte) (user.isMale() ? 1 : 0),
                (byte) Math.min(Utils.getAge(user.getBirthDate()), 255), (byte) Math.min(user.getCms(), 255),
                (byte) Math.min((int) user.getKg(), 255)});
    }

    /**
     * 04 daysAgo. The bracelet answers one packet per half-hour slot with data,
     * 04 daysAgo slot(0-47) stepsHi stepsLo sleepMinutes sleepType(0 deep, 1 light), and ends with
     * 04 daysAgo FF.
     */
    public void sendGetActivityData(int daysAgo) {
        // Fresh lists, so each day's slots are collected on their own.
        stepsRecords = new ArrayList<>();
        sleepRecords = new ArrayList<>();
        sendMessage(new byte[]{ACTION_GET_ACTIVITY_DATA, (byte) daysAgo});
    }

    /**
     * 05 followed by the step goal (setting "steps") as a 4-byte big-endian number. Nothing is
     * sent without a goal.
     */
    public void sendTargetSteps() {
        DGUser user = DagaApplication.getInstance().getUserData();
        // Missing either the user or the setting gives null.
        Float targetSteps = (user == null) ? null : user.getSettingList().getFloatSetting("steps");
        if (targetSteps == null) {
            sendingThread.taskFinished();
            return;
        }
        int steps = targetSteps.intValue();
        // For example, 10000 steps = 0x00002710 is sent as 05 00 00 27 10.
        sendMessage(new byte[]{ACTION_TARGET_STEPS, (byte) (steps >> 24), (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps});
    }

    public void sendGetTargetSteps() {
        sendMessage(new byte[]{ACTION_GET_TARGET_STEPS});
    }

    /**
     * 07. The reply 07 n gives how many days (today included) hold data; each is then read.
     */
    public void sendGetActivityDataDistribution() {
        sendMessage(new byte[]{ACTION_GET_ACTIVITY_DATA_DISTRIBUTION});
    }

    public void sendStartRealTimeActivityData() {
        sendMessage(new byte[]{ACTION_START_REAL_TIME_ACTIVITY_DATA});
    }

    public void sendGetFirmwareVersionNumber() {
        sendMessage(new byte[]{ACTION_GET_FIRMWARE_VERSION_NUMBER});
    }

    /**
     * 0E. Once the bracelet acknowledges it, it restarts in its DFU bootloader, which is then
     * searched for as device type 10.
     */
    public void sendUpdateFirmware() {
        sendMessage(new byte[]{ACTION_UPDATE_FIRMWARE});
    }
    //endregion

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Replies whose first byte differs from the command in flight are ignored; codes are below
        // 128, so the signed byte compares directly.
        if (!UUID_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid()) || data == null || data.length == 0
                || data[0] != lastCommandSent) {
            return;
        }
        Log.d(TAG, "characteristicReadProcessData - RECEIVED: " + Arrays.toString(data));

        switch (data[0]) {
            case ACTION_GET_ACTIVITY_DATA:
                // For example, 04 02 21 01 F4 00 00 is 2 days ago, slot 33 (16:30), 500 steps, no
                // sleep. A 3- to 6-byte packet, or slot FF, ends the day.
                if (data.length >= 7 && (data[2] & 0xFF) != LAST_SLOT) {
                    sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC"));
                    // The sleep type byte is passed signed; addSlot only tests it against 0.
                    addSlot(data[1] & 0xFF, data[2] & 0xFF, ((data[3] & 0xFF) << 8) | (data[4] & 0xFF), data[5] & 0xFF, data[6]);
                } else if (data.length >= 3) {
                    // finishActivityData releases the queue itself.
                    finishActivityData();
                }
                // Returning skips the taskFinished below: slot packets keep the command open until
                // the closing packet.
                return;
            case ACTION_GET_ACTIVITY_DATA_DISTRIBUTION:
                // 0 when the reply carries no count byte, which queues nothing.
                int days = (data.length > 1) ? data[1] & 0xFF : 0;
                if (days > 1) {
                    sendBroadcast(new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE"));
                }
                // Oldest day first: days = 3 queues 2, 1 and then 0.
                for (int daysAgo = days - 1; daysAgo >= 0; daysAgo--) {
                    sendingThread.addToQueue(ACTION_GET_ACTIVITY_DATA, daysAgo);
                }
                break;
            case ACTION_UPDATE_FIRMWARE:
                sendBroadcast(new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_FIRMWARE_UPGRADE"));
                // After the delay, the handler thread starts a scan for the bootloader for
                // SCAN_PERIOD.
                new Handler(DagaApplication.getInstance().getHandlerThread().getLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeService.getInstance().connectDevice(AppConstants.DEVICE_BRACELET_AT250_FIRMWARE_UPDATER,
                                AppConstants.SCAN_PERIOD, null, false);
                    }
                }, AppConstants.DELAY_TO_WAIT_TO_SEND_FIRMWARE_UPDATE);
                break;
            default:
                break;
        }
        // Every other matching reply ends its command here.
        sendingThread.taskFinished();
    }

    private void addSlot(int daysAgo, int slot, int steps, int sleepMinutes, int sleepType) {
        Calendar date = Calendar.getInstance();
        // Example: daysAgo 1 and slot 47 give yesterday at 23:30.
        date.add(Calendar.DAY_OF_YEAR, -daysAgo);
        date.set(Calendar.HOUR_OF_DAY, slot / 2);
        date.set(Calendar.MINUTE, (slot % 2) * 30);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        DGUser user = DagaApplication.getInstance().getUserData();
        // Without a user, the slot is not recorded.
        if (user == null) {
            return;
        }
        String userToken = user.getToken();

        if (steps > 0) {
            // Distance is derived from steps, and calories from that distance.
            float distance = BraceletUtils.getDistanceBySteps(steps);
            DGStepsRecord stepsRecord = new DGStepsRecord();
            stepsRecord.setSteps(steps);
            stepsRecord.setDistance(distance);
            stepsRecord.setCalories(BraceletUtils.getCaloriesByDistance(distance));
            stepsRecord.setDate(date.getTimeInMillis());
            stepsRecord.setUser(userToken);
            stepsRecords.add(stepsRecord);
        }
        if (sleepMinutes > 0) {
            DGSleepRecord sleepRecord = new DGSleepRecord();
            sleepRecord.setDuration(sleepMinutes);
            // Type 0 is deep sleep; any other value is light.
            sleepRecord.setDeepness(sleepType == 0 ? AppConstants.VALUE_DEEP_SLEEP : AppConstants.VALUE_LIGHT_SLEEP);
            sleepRecord.setDate(date.getTimeInMillis());
            sleepRecord.setUser(userToken);
            sleepRecords.add(sleepRecord);
        }
    }

    private void finishActivityData() {
        // The totals are sums over this day's slots.
        if (!stepsRecords.isEmpty()) {
            int totalSteps = 0;
            double totalCalories = 0;
            double totalDistance = 0;
            for (DGStepsRecord record : stepsRecords) {
                totalSteps += record.getSteps();
                totalCalories += record.getCalories();
                totalDistance += record.getDistance();
            }
            listener.onStepsDataReady(dbDeviceData, stepsRecords, totalSteps, totalCalories, totalDistance);
        }
        if (!sleepRecords.isEmpty()) {
            listener.onNewBraceletSleepDataReady(dbDeviceData, sleepRecords);
        }
        // New lists, since the listener keeps the ones just handed over.
        stepsRecords = new ArrayList<>();
        sleepRecords = new ArrayList<>();

        // Ends the activity-data command, then announces the end of the sync.
        sendingThread.taskFinished();
        sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC"));
    }
}
