// Small replacement of DBFlow's API for this app: one SQL condition with "?" placeholders and the
// values for them, in order.
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

public class Operator<T> {

    final StringBuilder sql = new StringBuilder();
    final List<Object> args = new ArrayList<>();

    Operator() {
    }

    public Operator(String sql, Object value) {
        this.sql.append(sql);
        args.add(value);
    }

    public static class Between<T> extends Operator<T> {

        public Between(String column, T first) {
            super(column + " BETWEEN ?", first);
        }

        public Between<T> and(T second) {
            sql.append(" AND ?");
            args.add(second);
            return this;
        }
    }
}
