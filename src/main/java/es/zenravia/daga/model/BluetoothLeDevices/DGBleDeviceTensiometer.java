package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.BluetoothLeService;

import java.util.UUID;

/**
 * Blood-pressure monitor on the standard Bluetooth Blood Pressure service (0x1810): results come
 * as indications of Blood Pressure Measurement (0x2A35) and the cuff pressure during the
 * measurement as notifications of Intermediate Cuff Pressure (0x2A36, optional). The profile has
 * no start command; the measurement is started on the device.
 */
public class DGBleDeviceTensiometer extends DGBleDevice {
    private final static String TAG = DGBleDeviceTensiometer.class.getSimpleName();

    private final static String DEVICE_NAME = "Tensiometer";

    private static final UUID UUID_SERVICE_BLOOD_PRESSURE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BLOOD_PRESSURE_MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_INTERMEDIATE_CUFF_PRESSURE = UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");

    private static final double MMHG_PER_KPA = 7.50062;

    public DGBleDeviceTensiometer(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        dbDeviceData.setName(bluetoothDevice.getName());
        dbDeviceData.setUuid(bluetoothDevice.getAddress());
        dbDeviceData.setType(getDeviceType());
        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    public static boolean isTensiometerDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    @Override
    public int getDeviceType() {
        return 1;
    }

    /**
     * Only the screen is told that a measurement starts, because the cuff is started on the
     * device itself.
     */
    @Override
    public void startReceiver(String action, Intent intent) {
        if (mBluetoothGatt != null && mDeviceStatus == 3) {
            sendBroadcast(new Intent("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT"));
        }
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
        if (!enableCharacteristic(UUID_SERVICE_BLOOD_PRESSURE, UUID_BLOOD_PRESSURE_MEASUREMENT, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA"));
            return;
        }
        enableCharacteristic(UUID_SERVICE_BLOOD_PRESSURE, UUID_INTERMEDIATE_CUFF_PRESSURE, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Both characteristics start with a flags byte (bit 0: kPa instead of mmHg) followed by SFLOAT
     * values. The measurement carries systolic, diastolic and mean pressure, then a 7-byte time
     * stamp if flag bit 1 is set, then the pulse rate if flag bit 2 is set.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        Integer flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (flags == null) {
            return;
        }
        double unitFactor = ((flags & 0x01) != 0) ? MMHG_PER_KPA : 1;

        if (UUID_INTERMEDIATE_CUFF_PRESSURE.equals(characteristic.getUuid())) {
            Float cuffPressure = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
            if (cuffPressure != null && !cuffPressure.isNaN()) {
                Intent i = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
                i.putExtra("pulse", (int) Math.round(cuffPressure * unitFactor));
                sendBroadcast(i);
            }
        } else if (UUID_BLOOD_PRESSURE_MEASUREMENT.equals(characteristic.getUuid())) {
            Float sys = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
            Float dia = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
            int offset = 7;
            if ((flags & 0x02) != 0) {
                offset += 7;
            }
            Float pulse = ((flags & 0x04) != 0) ? characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset) : null;
            if (sys == null || dia == null || sys.isNaN() || dia.isNaN()) {
                Log.e(TAG, "Invalid blood pressure measurement");
                return;
            }

            Intent i = new Intent("es.zenravia.daga.tensiometer.ACTION_RESULTS");
            i.putExtra("sys", (int) Math.round(sys * unitFactor));
            i.putExtra("dia", (int) Math.round(dia * unitFactor));
            i.putExtra("pulse", (pulse == null || pulse.isNaN()) ? 0 : Math.round(pulse));
            i.putExtra("deviceId", dbDeviceData.getId());
            sendBroadcast(i);
        }
    }
}
