package es.zenravia.daga.fragments;

import android.content.Intent;
import android.view.View;

import es.zenravia.daga.activities.ManualWeightActivity;
import es.zenravia.daga.fragments.devices.BaseFragmentWeightScale;

/**
 * Weight scale screen that adds an entry point for manual weight input to the base scale
 * listeners.
 */
public class FragmentWeightScale extends BaseFragmentWeightScale {

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentWeightScale newInstance() {
        return new FragmentWeightScale();
    }


    /***********************************************
     * LISTENERS
     */
    //region Listeners

    @Override
    protected void initListeners() {
        // Called first so the listeners set up by the base class stay registered.
        super.initListeners();

        scale_add_manually_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // create an Intent to take you over to the ManualWeightActivity

                Intent intent = new Intent(getActivity(), ManualWeightActivity.class);

                // start the activity connect to the specified class

                getActivity().startActivity(intent);
            }
        });
    }

    //endregion


    /***********************************************
     * ACTIONS
     */
    //region Actions

    @Override
    public boolean canSaveResult(boolean showMessages) {
        // Always allows saving, with no checks, so no message is shown whatever showMessages is.
        return true;
    }

    //endregion
}
