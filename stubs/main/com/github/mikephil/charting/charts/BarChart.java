// Stand-in for MPAndroidChart's BarChart (v2 API): keeps what is set and draws one bar (or stack) per x index.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXSpace() {
        return 0.5f;
    }

    /** Data sets stand side by side in each x slot; 15% of the slot is left free. */
    @Override
    protected void drawData(Canvas canvas) {
        int setCount = mData.getDataSets().size();
        // The bars always fill 85% of the slot; the spacing the library lets the data and data set
        // choose is not used.
        float groupWidth = (xPx(1) - xPx(0)) * 0.85f, barWidth = groupWidth / setCount;
        mPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < setCount; s++) {
            IBarDataSet dataSet = mData.getDataSets().get(s);
            YAxis axis = axisOf(dataSet);
            for (BarEntry entry : dataSet.getYVals()) {
                float left = xPx(entry.getXIndex()) - groupWidth / 2f + s * barWidth;
                float[] vals = entry.getVals() != null ? entry.getVals() : new float[]{entry.getVal()};
                float base = 0;
                for (int k = 0; k < vals.length; k++) {
                    float y1 = yPx(axis, base), y2 = yPx(axis, base + vals[k]);
                    mPaint.setColor(dataSet.getColor(k));
                    canvas.drawRect(left, Math.min(y1, y2), left + barWidth, Math.max(y1, y2), mPaint);
                    base += vals[k];
                }
                // Highlighted entries look no different here, unlike the library, which marks
                // them.
                drawValue(canvas, dataSet, entry.getVal(), left + barWidth / 2f, yPx(axis, entry.getVal()));
            }
        }
    }
}
