/*
 * Runs an Android service that scans for Bluetooth LE devices, picks one per requested device type
 * and hands it to a DGBleDevice subclass that owns the GATT link. connectDevice queues a type on a
 * dedicated thread; the first queued type starts an unfiltered scan and a 4-second detection
 * timer. Scan callbacks file results by advertised name into per-type maps, and each timer tick
 * picks the matching address or the strongest RSSI, calls connect, and expires types past their
 * deadline. Status changes reaching deviceOnConnectionChanged clear the queue state for a type and
 * resume scanning for the others. A 30-minute timer reconnects saved devices, and broadcast
 * receivers route disconnect, per-device start and firmware-update events.
 */
package es.zenravia.daga.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.model.BLEAdvertisedData;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBabyTemp;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT150;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT250;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT250FirmwareUpdater;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceNewTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerAndon;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceThermometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceThermometerV2;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceWeightScale;
import es.zenravia.daga.utils.BLEUtil;
import es.zenravia.daga.utils.LogUtils;
import es.zenravia.daga.utils.PreferenceUtil;
import no.nordicsemi.android.dfu.DfuBaseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * onCreate stores the running service in the static instance field, so getInstance returns null
 * until the service has been created. Receivers, timers and preference lookups reach the service
 * through it.
 */
public class BluetoothLeService extends Service {
	
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Shared monitor for the connect thread, the scan-result thread, the detection timer and
	 * stopLeScan. It serialises reads and writes of the per-type queue maps and the
	 * deviceLookingFor fields.
	 */
	private final static Object lock = new Object();
	
	private static BluetoothLeService instance;
	
	public static BluetoothLeService getInstance() {
		return instance;
	}
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mLEScanner;
	/**
	 * Serves as both the initial delay and the period of the detection timer, so results gather
	 * for 4 s before the first pick and between later picks.
	 */
	private static final long DETECTION_TIME_MILLIS = 4000;
	/**
	 * The last device type requested through connectDevice, or -1 after a type connects or
	 * expires. connect and addToDetectedDevice accept the DGBleDeviceTensiometer and
	 * DGBleDeviceThermometer names only while this is 1 or 5 respectively.
	 */
	private int deviceLookingFor;
	/**
	 * A value of 100 lets names match DGBleDeviceTensiometerAndon and makes connect reject the
	 * other type-1 classes. Any other value, including the -1 sent by the short connectDevice
	 * overload, does the reverse.
	 */
	private int subdeviceLookingFor;
	/**
	 * Maps a device type to its latest scan result per address. A key being present means that
	 * type is queued for scanning. Each address holds only its newest result, so a repeated advert
	 * replaces the older RSSI.
	 */
	private HashMap<Integer, HashMap<String, MyScanResult>> hshDetectedDevices = new HashMap<Integer, HashMap<String, MyScanResult>>();
	/**
	 * The address a queued type must match. When there is no entry, the timer picks the strongest
	 * RSSI instead.
	 */
	private HashMap<Integer, String> hshDeviceAddressByType = new HashMap<Integer, String>();
	/**
	 * The absolute deadline for each queued type, computed as the time of the request plus
	 * scanPeriod.
	 */
	private HashMap<Integer, Date> hshConnectionTimeout = new HashMap<Integer, Date>();
	/**
	 * Types for which connect has been called but which have not yet reached status 2, each mapped
	 * to the address being connected. While this map is non-empty, no path here restarts scanning.
	 */
	private HashMap<Integer, String> hshConnectingDevices = new HashMap<Integer, String>();
	/**
	 * Holds one device object per type, filled by putInConnectedDevices. Putting a second object
	 * of the same type replaces the first.
	 */
	private HashMap<Integer, DGBleDevice> hshDeviceByType = new HashMap<Integer, DGBleDevice>();
	private Timer checkDeviceReconnectTimer = null;
	private Timer deviceDetectionTimer = null;
	/**
	 * Exposed through getHandlerThread. The other two threads handle scan results and
	 * connectDevice requests, each in arrival order on its own looper.
	 */
	private HandlerThread mHandlerThread = null;
	private HandlerThread mHandlerConnectThread = null;
	private HandlerThread mHandlerScansThread = null;
	/**
	 * Stays null before Lollipop, and stays null until initCallbacks runs. startLeScan skips the
	 * new-style scan while it is null.
	 */
	private ScanCallback mNewScanCallback;

	/**
	 * One listener object is shared by every device that connect creates.
	 */
	DGBleDevice.BleDevicesListener deviceListener = new MyDevicesListener();
	private final IBinder mBinder = new DagaServiceBinder();
	
