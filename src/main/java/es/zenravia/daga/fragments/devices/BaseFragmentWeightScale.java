/*
 * Shows live readings from a Bluetooth LE weight scale, lets the user connect or disconnect the
 * scale, and saves the latest reading as a record. The BLE service and the fragment talk only
 * through broadcasts. Connection status and measurements arrive in serviceReceiver, scan
 * completion and errors arrive in connectReceiver, and disconnect requests go out as a broadcast.
 * The scan timeout and the pulsing-circle animation run as runnables on handlers bound to the
 * application's handler thread, and each hops to the UI thread for view changes. Each measurement
 * rebuilds lastRecord and recomputes the IMC value. Saving stores the record, updates the user's
 * weight and pushes the user to the server through TaskUpdateUser, while subclasses decide through
 * canSaveResult whether a reading may be saved.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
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
import es.zenravia.daga.fragments.base.BaseFragmentOptionsMenu;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.WeightUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Subclasses only have to supply canSaveResult. Receivers registered in onCreateView stay live
 * until onDestroy unregisters them.
 */
public abstract class BaseFragmentWeightScale extends BaseFragmentOptionsMenu {
    private static final String TAG = BaseFragmentWeightScale.class.getSimpleName();

    /**
     * Used twice: as the delay before bluetoothRunnable ends a scan, and as the duration argument
     * passed to connectDevice.
     */
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD;
    /**
     * Milliseconds between animation frames, so the six-frame cycle takes six seconds.
     */
    private static final int ANIMATION_INTERVAL = 1000;
    /**
     * Latest reading built by setLastWeightMeasurement; it stays null until the first measurement
     * arrives, and while it is null the save click does nothing.
     */
    private DGWeightScaleRecord lastRecord;
    private DGUser currentUser;
    private Handler animationHandler;
    /**
     * Read and written only under the fragment's monitor, by runAnimation, stopAnimation and the
     * animation runnable, so checking the flag and re-posting happen as one step.
     */
    private boolean animationRunning;
    /**
     * Set only by startScanning; stopScanning uses it to decide whether to cancel the timeout and
     * dismiss the progress dialog.
     */
    private boolean mScanning;
    /**
     * Runs bluetoothRunnable on the handler thread as the scan timeout; cancelled whenever a scan
     * ends early.
     */
    private Handler mHandler;
    private DGSettingList settingList;
    private ProgressDialog progressScan;
    protected ImageView btnBluetooth;
    private RelativeLayout btnSave;
    private String receiver;
    /**
     * Null means no scale is connected. The Bluetooth button uses it to choose between starting a
     * scan and sending a disconnect.
     */
    private String mDeviceConnectedAddress = null;
    private ImageView imgCircle1, imgCircle2, imgCircle3, imgCircle4;
    protected TextView txtWeightValue, txtWeightUnit, txtScaleDate, txtScaleDateWeight, txtIMC, txtGC, txtWater,
            txtMuscular, txtSave, txtBones, txtCalories, txtScaleTime, txtMuscleTitle, txtBonesTitle, txtCaloriesTitle;
    /**
     * True while the "weight saved" dialog is open; it keeps new measurements from re-enabling the
     * save button until OK is pressed.
     */
    private boolean showingDialog = false;
    protected ImageView scale_add_manually_icon;

    /**
     * Receives the stricter completeness flag computed in setLastWeightMeasurement, not the raw
     * flag from the broadcast action.
     */
    abstract protected boolean canSaveResult(boolean fullMeasurement);

