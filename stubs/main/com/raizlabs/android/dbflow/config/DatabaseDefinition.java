// Small replacement of DBFlow's API for this app: the SQLite database AppDatabase.NAME and the
// model adapters (<Model>_Table classes) found by name, each creating its table before first use.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import es.zenravia.daga.utils.models.db.AppDatabase;

public class DatabaseDefinition {

    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, ModelAdapter<?>> adapters = new ConcurrentHashMap<>();

    DatabaseDefinition(Context context) {
        // Tables are created by their adapters on first use, so there is nothing to do up front.
        helper = new SQLiteOpenHelper(context, AppDatabase.NAME, null, AppDatabase.VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public DatabaseWrapper getWritableDatabase() {
        return new DatabaseWrapper(helper.getWritableDatabase());
    }

    /** Runs the transaction on the calling thread and commits it unless it throws. */
    public void executeTransaction(ITransaction transaction) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            transaction.execute(new DatabaseWrapper(db));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @SuppressWarnings("unchecked")
    <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        ModelAdapter<T> adapter = (ModelAdapter<T>) adapters.get(modelClass);
        if (adapter == null) {
            // No lock is held while the table is created, so a thread inside a transaction
            // cannot deadlock with this one. CREATE TABLE IF NOT EXISTS may safely run twice.
            try {
                adapter = (ModelAdapter<T>) Class.forName(modelClass.getName() + "_Table", true, modelClass.getClassLoader())
                        .getConstructor(DatabaseDefinition.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No adapter for " + modelClass.getName(), e);
            }
            helper.getWritableDatabase().execSQL(adapter.getCreationQuery());
            adapters.put(modelClass, adapter);
        }
        return adapter;
    }
}
