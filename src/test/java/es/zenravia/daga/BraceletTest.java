/*
 * Robolectric tests that drive the bracelet part of the app end to end, through its screens, its
 * Bluetooth link, its local database, the server and Fit. Each test logs a user in with the
 * Bluetooth service running and picks the bracelet in the device chooser. It then builds simulated
 * AT150, AT500 or AT250 peers with stored days, lets them advertise and connect, and asserts on
 * the views, stored records, uploads and commands the peers received. The helpers keep one order:
 * open the bracelet screen, settle the first-visit dialog, connect the peer, then wait for the
 * effect. Every peer that appears is kept in a list so the after-test hook can drop it, and the
 * default time zone is saved and restored around tests that change it.
 */
package es.zenravia.daga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.daga.activities.BraceletExerciseActivity;
import es.zenravia.daga.activities.BraceletTodayStatsActivity;
import es.zenravia.daga.activities.ExerciseRecordsActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.dfu.DfuService;
import es.zenravia.daga.fragments.config.FragmentConfigBracelet;
import es.zenravia.daga.fragments.records.FragmentRecordsBraceletParent;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.NotificationReceiverService;
import es.zenravia.daga.stubs.ble.At150Peer;
import es.zenravia.daga.stubs.ble.At250Peer;
import es.zenravia.daga.stubs.ble.At500Peer;
import es.zenravia.daga.stubs.ble.BlePeer;
import es.zenravia.daga.utils.PreferenceUtil;

/** The activity bracelets (AT150, AT500, AT250), their screens, records and settings. */
@RunWith(RobolectricTestRunner.class)
public class BraceletTest extends AppTest {

    /**
     * Login address of the session user; uploads, settings and mails on the server are looked up
     * by the token of this account.
     */
    private static final String MAIL = "ana@example.com";
    /**
     * Bluetooth addresses of the three bracelet peers; connected tests assert that the app keeps
     * the connected one as the bracelet address.
     */
    private static final String AT150 = "C8:FD:19:00:00:02", AT500 = "C8:FD:19:00:05:00", AT250 = "C8:FD:19:00:02:50";
    // Options menu entry of the selected device's main screen
    private static final int MENU_DEVICE = 100;
    /**
     * Main screen after login; set by openBracelet or the login helper in the last test, and read
     * by text, screen and connect.
     */
    private MainActivity main;
    /**
     * Peers that were made to advertise, so dropBracelets can disconnect those still linked.
     */
    private final List<BlePeer> peers = new ArrayList<>();
    /**
     * Default zone captured when the test instance is built, before any test changes it with
     * TimeZone.setDefault.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** The user picks the bracelet in the device chooser; its screen opens with the first visit's dialog. */
    private void chooseBracelet() {
        // Goes through the inherited chooser helper, which taps the bracelet button of the device
        // selection screen on main.
        chooseDevice(main, R.id.llDeviceSelectionBraceleteButton);
    }

    private void openBracelet() {
        // The Bluetooth service must be running before login so that the bracelet screen can find
        // its instance.
        startBluetoothService();
        // Logs in with the account that onServer creates when a test stores readings before
        // opening the screen.
        main = login(MAIL, "secret1");
        chooseBracelet();
    }

    /** Opens the bracelet screen and leaves the first visit's configuration dialog with "cancel". */
    private void openBraceletSkippingSetup() {
        openBracelet();
        // The negative button of the latest alert dialog is taken as the first visit's
        // configuration prompt, so the bracelet screen stays in front.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private Fragment screen() {
        // The fragment in the main container, used to check which screen a menu item or dialog
        // button opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private String text(int id) {
        // Reads a text view of the main activity as a plain string; this throws if the id is
        // absent or not a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Taps the Bluetooth button, lets Bluetooth be switched on, and waits until the bracelet is ready. */
    private void connect(BlePeer peer) {
        // Tapping the icon with Bluetooth off starts an enable request; answering it with
        // RESULT_OK lets the app go on to scan.
        click(main, R.id.bracelet_activity_ic_bluetooth);
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, null);
        // Only after the scan callback is registered does the peer advertise, so its advert cannot
        // be missed.
        appears(peer);
        waitUntil("the bracelet is linked", peer::isConnected);
        // The link alone is not enough: the service's status for this address must reach 3 before
        // the tests send commands or expect reads.
        waitUntil("the bracelet is ready", () -> BluetoothLeService.getInstance().getDeviceStatus(peer.address) == 3);
    }

    /** The bracelets go away, so the app ends their send queues before the next test's app starts; the zone is restored. */
    @After
    public void dropBracelets() {
        // Restored first, so the millis helper and the next test work in the default zone even if
        // a disconnect below throws.
        TimeZone.setDefault(zone);
        for (BlePeer peer : peers) {
            if (peer.isConnected()) {
                // Disconnecting only linked peers avoids acting on one that was already dropped
                // within the test.
                peer.disconnect();
            }
        }
        // Runs what the disconnects queued on the main looper, so the app ends its send queues
        // within this test.
        idle();
    }

    /** The device advertises once the app scans (the scanner stand-in is not safe against both at once). */
    private void appears(BlePeer peer) {
        // Recorded before advertising, so the peer is disconnected after the test even if the wait
        // below fails.
        peers.add(peer);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        waitUntil("the app scans", () -> {
            try {
                // Reading the callback list while the app is adding to it can throw
                // ConcurrentModificationException; the catch turns that into another poll instead
                // of a failure.
                return !shadowOf(scanner).getScanCallbacks().isEmpty();
            } catch (ConcurrentModificationException scanStarting) {
                return false;
            }
        });
        // Advertises only once a scan callback exists, so the app's scan sees this peer.
        peer.advertise();
    }

