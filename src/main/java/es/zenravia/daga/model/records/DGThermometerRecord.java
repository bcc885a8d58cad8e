/*
 * Holds a body temperature reading as a double plus a unit string, serialised under "temperature"
 * and "temperatureUnit". Objects are filled through the setters or from a Cursor row via DGRecord,
 * which calls setDataFromJson with the stored deviceData.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGThermometerRecord extends DGRecord {
	private double temperature;
	private String temperatureUnit;

	public DGThermometerRecord(Cursor c) {
		super(c);
	}

	public DGThermometerRecord() {
		super();
	}

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put("temperature", temperature);
			// In org.json, putting a null value removes the key, so a record without a unit is
			// saved without "temperatureUnit".
			o.put("temperatureUnit", temperatureUnit);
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
			try {
				// The parser yields an Integer for whole numbers, so a first cast to double fails
				// for 37. The fallback then casts to int and widens, giving 37.0.
				this.temperature = (double) o.get("temperature");
			} catch (ClassCastException e) {
				this.temperature = (double) ((int) o.get("temperature"));
			}
			// If the key is absent, get throws JSONException after temperature has already been
			// set, so only the unit keeps its earlier value.
			this.temperatureUnit = (String) o.get("temperatureUnit");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public String getTemperatureUnit() {
		return temperatureUnit;
	}

	public void setTemperatureUnit(String temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_BODY_TEMPERATURE;
	}

}
