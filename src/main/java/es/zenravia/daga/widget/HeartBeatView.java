/*
 * Draws a heartbeat trace as connected line segments on a 0–100 grid, scaled to the
 * heart_beat_graphic_size dimension and cut off at the current progress on the x axis. Callers
 * drive the animation through setProgressPercentage, which stores the progress and requests a
 * redraw; onDraw then renders only the part of the active point set that lies left of that
 * progress. Whenever progress goes down, the view switches between the spiked trace and the flat
 * line.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import es.zenravia.daga.R;

public class HeartBeatView extends View {
    /**
     * Each pair is {x, y} in 0–100 grid units, ordered by increasing x so that onDraw can stop at
     * the first point past the progress.
     */
    int[][] pointsFirstLine = {{0, 50}, {33, 50}, {37, 58}, {39, 50}, {45, 90}, {50, 20}, {54, 58}, {59, 50}, {100, 50}};
    int[][] pointsSecondLine = {{0, 50}, {100, 50}};
    private Paint mPaint;
    /**
     * Starts at 100, so the whole spiked trace shows before any progress is set.
     */
    private double progressPercentage = 100;
    private int currentLine = 0;

    public HeartBeatView(Context context) {
        super(context);
        init();
    }

    public HeartBeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeartBeatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        Resources resources = getResources();

        mPaint = new Paint();
        mPaint.setColor(resources.getColor(R.color.PrimaryColor));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Resources resources = getResources();
        // Pixels per grid unit: a 300 px dimension gives 3.0.
        double desp = resources.getDimensionPixelSize(R.dimen.heart_beat_graphic_size) / 100.0;

        int[][] points;
        if (currentLine == 0)
            points = pointsFirstLine;
        else
            points = pointsSecondLine;

        for (int i = 0; i < points.length - 1; i++) {
            if (progressPercentage > points[i][0]) {
                float xi = (float) (points[i][0] * desp);
                float yi = (float) (points[i][1] * desp);
                float xf = (float) (points[i + 1][0] * desp);
                float yf = (float) (points[i + 1][1] * desp);

                // Partial segment: interpolate the end point at the current progress
                if (progressPercentage < points[i + 1][0]) {
                    // Linear interpolation of y at x = progress; for progress 42 on
                    // {39,50}→{45,90}, (50·3 + 90·3)/6 = 70.
                    yf = (float) (((points[i][1] * (points[i + 1][0] - progressPercentage) +
                            points[i + 1][1] * (progressPercentage - points[i][0]))
                            / (points[i + 1][0] - points[i][0])) * desp);
                    xf = (float) (progressPercentage * desp);
                }

                canvas.drawLine(xi, yi, xf, yf, mPaint);
            } else {
                break;
            }
        }

    }

    public void setProgressPercentage(int percentage) {
        // A drop in progress is treated as a wrap-around and alternates which point set is drawn.
        if (progressPercentage > percentage)
            currentLine = (currentLine == 0) ? 1 : 0;

        this.progressPercentage = percentage;
        invalidate();
    }

}
