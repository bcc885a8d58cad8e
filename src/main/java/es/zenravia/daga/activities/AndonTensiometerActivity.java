package es.zenravia.daga.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.fragments.devices.tensiometerWizard.FragmentAndonTensiometerPage1;
import es.zenravia.daga.fragments.devices.tensiometerWizard.FragmentAndonTensiometerPage2;
import es.zenravia.daga.fragments.devices.tensiometerWizard.FragmentAndonTensiometerPage3;
import es.zenravia.daga.fragments.devices.tensiometerWizard.FragmentAndonTensiometerPage4;
import es.zenravia.daga.fragments.devices.tensiometerWizard.FragmentAndonTensiometerPage5;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard that imports the readings stored in the memory of an Andon monitor. Pages 1 and 2
 * explain, page 3 connects (the wizard moves on once the monitor is ready), page 4 picks the
 * monitor's user slot and page 5 lists that slot's readings to save or discard. The readings the
 * monitor sends are kept here by user slot; only those newer than the last import are taken.
 */
public class AndonTensiometerActivity extends BaseAppCompatActivity {

    private static final String TAG = AndonTensiometerActivity.class.getSimpleName();

    private int currentPage = 0;
    private int selectedUser = 0;
    private String mDeviceConnectedAddress = null;
    private SparseArray<List<DGTensiometerRecord>> measurementsByUser = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // Recreated during the import (a rotation, say): the wizard goes on where it was.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
            selectedUser = savedInstanceState.getInt("selectedUser");
            mDeviceConnectedAddress = savedInstanceState.getString("deviceAddress");
        }
        Object keptReadings = getLastCustomNonConfigurationInstance();
        if (keptReadings != null) {
            measurementsByUser = (SparseArray<List<DGTensiometerRecord>>) keptReadings;
        }

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.title_tensiometer_main));
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER");
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
        ContextCompat.registerReceiver(this, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void initGUI() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            showPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPage", currentPage);
        outState.putInt("selectedUser", selectedUser);
        outState.putString("deviceAddress", mDeviceConnectedAddress);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return measurementsByUser;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceReceiver);
        // The import is over: the monitor is let go. A recreated wizard keeps it.
        if (isFinishing() && mDeviceConnectedAddress != null) {
            Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
            intent.putExtra("deviceAddress", mDeviceConnectedAddress);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    public void goToNextPage() {
        currentPage++;
        showPage();
    }

    public void setSelectedUser(int selectedUser) {
        this.selectedUser = selectedUser;
    }

    /**
     * Readings of the selected user slot received so far.
     */
    public List<DGTensiometerRecord> getMeasurementsList() {
        return getUserMeasurements(selectedUser);
    }

    private List<DGTensiometerRecord> getUserMeasurements(int andonUser) {
        List<DGTensiometerRecord> list = measurementsByUser.get(andonUser);
        if (list == null) {
            list = new ArrayList<>();
            measurementsByUser.put(andonUser, list);
        }
        return list;
    }

    private void showPage() {
        Fragment page;
        switch (currentPage) {
            case 0:
                page = FragmentAndonTensiometerPage1.newInstance();
                break;
            case 1:
                page = FragmentAndonTensiometerPage2.newInstance();
                break;
            case 2:
                page = FragmentAndonTensiometerPage3.newInstance();
                break;
            case 3:
                page = FragmentAndonTensiometerPage4.newInstance();
                break;
            default:
                page = FragmentAndonTensiometerPage5.newInstance();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commitAllowingStateLoss();
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER")) {
                int status = intent.getIntExtra("status", -1);
                if (status == 2) {
                    mDeviceConnectedAddress = intent.getStringExtra("deviceAddress");
                } else if (status == 3 && currentPage == 2) {
                    // Page 3 has no next button: the monitor being ready moves the wizard on
                    goToNextPage();
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER")) {
                long date = intent.getLongExtra("date", 0);
                int andonUser = intent.getIntExtra("andonUser", 0);
                Log.d(TAG, "Reading of user " + andonUser + " at " + date);
                if (date > PreferenceUtil.getAndonTensiometerLastUpdateDate()) {
                    getUserMeasurements(andonUser).add(new DGTensiometerRecord(null, intent.getIntExtra("deviceId", -1), null, date,
                            intent.getIntExtra("sys", 0), intent.getIntExtra("dia", 0), intent.getIntExtra("pulse", 0), false, 0));

                    Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (andonUser == selectedUser && page instanceof FragmentAndonTensiometerPage5 && page.getView() != null) {
                        ((FragmentAndonTensiometerPage5) page).updateUI();
                    }
                }
            }
        }
    };
}
