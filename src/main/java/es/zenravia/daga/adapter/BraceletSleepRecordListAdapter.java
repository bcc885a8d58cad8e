/*
 * Shows one list row per day of bracelet sleep data. The constructor converts the given sleep
 * records once into per-day entries and sorts them in descending order of the entries' own natural
 * ordering. getView then inflates or reuses a row, keeps its text views in a ViewHolder stored as
 * the view's tag, and fills in date, total sleep hours and deep-sleep percentage from the entry at
 * that position. The list does not change after construction.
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
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.FontCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bracelet sleep record list adapter used to display sleep records
 *
 */
public class BraceletSleepRecordListAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<DGBraceletDataForOneDay> braceletRecords;

    public BraceletSleepRecordListAdapter(Activity context, List<DGSleepRecord> records) {
        this.context = context;

        // The sleep records go in the second argument slot; the first and third are passed as
        // null, so only sleep data is handed to the per-day grouping.
        this.braceletRecords = BraceletUtils.getActivityDataByDays(null, records, null);

        // Sorts in reverse (descending) order
        Collections.sort(braceletRecords, Collections.reverseOrder());
    }

    @Override
    public int getCount() {
        return braceletRecords.size();
    }

    /**
     * getItem and getItemId return null and 0 for every position, so click handlers can identify a
     * row only by its position.
     */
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

        // A row is built only when the list offers no recycled view; the ViewHolder is stored as
        // the tag so the else branch gets the same text views back without another findViewById
        // lookup.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = context.getLayoutInflater().inflate(R.layout.item_record_sleep, null, true);
            view.setTag(viewHolder);

            viewHolder.position = position;

            viewHolder.txtTime = (TextView)view.findViewById(R.id.sleep_item_txtTime);
            viewHolder.txtSleepHours = (TextView)view.findViewById(R.id.sleep_item_txtSleepHours);
            viewHolder.txtPercentageDeepSleep = (TextView)view.findViewById(R.id.sleep_item_txtPercentageDeepSleep);
            viewHolder.llRecord = (LinearLayout)view.findViewById(R.id.sleep_item_llRecord);

            // The typeface is set once per inflated row; recycled rows keep it, so the reuse
            // branch need not set it again.
            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtTime.setTypeface(tf);
            viewHolder.txtSleepHours.setTypeface(tf);
            viewHolder.txtPercentageDeepSleep.setTypeface(tf);

        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Binding runs for new and recycled rows alike, overwriting any text left from the row's
        // previous position.
        DGBraceletDataForOneDay recordsAtDate = braceletRecords.get(position);
        viewHolder.txtTime.setText(recordsAtDate.getDateString());
        viewHolder.txtSleepHours.setText(recordsAtDate.getTotalSleepHoursInDay());
        viewHolder.txtPercentageDeepSleep.setText(recordsAtDate.getTotalDeepSleepPercentageInDay());

        return view;
    }

    /**
     * Holds one row's looked-up child views; position records the index the row was first built
     * for and is not updated when the row is recycled.
     */
    public static class ViewHolder {
        private int position;
        private LinearLayout llRecord;
        private TextView txtTime;
        private View vStatus;
        private TextView txtSleepHours;
        private TextView txtPercentageDeepSleep;

        public int getPosition() {
            return position;
        }
    }
}
