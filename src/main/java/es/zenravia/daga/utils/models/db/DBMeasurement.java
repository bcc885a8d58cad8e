/*
 * Plain DBFlow model of one measurement row, filled by the full constructor or by setters and
 * saved through BaseModel. The reading is held as text next to an int type, so its format depends
 * on whoever writes that type. Each row also records the device name and device address it came
 * from.
 */
package es.zenravia.daga.utils.models.db;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Stored oximeter measurement of a user. isPending marks one not yet sent to the server. An _id of
 * 0 lets SQLite assign it on the first save.
 */
public class DBMeasurement extends BaseModel {

    private int _id;

    private String userToken;

    private int type;

    private String value;

    private long mesaurementDate;

    private boolean isPending;

    private String deviceName;

    private String deviceAddress;


    public DBMeasurement() {
    }

    /**
     * Arguments follow field order exactly. In an eight-argument call, the sixth argument is the
     * pending flag and the last two are the device name and then the device address, so swapping
     * those strings compiles without error.
     */
    public DBMeasurement(int _id, String userToken, int type, String value, long mesaurementDate, boolean isPending, String deviceName, String deviceAddress) {
        this._id = _id;
        this.userToken = userToken;
        this.type = type;
        this.value = value;
        this.mesaurementDate = mesaurementDate;
        this.isPending = isPending;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public int get_id() { return _id; }

    public void set_id(int _id) { this._id = _id; }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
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

    /**
     * Both accessors keep the mesaurementDate spelling, so renaming the field means renaming the
     * getter and the setter too.
     */
    public long getMesaurementDate() { return mesaurementDate; }

    public void setMesaurementDate(long mesaurementDate) { this.mesaurementDate = mesaurementDate; }

    public boolean isPending() {
        return isPending;
    }

    /**
     * Writes the isPending field although the setter and its parameter drop the "is".
     */
    public void setPending(boolean pending) {
        isPending = pending;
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
