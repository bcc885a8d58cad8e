// Stand-in for Google Fit's DataPoint: the field values of one data type over a time interval or at an instant.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataSource mDataSource;
    private final Map<Field, Value> mValues = new LinkedHashMap<>();
    private long mStartMillis, mEndMillis;

    DataPoint(DataSource dataSource) {
        mDataSource = dataSource;
        for (Field field : dataSource.getDataType().getFields())
            mValues.put(field, new Value(field.getFormat()));
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        mStartMillis = unit.toMillis(start);
        mEndMillis = unit.toMillis(end);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        return setTimeInterval(timestamp, timestamp, unit);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataType getDataType() {
        return mDataSource.getDataType();
    }

    /** Returns the value of a field of this point's data type, or null for another field. */
    public Value getValue(Field field) {
        return mValues.get(field);
    }
}
