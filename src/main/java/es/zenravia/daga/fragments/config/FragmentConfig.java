/*
 * Lets the user edit the tensiometer configuration: alert and send-all switches, numeric
 * thresholds, an e-mail contact list, the usual arm, and up to three timed measurement intervals.
 * onCreateView takes a device-filtered subset of the current user's settings into userSettingsCopy
 * and takes the device's contacts into a list. Every edit goes only into that copy (through
 * setSetting) or that list. Only the save menu item runs TaskSaveData, which writes both to the
 * database, pushes them into the user object, sends the user to the server and, when a bracelet
 * tensiometer is connected, broadcasts a sync request. Editing an interval chains three dialogs
 * (start time, end time, period) and then validates the result before the row is shown.
 */
package es.zenravia.daga.fragments.config;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.ConfigContactsAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.BluetoothLeDevices.helpers.TensioBraceletMeasurementInterval;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento usado para configurar el tensiómetro.
 */
public class FragmentConfig extends BaseFragment implements ConfigContactsAdapter.EditContactsListener{
	//dialogs
	private static final String DIALOG_CONFIG_ALERT = "dialog_config_alert";
	/**
	 * Dialog type keys passed to generateNumberPickerDialog and createDialog; the three switches
	 * there branch on them to pick the initial value, the range, the texts and the setting that is
	 * written.
	 */
	private static final String DIALOG_CONFIG_ALERT_MAX = "dialog_config_alert_max";
	private static final String DIALOG_CONFIG_MAX_SYS = "dialog_config_max_sys";
	private static final String DIALOG_CONFIG_MIN_SYS = "dialog_config_min_sys";
	private static final String DIALOG_CONFIG_MAX_DIA = "dialog_config_max_dia";
	private static final String DIALOG_CONFIG_MIN_DIA = "dialog_config_min_dia";
	private static final String DIALOG_CONFIG_MAX_PUL = "dialog_config_max_pul";
	private static final String DIALOG_CONFIG_MIN_PUL = "dialog_config_min_pul";
	private static final String DIALOG_ADD_CONTACT = "dialog_add_contact";
	private static final String DIALOG_EDIT_CONTACT = "dialog_edit_contact";
	/**
	 * showDialogPickPeriod builds these keys as "DIALOG_CONFIG_INTERVAL_PERIOD_" plus the slot
	 * number, so each value must equal that concatenation exactly or the picker opens with no
	 * matching case.
	 */
	private static final String DIALOG_CONFIG_INTERVAL_PERIOD_1 = "DIALOG_CONFIG_INTERVAL_PERIOD_1";
	private static final String DIALOG_CONFIG_INTERVAL_PERIOD_2 = "DIALOG_CONFIG_INTERVAL_PERIOD_2";
	private static final String DIALOG_CONFIG_INTERVAL_PERIOD_3 = "DIALOG_CONFIG_INTERVAL_PERIOD_3";
	//Preferences
	private static final String SHARED_PREF_MAX_SYSTOLIC = "maxSystolic";
	private static final String SHARED_PREF_MIN_SYSTOLIC = "minSystolic";
	private static final String SHARED_PREF_MAX_DIASTOLIC =	"maxDiastolic";
	private static final String SHARED_PREF_MIN_DIASTOLIC =	"minDiastolic";
	private static final String SHARED_PREF_MAX_PULSE = "maxPulse";
	private static final String SHARED_PREF_MIN_PULSE = "minPulse";
	/**
	 * Setting keys for the arm and the three interval slots. Start and end are stored as "HH:MM"
	 * strings, and the period as an index from 0 to 7. A slot counts as free when its start is
	 * null or empty.
	 */
	private static final String SP_TENSIOBRACELET_LEFT_HAND = "tensiobracelet_left_hand";
	private static final String SP_TENSIOBRACELET_INTERVAL1_START = "tensiobracelet_interval1_start";
	private static final String SP_TENSIOBRACELET_INTERVAL1_END = "tensiobracelet_interval1_end";
	private static final String SP_TENSIOBRACELET_INTERVAL1_PERIOD = "tensiobracelet_interval1_period";
	private static final String SP_TENSIOBRACELET_INTERVAL2_START = "tensiobracelet_interval2_start";
	private static final String SP_TENSIOBRACELET_INTERVAL2_END = "tensiobracelet_interval2_end";
	private static final String SP_TENSIOBRACELET_INTERVAL2_PERIOD = "tensiobracelet_interval2_period";
	private static final String SP_TENSIOBRACELET_INTERVAL3_START = "tensiobracelet_interval3_start";
	private static final String SP_TENSIOBRACELET_INTERVAL3_END = "tensiobracelet_interval3_end";
	private static final String SP_TENSIOBRACELET_INTERVAL3_PERIOD = "tensiobracelet_interval3_period";
	// Device type
	private static final int DEVICE_TENSIOMETER = 1;

	// Components
	private SwitchCompat sw_alert, sw_all;
	TextView fragmentConfig_braceletTitle;
	private ListView lvConfigEmails;
	private ConfigContactsAdapter mAdapter;
	private TextView btnConfigAddContact;
	private TextView txtConfigAlert, txtConfigAlertMax, txtConfigMaxSys, txtConfigMinSys, txtConfigMaxDia, txtConfigMinDia, txtConfigMaxPul, txtConfigMinPul;
	
	//Other data
	private ArrayList<DGContact> contacts ;
	private View mProgressView;
	private LinearLayout lLayoutConfigAlert, lLayoutConfigAlertMax, lLayoutConfigAlertSwitch, lLayoutConfigAllSwitch;
	/**
	 * Overlay that is shown while "sendAll" is on and hidden otherwise.
	 */
	private View viewMessureDisabled;
	
	/**
	 * The last alert toast is kept so that a quick second tap can cancel it before showing the new
	 * one.
	 */
	private Toast toast;

	TextView fragmentConfig_tensiobracelet_interval1_title, fragmentConfig_tensiobracelet_interval1_value;
	TextView fragmentConfig_tensiobracelet_interval2_title, fragmentConfig_tensiobracelet_interval2_value;
	TextView fragmentConfig_tensiobracelet_interval3_title, fragmentConfig_tensiobracelet_interval3_value;
	TextView fragmentConfig_addIntervalButton;
	RelativeLayout fragmentConfig_tensiobracelet_interval1, fragmentConfig_tensiobracelet_interval2, fragmentConfig_tensiobracelet_interval3;
	ImageView fragmentConfig_tensiobracelet_interval1_delete, fragmentConfig_tensiobracelet_interval2_delete, fragmentConfig_tensiobracelet_interval3_delete;
	LinearLayout fragmentConfig_usualArmLayout;
	TextView fragmentConfig_leftArmButton;
	TextView fragmentConfig_rightArmButton;
	//Data
	private ArrayList<String> sedentaryTimePickerValues;
	private DGSettingList userSettingsCopy; //todos los datos que se obtienen de config estan aqui y se salva en disco y en el server al guardar

	/**
	 * Arguments are an empty bundle; the fragment reads everything from the current user in
	 * onCreateView.
	 */
	public static FragmentConfig newInstance() {
		FragmentConfig fragment = new FragmentConfig();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_config, container, false);

		setHasOptionsMenu(true);
		super.setUpToolbar(getString(R.string.title_tensiometer_config));

		// The copy and the contact list must be loaded before initComponents, initListeners and
		// initGUI run, because initGUI reads the copy and builds the adapter over the list.
		userSettingsCopy = DagaApplication.getInstance().getActualUser().getSettingList().getSubsetForDevice(DEVICE_TENSIOMETER);
		contacts = DagaApplication.getInstance().getActualUser().getContactsForDevice(DEVICE_TENSIOMETER);
		initComponents(rootView);
		initListeners();
		initGUI();

