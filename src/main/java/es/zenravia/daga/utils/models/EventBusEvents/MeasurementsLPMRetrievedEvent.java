/*
 * Carries a list of MeasurementLpm values, assigned by reference through the constructor or
 * setter, so the list itself is not copied.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.MeasurementLpm;

import java.util.List;

public class MeasurementsLPMRetrievedEvent {
	List<MeasurementLpm> measurements;

	public MeasurementsLPMRetrievedEvent(List<MeasurementLpm> measurements) {
		this.measurements = measurements;
	}

	public List<MeasurementLpm> getMeasurements() {
		return measurements;
	}

	public void setMeasurements(List<MeasurementLpm> measurements) {
		this.measurements = measurements;
	}
}
