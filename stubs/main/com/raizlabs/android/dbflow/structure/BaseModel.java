// Small replacement of DBFlow's API for this app: base of the stored models, saved and deleted
// through the adapter (<Model>_Table) of their class.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

@SuppressWarnings("unchecked")
public class BaseModel {

    private ModelAdapter<BaseModel> adapter() {
        return (ModelAdapter<BaseModel>) FlowManager.getModelAdapter(getClass());
    }

    public boolean save() {
        return save(FlowManager.getWritableDatabase());
    }

    public boolean save(DatabaseWrapper wrapper) {
        return adapter().save(this, wrapper);
    }

    public boolean delete() {
        return adapter().delete(this, FlowManager.getWritableDatabase());
    }
}
