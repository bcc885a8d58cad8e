// Stand-in for MPAndroidChart's YAxisValueFormatter (v2 API): turns a y axis label value into the text drawn.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
