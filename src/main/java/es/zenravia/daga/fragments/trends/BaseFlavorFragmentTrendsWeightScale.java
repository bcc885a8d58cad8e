/*
 * Shows a user's weight scale history as seven line charts of maximum and minimum values per day
 * or month, for a week, a month or a year chosen with a segmented radio group. Each period change
 * cancels the running TaskGetRecords and starts a new one. Its background step calls
 * calculateChartData, which asks DBManager for one min/max row per time window and caches the rows
 * in the list for that period, so a later visit to the period reuses them. onPostExecute then
 * marks missing values as -1, converts weight and bone values to pounds when that unit is set,
 * keys every value by its formatted interval start and hands max and min lines to ChartUtils.
 * lockView shows progress and disables the selector from the task's start until the end of its
 * drawing step.
 */
package es.zenravia.daga.fragments.trends;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.LineChart;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGWeightScaleRecordsRow;
import es.zenravia.daga.controls.SegmentedRadioGroup;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.ChartUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class BaseFlavorFragmentTrendsWeightScale extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Period codes: each one selects the cache list, the date label format and the number and
     * length of the database windows used for that period.
     */
    protected static final int WEEKLY = 0;
    private static final int MONTHLY = 1;
    private static final int YEARLY = 2;

    /**
     * Segmented selector whose checked button picks the period; lockView disables it while a task
     * runs.
     */
    protected SegmentedRadioGroup mRadioButton;

    protected LinearLayout chartsLayout;
    protected LineChart mChartWeight;
    protected LineChart mChartImc;
    protected LineChart mChartFat;
    protected LineChart mChartMuscle;
    protected LineChart mChartBones;
    protected LineChart mChartMb;
    protected LineChart mChartWater;
    protected ImageView weight_scale_weightMax_legend;
    protected ImageView weight_scale_weightMin_legend;
    /**
     * Scale unit read from the user's settings in initComponents; it decides both the conversion
     * of weight and bone values and the label on those charts.
     */
    protected int weightUnit;
    protected String weightUnitStr;

    /**
     * Per-period caches filled by calculateChartData. doInBackground skips the database when the
     * list for the requested period already holds rows, so switching back to a period redraws from
     * memory.
     */
    private List<DGWeightScaleRecordsRow> weeklyRecords = new ArrayList<>();
    private List<DGWeightScaleRecordsRow> monthlyRecords = new ArrayList<>();
    private List<DGWeightScaleRecordsRow> yearlyRecords = new ArrayList<>();
    /**
     * Starts as WEEKLY and is not reassigned in this class, so the WEEKLY test in onPostExecute
     * passes for monthly and yearly data as well.
     */
    private int currentSession = WEEKLY;

    /**
     * Latest task started, kept so onCheckedChanged can cancel it before starting the next one.
     */
    private TaskGetRecords mTask;

    /**
     * Shown in place of chartsLayout when the loaded period holds no weighings.
     */
    protected View weight_scale_trends_txtNoDataAvailable;

    /**
     * Builds a FragmentTrendsWeightScale with an empty argument bundle.
     */
    public static FragmentTrendsWeightScale newInstance() {
        FragmentTrendsWeightScale fragment = new FragmentTrendsWeightScale();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_trends_weight_scale, container, false);
        // initComponents runs before initListeners, so the setChecked on the week button inside it
        // fires no onCheckedChanged of this class; the weekly load is instead started explicitly
        // below.
        initComponents(v);
        initListeners();
        setHasOptionsMenu(true);

        super.setUpToolbar(getString(R.string.title_weightscale_stats));

        // First load: weekly data, matching the week button checked in initComponents.
        callToTaskGetRecords(WEEKLY);
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up the selector, the seven charts, the legend icons and the no-data view, sets the
     * font on the three period buttons, and reads the weight unit and its label.
     */
    protected void initComponents(View view) {
        mRadioButton = (SegmentedRadioGroup) view.findViewById(R.id.weight_scale_trends_proposal_segment_radiobutton);
        chartsLayout = (LinearLayout) view.findViewById(R.id.weight_scale_all_charts_layout);
        mChartWeight = (LineChart) view.findViewById(R.id.weight_scale_trends_chartWeight);
        mChartImc = (LineChart) view.findViewById(R.id.weight_scale_trends_chartImc);
        mChartFat = (LineChart) view.findViewById(R.id.weight_scale_trends_chartFat);
        mChartMuscle = (LineChart) view.findViewById(R.id.weight_scale_trends_chartMuscle);
        mChartBones = (LineChart) view.findViewById(R.id.weight_scale_trends_chartBones);
        mChartMb = (LineChart) view.findViewById(R.id.weight_scale_trends_chartMB);
        mChartWater = (LineChart) view.findViewById(R.id.weight_scale_trends_chartWater);
        weight_scale_weightMax_legend = (ImageView) view.findViewById(R.id.weight_scale_weightMax_legend);
        weight_scale_weightMin_legend = (ImageView) view.findViewById(R.id.weight_scale_weightMin_legend);
        weight_scale_trends_txtNoDataAvailable = view.findViewById(R.id.weight_scale_trends_txtNoDataAvailable);

        // With Utils.isDoctivi() true, the maximum legend icon is tinted with the chart_secondary
        // color.
        if (Utils.isDoctivi()) {
	        weight_scale_weightMax_legend.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.chart_secondary)));
        }

        Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", activity);

        RadioButton radioWeek = (RadioButton) view
                .findViewById(R.id.weight_scale_trends_rbTrendWeek);
        radioWeek.setTypeface(tf);

        RadioButton radioMonth = (RadioButton) view
                .findViewById(R.id.weight_scale_trends_rbTrendMonth);
        radioMonth.setTypeface(tf);

        RadioButton radioYear = (RadioButton) view
                .findViewById(R.id.weight_scale_trends_rbTrendYear);
        radioYear.setTypeface(tf);


        radioWeek.setChecked(true);

        // Any exception while reading the setting (for example no current user or no setting list)
        // falls back to 0, which keeps kilograms.
        try {
            weightUnit = DagaApplication.getInstance().getActualUser().getSettingList().getIntSetting("config_scale_unit");
        } catch (Exception e) {
            weightUnit = 0;
        }

        weightUnitStr = getResources().getString(R.string.kg_unit);
        // Unit setting 2 means pounds
        if (weightUnit == 2) weightUnitStr = getResources().getString(R.string.lb_unit);
    }

    protected void initListeners() {
        // The fragment listens to the group itself; onCheckedChanged ignores events from any other
        // group.
        mRadioButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the devices menu; the choose_device item is hidden when Utils.isDkvUser() is
        // true.
        inflater.inflate(R.menu.fragment_devices, menu);
        if (Utils.isDkvUser()) {
            MenuItem chooseDevice = menu.findItem(R.id.choose_device);
            chooseDevice.setVisible(false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mRadioButton) {
            // Cancels the task still running for the previous period so that its result does not
            // follow the new choice; cancel(true) also asks to interrupt its thread.
            if (mTask != null) mTask.cancel(true);
            if (checkedId == R.id.weight_scale_trends_rbTrendWeek) {
                callToTaskGetRecords(WEEKLY);
            } else if (checkedId == R.id.weight_scale_trends_rbTrendMonth) {
                callToTaskGetRecords(MONTHLY);
            } else if (checkedId == R.id.weight_scale_trends_rbTrendYear) {
                callToTaskGetRecords(YEARLY);
            }
        }
    }

    /**
     * Creates the task for the given period and keeps it in mTask, replacing any earlier
     * reference.
     */
    protected void callToTaskGetRecords(int dataType) {
        mTask = new TaskGetRecords(dataType);
        // From API 11 the task goes to the thread pool executor; on older versions it is started
        // with execute.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mTask.execute((Void) null);
        }
    }

    /**
     * Loads the rows for one period in the background (only when not cached) and then normalizes
     * them and fills every chart.
     */
    private class TaskGetRecords extends FewlapsAsyncTask<Void, Void, Void> {
        int dataType;

        public TaskGetRecords(int dataType) {
            super();
            this.dataType = dataType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each clear only runs on a list that is already empty, so a cached list with rows is
            // left as it is for doInBackground to reuse.
            if ((dataType == MONTHLY) && (monthlyRecords.isEmpty())) {
                monthlyRecords.clear();
            }
            if ((dataType == WEEKLY) && (weeklyRecords.isEmpty())) {
                weeklyRecords.clear();
            }
            if ((dataType == YEARLY) && (yearlyRecords.isEmpty())) {
                yearlyRecords.clear();
            }

            // Shows progress and disables the selector; the matching unlock is posted at the end
            // of onPostExecute.
            lockView(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Check if we really have to do something
            if ((!((dataType == MONTHLY) && (monthlyRecords.isEmpty())))
                    && (!((dataType == WEEKLY) && (weeklyRecords.isEmpty())))
                    && (!((dataType == YEARLY) && (yearlyRecords.isEmpty())))) {
                return null;
            }
            // Reached only when the list for dataType is empty: in the check above, the two
            // clauses naming other periods are always true, so it reduces to that one list being
            // non-empty.
            calculateChartData(dataType);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Stops once the fragment is detached, since the steps below call getString and
            // getContext and use the activity.
            if (!isAdded()) return;

            DateFormat dateFormat;

            List<DGWeightScaleRecordsRow> records;

            // Daily windows (week and month) are labelled by day and month, yearly windows by
            // short month name and two-digit year; the label becomes the X key of every chart
            // point.
            if (dataType == WEEKLY) {
                records = weeklyRecords;
                dateFormat = new SimpleDateFormat("dd/MM");
            } else if (dataType == MONTHLY) {
                records = monthlyRecords;
                dateFormat = new SimpleDateFormat("dd/MM");
            } else {
                records = yearlyRecords;
                dateFormat = new SimpleDateFormat("MMM yy");
            }

            // Turns every non-positive value into -1 so a missing measurement is uniform across
            // all metrics. The rows are changed in the cached list itself; a value already -1
            // stays -1, so repeated runs on cached data change nothing.
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).getMinWeight() <= 0) records.get(i).setMinWeight(-1);
                if (records.get(i).getMaxWeight() <= 0) records.get(i).setMaxWeight(-1);
                if (records.get(i).getMinImc() <= 0) records.get(i).setMinImc(-1);
                if (records.get(i).getMaxImc() <= 0) records.get(i).setMaxImc(-1);
                if (records.get(i).getMinFat() <= 0) records.get(i).setMinFat(-1);
                if (records.get(i).getMaxFat() <= 0) records.get(i).setMaxFat(-1);
                if (records.get(i).getMinMuscle() <= 0) records.get(i).setMinMuscle(-1);
                if (records.get(i).getMaxMuscle() <= 0) records.get(i).setMaxMuscle(-1);
                if (records.get(i).getMinBones() <= 0) records.get(i).setMinBones(-1);
                if (records.get(i).getMaxBones() <= 0) records.get(i).setMaxBones(-1);
                if (records.get(i).getMinKcal() <= 0) records.get(i).setMinKcal(-1);
                if (records.get(i).getMaxKcal() <= 0) records.get(i).setMaxKcal(-1);
                if (records.get(i).getMinWater() <= 0) records.get(i).setMinWater(-1);
                if (records.get(i).getMaxWater() <= 0) records.get(i).setMaxWater(-1);
            }

            // Find weight values
            int totalWeightRecords = 0;
            for (DGWeightScaleRecordsRow dgWeightScaleRecordsRow : records) {
                // Counts the weighings held by every row of the period; carried-forward values
                // from calculateChartData do not add to this count.
                totalWeightRecords += dgWeightScaleRecordsRow.getRecords().size();
            }
            // If there are no weight records we don't show the charts
            if (totalWeightRecords > 0) {

                // Reveals the charts and hides the no-data text before filling them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chartsLayout.setVisibility(View.VISIBLE);
                        weight_scale_trends_txtNoDataAvailable.setVisibility(View.GONE);
                    }
                });

                // We now generate the map of weight XY values
                LinkedHashMap<String, Double> minWeightXY = new LinkedHashMap<>();
                // Each map is keyed by the formatted interval start. LinkedHashMap keeps insertion
                // order, so points follow the chronological order of records; a repeated label
                // would overwrite its earlier value but keep its first position.
                LinkedHashMap<String, Double> maxWeightXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> minImcXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> maxImcXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> minFatXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> maxFatXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> minMuscleXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> maxMuscleXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> minBonesXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> maxBonesXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> minKcalXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> maxKcalXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> minWaterXY = new LinkedHashMap<>();
                LinkedHashMap<String, Double> maxWaterXY = new LinkedHashMap<>();

                for (int i = 0; i < records.size(); i++) {
                    double minWeight, maxWeight, minBones, maxBones;

                    // Since currentSession stays WEEKLY, this branch fills the maps for whichever
                    // period was loaded.
                    if (currentSession == WEEKLY) {
                        minWeight = records.get(i).getMinWeight();
                        maxWeight = records.get(i).getMaxWeight();
                        minBones = records.get(i).getMinBones();
                        maxBones = records.get(i).getMaxBones();

                        // Only weight and bone mass are masses and get converted; BMI, fat,
                        // muscle, kcal and water keep their values. Non-positive values stay -1
                        // instead of being converted, so a missing point remains marked as
                        // missing.
                        if (weightUnit == 2) {
                            minWeight = (minWeight > 0) ? WeightUtils.kgToLb(minWeight) : -1;
                            maxWeight = (maxWeight > 0) ? WeightUtils.kgToLb(maxWeight) : -1;
                            minBones = (minBones > 0) ? WeightUtils.kgToLb(minBones) : -1;
                            maxBones = (maxBones > 0) ? WeightUtils.kgToLb(maxBones) : -1;
                        }

                        // The same interval label is computed for each of the fourteen puts, so
                        // all maps share identical keys in the same order.
                        minWeightXY.put(dateFormat.format(records.get(i).getIntervalStart()), minWeight);
                        maxWeightXY.put(dateFormat.format(records.get(i).getIntervalStart()), maxWeight);
                        minImcXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMinImc());
                        maxImcXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMaxImc());
                        minFatXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMinFat());
                        maxFatXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMaxFat());
                        minMuscleXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMinMuscle());
                        maxMuscleXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMaxMuscle());
                        minBonesXY.put(dateFormat.format(records.get(i).getIntervalStart()), minBones);
                        maxBonesXY.put(dateFormat.format(records.get(i).getIntervalStart()), maxBones);
                        minKcalXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMinKcal());
                        maxKcalXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMaxKcal());
                        minWaterXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMinWater());
                        maxWaterXY.put(dateFormat.format(records.get(i).getIntervalStart()), records.get(i).getMaxWater());
                    }
                }


                List<LinkedHashMap<String, Double>> wlineList = new ArrayList<>();
                // Every chart gets two lines, maximum first and minimum second, with the legends
                // added in that same order so each label matches its line by index.
                wlineList.add(maxWeightXY);
                wlineList.add(minWeightXY);

                List<String> wlegends = new ArrayList<>();
                wlegends.add(getString(R.string.maximum));
                wlegends.add(getString(R.string.minimum));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Weight chart labelled in kilograms or pounds, matching the conversion
                        // applied above.
                        ChartUtils.createTrendsChart(getContext(), mChartWeight, wlineList, wlegends, weightUnitStr, false);
                    }
                });

                List<LinkedHashMap<String, Double>> milineList = new ArrayList<>();
                milineList.add(maxImcXY);
                milineList.add(minImcXY);

                List<String> milegends = new ArrayList<>();
                milegends.add(getString(R.string.maximum));
                milegends.add(getString(R.string.minimum));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // BMI chart, labelled with the weight_scale_imc string.
                        ChartUtils.createTrendsChart(getContext(), mChartImc, milineList, milegends, getString(R.string.weight_scale_imc), false);
                    }
                });

                List<LinkedHashMap<String, Double>> flineList = new ArrayList<>();
                flineList.add(maxFatXY);
                flineList.add(minFatXY);

                List<String> flegends = new ArrayList<>();
                flegends.add(getString(R.string.maximum));
                flegends.add(getString(R.string.minimum));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fat and, below, muscle and water charts are labelled with a percent
                        // sign.
                        ChartUtils.createTrendsChart(getContext(), mChartFat, flineList, flegends, "%", false);
                    }
                });

                List<LinkedHashMap<String, Double>> mulineList = new ArrayList<>();
                mulineList.add(maxMuscleXY);
                mulineList.add(minMuscleXY);

                List<String> mulegends = new ArrayList<>();
                mulegends.add(getString(R.string.maximum));
                mulegends.add(getString(R.string.minimum));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChartUtils.createTrendsChart(getContext(), mChartMuscle, mulineList, mulegends, "%", false);
                    }
                });

                // The bones chart is only filled when Utils.isPronokal() is false; otherwise
                // mChartBones is not passed to ChartUtils.
                if (!Utils.isPronokal()) {
                    List<LinkedHashMap<String, Double>> bolineList = new ArrayList<>();
                    bolineList.add(maxBonesXY);
                    bolineList.add(minBonesXY);

                    List<String> bolegends = new ArrayList<>();
                    bolegends.add(getString(R.string.maximum));
                    bolegends.add(getString(R.string.minimum));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Bone mass uses the same unit label as weight because it was
                            // converted the same way.
                            ChartUtils.createTrendsChart(getContext(), mChartBones, bolineList, bolegends, weightUnitStr, false);
                        }
                    });
                }


                List<LinkedHashMap<String, Double>> kelineList = new ArrayList<>();
                kelineList.add(maxKcalXY);
                kelineList.add(minKcalXY);

                List<String> kelegends = new ArrayList<>();
                kelegends.add(getString(R.string.maximum));
                kelegends.add(getString(R.string.minimum));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The kcal chart is drawn into mChartMb.
                        ChartUtils.createTrendsChart(getContext(), mChartMb, kelineList, kelegends, getString(R.string.kcal_string), false);
                    }
                });

                List<LinkedHashMap<String, Double>> walineList = new ArrayList<>();
                walineList.add(maxWaterXY);
                walineList.add(minWaterXY);

                List<String> walegends = new ArrayList<>();
                walegends.add(getString(R.string.maximum));
                walegends.add(getString(R.string.minimum));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChartUtils.createTrendsChart(getContext(), mChartWater, walineList, walegends, "%", false);
                    }
                });
            } else {
                // Rechecks attachment before posting the no-data state to the activity.
                if (isAdded()) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chartsLayout.setVisibility(View.GONE);
                            weight_scale_trends_txtNoDataAvailable.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            // Posted last so the selector is re-enabled only after all chart updates above have
            // been queued in order on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lockView(false);
                }
            });

        }

 	}

    /**
     * Builds one DGWeightScaleRecordsRow per window for the period, each from a DBManager min/max
     * query between two timestamps, fills gaps from the row before, and stores the finished list
     * as that period's cache.
     */
    private void calculateChartData(int dataType) {
        List<DGWeightScaleRecordsRow> records = new ArrayList<>();
        // The user's token is the key passed to the database query.
        String userId = DagaApplication.getInstance().getUserData().getToken();

        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        Calendar startOfDay = Calendar.getInstance();
        Calendar endOfDay = Calendar.getInstance();
        int periodo;
        int unitOfTime;
        // Week means 7 one-day windows, month means 30 one-day windows and year means 12 one-month
        // windows; an unknown code falls back to the weekly layout.
        if (dataType == WEEKLY) {
            periodo = 7;
            unitOfTime = Calendar.DAY_OF_YEAR;
        } else if (dataType == MONTHLY) {
            periodo = 30;
            unitOfTime = Calendar.DAY_OF_YEAR;
        } else if (dataType == YEARLY) {
            periodo = 12;
            unitOfTime = Calendar.MONTH;
        } else {
            periodo = 7;
            unitOfTime = Calendar.DAY_OF_YEAR;
        }

        // Both bounds are moved back by the full period and then set to local midnight, with end
        // one unit after start, so each window spans exactly one day or month.
        startOfDay.add(unitOfTime, -periodo);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);

        endOfDay.add(unitOfTime, -periodo + 1);
        endOfDay.set(Calendar.HOUR_OF_DAY, 0);
        endOfDay.set(Calendar.MINUTE, 0);
        endOfDay.set(Calendar.SECOND, 0);
        endOfDay.set(Calendar.MILLISECOND, 0);

        // Both bounds advance one unit before the query. Weekly on the 10th: the first window runs
        // from the 4th to the 5th and the last from the 10th to the 11th, so today is included.
        // For the yearly case on 15 March the windows run from 15 April of the previous year up to
        // 15 March to 15 April; Calendar.add clamps the day of month, so starting on the 31st
        // later windows can begin on an earlier day.
        for (int i = 0; i < periodo; i++) {
            startOfDay.add(unitOfTime, 1);
            endOfDay.add(unitOfTime, 1);

            DGWeightScaleRecordsRow dgWeightScaleRecordsRow = dbManager.
                    getMaxMinWeightBetweenDates(userId,
                            startOfDay.getTimeInMillis(),
                            endOfDay.getTimeInMillis());

            // Runs only when the window has no positive minimum weight and a previous row exists;
            // an empty first window keeps its own values. When it runs, every metric is replaced
            // from the previous row wherever that row's minimum is positive, even a metric this
            // row does have.
            if((dgWeightScaleRecordsRow.getMinWeight() <= 0) && (records.size() > 0)) {
                    // Se reciclan los valores del dia anterior.
                    dgWeightScaleRecordsRow.setMinWeight((records.get(records.size() - 1).getMinWeight() > 0) ? records.get(records.size() - 1).getMinWeight() : dgWeightScaleRecordsRow.getMinWeight());
                    // Each maximum is copied when the previous row's minimum of the same metric is
                    // positive, so min and max always come from the same row. Because a copied row
                    // is positive, the next empty window copies it again: 80 kg on Monday and no
                    // weighings until Thursday gives a flat 80 kg line from Monday to Wednesday.
                    dgWeightScaleRecordsRow.setMaxWeight((records.get(records.size() - 1).getMinWeight() > 0) ? records.get(records.size() - 1).getMaxWeight() : dgWeightScaleRecordsRow.getMaxWeight());
                    dgWeightScaleRecordsRow.setMinImc((records.get(records.size() - 1).getMinImc() > 0) ? records.get(records.size() - 1).getMinImc() : dgWeightScaleRecordsRow.getMinImc());
                    dgWeightScaleRecordsRow.setMaxImc((records.get(records.size() - 1).getMinImc() > 0) ? records.get(records.size() - 1).getMaxImc() : dgWeightScaleRecordsRow.getMaxImc());
                    dgWeightScaleRecordsRow.setMinFat((records.get(records.size() - 1).getMinFat() > 0) ? records.get(records.size() - 1).getMinFat() : dgWeightScaleRecordsRow.getMinFat());
                    dgWeightScaleRecordsRow.setMaxFat((records.get(records.size() - 1).getMinFat() > 0) ? records.get(records.size() - 1).getMaxFat() : dgWeightScaleRecordsRow.getMaxFat());
                    dgWeightScaleRecordsRow.setMinKcal((records.get(records.size() - 1).getMinKcal() > 0) ? records.get(records.size() - 1).getMinKcal() : dgWeightScaleRecordsRow.getMinKcal());
                    dgWeightScaleRecordsRow.setMaxKcal((records.get(records.size() - 1).getMinKcal() > 0) ? records.get(records.size() - 1).getMaxKcal() : dgWeightScaleRecordsRow.getMaxKcal());
                    dgWeightScaleRecordsRow.setMinMuscle((records.get(records.size() - 1).getMinMuscle() > 0) ? records.get(records.size() - 1).getMinMuscle() : dgWeightScaleRecordsRow.getMinMuscle());
                    dgWeightScaleRecordsRow.setMaxMuscle((records.get(records.size() - 1).getMinMuscle() > 0) ? records.get(records.size() - 1).getMaxMuscle() : dgWeightScaleRecordsRow.getMaxMuscle());
                    dgWeightScaleRecordsRow.setMinWater((records.get(records.size() - 1).getMinWater() > 0) ? records.get(records.size() - 1).getMinWater() : dgWeightScaleRecordsRow.getMinWater());
                    dgWeightScaleRecordsRow.setMaxWater((records.get(records.size() - 1).getMinWater() > 0) ? records.get(records.size() - 1).getMaxWater() : dgWeightScaleRecordsRow.getMaxWater());
                    dgWeightScaleRecordsRow.setMinBones((records.get(records.size() - 1).getMinBones() > 0) ? records.get(records.size() - 1).getMinBones() : dgWeightScaleRecordsRow.getMinBones());
                    dgWeightScaleRecordsRow.setMaxBones((records.get(records.size() - 1).getMinBones() > 0) ? records.get(records.size() - 1).getMaxBones() : dgWeightScaleRecordsRow.getMaxBones());
                }


            // Added after the carry-forward so the next window compares itself against this row's
            // final values.
            records.add(dgWeightScaleRecordsRow);
        }

        // The list is assigned only after every window is queried, so a cache list holds either no
        // rows or all rows for its period.
        if (dataType == WEEKLY) {
            weeklyRecords = records;
        } else if (dataType == MONTHLY) {
            monthlyRecords = records;
        } else if (dataType == YEARLY) {
            yearlyRecords = records;
        }
    }

    /**
     * Returns the highest value found in either line, starting from 0 so the -1 markers never win,
     * truncated to an int and raised by 5. Example: values 82.7 and 80.1 give 82.7, cast to 82,
     * returning 87; two empty maps return 5.
     */
    private int calculateMaxHeight(LinkedHashMap<String, Double> line1,
                                   LinkedHashMap<String, Double> line2) {
        double answer = 0;
        for (double d : line1.values()) {
            answer = Math.max(answer, d);
        }

        for (double d : line2.values()) {
            answer = Math.max(answer, d);
        }

        return (int) answer + 5;
    }

    /**
     * Shows the progress indicator and disables the period selector while locked, and reverses
     * both when unlocked.
     */
    public void lockView(boolean isLocked) {
        showProgress(isLocked);
        mRadioButton.setEnabled(!isLocked);
    }

}
