/*
 * Backs an animated expandable list in which each group row summarizes one exercise and its single
 * child row shows that exercise's details. Group and child both map to the same DGExercise in the
 * caller's list, which is held by reference. The group row shows start date and distance and
 * switches its background and arrow icon with the expanded state. The child row shows calories,
 * heart-rate range, pace and total duration. addToTheList appends more exercises and refreshes the
 * list.
 */
package es.zenravia.daga.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGExercise;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ExerciseRecordsExpandableListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private ArrayList<DGExercise> exercises;
    private Context context;

    public ExerciseRecordsExpandableListAdapter(Context ctx, ArrayList<DGExercise> exercises) {
        context = ctx;
        this.exercises = exercises;
    }

    @Override
    public int getGroupCount() {
        // A failure while reading the size, such as a null list, is logged and reported as zero
        // groups so the list does not crash.
        int groups = 0;

        try {
            groups = this.exercises.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groups;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return exercises.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The child is the exercise itself, because the detail row reads the same object as its
        // group.
        return exercises.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids follow position and hasStableIds returns false, so the list must not rely on ids staying
     * fixed when exercises are added or reordered.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Every group has exactly one child, the detail row.
        return 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DGExercise exercise = (DGExercise) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_record_exercise_title, parent, false);
        }

        ImageView imgArrow = (ImageView) convertView.findViewById(R.id.exerciseRecordItem_imgArrow);

        TextView txtDate = (TextView) convertView.findViewById(R.id.exerciseRecordItem_date);
        TextView txtDistance = (TextView) convertView.findViewById(R.id.exerciseRecordItem_distance);

        // Both branches set the background and the arrow, so a recycled row never keeps the look
        // of its previous expanded state.
        if (isExpanded) {
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.text_blue_or_white));
            imgArrow.setImageDrawable(convertView.getResources().getDrawable(R.drawable.history_arrows_up));
        } else {
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.records_title_background));
            imgArrow.setImageDrawable(convertView.getResources().getDrawable(R.drawable.history_arrows_down));
        }

        // Show date (Date of start time)
        txtDate.setText(AppConstants.dateTimeFormatterNoSeconds.format(exercise.getStartTime()));

        // Show distance
        txtDistance.setText(String.format(Locale.ENGLISH, "%.1f", exercise.getTotalDistance()));

        return convertView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DGExercise exercise = (DGExercise) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_record_exercise_child, parent, false);
        }

        TextView txtTotalTime = (TextView) convertView.findViewById(R.id.exerciseRecordItem_totalTime);
        TextView txtPace = (TextView) convertView.findViewById(R.id.exerciseRecordItem_pace);
        TextView txtCalories = (TextView) convertView.findViewById(R.id.exerciseRecordItem_calories);
        TextView txtHeartRate = (TextView) convertView.findViewById(R.id.exerciseRecordItem_heartRate);

        // Show calories
        txtCalories.setText(String.format(Locale.ENGLISH, "%.1f", exercise.getTotalCalories()) + " " + context.getString(R.string.kcal_string));

        // Show HR
        txtHeartRate.setText(exercise.getMinHeartRate() + " - " +  exercise.getMaxHeartRate() + " " + context.getString(R.string.bpm));

        // Show Pace
        double paceMeasure = 0;

        // The guard avoids dividing by a zero distance, leaving pace at 0. Integer division cuts
        // elapsed time to whole minutes before dividing; for example, 30 min 40 s over a distance
        // of 5.0 gives 30 / 5.0 = 6.0.
        if (exercise.getTotalDistance() > 0) {
            paceMeasure = ((exercise.getFinishTime() - exercise.getStartTime()) / 60000) / exercise.getTotalDistance();
        }

        txtPace.setText(String.format(Locale.ENGLISH, "%.1f", paceMeasure) + " " + context.getString(R.string.min_per_km));

        // Show total time
        long timeDif = exercise.getFinishTime() - exercise.getStartTime();
        // Duration is split into whole hours plus a remainder; for example, 3,725,000 ms gives 1 h
        // and 125,000 ms, which the formatter prints as 2 m 5 s, so the text reads 1 h 2 m 5 s.
        // UTC keeps the local time-zone offset out of the minutes and seconds.
        long hours = timeDif / (1000 * 60 * 60);
        SimpleDateFormat formatter = new SimpleDateFormat("m 'm' s 's'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeDif = timeDif - (1000 * 60 * 60 * hours);
        txtTotalTime.setText(hours+" h " + formatter.format(timeDif));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void addToTheList(Object item) {
        // Items that are not a DGExercise are ignored and no refresh happens; an accepted exercise
        // is appended to the caller's own list.
        if (item instanceof DGExercise) {
            exercises.add((DGExercise)item);

            notifyDataSetChanged();
        }
    }
}
