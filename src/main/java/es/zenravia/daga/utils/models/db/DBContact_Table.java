/*
 * Maps DBContact objects to and from the `DBContact` SQLite table through DBFlow's ModelAdapter
 * contract. The static properties are used to build queries, and each bind method fills the
 * placeholders of its matching SQL string in that string's column order. loadFromCursor reads a
 * row back into a model. The `id` column is generated by SQLite, so the plain insert leaves it
 * out, and updateAutoIncrement stores the new key on the model. exists rejects ids of zero or
 * below before it runs any query.
 */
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

public final class DBContact_Table extends ModelAdapter<DBContact> {
  /**
   * Primary Key
   */
  public static final Property<Integer> id = new Property<Integer>(DBContact.class, "id");

  public static final Property<Integer> prescriptionId = new Property<Integer>(DBContact.class, "prescriptionId");

  public static final Property<String> name = new Property<String>(DBContact.class, "name");

  public static final Property<String> email = new Property<String>(DBContact.class, "email");

  /**
   * Holds the four columns in the same order as the creation query and the compiled insert.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, prescriptionId, name, email};

  public DBContact_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBContact> getModelClass() {
    return DBContact.class;
  }

  @Override
  public final String getTableName() {
    return "`DBContact`";
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting first lets callers pass either email or `email`, since both end up matching the
    // backticked case labels.
    String quoted = QueryBuilder.quoteIfNeeded(columnName);
    switch (quoted) {
      case "`email`":
        return email;
      case "`name`":
        return name;
      case "`id`":
        return id;
      case "`prescriptionId`":
        return prescriptionId;
      default:
        // An unknown column throws instead of returning null, so a property from another table
        // fails at once.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(DBContact model, Number id) {
    // The generated key arrives as a Number and is narrowed with intValue, so a key above
    // Integer.MAX_VALUE would wrap.
    model.setId(id.intValue());
  }

  @Override
  public final Number getAutoIncrementingId(DBContact model) {
    return model.getId();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCreationQuery() {
    // ON CONFLICT FAIL makes an insert with an id that already exists fail rather than replace the
    // row.
    return "CREATE TABLE IF NOT EXISTS `DBContact`(`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ON CONFLICT FAIL, `prescriptionId` INTEGER, `name` TEXT, `email` TEXT)";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, DBContact model,
      int start) {
    // Placeholders are 1-based and shifted by start. With start 0 these fill the three slots of
    // getInsertStatementQuery, and with start 1 from bindToStatement they fill slots 2 to 4 after
    // the id.
    databaseStatement.bindLong(start + 1, model.getPrescriptionId());
    // bindStringOrNull binds SQL NULL when the model value is null, so name and email may be
    // absent.
    databaseStatement.bindStringOrNull(start + 2, model.getName());
    databaseStatement.bindStringOrNull(start + 3, model.getEmail());
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBContact model) {
    values.put("`prescriptionId`", model.getPrescriptionId());
    values.put("`name`", model.getName());
    values.put("`email`", model.getEmail());
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, DBContact model) {
    // The id is added first and the shared insert values are then reused, so the result covers all
    // four columns.
    contentValues.put("`id`", model.getId());
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, DBContact model) {
    // The id takes slot 1 and the remaining columns follow in slots 2 to 4, matching
    // getCompiledStatementQuery.
    databaseStatement.bindLong(1, model.getId());
    bindToInsertStatement(databaseStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, DBContact model) {
    // Slots 1 to 4 are the SET values and slot 5 is the WHERE id, so the id is bound twice and the
    // row keeps its key.
    databaseStatement.bindLong(1, model.getId());
    databaseStatement.bindLong(2, model.getPrescriptionId());
    databaseStatement.bindStringOrNull(3, model.getName());
    databaseStatement.bindStringOrNull(4, model.getEmail());
    databaseStatement.bindLong(5, model.getId());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, DBContact model) {
    databaseStatement.bindLong(1, model.getId());
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves out `id` so that SQLite assigns the next auto-increment value.
    return "INSERT INTO `DBContact`(`prescriptionId`,`name`,`email`) VALUES (?,?,?)";
  }

  @Override
  public final void loadFromCursor(FlowCursor flowCursor, DBContact model) {
    // FlowCursor's OrDefault getters return a default (0 for ints, null for strings) when the
    // column is missing or NULL, so a partial row still loads.
    model.setId(flowCursor.getIntOrDefault("id"));
    model.setPrescriptionId(flowCursor.getIntOrDefault("prescriptionId"));
    model.setName(flowCursor.getStringOrDefault("name"));
    model.setEmail(flowCursor.getStringOrDefault("email"));
  }

  @Override
  public final boolean exists(DBContact model, DatabaseWrapper wrapper) {
    // An id of zero or less returns false with no query, so an unsaved model counts as absent.
    // Otherwise it counts rows matching the primary key.
    return model.getId() > 0 && SQLite.selectCountOf()
        .from(DBContact.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DBContact model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The primary condition matches on id alone, and exists uses it.
    clause.and(id.eq(model.getId()));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Unlike getInsertStatementQuery, this insert names `id` explicitly and takes four values
    // bound by bindToStatement.
    return "INSERT INTO `DBContact`(`id`,`prescriptionId`,`name`,`email`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `DBContact` SET `id`=?,`prescriptionId`=?,`name`=?,`email`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DBContact` WHERE `id`=?";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final ModelSaver<DBContact> createSingleModelSaver() {
    // The auto-increment saver ties saving to the generated key that getAutoIncrementingId and
    // updateAutoIncrement read and write.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final DBContact newInstance() {
    return new DBContact();
  }
}
