/*
 * Shows the splash layout and deletes the LifeVitDatabase_0 to LifeVitDatabase_23 files. After
 * _splashTime milliseconds it opens MainActivity if the application already holds user data, or
 * LoginActivity if not, and then finishes.
 */
package es.zenravia.daga.activities.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;

/**
 * Pantalla de inicio que redirige a la pantalla principal o al login.
 */
public class BaseFlavorSplashActivity extends Activity {
    protected int _splashTime = 1000;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Borramos las bases de datos LifeVitDatabase_0 a LifeVitDatabase_23.
        for (int i = 0; i < 24; i++) {
            try {
                File f = getDatabasePath("LifeVitDatabase_" + i);
                // File.delete returns false for a missing file, so indexes with no database are
                // passed over quietly; an exception for one index is printed and the loop goes on.
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

            // The handler uses the looper of the application's handler thread, so the delayed
            // check and startActivity run on that thread, not the main one.
            handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            handler.postDelayed(new Runnable() {
                public void run() {

                    // Arrancamos la MainActivity una vez pasado el tiempo _splashTime.
                    if (DagaApplication.getInstance().getUserData() != null) {
                        startActivity(new Intent(BaseFlavorSplashActivity.this, MainActivity.class));
                    } else {
                        startActivity(new Intent(BaseFlavorSplashActivity.this, LoginActivity.class));
                    }

                    // Cerramos esta activity.
                    finish();
                }

            },_splashTime );
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Passing null removes every pending callback, so a destroyed splash cannot open the
            // next screen later.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
