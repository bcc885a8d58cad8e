package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.service.BluetoothLeService;

import java.util.UUID;

/**
 * Thermometer on the standard Bluetooth Health Thermometer service (0x1809): each reading arrives
 * as an indication of Temperature Measurement (0x2A1C).
 */
public class DGBleDeviceThermometer extends DGBleDevice {

    private static final String DEVICE_NAME = "Thermometer";

    protected static final UUID UUID_SERVICE_HEALTH_THERMOMETER = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    protected static final UUID UUID_TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");

    public DGBleDeviceThermometer(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        dbDeviceData.setName(bluetoothDevice.getName());
        dbDeviceData.setUuid(bluetoothDevice.getAddress());
        dbDeviceData.setType(getDeviceType());
        dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    public static boolean isThermometerDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    @Override
    public int getDeviceType() {
        return 5;
    }

    @Override
    public void sendDeviceStatus() {
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_THERMOMETER");
        intent.putExtra("status", mDeviceStatus);
        intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
        sendBroadcast(intent);

        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }

    @Override
    public void enableDeviceNotification() {
        if (!enableCharacteristic(UUID_SERVICE_HEALTH_THERMOMETER, UUID_TEMPERATURE_MEASUREMENT, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA"));
        }
    }

    /**
     * Flags byte (bit 0 Fahrenheit, bit 1 time stamp present, bit 2 temperature type present),
     * FLOAT temperature, optional 7-byte time stamp, optional type byte. An ear or tympanum type
     * is reported as the ear mode and anything else as body. A special FLOAT value (NaN, +/-INF)
     * is reported as an error.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        if (!UUID_TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) {
            return;
        }
        Integer flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        Float value = readTemperature(characteristic);
        if (flags == null || value == null) {
            listener.onThermometerMeasurementError(dbDeviceData, R.string.bt_error);
            return;
        }

        int offset = ((flags & 0x02) != 0) ? 12 : 5;
        Integer type = ((flags & 0x04) != 0) ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset) : null;
        int mode = (type != null && (type == 3 || type == 9)) ? AppConstants.THERMOMETER_MODE_EAR : AppConstants.THERMOMETER_MODE_BODY;
        String unit = ((flags & 0x01) != 0) ? "farenheit" : "celsius";

        // Through the float's decimal text, so 36.7 stays 36.7 instead of 36.70000076.
        listener.onThermometerMeasurementOk(dbDeviceData, mode, unit, Double.parseDouble(value.toString()));
    }

    /**
     * The FLOAT after the flags byte, or null for a special value (exponent 0, mantissa 0x7FFFFE
     * to 0x800002: +INF, NaN, NRes, reserved, -INF), which getFloatValue would read as a number.
     */
    static Float readTemperature(BluetoothGattCharacteristic characteristic) {
        Integer raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
        if (raw == null || (raw >>> 24 == 0 && (raw & 0xFFFFFF) >= 0x7FFFFE && (raw & 0xFFFFFF) <= 0x800002)) {
            return null;
        }
        return characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
    }
}
