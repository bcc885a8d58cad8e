// Small replacement of DBFlow's API for this app: start of the query builder chains.
package com.raizlabs.android.dbflow.sql.language;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {

    public static Select select(IProperty... properties) {
        return new Select("SELECT " + (properties.length == 0 ? "*" : TextUtils.join(",", properties)));
    }

    public static Select selectCountOf() {
        return new Select("SELECT COUNT(*)");
    }

    public static Select delete() {
        return new Select("DELETE");
    }

    public static <T> Where<T> delete(Class<T> table) {
        return delete().from(table);
    }

    public static <T> Where<T> update(Class<T> table) {
        // Returns a Where; DBFlow's update() returns an Update that needs set(...) first.
        return new Where<>("UPDATE", table);
    }
}
