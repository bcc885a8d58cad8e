/*
 * Holds a body-composition scale reading as eight doubles: weight, fat, water, muscle, BMR,
 * visceral, bone and IMC. Each value is serialised under a key that starts with "weightScale".
 * There is no full constructor, so values come from the setters or from a Cursor row handed to
 * setDataFromJson by DGRecord. getJsonFromData always writes all eight keys, and the reader
 * tolerates any of them being absent.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DGWeightScaleRecord extends DGRecord {

	/**
	 * Every value is kept as a double, including bmrKcal, so integer JSON values are widened when
	 * read.
	 */
	private double weightKg;
	private double fatPercentage, waterPercentage, musclePercentage;
	private double bmrKcal, visceralPercent, boneKg, imc;

	public DGWeightScaleRecord(Cursor c) {
		super(c);
	}

	public DGWeightScaleRecord() {
		super();
	}

	@Override
	public JSONObject getJsonFromData() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			// If a value were NaN or infinite, put would throw. The partly filled object would
			// still be returned, missing that key and every key after it.
			o.put("weightScaleWeight", weightKg);
			o.put("weightScaleFat", fatPercentage);
			o.put("weightScaleWater", waterPercentage);
			o.put("weightScaleMuscle", musclePercentage);
			o.put("weightScaleBMR", bmrKcal);
			o.put("weightScaleVisceral", visceralPercent);
			o.put("weightScaleBone", boneKg);
			o.put("weightScaleImc", imc);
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
			// An absent key or a JSON null gives 0.0. For example,
			// {"weightScaleWeight":72.5,"weightScaleFat":null} yields weightKg 72.5, fatPercentage
			// 0.0, and 0.0 for the six keys not present.
			weightKg = o.isNull("weightScaleWeight") ? 0.0 : o.getDouble("weightScaleWeight");
			fatPercentage = o.isNull("weightScaleFat") ? 0.0 : o.getDouble("weightScaleFat");
			waterPercentage = o.isNull("weightScaleWater") ? 0.0 : o.getDouble("weightScaleWater");
			musclePercentage = o.isNull("weightScaleMuscle") ? 0.0 : o.getDouble("weightScaleMuscle");
			bmrKcal = o.isNull("weightScaleBMR") ? 0.0 : o.getDouble("weightScaleBMR");
			visceralPercent = o.isNull("weightScaleVisceral") ? 0.0 : o.getDouble("weightScaleVisceral");
			boneKg = o.isNull("weightScaleBone") ? 0.0 : o.getDouble("weightScaleBone");
			imc = o.isNull("weightScaleImc") ? 0.0 : o.getDouble("weightScaleImc");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getWeightKg() {
		return weightKg;
	}

	public void setWeightKg(double weightKg) {
		this.weightKg = weightKg;
	}

	public double getFatPercentage() {
		return fatPercentage;
	}

	public void setFatPercentage(double fatPercentage) {
		this.fatPercentage = fatPercentage;
	}

	public double getWaterPercentage() {
		return waterPercentage;
	}

	public void setWaterPercentage(double waterPercentage) {
		this.waterPercentage = waterPercentage;
	}

	public double getMusclePercentage() {
		return musclePercentage;
	}

	public void setMusclePercentage(double musclePercentage) {
		this.musclePercentage = musclePercentage;
	}

	public double getBmrKcal() {
		return bmrKcal;
	}

	public void setBmrKcal(double bmrKcal) {
		this.bmrKcal = bmrKcal;
	}

	public double getVisceralPercent() {
		return visceralPercent;
	}

	public void setVisceralPercent(double visceralPercent) {
		this.visceralPercent = visceralPercent;
	}

	public double getBoneKg() {
		return boneKg;
	}

	public void setBoneKg(double boneKg) {
		this.boneKg = boneKg;
	}

	public double getImc() {
		return imc;
	}

	public void setImc(double imc) {
		this.imc = imc;
	}

	@Override
	public int getRecordType() {
		return DGRecord.DEV_WEIGHTSCALE;
	}

}
