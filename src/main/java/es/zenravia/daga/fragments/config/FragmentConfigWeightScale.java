/*
 * Lets the user edit the settings and e-mail contacts that this screen reads and writes for device
 * 6, covering scale unit, weight, IMC and fat goals, measurement interval and reminders, and then
 * save them. onCreateView loads that device's setting subset into userSettingsCopy and its
 * contacts into contacts. Click listeners then open number-picker or contact dialogs. Each setting
 * change goes through setSetting, and each contact change goes straight into the contacts list,
 * while the text views on screen are updated to match. Nothing is written to the database, the
 * user object or the server until the save menu item runs TaskSaveData, which does those three
 * steps in that order.
 */
package es.zenravia.daga.fragments.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.ConfigContactsAdapter;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentConfigWeightScale extends BaseFragment implements ConfigContactsAdapter.EditContactsListener {

    /**
     * Picker ranges: each list runs from its MIN value up to but not including its MAX value, in
     * steps of its INTERVAL. So the interval list holds 1..29 (29 entries), weight holds
     * 20.0..199.5 kg (360 entries), IMC holds 18.0..24.5 (14 entries) and fat holds 12..29 (18
     * entries).
     */
    private static final int INTERVAL_INTERVAL = 1;
    private static final int MAX_VALUE_INTERVAL = 30;
    private static final int MIN_VALUE_INTERVAL = 1;
    private static final int MIN_VALUE_WEIGHT = 20;
    private static final int MAX_VALUE_WEIGHT = 200;
    private static final double INTERVAL_WEIGHT = 0.5;
    private static final int MIN_VALUE_IMC = 18;
    private static final int MAX_VALUE_IMC = 25;
    private static final double INTERVAL_IMC = 0.5;
    private static final int MIN_VALUE_FAT = 12;
    private static final int MAX_VALUE_FAT = 30;
    private static final int INTERVAL_FAT = 1;
    /**
     * Keys passed to generateNumberPickerDialog. Each one chooses which list, which text view and
     * which setting a picker dialog works on.
     */
    private static final String DIALOG_CONFIG_MEASUREMENT_INTERVAL = "DIALOG_CONFIG_MEASUREMENT_INTERVAL";
    private static final String DIALOG_CONFIG_WEIGHT_GOAL = "DIALOG_CONFIG_WEIGHT_GOAL";
    private static final String DIALOG_CONFIG_IMC_GOAL = "DIALOG_CONFIG_IMC_GOAL";
    private static final String DIALOG_CONFIG_FAT_GOAL = "DIALOG_CONFIG_FAT_GOAL";
    private LinearLayout llReminders;
    private LinearLayout llMeasurementInterval;
    private LinearLayout llWeightUnit;
    private LinearLayout llWeightGoal;
    private LinearLayout llImcGoal;
    private LinearLayout llFatGoal;
    private TextView txtKg;
    private TextView txtLb;
    private TextView txtWeightUnit;
    private TextView txtMeasurementInterval;
    private TextView txtWeightGoal;
    private TextView txtImcGoal;
    private TextView txtFatGoal;
    private TextView txtFatGoalUnit;
    private TextView btnConfigAddContact;
    private ListView lvConfigEmails;
    private View mProgressView;
    private ImageView btnKg;
    private ImageView btnLb;
    /**
     * Index of the row chosen in the open picker dialog. It is seeded with the picker's start
     * value, updated by the picker's change listener and read by the Accept button, so it holds
     * one dialog's state at a time.
     */
    private int indexSelected;
    private SwitchCompat swReminders;
    /**
     * Display strings for the four pickers, rebuilt by initializePickerValues. A picker starts on
     * the entry whose text equals the current text view, so these strings and the text views must
     * use the same format.
     */
    ArrayList<String> intervalValues;
    ArrayList<String> weightValues;
    ArrayList<String> imcValues;
    ArrayList<String> fatValues;

    /**
     * Working set of this device's settings. Edits collect here and reach the user object only
     * when TaskSaveData calls addOrUpdateSettings.
     */
    private DGSettingList userSettingsCopy;
    /**
     * Contacts for the device, as shown by mAdapter. Entries are added, replaced and removed on
     * the UI thread, and the list is handed to the database and the user object on save.
     */
    private ArrayList<DGContact> contacts;
    private ConfigContactsAdapter mAdapter;

    /**
     * Creates the fragment with an empty argument bundle; the screen takes all its data from the
     * application's current user in onCreateView.
     */
    public static FragmentConfigWeightScale newInstance() {
        FragmentConfigWeightScale fragment = new FragmentConfigWeightScale();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_config_weight_scale, container, false);
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_weightscale_config));

        // Settings and contacts are loaded before the init steps because initGUI and
        // initializePickerValues read them.
        userSettingsCopy = DagaApplication.getInstance().getActualUser().getSettingList().getSubsetForDevice(6);
        contacts = DagaApplication.getInstance().getActualUser().getContactsForDevice(6);

        // Order matters: views must be found before listeners are attached and before initGUI
        // fills them. initGUI already builds the picker lists through setWeightUnit, and the call
        // after it builds them again from the same unit.
        initComponents(v);
        initListeners();
        initGUI();
        initializePickerValues();

        return v;
    }

    /**
     * Looks up each view this fragment uses in the inflated layout; the other methods rely on
     * these fields being set.
     */
    private void initComponents(View v) {
        lvConfigEmails = (ListView) v.findViewById(R.id.scaleConfig_lvConfigEmails);
        llReminders = (LinearLayout) v.findViewById(R.id.scaleConfig_llReminders);
        llMeasurementInterval = (LinearLayout) v.findViewById(R.id.scaleConfig_llMeasurementInterval);
        llWeightUnit = (LinearLayout) v.findViewById(R.id.scaleConfig_llWeightUnit);
        llWeightGoal = (LinearLayout) v.findViewById(R.id.scaleConfig_llWeightGoal);
        llImcGoal = (LinearLayout) v.findViewById(R.id.scaleConfig_llImcGoal);
        llFatGoal = (LinearLayout) v.findViewById(R.id.scaleConfig_llFatGoal);
        txtMeasurementInterval = (TextView) v.findViewById(R.id.scaleConfig_txtMeasurementInterval);
        txtKg = (TextView) v.findViewById(R.id.scaleConfig_txtKg);
        txtLb = (TextView) v.findViewById(R.id.scaleConfig_txtLb);
        txtWeightGoal = (TextView) v.findViewById(R.id.scaleConfig_txtWeightGoal);
        txtWeightUnit = (TextView) v.findViewById(R.id.scaleConfig_txtWeightUnit);
        txtImcGoal = (TextView) v.findViewById(R.id.scaleConfig_txtImcGoal);
        txtFatGoal = (TextView) v.findViewById(R.id.scaleConfig_txtFatGoal);
        txtFatGoalUnit = (TextView) v.findViewById(R.id.scaleConfig_txtFatGoalUnit);
        btnConfigAddContact = (TextView) v.findViewById(R.id.scaleConfig_btnConfigAddContact);
        btnKg = (ImageView) v.findViewById(R.id.scaleConfig_btnKg);
        btnLb = (ImageView) v.findViewById(R.id.scaleConfig_btnLb);
        swReminders = (SwitchCompat) v.findViewById(R.id.scaleConfig_swReminders);
        mProgressView = v.findViewById(R.id.progressBar);

    }

    /**
     * Wires the rows and buttons. The interval and three goal rows open a picker keyed by their
     * dialog constant, and the reminder and unit rows toggle their setting. The kg and lb buttons
     * set unit 0 or 2, and the add button opens the contact dialog with position -1 because no
     * list entry is involved.
     */
    private void initListeners() {
        llMeasurementInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_MEASUREMENT_INTERVAL);
            }
        });
        llWeightGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_WEIGHT_GOAL);
            }
        });
        llImcGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_IMC_GOAL);
            }
        });
        llFatGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_FAT_GOAL);
            }
        });
        llReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRemindersSwitch();
            }
        });
        llWeightUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchWeightUnitButtons();
            }
        });
        btnKg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeightUnit(0);
            }
        });
        btnLb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeightUnit(2);
            }
        });
        btnConfigAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog("dialog_add_contact", -1);
            }
        });
    }

    /**
     * Writes one key into userSettingsCopy as a string, passing the current user's token and
     * device 6. Every setting change on this screen goes through here.
     */
    private void setSetting(String key, String value){
        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 6, key, value);
    }

    /**
     * Flips the stored reminders flag and mirrors it on the switch, so the switch follows the
     * setting rather than its own state. For example, a stored false becomes "true" and the switch
     * is checked.
     */
    private void switchRemindersSwitch() {
        final boolean is_reminders_enabled = !userSettingsCopy.getBooleanSetting("config_scale_reminders");
        setSetting("config_scale_reminders", String.valueOf(is_reminders_enabled));
        swReminders.setChecked(is_reminders_enabled);
    }

    /**
     * Stores the unit code and highlights the matching button: 0 shows kg selected, 2 shows lb
     * selected, and any other code leaves the buttons unchanged. It then rebuilds the picker lists
     * and the weight goal text in that unit. The rebuild must follow the store because both steps
     * read config_scale_unit back from userSettingsCopy.
     */
    private void setWeightUnit(int weightUnit) {
        setSetting("config_scale_unit", String.valueOf(weightUnit));

        switch (weightUnit) {
            case 0:
                //show selected button in kg
                btnKg.setImageDrawable(getResources().getDrawable(R.drawable.config_button_selected_bg));
                btnLb.setImageDrawable(getResources().getDrawable(R.drawable.config_button_bg));
                txtKg.setTextColor(getResources().getColor(R.color.whitegrey));
                txtLb.setTextColor(getResources().getColor(R.color.list_default_pressed));
                break;
            case 2:
                //show selected button in lb
                btnLb.setImageDrawable(getResources().getDrawable(R.drawable.config_button_selected_bg));
                btnKg.setImageDrawable(getResources().getDrawable(R.drawable.config_button_bg));
                txtLb.setTextColor(getResources().getColor(R.color.whitegrey));
                txtKg.setTextColor(getResources().getColor(R.color.list_default_pressed));
                break;
        }
        initializePickerValues();
        setWeightTextview();
    }

    /**
     * Toggles between the two units: a stored 0 becomes 2 and any other value becomes 0, so 2
     * gives 0. setWeightUnit stores the same value again after this setSetting call.
     */
    private void switchWeightUnitButtons() {
        int int_actual_value = userSettingsCopy.getIntSetting("config_scale_unit");
        int new_value = (int_actual_value == 0) ? 2 : 0;
        setSetting("config_scale_unit", String.valueOf(new_value));
        setWeightUnit(new_value);
    }

    /**
     * Fills the screen from userSettingsCopy. It sets the weight text first, then the contacts
     * adapter with this fragment as its edit/remove listener, then the unit buttons, the reminders
     * switch, and the fat, IMC and interval text as stored.
     */
    private void initGUI() {
        setWeightTextview();
        mAdapter = new ConfigContactsAdapter(getActivity(), contacts);
        mAdapter.addEditContactsListener(this);
        lvConfigEmails.setAdapter(mAdapter);
        setWeightUnit(userSettingsCopy.getIntSetting("config_scale_unit"));
        swReminders.setChecked(userSettingsCopy.getBooleanSetting("config_scale_reminders"));
        txtFatGoal.setText(userSettingsCopy.getStringSetting("config_scale_fat_goal"));
        txtImcGoal.setText(userSettingsCopy.getStringSetting("config_scale_imc_goal"));
        txtMeasurementInterval.setText(userSettingsCopy.getStringSetting("config_scale_interval"));


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the save menu. When Utils.isDkvUser() is true, the save and devices items get
        // alternative icons.
        inflater.inflate(R.menu.action_bar_save_button, menu);
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.menu_item_save).setIcon(getResources().getDrawable(R.drawable.ic_save_menu_dkv));
            menu.findItem(R.id.menu_item_devices).setIcon(getResources().getDrawable(R.drawable.ic_menu_devices_dkv));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                //Prepare the object for saving the changes in the user settings
                TaskSaveData mTaskSaveChanges = new TaskSaveData();
                // On API 11 and later the save task goes to FewlapsAsyncTask.THREAD_POOL_EXECUTOR;
                // earlier versions use execute. In both cases the result comes back in
                // onPostExecute.
                if (Build.VERSION.SDK_INT >= 11)
                    mTaskSaveChanges.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                else
                    mTaskSaveChanges.execute((Void) null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the stored kilogram goal in the current unit. Code 0 keeps the value and uses the kg
     * label. Code 2 converts the value with WeightUtils.kgToLb and uses the lb label. Any other
     * code shows the raw value with an empty label.
     */
    private void setWeightTextview(){
        double weightValue = userSettingsCopy.getFloatSetting("config_scale_weight_goal");
        int intWeightUnit = userSettingsCopy.getIntSetting("config_scale_unit");
        String unit = "";
        switch (intWeightUnit) {
            case 0:
                unit = getResources().getString(R.string.kg_unit);
                break;
            case 2:
                weightValue = WeightUtils.kgToLb(weightValue);
                unit = getResources().getString(R.string.lb_unit);
                break;
        }

        // Formats with one decimal in the English locale, so the separator is a dot; for example,
        // 75.5 shows as "75.5". The weight picker finds its start row by matching this text
        // against weightValues.
        String display_weight = String.format(Locale.ENGLISH, "%.1f", weightValue).replace(",", ".");
        txtWeightGoal.setText(display_weight);
        txtWeightUnit.setText(" " + unit);
    }

    /**
     * Rebuilds the four display lists. Only the weight list depends on the unit: when the code is
     * 2, each kilogram step from 20 to 199.5 is converted to pounds. Row i therefore means the
     * same kilogram value in either unit.
     */
    private void initializePickerValues() {

        int weightUnit = userSettingsCopy.getIntSetting("config_scale_unit");

        intervalValues = new ArrayList<>();
        for (int i = MIN_VALUE_INTERVAL; i < MAX_VALUE_INTERVAL; i += INTERVAL_INTERVAL) {
            intervalValues.add(String.valueOf(i));
        }

        weightValues = new ArrayList<>();
        // Adding 0.5 to a double is exact at these sizes, so the loop yields exactly 360 values
        // and stops before 200.
        for (double j = MIN_VALUE_WEIGHT; j < MAX_VALUE_WEIGHT; j += INTERVAL_WEIGHT) {
            double weight = j;
            if (weightUnit == 2) {
                weight = WeightUtils.kgToLb(j);
            }
            weightValues.add(Utils.formatToString(weight).replace(",", "."));
        }

        imcValues = new ArrayList<>();
        // Same stepping as the weight list: 18.0, 18.5 ... 24.5, which is 14 labels.
        for (double k = MIN_VALUE_IMC; k < MAX_VALUE_IMC; k += INTERVAL_IMC) {
            double imc = k;
            imcValues.add(Utils.formatToString(imc).replace(",", "."));
        }

        fatValues = new ArrayList<>();
        for (int z = MIN_VALUE_FAT; z < MAX_VALUE_FAT; z += INTERVAL_FAT) {
            fatValues.add(String.valueOf(z));
        }
    }

    /**
     * Builds a NumberPicker over one of the display lists, chosen by type, and shows it in a
     * dialog. The picker's values are the indices 0..size-1, labelled with the list strings, and
     * it starts on the index whose string equals the current text view. An unknown type leaves
     * dialogId at -1 and the picker unconfigured.
     */
    public void generateNumberPickerDialog(final String type) {

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        NumberPicker np = new NumberPicker(getActivity());
        int dialogId = -1;

        switch (type) {
            case DIALOG_CONFIG_MEASUREMENT_INTERVAL:
                dialogId = 0;
                break;
            case DIALOG_CONFIG_WEIGHT_GOAL:
                dialogId = 1;
                break;
            case DIALOG_CONFIG_IMC_GOAL:
                dialogId = 2;
                break;
            case DIALOG_CONFIG_FAT_GOAL:
                dialogId = 3;
                break;
        }

        switch (dialogId) {
            case 0:
                np.setMinValue(0);
                np.setMaxValue(intervalValues.size() - 1);
                np.setDisplayedValues(intervalValues.toArray(new String[intervalValues.size()]));
                // indexOf returns -1 when the text view holds a string that is not in the list,
                // for example an interval outside 1..29.
                np.setValue(intervalValues.indexOf(txtMeasurementInterval.getText().toString()));
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                // Seeding indexSelected here means that pressing Accept without moving the wheel
                // saves the row the picker is showing.
                indexSelected = np.getValue();
                np.setWrapSelectorWheel(true);
                np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        indexSelected = newVal;
                    }
                });

                break;
            case 1:
                np.setMinValue(0);
                np.setMaxValue(weightValues.size() - 1);
                np.setDisplayedValues(weightValues.toArray(new String[weightValues.size()]));
                np.setValue(weightValues.indexOf(txtWeightGoal.getText().toString()));
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = np.getValue();
                np.setWrapSelectorWheel(true);
                np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        indexSelected = newVal;
                    }
                });
                break;
            case 2:
                np.setMinValue(0);
                np.setMaxValue(imcValues.size() - 1);
                np.setDisplayedValues(imcValues.toArray(new String[imcValues.size()]));
                np.setValue(imcValues.indexOf(txtImcGoal.getText().toString()));
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = np.getValue();
                np.setWrapSelectorWheel(true);
                np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        indexSelected = newVal;
                    }
                });
                break;
            case 3:
                np.setMinValue(0);
                np.setMaxValue(fatValues.size() - 1);
                np.setDisplayedValues(fatValues.toArray(new String[fatValues.size()]));
                np.setValue(fatValues.indexOf(txtFatGoal.getText().toString()));
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                indexSelected = np.getValue();
                np.setWrapSelectorWheel(true);
                np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        indexSelected = newVal;
                    }
                });
                break;
        }

        b.setView(np);
        // These empty handlers only create the buttons. The Accept behaviour is attached after
        // show(), so it can read indexSelected and choose when to dismiss.
        b.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final AlertDialog dialog = b.create();
        dialog.show();
        // The dialog's buttons are fetched only after show(), which is why this step follows it.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // type is mapped to the same ids as above, so each case here pairs with the list
                // the picker was set up with.
                int dialogId = -1;

                switch (type) {
                    case DIALOG_CONFIG_MEASUREMENT_INTERVAL:
                        dialogId = 0;
                        break;
                    case DIALOG_CONFIG_WEIGHT_GOAL:
                        dialogId = 1;
                        break;
                    case DIALOG_CONFIG_IMC_GOAL:
                        dialogId = 2;
                        break;
                    case DIALOG_CONFIG_FAT_GOAL:
                        dialogId = 3;
                        break;
                }

                switch (dialogId) {
                    case 0:
                        String interval = intervalValues.get(indexSelected);
                        setSetting("config_scale_interval", interval);
                        txtMeasurementInterval.setText(interval);
                        break;
                    case 1:
                        String kg_unit;
                        // The picked label is in the display unit. For code 2 it is converted back
                        // with WeightUtils.lbToKg, so the setting is stored in kilograms with one
                        // decimal. The text view keeps the picked label, so the next picker opens
                        // on the same row. For example, in kg, picking "75.5" stores "75.5".
                        String value_selected = weightValues.get(indexSelected);
                        Double value_selected_double = Double.valueOf(value_selected);
                        int actual_weight_unit = userSettingsCopy.getIntSetting("config_scale_unit");
                        if (actual_weight_unit == 2) {
                            kg_unit = String.format(Locale.ENGLISH, "%.1f", WeightUtils.lbToKg(value_selected_double)).replace(",", ".");
                            setSetting("config_scale_weight_goal",
                                    kg_unit);
                            txtWeightGoal.setText(value_selected);
                        } else {
                            kg_unit = String.format(Locale.ENGLISH, "%.1f", value_selected_double).replace(",", ".");
                            setSetting("config_scale_weight_goal",
                                    kg_unit);
                            txtWeightGoal.setText(value_selected);
                        }
                        break;
                    case 2:
                        // IMC labels come from Utils.formatToString, so any comma is turned into a
                        // dot before the value is stored and shown.
                        String imc = imcValues.get(indexSelected).replace(",", ".");
                        setSetting("config_scale_imc_goal", imc);
                        txtImcGoal.setText(imc);
                        break;
                    case 3:
                        String fat = fatValues.get(indexSelected);
                        setSetting("config_scale_fat_goal", fat);
                        txtFatGoal.setText(fat);
                        break;
                }
                // The dialog closes only here, after the setting and the text view have been
                // updated.
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a name and e-mail form, either to add a contact (type "dialog_add_contact", position
     * -1) or to edit one (type "dialog_edit_contact", with the entry's position). In edit mode the
     * fields, title and message are filled from contacts.get(position); in add mode, hints are
     * shown instead.
     */
    private void createDialog(final String type, final int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText cName = new EditText(getActivity());
        cName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (type == "dialog_edit_contact") {
            cName.setText(contacts.get(position).getName());
        } else {
            cName.setHint(getString(R.string.config_name_hint));
        }
        cName.setPadding((int) getResources().getDimension(R.dimen.padding_medium),
                (int) getResources().getDimension(R.dimen.padding_medium),
                (int) getResources().getDimension(R.dimen.padding_medium),
                (int) getResources().getDimension(R.dimen.padding_medium));
        layout.addView(cName);

        final EditText cEmail = new EditText(getActivity());
        cEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (type == "dialog_edit_contact") {
            cEmail.setText(contacts.get(position).getEmail());
        } else {
            cEmail.setHint(getString(R.string.config_email_hint));
        }
        cEmail.setPadding((int) getResources().getDimension(R.dimen.padding_medium),
                (int) getResources().getDimension(R.dimen.padding_medium),
                (int) getResources().getDimension(R.dimen.padding_medium),
                (int) getResources().getDimension(R.dimen.padding_medium));
        layout.addView(cEmail);

        // One params object gives both fields full width, side margins and spacing above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) getResources().getDimension(R.dimen.margin_small), (int) getResources().getDimension(R.dimen.padding_large), (int) getResources().getDimension(R.dimen.margin_small), 0);
        cName.setLayoutParams(params);
        cEmail.setLayoutParams(params);

        if (type == "dialog_edit_contact") {
            b.setMessage(String.format(activity.getString(R.string.edit_space), contacts.get(position).getName()));
            b.setTitle(String.format(getString(R.string.editing_space), contacts.get(position).getName()));
        } else {
            b.setMessage(R.string.add_contacts_name_and_email);
            b.setTitle(R.string.creating_contact);
        }

        b.setView(layout);

        // The button label depends on the mode; the click handler is replaced after show() below.
        b.setPositiveButton((type == "dialog_add_contact") ? getResources().getString(R.string.create) : getResources().getString(R.string.edit_user), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final AlertDialog dialog = b.create();
        dialog.show();
        // Replaced after show() so the dialog stays open when validation fails
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = cName.getText().toString();
                final String email = cEmail.getText().toString();
                boolean validateEmail = Utils.isEmailValid(email);
                boolean dismiss = false;

                // The form is accepted only when Utils.isEmailValid passes and the name is not
                // empty. Otherwise the dialog stays open with an error on the e-mail field, or on
                // the name field when only the name is missing.
                if (validateEmail && !name.isEmpty() && name != "") {
                    dismiss = true;

                    if (type == "dialog_add_contact") {
                        // Add path: a progress dialog covers the work while the DGContact is built
                        // on a background thread with the user's token and device 6. The list
                        // change, adapter refresh, scroll to the end and progress dismissal are
                        // then posted back to the UI thread.
                        final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.creating_contact),
                                String.format(activity.getString(R.string.creating_contact_space), name, email), true);
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                final DGContact contact = new DGContact(name, email, DagaApplication.getInstance().getUserData().getToken(), 6);
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        contacts.add(contact);
                                        mAdapter.notifyDataSetChanged();
                                        lvConfigEmails.smoothScrollToPosition(mAdapter.getCount());

                                        progress.dismiss();
                                    }
                                });
                            }
                        });
                        t.start();
                    } else {
                        final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.editing_contact), String.format(activity.getString(R.string.editing_contact_space), name, email), true);
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Edit path: the entry is replaced in place (removed, then
                                    // added at the same index), so its position in the list and
                                    // adapter stays the same. An exception while building the
                                    // contact is printed and the list is not changed.
                                    final DGContact contact = new DGContact(name, email, DagaApplication.getInstance().getUserData().getToken(), 6);

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            contacts.remove(position);
                                            contacts.add(position, contact);
                                            mAdapter.notifyDataSetChanged();
                                            progress.dismiss();
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        t.start();
                    }
                } else if (!Utils.isEmailValid(email)) {
                    cEmail.setError(getString(R.string.error_invalid_email));
                    cEmail.requestFocus();
                } else {
                    cName.setError(getString(R.string.error_field_required));
                    cName.requestFocus();
                }

                // The form closes right after a valid submit; the list update finishes later on
                // the UI thread.
                if (dismiss) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * Adapter callback that opens the contact form in edit mode for the tapped entry.
     */
    @Override
    public void onEdit(final int position) {
        createDialog("dialog_edit_contact", position);
    }

    /**
     * Adapter callback that asks for confirmation, naming the contact, and on Delete removes the
     * entry at position and refreshes the adapter. The removal changes only the local list; it is
     * persisted with the rest of the screen on save.
     */
    @Override
    public void onRemove(final int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(String.format(activity.getString(R.string.do_you_want_to_delete), contacts.get(position).getName()));
        b.setTitle(String.format(activity.getString(R.string.deleting), contacts.get(position).getName()));

        b.setPositiveButton(activity.getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        b.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final AlertDialog dialog = b.create();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name and email are read for the progress text before the entry at position
                // is removed on the UI thread.
                final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.deleting_contact), String.format(activity.getString(R.string.deleting_contact_with_email), contacts.get(position).getName(), contacts.get(position).getEmail()), true);

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Removal and the adapter notification both run on the UI thread, the
                        // notification after the list has changed.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                contacts.remove(position);
                                mAdapter.notifyDataSetChanged();
                                progress.dismiss();
                            }
                        });
                    }
                });
                t.start();

                // The confirmation dialog closes at once, while the removal is still queued for
                // the UI thread.
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows or hides the progress indicator through showProgress; TaskSaveData locks the view
     * before its work and unlocks it afterwards.
     */
    public void lockView(boolean lock) {
        showProgress(lock);
    }

    /**
     * Saves the screen's state off the UI thread and reports the result. The response starts with
     * error -1 and becomes 0 only after the database write succeeds and the server call returns,
     * so onPostExecute shows success only on that path.
     */
    private class TaskSaveData extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        public TaskSaveData() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // Result reported when the database update returns false or any step throws.
            DGObjectResponse res = new DGObjectResponse(-1, null);

            try {
                //Save changes in db
                boolean isCompleted = DagaApplication.getInstance().getDbManager().updateUserSettingsAndContacts(userSettingsCopy, contacts, 6, DagaApplication.getInstance().getActualUser().getToken());

                //If completed: connect to the server
                if (isCompleted) {
                    //First update the local values
                    DagaApplication.getInstance().getActualUser().addOrUpdateSettings(userSettingsCopy);
                    // The local user is updated only after the database accepts the change, and
                    // before sending, because sendUserSettings takes the current user object.
                    DagaApplication.getInstance().getActualUser().replaceContactsForDevice(contacts, 6);

                    //Finally send the values to the server
                    res = RESTManager.sendUserSettings(DagaApplication.getInstance().getActualUser());
                    // The error code is set to 0 here, so once the server call returns,
                    // onPostExecute treats the result as success.
                    res.setError(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(final DGObjectResponse res) {
            // An error code of 0 or above shows the saved toast. Otherwise the response object, if
            // present, is shown as the message, or an empty toast is shown.
            if (res.getError() >= 0) {
                DagaApplication.getInstance().getDbManager();
                try {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.configuration_saved, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), res.getObject() != null ? (String) res.getObject() : "", Toast.LENGTH_SHORT).show();
            }

            // Unlocks the view in both branches.
            lockView(false);
        }
    }
}