	/**
	 * Bound clients in the same process get the service object itself through getService, not a
	 * remote proxy.
	 */
	public class DagaServiceBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}
	
	@Override public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The service goes to the foreground only when the starting intent carries
	 * startForeground=true. On a sticky restart the system passes a null intent, which leaves the
	 * service in the background.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean startIsForeground = false;
		if (intent != null) {
			startIsForeground = intent.getBooleanExtra("startForeground", false);
		}
		if (startIsForeground) {
			startForegroundService();
		}
		return START_STICKY;	// Make the service run as long as possible
	}
	
	protected HandlerThread getHandlerThread() {
		return mHandlerThread;
	}
	
	/**
	 * The handler threads are started before scheduleUpdateDataOrConnectToDevice, because the
	 * reconnect timer's first run is immediate and connectDevice posts to mHandlerConnectThread.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;

		mHandlerThread = new HandlerThread("HandlerThread");
		mHandlerThread.start();
		
		mHandlerScansThread = new HandlerThread("HandlerScansThread");
		mHandlerScansThread.start();
		
		mHandlerConnectThread = new HandlerThread("mHandlerConnectThread");
		mHandlerConnectThread.start();
		
		// Both receivers are registered as not exported, so only broadcasts from this app reach
		// them.
		ContextCompat.registerReceiver(this, disconnectReceiver, new IntentFilter("es.zenravia.daga.ble.disconnect"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, startReceiver, new IntentFilter("es.zenravia.daga.ble.start"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// One receiver serves three actions and tells them apart by action. DfuService sends its
		// progress and errors as local broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(dfuReceiver, new IntentFilter(DfuBaseService.BROADCAST_ERROR));
		LocalBroadcastManager.getInstance(this).registerReceiver(dfuReceiver, new IntentFilter(DfuBaseService.BROADCAST_PROGRESS));
		// The firmware-start action goes through the global broadcast path while the two DFU
		// actions are local. This is why onDestroy unregisters dfuReceiver from both.
		ContextCompat.registerReceiver(this, dfuReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_FIRMWARE_UPGRADE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		
		// getAdapter returns null on hardware without Bluetooth. The null checks on
		// mBluetoothAdapter elsewhere cover that case.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		initializeBleScanner();

		Log.d(TAG, "[OREO] Service.onCreate -- Going to check update Data");

		// Starts the 30-minute reconnect timer. Its first run happens at once, on the timer's own
		// thread.
		getInstance().scheduleUpdateDataOrConnectToDevice();
		
		initCallbacks();
	}

	/**
	 * The reconnect timer is cancelled first so it posts no new connect requests.
	 * stopLeScan(false) also cancels the detection timer. Every device's GATT is closed and the
	 * map is emptied before the handler threads quit.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "[OREO] --- Service destroyed!!");

		if (checkDeviceReconnectTimer != null) {
			checkDeviceReconnectTimer.cancel();
			checkDeviceReconnectTimer = null;
		}
		stopLeScan(false);
		unregisterReceiver(disconnectReceiver);
		unregisterReceiver(startReceiver);
		unregisterReceiver(dfuReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuReceiver);
		
		// The iterator's remove empties the map during the walk without a
		// ConcurrentModificationException.
		Iterator<Map.Entry<Integer, DGBleDevice>> iterBluetoothDevice = hshDeviceByType.entrySet().iterator();
		while (iterBluetoothDevice.hasNext()) {
			Map.Entry<Integer, DGBleDevice> entry = iterBluetoothDevice.next();
			DGBleDevice bluetoothDevice = entry.getValue();
			bluetoothDevice.closeGatt();
			iterBluetoothDevice.remove();
		}

		mHandlerThread.quitSafely();
		mHandlerScansThread.quitSafely();
		mHandlerConnectThread.quitSafely();
	}

	private void startForegroundService() {
		Log.d(TAG, "Start foreground service.");

        // startForeground needs a non-zero id. The same id is reused on each start, so the
        // notification is replaced rather than duplicated.
        int notId = 1;
        // Create notification to be displayed while the service runs
         startForeground(notId, DagaApplication.getInstance().prepareNotification(getString(R.string.lifevit_running),false, -1, 0));
    }
 
    /**
     * Stop foreground service.
     */
    public void stopForegroundService() {
    
        // The notification is removed before stopSelf. A service that stops itself is not
        // restarted by START_STICKY.
        Log.d(TAG, "Stop foreground service.");
 
        // Stop foreground service and remove the notification.
        stopForeground(true);
 
        // Stop the foreground service.
        stopSelf();
    }
	
	
	/**
	 * mLEScanner stays null before Lollipop or without an adapter, and the platform also returns
	 * null while Bluetooth is off. startLeScan calls this again when it finds the scanner null, so
	 * a later scan can succeed.
	 */
	private void initializeBleScanner() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mBluetoothAdapter != null) {
				mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			}
		}
	}

	public BluetoothAdapter getmBluetoothAdapter() {
		return mBluetoothAdapter;
	}
	
	/**
	 * Called by dfuReceiver once an update ends, so the saved type-2 device is queued for
	 * reconnection.
	 */
	private void startConnectionAgain() {
		getInstance().tryToConnectToSavedBracelet();
	}
	
	/**
	 * Disconnects by address. A device object stored in this service disconnects through its own
	 * disconnectGatt. Otherwise any GATT device the system reports as connected with that address
	 * (case-insensitive) gets a temporary client that disconnects and closes it.
	 */
	BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the extra does nothing. A present but null address is only logged.
			if (intent.hasExtra("deviceAddress")) {
				String deviceAddress = intent.getStringExtra("deviceAddress");
				if (deviceAddress != null) {
					DGBleDevice device = getConnectedDeviceByAddr(deviceAddress);
					
					if (device != null) {
						Log.d(TAG, "[connection] disconnectGatt from disconnectReceiver");	
						device.disconnectGatt();
					} else {
						
						List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
						
						for (BluetoothDevice btDevice:connectedDevices) {
							if (btDevice.getAddress().equalsIgnoreCase(deviceAddress)) {
								BluetoothGatt gatt = btDevice.connectGatt(context, false, null);
								gatt.disconnect();
								gatt.close();
							}
						}
					}
				} else {
					Log.e(TAG, "disconnectReceiver: There is not address in Intent");
				}
    		}
    	}
    };

	/**
	 * Forwards an action and the whole intent to the stored device with the given address. The
	 * action is an empty string when the intent has no action extra. Unknown addresses are
	 * dropped.
	 */
	BroadcastReceiver startReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = "";

			if (intent.hasExtra("deviceAddress")) {
				String deviceAddress = intent.getStringExtra("deviceAddress");
				DGBleDevice device = getConnectedDeviceByAddr(deviceAddress);

				if (device != null) {
					if (intent.hasExtra("action")) {
						action = intent.getStringExtra("action");
					}

					device.startReceiver(action, intent);
				}
			}else  {
				Log.e(TAG, "startReceiver: There is not address in Intent");
			}
    	}
    };

    /**
     * The error action, or progress codes -6 and -7, ends an update. Each shows a toast, queues
     * the saved type-2 device again and clears the updating flag. Any other progress value is
     * ignored, including -100 when the extra is missing. The start action sets the flag that makes
     * the 30-minute timer skip its runs.
     */
    BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase(DfuBaseService.BROADCAST_ERROR)) {
				Toast.makeText(context, getString(R.string.firmware_update_failed), Toast.LENGTH_LONG).show();
				startConnectionAgain();
				DagaApplication.getInstance().setIsUpdatingFirmware(false);
			} else if(intent.getAction().equalsIgnoreCase(DfuBaseService.BROADCAST_PROGRESS)) {
				int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, -100);
				if (progress == -6) {
					// Update completed
					Toast.makeText(context, getString(R.string.firmware_update_successful), Toast.LENGTH_LONG).show();
					startConnectionAgain();
					DagaApplication.getInstance().setIsUpdatingFirmware(false);
				} else if (progress == -7) {
					// Update aborted
					Toast.makeText(context, getString(R.string.firmware_update_aborted), Toast.LENGTH_LONG).show();
					startConnectionAgain();
					DagaApplication.getInstance().setIsUpdatingFirmware(false);
				}
			} else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_FIRMWARE_UPGRADE")) {
				Toast.makeText(context, getString(R.string.firmware_update_starting), Toast.LENGTH_LONG).show();
				DagaApplication.getInstance().setIsUpdatingFirmware(true);
			}
		}
    };
	
	/**
	 * Used for pre-Lollipop scans. It runs directly on the callback thread, not on
	 * mHandlerScansThread. When the system has no cached name, the name falls back to the one
	 * parsed from the raw advert.
	 */
	private BluetoothAdapter.LeScanCallback mOldScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			LogUtils.log(Log.DEBUG, TAG, "[Old scan] RSSI: " + rssi + ", deviceName: " + device.getName());
			
			String deviceName = device.getName();
			
			BLEAdvertisedData adData = BLEUtil.parseAdertisedData(scanRecord);
				
			if (deviceName == null) {
				deviceName = adData.getName();
			}
			
			MyScanResult result = new MyScanResult(deviceName, rssi, device);

            LogUtils.log(Log.DEBUG, TAG, "[RSSI] Current result RSSI: " + result.getRssi() + " from " + result.getDevice().getAddress());
            
            addToDetectedDevice(result);
		}
	};

	/**
	 * Only created on Lollipop and later. Each result is posted to mHandlerScansThread, so parsing
	 * and filing run off the callback thread and in arrival order.
	 */
	private void initCallbacks() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mNewScanCallback = new ScanCallback() {
				@Override
				/**
				 * Callback when a BLE advertisement has been found.
				 */
				public void onScanResult(final int callbackType, final ScanResult result) {

					Handler connectHandler = new Handler(mHandlerScansThread.getLooper());
					connectHandler.post(new Runnable() {
						@Override
						public void run() {
							LogUtils.log(Log.DEBUG, TAG, "[New scan] onScanResult: " + LogUtils.getCallbackTypeName(callbackType) + ", RSSI: " + result.getRssi());
							

							// A result without a device is dropped, because the address is the key
							// when the result is filed.
							if (result.getDevice() == null) {
								LogUtils.log(Log.ERROR, TAG, "btDevice is NULL!!");
								return;
							}
							
							String deviceName = result.getDevice().getName();

							BLEAdvertisedData adData = BLEUtil.parseAdertisedData(result.getScanRecord().getBytes());
								
							// The parsed advert name is used only when the system has no name for
							// the device. It may still be null if the advert carries none.
							if (deviceName == null) {
								deviceName = adData.getName();
							}
							
							MyScanResult scanResult = new MyScanResult(deviceName, result.getRssi(), result.getDevice());
							addToDetectedDevice(scanResult);
						}
					});
					
				}

				@Override
				/**
				 * Callback when scans have identified packets to report.
				 */
				public void onBatchScanResults(List<ScanResult> results) {
					// Batched results are only logged; nothing reaches the detection maps from
					// here.
					LogUtils.log(Log.DEBUG, TAG, "onBatchScanResults - Results:");
				   	for (ScanResult result : results) {
				   		LogUtils.log(Log.DEBUG, TAG, "     * Address:" + result.getDevice().getAddress() + ", name: " + result.getDevice().getName());
				    }
				}

				@Override
				/**
				 * Callback when scan could not be started.
				 */
				public void onScanFailed(int errorCode) {
					// A failed start is only logged. The detection timer keeps ticking and finds
					// no results until a later startLeScan call.
					LogUtils.log(Log.ERROR, TAG, "onScanFailed - Error Code: " + errorCode);
				}
			};
		}
	}

	/**
	 * Passes -1 as the subdevice, so DGBleDeviceTensiometerAndon names are rejected and the other
	 * type-1 classes are accepted.
	 */
	public void connectDevice(int deviceType, long timeoutIfConnecting, String address, boolean calledFromDeviceScreen) {
		connectDevice(deviceType, -1, timeoutIfConnecting, address, calledFromDeviceScreen);
	}

	/**
	 * Example: connectDevice(2, 20000, addr, false) queues type 2 on the connect thread with an
	 * empty result map and addr to match, and sets deviceLookingFor to 2. If type 2 is the only
	 * queued type, the scan restarts and the timer ticks every 4 s. The deadline is then set 20 s
	 * ahead, so the type expires on the first tick after it, about 20–24 s later.
	 */
	public void connectDevice(final int deviceType, final int subdeviceType, final long scanPeriod, final String address, final boolean calledFromDeviceScreen) {
		Handler connectHandler = new Handler(mHandlerConnectThread.getLooper());
		connectHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					LogUtils.log(Log.DEBUG, TAG, "[connectDevice] deviceType = " + LogUtils.getDeviceNameByType(deviceType) + ", scanPeriod = " + scanPeriod + ", address: " + address);
					
					
					// When permissions, the adapter or location services block a scan, the request
					// ends here. Nothing is queued and no status 4 is sent.
					if (!checkIfCanStartScan(deviceType, calledFromDeviceScreen)) {
						return;
					}
					
					// An already connected type is dropped silently.
					if (isDeviceConnected(deviceType)) {
						LogUtils.log(Log.ERROR, TAG, "[connectDevice] Device is already connected.");
						return;
					}
					
					if (hshDetectedDevices.containsKey(deviceType)) {
						LogUtils.log(Log.ERROR, TAG, "[devicesToScan] Device is already added to scan. Current list: " + printDevicesToScan());
						// A repeat request only broadcasts status 4 again. It keeps the earlier
						// address and deadline.
						deviceOnConnectionChanged(deviceType, 4, false);
						return;
					}

					HashMap<String, MyScanResult> listDetected = new HashMap<String, MyScanResult>();
					hshDetectedDevices.put(deviceType, listDetected);
					
					LogUtils.log(Log.DEBUG, TAG, "[devicesToScan] ADD device: " + LogUtils.getDeviceNameByType(deviceType) + ", current list: " + printDevicesToScan());
					
					// A null address clears any earlier match, so the strongest RSSI wins for this
					// type.
					if (address != null) {
						hshDeviceAddressByType.put(deviceType, address);
						LogUtils.log(Log.DEBUG, TAG, "mAddressToMatch: " + address);
					} else {
						hshDeviceAddressByType.remove(deviceType);
					}
					
					// Set before the scan starts, as its first results may be filtered at once.
					deviceLookingFor = deviceType;
					subdeviceLookingFor = subdeviceType;
					
					// Only the first queued type starts the scan and the timer. Later types share
					// the running unfiltered scan, and each tick walks every queued type. The
					// stopLeScan before the start also cancels any earlier detection timer.
					if (hshDetectedDevices.keySet().size() == 1) {
						stopLeScan(false);
						startLeScan(null, false, true);
					
						// Periodically picks the best scan result for each pending device type and connects to it
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								// The whole tick is wrapped because an uncaught exception would
								// end the java.util.Timer thread and cancel every later tick.
								try {

									// The keys are copied under the lock so new scan results can
									// keep arriving while the tick walks the copy.
									ArrayList<Integer> listOfDevices = new ArrayList<Integer>();
									synchronized (lock) {
										listOfDevices.addAll(hshDetectedDevices.keySet());
									}

									// With nothing queued, stopLeScan(false) stops the scan and
									// cancels this very timer, and the leftover state is reset.
									if (listOfDevices.size() == 0) {
										stopLeScan(false);
										cleanConnectingData();

										return;
									}

									for (Integer deviceToConnect : listOfDevices) {

										Collection<MyScanResult> listResults;
										String mAddressToMatchLocal;
										synchronized (lock) {
											listResults = new ArrayList<MyScanResult>(hshDetectedDevices.get(deviceToConnect).values());
											mAddressToMatchLocal = hshDeviceAddressByType.get(deviceToConnect);
										}

										MyScanResult deviceResult = null;
										
										// With an address, the first result whose address matches
										// (ignoring case) wins, and with no match nothing is
										// picked. Without an address, the highest RSSI wins: -55
										// beats -70, and on a tie the first one seen is kept.
										for (MyScanResult currentResult : listResults) {
											if (mAddressToMatchLocal != null && mAddressToMatchLocal.length() > 0) {
												if (currentResult.getDevice().getAddress().equalsIgnoreCase(mAddressToMatchLocal)) {
													deviceResult = currentResult;
													break;
												}
											} else {
												if (deviceResult == null || deviceResult.getRssi() < currentResult.getRssi()) {
													deviceResult = currentResult;
												}
											}
										}
										
										synchronized (lock) {
											if (deviceResult != null) {
												LogUtils.log(Log.DEBUG, TAG, "[CHECK ScanningQueue]" + printScanningQueue());

												if (hshConnectingDevices.get(deviceToConnect) == null) {
													// Stops the scan but keeps the detection timer, so
													// the deadline check and other queued types still
													// run.
													stopLeScan(false, false);
													// connect() returns false when the name matches no
													// class under the current filters. Scanning resumes
													// only if no other type is mid-connect. The type is
													// marked first, as the link (status 2, which unmarks
													// it) may come up before connect() returns.
													hshConnectingDevices.put(deviceToConnect, deviceResult.getDevice().getAddress());
													if (connect(deviceResult.getDevice())) {
														// Removing the type stops further picks for it. Its
														// deadline entry stays until status 2 or expiry
														// clears it.
														hshDetectedDevices.remove(deviceToConnect);
														LogUtils.log(Log.DEBUG, TAG, "[ADD ScanningQueue]" + printScanningQueue());
													} else {
														hshConnectingDevices.remove(deviceToConnect);
														if (hshConnectingDevices.size() == 0) {
															startLeScan(null, false, false);
														}
													}
												}
											}

											// Past the deadline, an idle type is disconnected,
											// while one mid-connect is left to finish. Either way
											// it is dropped from the queue. deviceLookingFor is a
											// single field, so it is reset even if other types are
											// still queued.
											Date connectionTimeout = hshConnectionTimeout.get(deviceToConnect);

											if (connectionTimeout != null && connectionTimeout.before(new Date())) {
												if (hshConnectingDevices.get(deviceToConnect) == null) {
													disconnectDevice(deviceToConnect);
												}

												hshConnectionTimeout.remove(deviceToConnect);
												hshDetectedDevices.remove(deviceToConnect);
												hshDeviceAddressByType.remove(deviceToConnect);

												deviceLookingFor = -1;
												subdeviceLookingFor = -1;
											}
										}
									}
									
									
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						};

						// A new Timer per first queued type; stopLeScan with cancelDetectionTimer
						// set is what cancels it.
						deviceDetectionTimer = new Timer();
						deviceDetectionTimer.schedule(task, DETECTION_TIME_MILLIS, DETECTION_TIME_MILLIS);
					}
					
					// Status 4 is broadcast for the type, and the deadline is set from the current
					// time. For example, a scanPeriod of 20000 puts it 20 s after this point.
					deviceOnConnectionChanged(deviceType, 4, false);
					hshConnectionTimeout.put(deviceType, new Date(new Date().getTime()+scanPeriod));
				}
				
			}
		});
	}
	
	/**
	 * Checks run in order: location permission (fine or coarse) gives -9, a missing or disabled
	 * adapter gives -8, and on Android 6 and later both location providers off gives -11. The
	 * error broadcast is sent only when calledFromDeviceScreen is true; otherwise each failure is
	 * only logged. A provider query that throws counts as disabled.
	 */
	public boolean checkIfCanStartScan(int deviceToConnect, boolean calledFromDeviceScreen) {
		// Check location permission needed to make a scan
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (calledFromDeviceScreen) {
				deviceOnConnectionError(deviceToConnect, -9);
			}

			LogUtils.log(Log.ERROR, TAG, "(deviceOnConnectionError 1), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));
			return false;
		} else {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				// Bluetooth is enabled
				// Check if has GPS enabled (it needed for version 6 or greater)
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					LocationManager mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					boolean gpsEnabled = false;
					boolean networkEnabled = false;
					try {
						gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					} catch(Exception ex){
						ex.printStackTrace();
					}
					try {
						networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					} catch(Exception ex){
						ex.printStackTrace();
					}
					if (!gpsEnabled && !networkEnabled) {
						// notify user
						LogUtils.log(Log.ERROR, TAG, "----- User started: " + calledFromDeviceScreen);
						if (calledFromDeviceScreen) {
							deviceOnConnectionError(deviceToConnect, -11);
						}
						
						LogUtils.log(Log.ERROR, TAG, "(deviceOnConnectionError 3), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));
						return false;
					}
				}
			} else {
				if (calledFromDeviceScreen) {
					deviceOnConnectionError(deviceToConnect, -8);
				}
				
				LogUtils.log(Log.ERROR, TAG, "(deviceOnConnectionError 2), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));
				return false;	
			}
		}
		
		return true;
	}
	
	/**
	 * Broadcasts through the application context with the type and code as extras.
	 */
	public void deviceOnConnectionError(int deviceType, int errCode) {
		Intent intent = new Intent("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
		intent.putExtra("deviceType", deviceType);
		intent.putExtra("error", errCode);

		DagaApplication.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * Status 2 clears every queue entry for the type and resets the looked-for fields. Any other
	 * status counts as a drop during connection only if the stored device object reports status 1,
	 * and then the type is unmarked. In both cases scanning resumes only when nothing is
	 * mid-connect and other types are still queued. calledAutomatically is only logged.
	 */
	public void deviceOnConnectionChanged(int deviceType, int status, boolean calledAutomatically) {
		LogUtils.log(Log.DEBUG, TAG, "deviceOnConnectionChanged. deviceType: " + LogUtils.getDeviceNameByType(deviceType)
				+ ", status: " + LogUtils.getConnectionStatusName(status)
				+ ", deviceToConnect: " + LogUtils.getDeviceNameByType(deviceType)
				+ ", calledAutomatically: " + calledAutomatically);
		
		if (status == 2) {
			LogUtils.log(Log.DEBUG, TAG, "(device is connected!), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceType));
			
			hshDetectedDevices.remove(deviceType);
			hshDeviceAddressByType.remove(deviceType);
			hshConnectionTimeout.remove(deviceType);
			hshConnectingDevices.remove(deviceType);
			deviceLookingFor = -1;
			subdeviceLookingFor = -1;
			
			LogUtils.log(Log.DEBUG, TAG, "[REMOVE ScanningQueue]" + printScanningQueue());

			if (hshConnectingDevices.size() == 0 && hshDetectedDevices.size() > 0) {
				startLeScan(null, false, false);
			}
		} else if (isConnectingDevice(deviceType)) {
			LogUtils.log(Log.ERROR, TAG, "(DISCONNECTED DURING CONNECTION!), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceType));
			
			hshConnectingDevices.remove(deviceType);
			LogUtils.log(Log.DEBUG, TAG, "[REMOVE2 ScanningQueue]" + printScanningQueue());
			
			if (hshConnectingDevices.size() == 0 && hshDetectedDevices.size() > 0) {
				startLeScan(null, false, false);
			}
		}
	}

	/**
	 * Synchronised on the service, while the timer calls it already holding lock. The first
	 * matching name test wins, and the type comes from the matched class, not from the request.
	 * The older tensiometer and thermometer need deviceLookingFor 1 or 5, and subdeviceLookingFor
	 * 100 decides between the Andon class and the other type-1 classes. Returns false when nothing
	 * matches, and the caller then unmarks the type.
	 */
	private synchronized boolean connect(final BluetoothDevice btDevice) {
		LogUtils.log(Log.DEBUG, TAG, "[connect] device = " + btDevice.getName());
		if (btDevice != null) {
			DGBleDevice bluetoothDevice = null;
			int deviceType = -1;
			if (DGBleDeviceTensiometer.isTensiometerDevice(btDevice.getName()) && deviceLookingFor == 1
					&& subdeviceLookingFor != 100) {
				bluetoothDevice = new DGBleDeviceTensiometer(btDevice);
				deviceType = 1;
			}
			else if (DGBleDeviceNewTensiometer.isNewTensiometerDevice(btDevice.getName()) && subdeviceLookingFor != 100) {
				bluetoothDevice = new DGBleDeviceNewTensiometer(btDevice);
				deviceType = 1;
			}
			else if (DGBleDeviceTensiometerAndon.isAndonTensiometerDevice(btDevice.getName()) && subdeviceLookingFor == 100) {
				bluetoothDevice = new DGBleDeviceTensiometerAndon(btDevice);
				deviceType = 1;
			}
			else if (DGBleDeviceTensiometerBracelet.isTensiometerBraceletDevice(btDevice.getName()) &&
					subdeviceLookingFor != 100) {
				bluetoothDevice = new DGBleDeviceTensiometerBracelet(btDevice);
				deviceType = 1;
			} else if (DGBleDeviceBraceletAT150.isBraceletDevice(btDevice.getName())) {
				bluetoothDevice = new DGBleDeviceBraceletAT150(btDevice);
				deviceType = 2;
			} else if (DGBleDeviceBraceletAT250.isNewBraceletDevice(btDevice.getName())) {
				bluetoothDevice = new DGBleDeviceBraceletAT250(btDevice);
				deviceType = 2;
			} else if (DGBleDeviceBraceletAT500.isPurifitBraceletDevice(btDevice.getName())) {
				bluetoothDevice = new DGBleDeviceBraceletAT500(btDevice);
				deviceType = 2;
			} else if (DGBleDeviceBabyTemp.isBabyTempDevice(btDevice.getName())) {
				bluetoothDevice = new DGBleDeviceBabyTemp(btDevice);
				deviceType = 4;
			} else if (DGBleDeviceThermometer.isThermometerDevice(btDevice.getName()) && deviceLookingFor == 5) {
				bluetoothDevice = new DGBleDeviceThermometer(btDevice);
				deviceType = 5;
		    } else if (DGBleDeviceThermometerV2.isThermometerDevice(btDevice.getName())) {
                bluetoothDevice = new DGBleDeviceThermometerV2(btDevice);
                deviceType = 5;
		    } else if (DGBleDeviceWeightScale.isWeightScaleDevice(btDevice.getName())) {
				bluetoothDevice = new DGBleDeviceWeightScale(btDevice);
				deviceType = 6;
			} else if (DGBleDeviceBraceletAT250FirmwareUpdater.isNewBraceletDevice(btDevice.getName())) {
				bluetoothDevice = new DGBleDeviceBraceletAT250FirmwareUpdater(btDevice);
				deviceType = 10;
			}
			
			if (bluetoothDevice != null) {
				// The listener is set before connectGatt, so the device has it before any
				// connection callback.
				bluetoothDevice.setCustomObjectListener(deviceListener);

				// Announces the connection attempt with the device, its derived type and its
				// address as extras.
				Intent connectionStartIntent = new Intent("es.zenravia.daga.ble.connect");
				connectionStartIntent.putExtra("device", btDevice);
				connectionStartIntent.putExtra("deviceType", deviceType);
				connectionStartIntent.putExtra("deviceAddress", btDevice.getAddress());
				sendBroadcast(connectionStartIntent);

				LogUtils.log(Log.DEBUG, TAG, "----- mIsConnecting = true");
				bluetoothDevice.connectGatt(getApplicationContext(), true);
				// The address is saved as soon as the attempt starts, before the link is up.
				saveConnectedDevicePreference(btDevice);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * This overload also cancels the detection timer. notify is only logged.
	 */
	private void stopLeScan(boolean notify) {
		stopLeScan(notify, true);
	}
	
	/**
	 * Runs under lock. Any exception from the platform stop call is printed and ignored, so timer
	 * ticks and onDestroy continue.
	 */
	private void stopLeScan(boolean notify, boolean cancelDetectionTimer) {
		try {
			synchronized (lock) {
				LogUtils.log(Log.DEBUG, TAG, "stopLeScan. notify = " + notify);
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					if (mBluetoothAdapter != null) {
						mBluetoothAdapter.stopLeScan(mOldScanCallback);
					}
				} else {
					if (mLEScanner != null) {
						mLEScanner.stopScan(mNewScanCallback);
					}
				}
				
				
				if (cancelDetectionTimer) {
					if (deviceDetectionTimer != null) {
						deviceDetectionTimer.cancel();
						deviceDetectionTimer = null;
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A service-UUID filter is built only when checkServiceUUIDs is true and the array is
	 * non-empty, and only its first UUID is used. Every call in this class passes null, so the
	 * scan runs unfiltered with default settings. mustClearConsecutiveScans is only logged.
	 */
	private void startLeScan(UUID[] serviceUuids, boolean checkServiceUUIDs, boolean mustClearConsecutiveScans) {
		LogUtils.log(Log.DEBUG, TAG, "------------------------------------------------------------------------ startLeScan");
		LogUtils.log(Log.DEBUG, TAG, "startLeScan. serviceUuids = " + serviceUuids + ", filterByUUIDs: " + checkServiceUUIDs + ", userStarted: " + mustClearConsecutiveScans);
		LogUtils.log(Log.DEBUG, TAG, "[connection] startLeScan");
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			LogUtils.log(Log.DEBUG, TAG, "old scan");
			mBluetoothAdapter.startLeScan(mOldScanCallback);
		} else {
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			if (serviceUuids != null && serviceUuids.length > 0 && checkServiceUUIDs) {
				ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuids[0])).build();
				filters.add(filter);
			}
			
			if (mLEScanner != null && mNewScanCallback != null) {
				if (filters.size() > 0) {
				    mLEScanner.startScan(filters, settings, mNewScanCallback);
				} else {
					mLEScanner.startScan(mNewScanCallback);
				}
			} else {
				// No scan starts on this call. The scanner is fetched again so a later call can
				// start one.
				LogUtils.log(Log.ERROR, TAG, "Error in startLeScan: mLEScanner is null.");

				initializeBleScanner();
			}
		}
	}

	/**
	 * Wipes all queue state. The timer calls it when no type is queued.
	 */
	private void cleanConnectingData() {
		hshDetectedDevices.clear();
		hshConnectionTimeout.clear();
		hshDeviceAddressByType.clear();
		hshConnectingDevices.clear();
		deviceLookingFor = -1;
		subdeviceLookingFor = -1;

		LogUtils.log(Log.DEBUG, TAG, "[CLEAR ScanningQueue]" + printScanningQueue());
	}
	
	/**
	 * A type counts as connected only when its stored device object reports status 2.
	 */
	private boolean isDeviceConnected(int deviceType) {
		DGBleDevice device = getDeviceByType(deviceType);
		
		boolean isMatch = device != null && device.getDeviceStatus() == 2;
		
		LogUtils.log(Log.DEBUG, TAG, "[isDeviceConnected] deviceType = " + LogUtils.getDeviceNameByType(deviceType) + ", device object: " + device + " ==> is connected? " + isMatch);
		
		return isMatch;
	}

	private DGBleDevice getDeviceByType(int deviceType) {
		DGBleDevice deviceResult = hshDeviceByType.get(deviceType);
		
		return deviceResult;
	}
	
	/**
	 * Example: with types 1 and 2 queued, the result is "[n1,n2]", where each name comes from
	 * LogUtils. The comma is added once the string is no longer just "[".
	 */
	private String printDevicesToScan() {
		String devices = "[";

		for (Integer key : hshDetectedDevices.keySet()) {
			if (!devices.equalsIgnoreCase("[")) {
				devices = devices + ",";
			}
			
			devices = devices + LogUtils.getDeviceNameByType(key);
		}
		
		devices = devices + "]";
		
		return devices;
	}
	
	/**
	 * Example: two entries give "Device 1 with address A,Device 2 with address B"; an empty map
	 * gives "EMPTY".
	 */
	private String printScanningQueue() {
		String queueText = "";
		
		int index = 0;
		for (Map.Entry<Integer, String> entry : hshConnectingDevices.entrySet()) {
		    int deviceType = entry.getKey();
		    String value = entry.getValue();
		    
		    queueText = queueText + "Device " + deviceType + " with address " + value;
		    
		    if (index != (hshConnectingDevices.entrySet().size() - 1)) {
		    	queueText = queueText + ",";
		    }
		    
		    index++;
		}

		if (index == 0) {
			queueText = queueText + "EMPTY";
		}
		
		return queueText;
	}
	
	/**
	 * Reads the state of the stored device object, not the status passed to
	 * deviceOnConnectionChanged.
	 */
	private boolean isConnectingDevice(int deviceType) {
		DGBleDevice device = hshDeviceByType.get(deviceType);
		
		return (device != null) && device.getDeviceStatus() == 1;
	}
	
	/**
	 * Files a result under its type by name, following connect's order. Because && binds tighter
	 * than ||, the first test reads (Tensiometer and looking for 1) or NewTensiometer or (Andon
	 * and subdevice 100) or TensiometerBracelet. Results for types not queued are dropped. A
	 * NewTensiometer result can be filed while the subdevice is 100; connect then rejects it and
	 * scanning resumes.
	 */
	private void addToDetectedDevice(MyScanResult scanResult) {
		LogUtils.log(Log.DEBUG, TAG, ">>> Scanning result --> Name: " + scanResult.getName() + ", ADDR: " + scanResult.getDevice().getAddress());

		synchronized (lock) {

		if (DGBleDeviceTensiometer.isTensiometerDevice(scanResult.getName()) && deviceLookingFor == 1 ||
				DGBleDeviceNewTensiometer.isNewTensiometerDevice(scanResult.getName()) ||
				DGBleDeviceTensiometerAndon.isAndonTensiometerDevice(scanResult.getName()) && subdeviceLookingFor == 100 ||
				DGBleDeviceTensiometerBracelet.isTensiometerBraceletDevice(scanResult.getName())) {
			HashMap<String, MyScanResult> listDeviceResults = hshDetectedDevices.get(1);
			if(listDeviceResults != null) {
				listDeviceResults.put(scanResult.getDevice().getAddress(), scanResult);
			}
		} else if (DGBleDeviceBraceletAT150.isBraceletDevice(scanResult.getName()) || DGBleDeviceBraceletAT250.isNewBraceletDevice(scanResult.getName())
			|| DGBleDeviceBraceletAT500.isPurifitBraceletDevice(scanResult.getName())) {
			HashMap<String, MyScanResult> listDeviceResults = hshDetectedDevices.get(2);
			if(listDeviceResults != null) {
				listDeviceResults.put(scanResult.getDevice().getAddress(), scanResult);
			}
		} else if (DGBleDeviceBabyTemp.isBabyTempDevice(scanResult.getName())) {
			HashMap<String, MyScanResult> listDeviceResults = hshDetectedDevices.get(4);
			if(listDeviceResults != null) {
				listDeviceResults.put(scanResult.getDevice().getAddress(), scanResult);
			}
		} else if (DGBleDeviceThermometer.isThermometerDevice(scanResult.getName()) && deviceLookingFor == 5) {
			HashMap<String, MyScanResult> listDeviceResults = hshDetectedDevices.get(5);
			if(listDeviceResults != null) {
				listDeviceResults.put(scanResult.getDevice().getAddress(), scanResult);
			}
		} else if (DGBleDeviceThermometerV2.isThermometerDevice(scanResult.getName())) {
			HashMap<String, MyScanResult> listDeviceResults = hshDetectedDevices.get(5);
			if(listDeviceResults != null) {
				listDeviceResults.put(scanResult.getDevice().getAddress(), scanResult);
			}
		} else if (DGBleDeviceWeightScale.isWeightScaleDevice(scanResult.getName())) {
			HashMap<String, MyScanResult> listDeviceResults = hshDetectedDevices.get(6);
			if(listDeviceResults != null) {
				listDeviceResults.put(scanResult.getDevice().getAddress(), scanResult);
			}
		} else if (DGBleDeviceBraceletAT250FirmwareUpdater.isNewBraceletDevice(scanResult.getName())) {
			HashMap<String, MyScanResult> listDeviceResults = hshDetectedDevices.get(10);
			if(listDeviceResults != null) {
				listDeviceResults.put(scanResult.getDevice().getAddress(), scanResult);
			}
		} else {
			// Device not found
			LogUtils.log(Log.DEBUG, TAG, ">>> Device not found...");
		}
		}
	}

	/**
	 * Finds the type whose GATT device has this address; with no break, the last match wins. A
	 * null GATT throws inside the try and is skipped.
	 */
	public void removeConnectedDevice(String address) {
		int deviceType = -1;
		
		Iterator<Map.Entry<Integer, DGBleDevice>> iterBluetoothDevice = hshDeviceByType.entrySet().iterator();
		while (iterBluetoothDevice.hasNext()) {
			Map.Entry<Integer, DGBleDevice> entry = iterBluetoothDevice.next();
			DGBleDevice bluetoothDevice = entry.getValue();
			
			try {
				if (address.equals(bluetoothDevice.getBluetoothGatt().getDevice().getAddress())) {
					deviceType = entry.getKey();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if (deviceType != -1) {
			hshDeviceByType.remove(deviceType);
		}	
	}
	
	/**
	 * Evicts the stored object only if it equals the given device, so a stale object cannot remove
	 * a newer one of the same type. Status 0 may then resume scanning. Returns whether anything
	 * was removed.
	 */
	public boolean setDeviceDisconnected(DGBleDevice device) {
		LogUtils.log(Log.DEBUG, TAG, "setDeviceDisconnected. device = " + device);
		
		DGBleDevice otherDevice = hshDeviceByType.get(device.getDeviceType());

		//If in the hashmap is this device remove it.
		if (otherDevice != null && otherDevice.equals(device)) {
			hshDeviceByType.remove(device.getDeviceType());
			
			deviceOnConnectionChanged(device.getDeviceType(), 0, false);
			
			return true;
		} 
		
		return false;
	}

	/**
	 * The entry is removed before disconnecting. With no stored object, status 0 is reported
	 * directly so the queue state is still updated.
	 */
	public void disconnectDevice(int deviceType) {
		LogUtils.log(Log.DEBUG, TAG, "[disconnectDevice] deviceType = " + LogUtils.getDeviceNameByType(deviceType));

		DGBleDevice bluetoothDevice = getDeviceByType(deviceType);

		hshDeviceByType.remove(deviceType);
		
		if (bluetoothDevice != null)
			bluetoothDevice.disconnectGatt();
		else {
			deviceOnConnectionChanged(deviceType, 0, false);
		}
	}
	
	/**
	 * Returns the address whenever an object is stored for the type, whatever its status. The
	 * reconnect timer treats that as connected.
	 */
	public String getDeviceAddressIfConnected(int deviceType) {
		String deviceAddress = null;
		if (hshDeviceByType.containsKey(deviceType)) {
			deviceAddress = hshDeviceByType.get(deviceType).getBluetoothDevice().getAddress();
		}
		
		return deviceAddress;
	}
	
	/**
	 * Compares the GATT device's address with exact, case-sensitive equals, and skips devices
	 * without a GATT. Returns null when none matches.
	 */
	public DGBleDevice getConnectedDeviceByAddr(String address) {
		DGBleDevice resultDevice = null;
		
		Iterator<Map.Entry<Integer, DGBleDevice>> iterBluetoothDevice = hshDeviceByType.entrySet().iterator();
		while (iterBluetoothDevice.hasNext()) {
			Map.Entry<Integer, DGBleDevice> entry = iterBluetoothDevice.next();
			DGBleDevice bluetoothDevice = entry.getValue();
			
			try {
				if (bluetoothDevice.getBluetoothGatt() != null && address.equals(bluetoothDevice.getBluetoothGatt().getDevice().getAddress())) {
					resultDevice = bluetoothDevice;
					break;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// No device found
		return resultDevice;
	}
	
	/**
	 * Keyed by the device's own type, replacing any earlier object of that type.
	 */
	public void putInConnectedDevices(String address, DGBleDevice device) {
		int deviceType = device.getDeviceType();
		hshDeviceByType.put(deviceType, device);
	}
	
	/**
	 * Falls back to 0 when no stored device has the address.
	 */
	public int getDeviceStatus(String deviceAddress) {
		int status = 0;
		
		DGBleDevice device = getConnectedDeviceByAddr(deviceAddress);
		if (device != null)
			status = device.getDeviceStatus();
		
		return status;
	}

	/**
	 * Runs at a fixed rate of 1000*60*30 = 1,800,000 ms, the first time at once. Each run is
	 * skipped while a firmware update is flagged. A stored type-2 device gets a data request;
	 * otherwise the saved type-2 address is queued. Types 4 and 1 are queued when no object is
	 * stored for them.
	 */
	public void scheduleUpdateDataOrConnectToDevice(){

		int firstStartInMillis = 0;//now
		int repeatIntervalInMillis = 1000 * 60 * 30;//30 min
		checkDeviceReconnectTimer = new Timer();
		checkDeviceReconnectTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public synchronized void run() {

				// Avoid execute other event when is updating firmware
				if (DagaApplication.getInstance().isUpdatingFirmware())
					return;

				if (getDeviceAddressIfConnected(2) != null) {
					updateBraceletData();
				} else {
					tryToConnectToSavedBracelet();
				}


				if (getDeviceAddressIfConnected(4) == null) {
					tryToConnectToSavedBabyTemp();
				}
				if (getDeviceAddressIfConnected(1) == null) {
					tryToConnectToSavedTensiobracelet();
				}

			}
		},firstStartInMillis ,repeatIntervalInMillis);
	}
	
	/**
	 * Sends two broadcasts to this service's own startReceiver, which forwards the actions steps
	 * and sleep to the type-2 device with that address.
	 */
	public void updateBraceletData() {
		String braceletDeviceAddress = getDeviceAddressIfConnected(2);

		Intent intent = new Intent("es.zenravia.daga.ble.start");
		intent.putExtra("deviceAddress", braceletDeviceAddress);
		intent.putExtra("action", "steps");
		DagaApplication.getInstance().sendBroadcast(intent);

		Intent sleepIntent = new Intent("es.zenravia.daga.ble.start");
		sleepIntent.putExtra("deviceAddress", braceletDeviceAddress);
		sleepIntent.putExtra("action", "sleep");
		DagaApplication.getInstance().sendBroadcast(sleepIntent);
	}
	
	/**
	 * Requires the BLUETOOTH permission and an enabled adapter. The saved address is queued as
	 * type 2 with a 20 s deadline and calledFromDeviceScreen false, so failures are only logged.
	 * An empty saved address does nothing.
	 */
	public void tryToConnectToSavedBracelet() {
		if (ActivityCompat.checkSelfPermission(BluetoothLeService.this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
				|| mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}
		
		String mDeviceAddress = PreferenceUtil.getBraceletAddress(BluetoothLeService.getInstance());

		if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
			String currentBraceletAddress = getDeviceAddressIfConnected(2);

			if (currentBraceletAddress == null || currentBraceletAddress.isEmpty()) {
				Log.d(TAG, "[connection] tryToConnectToSavedBracelet -> startLeScan");
				connectDevice(2, 20000, mDeviceAddress, false);
			}
		}
	}

	/**
	 * Same gating as the type-2 path, using the saved address for type 4.
	 */
	public void tryToConnectToSavedBabyTemp() {
		if (ActivityCompat.checkSelfPermission(BluetoothLeService.this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
				|| mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}

		String mDeviceAddress = PreferenceUtil.getBabyTempAddress(BluetoothLeService.getInstance());

		if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
			String currentBabyTempAddress = getDeviceAddressIfConnected(4);

			if (currentBabyTempAddress == null || currentBabyTempAddress.isEmpty()) {
				connectDevice(4, 20000, mDeviceAddress, false);
			}
		}
	}

	/**
	 * Same gating again, queuing the saved address as type 1. Because an address is given, only
	 * that device is accepted, not the strongest one.
	 */
	public void tryToConnectToSavedTensiobracelet() {
		if (ActivityCompat.checkSelfPermission(BluetoothLeService.this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
				|| mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}

		String mDeviceAddress = PreferenceUtil.getTensiobraceletAddress(BluetoothLeService.getInstance());

		if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
			String currentTensiobraceletAddress = getDeviceAddressIfConnected(1);

			if (currentTensiobraceletAddress == null || currentTensiobraceletAddress.isEmpty()) {
				connectDevice(1, 20000, mDeviceAddress, false);
			}
		}
	}
	
	/**
	 * Only three name families are saved, so the reconnect timer can only restore those. The first
	 * test that matches the name decides the preference key.
	 */
	private void saveConnectedDevicePreference(BluetoothDevice device) {
		if (DGBleDeviceBraceletAT150.isBraceletDevice(device.getName()) || DGBleDeviceBraceletAT250.isNewBraceletDevice(device.getName())
				|| DGBleDeviceBraceletAT500.isPurifitBraceletDevice(device.getName())) {
			PreferenceUtil.setBraceletAddress(getApplicationContext(), device.getAddress());
		} else if (DGBleDeviceBabyTemp.isBabyTempDevice(device.getName())) {
			PreferenceUtil.setBabyTempAddress(getApplicationContext(), device.getAddress());
		} else if (DGBleDeviceTensiometerBracelet.isTensiometerBraceletDevice(device.getName())) {
			PreferenceUtil.setTensiobraceletAddress(getApplicationContext(), device.getAddress());
		}
	}
	
	/**
	 * One scan sighting, holding the resolved name (possibly null), the RSSI in dBm and the
	 * device. The timer compares RSSI across sightings of one type.
	 */
	class MyScanResult {
		
		String name;
		int rssi;
		BluetoothDevice device;
		
		MyScanResult(String name, int rssi, BluetoothDevice device) {
			this.name = name;
			this.rssi = rssi;
			this.device = device;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getRssi() {
			return rssi;
		}
		public void setRssi(int rssi) {
			this.rssi = rssi;
		}
		public BluetoothDevice getDevice() {
			return device;
		}
		public void setDevice(BluetoothDevice device) {
			this.device = device;
		}
		
		
	}
}
