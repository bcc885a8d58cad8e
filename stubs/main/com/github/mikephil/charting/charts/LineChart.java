// Stand-in for MPAndroidChart's LineChart (v2 API): keeps what is set and draws each data set as a plain or curved line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    private final Path mPath = new Path();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXSpace() {
        return 0;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet dataSet : mData.getDataSets()) {
            if (dataSet.getEntryCount() == 0)
                continue;
            YAxis axis = axisOf(dataSet);
            mPath.reset();
            float firstX = 0, prevX = 0, prevY = 0;
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getYVals().get(i);
                float x = xPx(entry.getXIndex()), y = yPx(axis, entry.getVal());
                if (i == 0) {
                    mPath.moveTo(x, y);
                    firstX = x;
                } else if (dataSet.getMode() == LineDataSet.Mode.LINEAR) {
                    mPath.lineTo(x, y);
                } else {
                    // For CUBIC_BEZIER the control points use only the two neighbouring points
                    // scaled by the intensity, unlike the library, which also looks at the points
                    // before and after them.
                    float d = (x - prevX) * (dataSet.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER ? 0.5f : dataSet.getCubicIntensity());
                    mPath.cubicTo(prevX + d, prevY, x - d, y, x, y);
                }
                prevX = x;
                prevY = y;
            }
            if (dataSet.isDrawFilledEnabled()) {
                Path fill = new Path(mPath);
                // Fills down to the bottom of the content area, while the library fills to the
                // line its fill formatter gives.
                float bottom = mViewPortHandler.getContentRect().bottom;
                fill.lineTo(prevX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(dataSet.getFillColor());
                mPaint.setAlpha(dataSet.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(dataSet.getLineWidth()));
            mPaint.setColor(dataSet.getColor(0));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (Entry entry : dataSet.getYVals()) {
                float x = xPx(entry.getXIndex()), y = yPx(axis, entry.getVal());
                if (dataSet.isDrawCirclesEnabled()) {
                    mPaint.setColor(dataSet.getCircleColor());
                    canvas.drawCircle(x, y, dp(dataSet.getCircleRadius()), mPaint);
                    if (dataSet.isDrawCircleHoleEnabled()) {
                        mPaint.setColor(dataSet.getCircleHoleColor());
                        canvas.drawCircle(x, y, dp(dataSet.getCircleHoleRadius()), mPaint);
                    }
                }
                drawValue(canvas, dataSet, entry.getVal(), x, y);
            }
        }
    }
}
