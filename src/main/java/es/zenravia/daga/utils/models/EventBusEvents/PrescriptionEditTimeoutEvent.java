/*
 * Has no fields or methods; an instance conveys only its type.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public class PrescriptionEditTimeoutEvent {
}
