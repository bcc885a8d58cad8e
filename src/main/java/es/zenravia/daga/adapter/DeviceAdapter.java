/*
 * Lists Bluetooth devices using ArrayAdapter's default row binding, which places each device's
 * toString() in the TextView of the given layout resource; the getView override adds nothing to
 * the inherited behaviour.
 */
package es.zenravia.daga.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

    public DeviceAdapter(Context context, int resource, List<BluetoothDevice> devices) {
        super(context, resource, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
