package es.zenravia.daga.fragments.base;

import android.view.Menu;
import android.view.MenuInflater;

import es.zenravia.daga.R;
import es.zenravia.daga.utils.Utils;

/**
 * Base of device fragments that show the devices menu; the main activity handles its
 * choose_device item. Subclasses call setHasOptionsMenu(true).
 */
public abstract class BaseFragmentOptionsMenu extends BaseFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // The device chooser is hidden for DKV users.
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }
}
