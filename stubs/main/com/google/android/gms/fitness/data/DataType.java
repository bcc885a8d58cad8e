// Stand-in for Google Fit's DataType: a named list of fields.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

/**
 * With no equals, two types of the same name are different map keys here, while the real class
 * compares by value.
 */
public final class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Field.FIELD_CALORIES);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", Field.FIELD_BPM);
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", Field.FIELD_WEIGHT);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", Field.FIELD_ACTIVITY);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta.aggregate", Field.FIELD_STEPS);

    private final String mName;
    private final List<Field> mFields;

    DataType(String name, Field... fields) {
        mName = name;
        mFields = Arrays.asList(fields);
    }

    public String getName() {
        return mName;
    }

    public List<Field> getFields() {
        return mFields;
    }
}
