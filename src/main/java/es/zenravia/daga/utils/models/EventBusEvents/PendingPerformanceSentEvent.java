/*
 * Reports two flags, created and fatal, with getters and setters. The two-argument constructor
 * takes created first, and the no-arg constructor at the end leaves both flags false.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PendingPerformanceSentEvent {
    boolean created;
    boolean fatal;

    public PendingPerformanceSentEvent(boolean created, boolean fatal) {
        this.created = created;
        this.fatal = fatal;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public boolean isFatal() {
        return fatal;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public PendingPerformanceSentEvent() {}
}
