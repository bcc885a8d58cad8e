package es.zenravia.daga.adapter;

import android.content.Context;

import es.zenravia.daga.adapter.base.BaseWeightScaleExpandableListAdapter;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.util.List;

/**
 * Clase de personalizacion del expandable list
 * para los registros de la balanza
 */
public class WeightScaleExpandableListAdapter extends BaseWeightScaleExpandableListAdapter {

    /**
     * Adds no behaviour; the list is kept by reference, so the base adapter's add and remove
     * change the caller's list.
     */
    public WeightScaleExpandableListAdapter(Context context, List<DGWeightScaleRecord> weights) {
        super(context, weights);
    }
}
