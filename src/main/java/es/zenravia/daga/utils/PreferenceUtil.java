/*
 * Stores the user's login details, profile figures, paired device addresses, sync timestamps and
 * feature flags as key/value pairs in the package's default SharedPreferences. Each setter opens
 * an editor, writes one key and calls commit(); each getter reads one key and supplies a fallback
 * when the key is absent. Methods with a Context parameter use the caller's context, and the rest
 * use the application singleton's context. Both forms resolve to the same default preference file,
 * so a value written through one form is read back through the other. clearAll resets the login,
 * token and onboarding subset of these keys to fixed values.
 */
package es.zenravia.daga.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.zenravia.daga.DagaApplication;

/**
 * All members are static and the class holds no fields besides key names, so every call goes
 * straight to the preference store and sees any earlier write.
 */
public class PreferenceUtil {

    /**
     * These strings are the entry names inside the preference file, so renaming one strands the
     * value saved under the old name, and existing installs would then read the getter's default.
     */
    private static final String PREF_USER_MAIL = "HealthApp_user_mail";
    private static final String PREF_USER_PWD = "HealthApp_pwd";
    /**
     * Read and written with a Context argument; the getter returns "" when nothing has been
     * stored.
     */
    private static final String PREF_USER_TOKEN = "HealthApp_user_token";
    /**
     * Each of these three address keys holds a single string, so saving a new address replaces the
     * earlier one rather than adding a second device.
     */
    private static final String PREF_BRACELET_ADDRESS = "HealthApp_ble_devices";
    private static final String PREF_BABY_TEMP_ADDRESS = "HealthApp_ble_devices_babytemp";
    private static final String PREF_TENSIOBRACELET_ADDRESS = "HealthApp_ble_devices_tensiobracelet";
    private static final String PREF_USER_AGE = "HealthApp_user_age";
    private static final String PREF_USER_WEIGHT = "HealthApp_user_weight";
    private static final String PREF_USER_HEIGHT = "HealthApp_user_height";
    private static final String PREF_USER_NAME = "HealthApp_user_name";
    /**
     * Accessed only through the no-Context accessors, which read -1 while the key is absent.
     */
    private static final String PREF_DEVICE_ID = "HealthApp_device_id";
    private static final String PREF_APP_VERSION = "HealthApp_app_version";
    /**
     * Its getter default and the value clearAll writes are the same long constant, so a reset
     * store and one that never held this key read the same.
     */
    private static final String PREF_DATE_LAST_RECORDS = "HealthApp_date_last_update";
    /**
     * Defaults to true, so a store that has never seen the key reports first use until
     * setFirstTime(false) is called.
     */
    private static final String PREF_FIRST_TIME = "HealthApp_first_time";
    private static final String PREF_FIRST_TIME_BRACELET_SCREEN = "HealthApp_first_time_bracelet_screen";
    private static final String PREF_LAST_SAVED_TEMPERATURE_TIME = "HealthApp_last_saved_temperature_time";
    private static final String PREF_IS_UNCOVERED_MODE_ENABLED = "HealthApp_is_uncovered_mode_enabled";
    /**
     * The getter falls back to 0, but clearAll writes the long constant also used for the
     * last-update key, so after a reset the getter returns that constant rather than 0.
     */
    private static final String PREF_LAST_TEMPERATURE_NOTIFICATION_TIME = "HealthApp_last_temperature_notification_time";

    
    /**
     * This key and the one below are separate, so the two "last update" values advance
     * independently of each other.
     */
    private static final String PREF_NEW_BRACELET_LAST_UPDATE_DATE = "HealthApp_new_bracelet_last_update_date";
    private static final String PREF_ANDON_TENSIOMETER_LAST_UPDATE_DATE = "HealthApp_ANDON_TENSIOMETER_LAST_UPDATE_DATE";
    /**
     * Unlike the neighbouring timestamp keys, this one holds a String, and its getter falls back
     * to "".
     */
    private static final String PREF_NEW_BRACELET_LAST_REAL_TIME_DATA = "HealthApp_new_bracelet_last_real_time_data";

    private static final String PREF_LAST_SENT_SLEEP_DATE = "HealthApp_PREF_LAST_SENT_SLEEP_DATE";

    /**
     * Stored as a free string; the getter returns "" both when nothing was saved and when "" was
     * saved, and it cannot tell the two apart.
     */
    private static final String PREF_ANSWER_CONNECT_GOOGLE_FIT = "HealthApp_PREF_ANSWER_CONNECT_GOOGLE_FIT";

