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
 * Continuous baby thermometer on standard Bluetooth services: the baby's temperature arrives as
 * Health Thermometer Temperature Measurement (0x1809 / 0x2A1C) indications and the room
 * temperature as Environmental Sensing Temperature (0x181A / 0x2A6E) notifications. Both are
 * handed on as raw values in hundredths of a degree Celsius (3712 = 37.12 °C).
 */
public class DGBleDeviceBabyTemp extends DGBleDevice {
    private static final String TAG = DGBleDeviceBabyTemp.class.getSimpleName();

    private static final String DEVICE_NAME = "BabyTemp";

    private static final UUID UUID_SERVICE_ENVIRONMENTAL_SENSING = UUID.fromString("0000181a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_TEMPERATURE = UUID.fromString("00002a6e-0000-1000-8000-00805f9b34fb");

    /**
     * Latest room temperature; readings of the baby are handed on only once this is known.
     */
    private Integer envRawTemperature = null;

    public DGBleDeviceBabyTemp(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        dbDeviceData.setName(bluetoothDevice.getName());
        dbDeviceData.setUuid(bluetoothDevice.getAddress());
        dbDeviceData.setType(getDeviceType());
        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    public static boolean isBabyTempDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    @Override
    public int getDeviceType() {
        return 4;
    }

    @Override
    public void sendDeviceStatus() {
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BABY_TEMP");
        intent.putExtra("status", mDeviceStatus);
        intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
        sendBroadcast(intent);

        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }

    @Override
    public void enableDeviceNotification() {
        if (!enableCharacteristic(DGBleDeviceThermometer.UUID_SERVICE_HEALTH_THERMOMETER, DGBleDeviceThermometer.UUID_TEMPERATURE_MEASUREMENT, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                || !enableCharacteristic(UUID_SERVICE_ENVIRONMENTAL_SENSING, UUID_TEMPERATURE, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA"));
        }
    }

    /**
     * 0x2A6E is a signed 16-bit value in hundredths of °C. 0x2A1C is a flags byte (bit 0
     * Fahrenheit) and a FLOAT temperature.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        if (UUID_TEMPERATURE.equals(characteristic.getUuid())) {
            envRawTemperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
        } else if (DGBleDeviceThermometer.UUID_TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) {
            Integer flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Float value = DGBleDeviceThermometer.readTemperature(characteristic);
            if (flags == null || value == null) {
                Log.e(TAG, "Invalid temperature measurement");
                return;
            }
            double celsius = ((flags & 0x01) != 0) ? (value - 32) * 5 / 9 : value;
            if (envRawTemperature != null) {
                listener.onBabyTempDataReady(dbDeviceData, (int) Math.round(celsius * 100), envRawTemperature);
            }
        }
    }
}
