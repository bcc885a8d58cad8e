// Small replacement of DBFlow's API for this app: a compiled statement the model adapters bind by
// position.
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;

public class DatabaseStatement implements Closeable {

    private final SQLiteStatement statement;

    DatabaseStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindStringOrNull(int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    /** Returns the new row id, or -1 on failure. */
    public long executeInsert() {
        return statement.executeInsert();
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public void close() {
        statement.close();
    }
}
