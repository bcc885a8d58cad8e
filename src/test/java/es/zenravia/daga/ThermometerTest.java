/*
 * Robolectric tests that log a user in against a fake server, pick the thermometer or the baby
 * thermometer, and drive simulated Bluetooth peers, then check what the screens show and what the
 * app stores, uploads, mails, charts, writes to Google Fit and raises as notifications. openDevice
 * must run first in each test that uses the screen, because it sets the shared main activity that
 * screen, menu, text, rows, connect and the other view helpers read. Server-side history is seeded
 * with onServer before login, so it is downloaded when the device screen opens. Two tests check
 * the conversion rules and the device float decoding directly.
 */
package es.zenravia.daga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.adapter.helpers.DGThermometerRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.config.FragmentConfigThermometer;
import es.zenravia.daga.fragments.devices.FragmentBabyTemp;
import es.zenravia.daga.fragments.devices.FragmentThermometer;
import es.zenravia.daga.fragments.records.FragmentRecordsBabytemp;
import es.zenravia.daga.fragments.records.FragmentRecordsThermometer;
import es.zenravia.daga.fragments.trends.FragmentTrendsBabyTemp;
import es.zenravia.daga.fragments.trends.FragmentTrendsThermometer;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.stubs.ble.BabyTempPeer;
import es.zenravia.daga.stubs.ble.ThermometerPeer;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TemperatureUtils;

/** The thermometer and the baby thermometer, their records, trends and settings. */
@RunWith(RobolectricTestRunner.class)
public class ThermometerTest extends AppTest {

    /**
     * Account used by every test; onServer creates it and the token lookups in the helpers and
     * assertions go through it.
     */
    private static final String MAIL = "ana@example.com";
    /**
     * Activity returned by login in openDevice; null until then, so helpers that touch views must
     * not run before it.
     */
    private MainActivity main;

    /** The system starts the Bluetooth service the app asked for; the user logs in and picks a device. */
    private Fragment openDevice(int deviceButton) {

        // The service is started before login so the device screen finds it when it opens.
        startBluetoothService();
        main = login(MAIL, "secret1");
        chooseDevice(main, deviceButton);
        // The device screen is whatever fragment now sits in the main container, so callers can
        // check its type.
        return screen();
    }

    private Fragment screen() {
        // Looks the fragment up each time, since menu navigation replaces it.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private Fragment menu(int item) {
        // Menu items here are fragment constants from AppConstants used as menu ids; idle lets the
        // fragment transaction finish before the container is read.
        shadowOf(main).clickMenuItem(item);
        idle();
        return screen();
    }

    private String text(int id) {
        // Casts to TextView, so the id must name a TextView (or subclass) on the current screen.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Taps the Bluetooth button, lets Bluetooth be switched on, and waits until the device is linked. */
    private void connect(int button, ThermometerPeer peer) {
        // The tap asks the system to enable Bluetooth; the next started activity is that request,
        // answered with RESULT_OK as if the user agreed.
        click(main, button);
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, null);
        // Advertising is repeated on each poll until the app's scan picks the peer up and
        // connects.
        waitUntil("the device is linked", () -> {
            peer.advertise();
            return peer.isConnected();
        });
        // The baby device must have two entries in enabled before it is ready, the thermometer
        // one; waiting here keeps the test's first reading from being sent before the app listens.
        waitUntil("the readings are switched on", () -> peer.enabled.size() == (peer instanceof BabyTempPeer ? 2 : 1));
    }

    /** A reading the account already holds on the server (taken with another phone), downloaded at login. */
    private void onServer(int type, long date, String value) {
        // The user is added only once, so several seeded readings all land in the same account.
        if (server.tokenOf(MAIL) == null) {
            server.addUser(MAIL, "secret1", "Ana", 168, 61.5, 631152000000L, false);
        }
        onServer(server.tokenOf(MAIL), type, date, value);
    }

