// Stand-in for the AT250 activity bracelet ("AT250") on the Nordic UART service: a command frame
// starts with its code and the answer starts with the same code. Days of half-hour slots (steps,
// sleep minutes and kind) are read with 04 daysAgo; on 0E it restarts in its DFU bootloader (it goes away).
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class At250Peer extends BlePeer {

    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    // days ago -> slots {slot, steps, sleep minutes, sleep kind (0 deep, 1 light)}
    private final TreeMap<Integer, List<int[]>> days = new TreeMap<>();
    // Notifications reach the app on a thread of their own, as a phone's Bluetooth stack delivers them
    private final ExecutorService binder = Executors.newSingleThreadExecutor();

    public At250Peer(String address) {
        super("AT250", address);
    }

    public void slot(int daysAgo, int slot, int steps, int sleepMinutes, int sleepKind) {
        days.computeIfAbsent(daysAgo, d -> new ArrayList<>()).add(new int[]{slot, steps, sleepMinutes, sleepKind});
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(SERVICE, RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        switch (v[0]) {
            case 0x04:
                for (int[] s : days.getOrDefault((int) v[1], Collections.emptyList())) {
                    send(new byte[]{4, v[1], (byte) s[0], (byte) (s[1] >> 8), (byte) s[1], (byte) s[2], (byte) s[3]});
                }
                send(new byte[]{4, v[1], (byte) 0xFF});
                break;
            case 0x07:
                send(new byte[]{7, (byte) (days.isEmpty() ? 0 : days.lastKey() + 1)});
                break;
            case 0x0E:
                send(new byte[]{0x0E});
                binder.execute(this::disconnect);
                break;
            default:
                send(new byte[]{v[0]});
                break;
        }
    }

    private void send(byte[] frame) {
        binder.execute(() -> notify(TX, frame));
    }
}
