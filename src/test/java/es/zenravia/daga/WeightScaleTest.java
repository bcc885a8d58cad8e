package es.zenravia.daga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.ManualWeightActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.FragmentWeightScale;
import es.zenravia.daga.fragments.records.FragmentRecordsWeightScale;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.stubs.ble.ScalePeer;
import es.zenravia.daga.utils.WeightUtils;

/**
 * Tests built on openScale need the scale chosen as the current device; weightUnitConversions
 * touches no screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightScaleTest extends AppTest {

    /**
     * The main screen of the running test; it is null until openScale runs, so screen and
     * text(int) must not be called before it.
     */
    private MainActivity main;

    /** The system starts the Bluetooth service the app asks for; then the user logs in and picks the scale. */
    private void openScale() {

        startBluetoothService();
        main = login("ana@example.com", "secret1");
        chooseDevice(main, R.id.llDeviceSelectionWeightScale);
        // The screen is checked right after choosing, so a later failure is not blamed on the
        // wrong screen being open.
        assertTrue(screen() instanceof FragmentWeightScale);
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private String text(int id) {
        return text(main, id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Switches the scale on from the screen's Bluetooth button and waits for the connection. */
    private void connect(ScalePeer scale) {
        click(main, R.id.scale_ic_bluetooth);
        // The Bluetooth button asks the system to enable Bluetooth through an activity started for
        // a result; answering RESULT_OK stands for the user accepting.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        scale.advertise();
        // The first frame the app writes is its user profile, so waiting for any written frame
        // waits until the connection is up.
        waitUntil("the profile frame reaches the scale", () -> !scale.written.isEmpty());
    }

    /** What the Fit stand-in holds of the app's weight stream (read off the main thread, as Fit wants). */
    private static List<DataPoint> fitWeights() {
        // The source must match the app's package, stream name and type for the read to find its
        // points.
        DataSource source = new DataSource.Builder().setAppPackageName("zenravia.es.daga").setDataType(DataType.TYPE_WEIGHT)
                .setStreamName("Daga-LifeVit - weight").setType(DataSource.TYPE_RAW).build();
        // The range from 0 to Long.MAX_VALUE reads every point stored so far.
        DataReadRequest read = new DataReadRequest.Builder().read(source).setTimeRange(0, Long.MAX_VALUE, TimeUnit.MILLISECONDS).build();
        // await blocks, so the read runs on a pool thread and join waits for it.
        return CompletableFuture.supplyAsync(() -> Fitness.HistoryApi.readData(DagaApplication.getInstance().getGoogleApiClient(), read)
                .await().getDataSet(DataType.TYPE_WEIGHT).getDataPoints()).join();
    }

    @Test
    public void weighingOnTheScaleIsShownSavedAndSentToServerAndFit() {
        PackageInfo fit = new PackageInfo();
        fit.packageName = "com.google.android.apps.fitness";
        // Installing the Fit app's package is what makes the app build a Fit client; the manual
        // weight test checks the opposite case.
        shadowOf(app.getPackageManager()).installPackage(fit);
        openScale();
        ScalePeer scale = new ScalePeer("C8:FD:19:00:00:06");
        scale.stepOn(72.5, 22.4, 55.1, 38.2, 1520, 8.5, 2.9);
        connect(scale);
        // CA 0A 10 01, four zero bytes, female, her age (born 1 Jan 1990), 168 cm, kg, XOR of bytes 0-11
        byte[] profile = scale.written.get(0);
        int age = Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).getYears();
        // The age is worked out the same way as the app's: whole years since 1 Jan 1990 as of
        // today, cast to a byte.
        assertArrayEquals(new byte[]{(byte) 0xCA, 0x0A, 0x10, 0x01, 0, 0, 0, 0, 0, (byte) age, (byte) 168, 0},
                Arrays.copyOf(profile, 12));
        byte xor = 0;
        // Folds bytes 0 to 10 with XOR and compares the result with the checksum at index 12.
        for (int i = 0; i < 11; i++) {
            xor ^= profile[i];
        }
        assertEquals(xor, profile[12]);
        waitUntil("the full weighing", () -> text(R.id.scale_gc).startsWith("22.4"));
        assertEquals("72.5", text(R.id.scale_weight_value));
        assertEquals(main.getString(R.string.kg_unit), text(R.id.scale_weight_unit));
        // 72.5 kg over 1.68 m squared (2.8224) is 25.69, shown as 25.7.
        assertEquals("25.7", text(R.id.scale_imc));
        assertEquals("55.1%", text(R.id.scale_water));
        assertEquals("38.2%", text(R.id.scale_muscular));
        // Bone mass keeps the weight unit, with a space, while water and muscle are percentages
        // with none.
        assertEquals("2.9 " + main.getString(R.string.kg_unit), text(R.id.scale_bones));
        assertTrue(text(R.id.scale_calories).startsWith("1520 "));

        click(main, R.id.scale_rlSave);
        String token = server.tokenOf("ana@example.com");
        waitUntil("the upload and the user's new weight", () -> server.measurements(token).size() == 1
                && server.user(token).get("weight").getAsDouble() == 72.5);
        JsonObject sent = server.measurements(token).get(0);
        // Scale measurements go up with type 6; the saved scale settings below use the same type.
        assertEquals(6, sent.get("type").getAsInt());
        // Fit keeps float values, so the check compares with 72.5f.
        waitUntil("the weight in Fit", () -> fitWeights().stream().anyMatch(p -> p.getValue(Field.FIELD_WEIGHT).asFloat() == 72.5f));
    }

    @Test
    public void manualWeightInPoundsAtAChosenDateAndTime() {
        openScale();
        // Without the Fit app installed the app builds no Fit client.
        assertNull(DagaApplication.getInstance().getGoogleApiClient());
        click(main, R.id.scale_add_manually_icon);
        ManualWeightActivity manual = open(ManualWeightActivity.class, nextStarted(main));
        click(manual, R.id.manualWeight_saveButton);
        // An empty weight is rejected with the required-field error, and the screen stays open.
        assertEquals(manual.getString(R.string.error_field_required),
                ((EditText) manual.findViewById(R.id.manualWeight_weightEditText)).getError().toString());
        assertFalse(manual.isFinishing());
        // A lone "." is not a number, so it gets the invalid-value error instead.
        type(manual, R.id.manualWeight_weightEditText, ".");
        click(manual, R.id.manualWeight_saveButton);
        assertEquals(manual.getString(R.string.error_invalid_value),
                ((EditText) manual.findViewById(R.id.manualWeight_weightEditText)).getError().toString());
        assertFalse(manual.isFinishing());

        click(manual, R.id.manualWeight_txtLb);
        // a decimal comma is read as a decimal point
        type(manual, R.id.manualWeight_weightEditText, "160,0");
        click(manual, R.id.manualWeight_measurementDate_dateEditText);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the picker as a user would; the positive button then calls the screen's
        // date listener.
        date.updateDate(2026, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(manual, R.id.manualWeight_measurementDate_timeEditText);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The chosen date and time show as dd/MM/yyyy and HH:mm.
        assertEquals("14/03/2026", text(manual, R.id.manualWeight_measurementDate_dateEditText));
        assertEquals("07:45", text(manual, R.id.manualWeight_measurementDate_timeEditText));
        click(manual, R.id.manualWeight_saveButton);
        assertTrue(manual.isFinishing());

        String token = server.tokenOf("ana@example.com");
        waitUntil("the upload", () -> server.measurements(token).size() == 1);
        JsonObject sent = server.measurements(token).get(0);
        // Calendar.getInstance uses the default time zone, which the app is expected to use too
        // when it turns the chosen date and time into milliseconds.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(sent.get("date").getAsLong());
        assertEquals(Arrays.asList(2026, Calendar.MARCH, 14, 7, 45), Arrays.asList(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        // The reading travels as a JSON string inside the measurement, so it is parsed a second
        // time.
        JsonObject value = JsonParser.parseString(sent.get("value").getAsString()).getAsJsonObject();
        // 160 lb is 72.5748 kg, uploaded in kg; the 0.005 tolerance allows for rounding to two
        // places.
        assertEquals(72.57, value.get("weightScaleWeight").getAsDouble(), 0.005);
    }

    /** Enters a weight in kg (and the fat %, if given) by hand from the scale screen, at this moment. */
    private void addManually(String kg, String fat) {
        click(main, R.id.scale_add_manually_icon);
        ManualWeightActivity manual = open(ManualWeightActivity.class, nextStarted(main));
        type(manual, R.id.manualWeight_weightEditText, kg);
        // An empty fat text leaves that figure unset, and the records then show "---" for it.
        type(manual, R.id.manualWeight_fatPercentageEditText, fat);
        click(manual, R.id.manualWeight_saveButton);
        assertTrue(manual.isFinishing());
    }

    /** Types an address into the e-mail dialog the app shows and sends. */
    private void mailTo(String address) {
        // The e-mail dialog's custom view is taken to be the EditText for the address.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void recordsListTheWeighingsAndMailOneOrAll() {
        openScale();
        addManually("70.4", "");
        addManually("71.2", "23.5");
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        idle();
        assertTrue(screen() instanceof FragmentRecordsWeightScale);
        ExpandableListView list = main.findViewById(R.id.scaleHistory_expandableList);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Records list newest first, so row 0 is the 71.2 kg entry added last.
        View newest = list.getChildAt(0);
        assertEquals("71.2", ((TextView) newest.findViewById(R.id.weightRecordItem_weight)).getText().toString());
        // Clicking group 0 expands it, so its details become list child 1, right under it.
        assertTrue(list.performItemClick(newest, 0, 0));
        idle();
        View details = list.getChildAt(1);
        // In the records the percentage has a space before "%", unlike the scale screen.
        assertEquals("23.5 %", ((TextView) details.findViewById(R.id.recordItem_scale_gc)).getText().toString());
        // Water was never entered, so it shows "---".
        assertEquals("---", ((TextView) details.findViewById(R.id.recordItem_scale_water)).getText().toString());

        details.findViewById(R.id.recordItem_scale_llSave).performClick();
        mailTo("doctor@example.com");
        waitUntil("the record mailed", () -> server.mails().size() == 1);
        JsonObject mail = server.mails().get(0);
        assertEquals("send/weight", mail.get("path").getAsString());
        assertEquals("doctor@example.com", mail.get("email").getAsString());
        // Mailing one record sends that record's weight along with the address.
        assertEquals(71.2, mail.get("weightScaleWeight").getAsDouble(), 0.001);

        click(main, R.id.scaleHistory_llSave);
        mailTo("doctor@example.com");
        waitUntil("the history mailed", () -> server.mails().size() == 2);
        // The history button sends the whole history to a separate path.
        assertEquals("send/historic", server.mails().get(1).get("path").getAsString());
    }

    @Test
    public void trendsShowTheDayMaximumAndMinimum() {
        openScale();
        addManually("70.4", "");
        addManually("71.2", "23.5");
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_TRENDS);
        idle();
        LineChart weights = main.findViewById(R.id.weight_scale_trends_chartWeight);
        // The chart fills in later, so the test waits for its data rather than assuming it is
        // ready.
        waitUntil("the weekly chart", () -> weights.getData() != null);
        // Seven days ending today: the maximum line first, then the minimum; today is the last.
        List<ILineDataSet> lines = weights.getData().getDataSets();
        // Seven x labels for seven days; the 7th label, index 6, is today as dd/MM.
        assertEquals(7, weights.getData().getXValCount());
        assertEquals(new SimpleDateFormat("dd/MM").format(new Date()), weights.getData().getXVals().get(6));
        Entry max = lines.get(0).getYVals().get(0), min = lines.get(1).getYVals().get(0);
        // Both weighings are today, so each line has a single entry at index 6: one day's maximum
        // 71.2 and minimum 70.4.
        assertEquals(Arrays.asList(1, 1, 6, 6), Arrays.asList(lines.get(0).getEntryCount(), lines.get(1).getEntryCount(), max.getXIndex(), min.getXIndex()));
        assertEquals(71.2f, max.getVal(), 0.001f);
        assertEquals(70.4f, min.getVal(), 0.001f);
    }

    /** Picks a value in the number picker dialog the app shows, as a turn of its wheel does, and accepts. */
    private static void pick(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // Finds the wheel position of the displayed text; the test passes only values present in
        // the picker.
        int index = Arrays.asList(picker.getDisplayedValues()).indexOf(value);
        // NumberPicker.setValue does not call the value-change listener, so the internal setter is
        // called with notify true, as a real turn of the wheel would.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsSaveUnitGoalsAndRemindersAndTheUnitReachesTheScale() {
        openScale();
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        idle();
        click(main, R.id.scaleConfig_llImcGoal);
        // The BMI choices are kept while the unit is still kg, and the dialog is closed with
        // cancel, so they can be compared after switching to pounds.
        String[] imcChoices = ((NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDisplayedValues();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(main, R.id.scaleConfig_btnLb);
        click(main, R.id.scaleConfig_llWeightGoal);
        // The weight goal is picked in pounds once the unit is lb.
        pick("154.3");
        // A BMI does not depend on the weight unit: the choices stay, and OK unturned keeps the goal
        click(main, R.id.scaleConfig_llImcGoal);
        assertArrayEquals(imcChoices, ((NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDisplayedValues());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK without turning the wheel keeps the goal at 21.0.
        assertEquals("21.0", text(R.id.scaleConfig_txtImcGoal));
        click(main, R.id.scaleConfig_llFatGoal);
        pick("25");
        click(main, R.id.scaleConfig_llReminders);
        assertEquals("154.3", text(R.id.scaleConfig_txtWeightGoal));
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        String token = server.tokenOf("ana@example.com");
        // Saving from the menu uploads the settings; the wait runs until the user on the server
        // has a settings array.
        waitUntil("the settings on the server", () -> server.user(token).has("settings"));
        Map<String, String> saved = new HashMap<>();
        for (JsonElement e : server.user(token).getAsJsonArray("settings")) {
            JsonObject setting = e.getAsJsonObject();
            // Only type-6 settings are gathered, the same type the scale's measurements use.
            if ("6".equals(setting.get("type").getAsString())) {
                saved.put(setting.get("key").getAsString(), setting.get("value").getAsString());
            }
        }
        // The unit is stored as "2" once pounds is chosen.
        assertEquals("2", saved.get("config_scale_unit"));
        // The goal is stored in kg: 154.3 lb × 0.4536 is 69.99, saved as 70.0.
        assertEquals("70.0", saved.get("config_scale_weight_goal"));
        assertEquals("25", saved.get("config_scale_fat_goal"));
        assertEquals("21.0", saved.get("config_scale_imc_goal"));
        // After the click on the reminders row, the saved reminders value is "false".
        assertEquals("false", saved.get("config_scale_reminders"));

        shadowOf(main).clickMenuItem(100);
        idle();
        ScalePeer scale = new ScalePeer("C8:FD:19:00:00:06");
        scale.stepOn(72.5, 22.4, 55.1, 38.2, 1520, 8.5, 2.9);
        connect(scale);
        // Byte 11 of the profile frame carries the unit; it was 0 in kg in the first test and is 1
        // in pounds here.
        assertEquals(0x01, scale.written.get(0)[11]);
        waitUntil("the weighing", () -> text(R.id.scale_gc).startsWith("22.4"));
        // 72.5 kg shows as 159.8352 lb, rounded to 159.8.
        assertEquals("159.8", text(R.id.scale_weight_value));
        assertEquals(main.getString(R.string.lb_unit), text(R.id.scale_weight_unit));
        // 2.9 kg of bone is 6.39 lb, shown as 6.4.
        assertEquals("6.4 " + main.getString(R.string.lb_unit), text(R.id.scale_bones));
    }

    @Test
    public void weightUnitConversions() {
        // 72.5 kg × 2.20462 gives 159.8352 lb.
        assertEquals(159.8352, WeightUtils.kgToLb(72.5), 0.0001);
        assertEquals(72.5748, WeightUtils.lbToKg(160), 0.0001);
        assertEquals(72.5, WeightUtils.lbToKg(WeightUtils.kgToLb(72.5)), 1e-9);
        // 145 jin is 72.5 kg, half a kilogram per jin.
        assertEquals(72.5, WeightUtils.jinToKg(145), 1e-9);
        // 11.5 stone = 161 lb
        assertEquals(73.0283, WeightUtils.stLbToKg(11.5), 0.0001);
    }

    @Test
    public void bodyFiguresAndTheirColourRanges() {
        openScale();
        ScalePeer scale = new ScalePeer("C8:FD:19:00:00:06");
        connect(scale);
        // kg, fat %, water %; then the BMI shown for 168 cm and the status (1 in range, 2 out, 3 far out) of BMI, fat, water
        Object[][] table = {
                {48.0, 10.0, 40.0, "17.0", 2, 2, 3},
                {62.1, 20.0, 55.0, "22.0", 1, 1, 1},
                {76.2, 27.0, 47.0, "27.0", 2, 2, 2},
                {90.3, 35.0, 70.0, "32.0", 3, 3, 2},
        };
        // Index 0 is a placeholder, so each status from the table (1 to 3) indexes its colour
        // directly.
        int[] colours = {0, R.color.status_default, R.color.status_prehyper, R.color.status_hyper1};
        for (Object[] row : table) {
            // Only weight, fat and water change between rows; the other figures are fixed, since
            // only BMI, fat and water colours are checked.
            scale.weigh((Double) row[0], (Double) row[1], (Double) row[2], 40, 1500, 7, 2.5);
            idle();
            String what = "weighing " + row[0];
            // 90.3 kg over 2.8224 is 31.99, shown as 32.0; the other rows give 17.0, 22.0 and 27.0
            // the same way.
            assertEquals(what, row[3], text(R.id.scale_imc));
            assertEquals(what, main.getColor(colours[(Integer) row[4]]), ((TextView) main.findViewById(R.id.scale_imc)).getCurrentTextColor());
            assertEquals(what, main.getColor(colours[(Integer) row[5]]), ((TextView) main.findViewById(R.id.scale_gc)).getCurrentTextColor());
            assertEquals(what, main.getColor(colours[(Integer) row[6]]), ((TextView) main.findViewById(R.id.scale_water)).getCurrentTextColor());
        }
    }

    /** A 20-byte notification starting with these bytes. */
    private static byte[] frame(int... bytes) {
        // The frame is always 20 bytes; positions past the given ones stay zero.
        byte[] f = new byte[20];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so 0xCA and 0xFA fit into signed bytes.
            f[i] = (byte) bytes[i];
        }
        return f;
    }

    @Test
    public void scaleFramesDecoding() {
        openScale();
        ScalePeer scale = new ScalePeer("C8:FD:19:00:00:06");
        connect(scale);
        // 0x06 frame: weight little-endian in bytes 11-12 (65.3 kg = 0x028D), weight only
        scale.notify(ScalePeer.NOTIFY, frame(0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x8D, 0x02));
        idle();
        // 0x028D is 653 tenths, so 65.3 kg.
        assertEquals("65.3", text(R.id.scale_weight_value));
        // This frame has no body figures, so fat shows "---".
        assertEquals("---", text(R.id.scale_gc));
        // CA 11 action 00: the last user's weight (66.0 kg) big-endian in bytes 5-6; the app sends its profile again
        scale.notify(ScalePeer.NOTIFY, frame(0xCA, 0x11, 0x10, 0x00, 0, 0x02, 0x94));
        waitUntil("the profile frame again", () -> scale.written.size() == 2);
        // 0x0294 big-endian is 660 tenths, so 66.0 kg.
        assertEquals("66.0", text(R.id.scale_weight_value));
        // The repeated profile matches the first one in all 13 bytes, checksum included.
        assertArrayEquals(Arrays.copyOf(scale.written.get(0), 13), Arrays.copyOf(scale.written.get(1), 13));
        // CA 11 action 12, packet 1 of 2: last weight 60.0 kg and fat 25.0 % in bytes 15-18;
        // packet 2: water 50.0 %, muscle mass 30.0 kg, 1400 kcal, visceral 7.0, bone 2.5 kg
        scale.notify(ScalePeer.NOTIFY, frame(0xCA, 0x11, 0x10, 0x12, 0x12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x02, 0x58, 0x00, 0xFA));
        // Water 0x01F4 is 500 (50.0 %), muscle 0x012C is 300 (30.0 kg), calories 0x0578 are 1400,
        // visceral 0x0046 is 70 (7.0) and bone 0x19 is 25 (2.5 kg).
        scale.notify(ScalePeer.NOTIFY, frame(0xCA, 0x11, 0x10, 0x12, 0x22, 0x01, 0xF4, 0x01, 0x2C, 0x05, 0x78, 0x00, 0x46, 0x19));
        idle();
        // The first packet gives 0x0258 = 600, so 60.0 kg, and 0x00FA = 250, so 25.0 % fat.
        assertEquals("60.0", text(R.id.scale_weight_value));
        assertEquals("25.0%", text(R.id.scale_gc));
        assertEquals("50.0%", text(R.id.scale_water));
        // 30.0 kg of muscle out of 60.0 kg is shown as 50.0 %.
        assertEquals("50.0%", text(R.id.scale_muscular));
        assertEquals("1400 " + main.getString(R.string.kcal_string), text(R.id.scale_calories));
        assertEquals("2.5 " + main.getString(R.string.kg_unit), text(R.id.scale_bones));
    }

    @Test
    public void recordsPageByTen() {
        openScale();
        for (int i = 0; i < 11; i++) {
            // Eleven weighings from 60 to 70 kg, one more than a page holds.
            addManually(String.valueOf(60 + i), "");
        }
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        idle();
        ExpandableListView list = main.findViewById(R.id.scaleHistory_expandableList);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // The first page holds the ten newest, 70 down to 61.
        assertEquals(10, rows.getGroupCount());
        // Selecting row 9, the last one, brings the list's end into view, which loads the next
        // page.
        list.setSelection(9);
        idle();
        // The next page, the oldest, is appended once the last row shows.
        List<Double> shown = new ArrayList<>();
        for (int i = 0; i < rows.getGroupCount(); i++) {
            // Each group is a DGWeightScaleRecord, so the weights can be read from the adapter and
            // not from the views.
            shown.add(((DGWeightScaleRecord) rows.getGroup(i)).getWeightKg());
        }
        // The eleventh and oldest weighing, 60.0, is added after the first ten, keeping
        // newest-first order.
        assertEquals(Arrays.asList(70.0, 69.0, 68.0, 67.0, 66.0, 65.0, 64.0, 63.0, 62.0, 61.0, 60.0), shown);
    }
}
