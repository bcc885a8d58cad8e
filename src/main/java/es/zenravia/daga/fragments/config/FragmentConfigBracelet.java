/*
 * Builds the bracelet settings screen. It loads the settings subset and the contacts for device id
 * 2, then binds each row to a toggle, a picker, a time dialog or a contact dialog. Every change
 * goes through setSetting into the one settings object userSettingsCopy, or into the contacts
 * list. Nothing reaches the database, the server or the bracelet until the toolbar save item runs
 * TaskSaveData. onCreateView must run initComponents before initListeners and initGUI, because
 * both use the view fields it fills. Goal pickers can lead into onEditGoals, and alarms are set
 * through a time dialog followed by a days dialog.
 */
package es.zenravia.daga.fragments.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment for the bracelet settings, and the listener for edit and remove taps on rows of the
 * contacts list (through ConfigContactsAdapter.EditContactsListener). All state lives in the
 * fields below. The settings object and the contacts list are the only things TaskSaveData
 * persists.
 */
public class FragmentConfigBracelet extends BaseFragment implements ConfigContactsAdapter.EditContactsListener {

    /**
     * Tokens for the picker dialogs, passed to generateNumberPickerDialog and passed on to
     * onEditGoals. onEditGoals compares them with ==, so callers hand over these constant objects
     * themselves rather than equal strings built elsewhere.
     */
    private static final String DIALOG_CONFIG_TARGET_STEPS = "DIALOG_CONFIG_TARGET_STEPS";
    private static final String DIALOG_CONFIG_TARGET_CALORIES = "DIALOG_CONFIG_TARGET_CALORIES";
    private static final String DIALOG_CONFIG_TARGET_DISTANCE = "DIALOG_CONFIG_TARGET_DISTANCE";
    private static final String DIALOG_CONFIG_TARGET_SLEEP = "DIALOG_CONFIG_TARGET_SLEEP";
    private static final String DIALOG_CONFIG_SEDENTARY_TIME = "DIALOG_CONFIG_SEDENTARY_TIME";
    //DIALOG CONFIG TARGET VALUES
    private static final int MAX_VALUE_STEPS = 50000;
    /**
     * The steps wheel runs from MIN_VALUE_STEPS to MAX_VALUE_STEPS in steps of INTERVAL_STEPS.
     * closestSteps clamps to the same bounds and rounds to the same interval, so any value it
     * returns is an entry of stepsPickerValues.
     */
    private static final int MIN_VALUE_STEPS = 1000;
    private static final int INTERVAL_STEPS = 500;
    /**
     * Calorie bounds and step size, shared by initializePickerValues and closestCalories so a
     * snapped value always matches a wheel entry. For example, 100, 110, … 2000.
     */
    private static final int MAX_VALUE_CAL = 2000;
    private static final int MIN_VALUE_CAL = 100;
    private static final int INTERVAL_CAL = 10;
    /**
     * Distance bounds in thousandths of the value shown. Each loop value is divided by 1000 before
     * it is formatted for the wheel, and the upper bound is exclusive there, so the last entry
     * comes from 19900.
     */
    private static final int MAX_VALUE_KM = 20000;
    private static final int MIN_VALUE_KM = 100;
    private static final int INTERVAL_KM = 100;


    /**
     * Row that toggles sw_alert. The other row layouts below work the same way: the whole row
     * takes the tap and flips its switch, so the switch itself only shows state.
     */
    private LinearLayout lLayoutConfigAlertSwitch;
    private SwitchCompat sw_alert, disconnectVibrationSwitch, callVibrationSwitch, braceletConfig_sedentaryRemindersSwitch;
    private LinearLayout callVibrationLayout, disconnectVibrationLayout, targetStepsLayout, targetCaloriesLayout, targetDistanceLayout, targetSleepLayout, braceletConfig_sedentaryRemindersLayout, braceletConfig_sedentaryTimeLayout, braceletConfig_sedentaryStartLayout, braceletConfig_sedentaryEndLayout;
    private TextView btnConfigAddContact, targetStepsTextView, targetCaloriesTextView, targetDistanceTextView, targetSleepTextView, braceletConfig_sedentaryTimeTextView, braceletConfig_sedentaryStartTextView, braceletConfig_sedentaryEndTextView;
    private TextView braceletConfig_rightArmButton, braceletConfig_leftArmButton,purifitTitle;
    private ListView lvConfigEmails;
    private ConfigContactsAdapter mAdapter;
    /**
     * Settings for device id 2, taken from the app's user data in onCreateView. Every setSetting
     * call writes here, and TaskSaveData hands this object to the database and then to the user
     * data on save.
     */
    private DGSettingList userSettingsCopy;
    /**
     * Contacts for device id 2, shown by mAdapter. createDialog and onRemove change it on the UI
     * thread, and TaskSaveData stores it alongside the settings.
     */
    private ArrayList<DGContact> contacts;
    /**
     * Entries for the sedentary interval picker: 30, 60, 90 and 120 followed by the localized
     * minutes suffix. The same text is shown in braceletConfig_sedentaryTimeTextView, which lets
     * the picker find the current entry with indexOf.
     */
    private ArrayList<String> sedentaryTimePickerValues;
    private TextView braceletConfig_syncRemindersSleepTimeTextView, braceletConfig_syncRemindersActivityTimeTextView;
    private LinearLayout braceletConfig_showHourWhenRaisingArmLayout, braceletConfig_smartReminderLayout, braceletConfig_usualArmLayout, braceletConfig_findPhoneLayout, braceletConfig_antiTheftLayout, braceletConfig_monitorHeartRateLayout, braceletConfig_findBraceletLayout;
    private LinearLayout braceletConfig_syncRemindersSleepTimeLayout, braceletConfig_syncRemindersActivityTimeLayout, braceletConfig_syncRemindersEnabledContainer;
    private SwitchCompat braceletConfig_findPhoneSwitch, braceletConfig_antiTheftSwitch, braceletConfig_monitorHeartRateSwitch, braceletConfig_showHourWhenRaisingArmSwitch, braceletConfig_syncRemindersEnabledSwitch;
    private ImageView braceletConfig_smartReminderSwitch, braceletConfig_findBraceletImage;

    // Dialog picker values
    private ArrayList<String> stepsPickerValues, distancePickerValues, calPickerValues;
    /**
     * Current wheel position in the open number picker, written by its change listener and read by
     * the accept button. For sleep it holds the percentage itself, since that wheel has no
     * displayed values.
     */
    private int indexSelected;
    /**
     * Last toast from the alerts toggle, kept so the next tap can cancel it before showing a new
     * one and the messages don't queue up.
     */
    private Toast toast;
    /**
     * System short animation duration, read once in onCreateView while the fragment is added.
     */
    private int shortAnimTime;

    /**
     * The two alarm slots. Slot 1 is filled first by the add button, and deleting slot 1 moves
     * slot 2 into it.
     */
    RelativeLayout braceletConfig_alarm1, braceletConfig_alarm2;
    ImageView braceletConfig_alarm1_delete, braceletConfig_alarm2_delete;
    TextView braceletConfig_alarm1_title, braceletConfig_alarm1_value, braceletConfig_alarm2_title, braceletConfig_alarm2_value;
    TextView braceletConfig_alarm_add_button;
    LinearLayout braceletConfig_alarms;
    /**
     * Time chosen in the alarm time dialog, as "HH:mm". It is held here until the days dialog is
     * accepted, then written by finishAndShowAlarm and reset to empty, or reset on cancel.
     */
    String tempAlarmTime ="";

