/*
 * Plain DBFlow model of one reminder's intake result. It holds the status, colour, reminder time,
 * owning prescription and user token, with a pending flag, and is saved through BaseModel. It is
 * filled by the constructor or setters and read through getters.
 */
package es.zenravia.daga.utils.models.db;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Stored intake result (status) of a reminder, keyed by reminderId, kept until it is sent to the
 * server.
 */
public class DBPendingPerformance extends BaseModel {

    private int reminderId;

    private int status;

    private long reminderTime;

    private int prescriptionId;

    private int colour;

    private boolean pending;

    private String usertoken;


    public DBPendingPerformance() {
    }

    /**
     * The argument order differs from the field order: usertoken comes before pending. A call such
     * as (7, 1, t, 3, c, token, true) therefore sets pending to true and usertoken to token.
     */
    public DBPendingPerformance(int reminderId, int status, long reminderTime, int prescriptionId, int colour, String usertoken, boolean pending) {
        this.reminderId = reminderId;
        this.status = status;
        this.reminderTime = reminderTime;
        this.prescriptionId = prescriptionId;
        this.colour = colour;
        this.usertoken = usertoken;
        this.pending = pending;
    }

    public int getReminderId() { return reminderId; }

    public void setReminderId(int reminderId) { this.reminderId = reminderId; }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getReminderTime() { return reminderTime; }

    public void setReminderTime(long reminderTime) { this.reminderTime = reminderTime; }

    public int getPrescriptionId() { return prescriptionId; }

    public void setPrescriptionId(int prescriptionId) { this.prescriptionId = prescriptionId; }

    public int getColour() {
        return colour;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Clearing this flag is the only change this class makes when a result has reached the server;
     * the row itself stays.
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getUsertoken() {
        return usertoken;
    }

    public void setUsertoken(String usertoken) {
        this.usertoken = usertoken;
    }
}
