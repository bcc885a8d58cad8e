/*
 * Maps DBPrescription objects to and from the DBPrescription SQLite table for DBFlow's
 * ModelAdapter. The static Property constants name the twelve columns for typed queries.
 * ALL_COLUMN_PROPERTIES, the creation, INSERT and UPDATE texts and each bind method all list those
 * columns in one order, so placeholder n always receives the n-th value. Rows are written through
 * the bind methods, read back in loadFromCursor, and matched by id alone in exists, update and
 * delete. The three pending flags travel as 0/1 integers in both directions.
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

/**
 * Built with the database definition it belongs to; apart from the static column constants it
 * keeps no state, so one adapter serves every DBPrescription instance.
 */
public final class DBPrescription_Table extends ModelAdapter<DBPrescription> {

    /**
     * id is the table's primary key and the only column used by getPrimaryConditionClause, exists,
     * update and delete.
     */
    public static final Property<Integer> id = new Property<Integer>(DBPrescription.class, "id");

    public static final Property<Integer> color = new Property<Integer>(DBPrescription.class, "color");

    public static final Property<String> name = new Property<String>(DBPrescription.class, "name");

    public static final Property<String> description = new Property<String>(DBPrescription.class, "description");

    /**
     * startTime and endTime are INTEGER columns bound with bindLong, so the full long value
     * survives the round trip.
     */
    public static final Property<Long> startTime = new Property<Long>(DBPrescription.class, "startTime");

    public static final Property<Long> endTime = new Property<Long>(DBPrescription.class, "endTime");

    public static final Property<Integer> state = new Property<Integer>(DBPrescription.class, "state");

    public static final Property<Integer> repetition = new Property<Integer>(DBPrescription.class, "repetition");

    public static final Property<String> token = new Property<String>(DBPrescription.class, "token");

    /**
     * The three pending flags are Boolean properties over INTEGER columns: the bind methods write
     * 1 or 0, and loadFromCursor turns the stored number back into a boolean.
     */
    public static final Property<Boolean> isPendingEdit = new Property<Boolean>(DBPrescription.class, "isPendingEdit");

    public static final Property<Boolean> isPendingCreate = new Property<Boolean>(DBPrescription.class, "isPendingCreate");

    public static final Property<Boolean> isPendingDelete = new Property<Boolean>(DBPrescription.class, "isPendingDelete");

