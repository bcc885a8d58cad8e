package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Path parameter of the prescription GETs (getAll, getLastChange, server check): decodeParams
 * reads the key "token".
 */
public class GetPrescriptionPetition {
    private String token;

    public GetPrescriptionPetition(String token) {
        this.token = token;
    }
}
