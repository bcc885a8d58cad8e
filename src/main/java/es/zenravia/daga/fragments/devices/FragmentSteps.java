/*
 * Shows today's step, calorie and distance totals for a bracelet against the user's goals, with
 * two animated ring images. The totals come from two paths: the GetBraceletData task reads today's
 * stored records and merges them with a saved real-time JSON snapshot, and step broadcasts from
 * the Bluetooth LE service can only raise the held values. Both paths end in fillUI, which sets
 * the ring target percentages and restarts a Timer that moves the rings toward them. The fields
 * currentSteps, currentCalories and currentDistance carry the running totals between these paths.
 * One broadcast receiver, registered in onCreateView and unregistered in onDestroyView, also
 * handles connection status and sync requests.
 */
package es.zenravia.daga.fragments.devices;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.BraceletExerciseActivity;
import es.zenravia.daga.activities.BraceletTodayStatsActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.adapter.helpers.DGBraceletDataForOneDay;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.JSONUtils;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.widget.CustomImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The host activity must be a MainActivity for the configuration dialog's button to work, because
 * that handler casts to it.
 */
public class FragmentSteps extends BaseFragment {

    private static final String TAG = FragmentSteps.class.getSimpleName();

    private TextView textviewSteps;
    private TextView textviewKcal;
    private TextView textviewKilometers;
    private CustomImageView imgSteps;
    private CustomImageView imgKcal;
    private TextView textviewTargetSteps;
    private TextView textviewTargetCalories;
    private TextView textviewTargetKm;

    private ImageView bracelet_activity_summary_moon_button;
    private ImageView bracelet_activity_summary_charts_button;
    private ImageView bracelet_activity_summary_sport_button;


    /**
     * Goal percentage for the steps ring, capped at 100. fillUI writes it and the timer task reads
     * it on the UI thread each tick.
     */
    float steps_target_percentage_for_animation;
    /**
     * Holds a positive magnitude. The kcal ring is driven toward the negative of this value, which
     * is why the timer compares against Math.abs of the ring's percentage.
     */
    float kcal_max_percentage_for_animation;

    /**
     * Replaced on every playAnimation call and cancelled in onDestroy, so at most one animation
     * timer is kept in this field.
     */
    private Timer timer;
    private boolean initialized;

    /**
     * Shared by the receiver and GetBraceletData. The receiver only ever keeps the larger value,
     * while onPostExecute first resets these fields to the database totals and then merges in the
     * snapshot.
     */
    private int currentSteps;
    double currentCalories;
    double currentDistance;


    public FragmentSteps() {
    }