    private static long daysAgo(int days, int hour) {
        // Midnight of the day is not used: the hour is set and minutes cleared, while seconds and
        // milliseconds keep the current clock. For example daysAgo(2, 18) is two days back at
        // 18:00 plus the current seconds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    private static String day(int daysAgo) {
        // Formats that day at hour 0 with the app's own formatter, so the expected row label
        // matches the list's text.
        return AppConstants.formatter.format(daysAgo(daysAgo, 0));
    }

    /** The user's records of a device type in the phone's database. */
    private int records(int type) {
        Calendar from = Calendar.getInstance();
        // Counts records from one year ago to now, so readings dated in the future or older than a
        // year are not counted.
        from.add(Calendar.YEAR, -1);
        return DagaApplication.getInstance().getDbManager().readRecordsFromUserBetweenDates(server.tokenOf(MAIL), type, from, Calendar.getInstance()).size();
    }

    private void waitForHistory(int type, int count) {
        // Polls until the count equals exactly count; extra records would keep it waiting.
        waitUntil("the history is downloaded", () -> records(type) == count);
    }

    /** The list's rows as "day min max". */
    private List<String> rows(int list, int time, int min, int max) {
        ListView view = main.findViewById(list);
        // The adapter is set asynchronously once the records are read, so the loop below would
        // otherwise see no list.
        waitUntil("the list is filled", () -> view.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each row view is built directly from the adapter, so rows that are not on screen are
            // included too.
            View row = view.getAdapter().getView(i, null, view);
            // Joins the day, minimum and maximum texts with single spaces, giving for example
            // "<day> 36.5 °C 38.5 °C".
            rows.add(((TextView) row.findViewById(time)).getText() + " " + ((TextView) row.findViewById(min)).getText()
                    + " " + ((TextView) row.findViewById(max)).getText());
        }
        return rows;
    }

