/*
 * Describes a prescription with a date range, name, description, colour tag and repetition, and
 * links it to contacts in two separate ways. The contacts field holds Contact objects set in
 * memory or by Gson. getContacts instead queries the local DBFlow SQLite table for DBContact rows
 * whose prescriptionId equals idPrescription, and getContactsForApi turns those rows into Contact
 * objects. getHexColour maps the colour tag through the nested Color enum.
 */
package es.zenravia.daga.utils.models;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import es.zenravia.daga.utils.models.db.DBContact;
import es.zenravia.daga.utils.models.db.DBContact_Table;

import java.util.ArrayList;
import java.util.List;

public class Prescription {

    /**
     * Gson maps these capitalised fields to the lower-case JSON keys initialDate and endDate; both
     * default to 0.
     */
    @SerializedName("initialDate")
    private long InitialDate = 0;
    @SerializedName("endDate")
    private long EndDate = 0;
    private String name = "";
    private String description = "";
    /**
     * Both default to -1, which matches no Color tag.
     */
    private int colour = -1;
    private int repetition = -1;
    /**
     * In-memory list; getContacts and getContactsForApi() never read it, so setContacts does not
     * change what they return.
     */
    private List<Contact> contacts = new ArrayList<>();
    @SerializedName("idPrescription")
    private int idPrescription;


    public Prescription() {
    }

    public Prescription(int idPrescription, long initialDate, long endDate, String name, String description, int colour, int repetition) {
        this.idPrescription = idPrescription;
        InitialDate = initialDate;
        EndDate = endDate;
        this.name = name;
        this.description = description;
        this.colour = colour;
        this.repetition = repetition;
    }

    public Prescription(int idPrescription, long initialDate, long endDate, String name, String description, int colour, int repetition, List<Contact> contacts) {
        this.idPrescription = idPrescription;
        InitialDate = initialDate;
        EndDate = endDate;
        this.name = name;
        this.description = description;
        this.colour = colour;
        this.repetition = repetition;
        this.contacts = contacts;
    }

    /**
     * Runs the query in getContacts and copies each row's name and email into a new Contact; an id
     * with no rows gives an empty list.
     */
    public List<Contact> getContactsForApi() {
        List<Contact> result = new ArrayList<>();
        for (DBContact c : this.getContacts()) {
            result.add(new Contact(c.getName(), c.getEmail()));
        }
        return result;
    }

    public List<Contact> getContactsClean() {
        return this.contacts;
    }

    /**
     * Same conversion on a list the caller supplies, with no database access and no use of this
     * prescription's id.
     */
    public List<Contact> getContactsForApi(List<DBContact> contacts) {
        List<Contact> result = new ArrayList<>();
        for (DBContact c : contacts) {
            result.add(new Contact(c.getName(), c.getEmail()));
        }
        return result;
    }

    /**
     * Tags 1 to 5 select RED, GREEN, BLUE, YELLOW and INDIGO; any other value, such as the default
     * -1, returns RED's code.
     */
    public String getHexColour() {
        if (colour == Color.RED.tag) {
            return Color.RED.getHexCode();
        } else if (colour == Color.GREEN.tag) {
            return Color.GREEN.getHexCode();
        } else if (colour == Color.BLUE.tag) {
            return Color.BLUE.getHexCode();
        } else if (colour == Color.YELLOW.tag) {
            return Color.YELLOW.getHexCode();
        } else if (colour == Color.INDIGO.tag) {
            return Color.INDIGO.getHexCode();
        }

        return Color.RED.getHexCode();
    }

    public int getIdPrescripion() {
        return idPrescription;
    }

    public void setIdPrescripion(int idPrescription) {
        this.idPrescription = idPrescription;
    }

    public long getInitialDate() {
        return InitialDate;
    }

    public void setInitialDate(long initialDate) {
        InitialDate = initialDate;
    }

    public long getEndDate() {
        return EndDate;
    }

    public void setEndDate(long endDate) {
        EndDate = endDate;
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

    public List<DBContact> getContacts() {
        // Runs a fresh query on every call, keyed by the current idPrescription, which is 0 after
        // the no-argument constructor.
        return SQLite.select().from(DBContact.class).where(DBContact_Table.prescriptionId.eq(idPrescription)).queryList();
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Prints the in-memory contacts field, not the database rows.
     */
    @Override
    public String toString() {
        return "Prescription{" +
                "idPrescription=" + idPrescription +
                ", InitialDate=" + InitialDate +
                ", EndDate=" + EndDate +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", colour=" + colour +
                ", repetition=" + repetition +
                ", contacts=" + contacts +
                '}';
    }

    /**
     * Pairs each colour tag with a hex string; the strings match Event's COLOR_ constants, with
     * INDIGO equal to COLOR_DARKBLUE.
     */
    public enum Color {
        RED(1, "#f24040"),
        GREEN(2, "#5fff67"),
        BLUE(3, "#2d72b5"),
        YELLOW(4, "#ffff55"),
        INDIGO(5, "#5b5bef");

        private final int tag;
        private final String hexCode;

        Color(int tag, String hexCode) {
            this.tag = tag;
            this.hexCode = hexCode;

        }

        public int getTag() {
            return tag;
        }

        public String getHexCode() {
            return hexCode;
        }

        /**
         * Returns the tag as text, so RED prints as 1 rather than as its name.
         */
        @Override
        public String toString() {
            return tag + "";
        }
    }
}