    private Runnable runnableAnimation = new Runnable() {
        // Frame counter kept inside the runnable; stopAnimation does not reset it, so a restarted
        // animation resumes where it left off.
        private int position = 0;

        public void run() {
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each tick asks the service whether the remembered device is still connected;
                    // if not, turning the button off also stops this loop.
                    if (BluetoothLeService.getInstance().getConnectedDeviceByAddr(mDeviceConnectedAddress) == null) {
                        enableBluetoothButton(false);
                        return;
                    }
                    // Circle 1 is never hidden. Frames 0 to 5 show one, two, three, four, three
                    // and two circles, so the rings grow and then shrink.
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
                    // Wraps 5 back to 0, e.g. after frame 5 the next run shows frame 0.
                    position = (position + 1) % 6;
                }
            });

            // The runnable re-posts itself on the background handler while the view changes run on
            // the UI thread and animationRunning is set; stopAnimation clears the flag and removes
            // the pending post to end the loop.
            synchronized (BaseFragmentWeightScale.this) {
                // Removing first means a post that runAnimation made while this run was executing
                // is not doubled, so at most one copy is queued.
                animationHandler.removeCallbacks(runnableAnimation);
                if (animationRunning) {
                    animationHandler.postDelayed(runnableAnimation, ANIMATION_INTERVAL);
                }
            }
        }
    };

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE")) {
                // The default of -1 matches neither connected nor disconnected, so an intent
                // without the extra changes nothing.
                final int status = intent.getIntExtra("status", -1);

                // On connect the readings are blanked for the new session, and stopScanning
                // cancels the timeout and dismisses the progress dialog.
                if (status == BluetoothGatt.STATE_CONNECTED) {
                    mDeviceConnectedAddress = intent.getStringExtra("deviceAddress");
                    enableBluetoothButton(true);
                    btnBluetooth.setClickable(true);
                    resetData();
                    stopScanning();
                } else if (status == BluetoothGatt.STATE_DISCONNECTED) {
                    mDeviceConnectedAddress = null;
                    enableBluetoothButton(false);
                    btnBluetooth.setClickable(true);
                    Toast.makeText(context, R.string.device_disconnected, Toast.LENGTH_LONG).show();
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT")) {
                setLastWeightMeasurement(intent, false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE")) {
                setLastWeightMeasurement(intent, true);
            }
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                // The service reports that its connect attempt has finished, so the scan UI is
                // torn down and the button becomes clickable again.
                scanLeDevice(false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                int error = intent.getIntExtra("error", 0);
                String errorAux;

                // Error codes reported by the BLE service
                switch (error) {
                    case -11:
                        errorAux = getString(R.string.need_turn_on_location);
                        break;
                    case -9:
                        errorAux = getString(R.string.permissions_denied_coarse_location);
                        break;
                    case -8:
                        errorAux = getString(R.string.bluetooth_disabled);
                        break;
                    default:
                        errorAux = getString(R.string.bt_error_unknown);
                        break;
                }
                // Maps -11, -9 and -8 to the location, permission and Bluetooth-disabled messages;
                // any other code shows the generic unknown-error text.
                showError(errorAux);

                // Cancels the pending timeout and runs it at once, so the scan ends now: the
                // progress dialog closes, the button icon follows mDeviceConnectedAddress and the
                // button becomes clickable.
                mHandler.removeCallbacks(bluetoothRunnable);
                bluetoothRunnable.run();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // currentUser must be non-null here because its setting list is read directly, and
        // settingList must be set before initUI, whose setWeightUnit reads it.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_main_scale, container, false);
        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.ble.connect");
        filter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        registerAppReceiver(connectReceiver, filter);

        IntentFilter intentFilterService = new IntentFilter();
        intentFilterService.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE");
        intentFilterService.addAction("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT");
        intentFilterService.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        intentFilterService.addAction("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE");
        registerAppReceiver(serviceReceiver, intentFilterService);

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_weightscale_main));

        currentUser = DagaApplication.getInstance().getActualUser();
        settingList = currentUser.getSettingList();

        initComponents(view);
        initListeners();
        initUI();

        // Both handlers use the application's handler thread, so their runnables must use
        // runOnUiThread before touching views.
        animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

        return view;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU onward the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    private void initComponents(View view) {
        btnBluetooth = (ImageView) view.findViewById(R.id.scale_ic_bluetooth);
        imgCircle1 = (ImageView) view.findViewById(R.id.scale_imgCircle1);
        imgCircle2 = (ImageView) view.findViewById(R.id.scale_imgCircle2);
        imgCircle3 = (ImageView) view.findViewById(R.id.scale_imgCircle3);
        imgCircle4 = (ImageView) view.findViewById(R.id.scale_imgCircle4);
        scale_add_manually_icon = (ImageView) view.findViewById(R.id.scale_add_manually_icon);

        btnSave = (RelativeLayout) view.findViewById(R.id.scale_rlSave);

        txtWeightValue = (TextView) view.findViewById(R.id.scale_weight_value);
        txtWeightUnit = (TextView) view.findViewById(R.id.scale_weight_unit);
        txtScaleDate = (TextView) view.findViewById(R.id.scale_date);
        txtScaleTime = (TextView) view.findViewById(R.id.scale_time);
        txtScaleDateWeight = (TextView) view.findViewById(R.id.scale_date_weight);
        txtIMC = (TextView) view.findViewById(R.id.scale_imc);
        txtGC = (TextView) view.findViewById(R.id.scale_gc);
        txtWater = (TextView) view.findViewById(R.id.scale_water);
        txtMuscular = (TextView) view.findViewById(R.id.scale_muscular);
        txtBones = (TextView) view.findViewById(R.id.scale_bones);
        txtCalories = (TextView) view.findViewById(R.id.scale_calories);

        txtSave = (TextView) view.findViewById(R.id.scale_txtSave);

        txtMuscleTitle = (TextView) view.findViewById(R.id.weight_scale_muscle_label);
        txtBonesTitle = (TextView) view.findViewById(R.id.weight_scale_bones_label);
        txtCaloriesTitle = (TextView) view.findViewById(R.id.weight_scale_calories_label);

        // One typeface from FontCache is applied to the reading and save labels; the title labels
        // keep their layout font.
        Typeface font = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        txtWeightValue.setTypeface(font);
        txtWeightUnit.setTypeface(font);
        txtScaleDate.setTypeface(font);
        txtScaleDateWeight.setTypeface(font);
        txtIMC.setTypeface(font);
        txtGC.setTypeface(font);
        txtWater.setTypeface(font);
        txtMuscular.setTypeface(font);
        txtBones.setTypeface(font);
        txtCalories.setTypeface(font);
        txtSave.setTypeface(font);
    }

    protected void initListeners() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving stores the record locally first and copies the returned row id into the
                // record before it is sent on, then copies the weight in kilograms to the user
                // before the server update.
                if (lastRecord != null) {
                    int idRec = DagaApplication.getInstance().getDbManager().addRecord(lastRecord);
                    lastRecord.setId(idRec);
                    DagaApplication.getInstance().sendRecord(lastRecord);
                    currentUser.setKg(lastRecord.getWeightKg());
                    execUpdateUser();

                    // The button stays disabled after a save until the next measurement, and only
                    // then if the dialog has been closed and canSaveResult agrees.
                    btnSave.setEnabled(false);
                    showDialog();

                    FitUtils.sendWeight(lastRecord);
                }
            }
        });

        btnBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cleared clickable flag marks an operation in progress, such as an enable
                // request, a permission prompt or a disconnect, and repeated taps are ignored
                // until a handler resets it.
                if (!btnBluetooth.isClickable()) {
                    return;
                }

                if (BluetoothLeService.getInstance() == null || BluetoothLeService.getInstance().getmBluetoothAdapter() == null) {
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
                } else {
                    btnBluetooth.setClickable(false);
                    if (mDeviceConnectedAddress == null) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 200 is the one onActivityResult checks to start a scan once
                        // Bluetooth is enabled.
                        startActivityForResult(enableBtIntent, 200);
                    } else {
                        enableBluetoothButton(false);
                        Intent intentDisconnect = new Intent("es.zenravia.daga.ble.disconnect");
                        intentDisconnect.putExtra("deviceAddress", mDeviceConnectedAddress);
                        // The address is cleared at once rather than waiting for the disconnected
                        // status broadcast, so a second tap starts a new scan.
                        activity.sendBroadcast(intentDisconnect);
                        mDeviceConnectedAddress = null;
                    }
                }
            }
        });
    }

    public void initUI() {
        // Save starts disabled; only setLastWeightMeasurement enables it.
        btnSave.setEnabled(false);

        setWeightUnit();
    }

    private void setWeightUnit() {
        String weightUnit = "";
        // Setting 0 shows the kg label and 2 the lb label; any other value leaves the unit text
        // empty.
        if (settingList.getIntSetting("config_scale_unit") == 0) {
            weightUnit = getResources().getString(R.string.kg_unit);
        } else if (settingList.getIntSetting("config_scale_unit") == 2) {
            weightUnit = getResources().getString(R.string.lb_unit);
        }
        txtWeightUnit.setText(weightUnit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused enable request restores the button and shows a toast instead of scanning.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                scanLeDevice(true);
            } else {
                btnBluetooth.setClickable(true);
                Toast.makeText(activity.getApplicationContext(),
                        R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (BluetoothLeService.getInstance() != null) {
            // Passes the same first argument, 6, that startScanning gives connectDevice. If the
            // service instance is null, the previous address is kept.
            mDeviceConnectedAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(6);
        }

        // Brings the button icon and animation in line with the service state, since broadcasts
        // may have been missed while the fragment was paused.
        if (mDeviceConnectedAddress == null) {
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
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the two receivers registered in onCreateView and dismisses any open scan
        // dialog along with the fragment.
        activity.unregisterReceiver(serviceReceiver);
        activity.unregisterReceiver(connectReceiver);
        if (progressScan != null) {
            progressScan.dismiss();
        }
    }

    private void enableBluetoothButton(boolean enable) {
        // getResources throws when the fragment is not attached, and broadcasts and handler
        // callbacks can arrive after detachment.
        if (!isAdded())
            return;

        if (enable) {
            btnBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_on));
            runAnimation();
        } else {
            btnBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
            stopAnimation();
        }
    }

    /**
     * Synchronized on the fragment so that starting cannot interleave with the runnable's flag
     * check or with stopAnimation.
     */
    private synchronized void runAnimation() {
        if (animationHandler == null) {
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        }

        // Posting only when the flag is off keeps repeated connected broadcasts from starting
        // parallel loops.
        if (!animationRunning) {
            animationHandler.post(runnableAnimation);
            animationRunning = true;
        }

        // SRC_IN tints the whole circle in the primary colour while it is animating.
        PorterDuffColorFilter grisFilter = new PorterDuffColorFilter(getResources().getColor(R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);

        imgCircle1.setColorFilter(grisFilter);
        imgCircle2.setColorFilter(grisFilter);
        imgCircle3.setColorFilter(grisFilter);
        imgCircle4.setColorFilter(grisFilter);
    }

    private synchronized void stopAnimation() {
        if (animationHandler != null) {
            animationHandler.removeCallbacks(runnableAnimation);
            // The pending post is removed and a fresh handler on the same looper replaces the old
            // one; with the flag cleared, a run already in progress will not re-post.
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            animationRunning = false;
        }

        // The idle state shows all four circles in gray.
        if (imgCircle2 != null) {
            imgCircle2.setVisibility(View.VISIBLE);
            imgCircle3.setVisibility(View.VISIBLE);
            imgCircle4.setVisibility(View.VISIBLE);
        }

        PorterDuffColorFilter grisFilter = new PorterDuffColorFilter(getResources().getColor(R.color.unselected_gray), android.graphics.PorterDuff.Mode.SRC_IN);

        imgCircle1.setColorFilter(grisFilter);
        imgCircle2.setColorFilter(grisFilter);
        imgCircle3.setColorFilter(grisFilter);
        imgCircle4.setColorFilter(grisFilter);
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Scanning is skipped when the activity is closing, because the permission request and
            // progress dialog need a live activity.
            if (getActivity().isFinishing())
                return;

            // The location permission is requested before scanning; the callback restores the
            // button whether or not it was granted.
            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_COARSE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION, R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                @Override
                public void onRequestAccepted(boolean accepted) {
                    btnBluetooth.setClickable(true);
                    if (accepted) {
                        // The cancelable progress dialog is created once and reused; cancelling it
                        // aborts the scan the same way the timeout would, and also clears the
                        // address.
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
                        // The timeout is posted before the scan starts, so it fires SCAN_PERIOD
                        // after this point unless a connect, error or cancel removes it.
                        mHandler.postDelayed(bluetoothRunnable, SCAN_PERIOD);
                        startScanning();
                    }
                }
            });
        } else {
            stopScanning();
            btnBluetooth.setClickable(true);
        }
    }

    private void startScanning() {
        // If the activity is gone or closing, mScanning stays false, so a later stopScanning
        // leaves the timeout and dialog alone.
        if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())) {
            return;
        }

        mScanning = true;
        BluetoothLeService.getInstance().connectDevice(6, SCAN_PERIOD, null, true);
    }

    private void stopScanning() {
        // Cleanup only happens if a scan was started here; the flag is cleared either way.
        if (mScanning) {
            mHandler.removeCallbacks(bluetoothRunnable);
            if (progressScan != null) {
                progressScan.dismiss();
            }
        }
        mScanning = false;
    }

    private Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            // After detachment the timeout is dropped without touching any views.
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopScanning();

                    // A scan that ends with no address recorded, because no connected broadcast
                    // arrived, is reported as device not found.
                    if (mDeviceConnectedAddress == null) {
                        enableBluetoothButton(false);
                        Toast.makeText(activity.getApplicationContext(), R.string.device_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        enableBluetoothButton(true);
                    }

                    // The dialog is dismissed here as well because stopScanning skips it when
                    // mScanning is already false.
                    if (progressScan != null) {
                        progressScan.dismiss();
                    }
                    btnBluetooth.setClickable(true);
                }
            });
        }
    };

    private void showMainWeight(double weight, int units) {
        double weightAux = weight;

        // Unit setting 2 converts kilograms to pounds for display only; the record keeps
        // kilograms.
        if (units == 2) {
            weightAux = WeightUtils.kgToLb(weight);
        }

        // Locale.ENGLISH forces a dot decimal separator, e.g. 72.46 becomes "72.5".
        txtWeightValue.setText(String.format(Locale.ENGLISH, "%.1f", weightAux));
    }

    private void setTextViewColor(TextView textView, int status) {
        int colorId;
        // Statuses 0 and 1, and any unknown value, use the default colour; 2 and 3 map to the two
        // warning colours.
        switch (status) {
            case 0:
            case 1:
                colorId = R.color.status_default;
                break;
            case 2:
                colorId = R.color.status_prehyper;
                break;
            case 3:
                colorId = R.color.status_hyper1;
                break;
            default:
                colorId = R.color.status_default;
                break;
        }
        textView.setTextColor(getResources().getColor(colorId));
    }

    private void setLastWeightMeasurement(Intent intent, boolean complete) {
        // The unit is read again on each measurement, so a changed setting applies to the next
        // reading.
        int units = settingList.getIntSetting("config_scale_unit");

        // Missing extras default to 0, which later makes the record count as incomplete.
        double weight = intent.getDoubleExtra("weightScaleWeight", 0);

        showMainWeight(weight, units);

        double percentGC = intent.getDoubleExtra("weightScaleFat", 0);
        double percentWater = intent.getDoubleExtra("weightScaleWater", 0);
        double percentMuscle = intent.getDoubleExtra("weightScaleMuscle", 0);
        double bmr = intent.getDoubleExtra("weightScaleBMR", 0);
        double visceral = intent.getDoubleExtra("weightScaleVisceral", 0);
        double boneKg = intent.getDoubleExtra("weightScaleBone", 0);
        int deviceId = intent.getIntExtra("deviceId", -1);

        txtScaleDate.setText(AppConstants.formatter.format(new Date()));
        txtScaleTime.setText(AppConstants.timeFormatter.format(new Date()));
        // The user is refreshed from the application on each reading, and TaskUpdateUser later
        // sends this same object.
        currentUser = DagaApplication.getInstance().getActualUser();
        double userHeight = 1.7;
        if (currentUser != null) {
            // Casting before dividing avoids integer division, e.g. 175 cm becomes 1.75 m rather
            // than 1. Without a user, 1.7 m is assumed.
            userHeight = (double) currentUser.getCms() / 100;
        }

        // Weight in kilograms divided by height squared, e.g. 70 / (1.75 × 1.75) = 22.857…, shown
        // as "22.9".
        double imcVal = weight / (userHeight * userHeight);
        txtIMC.setText(String.format(Locale.ENGLISH, "%.1f", imcVal));
        setTextViewColor(txtIMC, WeightUtils.getColorForImc(imcVal));

        // Display follows the broadcast action. A complete measurement shows every value, even
        // zeros, which the record below will still treat as missing.
        if (complete) {
            txtGC.setText(String.format(Locale.ENGLISH, "%.1f", percentGC) + "%");
            txtWater.setText(String.format(Locale.ENGLISH, "%.1f", percentWater) + "%");
            txtMuscular.setText(String.format(Locale.ENGLISH, "%.1f", percentMuscle) + "%");
            // The int cast truncates rather than rounds, e.g. 1523.8 shows as "1523" followed by
            // the kcal label.
            txtCalories.setText((int) bmr + " " + getResources().getString(R.string.kcal_string));

            String boneUnit = getResources().getString(R.string.kg_unit);
            double boneShown = boneKg;
            // The bone mass label follows the same unit rule as the main weight.
            if (units == 2) {
                boneShown = WeightUtils.kgToLb(boneKg);
                boneUnit = getResources().getString(R.string.lb_unit);
            }

            txtBones.setText(String.format(Locale.ENGLISH, "%.1f", boneShown) + " " + boneUnit);

            setTextViewColor(txtWater, WeightUtils.getColorForBodyWater(percentWater));
            setTextViewColor(txtGC, WeightUtils.getColorForFatPercent(percentGC));
        } else {
            // A weight-only reading blanks the body-composition fields and resets their colours,
            // so values from an earlier complete reading are not left on screen.
            txtGC.setText("---");
            txtWater.setText("---");
            txtMuscular.setText("---");
            txtCalories.setText("---");
            txtBones.setText("---");

            txtWater.setTextColor(getResources().getColor(R.color.status_default));
            txtGC.setTextColor(getResources().getColor(R.color.status_default));
        }

        lastRecord = new DGWeightScaleRecord();
        // An id of -1 and a null server id mark the record as not yet stored; the save click
        // replaces the id with the database row id.
        lastRecord.setId(-1);
        lastRecord.setIdServer(null);
        lastRecord.setUser(DagaApplication.getInstance().getActualUser().getToken());
        lastRecord.setStatus(0);
        lastRecord.setDate(new Date().getTime());
        lastRecord.setDeviceId(deviceId);
        // Always kilograms, whatever unit is displayed.
        lastRecord.setWeightKg(weight);
        lastRecord.setImc(imcVal);

        // The record keeps the body values only if the action was complete and all six are
        // non-zero, e.g. a complete broadcast with visceral 0 is stored as weight-only.
        complete = complete && percentGC != 0 && percentWater != 0 && percentMuscle != 0 && bmr != 0 && visceral != 0 && boneKg != 0;

        if (complete) {
            lastRecord.setFatPercentage(percentGC);
            lastRecord.setWaterPercentage(percentWater);
            lastRecord.setMusclePercentage(percentMuscle);
            lastRecord.setBmrKcal(bmr);
            lastRecord.setVisceralPercent(visceral);
            lastRecord.setBoneKg(boneKg);
        } else {
            // -1 in every body field marks a weight-only record.
            lastRecord.setFatPercentage(-1);
            lastRecord.setWaterPercentage(-1);
            lastRecord.setMusclePercentage(-1);
            lastRecord.setBmrKcal(-1);
            lastRecord.setVisceralPercent(-1);
            lastRecord.setBoneKg(-1);
        }
        Log.d(TAG, "showingDialog: " + showingDialog + ", canSaveResult: " + canSaveResult(complete));
        // Save is enabled only while no saved dialog is open and the subclass accepts this level
        // of completeness; it is never disabled here.
        if (!showingDialog && canSaveResult(complete)) {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Blanks the readings but leaves the date, time and lastRecord untouched.
     */
    private void resetData() {
        txtWeightValue.setText("---");
        txtIMC.setText("---");
        txtGC.setText("---");
        txtWater.setText("---");
        txtMuscular.setText("---");
        txtCalories.setText("---");
        txtBones.setText("---");
    }

    private void execUpdateUser() {
        TaskUpdateUser task = new TaskUpdateUser();

        // From HONEYCOMB onward the task is started on THREAD_POOL_EXECUTOR; older versions use
        // plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(TaskUpdateUser.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }
    }

    private void showDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.weight_saved_title));
        alert.setMessage(getString(R.string.weight_saved_content));
        // Not cancelable, so only OK closes it and clears showingDialog.
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showingDialog = false;
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // Set after show; until OK is pressed, incoming measurements update the screen but leave
        // save disabled.
        showingDialog = true;
    }

    private void sendEmail() {
        // Passes the current lastRecord, which may be null if no measurement has arrived yet.
        TaskSendEmail taskSendEmail = new TaskSendEmail(getActivity());
        taskSendEmail.sendWeightScaleEmail(lastRecord);
    }

    /**
     * Pushes currentUser to the server and, only on success, writes it to the local database and
     * refreshes the application's cached users.
     */
    private class TaskUpdateUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // The -1 default means an exception in the REST call is treated as a failure in
            // onPostExecute.
            DGObjectResponse response = new DGObjectResponse(-1, null);

            try {
                response = RESTManager.updateUser(currentUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            // Any error value of 0 or more counts as success; otherwise the local copy is left
            // unchanged.
            if (response.getError() >= 0) {
                DBManager dbManager = DagaApplication.getInstance().getDbManager();
                try {
                    if (dbManager.updateUser(currentUser)) {
                        // The account user is reloaded from the database and given its subusers,
                        // so the cached user data matches what was just written.
                        DGUser userAux = dbManager.getUserById(DagaApplication.getInstance().getUserData().getId());
                        userAux.setUsers(dbManager.readSubusers(userAux.getToken()));
                        DagaApplication.getInstance().setUserData(userAux);
                        // The active user is replaced only when the updated user is the one
                        // currently selected, compared by token without regard to case.
                        if (currentUser.getToken().equalsIgnoreCase(DagaApplication.getInstance().getActualUser().getToken())) {
                            DagaApplication.getInstance().setActualUser(currentUser);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