    /** Sends the history by mail to the address typed in the dialog; returns what the server got. */
    private JsonObject mailHistory(int sendButton) {
        click(main, sendButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) shadowOf(dialog).getView();
        // A malformed address is refused in the dialog.
        address.setText("doctor@example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An address with no dot in its domain is rejected with the invalid email error set on the
        // field, and the dialog stays open.
        assertEquals(app.getString(R.string.error_invalid_email), String.valueOf(address.getError()));
        assertTrue(dialog.isShowing());
        address.setText("doctor@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server records sent mails; the first one is returned, so each test should send only
        // one.
        waitUntil("the mail is sent", () -> !server.mails().isEmpty());
        return server.mails().get(0);
    }

    /** The chart's series as lists of values. */
    private static List<String> series(LineChart chart) {
        List<String> all = new ArrayList<>();
        for (Object set : chart.getData().getDataSets()) {
            List<Float> values = new ArrayList<>();
            // getYVals is the older chart API; each entry's value is collected in the set's order.
            for (Entry e : ((LineDataSet) set).getYVals()) {
                values.add(e.getVal());
            }
            // Each series becomes one bracketed list, so two sets print as "[[a, b], [c, d]]".
            all.add(values.toString());
        }
        return all;
    }

    private void weekly(int radio, int chart) {
        ((RadioButton) main.findViewById(radio)).setChecked(true);
        // The weekly view has two data sets; waiting for both keeps the daily single set from
        // passing the check.
        waitUntil("the weekly chart", () -> ((LineChart) main.findViewById(chart)).getData() != null
                && ((LineChart) main.findViewById(chart)).getData().getDataSets().size() == 2);
    }

    private Notification notification() {
        // Looks up the notification posted with id 0; null when none is showing, which the alarm
        // assertions rely on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static float fitTemperature(long date) {
        // The source must match the package, type and stream name the app writes with, or the read
        // finds nothing.
        DataSource source = new DataSource.Builder().setAppPackageName("zenravia.es.daga").setDataType(HealthDataTypes.TYPE_BODY_TEMPERATURE)
                .setStreamName("Daga-LifeVit - body temperature").setType(DataSource.TYPE_RAW).build();
        // The window is one millisecond from the upload's date, so only the point written at that
        // exact time is read.
        DataReadRequest read = new DataReadRequest.Builder().read(source).setTimeRange(date, date + 1, TimeUnit.MILLISECONDS).build();
        // await blocks, and Google Play services refuses blocking calls on the main thread, so the
        // read runs on a pool thread and join waits for it.
        List<DataPoint> points = CompletableFuture.supplyAsync(() -> Fitness.HistoryApi.readData(DagaApplication.getInstance().getGoogleApiClient(), read)
                .await().getDataSet(HealthDataTypes.TYPE_BODY_TEMPERATURE).getDataPoints()).join();
        // Returns 0 when nothing is stored yet, so the caller's waitUntil keeps polling until the
        // write lands.
        return points.isEmpty() ? 0 : points.get(0).getValue(HealthFields.FIELD_BODY_TEMPERATURE).asFloat();
    }

    private void installFit() {
        // Registers a package with this name in the shadow package manager so the app finds the
        // fitness app installed and writes readings to it.
        PackageInfo fit = new PackageInfo();
        fit.packageName = "com.google.android.apps.fitness";
        shadowOf(app.getPackageManager()).installPackage(fit);
    }

    private static JsonObject value(JsonObject measurement) {
        // The measurement's value arrives as a JSON string holding its own object, so it is parsed
        // a second time.
        return JsonParser.parseString(measurement.get("value").getAsString()).getAsJsonObject();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void bodyTemperatureIsShownSavedUploadedAndAlarmsOverTheLimit() {
        // A saved reading is shown with one decimal; a reading above the limit raises a
        // notification, updates min and max, is uploaded, and is written to Fit with the upload's
        // date.
        installFit();
        assertTrue(openDevice(R.id.llDeviceSelectionThermometerButton) instanceof FragmentThermometer);
        ThermometerPeer peer = new ThermometerPeer("Thermometer", "00:11:22:33:44:55");
        // Refusing to switch Bluetooth on leaves the button usable for the next try
        click(main, R.id.thermometer_ic_bluetooth);
        // RESULT_CANCELED answers the Bluetooth request as if the user declined.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        assertTrue(main.findViewById(R.id.thermometer_ic_bluetooth).isClickable());
        connect(R.id.thermometer_ic_bluetooth, peer);
        // The peer sends a mantissa and an exponent: 366 × 10^-1 gives 36.6, and false means
        // Celsius.
        peer.measure(366, -1, false);
        waitUntil("the reading is shown", () -> text(R.id.thermometer_temperature).equals("36.6 °C"));
        click(main, R.id.thermometer_llSaveButtonBg);
        peer.measure(385, -1, false);
        waitUntil("the next reading is shown", () -> text(R.id.thermometer_temperature).equals("38.5 °C"));
        // 36.6 stays under the default limit of 37.0; 38.5 is over it
        assertNull(notification());
        click(main, R.id.thermometer_llSaveButtonBg);
        assertEquals(app.getString(R.string.notification_thermometer_temperature), notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Min. 36.6 °C", text(R.id.thermometer_minTemp));
        assertEquals("Max. 38.5 °C", text(R.id.thermometer_maxTemp));

        // Both saved readings are uploaded; index 1 is the second one, 38.5.
        waitUntil("the uploads", () -> server.measurements(server.tokenOf(MAIL)).size() == 2);
        JsonObject sent = server.measurements(server.tokenOf(MAIL)).get(1);
        assertEquals(5, sent.get("type").getAsInt());
        assertEquals("Thermometer", sent.get("deviceName").getAsString());
        // The uploaded value keeps the unit as the word celsius alongside the number.
        assertEquals("{\"temperature\":38.5,\"temperatureUnit\":\"celsius\"}", value(sent).toString());
        long date = sent.get("date").getAsLong();
        waitUntil("Fit has the temperature", () -> fitTemperature(date) == 38.5f);
    }

    /**
     * Day 2 mixes 36.5 °C with 101.3 °F, which is 38.5 °C, so its row reads 36.5 to 38.5 °C; day 3
     * has only 37.0. Newer days come first, and the mail holds all three records.
     */
    @Test
    public void thermometerRecordsListTheDaysAndMailTheHistory() throws Exception {
        onServer(5, daysAgo(3, 9), "{\"temperature\":37.0,\"temperatureUnit\":\"celsius\"}");
        onServer(5, daysAgo(2, 10), "{\"temperature\":36.5,\"temperatureUnit\":\"celsius\"}");
        onServer(5, daysAgo(2, 18), "{\"temperature\":101.3,\"temperatureUnit\":\"farenheit\"}");
        openDevice(R.id.llDeviceSelectionThermometerButton);
        waitForHistory(5, 3);
        assertTrue(menu(AppConstants.FRAGMENT_RECORDS) instanceof FragmentRecordsThermometer);
        List<String> rows = rows(R.id.thermometerRecords_lvList, R.id.thermometer_txtTime, R.id.thermometer_txtMinTemp, R.id.thermometer_txtMaxTemp);
        assertEquals("[" + day(2) + " 36.5 °C 38.5 °C, " + day(3) + " 37.0 °C 37.0 °C]", rows.toString());

        JsonObject mail = mailHistory(R.id.thermometerRecords_llSendData);
        assertEquals("send/historic", mail.get("path").getAsString());
        assertEquals("doctor@example.com", mail.get("email").getAsString());
        assertEquals(3, mail.getAsJsonArray("records").size());
    }

    /**
     * The daily chart holds only the reading from an hour ago. The weekly chart shows two series
     * over the days that have readings, oldest first: the first takes each day's highest value
     * (39.0 three days ago, 37.8 today), the second its lowest (37.0, then 37.8).
     */
    @Test
    public void thermometerTrendsChartTheLastDayAndWeek() throws Exception {
        long hourAgo = System.currentTimeMillis() - 3600000;
        onServer(5, hourAgo, "{\"temperature\":37.8,\"temperatureUnit\":\"celsius\"}");
        onServer(5, daysAgo(3, 9), "{\"temperature\":37.0,\"temperatureUnit\":\"celsius\"}");
        onServer(5, daysAgo(3, 20), "{\"temperature\":39.0,\"temperatureUnit\":\"celsius\"}");
        openDevice(R.id.llDeviceSelectionThermometerButton);
        waitForHistory(5, 3);
        assertTrue(menu(AppConstants.FRAGMENT_TRENDS) instanceof FragmentTrendsThermometer);
        LineChart chart = main.findViewById(R.id.thermometer_chart_first);
        waitUntil("the daily chart", () -> chart.getData() != null);
        assertEquals("[[37.8]]", series(chart).toString());
        weekly(R.id.thermometer_radio_trend_weekly, R.id.thermometer_chart_first);
        assertEquals("[[39.0, 37.8], [37.0, 37.8]]", series(chart).toString());
    }

    /**
     * Switching to Fahrenheit shows the default 37.0 °C limit as 98.6. Picking 100.4 °F is sent as
     * 38.0 °C, since settings are stored in Celsius, and the stored 38.5 °C record is then listed
     * as 101.3 °F.
     */
    @Test
    public void thermometerSettingsAreSavedSentAndUsed() throws Exception {
        onServer(5, daysAgo(1, 9), "{\"temperature\":38.5,\"temperatureUnit\":\"celsius\"}");
        openDevice(R.id.llDeviceSelectionThermometerButton);
        waitForHistory(5, 1);
        assertTrue(menu(AppConstants.FRAGMENT_CONFIG) instanceof FragmentConfigThermometer);
        click(main, R.id.thermometerConfig_btnFahrenheit);
        assertEquals("98.6", text(R.id.thermometerConfig_txtHighTemp));
        click(main, R.id.thermometerConfig_llHighTemp);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // the user turns the wheel to 100.4 °F
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, 100),
                ClassParameter.from(boolean.class, true));
        assertEquals("100.4", picker.getDisplayedValues()[picker.getValue()]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(main, R.id.thermometerConfig_llVibration);
        // The save menu item sends the settings to the server; until then nothing is uploaded.
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitUntil("the settings are sent", () -> "farenheit".equals(sentSetting("config_thermometer_unit")));
        assertEquals("38.0", sentSetting("config_thermometer_temp"));
        // The vibration row is tapped above and the expected result is the sound setting sent as
        // true.
        assertEquals("true", sentSetting("config_thermometer_sound"));
        menu(AppConstants.FRAGMENT_RECORDS);
        assertEquals("[" + day(1) + " 101.3 °F 101.3 °F]",
                rows(R.id.thermometerRecords_lvList, R.id.thermometer_txtTime, R.id.thermometer_txtMinTemp, R.id.thermometer_txtMaxTemp).toString());
    }

    private String sentSetting(String key) {
        // Reads the settings list the server stored for the user and returns the value under key,
        // or null when the list or the key is missing, which keeps waitUntil polling.
        JsonObject user = server.user(server.tokenOf(MAIL));
        if (user.has("settings")) {
            for (JsonElement e : user.getAsJsonArray("settings")) {
                if (key.equals(e.getAsJsonObject().get("key").getAsString())) {
                    return e.getAsJsonObject().get("value").getAsString();
                }
            }
        }
        return null;
    }

    /**
     * The baby device sends raw hundredths: 3850 is 38.5 °C and room 2400 is 24.0 °C. The reading
     * is shown, uploaded raw with type 4, written to Fit in degrees, and raises the high
     * temperature alarm. In uncovered mode the room value is shown, 1850 as 18.5 °C.
     */
    @Test
    public void babyTemperatureIsMonitoredStoredAndAlarmed() {
        installFit();
        assertTrue(openDevice(R.id.llDeviceSelectionBabyTempButton) instanceof FragmentBabyTemp);
        BabyTempPeer peer = new BabyTempPeer("00:11:22:33:44:66");
        connect(R.id.babyTemp_ic_bluetooth, peer);
        peer.send(3850, 2400);
        waitUntil("the reading is shown", () -> text(R.id.babyTemp_temperature).equals("38.5 °C"));
        assertEquals("Max. 38.5 °C", text(R.id.babyTemp_maxTemp));
        waitUntil("the upload", () -> !server.measurements(server.tokenOf(MAIL)).isEmpty());
        JsonObject sent = server.measurements(server.tokenOf(MAIL)).get(0);
        assertEquals(4, sent.get("type").getAsInt());
        assertEquals("{\"temperature\":3850}", value(sent).toString());
        long date = sent.get("date").getAsLong();
        waitUntil("Fit has the temperature", () -> fitTemperature(date) == 38.5f);
        assertEquals(app.getString(R.string.notification_baby_high_temperature), notification().extras.getString(Notification.EXTRA_TEXT));

        click(main, R.id.llUncoveredMode_ButtonBg);
        peer.send(3700, 1850);
        waitUntil("the room temperature is shown", () -> text(R.id.babyTemp_txtUncoveredCurrentTemperature).equals("18.5 °C"));
    }

    /**
     * Baby readings are listed with two decimals: 3650 and 3712 on day 2 give 36.50 to 37.12 °C,
     * and 3800 on day 4 gives 38.00 for both.
     */
    @Test
    public void babyRecordsListTheDaysAndMailTheHistory() throws Exception {
        onServer(4, daysAgo(2, 1), "{\"temperature\":3650}");
        onServer(4, daysAgo(2, 3), "{\"temperature\":3712}");
        onServer(4, daysAgo(4, 2), "{\"temperature\":3800}");
        openDevice(R.id.llDeviceSelectionBabyTempButton);
        waitForHistory(4, 3);
        assertTrue(menu(AppConstants.FRAGMENT_RECORDS) instanceof FragmentRecordsBabytemp);
        List<String> rows = rows(R.id.babyTempRecords_lvList, R.id.babytemp_txtTime, R.id.babytemp_txtMinTemp, R.id.babytemp_txtMaxTemp);
        assertEquals("[" + day(2) + " 36.50 °C 37.12 °C, " + day(4) + " 38.00 °C 38.00 °C]", rows.toString());

        JsonObject mail = mailHistory(R.id.babyTempRecords_llSendData);
        assertEquals("send/historic", mail.get("path").getAsString());
        assertEquals(3, mail.getAsJsonArray("records").size());
    }

    @Test
    public void babyTrendsChartTheLastDayAndWeek() throws Exception {
        // Floors the time two hours ago to a half-hour boundary counted from the epoch, so both
        // readings, at one and two minutes past it, fall into the same half hour.
        long halfHour = (System.currentTimeMillis() - 7200000) / 1800000 * 1800000;
        onServer(4, halfHour + 60000, "{\"temperature\":3690}");
        onServer(4, halfHour + 120000, "{\"temperature\":3710}");
        onServer(4, daysAgo(3, 9), "{\"temperature\":3600}");
        openDevice(R.id.llDeviceSelectionBabyTempButton);
        waitForHistory(4, 3);
        assertTrue(menu(AppConstants.FRAGMENT_TRENDS) instanceof FragmentTrendsBabyTemp);
        LineChart chart = main.findViewById(R.id.babytemp_chart_first);
        waitUntil("the daily chart", () -> chart.getData() != null);
        // 3690 and 3710 in one half hour become a single point, their average 37.0.
        assertEquals("[[37.0]]", series(chart).toString());
        weekly(R.id.babytemp_radio_trend_weekly, R.id.babytemp_chart_first);
        // Weekly series are the daily highs and lows, oldest first: 36.0 both three days ago, then
        // 37.1 high and 36.9 low today.
        assertEquals("[[36.0, 37.1], [36.0, 36.9]]", series(chart).toString());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void celsiusAndFahrenheitConversionsAndDisplay() {
        // F = C × 9/5 + 32, so 37.0 gives 98.6, and -40 is the same on both scales.
        assertEquals(98.6, TemperatureUtils.celsiusToFahrenheit(37.0), 1e-9);
        assertEquals(-40f, TemperatureUtils.celsiusToFahrenheit(-40f), 1e-6);
        assertEquals(37.0, TemperatureUtils.fahrenheitToCelsius(98.6), 1e-9);
        assertEquals(0f, TemperatureUtils.fahrenheitToCelsius(32f), 1e-6);
        // Body and room raw values are both hundredths of a degree: 3712 gives 37.12 and -550
        // gives -5.5.
        assertEquals(37.12f, TemperatureUtils.getTemperatureInDegreesFromRaw(3712), 1e-6);
        assertEquals(-5.5f, TemperatureUtils.getEnvironmentTemperInDegreesFromRaw(-550), 1e-6);
        assertEquals("37.5 °C", TemperatureUtils.getStringForTemperature(37.5f, "celsius", app));
        assertEquals("99.5 °F", TemperatureUtils.getStringForTemperature(37.5f, "farenheit", app));
        // The unit word is matched without regard to case.
        assertEquals("99.5 °F", TemperatureUtils.getStringForTemperature(37.5f, "FARENHEIT", app));
        // a day mixing units is compared in Celsius
        DGThermometerRecordsRow day = new DGThermometerRecordsRow(0, 1);
        DGThermometerRecord f = new DGThermometerRecord();
        f.setTemperature(101.3);
        f.setTemperatureUnit("farenheit");
        DGThermometerRecord c = new DGThermometerRecord();
        c.setTemperature(37.0);
        c.setTemperatureUnit("celsius");
        // 101.3 °F is 38.5 °C, so the day's minimum is 37.0, its maximum 38.5 and its average
        // (37.0 + 38.5) / 2 = 37.75.
        day.addThermometerRecord(f);
        day.addThermometerRecord(c);
        assertEquals(37.0, day.getMinTempCelsius(), 1e-9);
        assertEquals(38.5, day.getMaxTempCelsius(), 1e-9);
        assertEquals(37.75, day.getIntervalAverageTemperatureInCelsius(), 1e-9);
    }

    @Test
    public void measurementsAreDecodedFromTheDeviceFloat() {
        // The thermometer reading is a mantissa with a base-10 exponent; true marks Fahrenheit,
        // which is converted before display, so 995 × 10^-1 = 99.5 °F shows as 37.5 °C.
        openDevice(R.id.llDeviceSelectionThermometerButton);
        ThermometerPeer peer = new ThermometerPeer("ThermometerV2", "00:11:22:33:44:77");
        connect(R.id.thermometer_ic_bluetooth, peer);
        peer.measure(995, -1, true);
        waitUntil("99.5 °F", () -> text(R.id.thermometer_temperature).equals("37.5 °C"));
        peer.measure(-12, -1, false);
        // -12 × 10^-1 gives -1.2, so negative mantissas must decode with their sign.
        waitUntil("a negative mantissa", () -> text(R.id.thermometer_temperature).equals("-1.2 °C"));
        peer.measure(38, 0, false);
        waitUntil("a whole number", () -> text(R.id.thermometer_temperature).equals("38.0 °C"));
        for (int special : new int[]{0x7FFFFF, 0x7FFFFE, 0x800002}) {
            // The toast is cleared before each value so the wait sees only that value's error.
            ShadowToast.reset();
            peer.measure(special, 0, false);
            waitUntil("the error of " + special, () -> app.getString(R.string.bt_error).equals(ShadowToast.getTextOfLatestToast()));
            // Each of these mantissas only raises the Bluetooth error toast; the shown reading
            // stays at the last valid 38.0 °C.
            assertEquals("38.0 °C", text(R.id.thermometer_temperature));
        }
    }

    @Test
    public void babyReadingsAreStoredOncePerMinuteUnlessANewDayExtreme() {
        openDevice(R.id.llDeviceSelectionBabyTempButton);
        BabyTempPeer peer = new BabyTempPeer("00:11:22:33:44:66");
        connect(R.id.babyTemp_ic_bluetooth, peer);
        int[] sent = {3700, 3700, 3720, 3710, 3690, 3700};
        int[] stored = {1, 1, 2, 2, 3, 3};
        for (int i = 0; i < sent.length; i++) {
            peer.send(sent[i], 2400);
            assertEquals("after " + i, stored[i], records(4));
        }
        // a minute later the same reading is stored again
        PreferenceUtil.setLastSavedTemperatureTime(System.currentTimeMillis() - 61000);
        peer.send(3700, 2400);
        assertEquals(4, records(4));
    }

    @Test
    public void babyAlarmsAreThrottledByTheConfiguredMinutes() {
        openDevice(R.id.llDeviceSelectionBabyTempButton);
        BabyTempPeer peer = new BabyTempPeer("00:11:22:33:44:66");
        connect(R.id.babyTemp_ic_bluetooth, peer);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_baby_bluetooth_connected), notification().extras.getString(Notification.EXTRA_TEXT));
        // Connecting posts its own notification, which is cleared so that notification() reflects
        // only the alarms that follow.
        nm.cancelAll();
        // the last alarm went off 29 minutes ago: within the 30 minutes of config_baby_minutes
        PreferenceUtil.setLastTemperatureNotificationTime(System.currentTimeMillis() - 29 * 60000);
        peer.send(3850, 2400);
        // idle lets any pending work run, so a null here means no alarm was raised rather than not
        // yet.
        idle();
        assertNull(notification());
        PreferenceUtil.setLastTemperatureNotificationTime(System.currentTimeMillis() - 31 * 60000);
        peer.send(3850, 2400);
        waitUntil("the alarm", () -> notification() != null);
        assertEquals(app.getString(R.string.notification_baby_high_temperature), notification().extras.getString(Notification.EXTRA_TEXT));
        nm.cancelAll();
        // a cold room only alarms in the uncovered mode
        PreferenceUtil.setLastTemperatureNotificationTime(System.currentTimeMillis() - 31 * 60000);
        peer.send(3650, 2000);
        idle();
        assertNull(notification());
        click(main, R.id.llUncoveredMode_ButtonBg);
        peer.send(3650, 2000);
        waitUntil("the room alarm", () -> notification() != null);
        assertEquals(app.getString(R.string.notification_baby_low_env_temperature), notification().extras.getString(Notification.EXTRA_TEXT));
    }
}
