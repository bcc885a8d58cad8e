/*
 * Drives a Bluetooth LE blood-pressure cuff identified by its advertised name: it connects over
 * GATT, enables notifications on one characteristic of a serial-style service, writes a start
 * command to a sibling characteristic, and turns each notified packet into an app broadcast.
 * Notifications arrive through characteristicReadProcessData, which sorts them by length and
 * leading bytes into a live pulse value, an error message, or a final reading. The last-reading
 * fields are shared between startMeasuring, which clears them, and the result branch, which
 * compares against them so that a repeated final packet is broadcast only once.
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
import es.zenravia.daga.service.BluetoothLeService;

import java.util.UUID;

public class DGBleDeviceNewTensiometer extends DGBleDevice {
    private final static String TAG = DGBleDeviceNewTensiometer.class.getSimpleName();

    /**
     * Matched case-insensitively by isNewTensiometerDevice against the scanned device name.
     */
    private final static String DEVICE_NAME = "eBlood-Pressure";

    private static String UUID_SERVICE_DEVICE_INFO = "0000180A-0000-1000-8000-00805f9b34fb";
    private static String UUID_SERVICE_RS232 = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static String UUID_BLOOD_PRESSURE_READ = "0000fff4-0000-1000-8000-00805f9b34fb";
    private static String UUID_BLOOD_PRESSURE_SEND = "0000fff3-0000-1000-8000-00805f9b34fb";

    private static String UUID_BLOOD_PRESSURE_READ_DESCRIPTOR = "00002901-0000-1000-8000-00805f9b34fb";
    private static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Last systolic, diastolic and pulse broadcast; startMeasuring zeroes them so the first result
     * of a new measurement is sent even if it equals the previous one.
     */
    int lastSystolic = 0;
    int lastDiastolic = 0;
    int lastPulse = 0;

    /**
     * The record is filled from the device's name, address and type, then replaced by whatever
     * addDevice returns, so the id later read by getId comes from the stored copy.
     */
    public DGBleDeviceNewTensiometer(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
        dbDeviceData.setName(mBluetoothDevice.getName());
        dbDeviceData.setUuid(mBluetoothDevice.getAddress());
        dbDeviceData.setType(getDeviceType());
        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    @Override
    public void connectGatt(Context mContext, boolean mFirstTime) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        this.mContext = mContext;
        this.mFirstTime = mFirstTime;
    }

    @Override
    public void startReceiver(String action, Intent intent) {
        if (mBluetoothGatt != null) {
            startMeasuring();
        }
    }

    public static boolean isNewTensiometerDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    @Override
    public void sendDeviceStatus() {
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER");
        intent.putExtra("status", mDeviceStatus);
        intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
        sendBroadcast(intent);

        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }

    @Override
    public void enableDeviceNotification() {
        BluetoothGattService mRxService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_RS232));
        if (mRxService == null) {
            Log.e(TAG, "Rx service not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }

        BluetoothGattCharacteristic mTxCharacteristic = mRxService.getCharacteristic(UUID.fromString(UUID_BLOOD_PRESSURE_READ));
        if (mTxCharacteristic == null) {
            Log.e(TAG, "Tx charateristic not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(mTxCharacteristic, true);
        BluetoothGattDescriptor descriptor = mTxCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        write(descriptor);
    }

    /**
     * Sends only when mDeviceStatus is 3; any other status just logs, and no command or start
     * broadcast is sent.
     */
    private void startMeasuring() {
        if (mDeviceStatus == 3) {
            lastSystolic = 0;
            lastDiastolic = 0;
            lastPulse = 0;
            byte[] command = new byte[9];

            command[0] = 0x02;
            command[1] = 0x40;
            command[2] = (byte) 0xDD;

            // Length
            command[3] = 0x04;

            command[4] = (byte) 0xFF;
            command[5] = (byte) 0xFD;
            command[6] = 0x02;
            command[7] = 0x01;

            // XOR checksum over the preceding bytes
            byte checksum = 0x00;
            for (int i = 0; i < command.length - 1; i++) {
                checksum ^= command[i];
            }

            command[8] = checksum;
            sendMessage(command);
            Intent i = new Intent("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT");
            sendBroadcast(i);
        } else {
            Log.e(TAG, "Device not ready");
        }
    }

    @Override
    public void sendMessage(byte[] packet) {
        // Writes go to the send characteristic of the same service whose read characteristic
        // carries notifications; a missing service or characteristic logs and drops the packet.
        BluetoothGattService mRxService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_RS232));
        Log.d(TAG, "mBluetoothGatt: " + mBluetoothGatt);

        if (mRxService == null) {
            Log.e(TAG, "Rx service not found!");
            return;
        }

        BluetoothGattCharacteristic mRxCharacteristic = mRxService.getCharacteristic(UUID.fromString(UUID_BLOOD_PRESSURE_SEND));
        if (mRxCharacteristic == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }

        dividePacketsAndSendMessage(mRxCharacteristic, packet, 2);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        if (UUID.fromString(UUID_BLOOD_PRESSURE_READ).equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();

            // A two-byte packet starting 0x20 carries a single pulse value; masking with 0xFF
            // keeps it unsigned, so 0x96 becomes 150 rather than -106.
            if (data.length == 2 && data[0] == 0x20) {
                int heartbeat = ((int) data[1] & 0xFF);
                Intent i = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
                i.putExtra("pulse", heartbeat);
                sendBroadcast(i);
            } else if (data.length == 4 && data[0] == -1 && data[1] == -2 && data[2] == -1) {
                String errorMessage = getString(R.string.bt_error);
                if (data[3] == 0x01) {
                    errorMessage = getString(R.string.bt_error_vibration);
                } else if (data[3] == 0x02) {
                    errorMessage = getString(R.string.bt_error_repeat);
                } else if (data[3] == 0x03) {
                    errorMessage = getString(R.string.bt_error_abnormal);
                } else if (data[3] == 0x04) {
                    errorMessage = getString(R.string.bt_error_repeat);
                } else if (data[3] == 0x05) {
                    errorMessage = getString(R.string.bt_error_loose);
                } else if (data[3] == 0x06) {
                    errorMessage = getString(R.string.bt_error_low_battery);
                }

                Intent i = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR");
                i.putExtra("error", errorMessage);
                sendBroadcast(i);
            } else if (data.length > 10) {
                int sys = ((int) data[2] & 0xFF);
                int dia = ((int) data[4] & 0xFF);
                int pulse = ((int) data[8] & 0xFF);

                // A broadcast goes out only when at least one value differs from the last one
                // sent, so a packet repeating 120, 80, 70 is dropped.
                if (sys != lastSystolic || dia != lastDiastolic || pulse != lastPulse) {
                    lastSystolic = sys;
                    lastDiastolic = dia;
                    lastPulse = pulse;
                    Intent i = new Intent("es.zenravia.daga.tensiometer.ACTION_RESULTS");

                    i.putExtra("sys", sys);
                    i.putExtra("dia", dia);
                    i.putExtra("pulse", pulse);
                    i.putExtra("deviceId", dbDeviceData.getId());

                    sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Returns an empty array.
     */
    public static UUID[] getUUIDs() {
        return new UUID[]{};
    }

    @Override
    public int getDeviceType() {
        return 1;
    }
}
