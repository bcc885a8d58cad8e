/*
 * Carries the address passed to its constructor and returns it unchanged from getAddress.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class ConnectionSuccessEvent {
    String address;

    public ConnectionSuccessEvent(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
