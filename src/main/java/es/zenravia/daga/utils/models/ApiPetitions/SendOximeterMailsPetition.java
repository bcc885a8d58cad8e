package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Body of /send/historic, with the same keys RESTManager.sendHistory sends.
 */
public class SendOximeterMailsPetition {
    private String token;
    private String email;
    private int[] types;

    public SendOximeterMailsPetition(String token, String email, int[] types) {
        this.token = token;
        this.email = email;
        this.types = types;
    }
}
