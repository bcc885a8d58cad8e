/*
 * Holds one queued Bluetooth GATT operation: a byte payload, an int type taken from the four
 * constants, and at most one target. Each targeted constructor fills only its own target field, so
 * a command built with a descriptor has a null characteristic and the reverse, while the byte-only
 * constructor leaves both targets null.
 */
package es.zenravia.daga.utils.models;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class Command {
    public static final int READ_C = 0x0;
    public static final int READ_D = 0x1;
    public static final int WRITE_C = 0x2;
    public static final int WRITE_D = 0x3;

    /**
     * Not checked against the constants; any int passes through the constructors and setType.
     */
    private int type;
    private byte[] data;
    private BluetoothGattDescriptor descr;
    private BluetoothGattCharacteristic charac;

    public Command(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public Command(BluetoothGattDescriptor desc, byte[] data, int type) {
        this.descr = desc;
        this.type = type;
        this.data = data;
    }

    public Command(BluetoothGattCharacteristic charac, byte[] data, int type) {
        this.charac = charac;
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public BluetoothGattDescriptor getDescr() {
        return descr;
    }

    public void setDescr(BluetoothGattDescriptor descr) {
        this.descr = descr;
    }

    public BluetoothGattCharacteristic getCharac() {
        return charac;
    }

    public void setCharac(BluetoothGattCharacteristic charac) {
        this.charac = charac;
    }
}
