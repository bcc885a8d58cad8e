// Stand-in for Google Fit's DataSet: the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {

    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    /** Creates a point of this set's source; add it with add(DataPoint) once filled. */
    public DataPoint createDataPoint() {
        return new DataPoint(mDataSource);
    }

    public void add(DataPoint dataPoint) {
        mDataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return mDataPoints;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataType getDataType() {
        return mDataSource.getDataType();
    }
}
