/*
 * Third wizard page, which searches for the tensiometer over Bluetooth. Showing the page starts
 * the flow: startBluetoothScan checks for an adapter and asks the system to enable Bluetooth,
 * onActivityResult continues with scanLeDevice when the user agrees, and scanLeDevice asks for
 * coarse location before calling BluetoothLeService.connectDevice and posting btRunnable after
 * SCAN_PERIOD. While a search runs, the search button is swapped for a searching text and progress
 * indicator. btRunnable runs on the application's handler thread and switches to the UI thread to
 * restore the button when no connected address is held.
 */
package es.zenravia.daga.fragments.devices.tensiometerWizard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.service.BluetoothLeService;

public class FragmentAndonTensiometerPage3 extends BaseFragment {

    private static final String TAG = FragmentAndonTensiometerPage3.class.getSimpleName();

    AndonTensiometerActivity andonTensiometerActivity;

    ProgressBar progress;
    TextView searchButton;
    TextView searchingText;

    private Handler mHandler;

    // Scans the bluetooth devices for configured time
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD.intValue();
    /**
     * Set true when connectDevice is called, and false when the period ends or scanLeDevice(false)
     * runs.
     */
    private boolean mScanning;

    /**
     * btRunnable restores the search button only while this is null.
     */
    private String mDeviceConnectedAddress = null;

    public static FragmentAndonTensiometerPage3 newInstance() {
        FragmentAndonTensiometerPage3 fragment = new FragmentAndonTensiometerPage3();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_andon_tensiometer_page_3, container, false);
        initComponents(view);
        initListeners();
        // initUI runs before mHandler is assigned below; mHandler is first read in the permission
        // callback, which only runs after the enable-Bluetooth dialog returns, so it is created in
        // time.
        initUI();

        // Delayed callbacks run on the application's handler thread, which is why btRunnable
        // switches to the UI thread before touching views.
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AndonTensiometerActivity) {
            andonTensiometerActivity = (AndonTensiometerActivity) context;
        } else {
            throw new RuntimeException("BaseFragment must be attached to AndonTensiometerActivity");
        }
    }

    private void initComponents(View view) {
        searchButton = (TextView) view.findViewById(R.id.andon_tensiometer_page3_searchButton);
        searchingText = (TextView) view.findViewById(R.id.andon_tensiometer_page3_searchingText);
        progress = (ProgressBar) view.findViewById(R.id.andon_tensiometer_page3_progress);
    }

    private void initListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBluetoothScan();
            }
        });
    }

    /**
     * Starts the Bluetooth search as soon as the page is shown
     */
    public void initUI() {
        startBluetoothScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 200, the one startBluetoothScan passes, is handled; other codes leave
        // the switch untouched.
        switch (requestCode) {
            case 200: {
                if (resultCode == Activity.RESULT_OK) {
                    // Agreement moves on to the location permission step; refusal shows a message
                    // and brings the search button back so the user can try again.
                    scanLeDevice(true, false);
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
                    enableBluetoothButton(true);
                }
            }
            break;
        }
    }

    /**
     * Checks Bluetooth support and asks the user to enable Bluetooth before scanning
     */
    private void startBluetoothScan() {
        // With no adapter only a message is shown and the view state is left as it is.
        if (BluetoothLeService.getInstance().getmBluetoothAdapter() == null) {
            Toast.makeText(activity.getApplicationContext(), R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
        } else {
            // The button is hidden before the dialog opens, so a second tap can't launch another
            // request while one is pending.
            enableBluetoothButton(false);
            // The scan continues in onActivityResult once the user has answered the enable request
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 200);
        }
    }

    /**
     * Change the top button depending on the Bluetooth scan status
     *
     * @param enabled
     */
    private void enableBluetoothButton(boolean enabled) {
        // true shows only the search button; false hides it and shows the searching text and
        // spinner, so just one of the two states is on screen.
        if (enabled) {
            searchButton.setVisibility(View.VISIBLE);
            searchingText.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        } else {
            searchButton.setVisibility(View.GONE);
            searchingText.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once the location permission is granted, tries to connect to the tensiometer for SCAN_PERIOD
     *
     * @param enable
     */
    public void scanLeDevice(final boolean enable, final boolean flag) {
        if (enable) {
            // This can be reached from onActivityResult, so a host that is already closing stops
            // the flow here.
            if (getActivity().isFinishing()) {
                return;
            }
            requestPermission(R.id.rlParentLayout, "android.permission.ACCESS_COARSE_LOCATION", AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION, R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                @Override
                public void onRequestAccepted(boolean was_granted) {
                    if (was_granted) {
                        // The timeout is posted before connectDevice is called, so btRunnable
                        // fires SCAN_PERIOD milliseconds later whatever the service does.
                        mHandler.postDelayed(btRunnable, SCAN_PERIOD);
                        mScanning = true;

                        // The same SCAN_PERIOD is also passed to the service.
                        BluetoothLeService.getInstance().connectDevice(1, 100, SCAN_PERIOD, null, true);
                    } else {
                        // A denied permission ends the flow and restores the search button for a
                        // retry.
                        enableBluetoothButton(true);
                    }
                }
            });
        } else {
            mScanning = false;
        }
    }

    //Runnable to manage bluetooth connection attempt outcome
    private Runnable btRunnable = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            // The period may end after the fragment is detached; with no activity the views are
            // left alone.
            if ((mDeviceConnectedAddress == null) && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableBluetoothButton(true);
                    }
                });
            }
        }
    };
}
