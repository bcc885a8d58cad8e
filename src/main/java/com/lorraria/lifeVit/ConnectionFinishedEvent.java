package com.lorraria.lifeVit;

/**
 * Class for emiting events we have connected to the PillTaker device
 *
 */
@SuppressWarnings("unused")
public class ConnectionFinishedEvent {

    /**
     * Carries no data; subscribers react only to the event's type.
     */
    public ConnectionFinishedEvent() {
    }
}
