/*
 * Drives a Bluetooth LE blood-pressure bracelet: it connects over GATT, sends framed commands,
 * decodes the notification packets the bracelet returns, and saves and broadcasts the readings.
 * Outgoing work goes through a send queue started in connectGatt: the protected helpers only
 * enqueue an action code, and the public send* methods build the 11-byte frames that go out
 * through sendMessage. Incoming packets reach characteristicReadProcessData, which joins split
 * packets, reads the queue's last sent command to decide what a packet means, and calls
 * taskFinished when that command is done. On connection, sendDeviceStatus enqueues the clock
 * setting, configuration and history request in that order.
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
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.BluetoothLeDevices.helpers.TensioBraceletConfig;
import es.zenravia.daga.model.BluetoothLeDevices.helpers.TensioBraceletMeasurementInterval;
import es.zenravia.daga.model.BluetoothLeDevices.queues.TensiobraceletSendQueue;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Device subclass for the bracelet; connection state, the GATT handle, the stored device row and
 * broadcasting all come from DGBleDevice, and this class adds the bracelet's command frames and
 * packet decoding.
 */
public class DGBleDeviceTensiometerBracelet extends DGBleDevice {

    private static final String TAG = DGBleDeviceTensiometerBracelet.class.getSimpleName();

    //region -- BLE definitions --
    private static final String UUID_SERVICE = "";
    protected static final String UUID_NOTIFY_CHARACTERISTIC_READ = "";
    protected static final String UUID_WRITE_CHARACTERISTIC = "";
    private static final String DEVICE_NAME = "";
    private static String UUID_SERVICE_DEVICE_INFO = "";
    private static String UUID_SERVICE_HARDWARE_INFO = "";
    //endregion

    //region queue helpers
    static TensiobraceletSendQueue sendingThread;
    /**
     * Action codes passed to the send queue and compared with getLastCommandSent when a reply
     * arrives; ACTION_NONE is the only negative one.
     */
    public static final int ACTION_NONE = -1;
    public static final int ACTION_SET_DATE = 0;
    public static final int ACTION_START_MEASUREMENT = 1;
    public static final int ACTION_GET_BLOOD_PRESSURE_HISTORY_DATA = 2;
    public static final int ACTION_RETURN = 3;
    public static final int ACTION_PROGRAM_AUTOMATIC_MEASUREMENTS = 4;
    public static final int ACTION_DEACTIVATE_AUTOMATIC_MEASUREMENTS = 5;
    public static final int ACTION_SETUP = 6;
    //endregion

    //region receiving fields
    int historyDataNumberPackages = 0;
    /**
     * History records gathered until the announced packet count reaches zero, then saved together
     * and replaced by a new empty list.
     */
    List<DGTensiometerRecord> historyAllResults = new ArrayList<>();
    /**
     * First half of a split packet, kept until the next notification is appended to it.
     */
    byte[] historyDataCurrentBytes;
    /**
     * True only between storing a first half and joining it with the next packet; every packet
     * that is not itself a first half clears it.
     */
    private boolean firstPacketReceived = false;
    /**
     * treatHeartRecord reads indexes 3 to 12, so 13 bytes is the shortest packet it can decode
     * without an out-of-bounds read.
     */
    private static final int HEART_RECORD_MIN_LENGTH = 13;
    //endregion

    public DGBleDeviceTensiometerBracelet(BluetoothDevice device) {
        // Fills the inherited device record from the Bluetooth device, then replaces it with what
        // addDevice returns, so the getId values later stamped on every record come from the
        // stored row.
        mBluetoothDevice = device;
        dbDeviceData.setName(mBluetoothDevice.getName());
        dbDeviceData.setUuid(mBluetoothDevice.getAddress());
        dbDeviceData.setType(getDeviceType());

        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    public static UUID[] getUUIDs() {
        return new UUID[0];
    }

    @Override
    public int getDeviceType() {
        return 1;
    }

    /**
     * Opens the GATT connection with autoConnect off, forcing the LE transport on Android M and
     * later and asking for high connection priority on Lollipop and later. The send queue is a
     * static field created and started here, so every enqueue helper needs this method to have run
     * first, and a later connection on any instance replaces the queue.
     */
    @Override
    public void connectGatt(Context context, boolean firstTime) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        mContext = context;
        mFirstTime = firstTime;
        sendingThread = new TensiobraceletSendQueue(this);
        sendingThread.start();

    }

