/*
 * Drives a wrist bracelet over Bluetooth LE with CRLF-terminated ASCII "AT" commands and turns its
 * replies into step, sleep and heart-rate records. Outgoing work is placed on a send queue thread
 * as integer action codes, and the send methods build the command text.
 * characteristicReadProcessData calls taskFinished on that queue when it recognises a reply, so
 * queue progress depends on the replies. Activity sync runs over several packages: each begins
 * with an "AT+DATA:" text header, followed by binary bytes that are split into 6-byte samples. The
 * samples are collected per data type across the packages and handed to the listener after the
 * last package, with the parse state kept in instance fields and cleared by resetHeaderData and
 * resetTotalData.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.fragments.devices.FragmentBraceletExercise;
import es.zenravia.daga.model.BluetoothLeDevices.queues.BraceletPurifitSendQueue;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.NotificationReceiverService;
import es.zenravia.daga.utils.HexUtils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Each instance serves one BluetoothDevice; getDeviceType's value 2 tags its stored record and its
 * connection-change reports.
 */
public class DGBleDeviceBraceletAT500 extends DGBleDevice {
    private static final String TAG = DGBleDeviceBraceletAT500.class.getSimpleName();

    /**
     * Advertised names accepted by isPurifitBraceletDevice, compared ignoring case.
     */
    private static final String DEVICE_NAME = "B521A";
    private static final String DEVICE_NAME_2 = "AT-500HR";

    /**
     * GATT service that holds both the notify and the write characteristics; it differs from the
     * UUID used to filter scans.
     */
    private static final String UUID_SERVICE = "0000190a-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SERVICE_TO_SCAN = "0000fee7-0000-1000-8000-00805f9b34fb";
    // Return Data
    public static final String UUID_NOTIFY_CHARACTERISTIC_READ = "00000002-0000-1000-8000-00805f9b34fb";
    // Write request
    public static final String UUID_WRITE_CHARACTERISTIC = "00000001-0000-1000-8000-00805f9b34fb";

    public static final int SPORTS_TYPE_WALK = 2;
    public static final int SPORTS_TYPE_RUN = 3;


    /**
     * Static, so one queue is shared by all instances; every connectGatt call replaces it with a
     * newly started thread.
     */
    static BraceletPurifitSendQueue sendingThread;

    /**
     * Action codes placed on sendingThread; they carry no data, so any value a command needs is
     * read from settings or fields when that command is built.
     */
    public static final int ACTION_TEST_INSTRUCTION = 0;
    public static final int ACTION_QUERY_SEND_DAY_STEPS = 1;
    public static final int ACTION_GET_ACTIVITY_DATA = 2;

    public static final int ACTION_START_CURRENT_HEART_RATE = 3;
    public static final int ACTION_END_CURRENT_HEART_RATE = 4;

    public static final int ACTION_START_EXERCISE = 5;
    public static final int ACTION_END_EXERCISE = 6;

    public static final int ACTION_START_AUTO_STEPS = 7;
    public static final int ACTION_END_AUTO_STEPS = 8;

    public static final int ACTION_CONFIGURE_USER_HEIGHT = 9;
    public static final int ACTION_CONFIGURE_USER_WEIGHT = 10;
    public static final int ACTION_CONFIGURE_DATE_TIME = 11;

    public static final int ACTION_FIND_BRACELET = 12;

    public static final int ACTION_SETTINGS_FIND_PHONE_ON = 13;
    public static final int ACTION_SETTINGS_FIND_PHONE_OFF = 14;

    public static final int ACTION_SETTINGS_ANTI_THEFT_ON = 15;
    public static final int ACTION_SETTINGS_ANTI_THEFT_OFF = 16;

    public static final int ACTION_SETTINGS_MONITOR_HEART_RATE_ON = 17;
    public static final int ACTION_SETTINGS_MONITOR_HEART_RATE_OFF = 18;

    public static final int ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_ON = 19;
    public static final int ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_OFF = 20;

    public static final int ACTION_MESSAGE_RECEIVED = 21;

    public static final int ACTION_SETTINGS_UPDATE_TARGET_STEPS = 22;


    public static final int ACTION_SETTINGS_DISTANCE_UNIT_KM = 29;
    public static final int ACTION_SETTINGS_DISTANCE_UNIT_MILES = 30;
    public static final int ACTION_SETTINGS_SEDENTARY = 31;
    public static final int ACTION_SET_ALARM = 32;
    public static final int ACTION_DISABLE_ALARM = 33;

    /**
     * Fields of the seven-value AT+DATA header, in the order they arrive: type, info length, total
     * length, package number, package count, CRC, encrypted flag; resetHeaderData sets all to
     * zero.
     */
    int header_dataType;
    int header_currentPackageInfoLength;
    int header_currentPackageTotalLength;
    int header_currentPackageNumber;
    int header_totalPackages;
    int header_packageCRC;
    int header_packageEencrypted;


    /**
     * Per-package receive state: receivedBytes holds the binary bytes after the header,
     * isHeaderStringComplete flips once CRLF ends the header text, isReceivingData routes untagged
     * notifications into the package path, and receivedString accumulates header text.
     */
    List<Byte> receivedBytes = new ArrayList<>();
    boolean isHeaderStringComplete = false;
    boolean isReceivingData = false;
    String receivedString = "";

    /**
     * Message type from the last purifitMessageReceived intent, consumed by
     * sendPushNotificationArrived; -1 means none is pending.
     */
    int mLastMessageTypeReceived = -1;
    /**
     * Samples gathered across all packages of one sync, per data type; only resetTotalData empties
     * them.
     */
    List<ParserData> mStepsData = new ArrayList<>();
    List<ParserData> mSleepData = new ArrayList<>();
    List<ParserData> mHeartRateData = new ArrayList<>();