    /** The first visit's dialog leads to the bracelet settings, saved with these option rows tapped; then the bracelet's screen again. */
    private void openBraceletAfterSetup(int... optionRows) {
        openBracelet();
        // The positive button takes the first visit's prompt to the bracelet settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (int row : optionRows) {
            // Each given row id is tapped once in order; an empty array saves the default settings
            // unchanged.
            click(main, row);
        }
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        // Waiting for the saved toast ensures the save has finished before the device screen is
        // reopened.
        waitUntil("the settings are saved", () -> app.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The device entry returns to the bracelet's main screen, where the tests then connect a
        // peer.
        shadowOf(main).clickMenuItem(MENU_DEVICE);
        idle();
    }

    /** An AT500 linked from the bracelet screen, once it has taken the setup it is sent on connecting. */
    private At500Peer connectAt500() {
        // The advertised name here is one of the names the app treats as an AT500 peer.
        At500Peer bracelet = new At500Peer("B521A", AT500);
        connect(bracelet);
        // The app posts part of the AT500 setup on its handler thread with a delay; advancing half
        // a second lets it run.
        later(500);
        // AT+DATA=0 is the last command of the connect sequence, so its arrival means the setup
        // commands before it were sent too.
        waitUntil("the setup and the data request reach the bracelet", () -> "AT+DATA=0".equals(bracelet.last()));
        return bracelet;
    }

