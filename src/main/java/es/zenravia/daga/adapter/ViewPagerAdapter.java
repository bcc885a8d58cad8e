package es.zenravia.daga.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import es.zenravia.daga.fragments.devices.FragmentHeartRate;
import es.zenravia.daga.fragments.devices.FragmentSleep;
import es.zenravia.daga.fragments.devices.FragmentSteps;

/**
 * Pages of the bracelet screen: activity and sleep, with the heart rate page in front when a
 * bracelet that measures it is connected (count 3).
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private int count = 2;

    public ViewPagerAdapter(FragmentActivity context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Id of the page kind at this position: 0 activity, 1 sleep, 2 heart rate. Pages keep their
     * fragment when the count changes and positions shift.
     */
    @Override
    public long getItemId(int position) {
        return count == 3 ? (position + 2) % 3 : position;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        switch ((int) getItemId(position)) {
            case 0:
                return FragmentSteps.newInstance();
            case 1:
                return FragmentSleep.newInstance();
            default:
                return FragmentHeartRate.newInstance();
        }
    }
}
