// Stand-in for MPAndroidChart's IDataSet (v2 API): what charts read from any data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {

    List<T> getYVals();

    int getEntryCount();

    void addEntry(T entry);

    String getLabel();

    /** The colour for the index-th entry (or stack value), cycling through the set's colours. */
    int getColor(int index);

    YAxis.AxisDependency getAxisDependency();

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    float getValueTextSize();
}
