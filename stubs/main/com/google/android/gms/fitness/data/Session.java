// Stand-in for Google Fit's Session: a named activity over a time interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {

    private String mName;
    private String mActivity;
    private long mStartMillis, mEndMillis;

    private Session() {
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final Session mSession = new Session();

        public Builder setName(String name) {
            mSession.mName = name;
            return this;
        }

        public Builder setActivity(String activity) {
            mSession.mActivity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            mSession.mStartMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            mSession.mEndMillis = unit.toMillis(time);
            return this;
        }

        /**
         * Returns without checks, while the real builder refuses a session with no start time set.
         */
        public Session build() {
            return mSession;
        }
    }
}
