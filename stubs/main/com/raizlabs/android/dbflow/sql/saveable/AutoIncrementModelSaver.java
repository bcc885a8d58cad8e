// Small replacement of DBFlow's API for this app: saver for tables whose key SQLite assigns.
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class AutoIncrementModelSaver<T> extends ModelSaver<T> {

    /**
     * A model without a key (0 or less) is inserted without it and takes the id SQLite assigns;
     * a model that already has one keeps it.
     */
    @Override
    public long insert(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        boolean hasKey = adapter.getAutoIncrementingId(model).longValue() > 0;
        try (DatabaseStatement statement = wrapper.compileStatement(hasKey ? adapter.getCompiledStatementQuery() : adapter.getInsertStatementQuery())) {
            if (hasKey) {
                adapter.bindToStatement(statement, model);
            } else {
                adapter.bindToInsertStatement(statement, model, 0);
            }
            long id = statement.executeInsert();
            if (id != -1) {
                adapter.updateAutoIncrement(model, id);
            }
            return id;
        }
    }
}
