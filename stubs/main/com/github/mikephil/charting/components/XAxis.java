// Stand-in for MPAndroidChart's XAxis (v2 API): position, labels to skip and label formatter of the x axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private int mLabelsToSkip = -1;
    private XAxisValueFormatter mValueFormatter;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /** Draws one label, then skips count labels; a negative count (the default) skips as needed to fit. */
    public void setLabelsToSkip(int count) {
        mLabelsToSkip = count;
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }

    public void setValueFormatter(XAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public XAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
