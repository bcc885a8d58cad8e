/*
 * Shows live readings from a Bluetooth thermometer, lets the user save a reading, and keeps
 * today's lowest and highest saved values on screen. Connecting starts at the Bluetooth button,
 * which enables the adapter, requests permission, shows a progress dialog and runs a timed scan
 * through BluetoothLeService. Results come back as app broadcasts handled by two receivers. A
 * reading may arrive in Celsius or Fahrenheit; it is converted to Celsius for coloring, min/max
 * tracking, the alert threshold and FitUtils, while the stored record keeps the raw value and
 * unit. Two handlers on the app's handler thread drive the scan timeout and a looping ring
 * animation, and they post view work back to the UI thread.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;
import es.zenravia.daga.utils.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Its state fields are written from both the UI thread and the app handler thread. runAnimation,
 * stopAnimation and the animation repost share the fragment's monitor.
 */
public class FragmentThermometer extends BaseFragment {

    private static final String TAG = FragmentThermometer.class.getSimpleName();
    /**
     * Used twice: as the delay before bluetoothRunnable ends a scan, and as the scan duration
     * passed to connectDevice.
     */
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD;
    /**
     * Milliseconds between ring animation frames; with six frames, one loop takes six seconds.
     */
    private static final int ANIMATION_INTERVAL = 1000;

    private ImageView btnBluetooth, btnClock, imgCircle1, imgCircle2, imgCircle3, imgCircle4, imgSaveButtonBg;
    private TextView txtCurrentTemp, txtMinTemp, txtMaxTemp;
    /**
     * startScanning sets mScanning, and stopScanning uses it to skip cancelling when no scan runs.
     * buttonEnabled gates the save click, because the save view stays clickable and only its tint
     * shows the state. animationRunning tells the animation runnable whether to repost.
     */
    private boolean mScanning, buttonEnabled, animationRunning;
    /**
     * Null means no connected thermometer, and the Bluetooth click uses this to choose between
     * connecting and disconnecting. lastMeasurementUnit holds the unit string from the latest
     * reading.
     */
    private String mDeviceConnectedAddress = null, lastMeasurementUnit;
    private Handler mHandler, animationHandler;
    private ProgressDialog progressScan;
    private RelativeLayout llSaveButton;
    /**
     * Celsius value of the previous reading, used only to detect a change of color band; its
     * initial 0 forces the first repaint.
     */
    private float lastTemperature;
    /**
     * The min starts at 50 and the max at 0, so the first real value replaces both: a first saved
     * 37.0 gives min 37.0 and max 37.0. lastMeasurementValue is the raw reading in
     * lastMeasurementUnit.
     */
    private double lastMeasurementValue, minTempCelsius = 50, maxTempCelsius = 0;
    /**
     * Stays -1 until a reading carries a "deviceId" extra; later readings without that extra keep
     * the last id.
     */
    private int deviceId = -1;
    private DGSettingList settingList;

