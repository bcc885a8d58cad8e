package es.zenravia.daga.adapter;

/**
 * Event notification to be subscribed by the entities that need to react to a deleted Prescription.
 */

public class PrescriptionDeletedTimeoutEvent {
    /**
     * Arguments are ignored; the event carries no data beyond its type.
     */
    public PrescriptionDeletedTimeoutEvent(int pendingReminders, boolean scheduleSync) {}

    public PrescriptionDeletedTimeoutEvent() {}
}
