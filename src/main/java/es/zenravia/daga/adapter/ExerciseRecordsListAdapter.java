/*
 * Shows one flat row per exercise, with start date and time, duration, distance, pace, calories
 * and average heart rate. Rows are recycled through a ViewHolder kept in the view's tag, which
 * holds the looked-up text views; the font is set once for each inflated row. The exercise list is
 * the caller's own reference and is only read here, so changes to it need a notifyDataSetChanged
 * call from the owner.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGExercise;
import es.zenravia.daga.utils.FontCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ExerciseRecordsListAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<DGExercise> exercises;

    public ExerciseRecordsListAdapter(Activity context, ArrayList<DGExercise> exercises) {
        this.context = context;

        this.exercises = exercises;
    }

    @Override
    public int getCount() {
        return exercises.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when no recycled view is offered; every field below is then
        // rewritten for the current position.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = context.getLayoutInflater().inflate(R.layout.item_record_exercise, null, true);
            view.setTag(viewHolder);

            viewHolder.position = position;

            viewHolder.txtDate = (TextView)view.findViewById(R.id.exerciseRecordItem_date);
            viewHolder.txtTime = (TextView)view.findViewById(R.id.exerciseRecordItem_time);
            viewHolder.txtDuration = (TextView)view.findViewById(R.id.exerciseRecordItem_totalTime);
            viewHolder.txtDistance = (TextView)view.findViewById(R.id.exerciseRecordItem_distance);
            viewHolder.txtPace = (TextView)view.findViewById(R.id.exerciseRecordItem_pace);
            viewHolder.txtCalories = (TextView)view.findViewById(R.id.exerciseRecordItem_calories);
            viewHolder.txtHeartRate = (TextView)view.findViewById(R.id.exerciseRecordItem_heartRate);

            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtDate.setTypeface(tf);
            viewHolder.txtTime.setTypeface(tf);
            viewHolder.txtDuration.setTypeface(tf);
            viewHolder.txtDistance.setTypeface(tf);
            viewHolder.txtPace.setTypeface(tf);
            viewHolder.txtCalories.setTypeface(tf);
            viewHolder.txtHeartRate.setTypeface(tf);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        DGExercise exercise = exercises.get(position);

        viewHolder.txtDate.setText(AppConstants.formatter.format(exercise.getStartTime()));
        viewHolder.txtTime.setText(AppConstants.timeFormatter.format(exercise.getStartTime()));
        viewHolder.txtDistance.setText(String.format(Locale.ENGLISH, "%.1f", exercise.getTotalDistance()));

        // Duration prints as hours:mm:ss; for example, 3,725,000 ms gives 1 hour and a 125,000 ms
        // remainder, which the UTC formatter prints as 02:05, giving 1:02:05. The remainder is
        // always under an hour, so mm never wraps, and UTC keeps time-zone offsets out of it;
        // hours are not zero-padded.
        long timeDif = exercise.getFinishTime() - exercise.getStartTime();
        long hours = timeDif / (1000 * 60 * 60);
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeDif = timeDif - (1000 * 60 * 60 * hours);
        String duration = hours+":" + formatter.format(timeDif);

        viewHolder.txtDuration.setText(duration);

        viewHolder.txtCalories.setText(String.format(Locale.ENGLISH, "%.1f", exercise.getTotalCalories()));

        viewHolder.txtHeartRate.setText(String.format(Locale.ENGLISH, "%.1f", exercise.getAverageHeartRate()));

        // Pace is whole elapsed minutes divided by distance; for example, 45 min 50 s over 9.0
        // gives 45 / 9.0 = 5.0. With a zero or negative distance it stays 0.
        double pace = 0;
        if (exercise.getTotalDistance() > 0) {
            pace = ((exercise.getFinishTime() - exercise.getStartTime()) / 60000) / exercise.getTotalDistance();
        }

        viewHolder.txtPace.setText(String.format(Locale.ENGLISH, "%.1f", pace));

        return view;
    }

    /**
     * position holds the index the row was first inflated for and is not updated when the row is
     * reused.
     */
    public static class ViewHolder {
        private int position;
        private TextView txtDate;
        private TextView txtTime;

        private TextView txtDuration;
        private TextView txtDistance;
        private TextView txtPace;

        private TextView txtCalories;
        private TextView txtHeartRate;

        public int getPosition() {
            return position;
        }
    }
}
