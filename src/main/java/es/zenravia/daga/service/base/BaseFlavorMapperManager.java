/*
 * Maps server JSON responses into model objects: users with their subusers, settings and contacts,
 * health records of several types, and bare result codes. Response-level methods start from
 * DGObjectResponse.getSimpleErrorResult, read the code with getJSONResult, and fill the object
 * through the list and item parsers below. Exceptions are caught at each level instead of
 * propagating. List parsers skip an element whose item parse throws, while getSubuser, getSetting
 * and getContact return a partly filled object and getRecord returns null. Config parsers fall
 * back to per-field defaults. All methods are static and keep no state.
 */
package es.zenravia.daga.service.base;

import android.util.Log;

import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGOximeterRecord;
import es.zenravia.daga.model.records.DGPillTakerRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFlavorMapperManager {
    /**
     * Returns the "error" value as an int, or -1 when the key is absent or its value is not
     * numeric. getString turns numbers into text, so both {"error":0} and {"error":"0"} reach the
     * early 0. {"error":"4"} falls through to getInt, which gives 4, while {"error":"x"} makes
     * getInt throw and ends at -1.
     */
    public static int getJSONResult(JSONObject jObj) {
        try {
            if (jObj.has("error")) {
                String errorType = jObj.getString("error").toUpperCase();
                if (errorType.equalsIgnoreCase("0"))
                    return 0;
                else
                    return jObj.getInt("error");
            }
        } catch (JSONException e) {
            Log.e("Daga-LifeVit", "Error getting json Result value:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Reads the code nested at Result.Code, for example 200 from {"Result":{"Code":200}}. Gives -1
     * when Result is missing or not an object, or when Code is missing or not numeric.
     */
    public static int getJSONResultDkv(JSONObject jObj) {
        try {
            if (jObj.has("Result")) {
                JSONObject jsonResult = jObj.getJSONObject("Result");
                if (jsonResult.has("Code"))
                    return jsonResult.getInt("Code");
            }
        } catch (JSONException e) {
            Log.e("Daga-LifeVit", "Error getting json Result value:" + e.getMessage());
        }
        return -1;
    }


    /**
     * The error code and the user are stored only after every required read succeeds; any
     * exception before that returns the getSimpleErrorResult value untouched. The required reads
     * are object, name, token, height, weight, birthday and gender, plus a contacts array inside
     * config or bracelet when those keys exist.
     */
    public static DGObjectResponse getResponseUser(JSONObject jsonObject) {
        DGObjectResponse objectResponse = DGObjectResponse.getSimpleErrorResult();

        try {
            DGUser user = new DGUser();
            JSONObject objectJson = jsonObject.getJSONObject("object");

            user.setId( -1 );
            // Only this block tolerates a failure; name is set again just below regardless, so a
            // missing name still fails the whole parse.
            try {
                if(objectJson.has("nickname")){
                    user.setNickName(objectJson.getString("nickname"));
                }else{
                    user.setName( objectJson.getString("name"));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            user.setName(objectJson.getString("name"));
            user.setToken(objectJson.getString("token"));
            user.setCms(objectJson.getInt("height"));
            user.setKg(objectJson.getDouble("weight"));
            user.setBirthDate(objectJson.getLong("birthday"));
            // A gender of 0 sets male; any other value sets male to false.
            user.setMale(objectJson.getInt("gender") == 0);
            if(objectJson.has("users") && objectJson.get("users")!=null){
                user.setUsers(getSubusers(objectJson.getJSONArray("users")));
            }
            if(objectJson.has("config") && objectJson.get("config")!=null){
                JSONObject objConfig = objectJson.getJSONObject("config");
                // Settings and contacts are tagged with the token read above, so the token must be
                // set before this point.
                user.getSettingList().addOrUpdateSettings(getConfig(objConfig, user.getToken()));

                // device type 1 = tensiometer
                ArrayList<DGContact> dgContacts = getContactsAssignDevice(objConfig.getJSONArray("contacts"), user.getToken(), 1);
                user.addContacts(dgContacts);
            }
            // Bracelet settings are merged after the config ones into the same setting list, and
            // its contacts are forced to device type 2.
            if(objectJson.has("bracelet") && objectJson.get("bracelet")!=null){
                JSONObject objConfig = objectJson.getJSONObject("bracelet");
                user.getSettingList().addOrUpdateSettings(getBraceletConfig(objConfig, user.getToken()));

                // device type 2 = bracelet
                ArrayList<DGContact> dgContacts = getContactsAssignDevice(objConfig.getJSONArray("contacts"), user.getToken(), 2);
                user.addContacts(dgContacts);
            }

            objectResponse.setError (getJSONResult(jsonObject));
            objectResponse.setObject(user);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectResponse;
    }

    /**
     * getSubuser catches its own field errors, so only a missing or non-object "object" key leaves
     * the error default. A subuser with missing fields is still returned together with the parsed
     * code.
     */
    public static DGObjectResponse getResponseSubuser(JSONObject jsonObject) {
        DGObjectResponse objectResponse = DGObjectResponse.getSimpleErrorResult();

        try {
            DGUser subuser = getSubuser(jsonObject.getJSONObject("object"));
            objectResponse.setError (getJSONResult(jsonObject));
            objectResponse.setObject(subuser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectResponse;
    }

    /**
     * Because getSubuser does not throw on bad fields, an element is skipped only when it is not a
     * JSON object, and the result can hold partly filled users. An empty array yields an empty
     * list, and a null array also ends in an empty list through the outer catch.
     */
    public static ArrayList<DGUser> getSubusers (JSONArray jsonObjects) {
        ArrayList<DGUser> subusers = new ArrayList<>();

        try {
            for (int index = 0; index < jsonObjects.length(); index++) {
                try {
                    DGUser subuser = getSubuser(jsonObjects.getJSONObject(index));
                    subusers.add(subuser);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGUser: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subusers;
    }

    /**
     * Fields are read in order and the first failure stops the rest, which keep their DGUser
     * defaults; id is always -1. Unlike getResponseUser, a gender of 1 sets male here.
     */
    public static DGUser getSubuser (JSONObject jsonObject) {
        DGUser subuser = new DGUser();
        try {
            subuser.setId( -1 );
            subuser.setName(jsonObject.getString("name"));
            subuser.setToken(jsonObject.getString("token"));
            subuser.setCms(jsonObject.getInt("height"));
            subuser.setKg(jsonObject.getDouble("weight"));
            subuser.setBirthDate(jsonObject.getLong("birthday"));
            subuser.setMale(jsonObject.getInt("gender") == 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing DGUser: " + e.getMessage());
        }
        return subuser;
    }

    /**
     * Passes the "object" value through unparsed, as whatever JSON type it holds. The error code
     * is set first, so when "object" is missing the response keeps the parsed code but the default
     * object.
     */
    public static DGObjectResponse getJSONResponse(JSONObject jsonObject) {
        DGObjectResponse objectResponse = DGObjectResponse.getSimpleErrorResult();

        try {
            objectResponse.setError (getJSONResult(jsonObject));
            objectResponse.setObject(jsonObject.get("object"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectResponse;
    }

    /**
     * Records are parsed only when the code is 0 or more and "object" is an array; a missing
     * "error" gives -1 and leaves the default object. Example: error 0 with object [] gives an
     * empty list, while error 0 with object {} keeps the default object.
     */
    public static DGObjectResponse getResponseRecords(JSONObject jsonObject) {
        DGObjectResponse objectResponse = DGObjectResponse.getSimpleErrorResult();

        try {
            objectResponse.setError (getJSONResult(jsonObject));
            if (objectResponse.getError() >= 0) {
                if (jsonObject.get("object") instanceof JSONArray)
                    objectResponse.setObject(getRecords(jsonObject.getJSONArray("object")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectResponse;
    }

    /**
     * getRecord returns null instead of throwing for unknown types and JSON errors, so those nulls
     * are added to the list. An element is skipped only when reading it as an object fails or when
     * getRecord lets an exception other than JSONException escape.
     */
    public static ArrayList<DGRecord> getRecords (JSONArray jsonObjects) {
        ArrayList<DGRecord> records = new ArrayList<>();

        try {
            for (int index = 0; index < jsonObjects.length(); index++) {
                try {
                    DGRecord record = getRecord(jsonObjects.getJSONObject(index));
                    records.add(record);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGRecord: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * The integer "type" picks one of nine record classes, codes 1 to 9. Each case reads id, date
     * and the "value" string the same way and leaves decoding of value to the record's
     * setDataFromJson. Other codes are logged and give null, as does a JSONException, which also
     * covers a missing type, id, date or value.
     */
    public static DGRecord getRecord (JSONObject jsonObject) {
        try {
            // "type" is the device type of the record
            switch (jsonObject.getInt("type")){
                case 1: {
                    DGTensiometerRecord record = new DGTensiometerRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate  (jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 2: {
                    DGStepsRecord record = new DGStepsRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 3: {
                    DGSleepRecord record = new DGSleepRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 4: {
                    DGBabyTempRecord record = new DGBabyTempRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 5: {
                    DGThermometerRecord record = new DGThermometerRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 6: {
                    DGWeightScaleRecord record = new DGWeightScaleRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 7: {
                    DGOximeterRecord record = new DGOximeterRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 8: {
                    DGPillTakerRecord record = new DGPillTakerRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                case 9: {
                    DGHeartRateRecord record = new DGHeartRateRecord();
                    record.setIdServer(jsonObject.getInt("id"));
                    record.setDate(jsonObject.getLong("date"));
                    record.setDataFromJson(jsonObject.getString("value"));
                    return record;
                }
                default: {
                    Log.e("Daga-LifeVit", "Parsing unknown device data.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing DGRecord: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds the ten settings for device type 1 from the config object. Each field has its own
     * catch, so a missing or mistyped field falls back to a default instead of dropping the
     * setting: {"maxDays":10} gives maxDays "10" while maxAlarms becomes "3". All values are
     * stored as strings.
     */
    public static ArrayList<DGSetting> getConfig (JSONObject jsonObject, String token) {
        ArrayList<DGSetting> listOfSettings = new ArrayList<>();
        try {
            String maxDays;
            String maxAlarms;
            String minSystolic;
            String maxSystolic;
            String minDiastolic;
            String maxDiastolic;
            String minPulse;
            String maxPulse;
            String sendAll;
            String alertsEnabled;
            try {
                // getInt also accepts numeric text, so both "10" and 10 give "10".
                maxDays = String.valueOf(jsonObject.getInt("maxDays"));
            } catch (Exception e) {
                maxDays = String.valueOf(7);
            }

            try {
                maxAlarms = String.valueOf(jsonObject.getInt("maxAlarms"));
            } catch (Exception e) {
                maxAlarms = String.valueOf(3);
            }

            try {
                minSystolic = String.valueOf(jsonObject.getInt("minSystolic"));
            } catch (Exception e) {
                minSystolic = String.valueOf(80);
            }
            try {
                maxSystolic = String.valueOf(jsonObject.getInt("maxSystolic"));
            } catch (Exception e) {
                maxSystolic = String.valueOf(150);
            }

            try {
                minDiastolic = String.valueOf(jsonObject.getInt("minDiastolic"));
            } catch (Exception e) {
                minDiastolic = String.valueOf(50);
            }
            try {
                maxDiastolic = String.valueOf(jsonObject.getInt("maxDiastolic"));
            } catch (Exception e) {
                maxDiastolic = String.valueOf(120);
            }

            try {
                minPulse = String.valueOf(jsonObject.getInt("minPulse"));
            } catch (Exception e) {
                minPulse = String.valueOf(30);
            }
            try {
                maxPulse = String.valueOf(jsonObject.getInt("maxPulse"));
            } catch (Exception e) {
                maxPulse = String.valueOf(140);
            }

            try {
                // Booleans are stored as the text "true" or "false"; a value getBoolean cannot
                // read falls back to "false".
                sendAll = String.valueOf(jsonObject.getBoolean("sendAll"));
            } catch (Exception e) {
                sendAll = String.valueOf(false);
            }

            try {
                alertsEnabled = String.valueOf(jsonObject.getBoolean("alertsEnabled"));
            } catch (Exception e) {
                alertsEnabled = String.valueOf(false);
            }


            DGSetting setting = new DGSetting(token, 1, "maxDays", maxDays);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "maxAlarms", maxAlarms);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "minSystolic", minSystolic);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "maxSystolic", maxSystolic);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "minDiastolic", minDiastolic);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "maxDiastolic", maxDiastolic);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "minPulse", minPulse);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "maxPulse", maxPulse);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 1, "sendAll", sendAll);
            listOfSettings.add(setting);

            // Stored under alertsEnabled_tensiometer, which keeps it apart from the
            // alertsEnabled_bracelet key that getBraceletConfig writes into the same setting list.
            setting = new DGSetting(token, 1, "alertsEnabled_tensiometer", alertsEnabled);
            listOfSettings.add(setting);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing config: " + e.getMessage());
        }

        return listOfSettings;
    }

    /**
     * Uses the same per-field fallback scheme as getConfig for the seven device type 2 settings.
     * The keys Distance and Sleep are read and stored capitalized. Distance is read as a double,
     * so {"Distance":4} is stored as "4.0", and the default 3.5F becomes "3.5".
     */
    public static ArrayList<DGSetting> getBraceletConfig (JSONObject jsonObject, String token) {
        ArrayList<DGSetting> listOfSettings = new ArrayList<>();
        try {
            String steps;
            String calories;
            String vibrateCall;
            String vibrateDist;
            String distance;
            String sleep;
            String alertsEnabled;
            try {
                steps = String.valueOf(jsonObject.getInt("steps"));
            } catch (Exception e) {
                steps = String.valueOf(7000);
            }

            try {
                calories = String.valueOf(jsonObject.getInt("calories"));
            } catch (Exception e) {
                calories = String.valueOf(200);
            }

            try {
                vibrateCall = String.valueOf(jsonObject.getBoolean("vibrateCall"));
            } catch (Exception e) {
                vibrateCall = String.valueOf(false);
            }

            try {
                vibrateDist = String.valueOf(jsonObject.getBoolean("vibrateDist"));
            } catch (Exception e) {
                vibrateDist = String.valueOf(false);
            }

            try {
                distance = String.valueOf(jsonObject.getDouble("Distance"));
            } catch (Exception e) {
                distance = String.valueOf(3.5F);
            }

            try {
                sleep = String.valueOf(jsonObject.getInt("Sleep"));
            } catch (Exception e) {
                sleep = String.valueOf(50);
            }

            try {
                alertsEnabled = String.valueOf(jsonObject.getBoolean("alertsEnabled"));
            } catch (Exception e) {
                alertsEnabled = String.valueOf(false);
            }

             DGSetting setting = new DGSetting(token, 2, "steps", steps);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 2, "calories", calories);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 2, "vibrateCall", vibrateCall);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 2, "vibrateDist", vibrateDist);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 2, "Distance", distance);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 2, "Sleep", sleep);
            listOfSettings.add(setting);

            setting = new DGSetting(token, 2, "alertsEnabled_bracelet", alertsEnabled);
            listOfSettings.add(setting);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing config: " + e.getMessage());
        }

        return listOfSettings;
    }

    /**
     * Each element becomes a DGSetting whose token is overwritten with the given one. getSetting
     * swallows field errors, so an element is skipped only when it is not a JSON object, and a
     * null array gives an empty list.
     */
    public static List<DGSetting> getUserSettings (JSONArray jsonObjects, String token) {
        List<DGSetting> settings = new ArrayList<>();

        try {
            for (int index = 0; index < jsonObjects.length(); index++) {
                try {
                    DGSetting setting = getSetting(jsonObjects.getJSONObject(index));
                    setting.setToken(token);
                    settings.add(setting);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGSetting: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * "type" is read as text and converted with Integer.valueOf, so both 2 and "2" give 2. A
     * non-numeric type throws, is caught, and leaves key unset because key is read last.
     */
    public static DGSetting getSetting (JSONObject jsonObject) {
        DGSetting setting = new DGSetting();
        try {
            setting.setValue(jsonObject.getString("value"));
            setting.setTypeOfDevice(Integer.valueOf(jsonObject.getString("type")));
            setting.setKey(jsonObject.getString("key"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing DGSetting: " + e.getMessage());
        }
        return setting;
    }

    /**
     * Same as getContacts, except that deviceType replaces the type each contact carried in its
     * JSON.
     */
    public static ArrayList<DGContact> getContactsAssignDevice (JSONArray jsonObjects, String token, int deviceType) {
        ArrayList<DGContact> contacts = new ArrayList<>();

        try {
            for (int index = 0; index < jsonObjects.length(); index++) {
                try {
                    DGContact contact = getContact(jsonObjects.getJSONObject(index));
                    contact.setToken(token);
                    contact.setDevice(deviceType);
                    contacts.add(contact);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGContact: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Keeps the device type that getContact read, and gives each contact the given token. An
     * element is skipped only when it is not a JSON object; a null array gives an empty list.
     */
    public static ArrayList<DGContact> getContacts (JSONArray jsonObjects, String token) {
        ArrayList<DGContact> contacts = new ArrayList<>();

        try {
            for (int index = 0; index < jsonObjects.length(); index++) {
                try {
                    DGContact contact = getContact(jsonObjects.getJSONObject(index));
                    contact.setToken(token);
                    contacts.add(contact);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGContact: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Reads name, then type, then email; a failure stops the later reads, so a non-numeric type
     * leaves email unset, and the partly filled contact is still returned.
     */
    public static DGContact getContact(JSONObject jsonObject) {
        DGContact contact = new DGContact();
        try {
            contact.setName  (jsonObject.getString("name"));
            contact.setDevice(Integer.valueOf(jsonObject.getString("type")));
            contact.setEmail(jsonObject.getString("email"));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing contact: " + e.getMessage());
        }

        return contact;
    }
}
