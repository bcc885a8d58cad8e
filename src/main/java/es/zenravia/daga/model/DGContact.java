package es.zenravia.daga.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person alerted about a user's readings of one device type (device).
 */
public class DGContact {

    private int id;
    private String name;
    private String email;
    private String token;
    private int device;

    public DGContact() {
    }

    public DGContact(String name, String email, String token, int device) {
        this.name = name;
        this.email = email;
        this.token = token;
        this.device = device;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    /**
     * The form the server sends back, read by MapperManager.getContact: name, type (the device)
     * and email.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("type", String.valueOf(device));
        o.put("email", email);
        return o;
    }

    /**
     * The same person for the same user and device, whatever the row id, so DGUser.addContacts
     * does not list a contact twice.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DGContact)) return false;
        DGContact other = (DGContact) o;
        return device == other.device && equal(name, other.name) && equal(email, other.email) && equal(token, other.token);
    }

    @Override
    public int hashCode() {
        return (email == null ? 0 : email.hashCode()) * 31 + device;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
