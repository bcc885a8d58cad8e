/*
 * Stores a response time and an error code from the constructor. Only the response time has a
 * getter, so errorCode can be read only from inside this package.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PrescriptionFirstChangeRecieved {
    long responseTime;
    int errorCode;

    public PrescriptionFirstChangeRecieved(long responseTime, int errorCode) {
        this.responseTime = responseTime;
        this.errorCode = errorCode;
    }

    public long getResponseTime() {
        return responseTime;
    }
}
