package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Body of /measurement/extended, with the same keys RESTManager.addRecord sends; value is the
 * measurement as JSON text.
 */
public class OximeterRegistryCreatePetition {
    private String token;
    private String value;
    private int type;
    private long date;
    private String deviceName;
    private String deviceAddress;

    public OximeterRegistryCreatePetition(String token, String value, int type, long date, String deviceName, String deviceAddress) {
        this.token = token;
        this.value = value;
        this.type = type;
        this.date = date;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }
}
