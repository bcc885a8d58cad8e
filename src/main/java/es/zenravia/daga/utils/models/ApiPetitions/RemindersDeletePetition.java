/*
 * Pairs a prescription id with a sync timestamp, which Gson writes under the keys idprescription
 * and dateSync. The no-arg constructor leaves both at zero, so a caller must use setters or the
 * two-argument constructor to send real values.
 */
package es.zenravia.daga.utils.models.ApiPetitions;

import com.google.gson.annotations.SerializedName;

public class RemindersDeletePetition {
    @SerializedName("idprescription")
    private int idPrescription;

    @SerializedName("dateSync")
    private long dateSync;

    public RemindersDeletePetition() {}

    public RemindersDeletePetition(int idPrescription, long dateSync) {
        this.idPrescription = idPrescription;
        this.dateSync = dateSync;
    }

    public int getIdPrescription() {
        return idPrescription;
    }

    public void setIdPrescription(int idPrescription) {
        this.idPrescription = idPrescription;
    }

    public long getDateSync() {
        return dateSync;
    }

    public void setDateSync(long dateSync) {
        this.dateSync = dateSync;
    }

    /**
     * The debug string shows only idPrescription and leaves dateSync out.
     */
    @Override
    public String toString() {
        return "RemindersDeletePetition{" +
                "idPrescription=" + idPrescription +
                '}';
    }
}
