// Stand-in for MPAndroidChart's Legend (v2 API): the colour keys shown below a chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm { SQUARE, CIRCLE }

    public enum LegendPosition { BELOW_CHART_LEFT, BELOW_CHART_CENTER }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private int[] mCustomColors;
    private String[] mCustomLabels;
    private LegendForm mForm = LegendForm.SQUARE;
    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private float mXEntrySpace = 6f;

    /** Shows these keys instead of the data sets' own; colours and labels pair by position. */
    public void setCustom(int[] colors, String[] labels) {
        mCustomColors = colors;
        mCustomLabels = labels;
    }

    public int[] getCustomColors() {
        return mCustomColors;
    }

    public String[] getCustomLabels() {
        return mCustomLabels;
    }

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public LegendForm getForm() {
        return mForm;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public LegendPosition getPosition() {
        return mPosition;
    }

    public void setOrientation(LegendOrientation orientation) {
        mOrientation = orientation;
    }

    public LegendOrientation getOrientation() {
        return mOrientation;
    }

    /** Space between horizontal keys, in dp. */
    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }
}
