/*
 * Hosts the bracelet history pages in a ViewPager whose adapter builds its fragments with the
 * child fragment manager. A CirclePageIndicator tied to the pager shows the current page. Its
 * unselected colour depends on Utils.isDkvUser(). Selecting a page records its position and resets
 * the toolbar title.
 */
package es.zenravia.daga.fragments.records;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import es.zenravia.daga.R;
import es.zenravia.daga.adapter.ViewPagerAdapterBracelet;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.utils.Utils;

public class FragmentRecordsBraceletParent extends BaseFragment {

    private ViewPager pager;
    private CirclePageIndicator circlePageIndicator;
    /**
     * Index of the selected page. It is set to 0 on creation and updated on each page selection.
     */
    int currentPage;

    public static FragmentRecordsBraceletParent newInstance() {
        FragmentRecordsBraceletParent fragmentRecordsBraceletParent = new FragmentRecordsBraceletParent();
        Bundle fragmentBundle = new Bundle();
        fragmentRecordsBraceletParent.setArguments(fragmentBundle);
        return fragmentRecordsBraceletParent;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_records_bracelet_parent, container, false);
        pager = (ViewPager) fragmentView.findViewById(R.id.bracelet_records_viewpager);
        // The child fragment manager is used so that the pages are owned by this fragment and not
        // by the activity.
        pager.setAdapter(buildAdapter());

        // Start on the first page
        currentPage = 0;

        // Viewpager indicator
        circlePageIndicator = (CirclePageIndicator) fragmentView.findViewById(R.id.bracelet_records_pageIndicator);

        Resources mResources = getResources();
        // Only the page colour depends on the user check. The fill colour and radius below are the
        // same for every user.
        if (Utils.isDkvUser()) {
            circlePageIndicator.setPageColor(mResources.getColor(R.color.dkv_green));
        } else {
            circlePageIndicator.setPageColor(mResources.getColor(R.color.circle_indicator_selected));
        }

        circlePageIndicator.setFillColor(mResources.getColor(R.color.circle_indicator_not_selected_dkv));
        circlePageIndicator.setStrokeWidth(0);
        circlePageIndicator.setRadius(mResources.getDimension(R.dimen.circle_indicator_radius));
        // The indicator is attached after it is styled, so it draws with these colours from its
        // first frame.
        circlePageIndicator.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Pages 0 and 1 both set the same title. Any other position only updates
                // currentPage.
                switch (position) {
                    case 0:
                        setUpToolbar(getString(R.string.title_bracelet_history));
                        break;
                    case 1:
                        setUpToolbar(getString(R.string.title_bracelet_history));
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private PagerAdapter buildAdapter() {
        return (new ViewPagerAdapterBracelet(getActivity(), getChildFragmentManager()));
    }
}
