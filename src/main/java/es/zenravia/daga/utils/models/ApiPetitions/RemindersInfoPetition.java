package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Path parameter of /prescription/get: decodeParams reads the key "idPrescription".
 */
public class RemindersInfoPetition {
    private int idPrescription;

    public RemindersInfoPetition(int idPrescription) {
        this.idPrescription = idPrescription;
    }
}
