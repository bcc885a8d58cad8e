/*
 * Lets the user edit a thermometer configuration for device 5: temperature unit, a
 * high-temperature threshold, a vibration toggle and a list of alert contacts with name and email.
 * onCreateView pulls a settings subset and a contact list from the current user. Every control
 * then writes into the in-memory userSettingsCopy through setSetting, or changes the contacts list
 * on the UI thread. A unit change rebuilds both the displayed threshold and the picker's value
 * list, while the threshold itself is kept in Celsius. Nothing is persisted until the save menu
 * item runs TaskSaveData, which writes settings and contacts to the database, updates the user
 * object and sends the settings over REST.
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
import es.zenravia.daga.utils.TemperatureUtils;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the adapter's EditContactsListener so that edit and remove actions on a contact row
 * call back into onEdit and onRemove with that row's position.
 */
public class FragmentConfigThermometer extends BaseFragment implements ConfigContactsAdapter.EditContactsListener {

    private LinearLayout llTemperatureUnit, llHighTemp, llVibration;
    private ImageView btnCelsius, btnFahrenheit;
    private TextView txtCelsius, txtFahrenheit, btnConfigAddContact;
    private TextView txtHighTemp, txtHighTempUnit;
    private SwitchCompat swVibration;
    private ConfigContactsAdapter mAdapter;
    /**
     * Display strings for the threshold picker, in the current unit; entry k stands for
     * (MIN_VALUE_TEMP + k) tenths of a degree Celsius, converted when the unit is farenheit.
     */
    private ArrayList<String> highTempValues;
    private ListView lvConfigEmails;
    private View mProgressView;
    /**
     * Settings subset for device 5 that all controls edit; it only reaches storage when
     * TaskSaveData saves it.
     */
    private DGSettingList userSettingsCopy;
    /**
     * Rows shown by mAdapter; add, edit and remove change this list on the UI thread and then
     * notify the adapter.
     */
    private ArrayList<DGContact> contacts;
    /**
     * Picker position last chosen in the threshold dialog, read by its accept button.
     */
    private int indexSelected;

    /**
     * Type key passed to generateNumberPickerDialog, which checks it against the same literal.
     */
    private static final String DIALOG_CONFIG_HIGH_TEMP = "DIALOG_CONFIG_HIGH_TEMP";
    // picker range in tenths of a degree Celsius
    private static final int MIN_VALUE_TEMP = 280;
    /**
     * The loop in initializePickerValues stops before this bound, so the last entry is 41.9, not
     * 42.0, giving 140 entries in all.
     */
    private static final int MAX_VALUE_TEMP = 420;
    /**
     * Step between picker entries in tenths of a degree, so consecutive entries differ by 0.1.
     */
    private static final int INTERVAL_TEMP = 1;

