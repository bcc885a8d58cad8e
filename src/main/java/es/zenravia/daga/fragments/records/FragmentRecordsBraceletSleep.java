/*
 * Shows the user's kind 3 sleep records in one list with no paging. populateList reads all of them
 * on a background thread into the sleepRecords field, then builds the adapter on the UI thread, or
 * hides the list when there are none. The header row sends the history by email. When
 * Utils.isDkvUser() is true, the titles are drawn in white.
 */
package es.zenravia.daga.fragments.records;

import android.graphics.Typeface;
import android.os.Bundle;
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
import es.zenravia.daga.adapter.BraceletSleepRecordListAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentRecordsBraceletSleep extends BaseFragment {

    private LinearLayout llSendData;
    private BraceletSleepRecordListAdapter mAdapter;
    private ListView lvList;
    private View mProgressView;
    /**
     * Written by the loading thread and read by the UI-thread block that follows it. It stays null
     * if the first read fails.
     */
    private List<DGSleepRecord> sleepRecords;

    public static FragmentRecordsBraceletSleep newInstance() {
        FragmentRecordsBraceletSleep fragmentRecordsBraceletSleep = new FragmentRecordsBraceletSleep();
        Bundle fragmentBundle = new Bundle();
        fragmentRecordsBraceletSleep.setArguments(fragmentBundle);
        return fragmentRecordsBraceletSleep;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_records_sleep_dkv, container, false);
        initComponents(fragmentView);
        initListeners();
        populateList();
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_bracelet_history));
        return fragmentView;
    }

    /**
     * The outer try and finally make sure the spinner is hidden even when posting the result
     * throws.
     */
    private void populateList() {
        mProgressView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBManager dbManager = DagaApplication.getInstance().getDbManager();
                    try {
                        // The raw ArrayList cast lets the returned list be stored as
                        // List<DGSleepRecord> without checking the element types.
                        sleepRecords = (ArrayList) dbManager.readRecordsFromUser(DagaApplication.getInstance()
                                .getUserData().getToken(), 3);
                    } catch (Exception e) {
                        // A failed read shows a toast, but execution continues to the UI update
                        // below, which then hides the list because sleepRecords is still null.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity.getApplicationContext(), R.string.error_loading_records, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result hides both the list and the send-email row.
                            if (sleepRecords != null && sleepRecords.size() > 0) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new BraceletSleepRecordListAdapter(activity, sleepRecords);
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

    private void initComponents(View v) {
        llSendData = (LinearLayout) v.findViewById(R.id.historic_bracelet_dkv_sleep_llHistoryButtons);
        lvList = (ListView) v.findViewById(R.id.historic_bracelet_dkv_sleep_lvList);
        mProgressView = v.findViewById(R.id.historic_bracelet_dkv_sleep_progressBar);

        Typeface regularTypeface = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_deep_sleep_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_sleep_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_time_title)).setTypeface(regularTypeface);
        ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_send_email_button)).setTypeface(regularTypeface);

        // The white text applies only to the four header views changed here. Other users keep the
        // colours from the layout.
        if (Utils.isDkvUser()) {
            ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_deep_sleep_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_sleep_title)).setTextColor(getResources().getColor((android.R.color.white)));
            ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_time_title)).setTextColor(getResources().getColor((android.R.color.white)));
            ((TextView) v.findViewById(R.id.historic_bracelet_dkv_sleep_send_email_button)).setTextColor(getResources().getColor((android.R.color.white)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    private void initListeners() {
        // The send row uses the same history email task as the main bracelet list.
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskSendEmail taskSendEmail = new TaskSendEmail(activity);
                taskSendEmail.sendHistoryEmail();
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
