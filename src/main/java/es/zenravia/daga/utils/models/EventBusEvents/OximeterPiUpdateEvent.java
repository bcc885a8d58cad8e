/*
 * Wraps a single int level from the constructor, read back unchanged through getLevel.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class OximeterPiUpdateEvent {
    int level;

    public OximeterPiUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