    /** Lets the time pass for what the app posted to run later on its handler thread. */
    private void later(long millis) {
        // Advances only the application's handler thread looper, not the main looper, so delayed
        // posts there run without moving other clocks.
        shadowOf(DagaApplication.getInstance().getHandlerThread().getLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The session user's records of a type (2 steps, 3 sleep, 9 heart rate) in the phone's database. */
    private int records(int type) {
        // Counts every stored record of the type for the session token, across all days; the tests
        // compare against the total they stored or downloaded.
        return DagaApplication.getInstance().getDbManager().readRecordsFromUser(DagaApplication.getInstance().getUserData().getToken(), type).size();
    }

    private List<JsonObject> uploaded(int type) {
        // Keeps the server's order of measurements, so index 0 is the first uploaded record of
        // that type.
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : server.measurements(server.tokenOf(MAIL))) {
            if (m.get("type").getAsInt() == type) out.add(m);
        }
        return out;
    }

    private static long millis(LocalDate day, int hour, int minute) {
        // Converts in the current default zone, so tests that set UTC or a zone with summer time
        // get instants in that zone.
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** What the Fit stand-in holds of a stream of the app. */
    private static int fit(DataType type, String stream) {
        // Selects the app's raw stream of the given type and name in Fit by package name, data
        // type and stream name together.
        DataSource source = new DataSource.Builder().setAppPackageName("zenravia.es.daga").setDataType(type)
                .setStreamName(stream).setType(DataSource.TYPE_RAW).build();
        // A range from 0 to Long.MAX_VALUE reads every point the stream holds.
        DataReadRequest read = new DataReadRequest.Builder().read(source).setTimeRange(0, Long.MAX_VALUE, TimeUnit.MILLISECONDS).build();
        // Awaiting with a zero timeout returns the result at once; the count is the number of data
        // points of that type.
        return Fitness.HistoryApi.readData(DagaApplication.getInstance().getGoogleApiClient(), read).await(0, TimeUnit.SECONDS).getDataSet(type).getDataPoints().size();
    }

    /** A reading the account already holds on the server (taken with another phone), downloaded at login. */
    private void onServer(int type, long date, String value) {
        // The account is created only once, before the first reading, so several readings share
        // one user.
        if (server.tokenOf(MAIL) == null) {
            // Height 168 and weight 61.5 are the figures the AT500 distance and calorie checks
            // below are worked out from.
            server.addUser(MAIL, "secret1", "Ana", 168, 61.5, 631152000000L, false);
        }
        onServer(server.tokenOf(MAIL), type, date, value);
    }

    private void stepsOnServer(LocalDate day, int hour, int minute, int steps, double km, double kcal) throws Exception {
        // The value is a JSON text with steps, calories and distance; note the argument order is
        // km then kcal while the JSON lists calories first.
        onServer(2, millis(day, hour, minute), "{\"steps\":" + steps + ",\"calories\":" + kcal + ",\"distance\":" + km + "}");
    }

    private void sleepOnServer(LocalDate day, int hour, int minute, int minutes, int deepness) throws Exception {
        // A sleep value is a duration in minutes and a deepness; the today screen test treats
        // deepness 0 minutes as deep sleep.
        onServer(3, millis(day, hour, minute), "{\"sleepDuration\":" + minutes + ",\"sleepDeepness\":" + deepness + "}");
    }

    private static void installFit(Application app) {
        // Registering this package name is what lets the app find Fit installed and export to it.
        PackageInfo fit = new PackageInfo();
        fit.packageName = "com.google.android.apps.fitness";
        shadowOf(app.getPackageManager()).installPackage(fit);
    }

    /** The Bluetooth button pairs the bracelet and keeps its address; tapped again it lets it go. */
    @Test
    public void bluetoothButtonConnectsAndDisconnectsTheBracelet() {
        openBraceletSkippingSetup();
        ViewPager pager = main.findViewById(R.id.bracelet_viewpager);
        // Before any AT500 is linked the pager has two pages; an AT500 adds a third.
        assertEquals(2, pager.getAdapter().getCount());
        At150Peer bracelet = new At150Peer(AT150);
        connect(bracelet);
        // Linking keeps the bracelet's address in the preferences.
        assertEquals(AT150, PreferenceUtil.getBraceletAddress(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bracelet_activity_ic_synchronize).getVisibility());

        click(main, R.id.bracelet_activity_ic_bluetooth);
        waitUntil("the link is dropped", () -> !bracelet.isConnected());
        // Unlinking clears the stored address to an empty string rather than removing it.
        assertEquals("", PreferenceUtil.getBraceletAddress(app));
        // The sync icon is shown only while a bracelet is linked.
        assertEquals(View.GONE, main.findViewById(R.id.bracelet_activity_ic_synchronize).getVisibility());
        assertNull(BluetoothLeService.getInstance().getDeviceAddressIfConnected(2));
    }

    /** On connecting, the bracelet's days are read, stored, shown, uploaded and exported to Fit. */
    @Test
    public void syncReadsTheDaysStoresShowsUploadsAndExportsThem() {
        installFit(app);
        openBraceletSkippingSetup();
        At150Peer bracelet = new At150Peer(AT150);
        LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);
        // Today 00:00 holds 1200 steps, the count the steps text must show after the sync.
        bracelet.walk(today, 0, 0, 1200);
        bracelet.walk(yesterday, 10, 30, 800);
        bracelet.sleep(yesterday, 23, 30, 30, 2);
        bracelet.sleep(today, 1, 0, 30, 2);
        // A sleep entry at 14:00 is daytime sleep, so it is not stored.
        bracelet.sleep(yesterday, 14, 0, 30, 2);
        connect(bracelet);
        waitUntil("today's steps are shown", () -> text(R.id.bracelet_activity_steps_text).equals("1200"));
        // 800 steps upload as 0.4 km and about 22.857 kcal, so 1200 steps at the same ratio show
        // as 0.6 km and 34 kcal, the fraction cut off.
        assertEquals("0.6", text(R.id.bracelet_activity_distance_text));
        assertEquals("34", text(R.id.bracelet_activity_kcal_text));
        // 14:00 is day time and dropped; the night's gap 23:30-01:00 is filled with light sleep
        waitUntil("the steps and sleep are stored", () -> records(2) == 2 && records(3) == 4);
        waitUntil("the records older than half an hour are uploaded", () -> uploaded(2).size() == 2 && uploaded(3).size() == 4);
        // Uploaded figures keep the float precision of the stored values, hence the long decimals.
        assertEquals("{\"steps\":800,\"calories\":22.85714340209961,\"distance\":0.4000000059604645}", uploaded(2).get(0).get("value").getAsString());
        // The earliest record, yesterday's 10:30, is the first uploaded step measurement.
        assertEquals(millis(yesterday, 10, 30), uploaded(2).get(0).get("date").getAsLong());
        waitUntil("the steps are in Fit", () -> fit(DataType.TYPE_STEP_COUNT_DELTA, "Daga-LifeVit - step count") == 2);

        // A manual sync reads the day again; the half hour's record is updated, not doubled
        bracelet.walk(today, 0, 0, 1500);
        click(main, R.id.bracelet_activity_ic_synchronize);
        waitUntil("the new count is shown", () -> text(R.id.bracelet_activity_steps_text).equals("1500"));
        // Still two step records, showing the update kept one record per half hour.
        assertEquals(2, records(2));
    }

    /** The first visit leads to the settings; later the day's activity and sleep and the hourly stats are shown. */
    @Test
    public void todayScreensShowTheStoredDayAndItsHourlyStats() throws Exception {
        LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);
        // Two half hours of today add up to 1800 steps, 0.9 km and 51.4 kcal on the day screens.
        stepsOnServer(today, 0, 0, 1200, 0.6, 34.3);
        stepsOnServer(today, 0, 30, 600, 0.3, 17.1);
        stepsOnServer(yesterday, 12, 0, 5000, 2.5, 142.9);
        // Last night: 30 minutes of deepness 1, then 50 minutes of deepness 0, 80 minutes in all.
        sleepOnServer(yesterday, 23, 30, 30, 1);
        sleepOnServer(today, 0, 0, 30, 0);
        sleepOnServer(today, 0, 30, 20, 0);
        openBracelet();
        // The readings must be downloaded before the prompt is answered, so the screens read a
        // filled database.
        waitUntil("the history is downloaded", () -> records(2) == 3 && records(3) == 3);
        // With the positive button, the first visit opens the settings instead of the day screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen() instanceof FragmentConfigBracelet);

        // Returns from the settings to the bracelet screen, which now shows the stored day.
        shadowOf(main).clickMenuItem(MENU_DEVICE);
        idle();
        waitUntil("today's activity is shown", () -> text(R.id.bracelet_activity_steps_text).equals("1800"));
        assertEquals("0.9", text(R.id.bracelet_activity_distance_text));
        // On this screen kcal is shown as a whole number: 51.4 becomes 51.
        assertEquals("51", text(R.id.bracelet_activity_kcal_text));

        // The moon button moves the pager to the sleep page.
        click(main, R.id.bracelet_activity_summary_moon_button);
        idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.bracelet_viewpager)).getCurrentItem());
        // The first total is 80 minutes, shown as 1 hour and 20 minutes.
        waitUntil("last night's sleep is shown", () -> text(R.id.sleep_activity_normal_sleep_hours).equals("1"));
        assertEquals("20", text(R.id.sleep_activity_normal_sleep_minutes));
        assertEquals("0", text(R.id.sleep_activity_deep_sleep_hours));
        // Deep sleep is the 50 minutes of deepness 0, shown as 0 hours and 50 minutes.
        assertEquals("50", text(R.id.sleep_activity_deep_sleep_minutes));
        // 50 of 80 minutes is 62.5 %, shown as 62 with the fraction cut off.
        assertEquals("62", text(R.id.sleep_activity_deep_sleep_percentage));

        ((ViewPager) main.findViewById(R.id.bracelet_viewpager)).setCurrentItem(0);
        click(main, R.id.bracelet_activity_summary_charts_button);
        // The charts button starts the stats activity; it is opened from the intent the main
        // activity started.
        BraceletTodayStatsActivity stats = open(BraceletTodayStatsActivity.class, nextStarted(main));
        waitUntil("today's stats are shown", () -> ((TextView) stats.findViewById(R.id.braceletStats_stepsValue)).getText().toString().equals("1800"));
        assertEquals("0.9", ((TextView) stats.findViewById(R.id.braceletStats_distanceValue)).getText().toString());
        // The stats screen keeps one decimal of kcal, unlike the day screen.
        assertEquals("51.4", ((TextView) stats.findViewById(R.id.braceletStats_caloriesValue)).getText().toString());
        assertEquals("100%", ((TextView) stats.findViewById(R.id.braceletStats_sleepValue)).getText().toString());
    }

    /** The AT500 adds the heart-rate page; a new measurement there is shown and stored. */
    @Test
    public void heartRateMeasurementIsShownAndStored() {
        openBraceletAfterSetup();
        At500Peer bracelet = connectAt500();
        ViewPager pager = main.findViewById(R.id.bracelet_viewpager);
        // With an AT500 linked the pager gains the heart-rate page, for three in all.
        assertEquals(3, pager.getAdapter().getCount());
        // The activity page stays in front; the heart-rate page is added before it
        assertEquals(1, pager.getCurrentItem());
        // With three pages the moon button still leads to the sleep page, the last one
        click(main, R.id.bracelet_activity_summary_moon_button);
        idle();
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(0);
        idle();
        // The peer answers the next measurement with this rate.
        bracelet.heartRate = 81;
        click(main, R.id.bracelet_heart_rate_new_measurement_button);
        waitUntil("the heart rate is shown", () -> text(R.id.bracelet_heart_rate_text).equals("81"));
        // The app stops the measurement once it has the rate, so the stop is the last command
        // sent.
        waitUntil("the measurement is stopped", () -> "AT+HEART=0".equals(bracelet.last()));
        // The start command came just before the stop, with no other command between them.
        assertEquals("AT+HEART=1", bracelet.commands.get(bracelet.commands.size() - 2));
        // Type 9 is the heart rate type, as records documents; one measurement makes one stored
        // record.
        assertEquals(1, records(9));
    }

    /** A guided exercise on the AT500 is followed live, saved, and listed in the exercise history. */
    @Test
    public void exerciseSessionIsFollowedSavedAndListedInTheHistory() {
        openBraceletAfterSetup();
        At500Peer bracelet = connectAt500();
        // The sport button shows only once the AT500 is linked and set up.
        waitUntil("the sport button is offered", () -> main.findViewById(R.id.bracelet_activity_summary_sport_button).getVisibility() == View.VISIBLE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A network provider must be enabled for the exercise screen to follow the phone's
        // location.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        click(main, R.id.bracelet_activity_summary_sport_button);
        BraceletExerciseActivity exercise = open(BraceletExerciseActivity.class, nextStarted(main));
        // Starting leads to a countdown; the bracelet is told to start its run during it.
        click(exercise, R.id.exercise_screen_start_button);
        waitUntil("the bracelet starts the run", () -> "AT+RUN=1".equals(bracelet.last()));
        waitUntil("the countdown ends", () -> exercise.findViewById(R.id.exercise_screen_main_view).getVisibility() == View.VISIBLE);
        // Rates pushed by the peer update the live value; the lowest and highest are kept for the
        // history.
        bracelet.push("NT+HEART:120");
        bracelet.push("NT+HEART:140");
        waitUntil("the heart rate is followed", () -> ((TextView) exercise.findViewById(R.id.exercise_screen_heart_rate_value)).getText().toString().equals("140"));
        // The phone walks 0.009° north, about 999 m: 61.5 kg x 2.21 x 0.708 x 0.999 km = 96.2 kcal
        shadowOf(locations).simulateLocation(at(40.0));
        shadowOf(locations).simulateLocation(at(40.009));
        waitUntil("the walk is measured", () -> ((TextView) exercise.findViewById(R.id.exercise_screen_distance_value)).getText().toString().equals("1.0"));
        assertEquals("96.2", ((TextView) exercise.findViewById(R.id.exercise_screen_calories_value)).getText().toString());
        // The peer ends the run itself; the app answers with the stop command and shows the finish
        // buttons.
        bracelet.push("NT+RUN:0");
        waitUntil("the bracelet is told the run ended", () -> "AT+RUN=0".equals(bracelet.last()));
        assertEquals(View.VISIBLE, exercise.findViewById(R.id.exercise_screen_finish_buttons).getVisibility());
        click(exercise, R.id.exercise_screen_finish_button_text);
        // The finish button saves the session and closes the exercise screen.
        assertTrue(exercise.isFinishing());

        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        idle();
        // The activity records row of the records screen opens the exercise history.
        click(main, R.id.historic_bracelet_llActivityRecords);
        ExerciseRecordsActivity history = open(ExerciseRecordsActivity.class, nextStarted(main));
        ExpandableListView list = history.findViewById(R.id.exerciseRecords_expandableList);
        // The one saved session is a single group of the history list.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // A click on the group's view expands it, so its child row can be checked.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(list.isGroupExpanded(0));
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // The child row shows the lowest and highest rate, 120 and 140, followed by the bpm unit.
        assertEquals("120 - 140 " + main.getString(R.string.bpm), ((TextView) child.findViewById(R.id.exerciseRecordItem_heartRate)).getText().toString());
        assertEquals("96.2 " + main.getString(R.string.kcal_string), ((TextView) child.findViewById(R.id.exerciseRecordItem_calories)).getText().toString());
    }

    private static Location at(double latitude) {
        // A network fix with a fixed longitude, so only the latitude changes between two fixes.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(-3.0);
        l.setTime(System.currentTimeMillis());
        // The current time and elapsed real time are set, so the fixes carry current timestamps.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The settings screen saves to the server and sends the AT500 its new options. */
    @Test
    public void settingsAreSavedAndSentToTheBracelet() {
        openBraceletAfterSetup();
        At500Peer bracelet = connectAt500();
        // The config menu item opens the bracelet settings.
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        idle();
        click(main, R.id.braceletConfig_findPhoneLayout);
        click(main, R.id.braceletConfig_antiTheftLayout);
        click(main, R.id.braceletConfig_sedentaryRemindersLayout);
        // Commands sent before saving are counted, so only those of this save are compared.
        int sent = bracelet.commands.size();
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        // The second alarm command closes the batch the save sends.
        waitUntil("the new options reach the bracelet", () -> bracelet.commands.size() > sent && bracelet.last().startsWith("AT+ALARM2"));
        List<String> update = bracelet.commands.subList(sent, bracelet.commands.size());
        // The full batch in order; the rows tapped above show in the find phone and anti lost
        // commands, which are sent as 1.
        assertEquals("[AT+FINDPHONE=1, AT+ANTI_LOST=1, AT+HRMONITOR=0, AT+HANDSUP=0, AT+DEST=07000, AT+SIT=060,1000,2200,1, "
                + "AT+ALARM=0,00,00000000,0000, AT+ALARM2=0,00,00000000,0000]", update.toString());
        // The server keeps the settings as key, type and value entries; the find phone setting is
        // saved as true.
        assertTrue(server.user(server.tokenOf(MAIL)).get("settings").toString().contains("{\"key\":\"purifit_findPhone\",\"type\":\"2\",\"value\":\"true\"}"));
    }

    /** "Find my bracelet" makes the AT500 ring. */
    @Test
    public void findMyBraceletRingsTheBracelet() {
        openBraceletAfterSetup();
        At500Peer bracelet = connectAt500();
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        idle();
        click(main, R.id.braceletConfig_findBraceletLayout);
        // Tapping the row sends a single command to the peer with no answer expected.
        waitUntil("the bracelet is asked to ring", () -> "AT+FINDBT".equals(bracelet.last()));
    }

    /** The AT500's "find my phone" plays the alarm sound and vibrates the phone. */
    @Test
    public void findMyPhoneFromTheBraceletRingsAndVibratesThePhone() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Giving every source a 1000 ms media info lets the media player prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each player the app creates is collected, so the count and source can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Find phone is turned on during setup by tapping its row before saving.
        openBraceletAfterSetup(R.id.braceletConfig_findPhoneLayout);
        At500Peer bracelet = connectAt500();
        // The setup on connecting sends find phone on.
        assertTrue(bracelet.commands.contains("AT+FINDPHONE=1"));
        // The peer reports a find phone event.
        bracelet.push("NT+BEEP");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitUntil("the phone vibrates", () -> shadowOf(vibrator).isVibrating());
        // The phone vibrates for 2000 ms.
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
        assertEquals(1, players.size());
        assertEquals(R.raw.alarm_sound, players.get(0).getSourceResId());
        // One player was created, for the alarm sound resource, and it is playing.
        assertTrue(players.get(0).isReallyPlaying());
    }

    /** With notification access granted, a chosen app's notifications are announced on the AT500. */
    @Test
    public void phoneNotificationsAreForwardedToTheBracelet() {
        // Listing the app's listener service in this secure setting is what grants notification
        // access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationReceiverService.class.getName());
        openBraceletAfterSetup();
        At500Peer bracelet = connectAt500();
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        idle();
        click(main, R.id.braceletConfig_smartReminderLayout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picks one app in the notification dialog; the dialog is then closed and the settings
        // saved.
        dialog.findViewById(R.id.purifitNotifications_whatsappLayout).performClick();
        dialog.dismiss();
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        // The alert setting must be on the server before notifications are posted, so the listener
        // sees it turned on.
        waitUntil("the settings are saved", () -> server.user(server.tokenOf(MAIL)).get("settings").toString().contains("purifitAlert_WhatsApp"));

        // The listener is built and created through Robolectric, then fed notifications directly.
        NotificationReceiverService listener = Robolectric.setupService(NotificationReceiverService.class);
        Notification n = new Notification.Builder(app, "chat").setContentTitle("Hola").build();
        // A notification from an app that was not chosen, which must not reach the bracelet.
        listener.onNotificationPosted(new StatusBarNotification("com.twitter.android", "com.twitter.android", 1, null, 0, 0, 0, n, Process.myUserHandle(), 0));
        // The same notification from the chosen app's package, which must be forwarded.
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 2, null, 0, 0, 0, n, Process.myUserHandle(), 0));
        waitUntil("the bracelet is told of a WhatsApp message", () -> "AT+PUSH=0,,0,6".equals(bracelet.last()));
        // Only one push was sent, so the first notification was not forwarded.
        assertEquals(1, bracelet.commands.stream().filter(c -> c.startsWith("AT+PUSH")).count());
    }

    /** The records list the days; the history is mailed. */
    @Test
    public void recordsListTheDaysAndMailTheHistory() throws Exception {
        LocalDate today = LocalDate.now();
        // Yesterday: 4000 and 2000 steps and two half hours of sleep, one of each deepness.
        stepsOnServer(today.minusDays(1), 10, 0, 4000, 2.0, 114.3);
        stepsOnServer(today.minusDays(1), 18, 30, 2000, 1.0, 57.1);
        sleepOnServer(today.minusDays(1), 2, 0, 30, 0);
        sleepOnServer(today.minusDays(1), 2, 30, 30, 1);
        // Three days ago only steps, so the list holds two days.
        stepsOnServer(today.minusDays(3), 12, 0, 700, 0.35, 20.0);
        openBraceletSkippingSetup();
        waitUntil("the history is downloaded", () -> records(2) == 3 && records(3) == 2);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        idle();
        ListView list = main.findViewById(R.id.historic_bracelet_lvList);
        waitUntil("the days are listed", () -> list.getAdapter() != null);
        // One row per day with records: yesterday and three days ago.
        assertEquals(2, list.getAdapter().getCount());
        View day = list.getAdapter().getView(0, null, list);
        // The newest day comes first, dated at midnight with the app's formatter.
        assertEquals(AppConstants.formatter.format(millis(today.minusDays(1), 0, 0)), ((TextView) day.findViewById(R.id.bracelet_txtTime)).getText().toString());
        // The row adds yesterday's steps: 4000 + 2000 = 6000.
        assertEquals("6000", ((TextView) day.findViewById(R.id.bracelet_txtSteps)).getText().toString());
        // Deep sleep is the deepness 0 half hour, 30 of 60 minutes, so 50 %.
        assertEquals("50%", ((TextView) day.findViewById(R.id.bracelet_txtPercentageDeepSleep)).getText().toString());

        click(main, R.id.historic_bracelet_llSendData);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("doctor@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the history is mailed", () -> !server.mails().isEmpty());
        JsonObject mail = server.mails().get(0);
        assertEquals("send/historic", mail.get("path").getAsString());
        assertEquals("doctor@example.com", mail.get("email").getAsString());
        // The mail request asks for both step and sleep types, 2 and 3.
        assertEquals("[2,3]", mail.get("types").toString());
    }

    /** The trends chart the week's daily steps and sleep. */
    @Test
    public void trendsChartTheWeek() throws Exception {
        LocalDate today = LocalDate.now();
        // Steps one and three days back, and 90 minutes of sleep one day back.
        stepsOnServer(today.minusDays(1), 10, 0, 4000, 2.0, 114.3);
        stepsOnServer(today.minusDays(3), 12, 0, 700, 0.35, 20.0);
        sleepOnServer(today.minusDays(1), 2, 0, 90, 0);
        openBraceletSkippingSetup();
        waitUntil("the history is downloaded", () -> records(2) == 2 && records(3) == 1);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_TRENDS);
        idle();
        LineChart steps = main.findViewById(R.id.bracelet_chartSteps);
        waitUntil("the week is charted", () -> steps.getData() != null);
        // The chart's index counts the week's days, so three days back is at 3 and one day back at
        // 5.
        assertEquals("[[700.0@3, 4000.0@5]]", series(steps));
        // 90 minutes of sleep show as 1.5 hours in both series of the sleep chart, at index 5.
        assertEquals("[[1.5@5], [1.5@5]]", series(main.findViewById(R.id.bracelet_chartTotalSleep)));
    }

    /** With call vibration on, a ringing phone makes the AT150 vibrate, once a day's transfer under way is over. */
    @Test
    public void incomingCallVibratesTheBracelet() {
        // Call vibration is turned on during setup by tapping its row before saving.
        openBraceletAfterSetup(R.id.braceletConfig_CallVibrationLayout);
        At150Peer bracelet = new At150Peer(AT150);
        connect(bracelet);
        // Waits for four writes whose second byte is 0x03 or 0x07, which the test takes as both
        // days having been read on connecting.
        waitUntil("the two days are read", () -> bracelet.written.stream().filter(w -> w[1] == 0x03 || w[1] == 0x07).count() == 4);
        // With the steps answer held, a manual sync keeps the day's transfer open until release.
        bracelet.holdSteps = true;
        click(main, R.id.bracelet_activity_ic_synchronize);
        waitUntil("the steps are asked for", () -> !bracelet.heldSteps.isEmpty());
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // The ringing call arrives in the middle of the transfer.
        app.sendBroadcast(ringing);
        idle();
        // No call reminder while the transfer is under way.
        assertEquals(0, bracelet.callReminders);
        bracelet.release();
        // After the held answer is let go and the transfer ends, the reminder is sent once.
        waitUntil("the bracelet is told of the call", () -> bracelet.callReminders == 1);
        // The call ends, so the phone state goes back to idle before the test finishes.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
    }

    /** Sync reminders are set for the chosen times; one shows only when nothing was synced. */
    @Test
    public void syncRemindersAreScheduledAndShownWhenNothingWasSynced() {
        // Turning on sync reminders schedules the alarms when the settings are saved.
        openBraceletAfterSetup(R.id.braceletConfig_syncRemindersEnabledContainer);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        LocalDateTime now = LocalDateTime.now();
        // Reminders are at 09:00 and 22:00; a time already gone today moves to tomorrow.
        LocalDateTime sleep = now.toLocalDate().atTime(9, 0), activity = now.toLocalDate().atTime(22, 0);
        if (sleep.isBefore(now)) sleep = sleep.plusDays(1);
        if (activity.isBefore(now)) activity = activity.plusDays(1);
        times.sort(null);
        List<Long> expected = new ArrayList<>();
        // Each time is set for its next occurrence and the one after, four alarms in all; e.g. at
        // 10:00, 09:00 tomorrow and the day after, 22:00 today and tomorrow.
        for (LocalDateTime t : new LocalDateTime[]{sleep, sleep.plusDays(1), activity, activity.plusDays(1)}) {
            expected.add(t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        // Both lists are sorted, so the scheduling order does not matter.
        expected.sort(null);
        assertEquals(expected, times);

        At150Peer bracelet = new At150Peer(AT150);
        // The current half hour, e.g. 14:47 gives 14:30, so the peer's steps fall in the current
        // slot.
        LocalTime slot = LocalTime.now().withMinute(LocalTime.now().getMinute() / 30 * 30).withSecond(0).withNano(0);
        bracelet.walk(LocalDate.now(), slot.getHour(), slot.getMinute(), 300);
        connect(bracelet);
        waitUntil("the steps are stored", () -> records(2) == 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Writes before the alarm are counted, so a new request to the peer can be seen.
        int queries = bracelet.written.size();
        // Firing reminder 4 asks the bracelet for its data; as steps were synced, no notification
        // 4 shows.
        fire(alarms, 4);
        waitUntil("the reminder asks the bracelet for its data", () -> bracelet.written.size() > queries);
        assertNull(shadowOf(notifications).getNotification(4));
        // Nothing was synced for reminder 2, so its notification shows with the sleep text.
        fire(alarms, 2);
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(app.getString(R.string.bracelet_notification_sleep), shadowOf(shadowOf(notifications).getNotification(2)).getContentText());
    }

    private void fire(AlarmManager alarms, int reminder) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are matched by the extra of the intent saved in their PendingIntent; a
            // missing extra reads as 0.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("notificationAlarmId", 0) == reminder) {
                // Only the first alarm that matches is fired, then the looper is run and the
                // search ends.
                shadowOf(alarms).fireAlarm(alarm);
                idle();
                return;
            }
        }
        // Fails when no scheduled alarm carries that reminder id.
        throw new AssertionError("no reminder " + reminder);
    }

    /** The AT250's days are read on connecting; a firmware update hands its bootloader to the DFU service. */
    @Test
    public void at250DaysAreReadAndAFirmwareUpdateStartsTheDfuService() throws Exception {
        openBraceletSkippingSetup();
        At250Peer bracelet = new At250Peer(AT250);
        // Three slots that the app stores as one step record and two sleep records.
        bracelet.slot(1, 20, 2400, 0, 0);
        bracelet.slot(0, 2, 0, 30, 0);
        bracelet.slot(0, 3, 0, 30, 1);
        connect(bracelet);
        waitUntil("the two days are stored", () -> records(2) == 1 && records(3) == 2);
        assertEquals(AT250, PreferenceUtil.getBraceletAddress(app));

        // A bootloader peer with its own name and address that offers no GATT services.
        BlePeer bootloader = new BlePeer("DfuTarg", "C8:FD:19:00:02:51") {
            @Override
            protected List<BluetoothGattService> services() {
                return new ArrayList<>();
            }
        };
        File zip = new File(app.getFilesDir(), "at250.zip");
        // A small file written to app storage, whose URI goes to the update request.
        Files.write(zip.toPath(), new byte[]{'P', 'K', 5, 6});
        // The update request is a broadcast with the bracelet's address, the AT250 update action
        // and the file URI.
        Intent update = new Intent("es.zenravia.daga.ble.start").putExtra("deviceAddress", AT250)
                .putExtra("action", AppConstants.ACTION_AT250_UPDATE_FIRMWARE).putExtra(DfuBaseService.EXTRA_FILE_URI, Uri.fromFile(zip));
        app.sendBroadcast(update);
        // The bracelet drops its link and the app marks itself as updating firmware.
        waitUntil("the bracelet restarts in its bootloader", () -> !bracelet.isConnected() && DagaApplication.getInstance().isUpdatingFirmware());
        // The app waits this delay on its handler thread before looking for the bootloader.
        later(AppConstants.DELAY_TO_WAIT_TO_SEND_FIRMWARE_UPDATE);
        appears(bootloader);
        // The DFU service is started for the bootloader's address, not the bracelet's.
        waitUntil("the DFU service is started for the bootloader", () -> dfuStarted() != null);
        Intent dfu = dfuStarted();
        assertEquals("C8:FD:19:00:02:51", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Uri.fromFile(zip), dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));

        // The DFU service reports the end of the update; the bracelet is looked for again
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, -6));
        idle();
        assertEquals(app.getString(R.string.firmware_update_successful), ShadowToast.getTextOfLatestToast());
        // After the report the app is no longer updating, and the bracelet can be looked for
        // again.
        assertFalse(DagaApplication.getInstance().isUpdatingFirmware());
        // The same peer advertises again and the app links it anew.
        appears(bracelet);
        waitUntil("the bracelet is linked again", bracelet::isConnected);
    }

    private Intent dfuStarted() {
        // Scans every service start recorded by the application, returning the first DFU service
        // intent or null.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Refusing the location permission on the exercise screen does not ask again and again. */
    @Test
    public void refusedLocationOnTheExerciseScreenIsNotAskedAgain() {
        openBraceletAfterSetup();
        connectAt500();
        // Both location permissions are refused before the exercise screen opens.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(main, R.id.bracelet_activity_summary_sport_button);
        BraceletExerciseActivity exercise = open(BraceletExerciseActivity.class, nextStarted(main));
        // On opening, the screen asks for fine location first.
        ShadowActivity.PermissionsRequest asked = shadowOf(exercise).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The refusal is fed back to the screen by hand.
        exercise.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // The same request object stays the last one, so no new request was made after the
        // refusal.
        assertSame(asked, shadowOf(exercise).getLastRequestedPermission());
        // A toast tells the user that location was refused instead.
        assertEquals(app.getString(R.string.permissions_denied_coarse_location), ShadowToast.getTextOfLatestToast());
    }

    /** The chart's series as "value@x" lists. */
    private static String series(LineChart chart) {
        List<String> all = new ArrayList<>();
        // Each dataset of the chart becomes one list, in the chart's order.
        for (Object set : chart.getData().getDataSets()) {
            List<String> values = new ArrayList<>();
            for (Entry e : ((LineDataSet) set).getYVals()) {
                // Each entry is written as its value and x index joined by @, e.g. 700.0@3.
                values.add(e.getVal() + "@" + e.getXIndex());
            }
            all.add(values.toString());
        }
        return all.toString();
    }

    /** On the AT500, its stored data comes package by package; steps add up per half hour, daytime sleep is dropped. */
    @Test
    public void at500StoredDataIsReadPackageByPackageMergedAndFiltered() {
        // In a zone without summer time the bracelet's clock hours are kept as they are
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Today is taken as the day after yesterday, so both dates come from one reading of the
        // clock.
        LocalDate yesterday = LocalDate.now().minusDays(1), today = yesterday.plusDays(1);
        openBraceletAfterSetup();
        // This name also makes the peer an AT500.
        At500Peer bracelet = new At500Peer("AT-500HR", AT500);
        // 10:05 and 10:20 fall in the 10:00 half hour, so their 1000 and 500 steps add up to 1500;
        // the 10:40 entry stays on its own in 10:30.
        bracelet.store(At500Peer.STEPS, 0, yesterday.atTime(10, 5), 1000);
        bracelet.store(At500Peer.STEPS, 0, yesterday.atTime(10, 20), 500);
        bracelet.store(At500Peer.STEPS, 0, yesterday.atTime(10, 40), 300);
        bracelet.store(At500Peer.SLEEP, 1, yesterday.atTime(23, 25), 0b1011);
        bracelet.store(At500Peer.SLEEP, 2, today.atTime(2, 5), 0b1100);
        // The 14:05 sleep entry is daytime and dropped, and the 03:05 entry is not stored either,
        // so two sleep records remain.
        bracelet.store(At500Peer.SLEEP, 1, yesterday.atTime(14, 5), 0b1011);
        bracelet.store(At500Peer.SLEEP, 0, today.atTime(3, 5), 0b1100);
        // The heart rate at 12:00:30 is stored at 12:00.
        bracelet.store(At500Peer.HEART_RATE, 0, yesterday.atTime(12, 0, 30), 75);
        connect(bracelet);
        later(500);
        waitUntil("the three packages are read", () -> records(2) == 2 && records(3) == 2 && records(9) == 1);
        // The last three commands read the three packages in order.
        assertEquals("[AT+DATA=0, AT+DATA=2, AT+DATA=3]", bracelet.commands.subList(bracelet.commands.size() - 3, bracelet.commands.size()).toString());

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(millis(yesterday, 0, 0));
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(millis(today, 12, 0));
        DBManager db = DagaApplication.getInstance().getDbManager();
        // Records between yesterday's midnight and today's noon, read with the method's last flag
        // set to true.
        List<DGStepsRecord> steps = (List<DGStepsRecord>) db.readRecordsFromUserBetweenDates(server.tokenOf(MAIL), 2, from, to, true);
        // 1500 steps of a 168 cm user: 1500 / 3 x 1.68 m = 840 m; 61.5 kg x 2.21 x 0.708 x 0.84 = 80.8 kcal
        assertEquals(millis(yesterday, 10, 0), steps.get(0).getDate());
        assertEquals(1500, steps.get(0).getSteps());
        assertEquals(0.84, steps.get(0).getDistance(), 0.001);
        assertEquals(80.8, steps.get(0).getCalories(), 0.05);
        assertEquals(300, steps.get(1).getSteps());
        List<DGSleepRecord> sleep = (List<DGSleepRecord>) db.readRecordsFromUserBetweenDates(server.tokenOf(MAIL), 3, from, to, true);
        // The 23:25 entry is stored at 23:20 with deepness 1.
        assertEquals(millis(yesterday, 23, 20), sleep.get(0).getDate());
        assertEquals(1, sleep.get(0).getDeepness());
        assertEquals(millis(today, 2, 0), sleep.get(1).getDate());
        assertEquals(0, sleep.get(1).getDeepness());
        // The 02:05 entry is stored at 02:00 with deepness 0 and 10 minutes.
        assertEquals(10, sleep.get(1).getDuration());
        waitUntil("the records are uploaded", () -> uploaded(2).size() == 2 && uploaded(3).size() == 2 && uploaded(9).size() == 1);
        assertEquals(millis(yesterday, 12, 0), uploaded(9).get(0).get("date").getAsLong());
    }

    /** On the AT500, a winter day in a zone with summer time: the bracelet's hour is kept and the heart rate is the low byte. */
    @Test
    public void at500WinterHeartRateKeepsTheBraceletsHourAndRate() {
        // A zone with summer time, in which the bracelet's hour must still be kept as it is.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        // A fixed winter day, off summer time.
        LocalDate winterDay = LocalDate.of(2026, 1, 14);
        openBraceletAfterSetup();
        At500Peer bracelet = new At500Peer("AT-500HR", AT500);
        // the high byte carries the blood oxygen, 97 %
        bracelet.store(At500Peer.HEART_RATE, 0, winterDay.atTime(12, 0, 30), 97 << 8 | 75);
        connect(bracelet);
        later(500);
        waitUntil("the heart rate is uploaded", () -> uploaded(9).size() == 1);
        assertEquals(millis(winterDay, 12, 0), uploaded(9).get(0).get("date").getAsLong());
        // Only the low byte, 75, is uploaded as the rate.
        assertEquals("{\"heartRate\":75}", uploaded(9).get(0).get("value").getAsString());
    }

    /** For a DKV user, the records come as steps and sleep pages; the steps page mails the history. */
    @Test
    public void dkvUserRecordsHaveStepsAndSleepPages() throws Exception {
        // Adds an account of a second kind on the server, logged in through the web login helper.
        server.addDkvAccount("luis", "pw", "DKV-42", "Luis Pérez");
        JsonObject user = new JsonObject();
        // The profile registered for that account, with its fields sent as strings.
        for (String[] kv : new String[][]{{"userId", "DKV-42"}, {"type", "1"}, {"name", "Luis"}, {"height", "175"},
                {"weight", "72"}, {"birthday", "315532800000"}, {"gender", "1"}}) {
            user.addProperty(kv[0], kv[1]);
        }
        post("client/register", user);
        // The login helper of another test class is borrowed by giving it this test's server and
        // app.
        AccountTest account = new AccountTest();
        account.server = server;
        account.app = app;
        startBluetoothService();
        // The web login gives the intent that opens the main screen.
        main = open(MainActivity.class, account.dkvWebLogin());
        chooseBracelet();
        // The first visit's prompt is left with cancel, as openBraceletSkippingSetup does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        At150Peer bracelet = new At150Peer(AT150);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Two half hours of yesterday, 800 and 400 steps, make 1200 on the day row.
        bracelet.walk(yesterday, 10, 0, 800);
        bracelet.walk(yesterday, 10, 30, 400);
        bracelet.sleep(yesterday, 2, 0, 30, 1);
        connect(bracelet);
        waitUntil("yesterday is stored", () -> records(2) == 2 && records(3) == 1);

        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        idle();
        // For this account the records screen is the parent with step and sleep pages.
        assertTrue(screen() instanceof FragmentRecordsBraceletParent);
        ListView steps = main.findViewById(R.id.historic_bracelet_dkv_steps_lvList);
        ListView sleep = main.findViewById(R.id.historic_bracelet_dkv_sleep_lvList);
        waitUntil("both pages are filled", () -> steps.getAdapter() != null && sleep.getAdapter() != null);
        View day = steps.getAdapter().getView(0, null, steps);
        assertEquals("1200", ((TextView) day.findViewById(R.id.steps_item_txtSteps)).getText().toString());
        // The sleep page lists the one night.
        assertEquals(1, sleep.getAdapter().getCount());

        // On the steps page the history buttons open the mail dialog.
        click(main, R.id.historic_bracelet_dkv_steps_llHistoryButtons);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("doctor@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the history is mailed", () -> !server.mails().isEmpty());
        assertEquals("send/historic", server.mails().get(0).get("path").getAsString());
    }
}
