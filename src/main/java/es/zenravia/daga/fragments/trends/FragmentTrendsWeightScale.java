/*
 * Weight-scale trends screen that passes view creation unchanged to
 * BaseFlavorFragmentTrendsWeightScale, adding no behaviour of its own.
 */
package es.zenravia.daga.fragments.trends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentTrendsWeightScale extends BaseFlavorFragmentTrendsWeightScale {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
