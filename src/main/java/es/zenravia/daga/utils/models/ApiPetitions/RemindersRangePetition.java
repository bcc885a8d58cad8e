package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Path parameters of /reminders/prescription. decodeParams reads the keys "userId",
 * "initialDate", "EndDate" and "nameDrug"; the user token goes in userId.
 */
public class RemindersRangePetition {
    private String userId;
    private long initialDate;
    private long EndDate;
    private String nameDrug;

    public RemindersRangePetition(String userId, long initialDate, long EndDate, String nameDrug) {
        this.userId = userId;
        this.initialDate = initialDate;
        this.EndDate = EndDate;
        this.nameDrug = nameDrug;
    }
}
