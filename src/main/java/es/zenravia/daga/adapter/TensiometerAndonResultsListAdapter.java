package es.zenravia.daga.adapter;

import android.app.Activity;

import es.zenravia.daga.model.records.DGTensiometerRecord;

import java.util.List;

/**
 * Lists the readings imported from the monitor's memory, in the rows of the blood pressure
 * records list and in the order given.
 */
public class TensiometerAndonResultsListAdapter extends RecordListAdapter {

    public TensiometerAndonResultsListAdapter(Activity context, List<DGTensiometerRecord> records) {
        super(context, records);
    }
}
