/*
 * Form for entering a weight measurement by hand, in kilograms or pounds, with optional
 * body-composition values and a chosen date and time. The date and time pickers write into one
 * Calendar that starts at the moment the screen is created, and the two unit labels act as a
 * toggle whose selected state is read when saving. On save the weight is required and every filled
 * field must parse as a decimal. The record is then built in kilograms, stored locally, passed to
 * the application's sendRecord and to FitUtils, and the screen closes.
 */
package es.zenravia.daga.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ManualWeightActivity extends BaseAppCompatActivity{
    private static final String TAG = ManualWeightActivity.class.getSimpleName();

    //region props
    private Calendar calendarDateTimeSelected;
    /**
     * Read in initGUI for its settings and fetched again when IMC has to be computed at save.
     */
    private DGUser currentUser;
    /**
     * Taken from the current user in initGUI; only the scale unit setting is read from it.
     */
    DGSettingList settingList;
    //endregion

    //region UI Components
    TextView manualWeight_weightUnitLabel, manualWeight_txtKg, manualWeight_txtLb, manualWeight_measurementDateLabel,
        manualWeight_measurementDate_dateLabel, manualWeight_measurementDate_timeLabel, manualWeight_weightLabel,
        manualWeight_imcLabel, manualWeight_fatPercentageLabel, manualWeight_visceralFatLabel,
        manualWeight_muscleLabel, manualWeight_waterPercentageLabel, manualWeight_bonesWeightLabel,
        manualWeight_bmrLabel, manualWeight_saveButton;

    LinearLayout manualWeight_measurementDate_timeContainer, manualWeight_measurementDate_dateContainer;
    EditText manualWeight_measurementDate_dateEditText, manualWeight_measurementDate_timeEditText, manualWeight_weightEditText,
        manualWeight_imcEditText, manualWeight_fatPercentageEditText, manualWeight_visceralFatEditText,
        manualWeight_muscleEditText, manualWeight_waterPercentageEditText, manualWeight_bonesWeightEditText,
        manualWeight_bmrEditText;
    //endregion

    //region methods for override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_weight);

        // Starts at the current date and time; the pickers overwrite only year, month and day or
        // hour and minute, so seconds and milliseconds keep the values from this moment.
        calendarDateTimeSelected = Calendar.getInstance();

        // initComponents must run before initListeners and initGUI, which use the views it looks
        // up.
        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {

        manualWeight_weightUnitLabel    = (TextView) findViewById(R.id.manualWeight_weightUnitLabel);
        manualWeight_txtKg              = (TextView) findViewById(R.id.manualWeight_txtKg);
        manualWeight_txtLb              = (TextView) findViewById(R.id.manualWeight_txtLb);

        manualWeight_measurementDateLabel       = (TextView) findViewById(R.id.manualWeight_measurementDateLabel);
        manualWeight_measurementDate_dateLabel  = (TextView) findViewById(R.id.manualWeight_measurementDate_dateLabel);
        manualWeight_measurementDate_timeLabel  = (TextView) findViewById(R.id.manualWeight_measurementDate_timeLabel);
        manualWeight_weightLabel                = (TextView) findViewById(R.id.manualWeight_weightLabel);

        manualWeight_imcLabel               = (TextView) findViewById(R.id.manualWeight_imcLabel);
        manualWeight_fatPercentageLabel     = (TextView) findViewById(R.id.manualWeight_fatPercentageLabel);
        manualWeight_visceralFatLabel       = (TextView) findViewById(R.id.manualWeight_visceralFatLabel);
        manualWeight_muscleLabel            = (TextView) findViewById(R.id.manualWeight_muscleLabel);
        manualWeight_waterPercentageLabel   = (TextView) findViewById(R.id.manualWeight_waterPercentageLabel);
        manualWeight_bonesWeightLabel       = (TextView) findViewById(R.id.manualWeight_bonesWeightLabel);
        manualWeight_bmrLabel               = (TextView) findViewById(R.id.manualWeight_bmrLabel);

        manualWeight_saveButton             = (TextView) findViewById(R.id.manualWeight_saveButton);

        //region Edit Texts
        manualWeight_measurementDate_dateEditText = (EditText) findViewById(R.id.manualWeight_measurementDate_dateEditText);
        manualWeight_measurementDate_timeEditText = (EditText) findViewById(R.id.manualWeight_measurementDate_timeEditText);

        manualWeight_weightEditText     = (EditText) findViewById(R.id.manualWeight_weightEditText);
        manualWeight_imcEditText        = (EditText) findViewById(R.id.manualWeight_imcEditText);
        manualWeight_fatPercentageEditText = (EditText) findViewById(R.id.manualWeight_fatPercentageEditText);
        manualWeight_visceralFatEditText = (EditText) findViewById(R.id.manualWeight_visceralFatEditText);
        manualWeight_muscleEditText     = (EditText) findViewById(R.id.manualWeight_muscleEditText);
        manualWeight_waterPercentageEditText= (EditText) findViewById(R.id.manualWeight_waterPercentageEditText);
        manualWeight_bonesWeightEditText= (EditText) findViewById(R.id.manualWeight_bonesWeightEditText);
        manualWeight_bmrEditText        = (EditText) findViewById(R.id.manualWeight_bmrEditText);
        //endregion

        manualWeight_measurementDate_dateContainer  = (LinearLayout) findViewById(R.id.manualWeight_measurementDate_dateContainer);
        manualWeight_measurementDate_timeContainer  = (LinearLayout) findViewById(R.id.manualWeight_measurementDate_timeContainer);
    }

    @Override
    protected void initFonts() {

    }

    @Override
    protected void initListeners() {

        // After initGUI, kg and lb act as a two-state toggle with exactly one label selected;
        // attemptSave reads only the lb label's state.
        manualWeight_txtKg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualWeight_txtKg.setSelected(true);
                manualWeight_txtLb.setSelected(false);
            }
        });

        manualWeight_txtLb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualWeight_txtKg.setSelected(false);
                manualWeight_txtLb.setSelected(true);
            }
        });

        View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the currently selected date, so reopening it shows the last
                // choice.
                DatePickerDialog datePickerDialog = new DatePickerDialog(ManualWeightActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        calendarDateTimeSelected.set(Calendar.YEAR, i);
                        calendarDateTimeSelected.set(Calendar.MONTH, i1);
                        calendarDateTimeSelected.set(Calendar.DAY_OF_MONTH, i2);

                        // A date on the current day shows the localized today string instead of
                        // dd/MM/yyyy, matching the initial text set in initGUI.
                        if (Utils.isSameDay(calendarDateTimeSelected, Calendar.getInstance())) {
                            manualWeight_measurementDate_dateEditText.setText(getString(R.string.today));
                        } else {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            manualWeight_measurementDate_dateEditText.setText(simpleDateFormat.format(calendarDateTimeSelected.getTime()));
                        }
                    }

                }, calendarDateTimeSelected.get(Calendar.YEAR), calendarDateTimeSelected.get(Calendar.MONTH), calendarDateTimeSelected.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        };

        View.OnClickListener timeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in 24-hour mode on the selected hour and minute, and the result is shown
                // as HH:mm, so 7:05 PM appears as 19:05.
                TimePickerDialog timePickerDialog = new TimePickerDialog(ManualWeightActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        calendarDateTimeSelected.set(Calendar.HOUR_OF_DAY, i);
                        calendarDateTimeSelected.set(Calendar.MINUTE, i1);

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                        manualWeight_measurementDate_timeEditText.setText(simpleDateFormat.format(calendarDateTimeSelected.getTime()));
                    }
                }, calendarDateTimeSelected.get(Calendar.HOUR_OF_DAY), calendarDateTimeSelected.get(Calendar.MINUTE), true);

                timePickerDialog.show();
            }
        };

        // The container and the edit text share the same picker, so a tap anywhere on the row
        // opens it.
        manualWeight_measurementDate_dateContainer.setOnClickListener(dateClickListener);

        manualWeight_measurementDate_dateEditText.setOnClickListener(dateClickListener);

        manualWeight_measurementDate_timeContainer.setOnClickListener(timeClickListener);

        manualWeight_measurementDate_timeEditText.setOnClickListener(timeClickListener);

        manualWeight_saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });
    }

    @Override
    protected void initGUI() {
        super.setUpToolbar(this.getString(R.string.add_weight));

        // The date field starts as today and the time field as now, matching the Calendar created
        // in onCreate.
        manualWeight_measurementDate_dateEditText.setText(this.getString(R.string.today));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

        manualWeight_measurementDate_timeEditText.setText(simpleDateFormat.format(calendarDateTimeSelected.getTime()));

        currentUser = DagaApplication.getInstance().getActualUser();

        // An actual user must already be set when this screen opens, since its settings are read
        // here.
        settingList = currentUser.getSettingList();

        // 2 = pounds
        if (settingList.getIntSetting("config_scale_unit").intValue() == 2)  manualWeight_txtLb.setSelected(true);
        else manualWeight_txtKg.setSelected(true);
    }
    //endregion

    //region methods
    private void attemptSave(){
        // Clears errors left by a previous attempt before validating again.
        manualWeight_weightEditText.setError(null);

        String sWeight = manualWeight_weightEditText.getText().toString();

        View focusView = null;

        boolean cancel = false;

        // Weight is mandatory and must parse; when it fails, focus goes to it even if later fields
        // also fail.
        if (TextUtils.isEmpty(sWeight)) {
            manualWeight_weightEditText.setError(getString(R.string.error_field_required));
            focusView = manualWeight_weightEditText;
            cancel = true;
        } else if (parseDecimal(sWeight) == null) {
            manualWeight_weightEditText.setError(getString(R.string.error_invalid_value));
            focusView = manualWeight_weightEditText;
            cancel = true;
        }

        // Optional fields may be empty, but if filled they must parse; each invalid one is
        // flagged, and it gets focus only if the weight was valid and no earlier optional field
        // failed.
        for (EditText optionalField : new EditText[]{manualWeight_imcEditText, manualWeight_fatPercentageEditText,
                manualWeight_visceralFatEditText, manualWeight_muscleEditText, manualWeight_waterPercentageEditText,
                manualWeight_bonesWeightEditText, manualWeight_bmrEditText}) {
            optionalField.setError(null);
            String sValue = optionalField.getText().toString();
            if (!sValue.isEmpty() && parseDecimal(sValue) == null) {
                optionalField.setError(getString(R.string.error_invalid_value));
                if (focusView == null) focusView = optionalField;
                cancel = true;
            }
        }

        // cancel is only set together with a focusView, so focusView is never null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Data from UI
            DGWeightScaleRecord weightScaleRecord =new DGWeightScaleRecord();

            // Unboxing cannot fail here because validation already rejected any weight that
            // parseDecimal cannot read.
            double weight = parseDecimal(sWeight);

            // The weight is always stored in kilograms, so the typed value is converted when the
            // lb label is selected.
            if(manualWeight_txtLb.isSelected()) weight = WeightUtils.lbToKg(weight);

            weightScaleRecord.setWeightKg(weight);

            String sIMC = manualWeight_imcEditText.getText().toString();
            if (!sIMC.isEmpty()) weightScaleRecord.setImc(parseDecimal(sIMC));
            else {
                // A blank IMC is computed as kilograms divided by height in metres squared, using
                // the user's cms / 100 or 1.7 m when no user is set; for example, 70 kg at 175 cm
                // gives 70 / 3.0625 ≈ 22.9, and 70 kg with the 1.7 m default gives 70 / 2.89 ≈
                // 24.2.
                double imc = 1.7d;
                currentUser = DagaApplication.getInstance().getActualUser();

                if(currentUser != null) imc = currentUser.getCms() / 100.0;

                imc = weight / (imc * imc);
                weightScaleRecord.setImc(imc);
            }

            // Blank optional values are stored as -1 rather than left unset; the same holds for
            // visceral fat, muscle, water, bone and BMR below.
            String sFatPercentage = manualWeight_fatPercentageEditText.getText().toString();
            if (!sFatPercentage.isEmpty()) weightScaleRecord.setFatPercentage(parseDecimal(sFatPercentage));
            else weightScaleRecord.setFatPercentage(-1d);

            String sVisceralFat = manualWeight_visceralFatEditText.getText().toString();
            if (!sVisceralFat.isEmpty()) weightScaleRecord.setVisceralPercent(parseDecimal(sVisceralFat));
            else weightScaleRecord.setVisceralPercent(-1d);

            String sMuscle = manualWeight_muscleEditText.getText().toString();
            if (!sMuscle.isEmpty()) weightScaleRecord.setMusclePercentage(parseDecimal(sMuscle));
            else weightScaleRecord.setMusclePercentage(-1d);

            String sWaterPercentage = manualWeight_waterPercentageEditText.getText().toString();
            if (!sWaterPercentage.isEmpty()) weightScaleRecord.setWaterPercentage(parseDecimal(sWaterPercentage));
            else weightScaleRecord.setWaterPercentage(-1d);

            String sBonesWeight = manualWeight_bonesWeightEditText.getText().toString();
            if (!sBonesWeight.isEmpty()) {
                double boneKg = parseDecimal(sBonesWeight);
                // Bone weight is the only optional value converted from pounds, because it is a
                // mass; the percentages and BMR are stored as typed.
                if(manualWeight_txtLb.isSelected()) boneKg = WeightUtils.lbToKg(boneKg);
                weightScaleRecord.setBoneKg(boneKg);
            }
            else weightScaleRecord.setBoneKg(-1d);

            String sBMR = manualWeight_bmrEditText.getText().toString();
            if (!sBMR.isEmpty()) weightScaleRecord.setBmrKcal(parseDecimal(sBMR));
            else weightScaleRecord.setBmrKcal(-1d);

            // Uses the picked date and time, or the screen's creation time when neither picker was
            // used.
            weightScaleRecord.setDate(calendarDateTimeSelected.getTimeInMillis());
            // The placeholder id -1 is replaced below by the id that addRecord returns; the server
            // id stays null and the status is 0 at this point.
            weightScaleRecord.setId(-1);
            weightScaleRecord.setIdServer(null);
            weightScaleRecord.setStatus(0);
            // The record is tied to the actual user by token, the same key LoginCompanyActivity
            // uses to look up stored users.
            weightScaleRecord.setUser(DagaApplication.getInstance().getActualUser().getToken());

            // The record is stored locally first, so the one handed to sendRecord and FitUtils
            // carries its local id.
            weightScaleRecord.setId(DagaApplication.getInstance().getDbManager().addRecord(weightScaleRecord));

            DagaApplication.getInstance().sendRecord(weightScaleRecord);

            FitUtils.sendWeight(weightScaleRecord);

            Toast.makeText(ManualWeightActivity.this, getString(R.string.weight_saved_content), Toast.LENGTH_LONG).show();

            // The screen closes only after a successful save; failed validation keeps it open with
            // the errors shown.
            finish();
        }
    }

    /**
     * Accepts a comma as the decimal separator, so "72,5" becomes 72.5, and returns null instead
     * of throwing when the text is not a number, which attemptSave treats as invalid input.
     */
    private static Double parseDecimal(String value) {
        try {
            return Double.parseDouble(value.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
    //endregion
}
