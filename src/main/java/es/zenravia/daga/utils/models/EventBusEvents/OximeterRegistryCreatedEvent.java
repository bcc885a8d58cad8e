/*
 * Holds one boolean set by the constructor, which isCreated returns; it stores nothing else and
 * runs no checks.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class OximeterRegistryCreatedEvent {
    boolean created;

    public OximeterRegistryCreatedEvent(boolean created) {
        this.created = created;
    }

    public boolean isCreated() {
        return created;
    }
}
