/*
 * Empty class with no fields, so an instance carries only its type.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PrescriptionCreateTimeoutEvent {
}
