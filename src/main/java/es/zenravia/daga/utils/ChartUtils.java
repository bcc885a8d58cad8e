package es.zenravia.daga.utils;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import es.zenravia.daga.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartUtils {

    /**
     * Draws one line per map, with every line sharing the x positions of lines.get(0). The lists
     * lines and legend must be non-empty, and legend needs at least lines.size() entries. For
     * non-DKV users, context must be an Activity.
     */
    public static void createTrendsChart(final Context context, final LineChart chart, final List<LinkedHashMap<String, Double>> lines,
                                         final List<String> legend, final String yAxisTitle, boolean showlegend) {
        final int primary_color, second_color, text_color;
        if (!Utils.isDkvUser()) {
            primary_color = ContextCompat.getColor(context, R.color.chart_primary);
            second_color = ContextCompat.getColor(context, R.color.chart_secondary);
            text_color = ContextCompat.getColor(context, R.color.chart_primary);
        } else {
            primary_color = ContextCompat.getColor(context, R.color.dkv_charts_first);
            second_color = ContextCompat.getColor(context, R.color.dkv_charts_second);
            text_color = ContextCompat.getColor(context, R.color.dkv_green);
        }
        List<Entry> allEntries = new ArrayList<>();
        List<ILineDataSet> chartData = new ArrayList<>();
        //We create the charts objects.
        for (int i = 0; i < lines.size(); i++) {
            LinkedHashMap<String, Double> lineData = lines.get(i);
            List<Entry> entries = new ArrayList<>();
            int j = 0;
            // j advances even for skipped values, so each entry keeps the x index of its key. For
            // example, {a:2, b:0, c:3} gives points at x 0 and x 2, and b leaves a gap.
            for (Map.Entry<String, Double> item : lineData.entrySet()) {
                //If the values are 0, the line is not drawn.
                if (item.getValue() != null && item.getValue() > 0) {
                    entries.add(new Entry(item.getValue() != null ? item.getValue().floatValue() : 0.0f, j));
                }
                j++;
            }
            allEntries.addAll(entries);

            LineDataSet charDataset = new LineDataSet(entries, legend.get(i));
            //Size of the lines.
            charDataset.setLineWidth(1f);
            charDataset.setValueTextColor(primary_color);
            charDataset.setDrawValues(false);
            //The lines are curved, not linear.
            charDataset.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            charDataset.setDrawCircleHole(true);
            // Every line uses the same stroke and circle colour, so lines differ only by the
            // colour of the circle hole.
            if (i == 0) {
                charDataset.setColor(primary_color);
                charDataset.setCircleColor(primary_color);
                //The first Line is primary color.
                charDataset.setCircleColorHole(primary_color);
            } else {
                charDataset.setColor(primary_color);
                charDataset.setCircleColor(primary_color);
                //The other lines have the circle hole in the second color.
                charDataset.setCircleColorHole(second_color);
            }
            charDataset.setCircleRadius(4f);
            charDataset.setCircleHoleRadius(3.5f);
            chartData.add(charDataset);
        }

        //Legend settings.
        Legend legendObject = chart.getLegend();
        legendObject.setEnabled(showlegend);
        if (showlegend) {
            // Only two colours are passed. They pair in order with the first two legend labels.
            legendObject.setCustom(new int[]{primary_color, second_color}, legend.toArray(new String[legend.size()]));
            legendObject.setTextColor(primary_color);
            legendObject.setForm(Legend.LegendForm.CIRCLE);
            legendObject.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
            legendObject.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legendObject.setXEntrySpace(25f);
        }
        //In order to calculate the max value of the chart, we gather all the values and take the max value.
        float max = 0;
        // Zero and null values were never added, so max only covers positive points. It stays 0
        // when there are none.
        for (Entry entry : new ArrayList<>(allEntries))
            max = Math.max(max, entry.getVal());
        //The y Axis max value is the max data value plus a sixth of it
        final float finalMax = max + (max / 6);
        //X axis settings
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(text_color);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(text_color);
        xAxis.setLabelsToSkip(0);
        xAxis.setValueFormatter(new XAxisValueFormatter() {
            @Override
            public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
                // Only the first and last x labels are shown, counted against the key count of the
                // first line. All other labels are blank.
                if (index != 0 && index != lines.get(0).size() -1)
                    return "";
                else
                    return original;
            }
        });

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setTextColor(text_color);
        yAxis.setGranularity(0.1f);
        // Forces exactly six evenly spaced labels, so the label values depend on the axis range
        // rather than on the data.
        yAxis.setLabelCount(6, true);
        if (finalMax > 0)
            yAxis.setAxisMaxValue(finalMax);
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawZeroLine(false);
        //We leave space on the bottom
        yAxis.setSpaceBottom(10);
        yAxis.setAxisLineColor(text_color);
        yAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // These are exact float comparisons. The title replaces a label only when the
                // value equals finalMax exactly.
                if (value == 0) {
                    //We don't write anything
                    return "";
                } else if (value == finalMax) {
                    //It's the last one, we write the Y axis title
                    return yAxisTitle;
                } else if (value == Math.round(value)) {
                    //It is a integer where the chart line is a value (not in between)
                    return String.valueOf((int) value);
                } else {
                    //Else we write the values with one decimal
                    return String.format("%.1f", value);
                }
            }
        });

        YAxis rightYAxis = chart.getAxisRight();
        //We don't want to use the right axis
        rightYAxis.setEnabled(false);

        //This paint represents the "No data now available" text.
        chart.getPaint(Chart.PAINT_INFO).setColor(ContextCompat.getColor(context, R.color.black));

        //The X axis data are the keys of the map.
        String[] xAxisValues = lines.get(0).keySet().toArray(new String[lines.get(0).size()]);
        LineData chartLineData = new LineData(xAxisValues, chartData);
        chart.setData(chartLineData);
        //If there is no data
        chart.setNoDataText(context.getString(R.string.there_is_not_available_data));
        if (!Utils.isDkvUser()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chart.setBackground(ContextCompat.getDrawable(context, R.drawable.chart_gradient));
                }
            });
        }
        //We don't want to use description.
        chart.setDescription("");
        //Offset of the view port
        chart.setExtraOffsets(10, 30, 30, 10);
        // notifyDataSetChanged recomputes the data bounds before invalidate redraws, so the order
        // matters.
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Draws one bar per key in insertion order. A null value becomes a zero-height bar instead of
     * being dropped.
     */
    public static void createBraceletChart(final Context context, final BarChart chart,
                                           final LinkedHashMap<String,Double> fullData, final List<String> legend, final String yAxisTitle) {
        final int text_color,primary_color;
        if (!Utils.isDkvUser()) {                                                       
            text_color = ContextCompat.getColor(context, R.color.whitegrey);
            primary_color = ContextCompat.getColor(context, R.color.backgound_selected);
        }else{
            text_color = ContextCompat.getColor(context, R.color.whitegrey);
            primary_color = ContextCompat.getColor(context, R.color.dkv_charts_first);
        }
        List<Entry> allEntries = new ArrayList<>();
        List<IBarDataSet> chartData = new ArrayList<>();

        //We create the charts objects for each line
        //First with their data
        List<BarEntry> singleDiffEntries = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, Double> item : fullData.entrySet()) {
            singleDiffEntries.add(new BarEntry(item.getValue() != null ? item.getValue().floatValue() : (float) 0, i));
            i++;
        }
        allEntries.addAll(singleDiffEntries);

        // Returns after the entries are built but before the chart is touched, so the chart keeps
        // whatever it showed before.
        if (legend==null || legend.isEmpty())
            return;

        BarDataSet charDataset = new BarDataSet(singleDiffEntries, legend.get(0));
        charDataset.setValueTextColor(primary_color);
        charDataset.setDrawValues(false);

        charDataset.setColor(primary_color);
        chartData.add(charDataset);


        //The legend is not shown.
        Legend legendObject = chart.getLegend();
        legendObject.setEnabled(false);

        //In order to calculate the max value of the chart, we gather all the values and take the max value.
        float max = 0;
        for (Entry entry : new ArrayList<>(allEntries))
            max = Math.max(max, entry.getVal());
        //The y Axis max value is the max data value plus a sixth of it
        final float finalMax = max + (max / 6);

        //X axis settings
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinValue(0);
        // Pinning the axis to 0..finalMax makes the top label equal finalMax, so the formatter
        // shows yAxisTitle there. If every value is 0, both ends are 0.
        yAxis.setAxisMaxValue(finalMax);
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawZeroLine(false);
        //We leave space on the bottom
        yAxis.setSpaceBottom(10);
        yAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                if (value == 0) {
                    //We don't write anything
                    return "";
                } else if (value == finalMax) {
                    //It's the last one, we write the Y axis title
                    return yAxisTitle;
                } else if (value == Math.round(value)) {
                    //It is a integer where the chart line is a value (not in between)
                    return String.valueOf((int) value);
                } else {
                    //Else we write the values with one decimal
                    return String.format("%.1f", value);
                }
            }
        });

        YAxis rightYAxis = chart.getAxisRight();
        //We don't want to use the right axis
        rightYAxis.setEnabled(false);

        //This paint represents the "No data now available" text.
        chart.getPaint(Chart.PAINT_INFO).setColor(ContextCompat.getColor(context, R.color.black));
        // If building the labels throws, the chart gets an empty label array instead of failing.
        String[] xAxisValues = new String[0];
        try {
            xAxisValues = fullData.keySet().toArray(new String[fullData.size()]);
        }catch(Exception e){
            e.printStackTrace();
        }
        //X axis data are the keys of the map
        BarData chartBarData = new BarData(xAxisValues, chartData);
        chart.setData(chartBarData);
        //If there is no data
        chart.setNoDataText(context.getString(R.string.there_is_not_available_data));

        //We don't want to use description.
        chart.setDescription("");
        //Offset of the view port
        chart.setExtraOffsets(10, 30, 30, 10);
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Draws one stacked bar per key. Every list must be non-null and hold at least two values:
     * index 0 is the lower segment and index 1 the upper. Missing entries throw, while null
     * elements count as 0.
     */
    public static void createBraceletSleepChart(final Context context, final BarChart chart,
                                                final LinkedHashMap<String,List<Double>> fullData, final List<String> legend, final String yAxisTitle) {
        final int text_color,primary_color;
        if (!Utils.isDkvUser()) {
            text_color = ContextCompat.getColor(context, R.color.chart_aux_color);
            primary_color = ContextCompat.getColor(context, R.color.backgound_selected);
        }else{
            text_color = ContextCompat.getColor(context, R.color.dkv_charts_second);
            primary_color = ContextCompat.getColor(context, R.color.dkv_charts_first);
        }
        List<Entry> allEntries = new ArrayList<>();
        List<IBarDataSet> chartData = new ArrayList<>();

        //We create the charts objects for each line
        //First with their data
        List<BarEntry> singleDiffEntries = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, List<Double>> item : fullData.entrySet()) {
            float[] itemValues= new float[2];
            itemValues[0] = item.getValue().get(0) != null ? item.getValue().get(0).floatValue() : 0.0f;
            itemValues[1] = item.getValue().get(1) != null ? item.getValue().get(1).floatValue() : 0.0f;
            // A stacked BarEntry reports the sum of its stack as its value. For example, [3.5,
            // 1.5] gives a bar 5 high, and max uses these totals.
            singleDiffEntries.add(new BarEntry(itemValues, i));
            i++;
        }
        allEntries.addAll(singleDiffEntries);

        // Unlike createBraceletChart, there is no guard here, so legend must be non-null and
        // non-empty.
        BarDataSet charDataset = new BarDataSet(singleDiffEntries, legend.get(0));
        charDataset.setValueTextColor(primary_color);
        charDataset.setDrawValues(false);

        // Colours apply to stack segments in order, primary for index 0 and text_color for index
        // 1.
        charDataset.setColors(new int[]{primary_color, text_color});
        chartData.add(charDataset);

        //Legend settings.
        Legend legendObject = chart.getLegend();
        legendObject.setEnabled(true);

        // Legend labels pair with the two segment colours in the same order.
        legendObject.setCustom(new int[]{primary_color, text_color}, legend.toArray(new String[legend.size()]));
        legendObject.setTextColor(primary_color);
        legendObject.setForm(Legend.LegendForm.CIRCLE);
        legendObject.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        legendObject.setOrientation(Legend.LegendOrientation.HORIZONTAL);

        //In order to calculate the max value of the chart, we gather all the values and take the max value.
        float max = 0;
        for (Entry entry : new ArrayList<>(allEntries))
            max = Math.max(max, entry.getVal());
        //The y Axis max value is the max data value plus a sixth of it
        final float finalMax = max + (max / 6);

        //X axis settings
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinValue(0);
        yAxis.setAxisMaxValue(finalMax);
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawZeroLine(false);
        //We leave space on the bottom
        yAxis.setSpaceBottom(10);
        yAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                if (value == 0) {
                    //We don't write anything
                    return "";
                } else if (value == finalMax) {
                    //It's the last one, we write the Y axis title
                    return yAxisTitle;
                } else if (value == Math.round(value)) {
                    //It is a integer where the chart line is a value (not in between)
                    return String.valueOf((int) value);
                } else {
                    //Else we write the values with one decimal
                    return String.format("%.1f", value);
                }
            }
        });

        YAxis rightYAxis = chart.getAxisRight();
        //We don't want to use the right axis
        rightYAxis.setEnabled(false);

        //This paint represents the "No data now available" text.
        chart.getPaint(Chart.PAINT_INFO).setColor(ContextCompat.getColor(context, R.color.black));
        String[] xAxisValues = new String[0];
        try {
            xAxisValues = fullData.keySet().toArray(new String[fullData.size()]);
        }catch(Exception e){
            e.printStackTrace();
        }
        //X axis data are the keys of the map
        BarData chartBarData = new BarData(xAxisValues, chartData);
        chart.setData(chartBarData);
        //If there is no data
        chart.setNoDataText(context.getString(R.string.there_is_not_available_data));

        //We don't want to use description.
        chart.setDescription("");
        //Offset of the view port
        chart.setExtraOffsets(10, 30, 30, 10);
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

}
