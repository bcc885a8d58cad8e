// Small replacement of DBFlow's API for this app: the open SQLite database handed to saves,
// queries and transactions.
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class DatabaseWrapper {

    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    /** Binds each value with its own type: numbers as integers or reals, booleans as 1 or 0. */
    private static void bind(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            DatabaseUtils.bindObjectToProgram(program, i + 1, args.get(i));
        }
    }

    public DatabaseStatement compileStatement(String sql) {
        return new DatabaseStatement(database.compileStatement(sql));
    }

    public FlowCursor rawQuery(String sql, final List<Object> args) {
        return new FlowCursor(database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null));
    }

    /** Runs an UPDATE or DELETE. */
    public void execute(String sql, List<Object> args) {
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            bind(statement, args);
            statement.executeUpdateDelete();
        }
    }
}
