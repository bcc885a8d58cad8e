/*
 * Lists activity and sleep data one row per day. addToList groups DGRecord lists with
 * BraceletUtils.getActivityDataByDays, appends the day objects, re-sorts them and notifies the
 * view. getView reuses rows through ViewHolder tags and shows date, sleep hours and deep-sleep
 * percentage from the day object. For a day dated at or after today's local midnight, it also
 * parses the last real-time bracelet sample stored in PreferenceUtil. If that sample is itself
 * from today, steps, calories and distance show the larger of the stored daily total and the live
 * value; in every other case the stored totals are shown.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGBraceletDataForOneDay;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.JSONUtils;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BraceletRecordListAdapter extends BaseAdapter {

    private Activity context;
    /**
     * Day objects in display order; position N in getView is element N after the latest sort.
     */
    private ArrayList<DGBraceletDataForOneDay> braceletRecords;

    public BraceletRecordListAdapter (Activity context, List<DGRecord> records) {
        super();
        this.context = context;
        this.braceletRecords = new ArrayList<>();
        addToList(records);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder;
        // No view to reuse: inflate, look up children once and keep them in the tag; otherwise
        // take the holder back from the tag.
        if (null == convertView) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_record_bracelet, null, true);

            rowView.setTag(viewHolder);
            // Set only at inflation; reused rows keep their first position.
            viewHolder.position = position;

            viewHolder.txtTime = (TextView) rowView.findViewById(R.id.bracelet_txtTime);
            viewHolder.txtSteps = (TextView) rowView.findViewById(R.id.bracelet_txtSteps);
            viewHolder.txtCalories = (TextView) rowView.findViewById(R.id.bracelet_txtCalories);
            viewHolder.txtDistance = (TextView) rowView.findViewById(R.id.bracelet_txtDistance);
            viewHolder.txtSleepHours = (TextView) rowView.findViewById(R.id.bracelet_txtSleepHours);
            viewHolder.txtPercentageDeepSleep = (TextView) rowView.findViewById(R.id.bracelet_txtPercentageDeepSleep);
            viewHolder.llRecord = (LinearLayout) rowView.findViewById(R.id.bracelet_llRecord);

            Typeface myriadTypeface = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtTime.setTypeface(myriadTypeface);
            viewHolder.txtSteps.setTypeface(myriadTypeface);
            viewHolder.txtCalories.setTypeface(myriadTypeface);
            viewHolder.txtDistance.setTypeface(myriadTypeface);
            viewHolder.txtSleepHours.setTypeface(myriadTypeface);
            viewHolder.txtPercentageDeepSleep.setTypeface(myriadTypeface);
        }
        else {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DGBraceletDataForOneDay item = braceletRecords.get(position);

        viewHolder.txtTime.setText(item.getDateString());
        viewHolder.txtSleepHours.setText(item.getTotalSleepHoursInDay());
        viewHolder.txtPercentageDeepSleep.setText(item.getTotalDeepSleepPercentageInDay());

        // Builds today's local midnight in the default time zone: at 15:30 the calendar becomes
        // today 00:00:00.000, the boundary used both for the row's date and for the live sample.
        Calendar auxCal = Calendar.getInstance();
        auxCal.set(Calendar.HOUR_OF_DAY,0);
        auxCal.set(Calendar.MINUTE,0);
        auxCal.set(Calendar.SECOND,0);
        auxCal.set(Calendar.MILLISECOND,0);

        // Compared as epoch milliseconds; any day at or after midnight, a future one included,
        // takes the today branch.
        if(item.getDate() >= auxCal.getTimeInMillis()) {
            //Data from today
            String braceletLastData = PreferenceUtil.getNewBraceletLastRealTimeData();
            // An empty stored sample means no live data, so the stored totals are shown.
            if(!braceletLastData.isEmpty()){

                // Zero defaults: if parsing fails before date is read, date stays 0 and the check
                // below falls back to the stored totals.
                long braceletData_date = 0;
                int braceletData_steps = 0;
                double braceletData_calories = 0;
                double braceletData_distance = 0;

                try {

                    braceletLastData = JSONUtils.convertStandardJSONString(braceletLastData);
                    JSONObject newNotification = new JSONObject(braceletLastData);

                    // The unboxing casts need date held as a Long and steps as an Integer; a
                    // ClassCastException from another box type is not caught by the JSONException
                    // handler.
                    braceletData_date = (long)newNotification.get("date");
                    braceletData_steps = (int)newNotification.get("steps");
                    braceletData_distance = ((Number)newNotification.get("distance")).doubleValue();
                    // JSONObject.get throws JSONException for an absent key, so a missing calories
                    // entry ends in the catch with date, steps and distance already set and
                    // calories left at 0.
                    if(newNotification.get("calories") != null){

                        // A whole-number calories value parses as Integer and goes through the
                        // Number branch; a fractional one arrives as Double.
                        if(newNotification.get("calories") instanceof Double){
                            braceletData_calories = (double)newNotification.get("calories");
                        }else if(newNotification.get("calories") instanceof Number){
                            braceletData_calories = ((Number)newNotification.get("calories")).doubleValue();
                        }

                    }

                } catch (JSONException e) {
                    // Values read before the failing key keep their parsed values; the rest stay
                    // at zero.
                    e.printStackTrace();
                }

                // Live data counts only if its date is set and not before today's midnight.
                if(braceletData_date > 0 && braceletData_date >= auxCal.getTimeInMillis()) {

                    // Takes the larger of stored and live per field: with 4200 stored steps and
                    // 4350 live, 4350 is shown; with 4100 live, 4200 stays.
                    int auxSteps = Math.max(item.getTotalStepsInDay(),braceletData_steps);
                    double auxCalories = Math.max(item.getTotalCaloriesInDay(),braceletData_calories);
                    double auxDistance = Math.max(item.getTotalDistanceInDay(),braceletData_distance);

                    viewHolder.txtTime.setText(item.getDateString());
                    viewHolder.txtSteps.setText("" + auxSteps);
                    // Calories are truncated toward zero here, so 152.9 shows as 152.
                    viewHolder.txtCalories.setText(String.valueOf((int)(auxCalories)));
                    viewHolder.txtDistance.setText(Utils.formatToString(auxDistance));

                }else{

                    viewHolder.txtTime.setText(item.getDateString());
                    viewHolder.txtSteps.setText("" + item.getTotalStepsInDay());
                    viewHolder.txtCalories.setText(item.getTotalCaloriesString());
                    viewHolder.txtDistance.setText( item.getTotalDistanceString());
                }

            }else{
                viewHolder.txtTime.setText(item.getDateString());
                viewHolder.txtSteps.setText("" + item.getTotalStepsInDay());
                viewHolder.txtCalories.setText(item.getTotalCaloriesString());
                viewHolder.txtDistance.setText( item.getTotalDistanceString());
            }

        }else{
            //Older data than today
            viewHolder.txtTime.setText(item.getDateString());
            viewHolder.txtSteps.setText("" + item.getTotalStepsInDay());
            viewHolder.txtCalories.setText(item.getTotalCaloriesString());
            viewHolder.txtDistance.setText(item.getTotalDistanceString());

        }

        return rowView;
    }

    /**
     * Day objects are appended, not merged with existing ones, and the whole list is then sorted
     * in the reverse of the day type's compareTo order.
     */
    public void addToList(List<DGRecord> records) {
        List<DGBraceletDataForOneDay> auxList = BraceletUtils.getActivityDataByDays(records);

        this.braceletRecords.addAll(auxList);
        Collections.sort(braceletRecords, Collections.reverseOrder());
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so lookups happen once per inflated row.
     */
    public static class ViewHolder {
        private int position;
        private View vStatus;
        private TextView txtTime;
        private TextView txtSteps;
        private TextView txtCalories;
        private TextView txtDistance;
        private TextView txtSleepHours;
        private TextView txtPercentageDeepSleep;
        private LinearLayout llRecord;

        public int getPosition() {
            return position;
        }
    }
}
