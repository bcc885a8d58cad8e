// Small replacement of DBFlow's API for this app: quoting of column and table names.
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    /** Wraps a name in backticks unless it already is, so id and `id` give the same result. */
    public static String quoteIfNeeded(String name) {
        if (name == null || (name.length() > 1 && name.startsWith("`") && name.endsWith("`"))) {
            return name;
        }
        return "`" + name + "`";
    }
}
