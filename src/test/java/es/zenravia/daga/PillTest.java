/*
 * Drives the app's pill-dispenser screens under Robolectric end to end, from login through the day
 * strip, the medication form, the calendar records screen and the dispenser link. It checks what
 * the local DBFlow tables, the fake server and a simulated dispenser peer hold afterwards. Every
 * test runs against a Joda clock frozen in the @Before hook and released in @After, so each
 * schedule is worked out from the same moment. Private helpers wrap the gestures: pillScreen
 * reaches the day strip, fillMedication and save drive the form, answer closes alerts, rows reads
 * the visible list, and offline switches the shadow connectivity. Server data is seeded by posting
 * prescription JSON, the way another phone would.
 */
package es.zenravia.daga;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraria.lifeVit.SyncDeviceActivity;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.fragments.devices.FragmentPillNewReminder;
import es.zenravia.daga.fragments.devices.FragmentPillTaker;
import es.zenravia.daga.fragments.records.FragmentRecordsPillTaker;
import es.zenravia.daga.stubs.ble.PillDispenserPeer;
import es.zenravia.daga.utils.models.Services.BleUtils.PillPetitionService;
import es.zenravia.daga.utils.models.db.DBPrescription;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

/** Pill dispenser and medication reminders from the app's start, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PillTest extends AppTest {

    /** The phone's clock as the app reads it (Joda time): Wednesday 10 June 2026, 10:00. */
    private static final DateTime NOW = new DateTime(2026, 6, 10, 10, 0);
    /**
     * Used both for the stored PillTakerMAC preference and for every PillDispenserPeer, so the
     * saved address and the simulated device match.
     */
    private static final String MAC = "C4:7C:8D:60:12:34";
    /**
     * Set by pillScreen and replaced after the activity is recreated in
     * startDatePickedAfterTurningThePhone, so helpers read views through it each time instead of
     * keeping them.
     */
    private MainActivity main;

    @Before
    public void freshProcess() {
        // Freezing Joda's clock fixes "today", the month header and every dose time, and it has to
        // happen before pillScreen logs in.
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
    }

    @After
    public void endProcess() {
        // The fixed time is global static state, so it is restored to keep it out of other tests
        // in the same JVM.
        DateTimeUtils.setCurrentMillisSystem();
    }

    // ------------------------------------------------------------------ driving the app

    private Fragment current() {
        // Can be null before the first fragment transaction; the instanceof checks in the waits
        // then just report false.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Logs in and picks the pill dispenser in the device chooser; waits for its day strip. */
    private void pillScreen() {
        main = login("ana@example.com", "secret1");
        chooseDevice(main, R.id.llDeviceSelectionPillTaker);
        // A resumed fragment is not enough here: the day strip must also have children, because
        // day() taps them by index.
        waitUntil("the pill screen", () -> current() instanceof FragmentPillTaker && current().isResumed()
                && ((LinearLayout) main.findViewById(R.id.pill_day_list)).getChildCount() > 0);
        // Lets the first month's requests finish, so later taps and request counts start from a
        // quiet screen.
        settle();
    }

    /** Waits, as a user would before tapping, until no progress dialog is up and no request comes for a while. */
    private void settle() {
        // seen[0] is the request count from the previous poll and seen[1] the number of quiet
        // polls in a row; an array, because the lambda can only capture effectively final locals.
        int[] seen = {-1, 0};
        waitUntil("the screen to settle", () -> {
            boolean busy = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only a ProgressDialog that is showing counts as busy; alerts left open do not
                // hold up the wait.
                busy |= d instanceof ProgressDialog && d.isShowing();
            }
            int requests = server.requests().size();
            // A poll is quiet when nothing is busy and the count equals the last one, and any
            // change resets the streak. The first poll compares with -1, so it is never quiet:
            // with counts 3,3,3,… the eleventh poll reaches 10.
            seen[1] = !busy && requests == seen[0] ? seen[1] + 1 : 0;
            seen[0] = requests;
            return seen[1] >= 10;
        });
    }

    /** Waits for an open alert with this message and answers it with its positive button. */
    private void answer(int message) {
        // The alert may appear only after a background request returns, so it is waited for;
        // matching on message text picks the right one when several dialogs are open.
        waitUntil("the message \"" + main.getString(message) + "\"", () -> alert(main.getString(message)) != null);
        alert(main.getString(message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the first AlertDialog that is still showing and whose message text equals the string
     * exactly, or null; the && order means the cast and the lookup run only for AlertDialogs.
     */
    private AlertDialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Fills the medication form: name, green, start time, every 4/5/6/7/8/12/24 h (position 0-6) or never (-1). */
    private void fillMedication(String name, int hour, int minute, int repeatPosition) {
        // Callers refill the form after a rejected save, so this waits for it to be resumed again
        // instead of assuming it is.
        waitUntil("the medication form", () -> current() instanceof FragmentPillNewReminder && current().isResumed());
        type(main, R.id.et_input_name, name);
        // The description is always the same; only the name, time and repetition vary between
        // callers.
        type(main, R.id.et_input_descr, "after meals");
        click(main, R.id.btn_green);
        pickTime(hour, minute);
        // A negative position skips the repeat dialog and leaves the form's default repetition.
        if (repeatPosition >= 0) {
            click(main, R.id.btn_date_repetition);
            idle();
            // Once idle has run after the click, the repeat dialog is the latest one shown; rbCada
            // is checked so the hours spinner applies.
            AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
            ((RadioGroup) repeat.findViewById(R.id.rgRepeat)).check(R.id.rbCada);
            ((Spinner) repeat.findViewById(R.id.spHours)).setSelection(repeatPosition);
            // Spinner positions map to hours in the order of the javadoc: position 4 is every 8 h,
            // the repetition addMedicationOnlineAndOffline finds on the server.
            repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private void save() {
        // Saves through the options menu via the shadow activity, as a tap on the toolbar item
        // would.
        shadowOf(main).clickMenuItem(R.id.save);
    }

    private RecyclerView list() {
        // Under Robolectric a RecyclerView binds no children until it is measured and laid out, so
        // each read forces an exact 1080x1920 pass; rows that would fall below that height are not
        // bound.
        RecyclerView list = main.findViewById(R.id.pills_item_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The reminders listed on the screen, as "name HH:mm". */
    private List<String> rows() {
        // Children are read in layout order, so the result follows the adapter's order, which the
        // tests expect to be by time.
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Day-strip rows and calendar rows show the time in different views, so the id is
            // chosen by whether this row has pill_next_dosis.
            TextView time = row.findViewById(row.findViewById(R.id.pill_next_dosis) != null ? R.id.pill_next_dosis : R.id.pill_time);
            // Title and time joined by one space, e.g. "Aspirin 12:00".
            rows.add(((TextView) row.findViewById(R.id.pill_record_title)).getText() + " " + time.getText());
        }
        return rows;
    }

    private void clickInRow(int row, int id) {
        // The index is a position among the bound children, the same order rows() reports.
        View view = list().getChildAt(row);
        // performClick returns false when no click listener ran, so a row without a working button
        // fails the test here.
        assertTrue(view.findViewById(id).performClick());
        idle();
    }

    /** Taps a day (1-based) on the day strip. */
    private void day(int day) {
        ((LinearLayout) main.findViewById(R.id.pill_day_list)).getChildAt(day - 1).performClick();
        // Tapping the current day again is how the tests make the screen reload after going
        // online, which also sends pending changes.
        idle();
    }

    private void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline means no active network at all; online puts back a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String token() {
        // Null until the test account exists on the fake server.
        return server.tokenOf("ana@example.com");
    }

    /** A medication the user's other phone created on the server. */
    private void serverMedication(String name, DateTime start, DateTime end, int repetition) {
        // Seeding can come before login, so the first call creates the account on the server;
        // later calls reuse its token.
        if (token() == null) {
            server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        }
        // Posted straight to the server, so the app learns of it only by downloading.
        post("prescription/new", prescription(token(), name, start, end, repetition));
    }

    private static List<DBPrescription> localPrescriptions() {
        // No order clause; states() sorts by reminder time where the order matters.
        return SQLite.select().from(DBPrescription.class).queryList();
    }

    private static List<DBReminder> localReminders() {
        return SQLite.select().from(DBReminder.class).queryList();
    }

    private String pref(String key) {
        // Null when the key was never stored; an unlinked dispenser is stored as an empty string,
        // as linkAndUnlinkTheDispenser checks.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void editForm(String name) {
        // Waiting for this name also shows the prescription's data has been bound into the form,
        // not just that the fragment resumed.
        waitUntil("the form of " + name, () -> current() instanceof FragmentPillNewReminder && current().isResumed()
                && name.equals(text(R.id.et_input_name)));
    }

    private void pickTime(int hour, int minute) {
        click(main, R.id.btn_time_start_pick);
        idle();
        // The time dialog is the latest one once idle has run; updateTime then the positive button
        // is what sets the form's start time.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static JsonObject prescription(String token, String name, DateTime start, DateTime end, int repetition) {
        JsonObject p = new JsonObject();
        // Request keys are lower case, while the server records the tests read back use camel case
        // such as initialDate and idPrescription.
        p.addProperty("userid", token);
        p.addProperty("initialdate", start.getMillis());
        p.addProperty("enddate", end.getMillis());
        p.addProperty("name", name);
        // A fixed description and colour; medicationDetails checks that the description reaches
        // the form.
        p.addProperty("description", "with water");
        p.addProperty("colour", 1);
        // Repetition is in hours, with 0 for a single dose: 12 from 12:00 until the next day's end
        // gives 12:00, then 00:00 and 12:00 the next day.
        p.addProperty("repetition", repetition);
        p.add("contacts", new JsonArray());
        return p;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void medicationPlanByDayMonthAndCalendar() {
        // Aspirin makes three doses (today 12:00, tomorrow 00:00 and 12:00) and Iron one on the
        // 30th.
        serverMedication("Aspirin", NOW.withTime(12, 0, 0, 0), NOW.plusDays(1).withTime(23, 59, 0, 0), 12);
        serverMedication("Iron", NOW.withDayOfMonth(30).withTime(9, 0, 0, 0), NOW.withDayOfMonth(30).withTime(23, 59, 0, 0), 0);
        pillScreen();
        LinearLayout days = main.findViewById(R.id.pill_day_list);
        assertEquals("JUNE 2026", text(R.id.pill_month_name));
        // One child per day of the month: 30 here and 31 once July is shown.
        assertEquals(30, days.getChildCount());
        waitUntil("today's dose", () -> rows().equals(asList("Aspirin 12:00")));
        day(11);
        waitUntil("the doses of the 11th", () -> rows().equals(asList("Aspirin 00:00", "Aspirin 12:00")));
        // Lets the day's requests finish before the month changes.
        settle();
        click(main, R.id.pill_next_month);
        assertEquals("JULY 2026", text(R.id.pill_month_name));
        assertEquals(31, days.getChildCount());
        // A day without doses is shown by pill_no_events becoming visible.
        waitUntil("no doses on 11 July", () -> main.findViewById(R.id.pill_no_events).getVisibility() == View.VISIBLE);
        settle();
        click(main, R.id.pill_last_month);
        assertEquals("JUNE 2026", text(R.id.pill_month_name));
        settle();

        click(main, R.id.scale_ic_calendar);
        waitUntil("the calendar", () -> current() instanceof FragmentRecordsPillTaker && current().isResumed());
        settle();
        CompactCalendarView calendar = main.findViewById(R.id.compactcalendar_view);
        // Four events in the month: Aspirin's three doses plus Iron's one.
        assertEquals(4, calendar.getEventsForMonth(NOW.toDate()).size());
        assertEquals(asList("Aspirin 12:00"), rows());
        // Moves the calendar to the next month, which has no doses.
        calendar.scrollRight();
        waitUntil("July in the calendar", () -> text(R.id.month_name).startsWith("JULY") && rows().isEmpty());
        // tvToday goes back to the day strip on today, which lists today's dose again.
        click(main, R.id.tvToday);
        waitUntil("the day strip", () -> current() instanceof FragmentPillTaker && rows().equals(asList("Aspirin 12:00")));
    }

    @Test
    public void prescriptionsAndPendingChangesSyncWithTheServer() {
        DateTime start = NOW.withTime(8, 0, 0, 0);
        DateTime end = NOW.plusDays(1).withTime(23, 59, 0, 0);
        serverMedication("Aspirin", start, end, 12);
        pillScreen();
        // Every 12 h from 08:00 gives 08:00 and 20:00 today.
        waitUntil("the medication of the other phone", () -> rows().equals(asList("Aspirin 08:00", "Aspirin 20:00")));
        // The other phone renames it and records this morning's dose as taken.
        JsonObject renamed = prescription(token(), "Aspirin 500", start, end, 12);
        // Id 1 is the first prescription on the fresh server, the one seeded above.
        renamed.addProperty("idprescription", 1);
        renamed.addProperty("lastsync", 0);
        post("prescription/update", renamed);
        JsonObject taken = new JsonObject();
        // The first reminder the server lists for the account is this morning's 08:00 dose; state
        // 0 means taken, as in states().
        taken.addProperty("idreminder", server.reminders(token()).get(0).get("idreminder").getAsInt());
        taken.addProperty("state", 0);
        taken.addProperty("colour", 1);
        post("reminder/setState", taken);
        // Reloading the day downloads the other phone's changes.
        day(10);
        waitUntil("the changes of the other phone", () -> rows().equals(asList("Aspirin 500 08:00", "Aspirin 500 20:00"))
                && states().get(0) == 0);
        settle();

        // Offline, this phone renames it from the next dose on: today's past dose stays as it was.
        offline(true);
        // Row 1 is the 20:00 dose, the next one, so the rename applies from there on.
        clickInRow(1, R.id.btnEdit);
        editForm("Aspirin 500");
        type(main, R.id.et_input_name, "Aspirin 300");
        save();
        answer(R.string.prescription_edited_offline);
        waitUntil("the edit", () -> rows().equals(asList("Aspirin 500 08:00", "Aspirin 300 20:00")));
        settle();
        // While offline the edit stays local: the server still has one prescription.
        assertEquals(1, server.prescriptions(token()).size());
        offline(false);
        day(10);
        // Once online the edit reaches the server as a second prescription.
        waitUntil("the edit on the server", () -> server.prescriptions(token()).size() == 2);
        settle();
        List<JsonObject> onServer = server.prescriptions(token());
        // The old one now ends at the frozen clock's moment (10:00), which keeps its 08:00 dose,
        // and the new name starts at 20:00.
        assertEquals(asList("Aspirin 500", NOW.getMillis()), asList(onServer.get(0).get("name").getAsString(), onServer.get(0).get("endDate").getAsLong()));
        assertEquals(asList("Aspirin 300", NOW.withTime(20, 0, 0, 0).getMillis()), asList(onServer.get(1).get("name").getAsString(), onServer.get(1).get("initialDate").getAsLong()));

        offline(true);
        clickInRow(1, R.id.btnDelete);
        // Two alerts in turn: the confirmation, then the result.
        answer(R.string.label_you_sure_delete_reminder);
        answer(R.string.prescription_deleted);
        waitUntil("no doses left", () -> rows().equals(asList("Aspirin 500 08:00")));
        settle();
        // The delete is not sent while offline, so both prescriptions stay on the server.
        assertEquals(2, server.prescriptions(token()).size());
        offline(false);
        day(10);
        // Once synced, only the original prescription is left.
        waitUntil("the delete on the server", () -> server.prescriptions(token()).size() == 1);
    }

    @Test
    public void addMedicationOnlineAndOffline() {
        pillScreen();
        // Opens an empty medication form.
        click(main, R.id.scale_rlSave);
        fillMedication("Ibuprofen", 11, 0, 4);
        save();
        answer(R.string.prescription_created);
        // Every 8 h from 11:00 lists 11:00 and 19:00 today.
        waitUntil("its doses on the day strip", () -> rows().equals(asList("Ibuprofen 11:00", "Ibuprofen 19:00")));
        JsonObject sent = server.prescriptions(token()).get(0);
        assertEquals(NOW.withTime(11, 0, 0, 0).getMillis(), sent.get("initialDate").getAsLong());
        assertEquals(8, sent.get("repetition").getAsInt());
        // The local prescription takes the id the server assigned.
        assertEquals(sent.get("idPrescription").getAsInt(), localPrescriptions().get(0).getId());
        settle();

        offline(true);
        click(main, R.id.scale_rlSave);
        fillMedication("Vitamin D", 12, 30, -1);
        save();
        answer(R.string.prescription_created_offline);
        // Rows from different prescriptions are merged by time, so Vitamin D's 12:30 falls between
        // Ibuprofen's doses.
        waitUntil("the offline medication on the day strip", () -> rows().equals(asList("Ibuprofen 11:00", "Vitamin D 12:30", "Ibuprofen 19:00")));
        settle();
        DBPrescription pending = localPrescriptions().get(0);
        assertEquals("Vitamin D", pending.getName());
        // A prescription still waiting to be created on the server has a negative local id and the
        // pending flag.
        assertTrue(pending.getId() < 0 && pending.isPendingCreate());

        offline(false);
        day(10);
        waitUntil("the offline medication reaches the server", () -> server.prescriptions(token()).size() == 2);
        int id = server.prescriptions(token()).get(1).get("idPrescription").getAsInt();
        // After sync the local prescription has the server's id and no pending flag, and its
        // reminder refers to that same id.
        waitUntil("its server id here", () -> localPrescriptions().stream().anyMatch(p -> p.getId() == id && !p.isPendingCreate()));
        waitUntil("its dose under that id", () -> localReminders().stream().anyMatch(r -> r.getPrescriptionId() == id && "Vitamin D".equals(r.getName())));
    }

    @Test
    public void newMedicationOnADayOfNextYear() {
        pillScreen();
        // Seven steps from June cross the year boundary into January.
        for (int i = 0; i < 7; i++) {
            click(main, R.id.pill_next_month);
            settle();
        }
        assertEquals("JANUARY 2027", text(R.id.pill_month_name));
        click(main, R.id.scale_rlSave);
        waitUntil("the medication form", () -> current() instanceof FragmentPillNewReminder && current().isResumed());
        // The form's start date keeps today's day of the month within the month shown.
        assertEquals("10/01/2027", text(R.id.pill_text_startDate));
    }

    /** Turned on its side with the start date dialog open, the form takes the date then picked. */
    @Test
    public void startDatePickedAfterTurningThePhone() {
        pillScreen();
        click(main, R.id.scale_rlSave);
        waitUntil("the medication form", () -> current() instanceof FragmentPillNewReminder && current().isResumed());
        click(main, R.id.btn_date_start_pick);
        idle();
        // Recreating the activity stands for the rotation with the date dialog open; main is read
        // again because the old instance is gone.
        mainScreen.recreate();
        main = mainScreen.get();
        waitUntil("the form again", () -> current() instanceof FragmentPillNewReminder && current().isResumed());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 6 is July, as the asserted text shows.
        date.updateDate(2026, 6, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("20/07/2026", text(R.id.pill_text_startDate));
    }

    @Test
    public void medicationDetails() {
        // Repetition 0 is a single dose, which the form shows with the never label.
        serverMedication("Aspirin", NOW.withTime(8, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 0);
        pillScreen();
        waitUntil("the morning dose", () -> rows().equals(asList("Aspirin 08:00")));
        clickInRow(0, R.id.clickRow);
        editForm("Aspirin");
        assertEquals("with water", text(R.id.et_input_descr));
        assertEquals("08:00", text(R.id.pill_text_time));
        assertEquals("10/06/2026", text(R.id.pill_text_startDate));
        assertEquals(main.getString(R.string.never), text(R.id.pill_text_repeatTime));
    }

    @Test
    public void editMedication() {
        serverMedication("Ibuprofen", NOW.withTime(11, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 8);
        pillScreen();
        waitUntil("its doses", () -> rows().equals(asList("Ibuprofen 11:00", "Ibuprofen 19:00")));
        clickInRow(0, R.id.btnEdit);
        editForm("Ibuprofen");
        type(main, R.id.et_input_name, "Ibuprofen 600");
        // Moving the start to 12:00 shifts every 8-hour dose, so 19:00 becomes 20:00.
        pickTime(12, 0);
        save();
        answer(R.string.prescription_edited);
        waitUntil("the new doses", () -> rows().equals(asList("Ibuprofen 600 12:00", "Ibuprofen 600 20:00")));
        JsonObject p = server.prescriptions(token()).get(0);
        assertEquals("Ibuprofen 600", p.get("name").getAsString());
        assertEquals(NOW.withTime(12, 0, 0, 0).getMillis(), p.get("initialDate").getAsLong());
    }

    @Test
    public void deleteMedication() {
        serverMedication("Ibuprofen", NOW.withTime(11, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 8);
        pillScreen();
        offline(true);
        click(main, R.id.scale_rlSave);
        fillMedication("Vitamin D", 12, 30, -1);
        save();
        answer(R.string.prescription_created_offline);
        waitUntil("three doses", () -> rows().equals(asList("Ibuprofen 11:00", "Vitamin D 12:30", "Ibuprofen 19:00")));
        settle();
        offline(false);
        // Row 2 is Ibuprofen's 19:00 dose; deleting it removes the whole prescription, so its
        // 11:00 dose goes as well.
        clickInRow(2, R.id.btnDelete);
        answer(R.string.label_you_sure_delete_reminder);
        answer(R.string.prescription_deleted);
        waitUntil("the delete reaches the server", () -> server.prescriptions(token()).isEmpty());
        waitUntil("one dose left", () -> rows().equals(asList("Vitamin D 12:30")));
        settle();
        // The medication not yet sent to the server is only dropped here.
        clickInRow(0, R.id.btnDelete);
        answer(R.string.label_you_sure_delete_reminder);
        answer(R.string.prescription_deleted);
        waitUntil("no doses", () -> rows().isEmpty());
        settle();
        // The other phone adds one; syncing goes on past the dropped medication, which never
        // reaches the server.
        serverMedication("Iron", NOW.withTime(13, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 0);
        day(10);
        waitUntil("the other phone's medication", () -> rows().equals(asList("Iron 13:00")));
        settle();
        // Only Iron is on the server: the dropped offline medication was never sent.
        assertEquals(1, server.prescriptions(token()).size());
    }

    @Test
    public void linkAndUnlinkTheDispenser() {
        serverMedication("Aspirin", NOW.withTime(12, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 0);
        pillScreen();
        // With no dispenser linked the screen shows this notice, and accepting it starts the sync
        // activity.
        answer(R.string.no_device_sinced);
        SyncDeviceActivity sync = open(SyncDeviceActivity.class, nextStarted(main));
        PillDispenserPeer dispenser = new PillDispenserPeer(MAC);
        click(sync, R.id.btnSyncDevice);
        // The peer advertises only after the button has started the scan.
        dispenser.advertise();
        waitUntil("the dispenser is linked", () -> MAC.equals(pref("PillTakerMAC")));
        click(sync, R.id.btnUnSyncDevice);
        // Unlinking stores an empty string instead of removing the key.
        assertEquals("", pref("PillTakerMAC"));
    }

    @Test
    public void syncTheDispenserStopsAtItsBlankCommand() {
        serverMedication("Aspirin", NOW.withTime(12, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 0);
        // commit writes synchronously, so the address is stored before the screen starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PillTakerMAC", MAC).commit();
        PillDispenserPeer dispenser = new PillDispenserPeer(MAC);
        pillScreen();
        // The screen looked for the dispenser by itself; the user stops that and syncs by hand.
        click(main, R.id.scale_ic_bluetooth);
        click(main, R.id.scale_ic_bluetooth);
        // Waits until a BLE scan callback is registered on the shadow scanner before the peer
        // advertises.
        waitUntil("a scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        dispenser.advertise();
        waitUntil("the connection", dispenser::isConnected);
        // Runs the tasks the app's handler thread has due within the next four seconds, which
        // moves the exchange with the dispenser forward.
        shadowOf(DagaApplication.getInstance().getHandlerThread().getLooper()).idleFor(Duration.ofSeconds(4));
        // It sets the dispenser's clock (Wed 10/06/26 10:00:00, checksum 02), gets OK, then sends
        // the command the app leaves blank: an empty write, which the app's own write
        // callback cannot parse. Reading doses and writing the schedule never happen.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> waitUntil("two commands", () -> dispenser.written.size() >= 2));
        assertEquals("aa 55 09 c2 1a 06 0a 03 0a 00 00 02", hex(dispenser.written.get(0)));
        assertEquals(0, dispenser.written.get(1).length);
        // The user stops the sync, and the dispenser's link is let go.
        click(main, R.id.scale_ic_bluetooth);
        // The connection is gone once the user stops the sync.
        waitUntil("the link is dropped", () -> !dispenser.isConnected());
    }

    /** Add and send act on the day shown while the month is still coming from the server. */
    @Test
    public void calendarButtonsBeforeTheMonthIsLoaded() {
        pillScreen();
        click(main, R.id.scale_ic_calendar);
        // Only the main looper is idled, with no settle, so the month's server answer may still be
        // outstanding when Send and Add are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof FragmentRecordsPillTaker);
        click(main, R.id.tvSend);
        // The question alert is answered at once, without waiting for it.
        alert(main.getString(R.string.email_sending_question)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(main, R.id.tvAdd);
        waitUntil("the medication form", () -> current() instanceof FragmentPillNewReminder && current().isResumed());
        // Add opens the form on the day shown, today.
        assertEquals("10/06/2026", text(R.id.pill_text_startDate));
        // The mail still reaches the server although it was sent before the month loaded.
        waitUntil("the mail", () -> !server.mails().isEmpty());
    }

    @Test
    public void mailTheDayReport() {
        serverMedication("Aspirin", NOW.withTime(12, 0, 0, 0), NOW.plusDays(1).withTime(23, 59, 0, 0), 12);
        pillScreen();
        click(main, R.id.scale_ic_calendar);
        waitUntil("the calendar", () -> current() instanceof FragmentRecordsPillTaker && current().isResumed());
        settle();
        click(main, R.id.tvSend);
        answer(R.string.email_sending_question);
        waitUntil("the mail", () -> !server.mails().isEmpty());
        JsonObject mail = server.mails().get(0);
        assertEquals("send/remindersMail", mail.get("path").getAsString());
        assertEquals(token(), mail.get("token").getAsString());
        // Day, month and year go as separate numbers, with the month counted from one.
        assertEquals(asList(10, 6, 2026), asList(mail.get("day").getAsInt(), mail.get("month").getAsInt(), mail.get("year").getAsInt()));
        answer(R.string.registries_sent);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void remindersFollowTheScheduleAcrossMidnight() {
        // 20:00 every 8 h over two days, downloaded; 07:15 every 12 h for a day, made here offline.
        serverMedication("Night", NOW.withTime(20, 0, 0, 0), NOW.plusDays(1).withTime(23, 59, 0, 0), 8);
        pillScreen();
        waitUntil("the first night dose", () -> rows().equals(asList("Night 20:00")));
        offline(true);
        click(main, R.id.scale_rlSave);
        // Position 5 is every 12 h: 07:15 and 19:15 today.
        fillMedication("Iron", 7, 15, 5);
        save();
        answer(R.string.prescription_created_offline);
        waitUntil("both on the 10th", () -> rows().equals(asList("Iron 07:15", "Iron 19:15", "Night 20:00")));
        settle();
        day(11);
        // Night continues across midnight every 8 h (04:00, 12:00, 20:00), while Iron has no doses
        // on the next day.
        waitUntil("the doses of the 11th", () -> rows().equals(asList("Night 04:00", "Night 12:00", "Night 20:00")));
    }

    @Test
    public void newMedicationRulesOffline() {
        // 11:00 and 19:00; 01:00 to 21:00 every 4 h: 8 doses today.
        serverMedication("Ibuprofen", NOW.withTime(11, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 8);
        serverMedication("Paracetamol", NOW.withTime(1, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 4);
        pillScreen();
        offline(true);
        click(main, R.id.scale_rlSave);
        fillMedication("Omeprazole", 11, 0, -1);
        save();
        // 11:00 is exactly the time of an existing dose, so it is rejected as a duplicate.
        answer(R.string.prescription_edited_failure_duplicate);
        fillMedication("Omeprazole", 11, 3, -1);
        save();
        // 11:03, three minutes after the 11:00 dose, is rejected by the range rule.
        answer(R.string.prescription_edited_failure_range);
        fillMedication("Omeprazole", 2, 30, 0);
        save();
        // Every 4 h from 02:30 would add six doses (02:30 to 22:30) to today's eight, and the save
        // is refused.
        answer(R.string.prescription_edited_failure_10);
        fillMedication("Omeprazole", 2, 30, 5);
        save();
        // Every 12 h gives 02:30 and 14:30; eight plus two is exactly ten, and this is accepted.
        answer(R.string.prescription_created_offline);
        waitUntil("the tenth dose of the day", () -> localReminders().size() == 10);
    }

    @Test
    public void reconciliationKeepsOneCopyOfEachPrescription() {
        pillScreen();
        offline(true);
        click(main, R.id.scale_rlSave);
        fillMedication("Aspirin", 12, 0, -1);
        save();
        answer(R.string.prescription_created_offline);
        settle();
        // The carer enters the same medication on their phone before this one is online again.
        serverMedication("Aspirin", NOW.withTime(12, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 0);
        offline(false);
        click(main, R.id.scale_ic_calendar);
        waitUntil("the calendar", () -> current() instanceof FragmentRecordsPillTaker && current().isResumed());
        settle();
        // The offline copy and the carer's copy end up as one: one row, one reminder and the
        // server's id 1.
        assertEquals(asList("Aspirin 12:00"), rows());
        assertEquals(1, localReminders().size());
        assertEquals(1, localPrescriptions().get(0).getId());
        // Then the carer adds one and deletes the aspirin.
        serverMedication("Iron", NOW.withTime(13, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 0);
        JsonObject delete = new JsonObject();
        delete.addProperty("idprescription", 1);
        // The aspirin is deleted on the server only; the app learns of it on the next reload.
        post("prescription/delete", delete);
        click(main, R.id.tvToday);
        waitUntil("the day strip", () -> current() instanceof FragmentPillTaker && current().isResumed());
        day(10);
        waitUntil("only the iron", () -> rows().equals(asList("Iron 13:00")));
    }

    @Test
    public void dispenserFramesAndDoseRecords() {
        // A schedule frame: the 2 doses of the first of 1 days, 08:00 and 20:00, green.
        byte[] frame = PillPetitionService.generateSchedule(asList(
                new DBReminder(-1, 1, "Iron", "", 2, NOW.withTime(8, 0, 0, 0).getMillis(), 2, "t", false, false, false),
                new DBReminder(-2, 1, "Iron", "", 2, NOW.withTime(20, 0, 0, 0).getMillis(), 2, "t", false, false, false)), 1, 2, 1, "10/06/2026");
        // The expected bytes pin the exact frame generateSchedule builds for this input.
        assertEquals("aa 55 11 d4 00 80 42 34 ca 40 02 a0 02 00 00 00 00 00 00 89", hex(frame));

        // The dispenser's records of today's doses: 11:00 taken at 11:04, read online; 19:00
        // missed, read offline and sent once the phone is online.
        serverMedication("Ibuprofen", NOW.withTime(11, 0, 0, 0), NOW.withTime(23, 59, 0, 0), 8);
        pillScreen();
        PillDispenserPeer dispenser = new PillDispenserPeer(MAC);
        dispenser.dose(NOW.withTime(11, 0, 0, 0), PillDispenserPeer.TAKEN, NOW.withTime(11, 4, 0, 0));
        readDoses(dispenser);
        // State 0 on the server is taken.
        waitUntil("the taken dose on the server", () -> server.reminders(token()).get(0).get("state").getAsInt() == 0);
        dispenser = new PillDispenserPeer(MAC);
        dispenser.dose(NOW.withTime(19, 0, 0, 0), PillDispenserPeer.MISSED, null);
        offline(true);
        readDoses(dispenser);
        // Offline, the missed dose is stored locally as 1 while the server still holds 2, due.
        assertEquals(asList(0, 1), states());
        assertEquals(2, server.reminders(token()).get(1).get("state").getAsInt());
        offline(false);
        day(10);
        // Reloading once online sends the locally recorded missed state.
        waitUntil("the missed dose on the server", () -> server.reminders(token()).get(1).get("state").getAsInt() == 1);
    }

    /** What PillTakerBleService does with the dispenser's answer to GET_PERFORMANCE. */
    private void readDoses(PillDispenserPeer dispenser) {
        // init comes before each batch, then every packet is decoded in the peer's order and the
        // results are published through the activity.
        PillPetitionService.init();
        for (byte[] packet : dispenser.doseRecords()) {
            PillPetitionService.decodePerformance(packet);
        }
        PillPetitionService.publishStatusChanges(main);
        settle();
    }

    /** States of the local reminders in time order (0 taken, 1 missed, 2 due). */
    private static List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        // Sorted by reminder time, ascending, so index 0 is the earliest dose of the day.
        for (DBReminder r : SQLite.select().from(DBReminder.class).orderBy(DBReminder_Table.reminderTime, true).queryList()) {
            states.add(r.getState());
        }
        return states;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Each byte as two lower-case hex digits separated by spaces; %02x on a negative Byte
            // prints its unsigned value, so -1 gives ff.
            s.append(i == 0 ? "" : " ").append(String.format("%02x", bytes[i]));
        }
        return s.toString();
    }
}
