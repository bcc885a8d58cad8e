/*
 * Base fragment for the weight-scale history, showing the user's records as an animated expandable
 * list with a button that emails the history. onCreateView inflates the layout, then runs
 * initComponents, initListeners and initUI in that order, so the views exist before listeners and
 * the adapter are attached. initUI reads the first page synchronously with offset 0. The scroll
 * listener reads each later page, using the current group count as the offset, and appends the
 * records one by one. The set-up methods are protected or public so subclasses can extend them.
 */
package es.zenravia.daga.fragments.records.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.AnimatedExpandableListView;
import es.zenravia.daga.adapter.WeightScaleExpandableListAdapter;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragmentOptionsMenu;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.task.base.TaskSendEmail;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragmentRecordsWeightScale extends BaseFragmentOptionsMenu {

    protected AnimatedExpandableListView expandableListView;
    protected LinearLayout llSaveButton;
    protected TextView txtRecordsEmpty;

    public BaseFragmentRecordsWeightScale() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_records_weight_scale, container, false);
        // initUI runs last because it sets the adapter and the long-click listener on the view
        // found by initComponents.
        initComponents(v);
        initListeners();
        initUI();

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_weightscale_history));
        return v;
    }

    /**
     * A subclass that overrides this must still assign these three fields, since initListeners and
     * initUI use them right after.
     */
    protected void initComponents(View v){
        expandableListView = (AnimatedExpandableListView) v.findViewById(R.id.scaleHistory_expandableList);
        llSaveButton = (LinearLayout) v.findViewById(R.id.scaleHistory_llSave);
        txtRecordsEmpty = (TextView) v.findViewById(R.id.scaleHistory_txtRecordsEmpty);
    }

    protected void initListeners () {
        llSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged before the email task starts, on every tap.
                DagaApplication.getInstance().sendFirebaseEvent(getString(R.string.firebase_id_send_all_email), null, null, null);

                TaskSendEmail sendEmail = new TaskSendEmail(activity);
                sendEmail.sendHistoryEmail();
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition,
                                        final long id) {
                // Toggles the tapped group with an animation; the detail event is logged only when
                // a group opens, not when it closes.
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    expandableListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    DagaApplication.getInstance().sendFirebaseEvent(getString(R.string.firebase_id_check_measurement_detail), null, null, null);

                    expandableListView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true marks the click as handled, so the list does not run its own
                // expand or collapse on top of the animated one.
                return true;
            }

        });

        //Pagination
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Group count at the last fetch, kept per listener so each end of the list triggers at
            // most one fetch.
            private int lastUpdate = 0;
            private boolean scrollFinished = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                        // Not finished scrolling
                        scrollFinished = false;
                        break;
                    case SCROLL_STATE_IDLE:
                        // Finished scrolling
                        scrollFinished = true;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrollFinished = true;
                        break;
                }
            }

            int lastItem = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: first 10, 10 visible, 20 total gives 20, equal to the total, so the
                // next page is appended; lastUpdate = 20 blocks repeats until the list grows.
                lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem != lastUpdate) {
                    if (lastItem == totalItemCount) {
                        lastUpdate = lastItem;

                        // Unlike the thermometer screen, this page is read on the UI thread inside
                        // the scroll callback.
                        DBManager dbManager = DagaApplication.getInstance().getDbManager();

                        // The offset is the number of records (groups) already loaded.
                        ArrayList<DGWeightScaleRecord> additionalItems = (ArrayList<DGWeightScaleRecord>) dbManager.readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), 6, 10, expandableListView.getExpandableListAdapter().getGroupCount());

                        // Each appended record adds a group, so the next offset taken from
                        // getGroupCount already counts this page.
                        for (DGWeightScaleRecord record : additionalItems) {
                            expandableListView.addToTheList(record);
                        }
                    }
                }
            }
        });
    }

    public void initUI() {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        // The first page is read synchronously on the calling thread, starting at offset 0.
        List<DGWeightScaleRecord> records = (ArrayList<DGWeightScaleRecord>) dbManager.readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), 6, 10, 0);
        final WeightScaleExpandableListAdapter weightScaleExpandableListAdapter = new WeightScaleExpandableListAdapter(getActivity(), records);
        expandableListView.setAdapter(weightScaleExpandableListAdapter);
        // Long presses are passed to the adapter, whose return value decides whether the press is
        // consumed.
        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                return weightScaleExpandableListAdapter.onLongClick(adapterView, view, position, id);
            }
        });

        // Only the empty-state text changes with the first page; the list itself stays visible
        // either way.
        if (!records.isEmpty()) {
            txtRecordsEmpty.setVisibility(View.GONE);
        } else {
            txtRecordsEmpty.setVisibility(View.VISIBLE);
        }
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
