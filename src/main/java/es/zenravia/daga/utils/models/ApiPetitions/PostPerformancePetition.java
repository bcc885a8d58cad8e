/*
 * Carries one reminder outcome: the reminder id, state, colour and the reminder's timestamp.
 * Without @SerializedName, a reflective serializer uses the field names idreminder, state, colour
 * and datereminder as keys.
 */
package es.zenravia.daga.utils.models.ApiPetitions;

public class PostPerformancePetition {
    private int idreminder;
    private int state;
    private int colour;
    private long datereminder;

    public PostPerformancePetition(int idreminder, int state, int colour, long datereminder) {
        this.idreminder = idreminder;
        this.state = state;
        this.colour = colour;
        this.datereminder = datereminder;
    }

    public int getIdreminder() {
        return idreminder;
    }

    public void setIdreminder(int idreminder) {
        this.idreminder = idreminder;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getColour() {
        return colour;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

    /**
     * getReminderTime and setReminderTime read and write the datereminder field, so the accessor
     * names differ from the field name.
     */
    public long getReminderTime() {
        return datereminder;
    }

    public void setReminderTime(long datereminder) {
        this.datereminder = datereminder;
    }
}
