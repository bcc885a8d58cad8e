// Small replacement of DBFlow's API for this app: a table column that builds conditions whose
// values are bound as parameters.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

public class Property<T> implements IProperty {

    private final String name;

    public Property(Class<?> table, String columnName) {
        name = QueryBuilder.quoteIfNeeded(columnName);
    }

    public Operator<T> eq(T value) {
        return new Operator<>(name + "=?", value);
    }

    public Operator<T> is(T value) {
        return eq(value);
    }

    public Operator<T> notEq(T value) {
        return new Operator<>(name + "!=?", value);
    }

    public Operator<T> greaterThan(T value) {
        return new Operator<>(name + ">?", value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return new Operator<>(name + ">=?", value);
    }

    public Operator<T> lessThan(T value) {
        return new Operator<>(name + "<?", value);
    }

    public Operator<T> lessThanOrEq(T value) {
        return new Operator<>(name + "<=?", value);
    }

    /** Completed by and(second): name BETWEEN first AND second, both ends included. */
    public Operator.Between<T> between(T first) {
        return new Operator.Between<>(name, first);
    }

    @Override
    public String toString() {
        return name;
    }
}
