// Stand-in for Google Fit's DataReadRequest: what to read from one data source over a time range, optionally summed per time bucket.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private DataType mAggregateType;
    private long mBucketMillis;
    private DataSource mDataSource;
    private long mStartMillis, mEndMillis;

    private DataReadRequest() {
    }

    /** The aggregate data type asked for, or null when the points are read as they are. */
    public DataType getAggregateType() {
        return mAggregateType;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(mBucketMillis, TimeUnit.MILLISECONDS);
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataReadRequest mRequest = new DataReadRequest();

        /** The input type is the type of the source given to read(DataSource). */
        public Builder aggregate(DataType inputType, DataType aggregateType) {
            mRequest.mAggregateType = aggregateType;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            mRequest.mBucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder read(DataSource dataSource) {
            mRequest.mDataSource = dataSource;
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            mRequest.mStartMillis = unit.toMillis(start);
            mRequest.mEndMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return mRequest;
        }
    }
}
