/*
 * Holds one progress message, read back through getMessage.
 */
package es.zenravia.daga.fragments.devices;

public class ProgressUpdateEvent {
    String message;

    public ProgressUpdateEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
