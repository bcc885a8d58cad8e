// Stand-in for Google Fit's SessionInsertRequest: a session and the data sets recorded in it.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class SessionInsertRequest {

    private Session mSession;
    private final List<DataSet> mDataSets = new ArrayList<>();

    private SessionInsertRequest() {
    }

    public Session getSession() {
        return mSession;
    }

    public List<DataSet> getDataSets() {
        return mDataSets;
    }

    public static final class Builder {
        private final SessionInsertRequest mRequest = new SessionInsertRequest();

        public Builder setSession(Session session) {
            mRequest.mSession = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            mRequest.mDataSets.add(dataSet);
            return this;
        }

        /**
         * Hands back the builder's single request unchecked; Google Fit's build() throws when no
         * session was set.
         */
        public SessionInsertRequest build() {
            return mRequest;
        }
    }
}
