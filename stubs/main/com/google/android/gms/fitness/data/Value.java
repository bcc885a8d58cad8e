// Stand-in for Google Fit's Value: the value of one field of a data point.
package com.google.android.gms.fitness.data;

public final class Value {

    private final int mFormat;
    private boolean mSet;
    private float mNumber;
    private String mText;

    Value(int format) {
        mFormat = format;
    }

    public void setInt(int value) {
        mNumber = value;
        mSet = true;
    }

    public void setFloat(float value) {
        mNumber = value;
        mSet = true;
    }

    public void setActivity(String activity) {
        mText = activity;
        mSet = true;
    }

    public int asInt() {
        return (int) mNumber;
    }

    public float asFloat() {
        return mNumber;
    }

    /** Adds other to this value, keeping this value's format. */
    public void add(Value other) {
        if (mFormat == Field.FORMAT_INT32)
            setInt(asInt() + other.asInt());
        else
            setFloat(asFloat() + other.asFloat());
    }

    @Override
    public String toString() {
        if (!mSet)
            return "unset";
        return mFormat == Field.FORMAT_STRING ? mText : mFormat == Field.FORMAT_INT32 ? String.valueOf(asInt()) : String.valueOf(mNumber);
    }
}