    private static final String PREF_PUSH_TOKEN = "HealthApp_push_token";

    private static final String PREF_NOTIFICATION_ID = "HealthApp_notification_id";

    /**
     * This pair of token keys falls back to "" and is left untouched by clearAll.
     */
    private static final String PREF_PRONOKAL_ACCES_TOKEN = "HealthApp_PREF_PRONOKAL_ACCES_TOKEN";

    private static final String PREF_PRONOKAL_REFRESH_TOKEN = "HealthApp_PREF_PRONOKAL_REFRESH_TOKEN";

    /**
     * Despite its name, this key holds the value passed to the refresh-token accessors further
     * down.
     */
    private static final String PREF_DKV_AUTH_TOKEN = "HealthApp_dkv_auth_token";

    private static final String PREF_DKV_USER = "HealthApp_dkv_user";
     
    /**
     * This key and the two above fall back to null, unlike most string keys here. clearAll writes
     * "" to all three instead of removing them, so after a reset their getters return a non-null
     * empty string.
     */
    private static final String PREF_DKV_ACCESS_TOKEN = "HealthApp_dkv_access_token";


    /**
     * commit() writes synchronously on the calling thread, so the value is on disk before this
     * method returns; every setter in the class follows the same pattern.
     */
    public static void setUserMail(Context context, String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_USER_MAIL, email);
        editor.commit();
    }

    /**
     * Under the Editor contract, passing null to putString removes the key, so even after
     * setUserMail(ctx, null) this returns "" rather than null.
     */
    public static String getUserMail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_USER_MAIL, "");
    }

    public static void setUserPwd(Context context, String pwd) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_USER_PWD, pwd);
        editor.commit();
    }

    public static String getUserPwd(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_USER_PWD, "");
    }

    public static void setPrefUserToken(Context context, String userToken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_USER_TOKEN, userToken);
        editor.commit();
    }

    public static String getPrefUserToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_USER_TOKEN, "");
    }

    /**
     * Age is kept as a long, while height and weight below are ints; each reads back as 0 when
     * unset.
     */
    public static void setUserAge(Context context, long age) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_USER_AGE, age);
        editor.commit();
    }

    public static long getUserAge(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(PREF_USER_AGE, 0);
    }

    public static void setUserHeight(Context context, int height) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_USER_HEIGHT, height);
        editor.commit();
    }

    /**
     * The int from getInt is boxed into an Integer, so the result is never null; a missing height
     * reads as 0, and weight behaves the same way.
     */
    public static Integer getUserHeight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_USER_HEIGHT, 0);
    }

    public static void setUserWeight(Context context, int weight) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_USER_WEIGHT, weight);
        editor.commit();
    }

    public static Integer getUserWeight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_USER_WEIGHT, 0);
    }

    /**
     * This uses DagaApplication.getInstance() instead of a Context parameter, so it can be called
     * without a Context at hand, but it throws NullPointerException if getInstance() returns null
     * at that moment.
     */
    public static String getToken(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
        return prefs.getString(PREF_PUSH_TOKEN, "");
    }
    /**
     * This writes the same key that getToken reads; that key is separate from the user token key
     * written by setPrefUserToken.
     */
    public static void setToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PUSH_TOKEN, token);
        editor.commit();
    }
    
    /**
     * Returns -1 while no id has been stored, which is distinct from any non-negative id that
     * setDeviceId might save.
     */
    public static int getDeviceId(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
        return prefs.getInt(PREF_DEVICE_ID, -1);
    }
    public static void setDeviceId(int deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_DEVICE_ID, deviceId);
        editor.commit();
    }

    /**
     * Falls back to 1 rather than 0 when no version has been stored.
     */
    public static int getAppVersion(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
        return prefs.getInt(PREF_APP_VERSION, 1);
    }

    /**
     * Returns its argument unchanged, so a caller can store and use the value in one expression;
     * for example, setAppVersion(5) writes 5 and returns 5.
     */
    public static int setAppVersion(int version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_APP_VERSION, version);
        editor.commit();
        return version;
    }

	
    public static boolean isFirstTime() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getBoolean(PREF_FIRST_TIME, true);
	}

	public static void setFirstTime(boolean isFirstTime) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_FIRST_TIME, isFirstTime);
		editor.commit();
	}
	
	/**
	 * The default is a fixed long constant, so callers never receive 0 here; clearAll writes that
	 * same constant back.
	 */
	public static long getLastUpdateMessages(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());

	    return prefs.getLong(PREF_DATE_LAST_RECORDS,1420124083768L);
	}

	public static void setLastUpdateMessages(long update){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_DATE_LAST_RECORDS, update);
		editor.commit();
	}
	
	/**
	 * Returns null while the key is absent, but "" after clearAll, so callers that test only for
	 * null will treat the reset state as a present token.
	 */
	public static String getPrefDkvAccessToken(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getString(PREF_DKV_ACCESS_TOKEN, null);
	}

	public static void setPrefDkvAccessToken(String accessToken) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_DKV_ACCESS_TOKEN, accessToken);
		editor.commit();
	}
	
	/**
	 * Reads the key whose constant is named as an auth token, and its setter below writes to the
	 * same key.
	 */
	public static String getPrefDkvRefreshToken(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getString(PREF_DKV_AUTH_TOKEN, null);
	}

	public static void setPrefDkvRefreshToken(String refreshToken) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_DKV_AUTH_TOKEN, refreshToken);
		editor.commit();
	}
	
	/**
	 * Like the two token getters above, this returns null when the key is absent and "" after
	 * clearAll.
	 */
	public static String getPrefDkvUser(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getString(PREF_DKV_USER, null);
	}

	public static void setPrefDkvUser(String dkvUser) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_DKV_USER, dkvUser);
		editor.commit();
	}

	/**
	 * Each call below runs its own commit(), so a reset performs eleven separate disk writes, and
	 * an interruption partway leaves some keys reset and others not. Device addresses, the push
	 * token, the device id, the app version, profile figures and the second token pair are not
	 * touched.
	 */
	public static void clearAll() {
	    // Mail and password are overwritten with "" rather than removed, which matches what their
	    // getters return when the keys are absent.
	    setUserMail(DagaApplication.getInstance(), "");
	    setUserPwd(DagaApplication.getInstance(), "");
	    
		// Writing "" instead of removing these keys means their null-default getters return ""
		// from now on.
		setPrefDkvAccessToken("");
	    setPrefDkvRefreshToken("");
	    setPrefDkvUser("");
	    
	    // Writes the same constant that getLastUpdateMessages uses as its default, restoring the
	    // state of a fresh install for this key.
	    setLastUpdateMessages(1420124083768L);
	    // Both first-use flags go back to true, so the onboarding checks behind isFirstTime and
	    // isFirstTimeInBraceletScreen will report first use again.
	    setFirstTime(true);
	    setPrefUserToken(DagaApplication.getInstance(), "");

	    setFirstTimeInBraceletScreen(true);
	    
	    // Writes the long constant rather than 0, the getter's own default, so after a reset
	    // getLastTemperatureNotificationTime returns that constant.
	    setLastTemperatureNotificationTime(1420124083768L);
	    // false matches the getter default, so a reset store and a fresh one read the same here.
	    setIsUncoveredModeEnabled(false);
	}
	
	/**
	 * The address accessors take a Context but write to the same default preference file as the
	 * no-Context accessors.
	 */
	public static void setBraceletAddress(Context context, String address) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_BRACELET_ADDRESS, address);
		editor.commit();
	}

	/**
	 * Returns "" when no bracelet address has been saved; the baby-temperature and tensiobracelet
	 * getters below use the same fallback.
	 */
	public static String getBraceletAddress(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_BRACELET_ADDRESS, "");
	}

	public static void setBabyTempAddress(Context context, String address) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_BABY_TEMP_ADDRESS, address);
		editor.commit();
	}

	public static String getBabyTempAddress(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_BABY_TEMP_ADDRESS, "");
	}
	
	public static void setTensiobraceletAddress(Context context, String address) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_TENSIOBRACELET_ADDRESS, address);
		editor.commit();
	}

	public static String getTensiobraceletAddress(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_TENSIOBRACELET_ADDRESS, "");
	}

	/**
	 * Defaults to true and is tracked apart from PREF_FIRST_TIME, so clearing one first-use flag
	 * does not change the other.
	 */
	public static boolean isFirstTimeInBraceletScreen() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getBoolean(PREF_FIRST_TIME_BRACELET_SCREEN, true);
	}

	public static void setFirstTimeInBraceletScreen(boolean isFirstTime) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_FIRST_TIME_BRACELET_SCREEN, isFirstTime);
		editor.commit();
	}

	/**
	 * Returns 0 when no time has been saved; clearAll does not reset this key.
	 */
	public static long getLastSavedTemperatureTime(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getLong(PREF_LAST_SAVED_TEMPERATURE_TIME,0);
	}
	
	public static void setLastSavedTemperatureTime(long lastSavedTemperatureTime){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_LAST_SAVED_TEMPERATURE_TIME, lastSavedTemperatureTime);
		editor.commit();
	}
	
	/**
	 * Returns false when the key is absent; clearAll also writes false.
	 */
	public static boolean getIsUncoveredModeEnabled(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getBoolean(PREF_IS_UNCOVERED_MODE_ENABLED,false);
	}
	
	public static void setIsUncoveredModeEnabled(boolean isUncoveredModeEnabled){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_IS_UNCOVERED_MODE_ENABLED, isUncoveredModeEnabled);
		editor.commit();
	}
	
	/**
	 * The fallback of 0 applies only before the first write, because clearAll stores a nonzero
	 * constant here.
	 */
	public static long getLastTemperatureNotificationTime(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getLong(PREF_LAST_TEMPERATURE_NOTIFICATION_TIME,0);
	}
	
	public static void setLastTemperatureNotificationTime(long lastTemperatureNotificationTime){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_LAST_TEMPERATURE_NOTIFICATION_TIME, lastTemperatureNotificationTime);
		editor.commit();
	}
	
	/**
	 * Returns 0 until setNewBraceletLastUpdateDate has been called, and clearAll leaves this key
	 * alone.
	 */
	public static long getNewBraceletLastUpdateDate(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getLong(PREF_NEW_BRACELET_LAST_UPDATE_DATE,0);
	}
	
	public static void setNewBraceletLastUpdateDate(long date){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_NEW_BRACELET_LAST_UPDATE_DATE, date);
		editor.commit();
	}
	
	/**
	 * Returns 0 until its setter is called; it is independent of the bracelet update date above.
	 */
	public static long getAndonTensiometerLastUpdateDate(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getLong(PREF_ANDON_TENSIOMETER_LAST_UPDATE_DATE, 0);
	}
	
	public static void setAndonTensiometerLastUpdateDate(long date){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_ANDON_TENSIOMETER_LAST_UPDATE_DATE, date);
		editor.commit();
	}
	
	/**
	 * The date is stored as a String, not a long, so callers must parse it themselves; the getter
	 * returns "" when the key is unset.
	 */
	public static void setNewBraceletLastRealTimeData(String date){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_NEW_BRACELET_LAST_REAL_TIME_DATA, date);
		editor.commit();
	}
	
	public static String getNewBraceletLastRealTimeData(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		return prefs.getString(PREF_NEW_BRACELET_LAST_REAL_TIME_DATA, "");
	}
	
	/**
	 * Returns 0 until setLastSentSleepDate has been called; clearAll does not reset this key.
	 */
	public static long getLastSentSleepDate(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
	    return prefs.getLong(PREF_LAST_SENT_SLEEP_DATE,0);
	}
	
	
	public static void setLastSentSleepDate(long date){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_LAST_SENT_SLEEP_DATE, date);
		editor.commit();
	}
	
	
	/**
	 * Returns "" when no answer has been stored; clearAll leaves the stored answer in place.
	 */
	public static String getAnswerToConnectGoogleFit(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		return prefs.getString(PREF_ANSWER_CONNECT_GOOGLE_FIT, "");
	}
	
	public static void setAnswerToConnectGoogleFit(String answer){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_ANSWER_CONNECT_GOOGLE_FIT, answer);
		editor.commit();
	}
	
	/**
	 * Falls back to "", unlike the null default of the token getters higher up, so an absent token
	 * and a blank one look the same here.
	 */
	public static String getPronokalAccesToken(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		return prefs.getString(PREF_PRONOKAL_ACCES_TOKEN, "");
	}
	
	public static void setPronokalAccesToken(String accessToken){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_PRONOKAL_ACCES_TOKEN, accessToken);
		editor.commit();
	}
	
	/**
	 * Returns "" when absent; this key keeps its value across clearAll.
	 */
	public static String getPronokalRefreshToken(){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		return prefs.getString(PREF_PRONOKAL_REFRESH_TOKEN, "");
	}
	
	/**
	 * Writes only the refresh token; the access token under its own key is left as it was, so both
	 * must be set to keep the pair in step.
	 */
	public static void setPronokalRefreshToken(String refreshToken){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DagaApplication.getInstance().getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_PRONOKAL_REFRESH_TOKEN, refreshToken);
		editor.commit();
	}

}
