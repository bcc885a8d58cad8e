package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * A positive errorCode of a created prescription is its new server id.
 */
public class PrescriptionCreatedEvent {
    boolean created;
    int errorCode;

    public PrescriptionCreatedEvent(boolean created, int errorCode) {
        this.created = created;
        this.errorCode = errorCode;
    }

    public boolean isCreated() {
        return created;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
