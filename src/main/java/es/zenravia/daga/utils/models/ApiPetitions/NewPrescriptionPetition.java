/*
 * Holds the data for creating a prescription: owner token, start and end dates, name, description,
 * colour, repetition and contacts. Gson's @SerializedName annotations fix the JSON keys for every
 * field except contacts, which falls back to its field name. There are three constructors: an
 * empty one to fill through setters, one without contacts and one with them. Unlike the edit
 * request, it has no prescription id and no sync time.
 */
package es.zenravia.daga.utils.models.ApiPetitions;

import com.google.gson.annotations.SerializedName;

import es.zenravia.daga.utils.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class NewPrescriptionPetition {
    /**
     * The token is written under the key userid.
     */
    @SerializedName("userid")
    private String token;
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
     * Keeps its empty default in the no-arg and seven-argument constructors. The eight-argument
     * constructor stores the given list reference as it is, so a null argument leaves this field
     * null.
     */
    private List<Contact> contacts = new ArrayList<>();

    /**
     * All numbers start at zero and the strings start as null.
     */
    public NewPrescriptionPetition() {}

    public NewPrescriptionPetition(String token, long InitialDate, long EndDate, String name, String description, int colour, int repetition) {
        this.token = token;
        this.InitialDate = InitialDate;
        this.EndDate = EndDate;
        this.name = name;
        this.description = description;
        this.colour = colour;
        this.repetition = repetition;
    }

    public NewPrescriptionPetition(String token, long InitialDate, long EndDate, String name, String description, int colour, int repetition, List<Contact> contacts) {
        this.token = token;
        this.InitialDate = InitialDate;
        this.EndDate = EndDate;
        this.name = name;
        this.description = description;
        this.colour = colour;
        this.repetition = repetition;
        this.contacts = contacts;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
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

    /**
     * Builds a debug string of every field. contacts is rendered by the list's own toString, which
     * relies on each Contact's toString, and a null list prints as null.
     */
    @Override
    public String toString() {
        return "NewPrescriptionPetition{" +
                "token='" + token + '\'' +
                ", InitialDate=" + InitialDate +
                ", EndDate=" + EndDate +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", colour=" + colour +
                ", repetition=" + repetition +
                ", contacts=" + contacts +
                '}';
    }
}
