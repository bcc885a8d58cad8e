/*
 * Holds a blood pressure reading: systolic, diastolic and pulse as integers, plus an ihb flag,
 * serialised under matching JSON keys. The full constructor fills every field, while the Cursor
 * constructor lets DGRecord read the row and call setDataFromJson. getJsonFromData produces the
 * deviceData text that getContentValues stores.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGTensiometerRecord extends DGRecord {

	private int systolic;
	private int diastolic;
	private int pulse;
	private boolean isIHB;

	// Constructors

	public DGTensiometerRecord(Integer idServer, Integer deviceId, String token, long date, int systolic, int diastolic,
			int pulse, boolean ihb, int status) {
		super();
		this.idServer = idServer;
		this.token = token;
		this.date = date;
		this.systolic = systolic;
		this.diastolic = diastolic;
		this.pulse = pulse;
		this.isIHB = ihb;
		this.status = status;
		// A null deviceId becomes -1, which getContentValues treats as "no device" and leaves out
		// of the values.
		this.deviceId = (deviceId == null) ? -1 : deviceId;
	}
	
	public DGTensiometerRecord(Cursor c){
		super(c);
	}

	public DGTensiometerRecord() {
		super();
	}

	// Overriden methods

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put("systolic", systolic);
			o.put("diastolic", diastolic);
			o.put("pulse", pulse);
			o.put("ihb", isIHB);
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
			// systolic, diastolic and pulse are required and read in order. A JSONException on one
			// stops the reads that follow, leaving those fields unchanged.
			this.systolic = (int) o.get("systolic");
			this.diastolic = (int) o.get("diastolic");
			this.pulse = (int) o.get("pulse");
			// "ihb" is optional. Without it, isIHB keeps its current value, which is false on a
			// fresh record.
			if (o.has("ihb")){
				this.isIHB = o.getBoolean("ihb");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Getters & Setters

	public int getSystolic() {
		return systolic;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public int getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(int diastolic) {
		this.diastolic = diastolic;
	}

	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	public boolean isIHB() {
		return isIHB;
	}

	public void setIHB(boolean isIHB) {
		this.isIHB = isIHB;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_TENSIOMETER;
	}
	
}
