// Stand-in for the "iChoicePR1" pill dispenser: service ba11f08c-5f14-0b0d-10c0-00434d4d4544 with
// the command characteristic cd20 and the notifying characteristics cd01-cd04, the service UUID
// listed in its advertisement. Commands come as AA 55 <len> <code> <payload> <ck>; it answers on
// cd01 with 55 AA <len> <code> <payload> <ck>, where len counts code, payload and checksum and ck is
// the low byte of the sum of the bytes after the two-byte header: its clock for GET_TIME (D2), the
// dose records it keeps for GET_PERFORMANCE (D5) followed by SYNC_OK, SYNC_OK (F0) for the other
// commands and SYNC_ERR (FE) for a frame with a wrong checksum. A write that is no frame gets no answer.
package es.zenravia.daga.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class PillDispenserPeer extends BlePeer {

    public static final UUID SERVICE = UUID.fromString("ba11f08c-5f14-0b0d-10c0-00434d4d4544");
    public static final UUID COMMAND = uuid16(0xcd20);
    public static final UUID[] NOTIFY = {uuid16(0xcd01), uuid16(0xcd02), uuid16(0xcd03), uuid16(0xcd04)};
    public static final int TAKEN = 3;
    public static final int MISSED = 0;

    /** Dose records kept by the device: planned time and status, taken time. */
    private final List<Object[]> doses = new ArrayList<>();

    public PillDispenserPeer(String address) {
        super("iChoicePR1", address);
    }

    /** A dose the device recorded: planned at `planned`, with TAKEN (at `taken`) or MISSED. */
    public void dose(DateTime planned, int status, DateTime taken) {
        doses.add(new Object[]{planned, status, taken});
    }

    @Override
    protected List<BluetoothGattService> services() {
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService service = service(SERVICE, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                NOTIFY[0], notify, NOTIFY[1], notify, NOTIFY[2], notify, NOTIFY[3], notify);
        for (UUID uuid : NOTIFY) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            c.getDescriptor(CCC).setValue(new byte[]{0, 0});
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        return Collections.singletonList(service);
    }

    /** Advertises its name and its service UUID to running scans. */
    @Override
    public void advertise() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 17, 0x07}, 0, 5);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        out.write(name.length() + 1);
        out.write(0x09);
        out.write(name.getBytes(), 0, name.length());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (value.length < 5 || value[0] != (byte) 0xAA || value[1] != 0x55) {
            return;
        }
        int length = value[2] & 0xFF;
        if (length + 2 >= value.length || checksum(value, 2, length + 2) != value[length + 2]) {
            notify(NOTIFY[0], frame(0xFE));
        } else if ((value[3] & 0xFF) == 0xD2) {
            DateTime now = new DateTime();
            notify(NOTIFY[0], frame(0xB2, now.getYear() - 2000, now.getMonthOfYear(), now.getDayOfMonth(),
                    now.getHourOfDay(), now.getMinuteOfHour(), now.getSecondOfMinute()));
        } else {
            if ((value[3] & 0xFF) == 0xD5) {
                for (byte[] packet : doseRecords()) {
                    notify(NOTIFY[0], packet);
                }
            }
            notify(NOTIFY[0], frame(0xF0));
        }
    }

    /** 55 AA <len> <code> <payload> <ck>. */
    private static byte[] frame(int code, int... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) (payload.length + 2);
        f[3] = (byte) code;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
        }
        f[f.length - 1] = checksum(f, 2, f.length - 1);
        return f;
    }

    /**
     * The answer to GET_PERFORMANCE in 20-byte packets: 60-byte blocks 55 AA 39 D5 <block> of nine
     * 6-byte records (4 bits index, 6 bits year-2000, 4 bits month, 5 bits day, 5 bits taken hour,
     * 6 bits taken minute, 2 bits status, planned hour, planned minute; unused records are FF) and
     * the checksum.
     */
    public List<byte[]> doseRecords() {
        List<byte[]> packets = new ArrayList<>();
        for (int block = 0; block == 0 || block * 9 < doses.size(); block++) {
            byte[] b = new byte[60];
            Arrays.fill(b, 5, 59, (byte) 0xFF);
            b[0] = 0x55;
            b[1] = (byte) 0xAA;
            b[2] = 57;
            b[3] = (byte) 0xD5;
            b[4] = (byte) block;
            for (int i = 0; i < 9 && block * 9 + i < doses.size(); i++) {
                Object[] d = doses.get(block * 9 + i);
                DateTime planned = (DateTime) d[0];
                DateTime taken = d[2] == null ? planned : (DateTime) d[2];
                long bits = (long) i << 44 | (long) (planned.getYear() - 2000) << 38 | (long) planned.getMonthOfYear() << 34
                        | (long) planned.getDayOfMonth() << 29 | (long) taken.getHourOfDay() << 24 | (long) taken.getMinuteOfHour() << 18
                        | (long) (Integer) d[1] << 16 | (long) planned.getHourOfDay() << 8 | planned.getMinuteOfHour();
                for (int k = 0; k < 6; k++) {
                    b[5 + i * 6 + k] = (byte) (bits >> (40 - 8 * k));
                }
            }
            b[59] = checksum(b, 2, 59);
            for (int p = 0; p < 60; p += 20) {
                packets.add(Arrays.copyOfRange(b, p, p + 20));
            }
        }
        return packets;
    }

    private static byte checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }
}
