// Stand-in for MPAndroidChart's XAxisValueFormatter (v2 API): turns an x label into the text drawn.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface XAxisValueFormatter {

    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
