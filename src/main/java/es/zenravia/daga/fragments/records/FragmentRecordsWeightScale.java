/*
 * Concrete weight-scale history fragment that adds only a no-argument constructor and a
 * newInstance factory with an empty argument bundle, taking all views and loading from
 * BaseFragmentRecordsWeightScale.
 */
package es.zenravia.daga.fragments.records;

import android.os.Bundle;

import es.zenravia.daga.fragments.records.base.BaseFragmentRecordsWeightScale;

public class FragmentRecordsWeightScale extends BaseFragmentRecordsWeightScale{
    public FragmentRecordsWeightScale() {

    }

    public static FragmentRecordsWeightScale newInstance() {
        FragmentRecordsWeightScale fragment = new FragmentRecordsWeightScale();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
