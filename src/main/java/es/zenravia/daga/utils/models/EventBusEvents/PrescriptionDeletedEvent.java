/*
 * Pairs an int errorCode with a deleted flag. The only constructor takes errorCode first and both
 * values, so there is no default instance.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PrescriptionDeletedEvent {
    int errorCode;
    boolean deleted;

    public PrescriptionDeletedEvent(int errorCode, boolean deleted) {
        this.errorCode = errorCode;
        this.deleted = deleted;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
