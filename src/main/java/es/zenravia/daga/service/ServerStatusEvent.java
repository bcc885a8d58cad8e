package es.zenravia.daga.service;

/**
 * Posted when the server answered the status check; status 0 means up.
 */
public class ServerStatusEvent {
    int status;

    public ServerStatusEvent(int status) {
        this.status = status;
    }
}
