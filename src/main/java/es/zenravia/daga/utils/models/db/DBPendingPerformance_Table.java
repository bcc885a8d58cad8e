/*
 * Maps DBPendingPerformance objects to and from the `DBPendingPerformance` SQLite table through
 * DBFlow's ModelAdapter contract. Unlike the auto-increment tables, the key `reminderId` comes
 * from the model itself, so every insert string binds it explicitly. The bind methods fill
 * placeholders in the column order of their matching SQL, and loadFromCursor reads a row back. The
 * `pending` flag is written as 1 or 0 and decoded by column index with a false default. exists
 * always runs a count query on reminderId, because it has no positive-id shortcut.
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

public final class DBPendingPerformance_Table extends ModelAdapter<DBPendingPerformance> {
  public static final Property<Integer> reminderId = new Property<Integer>(DBPendingPerformance.class, "reminderId");

  public static final Property<Integer> status = new Property<Integer>(DBPendingPerformance.class, "status");

  public static final Property<Long> reminderTime = new Property<Long>(DBPendingPerformance.class, "reminderTime");

  public static final Property<Integer> prescriptionId = new Property<Integer>(DBPendingPerformance.class, "prescriptionId");

  public static final Property<Integer> colour = new Property<Integer>(DBPendingPerformance.class, "colour");

  public static final Property<Boolean> pending = new Property<Boolean>(DBPendingPerformance.class, "pending");

  public static final Property<String> usertoken = new Property<String>(DBPendingPerformance.class, "usertoken");

  /**
   * The seven properties appear in the column order used by the creation query and both insert
   * strings.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{reminderId, status, reminderTime, prescriptionId, colour, pending, usertoken};

  public DBPendingPerformance_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBPendingPerformance> getModelClass() {
    return DBPendingPerformance.class;
  }

  @Override
  public final String getTableName() {
    return "`DBPendingPerformance`";
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting lets callers pass a column name with or without backticks.
    String quoted = QueryBuilder.quoteIfNeeded(columnName);
    switch (quoted) {
      case "`usertoken`":
        return usertoken;
      case "`pending`":
        return pending;
      case "`status`":
        return status;
      case "`reminderTime`":
        return reminderTime;
      case "`colour`":
        return colour;
      case "`prescriptionId`":
        return prescriptionId;
      case "`reminderId`":
        return reminderId;
      default:
        // An unknown column throws rather than returning null.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final String getCreationQuery() {
    // reminderId is the primary key but is not auto-incremented, so callers must supply it.
    // Inserting a reminderId that already exists fails because of ON CONFLICT FAIL.
    return "CREATE TABLE IF NOT EXISTS `DBPendingPerformance`(`reminderId` INTEGER UNIQUE ON CONFLICT FAIL, `status` INTEGER, `reminderTime` INTEGER, `prescriptionId` INTEGER, `colour` INTEGER, `pending` INTEGER, `usertoken` TEXT, PRIMARY KEY(`reminderId`))";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement,
      DBPendingPerformance model, int start) {
    // The key is bound first here, because it is supplied rather than generated. With start 0 the
    // seven values fill slots 1 to 7 of the insert.
    databaseStatement.bindLong(start + 1, model.getReminderId());
    databaseStatement.bindLong(start + 2, model.getStatus());
    databaseStatement.bindLong(start + 3, model.getReminderTime());
    databaseStatement.bindLong(start + 4, model.getPrescriptionId());
    databaseStatement.bindLong(start + 5, model.getColour());
    // The boolean is encoded as 1L or 0L for the INTEGER column.
    databaseStatement.bindLong(start + 6, model.isPending() ? 1L : 0L);
    // A null usertoken is bound as SQL NULL.
    databaseStatement.bindStringOrNull(start + 7, model.getUsertoken());
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBPendingPerformance model) {
    // reminderId is included in the insert values because SQLite does not generate it.
    values.put("`reminderId`", model.getReminderId());
    values.put("`status`", model.getStatus());
    values.put("`reminderTime`", model.getReminderTime());
    values.put("`prescriptionId`", model.getPrescriptionId());
    values.put("`colour`", model.getColour());
    values.put("`pending`", model.isPending() ? 1 : 0);
    values.put("`usertoken`", model.getUsertoken());
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, DBPendingPerformance model) {
    // Slots 1 to 7 are the SET values and slot 8 is the WHERE reminderId, so the key appears
    // twice.
    databaseStatement.bindLong(1, model.getReminderId());
    databaseStatement.bindLong(2, model.getStatus());
    databaseStatement.bindLong(3, model.getReminderTime());
    databaseStatement.bindLong(4, model.getPrescriptionId());
    databaseStatement.bindLong(5, model.getColour());
    databaseStatement.bindLong(6, model.isPending() ? 1L : 0L);
    databaseStatement.bindStringOrNull(7, model.getUsertoken());
    databaseStatement.bindLong(8, model.getReminderId());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement,
      DBPendingPerformance model) {
    // Deletion matches on reminderId only.
    databaseStatement.bindLong(1, model.getReminderId());
  }

  @Override
  public final void loadFromCursor(FlowCursor flowCursor, DBPendingPerformance model) {
    // The OrDefault getters give 0 or null when a column is missing or NULL, so a row with no
    // reminderId loads as 0.
    model.setReminderId(flowCursor.getIntOrDefault("reminderId"));
    model.setStatus(flowCursor.getIntOrDefault("status"));
    model.setReminderTime(flowCursor.getLongOrDefault("reminderTime"));
    model.setPrescriptionId(flowCursor.getIntOrDefault("prescriptionId"));
    model.setColour(flowCursor.getIntOrDefault("colour"));
    // pending is looked up by index. A missing column or a NULL value gives false, and otherwise
    // getBoolean decodes the stored 1 or 0.
    int index_pending = flowCursor.getColumnIndex("pending");
    if(index_pending != -1 && !flowCursor.isNull(index_pending)) {
      model.setPending(flowCursor.getBoolean(index_pending));
    } else {
      model.setPending(false);
    }
    model.setUsertoken(flowCursor.getStringOrDefault("usertoken"));
  }

  @Override
  public final boolean exists(DBPendingPerformance model, DatabaseWrapper wrapper) {
    // There is no key-range check, so even a reminderId of 0 is looked up with a count query.
    return SQLite.selectCountOf()
        .from(DBPendingPerformance.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DBPendingPerformance model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The primary condition is reminderId equal to the model's value.
    clause.and(reminderId.eq(model.getReminderId()));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Carries the same column list as the insert because the key is always supplied by the model.
    return "INSERT INTO `DBPendingPerformance`(`reminderId`,`status`,`reminderTime`,`prescriptionId`,`colour`,`pending`,`usertoken`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // The WHERE clause uses the bound reminderId, which is also written back into the SET list.
    return "UPDATE `DBPendingPerformance` SET `reminderId`=?,`status`=?,`reminderTime`=?,`prescriptionId`=?,`colour`=?,`pending`=?,`usertoken`=? WHERE `reminderId`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DBPendingPerformance` WHERE `reminderId`=?";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final DBPendingPerformance newInstance() {
    return new DBPendingPerformance();
  }
}
