/*
 * First page of the tensiometer wizard: it shows an explanation text and a next control, and a tap
 * on that control asks the hosting AndonTensiometerActivity to move the wizard forward. The click
 * listener calls the activity stored by onAttach, and Android attaches a fragment before it
 * creates the fragment's view, so the reference is set before the listener can fire.
 */
package es.zenravia.daga.fragments.devices.tensiometerWizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.fragments.base.BaseFragment;

public class FragmentAndonTensiometerPage1 extends BaseFragment {

    private static final String TAG = FragmentAndonTensiometerPage1.class.getSimpleName();

    AndonTensiometerActivity andonTensiometerActivity;

    TextView explanationText;
    TextView nextButton;

    /**
     * Builds the page with an empty argument Bundle, so the page carries no arguments and reads
     * none.
     */
    public static FragmentAndonTensiometerPage1 newInstance() {
        FragmentAndonTensiometerPage1 fragment = new FragmentAndonTensiometerPage1();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class's returned view is not used; the layout is inflated with attachToRoot
        // false because the container adds the returned view itself.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_andon_tensiometer_page_1, container, false);
        initComponents(view);
        initListeners();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host throws at attach time, so a page placed in the wrong screen fails at once
        // rather than on the first tap.
        if (context instanceof AndonTensiometerActivity) {
            andonTensiometerActivity = (AndonTensiometerActivity) context;
        } else {
            throw new RuntimeException("BaseFragment must be attached to AndonTensiometerActivity");
        }
    }

    /**
     * Both views must exist in this layout, or initListeners fails on a null button.
     */
    private void initComponents(View view) {
        explanationText = (TextView) view.findViewById(R.id.andon_tensiometer_page1_explanationText);
        nextButton = (TextView) view.findViewById(R.id.andon_tensiometer_page1_nextButton);
    }

    private void initListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which page follows is decided by the activity, not by this page.
                andonTensiometerActivity.goToNextPage();
            }
        });
    }
}
