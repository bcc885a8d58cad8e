package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * Ends a pill dispenser session with a message; success is true when the sync went through.
 */
public class PillTakerBleAlertEvent {
    String message;
    boolean success;

    public PillTakerBleAlertEvent(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
