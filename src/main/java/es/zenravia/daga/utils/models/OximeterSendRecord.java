/*
 * Carries one oximeter reading: a type, a string value, a date, the source device's name and
 * address, and a token used when sending. It can be built from field values, from a JSON string
 * through org.json, or by Gson, where the Expose annotations decide the direction when Gson is set
 * to honour them.
 */
package es.zenravia.daga.utils.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class OximeterSendRecord {

    private String deviceName = "";
    private String deviceAddress = "";
    /**
     * Written when serializing but ignored when reading, so the JSON constructor and a Gson read
     * both leave it null.
     */
    @Expose(serialize = true, deserialize = false)
    private String token;
    private int type;
    private String value;
    private long date;
    /**
     * Read from the JSON key id but never written; toString also leaves it out.
     */
    @SerializedName("id")
    @Expose(serialize = false, deserialize = true)
    private int _id;

    public OximeterSendRecord() {
    }

    public OximeterSendRecord(String jsonString) {
        try {
            // Keys are read in this order, and a missing or mistyped key throws. Fields before the
            // failing key keep their parsed values, and the rest keep their defaults, with the two
            // device strings defaulting to empty.
            JSONObject jsonObject = new JSONObject(jsonString);
            this.type = jsonObject.getInt("type");
            this.date = jsonObject.getLong("date");
            this.value = jsonObject.getString("value");
            this._id = jsonObject.getInt("id");
            this.deviceName = jsonObject.getString("deviceName");
            this.deviceAddress = jsonObject.getString("deviceAddress");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public OximeterSendRecord(String token, int type, String value, long date, String deviceName, String deviceAddress) {
        this.token = token;
        this.type = type;
        this.value = value;
        this.date = date;
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
    }

    public int _getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    @Override
    public String toString() {
        // value, deviceName and deviceAddress are inserted without quotes, and the final
        // replaceAll also turns any single quote inside the values into a double quote.
        return ("{'token':'" + token + "', 'type':" + type + ", 'value':" + value + ", 'deviceName':" + deviceName + ", 'deviceAddress':" + deviceAddress + ", 'date':" + date + "}").replaceAll("'", "\"");
    }


    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
