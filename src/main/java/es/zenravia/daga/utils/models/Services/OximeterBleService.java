/*
 * Finds a pulse oximeter over Bluetooth Low Energy, connects to it through GATT, turns on
 * notifications for one characteristic and turns the streamed packets into EventBus events for PI,
 * SpO2, heart rate, RPM and waveform samples. A scan begun by startScan reaches connectGatt
 * through either the API 21 ScanCallback or the older onLeScan path. The connection callback then
 * discovers services after a delay, and onServicesDiscovered and onDescriptorRead push descriptor
 * commands into QuequeService, which performNextCommand runs one at a time. The flags connected,
 * disconnected, manualDisconnect, started and triedConnecting are shared by the scan timeout, the
 * disconnect handler and stopScan, and every GATT callback replaces bluetoothGatt. Scanning,
 * connecting and UI posts all go through the Activity given to the one-argument constructor.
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
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.models.Command;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterConnectedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterHeartUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterPiUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRPMUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterSpo2UpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterWaveUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Service that scans for BLT_M70C device and connects to it, works directly with bluetooth API.
 */

public class OximeterBleService extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Matched against the advertised device name: case-insensitively on API 21 and up, exactly
     * below it.
     */
    public static final String OXIMETER = "BLT_M70C";  //name of the expected connected Device

    /**
     * Supplies the Context for system services and connectGatt, launches the enable-Bluetooth
     * request, and runs EventBus posts on its UI thread.
     */
    Activity activity;

    private ScanCallback mScanCallback;

    private BluetoothAdapter btAdapter;

    private BluetoothManager btManager;

    private BluetoothLeScanner mLEScanner;

    private ScanSettings settings;

    private List<ScanFilter> filters;

    /**
     * Every device seen during the current scan, each added once; it is kept for deduplication
     * only, and the connection target is picked by name.
     */
    private List<BluetoothDevice> devices;

    /**
     * Set by onServicesDiscovered and cleared by stopScan and the give-up path; the 45-second scan
     * timeout reports failure only while this is false.
     */
    private boolean connected = false;

    /**
     * Set at the end of stopScan and cleared by startScan, so the pending 45-second timeout can
     * tell a session already torn down from one still waiting and does not post a second failure.
     */
    private boolean disconnected = false;


    public static final String OXIMETER_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";//service used to receive data from the oximeter

    public static final String OXIMETER__CHARAC = "0000ffe1-0000-1000-8000-00805f9b34fb";//characteristic used to receive data from the oximeter

    /**
     * It is the standard Client Characteristic Configuration descriptor, read first and then
     * written with ENABLE_NOTIFICATION_VALUE by the queued commands.
     */
    public static final String OXIMETER__DESCR = "00002902-0000-1000-8000-00805f9b34fb";//descriptor used to set the notifications for the characteristic

    /**
     * Request code passed with ACTION_REQUEST_ENABLE; this class receives no result for it, so
     * startScan has to be called again after the user turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Every notification packet received since the last startScan, appended in parseOximeterData
     * and created there if parsing starts first.
     */
    List<byte[]> results;

    /**
     * True while a scan session is active; a second startScan call while it is true acts as a
     * cancel.
     */
    boolean started = false;

    /**
     * Marks disconnections that were asked for; stopScan sets it, so a STATE_DISCONNECTED arriving
     * afterwards is reported as failure instead of triggering a reconnect.
     */
    boolean manualDisconnect = false;

    /**
     * reloadComponents points both at the same ffe1 characteristic; readCharac is the one used for
     * notifications.
     */
    BluetoothGattCharacteristic readCharac, writeCharac;

    /**
     * Overwritten by each GATT callback with the gatt it was given, so commands go to the newest
     * connection object.
     */
    BluetoothGatt bluetoothGatt;

    BluetoothGattService mSVC;

    /**
     * The matched oximeter; kept so the disconnect handler can reconnect to it after closing the
     * old gatt.
     */
    BluetoothDevice bluetoothDevice;

    /**
     * Absolute position of the next byte within the current frame, counted from the header packet
     * onward; parseOximeterData uses it to pick which byte holds which reading.
     */
    int bytecounter = 0;

    /**
     * Allows one automatic reconnect; a successful STATE_CONNECTED clears it again, so each
     * established connection gets its own retry.
     */
    boolean triedConnecting = false;


    /**
     * manage the Queue of Commands
     */
    private QuequeService queue;

    private boolean takingTooLong = false;

    /**
     * Default constructor, automatically initializes the scanning callbacks and the Queue Service
     *
     * @param activity
     */
    public OximeterBleService(Activity activity) {
        this.activity = activity;
        // The queue has to exist before any connection, because onServicesDiscovered and
        // onDescriptorRead send commands to it.
        queue = new QuequeService();
        queue.initialize();
        this.initCallbacks();
    }

    /**
     * Empty constructor
     */
    public OximeterBleService() {

    }

    /**
     * Init of the callback for the scanning of the devices, it can differ if the SDK is inferior to 21
     */
    private void initCallbacks() {
        // Only API 21 and up gets a ScanCallback; below that the service itself is the
        // LeScanCallback through onLeScan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();
                    // BluetoothDevice equality compares addresses, so repeated advertisements from
                    // one device add it once.
                    if (!devices.contains(btDevice)) {
                        devices.add(btDevice);
                    }
                    // Devices without an advertised name are recorded but skipped; a name match
                    // connects right away, and connectToDevice then stops the scan.
                    if (btDevice.getName() != null) {
                        if (btDevice.getName().equalsIgnoreCase(OXIMETER)) {
                            Log.e("LORRARIA-BLE/CALLBCK", String.valueOf(callbackType));
                            Log.e("LORRARIA-BLE/DEVICE", result.toString());
                            bluetoothDevice = btDevice;
                            connectToDevice(bluetoothDevice);
                        } else {
                            Log.e("LORRARIA-BLE/DEVICE", result.getDevice().toString() + " - " + result.getDevice().getName());
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult sr : results) {
                        Log.e("LORRARIA-BLE/DEVICE-RES", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e("LORRARIA-BLE/SCAN-FAILED", "Error Code: " + errorCode);
                    stopScan();
                    EventBus.getDefault().post(new ConnectionFailedEvent());
                }
            };
        }

    }

    /**
     * static method used to checkSum the data read in the oximeter and check if it meets the expected standards
     *
     * @param buf
     * @return
     */
    public static final byte checkSum(byte[] buf) {
        // XOR of every byte, so an empty array gives 0; for example {0x01, 0x03} gives 0x02, and
        // appending that 0x02 makes the XOR of the whole array 0.
        byte xorValue = 0;
        for (byte value : buf) {
            xorValue ^= value;
        }
        return xorValue;
    }

    /**
     * Callback method for the scanning of the bluetooth devices
     *
     * @param device     FOUND REMOTE BLE DEVICE
     * @param rssi       The RSSI value for the remote device as reported in the advertisement packet
     * @param scanRecord The content of the advertisement record offered by the remote device
     */
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The Bluetooth class is read for the log line only the first time a device is seen.
        if (!devices.contains(device)) {
            devices.add(device);
            Log.e("LORRARIA-BLE/DEVICE", device.toString() + " - " + device.getName() + " - " + device.getBluetoothClass().toString() + " RSI : " + rssi + " ScanRecord" + scanRecord);
        }
        if (OXIMETER.equals(device.getName())) {
            bluetoothDevice = device;
            // Below API 21 the connection uses autoConnect true, and the scan is stopped at the
            // first match. A name match here is case-sensitive, while the API 21 path ignores case.
            scanLeDevice(false);
            bluetoothGatt = bluetoothDevice.connectGatt(activity, true, this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }
    }

    /**
     * Checks the availability of the bluetooth devices and start a new connection
     */
    public boolean startScan() {
        // Both lists are reset on every call, even the one that only cancels, so packets and
        // devices from an earlier session are dropped.
        results = new ArrayList<>();
        devices = new ArrayList<>();
        // Calling again while a scan is active works as a toggle: it tears the session down and
        // returns false without starting anything.
        if (started) {
            stopScan();
            started = false;
            return false;
        }
        //Initialize bluetooth manager
        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // When Bluetooth is off, the user is asked to enable it and failure is posted at once; a
        // null adapter skips this check.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            //start bluetooth activity for resul
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            EventBus.getDefault().post(new ConnectionFailedEvent());
            return false;
        }

        // The location precondition is checked only when a BluetoothLeService instance exists; if
        // it refuses, a toast asks for location to be turned on and the session is closed.
        if (BluetoothLeService.getInstance() != null && !BluetoothLeService.getInstance().checkIfCanStartScan(7, true)) {
            Toast.makeText(DagaApplication.getInstance(), DagaApplication.getInstance().getString(R.string.need_turn_on_location), Toast.LENGTH_LONG).show();
            stopScan();
            started = false;
            return false;
        }

        //if SDK >= 21 we need the new scan functionality
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Low-latency mode with an empty filter list delivers every advertisement, and the
            // name test in the callback does the matching.
            mLEScanner = btAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<>();
        }

        //initialize variables for the scanning
        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();


        //check version once again and start the actual scan
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = btAdapter.getBluetoothLeScanner();
        }
        // Clearing these two flags makes the new session count as live for the disconnect handler
        // and the scan timeout.
        manualDisconnect = false;
        disconnected = false;
        scanLeDevice(true);
        started = true;
        return true;
    }

    /**
     * Connects to the discovered device that it is expected to connect to
     *
     * @param bluetoothDevice
     */
    public void connectToDevice(BluetoothDevice bluetoothDevice) {
        // autoConnect false asks for a direct connection; the scan is stopped right after, which
        // needs btAdapter and mLEScanner from startScan.
        bluetoothGatt = bluetoothDevice.connectGatt(activity, false, OximeterBleService.this);
        scanLeDevice(false);// will stop after first device detection
    }

    /**
     * method that actually stops or starts the scan depending on the SDK version
     *
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        //this is just a basic functionality for connecting to the oximeter, we use pre-defined UUID's
        if (enable) {
            // The timeout runs on the application's handler thread rather than on the caller's
            // thread.
            Handler handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 45000 ms, the attempt counts as failed when services were never
                    // discovered, the adapter is still on and no teardown happened; the scan is
                    // stopped in every case.
                    if (!connected && btAdapter.isEnabled() && !disconnected) {
                        stopScan();
                        Toast.makeText(activity, activity.getString(R.string.failed_oxi_sync), Toast.LENGTH_LONG).show();
                        EventBus.getDefault().post(new ConnectionFailedEvent());
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (btAdapter != null && btAdapter.isEnabled()) {
                            //noinspection deprecation
                            btAdapter.stopLeScan(OximeterBleService.this);
                        }
                        Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                    } else {
                        Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                        if (mLEScanner != null && btAdapter.isEnabled()) {
                            mLEScanner.stopScan(mScanCallback);
                        }
                    }
                }
            }, 45000);

            // mLEScanner, filters and settings come from startScan, so scanLeDevice(true) is only
            // valid after it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                btAdapter.startLeScan(OximeterBleService.this);
                Log.e("LORRARIA-BLE/SCAN_START", "started scanning");
            } else {
                mLEScanner.startScan(filters, settings, mScanCallback);
                Log.e("LORRARIA-BLE/SCAN_START", "started scanning");
            }
        } else {
            // Stopping passes the same callback object that started the scan, which is how the
            // platform identifies the scan to stop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                btAdapter.stopLeScan(OximeterBleService.this);
                Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
            } else {
                Log.e("LORRARIA-BLE/SCAN_STOP", "stopped scanning");
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    /**
     * Callback for changes on the connections, checks the connection and informs to the layout using the bus
     *
     * @param gatt
     * @param status
     * @param newState
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // The gatt from the callback replaces the stored one, which matters after a reconnect that
        // created a new object.
        bluetoothGatt = gatt;
        Log.e("STATE", BluetoothProfile.EXTRA_STATE + " " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) { //2

            triedConnecting = false;
            // Service discovery is delayed by 7000 ms and run on the application's handler thread;
            // the hop to the UI thread only creates that handler.
            if (bluetoothGatt != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothGatt.discoverServices();
                            }
                        }, 7000);
                    }
                });
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {// 0
            // Example of an unexpected drop: the first time, triedConnecting is false, so the gatt
            // is closed and a new connection is opened; if that one also drops before
            // STATE_CONNECTED, the second branch gives up, calls stopScan and posts
            // ConnectionFailedEvent.
            if (!manualDisconnect) {
                if (!triedConnecting) {
                    triedConnecting = true;
                    gatt.close();
                    connectToDevice(bluetoothDevice);
                } else {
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
                // A disconnect that was asked for still goes through stopScan, which closes the
                // gatt, and is reported with the same failure event.
                stopScan();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ConnectionFailedEvent());
                    }
                });
            }
        }

        // On every state change delivered off the main thread, any running scan and classic
        // discovery are stopped as well.
        if (!Thread.currentThread().getName().equalsIgnoreCase("main")) {
            if (btAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLEScanner != null) {
                    mLEScanner.stopScan(mScanCallback);
                } else {
                    //noinspection deprecation
                    btAdapter.stopLeScan(OximeterBleService.this);
                }
                btAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * recieve and parses the data in the hex format that comes from the oximeter and sends it to the layout
     *
     * @param
     */
    public void parseOximeterData(byte[] value) {
        // Each notification is one packet; a packet whose first byte is 170 (0xAA) starts a frame,
        // and the others continue it.
        if (results == null) {
            results = new ArrayList<>();
        }
        results.add(value);
        // The & 255 mask reads the byte as unsigned, turning -86 into 170.
        if ((value[0] & 255) != 170) { // check if it is header
            for (int i = 0; i < value.length; i++) { //the rest of the packages
                int bitWanted;
                // Bytes are chosen by frame position, not packet position. With 20-byte packets
                // the header sets bytecounter to 18, so the next packet covers positions 18 to 37,
                // and PI, SpO2, heart rate and RPM are its bytes at indexes 15 to 18.
                if (bytecounter == 33) { //PI
                    bitWanted = (value[i] & 255);
                    if (bitWanted == 255 || bitWanted == -1) {
                        // A value of 255 is posted as 0 instead of the raw byte.
                        EventBus.getDefault().post(new OximeterPiUpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterPiUpdateEvent(bitWanted));
                    }
                } else if (bytecounter == 34) { //SpO2
                    bitWanted = (value[i] & 0x0fffffff) & 255;
                    // SpO2 and heart rate also map 127 to 0.
                    if (bitWanted == 127 || bitWanted == 255 || bitWanted == -1) {
                        EventBus.getDefault().post(new OximeterSpo2UpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterSpo2UpdateEvent(bitWanted));
                    }
                } else if (bytecounter == 35) { //Heart rate
                    bitWanted = value[i] & 255;
                    if (bitWanted == 255 || bitWanted == -1 || bitWanted == 127) {
                        EventBus.getDefault().post(new OximeterHeartUpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterHeartUpdateEvent(bitWanted));
                    }

                } else if (bytecounter == 36) { //RPM
                    bitWanted = value[i] & 255;
                    if (bitWanted == 255 || bitWanted == -1) {
                        EventBus.getDefault().post(new OximeterRPMUpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterRPMUpdateEvent(bitWanted));
                    }
                } else if (bytecounter >= 45) { //wave samples
                    bitWanted = (value[i] & 0x0fffffff) & 255;
                    if (i != 19 && bitWanted < 100) {//skips the last byte of the package and out of range values
                        EventBus.getDefault().post(new OximeterWaveUpdateEvent(bitWanted));
                    }

                }
                // The counter keeps growing until the next header, so a frame may span any number
                // of packets.
                bytecounter++;

            }

        } else {
            // For a header packet, the counter restarts at the number of bytes after its first
            // two, e.g. 18 for a 20-byte packet, so continuation bytes line up with their frame
            // positions.
            bytecounter = 0;
            int temp = value[1] % 255;
            for (int i = 2; i < value.length; i++) {//count the bytes of the header package
                bytecounter++;
            }

        }
    }

    /**
     * Checks the expected checker
     *
     * @param checker
     * @return
     */
    private boolean isCheckSum(byte checker) {
        byte matches;
        boolean valid = true;
        byte[] buf = new byte[(results.size() * 20)];
        int i = 0;
        for (byte[] packet : results) {
            for (byte value : packet) {
                buf[i] = value;
            }
            i++;
        }
        if (checker == checkSum(buf)) {
            matches = (byte) 1;
        } else {
            matches = (byte) 0;
        }
        if (1 != matches) {
            valid = false;
        }
        return valid;
    }

    /**
     * Action to done right after the device is Connected, enables the oximeter automatically, do not change the order
     *
     * @param gatt
     * @param status
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        bluetoothGatt = gatt;
        // Setting connected here stops the 45-second timeout from reporting failure; the status
        // argument is not checked.
        connected = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new OximeterConnectedEvent(bluetoothDevice));
            }
        });
        // The 20-byte zero buffer only fills the Command; performNextCommand issues a descriptor
        // read without sending any data.
        byte[] val = new byte[20];
        // This runs after bluetoothGatt is replaced, so the service lookup uses this connection.
        reloadComponents();
        // Setup starts with a queued read of the configuration descriptor; its completion in
        // onDescriptorRead queues the write that enables notifications.
        if (readCharac != null) {
            BluetoothGattDescriptor descriptor = readCharac.getDescriptor(UUID.fromString(OXIMETER__DESCR));
            if (descriptor != null) {
                queue.sendCommandToConnectedMachine(new Command(descriptor, val, Command.READ_D), activity);//1 = readDescr   3 = setnotification
            }
        }


    }

    private void reloadComponents() {
        // The oximeter service is looked up on the connected gatt, and both characteristic fields
        // receive the same ffe1 characteristic from it.
        mSVC = bluetoothGatt.getService(UUID.fromString(OXIMETER_SERVICE));
        readCharac = mSVC.getCharacteristic(UUID.fromString(OXIMETER__CHARAC));
        writeCharac = mSVC.getCharacteristic(UUID.fromString(OXIMETER__CHARAC));
    }

    private void checkChars(BluetoothGatt gatt) {
        bluetoothGatt = gatt;
        for (BluetoothGattService gattService : bluetoothGatt.getServices()) {
            Log.e("LORRARIA-BLE/SERVICET", "\n" + gattService.getUuid().toString() + "\n");
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                        (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN WRITE - VALUE - " + Arrays.toString(characteristic.getValue()));
                } else
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM WRITES");

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN READ - VALUE - " + Arrays.toString(characteristic.getValue()));
                } else
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM READS");

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN INDICATE");
                } else
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM INDICATE");

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOTIFY ");
                } else
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM NOTIFY");

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN WRITE WITHOUT RESPONSE ");
                } else
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT WRITE WITHOUT RESPONSE");

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN BROADCAST ");
                } else
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM BROADCAST");

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN EXTENDED PROP ");
                } else
                    Log.e("LORRARIA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM EXTENDED PROP");

                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.e("LORRARIA-BLE/DESCRIPT", "||****// " + descriptor.getUuid().toString());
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
     * Shared completion path for characteristic reads and writes: it logs the value, clears the
     * waiting flag and lets the queue send its next command.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        takingTooLong = false;
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                // %02X prints each signed byte as two unsigned hex digits, e.g. -86 as AA,
                // followed by a space.
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            Log.e("LORRARIA-BLE/BROADC", characteristic.getUuid() + " VALUE  " + new String(data) + "\n" + stringBuilder.toString());
        } else {
            Log.e("LORRARIA-BLE/BROADC", characteristic.getUuid() + " VALUE  NO DATA ");
        }
        queue.setmWaitingCommandResponse(false);
        queue.dequeCommand(activity);
    }

    private void broadcastUpdate(final BluetoothGattDescriptor descriptor) {
        takingTooLong = false;
        final byte[] data = descriptor.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            Log.e("LORRARIA-BLE/BROAD-DESCR", descriptor.getUuid() + " VALUE  " + new String(data) + "\n" + stringBuilder.toString());
        } else {
            Log.e("LORRARIA-BLE/BROAD-DESCR", descriptor.getUuid() + " VALUE  NO DATA ");
        }
        queue.setmWaitingCommandResponse(false);
        queue.dequeCommand(activity);
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        // Completing a read advances the command queue through broadcastUpdate.
        super.onCharacteristicRead(gatt, characteristic, status);
        bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/READ", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));
        broadcastUpdate(characteristic);
    }


    /**
     * Callback used when a chnage on the bluetooth characteristic happend mainly used to read the stream of the oximeter.
     *
     * @param gatt
     * @param characteristic
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Each notification packet goes straight to the parser; the command queue is not involved.
        bluetoothGatt = gatt;
        parseOximeterData(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                      int status) {
        // A finished characteristic write, like a read, releases the queue for the next command.
        super.onCharacteristicWrite(gatt, characteristic, status);
        bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/WRITE", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));
        this.broadcastUpdate(characteristic);
    }


    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/PREP-DESCR", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));
        // The descriptor read only triggers the next step: notifications are enabled locally on
        // readCharac and, if that succeeds, a WRITE_D carrying ENABLE_NOTIFICATION_VALUE is queued
        // for the 0x2902 descriptor. The value is set on the descriptor before queuing because
        // performNextCommand writes the descriptor with the value it already holds.
        reloadComponents();
        // The waiting flag is cleared here so the queue no longer waits on the finished read
        // before the notification write.
        queue.setmWaitingCommandResponse(false);
        if (bluetoothGatt.setCharacteristicNotification(readCharac, true)) {
            Log.e("LORRARIA-BLE/PREP-DESCR", "SETTING UP NOTIFICATION");
            BluetoothGattDescriptor bluetoothGattDescriptor = readCharac.getDescriptor(UUID.fromString(OXIMETER__DESCR));
            bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            queue.sendCommandToConnectedMachine(new Command(bluetoothGattDescriptor, bluetoothGattDescriptor.getValue(), Command.WRITE_D), activity);
        } else {
            Log.e("LORRARIA-BLE/PREP-DESCR", "UNABLE TO SETUP NOTIFICATION");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Ends setup: after this write, the device's notifications reach onCharacteristicChanged.
        // Unlike the characteristic callbacks, this one neither clears the waiting flag nor
        // dequeues.
        bluetoothGatt = gatt;
        Log.e("LORRARIA-BLE/WRITE", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));
        Log.e("LORRARIA-BLE/PREP-DESCR", "DESCRIPTOR NOTIFICATION SETUP FINISHED, SHOULD START RECIEVEING FEED");
        reloadComponents();
    }

    /**
     * this method is used to perform actions, we use the Queue and re performs the next Command (SetNotification, ReadCharac, etc.) automatically
     *
     * @param performNextCommandEvent
     */
    public void performNextCommand(PerformNextCommandEvent performNextCommandEvent) {
        // Runs one queued command. WRITE_C first copies the command data into the characteristic;
        // the other types send their target as it is. The waiting flag is raised only when a
        // request was actually issued.
        if (bluetoothGatt != null) {
            if (performNextCommandEvent.getCommand().getType() == Command.WRITE_C) { //write characteristic
                BluetoothGattCharacteristic characteristic = performNextCommandEvent.getCommand().getCharac();
                if (characteristic != null) {
                    characteristic.setValue(performNextCommandEvent.getCommand().getData());
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    bluetoothGatt.writeCharacteristic(characteristic);
                    queue.setmWaitingCommandResponse(true);
                }
            } else if (performNextCommandEvent.getCommand().getType() == Command.READ_C) { // read characteristic
                BluetoothGattCharacteristic characteristic = performNextCommandEvent.getCommand().getCharac();
                if (characteristic != null) {
                    bluetoothGatt.readCharacteristic(characteristic);
                    queue.setmWaitingCommandResponse(true);
                }
            } else if (performNextCommandEvent.getCommand().getType() == Command.WRITE_D) {
                BluetoothGattDescriptor descriptor = performNextCommandEvent.getCommand().getDescr();
                if (descriptor != null) {
                    bluetoothGatt.writeDescriptor(descriptor);
                    queue.setmWaitingCommandResponse(true);
                }
            } else if (performNextCommandEvent.getCommand().getType() == Command.READ_D) {
                BluetoothGattDescriptor descriptor = performNextCommandEvent.getCommand().getDescr();
                if (descriptor != null) {
                    bluetoothGatt.readDescriptor(descriptor);
                    queue.setmWaitingCommandResponse(true);
                }
            }
            // dequeCommand is called after every command, including one whose target was null.
            takingTooLong = true;
            queue.dequeCommand(activity);
        } else {
            // Without a gatt no command can run, so the session is closed and failure is posted.
            stopScan();
            EventBus.getDefault().post(new ConnectionFailedEvent());
        }


    }

    /**
     * Stops the scanning and closes the connection with the device
     */
    public void stopScan() {
        // On API 21 and up, the scan is stopped only while the adapter is on; below that,
        // stopLeScan is called directly.
        if (btAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLEScanner != null) {
                if (mLEScanner != null) {
                    if (mScanCallback != null) {
                        if (btAdapter.isEnabled()) {
                            mLEScanner.stopScan(mScanCallback);
                        }
                    }
                }
            } else {
                //noinspection deprecation
                btAdapter.stopLeScan(OximeterBleService.this);
            }
            btAdapter.cancelDiscovery();
        }
        // manualDisconnect makes the coming STATE_DISCONNECTED a reported failure rather than a
        // reconnect, and disconnected stops the pending timeout from posting a second failure.
        connected = false;
        manualDisconnect = true;
        started = false;
        // The client is disconnected and then closed; the field keeps the closed object until the
        // next callback or connection replaces it.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        disconnected = true;
    }


}
