/*
 * Runs one Bluetooth LE sync session with a pill dispenser. It scans for a device whose name
 * matches PILLTAKER and whose address matches the "PillTakerMAC" preference, connects over GATT,
 * and turns on notifications for four read characteristics. It then drives a fixed exchange of
 * commands: set the date, read the time and performance, then either rewrite the reminder schedule
 * from the local database or skip it. Every characteristic and descriptor read or write is wrapped
 * in a Command and queued in QuequeService; performNextCommand issues it on the UI thread. Which
 * step comes next is held in boolean flags that onCharacteristicChanged reads when each device
 * notification arrives. stopScan ends the session, and progress, success and failure reach the UI
 * as EventBus events posted from the UI thread.
 */
package es.zenravia.daga.utils.models.Services;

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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.utils.models.Command;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PillTakerBleAlertEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PillTakerBleProgressEvent;
import es.zenravia.daga.utils.models.Services.BleUtils.PillPetitionService;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * The instance is itself the GATT callback passed to connectGatt and the LeScanCallback used on
 * pre-Lollipop systems, so all connection, discovery and notification events for a session arrive
 * on these methods and share the fields below.
 */
public class PillTakerBleService extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Advertised device name that a scan result must match, compared case-insensitively, before
     * its address is checked against the stored preference.
     */
    public static final String PILLTAKER = "iChoicePR1";

    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter btAdapter;
    /**
     * Holds the queued Commands; the callbacks clear its waiting flag when the device answers, and
     * performNextCommand sets it after issuing each GATT operation.
     */
    private QuequeService queue;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    BluetoothGatt bluetoothGatt;
    Activity activity;
    private BluetoothManager btManager;
    /**
     * Devices already seen in the current scan, so that each one is examined once; startScan
     * replaces it with a new list.
     */
    private List<BluetoothDevice> devices;
    /**
     * Handler and runnable for the 45-second scan timeout armed by scanLeDevice(true); stopScan
     * removes them so a finished session is not reported as failed later.
     */
    private Handler connFailedHandler;
    private Runnable connFailedRunnable;
    BluetoothDevice bluetoothDevice;
    BluetoothGattService mSVC;
    BluetoothGattCharacteristic writeCharac;
    List<byte[]> results;
    /**
     * Filled by reloadComponents in the same order as the four read-characteristic UUIDs;
     * onServicesDiscovered and onDescriptorRead walk all four indexes.
     */
    BluetoothGattCharacteristic [] readCharacs = new BluetoothGattCharacteristic[4];
    /**
     * True while a scan session runs; startScan called with this set stops the session instead of
     * starting a new one.
     */
    boolean started = false;
    /**
     * Once set, a disconnect is reported as the end of the session rather than retried; stopScan
     * sets it.
     */
    boolean manualDisconnect = false;
    boolean waitingForScheduleClear = false;
    int bytecounter = 0;
    boolean startedPackageSend = false;
    boolean recievingSchedules = false;

    /**
     * Set after the first GET_PERFORMANCE reply; while true, every notification is fed to
     * decodePerformance until a SYNC_OK closes the performance data.
     */
    static boolean decodingPerformance = false;
    /**
     * Allows one automatic reconnect after an unplanned disconnect; reset when a connection
     * succeeds.
     */
    boolean triedConnecting = false;
    /**
     * Counts completed notification-descriptor writes, starting from 1 in onServicesDiscovered;
     * the write that finds it above 3 starts the command exchange.
     */
    int allDescriptorsReady = 1;
    boolean waitingForPerformanceClear = false;
    boolean setTimeAsked = false;
    boolean setSync = false;
    /**
     * Set when performNextCommand issues an operation and cleared by broadcastUpdate when a read
     * or write callback delivers a value.
     */
    private boolean takingTooLong = false;
    private boolean connected = false;
    private boolean askedPerformance = false;
    /**
     * Number of schedule packets queued in the current session; stopScan resets it.
     */
    private int sentCommands = 0;
    /**
     * Guards the Lollipop scan callback so only one matching device is connected per service
     * instance.
     */
    private boolean foundDevice = false;

    /**
     * Second and third steps of the date-setting chain that begins with setTimeAsked; each SYNC_OK
     * moves the chain one step forward.
     */
    private boolean setAlTime = false;
    private boolean setResTime = false;

    public static final String PILLTAKER_SERVICE = "";
    public static final String[] PILLTAKER__CHARAC_READ = new String[]{"", "", "", ""};
    public static final String PILLTAKER__CHARAC_WRITE = "";
    public static final String PILLTAKER__DESCR = "";

    /**
     * Initializes PillPetitionService and a fresh command queue. The activity supplies the
     * context, the preferences and the UI thread used by every callback.
     */
    public PillTakerBleService(Activity activity) {
        this.activity = activity;
        PillPetitionService.init();
        this.queue = new QuequeService();
        queue.initialize();
    }

    /**
     * Leaves activity and queue unset; scanning and the GATT callbacks need both, so only the
     * Activity constructor prepares a usable instance.
     */
    public PillTakerBleService() {
    }

    /**
     * XOR of every byte of the message. An empty array gives 0, and XOR can never overflow a byte;
     * for example {0x01, 0x03} gives 0x02.
     */
    public static final byte checkSum(byte[] message) {
        byte sum = 0;
        for (byte b : message) {
            sum = (byte) (sum ^ b);
        }
        return sum;
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection because it is not public API; any
     * failure is only logged and the connection attempt goes on.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("UNPAIRERR", e.getMessage());
        }
    }

    /**
     * Scan callback for Lollipop and later. Because startScan uses an empty filter list, every
     * nearby device arrives here and the matching is done in code.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            BluetoothDevice dev = result.getDevice();
            // The devices list makes each device count once per scan, even though low-latency
            // scanning reports it many times.
            if (!devices.contains(dev)) {
                devices.add(dev);


                if (dev.getName() != null) {
                    // Connects only when the name matches PILLTAKER, no device has been taken yet,
                    // and the address equals the stored "PillTakerMAC" preference, both compared
                    // case-insensitively.
                    if (dev.getName().equalsIgnoreCase(PillTakerBleService.PILLTAKER) && !foundDevice && dev.getAddress().equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(activity).getString("PillTakerMAC", ""))) {
                        // Removes any existing bond before connecting, so the device is approached
                        // fresh each session.
                        unpairDevice(dev);
                        foundDevice = true;
                        Log.e("LORRARIA-BLE/CALLBCK", String.valueOf(callbackType));
                        Log.e("LORRARIA-BLE/DEVICE", result.toString());

                        bluetoothDevice = dev;

                        // connectToDevice also stops the scan, so no further results are processed
                        // for this session.
                        connectToDevice(dev);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.config_searching_devices)));
                            }
                        });
                    } else {
                        Log.e("LORRARIA-BLE/DEVICE", (result.getDevice().toString() + " - " + result.getDevice().getName()));
                    }

                } else {
                    Log.e("LORRARIA-BLE/DEVICE", result.getDevice().toString() + " - " + result.getDevice().getAddress());
                }

            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.e("LORRARIA-BLE/DEVICE-RES", sr.toString());
            }
        }

        // A scan that cannot start ends the attempt at once; the UI is told through
        // ConnectionFailedEvent.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("LORRARIA-BLE/SCAN-FAILED", "Error Code: " + errorCode);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ConnectionFailedEvent());
                }
            });

        }
    };

    /**
     * Pre-Lollipop scan callback with the same name and address matching. It has no foundDevice
     * guard and relies only on the devices list to avoid repeats.
     */
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if (!devices.contains(bluetoothDevice)) {
            devices.add(bluetoothDevice);


            if (bluetoothDevice.getName() != null) {
                if (bluetoothDevice.getName().equalsIgnoreCase(PillTakerBleService.PILLTAKER) && bluetoothDevice.getAddress().equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(activity).getString("PillTakerMAC", ""))) {
                    Log.e("LORRARIA-BLE/DEVICE-PILL", bluetoothDevice.toString());

                    this.bluetoothDevice = bluetoothDevice;
                    connectToDevice(bluetoothDevice);
                } else {
                    Log.e("LORRARIA-BLE/DEVICE", bluetoothDevice.toString() + " - " + bluetoothDevice.getName());
                }

            } else {
                Log.e("LORRARIA-BLE/DEVICE", bluetoothDevice.toString() + " - " + bluetoothDevice.getAddress());
            }

        }
    }

    /**
     * Looks up and caches the adapter for getAdapter. Returns true only when an adapter exists and
     * is enabled.
     */
    public boolean checkAdapter() {
        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();

        if (getAdapter() == null || !getAdapter().isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts a session, or ends a running one. It returns true only when scanning actually begins.
     * With a disabled adapter it asks the system to enable it and returns false, so the caller has
     * to call again later; with no adapter it returns false.
     */
    public boolean startScan() {
        // The lists are replaced before the started check, so even a cancel leaves no devices from
        // the last scan.
        results = new ArrayList<>();
        devices = new ArrayList<>();

        if (started) {
            stopScan();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ConnectionFailedEvent());
                }
            });
            started = false;
            return false;
        }
        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();

        if (btAdapter != null) {
            if (btAdapter.isEnabled()) {

                // From Lollipop on, the newer LeScanner is used with low-latency mode and no
                // filters; older systems fall back to startLeScan in scanLeDevice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mLEScanner = btAdapter.getBluetoothLeScanner();
                    settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    filters = new ArrayList<ScanFilter>();
                }

                scanLeDevice(true);
                started = true;
                return true;
            } else{
                btAdapter.enable();
            }
        }
        return false;
    }

    /**
     * Closes any earlier GATT client before opening a new one with autoConnect off, so only one
     * client exists. The scan then stops, but the 45-second timeout stays armed until stopScan or
     * until it fires.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        bluetoothGatt = device.connectGatt(activity, false, PillTakerBleService.this);
        Log.e("LORRARIA-BLE/DEVICE", "BEGINNING CONNECTION TO " + device.toString() + " - " + device.getName());
        scanLeDevice(false);// will stop after first device detection
    }

    /**
     * With enable true, arms the connection timeout and starts the scan for the running API level;
     * with false, only stops the scan. Scanner exceptions are swallowed in both paths.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {

            // A new handler is bound to the application's handler thread on every scan; stopScan
            // clears only the latest one.
            connFailedHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            connFailedRunnable = new Runnable() {
                @Override
                public void run() {

                    // connected is set only in onServicesDiscovered, so the timeout reports
                    // failure unless services were found within 45 seconds. The scan is stopped in
                    // either case.
                    if(!connected && btAdapter.isEnabled()) {

                        stopScan();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ConnectionFailedEvent());
                                EventBus.getDefault().post(new PillTakerBleAlertEvent(activity.getString(R.string.failed_pill_sync_long),false));
                            }
                        });
                    }
                    try{

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            btAdapter.stopLeScan(PillTakerBleService.this);
                            Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                        } else {
                            Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                            mLEScanner.stopScan(mScanCallback);
                        }
                    } catch(Exception ex){

                    }
                }
            };
            // 45000 ms, that is 45 seconds from the start of the scan.
            connFailedHandler.postDelayed(connFailedRunnable, 45000);

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    btAdapter.startLeScan(PillTakerBleService.this);
                    Log.e("LORRARIA-BLE/SCAN_START", "started scanning");
                } else {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                    Log.e("LORRARIA-BLE/SCAN_START", "started scanning");
                }
            } catch (Exception ex) {

            }

        } else {
            try {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    btAdapter.stopLeScan(PillTakerBleService.this);
                    Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                } else {
                    Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                    mLEScanner.stopScan(mScanCallback);

                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Keeps the latest GATT handle. A connect schedules service discovery; a disconnect either
     * retries once or ends the session. Last, when called off the main thread, scanning and
     * discovery are stopped again.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

        this.bluetoothGatt = gatt;
        Log.e("STATE", "android.bluetooth.profile.extra.STATE " + newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // A successful connect re-allows one retry for the next unplanned drop.
            triedConnecting = false;
            if (bluetoothGatt != null) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final Handler mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

                        EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.starting_bluetooth)));
                        // Service discovery starts 3500 ms after the connect, on the handler
                        // thread; it is posted from the UI thread together with the progress
                        // event.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                bluetoothGatt.discoverServices();

                            }
                        }, 3500);
                    }
                });
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Clearing connected lets the timeout runnable count the session as failed if it fires
            // later.
            connected = false;
            if(!manualDisconnect) {
                // The first unplanned drop reconnects to the same device. A second drop marks the
                // session as ended, records the current time under "last_prescription_modified"
                // and reports failure.
                if (!triedConnecting) {
                    triedConnecting = true;
                    connectToDevice(bluetoothDevice);
                } else {
                    manualDisconnect = true;
                    triedConnecting = true;
                    started = false;
                    stopScan();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("last_prescription_modified",new DateTime().getMillis()).commit();
                            EventBus.getDefault().post(new ConnectionFailedEvent());
                            EventBus.getDefault().post(new PillTakerBleAlertEvent(activity.getString(R.string.failed_pill_sync_long), false));
                        }
                    });
                }
            }else{
                // After stopScan has set manualDisconnect, a disconnect only confirms that the
                // session is over.
                stopScan();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ConnectionFailedEvent());
                    }
                });
            }
        }

        // Callbacks normally arrive on a binder thread rather than "main", so in that case
        // scanning and classic discovery are stopped again before the link is used.
        if(!Thread.currentThread().getName().equalsIgnoreCase("main")){
            if(getAdapter()!= null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLEScanner != null) {
                    mLEScanner.stopScan(mScanCallback);
                } else {
                    getAdapter().stopLeScan(PillTakerBleService.this);
                }
                getAdapter().cancelDiscovery();
            }
        }
    }


    /**
     * Marks the session connected, which keeps the timeout from reporting failure. It resets the
     * descriptor counter, resolves the characteristics, and queues a READ_D of the notification
     * descriptor for each read characteristic found; a characteristic without that descriptor ends
     * the session.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        this.bluetoothGatt = gatt;
        connected = true;
        Log.e("LORRARIA-BLE","Services Discovered");
        allDescriptorsReady = 1;

        // Twenty zero bytes carried by each READ_D command; a descriptor read does not send them.
        byte[] descriptorPayload = new byte[20];

        try {

            // If the lookup throws, only a toast is shown, and the loop below works with whatever
            // readCharacs already holds.
            reloadComponents();
        } catch (Exception ex) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(activity, activity.getString(R.string.resources_unavailable), Toast.LENGTH_LONG).show();

                }
            });
        }

        for (int i = 0; i < 4; i++) {
            if (readCharacs[i] != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.preparing_sync)));


                    }
                });
                BluetoothGattDescriptor descr = readCharacs[i].getDescriptor(UUID.fromString(SyncPillDeviceService.PILLTAKER__DESCR));
                if (descr != null) {
                    queue.sendCommandToConnectedMachine(new Command(descr, descriptorPayload, Command.READ_D), activity);
                } else {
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

    /**
     * Re-resolves the service and the five characteristics from the current bluetoothGatt, which
     * callbacks may replace. getService returns null when the service is missing, so the next line
     * then throws.
     */
    private void reloadComponents() {

        mSVC = bluetoothGatt.getService(UUID.fromString(SyncPillDeviceService.PILLTAKER_SERVICE));
        readCharacs[0] = mSVC.getCharacteristic(UUID.fromString(SyncPillDeviceService.PILLTAKER__CHARAC_READ[0]));
        readCharacs[1] = mSVC.getCharacteristic(UUID.fromString(SyncPillDeviceService.PILLTAKER__CHARAC_READ[1]));
        readCharacs[2] = mSVC.getCharacteristic(UUID.fromString(SyncPillDeviceService.PILLTAKER__CHARAC_READ[2]));
        readCharacs[3] = mSVC.getCharacteristic(UUID.fromString(SyncPillDeviceService.PILLTAKER__CHARAC_READ[3]));
        writeCharac = mSVC.getCharacteristic(UUID.fromString(SyncPillDeviceService.PILLTAKER__CHARAC_WRITE));
    }

    /**
     * Logs every service, each characteristic's write, read, indicate, notify, no-response,
     * broadcast and extended-property bits, and its descriptors; it changes no state.
     */
    private void checkChars(BluetoothGatt gatt) {

        this.bluetoothGatt = gatt;
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService ser : services) {

            Log.e("LORRARIA-BLE/SERVICET", "\n" + ser.getUuid().toString() + "\n");
            List<BluetoothGattCharacteristic> charac = ser.getCharacteristics();
            for (BluetoothGattCharacteristic chr : charac) {

                if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 && (chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOT PERFORM WRITES");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN WRITE - VALUE - " + Arrays.toString(chr.getValue()));
                }

                if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOT PERFORM READS");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN READ - VALUE - " + Arrays.toString(chr.getValue()));
                }

                if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOT PERFORM INDICATE");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN INDICATE");
                }

                if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOT PERFORM NOTIFY");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOTIFY ");
                }

                if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOT WRITE WITHOUT RESPONSE");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN WRITE WITHOUT RESPONSE ");
                }

                if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOT PERFORM BROADCAST");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN BROADCAST ");
                }

                if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) == 0) {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN NOT PERFORM EXTENDED PROP");
                } else {
                    Log.e("LORRARIA-BLE/CHARACT", chr.getUuid().toString() + " CAN EXTENDED PROP ");
                }

                for (BluetoothGattDescriptor desc : chr.getDescriptors()) {
                    Log.e("LORRARIA-BLE/DESCRIPT", "||****// " + desc.getUuid().toString());
                }

            }
        }

    }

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

    /**
     * Clears takingTooLong to show the device answered the last operation, then logs the
     * characteristic's value or "NO DATA".
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {

        takingTooLong = false;
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("", byteChar));
            String string = new String(data) + "\n" + stringBuilder.toString();

            Log.e("LORRARIA-BLE/BROADC", characteristic.getUuid() + " VALUE  " + string);

        } else {
            Log.e("LORRARIA-BLE/BROADC", characteristic.getUuid() + " VALUE  " + "NO DATA ");
        }
    }

    /**
     * Reads only log the value; session progress is driven by notifications in
     * onCharacteristicChanged.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        this.bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/READ", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));

        broadcastUpdate(characteristic);


    }

    /**
     * Advances the session on each device notification. Performance decoding is checked first, so
     * its packets are never mistaken for other types; after that the packet type decides. Each
     * SYNC_OK acknowledges the last write, and the flag branches below pick the next step in a
     * fixed priority order. The usual path: date chain, GET_TIME, performance, clear performance,
     * then either the schedule clear and packets or SET_SYNC_OK directly, and finally success.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        this.bluetoothGatt = gatt;

        byte[] data = characteristic.getValue();
        Log.e("CHANGE", "CHANGE RECIEVED");

        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("", byteChar));
        String string = new String(data) + "\n" + stringBuilder.toString();

        Log.e("LORRARIA-BLE/CHANGEC", characteristic.getUuid() + " VALUE  " + string);


        // askedPerformance stays set while decoding, so if decoding is later switched off without
        // the SYNC_OK seen here, a SYNC_OK still triggers CLEAR_PERFORMANCE through that branch.
        if (decodingPerformance) {
            askedPerformance = true;
            if (PillPetitionService.isType(data, PillPetitionService.SYNC_OK)) {

                decodingPerformance = false;
                askedPerformance = false;
                // Publishes what was decoded before asking the device to clear its performance
                // data; the next SYNC_OK is then handled as waitingForPerformanceClear.
                PillPetitionService.publishStatusChanges(activity);

                byte[] instruction = PillPetitionService.CLEAR_PERFORMANCE;
                // The notification is the reply to the previous command, so the queue's waiting
                // flag is cleared before the next write is queued.
                queue.setmWaitingCommandResponse(false);
                queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);
                waitingForPerformanceClear = true;
            } else {
                PillPetitionService.decodePerformance(data);
            }

        } else if (PillPetitionService.isType(data, PillPetitionService.GET_TIME)) {

            // The time reply comes after the date chain; it is decoded, then the performance data
            // is requested.
            PillPetitionService.decodeDate(data);

            byte[] instruction = PillPetitionService.GET_PERFORMANCE;
            queue.setmWaitingCommandResponse(false);
            askedPerformance = true;

            queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.reading_device_data)));

                }
            });


        } else if (PillPetitionService.isType(data, PillPetitionService.GET_SCHEDULES)) {

            // recievingSchedules makes the next SYNC_OK end the session as a success.
            recievingSchedules = true;
            PillPetitionService.buildScheduleFromBytes(data);


        } else if (PillPetitionService.isType(data, PillPetitionService.SET_TIME)) {
        } else if (PillPetitionService.isType(data, PillPetitionService.CLEAR_SCHEDULE)) {
        } else if (PillPetitionService.isType(data, PillPetitionService.GENERATE_SCHEDULE)) {
        } else if (PillPetitionService.isType(data, PillPetitionService.SET_SYNC_OK)) {


        } else if (PillPetitionService.isType(data, PillPetitionService.SYNC_ERR)) {


            // The device reported an error: the session ends and the prescription-save error is
            // shown.
            stopScan();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ConnectionFailedEvent());

                }
            });

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(activity, activity.getString(R.string.error_saving_prescription), Toast.LENGTH_LONG).show();

                }
            });

        } else if (PillPetitionService.isType(data, PillPetitionService.GET_PERFORMANCE)) {

            // Only the first performance packet comes through this branch; decodingPerformance
            // sends the rest to the top of the method.
            PillPetitionService.decodePerformance(data);
            decodingPerformance = true;


        } else if (PillPetitionService.isType(data, PillPetitionService.SYNC_OK)) {

            // The flags are tested in this order, so when more than one is set, the earlier one
            // wins: schedule clear, performance clear, schedule receive, packet send, asked
            // performance, then the three date steps, and finally setSync.
            if (waitingForScheduleClear) {

                waitingForScheduleClear = false;

                // DBFlow query for the current user's future reminders that are not pending
                // delete, in ascending time order, capped at 200 rows. It runs asynchronously, so
                // everything below happens later on DBFlow's thread, after this method has
                // returned.
                SQLite.select()
                        .from(DBReminder.class)
                        .where(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                        .and(DBReminder_Table.pendingDelete.eq(false))
                        .orderBy(DBReminder_Table.reminderTime, true)
                        .and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                        .limit(200)
                        .async()
                        .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                            @Override
                            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> tResult) {


                                List<DBReminder> reminders = tResult.toListClose();

                                Map<String, List<DBReminder>> writablesPerDay = new LinkedHashMap<>();

                                int daysWithReminders = 0;

                                // The list is sorted again by reminderTime ascending; the per-day
                                // grouping and the order of packets depend on it.
                                Collections.sort(reminders, new Comparator<DBReminder>() {
                                    public int compare(DBReminder left, DBReminder right) {
                                        if (left.getReminderTime() > right.getReminderTime())
                                            return 1;
                                        if (left.getReminderTime() < right.getReminderTime())
                                            return -1;
                                        return 0;
                                    }
                                });

                                // Groups reminders by local calendar day, keyed "dd/MM/yyyy".
                                // LinkedHashMap keeps the days in the order first seen, which is
                                // chronological after the sort.
                                for (DBReminder local : reminders) {
                                    DateTime dateTime = new DateTime(local.getReminderTime());
                                    String compactDateForKey = dateTime.toString("dd/MM/yyyy");

                                    if (writablesPerDay.containsKey(compactDateForKey)) {
                                        // A day may hold at most 10 reminders. The 11th and any
                                        // later one post the too-many-reminders alert, end the
                                        // session and are skipped without being marked synced.
                                        if (writablesPerDay.get(compactDateForKey).size() >= 10) {
                                            EventBus.getDefault().post(new ConnectionFailedEvent());
                                            EventBus.getDefault().post(new PillTakerBleAlertEvent(activity.getString(R.string.bt_error_too_many_reminders), false));
                                            stopScan();
                                            continue;
                                        }
                                        // Each accepted reminder is marked synced and saved before
                                        // its packet is queued.
                                        local.setSyncedToDevice(true);
                                        local.save();
                                        writablesPerDay.get(compactDateForKey).add(local);
                                    } else {

                                        writablesPerDay.put(compactDateForKey, new ArrayList<DBReminder>());
                                        local.setSyncedToDevice(true);
                                        local.save();
                                        writablesPerDay.get(compactDateForKey).add(local);
                                        daysWithReminders++;
                                    }
                                }

                                // With nothing to write, the session goes straight to SET_SYNC_OK,
                                // and the setSync branch finishes it.
                                if (reminders.isEmpty()) {
                                    queue.initialize();
                                    byte[] instruction = PillPetitionService.SET_SYNC_OK;
                                    queue.setmWaitingCommandResponse(false);
                                    setSync = true;
                                    queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);
                                } else {

                                    queue.initialize();
                                    // The queue is filled while its waiting flag is set; the flag
                                    // is cleared and dequeCommand is called once afterwards to
                                    // send the first packet.
                                    queue.setmWaitingCommandResponse(true);
                                    int index = 0;
                                    for (Map.Entry<String, List<DBReminder>> pairs : writablesPerDay.entrySet()) {

                                        // total is the number of days with reminders, sent in
                                        // every packet.
                                        int total = daysWithReminders;


                                        String dateKey = pairs.getKey();
                                        Log.e("BLE-PILL/GENERATE", "GENERATING REMINDERS FOR DAY " + dateKey);


                                        List<DBReminder> dbReminders = pairs.getValue();
                                        // total_sub is the day's full reminder count, taken before
                                        // chunking, so every packet of that day carries the same
                                        // value.
                                        int total_sub = dbReminders.size();
                                        // Days with more than five reminders are sent in chunks of five
                                        while (dbReminders.size() > 5) {
                                            List<DBReminder> considered = new ArrayList<>();
                                            considered.add(dbReminders.get(0));
                                            dbReminders.remove(0);
                                            considered.add(dbReminders.get(0));
                                            dbReminders.remove(0);
                                            considered.add(dbReminders.get(0));
                                            dbReminders.remove(0);
                                            considered.add(dbReminders.get(0));
                                            dbReminders.remove(0);
                                            considered.add(dbReminders.get(0));
                                            dbReminders.remove(0);


                                            byte[] command = PillPetitionService.generateSchedule(considered, index + 1, total_sub, total, dateKey);
                                            queue.sendCommandToConnectedMachine(new Command(writeCharac, command, Command.WRITE_C), activity);
                                            sentCommands++;

                                        }
                                        // The final packet of the day uses the incremented index,
                                        // so every packet of a day carries the day's 1-based
                                        // position.
                                        index++;
                                        byte[] command = PillPetitionService.generateSchedule(dbReminders, index, total_sub, total, dateKey);
                                        queue.sendCommandToConnectedMachine(new Command(writeCharac, command, Command.WRITE_C), activity);
                                        sentCommands++;

                                    }


                                    queue.setmWaitingCommandResponse(false);


                                    queue.setupForDays();
                                    startedPackageSend = true;
                                    // Starts sending; each following SYNC_OK reaches the
                                    // startedPackageSend branch, which sends the next packet.
                                    queue.dequeCommand(activity);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The PillPetitionService task is started here, reset
                                            // after each acknowledged packet and stopped by
                                            // stopScan.
                                            PillPetitionService.getTask();
                                            PillPetitionService.startTask(activity);


                                        }
                                    });


                                }

                            }
                        })
                        .execute();


            } else if (waitingForPerformanceClear) {

                // Performance is cleared. Next it decides whether the schedule must be rewritten
                // by comparing the last device write with the last prescription change, both
                // stored per user token.
                Log.e("DEBUG-BLE", "PERFORMANCE CLEARED");
                askedPerformance = false;
                waitingForPerformanceClear = false;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                long lastTransmission = prefs.getLong("last_device_write" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                DateTime lastTransmissionTime = new DateTime(lastTransmission);
                long mostRecentChangeMillis = prefs.getLong("last_prescription_modified" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                // If either stored time is missing (0), the comparison becomes lastWrite against
                // lastWrite + 1, which always rewrites. Example: last write 1000 and change 2000
                // rewrite; change 500 or 1000 skips to SET_SYNC_OK.
                if (lastTransmission == 0 || mostRecentChangeMillis == 0) {
                    lastTransmission += 1;
                } else {
                    lastTransmission = mostRecentChangeMillis;
                }

                DateTime mostRecentChangeTime = new DateTime(lastTransmission);
                if (lastTransmissionTime.isBefore(mostRecentChangeTime)) {


                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.e("DEBUG-BLE", "THERE ARE PENDING WRITES");

                        }
                    });

                    DateTime now = new DateTime();
                    // The sync and write times are stored before the schedule is actually sent.
                    prefs.edit().putLong("lastBleSync" + DagaApplication.getInstance().getActualUser().getToken(), now.getMillis()).commit();
                    prefs.edit().putLong("last_device_write" + DagaApplication.getInstance().getActualUser().getToken(), now.getMillis()).commit();


                    byte[] instruction = PillPetitionService.getClearSchedule();
                    queue.setmWaitingCommandResponse(false);

                    queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);
                    // The next SYNC_OK, the one acknowledging the clear, runs the reminder query
                    // above.
                    waitingForScheduleClear = true;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.syncing_reminders)));


                        }
                    });
                } else {
                    prefs.edit().putLong("lastBleSync" + DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis()).commit();

                    prefs.edit().putLong("last_device_write" + DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis()).commit();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.e("DEBUG-BLE", "THERE ARE NO PENDING WRITES");

                        }
                    });

                    byte[] instruction = PillPetitionService.SET_SYNC_OK;
                    queue.setmWaitingCommandResponse(false);

                    setSync = true;
                    queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);
                }
            } else if (recievingSchedules) {

                recievingSchedules = false;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new PillTakerBleAlertEvent(activity.getString(R.string.pill_sync_ok), true));
                    }
                });
                stopScan();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ConnectionFailedEvent());

                    }
                });
            } else if (startedPackageSend) {

                // No queued packets remain, so the device is told the sync is complete; setSync
                // handles its acknowledgement.
                if (queue.remaining() == 0) {
                    startedPackageSend = false;


                    byte[] instruction = PillPetitionService.SET_SYNC_OK;
                    queue.setmWaitingCommandResponse(false);

                    setSync = true;
                    queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);

                } else {
                    Log.e("REMAINING", "" + queue.remaining());
                    queue.setmWaitingCommandResponse(false);
                    queue.dequeCommand(activity);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PillPetitionService.resetTask();
                        }
                    });
                }
            } else if (askedPerformance) {

                askedPerformance = false;

                byte[] instruction = PillPetitionService.CLEAR_PERFORMANCE;
                queue.setmWaitingCommandResponse(false);
                queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);
                waitingForPerformanceClear = true;

            } else if (setTimeAsked) {
                setTimeAsked = false;

                setAlTime = true;

                queue.setmWaitingCommandResponse(false);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.reading_device_data)));

                    }
                });
                queue.sendCommandToConnectedMachine(new Command(writeCharac, new byte[]{}, Command.WRITE_C), activity);

            } else if (setAlTime) {

                setAlTime = false;
                setResTime = true;
                queue.setmWaitingCommandResponse(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.reading_device_data)));

                    }
                });
                queue.sendCommandToConnectedMachine(new Command(writeCharac, new byte[]{}, Command.WRITE_C), activity);

            } else if (setResTime) {
                setResTime = false;

                byte[] instruction = PillPetitionService.GET_TIME;
                queue.setmWaitingCommandResponse(false);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.reading_device_data)));
                    }
                });
                queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);
            } else if (setSync) {

                setSync = false;
                Log.e("DEBLUG-BLE/SYNC", "-------~~~~~~~SYNC OK-------~~~~~~~");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new PillTakerBleAlertEvent(activity.getString(R.string.pill_sync_ok), true));
                    }
                });

                stopScan();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ConnectionFailedEvent());
                    }
                });

            }


        } else {


            // Notifications of an unknown type are only logged and do not change the session
            // state.
            Log.e("TYPE", "NO TYPE");


        }
    }

    /**
     * Write completions are only logged; they do not clear the queue's waiting flag, which the
     * device's reply notification does instead.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        this.bluetoothGatt = gatt;


        Log.e("LORRARIA-BLE/WRITE", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));
        broadcastUpdate(characteristic);
        byte[] data = characteristic.getValue();

        if (data != null) {
            if (PillPetitionService.isType(data, PillPetitionService.SET_TIME)) {

            } else if (PillPetitionService.isType(data, PillPetitionService.GET_TIME)) {
            } else if (PillPetitionService.isType(data, PillPetitionService.CLEAR_SCHEDULE)) {
            } else if (PillPetitionService.isType(data, PillPetitionService.GENERATE_SCHEDULE)) {

            } else if (PillPetitionService.isType(data, PillPetitionService.SET_SYNC_OK)) {

            } else if (PillPetitionService.isType(data, PillPetitionService.GET_SCHEDULES)) {

            } else if (PillPetitionService.isType(data, PillPetitionService.GET_PERFORMANCE)) {

            }
        }

    }

    /**
     * After a descriptor read, enables local notification for each of the four characteristics and
     * queues a WRITE_D of ENABLE_NOTIFICATION_VALUE to its notification descriptor;
     * onDescriptorWrite counts the completions.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        this.bluetoothGatt = gatt;

        Log.e("LORRARIA-BLE/PREP-DESCR", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));

        // The characteristics are resolved again from the current GATT handle before they are
        // used.
        reloadComponents();
        queue.setmWaitingCommandResponse(false);


        for (int i = 0; i < 4; i++) {
            if (bluetoothGatt.setCharacteristicNotification(readCharacs[i], true)) {
                Log.e("LORRARIA-BLE/PREP-DESCR", "SETTING UP NOTIFICATION CHARACTERISTIC " + i);
                BluetoothGattDescriptor discoveredDescr = readCharacs[i].getDescriptor(UUID.fromString(SyncPillDeviceService.PILLTAKER__DESCR));
                discoveredDescr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                queue.sendCommandToConnectedMachine(new Command(discoveredDescr, discoveredDescr.getValue(), Command.WRITE_D), activity);

            } else {
                Log.e("LORRARIA-BLE/PREP-DESCR", "UNABLE TO SETUP NOTIFICATION");
            }
        }


    }

    /**
     * Counts notification-descriptor writes. Starting from 1, the first three completions raise
     * the counter to 2, 3 and 4 and dequeue the next command; the fourth finds it above 3 and
     * starts the command exchange with the date instruction.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        this.bluetoothGatt = gatt;

        queue.setmWaitingCommandResponse(false);

        Log.e("LORRARIA-BLE/WRITE", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " FROM CHARACTESRISTIC = " + descriptor.getCharacteristic().getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));

        Log.e("LORRARIA-BLE/PREP-DESCR", "DESCRIPTOR NOTIFICATION SETUP FINISHED, SHOULD START RECIEVEING FEED");
        reloadComponents();


        if (allDescriptorsReady > 3) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new PillTakerBleProgressEvent(activity.getString(R.string.reading_device_data)));
                }
            });

            // The queue is re-initialized before the first device command, so the exchange starts
            // from an empty queue.
            queue.initialize();
            byte[] instruction = PillPetitionService.getSetDateInstruction(new DateTime());
            // setTimeAsked makes the SYNC_OK reply to this date write start the date chain.
            setTimeAsked = true;

            queue.setmWaitingCommandResponse(false);

            queue.sendCommandToConnectedMachine(new Command(writeCharac, instruction, Command.WRITE_C), activity);
        } else {
            allDescriptorsReady++;
            queue.dequeCommand(activity);
        }

    }


    /**
     * Runs a queued Command on the UI thread, choosing the GATT call by its type: characteristic
     * write or read, or descriptor write or read. It sets the queue's waiting flag after each call
     * and then asks the queue to dequeue, so the next command waits for the reply. Without a GATT
     * handle the session ends.
     */
    public void performNextCommand(final PerformNextCommandEvent event) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt != null) {

                    if (event.getCommand().getType() == Command.WRITE_C) {

                        BluetoothGattCharacteristic toWrite = event.getCommand().getCharac();
                        if (toWrite != null) {
                            toWrite.setValue(event.getCommand().getData());
                            // Default write type, so each write gets an onCharacteristicWrite
                            // acknowledgement.
                            toWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            bluetoothGatt.writeCharacteristic(toWrite);
                            queue.setmWaitingCommandResponse(true);

                        }

                    } else if (event.getCommand().getType() == Command.READ_C) {
                        BluetoothGattCharacteristic toRead = event.getCommand().getCharac();
                        if (toRead != null) {

                            bluetoothGatt.readCharacteristic(toRead);
                            queue.setmWaitingCommandResponse(true);
                        }
                    } else if (event.getCommand().getType() == Command.WRITE_D) {

                        BluetoothGattDescriptor toListen = event.getCommand().getDescr();
                        if (toListen != null) {

                            bluetoothGatt.writeDescriptor(toListen);

                            queue.setmWaitingCommandResponse(true);
                        }

                    } else if (event.getCommand().getType() == Command.READ_D) {

                        BluetoothGattDescriptor toRead = event.getCommand().getDescr();
                        if (toRead != null) {

                            bluetoothGatt.readDescriptor(toRead);
                            queue.setmWaitingCommandResponse(true);
                        }

                    }

                    // Marks an outstanding operation; broadcastUpdate clears it when a value comes
                    // back.
                    takingTooLong = true;

                    queue.dequeCommand(activity);


                } else {

                    stopScan();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ConnectionFailedEvent());

                        }
                    });
                }
            }
        });


    }

    /**
     * Ends the session on both the success and the failure paths. It stops the PillPetitionService
     * task, removes the timeout, resets the sent count and some flags, re-initializes the queue,
     * closes the GATT client and stops scanning. manualDisconnect is set so that the disconnect
     * that follows is not retried.
     */
    public void stopScan() {

        PillPetitionService.stopTask();

        if (connFailedHandler != null) {
            if (connFailedRunnable != null) {
                connFailedHandler.removeCallbacks(connFailedRunnable);
            }
            // Removes every pending callback on this handler, including anything besides the
            // timeout runnable.
            connFailedHandler.removeCallbacksAndMessages(null);
        }

        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + Thread.currentThread().getName() + "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        sentCommands = 0;
        manualDisconnect = true;

        askedPerformance = false;

        started = false;
        queue.initialize();
        // The session is over: its GATT client is closed, which also drops the link, as the
        // next session makes its own.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (getAdapter() != null && getAdapter().isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLEScanner != null) {
                mLEScanner.stopScan(mScanCallback);
            } else {
                if (getAdapter().isEnabled()) {
                    getAdapter().stopLeScan(PillTakerBleService.this);
                }
            }
            getAdapter().cancelDiscovery();
        }
    }

    /**
     * Adapter cached by checkAdapter or startScan; null until one of them has run.
     */
    public BluetoothAdapter getAdapter() {
        return btAdapter;
    }
}
