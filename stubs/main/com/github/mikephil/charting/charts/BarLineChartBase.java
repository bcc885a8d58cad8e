// Stand-in for MPAndroidChart's BarLineChartBase (v2 API): the x axis, the left and right y axes and the value-to-pixel mapping shared by line and bar charts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground, mDrawBorders;
    private boolean mDragEnabled = true, mScaleEnabled = true, mPinchZoom;
    private float[] mViewPortOffsets;
    private float mXMin, mXMax = 1f;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /**
     * These three flags are only stored; this stub never pans or zooms, while the library does
     * when they are on.
     */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /** Fixes the data area at these pixel offsets from the view's edges, instead of fitting it to the axes. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mViewPortOffsets = new float[]{left, top, right, bottom};
    }

    /** Half the width of an x slot left before the first and after the last x index (bars need room). */
    protected abstract float getXSpace();

    @Override
    public void notifyDataSetChanged() {
        if (mData == null)
            return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> dataSet : mData.getDataSets()) {
            for (Entry entry : dataSet.getYVals()) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        if (min > max)
            min = max = 0;
        mAxisLeft.calculate(min, max);
        mAxisRight.calculate(min, max);
        mXMin = -getXSpace();
        mXMax = Math.max(mData.getXValCount() - 1, 0) + getXSpace();
        if (mXMax <= mXMin) {
            mXMin -= 0.5f;
            mXMax += 0.5f;
        }
    }

    protected YAxis axisOf(IDataSet<? extends Entry> dataSet) {
        return dataSet.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    protected float xPx(float xIndex) {
        RectF content = mViewPortHandler.getContentRect();
        return content.left + (xIndex - mXMin) / (mXMax - mXMin) * content.width();
    }

    protected float yPx(YAxis axis, float value) {
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (value - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * content.height();
    }

    /** Draws the data sets; the canvas is clipped to the data area. */
    protected abstract void drawData(Canvas canvas);

    protected void drawValue(Canvas canvas, IDataSet<? extends Entry> dataSet, float value, float x, float y) {
        if (!dataSet.isDrawValuesEnabled())
            return;
        mTextPaint.setColor(dataSet.getValueTextColor());
        mTextPaint.setTextSize(dp(dataSet.getValueTextSize()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // A data set's value formatter is never consulted: every value prints with one decimal,
        // where the library would format it with the formatter.
        canvas.drawText(String.format("%.1f", value), x, y - dp(4), mTextPaint);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        float pad = dp(4), textHeight = mTextPaint.getTextSize();
        boolean xOnTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        content.left += labelWidth(mAxisLeft) + pad;
        content.right -= labelWidth(mAxisRight) + pad;
        if (mXAxis.isEnabled()) {
            if (xOnTop)
                content.top += textHeight + 2 * pad;
            else
                content.bottom -= textHeight + 2 * pad;
        }
        content.top += pad;
        if (mViewPortOffsets != null)
            content.set(mViewPortOffsets[0], mViewPortOffsets[1], getWidth() - mViewPortOffsets[2], getHeight() - mViewPortOffsets[3]);
        if (content.width() <= 0 || content.height() <= 0)
            return;
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, content.left, Paint.Align.RIGHT, -pad);
        drawYAxis(canvas, mAxisRight, content.right, Paint.Align.LEFT, pad);
        drawXAxis(canvas, xOnTop ? content.top - pad : content.bottom + pad + textHeight, xOnTop ? content.top : content.bottom);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(content, mPaint);
        }
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled())
            return 0;
        float width = 0;
        for (float value : axis.getLabelValues())
            width = Math.max(width, mTextPaint.measureText(axis.getFormattedLabel(value)));
        return width;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align, float textOffset) {
        if (!axis.isEnabled())
            return;
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1));
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextAlign(align);
        for (float value : axis.getLabelValues()) {
            float y = yPx(axis, value);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, mPaint);
            }
            canvas.drawText(axis.getFormattedLabel(value), x + textOffset, y + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
        if (axis.isDrawZeroLineEnabled() && axis.getAxisMinimum() <= 0 && axis.getAxisMaximum() >= 0) {
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(content.left, yPx(axis, 0), content.right, yPx(axis, 0), mPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(axis.getAxisLineColor());
            canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, float textY, float lineY) {
        if (!mXAxis.isEnabled())
            return;
        RectF content = mViewPortHandler.getContentRect();
        List<String> xVals = mData.getXVals();
        XAxisValueFormatter formatter = mXAxis.getValueFormatter();
        String[] labels = new String[xVals.size()];
        float widest = 0;
        for (int i = 0; i < labels.length; i++) {
            String original = xVals.get(i) != null ? xVals.get(i) : "";
            labels[i] = formatter != null ? formatter.getXValue(original, i, mViewPortHandler) : original;
            widest = Math.max(widest, mTextPaint.measureText(labels[i]));
        }
        int step = mXAxis.getLabelsToSkip() >= 0 ? mXAxis.getLabelsToSkip() + 1
                : Math.max(1, (int) Math.ceil(labels.length * (widest + dp(4)) / content.width()));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.length; i += step) {
            float x = xPx(i);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, mPaint);
            }
            canvas.drawText(labels[i], x, textY, mTextPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            canvas.drawLine(content.left, lineY, content.right, lineY, mPaint);
        }
    }

    /** A tap selects the entry at the nearest x index closest to the finger and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return false;
        // Any finger lift selects, even one that ends a drag across the chart; the library
        // highlights on a tap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mSelectionListener != null) {
            RectF content = mViewPortHandler.getContentRect();
            int xIndex = Math.round(mXMin + (event.getX() - content.left) / content.width() * (mXMax - mXMin));
            Entry selected = null;
            int selectedSet = -1;
            float distance = Float.MAX_VALUE;
            for (int i = 0; i < mData.getDataSets().size(); i++) {
                IDataSet<? extends Entry> dataSet = mData.getDataSets().get(i);
                for (Entry entry : dataSet.getYVals()) {
                    float d = Math.abs(yPx(axisOf(dataSet), entry.getVal()) - event.getY());
                    if (entry.getXIndex() == xIndex && d < distance) {
                        selected = entry;
                        selectedSet = i;
                        distance = d;
                    }
                }
            }
            if (selected == null) {
                highlightValues(null);
                mSelectionListener.onNothingSelected();
            } else {
                Highlight highlight = new Highlight(xIndex, selectedSet);
                highlightValues(new Highlight[]{highlight});
                mSelectionListener.onValueSelected(selected, selectedSet, highlight);
            }
        }
        return true;
    }
}