		// Eight labels where index i means (i+1)*30 minutes, so index 3 shows "120" minutes.
		// getTextForPeriod maps the same indices to hour wording, so index 3 there reads as 2
		// hours. The list is filled after initGUI, which does no harm because it is read only when
		// a period picker opens.
		sedentaryTimePickerValues = new ArrayList<>();
		sedentaryTimePickerValues.add("30 " + getString(R.string.minutes_abbreviation));
		sedentaryTimePickerValues.add("60 " + getString(R.string.minutes_abbreviation));
		sedentaryTimePickerValues.add("90 " + getString(R.string.minutes_abbreviation));
		sedentaryTimePickerValues.add("120 " + getString(R.string.minutes_abbreviation));
		sedentaryTimePickerValues.add("150 " + getString(R.string.minutes_abbreviation));
		sedentaryTimePickerValues.add("180 " + getString(R.string.minutes_abbreviation));
		sedentaryTimePickerValues.add("210 " + getString(R.string.minutes_abbreviation));
		sedentaryTimePickerValues.add("240 " + getString(R.string.minutes_abbreviation));

		return rootView;
	}

	/**
	 * Binds every view field from the inflated layout; later listeners and initGUI assume none of
	 * these lookups returned null.
	 */
	private void initComponents(View rootView){
		lLayoutConfigAlertSwitch = rootView.findViewById(R.id.lLayoutConfigAlertSwitch);
		sw_alert = rootView.findViewById(R.id.sw_alert);

        lLayoutConfigAllSwitch = rootView.findViewById(R.id.lLayoutConfigAllSwitch);
        sw_all = rootView.findViewById(R.id.sw_all);

		lvConfigEmails = rootView.findViewById(R.id.lvConfigEmails);

		btnConfigAddContact = rootView.findViewById(R.id.btnConfigAddContact);

		txtConfigAlert = rootView.findViewById(R.id.txtConfigAlert);

		txtConfigAlertMax = rootView.findViewById(R.id.txtConfigAlertMax);

		txtConfigMaxSys = rootView.findViewById(R.id.txtConfigMaxSys);

		txtConfigMinSys = rootView.findViewById(R.id.txtConfigMinSys);

		txtConfigMaxDia = rootView.findViewById(R.id.txtConfigMaxDia);

		txtConfigMinDia = rootView.findViewById(R.id.txtConfigMinDia);

		txtConfigMaxPul = rootView.findViewById(R.id.txtConfigMaxPul);

		txtConfigMinPul = rootView.findViewById(R.id.txtConfigMinPul);

		mProgressView = rootView.findViewById(R.id.progressBar);

		lLayoutConfigAlert = rootView.findViewById(R.id.lLayoutConfigAlert);

		lLayoutConfigAlertMax = rootView.findViewById(R.id.lLayoutConfigAlertMax);

		viewMessureDisabled = rootView.findViewById(R.id.viewMessureDisabled);

		fragmentConfig_braceletTitle = rootView.findViewById(R.id.fragmentConfig_braceletTitle);
		fragmentConfig_tensiobracelet_interval1_title = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval1_title);
		fragmentConfig_tensiobracelet_interval1_value = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval1_value);
		fragmentConfig_tensiobracelet_interval2_title = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval2_title);
		fragmentConfig_tensiobracelet_interval2_value = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval2_value);
		fragmentConfig_tensiobracelet_interval3_title = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval3_title);
		fragmentConfig_tensiobracelet_interval3_value = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval3_value);
		fragmentConfig_addIntervalButton = rootView.findViewById(R.id.fragmentConfig_addContact);
		fragmentConfig_tensiobracelet_interval1 = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval1);
		fragmentConfig_tensiobracelet_interval2 = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval2);
		fragmentConfig_tensiobracelet_interval3 = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval3);
		fragmentConfig_tensiobracelet_interval1_delete = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval1_delete);
		fragmentConfig_tensiobracelet_interval2_delete = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval2_delete);
		fragmentConfig_tensiobracelet_interval3_delete = rootView.findViewById(R.id.fragmentConfig_tensiobracelet_interval3_delete);
		fragmentConfig_usualArmLayout = rootView.findViewById(R.id.fragmentConfig_usualArmLayout);
		fragmentConfig_leftArmButton = rootView.findViewById(R.id.fragmentConfig_leftArmButton);
		fragmentConfig_rightArmButton = rootView.findViewById(R.id.fragmentConfig_rightArmButton);

	}
	private void initListeners(){
		// The whole row toggles the switch by hand, and the new state is stored as the string
		// "true" or "false".
		lLayoutConfigAlertSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(sw_alert.isChecked())sw_alert.setChecked(false);
				else sw_alert.setChecked(true);

				setSetting("alertsEnabled_tensiometer", String.valueOf(sw_alert.isChecked()));
				// Cancelling the previous toast keeps quick repeated taps from queueing several
				// messages.
				if(toast != null)toast.cancel();
				toast = Toast.makeText(getActivity().getApplicationContext(),
						sw_alert.isChecked()? activity.getString(R.string.config_activate_alerts) :
								activity.getString(R.string.config_deactivate_alerts), Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		btnConfigAddContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// -1 marks the add case; createDialog reads position only for edits.
				createDialog(DIALOG_ADD_CONTACT, -1);
			}
		});
		
		lLayoutConfigAlert.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_ALERT);			
			}
		});
		lLayoutConfigAlertMax.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_ALERT_MAX);
			}
		});

        lLayoutConfigAllSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(sw_all.isChecked())sw_all.setChecked(false);
                else sw_all.setChecked(true);

                // The setting is stored first, then the overlay follows the switch, the same rule
                // initGUI applies at start-up.
                setSetting("sendAll", String.valueOf(sw_all.isChecked()));
                viewMessureDisabled.setVisibility(sw_all.isChecked()? View.VISIBLE : View.GONE);
            }
        });
		
		txtConfigMaxSys.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_MAX_SYS);
			}
		});
		
		txtConfigMinSys.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_MIN_SYS);			
			}
		});
		
		txtConfigMaxDia.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_MAX_DIA);
			}
		});
		
		txtConfigMinDia.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_MIN_DIA);
			}
		});
		
		txtConfigMaxPul.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_MAX_PUL);
			}
		});
		txtConfigMinPul.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				generateNumberPickerDialog(DIALOG_CONFIG_MIN_PUL);
			}
		});
		// Opens the time dialogs for the first hidden slot, checking in the order 1, 2, 3. When
		// all three rows are visible the click does nothing; the button is hidden in that state
		// anyway.
		fragmentConfig_addIntervalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (fragmentConfig_tensiobracelet_interval1.getVisibility() == View.GONE) {
					showDialogPickStartTime(1);
				} else if (fragmentConfig_tensiobracelet_interval2.getVisibility() == View.GONE) {
					showDialogPickStartTime(2);
				} else if (fragmentConfig_tensiobracelet_interval3.getVisibility() == View.GONE) {
					showDialogPickStartTime(3);
				}
			}
		});
		// Tapping a visible row runs the full start, end and period dialog chain again for that
		// slot, overwriting its values.
		fragmentConfig_tensiobracelet_interval1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialogPickStartTime(1);
			}
		});
		fragmentConfig_tensiobracelet_interval2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialogPickStartTime(2);
			}
		});
		fragmentConfig_tensiobracelet_interval3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialogPickStartTime(3);
			}
		});

		// Each delete icon compacts the slots through deleteInterval rather than only hiding its
		// row.
		fragmentConfig_tensiobracelet_interval1_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteInterval(1);
			}
		});
		fragmentConfig_tensiobracelet_interval2_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteInterval(2);
			}
		});
		fragmentConfig_tensiobracelet_interval3_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteInterval(3);
			}
		});
		fragmentConfig_rightArmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each arm button restyles both buttons and records the choice: true means left.
				setHandSelected(false);
			}
		});
		fragmentConfig_leftArmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setHandSelected(true);
			}
		});
		fragmentConfig_usualArmLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-applies the stored hand, which also writes it into the copy again. When no
				// value is stored, left is used.
				Boolean mano = userSettingsCopy.getBooleanSetting(SP_TENSIOBRACELET_LEFT_HAND);
				if (mano != null) {
					setHandSelected(mano);
				} else {
					setHandSelected(true);
				}
			}
		});
	}
	
	/**
	 * Fills every control from userSettingsCopy. It also applies the alternate button and text
	 * styling when Utils reports the alternate user type.
	 */
	private void initGUI() {
		if (Utils.isDkvUser()) {
			btnConfigAddContact.setBackgroundResource(R.drawable.save_button_selector_dkv);
		}
		// The adapter shares the same contacts list that the dialogs mutate, so
		// notifyDataSetChanged is enough to refresh the rows.
		mAdapter = new ConfigContactsAdapter(getActivity(), contacts);
		mAdapter.addEditContactsListener(this);
		lvConfigEmails.setAdapter(mAdapter);

		sw_alert.setChecked(userSettingsCopy.getBooleanSetting("alertsEnabled_tensiometer"));

		// generateNumberPickerDialog later parses this text with Integer.parseInt, so the stored
		// value has to be an integer string.
		txtConfigAlert.setText(userSettingsCopy.getStringSetting("maxDays"));

		// A missing or blank "maxAlarms" is shown as 0, so the later parse sees a number.
		String maxAlarmString = userSettingsCopy.getStringSetting("maxAlarms");
		if (maxAlarmString == null || maxAlarmString.isEmpty()) maxAlarmString = "0";
		txtConfigAlertMax.setText(maxAlarmString);

        sw_all.setChecked(userSettingsCopy.getBooleanSetting("sendAll"));

		txtConfigMaxSys.setText(userSettingsCopy.getStringSetting(SHARED_PREF_MAX_SYSTOLIC));
		txtConfigMinSys.setText(userSettingsCopy.getStringSetting(SHARED_PREF_MIN_SYSTOLIC));
		txtConfigMaxDia.setText(userSettingsCopy.getStringSetting(SHARED_PREF_MAX_DIASTOLIC));
		txtConfigMinDia.setText(userSettingsCopy.getStringSetting(SHARED_PREF_MIN_DIASTOLIC));
		txtConfigMaxPul.setText(userSettingsCopy.getStringSetting(SHARED_PREF_MAX_PULSE));
		txtConfigMinPul.setText(userSettingsCopy.getStringSetting(SHARED_PREF_MIN_PULSE));
		// setHandSelected runs here at start-up, so opening the screen already writes the hand
		// setting into the copy.
		Boolean mano = userSettingsCopy.getBooleanSetting(SP_TENSIOBRACELET_LEFT_HAND, true);
		if (mano != null) {
			setHandSelected(mano);
		} else {
			setHandSelected(true);
		}
		// Intervalos
		initIntervalsGUI();

		if (Utils.isDkvUser()) {
			int color = getResources().getColor(R.color.dkv_green);
			txtConfigAlert.setTextColor(color);
			txtConfigAlertMax.setTextColor(color);
			txtConfigMaxSys.setTextColor(color);
			txtConfigMinSys.setTextColor(color);
			txtConfigMaxDia.setTextColor(color);
			txtConfigMinDia.setTextColor(color);
			txtConfigMaxPul.setTextColor(color);
			txtConfigMinPul.setTextColor(color);
		}

		// The overlay is set from the stored value, matching the state the send-all row leaves it
		// in.
		viewMessureDisabled.setVisibility(userSettingsCopy.getBooleanSetting("sendAll") ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows a slot's row only when its start is non-empty and both its end and its period are
	 * non-null. If the start is set but the end or period is null, the row keeps whatever
	 * visibility it had. The add button is hidden exactly when slot 3 has a start, because slots
	 * are kept contiguous from 1.
	 */
	private void initIntervalsGUI() {
		String time1 = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL1_START);
		if (time1 != null && !time1.isEmpty()) {
			String endTime = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL1_END);
			Integer period = userSettingsCopy.getIntSetting(SP_TENSIOBRACELET_INTERVAL1_PERIOD);
			if (endTime != null && period != null) {
				fragmentConfig_tensiobracelet_interval1.setVisibility(View.VISIBLE);
				fragmentConfig_tensiobracelet_interval1_value.setText(
						getString(R.string.tensiobracelet_interval_text, time1, endTime, getTextForPeriod(period)));
			}
		} else {
			fragmentConfig_tensiobracelet_interval1.setVisibility(View.GONE);
		}
		String time2 = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL2_START);
		if (time2 != null && !time2.isEmpty()) {
			String endTime = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL2_END);
			Integer period = userSettingsCopy.getIntSetting(SP_TENSIOBRACELET_INTERVAL2_PERIOD);
			if (endTime != null && period != null) {
				fragmentConfig_tensiobracelet_interval2.setVisibility(View.VISIBLE);
				fragmentConfig_tensiobracelet_interval2_value.setText(
						getString(R.string.tensiobracelet_interval_text, time2, endTime, getTextForPeriod(period)));
			}
		} else {
			fragmentConfig_tensiobracelet_interval2.setVisibility(View.GONE);
		}
		String time3 = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL3_START);
		if (time3 != null && !time3.isEmpty()) {
			String endTime = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL3_END);
			Integer period = userSettingsCopy.getIntSetting(SP_TENSIOBRACELET_INTERVAL3_PERIOD);
			if (endTime != null && period != null) {
				fragmentConfig_tensiobracelet_interval3.setVisibility(View.VISIBLE);
				fragmentConfig_tensiobracelet_interval3_value.setText(
						getString(R.string.tensiobracelet_interval_text, time3, endTime, getTextForPeriod(period)));
			}
			// Slot 3 in use means all three slots are full, so no interval can be added.
			fragmentConfig_addIntervalButton.setVisibility(View.GONE);
		} else {
			fragmentConfig_tensiobracelet_interval3.setVisibility(View.GONE);
			fragmentConfig_addIntervalButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_bar_save_button, menu);
		// Icono dependiendo del tipo de usuario
		if (Utils.isDkvUser()) {
			// Only the icons change for the alternate user type; the items themselves come from
			// the inflated menu.
			menu.findItem(R.id.menu_item_save).setIcon(getResources().getDrawable(R.drawable.ic_save_menu_dkv));
			menu.findItem(R.id.menu_item_devices).setIcon(getResources().getDrawable(R.drawable.ic_menu_devices_dkv));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_save:
				// Saving is the only path from the edited copy to the database and the server. On
				// newer SDKs the task runs on the thread-pool executor instead of the default
				// serial one.
				TaskSaveData saveData = new TaskSaveData();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    //noinspection unchecked
				    saveData.executeOnExecutor(TaskSaveData.THREAD_POOL_EXECUTOR);
				} else {
				    //noinspection unchecked
				    saveData.execute((Void) null);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	//Multi Dialog
	private void generateNumberPickerDialog(String type){
		// A one-element array so that the anonymous change listener can update the chosen value
		// from inside a final local.
		int[] wheel = new int[1];
		switch (type){
			case DIALOG_CONFIG_ALERT:
				// The starting value comes from the text shown in the matching view. For interval
				// periods it comes from the stored index, which defaults to 0.
				wheel[0] = Integer.parseInt(txtConfigAlert.getText().toString());
				break;
			case DIALOG_CONFIG_ALERT_MAX:
				String val = txtConfigAlertMax.getText().toString();
				wheel[0] = (val != null && !val.isEmpty())? Integer.parseInt(txtConfigAlertMax.getText().toString()):0;
				break;
			case DIALOG_CONFIG_MAX_SYS:
				wheel[0] = Integer.parseInt(txtConfigMaxSys.getText().toString());
				break;
			case DIALOG_CONFIG_MIN_SYS:
				wheel[0] = Integer.parseInt(txtConfigMinSys.getText().toString());
				break;
			case DIALOG_CONFIG_MAX_DIA:	
				wheel[0] = Integer.parseInt(txtConfigMaxDia.getText().toString());
				break;
			case DIALOG_CONFIG_MIN_DIA:	
				wheel[0] = Integer.parseInt(txtConfigMinDia.getText().toString());
				break;
			case DIALOG_CONFIG_MAX_PUL:	
				wheel[0] = Integer.parseInt(txtConfigMaxPul.getText().toString());
				break;
			case DIALOG_CONFIG_MIN_PUL:	
				wheel[0] = Integer.parseInt(txtConfigMinPul.getText().toString());
				break;
			case DIALOG_CONFIG_INTERVAL_PERIOD_1:
				wheel[0] = getIntervalPeriod(1);
				break;
			case DIALOG_CONFIG_INTERVAL_PERIOD_2:
				wheel[0] = getIntervalPeriod(2);
				break;
			case DIALOG_CONFIG_INTERVAL_PERIOD_3:
				wheel[0] = getIntervalPeriod(3);
				break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		final NumberPicker picker = new NumberPicker(getActivity());

		// Ranges per dialog: days 0–365, alarms 0–15, systolic max 100–180 and min 80–160,
		// diastolic max 60–120 and min 40–100, pulse max 50–120 and min 30–100, interval period
		// indices 0–7 labelled through sedentaryTimePickerValues.
		switch (type){
			case DIALOG_CONFIG_ALERT:
				picker.setMinValue(0);
				picker.setMaxValue(365);
				picker.setValue(Integer.parseInt(txtConfigAlert.getText().toString()));
				break;
			case DIALOG_CONFIG_ALERT_MAX:
				picker.setMinValue(0);
				picker.setMaxValue(15);
				picker.setValue(Integer.parseInt(txtConfigAlertMax.getText().toString()));
				break;
			case DIALOG_CONFIG_MAX_SYS:
				picker.setMinValue(100);
				picker.setMaxValue(180);
				picker.setValue(Integer.parseInt(txtConfigMaxSys.getText().toString()));
				break;
			case DIALOG_CONFIG_MIN_SYS:
				picker.setMinValue(80);
				picker.setMaxValue(160);
				picker.setValue(Integer.parseInt(txtConfigMinSys.getText().toString()));
				break;
			case DIALOG_CONFIG_MAX_DIA:	
				picker.setMinValue(60);
				picker.setMaxValue(120);
				picker.setValue(Integer.parseInt(txtConfigMaxDia.getText().toString()));
				break;
			case DIALOG_CONFIG_MIN_DIA:	
				picker.setMinValue(40);
				picker.setMaxValue(100);
				picker.setValue(Integer.parseInt(txtConfigMinDia.getText().toString()));
				break;
			case DIALOG_CONFIG_MAX_PUL:	
				picker.setMinValue(50);
				picker.setMaxValue(120);
				picker.setValue(Integer.parseInt(txtConfigMaxPul.getText().toString()));
				break;
			case DIALOG_CONFIG_MIN_PUL:	
				picker.setMinValue(30);
				picker.setMaxValue(100);
				picker.setValue(Integer.parseInt(txtConfigMinPul.getText().toString()));
				break;
			case DIALOG_CONFIG_INTERVAL_PERIOD_1:
				picker.setMinValue(0);
				picker.setMaxValue(7);
				picker.setValue(getIntervalPeriod(1));
				picker.setDisplayedValues(sedentaryTimePickerValues.toArray(new String[sedentaryTimePickerValues.size()]));
				break;
			case DIALOG_CONFIG_INTERVAL_PERIOD_2:
				picker.setMinValue(0);
				picker.setMaxValue(7);
				picker.setValue(getIntervalPeriod(2));
				picker.setDisplayedValues(sedentaryTimePickerValues.toArray(new String[sedentaryTimePickerValues.size()]));
				break;
			case DIALOG_CONFIG_INTERVAL_PERIOD_3:
				picker.setMinValue(0);
				picker.setMaxValue(7);
				picker.setValue(getIntervalPeriod(3));
				picker.setDisplayedValues(sedentaryTimePickerValues.toArray(new String[sedentaryTimePickerValues.size()]));
				break;
		}
		picker.setWrapSelectorWheel(true);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int arg1, int value) {
				// wheel changes only when the user scrolls. Accepting without scrolling keeps the
				// value parsed before the dialog opened, so the setting is rewritten unchanged.
				wheel[0] = value;
			}
		});
		
		switch (type){
		case DIALOG_CONFIG_ALERT:
			builder.setMessage(R.string.notify_within);
			builder.setTitle(R.string.days_picker);	
			break;
		case DIALOG_CONFIG_ALERT_MAX:
			builder.setMessage(R.string.maximum_alarms);
			builder.setTitle(R.string.number_picker);	
			break;
		case DIALOG_CONFIG_MAX_SYS:	
			builder.setMessage(R.string.max_systolic);
			builder.setTitle(R.string.number_picker);	
			break;
		case DIALOG_CONFIG_MIN_SYS:	
			builder.setMessage(R.string.min_systolic);
			builder.setTitle(R.string.number_picker);	
			break;
		case DIALOG_CONFIG_MAX_DIA:	
			builder.setMessage(R.string.max_diastolic);
			builder.setTitle(R.string.number_picker);	
			break;
		case DIALOG_CONFIG_MIN_DIA:	
			builder.setMessage(R.string.min_diastolic);
			builder.setTitle(R.string.number_picker);	
			break;
		case DIALOG_CONFIG_MAX_PUL:	
			builder.setMessage(R.string.max_pulse);
			builder.setTitle(R.string.number_picker);	
			break;
		case DIALOG_CONFIG_MIN_PUL:	
			builder.setMessage(R.string.min_pulse);
			builder.setTitle(R.string.number_picker);	
			break;
		case DIALOG_CONFIG_INTERVAL_PERIOD_1:
		case DIALOG_CONFIG_INTERVAL_PERIOD_2:
		case DIALOG_CONFIG_INTERVAL_PERIOD_3:
			builder.setMessage(getString(R.string.measure_every));
			builder.setTitle(getString(R.string.interval_period));
			break;
		}

		builder.setView(picker);
		
		// The empty listener only makes the button exist. Its real handler is attached after
		// show(), because getButton returns null before the dialog is shown.
		builder.setPositiveButton(
				getResources().getString(R.string.accept),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		Button dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogButton.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {		
				// Each case writes the setting and then the visible text, so the screen and the
				// copy stay in step with the same number.
				switch (type){
				case DIALOG_CONFIG_ALERT:
                    setSetting("maxDays", String.valueOf(wheel[0]));
					txtConfigAlert.setText("" + wheel[0]);
					break;
				case DIALOG_CONFIG_ALERT_MAX:
                    setSetting("maxAlarms", String.valueOf(wheel[0]));
					txtConfigAlertMax.setText("" + wheel[0]);
					break;
				case DIALOG_CONFIG_MAX_SYS:	
                    setSetting(SHARED_PREF_MAX_SYSTOLIC, String.valueOf(wheel[0]));
					txtConfigMaxSys.setText("" + wheel[0]);
					break;
				case DIALOG_CONFIG_MIN_SYS:	
                    setSetting(SHARED_PREF_MIN_SYSTOLIC, String.valueOf(wheel[0]));
					txtConfigMinSys.setText("" + wheel[0]);
					break;
				case DIALOG_CONFIG_MAX_DIA:	
                    setSetting(SHARED_PREF_MAX_DIASTOLIC, String.valueOf(wheel[0]));
					txtConfigMaxDia.setText("" + wheel[0]);
					break;
				case DIALOG_CONFIG_MIN_DIA:	
                    setSetting(SHARED_PREF_MIN_DIASTOLIC, String.valueOf(wheel[0]));
					txtConfigMinDia.setText("" + wheel[0]);
					break;
				case DIALOG_CONFIG_MAX_PUL:	
                    setSetting(SHARED_PREF_MAX_PULSE, String.valueOf(wheel[0]));
					txtConfigMaxPul.setText("" + wheel[0]);
					break;
				case DIALOG_CONFIG_MIN_PUL:	
                    setSetting(SHARED_PREF_MIN_PULSE, String.valueOf(wheel[0]));
					txtConfigMinPul.setText("" + wheel[0]);
					break;
				// The period is stored first. checkAndShowInterval then validates the whole slot
				// and may clear it again if it overlaps another slot or is not a correct interval.
				case DIALOG_CONFIG_INTERVAL_PERIOD_1:
					setIntervalPeriod(1, wheel[0]);
					checkAndShowInterval(1);
					break;
				case DIALOG_CONFIG_INTERVAL_PERIOD_2:
					setIntervalPeriod(2, wheel[0]);
					checkAndShowInterval(2);
					break;
				case DIALOG_CONFIG_INTERVAL_PERIOD_3:
					setIntervalPeriod(3, wheel[0]);
					checkAndShowInterval(3);
					break;
				}
				// The dialog is dismissed by hand because the replacement click handler bypasses
				// the builder's automatic dismiss.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Every edit on this screen goes through here. Values are stored as strings, keyed by the
	 * current user's token and the tensiometer device id.
	 */
	private void setSetting(String key, String value) {
    	userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), DEVICE_TENSIOMETER, key, value);
	}

	/**
	 * Selected and unselected backgrounds come from the alternate or the default drawables. The
	 * chosen side gets the selected background and the light text colour, the other side gets the
	 * plain ones, and the choice is stored as "true" or "false".
	 */
	private void setHandSelected(boolean left) {
		int color = ContextCompat.getColor(getContext(), R.color.whitegrey);
		int	defaultColor = ContextCompat.getColor(getContext(), android.R.color.tab_indicator_text);
		Drawable colored;
		Drawable white;
		if (Utils.isDkvUser()) {
			colored = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg_dkv);
			white = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg_dkv);
		} else {
			colored = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg);
			white = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg);
		}
		if (left) {
			fragmentConfig_rightArmButton.setBackground(white);
			fragmentConfig_leftArmButton.setBackground(colored);
			fragmentConfig_rightArmButton.setTextColor(defaultColor);
			fragmentConfig_leftArmButton.setTextColor(color);
			setSetting(SP_TENSIOBRACELET_LEFT_HAND, String.valueOf(true));
		} else {
			fragmentConfig_rightArmButton.setBackground(colored);
			fragmentConfig_leftArmButton.setBackground(white);
			fragmentConfig_rightArmButton.setTextColor(color);
			fragmentConfig_leftArmButton.setTextColor(defaultColor);
			setSetting(SP_TENSIOBRACELET_LEFT_HAND, String.valueOf(false));
		}
	}

	/**
	 * Builds a two-field name and e-mail dialog. For DIALOG_EDIT_CONTACT the fields are prefilled
	 * from contacts.get(position); otherwise they show hints and position is ignored.
	 */
	private void createDialog(String type, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText cName = new EditText(getActivity());
		cName.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if(type.equals(DIALOG_EDIT_CONTACT)){
			cName.setText(contacts.get(position).getName());
		}else{
			cName.setHint(getString(R.string.config_name_hint));
		}
		cName.setPadding((int)getResources().getDimension(R.dimen.padding_medium), (int)getResources().getDimension(R.dimen.padding_medium),
				(int)getResources().getDimension(R.dimen.padding_medium), (int)getResources().getDimension(R.dimen.padding_medium));
		layout.addView(cName);
		final EditText cEmail = new EditText(getActivity());
		cEmail.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if(type.equals(DIALOG_EDIT_CONTACT)){
			cEmail.setText(contacts.get(position).getEmail());
		}else{
			cEmail.setHint(getString(R.string.config_email_hint));
		}
		cEmail.setPadding((int)getResources().getDimension(R.dimen.padding_medium), (int)getResources().getDimension(R.dimen.padding_medium), 
				(int)getResources().getDimension(R.dimen.padding_medium), (int)getResources().getDimension(R.dimen.padding_medium));
		layout.addView(cEmail);
		
		// One LayoutParams instance is shared by both fields, giving them the same width and
		// margins.
		LinearLayout.LayoutParams params = new 
				LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int)getResources().getDimension(R.dimen.margin_small), (int)getResources().getDimension(R.dimen.padding_large),
				(int)getResources().getDimension(R.dimen.margin_small), 0);
		cName.setLayoutParams(params);
		cEmail.setLayoutParams(params);
		
		if(type.equals(DIALOG_EDIT_CONTACT)){
			builder.setMessage(String.format(this.activity.getString(R.string.edit_space), contacts.get(position).getName()));
			builder.setTitle(String.format(getString(R.string.editing_space), contacts.get(position).getName()));
		}else{
			builder.setMessage(R.string.add_contacts_name_and_email);
			builder.setTitle(R.string.creating_contact);
		}
		builder.setView(layout);
		builder.setPositiveButton(type == DIALOG_ADD_CONTACT? getResources().getString(R.string.create) :
			getResources().getString(R.string.edit_user), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}});
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		Button dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Replacing the positive button's listener keeps the dialog open on invalid input. It is
		// dismissed only when cancel stays false.
		dialogButton.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				final String name = cName.getText().toString();
				final String email = cEmail.getText().toString();
				boolean cancel = false;
				
				// Validation checks the e-mail first, so with both fields wrong only the e-mail
				// error is shown.
				if(Utils.isEmailValid(email) == true && name.isEmpty() == false && name != ""){
					if(type == DIALOG_ADD_CONTACT){
						final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.creating_contact),
								String.format(activity.getString(R.string.creating_contact_space), name, email), true);
						// The contact is built on a worker thread, and the list change is posted
						// back to the UI thread so the adapter is notified on the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final DGContact contact = new DGContact(name, email,
										DagaApplication.getInstance().getActualUser().getToken(),
										DEVICE_TENSIOMETER);
								getActivity().runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		        						contacts.add(contact);
		        						mAdapter.notifyDataSetChanged();
		        						// Scrolling to getCount, one past the last index, brings
		        						// the newly appended row into view.
		        						lvConfigEmails.smoothScrollToPosition(mAdapter.getCount());
		        						progress.dismiss();
		                            }
		                        });
                			}
              			}).start();
						
					}else{
						final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.editing_contact),
								String.format(activity.getString(R.string.editing_contact_space), name, email), true);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									final DGContact contact = new DGContact(name, email,
											DagaApplication.getInstance().getActualUser().getToken(),
											DEVICE_TENSIOMETER);
									getActivity().runOnUiThread(new Runnable() {
			                            @Override
			                            public void run() {
			                            	// The edited contact is swapped in at the same index,
			                            	// so its row keeps its place in the list.
			                            	contacts.remove(position);
			                            	contacts.add(position, contact);
			                            	mAdapter.notifyDataSetChanged();
			        						progress.dismiss();
			                            }
			                        });
	                			} catch (Exception e) {
	                				e.printStackTrace();
	                			}
                			}
              			}).start();
					}
				}else if (Utils.isEmailValid(email) == false) {
					cEmail.setError(getString(R.string.error_invalid_email));
					cEmail.requestFocus();
					cancel = true;
				} else {
					cName.setError(getString(R.string.error_field_required));
					cName.requestFocus();
					cancel = true;
				}
				if(cancel == false)
					dialog.dismiss();
			}
		});
	}

	/**
	 * Editing goes through the same dialog as adding, with the position of the row being edited.
	 */
	@Override
	public void onEdit(int position) {
		createDialog(DIALOG_EDIT_CONTACT, position);
	}

	/**
	 * Asks for confirmation and then removes the contact from the local list only; the server and
	 * the database change only on save.
	 */
	@Override
	public void onRemove(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage( String.format(this.activity.getString(R.string.do_you_want_to_delete), contacts.get(position).getName()));
		builder.setTitle(String.format(this.activity.getString(R.string.deleting), contacts.get(position).getName()));
		builder.setPositiveButton(this.activity.getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}});
		builder.setNegativeButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}});
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		Button dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name and e-mail are read for the progress text before the removal runs,
				// while position still points at that contact.
				final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.deleting_contact),
						String.format(activity.getString(R.string.deleting_contact_with_email),
								contacts.get(position).getName(), contacts.get(position).getEmail()), true);

				new Thread(new Runnable() {
					@Override
					public void run() {
	                    getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	contacts.remove(position);
                            	mAdapter.notifyDataSetChanged();
        						progress.dismiss();
                            }
                        });
        			}
      			}).start();
				// The confirm dialog closes at once while the removal is still queued for the UI
				// thread.
				dialog.dismiss();
			}});
	}


	/**
	 * Keeps the used slots contiguous from 1 by shifting later slots down and clearing the last
	 * one. Example: all three set and slot 1 deleted, so 2 moves to 1, 3 moves to 2 and 3 is
	 * cleared. With only slots 1 and 2 set, moving the empty slot 3 into 2 copies empty strings,
	 * which frees slot 2.
	 */
	private void deleteInterval(int interval) {
		if (interval == 1) {
			String time = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL2_START);
			if (time != null && !time.isEmpty()) {
				moveInterval(2, 1);
				moveInterval(3, 2);
				restartPreferencesForInterval(3);
			} else {
				restartPreferencesForInterval(1);
			}
		} else if (interval == 2) {
			String time = userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL3_START);
			if (time != null && !time.isEmpty()) {
				moveInterval(3, 2);
				restartPreferencesForInterval(3);
			} else {
				restartPreferencesForInterval(2);
			}
		} else if (interval == 3) {
			restartPreferencesForInterval(3);
		}
		// Rebuilding the rows after the shift hides the freed slots and shows the add button
		// again.
		initIntervalsGUI();
	}

	/**
	 * A slot outside 1 to 3 yields null, which callers treat the same as an unset time.
	 */
	private String getIntervalStartTime(int interval) {
		switch (interval) {
			case 1:
				return userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL1_START);
			case 2:
				return userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL2_START);
			case 3:
				return userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL3_START);
		}
		return null;
	}

	private void setIntervalStartTime(int interval, String startTime) {
		switch (interval) {
			case 1:
				setSetting(SP_TENSIOBRACELET_INTERVAL1_START, startTime);
				break;
			case 2:
				setSetting(SP_TENSIOBRACELET_INTERVAL2_START, startTime);
				break;
			case 3:
				setSetting(SP_TENSIOBRACELET_INTERVAL3_START, startTime);
				break;
		}
	}

	private String getIntervalEndTime(int interval) {
		switch (interval) {
			case 1:
				return userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL1_END);
			case 2:
				return userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL2_END);
			case 3:
				return userSettingsCopy.getStringSetting(SP_TENSIOBRACELET_INTERVAL3_END);
		}
		return null;
	}

	private void setIntervalEndTime(int interval, String endTime) {
		switch (interval) {
			case 1:
				setSetting(SP_TENSIOBRACELET_INTERVAL1_END, endTime);
				break;
			case 2:
				setSetting(SP_TENSIOBRACELET_INTERVAL2_END, endTime);
				break;
			case 3:
				setSetting(SP_TENSIOBRACELET_INTERVAL3_END, endTime);
				break;
		}
	}

	/**
	 * A missing period falls back to index 0, the 30-minute entry in both the picker and
	 * getTextForPeriod.
	 */
	private int getIntervalPeriod(int interval) {
		Integer period = null;
		switch (interval) {
			case 1:
				period = userSettingsCopy.getIntSetting(SP_TENSIOBRACELET_INTERVAL1_PERIOD);
				break;
			case 2:
				period = userSettingsCopy.getIntSetting(SP_TENSIOBRACELET_INTERVAL2_PERIOD);
				break;
			case 3:
				period = userSettingsCopy.getIntSetting(SP_TENSIOBRACELET_INTERVAL3_PERIOD);
				break;
		}
		if (period != null) return period;
		return 0;
	}

	private void setIntervalPeriod(int interval, int period) {
		switch (interval) {
			case 1:
				setSetting(SP_TENSIOBRACELET_INTERVAL1_PERIOD, String.valueOf(period));
				break;
			case 2:
				setSetting(SP_TENSIOBRACELET_INTERVAL2_PERIOD, String.valueOf(period));
				break;
			case 3:
				setSetting(SP_TENSIOBRACELET_INTERVAL3_PERIOD, String.valueOf(period));
				break;
		}
	}

	/**
	 * Chooses the initial hour: the slot's own start hour if it is set, otherwise the latest end
	 * hour among the three slots, otherwise 10. Example: ends "09:30" and "14:00" give 14. A parse
	 * error or a latest end hour of 0 leaves 10.
	 */
	private void showDialogPickStartTime(final int interval) {
		String startTime = getIntervalStartTime(interval);
		int hour = 10;
		try {
			if (startTime != null && !startTime.isEmpty())
				hour = Integer.parseInt(startTime.substring(0, 2));
			else {
				String endTime1 = getIntervalEndTime(1);
				String endTime2 = getIntervalEndTime(2);
				String endTime3 = getIntervalEndTime(3);
				int maxTime = 0;
				if (endTime1 != null && !endTime1.isEmpty()) maxTime = Math.max(maxTime, Integer.parseInt(endTime1.substring(0, 2)));
				if (endTime2 != null && !endTime2.isEmpty()) maxTime = Math.max(maxTime, Integer.parseInt(endTime2.substring(0, 2)));
				if (endTime3 != null && !endTime3.isEmpty()) maxTime = Math.max(maxTime, Integer.parseInt(endTime3.substring(0, 2)));
				if (maxTime != 0) hour = maxTime;
			}
		} catch (Exception ex) {
			//continue
		}
		int minute = 0;
		// Formato "HH:MM": los minutos empiezan tras los dos puntos
		try {if (startTime != null && !startTime.isEmpty()) minute = Integer.parseInt(startTime.substring(3));} catch (Exception ex) {}
		TimePickerDialog dateDialog = new TimePickerDialog(getContext(),
			new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int h, int m) {
					// Snaps the minutes to a half hour: 0–14 become :00, 15–44 become :30, and
					// 45–59 roll over to the next hour at :00. For example 9:50 becomes 10:00 and
					// 9:20 becomes 09:30.
					if (m >= 15) {
						if (m < 45) m = 30;
						else {h++;m = 0;}
					} else m = 0;
					// Both parts are zero-padded to two digits because other code reads hours with
					// substring(0, 2) and minutes with substring(3).
					String hour = String.valueOf(h);
					while (hour.length() < 2)
						hour = "0".concat(hour);
					String minute = String.valueOf(m);
					while (minute.length() < 2)
						minute = "0".concat(minute);
					setIntervalStartTime(interval, hour + ":" + minute);

					// Picking the start immediately continues to the end time; the start is
					// already stored even if the later dialogs are abandoned.
					showDialogPickEndTime(interval);
				}
			}, hour, minute, true);
		dateDialog.setTitle(getString(R.string.start_time));
		dateDialog.show();
	}

	/**
	 * The initial hour is the existing end hour, otherwise the start hour plus one, otherwise 12.
	 * For example a start of "08:30" opens at 9.
	 */
	private void showDialogPickEndTime(final int interval) {
		String endTime = getIntervalEndTime(interval);
		String startTime = getIntervalStartTime(interval);
		int hour = 12;
		try {
			if (endTime != null && !endTime.isEmpty())
				hour = Integer.parseInt(endTime.substring(0, 2));
			else if (startTime != null && !startTime.isEmpty())
				hour = Integer.parseInt(startTime.substring(0, 2)) + 1;
		} catch (Exception ex){}
		int minute = 0;
		// Formato "HH:MM": los minutos empiezan tras los dos puntos
		try {if (endTime != null && !endTime.isEmpty()) minute = Integer.parseInt(endTime.substring(3));} catch (Exception ex) {}
		TimePickerDialog dateDialog = new TimePickerDialog(getContext(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int h, int m) {
						// Same half-hour rounding and zero padding as the start time, so both ends
						// of an interval share the "HH:MM" format on 30-minute steps.
						if (m >= 15) {
							if (m < 45) m = 30;
							else {h++;m = 0;}
						} else m = 0;
						String hour = String.valueOf(h);
						while (hour.length() < 2)
							hour = "0".concat(hour);
						String minute = String.valueOf(m);
						while (minute.length() < 2)
							minute = "0".concat(minute);
						setIntervalEndTime(interval, hour + ":" + minute);
						// The end time is stored before the period dialog opens, so the validation
						// after the period sees complete values.
						showDialogPickPeriod(interval);
					}
				}, hour, minute, true);
		dateDialog.setTitle(getString(R.string.end_time));
		dateDialog.show();
	}

	/**
	 * The concatenated key must match the DIALOG_CONFIG_INTERVAL_PERIOD_ constants for the picker
	 * to take the interval branches.
	 */
	private void showDialogPickPeriod(int interval) {
		generateNumberPickerDialog("DIALOG_CONFIG_INTERVAL_PERIOD_" + interval);
	}

	/**
	 * Frees a slot by writing empty strings to its three keys rather than removing them;
	 * initIntervalsGUI treats an empty start as a free slot. Any other slot number writes nothing.
	 */
	private void restartPreferencesForInterval(int interval) {
		String startKey = null;
		String endKey = null;
		String periodKey = null;
		switch (interval) {
			case 1:
				startKey = SP_TENSIOBRACELET_INTERVAL1_START;
				endKey = SP_TENSIOBRACELET_INTERVAL1_END;
				periodKey = SP_TENSIOBRACELET_INTERVAL1_PERIOD;
				break;
			case 2:
				startKey = SP_TENSIOBRACELET_INTERVAL2_START;
				endKey = SP_TENSIOBRACELET_INTERVAL2_END;
				periodKey = SP_TENSIOBRACELET_INTERVAL2_PERIOD;
				break;
			case 3:
				startKey = SP_TENSIOBRACELET_INTERVAL3_START;
				endKey = SP_TENSIOBRACELET_INTERVAL3_END;
				periodKey = SP_TENSIOBRACELET_INTERVAL3_PERIOD;
				break;
		}
		if (startKey != null) {
			setSetting(startKey, "");
			setSetting(endKey, "");
			setSetting(periodKey, "");
		}
	}

	/**
	 * Copies one slot's three values onto another and leaves the source slot untouched, so callers
	 * clear it afterwards. Nothing is written when the source start is null, but an empty start is
	 * still copied. The period is read as a string so that it is copied verbatim.
	 */
	private void moveInterval(int from, int to) {
		String fromKeyStart = null;
		String fromKeyEnd = null;
		String fromKeyPeriod = null;
		String toKeyStart = null;
		String toKeyEnd = null;
		String toKeyPeriod = null;
		switch (from) {
			case 1:
				fromKeyStart = SP_TENSIOBRACELET_INTERVAL1_START;
				fromKeyEnd = SP_TENSIOBRACELET_INTERVAL1_END;
				fromKeyPeriod = SP_TENSIOBRACELET_INTERVAL1_PERIOD;
				break;
			case 2:
				fromKeyStart = SP_TENSIOBRACELET_INTERVAL2_START;
				fromKeyEnd = SP_TENSIOBRACELET_INTERVAL2_END;
				fromKeyPeriod = SP_TENSIOBRACELET_INTERVAL2_PERIOD;
				break;
			case 3:
				fromKeyStart = SP_TENSIOBRACELET_INTERVAL3_START;
				fromKeyEnd = SP_TENSIOBRACELET_INTERVAL3_END;
				fromKeyPeriod = SP_TENSIOBRACELET_INTERVAL3_PERIOD;
				break;
		}
		switch (to) {
			case 1:
				toKeyStart = SP_TENSIOBRACELET_INTERVAL1_START;
				toKeyEnd = SP_TENSIOBRACELET_INTERVAL1_END;
				toKeyPeriod = SP_TENSIOBRACELET_INTERVAL1_PERIOD;
				break;
			case 2:
				toKeyStart = SP_TENSIOBRACELET_INTERVAL2_START;
				toKeyEnd = SP_TENSIOBRACELET_INTERVAL2_END;
				toKeyPeriod = SP_TENSIOBRACELET_INTERVAL2_PERIOD;
				break;
			case 3:
				toKeyStart = SP_TENSIOBRACELET_INTERVAL3_START;
				toKeyEnd = SP_TENSIOBRACELET_INTERVAL3_END;
				toKeyPeriod = SP_TENSIOBRACELET_INTERVAL3_PERIOD;
				break;
		}
		if (fromKeyStart != null && toKeyStart != null) {
			String fromStart = userSettingsCopy.getStringSetting(fromKeyStart);
			String fromEnd = userSettingsCopy.getStringSetting(fromKeyEnd);
			String fromPeriod = userSettingsCopy.getStringSetting(fromKeyPeriod);
			if (fromStart != null) {
				setSetting(toKeyStart, fromStart);
				setSetting(toKeyEnd, fromEnd);
				setSetting(toKeyPeriod, fromPeriod);
			}
		}
	}

	/**
	 * Rebuilds up to three intervals from the copy, skipping null results, and checks them for
	 * clashes and the edited slot for correctness. On either failure it shows an error and clears
	 * only the edited slot, leaving row visibility as it was. On success it shows that slot's row
	 * with its text.
	 */
	private void checkAndShowInterval(int interval) {
		TensioBraceletMeasurementInterval mi1 = TensioBraceletMeasurementInterval.createIntervalFromPreferences(1, userSettingsCopy);
		TensioBraceletMeasurementInterval mi2 = TensioBraceletMeasurementInterval.createIntervalFromPreferences(2, userSettingsCopy);
		TensioBraceletMeasurementInterval mi3 = TensioBraceletMeasurementInterval.createIntervalFromPreferences(3, userSettingsCopy);
		boolean overlap;
		List<TensioBraceletMeasurementInterval> intervals = new ArrayList<>();
		if (mi1 != null) intervals.add(mi1);
		if (mi2 != null) intervals.add(mi2);
		if (mi3 != null) intervals.add(mi3);
		// A true result here means no pair clashes; false means at least one pair overlaps.
		overlap = checkIntervalsDoNotOverlap(intervals);
		TensioBraceletMeasurementInterval mi = null;
		switch (interval) {
			case 1:
				mi = mi1;
				break;
			case 2:
				mi = mi2;
				break;
			case 3:
				mi = mi3;
				break;
		}
		boolean correct = false;
		if (mi != null) {
			correct = mi.checkIntervalCorrect();
		}
		// The clash error takes priority, so an interval that both overlaps and is incorrect
		// reports only the clash.
		if (!overlap) {
			showError(getString(R.string.intervals_overlap));
			restartPreferencesForInterval(interval);
		}
		else if (!correct) {
			showError(getString(R.string.interval_incorrect));
			restartPreferencesForInterval(interval);
		} else {
			TextView value = null;
			RelativeLayout layout = null;
			switch (interval) {
				case 1:
					layout = fragmentConfig_tensiobracelet_interval1;
					value = fragmentConfig_tensiobracelet_interval1_value;
					break;
				case 2:
					layout = fragmentConfig_tensiobracelet_interval2;
					value = fragmentConfig_tensiobracelet_interval2_value;
					break;
				case 3:
					layout = fragmentConfig_tensiobracelet_interval3;
					value = fragmentConfig_tensiobracelet_interval3_value;
					// Filling slot 3 means every slot is taken, so the add button is hidden.
					fragmentConfig_addIntervalButton.setVisibility(View.GONE);
					break;
			}
			if (value != null) {
				layout.setVisibility(View.VISIBLE);
				value.setText(
					getString(
						R.string.tensiobracelet_interval_text,
						getIntervalStartTime(interval),
						getIntervalEndTime(interval),
						getTextForPeriod(getIntervalPeriod(interval))));
			}
		}
	}

	/**
	 * Converts each interval to minutes from midnight, adding 30 unless the minute is O_CLOCK.
	 * Example: 08:00–10:00 is 480–600 and 09:30–11:00 is 570–660; 570 < 600 and 660 > 480, so it
	 * returns false. 08:00–10:00 and 10:00–12:00 only touch, because 600 < 600 fails, so they
	 * pass.
	 */
	private boolean checkIntervalsDoNotOverlap(List<TensioBraceletMeasurementInterval> intervals) {
		for (int outerIndex = 0; outerIndex < intervals.size(); outerIndex++) {
			TensioBraceletMeasurementInterval outerInterval = intervals.get(outerIndex);
			int startOuter = outerInterval.getStartHour()*60;
			startOuter += (outerInterval.getStartMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK) ? 0 : 30;
			int finishOuter = outerInterval.getFinishHour()*60;
			finishOuter += (outerInterval.getFinishMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK) ? 0 : 30;
			for (int innerIndex = outerIndex + 1; innerIndex < intervals.size(); innerIndex++) {
				TensioBraceletMeasurementInterval innerInterval = intervals.get(innerIndex);
				int startInner = innerInterval.getStartHour()*60;
				startInner += (innerInterval.getStartMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK) ? 0 : 30;
				int finishInner = innerInterval.getFinishHour()*60;
				finishInner += (innerInterval.getFinishMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK) ? 0 : 30;
				// Each pair is tested once, inner after outer in list order. A clash is flagged
				// when each interval starts strictly before the other one finishes.
				if ((startInner < finishOuter)
					&& (finishInner > startOuter)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Turns a period index into a label: index i stands for (i+1) half hours, so 2 gives the
	 * hour-and-a-half text and 7 gives 4 hours. An index outside 0 to 7 gives an empty string.
	 */
	private String getTextForPeriod(int period) {
		switch (period) {
			case 0:
				return "30 " + getString(R.string.label_minutes);
			case 1:
				return getString(R.string.label_hour);
			case 2:
				return getString(R.string.label_hour_and_half);
			case 3:
				return "2 " + getString(R.string.label_hours);
			case 4:
				return "2 " + getString(R.string.label_hours_and_half);
			case 5:
				return "3 " + getString(R.string.label_hours);
			case 6:
				return "3 " + getString(R.string.label_hours_and_half);
			case 7:
				return "4 " + getString(R.string.label_hours);

		}
		return "";
	}

	/**
	 * Shows or hides the progress UI.
	 */
	public void lockView(final boolean show) {
		// Delegates to the base fragment's progress display; TaskSaveData locks before the
		// background work and unlocks when the result arrives.
		showProgress(show);
	}
	
    /**
     * Tarea asíncrona que guarda la configuración en la BD y la envía al servidor.
     */
    private class TaskSaveData extends FewlapsAsyncTask<Void, Void, DGObjectResponse>{
        /**
         * The view is locked before the background work starts so that no further edits reach the
         * copy while it is being saved.
         */
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
        	// Starts from error -1, so a false database result or any exception falls into the
        	// failure branch of onPostExecute. The order is database first, then the in-memory
        	// user, then the server, and the server is contacted only when the database update
        	// succeeds.
        	DGObjectResponse serverResponse = new DGObjectResponse (-1, null);
            try {
                //salvar en la bd
                if(DagaApplication.getInstance().getDbManager().updateUserSettingsAndContacts(userSettingsCopy, contacts, DEVICE_TENSIOMETER, DagaApplication.getInstance().getActualUser().getToken())){
                	//actualizar en el usuario
                	DagaApplication.getInstance().getActualUser().addOrUpdateSettings(userSettingsCopy);
					// The device's contacts in the user object are replaced as a whole with the
					// edited list, so additions, edits and removals all take effect together.
					DagaApplication.getInstance().getActualUser().replaceContactsForDevice(contacts, DEVICE_TENSIOMETER);
                	
                	//Enviar al servidor
                	serverResponse = RESTManager.sendUserSettings(DagaApplication.getInstance().getActualUser());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(final DGObjectResponse response) {

            // A non-negative error code counts as success. The alert switch then decides whether
            // an alarm is added or deleted, and turning alerts off also cancels the notification
            // whose id is the user id.
            if(response.getError() >= 0){
                try{
                    DBManager dbManager = DagaApplication.getInstance().getDbManager();
                    if(sw_alert.isChecked())
                        dbManager.addAlarm(DagaApplication.getInstance().getActualUser().getToken());
                    else{
                        dbManager.deleteAlarm(DagaApplication.getInstance().getActualUser().getToken());
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(
                        		DagaApplication.getInstance().getActualUser().getId());
                    }

                    Toast.makeText(getActivity().getApplicationContext(), R.string.configuration_saved, Toast.LENGTH_SHORT).show();

                    // Enviar configuracion actualizada a la pulsera
                    String address = BluetoothLeService.getInstance().getDeviceAddressIfConnected(DEVICE_TENSIOMETER);
                    // Sync is requested only when a tensiometer address is connected and the
                    // device behind it is a bracelet tensiometer. The broadcast carries the
                    // address and the "tensiobraceletUpdateConfig" action.
                    if (address != null && !address.isEmpty()) {
                    	// Solo si el dispositivo conectado es un tensiometro de pulsera
                    	DGBleDevice device = BluetoothLeService.getInstance().getConnectedDeviceByAddr(address);
                		if (device != null && device instanceof DGBleDeviceTensiometerBracelet) {
                			// Enviar intent para que realice la sincronizacion
                			Intent intent = new Intent("es.zenravia.daga.ble.start");
                			intent.putExtra("deviceAddress", address);
                			intent.putExtra("action", "tensiobraceletUpdateConfig");
                			DagaApplication.getInstance().sendBroadcast(intent);
                		}
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }else{
                // On failure a message is shown only when the response object is a String and the
                // fragment is still attached to an activity.
                if(getActivity() != null && (response.getObject() != null) && (response.getObject() instanceof String)){
                    Toast.makeText(getActivity(), (String) response.getObject(), Toast.LENGTH_SHORT).show();
                }
            }
            // The view is unlocked on both the success and the failure path.
            lockView(false);
        }
    }

}
