/*
 * Has no fields or methods; only the type of an instance carries meaning.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class ConnectionFailedEvent {
}
