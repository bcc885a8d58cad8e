// Stand-in for the "Chipsea-BLE" body-composition scale: it reads the user profile frame the app
// writes on fff2 and answers on fff1 with a weighing: a weight-only frame, then the full frame.
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ScalePeer extends BlePeer {

    public static final UUID SERVICE = uuid16(0xfff0), NOTIFY = uuid16(0xfff1), WRITE = uuid16(0xfff2);

    private Runnable pending;

    public ScalePeer(String address) {
        super("Chipsea-BLE", address);
    }

    /** The weighing to send once the app has written its profile frame. */
    public void stepOn(double kg, double fat, double water, double muscle, int bmr, double visceral, double bone) {
        pending = () -> weigh(kg, fat, water, muscle, bmr, visceral, bone);
    }

    /** Weighs now: kg, fat %, water %, muscle %, kcal, visceral, bone kg; a weight-only frame, then the full one. */
    public void weigh(double kg, double fat, double water, double muscle, int bmr, double visceral, double bone) {
        int[] reading = {tenths(kg), tenths(fat), tenths(water), tenths(muscle), bmr, tenths(visceral), tenths(bone)};
        notify(NOTIFY, frame(reading, false));
        notify(NOTIFY, frame(reading, true));
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        // The profile frame: CA 0A 10 01, sex/age/height/unit in bytes 8-11.
        if (WRITE.equals(characteristic) && value[0] == (byte) 0xCA && value[1] == 0x0A && pending != null) {
            pending.run();
            pending = null;
        }
    }

    /** CA 10 0E 01, measurement type (bit 0: full; unit bits 1-2: kg), big-endian values, XOR of bytes 1-17. */
    private static byte[] frame(int[] reading, boolean full) {
        byte[] f = new byte[20];
        f[0] = (byte) 0xCA;
        f[1] = 0x10;
        f[2] = 0x0E;
        f[3] = 0x01;
        f[4] = (byte) (full ? 0x01 : 0x00);
        for (int i = 0; i < 6; i++) {
            int v = full || i == 0 ? reading[i] : 0;
            f[5 + 2 * i] = (byte) (v >> 8);
            f[6 + 2 * i] = (byte) v;
        }
        f[17] = (byte) (full ? reading[6] : 0);
        for (int i = 1; i < 18; i++) {
            f[18] ^= f[i];
        }
        return f;
    }

    private static int tenths(double value) {
        return (int) Math.round(value * 10);
    }
}
