package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;

/**
 * Second thermometer model. It speaks the same Health Thermometer protocol and differs only in
 * its advertised name; BluetoothLeService accepts it without a pending thermometer request.
 */
public class DGBleDeviceThermometerV2 extends DGBleDeviceThermometer {

    private static final String DEVICE_NAME = "ThermometerV2";

    public DGBleDeviceThermometerV2(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    public static boolean isThermometerDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }
}
