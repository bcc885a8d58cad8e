/*
 * Feeds a ListView with temperature rows. The constructor and addToList pass raw DGBabyTempRecord
 * lists to TemperatureUtils.getBabyTempRecordsByDays, append the rows it returns, re-sort them and
 * notify the view. getView reuses row views through ViewHolder tags. For each row it shows the
 * interval start and the minimum and maximum temperature, to two decimals, in Celsius or
 * Fahrenheit. The unit comes from the current user's config_baby_unit setting, which is read again
 * for every row drawn.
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

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGBabyTempRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BabyTempRecordListAdapter extends BaseAdapter {

    private Activity context;
    /**
     * Grouped rows in display order; getCount and getView index straight into it, so position N is
     * element N after the last sort.
     */
    private ArrayList<DGBabyTempRecordsRow> recordsByDays;

    public BabyTempRecordListAdapter (Activity context, List<DGBabyTempRecord> records) {
        super();
        this.context = context;
        this.recordsByDays = new ArrayList<>();
        addToList(records);
    }

    @Override
    public int getCount() {
        return recordsByDays.size();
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
        // A null convertView means there is no row to reuse, so one is inflated, its children are
        // found once and they are stored in a ViewHolder tag; otherwise the holder comes back from
        // the tag.
        if (null == convertView) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null root the attachToRoot flag has no effect, and the inflated layout itself
            // is returned without parent layout params.
            rowView = inflater.inflate(R.layout.item_record_babytemp, null, true);

            rowView.setTag(viewHolder);
            // Recorded only at inflation, so a reused row keeps the position it was first created
            // for.
            viewHolder.position = position;

            viewHolder.txtTime = (TextView) rowView.findViewById(R.id.babytemp_txtTime);
            viewHolder.txtMinTemp = (TextView) rowView.findViewById(R.id.babytemp_txtMinTemp);
            viewHolder.txtMaxTemp = (TextView) rowView.findViewById(R.id.babytemp_txtMaxTemp);
            viewHolder.llRecord = (LinearLayout) rowView.findViewById(R.id.babytemp_llRecord);


            Typeface myriadTypeface = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            viewHolder.txtTime.setTypeface(myriadTypeface);
            viewHolder.txtMinTemp.setTypeface(myriadTypeface);
            viewHolder.txtMaxTemp.setTypeface(myriadTypeface);
        }
        else {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DGBabyTempRecordsRow item = recordsByDays.get(position);

        viewHolder.txtTime.setText(AppConstants.formatter.format(item.getIntervalStart()));
        int auxRawTemp = item.getMinRawTemp();
        int auxRawTempMax = item.getMaxRawTemp();
        String minTemp;
        String maxTemp;

        // Case-insensitive match: any value other than celsius takes the Fahrenheit branch.
        if(DagaApplication.getInstance().getActualUser().getSettingList().getStringSetting("config_baby_unit").equalsIgnoreCase("celsius")){

            // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale; %.2f
            // rounds to two places, so 36.5 becomes "36.50", then a space and the unit string.
            minTemp = ""+String.format(Locale.ENGLISH, "%.2f",TemperatureUtils.getTemperatureInDegreesFromRaw(auxRawTemp));
            minTemp +=" ";
            minTemp += context.getResources().getString(R.string.temperature_unit_celsius);

            maxTemp = ""+String.format(Locale.ENGLISH, "%.2f",TemperatureUtils.getTemperatureInDegreesFromRaw(auxRawTempMax));
            maxTemp +=" ";
            maxTemp += context.getResources().getString(R.string.temperature_unit_celsius);
        }else{

            // The raw value is turned into Celsius first, then into Fahrenheit, before the same
            // two-decimal formatting.
            minTemp = ""+String.format(Locale.ENGLISH, "%.2f",
                    TemperatureUtils.celsiusToFahrenheit(TemperatureUtils.getTemperatureInDegreesFromRaw(auxRawTemp)));

            minTemp +=" ";
            minTemp += context.getResources().getString(R.string.temperature_unit_fahrenheit);

            maxTemp = ""+String.format(Locale.ENGLISH, "%.2f"
                    , TemperatureUtils.celsiusToFahrenheit(TemperatureUtils.getTemperatureInDegreesFromRaw(auxRawTempMax)));

            maxTemp +=" ";
            maxTemp += context.getResources().getString(R.string.temperature_unit_fahrenheit);
        }

        viewHolder.txtMinTemp.setText(minTemp);
        viewHolder.txtMaxTemp.setText(maxTemp);

        return rowView;
    }

    public void addToList(List<DGBabyTempRecord> records) {
        // Rows are appended, not merged, so the same records passed in two calls produce two sets
        // of rows.
        List<DGBabyTempRecordsRow> auxList = TemperatureUtils.getBabyTempRecordsByDays(records);

        this.recordsByDays.addAll(auxList);
        // Sorts old and new rows together in the reverse of the row type's own compareTo order.
        Collections.sort(recordsByDays, Collections.reverseOrder());
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    public static class ViewHolder {
        private int position;
        private View vStatus;
        private TextView txtTime;
        private TextView txtMinTemp;
        private TextView txtMaxTemp;
        private LinearLayout llRecord;

        public int getPosition() {
            return position;
        }
    }
}
