package es.zenravia.daga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.model.records.DGRecord;

/**
 * Starts the app from its launcher with the REST stand-in running, follows it to the screen it
 * reaches and writes a screenshot of that screen to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreenshotTest extends AppTest {

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the launcher's activity and returns the screen it goes on to. */
    private Activity launch() throws Exception {
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(DagaApplication.getInstance().getHandlerThread().getLooper()).idleFor(Duration.ofSeconds(2));
        return start(shadowOf(splash).getNextStartedActivity());
    }

    private void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    @Test
    public void loginScreen() throws Exception {
        Activity login = launch();
        assertEquals(LoginActivity.class, login.getClass());
        idle();
        screenshot(login, "login");
    }

    @Test
    public void mainScreenOfAStoredUser() throws Exception {
        String token = server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        String[][] readings = {{"1", "{\"systolic\":128,\"diastolic\":84,\"pulse\":71}"}, {"6", "{\"weightScaleWeight\":61.2}"},
                {"5", "{\"temperature\":36.6,\"temperatureUnit\":\"C\"}"}, {"7", "{\"measureSpO2\":97,\"measureLPM\":68}"}};
        for (int i = 0; i < readings.length; i++) {
            post("measurement", json("token", token, "date", 1700000000000L + i * 3600000L,
                    "type", Integer.parseInt(readings[i][0]), "value", readings[i][1]));
        }
        login("ana@example.com", "secret1");
        waitUntil("the history is stored", () -> DagaApplication.getInstance().getDbManager().readLastRecordFromToken(token, DGRecord.DEV_OXIMETER) != null);

        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        RecyclerView home = main.findViewById(R.id.home_list);
        waitUntil("the home summary is shown", () -> home.getChildCount() == readings.length);
        screenshot(main, "main");
    }
}
