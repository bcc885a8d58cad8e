// Stand-in for the CircleProgressBar library view: draws the progress as an arc over a circular track.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mDensity;
    private static final int MAX = 100;
    private int mProgress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    /**
     * Only the super view reads the XML attributes here; the library reads its own stroke, colour
     * and style attributes.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * mDensity);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(64 * mDensity);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /**
     * Only the track and arc are drawn, with no percentage text in the middle as the library shows
     * by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
    }
}
