package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Path parameters of the oximeter Spo2 statistics. decodeParams reads the keys "userid",
 * "daterange" (1 week, 2 month, 3 year), "year", "month" and "intervaldate" (ddMMyyyy-ddMMyyyy).
 */
public class OximeterStatsSpo2Petititon {
    private String userid;
    private int daterange;
    private String year;
    private String month;
    private String intervaldate;

    public OximeterStatsSpo2Petititon(String userid, int daterange, String year, String month, String intervaldate) {
        this.userid = userid;
        this.daterange = daterange;
        this.year = year;
        this.month = month;
        this.intervaldate = intervaldate;
    }
}
