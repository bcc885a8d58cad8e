/*
 * Holds one heart rate reading as a single integer stored under the JSON key "heartRate". DGRecord
 * handles the shared columns and calls setDataFromJson when a record is built from a Cursor.
 * getJsonFromData supplies the payload that getContentValues saves as deviceData.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGHeartRateRecord extends DGRecord {
	private int heartRate;

	/**
	 * deviceId is unboxed into the int field inherited from DGRecord, so this constructor needs a
	 * non-null value. No status is taken here, so status stays 0.
	 */
	public DGHeartRateRecord(Integer idServer, Integer deviceId, String token, long date, int heartRate) {
		super();
		this.idServer = idServer;
		this.token = token;
		this.date = date;
		this.heartRate = heartRate;
		this.deviceId = deviceId;
	}

	public DGHeartRateRecord() {
		super();
	}

	public DGHeartRateRecord(Cursor c) {
		super(c);
	}

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put("heartRate", heartRate);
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
			// A missing "heartRate" key throws JSONException, which is caught and printed, leaving
			// heartRate unchanged.
			this.heartRate = (int) o.get("heartRate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_HEART_RATE_MONITOR;
	}

}
