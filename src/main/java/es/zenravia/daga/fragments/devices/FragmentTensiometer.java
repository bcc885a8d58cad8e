/*
 * Runs the blood-pressure screen: it shows the current user's profile, scans for and connects a
 * Bluetooth LE tensiometer through BluetoothLeService, and starts measurements by sending
 * package-scoped broadcasts. The service answers with broadcasts that two receivers, registered in
 * onStart and removed in onStop, turn into UI updates: link status, a live gauge, rotating
 * animations and finally a launch of ResultsActivity. mDeviceConnectedAddress is the shared state,
 * where null means no device. The bluetooth icon's clickable flag works as a lock while a scan or
 * disconnect is pending.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.ResultsActivity;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceNewTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerAndon;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.widget.CustomImageView;

import java.text.DecimalFormat;

/**
 * Fragmento del tensiómetro para monitorear la presión arterial y tomar medidas.
 */
public class FragmentTensiometer extends BaseFragment {

    private final static String TAG = FragmentTensiometer.class.getSimpleName();
    /**
     * One period serves two purposes: it is the delay before btRunnable ends the scan UI, and it
     * is the timeout passed to BluetoothLeService.connectDevice.
     */
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD.intValue();
    private ImageView ic_bluetooth, btnPower, imgPowerBack, imgPowerBackGray;
    private TextView txtName, txtData, importMemoryButton, importAndonButton;
    /**
     * Built in onCreateView on the looper of the application's shared HandlerThread, so anything
     * posted here runs off the main thread.
     */
    private Handler mHandler;
    /**
     * Created lazily on the first accepted scan and reused by later scans through show();
     * dismissed by onConnected, btRunnable and onDestroy.
     */
    private ProgressDialog progressScan;
    /**
     * Set to true when a scan starts and to false when it ends, is cancelled or the device
     * disconnects; this code only writes it.
     */
    private boolean mScanning;
    /**
     * Address of the linked tensiometer, or null when none. It is filled by initUI and
     * onConnected, and cleared by disconnect, a lost connection and scan cancellation. The
     * broadcasts that start, return from or disconnect a measurement all send this value as
     * "deviceAddress".
     */
    private String mDeviceConnectedAddress = null;
    private CustomImageView imgColor;