    /**
     * The order matters: it matches the INSERT column list and the bind positions, so a new column
     * has to go in at the same place in all of them.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {id, color, name, description, startTime, endTime, state, repetition, token, isPendingEdit, isPendingCreate, isPendingDelete};

    public DBPrescription_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<DBPrescription> getModelClass() {
        return DBPrescription.class;
    }

    @Override
    public final String getTableName() {
        return "`DBPrescription`";
    }

    @Override
    public final Property getProperty(String columnName) {
        // quoteIfNeeded adds backticks when they are missing, so both "name" and "`name`" match.
        // Matching is case sensitive, and any other name, such as a DBReminder column, throws
        // IllegalArgumentException.
        switch (QueryBuilder.quoteIfNeeded(columnName)) {
            case "`id`":
                return id;
            case "`color`":
                return color;
            case "`name`":
                return name;
            case "`description`":
                return description;
            case "`startTime`":
                return startTime;
            case "`endTime`":
                return endTime;
            case "`state`":
                return state;
            case "`repetition`":
                return repetition;
            case "`token`":
                return token;
            case "`isPendingEdit`":
                return isPendingEdit;
            case "`isPendingCreate`":
                return isPendingCreate;
            case "`isPendingDelete`":
                return isPendingDelete;
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final String getCreationQuery() {
        // id is declared both UNIQUE ON CONFLICT FAIL and PRIMARY KEY, so inserting a second row
        // with an existing id fails instead of replacing the row. IF NOT EXISTS leaves an existing
        // table as it is, old columns included.
        return "CREATE TABLE IF NOT EXISTS `DBPrescription`(`id` INTEGER UNIQUE ON CONFLICT FAIL, `color` INTEGER, `name` TEXT, `description` TEXT, `startTime` INTEGER, `endTime` INTEGER, `state` INTEGER, `repetition` INTEGER, `token` TEXT, `isPendingEdit` INTEGER, `isPendingCreate` INTEGER, `isPendingDelete` INTEGER, PRIMARY KEY(`id`))";
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, DBPrescription dBPrescription, int start) {
        // Positions are shifted by start so these values can follow other parameters in a larger
        // statement. With start 0, id fills placeholder 1 and isPendingDelete fills 12; with start
        // 12, they fill 13 and 24.
        databaseStatement.bindLong(1 + start, dBPrescription.getId());
        databaseStatement.bindLong(2 + start, dBPrescription.getColor());
        // A null name, description or token is bound as SQL NULL.
        databaseStatement.bindStringOrNull(3 + start, dBPrescription.getName());
        databaseStatement.bindStringOrNull(4 + start, dBPrescription.getDescription());
        databaseStatement.bindLong(5 + start, dBPrescription.getStartTime());
        databaseStatement.bindLong(6 + start, dBPrescription.getEndTime());
        databaseStatement.bindLong(7 + start, dBPrescription.getState());
        databaseStatement.bindLong(8 + start, dBPrescription.getRepetition());
        databaseStatement.bindStringOrNull(9 + start, dBPrescription.getToken());
        // Booleans are written as 1L or 0L because the columns are INTEGER.
        databaseStatement.bindLong(10 + start, dBPrescription.isPendingEdit() ? 1L : 0L);
        databaseStatement.bindLong(11 + start, dBPrescription.isPendingCreate() ? 1L : 0L);
        databaseStatement.bindLong(12 + start, dBPrescription.isPendingDelete() ? 1L : 0L);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, DBPrescription dBPrescription) {
        // Binds at fixed positions with no offset, matching the thirteen placeholders of
        // getUpdateStatementQuery.
        databaseStatement.bindLong(1, dBPrescription.getId());
        databaseStatement.bindLong(2, dBPrescription.getColor());
        databaseStatement.bindStringOrNull(3, dBPrescription.getName());
        databaseStatement.bindStringOrNull(4, dBPrescription.getDescription());
        databaseStatement.bindLong(5, dBPrescription.getStartTime());
        databaseStatement.bindLong(6, dBPrescription.getEndTime());
        databaseStatement.bindLong(7, dBPrescription.getState());
        databaseStatement.bindLong(8, dBPrescription.getRepetition());
        databaseStatement.bindStringOrNull(9, dBPrescription.getToken());
        databaseStatement.bindLong(10, dBPrescription.isPendingEdit() ? 1L : 0L);
        databaseStatement.bindLong(11, dBPrescription.isPendingCreate() ? 1L : 0L);
        databaseStatement.bindLong(12, dBPrescription.isPendingDelete() ? 1L : 0L);
        // The thirteenth placeholder is the WHERE id. It comes from the same getId as the SET
        // value, so the row updated is the one keyed by the object's current id.
        databaseStatement.bindLong(13, dBPrescription.getId());
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, DBPrescription dBPrescription) {
        // Fills the single placeholder of getDeleteStatementQuery.
        databaseStatement.bindLong(1, dBPrescription.getId());
    }

    @Override
    public final void bindToInsertValues(ContentValues contentValues, DBPrescription dBPrescription) {
        // Keys carry backticks like the column names in the SQL texts. The flags are put as 1 or 0
        // to match bindToInsertStatement.
        contentValues.put("`id`", dBPrescription.getId());
        contentValues.put("`color`", dBPrescription.getColor());
        contentValues.put("`name`", dBPrescription.getName());
        contentValues.put("`description`", dBPrescription.getDescription());
        contentValues.put("`startTime`", dBPrescription.getStartTime());
        contentValues.put("`endTime`", dBPrescription.getEndTime());
        contentValues.put("`state`", dBPrescription.getState());
        contentValues.put("`repetition`", dBPrescription.getRepetition());
        contentValues.put("`token`", dBPrescription.getToken());
        contentValues.put("`isPendingEdit`", dBPrescription.isPendingEdit() ? 1 : 0);
        contentValues.put("`isPendingCreate`", dBPrescription.isPendingCreate() ? 1 : 0);
        contentValues.put("`isPendingDelete`", dBPrescription.isPendingDelete() ? 1 : 0);
    }

    @Override
    public final boolean exists(DBPrescription dBPrescription, DatabaseWrapper databaseWrapper) {
        // Counts rows whose id equals the object's id. Only id decides existence, so a row with
        // that id counts even if every other field differs.
        return SQLite.selectCountOf()
        .from(DBPrescription.class).where(getPrimaryConditionClause(dBPrescription))
        .hasData(databaseWrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(DBPrescription dBPrescription) {
        OperatorGroup clause = OperatorGroup.clause();
        // A single equality on id, matching the WHERE id=? of the update and delete texts.
        clause.and(id.eq(dBPrescription.getId()));
        return clause;
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `DBPrescription` SET `id`=?,`color`=?,`name`=?,`description`=?,`startTime`=?,`endTime`=?,`state`=?,`repetition`=?,`token`=?,`isPendingEdit`=?,`isPendingCreate`=?,`isPendingDelete`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `DBPrescription` WHERE `id`=?";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Twelve placeholders in the same order as ALL_COLUMN_PROPERTIES, filled by
        // bindToInsertStatement.
        return "INSERT INTO `DBPrescription`(`id`,`color`,`name`,`description`,`startTime`,`endTime`,`state`,`repetition`,`token`,`isPendingEdit`,`isPendingCreate`,`isPendingDelete`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void loadFromCursor(FlowCursor flowCursor, DBPrescription dBPrescription) {
        // Columns are looked up by name, so the cursor's column order does not matter.
        // getIntOrDefault and getLongOrDefault give 0, and getStringOrDefault gives null, when a
        // column is absent or NULL.
        dBPrescription.setId(flowCursor.getIntOrDefault("id"));
        dBPrescription.setColor(flowCursor.getIntOrDefault("color"));
        dBPrescription.setName(flowCursor.getStringOrDefault("name"));
        dBPrescription.setDescription(flowCursor.getStringOrDefault("description"));
        dBPrescription.setStartTime(flowCursor.getLongOrDefault("startTime"));
        dBPrescription.setEndTime(flowCursor.getLongOrDefault("endTime"));
        dBPrescription.setState(flowCursor.getIntOrDefault("state"));
        dBPrescription.setRepetition(flowCursor.getIntOrDefault("repetition"));
        dBPrescription.setToken(flowCursor.getStringOrDefault("token"));
        // Flags are read by index so that a missing column (index -1) or a NULL value is caught
        // and set to false rather than read.
        int index_isPendingEdit = flowCursor.getColumnIndex("isPendingEdit");
        if (index_isPendingEdit != -1 && !flowCursor.isNull(index_isPendingEdit)) {
            dBPrescription.setPendingEdit(flowCursor.getBoolean(index_isPendingEdit));
        } else {
            dBPrescription.setPendingEdit(false);
        }
        int index_isPendingCreate = flowCursor.getColumnIndex("isPendingCreate");
        if (index_isPendingCreate != -1 && !flowCursor.isNull(index_isPendingCreate)) {
            dBPrescription.setPendingCreate(flowCursor.getBoolean(index_isPendingCreate));
        } else {
            dBPrescription.setPendingCreate(false);
        }
        int index_isPendingDelete = flowCursor.getColumnIndex("isPendingDelete");
        if (index_isPendingDelete != -1 && !flowCursor.isNull(index_isPendingDelete)) {
            dBPrescription.setPendingDelete(flowCursor.getBoolean(index_isPendingDelete));
        } else {
            dBPrescription.setPendingDelete(false);
        }
    }

    @Override
    public final DBPrescription newInstance() {
        // An empty instance for loadFromCursor to fill.
        return new DBPrescription();
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        // Returns the same static array on every call, in insert column order.
        return ALL_COLUMN_PROPERTIES;
    }
}
