/*
 * Maps DBReminder objects to and from the DBReminder SQLite table for DBFlow's ModelAdapter.
 * Eleven Property constants name the columns. The creation, INSERT and UPDATE texts,
 * ALL_COLUMN_PROPERTIES and each bind method list them in one shared order, so placeholder n
 * receives the n-th value. Rows are written through the bind methods, read back by column name in
 * loadFromCursor, and matched by id alone in exists, update and delete. The isPending,
 * pendingDelete and syncedToDevice flags are kept as 0/1 integers.
 */
package es.zenravia.daga.utils.models.db;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class DBReminder_Table extends ModelAdapter<DBReminder> {

    public static final Property<Integer> id = new Property<Integer>(DBReminder.class, "id");

    /**
     * A plain INTEGER column; the creation query declares no link to the DBPrescription table.
     */
    public static final Property<Integer> prescriptionId = new Property<Integer>(DBReminder.class, "prescriptionId");

    public static final Property<Integer> color = new Property<Integer>(DBReminder.class, "color");

    /**
     * Stored as INTEGER through bindLong, so the full millisecond value is kept.
     */
    public static final Property<Long> reminderTime = new Property<Long>(DBReminder.class, "reminderTime");

    public static final Property<Integer> state = new Property<Integer>(DBReminder.class, "state");

    public static final Property<String> token = new Property<String>(DBReminder.class, "token");

    public static final Property<Boolean> isPending = new Property<Boolean>(DBReminder.class, "isPending");

    public static final Property<Boolean> pendingDelete = new Property<Boolean>(DBReminder.class, "pendingDelete");

    public static final Property<Boolean> syncedToDevice = new Property<Boolean>(DBReminder.class, "syncedToDevice");

    public static final Property<String> name = new Property<String>(DBReminder.class, "name");

    public static final Property<String> description = new Property<String>(DBReminder.class, "description");

    /**
     * Same order as the INSERT column list and the bind positions. name and description come last
     * here, although DBReminder's constructor takes them earlier.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {id, prescriptionId, color, reminderTime, state, token, isPending, pendingDelete, syncedToDevice, name, description};

    public DBReminder_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<DBReminder> getModelClass() {
        return DBReminder.class;
    }

    @Override
    public final String getTableName() {
        return "`DBReminder`";
    }

    @Override
    public final Property getProperty(String columnName) {
        // quoteIfNeeded adds missing backticks, so "token" and "`token`" both match. Unknown or
        // differently cased names throw IllegalArgumentException.
        switch (QueryBuilder.quoteIfNeeded(columnName)) {
            case "`id`":
                return id;
            case "`prescriptionId`":
                return prescriptionId;
            case "`color`":
                return color;
            case "`reminderTime`":
                return reminderTime;
            case "`state`":
                return state;
            case "`token`":
                return token;
            case "`isPending`":
                return isPending;
            case "`pendingDelete`":
                return pendingDelete;
            case "`syncedToDevice`":
                return syncedToDevice;
            case "`name`":
                return name;
            case "`description`":
                return description;
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final String getCreationQuery() {
        // UNIQUE ON CONFLICT FAIL together with PRIMARY KEY on id makes a second insert with the
        // same id fail rather than replace the row. IF NOT EXISTS keeps an existing table
        // unchanged.
        return "CREATE TABLE IF NOT EXISTS `DBReminder`(`id` INTEGER UNIQUE ON CONFLICT FAIL, `prescriptionId` INTEGER, `color` INTEGER, `reminderTime` INTEGER, `state` INTEGER, `token` TEXT, `isPending` INTEGER, `pendingDelete` INTEGER, `syncedToDevice` INTEGER, `name` TEXT, `description` TEXT, PRIMARY KEY(`id`))";
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, DBReminder dBReminder, int start) {
        // Positions shift by start: start 0 puts id at 1 and description at 11, while start 11
        // puts them at 12 and 22.
        databaseStatement.bindLong(1 + start, dBReminder.getId());
        databaseStatement.bindLong(2 + start, dBReminder.getPrescriptionId());
        databaseStatement.bindLong(3 + start, dBReminder.getColor());
        databaseStatement.bindLong(4 + start, dBReminder.getReminderTime());
        databaseStatement.bindLong(5 + start, dBReminder.getState());
        // bindStringOrNull writes SQL NULL for a null token, name or description.
        databaseStatement.bindStringOrNull(6 + start, dBReminder.getToken());
        // Flags go in as 1L or 0L to fit the INTEGER columns.
        databaseStatement.bindLong(7 + start, dBReminder.isPending() ? 1L : 0L);
        databaseStatement.bindLong(8 + start, dBReminder.isPendingDelete() ? 1L : 0L);
        databaseStatement.bindLong(9 + start, dBReminder.isSyncedToDevice() ? 1L : 0L);
        databaseStatement.bindStringOrNull(10 + start, dBReminder.getName());
        databaseStatement.bindStringOrNull(11 + start, dBReminder.getDescription());
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, DBReminder dBReminder) {
        // Fixed positions match the twelve placeholders of getUpdateStatementQuery.
        databaseStatement.bindLong(1, dBReminder.getId());
        databaseStatement.bindLong(2, dBReminder.getPrescriptionId());
        databaseStatement.bindLong(3, dBReminder.getColor());
        databaseStatement.bindLong(4, dBReminder.getReminderTime());
        databaseStatement.bindLong(5, dBReminder.getState());
        databaseStatement.bindStringOrNull(6, dBReminder.getToken());
        databaseStatement.bindLong(7, dBReminder.isPending() ? 1L : 0L);
        databaseStatement.bindLong(8, dBReminder.isPendingDelete() ? 1L : 0L);
        databaseStatement.bindLong(9, dBReminder.isSyncedToDevice() ? 1L : 0L);
        databaseStatement.bindStringOrNull(10, dBReminder.getName());
        databaseStatement.bindStringOrNull(11, dBReminder.getDescription());
        // The WHERE id comes from the same getId as the SET value, so the update hits the row
        // keyed by the object's current id.
        databaseStatement.bindLong(12, dBReminder.getId());
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, DBReminder dBReminder) {
        databaseStatement.bindLong(1, dBReminder.getId());
    }

    @Override
    public final void bindToInsertValues(ContentValues contentValues, DBReminder dBReminder) {
        // Backticked keys and 1/0 flags mirror bindToInsertStatement, so both insert paths store
        // the same values.
        contentValues.put("`id`", dBReminder.getId());
        contentValues.put("`prescriptionId`", dBReminder.getPrescriptionId());
        contentValues.put("`color`", dBReminder.getColor());
        contentValues.put("`reminderTime`", dBReminder.getReminderTime());
        contentValues.put("`state`", dBReminder.getState());
        contentValues.put("`token`", dBReminder.getToken());
        contentValues.put("`isPending`", dBReminder.isPending() ? 1 : 0);
        contentValues.put("`pendingDelete`", dBReminder.isPendingDelete() ? 1 : 0);
        contentValues.put("`syncedToDevice`", dBReminder.isSyncedToDevice() ? 1 : 0);
        contentValues.put("`name`", dBReminder.getName());
        contentValues.put("`description`", dBReminder.getDescription());
    }

    @Override
    public final boolean exists(DBReminder dBReminder, DatabaseWrapper databaseWrapper) {
        // Existence depends on id only: a row with the same id counts even if every other column
        // differs.
        return SQLite.selectCountOf()
        .from(DBReminder.class).where(getPrimaryConditionClause(dBReminder))
        .hasData(databaseWrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(DBReminder dBReminder) {
        OperatorGroup clause = OperatorGroup.clause();
        // A single equality on id, matching the WHERE id=? of the update and delete texts.
        clause.and(id.eq(dBReminder.getId()));
        return clause;
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `DBReminder` SET `id`=?,`prescriptionId`=?,`color`=?,`reminderTime`=?,`state`=?,`token`=?,`isPending`=?,`pendingDelete`=?,`syncedToDevice`=?,`name`=?,`description`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `DBReminder` WHERE `id`=?";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `DBReminder`(`id`,`prescriptionId`,`color`,`reminderTime`,`state`,`token`,`isPending`,`pendingDelete`,`syncedToDevice`,`name`,`description`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void loadFromCursor(FlowCursor flowCursor, DBReminder dBReminder) {
        // Values are read by column name, so the cursor's column order does not matter. Absent or
        // NULL numbers load as 0, and absent or NULL strings as null.
        dBReminder.setId(flowCursor.getIntOrDefault("id"));
        dBReminder.setPrescriptionId(flowCursor.getIntOrDefault("prescriptionId"));
        dBReminder.setColor(flowCursor.getIntOrDefault("color"));
        dBReminder.setReminderTime(flowCursor.getLongOrDefault("reminderTime"));
        dBReminder.setState(flowCursor.getIntOrDefault("state"));
        dBReminder.setToken(flowCursor.getStringOrDefault("token"));
        // Index -1 means the cursor lacks the column. Both that case and NULL give false, so a
        // cursor without these columns still loads.
        int index_isPending = flowCursor.getColumnIndex("isPending");
        if (index_isPending != -1 && !flowCursor.isNull(index_isPending)) {
            dBReminder.setPending(flowCursor.getBoolean(index_isPending));
        } else {
            dBReminder.setPending(false);
        }
        int index_pendingDelete = flowCursor.getColumnIndex("pendingDelete");
        if (index_pendingDelete != -1 && !flowCursor.isNull(index_pendingDelete)) {
            dBReminder.setPendingDelete(flowCursor.getBoolean(index_pendingDelete));
        } else {
            dBReminder.setPendingDelete(false);
        }
        int index_syncedToDevice = flowCursor.getColumnIndex("syncedToDevice");
        if (index_syncedToDevice != -1 && !flowCursor.isNull(index_syncedToDevice)) {
            dBReminder.setSyncedToDevice(flowCursor.getBoolean(index_syncedToDevice));
        } else {
            dBReminder.setSyncedToDevice(false);
        }
        // name and description are read after the flags; this order is harmless because every
        // lookup is by name.
        dBReminder.setName(flowCursor.getStringOrDefault("name"));
        dBReminder.setDescription(flowCursor.getStringOrDefault("description"));
    }

    @Override
    public final DBReminder newInstance() {
        // A blank reminder for loadFromCursor to fill.
        return new DBReminder();
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        // Returns the same static array on every call, in insert column order.
        return ALL_COLUMN_PROPERTIES;
    }
}
