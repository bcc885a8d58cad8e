// Stand-in for MPAndroidChart's PieChart (v2 API): keeps what is set and draws the slices as a pie or ring with a centre text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private final RectF mOval = new RectF();
    private boolean mUsePercentValues, mDrawSliceText = true;
    private boolean mDrawHole = true, mDrawCenterText = true;
    private int mHoleColor = Color.WHITE, mTransparentCircleColor = Color.WHITE, mTransparentCircleAlpha = 100;
    private float mHoleRadius = 50f, mTransparentCircleRadius = 55f;
    private String mCenterText = "";
    private float mCenterTextSize = 12f;
    private int mCenterTextColor = Color.BLACK;
    private float mRotationAngle = 270f;
    /**
     * These three settings and the friction below are stored but never read here, so there is no
     * touch rotation, tap highlighting or fling, unlike the library's PieChart, which rotates by
     * drag and highlights a tapped slice.
     */
    private boolean mRotationEnabled = true, mHighlightPerTapEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are drawn as percents of the total instead of as they are. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** Slices are labelled with their x labels. */
    public void setDrawSliceText(boolean enabled) {
        mDrawSliceText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** In percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** In percent of the pie radius; drawn only when larger than the hole. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterText(String text) {
        mCenterText = text != null ? text : "";
    }

    /** In dp. */
    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        PieDataSet dataSet = mData.getDataSets().get(0);
        List<Entry> entries = dataSet.getYVals();
        float total = 0;
        for (Entry entry : entries)
            total += entry.getVal();
        float shift = dp(dataSet.getSelectionShift());
        float radius = Math.min(content.width(), content.height()) / 2f - shift;
        float cx = content.centerX(), cy = content.centerY();
        float hole = mDrawHole ? radius * mHoleRadius / 100f : 0;
        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float sweep = total > 0 ? entry.getVal() / total * 360f : 0;
            float outer = isHighlighted(entry.getXIndex()) ? radius + shift : radius;
            mPaint.setColor(dataSet.getColor(i));
            drawRing(canvas, cx, cy, hole, outer, angle, sweep);
            String text = mDrawSliceText && entry.getXIndex() < mData.getXValCount() ? mData.getXVals().get(entry.getXIndex()) : "";
            if (dataSet.isDrawValuesEnabled()) {
                float value = mUsePercentValues && total > 0 ? entry.getVal() / total * 100f : entry.getVal();
                text += (text.isEmpty() ? "" : " ") + (mData.getValueFormatter() != null
                        ? mData.getValueFormatter().getFormattedValue(value, entry, 0, mViewPortHandler) : String.format("%.1f", value));
            }
            if (!text.isEmpty()) {
                double middle = Math.toRadians(angle + sweep / 2f);
                float r = (hole + outer) / 2f;
                mTextPaint.setColor(dataSet.getValueTextColor());
                mTextPaint.setTextSize(dp(dataSet.getValueTextSize()));
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, cx + r * (float) Math.cos(middle), cy + r * (float) Math.sin(middle), mTextPaint);
            }
            angle += sweep;
        }
        if (mDrawHole) {
            float transparent = radius * mTransparentCircleRadius / 100f;
            if (transparent > hole) {
                mPaint.setColor(mTransparentCircleColor);
                mPaint.setAlpha(mTransparentCircleAlpha);
                drawRing(canvas, cx, cy, hole, transparent, 0, 360);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, hole, mPaint);
        }
        if (mDrawCenterText && !mCenterText.isEmpty()) {
            mTextPaint.setColor(mCenterTextColor);
            mTextPaint.setTextSize(dp(mCenterTextSize));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            // Drawn as one unwrapped line, whereas the library lays the centre text out over
            // several lines to fit inside the hole.
            canvas.drawText(mCenterText, cx, cy + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
    }

    /** Draws the part of the ring between the two radii (a full wedge when inner is 0) in mPaint's colour. */
    private void drawRing(Canvas canvas, float cx, float cy, float inner, float outer, float start, float sweep) {
        float r = (inner + outer) / 2f;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(inner > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        mPaint.setStrokeWidth(outer - inner);
        if (inner <= 0)
            mOval.set(cx - outer, cy - outer, cx + outer, cy + outer);
        canvas.drawArc(mOval, start, sweep, inner <= 0, mPaint);
    }
}