    /**
     * Creates the fragment with an empty argument Bundle; nothing in this class reads the
     * arguments.
     */
    public static FragmentSteps newInstance() {
        FragmentSteps fragment = new FragmentSteps();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")) {
                // Only this status branch checks isAdded; the other branches use activity
                // directly.
                if (!isAdded()) return;
                int status = intent.getIntExtra("status", -1);
                // Status 2 with an address lets onConnected decide whether the sport button
                // appears. Status 3 reloads the totals from the database.
                if (status == 2 && intent.hasExtra("deviceAddress")) {
                    FragmentSteps.this.onConnected(intent.getStringExtra("deviceAddress"));
                }
                if (status == 3) {
                    fillWithDBData();
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS")) {
                // A missing extra defaults to 0, so it never lowers a total. For example, holding
                // 500 steps and receiving 480 keeps 500, and receiving 520 sets 520.
                currentSteps = Math.max(intent.getIntExtra("steps", 0), currentSteps);
                currentCalories = Math.max(intent.getDoubleExtra("calories", 0), currentCalories);
                currentDistance = Math.max(intent.getDoubleExtra("distance", 0), currentDistance);
                // fillUI changes views and restarts the animation, so the call is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillUI(currentSteps, currentCalories, currentDistance);
                    }
                });

            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE")) {
                Toast.makeText(activity.getApplicationContext(), R.string.updating_historical_data, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA")) {
                syncBraceletData();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated before any receiver can call back, but the receiver's branches
        // use view fields that initComponents sets only afterwards.
        View view = inflater.inflate(R.layout.fragment_main_steps, container, false);

        // One receiver is registered once per action and picks its branch by the intent's action.
        // The single unregisterReceiver in onDestroyView removes all of these filters at once.
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_bracelet_main));

        initComponents(view);
        initListeners();
        // On this first call the percentages are still 0, so the first tick finds both rings at
        // their targets and cancels the timer straight away.
        fillUIGoals();

        // This flag is set once the views exist. onConnected and setUserVisibleHint check it, so
        // calls made before then leave the sport button and the data untouched.
        initialized = true;

        // On the first visit the flag is cleared before the dialog opens, so the dialog appears
        // only once, and the database load is skipped that time.
        if (PreferenceUtil.isFirstTimeInBraceletScreen()) {
            PreferenceUtil.setFirstTimeInBraceletScreen(false);
            showConfigurationDialog();
        } else {
            fillWithDBData();
            // With a device found for argument 2, the sport button is checked, and if that
            // device's status is 3 the data is loaded a second time.
            String deviceAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
            if (deviceAddress != null) {
                onConnected(deviceAddress);
                if (BluetoothLeService.getInstance().getDeviceStatus(deviceAddress) == 3) {
                    fillWithDBData();
                }
            }

        }

        return view;
    }

    /**
     * AlertDialog only creates its buttons on show(), so the real positive handler is attached
     * after show(). Replacing the click listener stops the automatic dismiss, so the handler
     * cancels the dialog itself before opening the configuration screen.
     */
    public void showConfigurationDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.configuration_dialog_message);
        builder.setTitle(R.string.configuration_dialog_title);
        builder.setPositiveButton(R.string.configuration_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Override this afterwards, in order to achieve not to have the popup close automatically
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button configurationButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        configurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.showConfigScreen();
            }
        });
    }


    /**
     * Each call starts a new task and leaves any earlier one running; each finished task ends in
     * fillUI.
     */
    public void fillWithDBData() {
        new GetBraceletData().execute();
    }

    /**
     * Ticks every 10 ms after a 10 ms delay. The rings start from their current percentages rather
     * than from 0, so a new run continues from where the last one stopped. For a steps target of
     * 50 from 0 that is 250 ticks, about 2.5 seconds.
     */
    private void playAnimation() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        Log.d(TAG, "Updating Animation");
        long start = 10, period = 10;

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                // Once the fragment is detached, the task cancels its own timer instead of
                // touching views.
                if(isAdded()) {
                    if (FragmentSteps.this.getActivity() != null) {
                        FragmentSteps.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The steps ring only moves up. If it is already above a lower new
                                // target, the +0.2 value is not applied and the ring keeps its
                                // size.
                                float new_steps_percentage = imgSteps.getPercentage() + 0.2f;
                                if (new_steps_percentage <= steps_target_percentage_for_animation)
                                    imgSteps.setPercentage(new_steps_percentage);
                                // The kcal ring counts downward into negative percentages. A
                                // target of 30 is reached when the ring shows -30.
                                float new_kcal_percentage = imgKcal.getPercentage() - 0.2f;
                                if (Math.abs(new_kcal_percentage) <= kcal_max_percentage_for_animation)
                                    imgKcal.setPercentage(new_kcal_percentage);
                                // The test uses the computed values, not the applied ones, so the
                                // timer stops on the first tick that would reach or pass both
                                // targets.
                                if (new_steps_percentage >= steps_target_percentage_for_animation && Math.abs(new_kcal_percentage) >= kcal_max_percentage_for_animation) {
                                    timer.cancel();
                                    timer.purge();
                                }
                            }
                        });
                    }
                }else{
                    try {
                        timer.cancel();
                        timer.purge();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }, start, period);
    }


    /**
     * Goal labels read the setting keys "steps", "calories" and "Distance". Without user data the
     * labels stay as they are, but the animation is still restarted.
     */
    public void fillUIGoals() {
        if (DagaApplication.getInstance().getUserData() != null) {
            DGSettingList settings = DagaApplication.getInstance().getUserData().getSettingList();
            textviewTargetSteps.setText(settings.getStringSetting("steps") + " " + activity.getString(R.string.steps_unit));
            textviewTargetCalories.setText(settings.getStringSetting("calories") + " " + activity.getString(R.string.kcal_string));
            textviewTargetKm.setText(settings.getStringSetting("Distance") + " " + activity.getString(R.string.distance_unit));
        }
        playAnimation();
    }

    /**
     * Example: 4500 steps against a goal of 10000 gives 45; 12000 steps gives 120, which is capped
     * to 100. A goal of 0 with positive steps gives Infinity in float arithmetic, and the cap
     * turns it into 100. Without user data the previous percentages are kept.
     */
    public void fillUI(int steps, double calories, double distance) {
        if (DagaApplication.getInstance().getUserData() != null) {
            DGSettingList settings = DagaApplication.getInstance().getUserData().getSettingList();
            float steps_target = settings.getFloatSetting("steps");
            float calories_target = settings.getFloatSetting("calories");
            steps_target_percentage_for_animation = Math.min((float) steps / steps_target * 100, 100f);
            kcal_max_percentage_for_animation = Math.min((float) calories / calories_target * 100, 100f);
        }

        textviewSteps.setText(String.valueOf(steps));
        // Calories are rounded to scale 0 with ROUND_HALF_UP before the int cast, so 123.5 is
        // shown as 124.
        textviewKcal.setText(String.valueOf((int) BraceletUtils.round(calories, 0, BigDecimal.ROUND_HALF_UP)));
        textviewKilometers.setText(Utils.formatToString(distance));

        playAnimation();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // The device-choice item is hidden whenever Utils.isDkvUser() is true.
        if (Utils.isDkvUser()) menu.findItem(R.id.choose_device).setVisible(false);
    }


    /**
     * Binds the view fields and sets the default ring images. When isDkvUser is true it swaps the
     * background, ring and medal images and recolors the icons and texts.
     */
    private void initComponents(View view) {
        imgSteps = (CustomImageView) view.findViewById(R.id.bracelet_activity_circle_steps);
        imgSteps.setImage(R.drawable.steps_circle_exterior_ring);
        imgKcal = (CustomImageView) view.findViewById(R.id.bracelet_activity_circle_kcal);
        imgKcal.setImage(R.drawable.steps_circle_interior_ring);

        textviewSteps = (TextView) view.findViewById(R.id.bracelet_activity_steps_text);
        textviewKcal = (TextView) view.findViewById(R.id.bracelet_activity_kcal_text);
        textviewKilometers = (TextView) view.findViewById(R.id.bracelet_activity_distance_text);

        bracelet_activity_summary_charts_button = (ImageView) view.findViewById(R.id.bracelet_activity_summary_charts_button);
        bracelet_activity_summary_moon_button = (ImageView) view.findViewById(R.id.bracelet_activity_summary_moon_button);
        bracelet_activity_summary_sport_button = (ImageView) view.findViewById(R.id.bracelet_activity_summary_sport_button);

        textviewTargetKm = (TextView) view.findViewById(R.id.bracelet_activity_target_distance);
        textviewTargetSteps = (TextView) view.findViewById(R.id.bracelet_activity_target_steps);
        textviewTargetCalories = (TextView) view.findViewById(R.id.bracelet_activity_target_calories);

        if (Utils.isDkvUser()) {
            ImageView background = (ImageView) view.findViewById(R.id.bracelet_activity_background);
            background.setImageDrawable(getResources().getDrawable(R.drawable.bg_dkv_ul));

            imgSteps.setImage(R.drawable.steps_circle_exterior_ring_dkv);
            imgKcal.setImage(R.drawable.steps_circle_interior_ring_dkv);

            (((ImageView) view.findViewById(R.id.imgBgStepsCircle))).setImageDrawable(getResources().getDrawable(R.drawable.steps_circle_bg_dkv));

            (((ImageView) view.findViewById(R.id.bracelet_activity_medal_image))).setImageDrawable(getResources().getDrawable(R.drawable.ic_medal_dkv));

            Drawable moon = ContextCompat.getDrawable(getContext(), R.drawable.ic_moon);
            int green_color = ContextCompat.getColor(getContext(), R.color.dkv_green);
            // setTint exists from API 21; older versions get the same tint from an SRC_IN color
            // filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                moon.setTint(green_color);
            } else {
                moon.setColorFilter(green_color, PorterDuff.Mode.SRC_IN);
            }
            bracelet_activity_summary_moon_button.setImageDrawable(moon);

            Drawable chart = ContextCompat.getDrawable(getContext(), R.drawable.ic_chart_button);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                chart.setTint(green_color);
            } else {
                chart.setColorFilter(green_color, PorterDuff.Mode.SRC_IN);
            }
            bracelet_activity_summary_charts_button.setImageDrawable(chart);


            ((TextView) view.findViewById(R.id.bracelet_activity_distance_text)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) view.findViewById(R.id.bracelet_activity_steps_text)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) view.findViewById(R.id.bracelet_activity_kcal_text)).setTextColor(getResources().getColor(R.color.dkv_green));
            ((TextView) view.findViewById(R.id.bracelet_activity_results_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) view.findViewById(R.id.bracelet_activity_goals_title)).setTextColor(getResources().getColor(android.R.color.white));

            ((TextView) view.findViewById(R.id.bracelet_activity_second_slash)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) view.findViewById(R.id.bracelet_activity_first_slash)).setTextColor(getResources().getColor(android.R.color.white));

            ((TextView) view.findViewById(R.id.txtDistance)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) view.findViewById(R.id.txtSteps)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) view.findViewById(R.id.txtKcal)).setTextColor(getResources().getColor(R.color.dkv_green));

            textviewTargetKm.setTextColor(getResources().getColor(android.R.color.white));
            textviewTargetSteps.setTextColor(getResources().getColor(android.R.color.white));
            textviewTargetCalories.setTextColor(getResources().getColor(R.color.dkv_green));

            textviewSteps.setTextColor(getResources().getColor(android.R.color.white));
            textviewKcal.setTextColor(getResources().getColor(R.color.dkv_green));

        }
    }

    private void initListeners() {

        // The sleep screen is requested by a broadcast with the action show_sleep_fragment rather
        // than started here; whatever receives that action handles it.
        bracelet_activity_summary_moon_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("es.zenravia.daga.show_sleep_fragment");
                getContext().sendBroadcast(intent);
            }
        });
        // The chart and sport buttons each open their activity with an explicit intent.
        bracelet_activity_summary_charts_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BraceletTodayStatsActivity.class);
                activity.startActivity(intent);
            }
        });
        bracelet_activity_summary_sport_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent exerciseIntent = new Intent(activity, BraceletExerciseActivity.class);
                activity.startActivity(exerciseIntent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes every registration made in onCreateView, so each new view registers the
        // receiver again.
        activity.unregisterReceiver(serviceReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer outlives onDestroyView. Ticks in between rely on the task's isAdded check, and
        // this is where the timer is finally stopped.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isAdded()) {
            super.setUpToolbar(getString(R.string.title_bracelet_main));

            String deviceAddress = (BluetoothLeService.getInstance().getDeviceAddressIfConnected(2));
            if (deviceAddress != null) {
                onConnected(deviceAddress);
            }

            if (initialized && BluetoothLeService.getInstance().getDeviceStatus(deviceAddress) == 3) {
                fillWithDBData();
            }
        }
    }

    private void onConnected(String deviceAddress) {
        // Only ever makes the sport button visible; nothing in this class hides it again. It
        // appears only when the connected device is a DGBleDeviceBraceletAT500.
        if (initialized && deviceAddress != null && !deviceAddress.isEmpty()) {
            if (BluetoothLeService.getInstance().getConnectedDeviceByAddr(deviceAddress) instanceof DGBleDeviceBraceletAT500)
                bracelet_activity_summary_sport_button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends two "start" broadcasts, one with action "steps" and one with action "sleep", both for
     * the device found with argument 2. If none is found, the address extra is null.
     */
    public void syncBraceletData() {
        String deviceAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
        Intent startIntentSteps = new Intent("es.zenravia.daga.ble.start");
        startIntentSteps.putExtra("deviceAddress", deviceAddress);
        startIntentSteps.putExtra("action", "steps");
        activity.sendBroadcast(startIntentSteps);
        Intent startIntentSleep = new Intent("es.zenravia.daga.ble.start");
        startIntentSleep.putExtra("deviceAddress", deviceAddress);
        startIntentSleep.putExtra("action", "sleep");
        activity.sendBroadcast(startIntentSleep);

    }


    /**
     * Loads today's totals off the UI thread. onPreExecute fixes today's local midnight,
     * doInBackground reads the records of type 2 from that midnight to the next one, and
     * onPostExecute merges them with the snapshot.
     */
    private class GetBraceletData extends AsyncTask<Void, Void, DGBraceletDataForOneDay> {

        Calendar todayCal;

        public GetBraceletData() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
            // Computed on the UI thread before the background work starts, so both later steps use
            // the same midnight. For example, 15:42 becomes 00:00:00.000 of the same day.
            todayCal = new GregorianCalendar();
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE, 0);
            todayCal.set(Calendar.SECOND, 0);
            todayCal.set(Calendar.MILLISECOND, 0);
        }

        @Override
        protected DGBraceletDataForOneDay doInBackground(Void... params) {
            DBManager manager = new DBManager(DagaApplication.getInstance().getApplicationContext());
            // The calendar is cloned so todayCal keeps midnight. Adding one DATE rolls over months
            // correctly, for example 31 January to 1 February.
            Calendar tomorrowCal = (Calendar) todayCal.clone();
            tomorrowCal.add(Calendar.DATE, 1);
            // Without user data no records are read and the totals stay 0.
            ArrayList records = DagaApplication.getInstance().getUserData() == null ? null
                    : (ArrayList) manager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(), 2, todayCal, tomorrowCal);
            // The totals for the day come from DGBraceletDataForOneDay, which is built from the
            // record list or from null.
            DGBraceletDataForOneDay obj = new DGBraceletDataForOneDay(records);
            return obj;
        }


        @Override
        protected void onPostExecute(DGBraceletDataForOneDay result) {
            // The buttons are unlocked before merging, so they are enabled even when the snapshot
            // fails to parse.
            lockView(false);
            // Overwrites any larger values held from broadcasts; only the snapshot merge below can
            // raise them again.
            currentSteps = result.getTotalStepsInDay();
            currentCalories = result.getTotalCaloriesInDay();
            currentDistance = result.getTotalDistanceInDay();

            // Prefer the last real-time bracelet values when they are from today and greater than the stored ones
            String last_realTimeData_New_bracelet = PreferenceUtil.getNewBraceletLastRealTimeData();
            int saved_steps = 0;
            double saved_calories = 0.0f, saved_distance = 0.0;
            long lastTimestampLong = 0;
            // The snapshot is read in the order date, steps, distance, calories. The casts need a
            // Long date and an Integer steps value. A failure part way keeps the fields already
            // read and leaves the rest at 0.
            if (!last_realTimeData_New_bracelet.isEmpty()) {
                try {
                    last_realTimeData_New_bracelet = JSONUtils.convertStandardJSONString(last_realTimeData_New_bracelet);
                    JSONObject last_data_obj = new JSONObject(last_realTimeData_New_bracelet);
                    lastTimestampLong = (Long) last_data_obj.get("date");
                    saved_steps = (Integer) last_data_obj.get("steps");
                    saved_distance = ((Number) last_data_obj.get("distance")).doubleValue();
                    saved_calories = ((Number) last_data_obj.get("calories")).doubleValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The snapshot counts only if its date is at or after today's midnight in
            // milliseconds. For example, a snapshot from 23:59 yesterday is ignored.
            if ((lastTimestampLong > 0) && lastTimestampLong >= todayCal.getTimeInMillis()) {
                try {
                    currentSteps = Math.max(currentSteps, saved_steps);
                    currentCalories = Math.max(currentCalories, saved_calories);
                    currentDistance = Math.max(currentDistance, saved_distance);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            fillUI(currentSteps, currentCalories, currentDistance);
        }
    }


    /**
     * Called with true before loading and with false after it. It toggles the progress indicator
     * through BaseFragment and disables the three summary buttons while a load is running.
     */
    public void lockView(boolean lock) {
        showProgress(lock);

        bracelet_activity_summary_moon_button.setEnabled(!lock);
        bracelet_activity_summary_charts_button.setEnabled(!lock);
        bracelet_activity_summary_sport_button.setEnabled(!lock);
    }
}
