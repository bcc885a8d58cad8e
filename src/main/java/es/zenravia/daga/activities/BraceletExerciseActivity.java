package es.zenravia.daga.activities;

import android.os.Bundle;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.fragments.devices.FragmentBraceletExercise;

/**
 * Hosts the exercise screen and keeps whether the bracelet exercise is running.
 */
public class BraceletExerciseActivity extends BaseAppCompatActivity {

    private boolean exerciseStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.title_bracelet_main));
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initGUI() {
        // A recreated screen gets its restored fragment back, with the exercise state it saved
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, FragmentBraceletExercise.newInstance()).commit();
        }
    }

    public boolean isExerciseStarted() {
        return exerciseStarted;
    }

    public void setExerciseStarted(boolean exerciseStarted) {
        this.exerciseStarted = exerciseStarted;
    }
}
