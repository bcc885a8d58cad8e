// Small replacement of DBFlow's API for this app: conditions joined with AND.
package com.raizlabs.android.dbflow.sql.language;

public class OperatorGroup extends Operator<Object> {

    public static OperatorGroup clause() {
        return new OperatorGroup();
    }

    public OperatorGroup and(Operator<?> operator) {
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        // A nested group keeps its own parentheses.
        if (operator instanceof OperatorGroup) {
            sql.append('(').append(operator.sql).append(')');
        } else {
            sql.append(operator.sql);
        }
        args.addAll(operator.args);
        return this;
    }
}