    /**
     * Creates the fragment with an empty argument Bundle; no arguments are read back.
     */
    public static FragmentConfigThermometer newInstance() {
        FragmentConfigThermometer fragment = new FragmentConfigThermometer();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_config_thermometer, container, false);
        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_thermometer_config));

        // Settings and contacts must be loaded before the init calls below, since initGUI and
        // initializePickerValues read userSettingsCopy and the adapter is built over contacts.
        userSettingsCopy = DagaApplication.getInstance().getActualUser().getSettingList().getSubsetForDevice(5);
        contacts = DagaApplication.getInstance().getActualUser().getContactsForDevice(5);

        // initComponents must run first; the listeners and GUI setup dereference the views it
        // looks up.
        initComponents(layout);
        initListeners();
        initGUI();
        initializePickerValues();

        return layout;
    }

    private void initComponents(View layout) {
        txtHighTemp = (TextView) layout.findViewById(R.id.thermometerConfig_txtHighTemp);
        txtCelsius = (TextView) layout.findViewById(R.id.thermometerConfig_txtCelsius);
        txtFahrenheit = (TextView) layout.findViewById(R.id.thermometerConfig_txtFahrenheit);
        txtHighTempUnit = (TextView) layout.findViewById(R.id.thermometerConfig_txtHighTempUnit);
        llTemperatureUnit = (LinearLayout) layout.findViewById(R.id.thermometerConfig_llTemperatureUnit);
        llHighTemp = (LinearLayout) layout.findViewById(R.id.thermometerConfig_llHighTemp);
        llVibration = (LinearLayout) layout.findViewById(R.id.thermometerConfig_llVibration);
        btnCelsius = (ImageView) layout.findViewById(R.id.thermometerConfig_btnCelsius);
        btnFahrenheit = (ImageView) layout.findViewById(R.id.thermometerConfig_btnFahrenheit);
        swVibration = (SwitchCompat) layout.findViewById(R.id.thermometerConfig_swVibration);
        mProgressView = layout.findViewById(R.id.progressBar);
        lvConfigEmails = (ListView) layout.findViewById(R.id.thermometerConfig_lvConfigEmails);
        btnConfigAddContact = (TextView) layout.findViewById(R.id.thermometerConfig_btnConfigAddContact);
    }

    private void initListeners() {

        llHighTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                generateNumberPickerDialog(DIALOG_CONFIG_HIGH_TEMP);

            }
        });

        llVibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchVibrationButton();
            }
        });

        // Tapping the whole row toggles the unit, while each of the two buttons selects one unit
        // directly.
        llTemperatureUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTemperatureUnitButton();
            }
        });

        btnCelsius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTemperatureUnit("celsius");
            }
        });

        btnFahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTemperatureUnit("farenheit");
            }
        });

        btnConfigAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add mode never reads the position, so -1 is passed.
                createDialog("dialog_add_contact", -1);
            }
        });

    }

    /**
     * Every edit passes through here with the current user's token and device 5, so changes build
     * up in userSettingsCopy until saved.
     */
    private void setSetting(String key, String value) {
        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(),
                5, key, value);
    }

    private void switchVibrationButton() {
        // The stored value is negated and written back as "true" or "false"; the switch is then
        // set from that value rather than tracking its own state.
        boolean vibrationOn = !userSettingsCopy.getBooleanSetting("config_thermometer_sound");
        setSetting("config_thermometer_sound", String.valueOf(vibrationOn));

        swVibration.setChecked(vibrationOn);
    }

    private void setTemperatureUnit(String unit) {

        // The unit must be stored first, because initializePickerValues and
        // setTemperatureTextviews read it back from userSettingsCopy.
        setSetting("config_thermometer_unit", unit);

        // A unit matching neither case leaves the button images and text colors as they were.
        switch (unit) {

            case "celsius":

                btnCelsius.setImageDrawable(getResources().getDrawable(R.drawable.config_button_selected_bg));
                btnFahrenheit.setImageDrawable(getResources().getDrawable(R.drawable.config_button_bg));

                txtCelsius.setTextColor(getResources().getColor(R.color.whitegrey));
                txtFahrenheit.setTextColor(getResources().getColor(R.color.list_default_pressed));
                break;

            case "farenheit":

                btnFahrenheit.setImageDrawable(getResources().getDrawable(R.drawable.config_button_selected_bg));
                btnCelsius.setImageDrawable(getResources().getDrawable(R.drawable.config_button_bg));

                txtFahrenheit.setTextColor(getResources().getColor(R.color.whitegrey));
                txtCelsius.setTextColor(getResources().getColor(R.color.list_default_pressed));
                break;
        }

        // Rebuilding the picker list puts its strings in the new unit, and refreshing the text
        // keeps txtHighTemp in the same format, so the next dialog can preselect it by indexOf.
        initializePickerValues();
        setTemperatureTextviews();

    }

    private void switchTemperatureUnitButton() {

        String temperatureUnit = userSettingsCopy.getStringSetting("config_thermometer_unit");

        // Toggles case-insensitively between the two units; any other stored value becomes empty,
        // which matches no case in setTemperatureUnit.
        if (temperatureUnit.equalsIgnoreCase("celsius")) {
            temperatureUnit = "farenheit";
        } else if(temperatureUnit.equalsIgnoreCase("farenheit")){
            temperatureUnit = "celsius";
        } else {
            temperatureUnit = "";
        }

        setSetting("config_thermometer_unit", temperatureUnit);

        setTemperatureUnit(temperatureUnit);
    }

    private void initGUI() {
        // setTemperatureUnit below refreshes these texts again after restyling the unit buttons
        // for the stored unit.
        setTemperatureTextviews();

        mAdapter = new ConfigContactsAdapter(getActivity(), contacts);
        mAdapter.addEditContactsListener(this);
        lvConfigEmails.setAdapter(mAdapter);

        String temperatureUnit = userSettingsCopy.getStringSetting("config_thermometer_unit");
        boolean vibration = userSettingsCopy.getBooleanSetting("config_thermometer_sound");

        swVibration.setChecked(vibration);

        setTemperatureUnit(temperatureUnit);

        // When Utils.isDkvUser() holds, the threshold value and unit use the dkv_green color.
        if(Utils.isDkvUser()){
            txtHighTemp.setTextColor(getResources().getColor(R.color.dkv_green));
            txtHighTempUnit.setTextColor(getResources().getColor(R.color.dkv_green));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_save_button, menu);
        // The same check swaps the save and devices menu icons for their dkv variants.
        if(Utils.isDkvUser()){
            menu.findItem(R.id.menu_item_save).setIcon(getResources().getDrawable(R.drawable.ic_save_menu_dkv));
            menu.findItem(R.id.menu_item_devices).setIcon(getResources().getDrawable(R.drawable.ic_menu_devices_dkv));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                TaskSaveData mTaskSaveData = new TaskSaveData();
                // On API 11 and later the save task runs on the pool executor; older releases call
                // execute with a single null argument. Returning true marks the item as handled.
                if (Build.VERSION.SDK_INT >= 11)
                    mTaskSaveData.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                else
                    mTaskSaveData.execute(new Void[]{(Void) null});
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void setTemperatureTextviews(){

        // The threshold is stored in Celsius and is converted only for display when the unit is
        // farenheit.
        float highTemp = userSettingsCopy.getFloatSetting("config_thermometer_temp");

        String temperatureUnit = getResources().getString(R.string.temperature_unit_celsius);

        if (userSettingsCopy.getStringSetting("config_thermometer_unit").equalsIgnoreCase("farenheit")) {
            temperatureUnit = getResources().getString(R.string.temperature_unit_fahrenheit);
            highTemp = TemperatureUtils.celsiusToFahrenheit(highTemp);
        }

        // Locale.ENGLISH forces a decimal point, so 38.5 shows as "38.5" even on comma locales;
        // this matches the point-separated strings in highTempValues.
        txtHighTemp.setText(String.format(Locale.ENGLISH, "%.1f", highTemp));
        txtHighTempUnit.setText(" " + temperatureUnit);

    }

    private void initializePickerValues(){

        String temperatureUnit = userSettingsCopy.getStringSetting("config_thermometer_unit");
        highTempValues = new ArrayList<>();

        // Walks the tenths from 280 up to 419; for example, i = 375 gives 37.5 Celsius before any
        // unit conversion.
        for(int i = MIN_VALUE_TEMP; i < MAX_VALUE_TEMP; i = i + INTERVAL_TEMP ) {

            float temp = (float)(i/(float)10);

            if(temperatureUnit.equalsIgnoreCase("farenheit")){
                temp = TemperatureUtils.celsiusToFahrenheit(temp);
            }

            // Commas from Utils.formatToString become points, so entries match txtHighTemp's
            // format and Float.valueOf can parse them on accept.
            highTempValues.add(Utils.formatToString(temp).replace(",","."));
        }
    }

    /**
     * Builds a NumberPicker over highTempValues, shows it in an AlertDialog, and on accept stores
     * the chosen threshold in Celsius and updates txtHighTemp.
     */
    public void generateNumberPickerDialog(final String type) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final NumberPicker np = new NumberPicker(getActivity());

        // The hash case runs its body only when the equals check confirms the type; any other type
        // gives a dialog with a bare picker.
        switch (type.hashCode()){

            case 1668498859:

                if(type.equals("DIALOG_CONFIG_HIGH_TEMP")) {
                    np.setMinValue(0);
                    // Picker values are indices 0 to size-1, and setDisplayedValues labels each
                    // index with its string.
                    np.setMaxValue(highTempValues.size() - 1);
                    np.setDisplayedValues(highTempValues.toArray(new String[highTempValues.size()]));
                    // Preselection relies on the shown text appearing verbatim in highTempValues;
                    // indexOf returns -1 when it does not.
                    np.setValue(highTempValues.indexOf(txtHighTemp.getText().toString()));
                    // Blocking descendant focus keeps the picker's inner text field from taking
                    // focus and opening the keyboard.
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // Seeding indexSelected lets accept without scrolling save the preselected
                    // value.
                    indexSelected = np.getValue();
                    np.setWrapSelectorWheel(true);
                    np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                            indexSelected = newVal;
                        }
                    });

                    alert.setMessage(R.string.highTempDescription);
                    alert.setTitle(R.string.temperature_high);
                }
                break;

        }

        alert.setView(np);
        // These empty listeners only create the buttons; the positive one is given its own click
        // handler after show().
        alert.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        // getButton only returns the button once the dialog is shown. A View listener set on it
        // replaces the default close behavior, so the dialog closes only through dismiss() below.
        Button buttonAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (type.hashCode()){

                    case 1668498859:

                        if(type.equals("DIALOG_CONFIG_HIGH_TEMP")) {

                            String newValue = highTempValues.get(indexSelected);
                            // Parses the displayed string back to a number, for example "37.5" to
                            // 37.5f.
                            Float valueFloat = Float.valueOf(newValue.replace(",","."));

                            String temperatureUnit = userSettingsCopy.getStringSetting("config_thermometer_unit");

                            // si esta en fahrenheit, hay que volver a convertir a Celsius
                            if(temperatureUnit.equalsIgnoreCase("farenheit")){
                                valueFloat = TemperatureUtils.fahrenheitToCelsius(valueFloat);
                            }

                            // The setting always receives a Celsius value, whatever unit is shown.
                            setSetting("config_thermometer_temp", String.valueOf(valueFloat));

                            // The label shows the picked string in the current unit, the same text
                            // the picker displayed.
                            txtHighTemp.setText(newValue);

                        }
                        break;

                }


                dialog.dismiss();

            }
        });

    }

    /**
     * Shows a name and email form for "dialog_add_contact" or "dialog_edit_contact"; in edit mode,
     * position indexes contacts for prefilling and replacement.
     */
    private void createDialog(final String type, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText cName = new EditText(getActivity());
        cName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Edit mode fills in the existing name; add mode shows a hint instead.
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
        cEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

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

        // One LayoutParams instance is shared by both fields, so they get identical width and
        // margins.
        LinearLayout.LayoutParams inputLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLayout.setMargins((int) getResources().getDimension(R.dimen.margin_small),
                (int) getResources().getDimension(R.dimen.padding_large),
                (int) getResources().getDimension(R.dimen.margin_small),
                0);

        cName.setLayoutParams(inputLayout);
        cEmail.setLayoutParams(inputLayout);

        // Titles and messages for edit mode embed the existing contact's name.
        if (type == "dialog_edit_contact") {
            alert.setMessage(String.format(activity.getString(R.string.edit_space), contacts.get(position).getName()));
            alert.setTitle(String.format(getString(R.string.editing_space), contacts.get(position).getName()));
        } else {
            alert.setMessage(R.string.add_contacts_name_and_email);
            alert.setTitle(R.string.creating_contact);
        }

        alert.setView(layout);

        // Only the button label differs between modes; its click handling is replaced after
        // show().
        if (type == "dialog_add_contact") {
            alert.setPositiveButton(getResources().getString(R.string.create), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
        } else {
            alert.setPositiveButton(getResources().getString(R.string.edit_user), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
        }


        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        // As in the picker dialog, overriding the button's listener keeps the form open when
        // validation fails.
        Button buttonAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String name = cName.getText().toString();
                final String email = cEmail.getText().toString();
                boolean closeDialog = false;

                // Both checks must pass: the email must satisfy Utils.isEmailValid and the name
                // must be non-empty.
                if (Utils.isEmailValid(email) && !name.isEmpty() && name != "") {

                    if (type == "dialog_add_contact") {

                        // Shows an indeterminate progress dialog until the UI-thread update below
                        // dismisses it.
                        final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.creating_contact),
                                String.format(activity.getString(R.string.creating_contact_space), name, email), true);

                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // The contact is built on a worker thread with the user's token
                                // and device 5. The list change is posted back to the UI thread
                                // because the adapter reads contacts there.
                                final DGContact contact = new DGContact(name, email,
                                        DagaApplication.getInstance().getUserData().getToken(),
                                        5);

                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        contacts.add(contact);
                                        mAdapter.notifyDataSetChanged();
                                        // Scrolls to the end so the appended row comes into view.
                                        lvConfigEmails.smoothScrollToPosition(mAdapter.getCount());

                                        progress.dismiss();
                                    }
                                });
                            }
                        });
                        thread.start();

                    } else {

                        final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.editing_contact),
                                String.format(activity.getString(R.string.editing_contact_space), name, email), true);

                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    final DGContact contact = new DGContact(name, email,
                                            DagaApplication.getInstance().getUserData().getToken(),
                                            5);

                                    // Update GUI in UI thread
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Removing and then inserting at the same index keeps
                                            // the edited contact in its original row.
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
                        });
                        thread.start();

                    }
                    // closeDialog is set only on valid input, so invalid input leaves the form
                    // open with an error shown.
                    closeDialog = true;

                } else if (!Utils.isEmailValid(email)) {
                    // The email error wins when both fields are invalid, so only one error shows
                    // at a time.
                    cEmail.setError(getString(R.string.error_invalid_email));
                    cEmail.requestFocus();
                } else {
                    // Reached only when the email is valid but the name is empty.
                    cName.setError(getString(R.string.error_field_required));
                    cName.requestFocus();
                }
                if (closeDialog)
                    dialog.dismiss();
            }
        });
    }

    @Override
    public void onEdit(int position) {
        // Reuses the contact form in edit mode for the tapped row.
        createDialog("dialog_edit_contact", position);
    }

    @Override
    public void onRemove(int position) {

        // Asks for confirmation before removing the contact at position, using its name in the
        // title and message.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(String.format(activity.getString(R.string.do_you_want_to_delete),
                contacts.get(position).getName()));
        alert.setTitle(String.format(activity.getString(R.string.deleting),
                contacts.get(position).getName()));
        alert.setPositiveButton(activity.getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        alert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        Button buttonAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Name and email are read for the progress message before the entry at position
                // is removed on the UI thread.
                final ProgressDialog progress = ProgressDialog.show(getActivity(), activity.getString(R.string.deleting_contact),
                        String.format(activity.getString(R.string.deleting_contact_with_email),
                                contacts.get(position).getName(),
                                contacts.get(position).getEmail()), true);

                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The removal runs on the UI thread, where the adapter reads the
                                // list, and the progress dialog closes right after the adapter is
                                // notified.
                                contacts.remove(position);
                                mAdapter.notifyDataSetChanged();
                                progress.dismiss();
                            }
                        });
                    }
                });
                thread.start();

                // The confirmation dialog closes at once; the progress dialog stays up until the
                // posted removal runs.
                dialog.dismiss();

            }
        });
    }

    /**
     * Shows or hides the progress UI.
     */
    public void lockView(boolean blocked) {
        showProgress(blocked);
    }

    /**
     * Saves settings and contacts off the UI thread, locking the view with the progress UI while
     * it runs.
     */
    private class TaskSaveData extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // This -1 response with a null object is returned unchanged when the database update
            // reports failure.
            DGObjectResponse response = new DGObjectResponse(-1, null);

            try {
                // first save data and contacts to bd
                if (DagaApplication.getInstance().getDbManager().updateUserSettingsAndContacts(userSettingsCopy, contacts,
                        5, DagaApplication.getInstance().getActualUser().getToken())) {

                    // actualizamos configuracion y contactos del termometro
                    DagaApplication.getInstance().getActualUser().addOrUpdateSettings(userSettingsCopy);
                    // The in-memory user is updated only after the database write succeeds, so the
                    // REST call sends the saved values.
                    DagaApplication.getInstance().getActualUser().replaceContactsForDevice(contacts, 5);

                    // The server's response decides whether the save is reported as successful.
                    response = RESTManager.sendUserSettings(DagaApplication.getInstance().getActualUser());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception becomes an error response whose object is the exception text,
                // shown in the failure toast.
                response = new DGObjectResponse(-1, e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            // A non-negative error code counts as success.
            if (response.getError() >= 0){
                try {
                    // getActivity() returns null once the fragment is detached; the catch keeps
                    // that failure from escaping onPostExecute.
                    Toast.makeText(getActivity().getApplicationContext(), R.string.configuration_saved, Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                // The response object is cast to String for the message; a null object shows an
                // empty toast.
                Toast.makeText(getActivity(), response.getObject() != null ? (String) response.getObject() : "", Toast.LENGTH_SHORT).show();
            }

            // Unlocks the view after either branch so the screen stays usable after a failed save.
            lockView(false);
        }

    }
}