    /**
     * Stops and interrupts the send queue before the base class closes the connection, so no
     * queued command is left running once the GATT is gone; a null check covers disconnecting
     * before any connectGatt.
     */
    @Override
    public void disconnectGatt() {
        if(sendingThread != null){
            sendingThread.queueFinished();
            sendingThread.interrupt();
        }

        super.disconnectGatt();
    }

    /**
     * Does nothing while there is no GATT handle; any action string other than the two named ones,
     * including unknown ones, starts a measurement.
     */
    @Override
    public void startReceiver(String action, Intent intent) {
        if (mBluetoothGatt != null) {
            switch (action) {
                case "tensiometerStartMeasurement":
                    startMeasurement();
                    break;

                case "tensiobraceletUpdateConfig":
                    updateConfig();
                    break;

                case "tensiobraceletReturnCommand":
                    returnScreen();
                    break;

                default:
                    startMeasurement();
                    break;
            }
        }
    }

    //region sending commands area
    protected void setDate(long timeInMillis) {
        // Each helper in this region only adds an action code, with its argument where it has one,
        // to the send queue and returns at once; the bracelet's reply later ends the task in
        // characteristicReadProcessData.
        sendingThread.addToQueue(ACTION_SET_DATE, timeInMillis);
    }

    protected void startMeasurement() {
        sendingThread.addToQueue(ACTION_START_MEASUREMENT);
    }

    protected void getBloodPressureHistoryData() {
        sendingThread.addToQueue(ACTION_GET_BLOOD_PRESSURE_HISTORY_DATA);
    }

    protected void returnScreen() {
        sendingThread.addToQueue(ACTION_RETURN);
    }

    protected void setProgramAutomaticMeasurements(TensioBraceletMeasurementInterval interval) {
        sendingThread.addToQueue(ACTION_PROGRAM_AUTOMATIC_MEASUREMENTS, interval);
    }

    protected void deactivateAutomaticMeasurements() {
        sendingThread.addToQueue(ACTION_DEACTIVATE_AUTOMATIC_MEASUREMENTS);
    }

    protected void setupBracelet(TensioBraceletConfig tensioBraceletConfig) {
        sendingThread.addToQueue(ACTION_SETUP, tensioBraceletConfig);
    }

    /**
     * Reads up to three measurement intervals from the user's settings, slots 1 to 3, and enqueues
     * a program command for each slot that yields one. It then enqueues a setup command whose
     * automatic flag is on only if at least one was programmed. For example, with slots 1 and 3
     * set, two program commands are queued, followed by setup with automatic measurements enabled.
     * Hand choice defaults to left when the setting is absent.
     */
    private void updateConfig() {
        DGSettingList settingList = DagaApplication.getInstance().getUserData().getSettingList();
        int programmedIntervals = 0;
        //First we try to create intervals if they are set
        TensioBraceletMeasurementInterval interval = TensioBraceletMeasurementInterval.createIntervalFromPreferences(1, settingList);
        if (interval != null) {
            setProgramAutomaticMeasurements(interval);
            programmedIntervals++;
        }
        interval = TensioBraceletMeasurementInterval.createIntervalFromPreferences(2, settingList);
        if (interval != null) {
            setProgramAutomaticMeasurements(interval);
            programmedIntervals++;
        }
        interval = TensioBraceletMeasurementInterval.createIntervalFromPreferences(3, settingList);
        if (interval != null) {
            setProgramAutomaticMeasurements(interval);
            programmedIntervals++;
        }

        //Create the config object
        boolean isLeftHand = settingList.getBooleanSetting("tensiobracelet_left_hand", true);
        TensioBraceletConfig config = new TensioBraceletConfig();
        config.setAutomaticMeasurementsEnabled(programmedIntervals > 0);
        config.setLeftHanded(isLeftHand);
        setupBracelet(config);

    }
    //endregion

