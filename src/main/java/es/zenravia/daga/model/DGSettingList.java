/*
 * Holds one user's configuration as text-valued settings keyed by name, each tagged with a device
 * type number and a token. Construction can seed a default for each known key, grouped by device
 * as the section comments label them. Later updates replace entries by key. Readers fetch the raw
 * text, and the typed getters parse it, logging and returning null on failure; the overloads
 * substitute a default for null. getSubsetForDevice and getSettingsForDevice filter by device
 * number, and setToken pushes a new token into every stored setting so the list and its entries
 * agree.
 */
package es.zenravia.daga.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class DGSettingList {
	
	/**
	 * Defaults are stored as text through String.valueOf, so false becomes "false", 3.5f becomes
	 * "3.5" and 7 becomes "7"; the typed getters parse them back.
	 */
	public static final boolean CONFIG_DEFAULT_TENSIOM_ALERT_ENABLE = false;
	public static final int CONFIG_DEFAULT_TENSIOM_MAXDAYS = 7;
	public static final int CONFIG_DEFAULT_TENSIOM_ALARMS_SENT = 3;
	public static final int CONFIG_DEFAULT_TENSIOM_MIN_SYSTOLIC = 80;
	public static final int CONFIG_DEFAULT_TENSIOM_MAX_SYSTOLIC = 150;
	public static final int CONFIG_DEFAULT_TENSIOM_MIN_DIASTOLIC = 50;
	public static final int CONFIG_DEFAULT_TENSIOM_MAX_DIASTOLIC = 120;
	public static final int CONFIG_DEFAULT_TENSIOM_MIN_PULSE = 30;
	public static final int CONFIG_DEFAULT_TENSIOM_MAX_PULSE = 140;
	public static final boolean CONFIG_DEFAULT_TENSIOM_SEND_ALL_MEASUR = false;
    public static final boolean CONFIG_DEFAULT_BRACELET_ALERTS_ENABLED = false;
    public static final int CONFIG_DEFAULT_BRACELET_TARGET_STEPS = 7000;
    public static final int CONFIG_DEFAULT_BRACELET_TARGET_CALORIES = 200;
    public static final float CONFIG_DEFAULT_BRACELET_TARGET_DISTANCE = 3.5f;
    public static final int CONFIG_DEFAULT_BRACELET_TARGET_SLEEP = 50;
    public static final boolean CONFIG_DEFAULT_BRACELET_CALL_VIBRATION_ENABLED = false;
    public static final boolean CONFIG_DEFAULT_BRACELET_DISCONNECT_VIBRATION_ENABLED = false;
	
	private static final String TAG = DGSettingList.class.getSimpleName();
	/**
	 * Holds one entry per key across all device types, so a put with a key already present
	 * replaces the earlier setting, whatever its device number.
	 */
	private HashMap<String, DGSetting> settingHashMap = new HashMap<String, DGSetting>();
	/**
	 * The token the list was built with, handed to subsets from getSubsetForDevice; setToken
	 * changes it together with every stored setting.
	 */
	private String token;
	
	/**
	 * With initializeDefaults false the map starts empty, and the getters return null (false for
	 * booleans) until settings are added.
	 */
	public DGSettingList(String token, boolean initializeDefaults) {
		this.token = token;
		if (initializeDefaults) {
			initializeDefaultSettings(token);
		}
	}
	
	/**
	 * Builds an unseeded list with the same token and fills it with the matching settings. These
	 * are the same DGSetting objects, not copies, so setToken on the subset also rewrites them
	 * here.
	 */
	public DGSettingList getSubsetForDevice(int deviceType) {
		DGSettingList settingList = new DGSettingList(this.token, false);
		settingList.addOrUpdateSettings(getSettingsForDevice(deviceType));
		return settingList;
	}
	
	/**
	 * Scans every entry and keeps those whose device number equals deviceType; the order follows
	 * HashMap iteration and is unspecified, and an unknown type yields an empty list.
	 */
	public ArrayList<DGSetting> getSettingsForDevice(int deviceType) {
		ArrayList<DGSetting> result = new ArrayList<>();
		Iterator<Entry<String, DGSetting>> iterator = settingHashMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<String, DGSetting> pairs = iterator.next();
			DGSetting setting = pairs.getValue();
			if (setting.getTypeOfDevice()==deviceType) {
				result.add(setting);
			}
		}
		return result;
	}
	
	/**
	 * Returns a new list on each call, so adding to or removing from it leaves the map alone,
	 * though its elements are the stored settings themselves.
	 */
	public ArrayList<DGSetting> getSettings() {
		ArrayList<DGSetting> result = new ArrayList<>();
		Iterator<Entry<String, DGSetting>> iterator = settingHashMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<String, DGSetting> pairs = iterator.next();
			result.add(pairs.getValue());
		}
		return result;
	}
	
	/**
	 * Merges by key: a setting whose key is present replaces the old entry, others are added, and
	 * keys absent from settingsList stay. An empty list changes nothing.
	 */
	public void addOrUpdateSettings (ArrayList<DGSetting> settingsList) {
		for (DGSetting setting:settingsList) {
			settingHashMap.put(setting.getKey(), setting);
		}
	}
	
	/**
	 * Seeds each entry with the token argument and a device number that getSettingsForDevice
	 * filters on; since the map is keyed by name only, a key put again further down overwrites its
	 * earlier entry.
	 */
	private void initializeDefaultSettings(String token) {
		settingHashMap.put("maxDays", 
				new DGSetting(token, 1, "maxDays", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_MAXDAYS)));
		settingHashMap.put("maxAlarms", 
				new DGSetting(token, 1, "maxAlarms", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_ALARMS_SENT)));
		settingHashMap.put("minSystolic", 
				new DGSetting(token, 1, "minSystolic", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_MIN_SYSTOLIC)));
		settingHashMap.put("maxSystolic", 
				new DGSetting(token, 1, "maxSystolic", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_MAX_SYSTOLIC)));
		settingHashMap.put("minDiastolic", 
				new DGSetting(token, 1, "minDiastolic", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_MIN_DIASTOLIC)));
		settingHashMap.put("maxDiastolic", 
				new DGSetting(token, 1, "maxDiastolic", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_MAX_DIASTOLIC)));
		settingHashMap.put("minPulse", 
				new DGSetting(token, 1, "minPulse", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_MIN_PULSE)));
		settingHashMap.put("maxPulse", 
				new DGSetting(token, 1, "maxPulse", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_MAX_PULSE)));
		settingHashMap.put("sendAll", 
				new DGSetting(token, 1, "sendAll", 
						String.valueOf(CONFIG_DEFAULT_TENSIOM_SEND_ALL_MEASUR)));
        settingHashMap.put("alertsEnabled_tensiometer",
                new DGSetting(token, 1, "alertsEnabled_tensiometer",
                        String.valueOf(CONFIG_DEFAULT_TENSIOM_ALERT_ENABLE)));

        // ============================================BRAZALETE==============================================
        settingHashMap.put("steps",
                new DGSetting(token, 2, "steps",
                        String.valueOf(CONFIG_DEFAULT_BRACELET_TARGET_STEPS)));
        settingHashMap.put("calories",
                new DGSetting(token, 2, "calories",
                        String.valueOf(CONFIG_DEFAULT_BRACELET_TARGET_CALORIES)));
        settingHashMap.put("Distance",
                new DGSetting(token, 2, "Distance",
                        String.valueOf(CONFIG_DEFAULT_BRACELET_TARGET_DISTANCE)));
        settingHashMap.put("Sleep",
                new DGSetting(token, 2, "Sleep",
                        String.valueOf(CONFIG_DEFAULT_BRACELET_TARGET_SLEEP)));

        settingHashMap.put("vibrateCall",
                new DGSetting(token, 2, "vibrateCall",
                        String.valueOf(CONFIG_DEFAULT_BRACELET_CALL_VIBRATION_ENABLED)));

        settingHashMap.put("vibrateDist",
                new DGSetting(token, 2, "vibrateDist",
                        String.valueOf(CONFIG_DEFAULT_BRACELET_DISCONNECT_VIBRATION_ENABLED)));

        settingHashMap.put("alertsEnabled_bracelet",
                new DGSetting(token, 2, "alertsEnabled_bracelet",
                        String.valueOf(CONFIG_DEFAULT_BRACELET_ALERTS_ENABLED)));
        // BABY MONITOR DEFAULT SETTINGS
		
		settingHashMap.put("config_baby_env", new DGSetting(token, 4, "config_baby_env", "25.0"));
		settingHashMap.put("config_baby_temp", new DGSetting(token, 4, "config_baby_temp", "37.0"));
		settingHashMap.put("config_baby_unit", new DGSetting(token, 4, "config_baby_unit", "celsius"));
		settingHashMap.put("config_baby_sound", new DGSetting(token, 4, "config_baby_sound", "false"));
		settingHashMap.put("config_baby_minutes", new DGSetting(token, 4, "config_baby_minutes", "30"));
		
		// THERMOMETER DEFAULT SETTINGS
		
		settingHashMap.put("config_thermometer_temp", new DGSetting(token, 5, "config_thermometer_temp", "37.0"));
		settingHashMap.put("config_thermometer_unit", new DGSetting(token, 5, "config_thermometer_unit", "celsius"));
		settingHashMap.put("config_thermometer_sound", new DGSetting(token, 5, "config_thermometer_sound", "false"));
		
		// SCALE DEFAULT SETTINGS
		
		settingHashMap.put("config_scale_reminders", new DGSetting(token, 6, "config_scale_reminders", "true"));
		settingHashMap.put("config_scale_interval", new DGSetting(token, 6, "config_scale_interval", "2"));
		settingHashMap.put("config_scale_unit", new DGSetting(token, 6, "config_scale_unit", String.valueOf(0)));
		settingHashMap.put("config_scale_weight_goal", new DGSetting(token, 6, "config_scale_weight_goal", "65.0"));
		settingHashMap.put("config_scale_imc_goal", new DGSetting(token, 6, "config_scale_imc_goal", "21.0"));
		settingHashMap.put("config_scale_fat_goal", new DGSetting(token, 6, "config_scale_fat_goal", "22"));

		// OXIMETER DEFAULT SETTINGS

		settingHashMap.put("alertsEnabled_oximeter", new DGSetting(token, 7, "alertsEnabled_oximeter", "true"));
		settingHashMap.put("daysAlarm", new DGSetting(token, 7, "daysAlarm", "10"));
		settingHashMap.put("allMeasures", new DGSetting(token, 7, "allMeasures", "true"));
		settingHashMap.put("paramSpO2", new DGSetting(token, 7, "paramSpO2", "90"));
		settingHashMap.put("paramPulseINF", new DGSetting(token, 7, "paramPulseINF", "60"));
		settingHashMap.put("paramPulseSUP", new DGSetting(token, 7, "paramPulseSUP", "170"));
		settingHashMap.put("maxAlarms", new DGSetting(token, 7, "maxAlarms", "10"));
		
		
	}
	
	/**
	 * Returns the stored text, or null when the key has no entry; every typed getter goes through
	 * this method.
	 */
	public String getStringSetting (String key) {
		String result = null;
		try {
			DGSetting setting = settingHashMap.get(key);
			if (setting != null) {
				result = setting.getValue();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getStringSetting: " + key);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A stored value is returned as is; defaultValue is used only when the key has no entry.
	 */
	public String getStringSetting (String key, String defaultValue) {
		String result = getStringSetting(key);
		return (result == null) ? defaultValue : result;
	}
	
	public Boolean getBooleanSetting (String key) {
		Boolean result = null;
		try {
			// Boolean.valueOf gives true only for "true" in any letter case and false for anything
			// else, null included, so a missing key or text such as "1" yields false rather than
			// null.
			result = Boolean.valueOf(getStringSetting(key));
		} catch (Exception e) {
			Log.e(TAG, "Error getBooleanSetting: " + key);
			e.printStackTrace();
		}
		return result;
	}
	
	public Boolean getBooleanSetting (String key, Boolean defaultValue) {
		Boolean result = getBooleanSetting(key);
		return (result == null) ? defaultValue : result;
	}
	
	public Integer getIntSetting (String key) {
		Integer result = null;
		try {
			String value = getStringSetting(key);
			// Skipping null keeps a missing key from reaching Integer.valueOf and being logged as
			// an error.
			if (value != null) {
				// Integer.valueOf accepts only whole-number text: "30" gives 30, while "65.0"
				// throws NumberFormatException, which is logged and leaves the result null.
				result = Integer.valueOf(value);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getIntSetting: " + key);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * defaultValue covers both a missing key and text that is not a whole number, e.g. the seeded
	 * "65.0" under config_scale_weight_goal returns defaultValue.
	 */
	public Integer getIntSetting (String key, Integer defaultValue) {
		Integer result = getIntSetting(key);
		return (result == null) ? defaultValue : result;
	}
	
	public Float getFloatSetting (String key) {
		Float result = null;
		try {
			// Float.valueOf throws NullPointerException on a missing key, so that case is logged
			// as an error and returns null; "22" parses to 22.0f, while "celsius" fails and
			// returns null.
			result = Float.valueOf(getStringSetting(key));
		} catch (Exception e) {
			Log.e(TAG, "Error getFloatSetting: " + key);
			e.printStackTrace();
		}
		return result;
	}
	
	public Float getFloatSetting (String key, Float defaultValue) {
		Float result = getFloatSetting(key);
		return (result == null) ? defaultValue : result;
	}


    /**
     * Replaces any entry under key with a new setting built from the given token and type, which
     * need not match the list's own token or the old entry's device number.
     */
    public void setSettingValue (String token, int type, String key, String value) {
        DGSetting newSetting = new DGSetting(token, type, key, value);
        settingHashMap.put(key, newSetting);
    }

    /**
     * Updates the list's token and then each stored DGSetting in place; subsets made earlier share
     * those objects and so see the new token, though their own token field keeps the old value.
     */
    public void setToken(String token) {
        this.token = token;
        Iterator<Entry<String, DGSetting>> iterator = settingHashMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Entry<String, DGSetting> pairs = iterator.next();
            DGSetting setting = pairs.getValue();
            setting.setToken(token);
        }
    }
}
