/*
 * Shows two line charts of oximeter statistics, one for SpO2 and one for LPM, over a period chosen
 * with a segmented radio group: daily (the last seven days), weekly (the current month) or monthly
 * (the current year). When online, each period change sends two ApiManager requests; offline, it
 * calls PendingMeasurementsService.getValues with the period code. The fragment receives results
 * as EventBus events that dismiss the shared progress dialog and rebuild the matching chart. When
 * the view is created and a network is available, stored pending measurements for the current user
 * are sent one at a time, and each OximeterRegistryCreatedEvent advances, retries or ends that
 * run. Events only arrive between onStart and onStop, while the fragment is registered.
 */
package es.zenravia.daga.fragments.trends;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.controls.SegmentedRadioGroup;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.models.ApiPetitions.OximeterStatsLPMPetititon;
import es.zenravia.daga.utils.models.ApiPetitions.OximeterStatsSpo2Petititon;
import es.zenravia.daga.utils.models.EventBusEvents.MeasurementsLPMRetrievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.MeasurementsSpO2RetrievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.MeasurementLpm;
import es.zenravia.daga.utils.models.MeasurementSpo2;
import es.zenravia.daga.utils.models.Services.PendingMeasurementsService;
import es.zenravia.daga.utils.models.db.DBMeasurement;
import es.zenravia.daga.utils.models.db.DBMeasurement_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

/**
 * Fragment that owns both charts, the period selector and one progress dialog that is reused by
 * chart loading and by the pending-measurement upload.
 */
public class FragmentTrendsOximeter extends BaseFragment {
    private LineChart mChart_oxigen;
    private LineChart mChart_lpm;
    private final int itemcount = 12;
    private SegmentedRadioGroup radioGroup;
    /**
     * Period code shared by the requests, the offline lookup and the label builders: 0 until
     * initComponents runs, then 1 for daily, 2 for weekly and 3 for monthly.
     */
    private int graphType = 0;
    /**
     * The loading dialog is created in initComponents and replaced on every period change. The
     * pending-query callback shows it, and the event handlers and onDestroyView dismiss it, so
     * those handlers depend on initComponents having run first.
     */
    private ProgressDialog dialog;

    /**
     * Creates the fragment with an empty arguments bundle, because no parameters are passed in.
     */
    public static FragmentTrendsOximeter newInstance() {
        FragmentTrendsOximeter f = new FragmentTrendsOximeter();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        // Registration here and unregistration in onStop form a pair, so the subscribed onEvent
        // methods only run while the fragment is started.
        EventBus.getDefault().register(FragmentTrendsOximeter.this);
        super.onStart();
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(FragmentTrendsOximeter.this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dismisses any open loading dialog when the view goes away, so that it does not outlive
        // the layout it was shown for.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Styles the SpO2 chart in white with only the left axis. It keeps touch enabled but turns off
     * dragging, scaling and pinch zoom, then fills the chart from generateOxiLineData and redraws
     * it.
     */
    public void setupOxiChart(LineChart chart, List<MeasurementSpo2> measurements) {


        chart.setDrawGridBackground(false);
        chart.setDescription("");
        chart.setDrawBorders(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.rgb(255, 255, 255));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);


        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.rgb(255, 255, 255));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);


        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l.setTextColor(Color.rgb(255, 255, 255));

        // generateOxiLineData also fixes the left axis range, so it must run on this same chart
        // before setData.
        LineData data = generateOxiLineData(chart, measurements);
        chart.setData(data);


        chart.setDescriptionColor(Color.rgb(255, 255, 255));
        chart.getXAxis().setTextColor(Color.rgb(255, 255, 255));
        chart.getAxisLeft().setTextColor(Color.rgb(255, 255, 255));

