/*
 * Draws a line chart of one or two labelled series, with labelled grid lines and a title. The
 * caller passes insertion-ordered maps of label to value to setPoints. When the main thread next
 * runs, the value range (maxHeight, minHeight) is recomputed and a redraw is requested. onDraw
 * first loads the theme's padding dimensions, then draws the axes, grid and labels, and then each
 * series. A series is drawn as filled circles joined by a cosine-eased curve. getXPos and getYPos
 * map point indexes and values to pixels, so they depend on that padding and range state being set
 * first. Negative values mark gaps and are not plotted.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import es.zenravia.daga.R;
import es.zenravia.daga.utils.TaskHelper;
import es.zenravia.daga.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartView extends ImageView {

    private static final String TAG = ChartView.class.getSimpleName();

    /**
     * Number of intervals between grid lines, so NUM_LINES + 1 horizontal lines are drawn, from
     * minHeight up to maxHeight.
     */
    private static final int NUM_LINES = 5;
    /**
     * Top of the plotted value range. It defaults to 200 from the styled attribute and may be
     * replaced by calculateMaxHeight. Values at or above it are drawn as circles clamped to the
     * top but are left out of the curve.
     */
    private int maxHeight;
    /**
     * These padding fields are reassigned on every onDraw from theme dimensions, so a measure pass
     * that runs before the first draw sees them as 0.
     */
    private int paddingAxisX;
    private int paddingAxisY;
    private int paddingRightSide;
    private int paddingTitle;
    private int paddingTextX;
    private int paddingTextY;
    private int dividerSize;
    private String unitString;
    private String titleString;
    /**
     * Read only when a pending setPoints task completes, to decide whether maxHeight is recomputed
     * from the data.
     */
    private boolean calculateHeight = true;
    /**
     * 0 or 1. It selects the paints, colours, paddings and label rules throughout, and 1 also gets
     * the gradient background.
     */
    private int theme;

    /**
     * Main series, label to value in insertion order. Its size also sets the x spacing for the
     * secondary series, and its keys are the x-axis labels.
     */
    private LinkedHashMap<String, Double> points = new LinkedHashMap<>();
    private LinkedHashMap<String, Double> secondaryPoints = new LinkedHashMap<>();
    /**
     * Bottom of the plotted value range, recomputed together with maxHeight after setPoints.
     */
    private double minHeight;

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index within R.styleable.ChartView, so the indexes must match the
        // declared attribute order.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ChartView, 0, 0);
        try {
            maxHeight = typedArray.getInteger(1, 200);
            unitString = typedArray.getString(3);
            titleString = typedArray.getString(2);
            theme = typedArray.getInteger(0, 0);
            // Whatever the theme attribute holds, the final theme comes only from
            // Utils.isDkvUser(): 0 when it returns true, 1 otherwise.
            if (Utils.isDkvUser()) {
                theme = 0;
            } else {
                theme = 1;
            }
        } finally {
            typedArray.recycle();
        }

        // Theme 1 gets a square-cornered two-colour vertical gradient as background, kept in gd.
        if (theme == 1) {
            gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xff63c1b1, 0xff02a2fd});
            gd.setCornerRadius(0f);
            setBackground(gd);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both maps are held by reference from setPoints, so clearing them here also empties the
        // maps the caller passed in.
        recycle();
    }

    public void recycle() {
        points.clear();
        secondaryPoints.clear();
    }

    /**
     * Picks the colour for the main series (first true) or the secondary one. Theme 0 picks
     * between two resource pairs depending on Utils.isDkvUser(); theme 1 uses the chart_primary
     * and chart_secondary pair.
     */
    private int getColorId(boolean first) {
        if (theme == 0) {
            if (Utils.isDkvUser()) {
                return first ? getResources().getColor(R.color.legend_systolic_dkv) : getResources().getColor(R.color.legend_diastolic_dkv);
            }
            return first ? getResources().getColor(R.color.legend_systolic) : getResources().getColor(R.color.legend_diastolic);
        } else {
            return first ? getResources().getColor(R.color.chart_primary) : getResources().getColor(R.color.chart_secondary);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int availableWidth = w - getPaddingLeft() - getPaddingRight();
        int availableHeight = h - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        // Width comes from the spec with the padded suggested minimum. The resolved width's size
        // then becomes the desired height, so the chart tends toward a square plotting area.
        int w = resolveSizeAndState(minw, widthMeasureSpec, 1);
        int minh = MeasureSpec.getSize(w) + getPaddingBottom() + getPaddingTop();
        // Example: width 600, no padding, height spec exactly 400. Then h is 400, minh is 600, and
        // the measured height is 400 plus paddingTitle.
        int h = resolveSizeAndState(MeasureSpec.getSize(w), heightMeasureSpec, 0);
        int paddingHeight = getPaddingBottom() + getPaddingTop() + paddingTitle;

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        Log.e(TAG, "onMeasure: " + mode + ", minh: " + minh + ", h: " + h);
        // paddingHeight is added on top of the min, so vertical padding is counted twice in minh's
        // branch and paddingTitle is added once.
        setMeasuredDimension(w, Math.min(h, minh) + paddingHeight);
    }

    GradientDrawable gd;

    @Override
    protected void onDraw(Canvas canvas) {
        // Paddings are loaded here rather than in the constructor, so they follow the current
        // theme on every draw. getXPos and getYPos read them.
        if (theme == 1) {
            paddingAxisY = (int) getResources().getDimension(R.dimen.margin_mediumPlus);
            paddingRightSide = (int) getResources().getDimension(R.dimen.margin_small_plus);
            paddingTitle = (int) getResources().getDimension(R.dimen.margin_mediumPlus);
            dividerSize = 0;
            paddingAxisX = (int) getResources().getDimension(R.dimen.margin_medium);
            paddingTextY = (int) getResources().getDimension(R.dimen.padding_medium);
            paddingTextX = (int) getResources().getDimension(R.dimen.padding_xlarge);
        } else {
            paddingAxisY = (int) getResources().getDimension(R.dimen.margin_medium);
            paddingRightSide = (int) getResources().getDimension(R.dimen.margin_small);
            paddingTitle = (int) getResources().getDimension(R.dimen.margin_small_plus);
            dividerSize = (int) getResources().getDimension(R.dimen.padding_small);
            paddingAxisX = (int) getResources().getDimension(R.dimen.margin_medium);
            paddingTextY = (int) getResources().getDimension(R.dimen.padding_medium);
            paddingTextX = (int) getResources().getDimension(R.dimen.padding_xlarge);
        }

        drawBackground(canvas);

        // The secondary series is drawn after the main one, so it lies on top where they overlap.
        drawChart(canvas, points, true);
        drawChart(canvas, secondaryPoints, false);
    }

    private void drawBackground(Canvas canvas) {
        // Gap in values between grid lines. Example: maxHeight 200 and minHeight 40 give 32, so
        // lines fall at 40, 72, 104, 136, 168 and 200.
        final double lineDistance = getLineDistance(maxHeight, minHeight);

        Paint mainLinePaint = new Paint();
        Paint backgroundLinePaint = new Paint();
        Paint descPaint = new Paint();
        Paint ejesPaint = new Paint();
        Paint linePaint = new Paint();

        Paint titlePaint = new Paint();

        // Theme 1 uses white text and lines on the gradient with no background grid. Theme 0 uses
        // black axes, grey grid lines and smaller axis text.
        if (theme == 1) {
            mainLinePaint.setStyle(Paint.Style.STROKE);
            mainLinePaint.setStrokeWidth(2);
            mainLinePaint.setColor(Color.WHITE);

            descPaint.setStyle(Paint.Style.STROKE);
            descPaint.setColor(Color.WHITE);
            descPaint.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));
            descPaint.setTextAlign(Paint.Align.RIGHT);

            ejesPaint.setStyle(Paint.Style.STROKE);
            ejesPaint.setColor(Color.WHITE);
            ejesPaint.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setTextAlign(Paint.Align.RIGHT);
            linePaint.setColor(Color.WHITE);
            linePaint.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));

            titlePaint.setStyle(Paint.Style.STROKE);
            titlePaint.setColor(Color.WHITE);
            titlePaint.setTextSize(getResources().getDimension(R.dimen.textSizeBig));
            titlePaint.setTextAlign(Paint.Align.CENTER);
        } else {
            mainLinePaint.setStyle(Paint.Style.STROKE);
            mainLinePaint.setStrokeWidth(2);
            mainLinePaint.setColor(Color.BLACK);

            backgroundLinePaint.setStyle(Paint.Style.STROKE);
            backgroundLinePaint.setColor(Color.GRAY);

            descPaint.setStyle(Paint.Style.STROKE);
            descPaint.setTextSize(getResources().getDimension(R.dimen.textSizeSmall));
            descPaint.setTextAlign(Paint.Align.CENTER);
            descPaint.setColor(Color.BLACK);

            ejesPaint.setStyle(Paint.Style.STROKE);
            ejesPaint.setColor(Color.BLACK);
            ejesPaint.setTextSize(getResources().getDimension(R.dimen.textSizeMini));

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.BLACK);
            linePaint.setTextAlign(Paint.Align.RIGHT);
            linePaint.setTextSize(getResources().getDimension(R.dimen.textSizeMini));
        }

        if (theme == 1) {
            // Centres the title horizontally and places its baseline at half the title band's
            // height.
            float centerX = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
            canvas.drawText(titleString, centerX, paddingTitle / 2, titlePaint);
        }

        // In theme 1 the x axis stops short of the right edge by paddingRightSide, which matches
        // the right inset used by getXPos.
        int right = theme == 1 ? getWidth() - paddingRightSide : getWidth();
        // Axis X
        canvas.drawLine(paddingAxisY, getHeight() - paddingAxisX, right, getHeight() - paddingAxisX, mainLinePaint);
        // Axis Y
        canvas.drawLine(paddingAxisY, getHeight() - paddingAxisX, paddingAxisY, paddingTitle, mainLinePaint);

        int numLines = NUM_LINES;
        // Inclusive bound: i runs 0 to NUM_LINES, giving one line for minHeight, one for maxHeight
        // and the ones between.
        for (int i = 0; i <= numLines; i++) {
            float lineHeight = (float) minHeight + (float) i * (float) lineDistance;
            float yPos = getYPos(lineHeight);
            if (theme == 0) {
                canvas.drawLine(paddingAxisY - dividerSize, yPos, getWidth(), yPos, backgroundLinePaint);
            }

            // The value goes through Float.toString into BigDecimal before rounding half up to a
            // whole number, so 71.5 is labelled 72.
            BigDecimal bigDecimal = new BigDecimal(Float.toString(lineHeight)).setScale(0, BigDecimal.ROUND_HALF_UP);

            if (theme == 1) {
                // The light theme only labels the inner lines
                if (i > 0 && i < NUM_LINES) {
                    canvas.drawText(String.valueOf(bigDecimal), paddingAxisY - paddingTextY, yPos, linePaint);
                }
            } else {
                canvas.drawText(String.valueOf(bigDecimal), paddingAxisY - paddingTextY, yPos, linePaint);
            }
        }

        // Theme 1 shows only the unit; theme 0 shows the title with the unit in brackets when one
        // is set.
        String unit = unitString;
        if (theme == 0)
            unit = titleString + (unitString != null && !unitString.isEmpty() ? " (" + unitString + ")" : "");

        canvas.drawText(unit, theme == 1 ? (paddingAxisY - paddingTextY) : paddingAxisY, theme == 1 ? paddingTitle : paddingTitle - paddingTextX, descPaint);

        // Draws maxHeight as text at the top-left corner, with its baseline one text size down.
        final String heightStr = maxHeight + " ";
        canvas.drawText(heightStr, 0, linePaint.getTextSize(), linePaint);

        // X
        int i = 0;
        for (Map.Entry<String, Double> entry : points.entrySet()) {
            String constant = entry.getKey();

            // Below 15 points each label fits. Theme 0 labels every point and draws a tick mark
            // under it; theme 1 labels only the first and last. Labels are centred using measured
            // text bounds.
            if (points.size() < 15) {
                Rect boundsText = new Rect();
                linePaint.getTextBounds(constant, 0, constant.length(), boundsText);
                int widthText = boundsText.width();
                if (theme == 0 || theme == 1 && (i == 0 || i == points.size() - 1)) {
                    canvas.drawText(constant, getXPos(i) - (widthText / 2), getHeight() - paddingAxisX + paddingTextX, ejesPaint);
                }

                if (theme == 0)
                    canvas.drawLine(getXPos(i), getHeight() - paddingAxisX, getXPos(i), getHeight() - paddingAxisX + dividerSize, backgroundLinePaint);
            } else {
                // With many points only every sixth label is shown, plus the first and the last
                if (i == 0 || i % 6 == 0 || i == points.size() - 1) {
                    if (theme == 0 || theme == 1 && (i == 0 || i == points.size() - 1)) {
                        // In this branch the label is shifted left by the text size, not by its
                        // measured width.
                        canvas.drawText(constant, getXPos(i) - ejesPaint.getTextSize(), getHeight() - paddingAxisX + paddingTextX, ejesPaint);
                    }

                    if (theme == 0)
                        canvas.drawLine(getXPos(i), getHeight() - paddingAxisX, getXPos(i), getHeight() - paddingAxisX + dividerSize, backgroundLinePaint);
                }
            }

            i++;
        }
    }

    private double getLineDistance(int originalMaxHeight, double originalMinHeight) {
        // Divides the range into NUM_LINES equal steps. Example: (200 - 40) / 5 = 32.0.
        return (originalMaxHeight - originalMinHeight) / NUM_LINES;
    }

    /**
     * Builds one polyline through the given pixel points. Each gap between neighbours gets 20
     * steps, with x moving linearly and y eased by (1 - cos(pi*t)) / 2. At t = 0.5 the easing is
     * 0.5, the midpoint; at t = 1 it is 1, so every step run ends exactly on the next point.
     */
    private void drawCurveWithCosine(ArrayList <ChartPoint> points, Canvas canvas, Paint linePaint, boolean first) {
        Path path = new Path();

        for (int i = 0; i < points.size(); i++) {
            ChartPoint point = points.get(i);

            if (i == 0) {
                path.moveTo(point.x, point.y);
            }

            if (i < points.size() - 1) {
                ChartPoint next = points.get(i + 1);
                int numPoints = 20; // Number of intermediate points for the smooth cosine interpolation

                for (int j = 0; j < numPoints; j++) {
                    double t = (double) (j + 1) / numPoints;
                    float easing = (float)((1 - Math.cos(Math.PI * t)) / 2);
                    float x = (float)(point.x + (t * (next.x - point.x)));
                    float y = point.y * (1 - easing) + next.y * easing;
                    path.lineTo(x, y);
                }
            }
        }

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setAntiAlias(true);
        // In theme 1 both series get the primary colour here; the fill in drawChart still tells
        // them apart.
        linePaint.setColor(getColorId(theme == 1 || first));
        linePaint.setShadowLayer(4f, 2, 2, Integer.MIN_VALUE);
        canvas.drawPath(path, linePaint);
        // The shadow is cleared because drawChart goes on to stroke the circle outlines with the
        // same Paint in theme 1.
        linePaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
    }

    /**
     * Turns one series into circles and a curve. Example with maxHeight 200 and values -1, 50,
     * 250, 80. Index 0 adds a starter at x(0). Index 1 adds a starter and a point, both at x(1)
     * and y(50). Index 2 gets a circle clamped to y(200) but no curve point. Index 3 adds a point
     * at x(3). The curve then runs from 50 straight to 80.
     */
    private void drawChart(Canvas canvas, LinkedHashMap<String, Double> points, boolean first) {
        {
            Paint linePaint = new Paint();
            Paint paintFill = new Paint();
            Path path = new Path();

            float radius = 6;
            if (theme == 1)
                radius = 12;

            if (points.size() > 0) {
                ArrayList<ChartPoint> pointsGraph = new ArrayList<>();
                boolean isStarter = true;
                int cont = 0;
                int index = 0;

                // Starter entries are added for each leading value until the first non-negative
                // one. cont advances past negative values, so the last starter has the same x and
                // y as the first plotted point and opens the curve there.
                for (Double point : points.values()) {
                    if (isStarter) {
                        float xPos = getXPos(cont);
                        float yPos = getYPos(point.floatValue());
                        pointsGraph.add(new ChartPoint(xPos, yPos, true));

                        isStarter = point < 0;
                    }

                    // Values between -1 and 0 get a circle here but also keep isStarter true.
                    // Values of -1 or less are skipped and move cont forward.
                    if (point > -1) {
                        float yPos = getYPos(Math.min(point.floatValue(), maxHeight));

                        path.addCircle(getXPos(index), yPos, radius, Path.Direction.CW);

                        // Points above the maximum are drawn as circles only, not as part of the curve
                        if (point < maxHeight) {
                            pointsGraph.add(new ChartPoint(getXPos(index),
                                    point < maxHeight ? yPos : 0,
                                    false));
                        }
                    } else {
                        cont = index + 1;
                    }

                    index++;
                }

                ArrayList<ChartPoint> temp = new ArrayList<>();

                // Each starter begins a fresh temp list. A non-starter then adds every following
                // entry up to the next starter and draws that run as one curve. The entry at i
                // itself is not added, because the starter before it already holds its position.
                for (int i = 0; i < pointsGraph.size(); i++) {
                    if (!pointsGraph.get(i).starter) {
                        int j = i + 1;
                        for (; j < pointsGraph.size(); j++) {
                            if (pointsGraph.get(j).starter) {
                                i = j;
                                break;
                            }

                            temp.add(pointsGraph.get(j));
                        }

                        if (j == pointsGraph.size())
                            i = j;

                        if (temp.size() > 0) {
                            drawCurveWithCosine(temp, canvas, linePaint, first);
                        }
                    } else {
                        temp  = new ArrayList<>();
                        temp.add(pointsGraph.get(i));
                    }
                }

                paintFill.setStyle(Paint.Style.FILL);
                paintFill.setAntiAlias(true);
                // Circles are filled with the series' own colour, with a drop shadow that is
                // cleared afterwards.
                paintFill.setColor(getColorId(first));
                paintFill.setShadowLayer(4f, 2, 2, Integer.MIN_VALUE);
                canvas.drawPath(path, paintFill);
                paintFill.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

                // Theme 1 also strokes a 2px outline around every circle, in the primary colour
                // for both series.
                if (theme == 1) {
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setStrokeWidth(2);
                    linePaint.setAntiAlias(true);
                    linePaint.setColor(getColorId(true));
                    linePaint.setShadowLayer(4f, 2, 2, Integer.MIN_VALUE);
                    canvas.drawPath(path, linePaint);
                    linePaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                }
            }
        }
    }

    private float getYPos(float point) {
        // The height between the title band and the x axis. A value of minHeight maps to its
        // bottom and maxHeight to its top. Example: height 500, no view padding, paddingTitle 40,
        // paddingAxisX 30. The area is 430, so minHeight gives y 470, maxHeight gives y 40, and
        // the midpoint gives 255.
        float availableHeight = getHeight() - (getPaddingTop() + getPaddingBottom()) - paddingTitle - paddingAxisX;
        return availableHeight - (point - (float) minHeight) / (maxHeight - (float) minHeight) * availableHeight + (getPaddingTop() + paddingTitle);
    }

    private float getXPos(float num) {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight() - paddingAxisY - paddingRightSide;
        // Spreads indexes evenly from the y axis to the right inset. Math.max keeps a single point
        // at the left edge instead of dividing by zero. Both series are spaced by the main series'
        // size.
        return num / Math.max(1, points.size() - 1) * availableWidth + (getPaddingLeft() + paddingAxisY);
    }

    /**
     * A later setPoints with calculateHeight true replaces this value.
     */
    public void setChartMaxHeight(int mMaxHight) {
        // Only maxHeight changes here; minHeight keeps the value derived from the previous
        // maximum.
        this.maxHeight = mMaxHight;
        invalidate();
    }

    /**
     * Starts from the smallest non-negative value in either series. If that value is above 0, one
     * grid step (computed from originalMaxHeight) is taken off below it, floored at 0. Example:
     * smallest 60 and max 200 give 60 - 140 / 5 = 32. A zero value, or none non-negative, gives 0.
     */
    public int calculateMinHeight(int originalMaxHeight) {
        double minHeight = Double.MAX_VALUE;
        for (Double double1 : points.values()) {
            if (double1 >= 0)
                minHeight = Math.min(minHeight, double1);
        }

        for (Double double1 : secondaryPoints.values()) {
            if (double1 >= 0)
                minHeight = Math.min(minHeight, double1);
        }

        if (minHeight != Double.MAX_VALUE && minHeight > 0) {
            minHeight = Math.max(0, (minHeight - (originalMaxHeight - minHeight) / NUM_LINES));
        } else {
            minHeight = 0;
        }
        return (int) minHeight;
    }

    /**
     * Takes the largest value from both series, truncated to int and never below 0, then rounds it
     * up into a band with headroom. Example: 137 gives 100 + 200 = 300, 45 gives 40 + 20 = 60, 7
     * gives 12, and empty maps give 5.
     */
    public int calculateMaxHeight(){
        int maxHeight = 0;
        for (Double double1 : points.values()) {
            if (maxHeight < double1)
                maxHeight = double1.intValue();
        }

        for (Double double1 : secondaryPoints.values()) {
            if (maxHeight < double1)
                maxHeight = double1.intValue();
        }

        // Round the maximum down to its order of magnitude and add a margin above it
        int maxResult;
        if (maxHeight > 500000){
            maxResult = (maxHeight / 100000) * 100000 + 200000;
        } else if (maxHeight > 50000){
            maxResult = (maxHeight / 10000) * 10000 + 20000;
        } else if (maxHeight > 5000){
            maxResult = (maxHeight / 1000) * 1000 + 2000;
        } else if (maxHeight > 100){
            maxResult = (maxHeight / 100) * 100 + 200;
        } else if (maxHeight > 10){
            maxResult = (maxHeight / 10) * 10 + 20;
        } else {
            maxResult = maxHeight + 5;
        }

        if (maxResult < 5) {
            maxResult = 5;
        }

        Log.d(TAG, "Calculated MAX Height: " + maxResult);
        return maxResult;
    }

    /**
     * The maps are stored as given, not copied, so later changes by the caller show up on the next
     * draw. A null secondary map becomes an empty one, so the drawing and range code never see
     * null.
     */
    public void setPoints(LinkedHashMap<String, Double> otherPoints, LinkedHashMap<String, Double> secondaryPoints, boolean calculateHeight) {
        if (secondaryPoints == null)
            secondaryPoints = new LinkedHashMap<>();
        this.points = otherPoints;
        this.secondaryPoints = secondaryPoints;
        this.calculateHeight = calculateHeight;

        // The range is computed on the main thread when the task completes and applied on redraw.
        // Until then, draws use the previous maxHeight and minHeight.
        TaskHelper.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                // This reads the field that setPoints or setCalculateHeight set last. The maximum
                // is computed before the minimum because the minimum depends on it.
                if (ChartView.this.calculateHeight)
                    maxHeight = calculateMaxHeight();
                // minHeight is recomputed even when calculateHeight is false, using whatever
                // maxHeight currently holds.
                minHeight = calculateMinHeight(maxHeight);
                invalidate();
            }
        });
    }

    /**
     * Fills each non-positive value that has positive values on both sides by linear
     * interpolation, and writes the results into the given map, which it also returns. Leading and
     * trailing gaps stay unchanged. Example: 10, 0, 0, 40 become 10, 20, 30, 40.
     */
    private LinkedHashMap<String, Double> interpolate(LinkedHashMap<String, Double> points){
        List<PointsList> listPoints = new ArrayList<>();
        for (Map.Entry<String, Double> entry : points.entrySet()) {
            listPoints.add(new PointsList(entry.getKey(), entry.getValue()));
        }

        int previousX = -1;
        int nextX = -1;

        double previousY = -1;
        double nextY = -1;

        // Interpolated values go into the map and not into listPoints, so a run of gaps keeps
        // interpolating from the same earlier positive value.
        for (int i=0; i<points.size(); i++) {
            if(listPoints.get(i).value > 0){
                previousY = listPoints.get(i).value;
                previousX = i;
            } else {
                if(previousY != -1 && previousX != -1){
                    nextX = -1;
                    nextY = -1;
                    for(int j=i+1; j < points.size(); j++){
                        if(listPoints.get(j).value > 0){
                            nextY = listPoints.get(j).value;
                            nextX = j;
                            break;
                        } else {
                            nextX = -1;
                            nextY = -1;
                            continue;
                        }
                    }

                    if(nextX > 0 && nextY > 0){
                        double interpolateValue = previousY + (((i - previousX)*(nextY - previousY) / (nextX - previousX)));
                        Log.d(TAG, "Interpolated: " + interpolateValue);
                        // put on an existing key keeps its place in the LinkedHashMap, so label
                        // order and map size are kept.
                        points.put(listPoints.get(i).key, interpolateValue);
                    }
                }
            }
        }

        return points;
    }

    /**
     * Pixel position of a curve vertex. starter marks an entry that opens a new curve run in
     * drawChart's second loop.
     */
    private class ChartPoint {
        float x;
        float y;
        boolean starter;

        public ChartPoint(float xPos, float yPos, boolean isStarter) {
            this.x = xPos;
            this.y = yPos;
            this.starter = isStarter;
        }

        @Override
        public String toString() {
            return x + ", " + y;
        }
    }

    /**
     * Label and value pair, read from the map before interpolation starts.
     */
    private class PointsList {
        String key;
        Double value;

        public PointsList(String s, Double aDouble) {
            this.key = s;
            this.value = aDouble;
        }
    }

    /**
     * Takes effect only when a setPoints task completes, because that is the only place the flag
     * is read.
     */
    public void setCalculateHeight(boolean calculateMaxHeight) {
        this.calculateHeight = calculateMaxHeight;
    }

    public void setUnitString(String unitString){
        // No redraw is requested; the new unit appears at the next draw.
        this.unitString = unitString;
    }
}
