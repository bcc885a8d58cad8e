package es.zenravia.daga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    private Intent afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(DagaApplication.getInstance().getHandlerThread().getLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startWithoutStoredUserLandsOnLogin() {
        assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void loginStoresTheUserAndOpensTheMainScreen() {
        MainActivity main = login("ana@example.com", "secret1");
        assertNotNull(DagaApplication.getInstance().getUserData());
        assertEquals("ana@example.com", DagaApplication.getInstance().getUserData().getNickName());
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
    }
}
