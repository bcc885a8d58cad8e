// Stand-in for the "eBlood-Pressure" blood-pressure monitor: service fff0, commands written to fff3,
// frames notified on fff4. On the start command it pumps the cuff (frames 20 <pressure>) and ends
// with the result frame (systolic in byte 2, diastolic in byte 4, pulse in byte 8) or with the
// error frame FF FE FF <code>.
package es.zenravia.daga.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BloodPressurePeer extends BlePeer {

    public static final UUID WRITE = uuid16(0xFFF3);
    public static final UUID NOTIFY = uuid16(0xFFF4);
    private static final byte[] START = {0x02, 0x40, (byte) 0xDD, 0x04, (byte) 0xFF, (byte) 0xFD, 0x02, 0x01, (byte) 0x9A};

    private int sys, dia, pulse, error;

    public BloodPressurePeer(String address) {
        super("eBlood-Pressure", address);
    }

    /** What the next measurement gives. */
    public void willMeasure(int sys, int dia, int pulse) {
        this.sys = sys;
        this.dia = dia;
        this.pulse = pulse;
        error = 0;
    }

    /** The next measurement fails with this error code. */
    public void willFail(int code) {
        error = code;
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(uuid16(0xFFF0), WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic) || !Arrays.equals(START, value)) {
            return;
        }
        for (int pressure = 40; pressure < 200; pressure += 60) {
            notify(NOTIFY, new byte[]{0x20, (byte) pressure});
        }
        if (error != 0) {
            error(error);
        } else {
            notify(NOTIFY, new byte[]{0, 0, (byte) sys, 0, (byte) dia, 0, 0, 0, (byte) pulse, 0, 0, 0});
        }
    }

    /** Reports an error of the measurement. */
    public void error(int code) {
        notify(NOTIFY, new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) code});
    }
}
