/*
 * Keeps the pill taker payload as raw JSON text rather than typed fields, so it round-trips
 * whatever structure was stored in deviceData.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class DGPillTakerRecord extends DGRecord {

	private String data;
	
	public DGPillTakerRecord(Cursor c) {
		super(c);
	}

	public DGPillTakerRecord() {
		super();
	}

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			// The text is parsed again on every call. If it is not valid JSON, the exception is
			// printed and null is returned.
			o = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public void setDataFromJson(String s) {
		// Stored verbatim, without the JSONUtils conversion that the other record types apply.
		data = s;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public int getRecordType() {
		return DEV_PILL_TAKER;
	}


}
