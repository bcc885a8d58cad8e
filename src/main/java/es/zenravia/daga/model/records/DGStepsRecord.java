/*
 * Holds a step-counter reading of steps, calories and distance, serialised under the keys "steps",
 * "calories" and "distance". Rows are turned into objects by DGRecord's Cursor constructor, which
 * calls setDataFromJson here. getJsonFromData feeds getContentValues on the way back.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGStepsRecord extends DGRecord {

	private int steps;
	private double calories;
	private double distance;

	/**
	 * deviceId is unboxed into the inherited int field, so a null value cannot be passed here.
	 */
	public DGStepsRecord(Integer idServer, Integer deviceId, String token, long date, int steps, double calories,
			double distance, int status) {
		super();
		this.idServer = idServer;
		this.token = token;
		this.date = date;
		this.steps = steps;
		this.calories = calories;
		this.distance = distance;
		this.status = status;
		this.deviceId = deviceId;
	}

	public DGStepsRecord() {
		super();
	}

	public DGStepsRecord(Cursor c) {
		super(c);
	}

	@Override
	public JSONObject getJsonFromData() {

		JSONObject o = null;

		try {
			o = new JSONObject();
			o.put("steps", steps);
			// If calories or distance were NaN or infinite, put would throw. The object already
			// created is still returned, holding only the keys put before the failure.
			o.put("calories", calories);
			o.put("distance", distance);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;

	}

	@Override
	public void setDataFromJson(String jsonValues) {
		JSONObject o = null;

		try {
			String json = JSONUtils.convertStandardJSONString(jsonValues);
			o = new JSONObject(json);

			// Each field has its own try, so a missing or odd-typed value zeroes only that field.
			// For example, {"steps":1200} gives steps 1200, calories 0.0 and distance 0.0.
			try {
				// The cast needs an Integer from the parser. A value such as 1200.5 parses as a
				// Double, so the cast fails and steps becomes 0.
				steps = (int) o.get("steps");
			} catch (Exception e) {
				steps = 0;
			}
			try {
				// Going through Number accepts both integer and decimal JSON values. For example,
				// 150 becomes 150.0.
				calories = ((Number) o.get("calories")).doubleValue();
			} catch (Exception e) {
				calories = 0.0;
			}
			try {
				distance = ((Number) o.get("distance")).doubleValue();
			} catch (Exception e) {
				distance = 0.0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public double getCalories() {
		return calories;
	}

	public void setCalories(double calories) {
		this.calories = calories;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_STEPS;
	}
}
