// Small replacement of DBFlow's API for this app: anything that can stand in a column list
// (a column or a function over one); toString() gives its SQL.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
}
