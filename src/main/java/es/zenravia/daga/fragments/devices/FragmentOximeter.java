/*
 * Shows live readings from a Bluetooth LE pulse oximeter and saves them. Reading events arrive
 * over EventBus: SpO2 fills a ring chart, the pulse wave scrolls through a line chart, and heart
 * rate, PI and RPM go to text views. Each reading is also appended to a per-type list, which the
 * save button hands to OximeterDataService. On creation, if the network is up, stored measurements
 * still marked pending for the current user are uploaded one at a time, and each
 * OximeterRegistryCreatedEvent moves the upload forward. The started, connected and sendingPending
 * flags decide how the button handlers and event handlers react, and one ProgressDialog field is
 * shared by the connect, save and upload flows.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterConnectedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterHeartUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterPiUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRPMUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterSpo2UpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterWaveUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;
import es.zenravia.daga.utils.models.Services.OximeterBleService;
import es.zenravia.daga.utils.models.Services.OximeterDataService;
import es.zenravia.daga.utils.models.Services.PendingMeasurementsService;
import es.zenravia.daga.utils.models.db.DBMeasurement;
import es.zenravia.daga.utils.models.db.DBMeasurement_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The chart selection callbacks below do nothing; the line chart is registered as their source in
 * setupLineChart but has touch turned off.
 */
public class FragmentOximeter extends BaseFragment implements OnChartValueSelectedListener {

    private static final String TAG = FragmentOximeter.class.getSimpleName();

    // Components
    TextView tvPie, tvPi, tvPiData, tvHeart, tvLpm, tvPleth, tvRpm, tvRpmData, tvSave, tvSpo2;
    ImageView btnBluetooth;
    RelativeLayout btnSave;
    private PieChart mPieChart;

    // Oximeter ble classes
    OximeterBleService blueService;
    /**
     * One dialog reference is shared by connecting, saving and the pending upload; creating a new
     * dialog overwrites it, so later dismiss calls only reach the most recently created one.
     */
    ProgressDialog dialog;

    // Line chart vals
    private LineChart mLineChart;
    LineData lineData;

    // Oximeter measurements
    List<Integer> rpmValues;
    List<Integer> lpmValues;
    List<Integer> spo2Values;
    List<Integer> piValues;

    // Line set
    LineDataSet set;
    private final int itemcount = 12;

    /**
     * started is true only after startScan succeeds and decides what the Bluetooth button does and
     * whether saving is allowed; connected is set by the connected event, and every reading
     * handler checks it.
     */
    boolean started = false;
    boolean connected = false;

    private String deviceName = "";
    private String deviceAddress = "";
    /**
     * While sendingPending is true, registry-created events count as results of the pending upload
     * rather than of a user save; alreadyTried allows one retry for each upload batch.
     */
    private boolean sendingPending = false;
    private boolean alreadyTried = false;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static FragmentOximeter newInstance() {
        FragmentOximeter fragment = new FragmentOximeter();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setHasOptionsMenu makes onCreateOptionsMenu run. The charts get their data in onResume,
        // not here.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_main_oximeter, container, false);
        // To show options menu
        setHasOptionsMenu(true);
        super.setUpToolbar(this.getString(R.string.title_oximeter_main));
        initComponents(rootView);
        initListeners();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered for the started period only, so the @Subscribe handlers below never run while
        // the fragment is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering first stops further readings from being appended to the lists that are
        // replaced next. blueService is not null here because initComponents always creates one.
        EventBus.getDefault().unregister(this);
        // Restart values
        lpmValues = new ArrayList<>();
        spo2Values = new ArrayList<>();
        piValues = new ArrayList<>();
        rpmValues = new ArrayList<>();
        blueService.stopScan();
        btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
        super.onStop();
    }

