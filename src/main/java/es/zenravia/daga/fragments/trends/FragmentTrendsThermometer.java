/*
 * Shows thermometer readings as a trend line chart, either as half-hour averages over the last 24
 * hours or as each day's maximum and minimum over the last seven days. Picking an interval in the
 * segmented radio group cancels the running TaskGetRecords and starts a new one. That task fills
 * dailyRecords or weeklyRecords from DBManager in the background. On the UI thread it then
 * converts the values to the user's unit, builds labelled series and hands them to ChartUtils. The
 * radio group stays disabled while a load runs, and a result with no records replaces the chart
 * with a no-data message.
 */
package es.zenravia.daga.fragments.trends;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGThermometerRecordsRow;
import es.zenravia.daga.controls.SegmentedRadioGroup;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.ChartUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentTrendsThermometer extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private static final int DAILY = 0;
    private static final int WEEKLY = 1;

    private RelativeLayout thermometer_chart_first_container;
    private LinearLayout thermometer_trends_legend;
    private TextView thermometer_txtNoDataAvailable;
    protected SegmentedRadioGroup mRadioButton;
    private LineChart mChart;
    private TaskGetRecords mTask;
    /**
     * Held by doInBackground while it clears and refills both record lists, so two loads cannot
     * fill them at the same time.
     */
    private final Object recordsLock = new Object();
    private LinearLayout llMaxTempLegend;
    private LinearLayout llMinTempLegend;

    /**
     * Holds one row per queried interval in time order, filled only inside doInBackground and read
     * back in onPostExecute.
     */
    private List<DGThermometerRecordsRow> dailyRecords = new ArrayList<>();
    private List<DGThermometerRecordsRow> weeklyRecords = new ArrayList<>();
    /**
     * Compared case-insensitively with "celsius" and "farenheit". Any other value still gets the
     * Fahrenheit label but no conversion.
     */
    private String temperatureUnit;


    public static FragmentTrendsThermometer newInstance() {
        FragmentTrendsThermometer fragment = new FragmentTrendsThermometer();
        // The arguments Bundle is empty; nothing here reads it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_trends_thermometer, container, false);
        initComponents(view);
        // The listener is attached only after initComponents has checked the daily button, so that
        // setChecked does not fire onCheckedChanged and start a second load alongside the one
        // below.
        initListeners();
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_thermometer_stats));
        // Loads the daily view first, matching the radio button checked in initComponents.
        callToTaskGetRecords(DAILY);
        return view;
    }

    private void initComponents(View v) {
        mRadioButton = (SegmentedRadioGroup) v.findViewById(R.id.thermometer_proposal_segment_radiobutton);
        mChart = (LineChart) v.findViewById(R.id.thermometer_chart_first);
        llMaxTempLegend = (LinearLayout) v.findViewById(R.id.thermometer_trends_llMaxtemp);
        llMinTempLegend = (LinearLayout) v.findViewById(R.id.thermometer_trends_llMintemp);
        thermometer_trends_legend = (LinearLayout) v.findViewById(R.id.thermometer_trends_legend);
        thermometer_chart_first_container = (RelativeLayout) v.findViewById(R.id.thermometer_chart_first_container);
        thermometer_txtNoDataAvailable = (TextView) v.findViewById(R.id.thermometer_txtNoDataAvailable);

        Typeface typeFace_daily = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((RadioButton)v.findViewById(R.id.thermometer_radio_trend_daily))
                .setTypeface(typeFace_daily);
        ((RadioButton)v.findViewById(R.id.thermometer_radio_trend_weekly))
                .setTypeface(typeFace_daily);
        ((RadioButton)v.findViewById(R.id.thermometer_radio_trend_daily))
                .setChecked(true);
        try {
            // Any exception while reading the setting, for example a missing user or setting list,
            // falls back to Celsius.
            temperatureUnit = DagaApplication.getInstance().getActualUser().getSettingList().getStringSetting("config_thermometer_unit");
        } catch (Exception e) {
            temperatureUnit = "celsius";
        }

        if (Utils.isDoctivi()) {
            // Only recolours the maximum-temperature legend marker, using chart_secondary.
            v.findViewById(R.id.max_temp_legend).setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.chart_secondary)));
        }
    }

    private void initListeners () {

        mRadioButton.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        if (Utils.isDkvUser()) {
            // Hides the device chooser from the shared devices menu when Utils.isDkvUser is true.
            MenuItem menuItem = menu.findItem(R.id.choose_device);
            menuItem.setVisible(false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (radioGroup == mRadioButton) {
            // Cancels the previous load before starting a new one, so an older interval's result
            // is less likely to overwrite the chart for the newly selected one.
            if (mTask != null) mTask.cancel(true);
            if (checkedId == R.id.thermometer_radio_trend_daily) {
                callToTaskGetRecords(DAILY);
            } else if (checkedId == R.id.thermometer_radio_trend_weekly) {
                callToTaskGetRecords(WEEKLY);
            }
        }
    }

    private void callToTaskGetRecords (int timeInterval) {
        mTask = new TaskGetRecords(timeInterval);
        // On Honeycomb and later the task is sent explicitly to the thread pool executor. Older
        // versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        else
            mTask.execute((Void) null);
    }

    private class TaskGetRecords extends FewlapsAsyncTask<Void, Void, Void> {

        /**
         * Either DAILY or WEEKLY. It selects which list is filled and how it is charted.
         */
        int dataType;

        public TaskGetRecords(int dataType) {
            this.dataType = dataType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The maximum/minimum legend rows only apply to the two-series weekly chart.
            if (dataType == DAILY) {
                llMaxTempLegend.setVisibility(View.GONE);
                llMinTempLegend.setVisibility(View.GONE);
            } else if (dataType == WEEKLY) {
                llMaxTempLegend.setVisibility(View.VISIBLE);
                llMinTempLegend.setVisibility(View.VISIBLE);
            }
            // Disables the radio group during the load. onPostExecute re-enables it at its end in
            // every branch.
            lockView(true);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both lists are emptied under the lock before every load, whichever interval is
            // requested, so a cancelled load still running never mixes in.
            synchronized (recordsLock) {
                dailyRecords.clear();
                weeklyRecords.clear();
                if (dataType == DAILY)
                    calculateDailyData();
                else if (dataType == WEEKLY)
                    calculateWeeklyData();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A row is added for every interval even when it holds no readings, so the emptiness
            // check counts the records inside the rows rather than the rows themselves.
            int recordCount = 0;
            if (dataType == DAILY) {
                for (DGThermometerRecordsRow aux : dailyRecords) {
                    recordCount += aux.getRecords().size();
                }
                // isAdded guards the calls to getResources and getString, which need the fragment
                // to be attached.
                if (recordCount > 0 && isAdded()) {
                    thermometer_chart_first_container.setVisibility(View.VISIBLE);
                    thermometer_txtNoDataAvailable.setVisibility(View.GONE);
                    thermometer_trends_legend.setVisibility(View.VISIBLE);

                    LinkedHashMap<String, Double> hmelems = new LinkedHashMap<>();
                    for (int i = 0; i < dailyRecords.size(); i++) {
                        Double temperature = dailyRecords.get(i).getIntervalAverageTemperatureInCelsius();
                        if (temperatureUnit.equalsIgnoreCase("farenheit")) {
                            // A zero average is kept as 0 rather than converted to 32. This keeps
                            // it recognisable as "no reading" for the check below.
                            temperature = temperature != 0 ? (double) TemperatureUtils.celsiusToFahrenheit(temperature) : 0;
                        }
                        if (temperature <= 0) {
                            // Empty or non-positive intervals are plotted at -1.0 rather than 0.
                            // For example, a half hour with no readings averages 0 and becomes
                            // -1.0.
                            temperature = -1.0;
                        }
                        // Only the first label carries the date. The rest show just the time, e.g.
                        // "14/03 14:30" followed by "15:00".
                        SimpleDateFormat f = i == 0 ? new SimpleDateFormat("dd/MM HH:mm") : new SimpleDateFormat("HH:mm");
                        String date = f.format(dailyRecords.get(i).getIntervalStart());
                        hmelems.put(date, temperature);
                    }

                    // Any unit other than "celsius" selects the Fahrenheit label.
                    String unitString = temperatureUnit.equalsIgnoreCase("celsius") ? getResources().getString(R.string.temperature_unit_celsius) : getResources().getString(R.string.temperature_unit_fahrenheit);

                    List<LinkedHashMap<String, Double>> data = new ArrayList<>();
                    data.add(hmelems);
                    List<String> legend = new ArrayList<>();
                    legend.add(getString(R.string.temperature_unit));

                    // A single series labelled with the unit name. The final flag is false here
                    // and true in the two-series weekly chart.
                    ChartUtils.createTrendsChart(getContext(), mChart, data, legend, unitString, false);
                } else {
                    if (isAdded()) {
                        thermometer_chart_first_container.setVisibility(View.GONE);
                        thermometer_txtNoDataAvailable.setVisibility(View.VISIBLE);
                        thermometer_trends_legend.setVisibility(View.GONE);

                    }
                }
            } else if (dataType == WEEKLY) {
                for (DGThermometerRecordsRow aux : weeklyRecords) {
                    recordCount += aux.getRecords().size();
                }
                if (recordCount > 0 && isAdded()) {
                    thermometer_chart_first_container.setVisibility(View.VISIBLE);
                    thermometer_txtNoDataAvailable.setVisibility(View.GONE);
                    thermometer_trends_legend.setVisibility(View.VISIBLE);

                    LinkedHashMap<String, Double> hmMinTemp = new LinkedHashMap<>();
                    LinkedHashMap<String, Double> hmMaxTemp = new LinkedHashMap<>();

                    for (int i = 0; i < weeklyRecords.size(); i++) {
                        // Unlike the daily view, weekly minimums and maximums are not replaced by
                        // -1.0. A zero stays 0 in both units.
                        Double min = weeklyRecords.get(i).getMinTempCelsius();
                        Double max = weeklyRecords.get(i).getMaxTempCelsius();
                        if (temperatureUnit.equalsIgnoreCase("farenheit")) {
                            min = min != 0 ? (double) TemperatureUtils.celsiusToFahrenheit(min) : 0;
                            max = max != 0 ? (double) TemperatureUtils.celsiusToFahrenheit(max) : 0;
                        }
                        SimpleDateFormat f = new SimpleDateFormat("dd/MM");
                        String date = f.format(weeklyRecords.get(i).getIntervalStart());
                        // Both maps share the same day keys, so the two series line up point for
                        // point.
                        hmMinTemp.put(date, min);
                        hmMaxTemp.put(date, max);
                    }

                    String unitString = temperatureUnit.equalsIgnoreCase("celsius") ? getResources().getString(R.string.temperature_unit_celsius) : getResources().getString(R.string.temperature_unit_fahrenheit);

                    List<LinkedHashMap<String, Double>> data = new ArrayList<>();
                    // Maximum goes first and minimum second, matching the order of the legend
                    // strings added below.
                    data.add(hmMaxTemp);
                    data.add(hmMinTemp);
                    List<String> legend = new ArrayList<>();
                    legend.add(getString(R.string.max_temperature_legend));
                    legend.add(getString(R.string.min_temperature_legend));

                    ChartUtils.createTrendsChart(getContext(), mChart, data, legend, unitString, true);

                } else {
                    if (isAdded()) {
                        thermometer_chart_first_container.setVisibility(View.GONE);
                        thermometer_txtNoDataAvailable.setVisibility(View.VISIBLE);
                        thermometer_trends_legend.setVisibility(View.GONE);
                    }
                }
            }
            // Runs for both interval types and for both the chart and the no-data branches.
            lockView(false);
        }
    }

    /**
     * Calculates the daily statistics for thermometer data. In a gap of 30 mins
     */
    private void calculateDailyData() {
        Calendar nowCal = Calendar.getInstance();
        Calendar yesterdayCal = Calendar.getInstance();
        // Example: at 14:47 today this gives 14:47 yesterday, which is then rounded down to 14:30
        // below.
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1); // Start 24 hs before now

        String token = DagaApplication.getInstance().getUserData().getToken();
        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        long maxGap = 30 * 60 * 1000; // 30 minutes
        // Calculate the last 24 hs
        long initDate = yesterdayCal.getTimeInMillis() / maxGap * maxGap; // Round down to the half hour
        long endDate = initDate + maxGap;
        long now = nowCal.getTimeInMillis();

        // Only whole half hours that ended before now are queried. From 14:30 yesterday, with now
        // at 14:47, the last interval is 14:00–14:30 today, giving 48 rows. The current partial
        // half hour is left out.
        while (endDate < now) { // Up to now
            // Get max and min data between both dates and add the result to the list
            DGThermometerRecordsRow result = dbManager.getMaxMinThermometerTempBetweenDates(token, initDate, endDate);
            dailyRecords.add(result);
            initDate += maxGap;
            endDate += maxGap;
        }
    }

    /**
     * Calculates the weekly statistics for thermometer data.
     * The displayed data covers one-day intervals for the last 7 days, today included.
     */
    private void calculateWeeklyData() {

        String token = DagaApplication.getInstance().getUserData().getToken();
        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        // Begin - midnight 7 days before current day
        Calendar calendarInit = Calendar.getInstance();
        // Starts one day earlier than the first interval because the loop below moves both dates
        // forward before each query.
        calendarInit.add(Calendar.DAY_OF_YEAR, -7);
        calendarInit.set(Calendar.HOUR_OF_DAY, 0); // Truncate to midnight
        calendarInit.set(Calendar.MINUTE, 0);
        calendarInit.set(Calendar.SECOND, 0);
        calendarInit.set(Calendar.MILLISECOND, 0);

        // End - midnight 6 days before current day
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.add(Calendar.DAY_OF_YEAR, -6);
        calendarEnd.set(Calendar.HOUR_OF_DAY, 0); // Truncate to midnight
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.SECOND, 0);
        calendarEnd.set(Calendar.MILLISECOND, 0);

        // Each query spans midnight to midnight. The first interval runs from six days ago to five
        // days ago, and the seventh from midnight today to midnight tomorrow.
        for (int i = 0; i<7; i++) {
            calendarInit.add(Calendar.DAY_OF_YEAR, 1); // move the begin date one day forward
            calendarEnd.add(Calendar.DAY_OF_YEAR, 1); // move the end date one day forward

            // Get max and min data between both dates and add the result to the list
            DGThermometerRecordsRow result = dbManager.getMaxMinThermometerTempBetweenDates(token, calendarInit.getTimeInMillis(), calendarEnd.getTimeInMillis());
            weeklyRecords.add(result);
        }
    }

    /**
     * Shows the progress indicator while locked and disables interval switching, so a new load
     * cannot start until the current one finishes.
     */
    public void lockView(boolean lock) {
        showProgress(lock);
        mRadioButton.setEnabled(!lock);
    }

    /**
     * Takes the largest value across both maps, starting from 0, truncates it and adds 5. For
     * example, values of 37.8 and 36.2 give 37 + 5 = 42, and two empty maps give 5.
     */
    private int calculateMaxHeight(LinkedHashMap<String, Double> hmRecords1, LinkedHashMap<String, Double> hmRecords2){
        Double aux = 0.0;

        for(Double value : hmRecords1.values()){
            aux = Math.max(aux, value);
        }
        for(Double value : hmRecords2.values()){
            aux = Math.max(aux, value);
        }

        return aux.intValue() + 5;
    }

}
