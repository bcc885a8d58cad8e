// Stand-in for a continuous baby thermometer: the baby's temperature as Health Thermometer (0x1809)
// Temperature Measurement (0x2A1C) indications, the room's as Environmental Sensing (0x181A)
// Temperature (0x2A6E) notifications, a signed 16-bit value in hundredths of °C.
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BabyTempPeer extends ThermometerPeer {

    public static final UUID ROOM = uuid16(0x2A6E);

    public BabyTempPeer(String address) {
        super("BabyTemp", address);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(super.services().get(0),
                service(uuid16(0x181A), ROOM, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    /** The room's temperature, then the baby's, both in hundredths of °C. */
    public void send(int babyHundredths, int roomHundredths) {
        notify(ROOM, new byte[]{(byte) roomHundredths, (byte) (roomHundredths >> 8)});
        measure(babyHundredths, -2, false);
    }
}
