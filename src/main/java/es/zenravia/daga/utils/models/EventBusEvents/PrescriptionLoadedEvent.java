/*
 * Pairs a loaded flag with an int errorCode. The constructor takes loaded first, which is the
 * reverse of the argument order in the deleted and edited events.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PrescriptionLoadedEvent {
    boolean loaded;
    int errorCode;

    public PrescriptionLoadedEvent(boolean loaded, int errorCode) {
        this.loaded = loaded;
        this.errorCode = errorCode;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
