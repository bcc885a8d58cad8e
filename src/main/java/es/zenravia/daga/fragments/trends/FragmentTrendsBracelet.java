/*
 * Shows bracelet trends as four line charts (steps, calories, sleep and heart rate) averaged over
 * a chosen week, month or year. Picking a period in the segmented group cancels any running
 * TaskGetRecords and starts a new one with 7, 30 or 365 days. Its background step, holding
 * recordsLock, empties initialRecords and finalRecords, then averageDays has calculateInfo read
 * three record types and merge them per day, and buckets those days into RecordsGroup spans. Back
 * on the UI thread each group's averages become label-keyed maps handed to ChartUtils, or the
 * no-data text is shown when no day landed in any group.
 */
package es.zenravia.daga.fragments.trends;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGBraceletDataForOneDay;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.controls.SegmentedRadioGroup;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.ChartUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentTrendsBracelet extends BaseFragment implements RadioGroup.OnCheckedChangeListener{

    protected SegmentedRadioGroup segmentTrends;
    private LinearLayout llChartLayouts;
    private LineChart chart_steps, chart_calories, mChartSleep, mChartHeartRate;
    private TextView txtNoDataAvailable;
    /**
     * The most recently started load; it is replaced on each period change after the previous one
     * has been cancelled.
     */
    private TaskGetRecords task;
    /**
     * Held for the whole clear-and-rebuild in doInBackground, so two loads started close together
     * rebuild the lists one after the other instead of interleaving.
     */
    private final Object recordsLock = new Object();
    /**
     * Per-day merged bracelet data for the whole period; calculateInfo replaces it with the list
     * BraceletUtils returns rather than filling the cleared one.
     */
    private ArrayList<DGBraceletDataForOneDay> initialRecords = new ArrayList<>();
    /**
     * Spans covering the period, newest first while averageDays fills them and oldest first after
     * it reverses them, which is the left-to-right order of the chart labels.
     */
    private ArrayList<RecordsGroup> finalRecords = new ArrayList<>();

    public static FragmentTrendsBracelet newInstance(){
        FragmentTrendsBracelet f = new FragmentTrendsBracelet();
        Bundle b = new Bundle();
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_trends_bracelet, container, false);

        initComponents(view);
        // The listener has to be registered before the week button is checked below.
        initListeners();
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_bracelet_stats));

        RadioButton rb = view.findViewById(R.id.bracelet_rbTrendWeek);
        // Checking the week button after initListeners is what fires onCheckedChanged and starts
        // the first seven-day load.
        rb.setChecked(true);

        return view;
    }

    private void initComponents(View view) {
        segmentTrends = view.findViewById(R.id.bracelet_proposal_segment_radiobutton);

        llChartLayouts = view.findViewById(R.id.bracelet_all_chart);

        chart_steps = view.findViewById(R.id.bracelet_chartSteps);
        chart_calories = view.findViewById(R.id.bracelet_chartCalories);
        mChartSleep = view.findViewById(R.id.bracelet_chartTotalSleep);
        mChartHeartRate = view.findViewById(R.id.bracelet_chartHeartRate);

        txtNoDataAvailable = view.findViewById(R.id.bracelet_txtNoDataAvailable);

        Typeface typeface = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((RadioButton) view.findViewById(R.id.bracelet_rbTrendWeek)).setTypeface(typeface);
        ((RadioButton) view.findViewById(R.id.bracelet_rbTrendMonth)).setTypeface(typeface);
        ((RadioButton) view.findViewById(R.id.bracelet_rbTrendYear)).setTypeface(typeface);
        ((TextView) view.findViewById(R.id.bracelet_txtNoDataAvailable)).setTypeface(typeface);

        View totalSleepLegend, deepSleepLegend, minHeartRateLegend, maxHeartRateLegend;

        totalSleepLegend = view.findViewById(R.id.total_sleep_legend);
        deepSleepLegend = view.findViewById(R.id.deep_sleep_legend);
        minHeartRateLegend = view.findViewById(R.id.min_heart_rate_legend);
        maxHeartRateLegend = view.findViewById(R.id.max_heart_rate_legend);

        // In each branch the two legend squares of a chart get different colours so the paired
        // series (total and deep sleep, minimum and maximum heart rate) can be told apart; the
        // heart-rate legends reuse the sleep colours.
        if (Utils.isDkvUser()) {
            totalSleepLegend.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.legend_systolic_dkv));
            deepSleepLegend.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.legend_diastolic_dkv));

            minHeartRateLegend.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.legend_systolic_dkv));
            maxHeartRateLegend.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.legend_diastolic_dkv));

            int dgColor = ContextCompat.getColor(getContext(), R.color.dkv_green);
            ((TextView) view.findViewById(R.id.bracelet_chartStepsTitle)).setTextColor(dgColor);
            ((TextView) view.findViewById(R.id.bracelet_chartCaloriesTitle)).setTextColor(dgColor);
            ((TextView) view.findViewById(R.id.bracelet_chartSleepTitle)).setTextColor(dgColor);
        } else {
            totalSleepLegend.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.chartwhitelegend));
            deepSleepLegend.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.chartbluelegend));

            minHeartRateLegend.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.chartwhitelegend));
            maxHeartRateLegend.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.chartbluelegend));

            // Only the second legend of each pair is tinted, so the first keeps the colour of its
            // drawable.
            if (Utils.isDoctivi()) {
                deepSleepLegend.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.chart_secondary)));
                maxHeartRateLegend.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.chart_secondary)));
            }
        }
    }

    private void initListeners() {
        segmentTrends.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // The device chooser is hidden under the same check that picks the solid legend colours
        // and green titles in initComponents.
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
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

    @Override
    public void onCheckedChanged(RadioGroup radio, int checkedId) {
        // Each branch passes the day count that averageDays switches on; a checked id matching no
        // branch, such as -1 after the check is cleared, starts nothing and leaves task pointing
        // at the cancelled load.
        if(radio == segmentTrends) {
            if (task != null) {
                task.cancel(true);
            }

            if (checkedId == R.id.bracelet_rbTrendWeek) {
                task = new TaskGetRecords(7);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute((Void) null);
                }
            } else if (checkedId == R.id.bracelet_rbTrendMonth) {
                task = new TaskGetRecords(30);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute((Void) null);
                }
            } else if (checkedId == R.id.bracelet_rbTrendYear) {
                task = new TaskGetRecords(365);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute((Void) null);
                }
            }
        }
    }

    /**
     * On any exception initialRecords keeps whatever it held; after the clear in doInBackground
     * that is an empty list, which leads to the no-data view.
     */
    private void calculateInfo(Calendar start, Calendar end) {
        DBManager dbh = DagaApplication.getInstance().getDbManager();
        try {
            // The three reads differ only in the record type code; each result is cast to
            // ArrayList, and a list of another type would throw and end up in the catch below.
            ArrayList activityData =
                    (ArrayList) dbh.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(),
                            2, start, end);

            ArrayList heartRateData =
                    (ArrayList) dbh.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(),
                            3, start, end);

            ArrayList sleepData =
                    (ArrayList) dbh.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getUserData().getToken(),
                            9, start, end);

            // BraceletUtils combines the activity, heart-rate and sleep lists into one entry per
            // day, which the grouping in averageDays then distributes.
            initialRecords = BraceletUtils.getActivityDataByDays(activityData, heartRateData, sleepData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type is the day count from TaskGetRecords, matched against the AppConstants period
     * constants; a count matching none of them leaves the start at today and groups by single
     * days.
     */
    private void averageDays(int type) {

        Calendar endDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();

        switch (type) {
            case AppConstants.DAYS_MONTH:
                // Going back type - 1 days makes today the last of type days, e.g. a count of 7
                // starts six days back, giving seven calendar days.
                startDate.add(Calendar.DAY_OF_YEAR, -(type - 1));
                break;
            case AppConstants.DAYS_WEEK:
                startDate.add(Calendar.DAY_OF_YEAR, -(type - 1));
                break;
            case AppConstants.DAYS_YEAR:
                // Moving ahead a month, to day 1, then back a year yields twelve month spans: on
                // 15 March the start becomes 1 April of the previous year.
                startDate.add(Calendar.MONTH, 1);
                startDate.set(Calendar.DAY_OF_MONTH, 1);
                startDate.add(Calendar.YEAR, -1);
                break;
            default:
                break;
        }

        // The period runs from 00:00 of the first day to 23:59:00 of today, both with milliseconds
        // cleared.
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);

        // Must run before grouping, since the assignment loop below only sees what calculateInfo
        // stored in initialRecords.
        calculateInfo(startDate, endDate);

        // Groups are built backwards from the end of today, each covering one calendarField step
        // that ends at currentEnd.
        Calendar currentStart = (Calendar) endDate.clone();
        Calendar currentEnd = (Calendar) currentStart.clone();
        int calendarField;

        // Group size: one week for the month view, one month for the year view, one day otherwise
        switch (type) {
            case AppConstants.DAYS_MONTH:
                calendarField = Calendar.WEEK_OF_YEAR;
                break;
            case AppConstants.DAYS_WEEK:
                calendarField = Calendar.DAY_OF_YEAR;
                break;
            case AppConstants.DAYS_YEAR:
                calendarField = Calendar.MONTH;
                break;
            default:
                calendarField = Calendar.DAY_OF_YEAR;
                break;
        }

        currentStart.add(calendarField, -1);
        // Week trace: the first group runs from yesterday 23:59 to today 23:59, and the seventh
        // ends at 23:59 of the first day with its start clamped to that day's midnight; the next
        // end lies before startDate, so the loop stops at seven. Over a 30-day span grouped by
        // weeks the ends fall on today and 7, 14, 21 and 28 days back, giving five groups with the
        // oldest clamped to just over a day.
        while (currentEnd.after(startDate)) {

            if (currentStart.before(startDate)) {
                // Clamping keeps the oldest group from reaching before the period whose records
                // calculateInfo read.
                currentStart = (Calendar) startDate.clone();
            }

            // The constructor copies both times, so moving currentStart and currentEnd afterwards
            // does not change groups already added.
            finalRecords.add(new RecordsGroup(currentStart, currentEnd, type));
            currentStart.add(calendarField, -1);
            currentEnd.add(calendarField, -1);
        }

        for (DGBraceletDataForOneDay record : initialRecords) {
            for (RecordsGroup group : finalRecords) {
                // Each day goes into the first group that contains it and the break stops it being
                // counted twice; a day in no group is dropped.
                if (group.contains(record)) {
                    group.addData(record);
                    break;
                }
            }
        }

        // Reversing puts the oldest group first so the chart runs forward in time.
        Collections.reverse(finalRecords);
    }

    /**
     * days is passed unchanged to averageDays as its type.
     */
    private class TaskGetRecords extends FewlapsAsyncTask<Void, Void, Void> {

        private int days;

        public TaskGetRecords(int days) {
            this.days = days;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows progress and disables the group until onPostExecute unlocks it.
            lockView(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both lists are emptied under the lock before the background work refills them, so
            // results from an earlier period never mix in.
            synchronized (recordsLock) {
                initialRecords.clear();
                finalRecords.clear();
                averageDays(days);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Sums the days held across all groups; zero means no day fell into any span, and the
            // no-data text is shown instead of charts.
            int count = 0;

            for (RecordsGroup group : finalRecords) {
                count += group.getData().size();
            }

            // isAdded is checked because getString and getContext below need the fragment attached
            // to its activity.
            if (count > 0 && isAdded()) {

                txtNoDataAvailable.setVisibility(View.GONE);
                llChartLayouts.setVisibility(View.VISIBLE);

                LinkedHashMap<String, Double> mapStepsAverage = new LinkedHashMap<>();
                LinkedHashMap<String, Double> mapCaloriesAverage = new LinkedHashMap<>();
                LinkedHashMap<String, Double> mapTotalSleepAverage = new LinkedHashMap<>();
                LinkedHashMap<String, Double> mapDeepSleepAverage = new LinkedHashMap<>();
                LinkedHashMap<String, Double> mapMinHeartRateAverage = new LinkedHashMap<>();
                LinkedHashMap<String, Double> mapMaxHeartRateAverage = new LinkedHashMap<>();

                for (int i = 0; i < finalRecords.size(); i++) {

                    // Only the oldest and newest labels carry the year, and only the year view
                    // formats it.
                    boolean showYear = (i == 0) || (i == finalRecords.size() - 1);

                    // The label is the map key, so the LinkedHashMap keeps group order for the x
                    // axis, and two groups with the same label merge into one entry with the later
                    // value.
                    String key = finalRecords.get(i).getFormatedDate(showYear);

                    // Steps arrive as an int and calories as a float, so both are boxed into
                    // Double to match the map type.
                    mapStepsAverage.put(key, new Double(finalRecords.get(i).getAverageSteps()));
                    mapCaloriesAverage.put(key, new Double(finalRecords.get(i).getAverageCalories()));
                    mapTotalSleepAverage.put(key, finalRecords.get(i).getAverageTotalSleep());
                    mapDeepSleepAverage.put(key, finalRecords.get(i).getAverageDeepSleep());
                    mapMinHeartRateAverage.put(key, finalRecords.get(i).getAverageMinHeartRate());
                    mapMaxHeartRateAverage.put(key, finalRecords.get(i).getAverageMaxHeartRate());
                }

                // Each chart takes a list of series maps and a parallel list of legend labels in
                // the same order, plus a title string.
                List<LinkedHashMap<String, Double>> listSteps = new ArrayList<>();
                listSteps.add(mapStepsAverage);
                List<String> labelsSteps = new ArrayList<>();
                labelsSteps.add(getString(R.string.steps_label));
                ChartUtils.createTrendsChart(getContext(), chart_steps, listSteps, labelsSteps, getString(R.string.steps_label), false);

                List<LinkedHashMap<String, Double>> listCalories = new ArrayList<>();
                listCalories.add(mapCaloriesAverage);
                List<String> labelsCalories = new ArrayList<>();
                labelsCalories.add(getString(R.string.kcal_string));
                ChartUtils.createTrendsChart(getContext(), chart_calories, listCalories, labelsCalories, getString(R.string.kcal_string), false);

                // Total and deep sleep share one chart as two series, both in hours from
                // RecordsGroup.
                List<LinkedHashMap<String, Double>> listSleep = new ArrayList<>();
                listSleep.add(mapTotalSleepAverage);
                listSleep.add(mapDeepSleepAverage);
                List<String> labelsSleep = new ArrayList<>();
                labelsSleep.add(getString(R.string.sleep_time));
                labelsSleep.add(getString(R.string.deep_sleep));
                ChartUtils.createTrendsChart(getContext(), mChartSleep, listSleep, labelsSleep, getString(R.string.sleep), false);

                List<LinkedHashMap<String, Double>> listHeartRate = new ArrayList<>();
                listHeartRate.add(mapMinHeartRateAverage);
                listHeartRate.add(mapMaxHeartRateAverage);
                List<String> labelsHeartRate = new ArrayList<>();
                labelsHeartRate.add(getString(R.string.minimum));
                labelsHeartRate.add(getString(R.string.maximum));
                ChartUtils.createTrendsChart(getContext(), mChartHeartRate, listHeartRate, labelsHeartRate, getString(R.string.bpm), false);

            } else {
                // When the fragment is detached nothing is touched, but the view is still unlocked
                // below.
                if (isAdded()) {
                    txtNoDataAvailable.setVisibility(View.VISIBLE);
                    llChartLayouts.setVisibility(View.GONE);
                }
            }

            // Runs on every completion so the progress indicator never stays up after a load.
            lockView(false);
        }
    }

    /**
     * Disabling the group does not disable its buttons, so the period can still be switched
     * during a load: onCheckedChanged cancels the running task and recordsLock keeps the two apart.
     */
    public void lockView(boolean lock) {
        showProgress(lock);
        segmentTrends.setEnabled(!lock);
    }

    /**
     * A time span plus the days that fell inside it; each average divides only by the days it
     * holds, so days without a record do not pull the mean down, and an empty group averages to
     * zero.
     */
    private class RecordsGroup {

        private final Calendar start = Calendar.getInstance();
        private final Calendar end;
        private final int type;
        private List<DGBraceletDataForOneDay> data;

        public RecordsGroup(Calendar start, Calendar end, int type) {
            // Copies only the instant from the given calendars, so the group keeps its own start
            // and end regardless of later changes to the arguments.
            this.start.setTime(start.getTime());
            this.end = Calendar.getInstance();
            this.end.setTime(end.getTime());
            this.type = type;
            this.data = new ArrayList<>();
        }

        public boolean contains(DGBraceletDataForOneDay data) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(data.getDate());
            // Both bounds are exclusive: a day whose timestamp equals the group's start or end is
            // not counted in it.
            return c.after(start) && c.before(end);
        }

        public long getDate() {
            return start.getTimeInMillis();
        }

        public List<DGBraceletDataForOneDay> getData() {
            return data;
        }

        public void setData(List<DGBraceletDataForOneDay> data) {
            this.data = data;
        }

        /**
         * Week and month labels show the group's end date as dd/MM, so a month view labels each
         * seven-day span by its last day; the year view shows the month name, and a type matching
         * no case gives an empty label.
         */
        public String getFormatedDate(boolean showYear) {
            String result = "";

            switch (type) {
                case AppConstants.DAYS_MONTH:

                    SimpleDateFormat sf = new SimpleDateFormat("dd/MM");
                    Calendar compareStart = Calendar.getInstance();
                    compareStart.setTime(this.start.getTime());
                    compareStart.add(Calendar.DAY_OF_YEAR, 1);
                    result = sf.format(this.end.getTime());

                    break;
                case AppConstants.DAYS_WEEK:

                    result = new SimpleDateFormat("dd/MM").format(this.end.getTime());

                    break;
                case AppConstants.DAYS_YEAR:

                    SimpleDateFormat dateFormat;

                    if (showYear) {
                        // With showYear the label reads like a short month name followed by a
                        // two-digit year.
                        dateFormat = new SimpleDateFormat("MMM yy");
                    } else {
                        dateFormat = new SimpleDateFormat("MMM");
                    }

                    result = dateFormat.format(this.end.getTime());

                    break;
                default:
                    break;
            }

            return result;
        }

        public void addData(DGBraceletDataForOneDay data) {
            this.data.add(data);
        }

        /**
         * Integer division truncates, e.g. 10,001 steps over two days averages to 5000.
         */
        public int getAverageSteps() {
            int steps = 0;

            for (DGBraceletDataForOneDay data : data) {
                steps += data.getTotalStepsInDay();
            }

            if (data.size() > 0) {
                steps = steps / data.size();
            }

            return steps;
        }

        /**
         * Float division keeps fractions, e.g. 2,001 kcal over two days gives 1000.5.
         */
        public float getAverageCalories() {
            float calories = 0f;
            for (DGBraceletDataForOneDay data : data) {
                calories += data.getTotalCaloriesInDay();
            }
            if (data.size() > 0) {
                calories = calories / data.size();
            }
            return calories;
        }

        /**
         * Minutes are averaged first and then turned into hours, e.g. 450 and 390 minutes average
         * to 420, returned as 7.0.
         */
        public double getAverageTotalSleep() {
            double hours = 0;
            for (DGBraceletDataForOneDay data : data) {
                hours += data.getTotalSleepMinutesInDay();
            }
            if (data.size() > 0) {
                hours = hours / data.size();
            }

            return hours / 60.;
        }

        /**
         * Same conversion as total sleep: the mean of deep-sleep minutes divided by 60.
         */
        public double getAverageDeepSleep() {
            double hours = 0;
            for (DGBraceletDataForOneDay data : data) {
                hours += data.getTotalDeepSleepMinutesInDay();
            }
            if (data.size() > 0) {
                hours = hours / data.size();
            }
            return hours / 60.;
        }

        /**
         * Averages each day's minimum heart rate over the days held.
         */
        public double getAverageMinHeartRate() {
            double hr = 0;

            for (DGBraceletDataForOneDay data : data) {
                hr += data.getMinHeartRateInDay();
            }

            if (data.size() > 0) {
                hr = hr / data.size();
            }

            return hr;
        }

        /**
         * Averages each day's maximum heart rate over the days held.
         */
        public double getAverageMaxHeartRate() {
            double hr = 0;

            for (DGBraceletDataForOneDay data : data) {
                hr += data.getMaxHeartRateInDay();
            }

            if (data.size() > 0) {
                hr = hr / data.size();
            }

            return hr;
        }
    }
}
