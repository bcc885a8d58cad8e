/*
 * Fragment screen for a Bluetooth LE baby thermometer: it connects or disconnects through
 * BluetoothLeService, shows live readings and keeps today's minimum and maximum. Taps on either
 * Bluetooth icon lead to the enable-Bluetooth request, then a permission check, a progress dialog
 * and a scan bounded by a timeout runnable. The service reports back through two broadcast
 * receivers registered in onCreateView, and those results clear the dialog and make the icons
 * clickable again. While a device is connected, a handler-thread runnable pulses the ring images
 * once a second. Normal mode shows the baby reading and uncovered mode shows the uncovered
 * reading, toggled and saved in preferences.
 */
package es.zenravia.daga.fragments.devices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TemperatureUtils;
import es.zenravia.daga.utils.Utils;

import java.util.Calendar;
import java.util.List;

public class FragmentBabyTemp extends BaseFragment{
    private static final String TAG = FragmentBabyTemp.class.getSimpleName();
    /**
     * Scan timeout in milliseconds; used both as the delay for btRunnable and as the period passed
     * to the service's connectDevice.
     */
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD.intValue();
    private static final int ANIMATION_INTERVAL = 1000;

    private ImageView btnBluetooth;
    private ImageView btnUncoveredBluetooth;
    private ImageView btnClock;
    private TextView txtMinTemp;
    private TextView txtMaxTemp;
    private TextView txtCurrentTemp;
    private TextView txtUncoveredCurrentTemperature;
    private TextView txtUncoveredMaxTemperature;
    private ImageView imgCircle1;
    private ImageView imgCircle2;
    private ImageView imgCircle3;
    private ImageView imgCircle4;
    private RelativeLayout rlUncoveredLayout;
    private RelativeLayout rlNormalLayout;
    private LinearLayout llUncoveredButtonBg;
    private LinearLayout llBabyModeButtonBg;

    private ProgressDialog progressScan;
    private Handler mHandler;
    private Handler animationHandler;

    /**
     * Address of the connected thermometer, or null when no connection is known; btRunnable and
     * bluetoothListener branch on this null check.
     */
    private String mDeviceConnectedAddress = null;
    private boolean mScanning;
    /**
     * Read and written under the fragment's monitor so runAnimation, stopAnimation and the
     * runnable's reschedule step agree on whether the pulse loop is active.
     */
    private boolean animationRunning;
    /**
     * Today's running extremes: reset to 0 and 50 by a database reload in setMaxMinTemp, then
     * widened by each live reading.
     */
    private float maxTemp;
    private float minTemp;
    /**
     * 0 doubles as a "no reading yet" marker, which forces changeColorIfNeeded to repaint on the
     * first sample.
     */
    private float lastTemperature = 0.0f;
    private float uncoveredTemperatureLimit;
    private boolean isUncoveredMode = false;
    private String temperatureUnit;
    public static FragmentBabyTemp newInstance() {
        FragmentBabyTemp fragment = new FragmentBabyTemp();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_main_baby_temp, container, false);

        IntentFilter filterConnect = new IntentFilter();
        filterConnect.addAction("es.zenravia.daga.ble.connect");
        filterConnect.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        registerLocalReceiver(connectReceiver, filterConnect);

