/*
 * Builds a paged query for one user's oximeter registry between start and end, and Gson writes it
 * under the annotated keys.
 */
package es.zenravia.daga.utils.models.ApiPetitions;

import com.google.gson.annotations.SerializedName;

public class GetOximeterRegistryPetition {
    @SerializedName("type")
    private int type;

    @SerializedName("maxResults")
    private int maxResults;

    /**
     * userId is sent under the JSON key token.
     */
    @SerializedName("token")
    private String userId;

    @SerializedName("start")
    private long start;

    @SerializedName("end")
    private long end;

    @SerializedName("page")
    private int page;

    public GetOximeterRegistryPetition(String userId, long start, long end, int page) {
        this.userId = userId;
        this.start = start;
        this.end = end;
        this.page = page;
        // type and maxResults have no setters, so every instance is sent with type 7 and
        // maxResults 1000, whatever the page.
        type = 7;
        maxResults = 1000;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "GetConfigurationPetition{" +
                "userId=" + userId +
                '}';
    }
}
