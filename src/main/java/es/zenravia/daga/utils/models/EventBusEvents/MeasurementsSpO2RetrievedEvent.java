/*
 * Carries a list of MeasurementSpo2 values, assigned by reference through the constructor or
 * setter, so the list is shared, not copied.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.MeasurementSpo2;

import java.util.List;

public class MeasurementsSpO2RetrievedEvent {
	List<MeasurementSpo2> measurements;

	public MeasurementsSpO2RetrievedEvent(List<MeasurementSpo2> measurements) {
		this.measurements = measurements;
	}

	public List<MeasurementSpo2> getMeasurements() {
		return measurements;
	}

	public void setMeasurements(List<MeasurementSpo2> measurements) {
		this.measurements = measurements;
	}
}
