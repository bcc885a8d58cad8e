/*
 * Drives the screen that links the phone to a pill device over Bluetooth. The sync button first
 * asks for coarse location permission. It then starts a scan through SyncPillDeviceService and
 * shows a progress dialog the user cannot dismiss; if the scan does not start, one retry runs 5
 * seconds later. Scan results arrive as EventBus events, which are received only between onStart
 * and onStop and are each handled on the UI thread. A success stores the device address under
 * "PillTakerMAC" in the default SharedPreferences, and the unlink button overwrites it with an
 * empty string.
 */
package com.lorraria.lifeVit;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionProgressEvent;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionSuccessEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;
import es.zenravia.daga.utils.models.Services.SyncPillDeviceService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Class for syncing Mobile with MedicationHub device. It scans over Bluetooth and waits until the
 * Hub appears in the scanner.
 */
public class SyncDeviceActivity extends BaseAppCompatActivity {
    private TextView btnSyncDevice;
    private TextView btnUnSyncDevice;
    /**
     * Current scan service; after every stop it is replaced by a fresh instance, so the next
     * button press always starts from a service that has not scanned.
     */
    private SyncPillDeviceService bleService;
    /**
     * Progress dialog shown while searching; dismissed on failure, on success, on a failed retry
     * and in onDestroy.
     */
    private ProgressDialog dialog;
    /**
     * Created only on the delayed-retry path and kept so onDestroy can cancel a pending retry.
     */
    private Handler handler;
    /**
     * True while a scan is believed to be running, which makes the sync button act as a toggle
     * between starting and stopping.
     */
    private boolean clicked;

