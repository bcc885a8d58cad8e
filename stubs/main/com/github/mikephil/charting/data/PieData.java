// Stand-in for MPAndroidChart's PieData (v2 API): the slice labels and the one data set of a pie chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData extends ChartData<PieDataSet> {

    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals);
        addDataSet(dataSet);
    }
}
