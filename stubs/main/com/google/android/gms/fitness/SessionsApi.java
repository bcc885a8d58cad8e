// Stand-in for Google Fit's Sessions API: keeps inserted sessions in memory and files their data sets in the History API stand-in.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionsApi {

    /**
     * Sessions are held only in memory for the life of the process, unlike the real API, which
     * stores them with Google Fit.
     */
    private final List<Session> mSessions = new ArrayList<>();

    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        if (!Fitness.isConnected(client, Fitness.SESSIONS_API))
            return PendingResults.immediatePendingResult(Fitness.NOT_CONNECTED);
        Session session = request.getSession();
        if (session.getStartTime(TimeUnit.MILLISECONDS) > session.getEndTime(TimeUnit.MILLISECONDS))
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Session ends before it starts"));
        synchronized (mSessions) {
            mSessions.add(session);
        }
        for (DataSet dataSet : request.getDataSets())
            Fitness.HistoryApi.store(dataSet.getDataPoints());
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