    /***
     * Initializes all components of the fragment layout.
     *
     * @param view Main container.
     */
    private void initComponents(View view) {
        // Initializing the typefaces
        Typeface face = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        Typeface bold = FontCache.get("fonts/MYRIADPRO-BOLD.OTF", activity);

        // Initializing components
        tvPie = (TextView) view.findViewById(R.id.tvPieValue);
        tvPi = (TextView) view.findViewById(R.id.tvPi);
        tvPiData = (TextView) view.findViewById(R.id.tvPiData);
        tvHeart = (TextView) view.findViewById(R.id.tvHeartValue);
        tvLpm = (TextView) view.findViewById(R.id.tvLPM);
        tvPleth = (TextView) view.findViewById(R.id.tvPleth);
        tvRpm = (TextView) view.findViewById(R.id.tvRpm);
        tvRpmData = (TextView) view.findViewById(R.id.tvRpmData);
        tvSave = (TextView) view.findViewById(R.id.tvSave);
        tvSpo2 = (TextView) view.findViewById(R.id.tvSpo2);
        btnBluetooth = (ImageView) view.findViewById(R.id.btnBluetooth);
        btnSave = (RelativeLayout) view.findViewById(R.id.btnSave);

        // Other initializations
        lpmValues = new ArrayList<>();
        spo2Values = new ArrayList<>();
        piValues = new ArrayList<>();
        rpmValues = new ArrayList<>();

        // Setting the typefaces
        tvPie.setTypeface(face);
        tvPi.setTypeface(face);
        tvPiData.setTypeface(bold);
        tvHeart.setTypeface(face);
        tvLpm.setTypeface(face);
        tvPleth.setTypeface(face);
        tvRpm.setTypeface(face);
        tvRpmData.setTypeface(bold);
        tvSave.setTypeface(face);
        tvSpo2.setTypeface(face);

        mPieChart = (PieChart) view.findViewById(R.id.chart_circle);
        mLineChart = (LineChart) view.findViewById(R.id.chart_feed);

        btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
        btnBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button works as a toggle: when not started it asks for coarse location
                // permission before scanning, and when started it stops the measurement and clears
                // the screen.
                if(!started) {
                    // Checking permissions
                    requestPermission(R.id.rlParentLayout,
                            Manifest.permission.ACCESS_COARSE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION,
                            R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                        @Override
                        public void onRequestAccepted(boolean isAccepted) {
                            // The button is made clickable again whatever the permission answer;
                            // nothing else happens when permission is denied.
                            btnBluetooth.setClickable(true);
                            if (isAccepted) {
                                // A running service is stopped before it is replaced, so the old
                                // instance is not left scanning next to the new one.
                                if (blueService != null) {
                                    blueService.stopScan();
                                    blueService = new OximeterBleService(getActivity());
                                }
                                else {
                                    blueService = new OximeterBleService(getActivity());
                                }

                                // The connecting dialog stays open until a reading handler or the
                                // connection-failure handler dismisses it; started stays false if
                                // the scan could not start, so the next tap asks for permission
                                // again.
                                boolean scanStarted = blueService.startScan();
                                if (scanStarted) {
                                    dialog = new ProgressDialog(getActivity());
                                    dialog.setTitle(getResources().getString(R.string.app_name_short));
                                    dialog.setMessage(getResources().getString(R.string.connecting_oximeter));
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                    started = true;
                                }
                                else {
                                    started = false;
                                }

                            }
                        }
                    });
                }
                else {
                    // Stop the measurement
                    started = false;
                    btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);

                    if (blueService != null) {
                        blueService.stopScan();
                        blueService = new OximeterBleService(getActivity());
                    }
                    else {
                        blueService = new OximeterBleService(getActivity());
                    }

                    // Resetting the charts
                    setupPieChart();
                    setupLineChart();

                    lpmValues = new ArrayList<>();
                    spo2Values = new ArrayList<>();
                    piValues = new ArrayList<>();
                    rpmValues = new ArrayList<>();

