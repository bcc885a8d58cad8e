/*
 * Lists heart-rate records, one row per record in the order of the caller's list. Each row shows
 * the record's date and time without seconds, and its rate followed by bpm. getView reuses rows
 * through a ViewHolder in the view's tag, which keeps both text views; the font is set only when a
 * row is first inflated.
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
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.utils.FontCache;

import java.util.List;

public class HeartRateMainViewListAdapter extends BaseAdapter {

    private Activity context;

    private List<DGHeartRateRecord> records;

    public HeartRateMainViewListAdapter(Activity context, List<DGHeartRateRecord> records) {
        this.context = context;

        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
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
            view = context.getLayoutInflater().inflate(R.layout.item_heart_rate, null, true);
            view.setTag(viewHolder);

            viewHolder.position = position;

            viewHolder.txtTime = (TextView)view.findViewById(R.id.heartRateItem_txtTime);
            viewHolder.txtHeartRate = (TextView)view.findViewById(R.id.heartRateItem_txtHeartRate);

            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtTime.setTypeface(tf);
            viewHolder.txtHeartRate.setTypeface(tf);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Text is set again on every call, so a recycled row always shows the record at its
        // current position.
        DGHeartRateRecord record = records.get(position);

        viewHolder.txtTime.setText(AppConstants.dateTimeFormatterNoSeconds.format(record.getDate()));
        viewHolder.txtHeartRate.setText(record.getHeartRate() + " bpm");

        return view;
    }

    /**
     * position keeps only the index from the row's first inflation.
     */
    public static class ViewHolder {
        private int position;
        private TextView txtTime;
        private TextView txtHeartRate;

        public int getPosition() {
            return position;
        }
    }
}
