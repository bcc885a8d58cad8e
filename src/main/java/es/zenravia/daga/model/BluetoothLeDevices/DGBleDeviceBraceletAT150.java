/*
 * Drives one wristband over Bluetooth LE: it opens the GATT connection, subscribes to
 * notifications on the read characteristic of the fourth service, and writes 20-byte command
 * frames to the send characteristic of that service. Commands are lined up as named tasks in a
 * static BraceletSendQueue thread. Replies parsed in characteristicReadProcessData, and the data
 * handlers they lead to, call taskFinished on that queue to end the current task. The first
 * exchange sends the time and user profile and stores the device id from the reply; while the id
 * is unset, startReceiver queues that synchronisation instead of the requested action. Steps and
 * sleep data arrive as numbered packets that are joined in byte streams, checked against the
 * announced length and turned into records for the listener.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.queues.BraceletSendQueue;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DGBleDeviceBraceletAT150 extends DGBleDevice {
    private final static String TAG = DGBleDeviceBraceletAT150.class.getSimpleName();

    private static final String DEVICE_NAME = "Quintic BLE";

    /**
     * Services are looked up by these UUID strings; the methods here use only the fourth, for both
     * sending and receiving.
     */
    private static final String UUID_QUINTIC_BLE_SERVICE_1 = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_2 = "00001801-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_3 = "0000fee8-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_4 = "0000fee9-0000-1000-8000-00805f9b34fb";

    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_1 = " 00002a00-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_2 = " 00002a01-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_3 = " 00002a02-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_4 = " 00002a04-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_5 = " 00002a03-0000-1000-8000-00805f9b34fb";

    private static final String UUID_QUINTIC_BLE_SERVICE_2_CHARACTERISTIC_1 = "00002a05-0000-1000-8000-00805f9b34fb";

    public static final String UUID_QUINTIC_BLE_SERVICE_3_otaNotifyCharacteristic = "003784cf-f7e3-55b4-6c4c-9fd140100a16";
    public static final String UUID_QUINTIC_BLE_SERVICE_3_otaWriteCharacteristic = "013784cf-f7e3-55b4-6c4c-9fd140100a16";

    /**
     * Commands are written to this characteristic and notifications are read from the next one,
     * both in the fourth service; the letter case differs between the two strings, which
     * UUID.fromString accepts.
     */
    public static final String UUID_QUINTIC_BLE_SERVICE_4_SEND = "d44bc439-abfd-45a2-b575-925416129600";
    public static final String UUID_QUINTIC_BLE_SERVICE_4_READ = "D44BC439-ABFD-45A2-B575-925416129601";
    public static final String UUID_QUINTIC_BLE_SERVICE_4_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Eight-byte id from the bracelet's reply to the synchronise frame. While it is null,
     * startReceiver queues synchronisation and sendDeviceStatus sends it at status 3; once set, it
     * fills bytes 9 to 16 of each steps and sleep query.
     */
    private byte[] deviceId = null;

    /**
     * Highest packet index expected in the current transfer, counting the first packet as 1. A
     * value above zero marks that kind of transfer as open, and the data handlers set it back to
     * zero.
     */
    int stepsTotalPacketsToRead;
    int sleepTotalPacketsToRead;
    ByteArrayOutputStream stepsOutputStream = new ByteArrayOutputStream();
    ByteArrayOutputStream sleepOutputStream = new ByteArrayOutputStream();

    /**
     * Index the next continuation packet must carry to be appended; starts at 2 and becomes -1
     * once past the expected total.
     */
    int nextStepsPacketToRead;
    int nextSleepPacketToRead;

    /**
     * Total payload length announced in bytes 3 and 4 of the latest first packet. One field serves
     * steps and sleep alike, so the final length check uses whichever transfer began last.
     */
    private int packetLength = 0;

    /**
     * Day of the current transfer, taken from its first packet; the handlers clone it and set the
     * hour and minute of each half-hour slot.
     */
    Calendar dateOfStepsPacket;
    Calendar dateOfSleepPacket;

    /**
     * Static, so all instances share it, and each connectGatt call replaces it with a new thread
     * bound to that instance.
     */
    static BraceletSendQueue sendingThread;

    /**
     * Fills the inherited device record from the Bluetooth device and passes it to the database
     * manager, keeping the object that addDevice returns in its place.
     */
    public DGBleDeviceBraceletAT150(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
        dbDeviceData.setName(mBluetoothDevice.getName());
        dbDeviceData.setUuid(mBluetoothDevice.getAddress());
        dbDeviceData.setType(getDeviceType());
        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    @Override
    public void connectGatt(Context mContext, boolean mFirstTime) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
        // Set before connecting: the GATT callbacks run on another thread and may come first.
        this.mContext = mContext;
        this.mFirstTime = mFirstTime;

        // The queue thread is started before the connection is opened, so it already exists when
        // GATT callbacks that use it arrive.
        sendingThread = new BraceletSendQueue(this);
        sendingThread.start();

        // From Android M the LE transport is forced; from Lollipop the connection priority is
        // raised right after connectGatt returns, without waiting for the connection callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * The queue is told to finish and its thread is interrupted before the base class closes GATT;
     * the static field still refers to the stopped thread afterwards.
     */
    @Override
    public void disconnectGatt() {
        if (sendingThread != null) {
            sendingThread.queueFinished();
            sendingThread.interrupt();
        }

        super.disconnectGatt();
    }

    @Override
    public void startReceiver(String action, Intent intent) {
        Log.d(TAG, "startReceiver: " + action);

        // Without an open GATT no request is queued. Until the device id is known, any action,
        // even a call reminder, is replaced by a synchronisation task, so the action itself is not
        // queued.
        if (mBluetoothGatt != null) {

            if (deviceId == null) {
                sendingThread.addToQueue("synchronizeParams", new Date().getTime());

            } else {
                // Call reminders wait in the send queue too, so that their answer ends their own
                // task and not a data query.
                if ("incomingCall".equalsIgnoreCase(action)) {
                    sendingThread.addToQueue("incomingCall", new Date().getTime());

                    Log.d(TAG, "sendCallReminder()");

                } else {
                    // Other actions are queued with the current time, so in syncBraceletData these
                    // calls ask for today after the queued requests for yesterday.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());

                    sendingThread.addToQueue(action, cal.getTimeInMillis());
                }
            }
        }
    }

    /**
     * Matches the advertised name ignoring case; a null name gives false.
     */
    public static boolean isBraceletDevice(String deviceName) {
        return (DEVICE_NAME.equalsIgnoreCase(deviceName));
    }

    /**
     * Only the fourth service's UUID is returned.
     */
    public static UUID[] getUUIDs() {
        return new UUID[]{
                UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4)
        };
    }


    @Override
    public void sendDeviceStatus() {
        // At status 3 with no device id yet, the synchronise frame is sent directly, not through
        // the queue, and no status broadcast goes out. In either branch the service is told of the
        // current status.
        if (mDeviceStatus == 3 && deviceId == null) {
            sendSynchronizeParameters();

        } else {
            Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
            intent.putExtra("status", mDeviceStatus);
            intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
            sendBroadcast(intent);
        }

        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }

    /**
     * With sleepAndSteps true the order of requests is steps yesterday, steps today, sleep
     * yesterday, sleep today. With false only the startReceiver calls happen, and while the device
     * id is null those become synchronisation tasks.
     */
    public void syncBraceletData(boolean sleepAndSteps) {
        if (sleepAndSteps) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -1);

            sendingThread.addToQueue("steps", cal.getTimeInMillis());
        }
        startReceiver("steps", null);

        if (sleepAndSteps) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -1);

            sendingThread.addToQueue("sleep", cal.getTimeInMillis());
        }
        startReceiver("sleep", null);
    }

    /*
    * Read The UUID_QUINTIC_BLE_SERVICE_4_READ and listen to its notifications
    * */
    @Override
    public void enableDeviceNotification() {

        // Without an open GATT nothing is subscribed and nothing is broadcast.
        if (mBluetoothGatt == null) {
            return;
        }

        UUID serviceUUID = UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4);
        BluetoothGattService RxService = mBluetoothGatt.getService(serviceUUID);

        // A missing service or characteristic is reported by broadcast as a device that does not
        // support the app.
        if (RxService == null) {
            Log.e(TAG, "Rx service not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }

        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4_READ));
        if (RxChar == null) {
            Log.e(TAG, "Tx charateristic not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        // setCharacteristicNotification only turns on local delivery; the descriptor writes below
        // ask the bracelet to send notifications.
        mBluetoothGatt.setCharacteristicNotification(RxChar, true);

        //Enable notifications on every descriptor of the characteristic
        List<BluetoothGattDescriptor> descriptors = RxChar.getDescriptors();
        // Every descriptor of the characteristic gets the enable value through the inherited write
        // method, not just one picked by UUID.
        for (BluetoothGattDescriptor descriptor : descriptors) {

            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                write(descriptor);
            }
        }
    }

    @Override
    public void sendMessage(byte[] data) {

        // Each frame built here goes to the inherited dividePacketsAndSendMessage with the send
        // characteristic; a missing GATT, service or characteristic drops the frame with only a
        // log line.
        if (mBluetoothGatt == null) {
            Log.e(TAG, "sendMessage: mBluetoothGatt is null");
            return;
        }

        UUID serviceUUID = UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4);
        BluetoothGattService RxService = mBluetoothGatt.getService(serviceUUID);

        if (RxService == null) {
            Log.e(TAG, "Rx service not found!");
            return;
        }

        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4_SEND));
        if (RxChar == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }

        dividePacketsAndSendMessage(RxChar, data, 2);

    }

    /**
     * Sends an intent with the action only and no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Only notifications from the read characteristic are handled. Replies are told apart by bytes
     * 0 and 1: 0x5B 0x01 answers the synchronise frame, 0x5A 0x05 is a data packet, 0x5B 0x03 and
     * 0x5B 0x07 answer the steps and sleep queries, and 0x5B 0x15 answers the call reminder. Each
     * branch needs more than three bytes.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4_READ))) {
            final byte[] data = characteristic.getValue();
            // If the reply is shorter than 11 bytes, Arrays.copyOfRange pads the id with zeros.
            if (data != null && data.length > 3 && data[0] == 0x5B && data[1] == 0x01 && data[2] == 0x00) {
                //Response to the synchronize parameters command: bytes 3 to 10 are the device id
                this.deviceId = Arrays.copyOfRange(data, 3, 11);

                mDeviceStatus = 3;
                // The id is stored before this call, so its startReceiver calls queue data queries
                // and not another synchronisation.
                syncBraceletData(true);

            } else if (data != null && data.length > 3 && data[0] == 0x5A && data[1] == 0x05) {
                //data[2] -> packet index, 1 is the first packet
                if (data[2] == 1) {
                    //Is the first packet, get length from data[3] and data[4]
                    if (data.length < 13) {
                        Log.e(TAG, "First packet too short: " + data.length);
                        return;
                    }
                    // START_SYNC is broadcast for each data packet that passes the header test,
                    // first or not, so receivers may get it many times per transfer.
                    sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC"));

                    // Bytes 3 and 4, and later bytes 9 to 12 one at a time, are placed at the low
                    // end of four-byte arrays for Utils.bytesToInt.
                    byte[] transform = new byte[] {0, 0, data[3], data[4]};
                    packetLength = Utils.bytesToInt(transform);

                    transform = new byte[] {0, 0, 0, data[10]};
                    int year = Utils.bytesToInt(transform);
                    transform = new byte[] {0, 0, 0, data[11]};
                    int month = Utils.bytesToInt(transform);
                    transform = new byte[] {0, 0, 0, data[12]};
                    int day = Utils.bytesToInt(transform);

                    transform = new byte[] {0, 0, 0, data[9]};
                    int type = Utils.bytesToInt(transform);
                    // Type 3 starts a steps transfer and type 7 a sleep transfer; any other type
                    // starts neither, though packetLength has already been overwritten. Example:
                    // an announced length of 100 gives 100 / 17 + 1 = 6, so packets 2 to 6 are
                    // expected. The new stream drops bytes left from an earlier unfinished
                    // transfer of the same kind.
                    if (type == 3) { //Is steps data
                        //Calculate total numbers of packets
                        stepsTotalPacketsToRead = (packetLength / 17) + 1;
                        nextStepsPacketToRead = 2; //Next packet to read is the number 2

                        stepsOutputStream = new ByteArrayOutputStream();

                        // Calendar.getInstance starts from now, so only the day changes here; the
                        // handlers set the time fields per slot. The year byte counts from 2000
                        // and the month is made zero-based for Calendar.
                        dateOfStepsPacket = Calendar.getInstance();
                        dateOfStepsPacket.set(Calendar.YEAR, year + 2000);
                        dateOfStepsPacket.set(Calendar.MONTH, month - 1);
                        dateOfStepsPacket.set(Calendar.DAY_OF_MONTH, day);

                    } else if (type == 7) { //Is sleep data
                        //Calculate total numbers of packets
                        sleepTotalPacketsToRead = (packetLength / 17) + 1;
                        nextSleepPacketToRead = 2; //Next packet to read is the number 2

                        sleepOutputStream = new ByteArrayOutputStream();

                        dateOfSleepPacket = Calendar.getInstance();
                        dateOfSleepPacket.set(Calendar.YEAR, year + 2000);
                        dateOfSleepPacket.set(Calendar.MONTH, month - 1);
                        dateOfSleepPacket.set(Calendar.DAY_OF_MONTH, day);
                    }

                } else { //Is not the first packet
                    sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC"));

                    //Remove the first three bytes and store rest of packet in array
                    final byte[] packet = Arrays.copyOfRange(data, 3, data.length);
                    // packetIndex is a signed byte, so the end markers 0xFF and 0xFE read as -1
                    // and -2, and the packetIndex < 0 test appends them whatever index is
                    // expected. Steps are tested first, so while a steps transfer is open a packet
                    // whose index fits it is never taken as sleep. A packet that fits neither is
                    // dropped, and the first packet's own bytes never enter either stream.
                    byte packetIndex = data[2];

                    if (stepsTotalPacketsToRead > 0 && (nextStepsPacketToRead == packetIndex || packetIndex < 0)) {
                        //Correct packet to be concatenated

                        try {
                            stepsOutputStream.write(packet);
                            nextStepsPacketToRead++;

                            // Example: with 6 expected, packet 6 raises the counter to 7, which
                            // exceeds 6, so it becomes -1; an end marker 0xFF, read as -1, still
                            // matches.
                            if (nextStepsPacketToRead > stepsTotalPacketsToRead) {
                                nextStepsPacketToRead = -1; //All expected packets have been read
                            }

                        } catch (IOException e) {
                            Log.e(TAG, "Error parsing steps array");
                            e.printStackTrace();
                        }

                        if (data[2] == (byte) 0xFF || data[2] == (byte) 0xFE) { //Last packet -> Send final array data
                            // Only an end marker triggers delivery; reaching the expected count
                            // without one leaves the bytes waiting in the stream.
                            final byte[] finalPackage = stepsOutputStream.toByteArray();

                            // The assembled bytes are delivered only when their length equals the
                            // length announced in the first packet. On a mismatch no data is
                            // delivered and the transfer is ended as if there were no data.
                            if (finalPackage.length == packetLength) {
                                sendStepsData(finalPackage);
                            } else {
                                sendStepsData(null);
                            }
                        }

                    } else if (sleepTotalPacketsToRead > 0 && (nextSleepPacketToRead == packetIndex || packetIndex < 0)) {
                        //Correct packet to be concatenated

                        try {
                            sleepOutputStream.write(packet);
                            nextSleepPacketToRead++;

                            if (nextSleepPacketToRead > sleepTotalPacketsToRead) {
                                nextSleepPacketToRead = -1; //All expected packets have been read
                            }

                        } catch (IOException e) {
                            Log.e(TAG, "Error parsing steps array");
                            e.printStackTrace();
                        }

                        if (data[2] == (byte) 0xFF || data[2] == (byte) 0xFE) { //Last packet -> Send final array data
                            final byte[] finalPackage = sleepOutputStream.toByteArray();

                            // Same length rule as for steps, against the shared packetLength.
                            if (finalPackage.length == packetLength) {
                                sendSleepData(finalPackage);
                            } else {
                                sendSleepData(null);
                            }
                        }
                    }
                }

            } else if (data != null && data.length > 3 && data[0] == 0x5B && data[1] == 0x03) {
                // data[4] is a signed byte, so values from 0x80 up also count as no data.
                // sendStepsData(null) still resets the transfer, ends the queued task and
                // broadcasts the end of sync.
                if (data.length > 4 && data[4] <= 0) {
                    //No steps data for the requested day
                    sendStepsData(null);
                }

            } else if (data != null && data.length > 3 && data[0] == 0x5B && data[1] == 0x07) {
                // Same handling as the steps answer, for sleep.
                if (data.length > 4 && data[4] <= 0) {
                    //No sleep data for the requested day
                    sendSleepData(null);
                }

            } else if (data != null && data.length > 3 && data[0] == 0x5B && data[1] == 0x15) {
                Log.d(TAG, "broadCastUpdate: " + data[3]);

                // This answer ends the current queued task whatever it holds; byte 4 is only
                // logged, and only when byte 3 is 0x01.
                if (data[3] == (byte) 0x01 && data.length > 4) {
                    final Byte securityByte = data[4];
                    Log.d(TAG, "Received call reminder configuration: " + securityByte);
                }

                sendingThread.taskFinished();

            } else {
                Log.d(TAG, "Characteristic read but not treated");
            }
        }
    }

    /**
     * Builds a 20-byte steps query from the local day that contains date to the following day.
     */
    public void sendQueryStepCounter(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        //Create time from tomorrow
        cal.add(Calendar.DAY_OF_YEAR, 1);

        // The end day is read after adding one day, so month and year roll over: on the last day
        // of a month the end month byte is one higher and the end day byte is 1. A year of 2000 +
        // n is sent as n.
        int year2 = cal.get(Calendar.YEAR);
        int month2 = cal.get(Calendar.MONTH) + 1;
        int day2 = cal.get(Calendar.DAY_OF_MONTH);

        byte[] content = new byte[20];
        content[0] = 0x5A; //Start frame
        content[1] = 0x03; //Type
        content[2] = 0x00; //Packet index

        content[3] = (byte) ((year - 2000) & 0xFF); //Start time
        content[4] = (byte) month;
        content[5] = (byte) day;
        content[6] = (byte) ((year2 - 2000) & 0xFF); //Ending time
        content[7] = (byte) month2;
        content[8] = (byte) day2;

        // Without a device id, bytes 9 to 16 stay zero; the last three bytes are zero in both
        // cases.
        if (deviceId != null) {
            content[9] = deviceId[0];
            content[10] = deviceId[1];
            content[11] = deviceId[2];
            content[12] = deviceId[3];
            content[13] = deviceId[4];
            content[14] = deviceId[5];
            content[15] = deviceId[6];
            content[16] = deviceId[7];
        } else {
            content[9] = 0x00;
            content[10] = 0x00;
            content[11] = 0x00;
            content[12] = 0x00;
            content[13] = 0x00;
            content[14] = 0x00;
            content[15] = 0x00;
            content[16] = 0x00;
        }

        content[17] = 0x00;
        content[18] = 0x00;
        content[19] = 0x00;

        sendMessage(content);
    }

    /**
     * Same layout as sendQueryStepCounter with type 0x07; its answers are 0x5B 0x07 and data
     * packets of type 7.
     */
    public void sendQuerySleepCounter(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        //Create time from tomorrow
        cal.add(Calendar.DAY_OF_YEAR, 1);

        int year2 = cal.get(Calendar.YEAR);
        int month2 = cal.get(Calendar.MONTH) + 1;
        int day2 = cal.get(Calendar.DAY_OF_MONTH);

        byte[] content = new byte[20];
        content[0] = 0x5A; //Start frame
        content[1] = 0x07; //Type
        content[2] = 0x00; //Packet index

        content[3] = (byte) ((year - 2000) & 0xFF); //Start time
        content[4] = (byte) month;
        content[5] = (byte) day;
        content[6] = (byte) ((year2 - 2000) & 0xFF); //Ending time
        content[7] = (byte) month2;
        content[8] = (byte) day2;

        if (deviceId != null) {
            content[9] = deviceId[0];
            content[10] = deviceId[1];
            content[11] = deviceId[2];
            content[12] = deviceId[3];
            content[13] = deviceId[4];
            content[14] = deviceId[5];
            content[15] = deviceId[6];
            content[16] = deviceId[7];
        } else {
            content[9] = 0x00;
            content[10] = 0x00;
            content[11] = 0x00;
            content[12] = 0x00;
            content[13] = 0x00;
            content[14] = 0x00;
            content[15] = 0x00;
            content[16] = 0x00;
        }

        content[17] = 0x00;
        content[18] = 0x00;
        content[19] = 0x00;

        sendMessage(content);
    }


    /**
     * Builds the frame whose 0x5B 0x01 reply carries the device id: local time in bytes 3 to 8,
     * fixed values in bytes 9 to 15, user profile in bytes 16 to 18 and the vibration flag in byte
     * 19. Time.month is zero-based, hence the + 1.
     */
    public void sendSynchronizeParameters() {
        Time now = new Time();
        now.setToNow();

        int year = now.year;
        int month = now.month + 1;
        int day = now.monthDay;
        int hour = now.hour;
        int minute = now.minute;
        int second = now.second;

        byte[] content = new byte[20];

        content[0] = 0x5A; //Start frame
        content[1] = 0x01; //Type
        content[2] = 0x00; //Parameters pack index

        //Current time
        content[3] = (byte) ((year - 2000) & 0xFF); //get 2 digits from year
        content[4] = (byte) month;
        content[5] = (byte) day;
        content[6] = (byte) hour;
        content[7] = (byte) minute;
        content[8] = (byte) second;

        content[9] = 0x00;
        content[10] = 0x07;
        content[11] = 0x01;
        content[12] = 0x01;
        // Byte 13 is 120 on a first connection and 0 otherwise.
        content[13] = mFirstTime ? (byte) 120 : (byte) 0x00;
        content[14] = 0x00;
        content[15] = 0x02;

        byte sexAge; //Bit -> Sex 0b10000000, Age 0b00111111
        byte heightCm;
        byte weightKg;

        //User info
        DGUser selectedUser = DagaApplication.getInstance().getUserData();
        // Falls back to the actual user; with neither, the method returns before sending, so no
        // reply arrives and deviceId stays null.
        if (selectedUser == null) {
            selectedUser = DagaApplication.getInstance().getActualUser();
        }

        if (selectedUser == null) {
            return;
        }

        byte sex = (byte) 0x00;
        if (selectedUser.isMale()) {
            sex = (byte) 0x80; //10000000 for male
        }

        int age = Utils.getAge(selectedUser.getBirthDate());
        byte ageByte;
        // Ages up to 63 are sent as is and larger ages are sent as 63. The sex flag is then OR-ed
        // into the same byte.
        if (age <= 63) {
            // Example: a male aged 35 gives 0x80 | 0x23 = 0xA3; a male aged 70 is sent as 63,
            // giving 0xBF.
            ageByte = (byte) (age & 0xFF); //Age
        } else { //If age is > 63, then will set too great value, we assign Max value
            ageByte = (byte)0x3F; //63
        }

        sexAge = (byte) (sex | ageByte); //Combine sex flag and age

        // Weights from 128 to 254 become negative Java bytes but keep the same bits; the int cast
        // drops any fraction.
        if (selectedUser.getKg() < 255) {
            weightKg = (byte) (int) selectedUser.getKg();
        } else {
            weightKg = (byte) 0xFF; //Max value if too great
        }

        if (selectedUser.getCms() < 255) {
            heightCm = (byte) (selectedUser.getCms() & 0xFF);
        } else {
            heightCm = (byte) 0xFF; //Max value if too great
        }

        content[16] = sexAge;
        content[17] = weightKg;
        content[18] = heightCm;

        //Send if vibrations are on or off
        byte configVibrations;
        // Vibration is read only from getUserData, not the actual-user fallback, so with no user
        // data the flag byte is 0x80.
        boolean userVibrations = false;
        if (DagaApplication.getInstance().getUserData() != null) {
            userVibrations = DagaApplication.getInstance().getUserData().getSettingList().getBooleanSetting("vibrateDist");
        }

        if (userVibrations) {
            configVibrations = (byte) 0xA0;
        } else {
            configVibrations = (byte) 0x80;
        }

        content[19] = configVibrations;

        sendMessage(content);
    }

    /**
     * Type 0x15 frame with byte 3 set to 0x01 and the other payload bytes zero; the 0x5B 0x15
     * reply calls taskFinished.
     */
    public void sendCallReminder() {
        byte[] content = new byte[20];

        content[0] = 0x5A; //Start frame
        content[1] = 0x15; //Type
        content[2] = 0x00; //Packet index

        content[3] = 0x01;
        content[4] = 0x00;
        content[5] = 0;
        content[6] = 0;
        content[7] = 0;
        content[8] = 0;
        content[9] = 0x00;
        content[10] = 0x00;
        content[11] = 0x00;
        content[12] = 0x00;
        content[13] = 0x00;
        content[14] = 0x00;
        content[15] = 0x00;
        content[16] = 0x00;
        content[17] = 0x00;
        content[18] = 0x00;
        content[19] = 0x00;

        sendMessage(content);
    }


    /**
     * Turns the assembled bytes into one record per non-zero half-hour slot, two bytes per slot;
     * null data gives no records but still ends the transfer. Totals are summed over the kept
     * slots and passed with the records only when at least one record exists.
     */
    private void sendStepsData(byte[] data) {
        List<DGStepsRecord> stepsRecords = new ArrayList<>();

        int totalSteps = 0;
        double totalCaloriesBurned = 0;
        double totalDistanceWalked = 0;

        DGUser selectedUser = DagaApplication.getInstance().getUserData();
        if (selectedUser == null) {
            selectedUser = DagaApplication.getInstance().getActualUser();
        }

        if (data != null) {
            // The i + 1 < length test skips a trailing odd byte.
            for (int i = 0; i + 1 < data.length; i += 2) {

                byte[] transform = new byte[]{0, 0, data[i], data[i + 1]};
                int steps = Utils.bytesToInt(transform);

                if (steps > 0) {
                    // Distance is derived from steps and calories from that distance, both by
                    // BraceletUtils.
                    float distance = BraceletUtils.getDistanceBySteps(steps);
                    float calories = BraceletUtils.getCaloriesByDistance(distance);

                    totalSteps += steps;
                    totalCaloriesBurned += calories;
                    totalDistanceWalked += distance;

                    DGStepsRecord stepsRecord = new DGStepsRecord();
                    stepsRecord.setSteps(steps);
                    stepsRecord.setCalories(calories);
                    stepsRecord.setDistance(distance);

                    //Find time of measurement
                    Calendar dateOfMeasurement = (Calendar) dateOfStepsPacket.clone();

                    // Slot i / 2 starts 30 minutes times the slot after midnight. Example: i = 6
                    // is slot 3, 90 minutes, so 01:30:00.000 on the packet's day.
                    int minutes = (i / 2) * 30;
                    int hours = minutes / 60;
                    minutes = minutes % 60;

                    dateOfMeasurement.set(Calendar.HOUR_OF_DAY, hours);
                    dateOfMeasurement.set(Calendar.MINUTE, minutes);
                    dateOfMeasurement.set(Calendar.SECOND, 0);
                    dateOfMeasurement.set(Calendar.MILLISECOND, 0);

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    String currentDateTime = sdf.format(dateOfMeasurement.getTime());

                    stepsRecord.setDate(dateOfMeasurement.getTimeInMillis());

                    stepsRecord.setUser(selectedUser.getToken());

                    stepsRecords.add(stepsRecord);
                }
            }
        }

        if (stepsRecords.size() > 0) {
            listener.onStepsDataReady(dbDeviceData, stepsRecords, totalSteps, totalCaloriesBurned, totalDistanceWalked);
        }

        //Reset so that following packets are no longer taken as steps data
        stepsTotalPacketsToRead = 0;

        // The count reset, the task end and the END_SYNC broadcast happen for empty, mismatched
        // and full transfers alike.
        sendingThread.taskFinished();

        sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC"));
    }

    /**
     * Reads four-byte records, one per half-hour slot; only bytes 2 and 3, duration and deepness,
     * are used, and slots with zero duration are skipped. Records stamped from 09:00 to 22:59 only
     * produce a discarded Answers event; the rest are logged to Crashlytics, logcat and Answers
     * and passed to the listener.
     */
    private void sendSleepData(byte[] data) {
        List<DGSleepRecord> sleepRecords = new ArrayList<>();

        DGUser selectedUser = DagaApplication.getInstance().getUserData();
        if (selectedUser == null) {
            selectedUser = DagaApplication.getInstance().getActualUser();
        }

        if (data != null) {
            for (int i = 0; i + 3 < data.length; i += 4) { //Records of 4 bytes, bytes 2 and 3 are duration and deepness

                byte[] transform = new byte[]{0, 0, 0, data[i + 2]};
                int duration = Utils.bytesToInt(transform);
                transform = new byte[]{0, 0, 0, data[i + 3]};
                int deepness = Utils.bytesToInt(transform);

                if (duration > 0) {
                    DGSleepRecord sleepRecord = new DGSleepRecord();
                    sleepRecord.setDuration(duration);
                    sleepRecord.setDeepness(deepness);

                    //Find time of measurement
                    int minutes = (i / 4) * 30;
                    // Example: i = 8 is slot 2, 60 minutes, so hour 1, minute 0, and it is kept; i
                    // = 80 is slot 20, hour 10, and it is discarded.
                    int hours = minutes / 60;

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    Calendar dateOfMeasurement = (Calendar) dateOfSleepPacket.clone();

                    dateOfMeasurement.set(Calendar.HOUR_OF_DAY, hours);
                    dateOfMeasurement.set(Calendar.MINUTE, minutes % 60);
                    dateOfMeasurement.set(Calendar.SECOND, 0);
                    dateOfMeasurement.set(Calendar.MILLISECOND, 0);

                    // The date is set before the day-time test so that the discarded event can
                    // report it too.
                    sleepRecord.setDate(dateOfMeasurement.getTimeInMillis());

                    //Discard sleep measurement if is not night -> From 9 to 23 is 'day' time
                    if (hours >= 9 && hours < 23) {
                        //add Answers event:
                        Answers.getInstance().logCustom(
                                new CustomEvent("Bracelet Sleep Measurement Discarded")
                                        .putCustomAttribute("Token", PreferenceUtil.getPrefUserToken(DagaApplication.getInstance()))
                                        .putCustomAttribute("Time", sleepRecord.getDate())
                                        .putCustomAttribute("Date", sdf.format(new Date(sleepRecord.getDate())))
                                        .putCustomAttribute("Interval", sleepRecord.getDuration())
                                        .putCustomAttribute("Deep", sleepRecord.getDeepness())

                        );

                    } else {
                        // Only kept records get the user token.
                        sleepRecord.setUser(selectedUser.getToken());

                        String message = "Date: " + AppConstants.dateTimeFormatter
                                .format(sleepRecord.getDate()) + ", Duration: " + sleepRecord.getDuration() + ", Deepness: " + sleepRecord.getDeepness();
                        Crashlytics.log(message);
                        Log.d(TAG, message);

                        //add Answers event:
                        Answers.getInstance().logCustom(
                                new CustomEvent("Bracelet Sleep Measurement")
                                        .putCustomAttribute("Token", PreferenceUtil.getPrefUserToken(DagaApplication.getInstance()))
                                        .putCustomAttribute("Time", sleepRecord.getDate())
                                        .putCustomAttribute("Date", sdf.format(new Date(sleepRecord.getDate())))
                                        .putCustomAttribute("Interval", sleepRecord.getDuration())
                                        .putCustomAttribute("Deep", sleepRecord.getDeepness())

                        );

                        sleepRecords.add(sleepRecord);
                    }
                }
            }
        }

        if (sleepRecords.size() > 0) {
            listener.onSleepDataReady(dbDeviceData, sleepRecords);
        }

        // Cleared so later packets are no longer appended as sleep data; the task ends and
        // END_SYNC goes out even when no record was kept.
        sleepTotalPacketsToRead = 0;

        sendingThread.taskFinished();

        sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC"));
    }

    @Override
    public int getDeviceType() {
        return 2;
    }

}
