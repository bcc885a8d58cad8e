/*
 * Holds one baby temperature monitor reading as a single integer on top of the shared record
 * fields of DGRecord. The full constructor fills every field directly, while the Cursor
 * constructor lets DGRecord read the common columns and then call setDataFromJson on the stored
 * deviceData text. getJsonFromData writes the value back under the key "temperature" for that same
 * column.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGBabyTempRecord extends DGRecord {
	private int rawTemperature;

	public DGBabyTempRecord(Integer idServer, Integer deviceId, String token, long date, int rawTemperature, int status) {
		super();
		this.idServer = idServer;
		this.token = token;
		this.date = date;
		this.rawTemperature = rawTemperature;
		this.status = status;
		this.deviceId = deviceId;
	}

	public DGBabyTempRecord() {
		super();
	}

	public DGBabyTempRecord(Cursor c) {
		super(c);
	}

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put("temperature", rawTemperature);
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
			// The cast expects the parser to produce an Integer, for example 365 from
			// {"temperature":365}. A missing key makes get throw JSONException, which is only
			// printed, so rawTemperature keeps its earlier value.
			this.rawTemperature = (int) o.get("temperature");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getRawTemperature() {
		return rawTemperature;
	}

	public void setRawTemperature(int rawTemperature) {
		this.rawTemperature = rawTemperature;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_BABY_TEMPERATURE_MONITOR;
	}

}
