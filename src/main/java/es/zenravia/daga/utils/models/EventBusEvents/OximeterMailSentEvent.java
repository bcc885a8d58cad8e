package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * Carries the server error code of the mail request; 0 means sent.
 */
public class OximeterMailSentEvent {
    int result;

    public OximeterMailSentEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
