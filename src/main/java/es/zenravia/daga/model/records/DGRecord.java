/*
 * Abstract base for device measurement records that map to one database row. It holds the columns
 * every record shares: local id, server id, token, date, device id and status. Each subclass
 * supplies a type code and a device-specific payload, kept as JSON text in the "deviceData"
 * column. The Cursor constructor reads the shared columns and then hands deviceData to the
 * subclass. getContentValues does the reverse for inserts and updates.
 */
package es.zenravia.daga.model.records;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public abstract class DGRecord {

	// DEVICES

	public static final int DEV_TENSIOMETER = 1;
	public static final int DEV_SLEEP = 3;
	public static final int DEV_STEPS = 2;
	public static final int DEV_BABY_TEMPERATURE_MONITOR = 4;
	public static final int DEV_BODY_TEMPERATURE = 5;
	public static final int DEV_WEIGHTSCALE = 6;
	public static final int DEV_OXIMETER = 7;
	public static final int DEV_PILL_TAKER = 8;
	public static final int DEV_HEART_RATE_MONITOR = 9;

	// Variables

	protected int id;
	protected Integer idServer;
	protected String token;
	protected long date;
	/**
	 * -1 marks "no device". getContentValues only writes deviceId when it is above 0.
	 */
	protected int deviceId = -1;
	protected int status;

	// Constructors

	public DGRecord() {
		super();
	}

	public DGRecord(Cursor c) {
		// The row must contain the columns id, deviceId, idServer, token, status, date and
		// deviceData.
		this.id = c.getInt(c.getColumnIndex("id"));
		if (!c.isNull(c.getColumnIndex("deviceId")))
			this.deviceId = c.getInt(c.getColumnIndex("deviceId"));
		// A SQL NULL is kept as a null Integer rather than 0, so getContentValues writes it back
		// as NULL.
		this.idServer = c.isNull(c.getColumnIndex("idServer")) ? null : c.getInt(c.getColumnIndex("idServer"));
		this.token = c.getString(c.getColumnIndex("token"));
		this.status = c.getInt(c.getColumnIndex("status"));
		this.date = c.getLong(c.getColumnIndex("date"));
		// This runs inside the superclass constructor, before any subclass field initializers
		// would run. Subclass payload fields therefore must not have initializers, or they would
		// overwrite the parsed values.
		setDataFromJson(c.getString(c.getColumnIndex("deviceData")));
	}

	// Methods

	public ContentValues getContentValues(boolean includeId) {
		ContentValues v = new ContentValues();
		v.put("idServer", idServer);
		v.put("token", token);
		v.put("status", status);
		v.put("date", date);
		// Both the default -1 and 0 are left out, so the column keeps its database default.
		if (deviceId > 0) {
			v.put("deviceId", deviceId);
		}
		if (includeId) {
			v.put("id", id);
		}
		// The type code is written with each row so that reading code can tell which subclass owns
		// the deviceData format.
		v.put("deviceType", getRecordType());
		v.put("deviceData", this.getJsonFromData().toString());

		return v;
	}

	// Getters & Setters

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int device) {
		this.deviceId = device;
	}

	public abstract int getRecordType();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setUser(String token) {
		this.token = token;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Integer getIdServer() {
		return idServer;
	}

	public void setIdServer(Integer idServer) {
		this.idServer = idServer;
	}

	public abstract void setDataFromJson(String jsonValues);

	public abstract JSONObject getJsonFromData();

}