    /**
     * Create View
     *
     * @param savedInstanceState Layout Instance in case it was already created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_device);


        btnSyncDevice = (TextView) findViewById(R.id.btnSyncDevice);
        btnUnSyncDevice = (TextView) findViewById(R.id.btnUnSyncDevice);

        super.setUpToolbar(getResources().getString(R.string.configuration));

        btnUnSyncDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(SyncDeviceActivity.this, getResources()
                        .getString(R.string.config_delink), Toast.LENGTH_LONG).show();

                // Unlinking clears the stored address to an empty string rather than removing the
                // key; the success handler writes the same key.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SyncDeviceActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("PillTakerMAC", "");
                editor.commit();
                editor.apply();
            }
        });

        btnSyncDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The scan only proceeds when the callback reports true; a denied permission
                // leaves the screen idle, with the denial message resource passed to the base
                // class.
                requestPermission(R.id.llMainLayout, "android.permission.ACCESS_COARSE_LOCATION", AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION,
                        R.string.permissions_denied_coarse_location,
                        new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                            @Override
                            public void onRequestAccepted(boolean status) {
                                if (status) {
                                    onButtonClickedAndPermissionsAccepted();
                                }
                            }
                        });

            }
        });
    }

    /**
     * Starts or stops scanning depending on clicked; the start path also sets up the dialog and
     * the single delayed retry.
     */
    private void onButtonClickedAndPermissionsAccepted() {

        // Guarantees a service exists before the toggle check, for example on the first press
        // after onCreate.
        if (bleService == null)
            bleService = new SyncPillDeviceService(SyncDeviceActivity.this);

        // A second press while scanning stops the scan and resets to idle, but leaves any open
        // dialog as it is.
        if (clicked) {
            bleService.stopScan();
            bleService = new SyncPillDeviceService(SyncDeviceActivity.this);
            clicked = false;
        } else {

            /*
            Execute in Main Thread if we are in Main
             */

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Stops any earlier scan before replacing the instance, so two services never
                    // scan at once.
                    if (bleService != null) {
                        bleService.stopScan();
                    }

                    bleService = new SyncPillDeviceService(SyncDeviceActivity.this);

                    // startScan reports whether scanning began; only then is clicked set and the
                    // searching dialog shown.
                    if (bleService.startScan()) {
                        clicked = true;
                        dialog = new ProgressDialog(SyncDeviceActivity.this);
                        dialog.setTitle(getResources().getString(R.string.app_name_short));
                        dialog.setMessage(getResources().getString(R.string.config_searching_devices));
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        // On the failure path the same searching dialog is shown anyway, so the
                        // user sees progress during the 5 second wait before the retry.
                        if (dialog != null)
                            dialog.dismiss();
                        dialog = new ProgressDialog(SyncDeviceActivity.this);
                        dialog.setTitle(getResources().getString(R.string.app_name_short));
                        dialog.setMessage(getResources().getString(R.string.config_searching_devices));
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();

                        //SCAN DID NOT START. RETRY AFTER A DELAY IF THE ADAPTER IS AVAILABLE:
                        clicked = false;
                        // Posted to the main looper, so it runs on the UI thread, 5000 ms later.
                        handler = new Handler(Looper.getMainLooper());

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // The retry uses a new service instance rather than the one whose
                                // startScan just failed.
                                bleService = new SyncPillDeviceService(SyncDeviceActivity.this);

                                // Scanning is retried only if the adapter check passes; if the
                                // check fails or the scan does not start, the dialog closes and
                                // the user is told the sync failed.
                                if (bleService.checkAdapter() && bleService.startScan()) {
                                    clicked = true;
                                } else {
                                    // dialog was assigned just before this Runnable was posted, so
                                    // it is non-null here unless another handler replaced it.
                                    dialog.dismiss();

                                    bleService = new SyncPillDeviceService(SyncDeviceActivity.this);
                                    Toast.makeText(SyncDeviceActivity.this, getResources()
                                            .getString(R.string.config_unable_sync), Toast.LENGTH_LONG).show();
                                }

                            }
                        }, 5000);
                    }

                }
            });

        }

    }


    /**
     * We failed the device sync
     *
     * @param message An Event with information about the sync
     */
    @Subscribe
    public void onEvent(ConnectionFailedEvent message) {
        // Failure resets everything to idle: the dialog closes, the scan stops, a fresh service is
        // made and clicked is cleared, so the next press starts a new scan.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null)
                    dialog.dismiss();

                if (bleService != null) {
                    bleService.stopScan();
                    bleService = new SyncPillDeviceService(SyncDeviceActivity.this);
                } else {
                    bleService = new SyncPillDeviceService(SyncDeviceActivity.this);
                }

                clicked = false;
                Toast.makeText(SyncDeviceActivity.this, getResources().
                        getString(R.string.config_unable_sync), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * We are syncing with a device
     *
     * @param message An Event with information about the sync
     */
    @Subscribe
    public void onEvent(final ConnectionProgressEvent message) {

        // Progress only changes the dialog text to the syncing message; scan state and clicked are
        // left unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null)
                    dialog.setMessage(getResources().getString(R.string.config_syncing));
            }
        });
    }

    /**
     * We sync successfully with a device
     *
     * @param message An Event with information about the sync
     */
    @Subscribe
    public void onEvent(final ConnectionSuccessEvent message) {

        // Success resets to idle the same way as failure, then persists the device address
        // reported by the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (dialog != null)
                    dialog.dismiss();

                // Both branches end with a fresh service; the else branch also calls stopScan on
                // that new instance.
                if (bleService != null) {
                    bleService.stopScan();
                    bleService = new SyncPillDeviceService(SyncDeviceActivity.this);
                } else {
                    bleService = new SyncPillDeviceService(SyncDeviceActivity.this);
                    bleService.stopScan();
                }

                clicked = false;
                Toast.makeText(SyncDeviceActivity.this, getResources()
                        .getString(R.string.config_sync_ok), Toast.LENGTH_LONG).show();

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SyncDeviceActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                // This address is the value that the unlink button later clears.
                editor.putString("PillTakerMAC", message.getAddress());
                editor.commit();
                editor.apply();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while the
        // activity is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before calling super so no event handler runs during teardown of the base
        // class.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removes a pending 5 second retry, so it cannot start a scan or touch the dialog after
        // the activity is gone.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (dialog != null)
            dialog.dismiss();
        if (bleService != null)
            bleService.stopScan();
        super.onDestroy();
    }

    /**
     * Exit this Activity if we press the back Button
     *
     * @param item Menu item being used to click
     * @return true if the item was handled here, otherwise the result of the parent class
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button is handled here, by closing the screen; every other item
        // goes to the parent class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Perform the next Command to the PillTaker Device
     *
     * @param message An event with the command
     */
    @Subscribe
    public void onEvent(final PerformNextCommandEvent message) {
        // Logs the delivering thread's name to standard output before the command is moved to the
        // UI thread.
        System.out.println("PERFORM COMMAND IN THREAD  : " + Thread.currentThread().getName());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards the event to whichever service instance is current when this Runnable
                // runs, not when the event arrived.
                bleService.performNextCommand(message);
            }
        });

    }

    /**
     * Left empty; views and listeners for this screen are set up in onCreate.
     */
    @Override
    protected void initGUI() {
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initComponents() {
    }


}
