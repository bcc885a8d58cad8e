/*
 * Draws a gauge of short radial ticks on a circle whose diameter is the heart_rate_circle_size
 * dimension, with ticks that run inward by heart_rate_circle_lines_size. setProgressPercentage
 * stores a 0–100 value and triggers a redraw, and onDraw colours the ticks below that fraction in
 * the activated colour and the rest in the primary colour. The circle is centred at (outerRadius,
 * outerRadius), so it fills the top-left square of the view.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import es.zenravia.daga.R;

public class LineCircleView extends View {
    private Paint mPaintForActivated, mPaintForNotActivated;
    private double progressPercentage = 0;

    public LineCircleView(Context context) {
        super(context);
        init();
    }

    public LineCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        Resources resources = getResources();

        mPaintForNotActivated = new Paint();
        mPaintForNotActivated.setColor(resources.getColor(R.color.PrimaryColor));
        mPaintForNotActivated.setStyle(Paint.Style.FILL);
        mPaintForNotActivated.setStrokeWidth(5);

        mPaintForActivated = new Paint();
        mPaintForActivated.setColor(resources.getColor(R.color.legend_mild));
        mPaintForActivated.setStyle(Paint.Style.FILL);
        mPaintForActivated.setStrokeWidth(5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Resources resources = getResources();
        int outerRadius = resources.getDimensionPixelSize(R.dimen.heart_rate_circle_size) / 2;
        int innerRadius = outerRadius - resources.getDimensionPixelSize(R.dimen.heart_rate_circle_lines_size);

        // Ticks span 270 degrees starting after 90; those below max are drawn as activated
        int deg = 90, max = (int) (270 * (progressPercentage) / 100.0) + 90;

        for (; deg < 360; deg += 5) {
            // Skips 90, so the first tick drawn is at 95 and the last at 355.
            if (deg <= 90) continue;

            double y1, x1, y2, x2;
            // Adds 45 degrees to rotate the gap in the gauge; sin is positive below the centre
            // because canvas y grows downward.
            double angulo = ((deg + 45) * Math.PI) / 180;

            y1 = (outerRadius * Math.sin(angulo) + outerRadius);
            x1 = (outerRadius * Math.cos(angulo) + outerRadius);

            y2 = (innerRadius * Math.sin(angulo) + outerRadius);
            x2 = (innerRadius * Math.cos(angulo) + outerRadius);

            canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, (deg < max) ? mPaintForActivated : mPaintForNotActivated);
        }
    }

    public void setProgressPercentage(int percentage) {
        this.progressPercentage = percentage;
        invalidate();
    }
}
