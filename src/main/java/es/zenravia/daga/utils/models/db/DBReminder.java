/*
 * Holds one reminder's stored fields, which DBReminder_Table reads and writes. With BitUtils it
 * packs either the reminder's time and color or its date into two bytes each. Both packing methods
 * read reminderTime as epoch milliseconds in the default time zone, so the packed hour and day
 * follow the zone the code runs in. setData copies another reminder's contents into this one but
 * keeps its own id and pendingDelete flag.
 */
package es.zenravia.daga.utils.models.db;

import com.raizlabs.android.dbflow.structure.BaseModel;

import fr.devnied.bitlib.BitUtils;

import org.joda.time.DateTime;

public class DBReminder extends BaseModel {

    /**
     * Primary key of the DBReminder table; setData leaves it unchanged.
     */
    private int id;

    private int prescriptionId;

    /**
     * getAlarmBytes packs this into 5 bits, so only values 0 to 31 fit.
     */
    private int color;

    /**
     * Epoch milliseconds, turned into a Joda DateTime in the default zone by both packing methods.
     */
    private long reminderTime;

    private int state;

    private String token;

    /**
     * These flags are stored as 0/1 INTEGER columns, and a missing or NULL column loads as false.
     */
    private boolean isPending;

    private boolean pendingDelete;

    private boolean syncedToDevice;

    private String name;

    private String description;


    public DBReminder() {
    }

    /**
     * The parameter order differs from the column order: name and description come right after
     * prescriptionId, before color.
     */
    public DBReminder(int id, int prescriptionId, String name, String description, int color, long reminderTime, int state, String token, boolean isPending, boolean pendingDelete, boolean syncedToDevice) {
        this.description = description;
        this.prescriptionId = prescriptionId;
        this.color = color;
        this.reminderTime = reminderTime;
        this.state = state;
        this.token = token;
        this.isPending = isPending;
        this.name = name;
        this.id = id;
        this.pendingDelete = pendingDelete;
        this.syncedToDevice = syncedToDevice;
    }

    public boolean isSyncedToDevice() {
        return syncedToDevice;
    }

    public void setSyncedToDevice(boolean syncedToDevice) {
        this.syncedToDevice = syncedToDevice;
    }

    public boolean isPendingDelete() {
        return pendingDelete;
    }

    public void setPendingDelete(boolean pendingDelete) {
        this.pendingDelete = pendingDelete;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public int getPrescriptionId() { return prescriptionId; }

    public void setPrescriptionId(int prescriptionId) { this.prescriptionId = prescriptionId; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getReminderTime() { return reminderTime; }

    public void setReminderTime(long reminderTime) { this.reminderTime = reminderTime; }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Method that converts a reminder into a byte array
     * {00000000-00000000}
     * reminderHour -> 5 bits
     * reminderMinute -> 6 bits
     * reminderColor -> 5 bits
     * @return byte array
     */
    public byte[] getAlarmBytes() {
        DateTime reminder = new DateTime(reminderTime);
        // Two zeroed bytes hold exactly the 16 bits written (5 + 6 + 5). Hour 0 to 23 fits in 5
        // bits and minute 0 to 59 in 6; for 14:30 the first 11 bits are 01110 then 011110.
        BitUtils bu = new BitUtils(new byte[]{0,0});
        bu.setNextInteger(reminder.getHourOfDay(), 5);
        bu.setNextInteger(reminder.getMinuteOfHour(), 6);
        bu.setNextInteger(color, 5);
        return bu.getData();
    }

    /**
     * Method that converts a reminder into a day byte array
     * {00000000-00000000}
     * reminderYear - 2000 -> 7 bits
     * reminderMonth -> 4 bits
     * reminderDay -> 5 bits
     * @return byte array
     */
    public byte[] getDateBytes() {
        DateTime reminder = new DateTime(reminderTime);
        // The 7-bit year offset covers offsets 0 to 127. Month 1 to 12 fits in 4 bits, so month 5
        // is written 0101, and day 1 to 31 fits in 5 bits.
        BitUtils bu = new BitUtils(new byte[]{0,0});
        bu.setNextInteger(reminder.getYear() - 2000, 7);
        bu.setNextInteger(reminder.getMonthOfYear(), 4);
        bu.setNextInteger(reminder.getDayOfMonth(), 5);
        return bu.getData();
    }

    /**
     * Method that copies the data of a reminder but ignores the id and the pending delete flag
     * @param reminder DBReminder
     */
    public void setData(DBReminder reminder) {
        // Because id is not touched, DBReminder_Table still matches this object to the same row by
        // id after the copy.
        description = reminder.description;
        prescriptionId = reminder.prescriptionId;
        color = reminder.color;
        reminderTime = reminder.reminderTime;
        state = reminder.state;
        token = reminder.token;
        isPending = reminder.isPending;
        name = reminder.name;
        syncedToDevice = reminder.syncedToDevice;
    }
}
