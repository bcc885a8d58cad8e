/*
 * Final wizard page, which lists the measurements held by the host AndonTensiometerActivity,
 * oldest first, and lets the user save or discard them. updateUI reads the activity's list, sorts
 * it by date and binds it to a TensiometerAndonResultsListAdapter; it runs when the view is built
 * and again whenever the page becomes visible. Save writes each record to the local database with
 * a reset id, no server id, status 0 and the current user's token, stores the update time in
 * preferences and closes the activity; discard only closes it.
 */
package es.zenravia.daga.fragments.devices.tensiometerWizard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.adapter.TensiometerAndonResultsListAdapter;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.utils.PreferenceUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FragmentAndonTensiometerPage5 extends BaseFragment {

    private static final String TAG = FragmentAndonTensiometerPage5.class.getSimpleName();

    AndonTensiometerActivity andonTensiometerActivity;

    TextView discardButton;
    TextView saveButton;

    private TensiometerAndonResultsListAdapter mAdapter;

    ListView measurementsList;
    TextView noMeasurementsText;


    public static FragmentAndonTensiometerPage5 newInstance() {
        FragmentAndonTensiometerPage5 fragment = new FragmentAndonTensiometerPage5();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_andon_tensiometer_page_5, container, false);
        initComponents(view);
        initListeners();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AndonTensiometerActivity) {
            andonTensiometerActivity = (AndonTensiometerActivity) context;
        } else {
            throw new RuntimeException("BaseFragment must be attached to AndonTensiometerActivity");
        }
    }

    private void initComponents(View view) {
        discardButton = (TextView) view.findViewById(R.id.andon_tensiometer_page5_discardButton);
        saveButton = (TextView) view.findViewById(R.id.andon_tensiometer_page5_saveButton);
        noMeasurementsText = (TextView) view.findViewById(R.id.andon_tensiometer_page5_noMeasurementsText);
        measurementsList = (ListView) view.findViewById(R.id.andon_tensiometer_page5_measurementsList);
        // updateUI needs the activity stored by onAttach and the views found just above, so it
        // must stay after the findViewById calls.
        updateUI();
    }

    private void initListeners() {

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every record in the list is saved; with an empty list nothing is written, but
                // the update date below is still set and the activity still closes.
                List<DGTensiometerRecord> recordList = andonTensiometerActivity.getMeasurementsList();
                // The user's token is what goes into each record's user field.
                String userkeyUn = DagaApplication.getInstance().getActualUser().getToken();

                for (DGTensiometerRecord auxRecord : recordList) {
                    // The records are changed in place before addRecord, so the activity's own
                    // objects carry these values afterwards.
                    auxRecord.setId(-1);
                    auxRecord.setIdServer(null);
                    auxRecord.setUser(userkeyUn);
                    auxRecord.setStatus(0);
                    DagaApplication.getInstance().getDbManager().addRecord(auxRecord);
                }

                //setting the tensiometerLastUpdateDate with the current Calendar value
                PreferenceUtil.setAndonTensiometerLastUpdateDate(Calendar.getInstance().getTimeInMillis());
                // Closing the host screen ends the wizard once the records and date are stored.
                activity.finish();
            }
        });

        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discarding writes nothing to the database or preferences.
                activity.finish();
            }
        });
    }

    public void updateUI() {
        //Getting the list from the andonTensiometerActivity
        List<DGTensiometerRecord> recordList = andonTensiometerActivity.getMeasurementsList();

        // The empty-list message is only ever hidden here, never shown again, so its starting
        // visibility comes from the layout.
        if (!recordList.isEmpty()) {
            noMeasurementsText.setVisibility(View.GONE);
        }

        //We must order the list by date, so the oldest will be first
        Collections.sort(recordList, new Comparator<DGTensiometerRecord>() {
            @Override
            public int compare(DGTensiometerRecord lhs, DGTensiometerRecord rhs) {
                // Records are ordered by their millisecond date values, e.g. 1000 sorts before
                // 2000; equal dates compare as 0, and Collections.sort is stable, so such records
                // keep their earlier order.
                Date d1 = new Date(lhs.getDate());
                Date d2 = new Date(rhs.getDate());
                return d1.compareTo(d2);
            }
        });

        //Passing the list to the adapter
        mAdapter = new TensiometerAndonResultsListAdapter(activity, recordList);
        // A new adapter is built on each call, so every refresh rebinds the whole list.
        measurementsList.setAdapter(mAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshing here shows the activity's list as it is when the page comes into view, not
        // only as it was when the view was created.
        if (isVisibleToUser) {
            Log.d("Fragment5", "-- Fragment visible");
            updateUI();
        }
    }
}
