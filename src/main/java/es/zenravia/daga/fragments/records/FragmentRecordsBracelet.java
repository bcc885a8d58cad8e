/*
 * Shows the bracelet history as a list that grows in pages as the user scrolls. populateList loads
 * the first page on a background thread and hands it to the list adapter on the UI thread. The
 * scroll listener loads each later page and appends it to the same adapter. getNextRecords fetches
 * every page and updates mDatesLoaded, the shared cursor that the next request uses as its offset.
 * The header rows either send the history by email or open the exercise records screen.
 */
package es.zenravia.daga.fragments.records;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.ExerciseRecordsActivity;
import es.zenravia.daga.adapter.BraceletRecordListAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FragmentRecordsBracelet extends BaseFragment {

    private LinearLayout llSendData;
    private LinearLayout llActivityRecords;
    private BraceletRecordListAdapter mAdapter;
    private ListView lvList;
    private View mProgressView;
    /**
     * Number of dates covered by every page loaded so far. It is the offset for the next page,
     * because pages are counted in dates and not in list rows.
     */
    private int mDatesLoaded;

    /**
     * The fragment is created with an empty argument Bundle, so it reads no arguments.
     */
    public static FragmentRecordsBracelet newInstance() {
        FragmentRecordsBracelet fragmentRecordsBracelet = new FragmentRecordsBracelet();
        Bundle fragmentBundle = new Bundle();
        fragmentRecordsBracelet.setArguments(fragmentBundle);
        return fragmentRecordsBracelet;
    }

    /**
     * initComponents must run before initListeners and populateList, because both use the views it
     * binds to the fields.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_records_bracelet, container, false);
        initComponents(fragmentView);
        initListeners();
        populateList();
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_bracelet_history));

        return fragmentView;
    }

    /**
     * The database read runs off the UI thread. Only the runOnUiThread blocks touch views, and the
     * spinner stays visible until the finally block hides it.
     */
    private void populateList() {
        mProgressView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<DGRecord> mRecords = getNextRecords(0);
                    final ArrayList<DGRecord> finalRecords = mRecords;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty first page hides both the list and the send-data row, so
                            // nothing can be emailed when there is no history.
                            if (finalRecords != null && finalRecords.size() > 0) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new BraceletRecordListAdapter(activity, finalRecords);
                                lvList.setAdapter(mAdapter);
                            } else {
                                lvList.setVisibility(View.GONE);
                                llSendData.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Running in finally hides the spinner even if loading or posting the result
                    // throws.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Connects to the DB to get the next page of records
     */
    private ArrayList<DGRecord> getNextRecords(int offset) {
        // Reads one page of dates, then loads the kind 2 and kind 3 records that fall in the span
        // from the oldest to the newest of those dates. Errors never propagate: the caller always
        // gets a list, which may be empty.
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        ArrayList<DGRecord> mRecords = new ArrayList<DGRecord>();
        try {
            List<String> dates = dbManager.readDatesFromUserPaginated(DagaApplication.getInstance().getUserData().getToken(), 2, 10,
                    offset);
            // The cursor advances before any parsing. With offset 0 and 10 dates returned it
            // becomes 10, and a next call at offset 10 that returns 4 dates makes it 14. A page
            // that fails to parse still moves the cursor forward.
            mDatesLoaded = offset + dates.size();
            if (!dates.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                Calendar startDate = Calendar.getInstance();
                // The code treats the last date in the page as the oldest and uses its midnight as
                // the window start.
                Date d = sdf.parse(dates.get(dates.size() - 1));
                startDate.setTimeInMillis(d.getTime());
                //Add one day minus one second so the whole last day is included
                Calendar endDate = Calendar.getInstance();
                d = sdf.parse(dates.get(0));
                // Midnight of that day plus one calendar day minus one second gives 23:59:59.
                endDate.setTime(d);
                endDate.add(Calendar.DAY_OF_MONTH, 1);
                endDate.add(Calendar.SECOND, -1);

                try {
                    // Both kinds are read with the same window. All kind 2 records are placed
                    // before all kind 3 records, so the rows are grouped by kind and not merged by
                    // time.
                    ArrayList<? extends DGRecord> mRecordsTypeKind2 = (ArrayList<? extends DGRecord>) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(),
                            2,
                            startDate, endDate);
                    ArrayList<? extends DGRecord> mRecordsTypeKind3 = (ArrayList<? extends DGRecord>) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(), 3,
                            startDate, endDate);
                    mRecords.addAll(mRecordsTypeKind2);
                    mRecords.addAll(mRecordsTypeKind3);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A failed date read or parse shows a toast on the UI thread and returns the empty
            // list.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_loading_records, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return mRecords;
    }

    /**
     * Binds the views used elsewhere in the fragment and applies the regular typeface from
     * FontCache to the column titles and units.
     */
    private void initComponents(View v) {
        llSendData = (LinearLayout) v.findViewById(R.id.historic_bracelet_llSendData);
        llActivityRecords = (LinearLayout) v.findViewById(R.id.historic_bracelet_llActivityRecords);
        lvList = (ListView) v.findViewById(R.id.historic_bracelet_lvList);
        mProgressView = v.findViewById(R.id.historic_bracelet_progressBar);

        Typeface regularTypeface = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((TextView) v.findViewById(R.id.historic_bracelet_deep_sleep_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_calories_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_distance_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_sleep_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_steps_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_time_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_time_unit)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_distance_unit)).setTypeface(regularTypeface);
    }

    /**
     * Uses the shared devices menu. The choose_device item is hidden when Utils.isDkvUser() is
     * true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    private void initListeners() {
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskSendEmail taskSendEmail = new TaskSendEmail(activity);
                taskSendEmail.sendHistoryEmail();
            }
        });

        // The activity-records row opens ExerciseRecordsActivity from the hosting activity.
        llActivityRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ExerciseRecordsActivity.class);
                activity.startActivity(i);
            }
        });

        // lastUpdate remembers the end position that last triggered a load. Repeated onScroll
        // calls while the same end is visible therefore load only once.
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastUpdate = 0;
            int lastItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with first visible 15 and 5 visible, lastItem is 20. If the list
                // holds 20 rows, a page is requested. If that page adds nothing, the total stays
                // 20, so no further request occurs until lastItem changes.
                lastItem = firstVisibleItem + visibleItemCount;
                // Load the next page once the end of the list is reached
                if (lastItem != lastUpdate && lastItem == totalItemCount) {
                    lastUpdate = lastItem;
                    // The offset is the number of dates already loaded, because pages are counted
                    // in dates, not rows.
                    ArrayList<DGRecord> mRecords = getNextRecords(mDatesLoaded);
                    mAdapter.addToList(mRecords);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
