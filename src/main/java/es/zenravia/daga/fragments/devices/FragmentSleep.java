/*
 * Shows a summary of the bracelet's sleep: total and deep sleep in hours and minutes, the light
 * and deep percentages, and a ring animated up to the deep percentage. Data comes in two ways, and
 * both end in fillUI, which sets the labels and starts a Timer-driven animation. A background task
 * can read stored sleep records between 23:00 yesterday and 23:00 today and sum them by deepness.
 * A broadcast can also carry deep and light totals directly. One receiver, registered in
 * onCreateView and removed in onDestroyView, also reloads from the database on bracelet status 3,
 * shows a toast when an update starts, and asks the BLE side to sync sleep and steps.
 */
package es.zenravia.daga.fragments.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.widget.CustomImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*****************************************************************************************************
 * This is a fragment that contains information of sleep status
 *
 ****************************************************************************************************/
public class FragmentSleep extends BaseFragment {

    /**
     * Bound in initComponents and null until onCreateView runs. The normal-sleep hour and minute
     * labels receive light plus deep sleep together, not light sleep alone.
     */
    private TextView textviewNormalSleepHours;
    private TextView textviewNormalSleepMinutes;
    private TextView textviewDeepSleepHours;
    private TextView textviewDeepSleepMinutes;
    private TextView textviewNormalSleepPercentage;
    private TextView textviewDeepSleepPercentage;

    /**
     * Ring stepped by playAnimation; its current value is read back on each tick, so the animation
     * continues from wherever the ring already sits.
     */
    private CustomImageView imgSleepRing;

