package es.zenravia.daga.utils.models.db;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class DBMeasurement_Table extends ModelAdapter<DBMeasurement> {
  /**
   * Primary Key
   */
  public static final Property<Integer> _id = new Property<Integer>(DBMeasurement.class, "_id");

  public static final Property<String> userToken = new Property<String>(DBMeasurement.class, "userToken");

  public static final Property<Integer> type = new Property<Integer>(DBMeasurement.class, "type");

  public static final Property<String> value = new Property<String>(DBMeasurement.class, "value");

  public static final Property<Long> mesaurementDate = new Property<Long>(DBMeasurement.class, "mesaurementDate");

  public static final Property<Boolean> isPending = new Property<Boolean>(DBMeasurement.class, "isPending");

  public static final Property<String> deviceName = new Property<String>(DBMeasurement.class, "deviceName");

  public static final Property<String> deviceAddress = new Property<String>(DBMeasurement.class, "deviceAddress");

  /**
   * The eight properties follow the column order of the creation query and the compiled insert.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_id, userToken, type, value, mesaurementDate, isPending, deviceName, deviceAddress};

  public DBMeasurement_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBMeasurement> getModelClass() {
    return DBMeasurement.class;
  }

  @Override
  public final String getTableName() {
    return "`DBMeasurement`";
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting normalises the input, so userToken and `userToken` both resolve to the same
    // property.
    String quoted = QueryBuilder.quoteIfNeeded(columnName);
    switch (quoted) {
      case "`value`":
        return value;
      case "`userToken`":
        return userToken;
      case "`deviceName`":
        return deviceName;
      case "`deviceAddress`":
        return deviceAddress;
      case "`isPending`":
        return isPending;
      case "`mesaurementDate`":
        return mesaurementDate;
      case "`type`":
        return type;
      case "`_id`":
        return _id;
      default:
        // Any name outside the eight columns throws instead of returning null.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(DBMeasurement model, Number id) {
    // The generated key is narrowed to int, and a value past Integer.MAX_VALUE would wrap.
    model.set_id(id.intValue());
  }

  @Override
  public final Number getAutoIncrementingId(DBMeasurement model) {
    return model.get_id();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_id";
  }

  @Override
  public final String getCreationQuery() {
    // `isPending` is declared INTEGER because SQLite has no boolean type, and `mesaurementDate` is
    // an INTEGER that holds a long.
    return "CREATE TABLE IF NOT EXISTS `DBMeasurement`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ON CONFLICT FAIL, `userToken` TEXT, `type` INTEGER, `value` TEXT, `mesaurementDate` INTEGER, `isPending` INTEGER, `deviceName` TEXT, `deviceAddress` TEXT)";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, DBMeasurement model,
      int start) {
    // Slots are 1-based and offset by start. Start 0 fills the seven slots of
    // getInsertStatementQuery, and start 1 from bindToStatement fills slots 2 to 8 after `_id`.
    databaseStatement.bindStringOrNull(start + 1, model.getUserToken());
    databaseStatement.bindLong(start + 2, model.getType());
    databaseStatement.bindStringOrNull(start + 3, model.getValue());
    // The date is bound as a long. For example, 1000L is stored as the integer 1000 and read back
    // with getLongOrDefault.
    databaseStatement.bindLong(start + 4, model.getMesaurementDate());
    // The boolean becomes 1L for true and 0L for false, the form that loadFromCursor converts
    // back.
    databaseStatement.bindLong(start + 5, model.isPending() ? 1L : 0L);
    databaseStatement.bindStringOrNull(start + 6, model.getDeviceName());
    databaseStatement.bindStringOrNull(start + 7, model.getDeviceAddress());
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBMeasurement model) {
    values.put("`userToken`", model.getUserToken());
    values.put("`type`", model.getType());
    values.put("`value`", model.getValue());
    values.put("`mesaurementDate`", model.getMesaurementDate());
    // The ContentValues path uses the same 1 and 0 encoding as the statement path, so both write
    // identical values.
    values.put("`isPending`", model.isPending() ? 1 : 0);
    values.put("`deviceName`", model.getDeviceName());
    values.put("`deviceAddress`", model.getDeviceAddress());
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, DBMeasurement model) {
    // `_id` is added ahead of the shared insert values, giving a full set of eight columns.
    contentValues.put("`_id`", model.get_id());
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, DBMeasurement model) {
    // `_id` fills slot 1 and the shared binder, called with start 1, fills slots 2 to 8 of
    // getCompiledStatementQuery.
    databaseStatement.bindLong(1, model.get_id());
    bindToInsertStatement(databaseStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, DBMeasurement model) {
    // Slots 1 to 8 are the SET values and slot 9 is the WHERE key, so `_id` is bound twice and the
    // row is found by its current key.
    databaseStatement.bindLong(1, model.get_id());
    databaseStatement.bindStringOrNull(2, model.getUserToken());
    databaseStatement.bindLong(3, model.getType());
    databaseStatement.bindStringOrNull(4, model.getValue());
    databaseStatement.bindLong(5, model.getMesaurementDate());
    databaseStatement.bindLong(6, model.isPending() ? 1L : 0L);
    databaseStatement.bindStringOrNull(7, model.getDeviceName());
    databaseStatement.bindStringOrNull(8, model.getDeviceAddress());
    databaseStatement.bindLong(9, model.get_id());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, DBMeasurement model) {
    databaseStatement.bindLong(1, model.get_id());
  }

  @Override
  public final String getInsertStatementQuery() {
    // `_id` is left out so that SQLite generates it.
    return "INSERT INTO `DBMeasurement`(`userToken`,`type`,`value`,`mesaurementDate`,`isPending`,`deviceName`,`deviceAddress`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final void loadFromCursor(FlowCursor flowCursor, DBMeasurement model) {
    // The OrDefault getters fall back to 0 or null when a column is absent or NULL.
    model.set_id(flowCursor.getIntOrDefault("_id"));
    model.setUserToken(flowCursor.getStringOrDefault("userToken"));
    model.setType(flowCursor.getIntOrDefault("type"));
    model.setValue(flowCursor.getStringOrDefault("value"));
    model.setMesaurementDate(flowCursor.getLongOrDefault("mesaurementDate"));
    // isPending is read by index rather than through an OrDefault getter. A missing column (-1) or
    // a NULL value yields false, and otherwise getBoolean decodes the stored integer.
    int index_isPending = flowCursor.getColumnIndex("isPending");
    if(index_isPending != -1 && !flowCursor.isNull(index_isPending)) {
      model.setPending(flowCursor.getBoolean(index_isPending));
    } else {
      model.setPending(false);
    }
    model.setDeviceName(flowCursor.getStringOrDefault("deviceName"));
    model.setDeviceAddress(flowCursor.getStringOrDefault("deviceAddress"));
  }

  @Override
  public final boolean exists(DBMeasurement model, DatabaseWrapper wrapper) {
    // A non-positive `_id` returns false without a query. A positive one counts rows matching the
    // primary clause.
    return model.get_id() > 0 && SQLite.selectCountOf()
        .from(DBMeasurement.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DBMeasurement model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Rows are identified by `_id` alone.
    clause.and(_id.eq(model.get_id()));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    // This insert includes `_id` and expects the eight values bound by bindToStatement.
    return "INSERT INTO `DBMeasurement`(`_id`,`userToken`,`type`,`value`,`mesaurementDate`,`isPending`,`deviceName`,`deviceAddress`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `DBMeasurement` SET `_id`=?,`userToken`=?,`type`=?,`value`=?,`mesaurementDate`=?,`isPending`=?,`deviceName`=?,`deviceAddress`=? WHERE `_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DBMeasurement` WHERE `_id`=?";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final ModelSaver<DBMeasurement> createSingleModelSaver() {
    // The auto-increment saver works with getAutoIncrementingId and updateAutoIncrement to handle
    // the generated `_id`.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final DBMeasurement newInstance() {
    return new DBMeasurement();
  }
}
