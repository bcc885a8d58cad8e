/*
 * Plain record of a calendar day, two separate hour and minute pairs marked P and R, and an
 * integer status. The constructor sets all eight values, and after that they change only through
 * setters.
 */
package es.zenravia.daga.utils.models;

public class Performance {

    /**
     * year, month and day are kept as separate ints rather than a date object, so nothing ties
     * them to a real calendar day; day 31 in a 30-day month is accepted.
     */
    private int year;
    private int month;
    private int day;
    private int hourP;
    private int minuteP;
    private int hourR;
    private int minuteR;
    private int status;

    public Performance(int year, int month, int day, int hourP, int minuteP, int hourR, int minuteR, int status) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hourP = hourP;
        this.minuteP = minuteP;
        this.hourR = hourR;
        this.minuteR = minuteR;
        this.status = status;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHourP() {
        return hourP;
    }

    public void setHourP(int hourP) {
        this.hourP = hourP;
    }

    public int getMinuteP() {
        return minuteP;
    }

    public void setMinuteP(int minuteP) {
        this.minuteP = minuteP;
    }

    public int getHourR() {
        return hourR;
    }

    public void setHourR(int hourR) {
        this.hourR = hourR;
    }

    public int getMinuteR() {
        return minuteR;
    }

    public void setMinuteR(int minuteR) {
        this.minuteR = minuteR;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