    /**
     * Attaches an empty arguments bundle, so the fragment reads no arguments.
     */
    public static FragmentTensiometer newInstance() {
        FragmentTensiometer fragment = new FragmentTensiometer();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Se inicia la vista
        View rootView = inflater.inflate(R.layout.fragment_main_tensiometer, container, false);

        // Se activa el menu para esta vista de fragmento
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_tensiometer_main));

        // The order matters: initListeners and initUI dereference the views that initComponents
        // looks up, and calling them first would throw a NullPointerException.
        initComponents(rootView);
        initListeners();
        initUI();

        // Se declara un thread para las conexiones de bluetooth.
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

        return rootView;
    }

    /**
     * Fills the profile header, then restores the connection UI from the running service. It first
     * asks the service for an address with argument 1, stores it and enables the power button if
     * it is non-empty. It then asks again with argument 2 and runs onConnected for any non-null
     * result. Both steps are skipped when the service singleton has no instance yet.
     */
    public void initUI() {
        // Se inicializan datos del usuario si lo hay.
        DGUser user = DagaApplication.getInstance().getActualUser();
        if (user != null) {
            // Shows at most one decimal digit and drops a trailing zero: a weight of 72.46 prints
            // as "72.5", and 70.0 prints as "70".
            DecimalFormat df = new DecimalFormat("#.#");

            txtName.setText(user.getName());
            txtData.setText(String.format(getResources().getString(R.string.profile_data), Utils.getAge(user.getBirthDate()), df.format(user.getKg()), Utils.getMeters(user.getCms())));
        } else {
            txtName.setText(getString(R.string.profile_anonymous));
            // An anonymous session clears the data line, so no stale age, weight or height from an
            // earlier user stays visible.
            txtData.setText("");
        }

        // Se activan las opciones de conexion
        if (BluetoothLeService.getInstance() != null) {
            // A null or empty result leaves the power button disabled, the state that
            // initComponents set.
            mDeviceConnectedAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(1);
        }

        if (mDeviceConnectedAddress != null && !mDeviceConnectedAddress.isEmpty()) {
            ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_on));
            btnPower.setImageResource(R.drawable.power_on);
            btnPower.setEnabled(true);
        }

        if (BluetoothLeService.getInstance() != null) {
            String deviceAddr = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
            if (deviceAddr != null) {
                onConnected(deviceAddr);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // For DKV users the device-picker entry is hidden, so this screen's tensiometer cannot be
        // swapped from the menu.
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    private void initComponents(View rootView) {
        btnPower = (ImageView) rootView.findViewById(R.id.btnPower);
        ic_bluetooth = (ImageView) rootView.findViewById(R.id.ic_bluetooth);
        imgPowerBack = (ImageView) rootView.findViewById(R.id.imgPowerBack);
        imgPowerBackGray = (ImageView) rootView.findViewById(R.id.imgPowerBackGray);
        imgColor = (CustomImageView) rootView.findViewById(R.id.imgColor);
        // The color gauge is checked for null because the layout may lack it. Later code calls
        // setPercentage on it without such a check.
        if (imgColor != null) {
            imgColor.setImage(R.drawable.power_color);
        }
        txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtData = (TextView) rootView.findViewById(R.id.txtData);
        importMemoryButton = (TextView) rootView.findViewById(R.id.tensiometer_importMemoryButton);
        importAndonButton = (TextView) rootView.findViewById(R.id.tensiometer_importAndonButton);

        // Doctivi builds hide both import options. Later broadcasts can still make the memory
        // button visible again.
        if (Utils.isDoctivi()) {
            importAndonButton.setVisibility(View.GONE);
            importMemoryButton.setVisibility(View.GONE);
        }

        // Tipo de fuente
        btnPower.setEnabled(false);
        final Typeface light = FontCache.get("fonts/MyriadPro-Regular.otf", activity);

        txtName.setTypeface(light);
        txtData.setTypeface(light);
    }

    private void initListeners() {
        // Se inicia la medición en el dispositivo conectado
        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ic_bluetooth.setEnabled(false);

                ((MainActivity) activity).enableMenu(false);

                Intent intent = new Intent("es.zenravia.daga.ble.start");
                intent.setPackage(activity.getPackageName());
                intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                intent.putExtra("action", "tensiometerStartMeasurement");
                activity.sendBroadcast(intent);
            }
        });

        // Para escanear en busca de un tensiómetro cercano o desconectar el actual
        ic_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clickable flag is cleared below while an operation runs. This return stops a
                // second scan or disconnect from starting over the first.
                if (!ic_bluetooth.isClickable()) {
                    return;
                }

                // A null adapter means the device has no Bluetooth hardware. In that case only a
                // toast is shown and the icon is not locked.
                if (BluetoothLeService.getInstance().getmBluetoothAdapter() == null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
                } else {
                    ic_bluetooth.setClickable(false);

                    // Si hay un dispositivo conectado se desconecta, de lo contrario se solicita la activación del bluetooth
                    if (btnPower.isEnabled() || (mDeviceConnectedAddress != null && !mDeviceConnectedAddress.isEmpty())) {
                        mScanning = false;
                        disconnect();
                    } else {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 200);
                    }
                }
            }
        });

        // Sends the same start request as the power button, with the same address and action. Here
        // the icon and the menu are not locked.
        importMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("es.zenravia.daga.ble.start");
                intent.setPackage(activity.getPackageName());
                intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                intent.putExtra("action", "tensiometerStartMeasurement");
                activity.sendBroadcast(intent);
            }
        });

        importAndonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Andon import is handled by its own activity, so this screen takes no further
                // part in that flow.
                Intent i = new Intent(activity, AndonTensiometerActivity.class);
                activity.startActivity(i);
            }
        });
    }


    /**
     * Forgets the stored tensiobracelet address, resets the power button and icon to their off
     * state, and asks the service to drop the link. The address is put into the broadcast before
     * the field is set to null. Reversing those two steps would send a null address, and the
     * service would not know which device to drop.
     */
    private void disconnect() {
        PreferenceUtil.setTensiobraceletAddress(DagaApplication.getInstance(), "");
        btnPower.setEnabled(false);
        btnPower.setImageResource(R.drawable.power_off);
        ic_bluetooth.setEnabled(true);
        ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
        Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("deviceAddress", mDeviceConnectedAddress);
        activity.sendBroadcast(intent);

        mDeviceConnectedAddress = null;
    }

    /**
     * Gestiona el resultado de la activación del Bluetooth y el regreso de la pantalla de resultados.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Si se ha activado el bluetooth, se inicia el escaneo
        switch (requestCode) {
            // 200 is the request code that the bluetooth icon uses for ACTION_REQUEST_ENABLE. Only
            // RESULT_OK goes on to a scan; the scan itself requests the location permission first.
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    // El usuario permitio el bluetooth
                    scanLeDevice(true, false);
                } else {
                    // Bluetooth is not enabled or user refused to enable it
                    Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
                    // On refusal the icon is unlocked here, because no scan will follow to unlock
                    // it.
                    ic_bluetooth.setClickable(true);
                }
                break;
            // Runs when the results screen returns. It sends the "tensiobraceletReturnCommand"
            // action for the current address, whatever the result code is.
            case AppConstants.REQUEST_CODE_TENSIOMETER_RESULTS:
                Intent intent = new Intent("es.zenravia.daga.ble.start");
                intent.setPackage(activity.getPackageName());
                intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                intent.putExtra("action", "tensiobraceletReturnCommand");
                activity.sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the power button and the icon match mDeviceConnectedAddress again. This is needed
        // because broadcasts that arrive while the fragment is stopped are never received.
        if (mDeviceConnectedAddress == null) {
            btnPower.setEnabled(false);
            btnPower.setImageResource(R.drawable.power_off);
            ic_bluetooth.setEnabled(true);
            ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
        } else {
            // Only the connected branch unlocks the icon. With no device, any lock from a pending
            // operation stays in place.
            ic_bluetooth.setClickable(true);
            btnPower.setEnabled(true);
            btnPower.setImageResource(R.drawable.power_on);
            ic_bluetooth.setEnabled(true);
            ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_on));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan dialog is dismissed here so that it does not outlive the fragment.
        if (progressScan != null) {
            progressScan.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // These calls mirror the registrations in onStart. Between onStop and the next onStart,
        // status, data and result broadcasts reach no receiver on this screen.
        activity.unregisterReceiver(serviceReceiver);
        activity.unregisterReceiver(connectReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Receiver de conexión
        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.ble.connect");
        filter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        activity.registerReceiver(connectReceiver, filter);

        // Cuando se tienen datos de la lectura del tensiometro
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
        filter2.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER");
        filter2.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        filter2.addAction("es.zenravia.daga.tensiometer.ACTION_RESULTS");
        filter2.addAction("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR");
        filter2.addAction("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT");
        activity.registerReceiver(serviceReceiver, filter2);
    }

    /**
     * The service's measurement and link events land here. The action is matched
     * case-insensitively and selects one branch; unmatched actions do nothing.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER")) {

                // Status 2 finishes a connection through onConnected. Status 3 sets the UI by
                // device type. Status 0 resets everything as a lost link. A missing extra reads as
                // -1, and it and any other value are ignored.
                int extra = intent.getIntExtra("status", -1);

                if (extra == 2) {
                    String deviceAddress = intent.getStringExtra("deviceAddress");
                    onConnected(deviceAddress);
                } else if (extra == 3) {
                    ((MainActivity) activity).enableMenu(false);

                    // The type of the linked device decides what happens next. Tensiometer and
                    // bracelet devices turn the power button on so the user can start. The new
                    // tensiometer starts measuring at once through the same broadcast the power
                    // button sends. Andon shows the import-memory button. A null device, or any
                    // other type, changes only the menu state.
                    DGBleDevice connectedDevice = BluetoothLeService.getInstance().getConnectedDeviceByAddr(mDeviceConnectedAddress);

                    if (connectedDevice != null && connectedDevice instanceof DGBleDeviceTensiometer) {
                        btnPower.setImageResource(R.drawable.power_on);
                        btnPower.setEnabled(true);
                    } else if (connectedDevice != null && connectedDevice instanceof DGBleDeviceNewTensiometer) {
                        Intent i = new Intent("es.zenravia.daga.ble.start");
                        i.setPackage(activity.getPackageName());
                        i.putExtra("deviceAddress", mDeviceConnectedAddress);
                        i.putExtra("action", "tensiometerStartMeasurement");
                        activity.sendBroadcast(i);
                    } else if (connectedDevice != null && connectedDevice instanceof DGBleDeviceTensiometerBracelet) {
                        // Tensiobrazalete
                        btnPower.setImageResource(R.drawable.power_on);
                        btnPower.setEnabled(true);
                    } else if (connectedDevice != null && connectedDevice instanceof DGBleDeviceTensiometerAndon) {
                        importMemoryButton.setVisibility(View.VISIBLE);
                    }
                } else if (extra == 0) {

                    // Lost link: the toast tells the user, then the gauge, animations, menu,
                    // address, power button, icon lock and import button all go back to their
                    // disconnected state.
                    Toast.makeText(activity.getApplicationContext(), R.string.connection_lost, Toast.LENGTH_SHORT).show();
                    imgColor.setPercentage(0);
                    imgPowerBack.clearAnimation();
                    imgPowerBackGray.clearAnimation();
                    ((MainActivity) activity).enableMenu(true);
                    mDeviceConnectedAddress = null;
                    btnPower.setEnabled(false);
                    btnPower.setImageResource(R.drawable.power_off);
                    ic_bluetooth.setEnabled(true);
                    ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
                    ic_bluetooth.setClickable(true);
                    importMemoryButton.setVisibility(View.GONE);
                }

            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT")) {
                // Inicio de la lectura de tensiometro
                imgPowerBack.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_right));
                imgPowerBackGray.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_left));
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER")) {
                // Se actualizan valores en UI
                final int percentage = (int) ((intent.getIntExtra("pulse", 0) / 250.0) * 100);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgColor.setPercentage(percentage);
                    }
                });
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.tensiometer.ACTION_RESULTS")) {

                ((MainActivity) activity).enableMenu(true);
                ic_bluetooth.setClickable(true);
                ic_bluetooth.setEnabled(true);
                imgColor.setPercentage(0);
                imgPowerBack.clearAnimation();
                imgPowerBackGray.clearAnimation();

                // Extras that are missing become 0 for pressures and pulse, false for saved, and
                // -1 for deviceId. They are then passed unchanged to ResultsActivity.
                final int dia = intent.getIntExtra("dia", 0);
                final int sys = intent.getIntExtra("sys", 0);
                final int pulse = intent.getIntExtra("pulse", 0);
                final boolean saved = intent.getBooleanExtra("saved", false);
                final int deviceId = intent.getIntExtra("deviceId", -1);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device is looked up before anything else changes it. Bracelets stay
                        // connected and only have their measurement UI reset. Every other device,
                        // including a null result, is disconnected before the results screen
                        // opens.
                        DGBleDevice connectedDevice = BluetoothLeService.getInstance().getConnectedDeviceByAddr(mDeviceConnectedAddress);

                        if (!(connectedDevice instanceof DGBleDeviceTensiometerBracelet)) {
                            disconnect();
                        } else {
                            imgColor.setPercentage(0);
                            imgPowerBack.clearAnimation();
                            imgPowerBackGray.clearAnimation();
                            ((MainActivity) activity).enableMenu(true);
                        }

                        Intent intent = new Intent(activity, ResultsActivity.class);
                        intent.putExtra("sys", sys);
                        intent.putExtra("dia", dia);
                        intent.putExtra("pulse", pulse);
                        intent.putExtra("saved", saved);
                        intent.putExtra("deviceId", deviceId);
                        // This runs on the activity, so the result comes back to the activity with
                        // REQUEST_CODE_TENSIOMETER_RESULTS.
                        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_TENSIOMETER_RESULTS);
                    }
                });
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR")) {
                ((MainActivity) activity).enableMenu(true);
                ic_bluetooth.setClickable(true);
                ic_bluetooth.setEnabled(true);
                imgColor.setPercentage(0);
                imgPowerBack.clearAnimation();
                imgPowerBackGray.clearAnimation();

                if (intent.hasExtra("error")) {
                    final String error = intent.getStringExtra("error");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent ) {
            // A successful connect only ends the scan state and unlocks the icon. The icon image
            // and the dialog are updated by onConnected when status 2 arrives.
            if(intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                // Dispositivo conectado
                scanLeDevice(false, false);
            } else if(intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                // Error de conexión
                int errorCode = intent.getIntExtra("error", 0);

                String error;

                switch(errorCode) {
                    case -8:
                        error = getString(R.string.bluetooth_disabled);
                        break;
                    case -9:
                        error = getString(R.string.permissions_denied_coarse_location);
                        break;
                    case -11:
                        error = getString(R.string.need_turn_on_location);
                        break;
                    default:
                        error = getString(R.string.bt_error_unknown);
                        break;
                }

                showError(error);

                // The pending timeout is cancelled and then run at once, so the scan dialog closes
                // and the icon is refreshed now instead of at the end of SCAN_PERIOD.
                mHandler.removeCallbacks(btRunnable);
                btRunnable.run();
            }
        }
    };

    /**
     * Inicia o detiene el escaneo de tensiómetros.
     *
     * @param scanState true para iniciar el escaneo, false para detenerlo
     * @param reconnect
     */
    private void scanLeDevice(boolean scanState, final boolean reconnect) {
        // A scan needs the location permission first. The callback unlocks the icon whatever the
        // answer, and only an accepted request opens the dialog and starts scanning. Passing false
        // only clears mScanning and unlocks the icon.
        if (scanState) {
            // No permission request or dialog is started while the activity is finishing.
            if (getActivity().isFinishing()) {
                return;
            }

            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_COARSE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION,
                    R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {

                        @Override
                        public void onRequestAccepted(boolean accepted) {
                            ic_bluetooth.setClickable(true);

                            if (accepted) {
                                // Se muestra el diálogo de escaneo
                                if (progressScan == null) {
                                    progressScan = ProgressDialog.show(activity,
                                            activity.getString(R.string.bt_scan_devices),
                                            activity.getString(R.string.bt_scan_devices_msg),
                                            true, true,
                                            new DialogInterface.OnCancelListener() {
                                                // Cancelling the dialog removes the pending timeout
                                                // and forgets any address, then puts the screen back
                                                // in its disconnected state. It does not send a
                                                // disconnect broadcast.
                                                public void onCancel(DialogInterface dialog) {
                                                    mHandler.removeCallbacks(btRunnable);
                                                    mScanning = false;

                                                    mDeviceConnectedAddress = null;

                                                    ic_bluetooth.setClickable(true);
                                                    btnPower.setEnabled(false);
                                                    btnPower.setImageResource(R.drawable.power_off);
                                                    ic_bluetooth.setEnabled(true);
                                                    ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
                                                }

                                            });
                                } else {
                                    progressScan.show();
                                }

                                // Después de SCAN_PERIOD milisegundos se va a detener el escaneo del dispositivo
                                mHandler.postDelayed(btRunnable, SCAN_PERIOD);

                                mScanning = true;
                                BluetoothLeService.getInstance().connectDevice(1, SCAN_PERIOD, null, true);
                            }
                        }
                    });

        } else {
            mScanning = false;
            ic_bluetooth.setClickable(true);
        }
    }

    /**
     * Finaliza el escaneo y actualiza el icono de bluetooth según el estado de la conexión.
     */
    private Runnable btRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs on the handler thread, maybe after the fragment has been detached. The
            // isAdded and getActivity checks stop the UI code from running against a missing host.
            if (!isAdded()) {
                return;
            }

            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The icon image follows the address: a scan that connected in time shows
                        // "on", and one that timed out shows "off". Either way the dialog closes
                        // and the icon is unlocked.
                        mScanning = false;

                        if (mDeviceConnectedAddress == null) {
                            ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
                        } else {
                            ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_on));
                        }

                        if (progressScan != null) {
                            progressScan.dismiss();
                        }
                        ic_bluetooth.setClickable(true);
                    }
                });
            }
        }
    };

    /**
     * Cuando el dispositivo ha sido conectado correctamente.
     *
     * @param deviceAddress dirección del dispositivo conectado
     */
    private void onConnected(String deviceAddress) {
        // Stores the address that later start, disconnect and return broadcasts will use. It then
        // closes the scan dialog, unlocks the icon and shows it as on. It does not turn on the
        // power button; that waits for the status-3 broadcast.
        mDeviceConnectedAddress = deviceAddress;

        if (progressScan != null) {
            progressScan.dismiss();
        }

        ic_bluetooth.setClickable(true);
        ic_bluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_on));
    }
}
