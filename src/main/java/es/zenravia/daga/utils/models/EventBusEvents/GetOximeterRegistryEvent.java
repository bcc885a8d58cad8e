/*
 * Wraps a list of OximeterSendRecord items by reference. The no-arg constructor leaves records
 * null until setRecords is called.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.OximeterSendRecord;

import java.util.List;

public class GetOximeterRegistryEvent {
	List<OximeterSendRecord> records;

	public GetOximeterRegistryEvent() {}

	public GetOximeterRegistryEvent(List<OximeterSendRecord> records) {
		this.records = records;
	}

	public List<OximeterSendRecord> getRecords() {
		return records;
	}

	public void setRecords(List<OximeterSendRecord> records) {
		this.records = records;
	}
}
