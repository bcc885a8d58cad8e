/*
 * Holds one sleep record as two integers, duration and deepness, serialised under "sleepDuration"
 * and "sleepDeepness". Records are built from values, from a Cursor row through DGRecord's
 * constructor, or empty. getJsonFromData and setDataFromJson are the pair that turn the payload
 * into and out of the deviceData column.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGSleepRecord extends DGRecord {
	private int duration;
	private int deepness;

	/**
	 * deviceId is unboxed into DGRecord's int field, so it must not be null here.
	 */
	public DGSleepRecord(Integer idServer, Integer deviceId, String token, long date, int duration, int deepness,
			int status) {
		super();
		this.idServer = idServer;
		this.token = token;
		this.date = date;
		this.duration = duration;
		this.deepness = deepness;
		this.status = status;
		this.deviceId = deviceId;
	}

	public DGSleepRecord() {
		super();
	}

	public DGSleepRecord(Cursor c) {
		super(c);
	}

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put("sleepDuration", duration);
			o.put("sleepDeepness", deepness);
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
			// Keys are read in order. If "sleepDuration" is missing, the JSONException skips the
			// deepness read, so both fields keep their earlier values.
			this.duration = (int) o.get("sleepDuration");
			this.deepness = (int) o.get("sleepDeepness");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDeepness() {
		return deepness;
	}

	public void setDeepness(int deepness) {
		this.deepness = deepness;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_SLEEP;
	}

}
