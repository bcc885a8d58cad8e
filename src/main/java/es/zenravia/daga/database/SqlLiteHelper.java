/*
 * Opens the app's SQLite database through one shared helper and defines its seven tables and their
 * column names. A fresh install runs every CREATE statement in onCreate. An upgrade from version
 * 28 rebuilds only Devices and adds a column to DeviceRecords. Any other version change drops and
 * recreates every table, then copies rows from the legacy UserRecords table into DeviceRecords
 * before dropping it. SQLite errors in these paths are caught and logged rather than thrown.
 */
package es.zenravia.daga.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONObject;

public class SqlLiteHelper extends SQLiteOpenHelper {

    /**
     * Shared helper, created lazily by getInstance and kept for the life of the process.
     */
    private static SqlLiteHelper mInstance = null;

    /**
     * Raising this number makes Android call onUpgrade with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 29;
    public static final String DATABASE_NAME = "DagaHealthApp.db";

    public static final String TABLE_USERS = "User";
    public static final String TABLE_CONTACTS = "UserContacts";
    public static final String TABLE_ALARM = "UserAlarm";
    public static final String TABLE_EXERCISE = "Exercise";
    public static final String TABLE_DEVICE_RECORDS = "DeviceRecords";
    public static final String TABLE_DEVICES = "Devices";
    public static final String TABLE_USER_SETTINGS = "UserConfigNew";

    public static final String createUserTable = "CREATE TABLE " + TABLE_USERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, token VARCHAR(255) UNIQUE, nickName VARCHAR(255), name VARCHAR(255) NOT NULL, male INTEGER DEFAULT 0, age LONG NOT NULL, height INTEGER NOT NULL, weight DECIMAL NOT NULL)";
    /**
     * The UNIQUE clause with ON CONFLICT REPLACE means inserting a row with the same token, date
     * and deviceType deletes the earlier row instead of failing.
     */
    public static final String createDeviceRecordsTable = "CREATE TABLE " + TABLE_DEVICE_RECORDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idServer INTEGER, token VARCHAR(255) NOT NULL, deviceType INTEGER NOT NULL, deviceData TEXT, status INTEGER NOT NULL DEFAULT 0, date LONG NOT NULL, deviceId INTEGER,UNIQUE(token, date, deviceType) ON CONFLICT REPLACE)";
    public static final String createDevicesTable = "CREATE TABLE " + TABLE_DEVICES + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, deviceType INTEGER NOT NULL, deviceSubtype INTEGER, uuid TEXT, deviceName TEXT)";
    public static final String createContactTable = "CREATE TABLE " + TABLE_CONTACTS +"(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, token VARCHAR(255) NOT NULL, name VARCHAR(255) NOT NULL, email VARCHAR(255) NOT NULL, device INTEGER)";
    /**
     * Writing a setting again for the same token, device and name overwrites its value, because
     * conflicting rows are replaced.
     */
    public static final String createConfigNewTable = "CREATE TABLE " + TABLE_USER_SETTINGS+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, configToken VARCHAR(250) NOT NULL, configDevice INTEGER NOT NULL, configName VARCHAR(250) NOT NULL, configValue VARCHAR(250), UNIQUE (configToken,configDevice,configName) ON CONFLICT REPLACE)";
    public static final String createAlarmTable = "CREATE TABLE " + TABLE_ALARM + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, token VARCHAR(255) NOT NULL, alarms INTEGER, date LONG NOT NULL)";

    public static final String createExerciseTable = "CREATE TABLE " + TABLE_EXERCISE + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, token VARCHAR(255) NOT NULL, startTime LONG, finishTime LONG, averageHeartRate REAL, lastHeartRate INTEGER, minHeartRate INTEGER, maxHeartRate INTEGER, totalDistance REAL, totalCalories REAL, status INTEGER NOT NULL DEFAULT 0, date LONG NOT NULL) ";

    /**
     * Legacy table read only by moveRecordsTableDataIfNecessary and dropped after the migration.
     */
    public static final String OLD_TABLE_RECORDS = "UserRecords";

    public static final String DB_COLUMN_EXERCISE_TOKEN = "token";
    public static final String DB_COLUMN_EXERCISE_START_TIME = "startTime";
    public static final String DB_COLUMN_EXERCISE_FINISH_TIME = "finishTime";
    public static final String DB_COLUMN_EXERCISE_AVERAGE_HEART_RATE = "averageHeartRate";
    public static final String DB_COLUMN_EXERCISE_LAST_HEART_RATE = "lastHeartRate";
    public static final String DB_COLUMN_EXERCISE_MIN_HEART_RATE = "minHeartRate";
    public static final String DB_COLUMN_EXERCISE_MAX_HEART_RATE = "maxHeartRate";
    public static final String DB_COLUMN_EXERCISE_DISTANCE = "totalDistance";
    public static final String DB_COLUMN_EXERCISE_CALORIES = "totalCalories";
    public static final String DB_COLUMN_EXERCISE_SENDING_STATUS = "status";
    public static final String DB_COLUMN_EXERCISE_UPDATE_DATE = "date";
    public static final String DB_COLUMN_DEVICE_UUID = "uuid";
    public static final String DB_COLUMN_DEVICE_NAME = "deviceName";
    public static final String DB_COLUMN_DEVICE_TYPE = "deviceType";
    public static final String DB_COLUMN_DEVICE_SUBTYPE = "deviceSubtype";
    public static final String DB_COLUMN_DEVICE_DATA = "deviceData";
    public static final String DB_COLUMN_CONFIG_TOKEN = "configToken";
    public static final String DB_COLUMN_CONFIG_DEVICE = "configDevice";
    public static final String DB_COLUMN_CONFIG_PROPERTY_NAME = "configName";
    public static final String DB_COLUMN_CONFIG_PROPERTY_VALUE = "configValue";

    private SqlLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling first at the same moment still share one helper. The
     * application context is stored, so the singleton does not keep an Activity alive.
     */
    public synchronized static SqlLiteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SqlLiteHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing statement skips the CREATE statements after it, and the exception is only
        // logged, so the caller still sees onCreate return normally.
        try {
            Log.d("Daga-LifeVit", "Creating database");
            db.execSQL(createUserTable);
            db.execSQL(createDeviceRecordsTable);
            db.execSQL(createContactTable);
            db.execSQL(createConfigNewTable);
            db.execSQL(createAlarmTable);
            db.execSQL(createExerciseTable);
            db.execSQL(createDevicesTable);
        } catch (SQLiteException e) {
            Log.e("Daga-LifeVit", "Error creating database: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.d("Daga-LifeVit", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // From 28, user data survives: only Devices is dropped and rebuilt (losing its rows),
            // and DeviceRecords gains the deviceId column present in createDeviceRecordsTable.
            if (oldVersion == 28) {
                db.execSQL("DROP TABLE IF EXISTS Devices;");
                db.execSQL(createDevicesTable);
                db.execSQL("ALTER TABLE DeviceRecords ADD COLUMN deviceId INTEGER");
            } else {
                // Every other older version loses all current tables. UserRecords is deliberately
                // not in this drop list, so its rows are still there to copy after onCreate.
                if(oldVersion != newVersion){
                    // Drop older table if existed
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS + ";");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS + ";");
                    db.execSQL("DROP TABLE IF EXISTS UserConfig;");
                    db.execSQL("DROP TABLE IF EXISTS UserConfigBracelet;");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_SETTINGS + ";");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARM + ";");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE_RECORDS + ";");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES + ";");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXERCISE + ";");

                    // Create tables again
                    onCreate(db);
                    // Must run after onCreate, because the copy inserts into the freshly created
                    // DeviceRecords. The legacy table is dropped only afterwards, otherwise its
                    // data would be gone before the copy.
                    moveRecordsTableDataIfNecessary(db);
                    db.execSQL("DROP TABLE IF EXISTS " + OLD_TABLE_RECORDS + ";");
                }
            }
        }catch (Exception e){
            Log.e("Daga-LifeVit", e.getMessage() );
        }
    }

    /**
     * Copies each row of the legacy records table into DeviceRecords. Shared columns are carried
     * over directly, deviceType is set to 1, and the three readings are packed as JSON into
     * deviceData. For example, a row with systolic 120, diastolic 80 and pulse 70 becomes a
     * deviceData JSON object holding those three values.
     */
    public void moveRecordsTableDataIfNecessary(SQLiteDatabase db){
        // Move data from old table to current one
        Cursor c = null;
        Cursor oldTableCursor = null;
        try {
            c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + SqlLiteHelper.OLD_TABLE_RECORDS + "'", null);
            // sqlite_master returns a row only when the legacy table exists, so on databases
            // without it nothing is copied.
            if (c != null && c.getCount() > 0) {
                oldTableCursor = db.rawQuery("SELECT * FROM " + SqlLiteHelper.OLD_TABLE_RECORDS, null);
                while (oldTableCursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("idServer", oldTableCursor.getInt(oldTableCursor.getColumnIndex("idServer")));
                    values.put("token", oldTableCursor.getString(oldTableCursor.getColumnIndex("token")));
                    values.put("status", oldTableCursor.getInt(oldTableCursor.getColumnIndex("status")));
                    // If a named column is missing, getColumnIndex gives -1 and the read throws.
                    // The catch ends the loop, keeping rows already inserted and skipping the
                    // rest.
                    values.put("date", oldTableCursor.getLong(oldTableCursor.getColumnIndex("date")));

                    // Update using the new table structure
                    values.put(SqlLiteHelper.DB_COLUMN_DEVICE_TYPE, 1);
                    JSONObject deviceDataJson = new JSONObject();
                    deviceDataJson.put("systolic", oldTableCursor.getInt(oldTableCursor.getColumnIndex("systolic")));
                    deviceDataJson.put("diastolic", oldTableCursor.getInt(oldTableCursor.getColumnIndex("diastolic")));
                    deviceDataJson.put("pulse", oldTableCursor.getInt(oldTableCursor.getColumnIndex("pulse")));
                    values.put(SqlLiteHelper.DB_COLUMN_DEVICE_DATA, deviceDataJson.toString());

                    // insert returns -1 instead of throwing on failure. Two legacy rows with the
                    // same token and date collapse into one, because of the REPLACE conflict rule
                    // on DeviceRecords.
                    db.insert(SqlLiteHelper.TABLE_DEVICE_RECORDS, null, values);
                }
            }
        } catch (Exception e) {
            Log.e("Daga-LifeVit", "Error in readRecordsWithStatus: " + e.getMessage());
        } finally {
            // Both cursors are closed whether the copy finished, was skipped or failed partway.
            if (c != null)
                c.close();
            if (oldTableCursor != null)
                oldTableCursor.close();
        }
    }
}
