/*
 * Holds one int level set by the constructor and returns it as is from getLevel.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class OximeterHeartUpdateEvent {
    int level;

    public OximeterHeartUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
