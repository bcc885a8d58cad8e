/*
 * Stores one int level given at construction, which getLevel returns without any conversion.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class OximeterRPMUpdateEvent {
    int level;

    public OximeterRPMUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
