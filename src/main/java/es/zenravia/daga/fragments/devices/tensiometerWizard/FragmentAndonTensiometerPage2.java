/*
 * Second page of the tensiometer wizard, with the same structure as the first: an explanation text
 * plus a next control whose tap asks the hosting AndonTensiometerActivity to advance. onAttach
 * stores the activity before the view exists, which is the reference the click listener later
 * uses.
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

public class FragmentAndonTensiometerPage2 extends BaseFragment {

    private static final String TAG = FragmentAndonTensiometerPage2.class.getSimpleName();

    AndonTensiometerActivity andonTensiometerActivity;

    TextView explanationText;
    TextView nextButton;

    /**
     * Factory with an empty argument Bundle; no values are passed to the page.
     */
    public static FragmentAndonTensiometerPage2 newInstance() {
        FragmentAndonTensiometerPage2 fragment = new FragmentAndonTensiometerPage2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container, since the container adds the returned view.
        View view = inflater.inflate(R.layout.fragment_andon_tensiometer_page_2, container, false);
        initComponents(view);
        initListeners();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejecting any other host here keeps the cast-free call to goToNextPage below valid.
        if (context instanceof AndonTensiometerActivity) {
            andonTensiometerActivity = (AndonTensiometerActivity) context;
        } else {
            throw new RuntimeException("BaseFragment must be attached to AndonTensiometerActivity");
        }
    }

    /**
     * IDs are specific to page 2's layout; reusing page 1's IDs would return null views here.
     */
    private void initComponents(View view) {
        explanationText = (TextView) view.findViewById(R.id.andon_tensiometer_page2_explanationText);
        nextButton = (TextView) view.findViewById(R.id.andon_tensiometer_page2_nextButton);
    }

    private void initListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advancing is delegated to the activity, which owns the page order.
                andonTensiometerActivity.goToNextPage();
            }
        });
    }
}
