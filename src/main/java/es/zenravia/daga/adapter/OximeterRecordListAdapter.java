/*
 * Builds one ListView row per oximeter record, highest id first, showing the record's date, time,
 * SpO2 and pulse values read from its JSON value string. The constructor sorts the caller's list
 * in place once, and getView's position lookups rely on that order. getView inflates a fresh row
 * on every call and fills it from records.get(position).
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
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.models.OximeterSendRecord;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class OximeterRecordListAdapter extends BaseAdapter {
	public static class ViewHolder {

		private int position;
		private TextView tvDate;
		private TextView tvtime;
		private TextView tvLpm;
		private TextView tvSpo2;
		private LinearLayout llRecord;


		public int getPosition() {
			return position;
		}
	}

	private List<OximeterSendRecord> records;

	private Activity context;



	public OximeterRecordListAdapter(Activity context,List<OximeterSendRecord> records) {
		this.context = context;
		this.records = records;
		// The sort is descending by _getId(), so ids 3, 7, 5 become 7, 5, 3.
		Collections.sort(this.records,new Comparator<OximeterSendRecord>() {

			@Override
			public int compare(OximeterSendRecord lhs,
							   OximeterSendRecord rhs) {
				if (lhs._getId() == rhs._getId())
					return 0;
				else if (lhs._getId()>rhs._getId())
					return -1;
				else
					return 1;
			}
		});
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View row, ViewGroup viewGroup) {
		ViewHolder vh = new ViewHolder();
		row = context.getLayoutInflater().inflate(R.layout.row_oximeter_records,
				null, true);

		// The holder is attached as the row's tag together with its position, so code holding the
		// row can read back which record it shows.
		row.setTag(vh);
		vh.position = position;
		vh.tvDate = (TextView) row.findViewById(R.id.tvDate);
		vh.tvtime = (TextView) row.findViewById(R.id.tvTime);
		vh.tvLpm = (TextView) row.findViewById(R.id.tvLpm);
		vh.tvSpo2 = (TextView) row.findViewById(R.id.tvSpo2);
		vh.llRecord = (LinearLayout) row.findViewById(R.id.sleep_item_llRecord);
		Typeface myriadRegular = FontCache.get("fonts/MyriadPro-Regular.otf",context);
		Typeface myriadBold = FontCache.get("fonts/MYRIADPRO-BOLD.OTF",context);
		Typeface myriadCondensed = FontCache.get("fonts/MYRIADPRO-CONDIT.OTF",context);
		vh.tvDate.setTypeface(myriadRegular);
		vh.tvLpm.setTypeface(myriadBold);
		vh.tvtime.setTypeface(myriadCondensed);
		vh.tvSpo2.setTypeface(myriadBold);


		DateTime dtRecord = new DateTime(records.get(position).getDate());
		vh.tvDate.setText(dtRecord.toString("dd/MM/yy"));
		// In this Joda pattern the quoted h is a literal, so 14:05 shows as "14:05h".
		vh.tvtime.setText(dtRecord.toString("HH:mm'h'"));
		try {
			// Each key is parsed in its own try block, so a value lacking measureSpO2 still shows
			// measureLPM. A key that fails leaves that view's layout text. For example,
			// {"measureSpO2":"97"} shows "97%" and no pulse value.
			JSONObject obj = new JSONObject(records.get(position).getValue());
			vh.tvSpo2.setText(obj.getString("measureSpO2") + "%");
		}catch (JSONException e){

		}
		try {
			JSONObject obj = new JSONObject(records.get(position).getValue());
			vh.tvLpm.setText(obj.getString("measureLPM"));
		}catch (JSONException e){

		}
		return row;
	}



}
