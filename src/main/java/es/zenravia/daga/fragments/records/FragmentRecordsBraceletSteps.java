/*
 * Shows the signed-in user's bracelet step history as a list that loads page by page. onCreateView
 * wires the views, then populateList fetches the first page on a background thread and hands it to
 * a BraceletStepsRecordListAdapter on the UI thread. A scroll listener fetches further pages when
 * the last row comes into view and appends them to that same adapter. Both paths go through
 * getNextRecords, which turns a page of stored day strings into a date range, reads the records in
 * it and advances mDatesLoaded, the shared offset for the next page. The button bar sends the
 * history by email through TaskSendEmail.
 */
package es.zenravia.daga.fragments.records;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.BraceletStepsRecordListAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Bracelet's steps history screen fragment.
 */
public class FragmentRecordsBraceletSteps extends BaseFragment {

    /**
     * Created only when the first page has records; the scroll listener appends later pages to it.
     */
    private BraceletStepsRecordListAdapter mAdapter;
    private ListView lvList;
    private List<DGStepsRecord> stepsRecords;
    private View mProgressView;
    private LinearLayout llSendData;
    /**
     * Number of day strings read so far across all pages; getNextRecords sets it to its offset
     * plus the page size, and the scroll listener passes it back as the next offset. For example a
     * first page of 10 days sets it to 10, so the next page starts at offset 10.
     */
    private int mDatesLoaded;

    /**
     * Creates the fragment with an empty argument bundle; nothing here reads arguments.
     */
    public static FragmentRecordsBraceletSteps newInstance() {
        FragmentRecordsBraceletSteps fragment = new FragmentRecordsBraceletSteps();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_records_steps_dkv, container, false);

        // initComponents must run first, since initListeners and populateList use the views it
        // looks up.
        initComponents(rootView);
        initListeners();
        populateList();

        setHasOptionsMenu(true);

        super.setUpToolbar(getString(R.string.title_bracelet_history));

        return rootView;
    }

    private void populateList() {
        // The progress view stays visible until the finally block below hides it, whether the load
        // succeeded, found nothing or threw.
        mProgressView.setVisibility(View.VISIBLE);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Runs the database reads off the UI thread; getNextRecords returns null when
                    // there are no dates, when a read fails, or when the result is not an
                    // ArrayList.
                    final ArrayList<DGStepsRecord> finalRecords = getNextRecords(0);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null and empty both hide the list and the send bar, so the email
                            // button only appears when there is history to send.
                            if (finalRecords != null && finalRecords.size() > 0) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);

                                mAdapter = new BraceletStepsRecordListAdapter(activity, finalRecords);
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

    private void initComponents(View rootView) {
        llSendData = (LinearLayout) rootView.findViewById(R.id.historic_bracelet_dkv_steps_llHistoryButtons);

        lvList = (ListView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_lvList);

        mProgressView = rootView.findViewById(R.id.historic_bracelet_dkv_steps_progressBar);

        // One cached typeface is applied to the four column titles and the send button.
        Typeface typeface = FontCache.get("fonts/MyriadPro-Regular.otf", activity);

        ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_calories_title)).setTypeface(typeface);
        ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_distance_title)).setTypeface(typeface);
        ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_steps_title)).setTypeface(typeface);
        ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_time_title)).setTypeface(typeface);
        ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_send_email_button)).setTypeface(typeface);

        // When Utils.isDkvUser() is true the same five labels are also recoloured white.
        if (Utils.isDkvUser()) {
            ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_calories_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_distance_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_steps_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_time_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) rootView.findViewById(R.id.historic_bracelet_dkv_steps_send_email_button)).setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        // Hides the choose_device entry of the shared menu when Utils.isDkvUser() is true.
        if (Utils.isDkvUser()) {
            MenuItem selectItem = menu.findItem(R.id.choose_device);
            selectItem.setVisible(false);
        }
    }

    private void initListeners() {
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskSendEmail task = new TaskSendEmail(activity);

                task.sendHistoryEmail();
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Index just past the last visible row, recomputed on every scroll callback.
            int lastItem = 0;
            // Value of lastItem when a page was last requested; comparing against it stops
            // repeated scroll callbacks at the same bottom position from loading the same page
            // twice.
            private int lastUpdate = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.lastItem = firstVisibleItem + visibleItemCount;

                if (this.lastItem != lastUpdate) {
                    // Fires only when the last visible row is the last row of the list. For
                    // example rows 10 to 19 visible out of 20 give 10 + 10 = 20, which equals
                    // totalItemCount and triggers a load; lastUpdate becomes 20, so further
                    // callbacks at 20 are skipped until the list grows.
                    if (this.lastItem == totalItemCount) {
                        lastUpdate = this.lastItem;

                        // Unlike the first page, this read runs on the UI thread inside the scroll
                        // callback.
                        ArrayList<DGStepsRecord> newRecords = getNextRecords(mDatesLoaded);

                        mAdapter.addToList(newRecords);
                    }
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

    /**
     * Reads one page of day strings starting at offset and returns every record from the start of
     * the oldest of those days through the end of the newest. The same argument 2 is passed to
     * both database calls together with the user token.
     */
    private ArrayList<DGStepsRecord> getNextRecords(int offset) {
        ArrayList<DGStepsRecord> finalRecords = null;

        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        try {
            List<String> pageDates = dbManager.readDatesFromUserPaginated(DagaApplication.getInstance().getUserData().getToken(), 2, 10, offset);
            // Set before any parsing, so the offset advances even if the range read below fails.
            mDatesLoaded = offset + pageDates.size();

            // An empty page leaves the result null, which populateList treats as no history.
            if (!pageDates.isEmpty()) {
                // The dates are sorted most to least recent
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                Calendar tFromDate = Calendar.getInstance();
                // The oldest day is the last element; parsing it gives its midnight in the device
                // time zone as the lower bound.
                tFromDate.setTimeInMillis(sdf.parse(pageDates.get(pageDates.size() - 1)).getTime());

                // Up to the last second of the most recent day
                Calendar tToDate = Calendar.getInstance();
                // Midnight of the newest day plus one calendar day minus one second gives 23:59:59
                // of that day, so the whole day is included.
                tToDate.setTime(sdf.parse(pageDates.get(0)));
                tToDate.add(Calendar.DAY_OF_MONTH, 1);
                tToDate.add(Calendar.SECOND, -1);

                // A result that is not an ArrayList is only logged and leaves the result null,
                // with no toast.
                try {
                    finalRecords = (ArrayList<DGStepsRecord>) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(), 2, tFromDate,
                            tToDate);
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a date string not in dd-MM-yyyy form, shows an error
            // toast on the UI thread and returns null.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_loading_records, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return finalRecords;
    }


}
