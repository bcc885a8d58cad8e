/*
 * Carries one setting of a user for one device type as a key and a text value, and turns it into a
 * small JSON object. The row id and token stay out of that JSON.
 */
package es.zenravia.daga.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One configuration value (key, value as text) of a user for a device type (typeOfDevice).
 */
public class DGSetting {

    private int id;
    private String token;
    /**
     * Device type code, kept as an int here but written to JSON as text.
     */
    private int typeOfDevice;
    private String key;
    private String value;

    public DGSetting() {
    }

    public DGSetting(String token, int typeOfDevice, String key, String value) {
        this.token = token;
        this.typeOfDevice = typeOfDevice;
        this.key = key;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getTypeOfDevice() {
        return typeOfDevice;
    }

    public void setTypeOfDevice(int typeOfDevice) {
        this.typeOfDevice = typeOfDevice;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The form read back by MapperManager.getSetting: key, type (the device) and value.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject();
        // Android's JSONObject.put removes the entry when the value is null, so a null key field
        // leaves "key" out of the object; a null value does the same on the "value" line.
        o.put("key", key);
        // Written as a string, e.g. typeOfDevice 3 becomes "3" rather than the number 3.
        o.put("type", String.valueOf(typeOfDevice));
        o.put("value", value);
        return o;
    }
}
