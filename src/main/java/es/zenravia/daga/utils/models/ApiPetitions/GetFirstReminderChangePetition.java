/*
 * Pairs a last-sync timestamp with a token and has no @SerializedName annotations, so a reflective
 * serializer would emit the keys LastDateSyn and token.
 */
package es.zenravia.daga.utils.models.ApiPetitions;

public class GetFirstReminderChangePetition {
	private long LastDateSyn;
	private String token;

	public GetFirstReminderChangePetition(long LastDateSyn, String token) {
		this.LastDateSyn = LastDateSyn;
		this.token = token;
	}

	public long getLastDateSyn() {
		return LastDateSyn;
	}

	public void setLastDateSyn(long LastDateSyn) {
		this.LastDateSyn = LastDateSyn;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