    /**
     * Sleep-stage codes compared with ParserData.value; sendSleepData gives deepness 1 to a value
     * equal to SLEEP_TYPE_LIGHT_SLEEP (11) and 0 to any other.
     */
    public int SLEEP_TYPE_UNKNOWN = 0b1101;
    public int SLEEP_TYPE_DEEP_SLEEP = 0b1100;
    public int SLEEP_TYPE_LIGHT_SLEEP = 0b1011;
    public int SLEEP_TYPE_SLEEP_BREAK = 0b0001;
    public int SLEEP_TYPE_SLEEP_NODE = 0b0000;


    /**
     * Registers the device with the database manager and keeps the returned record, so afterwards
     * dbDeviceData is the stored object rather than the one filled in here.
     */
    public DGBleDeviceBraceletAT500(BluetoothDevice device) {
        mBluetoothDevice = device;
        dbDeviceData.setName(device.getName());
        dbDeviceData.setUuid(device.getAddress());
        dbDeviceData.setType(getDeviceType());
        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    @Override
    public void connectGatt(Context context, boolean firstime) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
        // Set before connecting: the GATT callbacks run on another thread and may come first.
        mContext = context;
        mFirstTime = firstime;

        // The queue thread is created and started before the connect call, so sendingThread is
        // non-null before any GATT callback can queue actions.
        sendingThread = new BraceletPurifitSendQueue(this);
        sendingThread.start();

        // On API 23 and later the overload with transport 2, BluetoothDevice.TRANSPORT_LE, asks
        // for an LE connection; autoConnect is false in both branches.
        if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback, 2);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
        }
        if (Build.VERSION.SDK_INT >= 21) mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    @Override
    public void disconnectGatt() {
        // The queue is told to finish and its thread is interrupted before the base class tears
        // down the GATT.
        if (sendingThread != null) {
            sendingThread.queueFinished();
            sendingThread.interrupt();
        }

        super.disconnectGatt();
    }


    @Override
    public void startReceiver(String key, Intent intent) {
        Log.d(TAG, "startReceiver: " + key);

        // Intents are ignored while there is no GATT, and unknown keys do nothing.
        if (mBluetoothGatt != null) {
            switch (key) {
                case "heartRate":
                    sendingThread.addToQueue(ACTION_START_CURRENT_HEART_RATE);
                    break;
                case "steps":
                    // Queues a day-step query and then an activity data download, in that order.
                    sendingThread.addToQueue(ACTION_QUERY_SEND_DAY_STEPS);
                    sendingThread.addToQueue(ACTION_GET_ACTIVITY_DATA);
                    break;
                case "updatePurifitConfig":
                    updateBraceletConfig();
                    break;
                case "startExercise":
                    sendingThread.addToQueue(ACTION_START_EXERCISE);
                    break;
                case "endExercise":
                    sendingThread.addToQueue(ACTION_END_EXERCISE);
                    break;
                case "findPurifitBracelet":
                    sendingThread.addToQueue(ACTION_FIND_BRACELET);
                    break;
                case "purifitMessageReceived":
                    // The message type is stored before the action is queued, so it is already in
                    // place when the push command is built; without the extra nothing is queued.
                    if (intent.hasExtra("messageType")) {
                        mLastMessageTypeReceived = intent.getIntExtra("messageType", -1);
                        sendingThread.addToQueue(ACTION_MESSAGE_RECEIVED);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null name returns false, since equalsIgnoreCase(null) is false.
     */
    public static boolean isPurifitBraceletDevice(String name) {
        return DEVICE_NAME.equalsIgnoreCase(name) || DEVICE_NAME_2.equalsIgnoreCase(name);
    }

    /**
     * Returns a one-element array for scan filtering; it holds the scan UUID, not UUID_SERVICE.
     */
    public static UUID[] getUUIDs() {
        List<UUID> result = new ArrayList<>();
        result.add(UUID.fromString(UUID_SERVICE_TO_SCAN));
        return result.toArray(new UUID[result.size()]);
    }

    @Override
    public void sendDeviceStatus() {
        // Every status change is broadcast with the device address and reported to
        // BluetoothLeService.
        Intent gattServiceIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
        gattServiceIntent.putExtra("status", mDeviceStatus);
        gattServiceIntent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
        sendBroadcast(gattServiceIntent);
        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);

        // Status 2 also sends the bracelet-connected broadcast.
        if (mDeviceStatus == 2) {
            Intent intent = new Intent();
            intent.setAction("es.zenravia.daga.PURIFIT_BRACELET_CONNECTED");
            sendBroadcast(intent);
        }


        // For status 3 the initial setup is queued 500 ms later on the application's handler
        // thread: date and time, height, weight, km units, the settings from updateBraceletConfig,
        // then an activity download. The GATT check runs when the delay ends, so nothing is queued
        // if mBluetoothGatt was cleared in the meantime.
        if (mDeviceStatus == 3) {
            Handler handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothGatt != null) {
                        sendingThread.addToQueue(ACTION_CONFIGURE_DATE_TIME);
                        sendingThread.addToQueue(ACTION_CONFIGURE_USER_HEIGHT);
                        sendingThread.addToQueue(ACTION_CONFIGURE_USER_WEIGHT);
                        sendingThread.addToQueue(ACTION_SETTINGS_DISTANCE_UNIT_KM);
                        updateBraceletConfig();
                        sendingThread.addToQueue(ACTION_GET_ACTIVITY_DATA);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void enableDeviceNotification() {
        if (mBluetoothGatt == null) return;

        // A missing service or characteristic is broadcast as DEVICE_DOES_NOT_SUPPORT_DAGA, and
        // notifications stay off.
        BluetoothGattService rxService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
        if (rxService == null) {
            Log.e(TAG, "Rx service not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }

        BluetoothGattCharacteristic downloadChar = rxService.getCharacteristic(UUID.fromString(UUID_NOTIFY_CHARACTERISTIC_READ));
        if (downloadChar == null) {
            Log.e(TAG, "Tx charateristic not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        // Enabling notifications locally only routes them to the callback, so every descriptor of
        // the characteristic is also written with ENABLE_NOTIFICATION_VALUE through the base
        // class's write.
        mBluetoothGatt.setCharacteristicNotification(downloadChar, true);

        for (BluetoothGattDescriptor descriptor : downloadChar.getDescriptors()) {
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                write(descriptor);
            }
        }
    }

    /**
     * Writes a command to the write characteristic of UUID_SERVICE. The service and characteristic
     * are looked up on every call, and a missing one is only logged.
     */
    @Override
    public void sendMessage(byte[] bytes) {
        if (mBluetoothGatt == null) {
            Log.e(TAG, "sendMessage: mBluetoothGatt is null");
            return;
        }
        BluetoothGattService rxService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
        if (rxService == null) {
            Log.e(TAG, "Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic txChar = rxService.getCharacteristic(UUID.fromString(UUID_WRITE_CHARACTERISTIC));
        if (txChar == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }

        dividePacketsAndSendMessage(txChar, bytes, 2);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Handles each notification from the read characteristic and ignores other UUIDs. Text replies
     * are matched by prefix in a fixed order, so the AT+ reply branches and AT+DATA: are tested
     * before the isReceivingData path that takes binary package bytes.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {

        String receivedData;
        if (characteristic.getUuid().equals(UUID.fromString(UUID_NOTIFY_CHARACTERISTIC_READ))) {
            byte[] bytes = characteristic.getValue();
            // The chunk is decoded with the default charset only for the prefix tests; binary
            // package bytes are taken from the raw array further down, not from this string.
            receivedData = new String(bytes);

            Log.d(TAG, "characteristicReadProcessData - RECEIVED (byte format): " + HexUtils.getStringToPrint(bytes));
            Log.d(TAG, "characteristicReadProcessData - RECEIVED (string format): " + receivedData);


            // A reply's value is the text between its first colon and CRLF. AT+RUN:OK reports that
            // an exercise started, while a number is only logged; either way the queued task ends.
            if (receivedData.startsWith("AT+RUN:")) {
                String value = receivedData.substring(receivedData.indexOf(":") + 1, receivedData.indexOf("\r\n"));
                if ("OK".equals(value)) {
                    Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STARTED");
                    BluetoothLeService.getInstance().sendBroadcast(intent);
                } else {
                    try {
                        final int daySteps = Integer.valueOf(value);
                        Log.e(TAG, "---> Day steps: " + daySteps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "### Task finished ###");
                sendingThread.taskFinished();
            } else if (receivedData.startsWith("AT+TOPACE:")) {
                String value = receivedData.substring(receivedData.indexOf(":") + 1, receivedData.indexOf("\r\n"));
                Log.d(TAG, "### Task finished ###");
                sendingThread.taskFinished();
            } else if (receivedData.startsWith("AT+PACE:")) {
                String value = receivedData.substring(receivedData.indexOf(":") + 1, receivedData.indexOf("\r\n"));
                try {
                    final int daySteps = Integer.valueOf(value);
                    Log.e(TAG, "---> Day steps: " + daySteps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "### Task finished ###");
                sendingThread.taskFinished();
            } else if (receivedData.startsWith("AT+HEART:")) {
                String value = receivedData.substring(receivedData.indexOf(":") + 1, receivedData.indexOf("\r\n"));
                try {
                    if ("ERR".equalsIgnoreCase(value)) {
                        Intent intent = new Intent("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS");
                        intent.putExtra("heartRate", 0);
                        BluetoothLeService.getInstance().sendBroadcast(intent);
                    } else if (!"OK".equalsIgnoreCase(value)) {
                        final int hr = Integer.valueOf(value);
                        Log.e(TAG, "---> Received Heart Rate: " + hr);

                        List<DGHeartRateRecord> records = new ArrayList<>();
                        DGHeartRateRecord hrr = new DGHeartRateRecord();
                        hrr.setHeartRate(hr);
                        hrr.setDate(Calendar.getInstance().getTimeInMillis());
                        hrr.setUser(DagaApplication.getInstance().getUserData().getToken());
                        records.add(hrr);
                        listener.onBraceletHeartRateDataReady(dbDeviceData, records);

                        Intent intent = new Intent("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS");
                        intent.putExtra("heartRate", hr);
                        BluetoothLeService.getInstance().sendBroadcast(intent);

                        sendingThread.addToQueue(ACTION_END_CURRENT_HEART_RATE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "### Task finished ###");
                sendingThread.taskFinished();
            } else if (receivedData.startsWith("AT+DATA:")) {
                Intent gattServiceIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
                sendBroadcast(gattServiceIntent);
                resetHeaderData();
                isReceivingData = true;
                receivedString = receivedData;
            } else if (isReceivingData) {
                Intent gattServiceIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
                sendBroadcast(gattServiceIntent);

                // Header text may span notifications. The CRLF test looks only at the newest
                // chunk, while parsing uses the accumulated text after its first colon, split on
                // commas.
                if (!isHeaderStringComplete) {
                    receivedString += receivedData;
                    if (receivedData.contains("\r\n")) {
                        isHeaderStringComplete = true;
                        String value = receivedString.substring(receivedString.indexOf(":") + 1, receivedString.indexOf("\r\n"));
                        String[] headerData = value.split(",");

                        // A header whose field count is not seven is logged, and its fields keep
                        // their reset values.
                        if (headerData.length != 7) {
                            Log.e(TAG, "Header not correct");
                        } else {
                            header_dataType = Integer.valueOf(headerData[0]);
                            header_currentPackageInfoLength = Integer.valueOf(headerData[1]);
                            header_currentPackageTotalLength = Integer.valueOf(headerData[2]);
                            header_currentPackageNumber = Integer.valueOf(headerData[3]);
                            header_totalPackages = Integer.valueOf(headerData[4]);
                            header_packageCRC = Integer.valueOf(headerData[5]);
                            header_packageEencrypted = Integer.valueOf(headerData[6]);
                        }

                        // An invalid header leaves header_totalPackages at 0, which also ends the sync
                        boolean finish = header_totalPackages == 0;

                        if (finish) {
                            finishReadingDataAndSend();
                        }
                    }
                } else {
                    // Binary bytes are buffered across notifications until the header's total
                    // length is reached, and only then is the package parsed.
                    for (byte b : bytes) receivedBytes.add(b);
                    if (receivedBytes.size() >= header_currentPackageTotalLength) {
                        // The info length is clamped to the range 0 to the buffer size, so subList
                        // cannot go out of range, and bytes beyond it are not parsed. Example:
                        // total 126, info 120 and 126 bytes received give 120 bytes, which make
                        // twenty 6-byte samples.
                        int infoLength = Math.max(0, Math.min(header_currentPackageInfoLength, receivedBytes.size()));
                        List<Byte> subList = receivedBytes.subList(0, infoLength);

                        List<int[]> packagesBytesData = splitData(subList, 6);
                        List<ParserData> parserDataList = new ArrayList<>();

                        for (int[] values : packagesBytesData) {
                            // Elements made only of 0xff come back null and are dropped.
                            ParserData parserData = parseData(values, false);
                            if (parserData != null) parserDataList.add(parserData);
                        }

                        // Types 0, 3 and 7 are kept for the end of the sync; type 8 is only
                        // logged, and any other type is discarded.
                        switch (header_dataType) {
                            case 0: // Steps data
                                mStepsData.addAll(parserDataList);
                                break;
                            case 3: // Sleep data
                                mSleepData.addAll(parserDataList);
                                break;
                            case 7: // Heart rate data
                                mHeartRateData.addAll(parserDataList);
                                break;
                            case 8: // Blood pressure data
                                for (ParserData parserData : parserDataList) {
                                    Log.e(TAG, "--- BloodPressureData ---");
                                    Log.e(TAG, "DATA_BLOOD_PRESSURE dbp = " + parserData.value + ",sdp = " + parserData.value1);
                                }
                                break;
                        }

                        // Example: package 1 of 3 requests package 2; for package 3 the next
                        // number, 4, exceeds 3, so the sync ends and the collected data is sent.
                        final int nextPackage = header_currentPackageNumber + 1;

                        if (nextPackage > header_totalPackages) {
                            finishReadingDataAndSend();
                        } else {
                            // A reply beginning with AT+DATA: resets the per-package state, while
                            // the per-type lists survive until finishReadingDataAndSend.
                            sendRequestData(nextPackage);
                        }

                    }
                }
            } else if (receivedData.startsWith("NT+HEART")) {
                String value = receivedData.substring(receivedData.indexOf(":") + 1, receivedData.indexOf("\r\n"));
                try {
                    final int hr = Integer.valueOf(value);

                    Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_HEART_RATE");
                    intent.putExtra("heartRate", hr);
                    BluetoothLeService.getInstance().sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (receivedData.startsWith("NT+TOPACE")) {
                String value = receivedData.substring(receivedData.indexOf(":") + 1, receivedData.indexOf("\r\n"));
                try {
                    final int steps = Integer.valueOf(value);

                    Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STEPS");
                    intent.putExtra("steps", steps);
                    BluetoothLeService.getInstance().sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (receivedData.startsWith("NT+BEEP")) {
                try {
                    Context context = DagaApplication.getInstance().getApplicationContext();

                    MediaPlayer mp = MediaPlayer.create(context, R.raw.alarm_sound);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();

                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (receivedData.startsWith("NT+RUN")) {
                String value = receivedData.substring(receivedData.indexOf(":") + 1, receivedData.indexOf("\r\n"));
                try {
                    final int stopped = Integer.valueOf(value);
                    if (stopped == 0) {
                        Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STOPPED");
                        BluetoothLeService.getInstance().sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (receivedData.startsWith("OK") || receivedData.startsWith("AT+HEIGHT") || receivedData.startsWith("AT+WEIGHT")

                    || receivedData.startsWith("AT+DT") || receivedData.startsWith("AT+PUSH")
                    || receivedData.startsWith("AT+DEST") || receivedData.startsWith("AT+FINDPHONE")
                    || receivedData.startsWith("AT+ANTI_LOST") || receivedData.startsWith("AT+HRMONITOR")
                    || receivedData.startsWith("AT+FINDBT")
                    || receivedData.startsWith("AT+HANDSUP")
                    || receivedData.startsWith("AT+BOND") || receivedData.startsWith("AT+VER")
                    || receivedData.startsWith("AT+RUN") || receivedData.startsWith("AT+BATT")
                    || receivedData.startsWith("AT+UNITS") || receivedData.startsWith("AT+ACT")
                    || receivedData.startsWith("AT+SIT") || receivedData.startsWith("AT+ALARM")) {

                Log.d(TAG, "### Task finished ###");
                sendingThread.taskFinished();
            }
        }

    }

    /**
     * Clears the per-package state, including isReceivingData, so later untagged notifications are
     * no longer treated as package data; the collected samples are left alone.
     */
    private void resetHeaderData() {
        receivedBytes = new ArrayList<>();
        isHeaderStringComplete = false;
        isReceivingData = false;
        receivedString = "";

        header_dataType = 0;
        header_currentPackageInfoLength = 0;
        header_currentPackageTotalLength = 0;
        header_currentPackageNumber = 0;
        header_totalPackages = 0;
        header_packageCRC = 0;
        header_packageEencrypted = 0;
    }

    /**
     * Replaces the sample lists with new empty ones once they have been handed to the send
     * methods.
     */
    private void resetTotalData() {
        mStepsData = new ArrayList<>();
        mSleepData = new ArrayList<>();
        mHeartRateData = new ArrayList<>();
    }

    /**
     * Sends steps, heart rate and then sleep, resets all parse state, ends the queued task and
     * broadcasts END_SYNC. State is cleared before taskFinished, so it is already reset if the
     * queue moves on to its next action.
     */
    private void finishReadingDataAndSend() {
        sendStepsData(mStepsData);
        sendHeartRateData(mHeartRateData);
        sendSleepData(mSleepData);
        resetHeaderData();
        resetTotalData();

        Log.d(TAG, "### Task finished ###");
        sendingThread.taskFinished();

        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC");
        sendBroadcast(intent);
    }

    /**
     * One 6-byte sample: flag is the top two bits of the first byte (0 to 3), time is the
     * remaining 30 bits of the first four bytes, value is the next 16 bits, and value1 is filled
     * only when parsing blood pressure.
     */
    public static class ParserData {
        public int flag;
        public long time;
        public int value;
        public int value1;
    }


    /**
     * Converts a sample's seconds count into a local Date. After the offset step, Calendar.add
     * moves the instant 40 calendar years forward, so the shift follows leap years and the
     * calendar's time zone.
     */
    private Date getRightTime(long time) {
        Calendar c = Calendar.getInstance();
        // Seconds become milliseconds, minus the zone's full offset in force at that moment.
        // Example: 60 s in a +1 h zone with no DST gives 60000 - 3600000 = -3540000 ms.
        time = (time * 1000) - c.getTimeZone().getOffset(time * 1000 - c.getTimeZone().getRawOffset());
        c.setTimeInMillis(time);
        c.add(Calendar.YEAR, 40);
        return c.getTime();
    }

    /**
     * Groups bytes into int arrays of elementSize, masking each byte to 0 to 255. A trailing
     * partial group keeps zeros in its unused slots: 8 bytes with size 6 give two arrays, the
     * second ending in four zeros. An empty list gives an empty result.
     */
    public static List<int[]> splitData(List<Byte> data, int elementSize) {
        List<int[]> resultArray = new ArrayList<>();
        int[] singleElement = null;

        for (int i = 0; i < data.size(); i++) {
            int index = i % elementSize;
            if (index == 0) {
                singleElement = new int[elementSize];
                resultArray.add(singleElement);
            }
            singleElement[index] = data.get(i) & (0xff);
        }
        return resultArray;
    }

    /**
     * Decodes one big-endian sample. Example: 40 00 01 00 00 64 gives flag 1, time 0x40000100
     * masked to 256, and value 100. With isDbp false the array needs at least 6 entries; with it
     * true it needs 8, and the all-0xff check is skipped.
     */
    public static ParserData parseData(int[] mParseData, boolean isDbp) {
        if (!isDbp) {
            // An element filled with 0xff carries no data
            boolean allEmpty = true;
            for (int b : mParseData) {
                if (b != 0xff) {
                    allEmpty = false;
                    break;
                }
            }
            if (allEmpty) return null;
        }

        int flag = (mParseData[0] >> 6) & 0x03;

        int offset = 0;
        int time = 0;
        // Two passes of 16 bits each build bytes 0 to 3 into one int, and the loop leaves offset
        // at 4, where the value bytes start.
        while (offset < 4) {
            time = time << 16;
            time |= mParseData[offset++] << 8;
            time |= mParseData[offset++] & 0xff;
        }
        // Masking to 30 bits removes the two flag bits from the time.
        time = time & 0x3fffffff;
        int value = mParseData[offset++] << 8;
        value |= mParseData[offset++] & 0xff;
        int secondValue;
        if (isDbp) {
            secondValue = mParseData[offset++] << 8;
            secondValue |= mParseData[offset] & 0xff;
        } else secondValue = 0;

        ParserData parserData = new ParserData();
        parserData.flag = flag;
        parserData.time = time;
        parserData.value = value;
        parserData.value1 = secondValue;

        return parserData;
    }

    /**
     * Builds half-hour step records. Samples are sorted by raw time so that each one can only
     * merge into the last record.
     */
    private void sendStepsData(List<ParserData> mStepsData) {
        List<DGStepsRecord> records = new ArrayList<>();
        double totalCalories = 0, totalDistance = 0;
        int totalSteps = 0;
        DGUser user = DagaApplication.getInstance().getUserData();
        // Falls back to getActualUser when getUserData is null; the user's cms, kg and token feed
        // every record.
        if (user == null) user = DagaApplication.getInstance().getActualUser();

        Collections.sort(mStepsData, new Comparator<ParserData>() {
            @Override
            public int compare(ParserData lhs, ParserData rhs) {
                return Long.valueOf(lhs.time).compareTo(rhs.time);
            }
        });

        for (ParserData data : mStepsData) {
            Date time = getRightTime(data.time);
            //Removing 35s
            time.setTime(time.getTime() - 35000);
            Log.e(TAG, "--- SportsData ---");
            Log.e(TAG, "Flag: " + data.flag);
            Log.e(TAG, "Time: " + time);
            Log.e(TAG, "Data: " + data.value);

            int steps = data.value;
            // Zero-step samples add nothing, not even to the totals.
            if (steps > 0) {
                float distanceInMeters = FragmentBraceletExercise.getDistanceByStep(steps, user.getCms(), 1);
                double caloriesBurned = FragmentBraceletExercise.getCalorie(user.getKg(), distanceInMeters);
                double distanceInKms = distanceInMeters / 1000f;

                totalCalories += caloriesBurned;
                totalDistance += distanceInKms;

                // Floors the time to a 30-minute boundary of epoch time (1,800,000 ms). Example:
                // samples at 10:05 and 10:20 both land on 10:00 and are summed into one record,
                // while 10:35 starts a new record at 10:30.
                long halfHourTime = time.getTime() - time.getTime() % (30 * 60 * 1000);
                totalSteps += steps;

                if (!records.isEmpty() && records.get(records.size() - 1).getDate() == halfHourTime) {//si ya existe un antes en la misma media hora sumo los datos
                    DGStepsRecord stepsRecord = records.get(records.size() - 1);
                    stepsRecord.setSteps(stepsRecord.getSteps() + steps);
                    stepsRecord.setCalories(stepsRecord.getCalories() + caloriesBurned);
                    stepsRecord.setDistance(stepsRecord.getDistance() + distanceInKms);
                } else {
                    DGStepsRecord stepsRecord = new DGStepsRecord();
                    stepsRecord.setSteps(steps);
                    stepsRecord.setCalories(caloriesBurned);
                    stepsRecord.setDistance(distanceInKms);
                    stepsRecord.setDate(halfHourTime);
                    stepsRecord.setUser(user.getToken());
                    records.add(stepsRecord);
                }
            }
        }

        // The listener is called only when at least one record exists; the totals cover every
        // sample with steps, across all buckets.
        if (records.size() > 0) {
            listener.onStepsDataReady(dbDeviceData, records, totalSteps, totalCalories, totalDistance);
        }
    }

    /**
     * Builds one ten-minute sleep record per sample and skips samples with flag 0 or 3. Two
     * samples in the same ten-minute slot give two records with the same date.
     */
    private void sendSleepData(List<ParserData> mSleepData) {
        List<DGSleepRecord> records = new ArrayList<>();
        DGUser user = DagaApplication.getInstance().getUserData();
        if (user == null) user = DagaApplication.getInstance().getActualUser();

        Collections.sort(mSleepData, new Comparator<ParserData>() {
            @Override
            public int compare(ParserData lhs, ParserData rhs) {
                return Long.valueOf(lhs.time).compareTo(rhs.time);
            }
        });

        for (ParserData data : mSleepData) {
            Date time = getRightTime(data.time);
            //Removing 10s
            time.setTime(time.getTime() - (10 * 1000));
            Log.e(TAG, "--- SleepData ---");
            Log.e(TAG, "Flag: " + data.flag);
            Log.e(TAG, "Time: " + time);
            Log.e(TAG, "Sleep deepness: " + data.value);
            if (data.flag == 0 || data.flag == 3) continue;

            // Floors the time to a 10-minute boundary (600,000 ms); for example, 23:47 becomes
            // 23:40.
            long tenMinTime = time.getTime() - time.getTime() % (10 * 60 * 1000);
            DGSleepRecord record = new DGSleepRecord();
            // Deepness is 1 only for value 11 (SLEEP_TYPE_LIGHT_SLEEP); every other value gives 0.
            record.setDeepness(data.value == SLEEP_TYPE_LIGHT_SLEEP ? 1 : 0);
            record.setDuration(10);
            record.setDate(tenMinTime);
            record.setUser(user.getToken());

            records.add(record);
        }

        if (records.size() > 0) {
            listener.onPurifitBraceletSleepDataReady(dbDeviceData, records);
        }
    }

    /**
     * Builds one heart-rate record per sample. The 16-bit value holds the heart rate in its low
     * byte and, as the log reads it, blood oxygen in its high byte: 0x6148 gives 72 and 97.
     */
    private void sendHeartRateData(List<ParserData> mHeartRateData) {
        List<DGHeartRateRecord> records = new ArrayList<>();
        DGUser user = DagaApplication.getInstance().getUserData();
        if (user == null) user = DagaApplication.getInstance().getActualUser();
        Collections.sort(mHeartRateData, new Comparator<ParserData>() {
            @Override
            public int compare(ParserData lhs, ParserData rhs) {
                return Long.valueOf(lhs.time).compareTo(rhs.time);
            }
        });
        for (ParserData data : mHeartRateData) {
            Log.e(TAG, "--- HeartRateData ---");
            Log.e(TAG, "Flag: " + data.flag);
            Log.e(TAG, "Time: " + getRightTime(data.time));
            Log.e(TAG, "Heart rate: " + (data.value & 0xff));
            Log.e(TAG, "Blood Oxygen: " + (data.value >> 8));

            Date time = getRightTime(data.time);
            Calendar c = Calendar.getInstance();
            c.setTime(time);
            // Zeroing seconds and milliseconds keeps minute precision; for example, 08:15:42
            // becomes 08:15:00.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            DGHeartRateRecord hrr = new DGHeartRateRecord();
            // The record stores the low byte, the heart rate shown in the log above.
            hrr.setHeartRate(data.value & 0xff);
            hrr.setDate(c.getTimeInMillis());
            hrr.setUser(user.getToken());
            records.add(hrr);
        }
        if (records.size() > 0) {
            listener.onBraceletHeartRateDataReady(dbDeviceData, records);
        }
    }


    /**
     * The commands below are ASCII text ending in CRLF, written through sendMessage; their replies
     * are handled in characteristicReadProcessData.
     */
    public void sendTestInstruction() {
        String command;

        command = "AT" + "\r\n";
        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    public void sendQueryDaySteps() {
        String command;

        command = "AT+PACE" + "\r\n";
        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * Asks for one data package by number, and its reply feeds the AT+DATA path of
     * characteristicReadProcessData. Every request also reschedules the reminder notifications.
     */
    public void sendRequestData(int packageNumber) {
        DagaApplication.getInstance().scheduleBraceletSyncReminderNotifications();
        String command;

        command = "AT+DATA=" + packageNumber + "\r\n";
        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * 1 starts and 0 stops a heart-rate reading; the started broadcast goes out only on start,
     * before the command is written.
     */
    public void sendCurrentHeartRate(boolean start) {
        if (start) {
            sendBroadcast(new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE"));
        }

        String command;

        command = "AT+HEART=" + (start ? "1" : "0") + "\r\n";
        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * Sends AT+RUN=1 or 0; the reply ends the task through the AT+RUN: branch.
     */
    public void sendStartOrFinishExercise(boolean start) {
        String command;

        command = "AT+RUN=" + (start ? "1" : "0") + "\r\n";
        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * Sends AT+TOPACE=1 or 0; the AT+TOPACE: reply only ends the task.
     */
    public void sendStartOrFinishAutoSteps(boolean start) {
        String command;

        command = "AT+TOPACE=" + (start ? "1" : "0") + "\r\n";
        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * Sends the height in cm, left-padded to three digits: 75 gives AT+HEIGHT=075, and 180 stays
     * 180. It tries getActualUser before getUserData, the reverse of the record builders. Any
     * failure, including a null user, is logged and nothing is sent.
     */
    public void sendUserHeight() {
        try {
            DGUser user = DagaApplication.getInstance().getActualUser();
            if (user == null) user = DagaApplication.getInstance().getUserData();

            String command;

            String height = String.valueOf(user.getCms());
            while (height.length() < 3) height = "0" + height;

            command = "AT+HEIGHT=" + height + "\r\n";
            Log.d(TAG, "----------");
            Log.d(TAG, "SEND: " + command);
            sendMessage(command.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "Unable to send user height to PurifitBracelet");
            e.printStackTrace();
        }
    }

    /**
     * The weight is truncated to whole kg and padded to three digits, so 72.9 gives AT+WEIGHT=072.
     * Only getUserData is consulted, and a null user sends nothing.
     */
    public void sendUserWeight() {
        DGUser user = DagaApplication.getInstance().getUserData();
        if (user != null) {
            String command;

            String weight = String.valueOf((int) user.getKg());
            while (weight.length() < 3) weight = "0" + weight;

            command = "AT+WEIGHT=" + weight + "\r\n";
            Log.d(TAG, "----------");
            Log.d(TAG, "SEND: " + command);
            sendMessage(command.getBytes());
        }
    }

    /**
     * Sends the local date and time as twelve digits, from year to minute, in the default time
     * zone; seconds are not sent.
     */
    public void sendCurrentDatetime() {
        String command;

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        command = "AT+DT=" + dateFormat.format(calendar.getTime()) + "\r\n";
        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    public void sendSettingFindPhone(boolean enabled) {
        String command = "AT+FINDPHONE=" + (enabled ? "1" : "0") + "\r\n";

        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    public void sendSettingAntiTheft(boolean enabled) {
        String command = "AT+ANTI_LOST=" + (enabled ? "1" : "0") + "\r\n";

        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * The unit number is sent as given.
     */
    public void sendSettingDistanceUnit(int unit) {
        String command = "AT+UNITS=" + unit + "\r\n";

        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    public void sendSettingMonitorHeartRate(boolean monitor) {
        String command = "AT+HRMONITOR=" + (monitor ? "1" : "0") + "\r\n";

        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    public void sendFindDevice() {
        String command = "AT+FINDBT" + "\r\n";

        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * Sends 0 when the setting is disabled. When it is enabled, it sends 1 if
     * purifit_braceletRightArm is unset, 3 if it is true and 2 if it is false.
     */
    public void sendSettingShowHourWhenRisingArm(boolean enabled) {
        DGSettingList settingList = DagaApplication.getInstance().getUserData().getSettingList();

        int putUp = 0;
        if (enabled) {
            putUp = 1;
            Boolean blnRightArm = settingList.getBooleanSetting("purifit_braceletRightArm");
            if (blnRightArm != null) {
                putUp = blnRightArm ? 3 : 2;
            }
        }
        String command = "AT+HANDSUP=" + putUp + "\r\n";

        Log.d(TAG, "----------");
        Log.d(TAG, "SEND: " + command);
        sendMessage(command.getBytes());
    }

    /**
     * Sends the pending message type, so type 5 gives AT+PUSH=0,,0,5, and then clears it, so one
     * intent produces one push. When none is pending no command is written, so the task is ended
     * here because no reply will come.
     */
    public void sendPushNotificationArrived() {
        if (mLastMessageTypeReceived != -1) {
            Log.d(NotificationReceiverService.TAG, "sendPushNotificationArrived");
            String command = "AT+PUSH=0,,0," + mLastMessageTypeReceived + "\r\n";

            Log.d(TAG, "----------");
            Log.d(TAG, "SEND: " + command);
            sendMessage(command.getBytes());

            mLastMessageTypeReceived = -1;
        } else {
            Log.d(TAG, "### Task finished ###");
            sendingThread.taskFinished();
        }
    }

    /**
     * The goal steps are truncated to an int and padded to five digits: 8000 gives AT+DEST=08000.
     * Nothing is sent when the setting is absent.
     */
    public void sendUpdateTargetSteps() {
        DGSettingList settingList = DagaApplication.getInstance().getUserData().getSettingList();

        Float targetSteps = settingList.getFloatSetting("steps");
        if (targetSteps != null) {
            String strTargetSteps = String.valueOf(targetSteps.intValue());

            while (strTargetSteps.length() < 5) strTargetSteps = "0" + strTargetSteps;

            String command = "AT+DEST=" + strTargetSteps + "\r\n";

            Log.d(TAG, "----------");
            Log.d(TAG, "SEND: " + command);
            sendMessage(command.getBytes());
        }
    }

    /**
     * Builds AT+SIT=period,start,end,flag, with colons stripped from the times and the period
     * padded to three digits. For example, 60, 09:00, 18:00 and enabled give
     * AT+SIT=060,0900,1800,1. A missing period sends nothing, and a missing flag or time throws
     * and is caught, so nothing is sent then either.
     */
    public void sendUpdateSedentary() {
        try {
            DGSettingList settingList = DagaApplication.getInstance().getUserData().getSettingList();

            Boolean sedentaryEnabled = settingList.getBooleanSetting("purifit_sedentaryEnabled");
            Integer sedentaryPeriod = settingList.getIntSetting("purifit_sedentaryPeriod");
            String startTime = settingList.getStringSetting("purifit_sedentaryStartTime");
            String endTime = settingList.getStringSetting("purifit_sedentaryEndTime");

            startTime = startTime.replace(":", "");
            endTime = endTime.replace(":", "");
            String strBool = sedentaryEnabled ? "1" : "0";
            String strSedentaryPeriod;
            if (sedentaryPeriod != null) {
                strSedentaryPeriod = String.valueOf(sedentaryPeriod);

                while (strSedentaryPeriod.length() < 3) strSedentaryPeriod = "0" + strSedentaryPeriod;

                String command = "AT+SIT=" + strSedentaryPeriod + "," + startTime + "," + endTime + "," + strBool + "\r\n";
                Log.d(TAG, "----------");
                Log.d(TAG, "SEND: " + command);
                sendMessage(command.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Alarm number 2 uses the alarm2 settings and the AT+ALARM2 prefix, and any other number uses
     * alarm 1 and AT+ALARM. The days string sits directly before "1," and the time loses its
     * colon, so days D and time 07:30 give AT+ALARM=1,00,D1,0730.
     */
    public void sendSetAlarm(int noAlarm) {
        try {
            DGSettingList settingList = DagaApplication.getInstance().getUserData().getSettingList();

            String alarmDays;
            String alarmTime;
            if (noAlarm != 2) {
                alarmDays = settingList.getStringSetting("purifit_alarm1_days");
                alarmTime = settingList.getStringSetting("purifit_alarm1_time");
            } else {
                alarmDays = settingList.getStringSetting("purifit_alarm2_days");
                alarmTime = settingList.getStringSetting("purifit_alarm2_time");
            }

            String command = "AT+ALARM" + (noAlarm == 2 ? "2" : "") + "=1,00," + alarmDays + "1,"
                    + alarmTime.replace(":", "") + "\r\n";

            Log.d(TAG, "SEND: " + command);
            try {
                // Encodes the command as UTF-8; if that throws, the default charset is used
                // instead.
                byte[] commandByteArray = command.getBytes(Charset.forName("UTF-8"));
                Log.d(TAG, "[Sent in UTF]: " + HexUtils.getStringToPrint(commandByteArray));
                sendMessage(commandByteArray);
            } catch (Exception e) {
                Log.d(TAG, "[Sent in default Encoding]: ");
                sendMessage(command.getBytes());
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same prefix rule as sendSetAlarm, with a 0 flag and zeroed days and time.
     */
    public void sendDisableAlarm(int noAlarm) {
        String command = "AT+ALARM" + (noAlarm == 2 ? "2" : "") + "=0,00,00000000,0000\r\n";

        Log.d(TAG, "SEND: " + command);
        try {
            byte[] commandByteArray = command.getBytes(Charset.forName("UTF-8"));
            Log.d(TAG, "[Sent in UTF]: " + HexUtils.getStringToPrint(commandByteArray));
            sendMessage(commandByteArray);
        } catch (Exception e) {
            Log.d(TAG, "[Sent in default Encoding]: ");
            sendMessage(command.getBytes());
            e.printStackTrace();
        }
    }

    /**
     * Queues one action per setting that is present, in a fixed order, and skips absent settings.
     * Nothing is queued without user data or a setting list.
     */
    private void updateBraceletConfig() {
        if (DagaApplication.getInstance().getUserData() == null) return;

        DGSettingList settingList = DagaApplication.getInstance().getUserData().getSettingList();
        if (settingList == null) return;

        Boolean blnFindPhone = settingList.getBooleanSetting("purifit_findPhone");
        if (blnFindPhone != null) {
            sendingThread.addToQueue(blnFindPhone ? ACTION_SETTINGS_FIND_PHONE_ON : ACTION_SETTINGS_FIND_PHONE_OFF);
        }

        Boolean antiTheft = settingList.getBooleanSetting("purifit_antiTheft");
        if (antiTheft != null) {
            sendingThread.addToQueue(antiTheft ? ACTION_SETTINGS_ANTI_THEFT_ON : ACTION_SETTINGS_ANTI_THEFT_OFF);
        }

        Boolean monitorHeartRate = settingList.getBooleanSetting("purifit_monitorHeartRate");
        if (monitorHeartRate != null) {
            sendingThread.addToQueue(monitorHeartRate ? ACTION_SETTINGS_MONITOR_HEART_RATE_ON : ACTION_SETTINGS_MONITOR_HEART_RATE_OFF);
        }

        Boolean showHourWhenRisingArm = settingList.getBooleanSetting("purifit_showHourWhenRisingArm");
        if (showHourWhenRisingArm != null) {
            sendingThread.addToQueue(showHourWhenRisingArm ? ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_ON : ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_OFF);
        }

        // Only the action code is queued; no value travels with it.
        Float targetSteps = settingList.getFloatSetting("steps");
        if (targetSteps != null) {
            sendingThread.addToQueue(ACTION_SETTINGS_UPDATE_TARGET_STEPS);
        }


        Boolean sedentaryEnabled = settingList.getBooleanSetting("purifit_sedentaryEnabled");
        if (sedentaryEnabled != null) {
            sendingThread.addToQueue(ACTION_SETTINGS_SEDENTARY);
        }

        // A null alarm time queues nothing, an empty one disables the alarm, and any other text
        // sets it; the second argument selects alarm 1 or 2.
        String alarm1Time = settingList.getStringSetting("purifit_alarm1_time");
        if (alarm1Time != null) {
            if (alarm1Time.isEmpty()) {
                sendingThread.addToQueue(ACTION_DISABLE_ALARM, 1);
            } else {
                sendingThread.addToQueue(ACTION_SET_ALARM, 1);
            }
        }

        String alarm2Time = settingList.getStringSetting("purifit_alarm2_time");
        if (alarm2Time != null) {
            if (alarm2Time.isEmpty()) {
                sendingThread.addToQueue(ACTION_DISABLE_ALARM, 2);
            } else {
                sendingThread.addToQueue(ACTION_SET_ALARM, 2);
            }
        }
    }


    /**
     * Type 2 is written into the stored device record and passed with connection changes.
     */
    @Override
    public int getDeviceType() {
        return 2;
    }
}
