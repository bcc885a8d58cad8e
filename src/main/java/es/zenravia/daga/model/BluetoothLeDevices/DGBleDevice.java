/*
 * Base of the Bluetooth LE devices. Subclasses supply the device type, the status broadcast, the
 * notification setup and the parsing of notified values. This class owns the BluetoothGatt, its
 * callback and a FIFO of descriptor and characteristic writes. The queue and readiness fields are
 * changed only under the instance's monitor, since GATT callbacks and callers may run on different
 * threads. The listener is used without null checks, so setCustomObjectListener must come before
 * connectGatt.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * GATT plumbing shared by the tracked devices. The flow is: connectGatt, STATE_CONNECTED (status 2,
 * device handed to the listener), discoverServices, enableDeviceNotification (descriptor writes),
 * and once the last descriptor write is answered, status 3 ("ready"). GATT writes are queued and
 * sent one at a time, each after the previous one is answered.
 */
public abstract class DGBleDevice {
    private static final String TAG = DGBleDevice.class.getSimpleName();

    /**
     * The standard Client Characteristic Configuration descriptor; writing it switches
     * notifications or indications on at the device, while setCharacteristicNotification only
     * affects local delivery.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * For example, a 45-byte message becomes three writes of 20, 20 and 5 bytes.
     */
    private static final int PACKET_SIZE = 20;

    /**
     * Set by connectGatt and nulled by closeGatt; nextOperation starts nothing while it is null.
     */
    protected BluetoothGatt mBluetoothGatt;
    protected BluetoothDevice mBluetoothDevice;
    protected Context mContext;
    /**
     * 0 disconnected, 1 connecting, 2 connected, 3 ready, 4 searching.
     */
    protected int mDeviceStatus = 0;
    /**
     * Stored by connectGatt for subclasses; nothing in this class reads it.
     */
    protected boolean mFirstTime;
    /**
     * Subclass constructors replace it with what addDevice returns; it is the device passed to the
     * listener's data callbacks.
     */
    protected DGDevice dbDeviceData = new DGDevice();
    protected BleDevicesListener listener;

    /**
     * Pending writes, sent in the order they were queued.
     */
    private final LinkedList<GattOperation> operations = new LinkedList<>();
    /**
     * True from the moment a write starts until its GATT callback arrives; while true, enqueue
     * only appends.
     */
    private boolean operationInProgress = false;
    /**
     * Descriptor writes queued or in flight and not yet answered; it must reach 0 before status 3.
     */
    private int pendingDescriptorWrites = 0;
    /**
     * Stays false until a descriptor write is requested, so a device that queues none never
     * reaches status 3.
     */
    private boolean descriptorsRequested = false;
    /**
     * Guards the gap in enableDeviceNotification where the first descriptor write may already be
     * answered (pending 0) before the second is queued; without it that answer would mark the
     * device ready too early.
     */
    private boolean enablingNotifications = false;

    public interface BleDevicesListener {
        void onStepsDataReady(DGDevice device, List<DGStepsRecord> recordList, int totalSteps, double totalCalories, double totalDistance);

        void onSleepDataReady(DGDevice device, List<DGSleepRecord> recordList);

        void onNewBraceletSleepDataReady(DGDevice device, List<DGSleepRecord> recordList);

        void onPurifitBraceletSleepDataReady(DGDevice device, List<DGSleepRecord> recordList);

        void onBraceletHeartRateDataReady(DGDevice device, List<DGHeartRateRecord> recordList);

        void onDeviceConnected(String deviceId, DGBleDevice device);

        void onDeviceDisconnected(String deviceId);

        void onBabyTempDataReady(DGDevice device, int rawTemperature, int envRawTemperature);

        void onThermometerMeasurementOk(DGDevice device, int type, String unit, double value);

        void onThermometerMeasurementError(DGDevice device, int errorCode);

        void onScaleMeasurementOnlyWeight(DGDevice device, double weight, int unitType);

