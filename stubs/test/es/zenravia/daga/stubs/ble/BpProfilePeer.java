// Stand-in for the blood-pressure monitors on the Blood Pressure service (0x1810): the "BP Monitor"
// (which also has its own characteristic ff03) and the "Tensiometer". A reading is a 19-byte Blood
// Pressure Measurement (0x2A35) indication: flags, systolic, diastolic and mean pressure, time stamp
// (year, month, day, hour, minute, second), pulse, user id and measurement status; 16-bit values
// little-endian. The readings kept in memory go out once the app switches these indications on; a
// measurement pumps the cuff (Intermediate Cuff Pressure 0x2A36 notifications) and sends its reading.
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BpProfilePeer extends BlePeer {

    public static final UUID MEASUREMENT = uuid16(0x2A35);
    public static final UUID CUFF = uuid16(0x2A36);
    private final List<byte[]> memory = new ArrayList<>();

    public BpProfilePeer(String name, String address) {
        super(name, address);
    }

    /** A reading kept in the memory of the monitor's user slot. */
    public void store(int user, LocalDateTime time, int sys, int dia, int pulse) {
        memory.add(reading(user, time, sys, dia, pulse));
    }

    /** A measurement taken now, started on the monitor. */
    public void measure(int sys, int dia, int pulse) {
        for (int pressure = 40; pressure < 200; pressure += 60) {
            notify(CUFF, new byte[]{0, (byte) pressure, 0});
        }
        notify(MEASUREMENT, reading(1, LocalDateTime.now(), sys, dia, pulse));
    }

    private static byte[] reading(int user, LocalDateTime time, int sys, int dia, int pulse) {
        int map = (sys + 2 * dia) / 3;
        int year = time.getYear();
        return new byte[]{0x1E, (byte) sys, (byte) (sys >> 8), (byte) dia, (byte) (dia >> 8), (byte) map, (byte) (map >> 8),
                (byte) year, (byte) (year >> 8), (byte) time.getMonthValue(), (byte) time.getDayOfMonth(), (byte) time.getHour(),
                (byte) time.getMinute(), (byte) time.getSecond(), (byte) pulse, (byte) (pulse >> 8), (byte) user, 0, 0};
    }

    @Override
    protected List<BluetoothGattService> services() {
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return Collections.singletonList("BP Monitor".equals(name)
                ? service(uuid16(0x1810), MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, CUFF, notify,
                        uuid16(0xFF03), notify | BluetoothGattCharacteristic.PROPERTY_WRITE)
                : service(uuid16(0x1810), MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, CUFF, notify));
    }

    @Override
    protected void onNotificationsEnabled(UUID characteristic) {
        if (MEASUREMENT.equals(characteristic)) {
            for (byte[] record : memory) {
                notify(MEASUREMENT, record);
            }
        }
    }
}
