// Small replacement of DBFlow's API for this app: the rows an async query hands to its callback,
// already loaded into models.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class CursorResult<T> {

    private final List<T> models;

    CursorResult(List<T> models) {
        this.models = models;
    }

    public List<T> toListClose() {
        return models;
    }
}
