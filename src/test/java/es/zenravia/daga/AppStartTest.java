/*
 * Drives the app from its launcher intent through the splash screen, checking which screen it
 * reaches with and without a stored account and saving PNG screenshots of those screens.
 * afterSplash builds the splash activity from the package's launch intent, advances the app's
 * handler-thread looper by two seconds and returns the next activity the splash started. open then
 * builds that activity and asserts its class. The navigation test walks the toolbar menu over
 * seven devices. It gathers the simple class names of the fragment in the main container and of
 * that fragment's children into a sorted set, then compares the set with the full list of expected
 * screens.
 */
package es.zenravia.daga;

import static es.zenravia.daga.AccountTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.SplashActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.devices.FragmentTensiometer;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.PreferenceUtil;

/**
 * The app's start from its launcher, and its navigation. The start tests also write screenshots of
 * the screen reached to target/screenshots/ (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    /** Starts the launcher's activity, and returns the intent of the screen it goes on to. */
    private Intent afterSplash() {
        // The launch intent comes from the package manager, so the test starts whatever activity
        // the manifest marks as the launcher rather than naming the splash class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advancing this looper by two simulated seconds runs whatever the splash scheduled on the
        // handler thread within that time; only after that is the next started activity looked
        // for.
        shadowOf(DagaApplication.getInstance().getHandlerThread().getLooper()).idleFor(Duration.ofSeconds(2));
        // getNextStartedActivity removes the intent from the recorded queue; if the splash started
        // nothing this is null, and open then fails when it reads the component.
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * getChildAt counts only the rows currently attached to the list, so row 0 is the first
     * laid-out row, not necessarily item 0 of the adapter.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the qualifier on the tests fixes that
        // at 360 by 640 dp at xhdpi, that is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // mkdirs creates the folder on first use and does nothing when it already exists; the path
        // is relative to the working directory of the test run.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless; the assertion fails the
            // test if encoding reports failure.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    /**
     * NATIVE graphics mode makes the drawn bitmap hold real pixels, and the fixed screen qualifier
     * gives both screenshots the same size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void startWithoutStoredUserLandsOnLogin() throws Exception {
        // With no account stored, the splash must start the login screen; open asserts that class
        // before the screenshot is taken.
        screenshot(open(LoginActivity.class, afterSplash()), "login");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void startWithAStoredUserShowsTheHomeSummary() throws Exception {
        // addUser returns the account's token, which the server-side measurements and the later
        // local database lookups are keyed by.
        String token = server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        // Three readings with rising timestamps: two from the tensiometer and one from the weight
        // scale. The summary should therefore show one row per device, with only the later
        // tensiometer reading.
        onServer(token, DGRecord.DEV_TENSIOMETER, 1700000000000L, "{\"systolic\":140,\"diastolic\":90,\"pulse\":80}");
        onServer(token, DGRecord.DEV_TENSIOMETER, 1700100000000L, "{\"systolic\":128,\"diastolic\":84,\"pulse\":71}");
        onServer(token, DGRecord.DEV_WEIGHTSCALE, 1700200000000L, "{\"weightScaleWeight\":61.2}");
        login("ana@example.com", "secret1");
        // The weight-scale reading is the latest uploaded, so its presence in the local database
        // is taken as the sign that the downloaded history is stored before the app is started
        // again.
        waitUntil("the history is stored", () -> DagaApplication.getInstance().getDbManager().readLastRecordFromToken(token, DGRecord.DEV_WEIGHTSCALE) != null);

        // Starting again from the launcher with the stored login must reach the main screen
        // instead of login.
        MainActivity main = open(MainActivity.class, afterSplash());
        RecyclerView home = main.findViewById(R.id.home_list);
        // Two rows, one per device with readings; the older tensiometer reading of 140/90 is not
        // among them.
        waitUntil("the home summary is shown", () -> home.getChildCount() == 2);
        // Newest first, the last reading of each device.
        assertEquals(app.getString(R.string.title_weightscale_main), text(home, 0, R.id.homerecycler_title));
        // startsWith keeps the check free of the weight's formatting and unit; 61.2 begins with
        // 61.
        assertTrue(text(home, 0, R.id.homerecycler_content).startsWith("61"));
        assertEquals(app.getString(R.string.title_tensiometer_main), text(home, 1, R.id.homerecycler_title));
        assertTrue(text(home, 1, R.id.homerecycler_content).startsWith("128/84"));
        screenshot(main, "main");

        // Tapping the tensiometer row must open that device's screen in the main container and
        // make it the selected device.
        home.getChildAt(1).findViewById(R.id.homerecycler_main_layout).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentTensiometer);
        assertEquals(AppConstants.DEVICE_TENSIOMETER, DagaApplication.getInstance().getDeviceSelected());
    }

    /** Stays on the screen, as a user does, until it has loaded what it asks the server for. */
    private void collect(MainActivity main, Set<String> shown) {
        // Single-element arrays let the lambda below update these values, since captured locals
        // must be effectively final.
        long[] quietSince = {System.currentTimeMillis()};
        int[] requests = {server.requests().size()};
        // The condition holds once 100 ms pass with no new request reaching the server. Each new
        // request restarts that quiet period, so a screen that chains requests is waited for until
        // it stops, within waitUntil's 15-second limit.
        waitUntil("the screen has loaded", () -> {
            if (server.requests().size() != requests[0]) {
                requests[0] = server.requests().size();
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 100;
        });
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertNotNull(screen);
        // Both the screen and its child fragments, such as tab pages, are recorded by simple class
        // name; the set drops duplicates.
        shown.add(screen.getClass().getSimpleName());
        for (Fragment page : screen.getChildFragmentManager().getFragments()) {
            shown.add(page.getClass().getSimpleName());
        }
    }

    @Test
    public void menuReachesEveryScreenOfEveryDevice() {
        // Runs the Bluetooth service the app requested, kept as a controller so it can be
        // destroyed at the end of the test.
        ServiceController<BluetoothLeService> bluetooth = startBluetoothService();
        MainActivity main = login("ana@example.com", "secret1");
        Set<String> shown = new TreeSet<>();
        for (int device : new int[]{AppConstants.DEVICE_TENSIOMETER, AppConstants.DEVICE_BRACELET_ALL, AppConstants.DEVICE_BABY_TEMP,
                AppConstants.DEVICE_THERMOMETER, AppConstants.DEVICE_WEIGHT_SCALE, AppConstants.DEVICE_OXIMETER, AppConstants.DEVICE_PILL_TAKER}) {
            // Switches the main screen to each device in turn; idle lets the toolbar menu update
            // for that device before its items are checked.
            main.setScreenForSelectedDevice(device);
            idle();
            // Each of the four menu entry ids is checked for visibility against what the device
            // should offer; only the visible ones are opened.
            for (int entry : new int[]{100, AppConstants.FRAGMENT_RECORDS, AppConstants.FRAGMENT_TRENDS, AppConstants.FRAGMENT_CONFIG}) {
                // The baby thermometer has no settings screen, the pill dispenser no trends or settings.
                boolean none = device == AppConstants.DEVICE_BABY_TEMP ? entry == AppConstants.FRAGMENT_CONFIG
                        : device == AppConstants.DEVICE_PILL_TAKER && (entry == AppConstants.FRAGMENT_TRENDS || entry == AppConstants.FRAGMENT_CONFIG);
                // A hidden entry must stay hidden and a shown one shown; for the pill taker, none
                // is true for trends and settings, so both must be invisible.
                assertEquals(!none, ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(entry).isVisible());
                if (!none) {
                    menu(main, entry);
                    collect(main, shown);
                }
            }
        }
        // The pill taker's new reminder; the bracelet's heart rate page once such a bracelet connects.
        menu(main, 100);
        idle();
        click(main, R.id.scale_rlSave);
        collect(main, shown);
        main.setScreenForSelectedDevice(AppConstants.DEVICE_BRACELET_ALL);
        idle();
        // Sent through the application context, so any receiver registered for this action runs;
        // collect then records the pages shown after the connection.
        app.sendBroadcast(new Intent("es.zenravia.daga.PURIFIT_BRACELET_CONNECTED"));
        collect(main, shown);
        menu(main, AppConstants.FRAGMENT_NEW_USER);
        collect(main, shown);

        // A DKV user has the own profile and the DKV bracelet records.
        PreferenceUtil.setPrefDkvUser("DKV-42");
        // With the preference set, the same new-user entry must now show a different profile
        // screen, which the expected list names separately.
        menu(main, AppConstants.FRAGMENT_NEW_USER);
        collect(main, shown);
        main.setScreenForSelectedDevice(AppConstants.DEVICE_BRACELET_ALL);
        menu(main, AppConstants.FRAGMENT_RECORDS);
        collect(main, shown);

        // Both sides are TreeSets, so the comparison ignores the order in which screens were
        // reached and counts each screen once.
        assertEquals(new TreeSet<>(Arrays.asList("FragmentBabyTemp", "FragmentBracelet", "FragmentConfig", "FragmentConfigBracelet",
                "FragmentConfigOximeter", "FragmentConfigThermometer", "FragmentConfigWeightScale", "FragmentHeartRate", "FragmentOximeter",
                "FragmentPillNewReminder", "FragmentPillTaker", "FragmentRecords", "FragmentRecordsBabytemp", "FragmentRecordsBracelet",
                "FragmentRecordsBraceletParent", "FragmentRecordsBraceletSleep", "FragmentRecordsBraceletSteps", "FragmentRecordsOximeter",
                "FragmentRecordsPillTaker", "FragmentRecordsThermometer", "FragmentRecordsWeightScale", "FragmentSleep", "FragmentSteps",
                "FragmentTensiometer", "FragmentThermometer", "FragmentTrends", "FragmentTrendsBabyTemp", "FragmentTrendsBracelet",
                "FragmentTrendsOximeter", "FragmentTrendsThermometer", "FragmentTrendsWeightScale", "FragmentUserDkv", "FragmentUsers",
                "FragmentWeightScale")), shown);

        // The home entry must leave no fragment in the main container.
        menu(main, AppConstants.FRAGMENT_HOME);
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_container));
        // Destroying the controller stops the service before stopWorld resets the app's static
        // state.
        bluetooth.destroy();
    }
}
