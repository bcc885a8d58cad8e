/*
 * Holds a pulse oximeter reading as two doubles, spO2 and lpm, serialised under "measureSpO2" and
 * "measureLPM". There is no full constructor, so values arrive either through the setters or from
 * a Cursor row via DGRecord and setDataFromJson.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGOximeterRecord extends DGRecord {

	private double spO2, lpm;

	public DGOximeterRecord(Cursor c) {
		super(c);
	}

	public DGOximeterRecord() {
		super();
	}

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put("measureSpO2", spO2);
			o.put("measureLPM", lpm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public void setDataFromJson(String s) {
		JSONObject o = null;

		try {
			String json = JSONUtils.convertStandardJSONString(s);
			o = new JSONObject(json);
			// isNull is true both for an absent key and for a JSON null, so either case yields 0.0
			// instead of an exception.
			spO2 = o.isNull("measureSpO2") ? 0.0 : o.getDouble("measureSpO2");
			lpm = o.isNull("measureLPM") ? 0.0 : o.getDouble("measureLPM");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getSpO2() {
		return spO2;
	}

	public void setSpO2(double spO2) {
		this.spO2 = spO2;
	}

	public double getLpm() {
		return lpm;
	}

	public void setLpm(double lpm) {
		this.lpm = lpm;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_OXIMETER;
	}

}
