// Small replacement of DBFlow's API for this app: writes one model through its adapter's compiled
// statements; save() updates an existing row and inserts otherwise.
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class ModelSaver<T> {

    /**
     * No change notification follows any write here, while DBFlow's ModelSaver notifies model
     * listeners after a successful save, update, insert or delete.
     */
    public boolean save(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        if (adapter.exists(model, wrapper) && update(adapter, model, wrapper)) {
            return true;
        }
        return insert(adapter, model, wrapper) != -1;
    }

    public boolean update(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        try (DatabaseStatement statement = wrapper.compileStatement(adapter.getUpdateStatementQuery())) {
            adapter.bindToUpdateStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        }
    }

    /** Returns the new row id, or -1. */
    public long insert(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        try (DatabaseStatement statement = wrapper.compileStatement(adapter.getInsertStatementQuery())) {
            adapter.bindToInsertStatement(statement, model, 0);
            return statement.executeInsert();
        }
    }

    public boolean delete(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        try (DatabaseStatement statement = wrapper.compileStatement(adapter.getDeleteStatementQuery())) {
            adapter.bindToDeleteStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        }
    }
}
