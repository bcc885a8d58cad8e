// Stand-in for Google Fit's DataReadResult: the data sets a read returned, by data type.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.Map;

public final class DataReadResult implements Result {

    private final Map<DataType, DataSet> mDataSets;
    private final Status mStatus;

    public DataReadResult(Map<DataType, DataSet> dataSets, Status status) {
        mDataSets = dataSets;
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    /** Returns the data set of the type, or an empty one when the read returned none. */
    public DataSet getDataSet(DataType dataType) {
        DataSet dataSet = mDataSets.get(dataType);
        return dataSet != null ? dataSet : DataSet.create(new DataSource.Builder().setDataType(dataType).build());
    }
}
