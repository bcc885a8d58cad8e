/*
 * Shows today's bracelet activity as four summary tiles (steps, distance, calories, sleep) and a
 * bar chart of the chosen metric broken down by hour. onCreateView binds the views, wires each
 * tile to selectMode and calls initGUI, which draws the chart and starts TaskGetRecords. The task
 * resets the shared totals and dataByHours, queries the database once per hour window from local
 * midnight, and builds one BraceletDataByHour per hour. On finish it writes the totals into the
 * tiles and redraws. showChart rebuilds the chart input from dataByHours whenever the mode
 * changes, labelling each bar with a time counted from chartInitialDate.
 */
package es.zenravia.daga.fragments.devices;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.ChartUtils;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentBraceletTodayStats extends BaseFragment {

    //Fragment logging tag
    private final static String TAG = FragmentBraceletTodayStats.class.getSimpleName();

    /**
     * Epoch millis of local midnight of the current day, set by TaskGetRecords.doInBackground;
     * showChart labels the first bar with it and each later bar one hour further on. It stays 0
     * until the task has run, but dataByHours is empty then, so no label is built from it.
     */
    private long chartInitialDate;

    /**
     * Mode codes passed to selectMode and stored in modeSelected; showChart switches on them to
     * choose which BraceletDataByHour field to plot and which legends and unit to pass to
     * ChartUtils.
     */
    private final static int MODE_STEPS = 0;
    private final static int MODE_DISTANCE = 1;
    private final static int MODE_CALORIES = 2;
    private final static int MODE_SLEEP = 3;

    /**
     * The last mode given to selectMode; showChart reads it, so a redraw after loading keeps the
     * tile the user picked.
     */
    private int modeSelected;

    TextView braceletStats_todayTitle;
    TextView braceletStats_stepsTitle;
    TextView braceletStats_stepsValue;
    TextView braceletStats_stepsUnit;
    TextView braceletStats_distanceValue;
    TextView braceletStats_distanceUnit;
    TextView braceletStats_caloriesValue;
    TextView braceletStats_caloriesUnit;
    TextView braceletStats_sleepValue;
    TextView braceletStats_sleepUnit;
    BarChart braceletStats_chart;

    LinearLayout braceletStats_stepsContainer;
    LinearLayout braceletStats_distanceContainer;
    LinearLayout braceletStats_caloriesContainer;
    LinearLayout braceletStats_sleepContainer;

    /**
     * Totals for one hour window of today, filled by doInBackground; index is the hour offset from
     * midnight (0 to 23), and sleepDuration includes deepSleepDuration.
     */
    private static class BraceletDataByHour {
        public int index;
        public int steps;
        public double calories;
        public double distance;
        public int sleepDuration;
        public int deepSleepDuration;
    }

    /**
     * Whole-day sums accumulated hour by hour in doInBackground, reset in onPreExecute, and shown
     * in the tiles by onPostExecute.
     */
    private int totalSteps;
    private double totalCalories;
    private double totalDistance;
    private int totalDuration;
    private int totalDeepDuration;
    /**
     * Hour buckets in chronological order; showChart relies on this order because it pairs the
     * n-th entry with the n-th hour after chartInitialDate.
     */
    private List<BraceletDataByHour> dataByHours = new ArrayList<>();

    /**
     * Create a new instance of this fragment
     * @return
     * A new instance of fragment FragmentBraceletTodayStats.
     */
    public static FragmentBraceletTodayStats newInstance() {
        // The arguments Bundle is empty; the fragment takes no parameters and reads today's data
        // itself.
        FragmentBraceletTodayStats fragment = new FragmentBraceletTodayStats();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentBraceletTodayStats() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Views are bound from this layout in initComponents, which must run before initListeners
        // and initGUI because both dereference the bound fields.
        View view = inflater.inflate(R.layout.fragment_main_bracelet_today_stats, container, false);

        // Needed for onCreateOptionsMenu to be called, where the device chooser item is hidden.
        setHasOptionsMenu(true);

        // Set up the toolbar
        super.setUpToolbar(getString(R.string.title_bracelet_main));

        initComponents(view);

        initListeners();

        initGUI();

        return view;
    }

    /**
     * Initialize all gui components of this fragment
     * @param v
     * The view to use
     */
    private void initComponents(View v){
        braceletStats_todayTitle = (TextView) v.findViewById(R.id.braceletStats_todayTitle);
        braceletStats_stepsTitle = (TextView) v.findViewById(R.id.braceletStats_stepsTitle);
        braceletStats_stepsValue = (TextView) v.findViewById(R.id.braceletStats_stepsValue);
        braceletStats_stepsUnit = (TextView) v.findViewById(R.id.braceletStats_stepsUnit);
        braceletStats_distanceValue = (TextView) v.findViewById(R.id.braceletStats_distanceValue);
        braceletStats_distanceUnit = (TextView) v.findViewById(R.id.braceletStats_distanceUnit);
        braceletStats_caloriesValue = (TextView) v.findViewById(R.id.braceletStats_caloriesValue);
        braceletStats_caloriesUnit = (TextView) v.findViewById(R.id.braceletStats_caloriesUnit);
        braceletStats_sleepValue = (TextView) v.findViewById(R.id.braceletStats_sleepValue);
        braceletStats_sleepUnit = (TextView) v.findViewById(R.id.braceletStats_sleepUnit);
        braceletStats_chart = (BarChart) v.findViewById(R.id.braceletStats_chart);

        braceletStats_stepsContainer = (LinearLayout) v.findViewById(R.id.braceletStats_stepsContainer);
        braceletStats_distanceContainer = (LinearLayout) v.findViewById(R.id.braceletStats_distanceContainer);
        braceletStats_caloriesContainer = (LinearLayout) v.findViewById(R.id.braceletStats_caloriesContainer);
        braceletStats_sleepContainer = (LinearLayout) v.findViewById(R.id.braceletStats_sleepContainer);
    }

    /**Initialize the listeners of all views*/
    private void initListeners(){
        // Each tile switches the highlighted tile and replots the chart with that tile's metric;
        // lockView disables these tiles while the records load.
        braceletStats_stepsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode(MODE_STEPS);
            }
        });
        braceletStats_distanceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode(MODE_DISTANCE);
            }
        });
        braceletStats_caloriesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode(MODE_CALORIES);
            }
        });
        braceletStats_sleepContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode(MODE_SLEEP);
            }
        });

    }

    /**
     * This method must be called to show all data in the GUI
     */
    public void initGUI(){
        // The records load in the background, so selectMode first draws the chart from whatever
        // dataByHours holds before the task starts; onPostExecute redraws it once the 24 hours
        // are loaded.
        selectMode(MODE_STEPS);
        // The (Void) null cast passes a single null element to the varargs parameter.
        new TaskGetRecords().execute((Void) null);
    }

    /**
     * Method to be called when a mode is selected
     * @param mode
     * The mode selected
     */
    private void selectMode(int mode){
        // Stored before drawing because showChart reads the mode from this field, not from a
        // parameter.
        this.modeSelected = mode;
        Drawable selectedBgDrawable;
        Drawable notSelectedBgDrawable;

        int selectedColor;
        // Colors are inverted on selection: unselected tiles get the plain background with
        // selectedColor text, and the chosen tile gets the selected background with whitegrey
        // text.
        int notSelectedColor = ContextCompat.getColor(getContext(), R.color.whitegrey);
        // When Utils.isDkvUser() returns true, the dkv_green color and the _dkv background
        // drawables are used in place of the default ones.
        if(Utils.isDkvUser()) {
            selectedColor = ContextCompat.getColor(getContext(), R.color.dkv_green);
            notSelectedBgDrawable = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg_dkv);
            selectedBgDrawable = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg_dkv);
        } else {
            selectedColor = ContextCompat.getColor(getContext(), R.color.backgound_selected);
            notSelectedBgDrawable = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg);
            selectedBgDrawable = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg);
        }


        //Set all backgrounds to not selected
        braceletStats_stepsContainer.setBackground(notSelectedBgDrawable);
        braceletStats_distanceContainer.setBackground(notSelectedBgDrawable);
        braceletStats_caloriesContainer.setBackground(notSelectedBgDrawable);
        braceletStats_sleepContainer.setBackground(notSelectedBgDrawable);

        // Every tile is first reset to the unselected look so that only the branch below marks the
        // new choice; without this the previously chosen tile would stay highlighted.
        braceletStats_stepsValue.setTextColor(selectedColor);
        braceletStats_stepsUnit.setTextColor(selectedColor);

        braceletStats_distanceValue.setTextColor(selectedColor);
        braceletStats_distanceUnit.setTextColor(selectedColor);

        braceletStats_caloriesValue.setTextColor(selectedColor);
        braceletStats_caloriesUnit.setTextColor(selectedColor);

        braceletStats_sleepValue.setTextColor(selectedColor);
        braceletStats_sleepUnit.setTextColor(selectedColor);

        if(mode == MODE_STEPS){
            braceletStats_stepsContainer.setBackground(selectedBgDrawable);
            braceletStats_stepsValue.setTextColor(notSelectedColor);
            braceletStats_stepsUnit.setTextColor(notSelectedColor);
            // braceletStats_stepsTitle acts as the heading for whichever metric is selected, so
            // each branch rewrites it.
            braceletStats_stepsTitle.setText(getString(R.string.stepsTitle));
        } else if(mode == MODE_DISTANCE){
            braceletStats_distanceContainer.setBackground(selectedBgDrawable);
            braceletStats_distanceValue.setTextColor(notSelectedColor);
            braceletStats_distanceUnit.setTextColor(notSelectedColor);
            braceletStats_stepsTitle.setText(getString(R.string.distance_title));
        } else if(mode == MODE_CALORIES){
            braceletStats_caloriesContainer.setBackground(selectedBgDrawable);
            braceletStats_caloriesValue.setTextColor(notSelectedColor);
            braceletStats_caloriesUnit.setTextColor(notSelectedColor);
            braceletStats_stepsTitle.setText(getString(R.string.caloriesTitle));
        } else if(mode == MODE_SLEEP) {
            braceletStats_sleepContainer.setBackground(selectedBgDrawable);
            braceletStats_sleepValue.setTextColor(notSelectedColor);
            braceletStats_sleepUnit.setTextColor(notSelectedColor);
            braceletStats_stepsTitle.setText(getString(R.string.sleep));
        }

        //Update the chart
        showChart();
    }

    /**Show the chart with the selected datatype*/
    private void showChart(){

        // This returns early when the fragment is not attached, because getString and getContext
        // below need an attached fragment; this can happen when the background task finishes after
        // the user has left the screen.
        if(!isAdded()){
            return;
        }
        //Get the date in which we will start to show the chart
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(chartInitialDate);
        // Insertion-ordered maps keep the bars in hour order. Non-sleep modes use the single-value
        // map, and sleep uses the list map of light and deep values per hour.
        LinkedHashMap<String, Double> optionDataByHours = new LinkedHashMap<>();
        LinkedHashMap<String, List<Double>> optionSleepDataByHours = new LinkedHashMap<String, List<Double>>();
        List<String> legends = new ArrayList<>();
        // In sleep mode the unit is minutes and two legends are passed, one for each stacked
        // value, in the same order as each hourData list.
        String unit = "";

        switch(modeSelected){
            case MODE_STEPS:
                unit = getString(R.string.steps_label);
                legends.add(unit);
                break;
            case MODE_DISTANCE:
                unit = getString(R.string.distance_unit);
                legends.add(unit);
                break;
            case MODE_CALORIES:
                unit = getString(R.string.caloriesUnit);
                legends.add(unit);
                break;
            case MODE_SLEEP:
                unit = getString(R.string.minutes_abbreviation);
                legends.add(getString(R.string.light_sleep));
                legends.add(getString(R.string.deep_sleep));
                break;
        }

        for(BraceletDataByHour data:dataByHours){
            // The label is taken before the calendar advances, so entry 0 is labelled with
            // midnight, entry 1 with 01:00, and so on.
            String key = AppConstants.timeFormatter.format(cal.getTimeInMillis());
            cal.add(Calendar.HOUR_OF_DAY, 1);
            switch(modeSelected) {
                case MODE_STEPS:
                    optionDataByHours.put(key, (double)data.steps);
                    break;
                case MODE_DISTANCE:
                    optionDataByHours.put(key, data.distance);
                    break;
                case MODE_CALORIES:
                    optionDataByHours.put(key, data.calories);
                    break;
                case MODE_SLEEP:
                    // Light sleep is the remainder after deep sleep; for example, 50 total with 20
                    // deep gives bars of 30 light and 20 deep.
                    double lightSleep = data.sleepDuration - data.deepSleepDuration;
                    double deepSleep = data.deepSleepDuration;
                    List<Double> hourData = new ArrayList<>();
                    hourData.add(lightSleep);
                    hourData.add(deepSleep);
                    optionSleepDataByHours.put(key, hourData);

                    break;
            }
        }

        // Sleep needs the stacked-chart builder because each hour carries two values; the other
        // modes pass one value per hour.
        if(modeSelected == MODE_SLEEP){
            ChartUtils.createBraceletSleepChart(getContext(), braceletStats_chart, optionSleepDataByHours, legends, unit);
        } else {
            ChartUtils.createBraceletChart(getContext(), braceletStats_chart, optionDataByHours, legends, unit);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_devices, menu);

        // Hide the device chooser
        MenuItem deviceItem = menu.findItem(R.id.choose_device);
        deviceItem.setVisible(false);
    }

    /**
     * Lock this view
     * @param lock
     * True to lock the layout
     */
    public void lockView(boolean lock){
        // The tiles are disabled while loading, so the mode cannot change while dataByHours is
        // being rebuilt.
        showProgress(lock);

        braceletStats_stepsContainer.setEnabled(!lock);
        braceletStats_distanceContainer.setEnabled(!lock);
        braceletStats_caloriesContainer.setEnabled(!lock);
        braceletStats_sleepContainer.setEnabled(!lock);
    }

    private class TaskGetRecords extends FewlapsAsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
            // Totals and buckets are cleared before each load because doInBackground only adds to
            // them; a second run would otherwise double every value and append 24 more hours.
            totalSteps = 0;
            totalCalories = 0.0;
            totalDistance = 0.0;
            totalDuration = 0;
            totalDeepDuration = 0;
            dataByHours.clear();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            //Get all records of today, hour by hour
            Calendar startDate = Calendar.getInstance();

            //Clean calendar to get only the starting date
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

            Calendar endDate = Calendar.getInstance();
            // endDate starts one hour after startDate; both move forward together at the end of
            // each iteration, so every query covers one [hour, hour+1) window.
            endDate.setTimeInMillis(startDate.getTimeInMillis());
            endDate.add(Calendar.HOUR_OF_DAY, 1);

            //The starting date of this chart is today at 00:00:00:000
            chartInitialDate = startDate.getTimeInMillis();

            ArrayList<DGStepsRecord> stepsRecords;
            DGStepsRecord stepsRecord;

            ArrayList<DGSleepRecord> sleepRecords;
            DGSleepRecord sleepRecord;

            int steps;
            double calories;
            double distance;
            int duration;
            int deepDuration;
            // 24 iterations give 24 buckets, one per hour from midnight, each from two database
            // queries: steps records and sleep records.
            for(int hour = 0;hour < 24;hour++){
                steps = 0;
                calories = 0.0;
                distance = 0.0;
                duration = 0;
                deepDuration = 0;
                //Get all steps records for each hour (data type 2)
                stepsRecords = (ArrayList<DGStepsRecord>) dbManager
                        .readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(),
                                2, startDate, endDate);

                // Steps, calories and distance are summed over every steps record in the window;
                // an hour with no records yields zeros, and its bucket is still added, so the
                // chart keeps 24 slots.
                for(Iterator<DGStepsRecord> stepsIterator = stepsRecords.iterator(); stepsIterator.hasNext(); ) {
                    stepsRecord = stepsIterator.next();
                    steps += stepsRecord.getSteps();
                    calories += stepsRecord.getCalories();
                    distance += stepsRecord.getDistance();
                }

                //Get all sleep records for each hour (data type 3)
                sleepRecords = (ArrayList<DGSleepRecord>) dbManager
                        .readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(),
                                3, startDate, endDate);

                for(Iterator<DGSleepRecord> sleepIterator = sleepRecords.iterator(); sleepIterator.hasNext(); ) {
                    sleepRecord = sleepIterator.next();
                    // Only records whose deepness is 0 count toward deepDuration, while all
                    // records count toward duration, so deepDuration never exceeds duration for
                    // the hour.
                    if(sleepRecord.getDeepness() == 0){
                        deepDuration += sleepRecord.getDuration();
                    }
                    duration += sleepRecord.getDuration();
                }

                totalSteps += steps;
                totalCalories += calories;
                totalDistance += distance;
                totalDuration += duration;
                totalDeepDuration += deepDuration;
                BraceletDataByHour dataByHour = new BraceletDataByHour();
                dataByHour.index = hour;
                dataByHour.steps = steps;
                dataByHour.calories = calories;
                dataByHour.distance = distance;
                dataByHour.sleepDuration = duration;
                dataByHour.deepSleepDuration = deepDuration;

                dataByHours.add(dataByHour);

                //Move to next hour
                startDate.add(Calendar.HOUR_OF_DAY, 1);
                endDate.add(Calendar.HOUR_OF_DAY, 1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            lockView(false);

            // Distance and calories are shown with one decimal in the default locale; for example,
            // 3.456 becomes "3.5", or "3,5" where a comma is the decimal separator.
            braceletStats_stepsValue.setText(String.valueOf(totalSteps));
            braceletStats_distanceValue.setText(String.format("%.1f", totalDistance));
            braceletStats_caloriesValue.setText(String.format("%.1f", totalCalories));
            // Sleep is shown as the percentage of deep sleep in total sleep, truncated toward
            // zero; for example, 90 deep of 360 total gives 25%, and 100 of 300 gives 33.33, shown
            // as 33%. It stays 0% when there is no sleep, which avoids dividing by zero.
            int sleepPercent = 0;
            if(totalDuration != 0) {
                // The value is copied into a double before dividing; integer division would give 0
                // for any deep total smaller than the overall total.
                double division = totalDeepDuration;
                division /= totalDuration;
                division *= 100;
                sleepPercent = (int) division;
            }
            braceletStats_sleepValue.setText(sleepPercent + "%");

            //Show the chart
            showChart();
        }
    }
}
