/*
 * Shows the device-choice screen and turns a tap on one of its device rows into a numeric device
 * id. onCreateView inflates the layout, picks the brand background, then calls initComponents,
 * initFonts, initListeners and initGUI in that order, because the listeners need the views that
 * initComponents looks up. onClick maps the tapped view to an id, blocks the bracelet for anyone
 * but the main user, and passes the rest to selectDevice. selectDevice stores the id as the
 * activity result and then either switches the main activity's screen or finishes the host
 * activity.
 */
package es.zenravia.daga.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorMainActivity;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.utils.Utils;

public class FragmentDeviceSelection extends BaseFragment implements View.OnClickListener {

    /**
     * Device rows looked up in initComponents; only the ones that get a listener in initListeners
     * respond to taps.
     */
    private LinearLayout tensiometer_button, bracelet_button, baby_temp_button, thermometer_button, weight_scale_button,
                            pill_taker, oximeter;

    private View mProgressView;

    public FragmentDeviceSelection() {
    }

    public static FragmentDeviceSelection newInstance() {
        FragmentDeviceSelection fragment = new FragmentDeviceSelection();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_device_selection, container, false);
        setHasOptionsMenu(true);
        // initComponents sets the toolbar title again, so devices_title is the title that stays on
        // screen.
        super.setUpToolbar(getString(R.string.title_bracelet_stats));

        RelativeLayout rl = (RelativeLayout)rootView.findViewById(R.id.device_selection_main_layout);
        // The background changes only for the Lifevit brand, and DKV users get their own image;
        // other brands keep the layout's background.
        if (Utils.isLifevit()) {
            if (Utils.isDkvUser()) {
                rl.setBackground(getResources().getDrawable(R.drawable.bg_dkv));
            } else {
                rl.setBackground(getResources().getDrawable(R.drawable.bg_splash));
            }
        }

        initComponents(rootView);
        initFonts();
        initListeners();
        initGUI();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Stays -1 when the tapped view matches no case, and selectDevice then does nothing.
        int idDevice = -1;
        switch (v.getId()){
            case R.id.llDeviceSelectionTensiometerButton:
                idDevice = 1;
                break;
            case R.id.llDeviceSelectionBraceleteButton:
                // On Philco the bracelet row reports id 6, the same id as the weight scale row, so
                // the main-user check below does not apply to it.
                if (Utils.isPhilco()) {
                    idDevice = 6;
                } else {
                    idDevice = 2;
                }
                break;
            case R.id.llDeviceSelectionBabyTempButton:
                idDevice = 4;
                break;
            case R.id.llDeviceSelectionThermometerButton:
                idDevice = 5;
                break;
            case R.id.llDeviceSelectionWeightScale:
                idDevice = 6;
                break;
            case R.id.llDeviceSelectionPillTaker:
                idDevice = 8;
                break;
            case R.id.llDeviceSelectionOximeter:
                idDevice = 7;
                break;
        }

        // The bracelet can only be used by the main user
        DGUser user = DagaApplication.getInstance().getActualUser();
        DGUser mainUser = DagaApplication.getInstance().getUserData();
        // Only id 2 is blocked, and only when both users are known and their ids differ; if either
        // user is null, the selection goes through.
        if (idDevice == 2 && user != null && mainUser != null && user.getId() != mainUser.getId()) {
            showConfirmMessage(getString(R.string.select_main_user), getString(R.string.accept),
                    false, new DialogInterface.OnClickListener() {
                        // The listener is empty, so closing the dialog leaves the screen unchanged
                        // and no device is selected.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        } else {
            selectDevice(idDevice);
        }
    }

    private void selectDevice(int idDevice) {
        if (idDevice != -1) {
            // Getting the result data.
            Intent returnIntent = new Intent();
            // The caller reads the id from the "RETURN_VALUE" extra, for example 5 after a tap on
            // the thermometer row.
            returnIntent.putExtra("RETURN_VALUE", idDevice);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);

            // Inside the main activity the screen is swapped in place; any other host is finished
            // so that the result set above goes back to the activity that started it.
            if (getActivity() instanceof BaseFlavorMainActivity) {
                ((BaseFlavorMainActivity) getActivity()).setScreenForSelectedDevice(idDevice);
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Initialize the layout, variables, instances and objects
     * @param rootView Inflated layout to start.
     */
    protected void initComponents(View rootView){
        super.setUpToolbar(getString(R.string.devices_title));

        mProgressView = rootView.findViewById(R.id.progressBar);
        tensiometer_button = (LinearLayout)rootView.findViewById(R.id.llDeviceSelectionTensiometerButton);
        bracelet_button = (LinearLayout) rootView.findViewById(R.id.llDeviceSelectionBraceleteButton);
        baby_temp_button = (LinearLayout) rootView.findViewById(R.id.llDeviceSelectionBabyTempButton);
        thermometer_button = (LinearLayout) rootView.findViewById(R.id.llDeviceSelectionThermometerButton);
        weight_scale_button = (LinearLayout) rootView.findViewById(R.id.llDeviceSelectionWeightScale);
        pill_taker = (LinearLayout) rootView.findViewById(R.id.llDeviceSelectionPillTaker);
        oximeter = (LinearLayout) rootView.findViewById(R.id.llDeviceSelectionOximeter);
    }

    /**
     * Here, listeners must be initialize.
     */
    protected void initListeners(){
        tensiometer_button.setOnClickListener(this);
        bracelet_button.setOnClickListener(this);

        // On Philco only the tensiometer and bracelet rows get listeners, and on Doctivi the pill
        // taker row gets none, so taps on those rows do nothing.
        if (!Utils.isPhilco()) {
            baby_temp_button.setOnClickListener(this);
            thermometer_button.setOnClickListener(this);
            weight_scale_button.setOnClickListener(this);

            if(!Utils.isDoctivi()) {
                pill_taker.setOnClickListener(this);
            }

            oximeter.setOnClickListener(this);
        }
    }

    /**
     * Set fonts, with some methods if it depends of API version.
     */
    protected void initFonts(){

    }

    /**
     *  Here we will init other aspects of the GUI (fonts, icons, buttons, etc)
     */
    protected void initGUI(){

    }


}
