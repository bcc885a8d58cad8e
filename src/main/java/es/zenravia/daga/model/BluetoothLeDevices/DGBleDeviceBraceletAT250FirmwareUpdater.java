package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import es.zenravia.daga.dfu.DfuService;
import es.zenravia.daga.service.BluetoothLeService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * An AT250 restarted in its DFU bootloader, which advertises under the Nordic bootloader's
 * default name. Instead of a GATT session it hands the device to DfuService with the firmware
 * package given to the bracelet's "at250UpdateFirmware" request; DfuService reports progress and
 * the end of the update to BluetoothLeService.
 */
public class DGBleDeviceBraceletAT250FirmwareUpdater extends DGBleDevice {
    private static final String TAG = DGBleDeviceBraceletAT250FirmwareUpdater.class.getSimpleName();

    private static final String DEVICE_NAME = "DfuTarg";

    private static Uri firmwarePackage;

    public DGBleDeviceBraceletAT250FirmwareUpdater(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public static boolean isNewBraceletDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    /**
     * The DFU package (zip) the next update uses; it is consumed by that update.
     */
    public static void setFirmwarePackage(Uri firmwarePackageUri) {
        firmwarePackage = firmwarePackageUri;
    }

    @Override
    public void connectGatt(Context context, boolean firstTime) {
        mContext = context;
        mFirstTime = firstTime;
        if (firmwarePackage == null) {
            Log.e(TAG, "No firmware package to send");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
        new DfuServiceInitiator(mBluetoothDevice.getAddress())
                .setDeviceName(mBluetoothDevice.getName())
                .setKeepBond(false)
                .setZip(firmwarePackage)
                .start(context, DfuService.class);
        firmwarePackage = null;

        mDeviceStatus = 2;
        sendDeviceStatus();
    }

    @Override
    public int getDeviceType() {
        return 10;
    }

    @Override
    public void sendDeviceStatus() {
        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }

    @Override
    public void enableDeviceNotification() {
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
    }
}
