/*
 * Supplies the two tabs of the bracelet records pager: position 0 yields the steps fragment and
 * position 1 the sleep fragment. For each position, getItem first looks in the activity's support
 * fragment manager for a fragment already registered under that tab's tag. It returns that
 * fragment if found and creates a new one only when none exists, so existing tab fragments are
 * reused.
 */
package es.zenravia.daga.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.fragments.records.FragmentRecordsBraceletSleep;
import es.zenravia.daga.fragments.records.FragmentRecordsBraceletSteps;

/**
 * Clase de tipo Adapter para las diferentes pestañas del modulo de Pulsera
 */
public class ViewPagerAdapterBracelet extends FragmentPagerAdapter {

    /**
     * Must match the cases handled in getItem; any other position falls to the default branch and
     * returns null.
     */
    private static int NUM_ITEMS = 2;

    private Context context;

    /**
     * The context is later cast to MainActivity in getItem, so it has to be that activity or a
     * ClassCastException is thrown.
     */
    public ViewPagerAdapterBracelet(FragmentActivity context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: // Fragment # 0 - Tab pasos
                FragmentRecordsBraceletSteps tab1 = (FragmentRecordsBraceletSteps) ((MainActivity)context).getSupportFragmentManager()
                        .findFragmentByTag("fragment_bracelet_records_steps");
                if (tab1 == null) {
                    return FragmentRecordsBraceletSteps.newInstance();
                } else {
                    return tab1;
                }

            case 1: // Fragment # 1 - Tab Sueño
                FragmentRecordsBraceletSleep tab2 = (FragmentRecordsBraceletSleep) ((MainActivity)context).getSupportFragmentManager()
                        .findFragmentByTag("fragment_bracelet_records_sleep");
                if (tab2 == null) {
                    return FragmentRecordsBraceletSleep.newInstance();
                } else {
                    return tab2;
                }

            default:
                return null;
        }
    }
}
