// Stand-in for MPAndroidChart's YAxis (v2 API): works out the value range and labels of a y axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private static final float SPACE_TOP_PERCENT = 10f;

    private float mCustomMin = Float.NaN, mCustomMax = Float.NaN;
    private float mSpaceBottom = 10f;
    private float mGranularity;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private boolean mDrawZeroLine;
    private YAxisValueFormatter mValueFormatter;
    private float mAxisMinimum, mAxisMaximum = 1f;

    public void setAxisMinValue(float min) {
        mCustomMin = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = max;
    }

    /** Space left below the lowest value, in percent of the value range; ignored with setAxisMinValue. */
    public void setSpaceBottom(float percent) {
        mSpaceBottom = percent;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    /** With force, exactly count labels spread evenly from the axis minimum to its maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Sets the axis range from the data range, the fixed ends and the bottom/top spaces. */
    public void calculate(float dataMin, float dataMax) {
        float min = Float.isNaN(mCustomMin) ? dataMin : mCustomMin;
        float max = Float.isNaN(mCustomMax) ? dataMax : mCustomMax;
        if (max <= min)
            max = min + 1f;
        float range = max - min;
        mAxisMinimum = Float.isNaN(mCustomMin) ? min - range * mSpaceBottom / 100f : min;
        mAxisMaximum = Float.isNaN(mCustomMax) ? max + range * SPACE_TOP_PERCENT / 100f : max;
    }

    public float[] getLabelValues() {
        int count = Math.max(2, mLabelCount);
        float step = (mAxisMaximum - mAxisMinimum) / (count - 1);
        boolean exactEnds = mForceLabels || step >= mGranularity;
        if (!exactEnds) {
            step = mGranularity;
            count = (int) ((mAxisMaximum - mAxisMinimum) / step) + 1;
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++)
            values[i] = exactEnds && i == count - 1 ? mAxisMaximum : mAxisMinimum + i * step;
        return values;
    }

    public String getFormattedLabel(float value) {
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value, this) : String.format("%.1f", value);
    }
}