    //region device status
    public static boolean isTensiometerBraceletDevice(String scanRecord) {
        // Case-insensitive comparison of the given scan record text with the service UUID
        // constant.
        return UUID_SERVICE.equalsIgnoreCase(scanRecord);
    }

    /**
     * Broadcasts the current status with the device address, and on the connected status queues
     * the start-up commands before reporting the change to BluetoothLeService.
     */
    @Override
    public void sendDeviceStatus() {
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER");
        intent.putExtra("status", mDeviceStatus);
        intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
        sendBroadcast(intent);
        // The three calls queue set-date, then up to three interval commands and a setup, then the
        // history request, so the history is requested after the clock and configuration commands.
        if (mDeviceStatus == 3) {
            //When connected we set the date and the configuration
            setDate(Calendar.getInstance().getTimeInMillis());
            updateConfig();
            //retrieve history data
            getBloodPressureHistoryData();
        }
        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }
    //endregion

    //region callback area
    @Override
    public void enableDeviceNotification() {
        // Needs the notify characteristic inside the bracelet service; if either is missing it
        // broadcasts that the device is unsupported and stops. Otherwise it enables local
        // notifications and writes the enable-notification value to every descriptor of that
        // characteristic.
        BluetoothGattService mySGattService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
        if (mySGattService == null) {
            Log.e(TAG, "Rx service not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        BluetoothGattCharacteristic rx = mySGattService.getCharacteristic(UUID.fromString(UUID_NOTIFY_CHARACTERISTIC_READ));
        if (rx == null) {
            Log.e(TAG, "Tx charateristic not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(rx, true);
        for (BluetoothGattDescriptor descriptor : rx.getDescriptors()) {
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                write(descriptor);
            }
        }
    }

    /**
     * Looks the write characteristic up again on every call and returns silently when the handle,
     * service or characteristic is missing, so a frame sent then is dropped without any error
     * reaching the queue.
     */
    @Override
    public void sendMessage(byte[] message) {
        if (mBluetoothGatt != null) {
            BluetoothGattService mySGattService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
            Log.d(TAG, "mBluetoothGatt: " + mBluetoothGatt);
            if (mySGattService == null) {
                Log.e(TAG, "Rx service not found!");
                return;
            }
            BluetoothGattCharacteristic rx = mySGattService.getCharacteristic(UUID.fromString(UUID_WRITE_CHARACTERISTIC));
            if (rx == null) {
                Log.e(TAG, "Rx charateristic not found!");
                return;
            }
            dividePacketsAndSendMessage(rx, message, 2);
        }
    }
    //endregion

    //region messages
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Only notifications from the read characteristic are handled. The branch order sets the
     * meaning: the acknowledgement check comes first, then everything sent while a measurement is
     * running, then the history count, then history records, and only after those the real-time
     * packets. While the last command is a start-measurement, the history branches below cannot be
     * reached.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "characteristicReadProcessData - RECEIVED from characteristic: " + characteristic.getUuid().toString());
        if (characteristic.getUuid().equals(UUID.fromString(UUID_NOTIFY_CHARACTERISTIC_READ))) {
            byte[] data = characteristic.getValue();
            if (data == null) {
                return;
            }

            // A packet that starts with these three bytes is taken as the first half of a record
            // and kept whole; a second such packet replaces the stored half instead of being
            // joined to it.
            if(data.length >= 3 && data[0] == 0x5a && data[1] == 0x00 && data[2] == 0x0A) {
                Log.e("Daga-LifeVit", "PARTIAL DATA");
                historyDataCurrentBytes = Arrays.copyOf(data, data.length);
                firstPacketReceived = true;
                return;
            }

            // Appends the new packet after the stored half; for example a 10-byte half and a
            // 5-byte tail give a 15-byte packet that passes the 13-byte minimum.
            if(firstPacketReceived) {
                //Join with the previously received partial packet
                byte[] totalBytes = new byte[historyDataCurrentBytes.length + data.length];
                for (int i = 0; i < totalBytes.length; i++) {
                    totalBytes[i] = (i < historyDataCurrentBytes.length) ? historyDataCurrentBytes[i] : data[i - historyDataCurrentBytes.length];
                }
                firstPacketReceived = false;
                Log.e("Daga-LifeVit", "PARTIAL DATA COMPLETED");
                data = totalBytes;
            } else {
                firstPacketReceived = false;
                Log.e("Daga-LifeVit", "1 PACKET DATA");
            }

            // Every branch below reads index 3 or 4, and the error branch reads index 4, so
            // packets of fewer than 5 bytes are dropped here.
            if (data.length < 5) {
                Log.e(TAG, "Packet too short: " + data.length);
                return;
            }

            // An acknowledgement ends only the commands that expect nothing else back; a
            // start-measurement or history request stays open until its result, error or last
            // history packet arrives.
            if(data[3] == 0x40 && data.length > 5 && data[5] == 0x42) {
                Log.d(TAG, "Command received.");
                //The command has finished executing
                if(sendingThread.getLastCommandSent() == ACTION_PROGRAM_AUTOMATIC_MEASUREMENTS ||
                        sendingThread.getLastCommandSent() == ACTION_DEACTIVATE_AUTOMATIC_MEASUREMENTS ||
                        sendingThread.getLastCommandSent() == ACTION_SET_DATE ||
                        sendingThread.getLastCommandSent() == ACTION_RETURN ||
                        sendingThread.getLastCommandSent() == ACTION_SETUP) {
                    sendingThread.taskFinished();
                }
            } else if(sendingThread.getLastCommandSent() == ACTION_START_MEASUREMENT) {
                //Status of blood pressure measurement is received
                if(data.length == 10 && data[2] == 6) {
                    // During a measurement, a 10-byte packet with 6 at index 2 is the final
                    // reading; it is saved and broadcast with the phone's current time, and the
                    // measurement task then ends.
                    finalResultReceived(data, true);
                    //When received the task finished
                    sendingThread.taskFinished();
                } else if(data.length >= HEART_RECORD_MIN_LENGTH && data[0] == 0x5a && data[1] == 0x00 && data[2] == 0x0A) {
                    // A full record received during a measurement carries its own date from the
                    // bracelet; it is saved and broadcast, and it also ends the task.
                    DGTensiometerRecord record = treatHeartRecord(data);
                    saveResultInDB(record);
                    sendResult(record);
                    sendingThread.taskFinished();
                } else if(data[3] == 0x51) {
                    //Nothing to do
                } else if(data[3] == 0x50 || data[3] == 0x52) {
                    //Errors in measurement
                    if(data[3] == 0x50 && data[4] == 0x01) {
                        // The error branch maps 0x50 with codes 1, 3, 4 and 5 to errors 0 to 3,
                        // and 0x52 with codes 1 to 5 to errors 4 to 8. Any other code falls back
                        // to error 2. After any error the task is finished, and sendError has
                        // already queued a return command.
                        sendError(0);
                    } else if(data[3] == 0x50 && data[4] == 0x03) {
                        sendError(1);
                    } else if(data[3] == 0x50 && data[4] == 0x04) {
                        sendError(2);
                    } else if(data[3] == 0x50 && data[4] == 0x05) {
                        sendError(3);
                    } else if(data[3] == 0x52 && data[4] == 0x01) {
                        sendError(4);
                    } else if(data[3] == 0x52 && data[4] == 0x02) {
                        sendError(5);
                    } else if(data[3] == 0x52 && data[4] == 0x03) {
                        sendError(6);
                    } else if(data[3] == 0x52 && data[4] == 0x04) {
                        sendError(7);
                    } else if(data[3] == 0x52 && data[4] == 0x05) {
                        sendError(8);
                    } else {
                        sendError(2);
                    }
                    sendingThread.taskFinished();

                } else {
                    //Pulse measurement, broadcast
                    int pulse = Utils.bytesToInt(new byte[] {0, 0, data[3], data[4]});
                    // Any other packet during a measurement is read as a progress value from bytes
                    // 3 and 4, placed as the low bytes of a four-byte array with zeros above, and
                    // broadcast without being stored.
                    Log.d(TAG, "Blood pressure measurement: " + pulse);
                    sendPulse(pulse);
                }

            } else if(data[3] == 0x60) {
                //Number of history packages that will be received
                historyDataNumberPackages = data[4];

            } else if(historyDataNumberPackages > 0) {
                //Is result
                if (data.length >= HEART_RECORD_MIN_LENGTH) {
                    // The count stored from the 0x60 packet is read straight from a signed byte.
                    // Each later packet counts down even when it is too short to decode, so one
                    // bad packet still lets the batch complete.
                    DGTensiometerRecord result = treatHeartRecord(data);
                    historyAllResults.add(result);
                } else {
                    Log.e(TAG, "History packet too short: " + data.length);
                }
                historyDataNumberPackages--;
                if(historyDataNumberPackages == 0) {
                    //All historic results received
                    saveHistoricResults(historyAllResults);
                    // A new list is started for the next history request instead of clearing this
                    // one, which saveHistoricResults has just walked.
                    historyAllResults = new ArrayList<>();
                    sendingThread.taskFinished();
                }

            } else if(data.length == 10 && data[2] == 6) {
                //Data received in real time
                finalResultReceived(data, false);

            } else if(data.length >= HEART_RECORD_MIN_LENGTH && data[0] == 0x5a && data[1] == 0x00 && data[2] == 0x0A) {
                //Data received in real time
                DGTensiometerRecord record = treatHeartRecord(data);
                // Outside a running measurement, full records and final readings are still saved
                // and broadcast, but no task is finished.
                saveResultInDB(record);
                sendResult(record);

            } else if(data[0] == 0x5a && data[1] == 0x00 && data[2] == 0x02) {
                //Pulse measurement, broadcast
                int pulse = Utils.bytesToInt(new byte[] {0, 0, data[3], data[4]});
                // Outside a measurement, only packets with this header are taken as progress
                // values; anything else that reaches this point is ignored.
                Log.d(TAG, "Blood pressure measurement: " + pulse);
                sendPulse(pulse);
            }
        }
    }

    /**
     * Decodes a record of at least 13 bytes: date fields at 3 to 7, systolic from bytes 8 and 9,
     * diastolic at 10, pulse at 11 and the irregular-beat flag at 12. The single-byte fields at
     * indexes 3 to 7, 10 and 12 are used as signed Java bytes.
     */
    private DGTensiometerRecord treatHeartRecord(byte[] data) {
        int year = data[3];
        int mes = data[4];
        int day = data[5];
        int hour = data[6];
        int minute = data[7];
        int sis = Utils.bytesToInt(new byte[] {0, 0, data[8], data[9]});
        int dia = data[10];
        int pulse = Utils.bytesToInt(new byte[] {0, 0, 0, data[11]});
        int hea = data[12];

        Calendar dateMeasurement = Calendar.getInstance();
        // The bracelet sends the year as an offset from 2000 and months from 1, while Calendar
        // months start at 0, so month byte 1 becomes Calendar.MONTH 0. Seconds and milliseconds
        // are zeroed, so two readings within the same minute get the same date.
        dateMeasurement.set(Calendar.YEAR, year + 2000);
        dateMeasurement.set(Calendar.MONTH, mes - 1);
        dateMeasurement.set(Calendar.DAY_OF_MONTH, day);
        dateMeasurement.set(Calendar.HOUR_OF_DAY, hour);
        dateMeasurement.set(Calendar.MINUTE, minute);
        dateMeasurement.set(Calendar.SECOND, 0);
        dateMeasurement.set(Calendar.MILLISECOND, 0);

        DGTensiometerRecord record = new DGTensiometerRecord();
        record.setDate(dateMeasurement.getTimeInMillis());
        record.setDiastolic(dia);
        record.setDeviceId(dbDeviceData.getId());
        record.setSystolic(sis);
        record.setPulse(pulse);
        record.setIHB(hea > 0);

        return record;
    }

    /**
     * Decodes the 10-byte final reading: systolic from bytes 4 and 5, diastolic at 6, pulse at 7,
     * and byte 8, which decides the irregular-beat flag. The record is dated with the phone's
     * clock, then broadcast and saved.
     */
    private void finalResultReceived(byte[] data, boolean isTaskComplete) {
        //Final data received, broadcast
        int sis = Utils.bytesToInt(new byte[] {0, 0, data[4], data[5]});
        int dia = data[6];
        int pul = Utils.bytesToInt(new byte[] {0, 0, 0, data[7]});
        int map = Utils.bytesToInt(new byte[] {0, 0, 0, data[8]});

        DGTensiometerRecord record = new DGTensiometerRecord();
        record.setSystolic(sis);
        record.setDiastolic(dia);
        record.setPulse(pul);
        record.setDeviceId(dbDeviceData.getId());
        // Unlike treatHeartRecord, the date here is the time the packet arrived, not a time sent
        // by the bracelet.
        record.setDate(Calendar.getInstance().getTimeInMillis());
        record.setIHB(map > 0);

        sendResult(record);

        //Save in database
        saveResultInDB(record);
    }

    /**
     * Turns an error index into a localized message; indexes outside 0 to 8 get the general
     * message, the same one as index 2.
     */
    private void sendError(int error) {
        String message;
        switch (error) {
            case 0:
                message = getString(R.string.tensiobracelet_error_hand_high);
                break;
            case 1:
                message = getString(R.string.tensiobracelet_error_hand_low);
                break;
            case 2:
                message = getString(R.string.tensiobracelet_error_general);
                break;
            case 3:
                message = getString(R.string.tensiobracelet_error_low_power);
                break;
            case 4:
                message = getString(R.string.tensiobracelet_error_incorrect_position);
                break;
            case 5:
                message = getString(R.string.tensiobracelet_error_body_moved);
                break;
            case 6:
                message = getString(R.string.tensiobracelet_error_tight_wearing);
                break;
            case 7:
                message = getString(R.string.tensiobracelet_error_loose_wearing);
                break;
            case 8:
                message = getString(R.string.tensiobracelet_error_air_leakage);
                break;
            default:
                message = getString(R.string.tensiobracelet_error_general);
        }

        // The broadcast carries the resolved text, not the index, so receivers can show it
        // directly.
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR");
        intent.putExtra("error", message);
        sendBroadcast(intent);

        // After every error a return command is queued behind whatever is already waiting.
        returnScreen();
    }

    /**
     * Broadcasts an in-progress value only; nothing is stored.
     */
    private void sendPulse(int pulse) {
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
        intent.putExtra("pulse", pulse);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the readings and the stored device id; every caller also passes the same record
     * to saveResultInDB.
     */
    private void sendResult(DGTensiometerRecord result) {
        Intent intent = new Intent("es.zenravia.daga.tensiometer.ACTION_RESULTS");
        intent.putExtra("", result.getSystolic());
        intent.putExtra("", result.getDiastolic());
        intent.putExtra("pulse", result.getPulse());

        intent.putExtra("deviceId", dbDeviceData.getId());
        intent.putExtra("saved", true);
        sendBroadcast(intent);
    }

    /**
     * Saves each history record for the current user unless it already exists. Two checks skip a
     * record: a query for records in the one-millisecond window starting at its date, and an
     * exact-date existence check made after the user token is set. Only records that addRecord
     * stores with a positive id are sent on through sendRecord.
     */
    private void saveHistoricResults(List<DGTensiometerRecord> results) {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        DGUser user = DagaApplication.getInstance().getActualUser();
        for(DGTensiometerRecord record : results) {
            //Check if we already have that record in the database
            Calendar startDate = Calendar.getInstance();
            // Start and end differ by one millisecond, so the window covers only records at that
            // exact date, which is exact because treatHeartRecord zeroes seconds and milliseconds.
            startDate.setTime(new Date(record.getDate()));
            Calendar endDate = Calendar.getInstance();
            endDate.setTime(new Date(record.getDate() + 1));
            if(dbManager.readRecordsFromUserBetweenDates(user.getToken(), 1, startDate, endDate).size() > 0) {
                //We already have it
                continue;
            }

            //Save in database
            record.setUser(user.getToken());
            // The id and server id are reset so that the record is inserted as a new row and not
            // mistaken for one already stored or synced.
            record.setId(-1);
            record.setIdServer(null);
            record.setDeviceId(dbDeviceData.getId());
            record.setStatus(0);

            //Check if exists
            if(dbManager.existRecordsFromUserWithDate(record.getToken(), record.getRecordType(), record.getDate())) {
                //Is duplicated record, do not add
                continue;
            }

            // A non-positive id from addRecord is treated as not saved, and the record is then
            // neither given an id nor sent.
            int recordId = dbManager.addRecord(record);
            if (recordId > 0) {
                record.setId(recordId);
                DagaApplication.getInstance().sendRecord(record);
            }

        }
    }

    /**
     * Stamps the record with the current user, the stored device id, a new-row id and status 0,
     * then inserts it; there is no duplicate check here, unlike the history path.
     */
    private void saveResultInDB(DGTensiometerRecord result) {
        Log.e(TAG, "saveResultInDB -> Date: " + result.getDate() + "" + result.getSystolic() + "" + result.getDiastolic() + "" + result.getPulse());

        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        //Save in database
        result.setUser(DagaApplication.getInstance().getActualUser().getToken());
        result.setId(-1);
        result.setIdServer(null);
        result.setDeviceId(dbDeviceData.getId());
        result.setStatus(0);

        // Only a positive id counts as saved, and only then is the record handed to sendRecord.
        int recordId = dbManager.addRecord(result);
        if (recordId > 0) {
            result.setId(recordId);
            DagaApplication.getInstance().sendRecord(result);
        }
    }

    /**
     * XORs bytes 1 up to len minus 1, leaving out byte 0; for {any, 0x01, 0x02, 0x04} with len 4
     * the result is 0x07. Every frame builder passes 10 and stores the result in byte 10.
     */
    protected byte calculateXOR(byte[] data, int len) {
        byte xor72 = 0x00;
        for(int i = 1; i < len; i++) {
            xor72 = (byte)((int)xor72 ^ (int)data[i]);
        }

        return xor72;
    }

    //endregion

    //region sending commands to device
    public void sendGetInfo() {
        sendMessage(new byte[] {});
    }

    /**
     * Builds an 11-byte frame with command byte 0x20 and the clock fields from the given time in
     * the phone's default time zone.
     */
    public void sendSetDate(Long date) {
        byte[] data = new byte[11];
        data[0] = 0x5a;
        data[1] = 0x00;
        data[2] = 0x07;
        data[3] = 0x20;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // Year minus 2000 keeps the year in one byte, and Calendar's zero-based month is raised by
        // 1, the inverse of what treatHeartRecord does when decoding.
        data[4] = (byte)(calendar.get(Calendar.YEAR) - 2000);
        data[5] = (byte)(calendar.get(Calendar.MONTH) + 1);
        data[6] = (byte)(calendar.get(Calendar.DAY_OF_MONTH));
        data[7] = (byte)(calendar.get(Calendar.HOUR_OF_DAY));
        data[8] = (byte)(calendar.get(Calendar.MINUTE));
        data[9] = (byte)(calendar.get(Calendar.SECOND));

        // The checksum must be computed last, after every payload byte is set, because it covers
        // bytes 1 to 9.
        data[10] = calculateXOR(data, 10);

        sendMessage(data);
    }

    public void sendGetTime() {
        sendMessage(new byte[] {});
    }

    /**
     * After sending, it also broadcasts that a measurement has started, whether or not sendMessage
     * found the characteristic.
     */
    public void sendStartMeasurement() {
        sendMessage(new byte[] {});
        Intent intent = new Intent("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT");
        sendBroadcast(intent);
    }

    public void sendGetBloodPressureHistoryData() {
        sendMessage(new byte[] {});
    }

    public void sendReturn() {
        sendMessage(new byte[] {});
    }

    /**
     * Builds a 0x21 frame for one interval: start and end hours, minutes sent as 0 for on-the-hour
     * and 30 otherwise, and the measurement interval value in byte 9. Byte 8 holds the interval
     * number in the high nibble and the total in the low one; interval 2 of 3 gives 0x23. Values
     * above 15 lose their high bits to the masks.
     */
    public void sendProgramAutomaticMeasurements(TensioBraceletMeasurementInterval interval) {
        byte[] data = new byte[11];
        data[0] = 0x5a;
        data[1] = 0x00;
        data[2] = 0x07;
        data[3] = 0x21;
        data[4] = (byte)interval.getStartHour();
        // Any minute value other than O_CLOCK is sent as 30.
        data[5] = (byte)((interval.getStartMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK) ? 0 : 30);
        data[6] = (byte)interval.getFinishHour();
        data[7] = (byte)((interval.getFinishMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK) ? 0 : 30);
        //High nibble: current interval number, low nibble: total intervals
        data[8] = (byte) ((((byte)interval.getCurrentIntervalNumber() << 4) & 0xF0) | (((byte)interval.getTotalIntervals()) & 0x0F));
        data[9] = (byte)interval.getMeasurementIntervalValue();
        data[10] = calculateXOR(data, 10);

        sendMessage(data);
    }

    /**
     * Uses the same 0x21 command as programming, with zero times and interval value. Byte 8 is
     * 0x11, which under the nibble layout of sendProgramAutomaticMeasurements reads as interval 1
     * of 1.
     */
    public void sendDeactivateAutomaticMeasurements() {
        byte[] data = new byte[11];
        data[0] = 0x5a;
        data[1] = 0x00;
        data[2] = 0x07;
        data[3] = 0x21;
        data[4] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;
        // The two nibbles in 0x11 follow the interval-number and total layout used when
        // programming.
        data[8] = 0x11;
        data[9] = 0;
        data[10] = calculateXOR(data, 10);

        sendMessage(data);
    }

    /**
     * Builds a 0x22 setup frame that carries only the automatic-measurement flag and the hand
     * choice; the other payload bytes are zero.
     */
    public void sendSetup(TensioBraceletConfig preferences) {
        byte[] data = new byte[11];
        data[0] = 0x5a;
        data[1] = 0x00;
        data[2] = 0x07;
        data[3] = 0x22;
        // Byte 4 is 1 when automatic measurements are on, and updateConfig sets that only when at
        // least one interval was queued.
        data[4] = (byte)(preferences.isAutomaticMeasurementsEnabled() ? 1 : 0);
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;
        // Bit 4 of byte 8 is set for the right hand: right-handed gives 0x10, and left-handed
        // gives 0.
        data[8] = (byte)((((!preferences.isLeftHanded()) ? 1 : 0) << 4) & 0x10);
        data[9] = 0;
        data[10] = calculateXOR(data, 10);

        sendMessage(data);
    }
    //endregion
}
