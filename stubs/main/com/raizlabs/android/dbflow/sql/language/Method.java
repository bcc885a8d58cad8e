// Small replacement of DBFlow's API for this app: SQL functions usable in SQLite.select(...).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Method implements IProperty {

    private final String sql;

    private Method(String sql) {
        this.sql = sql;
    }

    public static Method min(IProperty property) {
        return new Method("MIN(" + property + ")");
    }

    @Override
    public String toString() {
        return sql;
    }
}
