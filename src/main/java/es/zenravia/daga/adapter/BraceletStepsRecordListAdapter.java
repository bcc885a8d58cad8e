/*
 * Lists per-day step totals from the bracelet, and lets the current day show fresher real-time
 * figures. addToList turns step records into per-day entries, appends them to one list sorted in
 * descending order and refreshes the view; the constructor also uses it for the first batch.
 * getView fills in each entry: days before local midnight show their stored totals. Today's row
 * reads the last real-time snapshot, saved in preferences as a JSON string, and when that snapshot
 * is dated today it shows the larger of the stored and real-time steps, distance and calories.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGBraceletDataForOneDay;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.JSONUtils;
import es.zenravia.daga.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BraceletStepsRecordListAdapter extends BaseAdapter {

    private Activity context;

    private ArrayList<DGBraceletDataForOneDay> braceletRecords;

    public BraceletStepsRecordListAdapter(Activity context, List<DGStepsRecord> stepsRecords) {
        this.context = context;

        // The list must exist before addToList runs, because addToList appends to it.
        braceletRecords = new ArrayList<>();

        addToList(stepsRecords);
    }

    @Override
    public int getCount() {
        return braceletRecords.size();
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

        if (view == null) {
            viewHolder = new ViewHolder();
            view = context.getLayoutInflater().inflate(R.layout.item_record_steps, null, true);
            view.setTag(viewHolder);

            viewHolder.position = position;

            viewHolder.txtTime = (TextView)view.findViewById(R.id.steps_item_txtTime);
            viewHolder.txtSteps = (TextView)view.findViewById(R.id.steps_item_txtSteps);
            viewHolder.txtCalories = (TextView)view.findViewById(R.id.steps_item_txtCalories);
            viewHolder.txtDistance = (TextView)view.findViewById(R.id.steps_item_txtDistance);
            viewHolder.llRecord = (LinearLayout)view.findViewById(R.id.steps_item_llRecord);

            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtTime.setTypeface(tf);
            viewHolder.txtSteps.setTypeface(tf);
            viewHolder.txtCalories.setTypeface(tf);
            viewHolder.txtDistance.setTypeface(tf);

        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // cal becomes today's local midnight; at 15:30, for example, it holds 00:00:00.000 of the
        // same day, and any entry whose date in millis falls before that counts as a past day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        DGBraceletDataForOneDay recordsAtDay = braceletRecords.get(position);

        if (recordsAtDay.getDate() < cal.getTimeInMillis()) {
            // Day before today: show history values
            viewHolder.txtTime.setText(recordsAtDay.getDateString());
            viewHolder.txtSteps.setText(recordsAtDay.getTotalStepsInDay() + "");
            viewHolder.txtCalories.setText(recordsAtDay.getTotalCaloriesString());
            viewHolder.txtDistance.setText(recordsAtDay.getTotalDistanceString());
        } else {
            // Today

            String lastDataJsonString = PreferenceUtil.getNewBraceletLastRealTimeData();
            // Zero defaults stand for no real-time data; if date stays 0, the row later falls
            // through to the stored history values.
            long date = 0;
            int steps = 0;
            double distance = 0;
            double calories = 0;

            // An empty stored string skips parsing entirely, leaving all four values at zero.
            if (!lastDataJsonString.isEmpty()) {
                try {
                    lastDataJsonString = JSONUtils.convertStandardJSONString(lastDataJsonString);

                    JSONObject lastDataJsonObject = new JSONObject(lastDataJsonString);

                    date = (long) lastDataJsonObject.get("date");
                    steps = (int) lastDataJsonObject.get("steps");
                    // Going through Number lets any numeric JSON value for distance and calories
                    // be read as a double.
                    distance = ((Number) lastDataJsonObject.get("distance")).doubleValue();
                    calories = ((Number) lastDataJsonObject.get("calories")).doubleValue();

                } catch (JSONException e) {
                    // Parse errors are only logged; fields read before the failure keep their
                    // values and the rest stay 0, which the Math.max step below outweighs with the
                    // stored totals.
                    e.printStackTrace();
                }
            }

            // A snapshot from before today's midnight is stale, for example a reading taken
            // yesterday evening when the list is opened after midnight, so the stored totals are
            // shown instead.
            if (date <= 0 || date < cal.getTimeInMillis()) {
                // No real time data OR real time data expired, we use history
                viewHolder.txtTime.setText(recordsAtDay.getDateString());
                viewHolder.txtSteps.setText(recordsAtDay.getTotalStepsInDay() + "");
                viewHolder.txtCalories.setText(recordsAtDay.getTotalCaloriesString());
                viewHolder.txtDistance.setText(recordsAtDay.getTotalDistanceString());
            } else {
                // We get the maximum values between history and real time
                steps = Math.max(recordsAtDay.getTotalStepsInDay(), steps);
                // Each field is chosen on its own, so the shown figures can mix sources; for
                // example, 4200 stored and 4350 real-time steps show 4350, while distance may
                // still come from the stored total.
                distance = Math.max(recordsAtDay.getTotalDistanceInDay(), distance);
                calories = Math.max(recordsAtDay.getTotalCaloriesInDay(), calories);

                viewHolder.txtTime.setText(recordsAtDay.getDateString());
                // String.valueOf on a double prints Java's default form, such as 3.5 or 120.0,
                // rather than the entry's own formatted strings used in the history branch.
                viewHolder.txtSteps.setText(String.valueOf(steps));
                viewHolder.txtCalories.setText(String.valueOf(calories));
                viewHolder.txtDistance.setText(String.valueOf(distance));
            }
        }

        return view;
    }

    /**
     * Appends per-day entries for the new batch, re-sorts the whole list and notifies the view;
     * entries from separate calls are not combined, even when they cover the same day.
     */
    public void addToList(List<DGStepsRecord> stepsRecords) {

        braceletRecords.addAll(BraceletUtils.getActivityDataByDays(stepsRecords, null, null));

        // Sorts in reverse (descending) order
        Collections.sort(braceletRecords, Collections.reverseOrder());

        notifyDataSetChanged();
    }

    public static class ViewHolder {
        private int position;
        private LinearLayout llRecord;
        private TextView txtTime;
        private View vStatus;
        private TextView txtSteps;
        private TextView txtCalories;
        private TextView txtDistance;

        public int getPosition() {
            return position;
        }
    }
}
