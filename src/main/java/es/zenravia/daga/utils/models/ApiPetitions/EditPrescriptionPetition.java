/*
 * Holds the data for editing an existing prescription: its idPrescription, new start and end
 * dates, name, description, colour, repetition, contacts and the last sync time. Gson's
 * @SerializedName annotations set the JSON keys, so renaming a Java field leaves the wire format
 * unchanged, while changing an annotation string changes it. The class has no logic of its own. A
 * caller fills it either through the full constructor or through the no-arg constructor and
 * setters. Getters return the same references that were stored, including the contacts list.
 */
package es.zenravia.daga.utils.models.ApiPetitions;

import com.google.gson.annotations.SerializedName;

import es.zenravia.daga.utils.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class EditPrescriptionPetition {
    /**
     * The token value is written under the key userid, not token.
     */
    @SerializedName("userid")
    private String token;
    @SerializedName("idprescription")
    private int idPrescription;
    @SerializedName("initialdate")
    private long InitialDate;
    @SerializedName("enddate")
    private long EndDate;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("colour")
    private int colour;
    @SerializedName("repetition")
    private int repetition;

    /**
     * With no annotation, Gson uses the field name contacts as the key. The empty default survives
     * only when the full constructor is not used, because that constructor replaces it with
     * whatever list it is given, null included.
     */
    private List<Contact> contacts = new ArrayList<>();

    @SerializedName("lastsync")
    private long lastDateSync;

    /**
     * Leaves the id, both dates, colour, repetition and lastDateSync at zero and the strings null
     * until setters run.
     */
    public EditPrescriptionPetition() {}

    /**
     * The argument order differs from the field order: lastDateSync comes before contacts, so
     * check positions when adding parameters.
     */
    public EditPrescriptionPetition(String token, int idPrescription, long InitialDate, long EndDate, String name, String description, int colour, int repetition, long lastDateSync, List<Contact> contacts) {
        this.token = token;
        this.idPrescription = idPrescription;
        this.InitialDate = InitialDate;
        this.EndDate = EndDate;
        this.name = name;
        this.description = description;
        this.colour = colour;
        this.repetition = repetition;
        this.lastDateSync = lastDateSync;
        this.contacts = contacts;
    }

    public long getLastDateSync() {
        return lastDateSync;
    }

    public void setLastDateSync(long lastDateSync) {
        this.lastDateSync = lastDateSync;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIdPrescription() {
        return idPrescription;
    }

    public void setIdPrescription(int idPrescription) {
        this.idPrescription = idPrescription;
    }

    public long getInitialDate() {
        return InitialDate;
    }

    public void setInitialDate(long InitialDate) {
        this.InitialDate = InitialDate;
    }

    public long getEndDate() {
        return EndDate;
    }

    public void setEndDate(long EndDate) {
        this.EndDate = EndDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getColour() {
        return colour;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

    public int getRepetition() {
        return repetition;
    }

    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }
}
