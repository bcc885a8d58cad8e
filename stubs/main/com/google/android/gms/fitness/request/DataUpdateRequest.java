// Stand-in for Google Fit's DataUpdateRequest: a data set replacing the data of its source within a time interval.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

public final class DataUpdateRequest {

    private DataSet mDataSet;
    private long mStartMillis, mEndMillis;

    private DataUpdateRequest() {
    }

    public DataSet getDataSet() {
        return mDataSet;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataUpdateRequest mRequest = new DataUpdateRequest();

        public Builder setDataSet(DataSet dataSet) {
            mRequest.mDataSet = dataSet;
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            mRequest.mStartMillis = unit.toMillis(start);
            mRequest.mEndMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Returns without checks, while the real builder refuses a request with no data set or no
         * time interval.
         */
        public DataUpdateRequest build() {
            return mRequest;
        }
    }
}
