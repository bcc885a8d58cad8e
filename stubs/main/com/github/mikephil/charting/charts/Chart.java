// Stand-in for MPAndroidChart's Chart base (v2 API): keeps the data, legend, description and listener of a chart and draws what all charts share.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    /** getPaint(PAINT_INFO) is the paint of the no-data text. */
    public static final int PAINT_INFO = 7;

    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean mTouchEnabled = true;
    protected OnChartValueSelectedListener mSelectionListener;
    protected Highlight[] mHighlighted;
    private final Legend mLegend = new Legend();
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    /**
     * Empty by default, so no description shows until one is set; the library's chart starts with
     * the text "Description".
     */
    private String mDescription = "";
    private int mDescriptionColor = Color.BLACK;
    private String mNoDataText = "No chart data available.";
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(dp(12));
        mTextPaint.setTextSize(dp(10));
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Charts with axes recompute their value ranges here; call it after changing the data. */
    public void notifyDataSetChanged() {
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(String description) {
        mDescription = description != null ? description : "";
    }

    public void setDescriptionColor(int color) {
        mDescriptionColor = color;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /**
     * Only PAINT_INFO gives a paint here; any other id, including PAINT_DESCRIPTION, which the
     * library answers, gives null.
     */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    /** Extra space around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** Highlights these values; null clears the highlight. */
    public void highlightValues(Highlight[] highlights) {
        mHighlighted = highlights;
        invalidate();
    }

    protected boolean isHighlighted(int xIndex) {
        if (mHighlighted != null) {
            for (Highlight highlight : mHighlighted) {
                if (highlight.getXIndex() == xIndex)
                    return true;
            }
        }
        return false;
    }

    protected float dp(float value) {
        return value * mDensity;
    }

    /** Draws the data inside content, which the chart may first shrink (e.g. for axis labels). */
    protected abstract void drawChart(Canvas canvas, RectF content);

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getYValCount() == 0) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        mTextPaint.setTextSize(dp(10));
        float bottom = getHeight() - dp(mExtraBottom);
        float legendTop = drawLegend(canvas, bottom);
        RectF content = mViewPortHandler.getContentRect();
        content.set(dp(mExtraLeft), dp(mExtraTop), getWidth() - dp(mExtraRight), legendTop);
        drawChart(canvas, content);
        if (!mDescription.isEmpty()) {
            mTextPaint.setColor(mDescriptionColor);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - dp(mExtraRight) - dp(4), bottom - dp(4), mTextPaint);
        }
    }

    /** Draws the legend keys in rows ending at bottom and returns the top of the legend. */
    private float drawLegend(Canvas canvas, float bottom) {
        int[] colors = mLegend.getCustomColors();
        String[] labels = mLegend.getCustomLabels();
        if (colors == null || labels == null) {
            List<? extends IDataSet<? extends Entry>> dataSets = mData.getDataSets();
            colors = new int[dataSets.size()];
            labels = new String[dataSets.size()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = dataSets.get(i).getColor(0);
                labels[i] = dataSets.get(i).getLabel();
            }
        }
        int count = Math.min(colors.length, labels.length);
        if (!mLegend.isEnabled() || count == 0)
            return bottom;
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float form = dp(8), gap = dp(4), line = mTextPaint.getTextSize() * 1.6f;
        float width = 0;
        for (int i = 0; i < count; i++) {
            float entry = form + gap + mTextPaint.measureText(labels[i] != null ? labels[i] : "");
            width = vertical ? Math.max(width, entry) : width + entry + (i > 0 ? dp(mLegend.getXEntrySpace()) : 0);
        }
        float top = bottom - (vertical ? count : 1) * line;
        // Only BELOW_CHART_CENTER is centred; every other position, including the right-of-chart
        // ones the library offers, is drawn below the chart at the left.
        float left = mLegend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER ? (getWidth() - width) / 2f : dp(mExtraLeft) + gap;
        float x = left, y = top + line / 2f;
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            mPaint.setColor(colors[i]);
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE)
                canvas.drawCircle(x + form / 2f, y, form / 2f, mPaint);
            else
                canvas.drawRect(x, y - form / 2f, x + form, y + form / 2f, mPaint);
            String label = labels[i] != null ? labels[i] : "";
            canvas.drawText(label, x + form + gap, y + mTextPaint.getTextSize() / 3f, mTextPaint);
            if (vertical) {
                y += line;
            } else {
                x += form + gap + mTextPaint.measureText(label) + dp(mLegend.getXEntrySpace());
            }
        }
        return top;
    }
}
