/*
 * Keeps its own copy of the records and shows one row per entry, appending later pages through
 * addToTheList, which refreshes the list. getView builds a row's views and typeface once, keeps
 * them in a ViewHolder stored as the row's tag, and on every call, including for recycled rows,
 * fills in the texts and the grade colour from getStatusColor.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.utils.FontCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists blood pressure records in the order given, one row per record: date and time, systolic,
 * diastolic and pulse, with a mark coloured by the pressure grade.
 */
public class RecordListAdapter extends BaseAdapter {

    private Activity context;
    private List<DGTensiometerRecord> records;

    public RecordListAdapter(Activity context, List<DGTensiometerRecord> records) {
        super();
        this.context = context;
        // The copy lets addToTheList append even when the caller's list cannot grow, and leaves
        // the caller's list unchanged; a null list fails here.
        this.records = new ArrayList<>(records);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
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
        // Views are inflated and looked up only when no recycled row is passed; the cast in the
        // else branch works because every row gets its ViewHolder tag here.
        if (null == convertView) {
            viewHolder = new ViewHolder();
            rowView = context.getLayoutInflater().inflate(R.layout.item_record_tensiometer, null, true);
            rowView.setTag(viewHolder);

            viewHolder.vStatus = rowView.findViewById(R.id.tensiometer_vStatus);
            viewHolder.txtTime = (TextView) rowView.findViewById(R.id.tensiometer_txtTime);
            viewHolder.txtSys = (TextView) rowView.findViewById(R.id.tensiometer_txtSys);
            viewHolder.txtDia = (TextView) rowView.findViewById(R.id.tensiometer_txtDia);
            viewHolder.txtPulse = (TextView) rowView.findViewById(R.id.tensiometer_txtPulse);

            // The typeface is set once per inflated row, because a recycled row keeps it.
            Typeface myriadTypeface = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtTime.setTypeface(myriadTypeface);
            viewHolder.txtSys.setTypeface(myriadTypeface);
            viewHolder.txtDia.setTypeface(myriadTypeface);
            viewHolder.txtPulse.setTypeface(myriadTypeface);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DGTensiometerRecord record = records.get(position);

        // Every field is set on each call because a recycled row still shows the values of its
        // previous record.
        viewHolder.txtTime.setText(AppConstants.dateTimeFormatterNoSeconds.format(record.getDate()));
        viewHolder.txtSys.setText(String.valueOf(record.getSystolic()));
        viewHolder.txtDia.setText(String.valueOf(record.getDiastolic()));
        viewHolder.txtPulse.setText(String.valueOf(record.getPulse()));
        // getStatusColor gives a colour resource id, which ContextCompat turns into the colour
        // value.
        viewHolder.vStatus.setBackgroundColor(ContextCompat.getColor(context, getStatusColor(record.getSystolic(), record.getDiastolic())));

        return rowView;
    }

    /**
     * Appends the next page of records after those already shown.
     */
    public void addToTheList(List<DGTensiometerRecord> moreRecords) {
        // Records are not checked for duplicates, so one passed twice shows twice; the notify
        // makes the list read getCount again and redraw.
        records.addAll(moreRecords);
        notifyDataSetChanged();
    }

    /**
     * Colour of the pressure grade, with the thresholds ResultsActivity uses.
     */
    public static int getStatusColor(int sys, int dia) {
        // Grades are tested from most severe down and either value alone is enough, so the worse
        // of the two wins; for 125/95, no systolic test passes but diastolic 95 >= 90 gives
        // status_hyper1, and exactly 180/110 is status_hyper2, since a crisis needs a value
        // strictly above.
        if (sys > 180 || dia > 110) {
            return R.color.status_hyperCrisis;
        } else if (sys >= 160 || dia >= 100) {
            return R.color.status_hyper2;
        } else if (sys >= 140 || dia >= 90) {
            return R.color.status_hyper1;
        } else if (sys >= 130 || dia >= 85) {
            return R.color.status_prehyper;
        } else if (sys >= 120 || dia >= 80) {
            return R.color.status_normal;
        }
        // Reached only when systolic is below 120 and diastolic below 80.
        return R.color.status_optimal;
    }

    public static class ViewHolder {
        private View vStatus;
        private TextView txtTime;
        private TextView txtSys;
        private TextView txtDia;
        private TextView txtPulse;
    }
}
