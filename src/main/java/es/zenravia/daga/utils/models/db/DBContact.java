/*
 * Plain DBFlow model of one contact row. Its fields are filled by the three-argument constructor
 * or by setters and read through getters, and saving goes through BaseModel.
 */
package es.zenravia.daga.utils.models.db;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Stored e-mail contact of a prescription, linked through prescriptionId. The id is assigned by
 * SQLite on the first save.
 */
public class DBContact extends BaseModel {

    private int id;

    private int prescriptionId;

    private String name;

    private String email;


    /**
     * Leaves every field at its default (0 or null) for code that fills the row through setters.
     */
    public DBContact() {
    }

    /**
     * The id stays 0 here, so a contact built this way has no row of its own until it is first
     * saved.
     */
    public DBContact(int prescriptionId, String name, String email) {
        this.prescriptionId = prescriptionId;
        this.name = name;
        this.email = email;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public int getPrescriptionId() { return prescriptionId; }

    public void setPrescriptionId(int prescriptionId) { this.prescriptionId = prescriptionId; }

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
}
