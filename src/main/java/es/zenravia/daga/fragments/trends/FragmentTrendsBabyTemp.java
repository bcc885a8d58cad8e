/*
 * Shows a baby temperature trend chart in two modes, daily and weekly, chosen with a segmented
 * radio group. Creating the view starts a daily load, and each mode change cancels the running
 * load and starts a TaskGetRecords for the chosen mode. The task sets the max/min legends and
 * locks the view. On a worker thread it clears both shared record lists under recordsLock and
 * fills one of them from DBManager: 30-minute rows over the last day, or one row per day for the
 * last seven days. On the UI thread it turns the rows into ordered label-to-value maps in the
 * user's unit and passes them to ChartUtils.createTrendsChart, or shows the no-data text, then
 * unlocks the view.
 */
package es.zenravia.daga.fragments.trends;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGBabyTempRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.controls.SegmentedRadioGroup;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.ChartUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;
import es.zenravia.daga.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements the radio group listener itself, so changes of the segmented mode switch arrive in
 * onCheckedChanged.
 */
public class FragmentTrendsBabyTemp extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = FragmentTrendsBabyTemp.class.getSimpleName();

    /**
     * The mode switch, disabled by lockView while a load runs.
     */
    protected SegmentedRadioGroup mRadioButton;
    private LineChart mChart;
    TextView babytemp_chart_title;
    LinearLayout babytemp_trends_legendContainer;
    private LinearLayout llMaxTempLegend;
    private LinearLayout llMinTempLegend;
    /**
     * Filled by calculateDailyData on the task's worker thread with one row per 30-minute window,
     * then read in onPostExecute; cleared at the start of every load.
     */
    private List<DGBabyTempRecordsRow> dailyRecords = new ArrayList<>();
    /**
     * Filled by calculateWeeklyData with seven rows, one per calendar day, the last being today.
     */
    private List<DGBabyTempRecordsRow> weeklyRecords = new ArrayList<>();
    /**
     * The most recently started load; onCheckedChanged cancels it before starting the next one.
     */
    private TaskGetRecords mTask;
    /**
     * Guards the clear-and-fill of both lists in doInBackground, so two overlapping loads don't
     * interleave their writes.
     */
    private final Object recordsLock = new Object();

    private TextView txtNoDataAvailable;

    /**
     * Mode codes given to TaskGetRecords; they choose which list is filled and how it is charted.
     */
    private static final int DAILY = 0;
    private static final int WEEKLY = 1;
    /**
     * Compared ignoring case with "farenheit" to decide on conversion and with "celsius" to choose
     * the axis label.
     */
    private String temperatureUnit;

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static FragmentTrendsBabyTemp newInstance() {
        FragmentTrendsBabyTemp fragment = new FragmentTrendsBabyTemp();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_trends_babytemp, container, false);
        initComponents(view);
        initListeners();
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_babytemp_stats));
        // The first load is daily, matching the daily button that initComponents checks.
        callToTaskGetRecords(DAILY);
        return view;
    }

    private void initComponents(View view) {
        mRadioButton = (SegmentedRadioGroup) view.findViewById(R.id.babytemp_proposal_segment_radiobutton);
        mChart = (LineChart) view.findViewById(R.id.babytemp_chart_first);
        llMaxTempLegend = (LinearLayout) view.findViewById(R.id.babytemp_trends_llMaxtemp);
        llMinTempLegend = (LinearLayout) view.findViewById(R.id.babytemp_trends_llMintemp);
        babytemp_trends_legendContainer = (LinearLayout) view.findViewById(R.id.babytemp_trends_legendContainer);
        babytemp_chart_title = (TextView) view.findViewById(R.id.babytemp_chart_title);
        txtNoDataAvailable = (TextView) view.findViewById(R.id.babytemp_txtNoDataAvailable);

        // The daily button is checked before initListeners attaches the listener, so this default
        // does not fire onCheckedChanged and start a second load next to the one onCreateView
        // starts.
        Typeface fontRegular = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((RadioButton) view.findViewById(R.id.babytemp_radio_trend_daily)).setTypeface(fontRegular);
        ((RadioButton) view.findViewById(R.id.babytemp_radio_trend_weekly)).setTypeface(fontRegular);
        ((RadioButton) view.findViewById(R.id.babytemp_radio_trend_daily)).setChecked(true);
        txtNoDataAvailable.setTypeface(fontRegular);

        // Any exception while reading the user's setting, such as a missing user or settings list,
        // falls back to celsius.
        try {
            temperatureUnit = DagaApplication.getInstance().getActualUser().getSettingList().getStringSetting("config_baby_unit");
        }
        catch (Exception e) {
            temperatureUnit = "celsius";
        }

        // When Utils.isDoctivi() is true, the max-temperature legend swatch is tinted with
        // chart_secondary.
        if (Utils.isDoctivi()){
            view.findViewById(R.id.max_temp_baby_legend).setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.chart_secondary)));
        }
    }

    private void initListeners() {
        mRadioButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // The choose_device item of the inflated menu is hidden when Utils.isDkvUser() is true.
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mRadioButton) {
            if (mTask != null) {
                mTask.cancel(true);
            }
            // Ids other than the two mode buttons start no load, even though the previous load has
            // already been cancelled.
            if (checkedId == R.id.babytemp_radio_trend_daily) {
                callToTaskGetRecords(DAILY);
            } else if (checkedId == R.id.babytemp_radio_trend_weekly){
                callToTaskGetRecords(WEEKLY);
            }
        }

    }

    /**
     * Replaces mTask with a new load for the given mode. From Honeycomb on it runs on
     * FewlapsAsyncTask.THREAD_POOL_EXECUTOR, otherwise through plain execute.
     */
    private void callToTaskGetRecords(int dataType) {
        mTask = new TaskGetRecords(dataType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            mTask.execute((Void) null);
        }
    }

    /**
     * Loads and renders one mode's rows: onPreExecute sets the legends and locks, doInBackground
     * fills one list, and onPostExecute charts it and unlocks.
     */
    private class TaskGetRecords extends FewlapsAsyncTask<Void, Void, Void> {

        int dataType;

        public TaskGetRecords(int dataType) {
            this.dataType = dataType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The separate max and min legend rows apply only to weekly mode, which plots two
            // series.
            if (dataType == DAILY) {
                llMaxTempLegend.setVisibility(View.GONE);
                llMinTempLegend.setVisibility(View.GONE);
            }else if (dataType == WEEKLY){
                llMaxTempLegend.setVisibility(View.VISIBLE);
                llMinTempLegend.setVisibility(View.VISIBLE);
            }
            // Locks the view for the whole load and unlocks it in onPostExecute.
            lockView(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both lists are cleared under the lock before loading, so a new load never appends
            // to rows left by the previous mode or by a cancelled load still running.
            synchronized (recordsLock) {
                dailyRecords.clear();
                weeklyRecords.clear();
                if (dataType == DAILY){
                    calculateDailyData();
                } else if (dataType == WEEKLY){
                    calculateWeeklyData();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (dataType == DAILY){
                // Counts individual readings across all rows, so a day made only of empty windows
                // still counts as no data.
                int records = 0;
                for (DGBabyTempRecordsRow row : dailyRecords) {
                    records += row.getRecords().size();
                }
                // Charts only when at least one reading exists and the fragment is attached,
                // because the getResources and getString calls below need an attached fragment.
                if (records > 0 && isAdded()) {
                    txtNoDataAvailable.setVisibility(View.GONE);
                    mChart.setVisibility(View.VISIBLE);
                    babytemp_trends_legendContainer.setVisibility(View.VISIBLE);
                    babytemp_chart_title.setVisibility(View.VISIBLE);

                    // The insertion order of this LinkedHashMap is the x-axis order. Keys are
                    // labels, so a repeated label would overwrite the earlier value.
                    LinkedHashMap<String, Double> data = new LinkedHashMap<String, Double>();
                    DateFormat df = new SimpleDateFormat("HH:mm");
                    DateFormat df2 = new SimpleDateFormat("dd/MM HH:mm");

                    for (int i = 0; i < dailyRecords.size(); i++) {
                        Double temp = dailyRecords.get(i).getIntervalAverageTemperatureInCelsius();
                        // A 0.0 average is kept as 0.0 instead of being converted to 32.
                        if (temperatureUnit.equalsIgnoreCase("farenheit")) {
                            temp = temp != 0.0 ? TemperatureUtils.celsiusToFahrenheit(temp) : 0.0;
                        }
                        // Only the first point carries the date; the rest show only the time. At
                        // 10:10 the first key is yesterday's "dd/MM 10:00" and the last is today's
                        // "10:00", so the two 10:00 windows don't collide.
                        if (i==0) {
                            data.put(df2.format(dailyRecords.get(i).getIntervalStart()), temp);
                        } else {
                            data.put(df.format(dailyRecords.get(i).getIntervalStart()), temp);
                        }

                    }
                    // Any unit setting other than celsius, ignoring case, gets the fahrenheit
                    // label, while values are converted only for "farenheit".
                    String tempUnit = temperatureUnit.equalsIgnoreCase("celsius") ? getResources().getString(R.string.temperature_unit_celsius) : getResources().getString(R.string.temperature_unit_fahrenheit);
                    List<LinkedHashMap<String, Double>> entries = new ArrayList<LinkedHashMap<String, Double>>();
                    entries.add(data);

                    List<String> legends = new ArrayList<String>();
                    legends.add(getString(R.string.temperature_unit));

                    // A single series with a single legend; the final flag is false here and true
                    // in weekly mode.
                    ChartUtils.createTrendsChart(getContext(), mChart, entries, legends, tempUnit, false);
                } else {
                    // This branch also runs when the fragment is detached, so it checks that the
                    // fragment is still attached before touching the views.
                    if (isAdded()) {
                        txtNoDataAvailable.setVisibility(View.VISIBLE);
                        mChart.setVisibility(View.GONE);
                        babytemp_trends_legendContainer.setVisibility(View.GONE);
                        babytemp_chart_title.setVisibility(View.GONE);
                    }
                }
            }else if (dataType == WEEKLY){
                int records = 0;
                for (DGBabyTempRecordsRow row : weeklyRecords) {
                    records += row.getRecords().size();
                }
                if (records > 0 && isAdded()) {
                    txtNoDataAvailable.setVisibility(View.GONE);
                    mChart.setVisibility(View.VISIBLE);
                    babytemp_trends_legendContainer.setVisibility(View.VISIBLE);
                    babytemp_chart_title.setVisibility(View.VISIBLE);
                    LinkedHashMap<String, Double> maxTemps = new LinkedHashMap<String, Double>();
                    LinkedHashMap<String, Double> minTemps = new LinkedHashMap<String, Double>();
                    for (int i = 0; i < weeklyRecords.size(); i++) {
                        Double minTemp = weeklyRecords.get(i).getMinTemperatureInCelsius();
                        Double maxTemp = weeklyRecords.get(i).getMaxTemperatureInCelsius();
                        if (temperatureUnit.equalsIgnoreCase("farenheit")) {
                            // A value of -1.0 marks a missing min or max and is passed through
                            // unconverted.
                            minTemp = minTemp != -1.0 ? TemperatureUtils.celsiusToFahrenheit(minTemp) : -1.0;
                            maxTemp = (maxTemp != -1.0 ? TemperatureUtils.celsiusToFahrenheit(maxTemp) : -1.0);
                        }
                        // Weekly labels show only the day and month, and the seven day windows
                        // give seven distinct keys.
                        DateFormat df = new SimpleDateFormat("dd/MM");
                        minTemps.put(df.format(weeklyRecords.get(i).getIntervalStart()), minTemp);
                        maxTemps.put(df.format(weeklyRecords.get(i).getIntervalStart()), maxTemp);
                    }

                    String tempUnit = temperatureUnit.equalsIgnoreCase("celsius") ? getResources().getString(R.string.temperature_unit_celsius) : getResources().getString(R.string.temperature_unit_fahrenheit);
                    List<LinkedHashMap<String, Double>> entries = new ArrayList<LinkedHashMap<String, Double>>();
                    // The max series is added before the min series, matching the order of the
                    // legends below.
                    entries.add(maxTemps);
                    entries.add(minTemps);

                    List<String> legends = new ArrayList<String>();
                    legends.add(getString(R.string.max_temperature_legend));
                    legends.add(getString(R.string.min_temperature_legend));

                    ChartUtils.createTrendsChart(getContext(), mChart, entries, legends, tempUnit, true);
                } else {
                    if (isAdded()) {
                        txtNoDataAvailable.setVisibility(View.VISIBLE);
                        mChart.setVisibility(View.GONE);
                        babytemp_trends_legendContainer.setVisibility(View.GONE);
                        babytemp_chart_title.setVisibility(View.GONE);
                    }
                }
            }
            // Reached in both modes and in both branches, so the view is unlocked even when there
            // is no data or the fragment is detached.
            lockView(false);
        }
    }


    /**
     * Called only from doInBackground, inside recordsLock, after dailyRecords has been cleared.
     */
    private void calculateDailyData() {

        Calendar endDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // The start is now minus one calendar day, truncated to a window boundary below.
        startDate.add(Calendar.DAY_OF_YEAR, -1);


        String token = DagaApplication.getInstance().getUserData().getToken();
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        long measuresIntervalMinutes = 30; // Query interval and group period for the measures

        // 30 minutes is 1,800,000 ms.
        long measuresIntervalMillis = 60 * 1000 * measuresIntervalMinutes;

        // Force the start date to have no seconds or milliseconds, and with minutes reduced to the measuresIntervalMinutes value
        // (it's a truncate behavior to left the dates with the required interval)
        long truncateMillis = measuresIntervalMillis;
        // Integer division floors the start to a 30-minute boundary of epoch time, which falls on
        // local :00 or :30 only where the zone offset is a whole number of half hours. For
        // example, 09:47:12 becomes 09:30:00.000.
        long startDateValue = (startDate.getTimeInMillis() / truncateMillis) * truncateMillis;
        // 1800000 is the same 30 minutes written out, so changing measuresIntervalMinutes alone
        // still leaves each window 30 minutes wide.
        long endDateValue = startDateValue + (1800000);

        Log.d(TAG, "=== calculateDailyData ===");


        // Obtain all the intervals, until we reach the end date
        while (startDateValue < endDate.getTimeInMillis()) {

                // One row is added per window while its start is before now. At 10:10 the starts
                // run from 10:00 yesterday to 10:00 today, giving 49 rows; exactly on a boundary
                // gives 48.
                DGBabyTempRecordsRow row = dbManager.getMaxMinBabyTempBetweenDates(token, startDateValue, endDateValue);
                Log.d(TAG, "Range: " + AppConstants.dateTimeFormatter.format(new Date(startDateValue)) + " --- " + AppConstants.dateTimeFormatter.format(new Date(endDateValue)) + ", Values: " + row.getMinTemperatureInCelsius() + ", " + row.getMaxTemperatureInCelsius());
                dailyRecords.add(row);

            // Increase the values to query the next interval
            startDateValue += measuresIntervalMillis;
            // Start and end move together, so each window begins where the previous one ended.
            endDateValue += measuresIntervalMillis;
        }
    }

    /**
     * Called only from doInBackground, inside recordsLock. Each row covers one local midnight to
     * the next.
     */
    private void calculateWeeklyData() {

        String token = DagaApplication.getInstance().getUserData().getToken();
        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        // Both calendars start one day before the first window because the loop advances them
        // before querying. With today as the 10th, the first window is the 4th 00:00 to the 5th
        // 00:00 and the last is the 10th 00:00 to the 11th 00:00.
        Calendar dateBefore = Calendar.getInstance();
        dateBefore.add(Calendar.DAY_OF_MONTH, -7);
        dateBefore.set(Calendar.HOUR_OF_DAY, 0);
        dateBefore.set(Calendar.MINUTE, 0);
        dateBefore.set(Calendar.SECOND, 0);
        dateBefore.set(Calendar.MILLISECOND, 0);

        // dateNow is the end of each window, not the current time.
        Calendar dateNow = Calendar.getInstance();
        dateNow.add(Calendar.DAY_OF_MONTH, -6);
        dateNow.set(Calendar.HOUR_OF_DAY, 0);
        dateNow.set(Calendar.MINUTE, 0);
        dateNow.set(Calendar.SECOND, 0);
        dateNow.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < 7; i++) {
            DGBabyTempRecordsRow row;
            // Adding calendar days keeps each boundary at local midnight across daylight-saving
            // changes.
            dateBefore.add(Calendar.DAY_OF_MONTH, 1);
            dateNow.add(Calendar.DAY_OF_MONTH, 1);
            row = dbManager.getMaxMinBabyTempBetweenDates(token,
                    dateBefore.getTimeInMillis(),
                    dateNow.getTimeInMillis());
            weeklyRecords.add(row);
        }
    }

    /**
     * Returns the largest value in both maps, truncated to int, plus 5. The running maximum starts
     * at 0, so empty maps or maps with only negative values give 5. For example, a highest value
     * of 38.7 gives 38 + 5 = 43.
     */
    private int calculateMaxHeight(LinkedHashMap<String, Double> data, LinkedHashMap<String, Double> data1) {
        int totalMax = 0;
        double roof = 0;
        Collection<Double> col1 = data.values();
        for (Double value : col1) {
            roof = Math.max(roof, value);
        }
        Collection<Double> col2 = data1.values();
        for (Double value : col2) {
            roof = Math.max(roof, value);
        }
        totalMax = (int) roof + 5;
        return totalMax;
    }
    /**
     * Called with true in onPreExecute and with false at the end of onPostExecute; it shows or
     * hides BaseFragment's progress and disables the mode switch while locked.
     */
    public void lockView(boolean lock) {

        showProgress(lock);
        mRadioButton.setEnabled(!lock);
    }
}
