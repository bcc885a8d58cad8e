// Stand-in for MPAndroidChart's Highlight (v2 API): a selected x index in a data set.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final int mXIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
