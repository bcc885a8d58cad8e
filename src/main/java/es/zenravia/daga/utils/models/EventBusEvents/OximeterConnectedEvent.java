/*
 * Holds the BluetoothDevice passed at construction, and since there is no setter, that reference
 * cannot be replaced afterwards.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

import android.bluetooth.BluetoothDevice;

public class OximeterConnectedEvent {
	private BluetoothDevice device;

	public OximeterConnectedEvent(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
}
