/*
 * Empty class whose instances carry nothing but their type.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class ConnectionProgressEvent {
}
