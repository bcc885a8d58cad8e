/*
 * Shows the bracelet's heart-rate reading and the user's recent heart-rate records, and starts new
 * measurements through broadcasts to the Bluetooth service. onCreateView binds the views,
 * registers one receiver for five broadcast actions and loads stored records with
 * GetLastHeartRateTask. A tap on the button goes through takeMeasure to syncBraceletData, which
 * broadcasts a start request. The service answers with a "started" broadcast, which runs
 * playAnimation, and then a results broadcast, which runs fillUI. Both animations share the timer
 * and progress fields, and isMeasuring blocks repeated requests between the request and its
 * result.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.HeartRateMainViewListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.widget.HeartBeatView;
import es.zenravia.daga.widget.LineCircleView;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentHeartRate extends BaseFragment {

	private static final String TAG = FragmentHeartRate.class.getSimpleName();

	TextView bracelet_heart_rate_text; //heart rate text
	TextView bracelet_progress_text;   //units
	TextView bracelet_heart_rate_last_measurement_title;
	TextView bracelet_heart_rate_new_measurement_button;
	TextView bracelet_heart_rate_date;   // time and date of measure
	TextView bracelet_heart_rate_last_measurement_no_records;
	ListView bracelet_heart_rate_last_measurement_list;
	LinearLayout bracelet_heart_rate_text_layout;
	LineCircleView line_circle_view;
	HeartBeatView heart_beat_view;

	private HeartRateMainViewListAdapter mLastRecordsAdapter;
	private View mView;
	/**
	 * Shared by playAnimation and fillUI; each cancels the previous Timer before scheduling its
	 * own, so only one animation drives the ring at a time.
	 */
	private Timer timer;
	/**
	 * Tick counter in thousandths of the ring: progress * 100 / 1000 gives the percentage, with
	 * integer division.
	 */
	private int progress;
	private boolean initialized = false;
	/**
	 * Set when a measurement is requested and cleared only when a results broadcast arrives, so
	 * until then button taps do nothing.
	 */
	private boolean isMeasuring = false;

	public static FragmentHeartRate newInstance() {
    	FragmentHeartRate fragment = new FragmentHeartRate();
        Bundle args = new Bundle();
        fragment.setArguments(args);
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_main_heart_rate, container, false);

		// register related receivers
		registerServiceReceiver("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
		registerServiceReceiver("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
		registerServiceReceiver("es.zenravia.daga.bracelet.BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE");
		registerServiceReceiver("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS");
		registerServiceReceiver("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE");

		setHasOptionsMenu(true);
		super.setUpToolbar(getString(R.string.title_bracelet_heart_rate));
		initComponents(view);
		initListeners();
		mView = view;
		// Set only after the views are bound, so onConnected and setUserVisibleHint calls that
		// arrive earlier skip the database load instead of touching null views.
		initialized = true;
		fillWithDBData();

		return view;
    }

	private void registerServiceReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		// From API 33 a context-registered receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(serviceReceiver, filter);
		}
	}

	private void initComponents(View view) {
    	this.bracelet_heart_rate_text = (TextView) view.findViewById(R.id.bracelet_heart_rate_text);
		this.bracelet_progress_text = (TextView) view.findViewById(R.id.bracelet_heart_rate_unit);
		this.bracelet_heart_rate_last_measurement_title = (TextView) view.findViewById(R.id.bracelet_heart_rate_last_measurement_title);
		this.bracelet_heart_rate_new_measurement_button = (TextView) view.findViewById(R.id.bracelet_heart_rate_new_measurement_button);
		this.bracelet_heart_rate_date = (TextView) view.findViewById(R.id.bracelet_heart_rate_date);
		this.bracelet_heart_rate_last_measurement_no_records = (TextView) view.findViewById(R.id.bracelet_heart_rate_last_measurement_no_records);
		this.bracelet_heart_rate_last_measurement_list = (ListView) view.findViewById(R.id.bracelet_heart_rate_last_measurement_list);
		this.bracelet_heart_rate_text_layout = (LinearLayout) view.findViewById(R.id.bracelet_heart_rate_text_layout);
		this.line_circle_view = (LineCircleView) view.findViewById(R.id.line_circle_view);
		this.heart_beat_view = (HeartBeatView) view.findViewById(R.id.heart_beat_view);
    }

    private void initListeners() {
		this.bracelet_heart_rate_new_measurement_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takeMeasure();
			}
		});
    }

    /**
     * Requests a new measurement from the bracelet unless one is already running
     */
    private void takeMeasure() {
        if (!isMeasuring) {
			syncBraceletData();
        }
    }


    public void fillWithDBData() {
        // An AsyncTask instance can execute only once, so each refresh builds a new task.
        new GetLastHeartRateTask().execute();
    }

    private void playAnimation() {
		if (timer != null) timer.cancel();
		// Cancelling a Timer makes it unusable, so a fresh one is needed for every animation.
		timer = new Timer();
		Log.d(TAG, "Updating Animation");

		progress = 0;
		bracelet_heart_rate_text_layout.setVisibility(View.GONE);
		heart_beat_view.setVisibility(View.VISIBLE);
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public synchronized void run() {
				// TimerTask runs on the Timer's background thread; ticks are dropped while the
				// fragment is detached, and view updates are posted to the UI thread.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress++;
							// One tick every 10 ms adds 1, so the ring reaches the 75% cap after
							// 750 ticks (7.5 s), e.g. progress 300 gives 30. The heart view cycles
							// (progress / 2) % 100 through 0 to 99 every 200 ticks (2 s).
							line_circle_view.setProgressPercentage(Math.min(75, (progress * 100 / 1000)));
							heart_beat_view.setProgressPercentage((progress / 2) % 100);
						}
					});
				}
			}
		}, 10, 10);
	}

	/**
	 * Fill the UI
	 */
	public void fillUI(int heartRate) {
		bracelet_heart_rate_text.setText(String.valueOf(heartRate));
		// The timestamp is the moment the result is shown on the phone, not a time carried by the
		// broadcast.
		bracelet_heart_rate_date.setText(AppConstants.dateTimeFormatterNoSeconds.format(new Date()));
		bracelet_heart_rate_text_layout.setVisibility(View.VISIBLE);
		heart_beat_view.setVisibility(View.GONE);
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		timer = new Timer();
		// Starting at 750 (75%) resumes the ring at the cap playAnimation holds it at.
		progress = 750;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public synchronized void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress = progress + 5;
							// Each tick adds 5: 755 gives 75, and after 50 ticks (0.5 s) progress
							// is 1000, giving 100, which fills the ring and stops this timer from
							// inside its own task.
							int percentage = progress * 100 / 1000;
							if (percentage >= 100) {
								line_circle_view.setProgressPercentage(100);
								if (timer != null) {
									timer.cancel();
									timer.purge();
								}
							} else
							line_circle_view.setProgressPercentage(Math.min(100, percentage));
						}
					});
				}
			}
		}, 10, 10);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.fragment_devices, menu);
		// Hides the device chooser entry when Utils.isDkvUser() is true.
		if(Utils.isDkvUser()) {
			menu.findItem(R.id.choose_device).setVisible(false);
		}
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the page becomes visible it reloads records if a bracelet is connected (through
		// onConnected) and again if its services are discovered, so one call can start two loads.
		if (isVisibleToUser) {
			// 2: bracelet device type
			String deviceAddressConnected = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
			if (deviceAddressConnected != null) {
				onConnected(deviceAddressConnected);
			}
			// 3: services discovered
			if (initialized && BluetoothLeService.getInstance().getDeviceStatus(deviceAddressConnected) == 3) {
				fillWithDBData();
			}
		}
	}

    @Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // unregisterReceiver throws if the receiver is not registered. The catch keeps the view's
	    // destruction going.
	    try {
	        activity.unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
	        Log.e(TAG, "serviceReceiver not registered");
        }
    }

    @Override
	public void onDestroy() {
	    super.onDestroy();
        // Stops any running animation so no more ticks are posted after the fragment is destroyed;
        // purge drops the cancelled tasks from the queue.
        if (timer != null) {
			timer.cancel();
			timer.purge();
		}
    }

	private void onConnected(String deviceAddressConnected) {
		// Ignores connection events until onCreateView has bound the views; the address is not
		// used.
		if (initialized) {
			new GetLastHeartRateTask().execute();
		}
	}

	@Override
	public View getView() {
		// Returns the view cached in onCreateView, so it stays null until that method has
		// finished.
		return mView;
	}

    private class GetLastHeartRateTask extends AsyncTask<Void, Void, List<DGHeartRateRecord>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress indicator while the query runs; onPostExecute hides it again.
            lockView(true);
        }

        @Override
        protected List<DGHeartRateRecord> doInBackground(Void... params) {
            DBManager helper = DagaApplication.getInstance().getDbManager();
            DGUser user = DagaApplication.getInstance().getActualUser();
            List<DGHeartRateRecord> lastRecords = null;
            // With no current user the task returns null, which onPostExecute shows the same way
            // as an empty result.
            if (user != null) {
                // 9: heart rate record type, last 10 records
                lastRecords = helper.readRecordsFromUserPaginated(user.getToken(), 9, 10, 0);
            }
            return lastRecords;
        }

        @Override
        protected void onPostExecute(List<DGHeartRateRecord> records) {
            lockView(false);
            // Null and empty lists both show the no-records label; otherwise a new adapter
            // replaces the list contents.
            if (records != null && records.size() > 0) {
                mLastRecordsAdapter = new HeartRateMainViewListAdapter(getActivity(), records);
                bracelet_heart_rate_last_measurement_list.setAdapter(mLastRecordsAdapter);
                bracelet_heart_rate_last_measurement_list.setVisibility(View.VISIBLE);
                bracelet_heart_rate_last_measurement_no_records.setVisibility(View.GONE);

            } else {
				bracelet_heart_rate_last_measurement_no_records.setVisibility(View.VISIBLE);
				bracelet_heart_rate_last_measurement_list.setVisibility(View.GONE);
            }
        }
    }

    public void syncBraceletData() {
        // The address may be null when no bracelet is connected; the request is broadcast anyway
        // and isMeasuring is still set.
        String deviceAddressConnected = BluetoothLeService.getInstance().getDeviceAddressIfConnected(2);
		isMeasuring = true;
        Intent startIntent = new Intent("es.zenravia.daga.ble.start");
        // setPackage limits delivery of the start request to receivers in this app.
        startIntent.setPackage(activity.getPackageName());
        startIntent.putExtra("deviceAddress", deviceAddressConnected);
        startIntent.putExtra("action", "heartRate");
        activity.sendBroadcast(startIntent);
    }

	// shows or hides the progress indicator
	public void lockView(boolean lock) {
		showProgress(lock);
	}

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

		// receiver receives messages from the bluetooth service
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Drops broadcasts that arrive while the fragment is not attached, because the
			// handlers use activity and the views.
			if (!isAdded()) return;
			if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")) {
				int status = intent.getIntExtra("status", -1);
				// 2: connected, discovering services
				if (status == 2) {
					if (intent.hasExtra("deviceAddress")){
						String deviceAddress = intent.getStringExtra("deviceAddress");
						onConnected(deviceAddress);
					}
				}
				// 3: services discovered
				if (status == 3) {
					fillWithDBData();
				}
			}
			else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS")) {
				isMeasuring = false;
				// A results broadcast without a heartRate extra shows 0.
				final int heartRate = intent.getIntExtra("heartRate", 0);
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fillUI(heartRate);
						}
					});
				}
			}
			else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE")) {
				// Shows a short notice and starts the open-ended animation, which runs until
				// fillUI or onDestroy cancels its timer.
				Toast.makeText(activity.getApplicationContext(), R.string.updating_data, Toast.LENGTH_SHORT).show();
				playAnimation();
			}
			else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE")) {
				// This path calls syncBraceletData directly, so it sends a request even while
				// isMeasuring is already true.
				syncBraceletData();
			}
		}
	};
}
