/*
 * Robolectric tests that drive the app's oximeter flows from login onward. They connect to a
 * simulated Bluetooth oximeter peer and save live readings to a local test server, the DBFlow
 * measurement table and Google Fit, and they check that readings kept offline are uploaded later.
 * They also list, mail and chart records fetched from the server, and save alarm thresholds and
 * contacts. The helpers share the `main` field, so each test must log in before it uses current(),
 * text(), network restore or the click helpers. One test feeds frames straight into the BLE
 * service and records, in order, the bus events it posts.
 */
package es.zenravia.daga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.config.FragmentConfigOximeter;
import es.zenravia.daga.fragments.devices.FragmentOximeter;
import es.zenravia.daga.fragments.records.FragmentRecordsOximeter;
import es.zenravia.daga.fragments.trends.FragmentTrendsOximeter;
import es.zenravia.daga.stubs.ble.OximeterPeer;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterHeartUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterPiUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRPMUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterSpo2UpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterWaveUpdateEvent;
import es.zenravia.daga.utils.models.Services.OximeterBleService;
import es.zenravia.daga.utils.models.db.DBMeasurement;

/**
 * The Robolectric runner puts shadows behind the framework classes, which is what lets the
 * shadowOf calls below change connectivity, installed packages, loopers, dialogs and number
 * pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class OximeterTest extends AppTest {

    /**
     * Activity returned by the latest login; every helper that reads the fragment container or
     * clicks a view works on it, so it stays null until a test logs in.
     */
    private MainActivity main;
    /**
     * Network the shadow reported as active before the test; network(true) puts this same object
     * back after network(false) has cleared it.
     */
    private NetworkInfo online;

    /**
     * The bus outlives a test in the sandbox: screens left open would keep answering the next
     * test's oximeter commands and readings.
     */
    @Before
    public void keepNetwork() {
        // It must be read before any test calls network(false), because once the active network is
        // null nothing would be left to restore.
        online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** Logs in and picks the oximeter in the device chooser; returns its main screen. */
    private FragmentOximeter oximeterScreen() {
        // login's result replaces main, so this must run before any helper that reads current().
        main = login("ana@example.com", "secret1");
        chooseDevice(main, R.id.llDeviceSelectionOximeter);
        // Waiting for isResumed as well as the type matters because text() reads getView(), which
        // a fragment that is only attached may not have yet.
        waitUntil("the oximeter screen", () -> current() instanceof FragmentOximeter && current().isResumed());
        return (FragmentOximeter) current();
    }

    /**
     * Whatever fragment now fills main_container; it changes as menu items are clicked, so callers
     * read it again each time instead of keeping it.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * id must name a TextView inside the current fragment's view; a missing view or another type
     * throws.
     */
    private String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    /**
     * The application's handler thread is idled for the given fake seconds first, so tasks it has
     * delayed fire. Then the main looper is idled, so work those tasks post there also runs. In
     * the reverse order, that posted work would still be waiting.
     */
    private void later(int seconds) {
        shadowOf(DagaApplication.getInstance().getHandlerThread().getLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns on the oximeter's Bluetooth button with the stand-in near, and waits for its first frame. */
    private OximeterPeer connect(int spo2, int pulse) {
        // The fixed address is the one the save test later finds as deviceAddress in the upload.
        OximeterPeer peer = new OximeterPeer("00:11:22:33:44:55");
        // Arguments follow the pi, spo2, pulse, rpm order that
        // packetsAreReadByTheirPlaceInTheFrame pins down for frame(); with pi 57 the screen shows
        // 5%.
        peer.reading(57, spo2, pulse, 16);
        click(main, R.id.btnBluetooth);
        peer.advertise();
        // The test waits for the peer itself to report a connection rather than assuming the
        // button press and advertising are enough.
        waitUntil("the oximeter is connected", peer::isConnected);
        // Seven fake seconds on the handler thread let its delayed steps run before the displayed
        // value is checked.
        later(7);
        // Comparing against the requested spo2 means a value left over from an earlier connection
        // does not count; in the offline test the screen still shows 94 when connect(96, 75)
        // starts.
        waitUntil("the reading is shown", () -> text(R.id.tvPieValue).equals(String.valueOf(spo2)));
        return peer;
    }

    private void network(boolean on) {
        // A null active network stands for no connection; true restores the NetworkInfo kept by
        // keepNetwork.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? online : null);
    }

    /**
     * Every DBMeasurement row is returned, so counts include readings saved in earlier steps of
     * the same test.
     */
    private static List<DBMeasurement> rows() {
        return SQLite.select().from(DBMeasurement.class).queryList();
    }

    private static JsonObject value(JsonObject measurement) {
        // The measurement's "value" is itself a JSON document stored as a string, as uploaded()
        // builds it, so it is parsed a second time to reach measureSpO2 and the other fields.
        return JsonParser.parseString(measurement.get("value").getAsString()).getAsJsonObject();
    }

    @Test
    public void liveReadingIsShownAndSavedToServerDatabaseAndFit() {
        PackageInfo fit = new PackageInfo();
        fit.packageName = "com.google.android.apps.fitness";
        // A package with Fit's name is put in the shadow package manager, so the app finds Fit
        // installed.
        shadowOf(app.getPackageManager()).installPackage(fit);
        oximeterScreen();
        connect(97, 72);
        assertEquals("72", text(R.id.tvHeartValue));
        assertEquals("5%", text(R.id.tvPiData));
        assertEquals("16", text(R.id.tvRpmData));

        click(main, R.id.btnSave);
        waitUntil("the save is confirmed", () -> app.getString(R.string.data_saved_correctly).equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps posted measurements per user token; exactly one is expected after a
        // single save.
        List<JsonObject> sent = server.measurements(server.tokenOf("ana@example.com"));
        assertEquals(1, sent.size());
        // Type 7 is the same type uploaded() posts for oximeter readings.
        assertEquals(7, sent.get(0).get("type").getAsInt());
        assertEquals("BLT_M70C", sent.get(0).get("deviceName").getAsString());
        assertEquals("00:11:22:33:44:55", sent.get(0).get("deviceAddress").getAsString());
        assertEquals(97, value(sent.get(0)).get("measureSpO2").getAsInt());
        assertEquals(72, value(sent.get(0)).get("measureLPM").getAsInt());
        assertEquals(5, value(sent.get(0)).get("measurePI").getAsInt());
        // The single local row must not be pending once the server has accepted the upload.
        assertEquals("[false]", rows().stream().map(DBMeasurement::isPending).collect(Collectors.toList()).toString());

        // The date the server received is the one used to look the point up in Fit.
        long date = sent.get(0).get("date").getAsLong();
        waitUntil("Fit has the saturation", () -> fitSaturation(date).size() == 1);
        assertEquals(97f, fitSaturation(date).get(0).getValue(HealthFields.FIELD_OXYGEN_SATURATION).asFloat(), 0f);
    }

    /** The oxygen saturation points of the app's stream that Fit holds at this time. */
    private static List<DataPoint> fitSaturation(long date) {
        // The read returns points only for a source with this same package, data type, stream name
        // and raw type.
        DataSource source = new DataSource.Builder().setAppPackageName("zenravia.es.daga").setDataType(HealthDataTypes.TYPE_OXYGEN_SATURATION)
                .setStreamName("Daga-LifeVit - oxygen saturation").setType(DataSource.TYPE_RAW).build();
        // A one-millisecond window starting at the saved date, so only the point from this save
        // can match.
        DataReadRequest read = new DataReadRequest.Builder().read(source).setTimeRange(date, date + 1, TimeUnit.MILLISECONDS).build();
        // await() refuses the main thread
        FutureTask<List<DataPoint>> task = new FutureTask<>(() -> Fitness.HistoryApi.readData(DagaApplication.getInstance().getGoogleApiClient(), read)
                .await().getDataSet(HealthDataTypes.TYPE_OXYGEN_SATURATION).getDataPoints());
        // The read runs on its own thread and get() blocks the test until it ends.
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            // Any failure, including one thrown inside the task and wrapped by get(), fails the
            // test as an assertion.
            throw new AssertionError(e);
        }
    }

    @Test
    public void readingsSavedOfflineAreUploadedWhenBackOnline() throws Exception {
        oximeterScreen();
        OximeterPeer peer = connect(97, 72);
        // Both the network and the server are turned off, so the save can neither see a connection
        // nor reach the server.
        network(false);
        server.stop();
        click(main, R.id.btnSave);
        waitUntil("the first reading is kept", () -> rows().size() == 1);
        // Date of the first kept row, read through the accessor name as it stands.
        long first = rows().get(0).getMesaurementDate();
        // The second reading must not share the first one's date; the later order [97, 94] expects
        // two distinct readings.
        waitUntil("the clock moves on", () -> System.currentTimeMillis() > first);
        peer.reading(57, 94, 81, 16);
        // A new frame carries 94 and 81 to the screen before the second save.
        peer.sendFrame();
        click(main, R.id.btnSave);
        waitUntil("the second reading is kept", () -> rows().size() == 2);
        // With no network, both saves stay pending in the local table.
        assertTrue(rows().stream().allMatch(DBMeasurement::isPending));

        server.start();
        network(true);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_HOME);
        // Going home and then picking menu item 100 is the step after which both pending rows are
        // expected to upload.
        shadowOf(main).clickMenuItem(100);
        // The token comes from the logged-in user object, which must match the one the server
        // filed the uploads under.
        String token = DagaApplication.getInstance().getActualUser().getToken();
        waitUntil("both are sent", () -> server.measurements(token).size() == 2);
        waitUntil("both are marked sent", () -> rows().stream().noneMatch(DBMeasurement::isPending));
        // The server keeps the uploads in save order: 97 first, then 94.
        assertEquals("[97, 94]", server.measurements(token).stream().map(m -> value(m).get("measureSpO2").getAsInt()).collect(Collectors.toList()).toString());

        // Online again, a new reading is saved as such.
        connect(96, 75);
        // Clearing the toast history stops an older toast from satisfying the wait below.
        ShadowToast.reset();
        click(main, R.id.btnSave);
        waitUntil("the save is confirmed", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.data_saved_correctly), ShadowToast.getTextOfLatestToast());
        // A third server entry shows the new save went straight to the server.
        assertEquals(3, server.measurements(token).size());
    }

    /** A reading that another phone of the user sent to the server. */
    private void uploaded(String token, long date, int spo2, int pulse) throws Exception {
        // Posts to the local test server on the same measurement path that nothingIsSaved checks
        // the app did not call.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8089/measurement/extended").openConnection();
        http.setDoOutput(true);
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("type", 7);
        body.addProperty("date", date);
        // The value is a JSON document embedded as a string, with PI 4 and RPM 15 fixed and only
        // SpO2 and pulse varying.
        body.addProperty("value", "{\"measureSpO2\" : " + spo2 + ",\"measurePI\" : 4,\"measureRPM\" : 15,\"measureLPM\" : " + pulse + "}");
        body.addProperty("deviceName", "BLT_M70C");
        body.addProperty("deviceAddress", "66:55:44:33:22:11");
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Asking for the response code sends the request; anything but 200 fails the test.
        assertEquals(200, http.getResponseCode());
    }

    /**
     * Depth-first search: the root is added before its children, and children are visited in index
     * order, so get(0) is the first matching view in layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void recordsAreDownloadedFromTheServerAndMailed() throws Exception {
        main = login("ana@example.com", "secret1");
        String token = server.tokenOf("ana@example.com");
        long now = System.currentTimeMillis();
        // Two readings one hour apart, two hours ago and one hour ago; the newer one, 93 and 88,
        // is expected at list position 0.
        uploaded(token, now - 7200000, 96, 70);
        uploaded(token, now - 3600000, 93, 88);
        // The oximeter is selected directly, without going through the device chooser.
        main.setScreenForSelectedDevice(AppConstants.DEVICE_OXIMETER);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        waitUntil("the records screen", () -> current() instanceof FragmentRecordsOximeter && current().isResumed());
        ListView list = current().getView().findViewById(R.id.recordsList);
        waitUntil("two records are listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("93%", ((TextView) newest.findViewById(R.id.tvSpo2)).getText().toString());
        assertEquals("88", ((TextView) newest.findViewById(R.id.tvLpm)).getText().toString());
        // Listing the records also stored both of them as local rows.
        assertEquals(2, rows().size());

        click(main, R.id.sendButton);
        // This dialog is the androidx AlertDialog; pick() casts its number dialog to the platform
        // class instead.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog receives the recipient address.
        views(ask.getWindow().getDecorView(), EditText.class).get(0).setText("doctor@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the records are mailed", () -> app.getString(R.string.registries_sent).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject mail = server.mails().get(0);
        assertEquals("send/historic", mail.get("path").getAsString());
        assertEquals("doctor@example.com", mail.get("email").getAsString());
        // Only measurement type 7 is named in the mail request.
        assertEquals("[7]", mail.get("types").toString());
        assertEquals(2, mail.getAsJsonArray("records").size());
    }

    private static float[] maxAndMin(LineChart chart) {
        LineData data = chart.getData();
        // Takes the first Y value of data set 0 and of data set 1; the tests expect set 0 to hold
        // the maximum and set 1 the minimum.
        return new float[]{data.getDataSets().get(0).getYVals().get(0).getVal(), data.getDataSets().get(1).getYVals().get(0).getVal()};
    }

    @Test
    public void trendsShowTheServersDailyStatistics() throws Exception {
        main = login("ana@example.com", "secret1");
        String token = server.tokenOf("ana@example.com");
        // Local midnight in milliseconds; the readings at 08:00 and 09:00 today fall inside the
        // day, month and year ranges alike.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        uploaded(token, today + 8 * 3600000L, 95, 70);
        uploaded(token, today + 9 * 3600000L, 98, 84);
        main.setScreenForSelectedDevice(AppConstants.DEVICE_OXIMETER);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_TRENDS);
        waitUntil("the trends screen", () -> current() instanceof FragmentTrendsOximeter && current().isResumed());
        String year = new DateTime().toString("yyyy");
        // Expected path suffixes: 1 with a seven-day span written as ddMMyyyy-ddMMyyyy, 2 with the
        // year and month, and 3 with the year and -1 for the month; -1 and null fill the slots a
        // range does not use.
        String[] ranges = {"1/-1/-1/" + new DateTime().minusDays(7).toString("ddMMyyyy") + "-" + new DateTime().toString("ddMMyyyy"),
                "2/" + year + "/" + new DateTime().toString("MM") + "/null", "3/" + year + "/-1/null"};
        // Radio buttons in the same order as ranges, daily first.
        int[] radios = {R.id.babytemp_radio_trend_daily, R.id.babytemp_radio_trend_weekly, R.id.babytemp_radio_trend_monthly};
        LineChart spo2 = main.findViewById(R.id.chart1);
        LineChart pulse = main.findViewById(R.id.chart2);
        for (int i = 0; i < 3; i++) {
            // the day range is loaded with the screen; each other range replaces the charts' data
            LineData spo2Before = i == 0 ? null : spo2.getData();
            // The wait compares by reference, so a range counts only once new LineData objects are
            // set; for the first range, null means any data counts.
            LineData pulseBefore = i == 0 ? null : pulse.getData();
            if (i > 0) {
                main.findViewById(radios[i]).performClick();
            }
            // Both charts must change before the requests and values are checked.
            waitUntil("the charts of " + ranges[i], () -> spo2.getData() != spo2Before && pulse.getData() != pulseBefore);
            assertTrue(server.requests().contains("GET /stadistic/Spo2graphicApp/" + token + "/" + ranges[i]));
            assertTrue(server.requests().contains("GET /stadistic/LPMgraphicApp/" + token + "/" + ranges[i]));
            // Both readings fall in every range, so each range must give 98 as the maximum and 95
            // as the minimum.
            assertArrayEquals(new float[]{98, 95}, maxAndMin(spo2), 0f);
            assertArrayEquals(new float[]{84, 70}, maxAndMin(pulse), 0f);
        }
    }

    @Test
    public void alarmThresholdsAndContactsAreSavedAndComeBackAtTheNextLogin() {
        main = login("ana@example.com", "secret1");
        main.setScreenForSelectedDevice(AppConstants.DEVICE_OXIMETER);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        waitUntil("the settings screen", () -> current() instanceof FragmentConfigOximeter && current().isResumed());
        // Default thresholds before any change.
        assertEquals("90%", text(R.id.spoInferior));
        assertEquals("60", text(R.id.pulseInferior));
        assertEquals("170", text(R.id.pulseSuperior));
        pick(R.id.spoInferior, 92);
        pick(R.id.pulseInferior, 50);
        pick(R.id.pulseSuperior, 150);
        // The label shows the picked value with a percent sign, 92 becoming "92%".
        assertEquals("92%", text(R.id.spoInferior));

        click(main, R.id.btnAddContact);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> boxes = views(add.getWindow().getDecorView(), EditText.class);
        boxes.get(0).setText("Luis");
        boxes.get(1).setText("luis@example.com");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings are saved through the options menu item.
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitUntil("the settings are saved", () -> app.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The server's user record now includes the new contact.
        assertTrue(server.user(server.tokenOf("ana@example.com")).get("contacts").toString().contains("luis@example.com"));

        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_LOGOUT);
        // Logout must start LoginActivity; the values below must survive a new login.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main = login("ana@example.com", "secret1");
        main.setScreenForSelectedDevice(AppConstants.DEVICE_OXIMETER);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_CONFIG);
        waitUntil("the settings screen", () -> current() instanceof FragmentConfigOximeter && current().isResumed());
        assertEquals("92%", text(R.id.spoInferior));
        assertEquals("50", text(R.id.pulseInferior));
        assertEquals("150", text(R.id.pulseSuperior));
        ViewGroup contacts = current().getView().findViewById(R.id.contacts_container);
        assertEquals("Luis", ((TextView) contacts.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
    }

    /** Turns the number wheel a threshold's label opens to a value, and accepts. */
    private void pick(int label, int value) {
        click(main, label);
        // This wheel is a platform AlertDialog rather than the androidx one.
        android.app.AlertDialog wheel = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = views(wheel.getWindow().getDecorView(), NumberPicker.class).get(0);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call its change listener, so the test calls it itself
        // with the old and new values, as a user turn would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        wheel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** What the oximeter service posts while it reads packets. */
    public static class Readings {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(OximeterPiUpdateEvent e) {
            seen.add("pi " + e.getLevel());
        }

        @Subscribe
        public void on(OximeterSpo2UpdateEvent e) {
            seen.add("spo2 " + e.getLevel());
        }

        @Subscribe
        public void on(OximeterHeartUpdateEvent e) {
            seen.add("pulse " + e.getLevel());
        }

        @Subscribe
        public void on(OximeterRPMUpdateEvent e) {
            seen.add("rpm " + e.getLevel());
        }

        @Subscribe
        public void on(OximeterWaveUpdateEvent e) {
            seen.add("wave " + e.getLevel());
        }
    }

    @Test
    public void packetsAreReadByTheirPlaceInTheFrame() {
        Readings readings = new Readings();
        // Registered only around the parsing and unregistered afterwards, so later tests do not
        // feed this list.
        EventBus.getDefault().register(readings);
        OximeterBleService service = new OximeterBleService();
        // The first frame carries wave samples 10, 40, 120 and 99 after pi, spo2, pulse and rpm;
        // the no-finger frame uses 255, 127, 255 and 0; the last frame has an rpm of 200.
        byte[][] frame = OximeterPeer.frame(57, 97, 72, 16, 10, 40, 120, 99);
        byte[][] noFinger = OximeterPeer.frame(255, 127, 255, 0);
        byte[][] fastBreathing = OximeterPeer.frame(57, 97, 72, 200);
        for (byte[][] packets : new byte[][][]{frame, noFinger, fastBreathing}) {
            for (byte[] packet : packets) {
                // The check sum of a whole packet is 0 when its last byte closes it correctly.
                assertEquals("the check byte closes the packet", 0, OximeterBleService.checkSum(packet));
                service.parseOximeterData(packet);
            }
        }
        EventBus.getDefault().unregister(readings);
        // wave samples start at the 8th byte of the packet after the values; bytes of 100 or more
        // are no samples, and the last byte of a packet (its check) is none either
        String zeros = String.join(", ", Collections.nCopies(8, "wave 0"));
        // Of the samples 10, 40, 120 and 99, only 10, 40 and 99 appear, since 120 is 100 or more.
        // The no-finger values come out as zeros, while rpm 200 passes through unchanged.
        assertEquals("[pi 57, spo2 97, pulse 72, rpm 16, wave 10, wave 40, wave 99, " + zeros
                + ", pi 0, spo2 0, pulse 0, rpm 0, wave 0, wave 0, wave 0, wave 0, " + zeros
                + ", pi 57, spo2 97, pulse 72, rpm 200, wave 0, wave 0, wave 0, wave 0, " + zeros + "]",
                readings.seen.toString());
    }

    @Test
    public void nothingIsSavedWithoutADeviceOrWithoutAFinger() {
        oximeterScreen();
        click(main, R.id.btnSave);
        // Saving before any oximeter is connected is refused with the no-device message.
        assertEquals(app.getString(R.string.data_unsaved_nodevice), ShadowToast.getTextOfLatestToast());
        OximeterPeer peer = new OximeterPeer("00:11:22:33:44:55");
        // The no-finger values used in packetsAreReadByTheirPlaceInTheFrame, which the screen
        // shows as zeros.
        peer.reading(255, 127, 255, 0);
        click(main, R.id.btnBluetooth);
        peer.advertise();
        waitUntil("the oximeter is connected", peer::isConnected);
        later(7);
        // PI is the value this frame changes from the screen's start, so the wait keys on "0%".
        waitUntil("the empty reading is shown", () -> text(R.id.tvPiData).equals("0%"));
        assertEquals("0", text(R.id.tvPieValue));
        assertEquals("0", text(R.id.tvHeartValue));
        click(main, R.id.btnSave);
        waitUntil("the save is refused", () -> app.getString(R.string.data_unsaved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows().size());
        // A refused save neither stores a row nor posts to the server.
        assertFalse(server.requests().contains("POST /measurement/extended"));
    }

    /** With Bluetooth off the connection fails; a screen left at once is not reset half a second later. */
    @Test
    public void screenLeftRightAfterAFailedConnection() {
        oximeterScreen();
        // With the adapter off, pressing the Bluetooth button leads to a failed connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(main, R.id.btnBluetooth);
        main.onBackPressed();
        // One fake second covers the half-second delay; home_list still being visible means the
        // delayed reset did not touch the screen that replaced it.
        later(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_list).getVisibility());
    }

    @Test
    public void offlineTheScreensUseTheReadingsKeptOnThePhone() throws Exception {
        main = login("ana@example.com", "secret1");
        String token = server.tokenOf("ana@example.com");
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        uploaded(token, today + 8 * 3600000L, 95, 70);
        uploaded(token, today + 9 * 3600000L, 98, 84);
        main.setScreenForSelectedDevice(AppConstants.DEVICE_OXIMETER);
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        // Opening the records stores both server readings as local rows, which are the only data
        // left once the server is off.
        waitUntil("the records are kept", () -> rows().size() == 2);
        network(false);
        server.stop();
        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_TRENDS);
        waitUntil("the trends screen", () -> current() instanceof FragmentTrendsOximeter && current().isResumed());
        waitUntil("both charts are drawn", () -> ((LineChart) main.findViewById(R.id.chart2)).getData() != null
                && ((LineChart) main.findViewById(R.id.chart1)).getData() != null);
        // Charts built from the local rows must give the same maximum and minimum as the server's
        // statistics did.
        assertArrayEquals(new float[]{98, 95}, maxAndMin(main.findViewById(R.id.chart1)), 0f);
        assertArrayEquals(new float[]{84, 70}, maxAndMin(main.findViewById(R.id.chart2)), 0f);

        shadowOf(main).clickMenuItem(AppConstants.FRAGMENT_RECORDS);
        waitUntil("the records screen", () -> current() instanceof FragmentRecordsOximeter && current().isResumed());
        ListView list = current().getView().findViewById(R.id.recordsList);
        // The records list is filled from the two local rows while the server is stopped.
        waitUntil("two records are listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }
}
