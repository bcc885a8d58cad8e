/*
 * Runs a paged bracelet screen with a Bluetooth toggle and a sync button, and drives the bracelet
 * connection through BluetoothLeService and broadcast intents. Tapping the Bluetooth icon while
 * nothing is connected asks the system to enable Bluetooth. A RESULT_OK reply then leads to
 * scanLeDevice, which checks the location permission, shows a progress dialog, schedules a timeout
 * runnable and asks the service to connect. The service answers through four receivers registered
 * in onStart and unregistered in onStop, and a connected GATT status reaches onConnected. The
 * shared field mDeviceConnectedAddress decides whether a tap connects or disconnects and whether
 * the sync icon is shown.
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
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.adapter.ViewPagerAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

public class FragmentBracelet extends BaseFragment {

    private static final String TAG = FragmentBracelet.class.getSimpleName();

    /**
     * Passed to the service as the scan duration, and also the base of the local timeout, which
     * fires 3000 ms later than this period.
     */
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD;

    private ViewPager pager;
    private CirclePageIndicator circlePageIndicator;
    /**
     * Index of the selected page, kept in step by onPageSelected; the sync click uses it to pick
     * which sync broadcast to send, and myReceiver uses it to move off page 0.
     */
    int currentPage;
    private ViewPagerAdapter viewPagerAdapter;

    private ImageView ic_bluetooth;
    private ImageView ic_synchronize;

    /**
     * Both icons are loaded once in initGui and only swapped by enableBluetoothButton and
     * disableBluetoothButton, so they must be set before either of those runs.
     */
    private Drawable drawable_bluetooth_off;
    private Drawable drawable_bluetooth_on;

    /**
     * Set true and false by syncReceiver's start and end actions; the delayed hide in syncReceiver
     * reads it again so that a sync starting inside the delay keeps the banner visible.
     */
    private boolean syncrhonizing = false;
    private View vBraceletSync;
    private TextView txtBraceletSync;

    /**
     * Null means no bracelet is connected. It is set only in onConnected and cleared on a
     * disconnected status, on a manual disconnect and on cancelling the scan dialog.
     */
    private String mDeviceConnectedAddress = null;
    /**
     * True only while a scan aimed at the saved bracelet address is running; when the timeout
     * fires with no connection, it shows the second-scan prompt instead of switching the icon off.
     */
    private boolean isFirstScan;

    // Scanning
    private ProgressDialog progressScan;

    /**
     * Bound to the application's HandlerThread looper, so runnableToStopScanning runs off the main
     * thread, which is why that runnable hops back through runOnUiThread.
     */
    private Handler mHandler;

    /**
     * Returns a fragment with an empty argument Bundle; nothing is read from the arguments in this
     * class.
     */
    public static FragmentBracelet newInstance() {
        FragmentBracelet fragment = new FragmentBracelet();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_main_bracelet, container, false);

        // Created before initGui because initGui may call onConnected, which calls
        // mHandler.removeCallbacks and would fail on a null handler.
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

        // The view lookups must run first, since the pager, listener and GUI setup all dereference
        // the fields filled here.
        initComponents(view);
        initPager();
        initListeners();
        initGui();

        return view;
    }

    @Override
    public void onStop() {
        // Each receiver is unregistered in its own try block, so a failure for one receiver (for
        // example, one that was never registered) does not skip the others.
        try
        {
            activity.unregisterReceiver(myReceiver);
        }
        catch(Exception noReceiverEx){
            Log.e(TAG, "myReceiver not registered");
        }

        try {
            activity.unregisterReceiver(serviceReceiver);
        }
        catch(Exception noReceiverEx){
            Log.e(TAG, "serviceReceiver not registered");
        }

        Log.d(TAG, "---- Unregister receiver??");
        try {
            activity.unregisterReceiver(connectReceiver);
        }
        catch(Exception noReceiverEx){
            Log.e(TAG, "connectReceiver not registered");
        }

        try {
            activity.unregisterReceiver(syncReceiver);
        }
        catch(Exception noReceiverEx){
            Log.e(TAG, "syncReceiver not registered");
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the scan dialog from outliving the fragment's host window.
        if (progressScan != null) {
            progressScan.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Receivers are registered in onStart and removed in onStop, so broadcasts sent while the
        // fragment is stopped never reach these handlers.
        IntentFilter connectFilter = new IntentFilter();
        connectFilter.addAction("es.zenravia.daga.ble.connect");
        connectFilter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        activity.registerReceiver(connectReceiver, connectFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.show_sleep_fragment");
        filter.addAction("es.zenravia.daga.PURIFIT_BRACELET_CONNECTED");

        activity.registerReceiver(myReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
        filter2.addAction("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE");

        activity.registerReceiver(serviceReceiver, filter2);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
        filter3.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC");

        activity.registerReceiver(syncReceiver, filter3);
    }

    /**
     * Handles page navigation requests: one action jumps to the last page, the other grows the
     * pager to three pages once the bracelet reports it is connected.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("es.zenravia.daga.show_sleep_fragment")){
                // getCount() - 1 is the last page whatever the current page count is; for example,
                // with 3 pages this selects index 2.
                pager.setCurrentItem(viewPagerAdapter.getCount() - 1);
            }
            else if(intent.getAction().equalsIgnoreCase("es.zenravia.daga.PURIFIT_BRACELET_CONNECTED")){
                // The adapter count is switched to three pages and then refreshed. Only a user
                // still on page 0 is moved: the prefix increment sets currentPage to 1 before
                // setCurrentItem(1) runs.
                viewPagerAdapter.setCount(3);
                viewPagerAdapter.notifyDataSetChanged();
                if(currentPage == 0){
                    pager.setCurrentItem(++currentPage);
                }
            }
        }
    };


    /**
     * Listens for the service's connect outcome: a connect action just re-enables the icon, and an
     * error action maps the error code to a message and resets the scan UI.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "---- onReceive!!!");
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                scanLeDevice(false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                // A missing extra defaults to 0, which falls to the default branch and shows the
                // unknown-error text; -9, -8 and -11 select the permission, Bluetooth-off and
                // location-off messages.
                int error = intent.getIntExtra("error", 0);
                String errorMessage;
                switch (error) {
                    case -9:
                        errorMessage = getString(R.string.permissions_denied_coarse_location);
                        break;
                    case -8:
                        errorMessage = getString(R.string.bluetooth_disabled);
                        break;
                    case -11:
                        errorMessage = getString(R.string.need_turn_on_location);
                        break;
                    default:
                        errorMessage = getString(R.string.bt_error_unknown);
                        break;
                }

                showError(errorMessage);
                // Cancels the pending scan timeout so it cannot fire later and override the reset
                // done below.
                mHandler.removeCallbacks(runnableToStopScanning);
                disableBluetoothButton();
                Log.d(TAG , "------ LLega");
                try{
                    // The dialog and icon are only touched while the fragment is attached; any
                    // exception here is printed and swallowed.
                    if(isAdded()) {
                        Log.d(TAG , "------ Añadido");
                        if( progressScan != null)
                            progressScan.dismiss();
                        ic_bluetooth.setClickable(true);
                    }
                }catch (Exception e){e.printStackTrace();}

            }
        }
    };

    /**
     * Translates the service's GATT state broadcasts into the icon state and shows a toast when
     * the bracelet starts uploading historical data.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")){

                // Ignores status broadcasts after detaching, because onConnected and the button
                // helpers touch views and resources.
                if(!isAdded())
                    return;

                // The -1 default matches neither STATE_CONNECTED nor STATE_DISCONNECTED, so a
                // broadcast without a status changes nothing.
                int status = intent.getIntExtra("status", -1);
                if(status == BluetoothGatt.STATE_CONNECTED){
                    // A connected status without an address only restores clickability; the stored
                    // address and icons keep their previous values.
                    if (intent.hasExtra("deviceAddress")) {
                        String deviceAddress = intent.getStringExtra("deviceAddress");
                        onConnected(deviceAddress);
                    }
                    ic_bluetooth.setClickable(true);
                }

                if(status == BluetoothGatt.STATE_DISCONNECTED){
                    // Clearing the address means the next tap on the icon starts a new connect
                    // request instead of a disconnect.
                    mDeviceConnectedAddress = null;
                    disableBluetoothButton();
                    ic_bluetooth.setClickable(true);
                }
            }else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE")) {
                Toast.makeText(activity.getApplicationContext(), R.string.updating_historical_data, Toast.LENGTH_SHORT).show();

            }

        }
    };

    /**
     * Shows the sync banner when a sync starts and hides it 1500 ms after the sync ends, unless a
     * new sync has started by then.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC")){
                syncrhonizing = true;
                vBraceletSync.setVisibility(View.VISIBLE);
            }else if(intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC")){
                syncrhonizing = false;
                // Oculta el icono de sincronización tras un breve retraso si ya no se está sincronizando
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vBraceletSync.setVisibility(syncrhonizing ? View.VISIBLE : View.GONE);
                    }
                }, 1500);
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        if(mDeviceConnectedAddress == null) {
            disableBluetoothButton();
        }
        else{
            enableBluetoothButton();
        }
        // Clickability works as a busy flag (see the click listener), so it is reset here in case
        // a request left it off.
        ic_bluetooth.setClickable(true);
    }

    /**
     * Looks up the views, applies the cached typeface to the sync text, and tints the sync icon
     * with the primary colour when Utils.isDoctivi() returns true.
     */
    private void initComponents(View view) {
        pager = view.findViewById(R.id.bracelet_viewpager);
        circlePageIndicator = view.findViewById(R.id.bracelet_pageIndicator);
        ic_bluetooth = view.findViewById(R.id.bracelet_activity_ic_bluetooth);
        ic_synchronize = view.findViewById(R.id.bracelet_activity_ic_synchronize);
        vBraceletSync = view.findViewById(R.id.vBraceletSync);

        txtBraceletSync = view.findViewById(R.id.vBraceletSyncText);
        Typeface face = FontCache.get("fonts/MyriadPro-Regular.otf", getContext());
        txtBraceletSync.setTypeface(face);

        if(Utils.isDoctivi()){
            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Attaches the adapter and indicator to the pager and installs the listener that retitles the
     * toolbar, re-tints the sync icon and hides the icons while swiping.
     */
    private void initPager() {
        viewPagerAdapter = new ViewPagerAdapter(getActivity(),getChildFragmentManager());

        pager.setAdapter(viewPagerAdapter);
        // Resets currentPage to 0, the page the newly attached adapter starts on.
        currentPage = 0;
        Resources res = getResources();

        // Para DKV el indicador es verde
        if(Utils.isDkvUser()){
            circlePageIndicator.setPageColor(res.getColor(R.color.dkv_green));
        }
        else{
            circlePageIndicator.setPageColor(res.getColor(R.color.circle_indicator_selected));
        }

        // The indicator's fill and page colours are set from resources, the stroke is removed, and
        // the dot radius comes from a dimension resource.
        circlePageIndicator.setFillColor(res.getColor(R.color.circle_indicator_not_selected));
        circlePageIndicator.setStrokeWidth(0);
        circlePageIndicator.setRadius(res.getDimension(R.dimen.circle_indicator_radius));

        // Binding the indicator to the pager lets its dots follow the selected page.
        circlePageIndicator.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                Log.d("ViewPager", "[onPageScrolled] position: " + position + ", positionOffset: " + positionOffset + ", positionOffsetPixels: " + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("ViewPager", "[onPageSelected] position: " + position);
                // Stored before the branches so the sync click and myReceiver see the page the
                // user is actually on.
                currentPage = position;
                if(position != 0){
                    if(position == 1){
                        if(viewPagerAdapter.getCount() == 3){
                            setUpToolbar(getString(R.string.title_bracelet_main));
                            ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        else{
                            setUpToolbar(getString(R.string.title_bracelet_sleep));
                            ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                            // Si es de Doctivi coge el color de la app
                            if(Utils.isDoctivi()){
                                ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                            }
                            else{
                                // Without the Utils.isDoctivi() flavor, the sync icon on the sleep
                                // pages is tinted white; on the other pages it uses the primary
                                // colour.
                                ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                    else if(position == 2){
                        setUpToolbar(getString(R.string.title_bracelet_sleep));
                        ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                        // Si es de Doctivi coge el color de la app
                        if(Utils.isDoctivi()){
                            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        else{
                            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                    }

                }else{
                    // General Fragment
                    if(viewPagerAdapter.getCount() == 3){
                        setUpToolbar(getString(R.string.title_bracelet_heart_rate));
                        ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                    }
                    else{
                        setUpToolbar(getString(R.string.title_bracelet_main));
                        ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                    }
                    ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                // Runs after every branch, so under this flavor the primary tint replaces the
                // white tint set above.
                if(Utils.isDoctivi()){
                    ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("ViewPager", "[onPageScrollStateChanged] state: " + state);
                if(state == ViewPager.SCROLL_STATE_DRAGGING){
                    ic_bluetooth.setVisibility(View.GONE);
                    ic_synchronize.setVisibility(View.GONE);
                }
                else if(state == ViewPager.SCROLL_STATE_IDLE){
                    ic_bluetooth.setVisibility(View.VISIBLE);
                    if(mDeviceConnectedAddress != null) {
                        ic_synchronize.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }


    /**
     * Wires the Bluetooth icon to toggle between connecting and disconnecting, and the sync icon
     * to ask the service for data for the current page.
     */
    private void initListeners() {
        ic_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The icon is turned unclickable while a request is pending. It is re-enabled by
                // the permission callback, the receivers, the timeout, the dialog cancel and
                // onResume.
                if (!ic_bluetooth.isClickable()) {
                    return;
                }
                // A null adapter from the service stands for a device without Bluetooth; only a
                // toast is shown and clickability is left untouched.
                if (BluetoothLeService.getInstance().getmBluetoothAdapter() == null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
                } else {

                    ic_bluetooth.setClickable(false);

                    if (mDeviceConnectedAddress == null) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 200 is matched in onActivityResult, which starts the scan
                        // only when the result is RESULT_OK.
                        startActivityForResult(enableBtIntent, 200);

                    }
                    else {
                        // Disconnect path: broadcasts the current address to the service, forgets
                        // it locally and stores an empty saved address, which scanLeDevice treats
                        // the same as having no saved bracelet.
                        disableBluetoothButton();
                        Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
                        intent.putExtra("deviceAddress",
                                mDeviceConnectedAddress);
                        activity.sendBroadcast(intent);
                        mDeviceConnectedAddress = null;
                        PreferenceUtil.setBraceletAddress(DagaApplication.getInstance(), "");
                    }
                }
            }
        });

        ic_synchronize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity.getApplicationContext(), R.string.updating_data, Toast.LENGTH_SHORT).show();
                // The adapter's item for the current page decides the request: a FragmentHeartRate
                // page gets the heart-rate sync broadcast, and every other page gets the general
                // bracelet data sync.
                if(viewPagerAdapter.getItem(currentPage) instanceof FragmentHeartRate){
                    Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE");
                    activity.sendBroadcast(intent);
                }
                else{
                    Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA");
                    activity.sendBroadcast(intent);
                }

            }
        });
    }

    /**
     * Picks the icon drawables by flavor and then asks the service for an already connected
     * device, so a recreated view shows the live connection without a new scan.
     */
    private void initGui() {
        if(Utils.isDkvUser()){
            ic_synchronize.setImageDrawable(getResources().getDrawable(R.drawable.ic_synchronize_sleep));
        }
        this.drawable_bluetooth_off = getResources().getDrawable(R.drawable.ic_bluetooth_off);
        this.drawable_bluetooth_on = Utils.isDkvUser() ? getResources().getDrawable(R.drawable.ic_bluetooth_on_dkv) : getResources().getDrawable(R.drawable.ic_bluetooth_on);

        // Comprobar si la pulsera ya está conectada para habilitar el de desconectar y actualizar la pulsera
        String deviceConnectedAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
        if (deviceConnectedAddress != null) {
            // onConnected stores the address, cancels any timeout and switches the icons on, just
            // as a live connected broadcast would.
            onConnected(deviceConnectedAddress);
        }
    }

    /**
     * Only handles the Bluetooth enable request sent by the icon; other request codes are passed
     * to the superclass and otherwise ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                scanLeDevice(true);
            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * With enable false this only makes the icon clickable again. With enable true it requests the
     * location permission and, once granted, shows progress, arms the timeout and starts the
     * service scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops early while the activity is finishing; when getActivity() returns null, the
            // permission request still goes ahead.
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }

            //Do we have permissions?
            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_COARSE_LOCATION,
                    AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION,
                    R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                @Override
                public void onRequestAccepted(boolean accepted) {
                    // Clickability comes back whether or not the permission was granted; when it
                    // is refused, no scan or dialog is started.
                    ic_bluetooth.setClickable(true);
                    if (accepted) {
                        // The dialog is built once and reused on later scans. It can be cancelled,
                        // and cancelling removes the timeout and marks the device as disconnected.
                        if (progressScan == null) {
                            progressScan = ProgressDialog.show(activity, activity.getString(R.string.bt_scan_devices),
                                    activity.getString(R.string.bt_scan_devices_msg), true, true,
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mHandler.removeCallbacks(runnableToStopScanning);
                                            mDeviceConnectedAddress = null;
                                            disableBluetoothButton();
                                            ic_bluetooth.setClickable(true);
                                        }
                                    });
                        } else {
                            progressScan.show();
                        }

                        // For a period of 10000 ms the timeout fires at 13000 ms, leaving time for
                        // a connect result after the scan window closes.
                        mHandler.postDelayed(runnableToStopScanning, SCAN_PERIOD + 3000);

                        Log.d(TAG, "[connection] FragmentHeartRate -> startLeScan");
                        // A non-empty saved address starts a targeted connect and sets
                        // isFirstScan. A null or empty one starts a general scan, so a timeout
                        // will simply switch the icon off.
                        String deviceAddress = PreferenceUtil.getBraceletAddress(getContext());
                        if(deviceAddress != null && !deviceAddress.isEmpty()) {
                            isFirstScan = true;
                            BluetoothLeService.getInstance().connectDevice(2, SCAN_PERIOD, deviceAddress, true);
                        }else {
                            BluetoothLeService.getInstance().connectDevice(2, SCAN_PERIOD, null, true);
                        }
                    }
                }
            });


        } else {
            ic_bluetooth.setClickable(true);
        }

    }

    /**
     * Runnable que se ejecuta cuando expira el tiempo de búsqueda.
     */
    private Runnable runnableToStopScanning = new Runnable() {
        @Override
        public void run() {
            // The runnable runs on the handler thread, so the UI work is posted to the main thread
            // and skipped entirely once the fragment has no activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Al terminar la búsqueda se oculta el progress para que se pueda interactuar
                        if (mDeviceConnectedAddress == null) {
                            // A timed-out targeted scan prompts for a broader search and leaves
                            // the icon as it is; a timed-out general scan switches the icon off.
                            if (isFirstScan) {
                                showSecondScanMessage();
                            } else {
                                disableBluetoothButton();
                            }
                        } else {
                            enableBluetoothButton();
                        }
                        // Cleared here so that a later timeout without a connection switches the
                        // icon off instead of prompting again.
                        isFirstScan = false;
                        if(isAdded()) {
                            progressScan.dismiss();
                            ic_bluetooth.setClickable(true);
                        }
                    }
                });
            }
        }
    };


    /**
     * Call to show a dialog asking for a second scan
     */
    public void showSecondScanMessage() {

        showConfirmMessage(getString(R.string.usual_device_not_found),
                getString(R.string.find),
                true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothLeService.getInstance().connectDevice(2, SCAN_PERIOD, null, true);
                        isFirstScan = false;
                    }
                });
    }

    /**
     * Cambia la imagen del bluetooth
     */
    private void disableBluetoothButton() {
        if(isAdded()) {
            ic_bluetooth.setImageDrawable(drawable_bluetooth_off);
            ic_synchronize.setVisibility(View.GONE);
            vBraceletSync.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the on icon and the sync icon but leaves the sync banner to syncReceiver; like its
     * counterpart, it does nothing once the fragment is detached.
     */
    private void enableBluetoothButton() {
        if(isAdded()) {
            ic_bluetooth.setImageDrawable(drawable_bluetooth_on);
            ic_synchronize.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the connected address and cancels the scan timeout, so the runnable cannot later
     * report a failed scan for a device that has connected.
     */
    private void onConnected(String deviceAddress) {

        mDeviceConnectedAddress = deviceAddress;
        mHandler.removeCallbacks(runnableToStopScanning);
        isFirstScan = false;
        enableBluetoothButton();
        if (progressScan != null) {
            progressScan.dismiss();
        }
    }
}
