/*
 * Pairs an int errorCode with an edited flag. The only constructor takes errorCode first and both
 * values, so there is no default instance.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PrescriptionEditedEvent {
    int errorCode;
    boolean edited;

    public PrescriptionEditedEvent(int errorCode, boolean edited) {
        this.errorCode = errorCode;
        this.edited = edited;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }
}
