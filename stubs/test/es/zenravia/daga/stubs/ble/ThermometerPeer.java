// Stand-in for a thermometer on the Bluetooth Health Thermometer service (0x1809): each reading is
// an indication of Temperature Measurement (0x2A1C), a flags byte and an IEEE-11073 32-bit FLOAT.
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ThermometerPeer extends BlePeer {

    public static final UUID MEASUREMENT = uuid16(0x2A1C);
    /** The characteristics the app switched indications or notifications on for. */
    public final Set<UUID> enabled = new HashSet<>();

    public ThermometerPeer(String name, String address) {
        super(name, address);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(uuid16(0x1809), MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE));
    }

    @Override
    protected void onNotificationsEnabled(UUID characteristic) {
        enabled.add(characteristic);
    }

    /**
     * A reading of mantissa x 10^exponent, in Celsius or, when fahrenheit is set, in Fahrenheit.
     * A failed reading is exponent 0 with mantissa 0x7FFFFF (NaN), 0x7FFFFE (+INF) or 0x800002 (-INF).
     */
    public void measure(int mantissa, int exponent, boolean fahrenheit) {
        notify(MEASUREMENT, new byte[]{(byte) (fahrenheit ? 1 : 0), (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) exponent});
    }
}
