/*
 * Groups thermometer records into day rows and shows each row's start date with its lowest and
 * highest temperature. The constructor and later pages both go through addToList, which finds or
 * makes the row for each record's day, then sorts all rows in reverse natural order and refreshes
 * the list. getView reuses rows through a ViewHolder tag and converts the stored Celsius values
 * into the unit read from the current user's settings on each call.
 */
package es.zenravia.daga.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGThermometerRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists thermometer records one row per day, newest day first, with the day's lowest and highest
 * temperature in the unit of the thermometer settings.
 */
public class ThermometerRecordListAdapter extends BaseAdapter {

    private FragmentActivity context;
    /**
     * Holds at most one row per day start, since a new row is made only when no row matches.
     */
    private ArrayList<DGThermometerRecordsRow> recordsByDays = new ArrayList<>();

    public ThermometerRecordListAdapter(FragmentActivity context, List<DGThermometerRecord> records) {
        super();
        this.context = context;
        // The constructor groups records the same way as later pages, so a null list leaves the
        // adapter empty.
        addToList(records);
    }

    @Override
    public int getCount() {
        return recordsByDays.size();
    }

    @Override
    public Object getItem(int position) {
        return recordsByDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so only the position tells rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder;
        // Views are inflated and looked up only when no recycled row is passed; the typeface is
        // set once here and kept by recycled rows.
        if (null == convertView) {
            viewHolder = new ViewHolder();
            rowView = context.getLayoutInflater().inflate(R.layout.item_record_thermometer, null, true);
            rowView.setTag(viewHolder);

            viewHolder.txtTime = (TextView) rowView.findViewById(R.id.thermometer_txtTime);
            viewHolder.txtMinTemp = (TextView) rowView.findViewById(R.id.thermometer_txtMinTemp);
            viewHolder.txtMaxTemp = (TextView) rowView.findViewById(R.id.thermometer_txtMaxTemp);

            Typeface myriadTypeface = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtTime.setTypeface(myriadTypeface);
            viewHolder.txtMinTemp.setTypeface(myriadTypeface);
            viewHolder.txtMaxTemp.setTypeface(myriadTypeface);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DGThermometerRecordsRow item = recordsByDays.get(position);
        // The unit is read on every call, so a changed setting shows on the next redraw without
        // rebuilding the rows.
        String unit = DagaApplication.getInstance().getActualUser().getSettingList().getStringSetting("config_thermometer_unit");

        viewHolder.txtTime.setText(AppConstants.formatter.format(item.getIntervalStart()));
        // Rows keep Celsius values; they are converted only for display.
        viewHolder.txtMinTemp.setText(TemperatureUtils.getStringForTemperature((float) item.getMinTempCelsius(), unit, context));
        viewHolder.txtMaxTemp.setText(TemperatureUtils.getStringForTemperature((float) item.getMaxTempCelsius(), unit, context));

        return rowView;
    }

    /**
     * Adds the records to the row of their day. The fragment passes null when there are no more
     * days to load.
     */
    public void addToList(List<DGThermometerRecord> records) {
        if (records == null) {
            return;
        }
        for (DGThermometerRecord record : records) {
            // withTimeAtStartOfDay uses the default time zone, so records at 23:30 and at 00:10
            // local time land in different rows.
            DateTime dayStart = new DateTime(record.getDate()).withTimeAtStartOfDay();
            DGThermometerRecordsRow dayRow = null;
            // Each record scans every row, so the work grows with the number of rows times the
            // number of records.
            for (DGThermometerRecordsRow row : recordsByDays) {
                // A row matches only on the exact start-of-day millisecond, which holds because
                // both sides come from withTimeAtStartOfDay.
                if (row.getIntervalStart() == dayStart.getMillis()) {
                    dayRow = row;
                }
            }
            if (dayRow == null) {
                // The row covers one calendar day, from its midnight to the next; plusDays keeps a
                // day with a clock change exact.
                dayRow = new DGThermometerRecordsRow(dayStart.getMillis(), dayStart.plusDays(1).getMillis());
                recordsByDays.add(dayRow);
            }
            // A record from a later page whose day is already listed joins that row instead of
            // making a second one for the same day.
            dayRow.addThermometerRecord(record);
        }
        // All rows are sorted again after each batch, because a page may bring days that belong
        // before rows already shown.
        Collections.sort(recordsByDays, Collections.reverseOrder());
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        private TextView txtTime;
        private TextView txtMinTemp;
        private TextView txtMaxTemp;
    }
}
