/*
 * Plain DBFlow model of one prescription row: colour, name, description, start and end times,
 * state and repetition, owned by a user token. It is saved through BaseModel. Three independent
 * flags record which server operations are still owed. They are filled through the twelve-argument
 * constructor or setters and read back through getters.
 */
package es.zenravia.daga.utils.models.db;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Stored prescription of a user (token). A negative id marks one created offline. The pending
 * flags mark what still has to reach the server: creation, edit or deletion.
 */
public class DBPrescription extends BaseModel {

    private int id;

    private int color;

    private String name;

    private String description;

    /**
     * Nothing here enforces that endTime is at or after startTime; both are stored exactly as
     * given.
     */
    private long startTime;

    private long endTime;

    private int state;

    private int repetition;

    private String token;

    /**
     * The three pending flags are separate booleans with separate setters, so nothing in this
     * class stops more than one from being true at a time.
     */
    private boolean isPendingEdit;

    private boolean isPendingCreate;

    private boolean isPendingDelete;


    public DBPrescription() {
    }

    /**
     * The flag arguments are ordered create, edit, delete, unlike the fields above, which are
     * declared edit, create, delete. A call ending (…, token, true, false, false) therefore marks
     * a pending creation, not an edit.
     */
    public DBPrescription(int id, int color, String name, String description, long startTime, long endTime, int state, int repetition, String token, boolean isPendingCreate, boolean isPendingEdit, boolean isPendingDelete) {
        this.id = id;
        this.color = color;
        this.name = name;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.state = state;
        this.repetition = repetition;
        this.token = token;
        this.isPendingCreate = isPendingCreate;
        this.isPendingEdit = isPendingEdit;
        this.isPendingDelete = isPendingDelete;
    }

    public int getId() { return id; }

    /**
     * Any int is accepted, including a negative one; this class does not check the sign.
     */
    public void setId(int id) { this.id = id; }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStartTime() { return startTime; }

    public void setStartTime(long startTime) { this.startTime = startTime; }

    public long getEndTime() { return endTime; }

    public void setEndTime(long endTime) { this.endTime = endTime; }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRepetition() {
        return repetition;
    }

    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isPendingEdit() {
        return isPendingEdit;
    }

    public void setPendingEdit(boolean pendingEdit) {
        isPendingEdit = pendingEdit;
    }

    public boolean isPendingCreate() {
        return isPendingCreate;
    }

    public void setPendingCreate(boolean pendingCreate) {
        isPendingCreate = pendingCreate;
    }

    public boolean isPendingDelete() {
        return isPendingDelete;
    }

    public void setPendingDelete(boolean pendingDelete) {
        isPendingDelete = pendingDelete;
    }
}
