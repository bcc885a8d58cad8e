// Stand-in for Google Fit's DataSource: the app, stream and data type a data set comes from.
package com.google.android.gms.fitness.data;

public final class DataSource {

    public static final int TYPE_RAW = 0;

    private String mAppPackageName;
    private DataType mDataType;
    private String mStreamName;
    private String mName;
    private int mType;

    private DataSource() {
    }

    public String getAppPackageName() {
        return mAppPackageName;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public String getStreamName() {
        return mStreamName;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    /** Names the stream: two sources with the same identifier write to the same stream. */
    public String getStreamIdentifier() {
        return mType + ":" + mDataType.getName() + ":" + mAppPackageName + ":" + mStreamName + ":" + mName;
    }

    public static final class Builder {
        private final DataSource mSource = new DataSource();

        public Builder setAppPackageName(String packageName) {
            mSource.mAppPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mSource.mDataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            mSource.mStreamName = streamName;
            return this;
        }

        public Builder setName(String name) {
            mSource.mName = name;
            return this;
        }

        public Builder setType(int type) {
            mSource.mType = type;
            return this;
        }

        /**
         * Returns the builder's single instance without checks, while the real builder refuses a
         * source with no data type set.
         */
        public DataSource build() {
            return mSource;
        }
    }
}
