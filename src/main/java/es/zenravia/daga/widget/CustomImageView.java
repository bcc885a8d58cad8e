/*
 * Shows a bitmap only inside a pie-slice wedge that grows clockwise from twelve o'clock as the
 * percentage rises. setImage must be called before the first draw with a non-zero size, because
 * that draw scales the bitmap to the view and builds the shader-backed paint once. That draw only
 * sets things up; the wedge is drawn on later draws, such as those requested by setPercentage. The
 * shader is kept afterwards, so later size changes or images do not rebuild it.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

    private static final String TAG = CustomImageView.class.getSimpleName();

    private float percentage = 0;

    private Bitmap bitmap = null;
    private RectF oval;
    private Paint paint;
    private Shader shader = null;
    private boolean initialized = false;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(int resourceImage) {
        // Only decodes the bitmap; it is used when the first sized draw builds the shader.
        bitmap = BitmapFactory.decodeResource(getResources(), resourceImage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        oval = new RectF(0, 0, getWidth(), getHeight());

        if (!initialized) {
            if (getWidth() > 0 && getHeight() > 0) {
                if (shader == null) {
                    Bitmap output = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), false);
                    shader = new BitmapShader(output, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                }
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(shader);
                initialized = true;
            }
        } else {
            Path path = new Path();
            path.moveTo(oval.centerX(), oval.centerY());

            Log.d(TAG, "Percentage: " + percentage + ", then: " + (percentage * 3.6f));
            // The sweep is percentage * 3.6 degrees from -90, the top. Example: 25 gives 90
            // degrees, a quarter wedge ending at three o'clock.
            path.arcTo(oval, -90, percentage * 3.6f);
            path.close();
            // Clipping to the wedge before filling it keeps the bitmap inside the slice.
            canvas.clipPath(path);
            canvas.drawPath(path,paint);
        }
    }

    public void setPercentage(float percentage){
        this.percentage = percentage;
        invalidate();
    }
    
    public float getPercentage() {
        return percentage;
    }
}