    private static final String TAG = FragmentSleep.class.getSimpleName();
    /**
     * Set at the end of onCreateView, after the views are bound. setUserVisibleHint checks it
     * because it can run before the view exists, when fillUI would write to unbound views.
     */
    private boolean initialized = false;
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {

            // Broadcasts can arrive after the fragment is detached; returning here keeps fillUI
            // and the toast from running without an attached activity.
            if (!FragmentSleep.this.isAdded()) return;

            if (i.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")) { // GATT Status change
                // A missing status extra yields -1 and, like every value other than 3, is ignored.
                // A status of 3 starts the same database load that setUserVisibleHint uses.
                int state = i.getIntExtra("status", -1);
                switch (state) {
                    case 3:
                        readyToPaintData();
                        break;
                    default:
                        break;
                }
            } // status change
            else if (i.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.SLEEP_ACTION_RESULTS")) {
                // These totals bypass the database and go straight to fillUI. Missing extras count
                // as 0, so with both missing the screen shows 0 hours, 00 minutes and 0 percent.
                final int deepSleep = i.getIntExtra("deepSleep", 0);
                final int lightSleep = i.getIntExtra("lightSleep", 0);

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillUI(deepSleep, lightSleep);
                        }
                    });

                }
            } // receive sleep results directly
            else if (i.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE")) {
                Toast.makeText(activity.getApplicationContext(), R.string.updating_historical_data, Toast.LENGTH_SHORT).show();
            } else if (i.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA")) {
                syncBraceletData();
            }
        }
    };

    /**
     * Runs the database read off the UI thread. onPreExecute shows progress, doInBackground
     * returns the records in the daily window, and onPostExecute hides progress and sums the
     * durations.
     */
    private class GetBraceletData extends AsyncTask<Void, Void, List<DGSleepRecord>> {
        public GetBraceletData() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected List<DGSleepRecord> doInBackground(Void... params) {
            /* The sleep hours are between 23h of yesterday and 23h of today */

            Calendar initialCalendar = new GregorianCalendar();
            // Stepping back through DAY_OF_YEAR lets Calendar roll months and years, so on 1
            // January the start is 23:00 on 31 December. Example: at 10:00 on the 5th the window
            // runs from 23:00 on the 4th to 23:00 on the 5th. At 23:30 on the 5th it is still that
            // same window.
            initialCalendar.add(Calendar.DAY_OF_YEAR, -1);
            initialCalendar.set(Calendar.HOUR_OF_DAY, 23);
            initialCalendar.set(Calendar.MINUTE, 0);
            initialCalendar.set(Calendar.SECOND, 0);
            initialCalendar.set(Calendar.MILLISECOND, 0);

            Calendar endCalendar = new GregorianCalendar();
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);

            DBManager manager = new DBManager(DagaApplication.getInstance().getApplicationContext());

            // Record type 3 holds the sleep records; without user data none are read.
            List<DGSleepRecord> records = DagaApplication.getInstance().getUserData() == null ? null
                    : (List<DGSleepRecord>) manager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(), 3, initialCalendar, endCalendar);

            return records;
        }

        @Override
        protected void onPostExecute(List<DGSleepRecord> records) {
            // Progress is hidden before the null check, so it is cleared even when no records come
            // back.
            lockView(false);

            // With a null or empty list, fillUI is not called, and the labels, ring and animation
            // target keep their previous values.
            if (records != null && records.size() > 0) {
                int deep_sleep = 0;
                int light_sleep = 0;

                for (DGSleepRecord record : records) {
                    // Deepness 0 counts as deep sleep and any other value as light. Example:
                    // durations 60 and 35 at deepness 0 plus 310 at deepness 1 give deep 95 and
                    // light 310.
                    if (record.getDeepness() == 0)
                        deep_sleep += record.getDuration();
                    else light_sleep += record.getDuration();
                }

                fillUI(deep_sleep, light_sleep);
            }
        }
    }

    /***************************************************************************************
     * Static method that will allow the creation of this fragment
     **************************************************************************************/
    public static FragmentSleep newInstance() {
        FragmentSleep fragmentSleep = new FragmentSleep();

        Bundle args = new Bundle();
        fragmentSleep.setArguments(args);

        return fragmentSleep;
    }

    /**************************************************************************************************
     * The entry point to start the fragment. Here we need to:
     * -> Register the BroadcastReceiver in order to receive data from BLE
     * -> Set up the views
     *************************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_main_sleep, container, false);

        // Register to receive broadcast from Service.
        registerServiceReceiver("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
        // Each action gets its own registration of the same receiver; the single
        // unregisterReceiver in onDestroyView removes them all.
        registerServiceReceiver("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        registerServiceReceiver("es.zenravia.daga.bracelet.SLEEP_ACTION_RESULTS");
        registerServiceReceiver("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE");
        registerServiceReceiver("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA");

        setHasOptionsMenu(true);
        initComponents(rootView);
        initListeners();

        initialized = true;

        return rootView;
    }

    private void registerServiceReceiver(String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 (TIRAMISU), registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(serviceReceiver, filter);
        }
    }

    public void fillWithDBData() {
        // Each call starts a separate task, and every task that finds records calls fillUI when it
        // finishes.
        new GetBraceletData().execute((Void) null);
    }

    /**
     * Animation target, written by fillUI just before playAnimation and read on every tick on the
     * UI thread.
     */
    float max_deep_sleep_percentage_for_animation;
    private Timer timer;

    /**
     * Raises the ring by 0.2 every 10 ms, starting from its current value, until the next step
     * would pass the deep sleep percentage. Going from 0 to 23 takes 115 steps, about 1.15 s. If
     * the ring is already at or above the target, the first tick sets it to the target and
     * cancels the timer.
     */
    private void playAnimation() {
        // Stopping the previous timer keeps two tasks from stepping the ring at once when fillUI
        // runs again mid-animation.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // The task cancels through this local reference, not the field, so it stops its own timer
        // even after a later call has replaced timer.
        final Timer currentTimer = new Timer();
        timer = currentTimer;
        Log.d(TAG, "Updating Animation");

        currentTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                // Ticks that fire after detaching find no activity and do nothing. The timer
                // itself stops on the final tick or in onDestroy.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            float repeat_value = imgSleepRing.getPercentage();
                            repeat_value = repeat_value + 0.2f;

                            // The else branch places the ring exactly on the target before
                            // stopping, so a last partial step is never drawn past it.
                            if (repeat_value <= max_deep_sleep_percentage_for_animation) {
                                imgSleepRing.setPercentage(repeat_value);
                            } else {
                                imgSleepRing.setPercentage(max_deep_sleep_percentage_for_animation);
                                currentTimer.cancel();
                                currentTimer.purge();
                            }

                        }
                    });
                }
            }
        }, 10, 10);

    }

    /**
     * Treats both arguments as minutes: hours are the quotient by 60 and minutes the remainder.
     * Example: deep 95 and light 310 give a total of 405, shown as 6 h 45, and deep shows 1 h 35.
     * The deep share is 95/405 = 23.45%, which the int cast truncates to 23. Light becomes 77, and
     * the ring animates to 23.
     */
    public void fillUI(int deep_sleep, int light_sleep) {
        int total_minutes;
        int total_hours;
        int minutes;
        int deep_hours;
        int deep_minutes;
        int one_deep_sleep_percentage;
        int one_light_sleep_percentage;
        int total_seconds;
        String total_minutesStr;
        String deep_minutesStr;

        total_seconds = light_sleep + deep_sleep;
        total_hours = total_seconds / 60;
        minutes = total_seconds % 60;

        /*Deep sleep hours and minutes*/
        deep_hours = deep_sleep / 60;
        deep_minutes = deep_sleep % 60;

        /*Deep sleep percentages*/
        one_deep_sleep_percentage = 0;
        // With a total of 0 the division is skipped and both percentages are 0, so only in this
        // case do they not add up to 100.
        if (total_seconds > 0) {
            one_deep_sleep_percentage = (int) (((float) deep_sleep / total_seconds) * 100);
            one_light_sleep_percentage = 100 - one_deep_sleep_percentage;
        } else {
            one_light_sleep_percentage = 0;
        }

        // Minutes are zero-padded to two digits, so 5 shows as 05; hours are not padded.
        total_minutesStr = minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes);
        deep_minutesStr = deep_minutes < 10 ? "0" + String.valueOf(deep_minutes) : String.valueOf(deep_minutes);

        max_deep_sleep_percentage_for_animation = (float) one_deep_sleep_percentage;

        textviewNormalSleepHours.setText(String.valueOf(total_hours));
        textviewNormalSleepMinutes.setText(total_minutesStr);
        textviewDeepSleepHours.setText(String.valueOf(deep_hours));
        textviewDeepSleepMinutes.setText(deep_minutesStr);
        textviewNormalSleepPercentage.setText(String.valueOf(one_light_sleep_percentage));
        textviewDeepSleepPercentage.setText(String.valueOf(one_deep_sleep_percentage));

        playAnimation();
    }

    /**
     * Inflates the devices menu; device selection is hidden for DKV users
     **/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        if (Utils.isDkvUser())
            menu.findItem(R.id.choose_device).setVisible(false);
    }

    private void initComponents(View rootView) {
        imgSleepRing = (CustomImageView) rootView.findViewById(R.id.sleep_activity_circle);
        imgSleepRing.setImage(R.drawable.sleep_circle);

        textviewNormalSleepHours = (TextView) rootView.findViewById(R.id.sleep_activity_normal_sleep_hours);
        textviewNormalSleepMinutes = (TextView) rootView.findViewById(R.id.sleep_activity_normal_sleep_minutes);
        textviewDeepSleepHours = (TextView) rootView.findViewById(R.id.sleep_activity_deep_sleep_hours);
        textviewDeepSleepMinutes = (TextView) rootView.findViewById(R.id.sleep_activity_deep_sleep_minutes);
        textviewNormalSleepPercentage = (TextView) rootView.findViewById(R.id.sleep_activity_light_sleep_percentage);
        textviewDeepSleepPercentage = (TextView) rootView.findViewById(R.id.sleep_activity_deep_sleep_percentage);

        // For DKV users, the background, circle and ring drawables are swapped and labels
        // recoloured. The ring image set here replaces sleep_circle set above.
        if (Utils.isDkvUser()) {
            ((ImageView) rootView.findViewById(R.id.bracelet_activity_background)).setImageDrawable(getResources().getDrawable(R.drawable.bg_dkv_ur));
            ((ImageView) rootView.findViewById(R.id.imgSleepCircleBackground)).setImageDrawable(getResources().getDrawable(R.drawable.steps_circle_bg_dkv));
            imgSleepRing.setImage(R.drawable.steps_circle_exterior_ring_dkv);

            textviewNormalSleepHours.setTextColor(getResources().getColor(android.R.color.white));
            textviewNormalSleepMinutes.setTextColor(getResources().getColor(android.R.color.white));
            textviewDeepSleepHours.setTextColor(getResources().getColor(R.color.dkv_green));
            textviewDeepSleepMinutes.setTextColor(getResources().getColor(R.color.dkv_green));

            ((TextView) rootView.findViewById(R.id.txtHour)).setTextColor(getResources().getColor(R.color.dkv_green));
            ((TextView) rootView.findViewById(R.id.txtMin)).setTextColor(getResources().getColor(R.color.dkv_green));
            ((TextView) rootView.findViewById(R.id.txtDeepSleep)).setTextColor(getResources().getColor(R.color.dkv_green));
        }
    }

    /************************************************************************************************
     * When the user changes the fragment manually we update the toolbar title and additional info
     ***********************************************************************************************/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded is checked because the hint can change while the fragment is detached, when
        // getString and the toolbar have no activity.
        if (isVisibleToUser && isAdded()) {
            // Update the Toolbar
            super.setUpToolbar(getString(R.string.title_bracelet_sleep));

            // Device type 2 is the bracelet
            String deviceAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);

            // Until onCreateView has set initialized, only the toolbar is updated and no load
            // starts.
            if (initialized) {
                fillWithDBData();

                // Repaint the data if the bracelet is ready
                int state = BluetoothLeService.getInstance().getDeviceStatus(deviceAddress);
                // On status 3, readyToPaintData starts the same database load as the call above,
                // so two reads run in that case.
                switch (state) {
                    case 3:
                        readyToPaintData();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // One call removes every action registered in onCreateView. If the receiver is not
            // registered, the exception is logged rather than thrown out of teardown.
            activity.unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            Log.e(TAG, "serviceReceiver not registered");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private void readyToPaintData() {
        fillWithDBData();
    }

    /**
     * Sends two broadcasts with the same action, first for sleep and then for steps. Each carries
     * the address returned for device type 2. setPackage restricts delivery to this app.
     */
    public void syncBraceletData() {
        String deviceAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);

        Intent intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", deviceAddress);
        intent.putExtra("action", "sleep");
        intent.setPackage(activity.getPackageName());

        activity.sendBroadcast(intent);

        intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", deviceAddress);
        intent.putExtra("action", "steps");
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /*************************************************************************************************
     * ACTIVITY API
     ************************************************************************************************/

    public void lockView(boolean enable) {
        // Delegates to showProgress from BaseFragment; GetBraceletData turns it on before the read
        // and off after.
        showProgress(enable);
    }


    private void initListeners() {

    }
}
