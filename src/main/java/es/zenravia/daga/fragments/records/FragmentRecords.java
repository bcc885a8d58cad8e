/*
 * Shows the current user's stored records in a list, loading the first page on a background thread
 * and adding more as the list is scrolled to its end. onCreateView binds the views, attaches the
 * listeners, then starts the first load; mAdapter is only created when that load returns a
 * non-empty page, and the scroll listener appends to it. Tapping the send row hands history
 * emailing to TaskSendEmail. The list and the send row are always shown or hidden together.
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
import es.zenravia.daga.adapter.RecordListAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the records fragment
 */

public class FragmentRecords extends BaseFragment{

    /**
     * Visible only while the list has records from the first load.
     */
    private LinearLayout llSendData;
    private ListView lvList;

    /**
     * Null until the first load returns records; onScroll appends later pages to it.
     */
    private RecordListAdapter mAdapter;

    public static FragmentRecords newInstance() {
        FragmentRecords fragment = new FragmentRecords();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentRecords() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_records, container, false);

        // Views must be bound before initListeners and populateList use llSendData and lvList.
        initComponents(view);
        initListeners();

        setHasOptionsMenu(true);

        super.setUpToolbar(getString(R.string.title_tensiometer_history));

        // Returns at once; the list is filled later from the worker thread.
        populateList();

        return view;
    }

    private void populateList(){


        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    DBManager dbManager = DagaApplication.getInstance().getDbManager();

                    // Starts as an empty list, so a failed read still reaches the hide branch
                    // below.
                    List allRecords = new ArrayList<>();

                    try{
                        // The last argument is the offset, 0 for the first page; onScroll makes
                        // the same call with the count already shown.
                        allRecords = (ArrayList) dbManager.readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), 1, 10, 0);
                    }catch (Exception e){
                        // Toasts must be shown from the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity.getApplicationContext(), R.string.error_loading_records, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // The Runnable can only capture an effectively final variable, and allRecords
                    // is reassigned above.
                    final List finalRecords = allRecords;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null or empty hides both the list and the send row, so nothing can
                            // be emailed.
                            if(finalRecords!=null&&finalRecords.size()>0){
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new RecordListAdapter(activity, finalRecords);
                                lvList.setAdapter(mAdapter);
                            }else{
                                lvList.setVisibility(View.GONE);
                                llSendData.setVisibility(View.GONE);
                            }
                        }
                    });

                }catch (Exception e){
                    // Any other failure is only logged and the views keep their layout defaults.
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void initComponents(View view){
        llSendData = (LinearLayout) view.findViewById(R.id.llSendData);
        lvList = (ListView) view.findViewById(R.id.lvList);

        // One cached typeface is applied to the empty text, each column title and value, and the
        // send label.
        Typeface myriadRegular = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((TextView)view.findViewById(R.id.txtRecordsEmpty)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtTimeTitle)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtTimeValue)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtSysTitle)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtSysValue)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtDiaTitle)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtDiaValue)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtPulseTitle)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtPulseValue)).setTypeface(myriadRegular);
        ((TextView)view.findViewById(R.id.txtSendData)).setTypeface(myriadRegular);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        // The device chooser item is hidden for users matching Utils.isDkvUser.
        if(Utils.isDkvUser())
            menu.findItem(R.id.choose_device).setVisible(false);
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
            private boolean scrollFinished = false;
            private int lastUpdate = 0;
            int lastItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        scrollFinished = true;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrollFinished = true;
                        break;
                    case SCROLL_STATE_FLING:
                        scrollFinished = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // One past the last visible position: first visible 5 with 8 visible gives 13,
                // which equals a total of 13, so the end is reached.
                lastItem = firstVisibleItem + visibleItemCount;

                // lastUpdate holds the total at which a page was last requested. With 13 items it
                // becomes 13; if 10 more arrive, the total is 23 and the next request fires only
                // at 23. If none arrive, lastItem stays 13 and is not requested again.
                if(lastItem!=lastUpdate){
                    if (lastItem == totalItemCount) {
                        lastUpdate = totalItemCount;
                        DBManager dbManager = DagaApplication.getInstance().getDbManager();

                        // Load the next page once the end of the list is reached
                        ArrayList moreRecords = (ArrayList) dbManager.readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), 1, 10, lastItem);
                        // The offset passed is the count already in the list, so the new page
                        // continues after it.
                        mAdapter.addToTheList(moreRecords);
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
}
