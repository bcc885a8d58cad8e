// Stand-in for a Bluetooth LE health device, played under Robolectric's Bluetooth shadows: it
// advertises a name, offers GATT services, keeps what the app writes and answers with notifications.
package es.zenravia.daga.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays a BLE device under Robolectric's Bluetooth shadows: the constructor names the shadow
 * device and intercepts connectGatt, connected() puts a Relay in front of the app's callback and
 * offers services(), and subclasses answer writes in onWrite and send values through notify().
 */
public abstract class BlePeer {

    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public final BluetoothDevice device;
    /** Every characteristic write of the app, in order. */
    public final List<byte[]> written = new ArrayList<>();
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected BlePeer(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
    }

    /** The device's GATT services, built once per connection. */
    protected abstract List<BluetoothGattService> services();

    /** A characteristic write of the app; a device answers here with notify(). */
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    /** The app switched notifications or indications on for a characteristic. */
    protected void onNotificationsEnabled(UUID characteristic) {
    }

    /** Shows the device to running scans of both scan APIs, and to scans started later. */
    public void advertise() {
        byte[] record = scanRecord(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every result carries a fixed RSSI of -50, whereas a real scan reports the measured
        // signal strength.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        if (adapter.getBluetoothLeScanner() != null) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, record);
        }
    }

    /** Sends a notification (or indication) of the characteristic with this value. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(characteristic);
        c.setValue(value);
        // The value reaches the app at once on the caller's thread, whether or not the app
        // switched notifications on through the CCC descriptor.
        app.onCharacteristicChanged(gatt, c);
    }

    /** The device goes away. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    protected BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalStateException("no characteristic " + characteristic + " discovered");
    }

    /** A service with characteristics of the given UUIDs and properties; notifying ones get a CCC descriptor. */
    protected static BluetoothGattService service(UUID uuid, Object... uuidAndProperties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < uuidAndProperties.length; i += 2) {
            int properties = (Integer) uuidAndProperties[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) uuidAndProperties[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
                ccc.setValue(new byte[]{0, 0});
                c.addDescriptor(ccc);
            }
            service.addCharacteristic(c);
        }
        return service;
    }

    public static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        for (BluetoothGattService service : services()) {
            // The framework fills a discovered service's device; the shadow leaves it to us.
            ReflectionHelpers.setField(service, "mDevice", device);
            shadow.addDiscoverableService(service);
        }
        // connectGatt has not returned yet: the link comes up once the app holds its gatt.
        handler.post(() -> shadow.notifyConnection(address));
    }

    private static byte[] scanRecord(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] bytes = name.getBytes();
        out.write(bytes.length + 1);
        out.write(0x09);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private static final class ScanSettingsCallbackType {
        static final int ALL_MATCHES = 1;
    }

    /** Hands every callback on to the app, and lets the device see writes. */
    private final class Relay extends BluetoothGattCallback {
        /**
         * Callbacks not overridden here, such as onReliableWriteCompleted or onPhyUpdate, end in
         * BluetoothGattCallback's empty methods and never reach the app.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            written.add(value);
            app.onCharacteristicWrite(g, c, status);
            final UUID uuid = c.getUuid();
            handler.post(() -> onWrite(uuid, value));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            final UUID uuid = d.getCharacteristic().getUuid();
            byte[] v = d.getValue();
            if (CCC.equals(d.getUuid()) && v != null && v.length > 0 && v[0] != 0) {
                handler.post(() -> onNotificationsEnabled(uuid));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
