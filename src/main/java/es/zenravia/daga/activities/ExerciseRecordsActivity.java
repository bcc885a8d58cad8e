package es.zenravia.daga.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.adapter.AnimatedExpandableListView;
import es.zenravia.daga.adapter.ExerciseRecordsExpandableListAdapter;
import es.zenravia.daga.model.DGExercise;
import es.zenravia.daga.utils.FontCache;

import java.util.ArrayList;

/**
 * History of the bracelet exercises of the session user, newest first, paged from the database as
 * the user scrolls. Each exercise opens to show its details.
 */
public class ExerciseRecordsActivity extends BaseAppCompatActivity {

    private static final int PAGE_SIZE = 10;

    private AnimatedExpandableListView expandableListView;
    private TextView txtRecordsEmpty;
    private ExerciseRecordsExpandableListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_records);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.title_exercise_history));

        expandableListView = (AnimatedExpandableListView) findViewById(R.id.exerciseRecords_expandableList);
        txtRecordsEmpty = (TextView) findViewById(R.id.exerciseRecords_txtRecordsEmpty);
    }

    @Override
    protected void initFonts() {
        txtRecordsEmpty.setTypeface(FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext()));
    }

    @Override
    protected void initListeners() {
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    expandableListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    expandableListView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        // At the bottom of the list the next page is read, from the number of exercises shown
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastUpdate = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount != lastUpdate && firstVisibleItem + visibleItemCount == totalItemCount) {
                    lastUpdate = totalItemCount;
                    for (DGExercise exercise : readExercises(mAdapter.getGroupCount())) {
                        expandableListView.addToTheList(exercise);
                    }
                }
            }
        });
    }

    @Override
    protected void initGUI() {
        ArrayList<DGExercise> exercises = readExercises(0);
        mAdapter = new ExerciseRecordsExpandableListAdapter(this, exercises);
        expandableListView.setAdapter(mAdapter);
        txtRecordsEmpty.setVisibility(exercises.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Exercises are saved under the session user's token.
     */
    private ArrayList<DGExercise> readExercises(int offset) {
        return DagaApplication.getInstance().getDbManager().readExercisesFromUserByToken(DagaApplication.getInstance().getUserData().getToken(), PAGE_SIZE, offset);
    }
}
