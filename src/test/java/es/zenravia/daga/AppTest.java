package es.zenravia.daga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import es.zenravia.daga.activities.DeviceSelectionActivity;
import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.database.SqlLiteHelper;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.FragmentStateManager;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.stubs.server.RestServer;

/**
 * The world of an app test: the stand-in REST server on 127.0.0.1:8089, Bluetooth and location on
 * with their permissions granted, and helpers that drive the app as a user would.
 */
public abstract class AppTest {

    protected RestServer server;
    protected Application app;
    /** The main screen that login opened, to recreate it as a rotation does. */
    protected ActivityController<MainActivity> mainScreen;

    @Before
    public void startWorld() throws Exception {
        server = new RestServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Ends this test's app as its process would end: the app's static state (the SQLite helper, the
     * event bus, the pill screens' state, the server flag, the HTTP client) would outlive it here.
     */
    @After
    public void stopWorld() {
        server.stop();
        ApiManager.closeClient();
        ReflectionHelpers.setStaticField(SqlLiteHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        FragmentStateManager.setExtras(new Bundle());
        NetworkUtils.setServerUp(true);
    }

    /** The system starts the Bluetooth service that the app asked for at its start. */
    protected ServiceController<BluetoothLeService> startBluetoothService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!BluetoothLeService.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
    }

    /** A JSON object of the key/value pairs. */
    protected static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) o.addProperty((String) pairs[i], (Number) pairs[i + 1]);
            else o.addProperty((String) pairs[i], (String) pairs[i + 1]);
        }
        return o;
    }

    /** The account as another phone changes it: a POST straight to the server; returns the answer's object. */
    protected static JsonElement post(String path, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            try (Reader answer = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                JsonObject envelope = JsonParser.parseReader(answer).getAsJsonObject();
                assertTrue(envelope.get("error").getAsInt() >= 0);
                return envelope.get("object");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper and the app's handler thread. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(DagaApplication.getInstance().getHandlerThread().getLooper()).idle();
    }

    /** Lets the app work (loopers, tasks, the network) until the condition holds, for 15 s at most. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on " + activity.getResources().getResourceEntryName(id));
        }
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected Intent nextStarted(Activity activity) {
        waitUntil("an activity is started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen of an intent that an activity started. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    /** As open, keeping the screen's controller, to recreate it as a rotation does. */
    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The user picks a device in the main screen's device chooser (R.id.llDeviceSelection* button). */
    protected void chooseDevice(MainActivity main, int deviceButton) {
        shadowOf(main).clickMenuItem(R.id.choose_device);
        Intent request = nextStarted(main);
        DeviceSelectionActivity chooser = open(DeviceSelectionActivity.class, request);
        click(chooser, deviceButton);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
    }

    /** A measurement the account already holds on the server (taken with another phone). */
    protected static void onServer(String token, int type, long date, String value) {
        post("measurement", json("token", token, "date", date, "type", type, "value", value));
    }

    /** An account on the server, logged in through the login screen; returns the main screen it opens. */
    protected MainActivity login(String email, String password) {
        if (server.tokenOf(email) == null) {
            server.addUser(email, password, "Ana", 168, 61.5, 631152000000L, false);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtUserMail, email);
        type(login, R.id.edtPassword, password);
        click(login, R.id.llLogIn);
        mainScreen = start(MainActivity.class, nextStarted(login));
        return mainScreen.get();
    }
}