                    tvPiData.setText("0%");
                    tvRpmData.setText("0");
                    tvPie.setText("0");
                    tvHeart.setText("0");

                }


            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving needs a started measurement. The result is handled by the
                // registry-created handler: with sendingPending false, that handler dismisses this
                // dialog and shows the saved or unsaved toast.
                if(started) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setTitle(getResources().getString(R.string.app_name_short));
                    dialog.setMessage(getResources().getString(R.string.saving_registries));
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    // The name and address come from the last connected event; before a connection
                    // both are still empty strings.
                    OximeterDataService dataService = new OximeterDataService(getActivity());
                    dataService.setDeviceAddress(deviceAddress);
                    dataService.setDeviceName(deviceName);
                    dataService.saveStatistics(rpmValues, lpmValues, spo2Values, piValues);
                }
                else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_unsaved_nodevice), Toast.LENGTH_LONG).show();
                }

            }
        });


        // Creating the service here ensures that onPause and onStop always have an instance to
        // call stopScan on.
        blueService = new OximeterBleService(getActivity());
        // The upload dialog is only set up here; checkAndSendPending shows it only when pending
        // rows are found.
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle("LifeVit");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Enviando mediciones pendientes...");
        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            checkAndSendPending();
        }
    }

    /**
     * Gets all the undelivered measurements of the actual user and tries to send them to backend.
     */
    public void checkAndSendPending() {

        PendingMeasurementsService.setMeasurements(new ArrayList<DBMeasurement>());
        alreadyTried = false;
        sendingPending = true;
        SQLite.select().from(DBMeasurement.class).where(DBMeasurement_Table.isPending.eq(true))
                .and(DBMeasurement_Table.userToken.eq(DagaApplication.getInstance().getActualUser().getToken())).async()
                .queryResultCallback(new QueryTransaction.QueryResultCallback<DBMeasurement>() {
                    @Override
                    public void onQueryResult(QueryTransaction<DBMeasurement> transaction, CursorResult<DBMeasurement> tResult) {
                        List<DBMeasurement> measurements = tResult.toListClose();
                        // The result is dropped when the fragment's view is already gone, so the
                        // dialog is never shown for a screen that has been left.
                        if (getView() == null) {
                            return;
                        }
                        if (measurements != null) {
                            // Only the first measurement is sent here; each following send is
                            // started by the registry-created handler after the previous result
                            // arrives.
                            if (measurements.size() > 0) {
                                dialog.show();
                                PendingMeasurementsService.setMeasurements(measurements);
                                PendingMeasurementsService.sendNext(getActivity());
                            }
                            else {
                                sendingPending = false;
                                dialog.dismiss();
                            }
                        }
                        else {
                            sendingPending = false;
                            dialog.dismiss();
                        }
                    }

                }).execute();

    }

    @Subscribe
    public void onEvent(OximeterRegistryCreatedEvent event) {
        // Pending mode: after a success, prepareNext moves to the next measurement and sendNext
        // sends it. The second check runs after that, so when the count is zero, whether before or
        // after prepareNext, the dialog closes and pending mode ends.
        if (sendingPending) {

            if (event.isCreated()) {
                if (PendingMeasurementsService.measurementsPending() > 0) {
                    PendingMeasurementsService.prepareNext();
                    PendingMeasurementsService.sendNext(getActivity());
                }
                if (PendingMeasurementsService.measurementsPending() == 0) {
                    dialog.dismiss();
                    sendingPending = false;
                }
            }
            else {
                // After a failure the send is repeated once through sendNext without calling
                // prepareNext. alreadyTried is only reset in checkAndSendPending, so a second
                // failure anywhere in the batch ends the whole upload.
                if (alreadyTried) {
                    dialog.dismiss();
                    sendingPending = false;
                }
                else {
                    PendingMeasurementsService.sendNext(getActivity());
                    alreadyTried = true;
                }
            }

        }
        else {
            // User save: the failure message depends on whether a measurement is still running, so
            // a save that failed after the device was stopped shows the no-device text.
            dialog.dismiss();
            if (event.isCreated()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.data_saved_correctly), Toast.LENGTH_LONG).show();
            } else {
                if (blueService != null && started) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_unsaved), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_unsaved_nodevice), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Subscribe
    public void onEvent(OximeterConnectedEvent event) {
        // The name and address are kept for the next save; connected opens the gate of every
        // reading handler.
        deviceName = event.getDevice().getName();
        deviceAddress = event.getDevice().getAddress();
        btnBluetooth.setImageResource(R.drawable.ic_bluetooth_on);
        connected = true;
    }

    @Subscribe
    public void onEvent(ConnectionFailedEvent event) {
        // connected is cleared on the posting thread at once, so readings that arrive after this
        // point are ignored before the UI reset runs.
        connected = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                started = false;

                if (dialog != null)
                    dialog.dismiss();

                if (blueService != null) {
                    blueService.stopScan();
                    blueService = new OximeterBleService(getActivity());
                }
                else {
                    blueService = new OximeterBleService(getActivity());
                }

                btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
                // The 500 ms wait runs on the application's handler thread. The reset then goes
                // back to the UI thread, and the activity and view checks cover a fragment that
                // was left during the wait.
                Handler iHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
                iHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to reset once the screen has been left.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) {
                                    return;
                                }
                                // Resetting the charts
                                setupPieChart();
                                setupLineChart();

                                lpmValues = new ArrayList<>();
                                spo2Values = new ArrayList<>();
                                piValues = new ArrayList<>();
                                rpmValues = new ArrayList<>();

                                tvPiData.setText("0%");
                                tvRpmData.setText("0");
                                tvPie.setText("0");
                                tvHeart.setText("0");

                            }
                        });

                    }
                }, 500);
            }
        });
    }

    /**
     * Sets the pie chart values.
     */
    private void setupPieChart() {
        // Builds a ring gauge with a 76 percent hole and touch and rotation turned off; the
        // rotation of 270 starts the slices at the top.
        mPieChart.setUsePercentValues(false);
        mPieChart.setDrawSliceText(false);
        mPieChart.setDescription("");
        mPieChart.setExtraOffsets(0.f, 5.f, 0.f, 5.f);
        mPieChart.setDragDecelerationFrictionCoef(0.95f);

        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setHoleColor(Color.TRANSPARENT);
        mPieChart.setTransparentCircleColor(Color.WHITE);
        mPieChart.setTransparentCircleAlpha(110);
        mPieChart.setHoleRadius(76f);
        mPieChart.setTransparentCircleRadius(75f);

        mPieChart.setDrawCenterText(true);
        mPieChart.setTouchEnabled(false);
        mPieChart.setCenterText("%");
        mPieChart.setCenterTextSize(35f);
        mPieChart.setCenterTextColor(getResources().getColor(R.color.PrimaryColor));
        mPieChart.setRotationAngle(270);
        mPieChart.setRotationEnabled(false);
        mPieChart.setHighlightPerTapEnabled(true);

        try {
            // Starts the gauge at level 0, which is drawn as an almost empty ring (see
            // setPieData).
            setPieData(1, 100, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Sets the line chart values.
     */
    private void setupLineChart() {
        // Hides both axes, their grid lines and the legend, turns off touch, and replaces the data
        // with 100 zero points. The negative left viewport offset moves the drawing area 40 pixels
        // to the left.
        mLineChart.setOnChartValueSelectedListener(this);
        // Ajustes de la gráfica
        mLineChart.setExtraOffsets(0.f, 0.f, 0.f, 0.f);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setDescription("");
        mLineChart.setDrawBorders(false);

        // ajustes del eje y
        mLineChart.getAxisLeft().setEnabled(false);
        mLineChart.getAxisLeft().setDrawAxisLine(false);
        mLineChart.getAxisLeft().setDrawGridLines(false);
        mLineChart.getAxisLeft().setAxisLineColor(Color.rgb(255, 255, 255));
        mLineChart.getAxisRight().setEnabled(false);

        // ajustes del eje x
        mLineChart.getXAxis().setDrawAxisLine(false);
        mLineChart.getXAxis().setAxisLineColor(Color.rgb(255, 255, 255));
        mLineChart.getXAxis().setDrawGridLines(false);
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // Ajustes de otro tipo
        mLineChart.setTouchEnabled(false);
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);

        // Legend, el cuadradito de colores que indica a qué corresponde cada linea
        Legend l = mLineChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l.setTextColor(Color.rgb(255, 255, 255));

        // establecer los datos
        mLineChart.setData(generateLineData());
        mLineChart.setDescriptionColor(Color.rgb(255, 255, 255));
        mLineChart.getXAxis().setTextColor(Color.rgb(255, 255, 255));
        mLineChart.getAxisLeft().setTextColor(Color.rgb(255, 255, 255));
        mLineChart.getLegend().setEnabled(false);

        mLineChart.setViewPortOffsets(-40, 0, 0f, 0f);
        mLineChart.invalidate();
    }

    /**
     * Builds 100 empty x labels and 100 zero-valued entries at x indexes 0 to 99, and stores the
     * result in lineData and set for the wave handler. Because it starts with 100 points, the
     * scrolling window is full from the first reading.
     */
    private LineData generateLineData() {

        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < 100; i++) {
            xVals.add("");
        }
        lineData = new LineData(xVals);


        List<Entry> values = new ArrayList<Entry>();
        for (int i = 0; i < 100; i++) {
            values.add(new Entry(0, i));
        }

        set = new LineDataSet(values, "Line DataSet 1");
        set.setColor(getResources().getColor(R.color.PrimaryColor));
        set.setLineWidth(2.5f);
        // Cubic smoothing with a low intensity of 0.05 keeps the wave close to the raw samples.
        set.setDrawCubic(true);
        set.setCubicIntensity(0.05f);

        set.setDrawValues(false);
        set.setValueTextSize(10f);

        set.setDrawCircles(false);

        set.setDrawFilled(true);
        set.setFillAlpha(255);
        set.setFillColor(getResources().getColor(R.color.PrimaryColor));
        set.setValueTextColor(Color.rgb(255, 255, 255));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        lineData.addDataSet(set);
        return lineData;
    }

    @Subscribe
    public void onEvent(final OximeterRPMUpdateEvent e) {
        if (connected) {
            if (dialog != null)
                if (dialog != null) {
                    dialog.dismiss();
                }
            rpmValues.add(e.getLevel());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tvRpmData.setText("" + e.getLevel());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }

    }

    @Subscribe
    public void onEvent(final OximeterPiUpdateEvent e) {

        if (connected) {
            if (dialog != null)
                dialog.dismiss();
            // Integer division by 10 is applied both to the stored value and to the shown value: a
            // level of 57 is stored as 5 and shown as "5%".
            piValues.add(e.getLevel() / 10);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tvPiData.setText((e.getLevel()) / 10 + "%");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }

    }

    @Subscribe
    public void onEvent(final OximeterSpo2UpdateEvent e) {


        if (connected) {
            if (dialog != null)
                dialog.dismiss();

            spo2Values.add(e.getLevel());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // setPieData also writes the number in tvPie, so this single call updates
                        // both the gauge and the text.
                        setPieData(1, 100, e.getLevel());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });


        }

    }

    @Subscribe
    public void onEvent(final OximeterHeartUpdateEvent e) {
        if (connected) {
            if (dialog != null)
                dialog.dismiss();

            // Stored as received; the rounding below only affects the display.
            lpmValues.add(e.getLevel());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        tvHeart.setText("" + Math.round(e.getLevel()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });


        }
    }

    @Subscribe
    public void onEvent(final OximeterWaveUpdateEvent e) {

        if (connected) {
            // Unlike the other handlers, this one only dismisses a dialog that is showing, because
            // wave events arrive far more often.
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {

                        lineData = mLineChart.getData();
                        if (lineData != null) {

                            // Keep a fixed window of 100 points by dropping the oldest one
                            if (set.getEntryCount() == 100) {
                                lineData.removeXValue(0);
                                set.removeEntry(0);

                                for (Entry entry : set.getYVals()) {
                                    entry.setXIndex(entry.getXIndex() - 1);
                                }
                            }

                            lineData.addXValue("");
                            lineData.addEntry(new Entry(e.getLevel(), set.getEntryCount()), 0);

                            // The chart must be told about data changed in place before
                            // invalidate, or it keeps its old bounds.
                            mLineChart.notifyDataSetChanged();
                            mLineChart.invalidate();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }


    }


    /**
     * Sets the data for the oximeter's pie chart.
     *
     * @param count number of slices minus one
     * @param range total value of the chart
     * @param level SpO2 level to display
     */
    private void setPieData(int count, float range, int level) {

        ArrayList<Entry> yVals1 = new ArrayList<>();

        float mult = range;

        for (int i = 0; i < count + 1; i++) {
            if (mult == range) {
                float aux = 100 - level;

                if (aux == 100) {
                    aux = 99;
                } else if (aux == 0) {
                    aux = 1;
                }
                mult -= aux;
                yVals1.add(new Entry(aux, i));
                tvPie.setText("" + Math.round(level));
            } else {
                yVals1.add(new Entry(mult, i));
            }
        }

        ArrayList<String> xVals = new ArrayList<>();

        // Two labels and two colours, matching the two entries made when count is 1.
        xVals.add("empty");
        xVals.add("total");

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();

        colors.add(Color.rgb(220, 220, 220));
        colors.add(getResources().getColor(R.color.PrimaryColor));

        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        // The percent formatter is set, but values are not drawn, so only the slice sizes show.
        data.setValueFormatter(new PercentFormatter());
        data.setDrawValues(false);
        mPieChart.setData(data);
        mPieChart.highlightValues(null);
        mPieChart.getLegend().setEnabled(false);

        mPieChart.invalidate();
    }

    @Subscribe
    public void onEvent(PerformNextCommandEvent event) {
        // Passes command-sequencing events to whichever service instance is current; blueService
        // is never null after initComponents.
        blueService.performNextCommand(event);
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // The device chooser item is hidden when Utils.isDkvUser returns true.
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The charts are rebuilt on every resume, so the display returns to zero after returning
        // from another screen.
        setupPieChart();
        setupLineChart();

        Handler iHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        // After 300 ms, a zero wave sample is posted with connected briefly set to true. EventBus
        // delivers to subscribers without a thread mode during post, so the wave handler passes
        // its gate and redraws the chart. connected is false afterwards, whatever its earlier
        // value.
        iHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connected = true;
                EventBus.getDefault().post(new OximeterWaveUpdateEvent(0));
                connected = false;
            }
        }, 300);
    }

    @Override
    public void onPause() {

        // Pausing stops the scan and shows the Bluetooth-off icon; started keeps its value.
        if (blueService != null) {
            blueService.stopScan();
            btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initListeners() {

    }
}
