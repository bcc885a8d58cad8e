// Stand-in for the AT150 activity bracelet ("Quintic BLE"): frames of 20 bytes starting 5A on service
// fee9. It answers the synchronize frame with its id, the steps (03) and sleep (07) queries of a day
// with the day's half-hour slots in 5A 05 packets, and the call reminder (15).
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class At150Peer extends BlePeer {

    public static final UUID WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    public static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    private static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8};

    // Per day: 48 half-hour slots of steps, and of sleep (minutes, deepness)
    private final Map<LocalDate, int[]> steps = new HashMap<>();
    private final Map<LocalDate, int[][]> sleep = new HashMap<>();
    public int callReminders;
    // While set, steps queries wait here unanswered until release(), as in a long transfer
    public volatile boolean holdSteps;
    public final List<byte[]> heldSteps = new CopyOnWriteArrayList<>();
    // Notifications reach the app on a thread of their own, as a phone's Bluetooth stack delivers them
    private final ExecutorService binder = Executors.newSingleThreadExecutor();

    public At150Peer(String address) {
        super("Quintic BLE", address);
    }

    /** Steps walked in the half hour starting at hour:minute (minute 0 or 30) of the day. */
    public void walk(LocalDate day, int hour, int minute, int count) {
        steps.computeIfAbsent(day, d -> new int[48])[hour * 2 + minute / 30] = count;
    }

    /** Sleep in the half hour starting at hour:minute of the day: minutes asleep and the bracelet's deepness. */
    public void sleep(LocalDate day, int hour, int minute, int minutes, int deepness) {
        sleep.computeIfAbsent(day, d -> new int[48][2])[hour * 2 + minute / 30] = new int[]{minutes, deepness};
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(uuid16(0xfee9), WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (!WRITE.equals(characteristic) || v[0] != 0x5A) {
            return;
        }
        if (v[1] == 0x03 && holdSteps) {
            heldSteps.add(v);
            return;
        }
        switch (v[1]) {
            case 0x01:
                frame(0x5B, 0x01, 0x00, ID);
                break;
            case 0x03:
            case 0x07:
                LocalDate day = LocalDate.of(2000 + v[3], v[4], v[5]);
                byte[] data = v[1] == 0x03 ? stepsOf(day) : sleepOf(day);
                if (data == null) {
                    frame(0x5B, v[1], 0x00, new byte[]{0, 0});
                } else {
                    send(v[1], day, data);
                }
                break;
            case 0x15:
                callReminders++;
                frame(0x5B, 0x15, 0x01, new byte[]{0});
                break;
        }
    }

    public void release() {
        holdSteps = false;
        for (byte[] query : heldSteps) {
            onWrite(WRITE, query);
        }
        heldSteps.clear();
    }

    private byte[] stepsOf(LocalDate day) {
        int[] slots = steps.get(day);
        if (slots == null) {
            return null;
        }
        byte[] data = new byte[96];
        for (int i = 0; i < 48; i++) {
            data[2 * i] = (byte) (slots[i] >> 8);
            data[2 * i + 1] = (byte) slots[i];
        }
        return data;
    }

    private byte[] sleepOf(LocalDate day) {
        int[][] slots = sleep.get(day);
        if (slots == null) {
            return null;
        }
        byte[] data = new byte[192];
        for (int i = 0; i < 48; i++) {
            data[4 * i + 2] = (byte) slots[i][0];
            data[4 * i + 3] = (byte) slots[i][1];
        }
        return data;
    }

    /** 5A 05 01 length(2) 0000 0000 type YY MM DD, then 17-byte packets 5A 05 02.., the last one indexed FF. */
    private void send(int type, LocalDate day, byte[] data) {
        send(new byte[]{0x5A, 0x05, 0x01, (byte) (data.length >> 8), (byte) data.length, 0, 0, 0, 0, (byte) type,
                (byte) (day.getYear() - 2000), (byte) day.getMonthValue(), (byte) day.getDayOfMonth()});
        for (int i = 0, index = 2; i < data.length; i += 17, index++) {
            int end = Math.min(data.length, i + 17);
            frame(0x5A, 0x05, end == data.length ? 0xFF : index, Arrays.copyOfRange(data, i, end));
        }
    }

    private void frame(int start, int type, int index, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(start);
        out.write(type);
        out.write(index);
        out.write(body, 0, body.length);
        send(out.toByteArray());
    }

    private void send(byte[] frame) {
        binder.execute(() -> notify(NOTIFY, frame));
    }
}
