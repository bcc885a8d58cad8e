/*
 * Keeps the int level passed to the constructor and returns it unchanged from getLevel.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class OximeterSpo2UpdateEvent {
    int level;

    public OximeterSpo2UpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
