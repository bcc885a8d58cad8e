package es.zenravia.daga.activities;

import android.os.Bundle;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.fragments.devices.FragmentBraceletTodayStats;

/**
 * Hosts today's bracelet statistics (steps, distance, calories, sleep and the hourly chart).
 */
public class BraceletTodayStatsActivity extends BaseAppCompatActivity {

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
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, FragmentBraceletTodayStats.newInstance()).commit();
        }
    }
}
