/*
 * Finds a BLE device that advertises a fixed name, connects to it over GATT and turns on
 * notifications for four read characteristics, reporting progress, success and failure to the rest
 * of the app through EventBus events. A caller starts with startScan, which launches an LE scan
 * guarded by a 45-second timeout. On API 21 and later a match is reported by address through
 * ConnectionSuccessEvent, while on older versions onLeScan connects directly through
 * connectToDevice. Once connected, service discovery runs after a delay, then descriptor reads and
 * notification-enabling writes are queued through QuequeService, and performNextCommand issues the
 * GATT operation carried by each PerformNextCommandEvent on the UI thread. Shared flags such as
 * started, manualDisconnect, triedConnecting and connected steer retries and failure reporting,
 * and stopScan resets them and tears the connection down.
 */
package es.zenravia.daga.utils.models.Services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.utils.models.Command;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionProgressEvent;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionSuccessEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;
import es.zenravia.daga.utils.models.Services.BleUtils.PillPetitionService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own GATT callback and legacy LE scan callback, so one instance receives scan hits,
 * connection changes and characteristic and descriptor results. GATT callbacks arrive off the UI
 * thread, which is why event posting and command issuing are routed through
 * activity.runOnUiThread.
 */
public class SyncPillDeviceService extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    public static final String PILLTAKER = "iChoicePR1";
    /**
     * GATT service looked up by reloadComponents; all five characteristics are fetched from it, so
     * a device without it makes that lookup fail.
     */
    public static final String PILLTAKER_SERVICE = "ba11f08c-5f14-0b0d-10c0-00434d4d4544";
    public static final String PILLTAKER__CHARAC_WRITE = "0000cd20-0000-1000-8000-00805f9b34fb";
    public static final String PILLTAKER__DESCR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * The four notifying characteristics; their order fixes the index used in readCharacs.
     */
    public static final String[] PILLTAKER__CHARAC_READ = new String[]{"0000cd01-0000-1000-8000-00805f9b34fb", "0000cd02-0000-1000-8000-00805f9b34fb", "0000cd03-0000-1000-8000-00805f9b34fb", "0000cd04-0000-1000-8000-00805f9b34fb"};
    /**
     * Current GATT connection, replaced by connectToDevice and reassigned from the gatt argument
     * of each callback; stopScan disconnects and closes it.
     */
    BluetoothGatt bluetoothGatt;
    BluetoothDevice bluetoothDevice;
    BluetoothGattService mSVC;
    /**
     * Filled by reloadComponents in the order of PILLTAKER__CHARAC_READ; entries stay null until
     * services are discovered.
     */
    BluetoothGattCharacteristic[] readCharacs = new BluetoothGattCharacteristic[4];
    BluetoothGattCharacteristic writeCharac;
    List<byte[]> results;
    boolean started = false;
    /**
     * When true, a STATE_DISCONNECTED is treated as intended: no retry, only teardown and a
     * failure event. Set by stopScan and by the second unexpected drop, cleared by startScan.
     */
    boolean manualDisconnect = false;
    static boolean decodingPerformance = false;
    boolean waitingForScheduleClear = false;
    int bytecounter = 0;
    boolean startedPackageSend = false;
    /**
     * Allows one reconnect attempt after an unexpected drop; cleared again on each successful
     * connect.
     */
    boolean triedConnecting = false;
    int allDescriptorsReady = 1;
    boolean waitingForPerformanceClear = false;
    boolean recievingSchedules = false;
    boolean setTimeAsked = false;
    boolean setSync = false;
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback mScanCallback;
    Activity activity;
    private QuequeService queueService;
    /**
     * Set when performNextCommand issues an operation and cleared in broadcastUpdate when a read
     * or write callback arrives.
     */
    private boolean takingTooLong = false;
    /**
     * Becomes true only when a notification arrives in onCharacteristicChanged, not when GATT
     * connects. The 45-second timeout checks this flag, so a link that delivers no notification
     * still counts as not connected.
     */
    private boolean connected = false;
    private boolean askedPerformance = false;
    private int sentCommands = 0;
    private boolean foundDevice = false;
    private boolean sentProgress = false;
    /**
     * Devices already seen by onLeScan in the current scan; recreated by startScan so each device
     * is handled once per scan.
     */
    private List<BluetoothDevice> devices;
    /**
     * Timeout task and the handler it runs on; both are rebuilt on each scan start and cancelled
     * by stopScan.
     */
    private Runnable connFailedRunnable;
    private Handler connFailedHandler;

    /**
     * Needs a live Activity, which supplies system services, the enable-Bluetooth request, the
     * GATT connection context and every runOnUiThread post. The queue and the API 21+ scan
     * callback are set up here, before any scan can start.
     */
    public SyncPillDeviceService(Activity activity) {
        this.activity = activity;
        PillPetitionService.init();
        queueService = new QuequeService();
        queueService.initialize();
        initCallbacks();
    }

    /**
     * Leaves activity, queueService and mScanCallback null, so startScan, stopScan and other
     * methods that use them throw on an instance built this way.
     */
    public SyncPillDeviceService() {
    }

    //Initializes the callbacks for scanning for Android 21 (LOLLIPOP) OS Versions
    @SuppressLint("NewApi")
    private void initCallbacks() {
        // Below API 21 mScanCallback stays null and scanning goes through onLeScan instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                @SuppressLint("NewApi")
                //This triggers once we have found a BLEDevice
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();

                    // sentProgress is never reset in this class, so the progress event goes out
                    // only for the first advertisement this instance ever receives.
                    if (!sentProgress) {
                        EventBus.getDefault().post(new ConnectionProgressEvent());
                        sentProgress = true;
                    }
                    // Advertisements with no name are only logged; matching is by name, ignoring
                    // case.
                    if (btDevice.getName() != null) {
                        // foundDevice is cleared only when startScan begins a new scan, so only
                        // the first matching advertisement per scan is handled.
                        if (btDevice.getName().equalsIgnoreCase(PILLTAKER) && !foundDevice) {
                            // Any existing bond with the matched device is removed before anything
                            // else; failures are only logged.
                            unpairDevice(btDevice);
                            Log.e("LORRARIA-BLE/CALLBCK", String.valueOf(callbackType));
                            Log.e("LORRARIA-BLE/DEVICE", result.getDevice().toString() + " - " + result.getDevice().getName() + " ADVFLAG " + result.getScanRecord().getAdvertiseFlags());
                            if (result.getDevice().getUuids() != null) {
                                for (ParcelUuid uuid : result.getDevice().getUuids()) {
                                    Log.e("LORRARIA-BLE/DEVICE", "\t - " + uuid.toString());
                                }
                            }
                            // ConnectionSuccessEvent and foundDevice depend on the scan record
                            // listing service UUIDs, so a match without them is logged but not
                            // reported. The event is posted inside the loop, so a record with two
                            // service UUIDs posts it twice with the same address. This callback
                            // does not call connectToDevice itself.
                            if (result.getScanRecord().getServiceUuids() != null) {
                                for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                                    Log.e("LORRARIA-BLE/SERVICE-UID", "\t - " + uuid.toString());
                                    String[] splittedUid = uuid.toString().split("-");
                                    char[] rear = splittedUid[splittedUid.length - 1].toCharArray();
                                    String buffer = "";
                                    buffer += rear[0];
                                    buffer += rear[1];
                                    foundDevice = true;
                                    EventBus.getDefault().post(new ConnectionSuccessEvent(btDevice.getAddress()));
                                    // Service data, when present, is logged both as text in the
                                    // platform charset and as hex; bytes 0x41 0x42 log as "AB"
                                    // followed by "41 42 ".
                                    byte[] buff = result.getScanRecord().getServiceData(uuid);
                                    if (buff != null) {
                                        final StringBuilder stringBuilder;
                                        stringBuilder = new StringBuilder(buff.length);
                                        for (byte byteChar : buff) {
                                            stringBuilder.append(String.format("%02X ", byteChar));
                                        }
                                        String value = new String(buff) + "\n" + stringBuilder.toString();
                                        Log.e("LORRARIA-BLE/SERVICE-VAL", "\t - " + value);
                                    }

                                }
                            }
                        } else {
                            Log.e("LORRARIA-BLE/DEVICE", result.getDevice().toString() + " - " + result.getDevice().getName());
                        }

                    } else {
                        Log.e("LORRARIA-BLE/DEVICE", result.getDevice().toString() + " - " + result.getDevice().getAddress());
                    }

                }

                // Batch results are only logged and take no part in matching.
                @Override
                @SuppressLint("NewApi")
                public void onBatchScanResults(List<ScanResult> sr) {
                    for (ScanResult result : sr) {
                        Log.e("LORRARIA-BLE/DEVICE-RES", result.toString());
                    }
                }

                @Override
                @SuppressLint("NewApi")
                public void onScanFailed(int errorCode) {
                    Log.e("LORRARIA-BLE/SCAN-FAILED", "Error Code: " + errorCode);
                    EventBus.getDefault().post(new ConnectionFailedEvent());
                }
            };
        }
    }

    //simple method for obtaining check sums for PROTOCOLS
    public static final byte checkSum(byte[] buf) {
        // XORs all bytes together, so an empty array gives 0. Example: {0x01, 0x02, 0x04} gives
        // 0x07, and {0x0F, 0xF0} gives 0xFF, which as a signed Java byte is -1.
        byte xorValue = 0; // Type byte is 8 bits
        for (byte value : buf)
            xorValue ^= value;
        return xorValue;
    }

    //MASTER FUN | this method unpairs a device through the hidden removeBond method
    private void unpairDevice(BluetoothDevice device) {
        // removeBond is looked up by name with no parameters and invoked through reflection; any
        // exception, including the method not being found, is caught and only logged.
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("UNPAIRERR", e.getMessage());
        }
    }

    //This callback occurs from app versions ALL TO LOLLIPOP
    //gives to us the device + rssi of the connectable device
    @Override
    public void onLeScan(final BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
        // Relies on devices having been created by startScan. The legacy callback can fire
        // repeatedly for the same advertiser, and the list makes each one count once per scan.
        if (!devices.contains(btDevice)) {

            devices.add(btDevice);
            if (btDevice.getName() != null) {
                if (btDevice.getName().equalsIgnoreCase(PILLTAKER)) {
                    Log.e("LORRARIA-BLE/DEVICE", btDevice.toString());
                    bluetoothDevice = btDevice;
                    // Unlike the API 21+ path, a match here connects immediately, and
                    // connectToDevice also stops the scan.
                    connectToDevice(btDevice);
                } else
                    Log.e("LORRARIA-BLE/DEVICE", btDevice.toString() + " - " + btDevice.getName());
            } else {
                Log.e("LORRARIA-BLE/DEVICE", btDevice.toString() + " - " + btDevice.getAddress());
            }

        }

    }

    //checks that the bluetooth adapter exists and is enabled
    public boolean checkAdapter() {
        // Returns true only when an adapter exists and is enabled; a missing adapter and a
        // disabled one both give false. Also caches btManager and btAdapter as a side effect.
        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        if (btAdapter != null && !btAdapter.isEnabled())
            return false;
        if (btAdapter != null)
            return true;
        return false;
    }

    //MASTER FUN | asks to enable bluetooth and starts scanning if needed
    public boolean startScan() {
        // Fresh lists on each call, so devices seen in an earlier scan are handled again.
        results = new ArrayList<byte[]>();
        devices = new ArrayList<BluetoothDevice>();

        // Works as a toggle: a call while a session is active tears it down, posts
        // ConnectionFailedEvent and returns false instead of starting another scan.
        if (started) {
            stopScan();
            EventBus.getDefault().post(new ConnectionFailedEvent());
            started = false;
            return false;
        }
        // Clears per-session flags; manualDisconnect must be false so an unexpected drop in this
        // session gets its single retry.
        foundDevice = false;
        manualDisconnect = false;
        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // If Bluetooth is off, only the enable request is launched and false is returned with
        // started still false, so the caller has to call startScan again once the user turns it
        // on.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = btAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // An empty filter list lets every advertisement reach onScanResult, where matching
            // happens by name.
            filters = new ArrayList<ScanFilter>();
        }

        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = btAdapter.getBluetoothLeScanner();
        }
        // scanLeDevice swallows start exceptions, so true here means a scan was requested and the
        // timeout armed.
        scanLeDevice(true);
        started = true;
        return true;
    }

    public void connectToDevice(BluetoothDevice device) {
        // Only one GATT connection is kept: the previous one is closed before a new one opens,
        // including on the reconnect path in onConnectionStateChange.
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        // autoConnect is true, so the attempt has no timeout of its own and the stack waits until
        // the device is reachable; this object receives every GATT callback for the connection.
        BluetoothGatt gatt = device.connectGatt(activity, true, this);
        bluetoothGatt = gatt;
        // Stops scanning without cancelling the 45-second timeout, which stays armed until
        // stopScan removes it or it fires.
        scanLeDevice(false);
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // A new handler on the application's handler thread is made on every start and
            // replaces the previous reference, so stopScan can only cancel tasks posted to the
            // latest one.
            connFailedHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            connFailedRunnable = new Runnable() {
                @Override
                public void run() {
                    //if scanning for more than 45 seconds
                    //and still not connected we fail :(
                    if (!connected && btAdapter.isEnabled()) {
                        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + Thread.currentThread().getName() + "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                        stopScan();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ConnectionFailedEvent());
                            }
                        });
                    }
                    try {
                        //Before version 21 the legacy LE scan is used
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            btAdapter.stopLeScan(SyncPillDeviceService.this);
                            Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                        } else {
                            Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                            mLEScanner.stopScan(mScanCallback);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            connFailedHandler.postDelayed(connFailedRunnable, 45000);

            // Start errors are swallowed here, so a scan that failed to start surfaces only
            // through onScanFailed or the timeout.
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    btAdapter.startLeScan(this);
                    Log.e("LORRARIA-BLE/SCAN_START", "started scanning");
                } else {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                    Log.e("LORRARIA-BLE/SCAN_START", "started scanning");
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    btAdapter.stopLeScan(this);
                    Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                } else {
                    Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                    mLEScanner.stopScan(mScanCallback);
                }
            } catch (Exception ignored) {
            }

        }
    }

    //MASTER CALLBACK | THIS triggers when a connection change occurs
    //It could be connection/disconnection from the device.
    @Override
    @SuppressLint("NewApi")
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Each state change adopts the callback's gatt as the current connection.
        this.bluetoothGatt = gatt;
        Log.e("STATE", "android.bluetooth.profile.extra.STATE " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A successful connect re-arms the single reconnect attempt for later drops.
            triedConnecting = false;
            //we are connected, we start the discovery of services after a delay of 7 seconds
            if (bluetoothGatt != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The inner runnable reads the bluetoothGatt field when it fires 7000 ms
                        // later on the application's handler thread, so discovery runs on
                        // whichever connection is current at that moment.
                        new Handler(DagaApplication.getInstance().getHandlerThread().getLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothGatt.discoverServices();
                            }
                        }, 7000);
                    }
                });
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!manualDisconnect) {
                //lost connection
                if (!triedConnecting) {
                    // First unexpected drop: the retry is marked as used and the same device is
                    // reconnected; a second drop before any successful connect takes the failure
                    // branch below.
                    triedConnecting = true;
                    connectToDevice(gatt.getDevice());
                } else {
                    // After this, and after stopScan, manualDisconnect stays true until startScan
                    // begins a new session. Later drops before then therefore fail at once without
                    // a retry.
                    manualDisconnect = true;
                    connected = false;
                    triedConnecting = true;
                    started = false;
                    stopScan();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ConnectionFailedEvent());
                        }
                    });

                }
            } else {
                // Intended disconnect: teardown runs again and listeners still receive
                // ConnectionFailedEvent.
                stopScan();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ConnectionFailedEvent());
                    }
                });

            }
        }
        // After every state change on a non-main thread, any scan still running is stopped and
        // classic discovery cancelled, using whichever scanner the API level provides.
        if (!Thread.currentThread().getName().equalsIgnoreCase("main") && btAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLEScanner != null) {
                mLEScanner.stopScan(mScanCallback);
            } else {
                btAdapter.stopLeScan(this);
            }
            btAdapter.cancelDiscovery();
        }
    }

    //Callback for the service discovery
    //Here we should get the services uids
    @Override
    @SuppressLint("NewApi")
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE", "Services Discovered");
        // Resets the descriptor-write counter for this connection before new work is queued.
        allDescriptorsReady = 1;
        // Zero-filled data passed with each READ_D command; the READ_D branch of
        // performNextCommand uses only the descriptor.
        byte[] command = new byte[20];
        try {
            // If the service is missing, mSVC is null and the characteristic lookup throws; the
            // user then sees a toast, and the loop below works with whatever readCharacs held
            // before.
            reloadComponents();
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.resources_unavailable), Toast.LENGTH_LONG).show();
                }
            });
        }
        //We read the notification descriptor of every characteristic
        //Notifications are set up once it has been read
        for (int i = 0; i < 4; i++) {
            // Characteristics absent from the service are skipped, while one that lacks the
            // PILLTAKER__DESCR descriptor aborts the connection.
            if (readCharacs[i] != null) {
                BluetoothGattDescriptor desc = readCharacs[i].getDescriptor(UUID.fromString(PILLTAKER__DESCR));
                if (desc != null)
                    queueService.sendCommandToConnectedMachine(new Command(desc, command, Command.READ_D), activity);
                else {
                    stopScan();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ConnectionFailedEvent());
                        }
                    });
                }
            }
        }
    }

    //This method reloads the components of the connection/machine data
    private void reloadComponents() {
        // Must run after service discovery: getService returns null before that or when the device
        // lacks the service, and the next line then throws NullPointerException. The descriptor
        // callbacks rerun it so the cached objects come from the current gatt.
        mSVC = bluetoothGatt.getService(UUID.fromString(PILLTAKER_SERVICE));
        readCharacs[0] = mSVC.getCharacteristic(UUID.fromString(PILLTAKER__CHARAC_READ[0]));
        readCharacs[1] = mSVC.getCharacteristic(UUID.fromString(PILLTAKER__CHARAC_READ[1]));
        readCharacs[2] = mSVC.getCharacteristic(UUID.fromString(PILLTAKER__CHARAC_READ[2]));
        readCharacs[3] = mSVC.getCharacteristic(UUID.fromString(PILLTAKER__CHARAC_READ[3]));
        writeCharac = mSVC.getCharacteristic(UUID.fromString(PILLTAKER__CHARAC_WRITE));
    }

    //This prints all of the characteristics of every service of the device
    private void checkChars(BluetoothGatt gatt) {
        // Debug dump of every service, characteristic, property bit and descriptor; apart from
        // adopting gatt as the current connection it changes no state.
        this.bluetoothGatt = gatt;
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService services1 : services) {
            Log.e("LORRARIA-BLE/SERVICET", "\n" + services1.getUuid().toString() + "\n");
            List<BluetoothGattCharacteristic> charcs = services1.getCharacteristics();
            for (BluetoothGattCharacteristic charc : charcs) {
                // Writable means PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE is set; each later
                // test checks a single property bit on its own.
                if ((charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                        && (charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOT PERFORM WRITES");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN WRITE - VALUE - " + Arrays.toString(charc.getValue()));
                }
                if ((charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOT PERFORM READS");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN READ - VALUE - " + Arrays.toString(charc.getValue()));
                }
                if ((charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOT PERFORM INDICATE");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN INDICATE");
                }
                if ((charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOT PERFORM NOTIFY");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOTIFY ");
                }
                if ((charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOT WRITE WITHOUT RESPONSE");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN WRITE WITHOUT RESPONSE ");
                }
                if ((charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOT PERFORM BROADCAST");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN BROADCAST ");
                }
                if ((charc.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN NOT PERFORM EXTENDED PROP");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", charc.getUuid().toString() + " CAN EXTENDED PROP ");
                }
                for (BluetoothGattDescriptor descriptor : charc.getDescriptors()) {
                    Log.e("LORRARIA-BLE/DESCRIPT", "||****// " + descriptor.getUuid().toString());
                }
            }
        }
    }

    /**
     * Pass-through overrides that keep the base class behaviour.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    //method which prints information on the callback
    @SuppressLint("NewApi")
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        // Clearing takingTooLong marks that a read or write callback arrived after
        // performNextCommand set the flag.
        takingTooLong = false;
        final byte[] data = characteristic.getValue();
        // Null or empty values log NO DATA; otherwise the value is logged as text and as hex, so
        // bytes 0x48 0x69 give "Hi" and "48 69 ".
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            String value = new String(data) + "\n" + stringBuilder.toString();
            Log.e("LORRARIA-BLE/BROADC", characteristic.getUuid() + " VALUE  " + value);

        } else {
            Log.e("LORRARIA-BLE/BROADC", characteristic.getUuid() + " VALUE  NO DATA ");
        }
    }

    //method to do on read
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        this.bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/READ", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));
        // Read results are only logged and are not handed to any other component.
        broadcastUpdate(characteristic);
    }

    //MASTER CALLBACK |here we get the feeds, the responses and everything from the device's characteristics
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.bluetoothGatt = gatt;
        final byte[] data = characteristic.getValue();
        Log.e("CHANGE", "CHANGE RECIEVED");
        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));
        String value = new String(data) + "\n" + stringBuilder.toString();
        Log.e("LORRARIA-BLE/CHANGEC", characteristic.getUuid() + " VALUE  " + value);

        // The first notification marks the link as live, which makes the 45-second timeout skip
        // its failure branch.
        connected = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                connected = true;


            }
        });
    }

    //method to do on write
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        this.bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/WRITE", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));
        broadcastUpdate(characteristic);
        characteristic.getValue();
    }

    //method to do on read
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        this.bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/PREP-DESCR", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));
        reloadComponents();
        // Clears the waiting flag that performNextCommand set when it issued the descriptor read.
        queueService.setmWaitingCommandResponse(false);
        // Every descriptor read, not only the last, enables notifications on all four
        // characteristics and queues a WRITE_D for each, so the four reads queued in
        // onServicesDiscovered can lead to sixteen writes.
        for (int i = 0; i < 4; i++) {
            // setCharacteristicNotification only registers the characteristic locally; the device
            // starts sending once the enable value reaches its descriptor through the queued
            // write.
            if (bluetoothGatt.setCharacteristicNotification(readCharacs[i], true)) {
                Log.e("LORRARIA-BLE/PREP-DESCR", "SETTING UP NOTIFICATION CHARACTERISTIC " + i);
                BluetoothGattDescriptor desc = readCharacs[i].getDescriptor(UUID.fromString(PILLTAKER__DESCR));
                // The value is stored on the descriptor object itself, which is what
                // writeDescriptor sends when performNextCommand handles the WRITE_D command.
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                queueService.sendCommandToConnectedMachine(new Command(desc, desc.getValue(), Command.WRITE_D), activity);
            } else {
                Log.e("LORRARIA-BLE/PREP-DESCR", "UNABLE TO SETUP NOTIFICATION");
            }
        }
    }

    //Method to do on write, we use it like a on-enable for receving feeds
    @SuppressLint("NewApi")
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        this.bluetoothGatt = gatt;
        // Frees the queue's waiting flag before the counter below decides between dequeuing and
        // resetting.
        queueService.setmWaitingCommandResponse(false);
        Log.e("LORRARIA-BLE/WRITE", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " FROM CHARACTESRISTIC = " + descriptor.getCharacteristic().getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));
        Log.e("LORRARIA-BLE/PREP-DESCR", "DESCRIPTOR NOTIFICATION SETUP FINISHED, SHOULD START RECIEVEING FEED");
        reloadComponents();
        // allDescriptorsReady starts at 1, so the writes that see 1, 2 and 3 each bump it and
        // dequeue the next command. The fourth write sees 4, which is greater than 3, and
        // reinitializes the queue instead. onServicesDiscovered sets the counter back to 1 for
        // each connection.
        if (allDescriptorsReady > 3) {
            queueService.initialize();
        } else {
            allDescriptorsReady++;
            queueService.dequeCommand(activity);
        }
    }

    /****BRIDGES FOR THE SERVICES***/

    //This sends the bluetooth message of the command to the device and dequeues the next one
    //Command types: 0 read characteristic, 1 read descriptor, 2 write characteristic, 3 write descriptor
    public void performNextCommand(final PerformNextCommandEvent event) {
        // GATT operations are issued on the UI thread, one per event.
        activity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // With no connection there is nothing to send to, so the session is torn down and
                // failure posted.
                if (bluetoothGatt != null) {
                    if (event.getCommand().getType() == Command.WRITE_C) {
                        BluetoothGattCharacteristic characteristic = event.getCommand().getCharac();
                        if (characteristic != null) {
                            // The command's data is stored on the characteristic just before the
                            // write; WRITE_TYPE_DEFAULT requests an acknowledged write, answered
                            // in onCharacteristicWrite.
                            characteristic.setValue(event.getCommand().getData());
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            bluetoothGatt.writeCharacteristic(characteristic);
                            // The waiting flag is set only when an operation was actually issued;
                            // a command with a null target leaves it unchanged.
                            queueService.setmWaitingCommandResponse(true);
                        }
                    } else if (event.getCommand().getType() == Command.READ_C) {
                        BluetoothGattCharacteristic characteristic = event.getCommand().getCharac();
                        if (characteristic != null) {
                            bluetoothGatt.readCharacteristic(characteristic);
                            queueService.setmWaitingCommandResponse(true);
                        }
                    } else if (event.getCommand().getType() == Command.WRITE_D) {
                        BluetoothGattDescriptor descriptor = event.getCommand().getDescr();
                        if (descriptor != null) {
                            bluetoothGatt.writeDescriptor(descriptor);
                            queueService.setmWaitingCommandResponse(true);
                        }
                    } else if (event.getCommand().getType() == Command.READ_D) {
                        BluetoothGattDescriptor descriptor = event.getCommand().getDescr();
                        if (descriptor != null) {
                            bluetoothGatt.readDescriptor(descriptor);
                            queueService.setmWaitingCommandResponse(true);
                        }
                    }
                    // Whatever the command type, the queue is asked for the next command straight
                    // after issuing this one, while the waiting flag set above is still true.
                    takingTooLong = true;
                    queueService.dequeCommand(activity);
                } else {
                    stopScan();
                    EventBus.getDefault().post(new ConnectionFailedEvent());
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public void stopScan() {
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + Thread.currentThread().getName() + "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // The timeout is cancelled twice, at once on the calling thread and again from the UI
        // thread; removeCallbacksAndMessages(null) clears every task on that handler, not only the
        // timeout.
        if (connFailedHandler != null) {
            if (connFailedRunnable != null)
                connFailedHandler.removeCallbacks(connFailedRunnable);

            connFailedHandler.removeCallbacksAndMessages(null);
        }
        activity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (connFailedHandler != null) {
                    if (connFailedRunnable != null)
                        connFailedHandler.removeCallbacks(connFailedRunnable);

                    connFailedHandler.removeCallbacksAndMessages(null);
                }
            }
        });


        // Resets session state so the next startScan begins fresh; manualDisconnect is set so any
        // disconnect callback that still arrives takes the no-retry branch.
        connected = false;
        sentCommands = 0;
        manualDisconnect = true;
        askedPerformance = false;
        started = false;
        queueService.initialize();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        // Stops the scanner matching the API level and cancels classic discovery; these calls also
        // run when no scan is active.
        if (btAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLEScanner != null) {
                mLEScanner.stopScan(mScanCallback);
            } else {
                btAdapter.stopLeScan(this);
            }
            btAdapter.cancelDiscovery();
        }
    }

}
