/*
 * Shows the signed-in user's thermometer history as a scrolling list with a send-by-email button,
 * loading it from the local database one page of dates at a time. onCreateView finds the views and
 * attaches the click and scroll listeners, then calls populateList. populateList runs
 * getNextRecords(0) on a background thread and builds the adapter on the UI thread. Each later
 * page comes from the scroll listener, which calls getNextRecords with mDatesLoaded as the offset
 * and appends the result to the same adapter. getNextRecords turns a page of saved dates into a
 * date range and reads every record in it, so mDatesLoaded counts dates, not records.
 */
package es.zenravia.daga.fragments.records;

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
import es.zenravia.daga.adapter.ThermometerRecordListAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentRecordsThermometer extends BaseFragment {

    private LinearLayout llSendData;
    private ListView lvList;

    /**
     * Created only when the first load finds records; the scroll listener appends each later page
     * to this same adapter.
     */
    private ThermometerRecordListAdapter mAdapter;
    /**
     * Made visible when the first load starts and hidden by the finally block in populateList.
     */
    private View mProgressView;
    /**
     * Running count of saved dates read so far, used as the offset for the next page.
     * getNextRecords sets it to offset plus the number of dates returned, so a first page of 10
     * dates sets it to 10 and the next fetch starts there.
     */
    private int mDatesLoaded;

    public FragmentRecordsThermometer() {
    }

    public static FragmentRecordsThermometer newInstance() {
        // Attaches an empty argument bundle, so getArguments() returns non-null for this fragment.
        FragmentRecordsThermometer fragment = new FragmentRecordsThermometer();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_records_thermometer, container, false);
        // The views must be found before initListeners and populateList use them, so these calls
        // keep this order.
        initComponents(v);
        initListeners();
        populateList();

        // Without this call Android would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_thermometer_history));
        return v;
    }

    private void initComponents(View v) {
        llSendData = (LinearLayout) v.findViewById(R.id.thermometerRecords_llSendData);
        lvList = (ListView) v.findViewById(R.id.thermometerRecords_lvList);
        mProgressView = v.findViewById(R.id.thermometerRecords_progressBar);

        // One cached typeface is applied to the three title labels below.
        Typeface myriadRegular = FontCache.get("fonts/MyriadPro-Regular.otf", activity);

        TextView txtMinTempTitle = (TextView) v.findViewById(R.id.thermometerRecords_txtMinTempTitle);
        txtMinTempTitle.setTypeface(myriadRegular);

        TextView txtMaxTempTitle = (TextView) v.findViewById(R.id.thermometerRecords_txtMaxTempTitle);
        txtMaxTempTitle.setTypeface(myriadRegular);

        TextView txtSendDataTitle = (TextView) v.findViewById(R.id.thermometerRecords_txtSendData);
        txtSendDataTitle.setTypeface(myriadRegular);
    }

    private void initListeners() {
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new TaskSendEmail is built for each click, using the hosting activity.
                TaskSendEmail sendEmail = new TaskSendEmail(activity);
                sendEmail.sendHistoryEmail();
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Item count at the last fetch, kept inside the listener so each end of the list
            // triggers at most one fetch.
            private int lastUpdate = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            int lastItem = 0;
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                           int visibleItemCount, int totalItemCount) {
                // One past the last visible row. Example: first 20, 10 visible, 30 total gives 30,
                // equal to the total, so the next page of dates is fetched; lastUpdate = 30 then
                // blocks repeat fetches until the list grows.
                lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem != lastUpdate) {
                    if (lastItem == totalItemCount) {
                        lastUpdate = lastItem;

                        ArrayList<DGThermometerRecord> additionalItems = getNextRecords(mDatesLoaded);
                        mAdapter.addToList(additionalItems);
                    }
                }
            }
        });
    }

    private ArrayList<DGThermometerRecord> getNextRecords(int offset) {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        ArrayList<DGThermometerRecord> records = null;

        try {
            // Reads the page of the user's saved dates that begins offset dates in.
            List<String> savedDates = dbManager.readDatesFromUserPaginated(DagaApplication.getInstance().getUserData().getToken(), 5, 10, offset);
            // Updated even when the page is empty, in which case the count stays as it was.
            mDatesLoaded = offset + savedDates.size();
            if (!savedDates.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                Calendar startCal = Calendar.getInstance();
                // The last date of the page becomes the start and the first becomes the end, so
                // the page is read as newest first. Each string must match dd-MM-yyyy, or parse
                // throws and the outer catch shows the error toast.
                startCal.setTimeInMillis(sdf.parse(savedDates.get(savedDates.size()-1)).getTime());

                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(sdf.parse(savedDates.get(0)).getTime());

                // Moves the end forward one day so records taken on the newest date fall inside
                // the range. Example: with the newest date on day 5 and the oldest on day 1, the
                // range runs from the start of day 1 to the start of day 6.
                endCal.add(Calendar.DAY_OF_YEAR, 1);

                try {
                    // If the returned list is not an ArrayList, the cast fails and records stays
                    // null.
                    records = (ArrayList<DGThermometerRecord>) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(), 5, startCal, endCal);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex){
            // Any other failure, such as a bad date string or a database error, ends here. The
            // toast is posted to the UI thread because this method also runs on populateList's
            // worker thread, and the method then returns null.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_loading_records, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Null when the page had no dates or loading failed; otherwise the records between the
        // page's oldest and newest dates.
        return records;
    }

    /**
     * Reads the first page off the UI thread, and touches views only inside runOnUiThread blocks.
     */
    private void populateList() {
        mProgressView.setVisibility(View.VISIBLE);

        Thread t1 = new Thread(new Runnable() {
            public void run() {
                try {
                    final ArrayList<DGThermometerRecord> finalRecords = getNextRecords(0);

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // A null or empty result hides both the list and the send-data button,
                            // leaving no way to send an empty history.
                            if (finalRecords != null && finalRecords.size() > 0) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);

                                mAdapter = new ThermometerRecordListAdapter(activity, finalRecords);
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
                    // Runs whether the load succeeded or threw, so the progress view never stays
                    // visible.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        t1.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Reuses the devices menu resource for this screen.
        inflater.inflate(R.menu.fragment_devices, menu);

        // The device chooser item is hidden whenever Utils.isDkvUser() returns true.
        if (Utils.isDkvUser())
            menu.findItem(R.id.choose_device).setVisible(false);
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
