// Stand-in for the AT500 activity bracelet ("B521A" / "AT-500HR"): text commands ending \r\n written on
// 0001 of service 190a, answers and NT+ messages notified on 0002 in 20-byte pieces. Its stored data
// (AT+DATA) goes out as one package per data type: a header line, then 6-byte records of a 2-bit flag,
// 30-bit seconds since 2010-01-01 00:00 of its clock and a 16-bit value.
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class At500Peer extends BlePeer {

    public static final UUID WRITE = uuid16(0x0001), NOTIFY = uuid16(0x0002);
    public static final int STEPS = 0, SLEEP = 3, HEART_RATE = 7;
    private static final long EPOCH = LocalDateTime.of(2010, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC);

    /** Every command line the app wrote, without \r\n. */
    public final List<String> commands = new ArrayList<>();
    /** The next reading of AT+HEART=1. */
    public int heartRate = 72;
    // Notifications reach the app on a thread of their own, as a phone's Bluetooth stack delivers them
    private final ExecutorService binder = Executors.newSingleThreadExecutor();
    private final StringBuilder line = new StringBuilder();
    // data type -> records {flag, seconds, value}
    private final TreeMap<Integer, List<long[]>> stored = new TreeMap<>();

    public At500Peer(String name, String address) {
        super(name, address);
    }

    /** A record of its memory: type STEPS (value steps), SLEEP (flag 1/2, value the sleep kind) or HEART_RATE. */
    public void store(int type, int flag, LocalDateTime time, int value) {
        stored.computeIfAbsent(type, t -> new ArrayList<>()).add(new long[]{flag, time.toEpochSecond(ZoneOffset.UTC) - EPOCH, value});
    }

    /** An unsolicited message, e.g. NT+BEEP or NT+HEART:120. */
    public void push(String message) {
        say(message);
    }

    public String last() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(uuid16(0x190a), WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        line.append(new String(value, StandardCharsets.UTF_8));
        for (int end; (end = line.indexOf("\r\n")) >= 0; line.delete(0, end + 2)) {
            String command = line.substring(0, end);
            commands.add(command);
            answer(command);
        }
    }

    private void answer(String command) {
        String name = command.split("=")[0];
        if (command.equals("AT")) {
            say("OK");
        } else if (name.equals("AT+PACE")) {
            int steps = 0;
            for (long[] r : stored.getOrDefault(STEPS, Collections.emptyList())) {
                steps += r[2];
            }
            say("AT+PACE:" + steps);
        } else if (name.equals("AT+DATA")) {
            sendPackage(Integer.parseInt(command.substring(8)));
        } else if (command.equals("AT+HEART=1")) {
            say("AT+HEART:OK");
            say("AT+HEART:" + heartRate);
        } else if (command.equals("AT+RUN=0")) {
            say("AT+RUN:0");
        } else {
            say(name + ":OK");
        }
    }

    /** Package n (1 to the number of stored types; 0 asks for the first) of the stored data. */
    private void sendPackage(int n) {
        List<Integer> types = new ArrayList<>(stored.keySet());
        if (types.isEmpty()) {
            say("AT+DATA:0,0,0,0,0,0,0");
            return;
        }
        int number = Math.max(n, 1);
        List<long[]> records = stored.get(types.get(number - 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long[] r : records) {
            long word = (r[0] << 30) | r[1];
            out.write(new byte[]{(byte) (word >> 24), (byte) (word >> 16), (byte) (word >> 8), (byte) word,
                    (byte) (r[2] >> 8), (byte) r[2]}, 0, 6);
        }
        byte[] payload = out.toByteArray();
        say("AT+DATA:" + types.get(number - 1) + "," + payload.length + "," + payload.length + "," + number + "," + types.size() + ",0,0");
        send(payload);
    }

    private void say(String text) {
        send((text + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private void send(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            binder.execute(() -> notify(NOTIFY, piece));
        }
    }
}
