/*
 * Connects to a Bluetooth LE blood pressure monitor picked out by its advertised name. It enables
 * indications on the standard measurement characteristic and notifications on a second send
 * characteristic. Each 19-byte measurement becomes systolic, diastolic, pulse, user and timestamp
 * values, broadcast as an Intent. The constructor registers the device in the application
 * database, and connectGatt must run before enableDeviceNotification or sendMessage, since both
 * use the GATT handle it stores.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.HexUtils;
import es.zenravia.daga.utils.Utils;

import java.util.Calendar;
import java.util.UUID;

public class DGBleDeviceTensiometerAndon extends DGBleDevice {
	
	private final static String TAG = DGBleDeviceTensiometerAndon.class.getSimpleName();
	
	private static final String DEVICE_NAME = "BP Monitor";
	/**
	 * Service 0x1810 and characteristic 0x2A35 are the standard Bluetooth Blood Pressure service
	 * and measurement characteristic; the ff03 characteristic lives inside that same service.
	 */
	private static String UUID_SERVICE_BLOOD_PRESSURE = "00001810-0000-1000-8000-00805f9b34fb";
	private static String UUID_BLOOD_PRESSURE_MEASUREMENT = "00002A35-0000-1000-8000-00805f9b34fb";
	private static String UUID_BLOOD_PRESSURE_SEND = "0000ff03-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Standard Client Characteristic Configuration descriptor, used for both characteristics to
	 * turn on indications or notifications.
	 */
	private static String UUID_BLOOD_PRESSURE_READ_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
	
	public DGBleDeviceTensiometerAndon(BluetoothDevice bluetoothDevice) {
		mBluetoothDevice = bluetoothDevice;
		dbDeviceData.setName(bluetoothDevice.getName());
		dbDeviceData.setUuid(bluetoothDevice.getAddress());
		dbDeviceData.setType(getDeviceType());
		// The record returned by addDevice replaces the local one, so later broadcasts carry the
		// id it received from the database manager.
		dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
	}
	
	@Override
	public void connectGatt(Context context, boolean isFirstTime) {
		Log.d(TAG, "[connection] CONNECT: " +mBluetoothDevice.getAddress());
		// From API 23 the LE transport is requested explicitly; autoConnect is false in both
		// branches, so a direct connection is attempted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
	    } else {
	        mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
	    }
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Priority is requested right after connectGatt returns, on the handle just stored.
			mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		}
		
		mContext = context;
		mFirstTime = isFirstTime;
	}

	public static boolean isAndonTensiometerDevice(String deviceName) {
		// Case-insensitive, so "bp monitor" also matches; a null name gives false.
		return DEVICE_NAME.equalsIgnoreCase(deviceName);
	}
	
	/************** UUID methods **************/
	public static UUID[] getUUIDs() {
		// A one-element array holding only the blood pressure service UUID.
		return new UUID[]{UUID.fromString(UUID_SERVICE_BLOOD_PRESSURE)};
	}
	
	@Override
	public void sendDeviceStatus() {
		//Send a broadcast to refresh BLE Status in activities
		final Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER");
		intent.putExtra("status", mDeviceStatus);
		intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
		sendBroadcast(intent);
		// Status is also pushed to the service with device type 1.
		BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
	}
	
	@Override
	public void enableDeviceNotification() {
		BluetoothGattService mRxBluetoothGattService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_BLOOD_PRESSURE));
		// A missing service or characteristic broadcasts the unsupported-device action and stops
		// before any descriptor write.
		if (mRxBluetoothGattService == null) {
			Log.e(TAG, "Rx service not found!");
			broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
			return;
		}
		BluetoothGattCharacteristic TxChar = mRxBluetoothGattService.getCharacteristic(UUID.fromString(UUID_BLOOD_PRESSURE_MEASUREMENT));
		if (TxChar == null) {
			Log.e(TAG, "Tx charateristic not found!");
			broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
			return;
		}
		
		mBluetoothGatt.setCharacteristicNotification(TxChar,true);
		BluetoothGattDescriptor descriptor = TxChar.getDescriptor(UUID.fromString(UUID_BLOOD_PRESSURE_READ_DESCRIPTOR));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		// The indication write on the measurement characteristic is issued first; if the send
		// characteristic is then missing, that earlier request stays in place while the
		// unsupported action is still broadcast.
		write(descriptor);
		
		//Set the descriptor to send notification and indication
		BluetoothGattCharacteristic TxCharNotification = mRxBluetoothGattService.getCharacteristic(UUID.fromString(UUID_BLOOD_PRESSURE_SEND));
		if (TxCharNotification == null) {
			Log.e(TAG, "Tx charateristic not found!");
			broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(TxCharNotification, true);
		BluetoothGattDescriptor notificationDescriptor = TxCharNotification.getDescriptor(UUID.fromString(UUID_BLOOD_PRESSURE_READ_DESCRIPTOR));
		notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		write(notificationDescriptor);
	}
	
	@Override
	public void sendMessage(byte[] data) 
	{
		BluetoothGattService mRxBluetoothGattService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_BLOOD_PRESSURE));
		Log.d(TAG, "mBluetoothGatt: " +mBluetoothGatt);
		if (mRxBluetoothGattService == null) {
			Log.e(TAG, "Rx service not found!");
			return;
		}
		BluetoothGattCharacteristic RxChar = mRxBluetoothGattService.getCharacteristic(UUID.fromString(UUID_BLOOD_PRESSURE_SEND));
		if (RxChar == null) {
			Log.e(TAG, "Rx charateristic not found!");
			return;
		}
		
		dividePacketsAndSendMessage(RxChar, data, 2);
	}
	
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	@Override
	protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic)
	{
		if (UUID.fromString(UUID_BLOOD_PRESSURE_MEASUREMENT).equals(characteristic.getUuid())) 
		{
			final byte[] data = characteristic.getValue();
			new String(data);
			Log.d(TAG, "characteristicReadProcessData - RECEIVED (byte format): " +HexUtils.getStringToPrint(data));
			// Only payloads of exactly 19 bytes are decoded; shorter, longer or null values are
			// skipped silently.
			if(data != null && data.length == 19){
				byte flags = data[0];
				// Two-byte fields are stored low byte first; each is copied into the last two
				// slots of a zero-padded four-byte array with the higher index first, e.g.
				// data[1]=0x78, data[2]=0x00 gives {0x00, 0x00, 0x00, 0x78}.
				byte[] sysArray = new byte[4];
				sysArray[0] = 0x00;
				sysArray[1] = 0x00;
				sysArray[2] = data[2];
				sysArray[3] = data[1];
				int sys = Utils.bytesToInt(sysArray);
				byte[] dysArray = new byte[4];
				dysArray[0] = 0x00;
				dysArray[1] = 0x00;
				dysArray[2] = data[4];
				dysArray[3] = data[3];
				int dys = Utils.bytesToInt(dysArray);
				
				byte[] avgArray = new byte[4];
				avgArray[0] = 0x00;
				avgArray[1] = 0x00;
				avgArray[2] = data[6];
				avgArray[3] = data[5];
				int avg = Utils.bytesToInt(avgArray);
				
				byte[] pulseArray = new byte[4];
				pulseArray[0] = 0x00;
				pulseArray[1] = 0x00;
				pulseArray[2] = data[15];
				pulseArray[3] = data[14];
				int pulse = Utils.bytesToInt(pulseArray);
				
				// Java bytes are signed, so a raw value above 127 here or in the date fields below
				// turns negative.
				int andonUser = data[16];
						
				int sec = data[13];
				int min = data[12];
				int hh = data[11];
				int dd = data[10];
				int mm = data[9];
				
				byte[] aaArray = new byte[4];
				aaArray[0] = 0x00;
				aaArray[1] = 0x00;
				aaArray[2] = data[8];
				aaArray[3] = data[7];
				int aa = Utils.bytesToInt(aaArray);
				
				// Every field from year to millisecond is overwritten, so only the default time
				// zone carries over from the current time; zeroing milliseconds makes the same
				// reading always give the same epoch value.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, aa);
				// Calendar months start at zero, so device month 1 becomes January.
				calendar.set(Calendar.MONTH, mm-1);
				calendar.set(Calendar.DATE, dd);
				calendar.set(Calendar.HOUR_OF_DAY, hh);
				calendar.set(Calendar.MINUTE, min);
				calendar.set(Calendar.SECOND, sec);
				calendar.set(Calendar.MILLISECOND, 0);
				
				byte checkSum = data[18];
				Log.d(TAG, "Received: " +AppConstants.dateTimeFormatter.format(calendar.getTime()) +", SYS: " +sys +", DIA: " +dys +", PULSO: " +pulse +", USER: " +andonUser);
				
				//SEND SYS AND DYA BROADCAST
				final Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
				intent.putExtra("date", calendar.getTimeInMillis());
				intent.putExtra("andonUser", andonUser);
				intent.putExtra("sys", sys);
				intent.putExtra("dia", dys);
				intent.putExtra("pulse", pulse);
				// The extras give the decoded measurement together with the database id of this
				// device.
				intent.putExtra("deviceId", dbDeviceData.getId());
				sendBroadcast(intent);
				
			}
		}
	}
	
	@Override
	public int getDeviceType() {
		// Type 1 is stored in the device record and passed with each status change.
		return 1;
	}

	@Override
	public void startReceiver(String macAddress, Intent intent) {}
}