        IntentFilter filterReceiver = new IntentFilter();
        filterReceiver.addAction("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_BABY_TEMP");
        filterReceiver.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BABY_TEMP");
        filterReceiver.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        filterReceiver.addAction("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR");
        registerLocalReceiver(serviceReceiver, filterReceiver);
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_babytemp_main));
        DGSettingList mSettings = DagaApplication.getInstance().getActualUser().getSettingList();
        uncoveredTemperatureLimit = mSettings.getFloatSetting("config_baby_env");
        temperatureUnit = mSettings.getStringSetting("config_baby_unit");
        initComponents(v);
        initListeners();
        initUI();
        animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        setMaxMinTemp(0, true);
        return v;
    }

    /**
     * On API 33 and later the receivers are registered as not exported, so only broadcasts sent
     * inside this app reach them; older versions use the plain registration.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    private void initComponents(View v) {
        btnBluetooth = (ImageView) v.findViewById(R.id.babyTemp_ic_bluetooth);
        btnUncoveredBluetooth = (ImageView) v.findViewById(R.id.babyTemp_ic_uncovered_bluetooth);
        btnClock = (ImageView) v.findViewById(R.id.babyTemp_ic_clock);
        txtMinTemp = (TextView) v.findViewById(R.id.babyTemp_minTemp);
        txtMaxTemp = (TextView) v.findViewById(R.id.babyTemp_maxTemp);
        txtCurrentTemp = (TextView) v.findViewById(R.id.babyTemp_temperature);
        txtUncoveredMaxTemperature = (TextView) v.findViewById(R.id.babyTemp_txtUncoveredMaxTemperature);
        txtUncoveredCurrentTemperature = (TextView) v.findViewById(R.id.babyTemp_txtUncoveredCurrentTemperature);
        imgCircle1 = (ImageView) v.findViewById(R.id.imgBabyTempCircle1);
        imgCircle2 = (ImageView) v.findViewById(R.id.imgBabyTempCircle2);
        imgCircle3 = (ImageView) v.findViewById(R.id.imgBabyTempCircle3);
        imgCircle4 = (ImageView) v.findViewById(R.id.imgBabyTempCircle4);
        rlUncoveredLayout = (RelativeLayout) v.findViewById(R.id.rlUncoveredLayout);
        rlNormalLayout = (RelativeLayout) v.findViewById(R.id.rlNormalLayout);
        llUncoveredButtonBg = (LinearLayout) v.findViewById(R.id.llUncoveredMode_ButtonBg);
        llBabyModeButtonBg = (LinearLayout) v.findViewById(R.id.llBodyMode_ButtonBg);
        // Only the min and max labels get this font; the other labels keep their layout typeface.
        Typeface faceLight = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        txtMinTemp.setTypeface(faceLight);
        txtMaxTemp.setTypeface(faceLight);
    }

    private void initListeners() {
        btnClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Both icons share one listener, so their clickable states are always switched together to
        // act as one button.
        btnBluetooth.setOnClickListener(bluetoothListener);
        btnUncoveredBluetooth.setOnClickListener(bluetoothListener);
        llUncoveredButtonBg.setOnClickListener(changeModeListener);
        llBabyModeButtonBg.setOnClickListener(changeModeListener);
    }

    /**
     * Starts with "---" and every ring tinted in the primary colour until the first reading
     * arrives. The view mode is restored from preferences rather than from the field's default.
     */
    public void initUI() {
        txtCurrentTemp.setText("---");
        rlUncoveredLayout.setVisibility(View.GONE);
        btnClock.setVisibility(View.GONE);
        String uncoveredTemperature = TemperatureUtils.getStringForTemperature(uncoveredTemperatureLimit,
                temperatureUnit,
                getActivity());
        txtUncoveredMaxTemperature.setText(" " + uncoveredTemperature);
        PorterDuffColorFilter colorMild = new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.PrimaryColor),
                PorterDuff.Mode.MULTIPLY);
        imgCircle1.setColorFilter(colorMild);
        imgCircle2.setColorFilter(colorMild);
        imgCircle3.setColorFilter(colorMild);
        imgCircle4.setColorFilter(colorMild);
        isUncoveredMode = PreferenceUtil.getIsUncoveredModeEnabled();
        switchMode();
    }

    /**
     * Exactly one of the two layouts is visible, chosen by isUncoveredMode.
     */
    public void switchMode() {
        if (isUncoveredMode) {
            rlUncoveredLayout.setVisibility(View.VISIBLE);
            rlNormalLayout.setVisibility(View.GONE);
        } else {
            rlUncoveredLayout.setVisibility(View.GONE);
            rlNormalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a reading to severity 0, 1 or 2 using the medium and high limits and retints the rings
     * and text only when the band differs from the previous reading's band. For example, two
     * readings in a row below the medium limit leave the colour untouched, while a first reading
     * always repaints because lastTemperature is still 0.
     */
    private void changeColorIfNeeded(float currentTemp) {
        int severity = 0;
        if (currentTemp < AppConstants.TEMPERATURE_MEDIUM_LIMIT) {
            severity = 0;
        } else if (currentTemp < AppConstants.TEMPERATURE_HIGH_LIMIT) {
            severity = 1;
        } else {
            severity = 2;
        }
        int last_severity = 0;
        if (lastTemperature < AppConstants.TEMPERATURE_MEDIUM_LIMIT) {
            last_severity = 0;
        } else if (lastTemperature < AppConstants.TEMPERATURE_HIGH_LIMIT) {
            last_severity = 1;
        } else {
            last_severity = 2;
        }

        // Skipping the repaint when the band is unchanged avoids rebuilding the colour filter on
        // every sample.
        if (severity != last_severity || lastTemperature == 0) {
            int id;
            switch (severity) {
                case 0:
                    id = R.color.status_default;
                    break;
                case 1:
                    id = R.color.legend_mild;
                    break;
                case 2:
                    id = R.color.legend_severe;
                    break;
                default:
                    id = R.color.status_default;
                    break;
            }
            PorterDuffColorFilter colorMild = new PorterDuffColorFilter(getActivity().getResources().getColor(id), PorterDuff.Mode.MULTIPLY);
            imgCircle1.setColorFilter(colorMild);
            imgCircle2.setColorFilter(colorMild);
            imgCircle3.setColorFilter(colorMild);
            imgCircle4.setColorFilter(colorMild);
            txtCurrentTemp.setTextColor(getActivity().getResources().getColor(id));
        }
        // Stored after the comparison so the next call compares against this reading.
        this.lastTemperature = currentTemp;
    }

    /**
     * Acts as a connect/disconnect toggle. The clickable flag of btnBluetooth serves as the busy
     * guard: both icons are disabled here and re-enabled only by onActivityResult, the permission
     * callback, the dialog's cancel handler, btRunnable or a GATT status broadcast.
     */
    private View.OnClickListener bluetoothListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (this) {
                if (btnBluetooth.isClickable()) {
                    // With no adapter there is nothing to scan, so the icons stay clickable and
                    // only a toast is shown.
                    if (BluetoothLeService.getInstance().getmBluetoothAdapter() == null) {
                        Toast.makeText(activity.getApplicationContext(),
                                R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        btnBluetooth.setClickable(false);
                        btnUncoveredBluetooth.setClickable(false);
                        if (mDeviceConnectedAddress == null) {
                            // Request code 200 is handled in onActivityResult
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 200);
                        } else {// disconnect
                            // Clearing the saved address keeps the disconnected device from being
                            // treated as remembered.
                            PreferenceUtil.setBabyTempAddress(DagaApplication.getInstance(), "");
                            // The icons stay unclickable after a disconnect until the service's
                            // GATT status broadcast re-enables them.
                            enableBluetoothButton(false);
                            Intent mIntent = new Intent(
                                    "es.zenravia.daga.ble.disconnect");
                            mIntent.putExtra("deviceAddress", mDeviceConnectedAddress);
                            activity.sendBroadcast(mIntent);
                            mDeviceConnectedAddress = null;
                        }
                    }
                }
            }
        }
    };

    /**
     * Flips the mode, updates the layouts and saves the new value; serviceReceiver reads the saved
     * preference, so both must stay in step.
     */
    private View.OnClickListener changeModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isUncoveredMode = !isUncoveredMode;
            switchMode();
            PreferenceUtil.setIsUncoveredModeEnabled(isUncoveredMode);
        }
    };

    /**
     * Each tick applies one step of a six-step pattern to the three outer rings and reschedules
     * itself after 1000 ms while animationRunning holds. The visible outer ring counts per
     * position are 0, 1, 2, 3, 2, 1, so the rings grow and shrink. The tick runs on the handler
     * thread, while the view changes and the position update run on the UI thread.
     */
    private Runnable runnableAnimation = new Runnable() {
        private int position = 0;

        @Override
        public void run() {
            // A detached fragment has no activity to post to, and returning here also ends the
            // loop because nothing is rescheduled.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch(position) {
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
                    // Wraps after position 5, so position 6 becomes 0 and the pulse restarts.
                    position = (position + 1) % 6;
                }
            });
            synchronized (FragmentBabyTemp.this) {
                if (animationRunning) {
                    // Removing first guarantees at most one pending tick, even if another post
                    // slipped in.
                    animationHandler.removeCallbacks(runnableAnimation);
                    animationHandler.postDelayed(runnableAnimation, 1000);
                }
            }
        }
    };

    /**
     * The animationRunning check keeps repeated connect events from starting a second loop on the
     * same handler.
     */
    private void runAnimation() {
        if (animationHandler == null)
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

        synchronized (this) {
            if (!animationRunning) {
                animationHandler.post(runnableAnimation);
                animationRunning = true;
            }
        }
    }

    /**
     * Cancels queued ticks and swaps in a fresh handler on the same looper. Clearing
     * animationRunning also stops a tick that is already running from rescheduling. All rings are
     * left visible as the resting state, and the null check covers calls made before the views
     * exist.
     */
    private void stopAnimation() {
        synchronized (this) {
            if (animationHandler != null) {
                animationHandler.removeCallbacks(runnableAnimation);
                animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
                animationRunning = false;
            }
        }
        if (imgCircle2 != null) {
            imgCircle2.setVisibility(View.VISIBLE);
            imgCircle3.setVisibility(View.VISIBLE);
            imgCircle4.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // The device chooser entry is hidden when Utils.isDkvUser() reports true.
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is on, so scanning continues; the icons stay disabled until the
                // permission callback re-enables them.
                scanLeDevice(true);
            } else {// if bt not enabled
                Toast.makeText(activity.getApplicationContext(),
                        R.string.bluetooth_disabled, Toast.LENGTH_SHORT)
                        .show();
                btnBluetooth.setClickable(true);
                btnUncoveredBluetooth.setClickable(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 4 identifies the baby thermometer device type
        mDeviceConnectedAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(4);

        if (mDeviceConnectedAddress == null) {
            enableBluetoothButton(false);
        } else {
            // When a device is connected, the icons are made clickable again so a tap can
            // disconnect it.
            btnBluetooth.setClickable(true);
            btnUncoveredBluetooth.setClickable(true);
            enableBluetoothButton(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(serviceReceiver);
        activity.unregisterReceiver(connectReceiver);
        if (progressScan != null)
            progressScan.dismiss();
    }

    /**
     * Returns early when the fragment is not attached, because getResources would fail without a
     * host. Besides swapping the icons, this starts or stops the pulse animation, so connection
     * state and animation always move together.
     */
    private void enableBluetoothButton(boolean connected) {
        if (isAdded() == false)
            return;

        if (connected) {
            btnBluetooth.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_bluetooth_on));
            btnUncoveredBluetooth.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_bluetooth_on));
            runAnimation();
        } else {
            btnBluetooth.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_bluetooth_off));
            btnUncoveredBluetooth.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_bluetooth_off));
            stopAnimation();
        }
    }

    /**
     * With enable true, the scan starts only after the coarse location permission is granted: the
     * icons are re-enabled, the cancelable progress dialog is shown (created once and reused
     * afterwards), btRunnable is queued as a timeout after SCAN_PERIOD, and the service is asked
     * to connect. With enable false, scanning stops and the icons become clickable.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (!getActivity().isFinishing()) {
                requestPermission(R.id.rlParentLayout, android.Manifest.permission.ACCESS_COARSE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION, R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                    @Override
                    public void onRequestAccepted(boolean granted) {
                        btnBluetooth.setClickable(true);
                        btnUncoveredBluetooth.setClickable(true);
                        if (granted) {
                            if (progressScan == null) {
                                progressScan = ProgressDialog.show(activity,
                                        activity.getString(R.string.bt_scan_devices),
                                        activity.getString(R.string.bt_scan_devices_msg), true, true, new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // A user cancel must also remove the pending
                                                // timeout, or btRunnable would later show a "not
                                                // found" toast for a scan the user abandoned.
                                                mHandler.removeCallbacks(btRunnable);
                                                stopScanning();
                                                mDeviceConnectedAddress = null;
                                                btnBluetooth.setClickable(true);
                                                btnUncoveredBluetooth.setClickable(true);
                                                enableBluetoothButton(false);
                                            }
                                        });
                            } else {
                                progressScan.show();
                            }
                            mHandler.postDelayed(btRunnable, SCAN_PERIOD);
                            startScanning();
                        }
                    }
                });
            }
        } else {
            stopScanning();
            btnBluetooth.setClickable(true);
            btnUncoveredBluetooth.setClickable(true);
        }
    }

    /**
     * In reload mode, today's records from local midnight to now are scanned with min seeded at 50
     * and max at 0, so records of 36.5 and 37.2 give min 36.5 and max 37.2. In live mode, the
     * labels are rewritten only when the new reading extends a bound. After an empty day, the
     * labels show "---" while the seeds remain, so a first live reading of 36.8 lowers min and
     * raises max to 36.8 and both labels then show it.
     */
    private void setMaxMinTemp(float newTemperature, boolean loadRecordsFromDatabase) {
        boolean minMaxChanged = false;
        boolean emptyRecords = false;
        if (loadRecordsFromDatabase) {
            minMaxChanged = true;
            String userId = DagaApplication.getInstance().getUserData().getToken();
            Calendar startDate = Calendar.getInstance();
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            Calendar endDate = Calendar.getInstance();

            List records = DagaApplication.getInstance().getDbManager().readRecordsFromUserBetweenDates(
                    userId,
                    4,
                    startDate,
                    endDate);

            minTemp = 50;
            maxTemp = 0;
            if (records != null && !records.isEmpty()) {
                float temperature = 0f;
                // Records are stored raw and converted by TemperatureUtils before comparing.
                for (DGBabyTempRecord record : (List<DGBabyTempRecord>) records) {
                    temperature = TemperatureUtils.getTemperatureInDegreesFromRaw(record.getRawTemperature());
                    if (temperature > maxTemp) {
                        maxTemp = temperature;
                    }
                    if (temperature < minTemp) {
                        minTemp = temperature;
                    }
                }
            } else {
                emptyRecords = true;
            }
        } else {
            if (newTemperature < minTemp) {
                minTemp = newTemperature;
                minMaxChanged = true;
            }
            if (newTemperature > maxTemp) {
                maxTemp = newTemperature;
                minMaxChanged = true;
            }
        }
        if (minMaxChanged) {
            StringBuilder leftString = new StringBuilder();
            leftString.append(getActivity().getResources().getText(R.string.minimum));
            leftString.append(" ");
            if (emptyRecords) {
                leftString.append("---");
            } else {
                String minTempString = TemperatureUtils.getStringForTemperature(minTemp, this.temperatureUnit, getActivity());
                leftString.append(minTempString);
            }
            StringBuilder rightString = new StringBuilder();
            rightString.append(getActivity().getResources().getText(R.string.maximum));
            rightString.append(" ");
            if (emptyRecords) {
                rightString.append("---");
            } else {
                String maxTempString = TemperatureUtils.getStringForTemperature(maxTemp, this.temperatureUnit, getActivity());
                rightString.append(maxTempString);
            }
            txtMinTemp.setText(leftString.toString());
            txtMaxTemp.setText(rightString.toString());
        }
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The GATT status defaults to -1 when the extra is missing, which matches neither
            // state and changes nothing. On connect, stopScanning cancels the timeout and closes
            // the dialog, so btRunnable does not later report the device as not found.
            if (intent.getAction().equalsIgnoreCase(
                    "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BABY_TEMP")) {
                int status = intent.getIntExtra("status", -1);
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    mDeviceConnectedAddress = intent
                            .getStringExtra("deviceAddress");
                    enableBluetoothButton(true);
                    btnBluetooth.setClickable(true);
                    btnUncoveredBluetooth.setClickable(true);
                    stopScanning();
                } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    mDeviceConnectedAddress = null;
                    enableBluetoothButton(false);
                    btnBluetooth.setClickable(true);
                    btnUncoveredBluetooth.setClickable(true);
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_BABY_TEMP")) {
                // When an extra is missing, 30 is used as the value.
                final float baby_temp = intent.getFloatExtra("babyTemperature", 30);
                final float uncovered_temp = intent.getFloatExtra("babyUncoveredTemperature", 30);
                // Receivers may run off the UI thread, so the view updates are posted to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In uncovered mode only the uncovered label is updated. Baby readings are
                        // then ignored entirely, so the colour, current value and min/max do not
                        // change in that mode.
                        if (PreferenceUtil.getIsUncoveredModeEnabled()) {
                            txtUncoveredCurrentTemperature.setText(TemperatureUtils.getStringForTemperature(uncovered_temp,
                                    temperatureUnit,
                                    getActivity()));
                        } else {
                            changeColorIfNeeded(baby_temp);
                            String babyTempString = TemperatureUtils.getStringForTemperature(baby_temp,
                                    temperatureUnit,
                                    getActivity());
                            txtCurrentTemp.setText(babyTempString);
                            setMaxMinTemp(baby_temp, false);
                        }
                    }
                });
            }
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A connect broadcast ends the scan phase by stopping the scan and re-enabling the
            // icons.
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                scanLeDevice(false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                int error = intent.getIntExtra("error", 0);
                String message = null;
                // Error codes sent by the Bluetooth service
                switch (error) {
                    case -11:
                        message = getString(R.string.need_turn_on_location);
                        break;
                    case -9:
                        message = getString(R.string.permissions_denied_coarse_location);
                        break;
                    case -8:
                        message = getString(R.string.bluetooth_disabled);
                        break;
                    default:
                        message = getString(R.string.bt_error_unknown);
                        break;
                }
                showError(message);
                // The queued timeout is removed and the same cleanup runs at once instead, so the
                // dialog closes and the icons are reset right after the error rather than after
                // SCAN_PERIOD.
                mHandler.removeCallbacks(btRunnable);
                btRunnable.run();
            }
        }
    };

    /**
     * Sets mScanning before the call so a status broadcast arriving during connectDevice still
     * lets stopScanning cancel the timeout and dialog.
     */
    private void startScanning() {
        mScanning = true;
        BluetoothLeService.getInstance().connectDevice(4, SCAN_PERIOD, null, true);
    }

    /**
     * The timeout removal and dialog dismissal happen only if a scan was marked active, while the
     * flag is always cleared, so repeated calls are harmless.
     */
    private void stopScanning() {
        if (mScanning) {
            mHandler.removeCallbacks(btRunnable);
            if (progressScan != null)
                progressScan.dismiss();
        }

        mScanning = false;
    }

    /**
     * Scan timeout, and also direct cleanup after a connection error. It posts to the UI thread
     * and settles the icons from mDeviceConnectedAddress: with no address it shows the off icon
     * and a "device not found" toast, otherwise the on icon. The dialog is then dismissed and both
     * icons are made clickable again. If the fragment has no activity, nothing runs.
     */
    private Runnable btRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        stopScanning();
                        if (mDeviceConnectedAddress == null) {
                            enableBluetoothButton(false);
                            Toast.makeText(activity.getApplicationContext(),
                                    R.string.device_not_found, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            enableBluetoothButton(true);
                        }
                        if (progressScan != null)
                            progressScan.dismiss();
                        btnBluetooth.setClickable(true);
                        btnUncoveredBluetooth.setClickable(true);
                    }
                });
            }
        }
    };
}
