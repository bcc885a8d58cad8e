// Small replacement of DBFlow's API for this app: a SELECT or DELETE waiting for its table.
package com.raizlabs.android.dbflow.sql.language;

public class Select {

    private final String verb;

    Select(String verb) {
        this.verb = verb;
    }

    public <T> Where<T> from(Class<T> table) {
        return new Where<>(verb, table);
    }
}
