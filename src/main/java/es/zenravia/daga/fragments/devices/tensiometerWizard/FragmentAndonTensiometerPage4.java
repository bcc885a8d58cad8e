/*
 * Fourth wizard page, where the user picks one of two users before continuing. Each user button
 * stores its number in selectedUser and restyles both buttons so only the chosen one looks
 * selected. The next control hands selectedUser to the host AndonTensiometerActivity and then
 * advances the wizard, so the choice stays in this fragment only until next is tapped.
 */
package es.zenravia.daga.fragments.devices.tensiometerWizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.fragments.base.BaseFragment;

public class FragmentAndonTensiometerPage4 extends BaseFragment {

    private static final String TAG = FragmentAndonTensiometerPage4.class.getSimpleName();

    AndonTensiometerActivity andonTensiometerActivity;

    TextView explanationText;
    TextView user1Button;
    TextView user2Button;
    TextView nextButton;

    /**
     * 0 means no choice yet; tapping next without picking a user passes 0 to the activity.
     */
    int selectedUser = 0;

    /**
     * Factory with an empty argument Bundle; the initial selection is always 0.
     */
    public static FragmentAndonTensiometerPage4 newInstance() {
        FragmentAndonTensiometerPage4 fragment = new FragmentAndonTensiometerPage4();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_andon_tensiometer_page_4, container, false);
        initComponents(view);
        initListeners();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AndonTensiometerActivity) {
            // Stored here because the next listener calls both setSelectedUser and goToNextPage on
            // this activity.
            andonTensiometerActivity = (AndonTensiometerActivity) context;
        } else {
            throw new RuntimeException("BaseFragment must be attached to AndonTensiometerActivity");
        }
    }

    /**
     * The explanation text is looked up but not changed by this page.
     */
    private void initComponents(View view) {
        nextButton = (TextView) view.findViewById(R.id.andon_tensiometer_page4_nextButton);
        explanationText = (TextView) view.findViewById(R.id.andon_tensiometer_page4_explanationText);
        user1Button = (TextView) view.findViewById(R.id.andon_tensiometer_page4_user1Button);
        user2Button = (TextView) view.findViewById(R.id.andon_tensiometer_page4_user2Button);
    }

    private void initListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored before navigating, so it is already set on the activity
                // when the page changes.
                andonTensiometerActivity.setSelectedUser(selectedUser);
                andonTensiometerActivity.goToNextPage();
            }
        });

        user1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: tapping user 1 sets 1, gives user1Button the selected background and
                // whitegrey text, and returns user2Button to the plain background and tab
                // indicator text color.
                selectedUser = 1;

                user1Button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg));
                user2Button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg));

                user1Button.setTextColor(ContextCompat.getColor(getContext(), R.color.whitegrey));
                user2Button.setTextColor(ContextCompat.getColor(getContext(), android.R.color.tab_indicator_text));
            }
        });

        user2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the user 1 listener; tapping back and forth just overwrites
                // selectedUser and swaps the two styles, so the last tap wins.
                selectedUser = 2;

                user1Button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg));
                user2Button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg));

                user1Button.setTextColor(ContextCompat.getColor(getContext(), android.R.color.tab_indicator_text));
                user2Button.setTextColor(ContextCompat.getColor(getContext(), R.color.whitegrey));
            }
        });
    }
}
