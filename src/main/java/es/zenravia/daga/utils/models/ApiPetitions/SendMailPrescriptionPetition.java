package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Body of /send/remindersMail: the reminders of one day, mailed to the user.
 */
public class SendMailPrescriptionPetition {
    private String token;
    private int day;
    private int month;
    private int year;

    public SendMailPrescriptionPetition(String token, int day, int month, int year) {
        this.token = token;
        this.day = day;
        this.month = month;
        this.year = year;
    }
}
