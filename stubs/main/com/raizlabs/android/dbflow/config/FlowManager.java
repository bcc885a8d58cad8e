// Small replacement of DBFlow's API for this app: entry point holding the app's single database.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class FlowManager {

    private static volatile DatabaseDefinition database;

    private FlowManager() {
    }

    public static void init(FlowConfig config) {
        database = new DatabaseDefinition(config.context);
        if (config.openDatabasesOnInit) {
            database.getWritableDatabase();
        }
    }

    /** The app has one database (AppDatabase), so the class only names it. */
    public static DatabaseDefinition getDatabase(Class<?> databaseClass) {
        return database;
    }

    public static DatabaseWrapper getWritableDatabase() {
        return database.getWritableDatabase();
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        return database.getModelAdapter(modelClass);
    }
}
