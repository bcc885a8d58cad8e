// Stand-in for MPAndroidChart's ChartData (v2 API): the x labels and the data sets of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<String> mXVals;
    private final List<T> mDataSets;
    private ValueFormatter mValueFormatter;

    public ChartData(List<String> xVals) {
        this(xVals, new ArrayList<T>());
    }

    public ChartData(String[] xVals, List<T> dataSets) {
        this(new ArrayList<>(Arrays.asList(xVals)), dataSets);
    }

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public void addXValue(String xVal) {
        mXVals.add(xVal);
    }

    public void removeXValue(int index) {
        mXVals.remove(index);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    /**
     * There is no index check and no min or max update, so an out-of-range index throws, while the
     * library logs an error instead.
     */
    @SuppressWarnings("unchecked")
    public void addEntry(Entry entry, int dataSetIndex) {
        ((IDataSet<Entry>) mDataSets.get(dataSetIndex)).addEntry(entry);
    }

    /** The number of entries over all data sets. */
    public int getYValCount() {
        int count = 0;
        for (T dataSet : mDataSets)
            count += dataSet.getEntryCount();
        return count;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setDrawValues(boolean enabled) {
        for (T dataSet : mDataSets)
            dataSet.setDrawValues(enabled);
    }
}