        void onScaleMeasurementAllValues(DGDevice device, double weight, int unitType, double fat, double water,
                                         double muscle, double basal_metabolism, double visceral_fat, double bone);
    }

    /**
     * Passed to connectGatt; every callback of that connection arrives here.
     */
    protected BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange " + mBluetoothDevice.getAddress() + ", status: " + status + ", newState: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mDeviceStatus = 2;
                // Registered before the status broadcast, so receivers can look the device up.
                listener.onDeviceConnected(mBluetoothDevice.getAddress(), DGBleDevice.this);
                sendDeviceStatus();
                // Discovery must follow the connection; onServicesDiscovered continues the setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Dropping queued writes and counters lets a later connection start from an empty
                // queue and judge readiness again.
                mDeviceStatus = 0;
                synchronized (DGBleDevice.this) {
                    operations.clear();
                    operationInProgress = false;
                    pendingDescriptorWrites = 0;
                    descriptorsRequested = false;
                }
                // Released first, so disconnectGatt only stops the subclasses' send queues.
                closeGatt();
                disconnectGatt();
                // BluetoothLeService is updated before the listener and the status broadcast.
                BluetoothLeService.getInstance().setDeviceDisconnected(DGBleDevice.this);
                listener.onDeviceDisconnected(mBluetoothDevice.getAddress());
                sendDeviceStatus();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Readiness is only judged once every descriptor write has been queued.
                synchronized (DGBleDevice.this) {
                    enablingNotifications = true;
                }
                enableDeviceNotification();
                synchronized (DGBleDevice.this) {
                    enablingNotifications = false;
                }
                // Covers descriptor writes that were already all answered while
                // enableDeviceNotification ran; otherwise onDescriptorWrite makes the transition.
                if (checkReady()) {
                    sendDeviceStatus();
                }
            } else {
                // The status stays at 2, so the device never becomes ready on this connection.
                Log.e(TAG, "onServicesDiscovered error: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked, so a failed write also counts as answered.
            descriptorWritten();
            // The next queued write is started only after the previous one is answered.
            nextOperation();
            if (checkReady()) {
                sendDeviceStatus();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Characteristic writes only advance the queue; they do not affect readiness.
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older callback: the new value is already stored in the characteristic.
            characteristicReadProcessData(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The newer callback passes the value separately. Copying it into the characteristic
            // lets subclasses read it with getValue or getIntValue, as with the older callback.
            characteristic.setValue(value);
            characteristicReadProcessData(characteristic);
        }
    };

    /**
     * Opens an LE connection with high priority; subclasses with their own link setup override it.
     */
    public void connectGatt(Context context, boolean firstTime) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
        mContext = context;
        mFirstTime = firstTime;
        // TRANSPORT_LE forces an LE link on dual-mode devices; autoConnect false makes a direct
        // connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * The rest of the clean-up runs when the STATE_DISCONNECTED callback arrives.
     */
    public void disconnectGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void closeGatt() {
        // Nulling the field makes later disconnectGatt and queue calls do nothing.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * No-op by default; subclasses act on the actions they support.
     */
    public void startReceiver(String action, Intent intent) {
    }

    /**
     * No-op by default; subclasses that send commands override it.
     */
    public void sendMessage(byte[] data) {
    }

    public abstract int getDeviceType();

    /**
     * Called on every connection change and once more on the transition to status 3.
     */
    public abstract void sendDeviceStatus();

    /**
     * Called from onServicesDiscovered; descriptor writes queued during this call all count before
     * readiness is judged.
     */
    public abstract void enableDeviceNotification();

    /**
     * Receives every notified or indicated value, from either onCharacteristicChanged callback.
     */
    protected abstract void characteristicReadProcessData(BluetoothGattCharacteristic characteristic);

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getDeviceStatus() {
        return mDeviceStatus;
    }

    public void setCustomObjectListener(BleDevicesListener listener) {
        this.listener = listener;
    }

    /**
     * mContext is only set by connectGatt, so this and sendBroadcast need a connection to have
     * been started.
     */
    protected String getString(int resId) {
        return mContext.getString(resId);
    }

    protected void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    /**
     * Queues the descriptor write; the device is ready once every queued descriptor write is
     * answered.
     */
    protected void write(BluetoothGattDescriptor descriptor) {
        synchronized (this) {
            // Counted before enqueue, because enqueue may start the write and its answer may
            // arrive right away.
            pendingDescriptorWrites++;
            descriptorsRequested = true;
        }
        enqueue(new GattOperation(descriptor, null, null, 0));
    }

    /**
     * Sends the data in writes of at most 20 bytes. writeType is a
     * BluetoothGattCharacteristic.WRITE_TYPE_* value.
     */
    protected void dividePacketsAndSendMessage(BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
        // Each step copies one slice, so later changes to data do not affect queued writes.
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            // Value and write type travel with each operation because the chunks share one
            // characteristic object, which is set just before each write.
            enqueue(new GattOperation(null, characteristic, Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)), writeType));
        }
    }

    /**
     * Turns notifications or indications (cccdValue) on for a characteristic. Returns false when
     * the service or characteristic is missing.
     */
    protected boolean enableCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] cccdValue) {
        // Finds the service only after discovery; before it, the lookup returns null and this
        // reports false.
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(characteristicUuid);
        BluetoothGattDescriptor descriptor = (characteristic == null) ? null : characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            Log.e(TAG, "Characteristic not found: " + characteristicUuid);
            return false;
        }
        // Enables local delivery first; the queued descriptor write then enables it on the device.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(cccdValue);
        write(descriptor);
        return true;
    }

    /**
     * Starts the write at once only when idle; otherwise the next GATT callback drains it.
     */
    private synchronized void enqueue(GattOperation operation) {
        operations.add(operation);
        if (!operationInProgress) {
            nextOperation();
        }
    }

    /**
     * Starts the next queued write. The busy flag is set before the call because a stack may
     * answer inside it.
     */
    private synchronized void nextOperation() {
        // Entering here means the previous write was answered, or none was running.
        operationInProgress = false;
        // Operations stay queued while there is no gatt, until a disconnect clears them.
        while (!operations.isEmpty() && mBluetoothGatt != null) {
            GattOperation operation = operations.poll();
            operationInProgress = true;
            boolean started;
            if (operation.descriptor != null) {
                started = mBluetoothGatt.writeDescriptor(operation.descriptor);
            } else {
                operation.characteristic.setValue(operation.value);
                operation.characteristic.setWriteType(operation.writeType);
                started = mBluetoothGatt.writeCharacteristic(operation.characteristic);
            }
            if (started) {
                return;
            }
            // A write that cannot start is dropped and the loop tries the next one. A dropped
            // descriptor still counts as answered, so the pending count can reach 0.
            Log.e(TAG, "GATT write could not be started");
            operationInProgress = false;
            if (operation.descriptor != null) {
                descriptorWritten();
            }
        }
    }

    /**
     * Never drops below zero, even after a disconnect has reset the count.
     */
    private synchronized void descriptorWritten() {
        if (pendingDescriptorWrites > 0) {
            pendingDescriptorWrites--;
        }
    }

    /**
     * Moves a connected device to status 3 once all its descriptor writes are answered. Returns
     * true only on that transition.
     */
    private synchronized boolean checkReady() {
        // Requires status 2, so this fires at most once per connection: status 3 fails the test
        // afterwards.
        if (!enablingNotifications && descriptorsRequested && pendingDescriptorWrites == 0 && mDeviceStatus == 2) {
            mDeviceStatus = 3;
            return true;
        }
        return false;
    }

    /**
     * Either a descriptor write (descriptor set) or a characteristic write carrying value and
     * writeType.
     */
    private static class GattOperation {
        final BluetoothGattDescriptor descriptor;
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;
        final int writeType;

        GattOperation(BluetoothGattDescriptor descriptor, BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            this.descriptor = descriptor;
            this.characteristic = characteristic;
            this.value = value;
            this.writeType = writeType;
        }
    }
}