        // The legend is positioned and coloured above, but it is hidden here, so only the axes
        // label the two lines.
        chart.getLegend().setEnabled(false);
        // invalidate forces a redraw, so new data from a later event replaces the previous plot on
        // screen.
        chart.invalidate();
    }

    /**
     * Applies the same styling as setupOxiChart to the LPM chart. Its data comes from
     * generateLPMData, which fixes only the axis minimum and lets the chart library choose the
     * maximum.
     */
    public void setupLPMChart(LineChart chart, List<MeasurementLpm> measurements) {

        chart.setDrawGridBackground(false);
        chart.setDescription("");
        chart.setDrawBorders(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.rgb(255, 255, 255));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);


        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.rgb(255, 255, 255));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);


        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l.setTextColor(Color.rgb(255, 255, 255));

        LineData data = generateLPMData(chart, measurements);
        chart.setData(data);


        chart.setDescriptionColor(Color.rgb(255, 255, 255));
        chart.getXAxis().setTextColor(Color.rgb(255, 255, 255));
        chart.getAxisLeft().setTextColor(Color.rgb(255, 255, 255));

        chart.getLegend().setEnabled(false);
        chart.invalidate();
    }




    /**
     * initComponents runs before checkAndSendPending because it creates the dialog that the
     * pending-query callback shows. It also starts the first daily load, so the charts begin
     * loading as soon as the view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);


        View v = inflater.inflate(R.layout.fragment_trends_oximeter, container, false);


        initComponents(v);
        initListeners();

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_oximeter_stats));
        // Pending measurements are only sent when a network is available; offline, they stay
        // marked as pending in the database.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            checkAndSendPending();
        }
        return v;

    }

    /**
     * Allows a single resend during an upload run. It is reset only when a new run starts, not
     * after a success, so the retry applies once per run rather than once per item.
     */
    private boolean alreadyTried = false;


    /**
     * Starts an upload run. It clears the service's queue, marks the run active and asynchronously
     * loads this user's rows with isPending true; the rest of the run is driven by
     * OximeterRegistryCreatedEvent.
     */
    public void checkAndSendPending() {

        // Empties the service queue before the async query returns, so a queue left from an
        // earlier run is not resent.
        PendingMeasurementsService.setMeasurements(new ArrayList<DBMeasurement>());

        alreadyTried = false;
        // Set before the query is issued, so registry events that arrive while it runs are treated
        // as part of this upload rather than just closing the dialog.
        sendingPending = true;

        // The query is async; the callback only shows the dialog and sends the first item when at
        // least one pending row exists, and otherwise ends the run without touching the dialog.
        SQLite.select().from(DBMeasurement.class).where(DBMeasurement_Table.isPending.eq(true))
                .and(DBMeasurement_Table.userToken.eq(DagaApplication.getInstance().getActualUser().getToken()))
                .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBMeasurement>() {
            @Override
            public void onQueryResult(QueryTransaction<DBMeasurement> transaction, CursorResult<DBMeasurement> tResult) {

                // toListClose reads every row and closes the cursor. It is called before the view
                // check so that the cursor is closed even when the result is discarded.
                List<DBMeasurement> dbMeasurement = tResult.toListClose();
                if (getView() == null) {
                    return;
                }

                if (dbMeasurement != null) {
                    if (dbMeasurement.size() > 0) {
                        dialog.show();
                        PendingMeasurementsService.setMeasurements(dbMeasurement);
                        // Sends the current queue item; its outcome comes back as an
                        // OximeterRegistryCreatedEvent that onEvent uses to continue the run.
                        PendingMeasurementsService.sendNext(getActivity());

                    } else {
                        sendingPending = false;

                    }
                } else {
                    sendingPending = false;
                }


            }
        }).execute();
    }


    /**
     * True while an upload run is active. It is cleared when the query finds no rows, when the
     * queue is empty after a success, or when a failure has already used its retry.
     */
    private boolean sendingPending = false;

    /**
     * Moves the upload run forward. On success, if measurementsPending reports items left, it
     * calls prepareNext and sends the next one; otherwise it dismisses the dialog and ends the
     * run. On failure, the same item is sent again without prepareNext, and a second failure
     * anywhere in the run ends it.
     */
    @Subscribe
    public void onEvent(OximeterRegistryCreatedEvent registryCreated) {

        if (sendingPending) {
            if (registryCreated.isCreated()) {

                int left = PendingMeasurementsService.measurementsPending();
                if (left > 0) {
                    PendingMeasurementsService.prepareNext();
                    PendingMeasurementsService.sendNext(getActivity());
                } else {
                    dialog.dismiss();
                    sendingPending = false;
                }
            }else{
                // one retry of the failed measurement before giving up
                if(alreadyTried){
                    dialog.dismiss();
                    sendingPending = false;
                }else{
                    PendingMeasurementsService.sendNext(getActivity());
                    alreadyTried= true;
                }
            }

        }else{
            // A registry event outside an upload run only closes the loading dialog.
            dialog.dismiss();
        }
    }


    /**
     * Returns a float in [startsfrom, startsfrom + range). For example, range 10 and startsfrom 90
     * give values from 90 up to, but not including, 100.
     */
    private float getRandom(float range, float startsfrom) {
        return (float) (Math.random() * range) + startsfrom;
    }


    /**
     * Builds the max and min SpO2 lines. X labels are dd/MM dates with duplicates dropped, while
     * each entry's x index is its position in the list. For example, three measurements dated
     * 03/05, 03/05 and 04/05 give labels [03/05, 04/05] and entries at 0, 1 and 2.
     */
    private LineData generateOxiLineData(LineChart chart, List<MeasurementSpo2> measurements) {


        // SpO2 is a percentage, so the left axis is fixed to 0–100 instead of being fitted to the
        // data.
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisLeft().setAxisMaxValue(100);

        List<String> xVals = new ArrayList<>();

        for (MeasurementSpo2 m : measurements) {

            String dateFormat = "";
            if (graphType == 1 || graphType == 2) {
                dateFormat = new DateTime(m.getMeasureDate()).toString("dd/MM");
            } else {
                dateFormat = new DateTime(m.getMeasureDate()).toString("dd/MM");
            }

            // Keeps only the first occurrence of each date string, so the label count can be
            // smaller than the number of measurements.
            if (!xVals.contains(dateFormat))
                xVals.add(dateFormat);

        }

        // This chart library version takes the x labels as strings in the LineData constructor,
        // and entries refer to them by integer index.
        LineData data = new LineData(xVals);

        ArrayList<Entry> values = new ArrayList<>();
        for (int z = 0; z < measurements.size(); z++) {

            values.add(new Entry((float) measurements.get(z).getMeasureSpO2Max(), z));

        }

        // Maximum line: white, with a white-filled circle marker.
        LineDataSet set1 = new LineDataSet(values, "Maximum values");

        set1.setColor(Color.rgb(255, 255, 255));
        set1.setLineWidth(2.5f);
        set1.setCircleColor(Color.rgb(255, 255, 255));
        set1.setCircleRadius(6f);
        set1.setCircleHoleRadius(4f);
        set1.setCircleColorHole(Color.rgb(255, 255, 255));
        set1.setFillColor(Color.rgb(255, 255, 255));
        set1.setDrawCubic(false);
        set1.setDrawValues(false);
        set1.setValueTextSize(10f);
        set1.setValueTextColor(Color.rgb(255, 255, 255));

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);


        ArrayList<Entry> values2 = new ArrayList<>();
        for (int z = 0; z < measurements.size(); z++) {

            values2.add(new Entry((float) measurements.get(z).getMeasureSpO2Min(), z));

        }

        // Minimum line: also white, but its circle hole uses PrimaryColor, so the two lines are
        // told apart by their marker alone.
        LineDataSet set2 = new LineDataSet(values2, "Minimum values");

        set2.setColor(Color.rgb(255, 255, 255));
        set2.setLineWidth(2.5f);
        set2.setCircleColor(Color.rgb(255, 255, 255));
        set2.setCircleRadius(6f);
        set2.setCircleHoleRadius(4f);
        set2.setCircleColorHole(getResources().getColor(R.color.PrimaryColor));
        set2.setFillColor(Color.rgb(255, 255, 255));
        set2.setDrawCubic(false);
        set2.setDrawValues(false);
        set2.setValueTextSize(10f);
        set2.setValueTextColor(Color.rgb(255, 255, 255));

        set2.setAxisDependency(YAxis.AxisDependency.LEFT);


        // Adds the maximum set first and the minimum set second, so the data set indexes are 0 for
        // max and 1 for min.
        data.addDataSet(set1);
        data.addDataSet(set2);


        return data;
    }


    /**
     * Same construction as generateOxiLineData but using the LPM max and min values. The axis
     * minimum is pinned at 0 and no maximum is set, so the top of the scale follows the data.
     */
    private LineData generateLPMData(LineChart chart, List<MeasurementLpm> measurements) {


        chart.getAxisLeft().setAxisMinValue(0);


        List<String> xVals = new ArrayList<>();

        for (MeasurementLpm m : measurements) {

            String dateFormat = "";
            if (graphType == 1 || graphType == 2) {
                dateFormat = new DateTime(m.getMeasureDate()).toString("dd/MM");
            } else {
                dateFormat = new DateTime(m.getMeasureDate()).toString("dd/MM");
            }

            if (!xVals.contains(dateFormat))
                xVals.add(dateFormat);

        }

        LineData data = new LineData(xVals);

        ArrayList<Entry> values = new ArrayList<>();
        for (int z = 0; z < measurements.size(); z++) {

            values.add(new Entry((float) measurements.get(z).getMeasureLPMMax(), z));

        }

        LineDataSet set1 = new LineDataSet(values, "Maximum values");

        set1.setColor(Color.rgb(255, 255, 255));
        set1.setLineWidth(2.5f);
        set1.setCircleColor(Color.rgb(255, 255, 255));
        set1.setCircleRadius(6f);
        set1.setCircleHoleRadius(4f);
        set1.setCircleColorHole(Color.rgb(255, 255, 255));
        set1.setFillColor(Color.rgb(255, 255, 255));
        set1.setDrawCubic(false);
        set1.setDrawValues(false);
        set1.setValueTextSize(10f);
        set1.setValueTextColor(Color.rgb(255, 255, 255));

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);


        ArrayList<Entry> values2 = new ArrayList<>();
        for (int z = 0; z < measurements.size(); z++) {

            values2.add(new Entry((float) measurements.get(z).getMeasureLPMMin(), z));

        }

        LineDataSet set2 = new LineDataSet(values2, "Minimum values");

        set2.setColor(Color.rgb(255, 255, 255));
        set2.setLineWidth(2.5f);
        set2.setCircleColor(Color.rgb(255, 255, 255));
        set2.setCircleRadius(6f);
        set2.setCircleHoleRadius(4f);
        set2.setCircleColorHole(getResources().getColor(R.color.PrimaryColor));
        set2.setFillColor(Color.rgb(255, 255, 255));
        set2.setDrawCubic(false);
        set2.setDrawValues(false);
        set2.setValueTextSize(10f);
        set2.setValueTextColor(Color.rgb(255, 255, 255));

        set2.setAxisDependency(YAxis.AxisDependency.LEFT);


        data.addDataSet(set1);
        data.addDataSet(set2);


        return data;
    }


    /**
     * Whichever of the two statistics responses arrives first closes the loading dialog; the other
     * response then only redraws its own chart.
     */
    @Subscribe
    public void onEvent(MeasurementsSpO2RetrievedEvent measurements) {
        dialog.dismiss();
        setupOxiChart(mChart_oxigen, measurements.getMeasurements());
    }


    @Subscribe
    public void onEvent(MeasurementsLPMRetrievedEvent measurements) {
        dialog.dismiss();
        setupLPMChart(mChart_lpm, measurements.getMeasurements());

    }


    /**
     * Finds both charts and the period selector and wires the selector's listener. It then creates
     * and shows the loading dialog and starts the initial daily load, so graphType is 1 from here
     * on.
     */
    private void initComponents(final View v) {


        mChart_oxigen = (LineChart) v.findViewById(R.id.chart1);

        mChart_lpm = (LineChart) v.findViewById(R.id.chart2);


        radioGroup = (SegmentedRadioGroup) v.findViewById(R.id.babytemp_proposal_segment_radiobutton);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.babytemp_radio_trend_daily:

                        graphType = 1;

                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            // Daily request: type 1, with year and month set to "-1", and a range
                            // string "ddMMyyyy-ddMMyyyy" running from seven days ago to today. The
                            // LPM request on the next line uses identical arguments.
                            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_SPO2_STATISTICS, new OximeterStatsSpo2Petititon(DagaApplication.getInstance().getActualUser().getToken(), 1, "-1", "-1", (new DateTime().minusDays(7)).toString("ddMMyyyy") + "-" + (new DateTime()).toString("ddMMyyyy")), getActivity());
                            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_LPM_STATISTICS, new OximeterStatsLPMPetititon(DagaApplication.getInstance().getActualUser().getToken(), 1, "-1", "-1", (new DateTime().minusDays(7)).toString("ddMMyyyy") + "-" + (new DateTime()).toString("ddMMyyyy")), getActivity());
                        } else {
                            // Offline fallback: passes only the period code, and the service
                            // supplies the values locally.
                            PendingMeasurementsService.getValues(graphType);

                        }

                        break;
                    case R.id.babytemp_radio_trend_weekly:

                        graphType = 2;

                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            // Weekly request: type 2, with the current year as yyyy, the current
                            // month as MM, and the literal "null" as the range.
                            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_SPO2_STATISTICS, new OximeterStatsSpo2Petititon(DagaApplication.getInstance().getActualUser().getToken(), 2, (new DateTime()).toString("yyyy"), (new DateTime()).toString("MM"), "null"), getActivity());
                            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_LPM_STATISTICS, new OximeterStatsLPMPetititon(DagaApplication.getInstance().getActualUser().getToken(), 2, (new DateTime()).toString("yyyy"), (new DateTime()).toString("MM"), "null"), getActivity());
                        } else {
                            PendingMeasurementsService.getValues(graphType);

                        }
                        break;
                    case R.id.babytemp_radio_trend_monthly:

                        graphType = 3;

                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            // Monthly request: type 3, with the current year, month "-1" and range
                            // "null".
                            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_SPO2_STATISTICS, new OximeterStatsSpo2Petititon(DagaApplication.getInstance().getActualUser().getToken(), 3, (new DateTime()).toString("yyyy"), "-1", "null"), getActivity());
                            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_LPM_STATISTICS, new OximeterStatsLPMPetititon(DagaApplication.getInstance().getActualUser().getToken(), 3, (new DateTime()).toString("yyyy"), "-1", "null"), getActivity());
                        } else {
                            PendingMeasurementsService.getValues(graphType);

                        }
                        break;

                }

                // A new dialog is created after the requests are issued and replaces the field.
                // Later dismiss calls therefore act on this instance, not on a dialog shown
                // earlier.
                dialog = new ProgressDialog(getActivity());
                dialog.setTitle(getResources().getString(R.string.app_name_short));
                dialog.setMessage(getString(R.string.loading_data));
                dialog.show();
            }
        });
        // The initial dialog is shown before the first requests, so it is already on screen when
        // either response event dismisses it.
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.app_name_short));
        dialog.setMessage(getString(R.string.loading_data));
        dialog.show();
        graphType = 1;
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_SPO2_STATISTICS, new OximeterStatsSpo2Petititon(DagaApplication.getInstance().getActualUser().getToken(), 1, "-1", "-1", (new DateTime().minusDays(7)).toString("ddMMyyyy") + "-" + (new DateTime()).toString("ddMMyyyy")), getActivity());
            ApiManager.get(ApiManager.ApiTag.GET_OXIMETER_LPM_STATISTICS, new OximeterStatsLPMPetititon(DagaApplication.getInstance().getActualUser().getToken(), 1, "-1", "-1", (new DateTime().minusDays(7)).toString("ddMMyyyy") + "-" + (new DateTime()).toString("ddMMyyyy")), getActivity());
        } else {
            PendingMeasurementsService.getValues(graphType);

        }
    }

    /**
     * Uses the devices menu and hides its choose_device item when Utils.isDkvUser returns true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.fragment_devices, menu);
        if (Utils.isDkvUser()) {
            MenuItem item = menu.findItem(R.id.choose_device);
            item.setVisible(false);
        }

    }

    private void initListeners() {
    }


}
