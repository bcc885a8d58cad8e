package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.Prescription;

/**
 * The prescription is null when the server reply could not be read.
 */
public class PrescriptionInfoRecievedEvent {
    Prescription prescription;

    public PrescriptionInfoRecievedEvent(Prescription prescription) {
        this.prescription = prescription;
    }

    public Prescription getPrescription() {
        return prescription;
    }
}
