// Stand-in for Google Fit's Field: a named value slot of a data type, holding an int, a float or a string.
package com.google.android.gms.fitness.data;

public final class Field {

    static final int FORMAT_INT32 = 1;
    static final int FORMAT_FLOAT = 2;
    static final int FORMAT_STRING = 3;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);

    private final String mName;
    private final int mFormat;

    Field(String name, int format) {
        mName = name;
        mFormat = format;
    }

    public String getName() {
        return mName;
    }

    int getFormat() {
        return mFormat;
    }
}