    /**
     * Progress indicator from the layout, toggled through lockView while TaskSaveData runs.
     */
    private View mProgressView;

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     *
     * @return a new instance of this fragment
     */
    public static FragmentConfigBracelet newInstance() {
        FragmentConfigBracelet fragment = new FragmentConfigBracelet();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view in a fixed order. Data is loaded first because initGUI and the adapter
        // read userSettingsCopy and contacts. initComponents fills the view fields that
        // initListeners and initGUI need. Picker lists are built last, since they are only read
        // when a dialog opens.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_config_bracelet, container, false);
        setHasOptionsMenu(true);

        super.setUpToolbar(getString(R.string.title_bracelet_config));

        // Device id 2 is used for every settings and contacts call in this class, so the subset
        // loaded here is the one that save writes back.
        userSettingsCopy = DagaApplication.getInstance().getUserData().getSettingList().getSubsetForDevice(2);
        contacts = DagaApplication.getInstance().getUserData().getContactsForDevice(2);

        initComponents(rootView);
        initListeners();
        initGUI();
        initializePickerValues();

        if (isAdded()) {
            // Retrieve and cache the system's default "short" animation time.
            shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        return rootView;
    }

    /**
     * Find and initialize (view and logically) the components (mostly layouts).
     *
     * @param rootView the layout that owns the components
     */
    private void initComponents(View rootView) {
        // Looks up every view once and keeps it in a field. No listener or value is set here, so
        // this must run before initListeners and initGUI.
        lLayoutConfigAlertSwitch = (LinearLayout) rootView.findViewById(R.id.braceletConfig_lLayoutConfigAlertSwitch);
        callVibrationLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_CallVibrationLayout);
        disconnectVibrationLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_DisconnectVibrationLayout);
        targetStepsLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_TargetStepsLayout);
        targetCaloriesLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_TargetCaloriesLayout);
        targetDistanceLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_TargetDistanceLayout);
        targetSleepLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_TargetSleepLayout);
        braceletConfig_findPhoneLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_findPhoneLayout);
        braceletConfig_antiTheftLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_antiTheftLayout);
        braceletConfig_monitorHeartRateLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_monitorHeartRateLayout);
        braceletConfig_smartReminderLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_smartReminderLayout);
        braceletConfig_usualArmLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_usualArmLayout);
        braceletConfig_showHourWhenRaisingArmLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_showHourWhenRaisingArmLayout);
        braceletConfig_findBraceletLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_findBraceletLayout);
        braceletConfig_sedentaryRemindersLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_sedentaryRemindersLayout);
        braceletConfig_sedentaryTimeLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_sedentaryTimeLayout);
        braceletConfig_sedentaryStartLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_sedentaryStartLayout);
        braceletConfig_sedentaryEndLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_sedentaryEndLayout);
        braceletConfig_syncRemindersEnabledContainer = (LinearLayout) rootView.findViewById(R.id.braceletConfig_syncRemindersEnabledContainer);
        braceletConfig_syncRemindersSleepTimeLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_syncRemindersSleepTimeLayout);
        braceletConfig_syncRemindersActivityTimeLayout = (LinearLayout) rootView.findViewById(R.id.braceletConfig_syncRemindersActivityTimeLayout);

        sw_alert = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_sw_alert);
        disconnectVibrationSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_DisconnectVibrationSwitch);
        callVibrationSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_CallVibrationSwitch);
        braceletConfig_findPhoneSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_findPhoneSwitch);
        braceletConfig_antiTheftSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_antiTheftSwitch);
        braceletConfig_monitorHeartRateSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_monitorHeartRateSwitch);
        braceletConfig_showHourWhenRaisingArmSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_showHourWhenRaisingArmSwitch);
        braceletConfig_sedentaryRemindersSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_sedentaryRemindersSwitch);
        braceletConfig_syncRemindersEnabledSwitch = (SwitchCompat) rootView.findViewById(R.id.braceletConfig_syncRemindersEnabledSwitch);

        lvConfigEmails = (ListView) rootView.findViewById(R.id.braceletConfig_lvConfigEmails);
        btnConfigAddContact = (TextView) rootView.findViewById(R.id.braceletConfig_btnConfigAddContact);
        braceletConfig_rightArmButton = (TextView) rootView.findViewById(R.id.braceletConfig_rightArmButton);
        braceletConfig_leftArmButton = (TextView) rootView.findViewById(R.id.braceletConfig_leftArmButton);

        targetStepsTextView = (TextView) rootView.findViewById(R.id.braceletConfig_TargetStepsTextView);
        targetCaloriesTextView = (TextView) rootView.findViewById(R.id.braceletConfig_TargetCaloriesTextView);
        targetDistanceTextView = (TextView) rootView.findViewById(R.id.braceletConfig_TargetDistanceTextView);
        targetSleepTextView = (TextView) rootView.findViewById(R.id.braceletConfig_TargetSleepTextView);
        braceletConfig_sedentaryTimeTextView = (TextView) rootView.findViewById(R.id.braceletConfig_sedentaryTimeTextView);
        braceletConfig_sedentaryStartTextView = (TextView) rootView.findViewById(R.id.braceletConfig_sedentaryStartTextView);
        braceletConfig_sedentaryEndTextView = (TextView) rootView.findViewById(R.id.braceletConfig_sedentaryEndTextView);
        purifitTitle = (TextView) rootView.findViewById(R.id.braceletConfig_purifitTitle);
        braceletConfig_syncRemindersSleepTimeTextView = (TextView) rootView.findViewById(R.id.braceletConfig_syncRemindersSleepTimeTextView);
        braceletConfig_syncRemindersActivityTimeTextView = (TextView) rootView.findViewById(R.id.braceletConfig_syncRemindersActivityTimeTextView);

        braceletConfig_smartReminderSwitch = (ImageView) rootView.findViewById(R.id.braceletConfig_smartReminderSwitch);
        braceletConfig_findBraceletImage = (ImageView) rootView.findViewById(R.id.braceletConfig_findBraceletImage);

        // Spinner shown and hidden by lockView during save.
        mProgressView = rootView.findViewById(R.id.progressBar);

        braceletConfig_alarms = (LinearLayout) rootView.findViewById(R.id.braceletConfig_alarms);
        braceletConfig_alarm1 = (RelativeLayout) rootView.findViewById(R.id.braceletConfig_alarm1);
        braceletConfig_alarm2 = (RelativeLayout) rootView.findViewById(R.id.braceletConfig_alarm2);
        braceletConfig_alarm1_delete = (ImageView) rootView.findViewById(R.id.braceletConfig_alarm1_delete);
        braceletConfig_alarm2_delete = (ImageView) rootView.findViewById(R.id.braceletConfig_alarm2_delete);
        braceletConfig_alarm1_title = (TextView) rootView.findViewById(R.id.braceletConfig_alarm1_title);
        braceletConfig_alarm1_value = (TextView) rootView.findViewById(R.id.braceletConfig_alarm1_value);
        braceletConfig_alarm2_title = (TextView) rootView.findViewById(R.id.braceletConfig_alarm2_title);
        braceletConfig_alarm2_value = (TextView) rootView.findViewById(R.id.braceletConfig_alarm2_value);
        braceletConfig_alarm_add_button = (TextView) rootView.findViewById(R.id.braceletConfig_alarm_add_button);
    }

    /**
     * Initialize the listeners for the components.
     */
    private void initListeners() {
        // Flips the alert switch by hand, stores the new value as a "true"/"false" string, and
        // shows a toast naming the new state.
        lLayoutConfigAlertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sw_alert.isChecked()) {
                    sw_alert.setChecked(false);
                } else {
                    sw_alert.setChecked(true);
                }
                setSetting("alertsEnabled_bracelet", String.valueOf(sw_alert.isChecked()));
                // Cancels the previous toast, so that fast repeated taps show only the latest
                // state.
                if(toast!=null){
                    toast.cancel();
                }
                toast = Toast.makeText(getActivity().getApplicationContext(), sw_alert.isChecked() ? activity.getString(R.string.config_activate_alerts) : activity.getString(R.string.config_deactivate_alerts), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        btnConfigAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing -1 as the position is fine here, because createDialog reads the position
                // only in edit mode.
                createDialog("dialog_add_contact", -1);
            }
        });

        // Toggle rows like this one flip the switch first and then store String.valueOf of its new
        // state. The stored value always matches what the switch shows.
        callVibrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callVibrationSwitch.isChecked()) {
                    callVibrationSwitch.setChecked(false);
                } else {
                    callVibrationSwitch.setChecked(true);
                }
                setSetting("vibrateCall", String.valueOf(callVibrationSwitch.isChecked()));
            }
        });

        disconnectVibrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (disconnectVibrationSwitch.isChecked()) {
                    disconnectVibrationSwitch.setChecked(false);
                } else {
                    disconnectVibrationSwitch.setChecked(true);
                }
                setSetting("vibrateDist", String.valueOf(disconnectVibrationSwitch.isChecked()));
            }
        });

        // Each goal row opens the shared number picker with its own token. The picker fills itself
        // from the row's current text.
        targetStepsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_TARGET_STEPS);
            }
        });

        targetCaloriesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_TARGET_CALORIES);
            }
        });
        targetDistanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_TARGET_DISTANCE);
            }
        });
        targetSleepLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_TARGET_SLEEP);
            }
        });

        braceletConfig_findPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (braceletConfig_findPhoneSwitch.isChecked()) {
                    braceletConfig_findPhoneSwitch.setChecked(false);
                } else {
                    braceletConfig_findPhoneSwitch.setChecked(true);
                }
                setSetting("purifit_findPhone", String.valueOf(braceletConfig_findPhoneSwitch.isChecked()));
            }
        });

        braceletConfig_antiTheftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (braceletConfig_antiTheftSwitch.isChecked()) {
                    braceletConfig_antiTheftSwitch.setChecked(false);
                } else {
                    braceletConfig_antiTheftSwitch.setChecked(true);
                }
                setSetting("purifit_antiTheft", String.valueOf(braceletConfig_antiTheftSwitch.isChecked()));
            }
        });

        braceletConfig_monitorHeartRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (braceletConfig_monitorHeartRateSwitch.isChecked()) {
                    braceletConfig_monitorHeartRateSwitch.setChecked(false);
                } else {
                    braceletConfig_monitorHeartRateSwitch.setChecked(true);
                }
                setSetting("purifit_monitorHeartRate", String.valueOf(braceletConfig_monitorHeartRateSwitch.isChecked()));
            }
        });

        braceletConfig_showHourWhenRaisingArmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (braceletConfig_showHourWhenRaisingArmSwitch.isChecked()) {
                    braceletConfig_showHourWhenRaisingArmSwitch.setChecked(false);
                } else {
                    braceletConfig_showHourWhenRaisingArmSwitch.setChecked(true);
                }
                setSetting("purifit_showHourWhenRisingArm", String.valueOf(braceletConfig_showHourWhenRaisingArmSwitch.isChecked()));
            }
        });

        // Besides storing the flag, shows or hides the two reminder time rows. initGUI applies the
        // same rule, so the rows only appear while reminders are on.
        braceletConfig_syncRemindersEnabledContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (braceletConfig_syncRemindersEnabledSwitch.isChecked()) {
                    braceletConfig_syncRemindersEnabledSwitch.setChecked(false);
                } else {
                    braceletConfig_syncRemindersEnabledSwitch.setChecked(true);
                }
                if (braceletConfig_syncRemindersEnabledSwitch.isChecked()) {
                    braceletConfig_syncRemindersSleepTimeLayout.setVisibility(View.VISIBLE);
                    braceletConfig_syncRemindersActivityTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    braceletConfig_syncRemindersSleepTimeLayout.setVisibility(View.GONE);
                    braceletConfig_syncRemindersActivityTimeLayout.setVisibility(View.GONE);
                }
                setSetting("bracelet_syncRemindersEnabled", String.valueOf(braceletConfig_syncRemindersEnabledSwitch.isChecked()));
            }
        });

        // Acts only if a bracelet with device id 2 is connected with a non-empty address and the
        // connected device object is a DGBleDeviceBraceletAT500. It then broadcasts the start
        // intent with that address and the find action, and otherwise does nothing.
        braceletConfig_findBraceletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String braceletAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
                if (braceletAddress!=null && !braceletAddress.isEmpty()) {
                    DGBleDevice bracelet = BluetoothLeService.getInstance().getConnectedDeviceByAddr(braceletAddress);
                    if(bracelet != null && bracelet instanceof DGBleDeviceBraceletAT500) {
                        Intent i = new Intent("es.zenravia.daga.ble.start");
                        i.putExtra("deviceAddress", braceletAddress);
                        i.putExtra("action", "findPurifitBracelet");
                        DagaApplication.getInstance().sendBroadcast(i);
                    }
                }
            }
        });

        // The arm buttons call setHandSelected, which both restyles the pair and stores the
        // choice.
        braceletConfig_rightArmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHandSelected(true);
            }
        });

        braceletConfig_leftArmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHandSelected(false);
            }
        });

        // Tapping the row re-applies the stored arm rather than switching it, so it only restyles
        // and re-saves the current choice. It falls back to right when no value is stored.
        braceletConfig_usualArmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean usualArmIsRight = userSettingsCopy.getBooleanSetting("purifit_braceletRightArm");
                if (usualArmIsRight != null) {
                    setHandSelected(usualArmIsRight);
                } else {
                    setHandSelected(true);
                }
            }
        });

        // Opens the per-app alert dialog only when the notification listener is enabled, starting
        // the app's notification service first if it hasn't started. Otherwise it offers to open
        // the system notification-listener settings screen. Cancel there just closes the prompt.
        braceletConfig_smartReminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DagaApplication.getInstance().isNotificationListenerEnabled()) {
                    if(!DagaApplication.getInstance().ismNotificationListenerStarted()){
                        DagaApplication.getInstance().activateNotificationService();
                    }
                    createNotificationSettingsDialog();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle("");
                    alertDialogBuilder
                            .setMessage(getString(R.string.set_up_notifications_config))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FragmentConfigBracelet.this.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                }
                            })
                            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
            }
        });

        // setSedentarySwitchChecked flips the switch and shows or hides its three detail rows, so
        // the stored value is read back from the switch afterwards.
        braceletConfig_sedentaryRemindersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSedentarySwitchChecked(!braceletConfig_sedentaryRemindersSwitch.isChecked());
                setSetting("purifit_sedentaryEnabled", String.valueOf(braceletConfig_sedentaryRemindersSwitch.isChecked()));
            }
        });

        braceletConfig_sedentaryTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_SEDENTARY_TIME);
            }
        });

        // Opens a 24-hour time picker seeded from the row's "HH:mm" text. For example, "10:30"
        // gives hour 10 from substring(0, 2) and minutes 30 from substring(3). If either parse
        // fails, the defaults 10 and 0 stay.
        braceletConfig_sedentaryStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 10;
                int minutes = 0;
                String currentText = braceletConfig_sedentaryStartTextView.getText().toString();
                try {
                    hour = Integer.parseInt(currentText.substring(0, 2));
                } catch (Exception ignored) {
                }
                try {
                    minutes = Integer.parseInt(currentText.substring(3));
                } catch (Exception ignored) {
                }
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String hour = String.valueOf(selectedHour);
                        while (hour.length() < 2) {
                            hour = "0" + hour;
                        }
                        String minutes = String.valueOf(selectedMinute);
                        while (minutes.length() < 2) {
                            minutes = "0" + minutes;
                        }
                        String formattedTime = hour + ":" + minutes;
                        braceletConfig_sedentaryStartTextView.setText(formattedTime);
                        setSetting("purifit_sedentaryStartTime", formattedTime);
                    }
                }, hour, minutes, true);
                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();
            }
        });

        braceletConfig_sedentaryEndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start-time row but with a default of 22:00, and the result is stored
                // under the end-time key.
                int hour = 22;
                int minutes = 0;
                String currentText = braceletConfig_sedentaryEndTextView.getText().toString();
                try {
                    hour = Integer.parseInt(currentText.substring(0, 2));
                } catch (Exception ignored) {
                }
                try {
                    minutes = Integer.parseInt(currentText.substring(3));
                } catch (Exception ignored) {
                }
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String hour = String.valueOf(selectedHour);
                        while (hour.length() < 2) {
                            hour = "0" + hour;
                        }
                        String minutes = String.valueOf(selectedMinute);
                        while (minutes.length() < 2) {
                            minutes = "0" + minutes;
                        }
                        String formattedTime = hour + ":" + minutes;
                        braceletConfig_sedentaryEndTextView.setText(formattedTime);
                        setSetting("purifit_sedentaryEndTime", formattedTime);
                    }
                }, hour, minutes, true);
                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();
            }
        });

        // Seeds the picker from the row text, or 09:00 if it can't be parsed. Unlike the sedentary
        // times, the result is stored as minutes since midnight.
        braceletConfig_syncRemindersSleepTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 9;
                int minutes = 0;
                String currentText = braceletConfig_syncRemindersSleepTimeTextView.getText().toString();
                try {
                    hour = Integer.parseInt(currentText.substring(0, 2));
                } catch (Exception ignored) {
                }
                try {
                    minutes = Integer.parseInt(currentText.substring(3));
                } catch (Exception ignored) {
                }
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String hour = String.valueOf(selectedHour);
                        while (hour.length() < 2) {
                            hour = "0" + hour;
                        }
                        String minutes = String.valueOf(selectedMinute);
                        while (minutes.length() < 2) {
                            minutes = "0" + minutes;
                        }
                        String formattedTime = hour + ":" + minutes;
                        braceletConfig_syncRemindersSleepTimeTextView.setText(formattedTime);
                        // Stores hours × 60 + minutes. For example, 07:30 becomes "450", and
                        // initGUI turns 450 back into 7 h 30 min with / 60 and % 60.
                        setSetting("bracelet_syncRemindersSleepTime", String.valueOf(selectedHour * 60 + selectedMinute));
                    }
                }, hour, minutes, true);
                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();
            }
        });

        braceletConfig_syncRemindersActivityTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the sleep reminder row, for the activity reminder time. It also
                // stores minutes since midnight, so 22:00 becomes "1320".
                int hour = 9;
                int minutes = 0;
                String currentText = braceletConfig_syncRemindersActivityTimeTextView.getText().toString();
                try {
                    hour = Integer.parseInt(currentText.substring(0, 2));
                } catch (Exception ignored) {
                }
                try {
                    minutes = Integer.parseInt(currentText.substring(3));
                } catch (Exception ignored) {
                }
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String hour = String.valueOf(selectedHour);
                        while (hour.length() < 2) {
                            hour = "0" + hour;
                        }
                        String minutes = String.valueOf(selectedMinute);
                        while (minutes.length() < 2) {
                            minutes = "0" + minutes;
                        }
                        String formattedTime = hour + ":" + minutes;
                        braceletConfig_syncRemindersActivityTimeTextView.setText(formattedTime);
                        setSetting("bracelet_syncRemindersActivityTime", String.valueOf(selectedHour * 60 + selectedMinute));
                    }
                }, hour, minutes, true);
                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();
            }
        });

        // Fills the first hidden slot: slot 1 if it is gone, otherwise slot 2. initAlarmsGUI hides
        // this button once both are in use, so when it is visible at least one slot is free.
        braceletConfig_alarm_add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(braceletConfig_alarm1.getVisibility() == View.GONE){
                    showDialogPickAlarmTime(1);
                }else if(braceletConfig_alarm2.getVisibility() == View.GONE){
                    showDialogPickAlarmTime(2);
                }
            }
        });

        // Tapping a shown alarm reopens the time and days dialogs for that slot and overwrites its
        // values when they are accepted.
        braceletConfig_alarm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogPickAlarmTime(1);
            }
        });

        braceletConfig_alarm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogPickAlarmTime(2);
            }
        });

        // Deleting slot 1 while slot 2 is set moves slot 2 into slot 1 (see deleteAlarm).
        braceletConfig_alarm1_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAlarm(1);
            }
        });

        braceletConfig_alarm2_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAlarm(2);
            }
        });
    }

    /**
     * Init the component's layout.
     */
    private void initGUI() {
        // Users for whom Utils.isDkvUser() returns true get their own button, arrow, arm-button
        // and title styling. This is applied before setHandSelected runs further down, which then
        // replaces the arm-button backgrounds anyway.
        if (Utils.isDkvUser()) {
            btnConfigAddContact.setBackgroundResource(R.drawable.save_button_selector_dkv);
            Drawable dkvArrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_chevron_right_green);
            braceletConfig_smartReminderSwitch.setImageDrawable(dkvArrow);
            braceletConfig_findBraceletImage.setImageDrawable(dkvArrow);
            Drawable dkvButtonBg = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg_dkv);
            braceletConfig_leftArmButton.setBackground(dkvButtonBg);
            braceletConfig_rightArmButton.setBackground(dkvButtonBg);
            if (purifitTitle != null) {
                purifitTitle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dkv_menu_selector_first));
            }
        }

        // Reads each stored value and shows it. Where a value is missing, several branches below
        // also write a default back through setSetting, so the next save persists it even if the
        // user changes nothing.
        boolean alertSwitch = userSettingsCopy.getBooleanSetting("alertsEnabled_bracelet");
        sw_alert.setChecked(alertSwitch);
        boolean callVibration = userSettingsCopy.getBooleanSetting("vibrateCall");
        callVibrationSwitch.setChecked(callVibration);
        boolean disconnectVibration = userSettingsCopy.getBooleanSetting("vibrateDist");
        disconnectVibrationSwitch.setChecked(disconnectVibration);
        // Target Steps
        String targetSteps = userSettingsCopy.getStringSetting("steps");
        targetStepsTextView.setText(targetSteps);
        // Target Calories
        String targetCalories = userSettingsCopy.getStringSetting("calories");
        targetCaloriesTextView.setText(targetCalories);
        // Target Distance
        String targetDistance = userSettingsCopy.getStringSetting("Distance");
        targetDistanceTextView.setText(targetDistance);
        // Target Sleep
        String targetSleep = userSettingsCopy.getStringSetting("Sleep");
        // The sleep goal is shown with a "%" suffix. The picker and the sleep wheel strip
        // non-digits to read it back, so "80%" becomes 80.
        targetSleepTextView.setText(targetSleep + "%");

        // Reminders are on by default. A missing flag is shown as on and stored as "true".
        Boolean syncRemindersEnabled = userSettingsCopy.getBooleanSetting("bracelet_syncRemindersEnabled");
        if (syncRemindersEnabled != null) {
            braceletConfig_syncRemindersEnabledSwitch.setChecked(syncRemindersEnabled);
        } else {
            braceletConfig_syncRemindersEnabledSwitch.setChecked(true);
            setSetting("bracelet_syncRemindersEnabled", String.valueOf(true));
        }

        if (braceletConfig_syncRemindersEnabledSwitch.isChecked()) {
            braceletConfig_syncRemindersSleepTimeLayout.setVisibility(View.VISIBLE);
            braceletConfig_syncRemindersActivityTimeLayout.setVisibility(View.VISIBLE);
        } else {
            braceletConfig_syncRemindersSleepTimeLayout.setVisibility(View.GONE);
            braceletConfig_syncRemindersActivityTimeLayout.setVisibility(View.GONE);
        }

        // Turns stored minutes into "HH:mm". For example, 545 gives hour 9 and minutes 5, shown as
        // "09:05". A missing value shows "09:00" and stores 540.
        Integer syncReminderSleepTime = userSettingsCopy.getIntSetting("bracelet_syncRemindersSleepTime");
        if (syncReminderSleepTime != null) {
            int hour = syncReminderSleepTime / 60;
            int minutes = syncReminderSleepTime % 60;
            String formattedTime = (hour < 10 ? "0" : "") + hour + ":" + (minutes < 10 ? "0" : "") + minutes;
            braceletConfig_syncRemindersSleepTimeTextView.setText(formattedTime);
        } else {
            braceletConfig_syncRemindersSleepTimeTextView.setText("09:00");
            setSetting("bracelet_syncRemindersSleepTime", String.valueOf(9 * 60));
        }

        Integer syncReminderActivityTime = userSettingsCopy.getIntSetting("bracelet_syncRemindersActivityTime");
        if (syncReminderActivityTime != null) {
            int hour = syncReminderActivityTime / 60;
            int minutes = syncReminderActivityTime % 60;
            String formattedTime = (hour < 10 ? "0" : "") + hour + ":" + (minutes < 10 ? "0" : "") + minutes;
            braceletConfig_syncRemindersActivityTimeTextView.setText(formattedTime);
        } else {
            // A missing activity reminder time defaults to 22:00, stored as 22 × 60 = 1320
            // minutes.
            braceletConfig_syncRemindersActivityTimeTextView.setText("22:00");
            setSetting("bracelet_syncRemindersActivityTime", String.valueOf(22 * 60));
        }

        Boolean findPhoneOn = userSettingsCopy.getBooleanSetting("purifit_findPhone");
        if (findPhoneOn != null) {
            braceletConfig_findPhoneSwitch.setChecked(findPhoneOn);
        }

        Boolean antiTheftOn = userSettingsCopy.getBooleanSetting("purifit_antiTheft");
        if (antiTheftOn != null) {
            braceletConfig_antiTheftSwitch.setChecked(antiTheftOn);
        }

        // With no stored value the heart-rate switch is shown on, but unlike the defaults around
        // it nothing is written. The setting stays missing until the row is tapped.
        Boolean monitorHR = userSettingsCopy.getBooleanSetting("purifit_monitorHeartRate");
        if (monitorHR != null) {
            braceletConfig_monitorHeartRateSwitch.setChecked(monitorHR);
        } else {
            braceletConfig_monitorHeartRateSwitch.setChecked(true);
        }

        // setHandSelected always writes the arm setting, so opening the screen stores "true" when
        // none exists.
        Boolean usualArmIsRight = userSettingsCopy.getBooleanSetting("purifit_braceletRightArm");
        if (usualArmIsRight != null) {
            setHandSelected(usualArmIsRight);
        } else {
            setHandSelected(true);
        }

        // The sedentary reminder defaults to off, and the period, start and end get 60 minutes,
        // 10:00 and 22:00. Each is written when missing.
        Boolean isSedentaryAlertOn = userSettingsCopy.getBooleanSetting("purifit_sedentaryEnabled");
        if (isSedentaryAlertOn != null) {
            setSedentarySwitchChecked(isSedentaryAlertOn);
        } else {
            setSedentarySwitchChecked(false);
            setSetting("purifit_sedentaryEnabled", String.valueOf(false));
        }

        Integer sedentaryTime = userSettingsCopy.getIntSetting("purifit_sedentaryPeriod");
        if (sedentaryTime != null) {
            // The period is shown with the same suffix used in sedentaryTimePickerValues, so that
            // picker can locate it with indexOf. For example, 90 shows as entry index 2.
            braceletConfig_sedentaryTimeTextView.setText(sedentaryTime + " " + getString(R.string.minutes_abbreviation));
        } else {
            braceletConfig_sedentaryTimeTextView.setText("60" + " " + getString(R.string.minutes_abbreviation));
            setSetting("purifit_sedentaryPeriod", "60");
        }

        String startTime = userSettingsCopy.getStringSetting("purifit_sedentaryStartTime");
        if (startTime != null) {
            braceletConfig_sedentaryStartTextView.setText(startTime);
        } else {
            braceletConfig_sedentaryStartTextView.setText("10:00");
            setSetting("purifit_sedentaryStartTime", "10:00");
        }

        String endTime = userSettingsCopy.getStringSetting("purifit_sedentaryEndTime");
        if (endTime != null) {
            braceletConfig_sedentaryEndTextView.setText(endTime);
        } else {
            braceletConfig_sedentaryEndTextView.setText("22:00");
            setSetting("purifit_sedentaryEndTime", "22:00");
        }

        // Alarm rows are set up after the other settings. The adapter is then bound to the
        // contacts list loaded in onCreateView and registers this fragment for edit and remove
        // callbacks.
        initAlarmsGUI();

        mAdapter = new ConfigContactsAdapter(getActivity(), contacts);
        mAdapter.addEditContactsListener(this);
        lvConfigEmails.setAdapter(mAdapter);

        // The goal values get the alternate text color for these users. The texts themselves were
        // set above.
        if (Utils.isDkvUser()) {
            int color = getResources().getColor(R.color.dkv_green);
            targetStepsTextView.setTextColor(color);
            targetCaloriesTextView.setTextColor(color);
            targetDistanceTextView.setTextColor(color);
            targetSleepTextView.setTextColor(color);
        }

    }



    /**
     * Shows a slot only when its time is non-empty. An empty or missing time hides the row and
     * writes "" back, so later checks see an empty string rather than null. The add button is
     * hidden once both slots are used. For example, with alarm 1 set and alarm 2 empty the count
     * is 1 and the button stays visible. The method never makes a row visible; finishAndShowAlarm
     * does that.
     */
    public void initAlarmsGUI(){
        int numberAlarms = 0;
        String alarm1time = userSettingsCopy.getStringSetting("purifit_alarm1_time");
        if(alarm1time!=null && !alarm1time.isEmpty()){
            numberAlarms++;
            braceletConfig_alarm1_value.setText(getAlarmText(1));
        }else{
            braceletConfig_alarm1.setVisibility(View.GONE);
            setSetting("purifit_alarm1_time","");
        }

        String alarm2time = userSettingsCopy.getStringSetting("purifit_alarm2_time");
        if(alarm2time!=null && !alarm2time.isEmpty()){
            numberAlarms++;
            braceletConfig_alarm2_value.setText(getAlarmText(2));
        }else{
            braceletConfig_alarm2.setVisibility(View.GONE);
            setSetting("purifit_alarm2_time","");
        }

        braceletConfig_alarm_add_button.setVisibility(numberAlarms>=2?View.GONE:View.VISIBLE) ;
    }

    /**
     * Builds the display strings for the pickers once per view. Each wheel index maps back to a
     * value through these lists, so the lists and the constants must stay in step.
     */
    private void initializePickerValues() {
        // Prepare steps
        stepsPickerValues = new ArrayList<>();
        // The upper bound is inclusive, so the wheel offers 1000, 1500, … 50000: 99 entries, where
        // index i is 1000 + 500 * i.
        for (int i = MIN_VALUE_STEPS; i <= MAX_VALUE_STEPS; i += INTERVAL_STEPS) {
            stepsPickerValues.add(String.valueOf(i));
        }
        // Prepare distance
        distancePickerValues = new ArrayList<>();
        // The upper bound is exclusive, giving 199 entries from 100/1000 to 19900/1000. Each is
        // formatted by Utils.formatToString with commas changed to dots, so the stored and shown
        // text use a dot whatever the locale.
        for (int i = MIN_VALUE_KM; i < MAX_VALUE_KM; i += INTERVAL_KM) {
            float value = i / (float) 1000;
            distancePickerValues.add(Utils.formatToString(value).replace(",", "."));
        }
        // Prepare calories
        calPickerValues = new ArrayList<>();
        // Gives 100, 110, … 2000 (191 entries). Index i is 100 + 10 * i.
        for (int i = MIN_VALUE_CAL; i <= MAX_VALUE_CAL; i += INTERVAL_CAL) {
            calPickerValues.add(String.valueOf(i));
        }
        // Prepare sedentary time
        sedentaryTimePickerValues = new ArrayList<>();
        // The four fixed sedentary intervals. The accept handler strips the suffix again, so "90
        // min" is stored as "90".
        sedentaryTimePickerValues.add("30" + " " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("60" + " " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("90" + " " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("120" + " " + getString(R.string.minutes_abbreviation));
    }

    /**
     * Inflates the save menu; DKV users get their own save icon and no devices item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_save_button, menu);
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.menu_item_save).setIcon(getResources().getDrawable(R.drawable.ic_save_menu_dkv));
            menu.findItem(R.id.menu_item_devices).setVisible(false);
        }
    }

    /**
     * Take care of action bar interactions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save is the only action that persists anything. It runs TaskSaveData, on the pool
        // executor on HONEYCOMB and later and with execute before that. Other items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                TaskSaveData task = new TaskSaveData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute((Void) null);
                }
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Background save. onPreExecute locks the view, doInBackground stores and sends the settings
     * and contacts, and onPostExecute unlocks and reports. The error code starts at -1 and is
     * replaced only by a real response. Any code of 0 or more counts as success.
     */
    private class TaskSaveData extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // If the database update returns false or throws, res stays at error -1. The bracelet
            // steps below are then skipped and the failure toast shows an empty text.
            DGObjectResponse res = new DGObjectResponse(-1, null);
            try {
                boolean stored = DagaApplication.getInstance().getDbManager().updateUserSettingsAndContacts(userSettingsCopy, contacts, 2, DagaApplication.getInstance().getUserData().getToken());
                if (stored) {
                    // Only after the database accepts the data are the app's user data updated and
                    // the whole user data sent to the server, whose response becomes the result.
                    DagaApplication.getInstance().getUserData().addOrUpdateSettings(userSettingsCopy);
                    DagaApplication.getInstance().getUserData().replaceContactsForDevice(contacts, 2);
                    res = RESTManager.sendUserSettings(DagaApplication.getInstance().getUserData());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // On success, sync reminder notifications are rescheduled. If a device with id 2 is
            // connected, a target update is broadcast, followed by the config update that
            // updatePurififitConfigIfConnected sends only for a DGBleDeviceBraceletAT500. A throw
            // here turns the result into error -4.
            if (res.getError() >= 0) {
                try {
                    DagaApplication.getInstance().scheduleBraceletSyncReminderNotifications();
                    String braceletAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
                    if (braceletAddress != null) {
                        Intent i = new Intent("es.zenravia.daga.ble.start");
                        i.putExtra("deviceAddress", braceletAddress);
                        i.putExtra("action", "updateBraceletTarget");
                        DagaApplication.getInstance().sendBroadcast(i);
                        updatePurififitConfigIfConnected();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    res = new DGObjectResponse(-4, null);
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(final DGObjectResponse response) {
            // Runs on the UI thread and always unlocks the view first, whatever the outcome.
            lockView(false);

                if (DagaApplication.getInstance() != null) {
                    if (response.getError() >= 0) {
                        Toast.makeText(DagaApplication.getInstance().getApplicationContext(), R.string.configuration_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        // On failure, the toast text is whatever object the response carries, cast
                        // to String, or empty when it carries none.
                        Toast.makeText(DagaApplication.getInstance().getApplicationContext(), response.getObject() != null ? (String) response.getObject() : "", Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * Locks and unlocks the screen during save by passing the flag to showProgress.
     */
    public void lockView(boolean lock) {
        showProgress(lock);
    }

    /**
     * Single write path for every setting on this screen. It records key and value in
     * userSettingsCopy under the current user token and device id 2. The value is in memory only
     * until TaskSaveData runs.
     */
    private void setSetting(String key, String value) {
        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getUserData().getToken(), 2, key, value);
    }

    /**
     * Builds the non-cancelable per-app alert dialog from its layout with a centered custom title.
     * Its eleven switches are read from settings and each row writes its key as soon as it is
     * tapped. The save button only dismisses the dialog, because the values are already in
     * userSettingsCopy. They still need the toolbar save to persist.
     */
    private void createNotificationSettingsDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        TextView customAlertTitle = new TextView(getContext());
        customAlertTitle.setText(getString(R.string.bracelet_options_smart_reminder));
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_small);
        customAlertTitle.setPadding(padding, padding, padding, padding);
        customAlertTitle.setGravity(Gravity.CENTER);
        customAlertTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeBigPlus));

        dialogBuilder.setCustomTitle(customAlertTitle);
        dialogBuilder.setCancelable(false);
        View notificationsConfigView = inflater.inflate(R.layout.dialog_purifit_notifications_config, null);

        LinearLayout phoneCallsLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_phoneCallsLayout);
        LinearLayout smsLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_smsLayout);
        LinearLayout wechatLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_wechatLayout);
        LinearLayout qqLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_qqLayout);
        LinearLayout emailLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_emailLayout);
        LinearLayout facebookLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_facebookLayout);
        LinearLayout twitterLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_twitterLayout);
        LinearLayout whatsappLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_whatsappLayout);
        LinearLayout instagramLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_instagramLayout);
        LinearLayout lineLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_lineLayout);
        LinearLayout skypeLayout = (LinearLayout) notificationsConfigView.findViewById(R.id.purifitNotifications_skypeLayout);

        final SwitchCompat purifitNotifications_phoneCallsSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_phoneCallsSwitch);
        final SwitchCompat purifitNotifications_smsSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_smsSwitch);
        final SwitchCompat purifitNotifications_wechatSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_wechatSwitch);
        final SwitchCompat purifitNotifications_qqSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_qqSwitch);
        final SwitchCompat purifitNotifications_emailSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_emailSwitch);
        final SwitchCompat purifitNotifications_facebookSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_facebookSwitch);
        final SwitchCompat purifitNotifications_twitterSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_twitterSwitch);
        final SwitchCompat purifitNotifications_whatsappSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_whatsappSwitch);
        final SwitchCompat purifitNotifications_instagramSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_instagramSwitch);
        final SwitchCompat purifitNotifications_lineSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_lineSwitch);
        final SwitchCompat purifitNotifications_skypeSwitch = (SwitchCompat) notificationsConfigView.findViewById(R.id.purifitNotifications_skypeSwitch);

        // Each alert switch shows its stored value, or off when the key is missing. Missing keys
        // aren't written, so they stay unset until their row is tapped.
        Boolean phoneCalls = userSettingsCopy.getBooleanSetting("purifitAlert_PhoneCalls");
        if(phoneCalls!=null){
            purifitNotifications_phoneCallsSwitch.setChecked(phoneCalls);
        }else{
            purifitNotifications_phoneCallsSwitch.setChecked(false);
        }
        Boolean sms = userSettingsCopy.getBooleanSetting("purifitAlert_SMS");
        if(sms!=null){
            purifitNotifications_smsSwitch.setChecked(sms);
        }else{
            purifitNotifications_smsSwitch.setChecked(false);
        }
        Boolean wechat = userSettingsCopy.getBooleanSetting("purifitAlert_WeChat");
        if(wechat!=null){
            purifitNotifications_wechatSwitch.setChecked(wechat);
        }else{
            purifitNotifications_wechatSwitch.setChecked(false);
        }
        Boolean qq = userSettingsCopy.getBooleanSetting("purifitAlert_QQ");
        if(qq!=null){
            purifitNotifications_qqSwitch.setChecked(qq);
        }else{
            purifitNotifications_qqSwitch.setChecked(false);
        }
        Boolean email = userSettingsCopy.getBooleanSetting("purifitAlert_Email");
        if(email!=null){
            purifitNotifications_emailSwitch.setChecked(email);
        }else{
            purifitNotifications_emailSwitch.setChecked(false);
        }
        Boolean facebook = userSettingsCopy.getBooleanSetting("purifitAlert_Facebook");
        if(facebook!=null){
            purifitNotifications_facebookSwitch.setChecked(facebook);
        }else{
            purifitNotifications_facebookSwitch.setChecked(false);
        }
        Boolean twitter = userSettingsCopy.getBooleanSetting("purifitAlert_Twitter");
        if(twitter!=null){
            purifitNotifications_twitterSwitch.setChecked(twitter);
        }else{
            purifitNotifications_twitterSwitch.setChecked(false);
        }
        Boolean whatsapp = userSettingsCopy.getBooleanSetting("purifitAlert_WhatsApp");
        if(whatsapp!=null){
            purifitNotifications_whatsappSwitch.setChecked(whatsapp);
        }else{
            purifitNotifications_whatsappSwitch.setChecked(false);
        }
        Boolean instagram = userSettingsCopy.getBooleanSetting("purifitAlert_Instagram");
        if(instagram!=null){
            purifitNotifications_instagramSwitch.setChecked(instagram);
        }else{
            purifitNotifications_instagramSwitch.setChecked(false);
        }
        Boolean line = userSettingsCopy.getBooleanSetting("purifitAlert_Line");
        if(line!=null){
            purifitNotifications_lineSwitch.setChecked(line);
        }else{
            purifitNotifications_lineSwitch.setChecked(false);
        }
        Boolean skype = userSettingsCopy.getBooleanSetting("purifitAlert_Skype");
        if(skype!=null){
            purifitNotifications_skypeSwitch.setChecked(skype);
        }else{
            purifitNotifications_skypeSwitch.setChecked(false);
        }

        // Each row toggles its switch and stores the new state at once, so closing the dialog has
        // nothing left to apply.
        phoneCallsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_phoneCallsSwitch.isChecked()) {
                    purifitNotifications_phoneCallsSwitch.setChecked(false);
                } else {
                    purifitNotifications_phoneCallsSwitch.setChecked(true);
                }
                setSetting("purifitAlert_PhoneCalls", String.valueOf(purifitNotifications_phoneCallsSwitch.isChecked()));
            }
        });

        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_smsSwitch.isChecked()) {
                    purifitNotifications_smsSwitch.setChecked(false);
                } else {
                    purifitNotifications_smsSwitch.setChecked(true);
                }
                setSetting("purifitAlert_SMS", String.valueOf(purifitNotifications_smsSwitch.isChecked()));
            }
        });

        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_wechatSwitch.isChecked()) {
                    purifitNotifications_wechatSwitch.setChecked(false);
                } else {
                    purifitNotifications_wechatSwitch.setChecked(true);
                }
                setSetting("purifitAlert_WeChat", String.valueOf(purifitNotifications_wechatSwitch.isChecked()));
            }
        });

        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_qqSwitch.isChecked()) {
                    purifitNotifications_qqSwitch.setChecked(false);
                } else {
                    purifitNotifications_qqSwitch.setChecked(true);
                }
                setSetting("purifitAlert_QQ", String.valueOf(purifitNotifications_qqSwitch.isChecked()));
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_emailSwitch.isChecked()) {
                    purifitNotifications_emailSwitch.setChecked(false);
                } else {
                    purifitNotifications_emailSwitch.setChecked(true);
                }
                setSetting("purifitAlert_Email", String.valueOf(purifitNotifications_emailSwitch.isChecked()));
            }
        });

        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_facebookSwitch.isChecked()) {
                    purifitNotifications_facebookSwitch.setChecked(false);
                } else {
                    purifitNotifications_facebookSwitch.setChecked(true);
                }
                setSetting("purifitAlert_Facebook", String.valueOf(purifitNotifications_facebookSwitch.isChecked()));
            }
        });

        twitterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_twitterSwitch.isChecked()) {
                    purifitNotifications_twitterSwitch.setChecked(false);
                } else {
                    purifitNotifications_twitterSwitch.setChecked(true);
                }
                setSetting("purifitAlert_Twitter", String.valueOf(purifitNotifications_twitterSwitch.isChecked()));
            }
        });

        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_whatsappSwitch.isChecked()) {
                    purifitNotifications_whatsappSwitch.setChecked(false);
                } else {
                    purifitNotifications_whatsappSwitch.setChecked(true);
                }
                setSetting("purifitAlert_WhatsApp", String.valueOf(purifitNotifications_whatsappSwitch.isChecked()));
            }
        });

        instagramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_instagramSwitch.isChecked()) {
                    purifitNotifications_instagramSwitch.setChecked(false);
                } else {
                    purifitNotifications_instagramSwitch.setChecked(true);
                }
                setSetting("purifitAlert_Instagram", String.valueOf(purifitNotifications_instagramSwitch.isChecked()));
            }
        });

        lineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_lineSwitch.isChecked()) {
                    purifitNotifications_lineSwitch.setChecked(false);
                } else {
                    purifitNotifications_lineSwitch.setChecked(true);
                }
                setSetting("purifitAlert_Line", String.valueOf(purifitNotifications_lineSwitch.isChecked()));
            }
        });

        skypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purifitNotifications_skypeSwitch.isChecked()) {
                    purifitNotifications_skypeSwitch.setChecked(false);
                } else {
                    purifitNotifications_skypeSwitch.setChecked(true);
                }
                setSetting("purifitAlert_Skype", String.valueOf(purifitNotifications_skypeSwitch.isChecked()));
            }
        });

        dialogBuilder.setView(notificationsConfigView);
        // The save button is found in the inflated view and wired after show, and its handler
        // closes the dialog. Since the dialog is not cancelable, that button is the way out.
        final androidx.appcompat.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        TextView saveButton = (TextView) notificationsConfigView.findViewById(R.id.purifitNotifications_saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Keeps the interval, start and end rows visible only while the sedentary switch is on. The
     * setting itself is written by the callers, not here.
     */
    private void setSedentarySwitchChecked(boolean on) {
        braceletConfig_sedentaryRemindersSwitch.setChecked(on);
        if (on) {
            braceletConfig_sedentaryTimeLayout.setVisibility(View.VISIBLE);
            braceletConfig_sedentaryStartLayout.setVisibility(View.VISIBLE);
            braceletConfig_sedentaryEndLayout.setVisibility(View.VISIBLE);
        } else {
            braceletConfig_sedentaryTimeLayout.setVisibility(View.GONE);
            braceletConfig_sedentaryStartLayout.setVisibility(View.GONE);
            braceletConfig_sedentaryEndLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the chosen arm button the selected background and text color and the other one the
     * plain style, picking the drawables by Utils.isDkvUser(). It then stores the choice as "true"
     * for right and "false" for left. Because it always writes, initGUI and the usual-arm row both
     * store the value as a side effect.
     */
    private void setHandSelected(boolean priorityRightHand) {
        int colorSelected = ContextCompat.getColor(this.getContext(), R.color.whitegrey);
        int colorUnselected = ContextCompat.getColor(this.getContext(), android.R.color.tab_indicator_text);
        Drawable background, other;
        if (Utils.isDkvUser()) {
            background = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg_dkv);
            other = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg_dkv);
        } else {
            background = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg);
            other = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg);
        }
        if (priorityRightHand) {
            braceletConfig_rightArmButton.setBackground(background);
            braceletConfig_leftArmButton.setBackground(other);
            braceletConfig_rightArmButton.setTextColor(colorSelected);
            braceletConfig_leftArmButton.setTextColor(colorUnselected);
            setSetting("purifit_braceletRightArm", String.valueOf(true));
        } else {
            braceletConfig_rightArmButton.setBackground(other);
            braceletConfig_leftArmButton.setBackground(background);
            braceletConfig_rightArmButton.setTextColor(colorUnselected);
            braceletConfig_leftArmButton.setTextColor(colorSelected);
            setSetting("purifit_braceletRightArm", String.valueOf(false));
        }
    }

    /**
     * Called from TaskSaveData's background thread after a successful save. It broadcasts the
     * config update only when the connected device with id 2 has a non-empty address and is a
     * DGBleDeviceBraceletAT500.
     */
    private void updatePurififitConfigIfConnected() {
        String braceletAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
        if (braceletAddress != null && !braceletAddress.isEmpty()) {
            DGBleDevice bracelet = BluetoothLeService.getInstance().getConnectedDeviceByAddr(braceletAddress);
            if(bracelet != null && bracelet instanceof DGBleDeviceBraceletAT500) {
                Intent i = new Intent("es.zenravia.daga.ble.start");
                i.putExtra("deviceAddress", braceletAddress);
                i.putExtra("action", "updatePurifitConfig");
                DagaApplication.getInstance().sendBroadcast(i);
            }
        }
    }

    // PICKER DIALOG ***************************************************************************************************************************************
    public void generateNumberPickerDialog(final String dialog_type) {
        // Builds one NumberPicker dialog for the given token. Each case sets the wheel range, the
        // displayed strings, the start position and a change listener that tracks indexSelected.
        // The shared accept handler below then maps that index back to a value and stores it.
        AlertDialog.Builder numberPickerDialog = new AlertDialog.Builder(getActivity());
        final NumberPicker numberPicker = new NumberPicker(getActivity());
        switch (dialog_type) {
            case DIALOG_CONFIG_TARGET_STEPS:
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(stepsPickerValues.size() - 1);
                numberPicker.setDisplayedValues(stepsPickerValues.toArray(new String[stepsPickerValues.size()]));
                // The current text is snapped to the step grid first, so indexOf finds it. For
                // example, "7260" becomes "7500", index (7500 − 1000) / 500 = 13.
                String normalizedSteps = closestSteps(Integer.valueOf(targetStepsTextView.getText().toString()));
                numberPicker.setValue(stepsPickerValues.indexOf(normalizedSteps));
                // Blocking descendant focus stops the wheel's text field from opening the keyboard
                // or accepting typed values, so only list entries can be chosen.
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = stepsPickerValues.indexOf(normalizedSteps);
                numberPicker.setWrapSelectorWheel(true);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        indexSelected = i1;
                    }
                });
                numberPickerDialog.setMessage(R.string.target_steps_sub);
                numberPickerDialog.setTitle(R.string.target_steps);
                break;
            case DIALOG_CONFIG_TARGET_CALORIES:
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(calPickerValues.size() - 1);
                numberPicker.setDisplayedValues(calPickerValues.toArray(new String[calPickerValues.size()]));
                // Calories are snapped the same way. For example, 437 becomes "440", index (440 −
                // 100) / 10 = 34.
                String normalizedCal = closestCalories(Integer.valueOf(targetCaloriesTextView.getText().toString()));
                numberPicker.setValue(calPickerValues.indexOf(normalizedCal));
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = calPickerValues.indexOf(normalizedCal);
                numberPicker.setWrapSelectorWheel(true);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        indexSelected = i1;
                    }
                });
                numberPickerDialog.setMessage(R.string.target_kcal_sub);
                numberPickerDialog.setTitle(R.string.target_kcal);
                break;
            case DIALOG_CONFIG_TARGET_DISTANCE:
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(distancePickerValues.size() - 1);
                numberPicker.setDisplayedValues(distancePickerValues.toArray(new String[distancePickerValues.size()]));
                // Unlike steps and calories, distance is matched on the exact text, so the row
                // text must be one of the formatted list entries for the wheel to start on it.
                numberPicker.setValue(distancePickerValues.indexOf(targetDistanceTextView.getText().toString()));
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = numberPicker.getValue();
                numberPicker.setWrapSelectorWheel(true);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        indexSelected = i1;
                    }
                });
                numberPickerDialog.setMessage(R.string.target_distance_sub);
                numberPickerDialog.setTitle(R.string.target_distance);
                break;
            case DIALOG_CONFIG_TARGET_SLEEP:
                numberPicker.setMinValue(0);
                // The sleep wheel has no displayed values, so position equals percentage, from 0
                // to 100, and indexSelected holds the percentage itself.
                numberPicker.setMaxValue(100);
                numberPicker.setValue(Integer.parseInt(targetSleepTextView.getText().toString().replaceAll("\\D+", "")));
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = Integer.parseInt(targetSleepTextView.getText().toString().replaceAll("\\D+", ""));
                numberPicker.setWrapSelectorWheel(true);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        indexSelected = i1;
                    }
                });
                numberPickerDialog.setMessage(R.string.target_sleep_sub);
                numberPickerDialog.setTitle(R.string.target_sleep);
                break;
            case DIALOG_CONFIG_SEDENTARY_TIME:
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(sedentaryTimePickerValues.size() - 1);
                numberPicker.setDisplayedValues(sedentaryTimePickerValues.toArray(new String[sedentaryTimePickerValues.size()]));
                // The row text, such as "60 min", matches a list entry, giving index 1.
                // indexSelected is then read back from the picker.
                numberPicker.setValue(sedentaryTimePickerValues.indexOf(braceletConfig_sedentaryTimeTextView.getText().toString()));
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = numberPicker.getValue();
                numberPicker.setWrapSelectorWheel(true);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        indexSelected = i1;
                    }
                });
                numberPickerDialog.setMessage(getString(R.string.sedentary_time_description));
                numberPickerDialog.setTitle(getString(R.string.sedentary_time));
                break;
        }

        numberPickerDialog.setView(numberPicker);
        // Empty handlers only make the buttons appear. The real accept logic is attached after
        // show.
        numberPickerDialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        numberPickerDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = numberPickerDialog.create();
        dialog.show();

        // Replacing the positive button's click listener after show stops the automatic dismiss.
        // The handler dismisses the dialog itself after storing the value.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only steps, calories and distance set this to the chosen number. Sleep and the
                // sedentary interval leave it at -1, so they never offer the linked-goal update.
                double fieldPosUpdated = -1;
                switch (dialog_type) {
                    case DIALOG_CONFIG_TARGET_STEPS:
                        // Maps the wheel index back through the list. For example, index 13 gives
                        // "7500", which is both stored and shown.
                        fieldPosUpdated = Double.valueOf(stepsPickerValues.get(indexSelected));
                        String choseStep = stepsPickerValues.get(indexSelected);
                        // Set preference to device
                        setSetting("steps", choseStep);
                        targetStepsTextView.setText(choseStep);
                        break;
                    case DIALOG_CONFIG_TARGET_CALORIES:
                        fieldPosUpdated = Double.valueOf(calPickerValues.get(indexSelected));
                        String choseCal = calPickerValues.get(indexSelected);
                        // Set preference to device
                        setSetting("calories", choseCal);
                        targetCaloriesTextView.setText(choseCal);
                        break;
                    case DIALOG_CONFIG_TARGET_DISTANCE:
                        fieldPosUpdated = Double.valueOf(distancePickerValues.get(indexSelected));
                        String choseDistance = distancePickerValues.get(indexSelected);
                        // Set preference to device
                        setSetting("Distance", choseDistance.replace(",", "."));
                        targetDistanceTextView.setText(choseDistance);
                        break;
                    case DIALOG_CONFIG_TARGET_SLEEP:
                        setSetting("Sleep", String.valueOf(indexSelected));
                        targetSleepTextView.setText(indexSelected + "%");
                        break;
                    case DIALOG_CONFIG_SEDENTARY_TIME:
                        String selected = sedentaryTimePickerValues.get(indexSelected);
                        // Stores only the number by stripping the localized suffix, so "120 min"
                        // becomes "120". initGUI adds the suffix back for display.
                        setSetting("purifit_sedentaryPeriod", selected.replace(" " + getString(R.string.minutes_abbreviation), ""));
                        braceletConfig_sedentaryTimeTextView.setText(selected);
                        break;
                }
                dialog.dismiss();
                // A positive chosen value leads to a second dialog that offers to recompute the
                // other two goals from this one.
                if (fieldPosUpdated > 0) {
                    onEditGoals(dialog_type, fieldPosUpdated);
                }
            }

        });

    }


    /**
     * Adapter callback for a row's edit tap. It reuses the contact dialog in edit mode with that
     * row's position.
     */
    @Override
    public void onEdit(final int position) {
        createDialog("dialog_edit_contact", position);
    }

    @Override
    public void onRemove(final int position) {
        // Confirms first, then removes contacts.get(position) and refreshes the adapter on the UI
        // thread. The removal only changes the local list; it reaches the
        // database and server at the next save.
        AlertDialog.Builder removeDialog = new AlertDialog.Builder(getActivity());
        // The contact name is read for the texts before the user confirms, so position must be a
        // valid index into contacts when this is called.
        removeDialog.setMessage(String.format(activity.getString(R.string.do_you_want_to_delete), contacts.get(position).getName()));
        removeDialog.setTitle(String.format(activity.getString(R.string.deleting), contacts.get(position).getName()));
        removeDialog.setPositiveButton(activity.getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        removeDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = removeDialog.create();
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The worker thread only posts back to the UI thread. The list change and
                // notifyDataSetChanged stay on the UI thread, where the adapter reads the list.
                final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.deleting_contact), String.format(activity.getString(R.string.deleting_contact_with_email), contacts.get(position).getName(), contacts.get(position).getEmail()), true);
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

                dialog.dismiss();
            }
        });

    }

    /**
     * Asks whether to sync the other goals. On yes, it converts the edited goal into the other two
     * through BraceletUtils, snaps steps and calories with closestSteps and closestCalories, and
     * shows and stores them. No leaves all three as they were. Distance results are formatted with
     * dots but not snapped to the distance wheel.
     */
    public void onEditGoals(final String fieldEdited, final double valueSelected) {

        AlertDialog.Builder removeDialog = new AlertDialog.Builder(getActivity());
        removeDialog.setMessage(String.format(activity.getString(R.string.do_you_want_to_synchronize_message)));
        removeDialog.setTitle(String.format(activity.getString(R.string.do_you_want_to_synchronize_title)));
        removeDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        removeDialog.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = removeDialog.create();
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps give distance first, and calories are then taken from that distance. All
                // three goals end up derived from the single steps value.
                if (fieldEdited == DIALOG_CONFIG_TARGET_STEPS) {
                    float KmValue = BraceletUtils.getDistanceBySteps((int) valueSelected);
                    String normalizedKm = Utils.formatToString(KmValue).replace(",", ".");
                    String normalizedCal = closestCalories((int) BraceletUtils.getCaloriesByDistance(KmValue));


                    targetCaloriesTextView.setText(String.valueOf(normalizedCal));
                    targetDistanceTextView.setText(normalizedKm);
                    setSetting("calories", normalizedCal);
                    setSetting("Distance", normalizedKm);
                } else if (fieldEdited == DIALOG_CONFIG_TARGET_DISTANCE) {
                    // Distance goes straight to both calories and steps. valueSelected keeps its
                    // fraction here, while the steps and calories branches cast it to int.
                    String normalizedCal = closestCalories((int) BraceletUtils.getCaloriesByDistance((float) valueSelected));
                    String normalizedSteps = closestSteps(BraceletUtils.getStepsByDistance((float) valueSelected));
                    targetCaloriesTextView.setText(String.valueOf(normalizedCal));
                    targetStepsTextView.setText(String.valueOf(normalizedSteps));
                    setSetting("calories", normalizedCal);
                    setSetting("steps", normalizedSteps);
                } else if (fieldEdited == DIALOG_CONFIG_TARGET_CALORIES) {
                    // Calories give distance, and steps are then taken from that distance. The
                    // distance text is formatted once for the view and once for the setting, in
                    // the same way.
                    float kmtoShow = BraceletUtils.getDistanceByCalories((int) valueSelected);
                    String normalizedKm = Utils.formatToString(kmtoShow).replace(",", ".");
                    String normalizedSteps = closestSteps(BraceletUtils.getStepsByDistance(kmtoShow));
                    targetStepsTextView.setText(String.valueOf(normalizedSteps));
                    targetDistanceTextView.setText(Utils.formatToString(kmtoShow).replace(",", "."));
                    setSetting("Distance", normalizedKm);
                    setSetting("steps", normalizedSteps);
                }

                dialog.dismiss();
            }
        });

    }

    /**
     * Clamps to 1000..50000 and otherwise rounds to the nearest 500, with a remainder of 250
     * rounding up. For example, 7240 gives 7000 (remainder 240), 7260 gives 7500, 49999 gives
     * 50000, 300 gives 1000 and 60000 gives 50000. The variable max holds the answer.
     */
    private static String closestSteps(int number) {
        int min, max;
        if (number < MIN_VALUE_STEPS) {
            max = MIN_VALUE_STEPS;
        } else if (number > MAX_VALUE_STEPS) {
            max = MAX_VALUE_STEPS;
        } else {
            min = (number / INTERVAL_STEPS) * INTERVAL_STEPS;
            int rest = number % INTERVAL_STEPS;
            max = min + ((rest < 250) ? 0 : INTERVAL_STEPS);
        }
        return String.valueOf(max);
    }

    /**
     * Clamps to 100..2000 and rounds to the nearest 10, with 5 rounding up. For example, 437 gives
     * 440, 434 gives 430, 1999 gives 2000 and 50 gives 100.
     */
    private static String closestCalories(int number) {
        int min, max;
        if (number < MIN_VALUE_CAL) {
            max = MIN_VALUE_CAL;
        } else if (number > MAX_VALUE_CAL) {
            max = MAX_VALUE_CAL;
        } else {
            min = (number / INTERVAL_CAL) * INTERVAL_CAL;
            int rest = number % INTERVAL_CAL;
            max = min + ((rest < 5) ? 0 : INTERVAL_CAL);
        }
        return String.valueOf(max);
    }

    /**
     * One dialog both adds and edits contacts, chosen by dialogType. Edit mode fills both fields
     * from contacts.get(position), and add mode shows hints instead. The dialog closes only on
     * valid input, because the positive button's listener is replaced after show.
     */
    private void createDialog(final String dialogType, final int position) {
        AlertDialog.Builder addContactsDialog = new AlertDialog.Builder(getActivity());

        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);

        final EditText cName = new EditText(getActivity());
        cName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (dialogType == "dialog_edit_contact") {
            cName.setText(contacts.get(position).getName());
        } else {
            cName.setHint(getString(R.string.config_name_hint));
        }
        int padding = (int) getResources().getDimension(R.dimen.padding_medium);
        cName.setPadding(padding, padding, padding, padding);

        container.addView(cName);
        final EditText cEmail = new EditText(getActivity());
        cEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (dialogType == "dialog_edit_contact") {
            cEmail.setText(contacts.get(position).getEmail());
        } else {
            cEmail.setHint(getString(R.string.config_email_hint));
        }
        cEmail.setPadding(padding, padding, padding, padding);

        container.addView(cEmail);

        // One shared LayoutParams gives both fields full width, small side margins and a large top
        // margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int)getResources().getDimension(R.dimen.margin_small), (int)getResources().getDimension(R.dimen.padding_large), (int)getResources().getDimension(R.dimen.margin_small), 0);

        cName.setLayoutParams(layoutParams);
        cEmail.setLayoutParams(layoutParams);


        if(dialogType == "dialog_edit_contact") {
            addContactsDialog.setMessage(String.format(activity.getString(R.string.edit_space), contacts.get(position).getName()));
            addContactsDialog.setTitle(String.format(getString(R.string.editing_space), contacts.get(position).getName()));
        } else {
            addContactsDialog.setMessage(R.string.add_contacts_name_and_email);
            addContactsDialog.setTitle(R.string.creating_contact);
        }
        addContactsDialog.setView(container);
        // The button reads "create" only for the add token. Any other type gets the edit label.
        addContactsDialog.setPositiveButton(dialogType == "dialog_add_contact" ? getResources().getString(R.string.create) : getResources().getString(R.string.edit_user), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        addContactsDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = addContactsDialog.create();
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = cName.getText().toString();
                final String email = cEmail.getText().toString();
                boolean dismiss = false;
                // Input is accepted only with an email that Utils.isEmailValid approves and a
                // non-empty name. Otherwise the dialog stays open with an error on one field.
                if (Utils.isEmailValid(email) && !name.isEmpty() && name != "") {
                    if (dialogType == "dialog_add_contact") {
                        final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.creating_contact), String.format(activity.getString(R.string.creating_contact_space), name, email), true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The new contact carries the user token and device id 2. It is
                                // appended on the UI thread and the list scrolls to the end.
                                final DGContact contact = new DGContact(name, email, DagaApplication.getInstance().getUserData().getToken(), 2);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        contacts.add(contact);
                                        mAdapter.notifyDataSetChanged();
                                        lvConfigEmails.smoothScrollToPosition(mAdapter.getCount());
                                        progress.dismiss();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.editing_contact), String.format(activity.getString(R.string.editing_contact_space), name, email), true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final DGContact contact2 = new DGContact(name, email, DagaApplication.getInstance().getUserData().getToken(), 2);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removing and re-inserting at the same index replaces
                                            // the entry in place, so the contact keeps its row
                                            // position.
                                            contacts.remove(position);
                                            contacts.add(position, contact2);
                                            mAdapter.notifyDataSetChanged();
                                            progress.dismiss();
                                        }
                                    });

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    dismiss = true;
                } else {
                    // The email error takes priority. The name error appears only once the email
                    // is valid, so the user fixes one field at a time.
                    if (!Utils.isEmailValid(email)) {
                        cEmail.setError(getString(R.string.error_invalid_email));
                        cEmail.requestFocus();
                    } else {
                        cName.setError(getString(R.string.error_field_required));
                        cName.requestFocus();
                    }
                }
                if (dismiss) {
                    dialog.dismiss();
                }
            }
        });
    }

    //region ALARM PROCESING

    public String getAlarmText(int alarmNumber){
        // Builds the row text as the time, ", ", then the selected day names in Sunday-first order
        // using the default locale's short weekday names. For example, time "07:30" with days
        // "0111110" gives "07:30" followed by Monday to Friday, comma-separated. All seven flags
        // give the all-days string instead.
        String time = getAlarmTime(alarmNumber);
        String alarmDays = getAlarmDays(alarmNumber);
        boolean Monday=false, Tuesday=false, Wednesday=false, Thursday=false, Friday=false, Saturday=false, Sunday=false;
        if(alarmDays!=null && !alarmDays.isEmpty()){
            // The days string is seven '0'/'1' characters starting with Sunday, the same order
            // that showDialogPickDays writes. An empty or missing string leaves every day off.
            if(alarmDays.charAt(0)=='1') Sunday = true;
            if(alarmDays.charAt(1)=='1') Monday = true;
            if(alarmDays.charAt(2)=='1') Tuesday = true;
            if(alarmDays.charAt(3)=='1') Wednesday = true;
            if(alarmDays.charAt(4)=='1') Thursday = true;
            if(alarmDays.charAt(5)=='1') Friday = true;
            if(alarmDays.charAt(6)=='1') Saturday = true;
        }

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by the Calendar day constants SUNDAY through SATURDAY, which
        // is why the lookups below use those constants.
        String[] dayNames = symbols.getShortWeekdays();

        String days ="";
        if(Monday && Tuesday && Wednesday && Thursday && Friday && Saturday && Sunday){
            days = getString(R.string.all_days);
        }else {
            if(Sunday){
                days+=""+dayNames[Calendar.SUNDAY];
            }
            if(Monday){
                days+=(days.isEmpty()?"":", ")+dayNames[Calendar.MONDAY];
            }
            if(Tuesday){
                days+=(days.isEmpty()?"":", ")+dayNames[Calendar.TUESDAY];
            }
            if(Wednesday){
                days+=(days.isEmpty()?"":", ")+dayNames[Calendar.WEDNESDAY];
            }
            if(Thursday){
                days+=(days.isEmpty()?"":", ")+dayNames[Calendar.THURSDAY];
            }
            if(Friday){
                days += (days.isEmpty() ? "" : ", ") + dayNames[Calendar.FRIDAY];
            }
            if(Saturday){
                days+=(days.isEmpty()?"":", ")+dayNames[Calendar.SATURDAY];
            }
        }
        // With no days selected this still adds ", " after the time.
        return time+", "+days;
    }

    /**
     * Keeps the slots packed. Deleting slot 1 while slot 2 is set copies slot 2 into slot 1 and
     * clears slot 2. Otherwise the deleted slot is just cleared. initAlarmsGUI then hides the
     * empty slot and shows the add button again.
     */
    private void deleteAlarm(int alarmNumber) {

        if(alarmNumber==1){
            String alarm2time = userSettingsCopy.getStringSetting("purifit_alarm2_time");
            if(alarm2time!=null && !alarm2time.isEmpty()){
                moveAlarm(2,1);
                restartPreferencesForAlarm(2);
            }else{
                restartPreferencesForAlarm(1);
            }
        } else if(alarmNumber==2){
            restartPreferencesForAlarm(2);
        }
        initAlarmsGUI();
    }

    /**
     * Copies the time and days settings from one slot to the other, but only when both numbers are
     * 1 or 2 and the origin has a days value. The origin is left as it is, so callers clear it
     * afterwards.
     */
    private void moveAlarm(int originAlarmNumber, int destinationAlarmNumber) {
        String originTimePrefName = null, originDaysPrefName = null;
        String destinationTimePrefName = null, destinationDaysPrefName = null;
        switch (originAlarmNumber){
            case 1:
                originTimePrefName = "purifit_alarm1_time";
                originDaysPrefName = "purifit_alarm1_days";
                break;
            case 2:
                originTimePrefName = "purifit_alarm2_time";
                originDaysPrefName = "purifit_alarm2_days";
                break;
        }

        switch (destinationAlarmNumber){
            case 1:
                destinationTimePrefName = "purifit_alarm1_time";
                destinationDaysPrefName = "purifit_alarm1_days";
                break;
            case 2:
                destinationTimePrefName = "purifit_alarm2_time";
                destinationDaysPrefName = "purifit_alarm2_days";
                break;
        }

        if (originDaysPrefName != null && destinationDaysPrefName != null) {
            String days = userSettingsCopy.getStringSetting(originDaysPrefName);
            String time = userSettingsCopy.getStringSetting(originTimePrefName);
            if (days != null) {
                setSetting(destinationDaysPrefName, days);
                setSetting(destinationTimePrefName, time);
            }
        }

    }

    /**
     * Clears a slot by storing empty strings for days and time, which initAlarmsGUI treats as "no
     * alarm". Numbers other than 1 and 2 are ignored.
     */
    private void restartPreferencesForAlarm(int alarmNumber) {
        String daysPrefName = null, timePrefName = null;
        switch (alarmNumber){
            case 1:
                daysPrefName = "purifit_alarm1_days";
                timePrefName = "purifit_alarm1_time";
                break;
            case 2:
                daysPrefName = "purifit_alarm2_days";
                timePrefName = "purifit_alarm2_time";
                break;
        }
        if (daysPrefName != null) {
            setSetting(daysPrefName, "");
            setSetting(timePrefName, "");
        }
    }

    /**
     * Returns the stored "HH:mm" time of slot 1 or 2, and null for any other number.
     */
    private String getAlarmTime(int alarmNumber) {
        switch (alarmNumber){
            case 1:
                return userSettingsCopy.getStringSetting("purifit_alarm1_time");
            case 2:
                return userSettingsCopy.getStringSetting("purifit_alarm2_time");
        }
        return null;
    }

    private void setAlarmTime(int alarmNumber, String time) {
        switch (alarmNumber){
            case 1:
                setSetting("purifit_alarm1_time", time);
                return;
            case 2:
                setSetting("purifit_alarm2_time", time);
                return;
        }
    }

    private String getAlarmDays(int alarmNumber) {
        switch (alarmNumber){
            case 1:
                return userSettingsCopy.getStringSetting("purifit_alarm1_days");
            case 2:
                return userSettingsCopy.getStringSetting("purifit_alarm2_days");
        }
        return null;
    }

    private void setAlarmDays(int alarmNumber, String days) {
        switch (alarmNumber){
            case 1:
                setSetting("purifit_alarm1_days", days);
                return;
            case 2:
                setSetting("purifit_alarm2_days", days);
                return;
        }
    }

    /**
     * Opens a 24-hour time picker seeded from the slot's time, or 09:00 when none is set or it
     * can't be parsed. For example, "06:45" gives hour 6 and minutes 45. Accepting does not save
     * yet; it keeps the time and moves on to the days dialog.
     */
    private void showDialogPickAlarmTime(final int alarmNumber){
        String originalTime = getAlarmTime(alarmNumber);
        int hour = 9;
        int minutes = 0;
        try {
            if(originalTime!=null && !originalTime.isEmpty()){
                hour = Integer.parseInt(originalTime.substring(0, 2));
            }
        } catch (Exception e) {
        }
        try {
            if(originalTime!=null && !originalTime.isEmpty()){
                minutes = Integer.parseInt(originalTime.substring(3));
            }
        } catch (Exception e) {
        }
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String hour = String.valueOf(selectedHour);
                while (hour.length() < 2) {
                    hour = "0" + hour;
                }
                String minutes = String.valueOf(selectedMinute);
                while (minutes.length() < 2) {
                    minutes = "0" + minutes;
                }
                // Keeps the padded time in the field until the days are accepted. The pair is only
                // written together from the days dialog.
                tempAlarmTime = hour + ":" + minutes;
                showDialogPickDays(alarmNumber);
            }
        }, hour, minutes, true);
        mTimePicker.setTitle(getString(R.string.hour_short));
        mTimePicker.show();
    }

    private void showDialogPickDays(final int alarmNumber) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        TextView customAlertTitle = new TextView(getContext());
        customAlertTitle.setText(getString(R.string.days_picker));
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_small);
        customAlertTitle.setPadding(padding, padding, padding, padding);
        customAlertTitle.setGravity(Gravity.CENTER);
        customAlertTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeBigPlus));

        dialogBuilder.setCustomTitle(customAlertTitle);
        // The days dialog can't be cancelled from outside, so it ends through its accept or cancel
        // button. Cancel discards the time picked just before.
        dialogBuilder.setCancelable(false);
        View daysConfigView = inflater.inflate(R.layout.dialog_purifit_alarms_days_config, null);

        LinearLayout mondayLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_mondayLayout);
        LinearLayout tuesdayLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_tuesdayLayout);
        LinearLayout wednesdayLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_wednesdayLayout);
        LinearLayout thursdayLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_thursdayLayout);
        LinearLayout fridayLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_fridayLayout);
        LinearLayout saturdayLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_saturdayLayout);
        LinearLayout sundayLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_sundayLayout);
        LinearLayout selectAllLayout = (LinearLayout) daysConfigView.findViewById(R.id.purifitAlarmDays_selectAllLayout);

        final SwitchCompat purifitAlarmDays_mondaySwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_mondaySwitch);
        final SwitchCompat purifitAlarmDays_tuesdaySwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_tuesdaySwitch);
        final SwitchCompat purifitAlarmDays_wednesdaySwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_wednesdaySwitch);
        final SwitchCompat purifitAlarmDays_thursdaySwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_thursdaySwitch);
        final SwitchCompat purifitAlarmDays_fridaySwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_fridaySwitch);
        final SwitchCompat purifitAlarmDays_saturdaySwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_saturdaySwitch);
        final SwitchCompat purifitAlarmDays_sundaySwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_sundaySwitch);
        final SwitchCompat purifitAlarmDays_selectAllSwitch = (SwitchCompat) daysConfigView.findViewById(R.id.purifitAlarmDays_selectAllSwitch);

        boolean Monday = false, Tuesday=false, Wednesday=false, Thursday=false, Friday=false, Saturday=false, Sunday=false;

        // Loads the slot's current days in the same Sunday-first layout that getAlarmText reads,
        // so editing starts from the stored choice.
        String alarmDays = getAlarmDays(alarmNumber);
        if(alarmDays!=null && !alarmDays.isEmpty()){
            Sunday = alarmDays.charAt(0)=='1';
            Monday = alarmDays.charAt(1)=='1';
            Tuesday = alarmDays.charAt(2)=='1';
            Wednesday = alarmDays.charAt(3)=='1';
            Thursday = alarmDays.charAt(4)=='1';
            Friday = alarmDays.charAt(5)=='1';
            Saturday = alarmDays.charAt(6)=='1';
        }

        purifitAlarmDays_mondaySwitch.setChecked(Monday);
        purifitAlarmDays_tuesdaySwitch.setChecked(Tuesday);
        purifitAlarmDays_wednesdaySwitch.setChecked(Wednesday);
        purifitAlarmDays_thursdaySwitch.setChecked(Thursday);
        purifitAlarmDays_fridaySwitch.setChecked(Friday);
        purifitAlarmDays_saturdaySwitch.setChecked(Saturday);
        purifitAlarmDays_sundaySwitch.setChecked(Sunday);

        // "Select all" starts checked only when all seven days are on.
        if(Monday && Tuesday && Wednesday && Thursday && Friday && Saturday && Sunday){
            purifitAlarmDays_selectAllSwitch.setChecked(true);
        }else{
            purifitAlarmDays_selectAllSwitch.setChecked(false);
        }

        mondayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purifitAlarmDays_mondaySwitch.setChecked(!purifitAlarmDays_mondaySwitch.isChecked());
                // Each day row flips its switch and then checks "select all" only if all seven are
                // now on, so the two always agree.
                if (purifitAlarmDays_mondaySwitch.isChecked() && purifitAlarmDays_tuesdaySwitch.isChecked() && purifitAlarmDays_wednesdaySwitch.isChecked() && purifitAlarmDays_thursdaySwitch.isChecked() && purifitAlarmDays_fridaySwitch.isChecked() && purifitAlarmDays_saturdaySwitch.isChecked() && purifitAlarmDays_sundaySwitch.isChecked()) {
                    purifitAlarmDays_selectAllSwitch.setChecked(true);
                } else {
                    purifitAlarmDays_selectAllSwitch.setChecked(false);
                }
            }
        });
        tuesdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purifitAlarmDays_tuesdaySwitch.setChecked(!purifitAlarmDays_tuesdaySwitch.isChecked());
                if (purifitAlarmDays_mondaySwitch.isChecked() && purifitAlarmDays_tuesdaySwitch.isChecked() && purifitAlarmDays_wednesdaySwitch.isChecked() && purifitAlarmDays_thursdaySwitch.isChecked() && purifitAlarmDays_fridaySwitch.isChecked() && purifitAlarmDays_saturdaySwitch.isChecked() && purifitAlarmDays_sundaySwitch.isChecked()) {
                    purifitAlarmDays_selectAllSwitch.setChecked(true);
                } else {
                    purifitAlarmDays_selectAllSwitch.setChecked(false);
                }
            }
        });
        wednesdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purifitAlarmDays_wednesdaySwitch.setChecked(!purifitAlarmDays_wednesdaySwitch.isChecked());
                if (purifitAlarmDays_mondaySwitch.isChecked() && purifitAlarmDays_tuesdaySwitch.isChecked() && purifitAlarmDays_wednesdaySwitch.isChecked() && purifitAlarmDays_thursdaySwitch.isChecked() && purifitAlarmDays_fridaySwitch.isChecked() && purifitAlarmDays_saturdaySwitch.isChecked() && purifitAlarmDays_sundaySwitch.isChecked()) {
                    purifitAlarmDays_selectAllSwitch.setChecked(true);
                } else {
                    purifitAlarmDays_selectAllSwitch.setChecked(false);
                }
            }
        });
        thursdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purifitAlarmDays_thursdaySwitch.setChecked(!purifitAlarmDays_thursdaySwitch.isChecked());
                if (purifitAlarmDays_mondaySwitch.isChecked() && purifitAlarmDays_tuesdaySwitch.isChecked() && purifitAlarmDays_wednesdaySwitch.isChecked() && purifitAlarmDays_thursdaySwitch.isChecked() && purifitAlarmDays_fridaySwitch.isChecked() && purifitAlarmDays_saturdaySwitch.isChecked() && purifitAlarmDays_sundaySwitch.isChecked()) {
                    purifitAlarmDays_selectAllSwitch.setChecked(true);
                } else {
                    purifitAlarmDays_selectAllSwitch.setChecked(false);
                }
            }
        });
        fridayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purifitAlarmDays_fridaySwitch.setChecked(!purifitAlarmDays_fridaySwitch.isChecked());
                if (purifitAlarmDays_mondaySwitch.isChecked() && purifitAlarmDays_tuesdaySwitch.isChecked() && purifitAlarmDays_wednesdaySwitch.isChecked() && purifitAlarmDays_thursdaySwitch.isChecked() && purifitAlarmDays_fridaySwitch.isChecked() && purifitAlarmDays_saturdaySwitch.isChecked() && purifitAlarmDays_sundaySwitch.isChecked()) {
                    purifitAlarmDays_selectAllSwitch.setChecked(true);
                } else {
                    purifitAlarmDays_selectAllSwitch.setChecked(false);
                }
            }
        });
        saturdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purifitAlarmDays_saturdaySwitch.setChecked(!purifitAlarmDays_saturdaySwitch.isChecked());
                if (purifitAlarmDays_mondaySwitch.isChecked() && purifitAlarmDays_tuesdaySwitch.isChecked() && purifitAlarmDays_wednesdaySwitch.isChecked() && purifitAlarmDays_thursdaySwitch.isChecked() && purifitAlarmDays_fridaySwitch.isChecked() && purifitAlarmDays_saturdaySwitch.isChecked() && purifitAlarmDays_sundaySwitch.isChecked()) {
                    purifitAlarmDays_selectAllSwitch.setChecked(true);
                } else {
                    purifitAlarmDays_selectAllSwitch.setChecked(false);
                }
            }
        });
        sundayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purifitAlarmDays_sundaySwitch.setChecked(!purifitAlarmDays_sundaySwitch.isChecked());
                if (purifitAlarmDays_mondaySwitch.isChecked() && purifitAlarmDays_tuesdaySwitch.isChecked() && purifitAlarmDays_wednesdaySwitch.isChecked() && purifitAlarmDays_thursdaySwitch.isChecked() && purifitAlarmDays_fridaySwitch.isChecked() && purifitAlarmDays_saturdaySwitch.isChecked() && purifitAlarmDays_sundaySwitch.isChecked()) {
                    purifitAlarmDays_selectAllSwitch.setChecked(true);
                } else {
                    purifitAlarmDays_selectAllSwitch.setChecked(false);
                }
            }
        });
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips "select all" and sets every day to its new state, turning all days on or
                // all off at once.
                purifitAlarmDays_selectAllSwitch.setChecked(!purifitAlarmDays_selectAllSwitch.isChecked());
                boolean checked = purifitAlarmDays_selectAllSwitch.isChecked();
                purifitAlarmDays_mondaySwitch.setChecked(checked);
                purifitAlarmDays_tuesdaySwitch.setChecked(checked);
                purifitAlarmDays_wednesdaySwitch.setChecked(checked);
                purifitAlarmDays_thursdaySwitch.setChecked(checked);
                purifitAlarmDays_fridaySwitch.setChecked(checked);
                purifitAlarmDays_saturdaySwitch.setChecked(checked);
                purifitAlarmDays_sundaySwitch.setChecked(checked);
            }
        });

        dialogBuilder.setView(daysConfigView);
        dialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which){
                // Rebuilds the seven-character string, Sunday first. For example, Monday to Friday
                // gives "0111110" and every day gives "1111111".
                String daysValue = ""+
                        (purifitAlarmDays_sundaySwitch.isChecked()?"1":"0")+
                        (purifitAlarmDays_mondaySwitch.isChecked()?"1":"0")+
                        (purifitAlarmDays_tuesdaySwitch.isChecked()?"1":"0")+
                        (purifitAlarmDays_wednesdaySwitch.isChecked()?"1":"0")+
                        (purifitAlarmDays_thursdaySwitch.isChecked()?"1":"0")+
                        (purifitAlarmDays_fridaySwitch.isChecked()?"1":"0")+
                        (purifitAlarmDays_saturdaySwitch.isChecked()?"1":"0");

                setAlarmDays(alarmNumber,daysValue);
                dialog.dismiss();
                // Days are stored first, then finishAndShowAlarm stores the held time and shows
                // the row, so the row text is built from both new values.
                finishAndShowAlarm(alarmNumber);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancelling throws away the held time, and the slot keeps whatever it had before.
                tempAlarmTime = "";
                dialog.dismiss();
            }
        });

        androidx.appcompat.app.AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Stores the held time into the slot, clears the field and makes the slot's row visible with
     * fresh text. Filling slot 2 also hides the add button, since both slots are then in use.
     */
    private void finishAndShowAlarm(int alarmNumber) {
        setAlarmTime(alarmNumber, tempAlarmTime);
        tempAlarmTime ="";
        View alarmLayout = null;
        TextView alarmValue = null;
        switch (alarmNumber){
            case 1:
                alarmLayout = braceletConfig_alarm1;
                alarmValue = braceletConfig_alarm1_value;
                break;
            case 2:
                alarmLayout = braceletConfig_alarm2;
                alarmValue = braceletConfig_alarm2_value;
                braceletConfig_alarm_add_button.setVisibility(View.GONE);
                break;
        }
        // For a number other than 1 or 2 no row is chosen and nothing is shown, although the time
        // setter has already ignored it too.
        if(alarmValue!=null) {
            alarmLayout.setVisibility(View.VISIBLE);
            alarmValue.setText(getAlarmText(alarmNumber));
        }
    }

    //endregion
}
