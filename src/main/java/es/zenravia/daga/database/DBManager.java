/*
 * Stores and reads the app's data in one writable SQLite database: users with their sub-users,
 * settings and contacts, device measurement records, alarm rows, exercises and paired devices.
 * Model objects are turned into ContentValues on write and rebuilt from Cursor rows on read. The
 * constructor opens the database through SqlLiteHelper. Database work runs in synchronized blocks
 * on one static lock, directly or through the methods they call, so all instances in a process
 * take turns. Most methods catch every exception, log it, and report failure as null, false, -1 or
 * an empty list instead of throwing. Records of every device kind share the DeviceRecords table,
 * are told apart by the integer deviceType, and processRecordCursor turns them back into the
 * matching record class.
 */
package es.zenravia.daga.database;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import es.zenravia.daga.adapter.helpers.DGBabyTempRecordsRow;
import es.zenravia.daga.adapter.helpers.DGThermometerRecordsRow;
import es.zenravia.daga.adapter.helpers.DGWeightScaleRecordsRow;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.DGExercise;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGOximeterRecord;
import es.zenravia.daga.model.records.DGPillTakerRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBManager {

    /**
     * Static, so every DBManager in the process shares it. Java monitors are reentrant, so a
     * method already holding the lock can call another locked method of this class, such as
     * addUser calling updateUserSettingsAndContacts, without deadlocking.
     */
    private final static Object lock = new Object();
    private static final String TAG = DBManager.class.getSimpleName();
    private Context context;
    /**
     * Set by open() and closed by close(); after close(), open() or checkIsOpened() must run
     * before further queries.
     */
    private SqlLiteHelper mDbHelper;
    /**
     * The handle every query goes through; open() replaces it, so reopening after close() gives a
     * fresh handle rather than reviving the closed one.
     */
    private SQLiteDatabase mDb;

    public DBManager(Context context) {
        this.context = context;
        // The database is opened at construction, so a new instance can query at once; an
        // SQLException from open() propagates out of the constructor.
        open();
    }

    public void open() throws SQLException {
        synchronized (lock) {
            mDbHelper = SqlLiteHelper.getInstance(context);
            // The same writable handle is used for reads and writes alike.
            mDb = mDbHelper.getWritableDatabase();
        }
    }

    public void close() {
        // Both handles are closed while holding the lock, so no locked query on another thread
        // runs against a database being closed; a failure is only logged.
        synchronized (lock) {
            try {
                mDb.close();
                mDbHelper.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing database: " + e.getMessage());
            }
        }
    }

    /**
     * Returns 0 when every statement ran and -1 at the first exception. The statements run one by
     * one outside any transaction, so a failure part-way leaves the tables dropped so far without
     * their replacements. All rows of these tables are lost.
     */
    public int resetDatabase() {
        synchronized (lock) {
            try {
                // Nine tables are dropped but seven are created below; UserConfig and
                // UserConfigBracelet stay absent after a reset.
                mDb.execSQL("DROP TABLE IF EXISTS User;");
                mDb.execSQL("DROP TABLE IF EXISTS DeviceRecords;");
                mDb.execSQL("DROP TABLE IF EXISTS Devices;");
                mDb.execSQL("DROP TABLE IF EXISTS UserContacts;");
                mDb.execSQL("DROP TABLE IF EXISTS UserConfig;");
                mDb.execSQL("DROP TABLE IF EXISTS UserConfigBracelet;");
                mDb.execSQL("DROP TABLE IF EXISTS UserConfigNew;");
                mDb.execSQL("DROP TABLE IF EXISTS UserAlarm;");
                mDb.execSQL("DROP TABLE IF EXISTS Exercise;");


                // token is UNIQUE, so a second row with the same non-null token is rejected and
                // insert returns -1; SQLite treats NULLs as distinct here, so several rows may
                // have a null token.
                mDb.execSQL("CREATE TABLE User " +
                        "(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "token VARCHAR(255) UNIQUE, " +
                        "nickName VARCHAR(255), " +
                        "name VARCHAR(255) NOT NULL, " +
                        "male INTEGER DEFAULT 0, " +
                        "age LONG NOT NULL, " +
                        "height INTEGER NOT NULL, " +
                        "weight DECIMAL NOT NULL" +
                        ")");

                // UNIQUE(token, date, deviceType) ON CONFLICT REPLACE means inserting a record
                // with the same user token, millisecond date and type deletes the stored row and
                // keeps the new one under a new id, so duplicates never make addRecord fail.
                // updateRecords marks downloaded rows by setting status to 1.
                mDb.execSQL("CREATE TABLE DeviceRecords (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "idServer INTEGER, " +
                        "token VARCHAR(255) NOT NULL, " +
                        "deviceType INTEGER NOT NULL, " +
                        "deviceData TEXT, " +
                        "status INTEGER NOT NULL DEFAULT 0, " +
                        "date LONG NOT NULL, " +
                        "deviceId INTEGER," +
                        "UNIQUE(token, date, deviceType) ON CONFLICT REPLACE" +
                        ")");

                // getContentValuesFromDevice never writes deviceSubtype, so rows created by this
                // class keep it null.
                mDb.execSQL("CREATE TABLE Devices (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "deviceType INTEGER NOT NULL, " +
                        "deviceSubtype INTEGER, " +
                        "uuid TEXT, " +
                        "deviceName TEXT" +
                        ")");

                // Nothing enforces uniqueness here; duplicates are avoided only because
                // updateUserSettingsAndContacts deletes a token's contacts before adding them
                // again.
                mDb.execSQL("CREATE TABLE UserContacts(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "token VARCHAR(255) NOT NULL, " +
                        "name VARCHAR(255) NOT NULL, " +
                        "email VARCHAR(255) NOT NULL, " +
                        "device INTEGER" +
                        ")");


                // One row per token, device type and key: with ON CONFLICT REPLACE, storing a key
                // that already exists removes the old row and the new one gets a new id.
                mDb.execSQL("CREATE TABLE UserConfigNew(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "configToken VARCHAR(250) NOT NULL, " +
                        "configDevice INTEGER NOT NULL, " +
                        "configName VARCHAR(250) NOT NULL, " +
                        "configValue VARCHAR(250), " +
                        "UNIQUE (configToken,configDevice,configName) ON CONFLICT REPLACE" +
                        ")");


                // Nothing makes token unique: updateAlarm changes every row of a token, while the
                // readers take whichever row the query yields first.
                mDb.execSQL("CREATE TABLE UserAlarm(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "token VARCHAR(255) NOT NULL, " +
                        "alarms INTEGER, " +
                        "date LONG NOT NULL)");

                // status receives the exercise's sending status and date its update date, as
                // mapped by getContentValuesFromExercise.
                mDb.execSQL("CREATE TABLE Exercise(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "token VARCHAR(255) NOT NULL, " +
                        "startTime LONG, " +
                        "finishTime LONG, " +
                        "averageHeartRate REAL, " +
                        "lastHeartRate INTEGER, " +
                        "minHeartRate INTEGER, " +
                        "maxHeartRate INTEGER, " +
                        "totalDistance REAL, " +
                        "totalCalories REAL, " +
                        "status INTEGER NOT NULL DEFAULT 0, " +
                        "date LONG NOT NULL) ");


                // 0 signals that every drop and create ran; callers tell success from -1 by this
                // value alone.
                return 0;

            } catch (Exception e) {
                Log.e(TAG, "Error in resetDatabase: " + e.getMessage());
                return -1;
            }
        }
    }

    public void checkIsOpened() {
        // Reopens only when the handle reports closed; this check itself takes no lock, though
        // open() does.
        if (!mDb.isOpen()) {
            open();
        }
    }


    //region USERS

    public DGUser addUser(DGUser user) {
        // Inserts the main user, then its settings and contacts, then each sub-user with its own
        // settings and contacts. Returns null when the main insert fails or anything throws; a
        // sub-user whose insert fails is skipped and keeps its old id. The writes are separate
        // statements, so an exception after the main insert returns null while the user row stays
        // stored.
        synchronized (lock) {
            try {
                ContentValues content = new ContentValues();
                content.put("token", user.getToken());
                content.put("nickName", user.getNickName());
                content.put("name", user.getName());
                // The age column holds the birth date; parseUser reads it back through setBirthDate.
                content.put("age", user.getBirthDate());
                content.put("male", user.isMale() ? 1 : 0);
                content.put("height", user.getCms());
                content.put("weight", user.getKg());
                // insert returns the new row id, or -1 when a constraint such as the UNIQUE token
                // rejects the row, hence the <= 0 test.
                int id = (int) mDb.insert("User", null, content);
                if (id <= 0) return null;
                //Add user settings and contacts
                user.setId(id);
                // Needs the id set just above. The DGUser overload passes device 0, so it first
                // deletes every contact stored under this token and then adds the user's contacts
                // again.
                updateUserSettingsAndContacts(user);
                //Register the subusers if they exist
                for (DGUser subuser : user.getUsers()) {
                    // addSubuser writes no nickName, which is what readSubusers later relies on to
                    // find sub-users.
                    id = addSubuser(subuser);
                    if (id > 0) {
                        subuser.setId(id);
                        updateUserSettingsAndContacts(subuser);
                    }
                }
                return user;
            } catch (Exception e) {
                Log.e(TAG, "Error in addUser: " + e.getMessage());
            }
            return null;
        }
    }


    /**
     * Same columns as addUser except nickName, which stays NULL. Returns the new row id, or -1
     * either from insert on a constraint failure or from the catch.
     */
    public int addSubuser(DGUser user) {
        synchronized (lock) {
            try {
                ContentValues content = new ContentValues();
                content.put("token", user.getToken());
                content.put("name", user.getName());
                content.put("age", user.getBirthDate());
                content.put("male", user.isMale() ? 1 : 0);
                content.put("height", user.getCms());
                content.put("weight", user.getKg());
                return (int) mDb.insert("User", null, content);
            } catch (Exception e) {
                Log.e(TAG, "Error in addSubuser: " + e.getMessage());
            }
            return -1;
        }
    }

    public boolean updateUser(DGUser user) {
        synchronized (lock) {
            // Starts at -1 so an exception before the update makes the method return false.
            int updatedrows = -1;
            try {
                ContentValues content = new ContentValues();
                content.put("token", user.getToken());
                content.put("name", user.getName());
                content.put("age", user.getBirthDate());
                content.put("male", user.isMale() ? 1 : 0);
                content.put("height", user.getCms());
                content.put("weight", user.getKg());
                // Matched by id; nickName is not written, so it keeps its stored value, and
                // settings and contacts are not touched. True only if a row with that id existed.
                updatedrows = mDb.update("User", content, "id=?", new String[]{user.getId() + ""});
            } catch (Exception e) {
                Log.e(TAG, "Error updateUser: " + e.getMessage());
            }
            return updatedrows > 0;
        }
    }

    public DGUser getUserByToken(String tokn) {
        synchronized (lock) {
            Cursor cursor = null;
            DGUser mUser = null;
            try {
                // tokn + "" turns a null token into the text "null", so a null argument searches
                // for that literal token instead of throwing.
                cursor = mDb.rawQuery("SELECT * FROM User where token=? ORDER BY id", new String[]{tokn + ""});
                // Each row overwrites mUser, so with ORDER BY id the row with the highest id wins,
                // and parseUser runs its extra queries for every row read.
                while (cursor.moveToNext()) {
                    mUser = parseUser(cursor);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in getUserByToken: " + ex.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
            return mUser;
        }
    }

    /**
     * Builds a complete user from the current row: after the columns it loads the settings and
     * contacts stored under the same token and the sub-user list. Those helpers take the lock
     * again, which the reentrant monitor allows. The caller must have moved the cursor onto a row.
     */
    @NonNull
    private DGUser parseUser(Cursor cursor) {
        String userToken = cursor.getString(cursor.getColumnIndex("token"));
        DGUser user = new DGUser();
        user.setId(cursor.getInt(cursor.getColumnIndex("id")));
        user.setToken(userToken);
        user.setName(cursor.getString(cursor.getColumnIndex("name")));
        user.setNickName(cursor.getString(cursor.getColumnIndex("nickName")));
        user.setMale(cursor.getInt(cursor.getColumnIndex("male")) == 1);
        user.setBirthDate(cursor.getLong(cursor.getColumnIndex("age")));
        user.setCms(cursor.getInt(cursor.getColumnIndex("height")));
        user.setKg(cursor.getDouble(cursor.getColumnIndex("weight")));
        //Add other info
        user.addOrUpdateSettings(getUserSettingsByUser(userToken));
        user.addContacts(readContactsFromUserByToken(userToken));
        // readSubusers is given the token but does not filter by it, so this list holds every user
        // row whose nickName is NULL.
        user.setUsers(readSubusers(userToken));
        return user;
    }


    public DGUser getUserById(int id) {
        synchronized (lock) {
            DGUser mUser = null;
            Cursor cursor = null;
            try {
                // Filters on the primary key, so at most one row matches; null comes back when
                // none does or the query fails.
                cursor = mDb.rawQuery("SELECT * FROM User where id=? ORDER BY id", new String[]{id + ""});
                while (cursor.moveToNext()) {
                    mUser = parseUser(cursor);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in getUserById: " + ex.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
            return mUser;
        }
    }

    public DGUser getUserByNickName(String nickName) {
        synchronized (lock) {
            DGUser mUser = null;
            Cursor cursor = null;
            try {
                // A null nickName becomes the text "null"; since SQL NULL never equals anything,
                // sub-users, whose nickName is NULL, are never found by this method.
                cursor = mDb.rawQuery("SELECT * FROM User where nickName=? ORDER BY nickName", new String[]{nickName + ""});
                // Rows sharing the same nickname are in no defined order, so when several exist
                // which one is returned is not fixed.
                while (cursor.moveToNext()) {
                    mUser = parseUser(cursor);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in getUserByNickName: " + ex.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
            return mUser;
        }
    }

    /**
     * Returns every user row, main users and sub-users alike, with only the table columns filled:
     * no nickName, settings, contacts or sub-users. An empty table gives an empty list, but an
     * exception gives null, so callers must handle both.
     */
    public ArrayList<DGUser> readUsers() {
        synchronized (lock) {
            ArrayList<DGUser> users = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = mDb.rawQuery("SELECT * FROM User", null);
                while (cursor.moveToNext()) {
                    DGUser mUser = new DGUser();
                    mUser.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    mUser.setToken(cursor.getString(cursor.getColumnIndex("token")));
                    mUser.setName(cursor.getString(cursor.getColumnIndex("name")));
                    mUser.setMale((cursor.getInt(cursor.getColumnIndex("male")) == 1));
                    mUser.setBirthDate(cursor.getLong(cursor.getColumnIndex("age")));
                    mUser.setCms(cursor.getInt(cursor.getColumnIndex("height")));
                    mUser.setKg(cursor.getDouble(cursor.getColumnIndex("weight")));
                    users.add(mUser);
                }
                return users;
            } catch (Exception ex) {
                Log.e(TAG, "Error in readUsers: " + ex.getMessage());
                return null;
            } finally {
                if (cursor != null) cursor.close();
            }

        }
    }


    /**
     * The query ignores userToken and returns every row whose nickName is NULL; SQLite matches
     * column names case-insensitively, so nickname refers to nickName. Users are filled as in
     * readUsers, and null is returned on an exception.
     */
    public ArrayList<DGUser> readSubusers(String userToken) {
        synchronized (lock) {
            ArrayList<DGUser> users = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = mDb.rawQuery("SELECT * FROM User WHERE nickname is null", null);
                while (cursor.moveToNext()) {
                    DGUser mUser = new DGUser();
                    mUser.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    mUser.setToken(cursor.getString(cursor.getColumnIndex("token")));
                    mUser.setName(cursor.getString(cursor.getColumnIndex("name")));
                    mUser.setMale((cursor.getInt(cursor.getColumnIndex("male")) == 1));
                    mUser.setBirthDate(cursor.getLong(cursor.getColumnIndex("age")));
                    mUser.setCms(cursor.getInt(cursor.getColumnIndex("height")));
                    mUser.setKg(cursor.getDouble(cursor.getColumnIndex("weight")));
                    users.add(mUser);
                }
                return users;
            } catch (Exception ex) {
                Log.e(TAG, "Error in readSubusers: " + ex.getMessage());
                return null;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    public boolean deleteUsers() {
        synchronized (lock) {
            int deletedrows = 0;
            try {
                // An empty where clause leaves the DELETE without a WHERE, so every User row goes;
                // contacts, settings, records and alarms stored under those tokens remain. True
                // only if at least one row was removed.
                deletedrows = mDb.delete("User", "", null);
            } catch (Exception e) {
                Log.e(TAG, "Error deleteUsers: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    public boolean deleteUser(DGUser user) {
        synchronized (lock) {
            int deletedrows = 0;
            try {
                // Removes only this row by id; sub-users, contacts and settings are separate rows
                // and stay.
                deletedrows = mDb.delete("User", "id=?", new String[]{"" + user.getId()});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteUser: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    //region RECORDS BY DEVICES
    public int addRecord(DGRecord mRecord) {
        // The record builds its own ContentValues. Because of the table's REPLACE conflict rule, a
        // record with the same token, date and type as a stored one replaces it rather than
        // failing. Returns the row id cast to int, or -1 when insert fails or anything throws.
        synchronized (lock) {
            try {
                ContentValues content = mRecord.getContentValues(false);
                long saved = mDb.insert("DeviceRecords", null, content);
                return (int) saved;
            } catch (Exception e) {
                Log.e(TAG, "Error in addRecord: " + e.getMessage());
                return -1;
            }
        }
    }

    public DGRecord getRecord(DGRecord mRecord) {
        synchronized (lock) {
            ArrayList<DGRecord> records = new ArrayList<>();
            Cursor cursor = null;
            try {
                if (mRecord != null) {
                    // Finds a stored record with the same type, token and server id; DESC order
                    // puts the newest first, and that one is returned. The token is used as a LIKE
                    // pattern, so ASCII letters compare case-insensitively and any % or _ in a
                    // token acts as a wildcard.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(mRecord.getRecordType()) +
                            " and idServer = " + mRecord.getIdServer() +
                            " ORDER BY date DESC", new String[]{"" + mRecord.getToken()});

                    // processRecordCursor maps the type to a record class; an unknown type yields
                    // an empty list and therefore null.
                    records = processRecordCursor(cursor, mRecord.getRecordType());

                    if (records.size() > 0) {
                        return records.get(0);
                    } else {
                        return null;
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "Error in existsRecord: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    public boolean updateRecord(DGRecord mRecord) {
        synchronized (lock) {
            int updatedrows = -1;
            try {
                ContentValues content = mRecord.getContentValues(true);
                // Matches by local id only; when no row has that id nothing changes and the result
                // is false, which updateRecords uses to fall back to a lookup by server id.
                updatedrows = mDb.update("DeviceRecords", content, "id=?", new String[]{"" + mRecord.getId()});
            } catch (Exception e) {
                Log.e(TAG, "Error updateRecord: " + e.getMessage());
            }
            return updatedrows > 0;
        }
    }

    /**
     * Saves downloaded records for user mToken, each marked with status 1. Each record is first
     * updated by local id; if no row matched it is looked up by server id, and it is inserted only
     * when that lookup also finds nothing. So a record already stored under its server id but a
     * different local id is left as stored. A failing record is logged and the loop moves on.
     */
    public void updateRecords(ArrayList<DGRecord> records, String mToken, final NotificationManager notificationManager, final NotificationCompat.Builder mBuilder) {
        int downloaded = 0;
        for (DGRecord mRecord : records) {
            // The lock is taken once per record, not around the whole loop, so other threads can
            // use the database between records during a long download; the nested calls re-enter
            // it.
            synchronized (lock) {
                try {
                    mRecord.setUser(mToken);
                    mRecord.setStatus(1);
                    if (!updateRecord(mRecord)) {
                        //Search if a record with the same server id exists
                        if (getRecord(mRecord) == null) {
                            addRecord(mRecord);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error updating record.");
                    e.printStackTrace();
                }
            }
            downloaded++;
            //Report the update
            int currentTemp = (int) ((double) downloaded / records.size() * 100);
            mBuilder.setProgress(100, currentTemp, false);
            // Notification id 10 is reused, so each call redraws the same notification rather than
            // adding a new one.
            notificationManager.notify(10, mBuilder.build());
        }

    }

    public boolean deleteRecord(DGRecord mRecord) {
        synchronized (lock) {
            int deletedrows = -1;
            try {
                // Deletes by the record's local id; a record never stored under that id makes this
                // return false.
                deletedrows = mDb.delete("DeviceRecords", "id=?", new String[]{mRecord.getId() + ""});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteRecord: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    public boolean deleteRecord(Integer mRecord) {
        synchronized (lock) {
            int deletedrows = -1;
            try {
                // Same as the DGRecord overload, given the id directly; a null id becomes the text
                // "null" and matches no row.
                deletedrows = mDb.delete("DeviceRecords", "id=?", new String[]{mRecord + ""});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteRecord: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    public boolean deleteRecordsFromUser(String userToken) {
        synchronized (lock) {
            int deletedrows = -1;
            try {
                // Deletes the token's records of every type; the token is compared with = here,
                // not with LIKE as in the readers.
                deletedrows = mDb.delete("DeviceRecords", "token=?", new String[]{"" + userToken});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteRecordsFromUser: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    /**
     * Reads all remaining rows as the record class picked by type: 1 tensiometer, 2 steps, 3
     * sleep, 4 baby temperature, 5 thermometer, 6 weight scale, 7 oximeter, 8 pill taker, 9 heart
     * rate. Any other type leaves the cursor unread and returns an empty list. Rows are not
     * checked against the type, so each caller filters on the same deviceType in SQL. Closing the
     * cursor is the caller's job.
     */
    private ArrayList<DGRecord> processRecordCursor(Cursor cursor, int type) {
        ArrayList<DGRecord> mRecords = new ArrayList<>();
        switch (type) {
            case 1:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGTensiometerRecord(cursor));
                }
                break;
            case 2:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGStepsRecord(cursor));
                }
                break;
            case 3:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGSleepRecord(cursor));
                }
                break;
            case 4:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGBabyTempRecord(cursor));
                }
                break;
            case 5:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGThermometerRecord(cursor));
                }
                break;
            case 6:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGWeightScaleRecord(cursor));
                }
                break;
            case 7:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGOximeterRecord(cursor));
                }
                break;
            case 8:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGPillTakerRecord(cursor));
                }
                break;
            case 9:
                while (cursor.moveToNext()) {
                    mRecords.add(new DGHeartRateRecord(cursor));
                }
                break;
        }
        return mRecords;
    }

    public List<DGRecord> readRecordsFromUser(String token, int type) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // All records of one type for the token, newest first; a null token or a
                    // failed query gives an empty list. The LIKE match makes ASCII letters in the
                    // token case-insensitive.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " ORDER BY date DESC", new String[]{token});

                    mRecords = processRecordCursor(cursor, type);
                } catch (Exception e) {
                    Log.e(TAG, "Error in readRecordsFromUser: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRecords;
        }
    }

    public boolean existRecordsFromUserWithDate(String token, int type, long date) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // The date must match to the millisecond; LIMIT 1 stops at the first hit, and
                    // moveToNext reports whether one exists. A null token or a failure gives
                    // false.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " and date = " + date +
                            " ORDER BY date DESC LIMIT 1", new String[]{token});

                    return cursor.moveToNext();
                } catch (Exception e) {
                    Log.e(TAG, "Error in readRecordsFromUser: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return false;
        }
    }

    public List<DGRecord> readRecordsFromUserOrderByDateAsc(String token, long dateFrom, int type) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // Records from dateFrom inclusive onward, oldest first, for building series in
                    // time order.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " and date>=" + dateFrom +
                            " ORDER BY date ASC", new String[]{token});

                    mRecords = processRecordCursor(cursor, type);
                } catch (Exception e) {
                    Log.e(TAG, "Error in readRecordsFromUserOrderByDateAsc: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRecords;
        }
    }


    public List<? extends DGRecord> readRecordsFromUserBetweenDates(String token, int type, Calendar minDate, Calendar maxDate) {
        // Defaults to newest first.
        return readRecordsFromUserBetweenDates(token, type, minDate, maxDate, false);
    }

    public List<? extends DGRecord> readRecordsFromUserBetweenDates(String token, int type, Calendar minDate, Calendar maxDate, boolean asc) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<DGRecord>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // The range is half-open, date >= minDate and < maxDate, both epoch
                    // milliseconds. For one day pass midnight and the next midnight; a record
                    // stamped exactly at the next midnight counts for the following day. A null
                    // Calendar throws inside the try and yields an empty list.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " AND date >= " + minDate.getTimeInMillis() +
                            " AND date < " + maxDate.getTimeInMillis() +
                            " ORDER BY date " + (asc ? "ASC" : "DESC"), new String[]{token});

                    mRecords = processRecordCursor(cursor, type);
                } catch (Exception e) {
                    Log.e(TAG, "Error in readRecordsFromUserBetweenDates: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return mRecords;
            }
            return mRecords;
        }
    }

    // Raw List: its elements are the record class of type (processRecordCursor), which callers take as such.
    public List readRecordsFromUserPaginated(String token, int type, int limit, int offset) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // One page of records, newest first; offset counts skipped rows, so page n of
                    // size 20 uses limit 20 and offset 20 * n. In SQLite a negative LIMIT means no
                    // limit.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " ORDER BY date DESC " +
                            " LIMIT " + limit + " OFFSET " + offset, new String[]{token});

                    mRecords = processRecordCursor(cursor, type);
                } catch (Exception e) {
                    Log.e(TAG, "Error in readRecordsFromUser: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRecords;
        }
    }

    public List<String> readDatesFromUserPaginated(String token, int type, int limit, int offset) {
        synchronized (lock) {
            ArrayList<String> mRecords = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // Lists distinct days with data as dd-mm-yyyy strings, newest first, paged
                    // over days rather than records. date holds milliseconds, so it is divided by
                    // 1000 for 'unixepoch', and with no 'localtime' modifier the day is taken in
                    // UTC. Example: 86400000 ms is 86400 s, giving "02-01-1970". For type 2 the
                    // days of type 3 records are included, so a day with only sleep data still
                    // appears.
                    cursor = mDb.rawQuery("SELECT DISTINCT strftime('%d-%m-%Y',date/1000,'unixepoch') AS distinctdate FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "(" +
                            "deviceType" + "=" + String.valueOf(type) +
                            ((type == 2) ? " OR deviceType=3 " : "") +
                            ")" +
                            " ORDER BY date DESC " +
                            " LIMIT " + limit + " OFFSET " + offset, new String[]{token});
                    while (cursor.moveToNext()) {
                        mRecords.add(cursor.getString(cursor.getColumnIndex("distinctdate")));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readRecordsFromUser: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRecords;
        }
    }

    public DGBabyTempRecordsRow getMaxMinBabyTempBetweenDates(String token, long dateFrom, long dateTo) {
        synchronized (lock) {
            // The row is created before the query and returned even when the token is null,
            // nothing matched or the query failed, so callers always get a non-null row.
            DGBabyTempRecordsRow babyTempRecordsRow = new DGBabyTempRecordsRow(dateFrom, dateTo);

            if (token != null) {
                int type = 4;
                Cursor cursor = null;
                try {
                    // Every baby temperature record (type 4) of the token in [dateFrom, dateTo) is
                    // fed to the row, newest first; what the row computes from them is up to
                    // DGBabyTempRecordsRow.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " AND date >= " + dateFrom +
                            " AND date < " + dateTo +
                            " ORDER BY date DESC", new String[]{token});

                    while (cursor.moveToNext()) {
                        babyTempRecordsRow.addBabyTempRecord(new DGBabyTempRecord(cursor));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in getMaxMinBabyTempBetweenDates: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return babyTempRecordsRow;
        }
    }

    public DGThermometerRecordsRow getMaxMinThermometerTempBetweenDates(String token, long dateFrom, long dateTo) {
        synchronized (lock) {
            // Same pattern as getMaxMinBabyTempBetweenDates for thermometer records (type 5): the
            // range row is always returned, filled only with records in [dateFrom, dateTo).
            DGThermometerRecordsRow mRow = new DGThermometerRecordsRow(dateFrom, dateTo);

            if (token != null) {
                int type = 5;
                Cursor cursor = null;
                try {
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " AND date >= " + dateFrom +
                            " AND date < " + dateTo +
                            " ORDER BY date DESC", new String[]{token});

                    while (cursor.moveToNext()) {
                        mRow.addThermometerRecord(new DGThermometerRecord(cursor));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in getMaxMinThermometerTempBetweenDates: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRow;
        }
    }

    public DGWeightScaleRecordsRow getMaxMinWeightBetweenDates(String token, long dateFrom, long dateTo) {
        synchronized (lock) {
            // Same pattern for weight scale records (type 6), each passed to addRecord of the
            // range row.
            DGWeightScaleRecordsRow mRow = new DGWeightScaleRecordsRow(dateFrom, dateTo);

            if (token != null) {
                int type = 6;
                Cursor cursor = null;
                try {
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token like ? and " +
                            "deviceType" + "=" + String.valueOf(type) +
                            " AND date >= " + dateFrom +
                            " AND date < " + dateTo +
                            " ORDER BY date DESC", new String[]{token});

                    while (cursor.moveToNext()) {
                        mRow.addRecord(new DGWeightScaleRecord(cursor));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in getMaxMinWeightBetweenDates: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRow;
        }
    }

    public DGRecord readLastRecordFromToken(String token, int type) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords;
            DGRecord mRecord = null;
            if (token != null) {
                Cursor cursor = null;
                try {

                    // Matches the token with =, not LIKE. The type is bound as text; SQLite
                    // converts it to a number when comparing with the INTEGER column, so the
                    // filter still works. Every matching row is parsed though only the newest is
                    // kept.
                    cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                            "token=? AND deviceType=? " +
                            "ORDER BY date DESC", new String[]{"" + token, String.valueOf(type)});

                    mRecords = processRecordCursor(cursor, type);

                    if (mRecords != null && mRecords.size() > 0) {
                        mRecord = mRecords.get(0);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error in readLastRecordFromToken: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRecord;
        }
    }

    public ArrayList<DGRecord> readRecordsWithStatus(int type, int status) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Records of one type with the given status across all users, in no guaranteed
                // order; updateRecords stores downloaded records with status 1.
                cursor = mDb.rawQuery("SELECT * FROM DeviceRecords WHERE " +
                        "status=? " +
                        "AND deviceType=?", new String[]{String.valueOf(status), String.valueOf(type)});

                mRecords = processRecordCursor(cursor, type);
            } catch (Exception ex) {
                Log.e(TAG, "Error in readRecordsWithStatus: " + ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return mRecords;
        }
    }

    //endregion

    //region CONTACTS
    public DGContact addContact(DGContact mContact) {
        // Inserts a new row and writes the new id into the contact; any id already on the object
        // is not used by the insert. Null when insert returns -1 or throws.
        synchronized (lock) {
            try {
                ContentValues content = new ContentValues();
                content.put("token", mContact.getToken());
                content.put("name", mContact.getName());
                content.put("email", mContact.getEmail());
                content.put("device", mContact.getDevice());
                int id = (int) mDb.insert("UserContacts", null, content);
                if (id <= 0) return null;
                mContact.setId(id);
                return mContact;
            } catch (Exception e) {
                Log.e(TAG, "Error in addContact: " + e.getMessage());
            }
            return null;
        }
    }

    public boolean updateContact(DGContact mContact) {
        synchronized (lock) {
            int updatedrows = -1;
            try {
                ContentValues content = new ContentValues();
                content.put("token", mContact.getToken());
                content.put("name", mContact.getName());
                content.put("email", mContact.getEmail());
                content.put("device", mContact.getDevice());
                updatedrows = mDb.update("UserContacts", content, "id=?", new String[]{mContact.getId() + ""});
                // No row with this id, as after deleteContactsByToken, means the contact is
                // inserted again under a new id, which also replaces the id in mContact; the
                // positive new id then counts as success.
                if (updatedrows == 0) {
                    DGContact newContact = addContact(mContact);
                    if (newContact != null) {
                        updatedrows = newContact.getId();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error updateContact: " + e.getMessage());
            }
            return updatedrows > 0;
        }
    }

    public boolean deleteContact(DGContact mContact) {
        synchronized (lock) {
            int deletedrows = -1;
            try {
                // Deletes by id only; token and device are not checked.
                deletedrows = mDb.delete("UserContacts", "id=?", new String[]{"" + mContact.getId()});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteContact: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }


    public boolean deleteContactsByTokenAndDevice(String userToken, int device) {
        synchronized (lock) {
            int deletedrows = -1;
            try {
                // Contacts of other devices under the same token stay in place.
                deletedrows = mDb.delete("UserContacts", "token=? AND device=?", new String[]{userToken, String.valueOf(device)});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteContactsByToken: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    public boolean deleteContactsByToken(String userToken) {
        synchronized (lock) {
            int deletedrows = -1;
            try {
                // Deletes the token's contacts for every device, including device 0.
                deletedrows = mDb.delete("UserContacts", "token=?", new String[]{userToken});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteContactsByToken: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    public DGContact getContact(int id) {
        synchronized (lock) {
            DGContact mContact = null;
            Cursor cursor = null;
            try {
                // Reads by primary key into a contact, same fields as getContactFromCursor; null
                // when not found or on error.
                cursor = mDb.rawQuery("SELECT * FROM UserContacts where id=? ORDER BY id", new String[]{id + ""});
                while (cursor.moveToNext()) {
                    mContact = new DGContact();
                    mContact.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    mContact.setToken(cursor.getString(cursor.getColumnIndex("token")));
                    mContact.setName(cursor.getString(cursor.getColumnIndex("name")));
                    mContact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    mContact.setDevice(cursor.getInt(cursor.getColumnIndex("device")));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in getUserByToken: " + ex.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
            return mContact;
        }
    }

    /**
     * The caller must have the cursor on a UserContacts row.
     */
    private DGContact getContactFromCursor(Cursor cursor) {
        DGContact mContact = new DGContact();
        mContact.setId(cursor.getInt(cursor.getColumnIndex("id")));
        mContact.setToken(cursor.getString(cursor.getColumnIndex("token")));
        mContact.setName(cursor.getString(cursor.getColumnIndex("name")));
        mContact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        mContact.setDevice(cursor.getInt(cursor.getColumnIndex("device")));
        return mContact;
    }

    private ArrayList<DGContact> readContactsFromUserByTokenAndDevice(String token, int device) {
        synchronized (lock) {
            ArrayList<DGContact> mRecords = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // Contacts of one token and device sorted by name; empty when the token is
                    // null or the query fails.
                    cursor = mDb.rawQuery("SELECT * FROM UserContacts WHERE " +
                            "token=? AND device=? ORDER BY name ASC", new String[]{"" + token, String.valueOf(device)});

                    while (cursor.moveToNext()) {
                        mRecords.add(getContactFromCursor(cursor));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readContactsFromUserByTokenAndDevice: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRecords;
        }
    }

    public ArrayList<DGContact> readContactsFromUserByToken(String token) {
        synchronized (lock) {
            ArrayList<DGContact> mRecords = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // All contacts of the token across devices, sorted by name; parseUser fills
                    // users from this.
                    cursor = mDb.rawQuery("SELECT * FROM UserContacts WHERE " +
                            "token=? ORDER BY name ASC", new String[]{token});

                    while (cursor.moveToNext()) {
                        mRecords.add(getContactFromCursor(cursor));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readContactsFromUserByTokenAndDevice: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mRecords;
        }
    }
    //endregion

    //region NEW CONFIG BLE
    private DGSetting addUserSetting(DGSetting setting) {
        // Inserts the setting and copies the new id into it. Because of the REPLACE conflict rule,
        // a setting with the same token, device type and key replaces the stored one instead of
        // failing.
        synchronized (lock) {
            try {
                ContentValues content = getContentValuesFromSetting(setting);
                int id = (int) mDb.insert("UserConfigNew", null, content);
                if (id > 0) {
                    setting.setId(id);
                    return setting;
                }
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Error in addUserSetting: " + e.getMessage());
            }
            return setting;
        }
    }

    public boolean updateUserSetting(DGSetting setting) {
        synchronized (lock) {
            int updatedrows = -1;
            try {
                ContentValues content = getContentValuesFromSetting(setting);
                // Updates by id and falls back to an insert when no row has that id. Example: a
                // new setting whose id matches no row is inserted; if its key already exists for
                // that token and device, the REPLACE rule removes the old row, leaving one value
                // per key.
                updatedrows = mDb.update("UserConfigNew", content, "id=?", new String[]{setting.getId() + ""});
                if (updatedrows == 0) {
                    //Value doesnt exists, that means that we must insert it
                    DGSetting added = addUserSetting(setting);
                    if (added != null) {
                        updatedrows = added.getId();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error updateUserSetting: " + e.getMessage());
            }
            return updatedrows > 0;
        }
    }

    public boolean deleteUserSetting(DGSetting setting) {
        synchronized (lock) {
            int deletedrows = -1;
            try {
                // Deletes by id; a setting whose id matches no row makes this return false.
                deletedrows = mDb.delete("UserConfigNew", "id=?", new String[]{"" + setting.getId()});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteUserSetting: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    /**
     * The id is not written, so an insert gets a fresh id and an update keeps the one in its where
     * clause.
     */
    @NonNull
    private ContentValues getContentValuesFromSetting(DGSetting setting) {
        ContentValues content = new ContentValues();
        content.put("configToken", setting.getToken());
        content.put("configDevice", setting.getTypeOfDevice());
        content.put("configName", setting.getKey());
        content.put("configValue", setting.getValue());
        return content;
    }

    /**
     * Reverse of getContentValuesFromSetting, with the id added; the cursor must be on a
     * UserConfigNew row.
     */
    private DGSetting getSettingFromCursor(Cursor cursor) {
        DGSetting setting = new DGSetting();
        setting.setId(cursor.getInt(cursor.getColumnIndex("id")));
        setting.setToken(cursor.getString(cursor.getColumnIndex("configToken")));
        setting.setTypeOfDevice(cursor.getInt(cursor.getColumnIndex("configDevice")));
        setting.setKey(cursor.getString(cursor.getColumnIndex("configName")));
        setting.setValue(cursor.getString(cursor.getColumnIndex("configValue")));
        return setting;
    }

    public List<DGSetting> getUserSettingsByUserAndDevice(String token, int typOfDevice) {
        List<DGSetting> settings = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                // Settings for one token and device type. The list is created outside the lock but
                // filled only inside it; empty on error.
                cursor = mDb.rawQuery("SELECT * FROM UserConfigNew where configToken=? AND configDevice=?", new String[]{token, String.valueOf(typOfDevice)});
                while (cursor.moveToNext()) {
                    settings.add(getSettingFromCursor(cursor));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in getConfigNewByToken: " + ex.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return settings;
    }

    /**
     * Collects every stored setting of the token across device types and merges them into a new
     * DGSettingList after the lock is released; parseUser attaches this list to each user it
     * builds.
     */
    public DGSettingList getUserSettingsByUser(String token) {
        DGSettingList list = new DGSettingList(token, true);
        ArrayList<DGSetting> settings = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                cursor = mDb.rawQuery("SELECT * FROM UserConfigNew where configToken=?", new String[]{token});
                while (cursor.moveToNext()) {
                    settings.add(getSettingFromCursor(cursor));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in getConfigNewByToken: " + ex.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        list.addOrUpdateSettings(settings);
        return list;
    }

    public boolean updateUserSettingsAndContacts(DGUser user) {
        // Saves a user's own settings and contacts with device 0, so the contact step deletes
        // every contact of the token before adding them again.
        return updateUserSettingsAndContacts(user.getSettingList(),
                user.getContacts(),
                0,
                user.getToken());
    }

    public boolean updateUserSettingsAndContacts(DGSettingList list,
                                                 List<DGContact> contacts,
                                                 int device,
                                                 String token) {
        // Writes settings, then contacts. A null list or null settings skips the settings step;
        // null contacts leave stored contacts untouched, while an empty list deletes them and adds
        // none. This method takes no lock itself, so other threads may run between its steps. True
        // only if every write succeeded.
        boolean result = true;
        try {
            //Update settings
            if (list != null && list.getSettings() != null) {
                for (DGSetting mSetting : list.getSettings()) {
                    // &= does not short-circuit, so the remaining settings are still saved after
                    // one fails, but the result stays false.
                    result &= updateUserSetting(mSetting);
                }
            }
            //Update contacts
            if (contacts != null) {
                //Delete previous contacts
                if (device == 0) {
                    deleteContactsByToken(token);
                } else {
                    deleteContactsByTokenAndDevice(token, device);
                }
                //Create contacts
                for (DGContact mContact : contacts) {
                    result &= updateContact(mContact);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in updateUserSettingsAndContacts:");
            e.printStackTrace();
            return false;
        }
        return result;
    }


    //endregion

    //region ALARM
    public boolean addAlarm(String token) {
        // Inserts a new alarm row with zero alarms, dated from the token's newest tensiometer
        // record or the current time when there is none. It does not look for an existing row, so
        // repeated calls add more rows for the same token. True unless insert returned -1 or
        // something threw.
        synchronized (lock) {
            int id = -1;
            try {
                ContentValues content = new ContentValues();
                content.put("token", token);
                content.put("alarms", 0);
                // Type 1 is parsed as DGTensiometerRecord by processRecordCursor, which is why
                // this cast holds.
                DGTensiometerRecord r = (DGTensiometerRecord) readLastRecordFromToken(token, 1);
                if (r == null) {
                    content.put("date", Calendar.getInstance().getTimeInMillis());
                } else {
                    // The record's date is used as the alarm date, so the alarm follows the last
                    // measurement rather than the time of this call.
                    content.put("date", r.getDate());
                }

                id = (int) mDb.insert("UserAlarm", null, content);
            } catch (Exception e) {
                Log.e(TAG, "Error in addAlarm: " + e.getMessage());
            }
            return id > -1;
        }

    }

    /**
     * Updates every alarm row of the token. When none exists, a row with the given values is inserted.
     */
    public boolean updateAlarm(String token, int alarms, Calendar date) {
        synchronized (lock) {
            int updatedrows = 0;
            try {
                ContentValues content = new ContentValues();
                content.put("token", token);
                content.put("alarms", alarms);
                // Stored as epoch milliseconds; a null date throws here and the method returns
                // false.
                content.put("date", date.getTimeInMillis());
                updatedrows = mDb.update("UserAlarm", content, "token=?", new String[]{"" + token});
                if (updatedrows == 0) {
                    // insert returns -1 on failure, so only an insert that really happened counts
                    // as one updated row.
                    if (mDb.insert("UserAlarm", null, content) > -1) {
                        updatedrows = 1;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error updateAlarm: " + e.getMessage());
            }
            return updatedrows > 0;
        }
    }

    public boolean deleteAlarm(String token) {
        synchronized (lock) {
            int deletedrows = 0;
            try {
                // Removes every alarm row of the token; false when there was none.
                deletedrows = mDb.delete("UserAlarm", "token=?", new String[]{"" + token});
            } catch (Exception e) {
                Log.e(TAG, "Error deleteAlarm: " + e.getMessage());
            }
            return deletedrows > 0;
        }
    }

    public int readAlarmDaysByToken(String token) {
        synchronized (lock) {
            int alarmDays = -1;
            if (token != null) {
                Cursor cursor = null;
                try {
                    // Takes the first row the query yields; -1 comes back when the token is null,
                    // no row exists or the query fails, so -1 also means there is no alarm row.
                    cursor = mDb.rawQuery("SELECT alarms FROM UserAlarm WHERE " +
                            "token=?", new String[]{"" + token});
                    if (cursor.moveToNext()) {
                        alarmDays = cursor.getInt(cursor.getColumnIndex("alarms"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readAlarmDaysByToken: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return alarmDays;
        }
    }

    public long readAlarmDateByToken(String token) {
        synchronized (lock) {
            long alarmDate = -1;
            if (token != null) {
                Cursor cursor = null;
                try {
                    // Stored alarm date in epoch milliseconds from the first row, or -1 in the
                    // same cases as readAlarmDaysByToken.
                    cursor = mDb.rawQuery("SELECT date FROM UserAlarm WHERE " +
                            "token=?", new String[]{"" + token});
                    if (cursor.moveToNext()) {
                        alarmDate = cursor.getLong(cursor.getColumnIndex("date"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readAlarmDateByToken: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return alarmDate;
        }
    }
    //endregion

    //region EXERCISE
    public DGExercise addExercise(DGExercise exercise) {
        // Inserts a new row and writes its id into the exercise; null when insert returns -1 or
        // throws.
        synchronized (lock) {
            try {
                ContentValues content = getContentValuesFromExercise(exercise);
                int id = (int) mDb.insert("Exercise", null, content);
                if (id <= 0) {
                    return null;
                }
                exercise.setId(id);
                return exercise;
            } catch (Exception e) {
                Log.e(TAG, "Error in addExercise: " + e.getMessage());
                return null;
            }
        }
    }


    /**
     * The id is not written, so each call to addExercise produces a new row.
     */
    @NonNull
    private ContentValues getContentValuesFromExercise(DGExercise mExercise) {
        ContentValues content = new ContentValues();
        content.put("token", mExercise.getToken());
        content.put("startTime", mExercise.getStartTime());
        content.put("finishTime", mExercise.getFinishTime());
        content.put("averageHeartRate", mExercise.getAverageHeartRate());
        content.put("totalDistance", mExercise.getTotalDistance());
        content.put("totalCalories", mExercise.getTotalCalories());
        content.put("status", mExercise.getSendingStatus());
        content.put("date", mExercise.getUpdateDate());
        content.put("lastHeartRate", mExercise.getLastHeartRate());
        content.put("minHeartRate", mExercise.getMinHeartRate());
        content.put("maxHeartRate", mExercise.getMaxHeartRate());
        return content;
    }

    /**
     * Column-by-column reverse of getContentValuesFromExercise; the cursor must be on an Exercise
     * row.
     */
    @NonNull
    private DGExercise getExerciseFromCursor(Cursor cursor) {
        DGExercise exercise = new DGExercise();
        exercise.setId(cursor.getInt(cursor.getColumnIndex("id")));
        exercise.setToken(cursor.getString(cursor.getColumnIndex("token")));
        exercise.setStartTime(cursor.getLong(cursor.getColumnIndex("startTime")));
        exercise.setFinishTime(cursor.getLong(cursor.getColumnIndex("finishTime")));
        exercise.setAverageHeartRate(cursor.getDouble(cursor.getColumnIndex("averageHeartRate")));
        exercise.setTotalDistance(cursor.getDouble(cursor.getColumnIndex("totalDistance")));
        exercise.setTotalCalories(cursor.getDouble(cursor.getColumnIndex("totalCalories")));
        exercise.setSendingStatus(cursor.getInt(cursor.getColumnIndex("status")));
        exercise.setUpdateDate(cursor.getLong(cursor.getColumnIndex("date")));
        exercise.setLastHeartRate(cursor.getInt(cursor.getColumnIndex("lastHeartRate")));
        exercise.setMinHeartRate(cursor.getInt(cursor.getColumnIndex("minHeartRate")));
        exercise.setMaxHeartRate(cursor.getInt(cursor.getColumnIndex("maxHeartRate")));
        return exercise;
    }

    public ArrayList<DGExercise> readExercisesFromUserByToken(String token, int limit, int offset) {
        synchronized (lock) {
            ArrayList<DGExercise> exercises = new ArrayList<>();
            if (token != null) {
                Cursor cursor = null;
                try {
                    // One page of the token's exercises, latest start time first: limit rows after
                    // skipping offset. Empty when the token is null or on error.
                    cursor = mDb.rawQuery("SELECT * FROM Exercise WHERE " +
                            "token=? " +
                            " ORDER BY startTime DESC " +
                            " LIMIT " + limit + " OFFSET " + offset, new String[]{token});

                    while (cursor.moveToNext()) {
                        exercises.add(getExerciseFromCursor(cursor));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readExercisesFromUserByToken: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return exercises;
        }
    }

    //endregion

    //region DEVICES
    public DGDevice addDevice(DGDevice mDevice) {
        // Works as an insert-or-update keyed on uuid: if a device with the same uuid is stored,
        // its id is copied into mDevice and that row is updated; otherwise a new row is inserted.
        // A null uuid always leads to a new row, since readDeviceByUUID returns null for it.
        synchronized (lock) {
            DGDevice tmp = readDeviceByUUID(mDevice.getUuid());
            if (tmp != null) {
                mDevice.setId(tmp.getId());
                return updateDevice(mDevice);
            }
            try {
                ContentValues content = getContentValuesFromDevice(mDevice);
                int id = (int) mDb.insert("Devices", null, content);
                if (id <= 0) {
                    return null;
                }
                mDevice.setId(id);
                return mDevice;
            } catch (Exception e) {
                Log.e(TAG, "Error in addDevice: " + e.getMessage());
                return null;
            }
        }
    }


    public DGDevice updateDevice(DGDevice mDevice) {
        synchronized (lock) {
            try {
                ContentValues content = getContentValuesFromDevice(mDevice);
                // The id is placed directly in the where clause. The update count is not checked,
                // so mDevice is returned even if no row has this id; null comes back only on an
                // exception.
                mDb.update("Devices", content, "id = " + mDevice.getId(), null);
                return mDevice;
            } catch (Exception e) {
                Log.e(TAG, "Error in updateDevice: " + e.getMessage());
                return null;
            }
        }
    }

    @NonNull
    private ContentValues getContentValuesFromDevice(DGDevice mDevice) {
        // deviceSubtype and id are not written, so an update never changes either.
        ContentValues content = new ContentValues();
        content.put("deviceType", mDevice.getType());
        content.put("uuid", mDevice.getUuid());
        content.put("deviceName", mDevice.getName());
        return content;
    }

    /**
     * Reverse of getContentValuesFromDevice plus the id; the cursor must be on a Devices row.
     */
    @NonNull
    private DGDevice getDeviceFromCursor(Cursor cursor) {
        DGDevice device = new DGDevice();
        device.setId(cursor.getInt(cursor.getColumnIndex("id")));
        device.setType(cursor.getInt(cursor.getColumnIndex("deviceType")));
        device.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        device.setName(cursor.getString(cursor.getColumnIndex("deviceName")));
        return device;
    }


    public DGDevice readDeviceByUUID(String mUUID) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<>();
            if (mUUID != null) {
                Cursor cursor = null;
                try {

                    // The first device with this uuid is returned, or null when none exists, the
                    // uuid is null or the query fails.
                    cursor = mDb.rawQuery("SELECT * FROM Devices WHERE " +
                            "uuid=? ", new String[]{mUUID});

                    // The loop returns on its first row, acting as an if; the finally block still
                    // closes the cursor after that return.
                    while (cursor.moveToNext()) {
                        return getDeviceFromCursor(cursor);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readDeviceByUUID: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return null;
        }
    }

    public DGDevice readDeviceByID(Integer mID) {
        synchronized (lock) {
            ArrayList<DGRecord> mRecords = new ArrayList<>();
            if (mID != null) {
                Cursor cursor = null;
                try {

                    // Same as readDeviceByUUID but by primary key; a null id returns null without
                    // querying.
                    cursor = mDb.rawQuery("SELECT * FROM Devices WHERE " +
                            "id=? ", new String[]{mID.toString()});

                    while (cursor.moveToNext()) {
                        return getDeviceFromCursor(cursor);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in readDeviceByID: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return null;
        }
    }
    //endregion


}
