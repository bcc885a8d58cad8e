// Small replacement of DBFlow's API for this app: the async query handed to result callbacks,
// which run on the main thread.
package com.raizlabs.android.dbflow.structure.database.transaction;

import com.raizlabs.android.dbflow.sql.language.CursorResult;

import java.util.List;

public class QueryTransaction<T> {

    public interface QueryResultCallback<T> {

        void onQueryResult(QueryTransaction<T> transaction, CursorResult<T> tResult);
    }

    public interface QueryResultListCallback<T> {

        void onListQueryResult(QueryTransaction transaction, List<T> tResult);
    }
}
