// Stand-in for Google Fit's History API: keeps inserted and updated data points in memory, per data type, and answers reads from them.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryApi {

    private static final TimeUnit MS = TimeUnit.MILLISECONDS;

    /**
     * Points live only in this map for the life of the process and are shared by every client,
     * unlike the real API, which stores data with Google Fit.
     */
    private final Map<DataType, List<DataPoint>> mStore = new HashMap<>();

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!Fitness.isConnected(client, Fitness.HISTORY_API))
            return PendingResults.immediatePendingResult(Fitness.NOT_CONNECTED);
        store(dataSet.getDataPoints());
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /** Replaces the points of the request's data source lying in its interval by the given ones. */
    public PendingResult<Status> updateData(GoogleApiClient client, DataUpdateRequest request) {
        if (!Fitness.isConnected(client, Fitness.HISTORY_API))
            return PendingResults.immediatePendingResult(Fitness.NOT_CONNECTED);
        long start = request.getStartTime(MS), end = request.getEndTime(MS);
        DataSet dataSet = request.getDataSet();
        for (DataPoint point : dataSet.getDataPoints()) {
            if (point.getStartTime(MS) < start || point.getEndTime(MS) > end)
                return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Data point outside the update interval"));
        }
        String stream = dataSet.getDataSource().getStreamIdentifier();
        synchronized (mStore) {
            for (Iterator<DataPoint> it = pointsOf(dataSet.getDataType()).iterator(); it.hasNext(); ) {
                DataPoint old = it.next();
                if (old.getDataSource().getStreamIdentifier().equals(stream) && old.getStartTime(MS) >= start && old.getEndTime(MS) <= end)
                    it.remove();
            }
            store(dataSet.getDataPoints());
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /**
     * Returns the points of the read source that start in the time range: as they are, or, when an
     * aggregate is asked, summed field by field into one point per time bucket that holds data.
     */
    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        Map<DataType, DataSet> dataSets = new HashMap<>();
        if (!Fitness.isConnected(client, Fitness.HISTORY_API))
            return PendingResults.immediatePendingResult(new DataReadResult(dataSets, Fitness.NOT_CONNECTED));
        DataSource source = request.getDataSource();
        long start = request.getStartTime(MS), end = request.getEndTime(MS);
        List<DataPoint> found = new ArrayList<>();
        synchronized (mStore) {
            for (DataPoint point : pointsOf(source.getDataType())) {
                long t = point.getStartTime(MS);
                if (point.getDataSource().getStreamIdentifier().equals(source.getStreamIdentifier()) && t >= start && t < end)
                    found.add(point);
            }
        }
        DataType output = request.getAggregateType();
        DataSet result;
        if (output == null) {
            result = DataSet.create(source);
            for (DataPoint point : found)
                result.add(point);
        } else {
            result = DataSet.create(new DataSource.Builder().setAppPackageName(source.getAppPackageName()).setDataType(output)
                    .setStreamName(source.getStreamName()).setName(source.getName()).setType(source.getType()).build());
            // A zero bucket duration makes the whole range one bucket here, while the real request
            // builder refuses an aggregate with no bucketing strategy.
            long bucket = request.getBucketDuration(MS) > 0 ? request.getBucketDuration(MS) : end - start;
            for (long from = start; from < end; from += bucket) {
                long to = Math.min(from + bucket, end);
                DataPoint sum = null;
                for (DataPoint point : found) {
                    if (point.getStartTime(MS) < from || point.getStartTime(MS) >= to)
                        continue;
                    if (sum == null)
                        sum = result.createDataPoint().setTimeInterval(from, to, MS);
                    for (Field field : output.getFields())
                        sum.getValue(field).add(point.getValue(field));
                }
                if (sum != null)
                    result.add(sum);
            }
        }
        // Aggregated points come back here as one data set, unlike the real API, which returns
        // bucketed reads as buckets rather than data sets.
        dataSets.put(result.getDataType(), result);
        return PendingResults.immediatePendingResult(new DataReadResult(dataSets, Status.RESULT_SUCCESS));
    }

    void store(List<DataPoint> points) {
        synchronized (mStore) {
            for (DataPoint point : points)
                pointsOf(point.getDataType()).add(point);
        }
    }

    private List<DataPoint> pointsOf(DataType type) {
        List<DataPoint> points = mStore.get(type);
        if (points == null)
            mStore.put(type, points = new ArrayList<>());
        return points;
    }
}
