/*
 * Shows baby temperature records, paged by dates: getNextRecords reads a page of date strings,
 * then every record from the start of the last date in that page to the end of the first. The
 * first page loads on a background thread with a progress view shown until it ends; later pages
 * load when the list is scrolled to its bottom, each skipping mDatesLoaded dates. The list and the
 * send row are shown only when the first page has records.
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
import es.zenravia.daga.adapter.BabyTempRecordListAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the baby temperature records fragment
 */

public class FragmentRecordsBabytemp extends BaseFragment{

    private LinearLayout llSendData;
    private ListView lvList;
    private BabyTempRecordListAdapter mAdapter;

    /**
     * Shown only for the first load; the finally step hides it whether the load succeeded or
     * threw.
     */
    private View mProgressView;

    // Number of dates already loaded, used as the skip for the next date page.
    private volatile int mDatesLoaded = 0;

    public static FragmentRecordsBabytemp newInstance() {
        FragmentRecordsBabytemp fragment = new FragmentRecordsBabytemp();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentRecordsBabytemp() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_records_babytemp, container, false);

        initComponents(view);
        // Listeners need the views bound by initComponents.
        initListeners();

        // Only starts a thread and shows the progress view, so the menu and toolbar setup below
        // are not delayed.
        populateList();

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_babytemp_history));

        return view;
    }

    private void initComponents(View view){
        llSendData = (LinearLayout) view.findViewById(R.id.babyTempRecords_llSendData);
        lvList = (ListView) view.findViewById(R.id.babyTempRecords_lvList);
        mProgressView = view.findViewById(R.id.babyTempRecords_progressBar);

        Typeface myriadProFontRegular = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((TextView)view.findViewById(R.id.babyTempRecords_txtMinTempTitle)).setTypeface(myriadProFontRegular);
        ((TextView)view.findViewById(R.id.babyTempRecords_txtMaxTempTitle)).setTypeface(myriadProFontRegular);
        ((TextView)view.findViewById(R.id.babyTempRecords_txtSendData)).setTypeface(myriadProFontRegular);
    }

    private void initListeners() {
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskSendEmail taskSendEmail = new TaskSendEmail(activity);
                taskSendEmail.sendHistoryEmail();
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds the total at which a page was last requested, so repeated callbacks at the
            // same bottom do not load it again.
            private int lastUpdate = 0;
            int lastItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // One past the last visible position; equal to totalItemCount when the bottom row
                // is shown.
                lastItem = firstVisibleItem + visibleItemCount;

                if(lastItem!=lastUpdate){
                    if (lastItem == totalItemCount) {
                        lastUpdate = totalItemCount;
                        // getNextRecords advances mDatesLoaded by the dates it returns: a first
                        // page of 10 dates makes the next skip 10. temps is null when no further
                        // dates exist or the read failed.
                        final ArrayList<DGBabyTempRecord> temps = getNextRecords(mDatesLoaded);
                        mAdapter.addToList(temps);
                    }
                }
            }
        });
    }

    private void populateList(){

        // Set on the UI thread before the worker starts.
        mProgressView.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Skip 0 reads the first page and sets mDatesLoaded for the scroll listener.
                    final ArrayList<DGBabyTempRecord> recs = getNextRecords(0);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // recs is null when there were no dates or the read failed.
                            if(recs!=null&&recs.size()>0){
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new BabyTempRecordListAdapter(activity, recs);
                                lvList.setAdapter(mAdapter);
                            }else{
                                lvList.setVisibility(View.GONE);
                                llSendData.setVisibility(View.GONE);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Posted after the list update, so it runs after it on the UI thread, and it
                    // runs on success or failure.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                        }
                    });
                }


            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        if(Utils.isDkvUser())
            menu.findItem(R.id.choose_device).setVisible(false);
    }

    /**
     * Returns the records for the dates after the first skip dates, or null when that page is
     * empty or a step fails. It runs on the worker thread for the first page and on the UI thread
     * from onScroll.
     */
    private ArrayList<DGBabyTempRecord> getNextRecords(int skip){
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        ArrayList<DGBabyTempRecord> returnList = null;

        try{
            // skip is the number of dates to pass over.
            List<String> dates = dbManager.readDatesFromUserPaginated(DagaApplication.getInstance().getUserData().getToken(), 4, 10, skip);
            if(!dates.isEmpty()){
                // Updated before the record read, so the next page moves on even if that read
                // fails.
                mDatesLoaded = skip + dates.size();
                // Date strings must match this pattern; a mismatch throws ParseException, caught
                // below with a toast and a null result.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

                Calendar startCal = Calendar.getInstance();
                // The start is local midnight of the last date in the page: for three dates,
                // midnight of the third up to 23:59:59 of the first.
                startCal.setTimeInMillis(format.parse(dates.get(dates.size()-1)).getTime());

                Calendar endCal = Calendar.getInstance();
                // Each date parses to local midnight; one calendar day minus one second gives
                // 23:59:59 of that same day.
                endCal.setTime(format.parse(dates.get(0)));
                endCal.add(Calendar.DAY_OF_MONTH, 1);
                endCal.add(Calendar.SECOND, -1);
                try{
                    // A ClassCastException here is only logged, so returnList stays null without a
                    // toast.
                    returnList = (ArrayList) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(), 4,startCal, endCal);
                }catch (ClassCastException e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            // Called from a background thread too, so show the toast on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_loading_records, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return returnList;
    }
}
