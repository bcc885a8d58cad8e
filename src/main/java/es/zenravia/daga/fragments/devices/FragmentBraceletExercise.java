/*
 * Runs a timed workout screen that is driven by a paired bracelet. Pressing start broadcasts a
 * start request. The incoming started broadcast then runs a four-step countdown, after which a
 * one-second timer shows the elapsed time. Heart-rate broadcasts and network location fixes feed
 * the shared fields mReceivedHeartRates, mTotalDistance and mLastLocation, which updateUI and the
 * save path read. Holding the stop button for about one second, or receiving a stopped broadcast,
 * calls stopExercise, and the finish button then stores a DGExercise built from that state. The
 * started flag lives on the host BraceletExerciseActivity, so save/restore, location handling and
 * onDestroy all check it there.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dinuscxj.progressbar.CircleProgressBar;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.BraceletExerciseActivity;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGExercise;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

public class FragmentBraceletExercise extends BaseFragment {
    private static final String TAG = FragmentBraceletExercise.class.getSimpleName();

    LinearLayout exercise_screen_start_button;
    LinearLayout exercise_screen_main_view;
    LinearLayout exercise_screen_finish_buttons;

    TextView exercise_screen_time_value;
    TextView exercise_screen_distance_value;
    TextView exercise_screen_heart_rate_value;
    TextView exercise_screen_speed_value;
    TextView exercise_screen_calories_value;
    TextView exercise_screen_countdown;
    TextView exercise_screen_stop_button_text;
    TextView exercise_screen_finish_button_text;
    TextView exercise_screen_resume_button_text;
    RelativeLayout exercise_screen_stop_button;
    CircleProgressBar exercise_screen_stop_button_progress;

    /**
     * Hold-to-stop progress, counted from 0 up to 100 by mProgressTimer at one step per 10 ms, so
     * a full hold takes about one second before stopExercise runs.
     */
    int mStopButtonProgress;
    Timer mProgressTimer;

    Timer mExerciseTimer;
    /**
     * Wall-clock millis set when the countdown ends; the elapsed-time display and
     * getPaceMinutesPerKm both subtract it from the current time.
     */
    long mLastStartTime;
    /**
     * Set by stopExercise and stored with the saved exercise as its end time.
     */
    long mFinishTime;
    /**
     * Counts down from 4 on the UI thread; after it reaches 0 the next tick ends the countdown.
     */
    int nbSecondsCountdown;

    Timer mCountdownTimer;

    /**
     * Accumulated in kilometres, because each location delta is divided by 1000 before it is
     * added.
     */
    float mTotalDistance = 0;
    /**
     * Every heart-rate value received during this screen's life, in arrival order; the min, max,
     * average and last helpers all read it.
     */
    ArrayList<Integer> mReceivedHeartRates = new ArrayList<>();

    /**
     * Previous fix used as the origin for the next distance delta; null until the first fix
     * arrives while the exercise is started.
     */
    Location mLastLocation;
    LocationListener mLocationListener;

    // Activity
    BraceletExerciseActivity mActivity;

    /**
     * Create a new instance of FragmentBraceletExercise
     */
    public static FragmentBraceletExercise newInstance() {
        // Arguments are an empty bundle; the fragment takes no parameters.
        FragmentBraceletExercise fragment = new FragmentBraceletExercise();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle bundle) {
        // onAttach has already run by this point and set mActivity, which initLocation and the
        // receiver rely on.
        super.onCreateView(inflater, container, bundle);
        View rootView = inflater.inflate(R.layout.fragment_main_sport_exercise, container, false);

        // Register broadcast to changes the exercise status
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STARTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The same serviceReceiver instance is registered for every action, and onReceive tells
        // them apart by the intent action.
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STOPPED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Register broadcast to get the heart rate
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_HEART_RATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // onReceive handles only the started, heart-rate and stopped actions, so a steps broadcast
        // reaches it and changes nothing.
        ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STEPS"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Indicates that this FragmentBase provides a UI option menu
        setHasOptionsMenu(true);

        // Init toolbar
        super.setUpToolbar(getString(R.string.title_bracelet_main));

        // Init components
        initComponents(rootView);

        // Init Listeners
        initListeners();

        // Init GUI
        initGUI();

        // init location manager
        initLocation();

        // The order above matters: initListeners and initGUI dereference the views that
        // initComponents looks up.
        return rootView;
    }

    private void initComponents(View view) {
        exercise_screen_start_button = view.findViewById(R.id.exercise_screen_start_button);
        exercise_screen_main_view = view.findViewById(R.id.exercise_screen_main_view);
        exercise_screen_finish_buttons = view.findViewById(R.id.exercise_screen_finish_buttons);

        exercise_screen_time_value = view.findViewById(R.id.exercise_screen_time_value);
        exercise_screen_distance_value = view.findViewById(R.id.exercise_screen_distance_value);
        exercise_screen_heart_rate_value = view.findViewById(R.id.exercise_screen_heart_rate_value);
        exercise_screen_speed_value = view.findViewById(R.id.exercise_screen_speed_value);
        exercise_screen_calories_value = view.findViewById(R.id.exercise_screen_calories_value);
        exercise_screen_countdown = view.findViewById(R.id.exercise_screen_countdown);
        exercise_screen_stop_button_text = view.findViewById(R.id.exercise_screen_stop_button_text);
        exercise_screen_finish_button_text = view.findViewById(R.id.exercise_screen_finish_button_text);
        exercise_screen_resume_button_text = view.findViewById(R.id.exercise_screen_resume_button_text);
        exercise_screen_stop_button = view.findViewById(R.id.exercise_screen_stop_button);
        exercise_screen_stop_button_progress = view.findViewById(R.id.exercise_screen_stop_button_progress);
    }

    /**
     * Wires the three buttons and the hold-to-stop gesture. Finish saves the exercise, the resume
     * text leaves the screen through a back press without saving, and the stop button reacts to
     * touch rather than click.
     */
    private void initListeners() {
        exercise_screen_start_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExercise();
            }
        });

        exercise_screen_finish_button_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveExercise();
            }
        });

        exercise_screen_resume_button_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelExercise();
            }
        });

        exercise_screen_stop_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Each press starts a new 10 ms timer that advances the ring on the UI thread.
                // Once the count reaches 100, every later tick calls stopExercise, and
                // stopExercise cancels this timer.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStopButtonProgress = 0;

                    mProgressTimer = new Timer();
                    mProgressTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public synchronized void run() {
                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mStopButtonProgress < 100) {
                                            mStopButtonProgress++;

                                            exercise_screen_stop_button_progress.setProgress(mStopButtonProgress);
                                        } else {
                                            stopExercise();
                                        }
                                    }
                                });
                            }
                        }
                    }, 0, 10);
                }

                // Releasing before 100 cancels the timer and empties the ring. Releasing after 100
                // does nothing, because stopExercise has already run.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mStopButtonProgress < 100) {
                        // Cancel the mProgressTimer
                        if (mProgressTimer != null) {
                            mProgressTimer.cancel();
                            mProgressTimer.purge();
                        }

                        mStopButtonProgress = 0;

                        exercise_screen_stop_button_progress.setProgress(mStopButtonProgress);
                    }
                }

                // return true to signify that the event has been handled
                return true;
            }
        });
    }

    public void initGUI() {
        exercise_screen_stop_button_progress.setProgress(0);
    }

    public void initLocation() {
        // The request runs only when neither fine nor coarse location is granted. Once granted,
        // the callback re-runs this method to start listening; after a refusal no distance is
        // measured.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_FINE_LOCATION,
                    201,
                    R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                        @Override
                        public void onRequestAccepted(boolean requestAccepted) {
                            if (requestAccepted) {
                                initLocation();
                            }
                        }
                    });
        } else {
            // Reached only when at least one location permission is held, so
            // requestLocationUpdates below can be called.
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // Define a listener that responds to location updates
            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the network location provider.
                    if (mActivity.isExerciseStarted()) {
                        // The first fix after the exercise starts only sets the origin and adds no
                        // distance.
                        if (mLastLocation == null) {
                            mLastLocation = location;
                        } else {
                            // distanceTo returns metres, so dividing by 1000 gives kilometres; for
                            // example, 250 m between fixes adds 0.25 to mTotalDistance.
                            float distance = location.distanceTo(mLastLocation) / 1000f;
                            mTotalDistance += distance;
                            Log.d(TAG, "Distance: " + distance + " --- Location: " + location.getLatitude() + ", " + location.getLongitude() + " --- Date: " + location.getTime());
                            mLastLocation = location;

                            updateUI();
                        }
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            // Kept so onDestroy can pass the same listener to removeUpdates. The update request
            // above uses a minimum time and distance of 0, so every fix from the network provider
            // is delivered.
            mLocationListener = locationListener;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every cast of mActivity elsewhere depends on this check; attaching to any other host
        // fails immediately with a RuntimeException.
        if (context instanceof BraceletExerciseActivity) {
            mActivity = (BraceletExerciseActivity) context;
        } else {
            throw new RuntimeException("BaseFragment must be attached to BaseAppCompatActivity");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.e(TAG, "[Save State] onSaveInstanceState");

        boolean isExerciseStarted = mActivity.isExerciseStarted();

        // Nothing is written while no exercise is running, so a restore after that finds the flag
        // false and keeps the initial screen.
        if (isExerciseStarted) {
            outState.putBoolean("isExerciseStarted", isExerciseStarted);
            outState.putLong("mLastStartTime", mLastStartTime);
            outState.putLong("mFinishTime", mFinishTime);
            // putParcelable accepts a null location, which happens when no fix arrived before the
            // state was saved.
            outState.putParcelable("mLastLocation", mLastLocation);
            outState.putFloat("mTotalDistance", mTotalDistance);
            outState.putIntegerArrayList("mReceivedHeartRates", mReceivedHeartRates);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "[Save State] onActivityCreated");

        if (savedInstanceState != null) {
            boolean isExerciseStarted = savedInstanceState.getBoolean("isExerciseStarted");

            // Rebuilds a running exercise. The started flag is set on the activity again, the
            // counters come back, and the countdown is skipped by showing the main view directly.
            if (isExerciseStarted) {
                if (mActivity != null) {
                    mActivity.setExerciseStarted(isExerciseStarted);
                }

                // set states
                mLastStartTime = savedInstanceState.getLong("mLastStartTime");
                mFinishTime = savedInstanceState.getLong("mFinishTime");
                mLastLocation = savedInstanceState.getParcelable("mLastLocation");
                mTotalDistance = savedInstanceState.getFloat("mTotalDistance");
                mReceivedHeartRates = savedInstanceState.getIntegerArrayList("mReceivedHeartRates");

                // set GUI
                exercise_screen_start_button.setVisibility(View.GONE);
                exercise_screen_countdown.setVisibility(View.GONE);
                exercise_screen_main_view.setVisibility(View.VISIBLE);

                // Restarts the one-second display from the restored mLastStartTime, so the elapsed
                // time keeps counting from the original start.
                startExerciseTimer();
                updateUI();

                // The heart-rate text is not part of updateUI, so the last stored value is shown
                // here.
                if (mReceivedHeartRates != null && mReceivedHeartRates.size() > 0) {
                    exercise_screen_heart_rate_value.setText(String.valueOf(mReceivedHeartRates.get(mReceivedHeartRates.size() - 1)));
                }
            }
        }
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is detached are dropped.
            if (!isAdded()) return;

            // Exercise started
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STARTED")) {
                mActivity.setExerciseStarted(true);

                // Create a new Timer
                nbSecondsCountdown = 4;
                mCountdownTimer = new Timer();
                mCountdownTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public synchronized void run() {
                        if (getActivity() != null && isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (nbSecondsCountdown > 0) {
                                        nbSecondsCountdown--;

                                        if (nbSecondsCountdown > 0) {
                                            exercise_screen_countdown.setText(String.valueOf(nbSecondsCountdown));
                                        } else {
                                            exercise_screen_countdown.setText(getString(R.string.exercise_go));
                                        }
                                    } else {
                                        exercise_screen_main_view.setVisibility(View.VISIBLE);
                                        exercise_screen_countdown.setVisibility(View.GONE);

                                        mCountdownTimer.cancel();
                                        mCountdownTimer.purge();

                                        // get the current start time to calculate the running time
                                        mLastStartTime = Calendar.getInstance().getTimeInMillis();

                                        startExerciseTimer();
                                    }
                                }
                            });
                        }
                    }
                }, 0, 1000);
            }
            // GET_HEART_RATE_DATA_ACTION
            else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_HEART_RATE")) {
                // A missing extra yields 0, which is then shown and added to the list like any
                // real reading.
                final int heartRateResult = intent.getIntExtra("heartRate", 0);

                // do action in the UI thread
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The append runs on the UI thread, the same thread that reads the
                            // list in the helpers and save path.
                            exercise_screen_heart_rate_value.setText(String.valueOf(heartRateResult));

                            // Add this value to the list
                            mReceivedHeartRates.add(heartRateResult);
                        }
                    });
                }
            }
            // Exercise stopped
            else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STOPPED")) {
                if (activity != null) {
                    // do action in the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs the same stop path as a full hold on the stop button.
                            stopExercise();
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // The receiver registered in onCreateView is removed here rather than in onDestroyView.
        activity.unregisterReceiver(serviceReceiver);

        if (mLocationListener != null) {
            ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer.purge();
        }

        // If the screen is destroyed mid-exercise, stopExercise runs, which also broadcasts the
        // end request to the bracelet service.
        if (mActivity.isExerciseStarted()) {
            stopExercise();
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_devices, menu);

        //Hide choose device option
        menu.findItem(R.id.choose_device).setVisible(false);
    }

    private float getPaceMinutesPerKm() {
        float paceMinutesPerKm = 0;

        // Minutes elapsed since mLastStartTime divided by kilometres; for example, 30 minutes over
        // 5 km gives 6.0. Returns 0 until some distance is recorded.
        float minutes = ((Calendar.getInstance().getTimeInMillis() - mLastStartTime) / 60000f);
        if (mTotalDistance > 0) {
            paceMinutesPerKm = minutes / mTotalDistance;
        }

        return paceMinutesPerKm;
    }

    private double getAverageHeartRate() {
        double average = 0;

        // Mean of all readings, for example 60, 80 and 100 average to 80.0; an empty list gives 0.
        if (mReceivedHeartRates.size() > 0) {
            for (Integer number : mReceivedHeartRates) {
                average += number;
            }

            average = average / (double) mReceivedHeartRates.size();
        }

        return average;
    }

    private int getMinHeartRate() {
        // Starts from Integer.MAX_VALUE, so an empty list returns that value, and it is passed on
        // as the minimum when saving.
        int min = Integer.MAX_VALUE;

        for (Integer number : mReceivedHeartRates) {
            min = Math.min(min, number);
        }

        return min;
    }

    private int getMaxHeartRate() {
        // Starts from 0, so an empty list returns 0.
        int max = 0;

        for (Integer number : mReceivedHeartRates) {
            max = Math.max(max, number);
        }

        return max;
    }

    private int getLastHeartRate() {
        int last = 0;

        // Returns 0 when no reading has arrived.
        if (!mReceivedHeartRates.isEmpty()) {
            last = mReceivedHeartRates.get(mReceivedHeartRates.size() - 1);
        }

        return last;
    }

    // Get format time for TextView, hours are prefixed when the time reaches one hour
    // input needs to be passed in milliseconds
    public String formatTime(final long timeMillis) {
        SimpleDateFormat formatter;

        // Under a minute the result is seconds with an s suffix, such as 45000 giving "45 s".
        // Under an hour it is mm:ss, such as 125000 giving "02:05".
        if (timeMillis < (60 * 1000)) {
            formatter = new SimpleDateFormat("ss 's'");
        } else if (timeMillis >= (60 * 60 * 1000)) {
            // From one hour up, the whole hours are prefixed and the rest is formatted as mm:ss.
            // For example, 3725000 gives nHour 1 and a remainder of 125000, so the result is
            // "1:02:05".
            int nHour = (int) (timeMillis / (1000 * 60 * 60));
            formatter = new SimpleDateFormat("mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return nHour + ":" + formatter.format(timeMillis - (long) (nHour * 60 * 60 * 1000));
        } else
            formatter = new SimpleDateFormat("mm:ss");

        // UTC keeps the duration, formatted as a date offset from the epoch, from being shifted by
        // the device's time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(timeMillis);
    }

    private double calculateCalories(double averageHeartRate, float timeSeconds) {
        double caloriesBurned = 0.0;

        DGUser userData = DagaApplication.getInstance().getUserData();
        // Weight is converted from kilograms before it enters the formula. Age comes from the
        // stored birth date through Utils.getAge.
        double weight = userData.getKg() * 2.20462; // In pounds
        double age = Utils.getAge(userData.getBirthDate());

        if (userData.isMale()) {
            // Picks one of two linear formulas by the user's sex and scales it by timeSeconds /
            // 4.184. A negative result is raised to 0 by the final Math.max.
            caloriesBurned = (((age * 0.2017) - (weight * 0.09036) + (averageHeartRate * 0.6309) - 55.0969) * (timeSeconds / 4.184));
        } else {
            caloriesBurned = (((age * 0.074) - (weight * 0.05741) + (averageHeartRate * 0.4472) - 20.4022) * (timeSeconds / 4.184));
        }

        return Math.max(0.0, caloriesBurned);
    }

    private void startExercise() {
        exercise_screen_start_button.setVisibility(View.GONE);
        exercise_screen_countdown.setVisibility(View.VISIBLE);

        // Get current connected device and send a message to the service
        String currentDeviceMACAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
        Intent intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", currentDeviceMACAddress);
        intent.putExtra("action", "startExercise");
        activity.sendBroadcast(intent);
    }

    private void cancelExercise() {
        // Leaves the screen through the activity's back handling; nothing is saved.
        getActivity().onBackPressed();
    }

    private void saveExercise() {
        // get current user
        DagaApplication application = DagaApplication.getInstance();
        DGUser user = application.getUserData();

        // create the DGExercise object and insert it to the database
        DGExercise exercise = new DGExercise(user.getToken(),
                mLastStartTime,
                mFinishTime,
                getAverageHeartRate(),
                mTotalDistance,
                getCalorie(user.getKg(), mTotalDistance * 1000f),
                getLastHeartRate(),
                getMinHeartRate(),
                getMaxHeartRate());

        // addExercise returning null is treated as failure, and the user then stays on this screen
        // with the finish buttons still shown.
        if (application.getDbManager().addExercise(exercise) != null) {
            Toast.makeText(getContext(), getString(R.string.exercise_saved), Toast.LENGTH_LONG).show();

            // go back to the exercise list
            getActivity().onBackPressed();
        } else {
            Toast.makeText(getContext(), getString(R.string.exercise_not_saved), Toast.LENGTH_LONG).show();
        }
    }

    private void stopExercise() {
        // Cleared first so that location fixes stop adding distance and onDestroy does not stop
        // the exercise a second time.
        mActivity.setExerciseStarted(false);

        // Cancels the hold-to-stop timer; this also halts the tick that called this method after
        // reaching 100.
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer.purge();
        }

        mFinishTime = Calendar.getInstance().getTimeInMillis();

        // Set GUI visibility
        exercise_screen_finish_buttons.setVisibility(View.VISIBLE);
        exercise_screen_stop_button.setVisibility(View.GONE);

        // Get current connected device and send a message to the service
        String currentDeviceMACAddress = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
        Intent intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", currentDeviceMACAddress);
        intent.putExtra("action", "endExercise");
        activity.sendBroadcast(intent);

        // Stop the exercise timer
        if (mExerciseTimer != null) {
            // Freezes the elapsed-time text at its last value; the saved duration uses mFinishTime
            // instead.
            mExerciseTimer.cancel();
            mExerciseTimer.purge();
        }
    }

    private void startExerciseTimer() {
        // Create a new Timer
        mExerciseTimer = new Timer();
        // Recomputes elapsed time from mLastStartTime on each tick instead of counting ticks, so a
        // late tick does not make the display drift.
        mExerciseTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long time = Calendar.getInstance().getTimeInMillis() - mLastStartTime;
                            exercise_screen_time_value.setText(formatTime(time));
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    private void updateUI() {
        // All three values use one decimal place through String.format with the default locale, so
        // the decimal separator follows the device locale.
        exercise_screen_distance_value.setText(String.format("%.1f", mTotalDistance));
        exercise_screen_speed_value.setText(String.format("%.1f", getPaceMinutesPerKm()));

        DagaApplication application = DagaApplication.getInstance();
        DGUser user = application.getUserData();

        // Calories are recomputed from the current distance on each location update. For example,
        // 70 kg over 5 km shows about 547.6.
        exercise_screen_calories_value.setText(String.format("%.1f", getCalorie(user.getKg(), mTotalDistance * 1000f)));
    }

    /**
     * Check if exercise is aerobic or not
     *
     * @param endTime jog endTime
     * @param jogTime jog jogTime
     * @return result
     */
    public static boolean isAerobic(long endTime, long jogTime) {
        // Integer division of the two values. For example, 900/300 and 1000/300 both give 3, so
        // they count as aerobic, while 1200/300 gives 4 and does not. A jogTime of 0 throws
        // ArithmeticException.
        return (endTime / jogTime <= 3);
    }

    /**
     * Get calorie
     *
     * @param weight   weight (KG)
     * @param distance the running distance (Meters)
     * @return calorie
     */
    public static float getCalorie(double weight, float distance) {
        // Weight times 2.21 times 0.708 times kilometres; for example, 70 kg over 5000 m gives
        // about 547.6.
        return (float) ((weight * 2.21f) * 0.708f * (distance / 1000.f));
    }

    public static float getDistanceByStep(long stepLength, int totalSteps) {
        // Steps divided by 3, then by 100, then multiplied by stepLength; for example, 3000 steps
        // with a stepLength of 75 give 750.
        return (float) (totalSteps / 3.0 / 100.0 * stepLength);
    }

    public static float getDistanceByStep(long stepLength, int totalSteps, int stepLengthFactor) {
        float distance = (float) (totalSteps / 3.0 / 100.0 * stepLength);

        // Only a factor of 0 scales the result by 1.09, so the 750 from the example above becomes
        // 817.5.
        if (stepLengthFactor == 0) {
            distance *= 1.09;
        }

        return distance;
    }

    /**
     * get pace per km
     *
     * @param time     Time passed
     * @param distance the running distance (Meters)
     * @return result
     */
    public static double getPaceMinutesPerKm(double time, int distance) {
        // A distance of 0 returns 0 instead of dividing. Otherwise time is scaled to a 1000 m
        // distance; for example, a time of 1800 over 5000 m gives 360.
        if (distance == 0) return 0;
        return time / distance * 1000.0;
    }

    public static float toCm(long value, int valueType) {
        // Only valueType 0 is converted, by dividing by 0.3937, so 10 becomes about 25.4. Any
        // other type returns the value unchanged.
        if (valueType == 0) {
            return value / 0.3937f;
        }

        return value;
    }
}
