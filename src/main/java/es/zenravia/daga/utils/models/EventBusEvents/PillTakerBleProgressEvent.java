/*
 * Holds one message string from the constructor, returned unchanged by getMessage.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PillTakerBleProgressEvent {
    String message;

    public PillTakerBleProgressEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
