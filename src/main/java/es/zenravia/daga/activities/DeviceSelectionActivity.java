package es.zenravia.daga.activities;

import android.os.Bundle;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.FragmentDeviceSelection;

/**
 * Device chooser started for result (DEVICE_SELECTION_REQUEST_CODE). FragmentDeviceSelection sets
 * the RESULT_OK result with the chosen device in "RETURN_VALUE" and finishes this activity.
 */
public class DeviceSelectionActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selection);

        initComponents();
        initFonts();
        initListeners();
        initGUI();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.device_selection_container, FragmentDeviceSelection.newInstance(),
                            AppConstants.ARG_FRAGMENT_CHANGE_DEVICE)
                    .commit();
        }
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.devices_title));
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initGUI() {
    }
}
