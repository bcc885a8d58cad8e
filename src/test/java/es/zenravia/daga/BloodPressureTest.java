/*
 * Exercises the blood-pressure flow through the app's screens. It covers login, picking the
 * monitor, measuring over simulated Bluetooth peers, results, saving to the server and to Google
 * Fit, mailing, importing a monitor's memory, record paging, trend charts, settings, boot-time
 * reminders and interval rules. openTensiometer starts the Bluetooth service, logs in and chooses
 * the device; scan then makes a peer advertise and answers the activity the Bluetooth button
 * starts. measured chains both to reach the results screen. Helpers read text views, turn number
 * dialogs and fill the mail dialog, and the tests wait on conditions through waitUntil rather than
 * on fixed delays.
 */
package es.zenravia.daga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.ResultsActivity;
import es.zenravia.daga.adapter.RecordListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.devices.FragmentTensiometer;
import es.zenravia.daga.fragments.records.FragmentRecords;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.stubs.ble.BlePeer;
import es.zenravia.daga.stubs.ble.BloodPressurePeer;
import es.zenravia.daga.stubs.ble.BpProfilePeer;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureTest extends AppTest {

    /**
     * Set by openTensiometer or login in each test, and re-read after a recreate, since the
     * earlier activity instance is destroyed then.
     */
    private MainActivity main;

    /** The system starts the Bluetooth service the app asks for; the user logs in and picks the BP monitor. */
    private void openTensiometer() {

        startBluetoothService();
        main = login("ana@example.com", "secret1");
        // chooseDevice goes through the device-selection activity and feeds its result back, so
        // the assertion checks that this result put the tensiometer fragment into the main
        // container.
        chooseDevice(main, R.id.llDeviceSelectionTensiometerButton);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentTensiometer);
    }

    /** The monitor is on; the user taps the Bluetooth button and accepts switching Bluetooth on; waits for the condition. */
    private void scan(BlePeer peer, BooleanSupplier until) {
        peer.advertise();
        click(main, R.id.ic_bluetooth);
        // nextStarted waits for the started intent before the result is delivered, so the answer
        // goes to the request the app actually made.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, null);
        waitUntil("the monitor's answer", until);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A measurement from the tensiometer screen; returns the result screen it opens. */
    private ResultsActivity measured(int sys, int dia, int pulse) {
        openTensiometer();
        BloodPressurePeer peer = new BloodPressurePeer("00:11:22:33:44:01");
        peer.willMeasure(sys, dia, pulse);
        // The scan ends when the results screen has been started, which happens only after the
        // peer has sent its measurement.
        scan(peer, () -> shadowOf(main).peekNextStartedActivity() != null);
        return open(ResultsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** What the Fit stand-in holds of one of the app's streams (read off the main thread, as Fit wants). */
    private static List<DataPoint> fit(DataType type, String stream) {
        // The read filters on this package name, data type and stream name, so only points written
        // under the same source are returned.
        DataSource source = new DataSource.Builder().setAppPackageName("zenravia.es.daga").setDataType(type)
                .setStreamName(stream).setType(DataSource.TYPE_RAW).build();
        // Reading from time 0 to Long.MAX_VALUE returns every point in the stream whatever its
        // timestamp.
        DataReadRequest read = new DataReadRequest.Builder().read(source).setTimeRange(0, Long.MAX_VALUE, TimeUnit.MILLISECONDS).build();
        // join waits for the pool thread and rethrows any failure of the read wrapped in a
        // CompletionException, which fails the test.
        return CompletableFuture.supplyAsync(() -> Fitness.HistoryApi.readData(DagaApplication.getInstance().getGoogleApiClient(), read)
                .await().getDataSet(type).getDataPoints()).join();
    }

    /** Types an address into the e-mail dialog the app shows and sends; returns what the server got. */
    private JsonObject mailTo(String address) {
        // Takes the most recently shown alert dialog, so it must be called right after the action
        // that opens the mail dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the server has recorded any mail at all.
        waitUntil("the mail is sent", () -> !server.mails().isEmpty());
        // The server is created fresh for each test, so the first recorded mail is the one this
        // dialog sent.
        return server.mails().get(0);
    }

    @Test
    public void measureWithTheMonitor() {
        // The values given to the peer must appear unchanged in the three result fields.
        ResultsActivity results = measured(128, 84, 71);
        assertEquals("128", text(results, R.id.txtSys));
        assertEquals("84", text(results, R.id.txtDia));
        assertEquals("71", text(results, R.id.txtPulse));
    }

    @Test
    public void measureWithAStandardMonitorFromThePowerButton() {
        openTensiometer();
        // The power button becomes enabled only once the app has connected to this peer, which is
        // what the scan waits for.
        BpProfilePeer peer = new BpProfilePeer("Tensiometer", "00:11:22:33:44:03");
        scan(peer, () -> main.findViewById(R.id.btnPower).isEnabled());
        click(main, R.id.btnPower);
        idle();
        // the monitor is started on its own buttons; the screen shows the measuring
        assertNotNull(main.findViewById(R.id.imgPowerBack).getAnimation());
        // turned on its side, the phone keeps the screen, where back stays locked while measuring
        mainScreen.recreate();
        // recreate builds a new activity instance, so main is re-read; the old reference would
        // point to the destroyed one.
        main = mainScreen.get();
        // Pressing back on the new instance while it is measuring must leave the tensiometer
        // fragment in place.
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentTensiometer);
        // The measurement arrives after the recreate, so the new instance must still be listening
        // to the peer for results to open.
        peer.measure(133, 87, 69);
        ResultsActivity results = open(ResultsActivity.class, nextStarted(main));
        assertEquals("133", text(results, R.id.txtSys));
        assertEquals("87", text(results, R.id.txtDia));
        assertEquals("69", text(results, R.id.txtPulse));
    }

    @Test
    public void saveExportAndMailAResult() {
        // Installs a package under the fitness app's package name before measuring; the test later
        // expects the saved reading in Fit.
        PackageInfo fitApp = new PackageInfo();
        fitApp.packageName = "com.google.android.apps.fitness";
        shadowOf(app.getPackageManager()).installPackage(fitApp);
        ResultsActivity results = measured(142, 91, 66);
        click(results, R.id.llSaveData);
        String token = server.tokenOf("ana@example.com");
        DBManager db = DagaApplication.getInstance().getDbManager();
        // Waits for both the server copy and the latest local type-1 record, whose status must
        // have become 1.
        waitUntil("the upload", () -> !server.measurements(token).isEmpty() && db.readLastRecordFromToken(token, 1).getStatus() == 1);
        JsonObject sent = server.measurements(token).get(0);
        assertEquals(1, sent.get("type").getAsInt());
        // The value field arrives as a JSON string, so it is parsed a second time to read the
        // three numbers.
        JsonObject value = JsonParser.parseString(sent.get("value").getAsString()).getAsJsonObject();
        assertEquals(142, value.get("systolic").getAsInt());
        assertEquals(91, value.get("diastolic").getAsInt());
        assertEquals(66, value.get("pulse").getAsInt());
        // Both Fit streams are polled, heart rate and blood pressure, each needing exactly one
        // point, since the two may be written at different times.
        waitUntil("the export", () -> fit(DataType.TYPE_HEART_RATE_BPM, "Daga-LifeVit - Heart Rate BPM").size() == 1
                && fit(HealthDataTypes.TYPE_BLOOD_PRESSURE, "Daga-LifeVit - Blood Pressure").size() == 1);
        List<DataPoint> pressure = fit(HealthDataTypes.TYPE_BLOOD_PRESSURE, "Daga-LifeVit - Blood Pressure");
        assertEquals(1, pressure.size());
        // A delta of 0 asks for exact float equality, which holds because whole numbers such as
        // 142 are exact as floats.
        assertEquals(142f, pressure.get(0).getValue(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC).asFloat(), 0);
        assertEquals(91f, pressure.get(0).getValue(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC).asFloat(), 0);
        List<DataPoint> rate = fit(DataType.TYPE_HEART_RATE_BPM, "Daga-LifeVit - Heart Rate BPM");
        assertEquals(66f, rate.get(0).getValue(Field.FIELD_BPM).asFloat(), 0);
        // The send button opens the mail dialog that mailTo then fills in.
        click(results, R.id.llSendData);
        JsonObject mail = mailTo("doctor@example.com");
        assertEquals("send/stat", mail.get("path").getAsString());
        assertEquals("doctor@example.com", mail.get("email").getAsString());
        assertEquals("142", mail.get("systolic").getAsString());
        // The mail must carry the same date the server stored for the upload, which ties the mail
        // to that measurement.
        assertEquals(sent.get("date").getAsString(), mail.get("date").getAsString());
    }

    @Test
    public void importTheMonitorMemory() {
        openTensiometer();
        BpProfilePeer peer = new BpProfilePeer("BP Monitor", "00:11:22:33:44:02");
        LocalDateTime evening = LocalDateTime.of(2026, 3, 1, 21, 40, 5);
        LocalDateTime morning = LocalDateTime.of(2026, 3, 2, 8, 15, 30);
        // Two readings go to user 1 and one to user 2, stored out of time order; only user 1's
        // pair is expected after the import.
        peer.store(1, morning, 135, 88, 70);
        peer.store(2, morning.plusMinutes(5), 118, 76, 58);
        peer.store(1, evening, 126, 82, 64);
        peer.advertise();
        // The import button starts the wizard, kept as a controller so it can be recreated later.
        click(main, R.id.tensiometer_importAndonButton);
        ActivityController<AndonTensiometerActivity> wizardScreen = start(AndonTensiometerActivity.class, nextStarted(main));
        AndonTensiometerActivity wizard = wizardScreen.get();
        click(wizard, R.id.andon_tensiometer_page1_nextButton);
        idle();
        click(wizard, R.id.andon_tensiometer_page2_nextButton);
        idle();
        // A wizard page starts an activity; answering it with RESULT_OK lets the wizard reach the
        // user page, which appears asynchronously and is therefore waited for.
        shadowOf(wizard).receiveResult(nextStarted(wizard), Activity.RESULT_OK, null);
        waitUntil("the user page", () -> wizard.findViewById(R.id.andon_tensiometer_page4_user1Button) != null);
        click(wizard, R.id.andon_tensiometer_page4_user1Button);
        click(wizard, R.id.andon_tensiometer_page4_nextButton);
        idle();
        // turned on its side, the wizard keeps its page, the readings and the monitor
        wizardScreen.recreate();
        idle();
        // After the recreate the peer must still be connected, so the wizard keeps its link rather
        // than losing it with the old instance.
        assertTrue(peer.isConnected());
        AndonTensiometerActivity turned = wizardScreen.get();
        ListView list = turned.findViewById(R.id.andon_tensiometer_page5_measurementsList);
        // Only user 1's two readings are listed; row 0 holds systolic 126, the reading stored last
        // on the peer, though it is the earlier one in time.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(126, ((DGTensiometerRecord) list.getAdapter().getItem(0)).getSystolic());
        click(turned, R.id.andon_tensiometer_page5_saveButton);
        // Saving closes the wizard; the checks below read the local database, not the list.
        assertTrue(turned.isFinishing());
        List<DGTensiometerRecord> saved = DagaApplication.getInstance().getDbManager()
                .readRecordsFromUserPaginated(server.tokenOf("ana@example.com"), 1, 10, 0);
        // Both imported readings, and no others, must be in the local database.
        assertEquals(2, saved.size());
        for (DGTensiometerRecord r : saved) {
            // Each record is matched by its systolic value: 126 is the evening reading, and any
            // other must be user 1's morning one.
            boolean first = r.getSystolic() == 126;
            assertEquals(first ? 82 : 88, r.getDiastolic());
            assertEquals(first ? 64 : 70, r.getPulse());
            // The stored date must equal the peer's local time converted through the system
            // default zone to epoch milliseconds.
            assertEquals((first ? evening : morning).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), r.getDate());
        }
    }

    /** A reading that reached the server from another phone. */
    private static void uploaded(String token, long date, int sys, int dia, int pulse) {
        // The value is the same JSON shape the app uploads, with systolic, diastolic and pulse
        // keys.
        onServer(token, 1, date, "{\"systolic\":" + sys + ",\"diastolic\":" + dia + ",\"pulse\":" + pulse + "}");
    }

    @Test
    public void recordsPageByTenAndTheHistoryIsMailed() throws Exception {
        String token = server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        // Twelve readings an hour apart, from 30 to 19 hours ago, each value rising by one. The
        // newest is therefore 121/81/71 and the oldest 110/70/60.
        long start = System.currentTimeMillis() - 30 * 3600000L;
        for (int i = 0; i < 12; i++) {
            uploaded(token, start + i * 3600000L, 110 + i, 70 + i, 60 + i);
        }
        main = login("ana@example.com", "secret1");
        // Login downloads the history; the wait asks for all 12 readings within a request for 20.
        waitUntil("the history is downloaded", () -> DagaApplication.getInstance().getDbManager()
                .readRecordsFromUserPaginated(token, 1, 20, 0).size() == 12);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentRecords);
        ListView list = main.findViewById(R.id.lvList);
        waitUntil("a page of records", () -> list.getAdapter() != null);
        // The first page holds 10 of the 12 records, newest first.
        assertEquals(10, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("121", ((TextView) newest.findViewById(R.id.tensiometer_txtSys)).getText().toString());
        assertEquals("81", ((TextView) newest.findViewById(R.id.tensiometer_txtDia)).getText().toString());
        assertEquals("71", ((TextView) newest.findViewById(R.id.tensiometer_txtPulse)).getText().toString());
        // Selecting row 9, the last one loaded, makes the list load the next page, which brings
        // the count to 12 with the oldest, systolic 110, last.
        list.setSelection(9);
        waitUntil("the next page", () -> list.getAdapter().getCount() == 12);
        assertEquals(110, ((DGTensiometerRecord) list.getAdapter().getItem(11)).getSystolic());
        click(main, R.id.llSendData);
        JsonObject mail = mailTo("doctor@example.com");
        assertEquals("send/historic", mail.get("path").getAsString());
        // types is a JSON array holding only type 1, and the mail carries all 12 readings, not
        // only the first page.
        assertEquals("[1]", mail.get("types").toString());
        assertEquals(12, mail.getAsJsonArray("records").size());
    }

    /** The chart's two series (systolic, diastolic) as "x:value" lists. */
    private static String series(LineChart chart) {
        List<String> all = new ArrayList<>();
        for (ILineDataSet set : chart.getData().getDataSets()) {
            List<String> points = new ArrayList<>();
            for (Entry e : ((LineDataSet) set).getYVals()) {
                // Each point prints as slot index and value cast to int, for example 6:121; the
                // cast drops any fraction of a stored average.
                points.add(e.getXIndex() + ":" + (int) e.getVal());
            }
            all.add(points.toString());
        }
        return all.toString();
    }

    @Test
    public void trendsAverageTheDaysAndMonths() throws Exception {
        String token = server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        long now = System.currentTimeMillis();
        long day = 86400000L;
        // months apart from one another: at least one month without readings between them
        uploaded(token, now - 160 * day, 150, 95, 80);
        // The two readings 70 days back, a minute apart, fall in the same month. They are averaged
        // with integer division: (130+135)/2 = 132 systolic and (85+90)/2 = 87 diastolic.
        uploaded(token, now - 70 * day, 130, 85, 70);
        uploaded(token, now - 70 * day - 60000, 135, 90, 72);
        // The reading a second ago falls in today's slot of the week, 6, and in this month's slot
        // of the year, 11.
        uploaded(token, now - 1000, 121, 79, 64);
        main = login("ana@example.com", "secret1");
        waitUntil("the history is downloaded", () -> DagaApplication.getInstance().getDbManager()
                .readRecordsFromUserPaginated(token, 1, 20, 0).size() == 4);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_TRENDS);
        idle();
        LineChart chart = main.findViewById(R.id.chartSystolic);
        waitUntil("the week", () -> chart.getData() != null);
        // one slot per day, today last
        assertEquals(7, chart.getData().getXValCount());
        // Only today's reading lies within the last seven days, so each series has a single point
        // at slot 6.
        assertEquals("[[6:121], [6:79]]", series(chart));
        main.findViewById(R.id.rbTrendYear).performClick();
        waitUntil("the year", () -> chart.getData().getXValCount() != 7);
        // one slot per month, this month last; a month's readings averaged (integer division)
        assertEquals(12, chart.getData().getXValCount());
        String year = series(chart);
        // The older months' slot indices depend on today's date, so only their values are fixed;
        // the 160-day reading stays alone as 150/95.
        assertTrue(year, year.matches("\\[\\[\\d:150, \\d:132, 11:121\\], \\[\\d:95, \\d:87, 11:79\\]\\]"));
    }

    /** Turns the wheel of the number dialog the app shows to this value and accepts it. */
    private static void pick(int value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // setValueInternal with notify true sets the wheel as a user's turn would and fires the
        // picker's change listener, which the public setValue does not do.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsAreSavedLocallyAndOnTheServer() {
        main = login("ana@example.com", "secret1");
        String token = server.tokenOf("ana@example.com");
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        idle();
        // The maximum systolic starts at 150 before any change.
        assertEquals("150", text(main, R.id.txtConfigMaxSys));
        click(main, R.id.txtConfigMaxSys);
        pick(165);
        click(main, R.id.txtConfigMinPul);
        pick(45);
        // Turns alerts on; the local settings must later hold alertsEnabled_tensiometer as true.
        click(main, R.id.lLayoutConfigAlertSwitch);
        click(main, R.id.btnConfigAddContact);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(add).getView();
        ((EditText) fields.getChildAt(0)).setText("Dr. Ruiz");
        ((EditText) fields.getChildAt(1)).setText("ruiz@example.com");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView contacts = main.findViewById(R.id.lvConfigEmails);
        // The contact is added to the list asynchronously, so the test waits for one row.
        waitUntil("the contact is listed", () -> contacts.getAdapter().getCount() == 1);
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        // Saving must reach the server and also leave the local alarm count at 0.
        waitUntil("the settings are saved", () -> server.user(token).has("settings")
                && DagaApplication.getInstance().getDbManager().readAlarmDaysByToken(token) == 0);
        JsonObject onServer = server.user(token);
        // Settings reach the server as strings: key maxSystolic with type "1" and value "165".
        assertTrue(onServer.getAsJsonArray("settings").toString().contains("{\"key\":\"maxSystolic\",\"type\":\"1\",\"value\":\"165\"}"));
        assertEquals("ruiz@example.com", onServer.getAsJsonArray("contacts").get(0).getAsJsonObject().get("email").getAsString());
        Map<String, String> local = new HashMap<>();
        // The local settings for device 1 are gathered into a key-to-value map.
        for (DGSetting setting : DagaApplication.getInstance().getDbManager().getUserSettingsByUserAndDevice(token, 1)) {
            local.put(setting.getKey(), setting.getValue());
        }
        assertEquals("165", local.get("maxSystolic"));
        assertEquals("45", local.get("minPulse"));
        assertEquals("true", local.get("alertsEnabled_tensiometer"));
        assertEquals("ruiz@example.com", DagaApplication.getInstance().getDbManager().readContactsFromUserByToken(token).get(0).getEmail());
    }

    /** Saves the settings screen and waits until the app says so. */
    private void saveSettings() {
        // Counts the toasts before saving, so an earlier identical toast cannot satisfy the wait.
        int shown = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitUntil("the settings are saved", () -> ShadowToast.shownToastCount() > shown
                && app.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void boot() {
        // Broadcasts boot completed to the app's receivers; idle then runs the work they post.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void remindersAreCountedOnBootUpToTheConfiguredNumber() throws Exception {
        String token = server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        // A reading ten days old, so it is already past the days allowed.
        uploaded(token, System.currentTimeMillis() - 10 * 86400000L, 128, 84, 71);
        main = login("ana@example.com", "secret1");
        DBManager db = DagaApplication.getInstance().getDbManager();
        waitUntil("the history is downloaded", () -> db.readRecordsFromUserPaginated(token, 1, 20, 0).size() == 1);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        idle();
        click(main, R.id.lLayoutConfigAlertSwitch);
        // Opens the maximum-reminders dialog, which is set to 3.
        click(main, R.id.lLayoutConfigAlertMax);
        pick(3);
        saveSettings();
        assertEquals(0, db.readAlarmDaysByToken(token));
        // the last reading is older than the 7 days allowed: a reminder is counted and the wait starts again
        boot();
        // The first boot raises the count from 0 to 1.
        assertEquals(1, db.readAlarmDaysByToken(token));
        // The alarm date is reset to the moment of the boot, checked within a minute.
        assertTrue(System.currentTimeMillis() - db.readAlarmDateByToken(token) < 60000);
        boot();
        // A second boot right after leaves the count at 1, since the wait restarted with the first
        // reminder.
        assertEquals(1, db.readAlarmDaysByToken(token));
        // no days allowed: each boot is due, but only up to the 3 reminders set
        click(main, R.id.lLayoutConfigAlert);
        pick(0);
        saveSettings();
        boot();
        // With zero days allowed, the next boot is due at once and raises the count to 2.
        assertEquals(2, db.readAlarmDaysByToken(token));
        boot();
        assertEquals(2, db.readAlarmDaysByToken(token));
    }

    /** Adds an interval of automatic measurements through its three dialogs: start, end, period. */
    private void addInterval(int startHour, int startMinute, int endHour, int endMinute, int period) {
        // The add button opens the start-time dialog; each accept opens the next dialog, ending
        // with the period number dialog.
        click(main, R.id.fragmentConfig_addContact);
        for (int[] time : new int[][]{{startHour, startMinute}, {endHour, endMinute}}) {
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // updateTime sets hour and minute before accepting, as if the user had turned the
            // clock.
            dialog.updateTime(time[0], time[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        pick(period);
    }

    @Test
    public void braceletIntervalsSnapToHalfHoursAndMustNotOverlap() {
        main = login("ana@example.com", "secret1");
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        idle();
        addInterval(8, 10, 10, 20, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentConfig_tensiobracelet_interval1).getVisibility());
        // 8:10 snaps to 08:00 and 10:20 to 10:30, each to the nearest half hour; period 1 is shown
        // as every 1 hour.
        assertEquals("08:00 - 10:30, every 1 hour", text(main, R.id.fragmentConfig_tensiobracelet_interval1_value));
        View second = main.findViewById(R.id.fragmentConfig_tensiobracelet_interval2);
        // 09:50 to 12:00 overlaps 08:00 to 10:30 and must be rejected with the overlap message,
        // leaving the second row hidden.
        addInterval(9, 50, 12, 0, 0);
        assertEquals(app.getString(R.string.intervals_overlap), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, second.getVisibility());
        // an interval holding the first one clashes too
        addInterval(7, 0, 11, 0, 0);
        assertEquals(app.getString(R.string.intervals_overlap), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, second.getVisibility());
        // An end earlier than the start is rejected with its own message rather than the overlap
        // one.
        addInterval(12, 0, 11, 50, 0);
        assertEquals(app.getString(R.string.interval_incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, second.getVisibility());
        // 10:44 snaps to 10:30, touching the first interval's end without overlapping it; the
        // picker's value 3 is shown as every 2 hours.
        addInterval(10, 44, 12, 0, 3);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("10:30 - 12:00, every 2 " + app.getString(R.string.label_hours),
                text(main, R.id.fragmentConfig_tensiobracelet_interval2_value));
    }

    @Test
    public void pressureGradesShareThresholdsAndColours() {
        // Each row gives systolic, diastolic, the expected label and the expected colour. The
        // pairs sit on either side of the grade boundaries, for example 119/79 optimal against
        // 120/60 normal, and 110/111 reaches the crisis grade through diastolic alone.
        int[][] grades = {
                {119, 79, R.string.pressure_optimal, R.color.status_optimal},
                {120, 60, R.string.pressure_normal, R.color.status_normal},
                {100, 80, R.string.pressure_normal, R.color.status_normal},
                {130, 84, R.string.pressure_prehyper, R.color.status_prehyper},
                {129, 85, R.string.pressure_prehyper, R.color.status_prehyper},
                {140, 70, R.string.pressure_hyper1, R.color.status_hyper1},
                {139, 90, R.string.pressure_hyper1, R.color.status_hyper1},
                {160, 70, R.string.pressure_hyper2, R.color.status_hyper2},
                {180, 110, R.string.pressure_hyper2, R.color.status_hyper2},
                {181, 70, R.string.pressure_hyper_crisis, R.color.status_hyperCrisis},
                {110, 111, R.string.pressure_hyper_crisis, R.color.status_hyperCrisis}};
        for (int[] g : grades) {
            // The results screen is built straight from extras, without any Bluetooth reading.
            Intent reading = new Intent(app, ResultsActivity.class).putExtra("sys", g[0]).putExtra("dia", g[1]).putExtra("pulse", 70);
            ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, reading).setup().get();
            // Tapping the heart image shows the grade as a toast.
            click(results, R.id.rLayoutImage);
            String grade = g[0] + "/" + g[1];
            assertEquals(grade, app.getString(g[2]), ShadowToast.getTextOfLatestToast());
            ColorFilter shown = ((ImageView) results.findViewById(R.id.imgHeart)).getDrawable().getColorFilter();
            assertEquals(grade, app.getColor(g[3]), ((PorterDuffColorFilter) shown).getColor());
            // The list adapter's static grading must return the same colour resource as the
            // results screen, so both screens agree on every pair.
            assertEquals(grade, g[3], RecordListAdapter.getStatusColor(g[0], g[1]));
        }
    }

    @Test
    public void monitorErrorsAreExplained() {
        openTensiometer();
        BloodPressurePeer peer = new BloodPressurePeer("00:11:22:33:44:01");
        // The peer fails its first measurement with code 1, which must show the vibration message.
        peer.willFail(1);
        scan(peer, () -> app.getString(R.string.bt_error_vibration).equals(ShadowToast.getTextOfLatestToast()));
        // Each further code the peer sends must map to the listed message; codes 2 and 4 share one
        // message, and 9 gets the generic error.
        int[][] errors = {{2, R.string.bt_error_repeat}, {3, R.string.bt_error_abnormal}, {4, R.string.bt_error_repeat},
                {5, R.string.bt_error_loose}, {6, R.string.bt_error_low_battery}, {9, R.string.bt_error}};
        for (int[] e : errors) {
            peer.error(e[0]);
            idle();
            assertEquals(app.getString(e[1]), ShadowToast.getTextOfLatestToast());
        }
    }
}