    /**
     * The argument bundle is empty, and nothing in this class reads arguments.
     */
    public static FragmentThermometer newInstance() {
        FragmentThermometer fragment = new FragmentThermometer();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_thermometer, container, false);
        // Both receivers listen for action strings from the Bluetooth side. connectReceiver
        // handles scan and connection-error events, and serviceReceiver handles GATT state and
        // readings.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("es.zenravia.daga.ble.connect");
        intentFilter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        // These registrations are undone in onDestroyView, so each receiver is registered once per
        // view creation.
        registerAppReceiver(connectReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_THERMOMETER");
        intentFilter2.addAction("es.zenravia.daga.thermometer.MEASUREMENT_OK");
        intentFilter2.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        intentFilter2.addAction("es.zenravia.daga.thermometer.MEASUREMENT_ERROR");
        registerAppReceiver(serviceReceiver, intentFilter2);
        this.setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_thermometer_main));
        // settingList must be loaded before setMaxMinTemp, because it and the receivers format
        // temperatures with its unit setting.
        this.settingList = DagaApplication.getInstance().getActualUser().getSettingList();
        // initComponents must run first, because the listeners, initUI and setMaxMinTemp all use
        // the view fields it sets.
        initComponents(view);
        initListeners();
        initUI();
        // Passing true reads today's saved records from the database, and the temperature argument
        // is ignored in that mode.
        setMaxMinTemp(0, true);
        // Both handlers run on the app's shared handler thread, not the UI thread, so their
        // runnables switch to the UI thread before touching views.
        animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        return view;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (API 33) a registration must state whether the receiver is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app. Older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    private void initComponents(View view) {
        btnBluetooth = view.findViewById(R.id.thermometer_ic_bluetooth);
        btnClock = view.findViewById(R.id.thermometer_ic_clock);
        imgSaveButtonBg = view.findViewById(R.id.thermometer_imgSaveButton);
        txtMinTemp = view.findViewById(R.id.thermometer_minTemp);
        txtMaxTemp = view.findViewById(R.id.thermometer_maxTemp);
        txtCurrentTemp = view.findViewById(R.id.thermometer_temperature);
        imgCircle1 = view.findViewById(R.id.thermometer_imgCircle1);
        imgCircle2 = view.findViewById(R.id.thermometer_imgCircle2);
        imgCircle3 = view.findViewById(R.id.thermometer_imgCircle3);
        imgCircle4 = view.findViewById(R.id.thermometer_imgCircle4);
        llSaveButton = view.findViewById(R.id.thermometer_llSaveButtonBg);
        // Only the min and max labels get this font; the current reading keeps its layout font.
        Typeface font = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        txtMinTemp.setTypeface(font);
        txtMaxTemp.setTypeface(font);
    }

    private void initListeners() {
        btnBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clickability serves as a busy flag. It is cleared below while a connect or
                // disconnect is in flight and restored by onActivityResult, the permission
                // callback, the scan dialog, the GATT status broadcast and bluetoothRunnable.
                if (!btnBluetooth.isClickable()) {
                    return;
                }
                // A null adapter from the service means the device has no Bluetooth, so only a
                // toast is shown and the button stays clickable.
                if (BluetoothLeService.getInstance().getmBluetoothAdapter() == null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
                } else {
                    btnBluetooth.setClickable(false);
                    if (mDeviceConnectedAddress == null) {
                        // Connecting starts by asking the system to enable Bluetooth. Request code
                        // 200 is matched in onActivityResult, which starts the scan on success.
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 200);
                    } else {
                        // On disconnect, the icon switches and the animation stops at once,
                        // without waiting for the service's disconnect broadcast. The address is
                        // cleared so the next tap starts a new connection.
                        enableBluetoothButton(false);
                        Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
                        intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                        activity.sendBroadcast(intent);
                        mDeviceConnectedAddress = null;
                    }
                }
            }
        });
        llSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled) {
                    // tempToSave becomes Celsius: a reading of 100.4 with unit "farenheit" becomes
                    // 38.0. The record below still stores 100.4 and the unit string.
                    double tempToSave = lastMeasurementValue;
                    if ("farenheit".equalsIgnoreCase(lastMeasurementUnit)) {
                        tempToSave = TemperatureUtils.fahrenheitToCelsius(tempToSave);
                    }
                    // Updates the day's min/max labels in memory from the Celsius value, without
                    // rereading the database.
                    setMaxMinTemp(tempToSave, false);

                    Calendar calendar = Calendar.getInstance();
                    DBManager db = DagaApplication.getInstance().getDbManager();
                    DGThermometerRecord record = new DGThermometerRecord();
                    record.setId(-1);
                    record.setIdServer(null);
                    record.setUser(DagaApplication.getInstance().getActualUser().getToken());
                    record.setTemperature(lastMeasurementValue);
                    record.setTemperatureUnit(lastMeasurementUnit);
                    record.setStatus(0);
                    record.setDate(calendar.getTimeInMillis());
                    record.setDeviceId(deviceId);
                    // addRecord returns the local id, which is set on the record before the record
                    // goes to sendRecord.
                    int id = db.addRecord(record);
                    record.setId(id);
                    DagaApplication.getInstance().sendRecord(record);
                    FitUtils.sendTemperature(record.getDate(), (float)tempToSave, false);
                    Toast.makeText(getActivity(), R.string.results_saved, Toast.LENGTH_LONG).show();

                    // The save button greys out after a save, so the same reading cannot be saved
                    // twice; the next MEASUREMENT_OK enables it again.
                    enableSaveButton(false);
                    // Here we check if temperature it's too high
                    float highest = settingList.getFloatSetting("config_thermometer_temp");
                    if (tempToSave > highest) {
                        boolean vibration = settingList.getBooleanSetting("config_thermometer_sound");
                        String msg = BluetoothLeService.getInstance().getResources().getString(R.string.notification_thermometer_temperature);
                        DagaApplication.getInstance().sendNotification(msg, vibration, R.raw.alarm_sound);
                    }
                }
            }
        });
    }

    /**
     * Resets to the no-reading state: grey save button, "---" reading, hidden clock icon, and all
     * four rings tinted with the primary color.
     */
    public void initUI() {
        this.enableSaveButton(false);
        txtCurrentTemp.setText("---");
        btnClock.setVisibility(View.GONE);
        PorterDuffColorFilter porterDuffWhite = new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.PrimaryColor), PorterDuff.Mode.MULTIPLY);
        imgCircle1.setColorFilter(porterDuffWhite);
        imgCircle2.setColorFilter(porterDuffWhite);
        imgCircle3.setColorFilter(porterDuffWhite);
        imgCircle4.setColorFilter(porterDuffWhite);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // When Utils.isDkvUser() is true, the device chooser menu entry is hidden.
        if (Utils.isDkvUser()) {
            MenuItem item = menu.findItem(R.id.choose_device);
            item.setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes go only to the superclass.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth enabled. scan devices
                scanLeDevice(true);
            } else {
                // On refusal, the button is made clickable again, because the click handler
                // disabled it before starting the request.
                btnBluetooth.setClickable(true);
                Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connection state is read back from the service on each resume, using the same device
        // type code 5 as the scan and the daily record query. When connected, the button is
        // re-enabled and the animation started.
        mDeviceConnectedAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(5);
        if (mDeviceConnectedAddress == null) {
            // When not connected, the off icon is shown and clickability is left as it was.
            enableBluetoothButton(false);
        } else {
            btnBluetooth.setClickable(true);
            enableBluetoothButton(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the two registrations in onCreateView, so a recreated view registers afresh
        // without doubling up.
        activity.unregisterReceiver(serviceReceiver);
        activity.unregisterReceiver(connectReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan dialog may still be showing if the fragment is destroyed mid-scan, so it is
        // dismissed here.
        if (progressScan != null) {
            progressScan.dismiss();
        }
    }

    /**
     * Starts the ring loop only once: the flag check keeps a second post from starting a parallel
     * chain. The handler is created here when this runs before onCreateView has set it.
     */
    private synchronized void runAnimation() {
        if (animationHandler == null) {
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        }
        if (!animationRunning) {
            animationHandler.post(runnableAnimation);
            animationRunning = true;
        }
    }

    /**
     * Removes pending frames, clears the flag and swaps in a fresh handler on the same looper. It
     * then shows all rings, so the stopped state is full rather than left at whatever frame was
     * last drawn.
     */
    private synchronized void stopAnimation() {
        if (animationHandler != null) {
            animationHandler.removeCallbacks(runnableAnimation);
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            animationRunning = false;
        }
        // The null check covers calls made before initComponents has set the views. Only rings 2
        // to 4 are touched; ring 1 is never hidden.
        if (imgCircle2 != null) {
            imgCircle2.setVisibility(View.VISIBLE);
            imgCircle3.setVisibility(View.VISIBLE);
            imgCircle4.setVisibility(View.VISIBLE);
        }
    }

    private Runnable runnableAnimation = new Runnable() {
        // Frame index from 0 to 5. It is kept across runs and not reset by stopAnimation, so a
        // restart resumes from the last frame.
        private int position = 0;

        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ring 1 is always shown; the number of extra rings visible goes 0, 1, 2, 3,
                    // 2, 1 and then wraps, so the rings grow and shrink.
                    switch (position) {
                        case 0:
                            imgCircle2.setVisibility(View.GONE);
                            imgCircle3.setVisibility(View.GONE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 1:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.GONE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 2:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.VISIBLE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 3:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.VISIBLE);
                            imgCircle4.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.VISIBLE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 5:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.GONE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                    }
                    // Wraps after the last frame: 5 becomes 0.
                    position = (position + 1) % 6;
                }
            });
            // The runnable reposts itself while animationRunning is set; stopAnimation clears the
            // flag and removes pending posts. Any pending post is removed first so only one chain
            // stays alive. It also stops when the fragment has no activity, because the early
            // return skips this repost.
            synchronized (FragmentThermometer.this) {
                animationHandler.removeCallbacks(runnableAnimation);
                if (animationRunning) {
                    animationHandler.postDelayed(runnableAnimation, ANIMATION_INTERVAL);
                }
            }
        }
    };

    /**
     * The save view stays clickable in both states. Only the SRC_IN tint (primary or unselected
     * gray) and buttonEnabled change, and the click handler checks that flag.
     */
    public void enableSaveButton(boolean enabled) {
        if (enabled) {
            imgSaveButtonBg.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.PrimaryColor), PorterDuff.Mode.SRC_IN));
        }
        else {
            imgSaveButtonBg.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.unselected_gray), PorterDuff.Mode.SRC_IN));
        }
        buttonEnabled = enabled;
    }

    /**
     * Sorts a Celsius value into three bands: below TEMPERATURE_MEDIUM_LIMIT, below
     * TEMPERATURE_HIGH_LIMIT, or at or above it. The previous reading is sorted the same way, and
     * the rings and reading text are repainted only when the two bands differ.
     */
    private void changeColorIfNeeded(float temp) {
        int newStatus, oldStatus;
        if (temp < AppConstants.TEMPERATURE_MEDIUM_LIMIT) {
            newStatus = 0;
        } else if (temp < AppConstants.TEMPERATURE_HIGH_LIMIT) {
            newStatus = 1;
        } else {
            newStatus = 2;
        }
        if (lastTemperature < AppConstants.TEMPERATURE_MEDIUM_LIMIT) {
            oldStatus = 0;
        } else if (lastTemperature < AppConstants.TEMPERATURE_HIGH_LIMIT) {
            oldStatus = 1;
        } else {
            oldStatus = 2;
        }

        // If two readings fall in the middle band, the second skips the repaint; a jump into the
        // top band repaints with legend_severe. A previous value of exactly 0.0 always forces a
        // repaint.
        if (newStatus != oldStatus || lastTemperature == 0.0f) {
            int color;
            switch (newStatus) {
                case 0:
                    color = R.color.status_default;
                    break;
                case 1:
                    color = R.color.legend_mild;
                    break;
                case 2:
                    color = R.color.legend_severe;
                    break;
                default:
                    color = R.color.status_default;
            }
            PorterDuffColorFilter porterDuffFilter = new PorterDuffColorFilter(getActivity().getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
            imgCircle1.setColorFilter(porterDuffFilter);
            imgCircle2.setColorFilter(porterDuffFilter);
            imgCircle3.setColorFilter(porterDuffFilter);
            imgCircle4.setColorFilter(porterDuffFilter);
            txtCurrentTemp.setTextColor(getActivity().getResources().getColor(color));
        }
        // Stored on every call, so the next comparison uses this reading.
        lastTemperature = temp;
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_THERMOMETER")) {
                // Status is compared with BluetoothGatt's connection-state constants; -1 (the
                // extra is missing) and other states are ignored.
                int status = intent.getIntExtra("status", -1);
                if (status == BluetoothGatt.STATE_CONNECTED) {
                    mDeviceConnectedAddress = intent.getStringExtra("deviceAddress");
                    enableBluetoothButton(true);
                    btnBluetooth.setClickable(true);
                    // A connection ends the scan: stopScanning cancels the pending timeout and
                    // dismisses the dialog.
                    stopScanning();
                } else if (status == BluetoothGatt.STATE_DISCONNECTED) {
                    mDeviceConnectedAddress = null;
                    enableBluetoothButton(false);
                    btnBluetooth.setClickable(true);
                    Toast.makeText(context, R.string.device_disconnected, Toast.LENGTH_LONG).show();
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.thermometer.MEASUREMENT_OK")) {
                // A type of 0, which is also the default when the extra is missing, is not treated
                // as a reading; only a toast is shown.
                int type = intent.getIntExtra("thermometerType", 0);
                if (type != 0) {
                    lastMeasurementUnit = intent.getStringExtra("thermometerUnit");
                    lastMeasurementValue = intent.getDoubleExtra("thermometerValue", 0d);
                    deviceId = intent.getIntExtra("deviceId", deviceId);
                    float tempCelsius = (float)lastMeasurementValue;
                    if ("farenheit".equalsIgnoreCase(lastMeasurementUnit)) {
                        tempCelsius = (float)TemperatureUtils.fahrenheitToCelsius(lastMeasurementValue);
                    }
                    changeColorIfNeeded(tempCelsius);
                    enableSaveButton(true);
                    // The display is formatted from the Celsius value in the unit chosen in
                    // settings, whatever unit the device sent.
                    String temp = TemperatureUtils.getStringForTemperature(tempCelsius, settingList.getStringSetting("config_thermometer_unit"), getActivity());
                    txtCurrentTemp.setText(temp);
                } else {
                    Toast.makeText(context, R.string.thermometer_change_object_mode, Toast.LENGTH_LONG).show();
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.thermometer.MEASUREMENT_ERROR")) {
                // The extra holds a string resource id that goes straight to Toast; 0 means no
                // message.
                int errorText = intent.getIntExtra("thermometerErrorCode", 0);
                if (errorText != 0)
                    Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
            }
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                // A connect event ends the scan, clearing the timeout and the dialog, and frees
                // the button. The GATT status broadcast handles the connected state.
                scanLeDevice(false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                int error = intent.getIntExtra("error", 0);
                String action;
                // Known codes map to specific messages: -9 to the denied coarse location
                // permission, -11 to location being off, -8 to Bluetooth being disabled. Any other
                // code shows the generic error.
                switch (error) {
                    case -9:
                        action = getString(R.string.permissions_denied_coarse_location);
                        break;
                    case -11:
                        action = getString(R.string.need_turn_on_location);
                        break;
                    case -8:
                        action = getString(R.string.bluetooth_disabled);
                        break;
                    default:
                        action = getString(R.string.bt_error_unknown);
                }
                showError(action);
                // The pending timeout is removed and the runnable run at once, so the failure
                // cleanup happens now rather than when SCAN_PERIOD expires, and it happens only
                // once.
                mHandler.removeCallbacks(bluetoothRunnable);
                bluetoothRunnable.run();
            }
        }
    };

    /**
     * Ends a scan. It runs on mHandler after SCAN_PERIOD, or directly after a connection error. It
     * stops the scan, shows "device not found" when no address has arrived, dismisses the dialog
     * and frees the button.
     */
    private Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            // Views are touched only on the UI thread, and only while an activity is attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopScanning();
                        if (mDeviceConnectedAddress == null) {
                            enableBluetoothButton(false);
                            Toast.makeText(activity.getApplicationContext(), R.string.device_not_found, Toast.LENGTH_SHORT).show();
                        } else {
                            enableBluetoothButton(true);
                        }
                        if (progressScan != null) {
                            progressScan.dismiss();
                        }
                        btnBluetooth.setClickable(true);
                    }
                });
            }
        }
    };

    private void enableBluetoothButton(boolean enable) {
        // getResources needs the fragment attached to an activity, so a call while detached, such
        // as from a late broadcast, does nothing.
        if (!isAdded()) {
            return;
        }
        // The on icon and the running animation together mark a connected device; off stops the
        // loop and shows all rings.
        if (enable) {
            btnBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_on));
            runAnimation();
        } else {
            btnBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
            stopAnimation();
        }
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Starting a scan needs a live activity for the permission request and the dialog.
            if (getActivity().isFinishing()) {
                return;
            }
            // The scan starts only after the coarse location permission is granted, and in both
            // outcomes the button becomes clickable again. A refusal leaves no dialog and no
            // timeout.
            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_COARSE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION,
                    R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                @Override
                public void onRequestAccepted(boolean accepted) {
                    btnBluetooth.setClickable(true);
                    if (accepted) {
                        // The dialog is created once and reused. It can be cancelled, and
                        // cancelling aborts the scan: it removes the timeout, clears the address
                        // and turns the icon off.
                        if (progressScan == null) {
                            progressScan = ProgressDialog.show(activity, activity.getString(R.string.bt_scan_devices), activity.getString(R.string.bt_scan_devices_msg), true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mHandler.removeCallbacks(bluetoothRunnable);
                                    stopScanning();
                                    mDeviceConnectedAddress = null;
                                    btnBluetooth.setClickable(true);
                                    enableBluetoothButton(false);
                                }
                            });
                        } else {
                            progressScan.show();
                        }
                        // The timeout is posted before the scan starts, so bluetoothRunnable ends
                        // the scan after SCAN_PERIOD unless a connection or an error removes it
                        // first.
                        mHandler.postDelayed(bluetoothRunnable, SCAN_PERIOD);
                        startScanning();
                    }
                }
            });
        } else {
            // Stop path used by the connect broadcast.
            stopScanning();
            btnBluetooth.setClickable(true);
        }
    }

    private void startScanning() {
        // mScanning marks that a timeout and dialog are pending for stopScanning to clear.
        mScanning = true;
        BluetoothLeService.getInstance().connectDevice(5, SCAN_PERIOD, null, true);
    }

    private void stopScanning() {
        // Only an active scan has a timeout to remove and a dialog to dismiss; the flag is cleared
        // in every case.
        if (mScanning) {
            mHandler.removeCallbacks(bluetoothRunnable);
            if (progressScan != null) {
                progressScan.dismiss();
            }
        }
        mScanning = false;
    }

    /**
     * Get the greatest and lowest temperature for the current day.
     * @param tempCelsius The new temperature, in case it has changed
     * @param initialize If we are calling for the first time, we will read data from the db, not the param.
     */
    private void setMaxMinTemp(double tempCelsius, boolean initialize) {
        // changed decides whether the labels are rewritten. empty means today has no records, and
        // then both labels show "---".
        boolean changed = false, empty = false;
        if (initialize) {
            changed = true;
            String user = DagaApplication.getInstance().getUserData().getToken();
            // The range runs from today's local midnight to now: called at 14:30, it covers
            // 00:00:00.000 to 14:30 of the same day.
            Calendar initialDate = Calendar.getInstance();
            initialDate.set(Calendar.HOUR_OF_DAY, 0);
            initialDate.set(Calendar.MINUTE, 0);
            initialDate.set(Calendar.SECOND, 0);
            initialDate.set(Calendar.MILLISECOND, 0);
            Calendar endDate = Calendar.getInstance();
            DBManager db = DagaApplication.getInstance().getDbManager();
            // Reads records with device type code 5 and converts any Fahrenheit record to Celsius
            // before comparing, so both bounds are in Celsius. Records of 36.6 Celsius and 100.4
            // Fahrenheit give min 36.6 and max 38.0.
            List records = db.readRecordsFromUserBetweenDates(user, 5, initialDate, endDate);
            if (records != null && !records.isEmpty()) {
                for (DGThermometerRecord record : (List<DGThermometerRecord>) records) {
                    double temperature = record.getTemperature();
                    if ("farenheit".equals(record.getTemperatureUnit())) {
                        temperature = TemperatureUtils.fahrenheitToCelsius(temperature);
                    }
                    if (temperature > maxTempCelsius) {
                        maxTempCelsius = temperature;
                    }
                    if (temperature < minTempCelsius) {
                        minTempCelsius = temperature;
                    }
                }
            } else {
                empty = true;
            }
        } else {
            // Calls made on a save change only a bound that moves. With min 36.6 and max 38.0, a
            // save of 37.2 changes nothing and the labels are left alone.
            if (tempCelsius < minTempCelsius) {
                changed = true;
                minTempCelsius = tempCelsius;
            }
            if (tempCelsius > maxTempCelsius) {
                maxTempCelsius = tempCelsius;
                changed = true;
            }
        }
        // Each label is the localized caption, a space, and either "---" or the bound formatted in
        // the unit chosen in settings.
        if (changed) {
            StringBuilder builder = new StringBuilder();
            builder.append(getActivity().getResources().getText(R.string.minimum)).append(" ");
            if (empty) {
                builder.append("---");
            } else {
                String tempMinString = TemperatureUtils.getStringForTemperature((float)minTempCelsius, settingList.getStringSetting("config_thermometer_unit"), getActivity());
                builder.append(tempMinString);
            }
            txtMinTemp.setText(builder.toString());
            StringBuilder builder2 = new StringBuilder();
            builder2.append(getActivity().getResources().getText(R.string.maximum)).append(" ");
            if (empty) {
                builder2.append("---");
            } else {
                String tempMaxString = TemperatureUtils.getStringForTemperature((float)maxTempCelsius, settingList.getStringSetting("config_thermometer_unit"), getActivity());
                builder2.append(tempMaxString);
            }
            txtMaxTemp.setText(builder2.toString());
        }
    }
}
