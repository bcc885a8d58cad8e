// Small replacement of DBFlow's API for this app: a SELECT, DELETE or UPDATE on one model's table,
// built up by the chain and run on the app database with every value bound as a parameter.
package com.raizlabs.android.dbflow.sql.language;

import android.os.Handler;
import android.os.Looper;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {

    private final String verb;
    private final ModelAdapter<T> adapter;
    private final Operator<Object> sets = new Operator<>();
    private final OperatorGroup conditions = OperatorGroup.clause();
    private final StringBuilder orderBy = new StringBuilder();
    private Integer limit;
    private boolean async;
    private QueryTransaction.QueryResultCallback<T> resultCallback;
    private QueryTransaction.QueryResultListCallback<T> listCallback;

    Where(String verb, Class<T> table) {
        this.verb = verb;
        // Looking up the adapter creates the table when it is missing, so even building a query
        // may write to the database; DBFlow's query builder only names the table.
        adapter = FlowManager.getModelAdapter(table);
    }

    /** UPDATE only: the column assignments, written as column.eq(value). */
    public Where<T> set(Operator<?>... operators) {
        for (Operator<?> operator : operators) {
            if (sets.sql.length() > 0) {
                sets.sql.append(',');
            }
            sets.sql.append(operator.sql);
            sets.args.addAll(operator.args);
        }
        return this;
    }

    public Where<T> where(Operator<?>... operators) {
        for (Operator<?> operator : operators) {
            conditions.and(operator);
        }
        return this;
    }

    public Where<T> and(Operator<?> operator) {
        conditions.and(operator);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orderBy.append(orderBy.length() > 0 ? "," : " ORDER BY ").append(property).append(ascending ? " ASC" : " DESC");
        return this;
    }

    public Where<T> limit(int count) {
        limit = count;
        return this;
    }

    private String sql(List<Object> args) {
        StringBuilder sql = new StringBuilder(verb);
        if (sets.sql.length() > 0) {
            sql.append(' ').append(adapter.getTableName()).append(" SET ").append(sets.sql);
            args.addAll(sets.args);
        } else {
            sql.append(" FROM ").append(adapter.getTableName());
        }
        if (conditions.sql.length() > 0) {
            sql.append(" WHERE ").append(conditions.sql);
            args.addAll(conditions.args);
        }
        sql.append(orderBy);
        if (limit != null) {
            sql.append(" LIMIT ?");
            args.add(limit);
        }
        return sql.toString();
    }

    private FlowCursor query(DatabaseWrapper database) {
        List<Object> args = new ArrayList<>();
        return database.rawQuery(sql(args), args);
    }

    public FlowCursor query() {
        return query(FlowManager.getWritableDatabase());
    }

    private T load(FlowCursor cursor) {
        T model = adapter.newInstance();
        adapter.loadFromCursor(cursor, model);
        return model;
    }

    public List<T> queryList() {
        List<T> models = new ArrayList<>();
        try (FlowCursor cursor = query()) {
            while (cursor.moveToNext()) {
                models.add(load(cursor));
            }
        }
        return models;
    }

    public T querySingle() {
        try (FlowCursor cursor = query()) {
            return cursor.moveToFirst() ? load(cursor) : null;
        }
    }

    /** For selectCountOf(): the counted rows. */
    public long count() {
        return count(FlowManager.getWritableDatabase());
    }

    private long count(DatabaseWrapper database) {
        try (FlowCursor cursor = query(database)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public boolean hasData(DatabaseWrapper database) {
        return count(database) > 0;
    }

    /** The query runs at execute(); its result reaches the callbacks on the main thread. */
    public Where<T> async() {
        // Only marks the chain: execute() still runs the query on the calling thread, whereas
        // DBFlow's async query runs on its transaction queue.
        async = true;
        return this;
    }

    public Where<T> queryResultCallback(QueryTransaction.QueryResultCallback<T> callback) {
        resultCallback = callback;
        return this;
    }

    public Where<T> queryListResultCallback(QueryTransaction.QueryResultListCallback<T> callback) {
        listCallback = callback;
        return this;
    }

    /** Runs a DELETE or UPDATE, or an async SELECT. A DELETE or UPDATE reports no rows. */
    public void execute() {
        final List<T> models;
        if (verb.startsWith("SELECT")) {
            models = queryList();
        } else {
            List<Object> args = new ArrayList<>();
            FlowManager.getWritableDatabase().execute(sql(args), args);
            models = new ArrayList<>();
        }
        if (!async || (resultCallback == null && listCallback == null)) {
            return;
        }
        final QueryTransaction<T> transaction = new QueryTransaction<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    // This CursorResult holds models already loaded, so nothing needs closing;
                    // DBFlow's wraps an open cursor that it loads on demand.
                    resultCallback.onQueryResult(transaction, new CursorResult<>(models));
                }
                if (listCallback != null) {
                    listCallback.onListQueryResult(transaction, models);
                }
            }
        });
    }
}
