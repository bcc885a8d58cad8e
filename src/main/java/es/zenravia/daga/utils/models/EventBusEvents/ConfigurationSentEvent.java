package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * Carries the server error code of the oximeter settings upload; -1 when unreadable.
 */
public class ConfigurationSentEvent {
    int error;

    public ConfigurationSentEvent(int error) {
        this.error = error;
    }
}
