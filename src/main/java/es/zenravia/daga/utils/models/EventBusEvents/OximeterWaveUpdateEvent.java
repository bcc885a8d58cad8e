/*
 * Holds a single int level from the constructor and returns it as is through getLevel.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class OximeterWaveUpdateEvent {
    int level;

    public OximeterWaveUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
