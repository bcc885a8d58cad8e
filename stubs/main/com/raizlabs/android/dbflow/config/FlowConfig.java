// Small replacement of DBFlow's API for this app: the settings handed to FlowManager.init.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

public final class FlowConfig {

    final Context context;
    final boolean openDatabasesOnInit;

    private FlowConfig(Builder builder) {
        context = builder.context;
        openDatabasesOnInit = builder.openDatabasesOnInit;
    }

    public static class Builder {

        private final Context context;
        private boolean openDatabasesOnInit;

        public Builder(Context context) {
            // Keeps the context as passed; DBFlow's builder stores context.getApplicationContext()
            // instead.
            this.context = context;
        }

        public Builder openDatabasesOnInit(boolean openDatabasesOnInit) {
            this.openDatabasesOnInit = openDatabasesOnInit;
            return this;
        }

        public FlowConfig build() {
            return new FlowConfig(this);
        }
    }
}
