// Stand-in for the "BLT_M70C" pulse oximeter: service ffe0 with the notifying characteristic ffe1.
// Once the app switches notifications on, it streams frames of 20-byte packets (a 0xAA header, a
// packet carrying PI, SpO2, pulse and respiration rate, a packet of pleth wave samples), each packet
// closed by the XOR of its other bytes.
package es.zenravia.daga.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class OximeterPeer extends BlePeer {

    public static final UUID SERVICE = uuid16(0xffe0);
    public static final UUID DATA = uuid16(0xffe1);

    private int pi;
    private int spo2;
    private int pulse;
    private int rpm;

    public OximeterPeer(String address) {
        super("BLT_M70C", address);
    }

    /** The reading the finger probe gives from now on: PI in tenths of a percent, SpO2 %, pulse bpm, breaths per minute. */
    public void reading(int pi, int spo2, int pulse, int rpm) {
        this.pi = pi;
        this.spo2 = spo2;
        this.pulse = pulse;
        this.rpm = rpm;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = service(SERVICE, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic data = service.getCharacteristic(DATA);
        // notifications off until the app writes the descriptor (the app reads it first)
        data.getDescriptor(CCC).setValue(new byte[]{0, 0});
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).setGattCallback(new AfterClose(shadowOf(gatt).getGattCallback()));
        return Collections.singletonList(service);
    }

    /**
     * The shadow reports a disconnection at once, inside disconnect(), and again on every later
     * disconnect() made from that report; the platform reports it once, later, and not at all
     * after close(). This hands the report on that way.
     */
    private final class AfterClose extends BluetoothGattCallback {
        private final BluetoothGattCallback relay;
        private final Handler handler = new Handler(Looper.getMainLooper());

        AfterClose(BluetoothGattCallback relay) {
            this.relay = relay;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                relay.onConnectionStateChange(g, status, newState);
            } else if (!shadowOf(g).isClosed()) {
                handler.post(() -> {
                    if (!shadowOf(g).isClosed()) {
                        relay.onConnectionStateChange(g, status, newState);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            relay.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            relay.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            relay.onDescriptorWrite(g, d, status);
        }
    }

    @Override
    protected void onNotificationsEnabled(UUID characteristic) {
        sendFrame();
    }

    /** One frame of the current reading. */
    public void sendFrame() {
        for (byte[] packet : frame(pi, spo2, pulse, rpm, 10, 40, 80, 60, 30, 20)) {
            notify(DATA, packet);
        }
    }

    /** The packets of one frame; the wave packet carries the samples from its 8th byte on. */
    public static byte[][] frame(int pi, int spo2, int pulse, int rpm, int... wave) {
        byte[][] packets = new byte[3][20];
        packets[0][0] = (byte) 0xAA;
        packets[1][15] = (byte) pi;
        packets[1][16] = (byte) spo2;
        packets[1][17] = (byte) pulse;
        packets[1][18] = (byte) rpm;
        for (int i = 0; i < wave.length && i < 12; i++) {
            packets[2][7 + i] = (byte) wave[i];
        }
        for (byte[] packet : packets) {
            for (int i = 0; i < 19; i++) {
                packet[19] ^= packet[i];
            }
        }
        return packets;
    }
}
