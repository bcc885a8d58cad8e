/*
 * Accumulates one day's bracelet totals: steps, calories and distance from step records, total and
 * deep sleep minutes from sleep records, and the lowest and highest heart rate from heart-rate
 * records. Callers create it either from a date string or straight from a list of step records,
 * then feed records through the add methods and read raw totals or formatted strings. Days sort by
 * their parsed timestamp.
 */
package es.zenravia.daga.adapter.helpers;

import android.util.Log;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.Utils;

import java.math.BigDecimal;
import java.util.List;

/**
 * Clase base para la creacion y gestion de objetos tipo DGBraceletDataForOneDay
 */
public class DGBraceletDataForOneDay implements Comparable<DGBraceletDataForOneDay> {
    private int id;
    private Integer idServer;

    private String token;
    private String dateString;
    /**
     * Milliseconds parsed from dateString; stays 0 if parsing fails.
     */
    private long date;                         // timestamp

    private int totalStepsInDay;
    private float totalCaloriesInDay;
    private double totalDistanceInDay;

    private int totalSleepMinutesInDay;
    private int totalDeepMinutesInDay;

    private int minHeartRateInDay;
    private int maxHeartRateInDay;

    public DGBraceletDataForOneDay(Integer idServer, String token, String dateString) {
        this.idServer = idServer;
        this.token = token;
        this.dateString = dateString;
        // A date string the formatter cannot parse is only logged, leaving date at 0 so this day
        // sorts before any later date.
        try {
            this.date = AppConstants.formatter.parse(dateString).getTime();
        } catch (Exception e) {
            Log.e("DGBraceletDataForOneDay", "Error in conversion");
            e.printStackTrace();
        }
        initializeData();
    }
    /**
     * Builds totals from the given steps only; a null or empty list leaves them all at zero, and
     * idServer, token and dateString stay null.
     */
    public DGBraceletDataForOneDay(List<DGStepsRecord> stepsList){
        initializeData();
        if(stepsList != null && stepsList.size() > 0){
            for (DGStepsRecord record : stepsList){
                totalStepsInDay += record.getSteps();
                totalCaloriesInDay += record.getCalories();
                totalDistanceInDay += record.getDistance();
            }
        }
    }

    private void initializeData() {
        totalStepsInDay = 0;
        totalCaloriesInDay = 0;
        totalDistanceInDay = 0;
        totalSleepMinutesInDay = 0;
        totalDeepMinutesInDay = 0;
        minHeartRateInDay = 0;
        maxHeartRateInDay = 0;
    }

    public void addStepsData(DGStepsRecord record){
        totalStepsInDay += record.getSteps();
        totalCaloriesInDay += record.getCalories();
        totalDistanceInDay += record.getDistance();
    }

    public void addSleepData(DGSleepRecord record){
        totalSleepMinutesInDay += record.getDuration();
        //Se comprueba si es sueño profundo
        if(record.getDeepness() == 0){
            // Every record adds to the total, but only deepness 0 adds to the deep total.
            totalDeepMinutesInDay += record.getDuration();
        }
    }

    public void addHeartRateData(DGHeartRateRecord record){
        int heartRate = record.getHeartRate();
        // Zero means no heart rate yet, so the first record sets both min and max; e.g. 72, then
        // 65, then 90 leaves min 65 and max 90.
        if(minHeartRateInDay == 0 || heartRate < minHeartRateInDay){
            minHeartRateInDay = heartRate;
        }
        if(maxHeartRateInDay == 0 || heartRate > maxHeartRateInDay){
            maxHeartRateInDay = heartRate;
        }

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Same effect as setToken.
     */
    public void setUser(String token) {
        this.token = token;
    }

    public String getDateString() {
        return dateString;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
        // dateString is rewritten from the new timestamp so both fields stay in step.
        this.dateString = AppConstants.formatter.format(date);
    }

    public int getTotalStepsInDay() {
        return totalStepsInDay;
    }

    public float getTotalCaloriesInDay() {
        return totalCaloriesInDay;
    }

    public String getTotalCaloriesString(){
        // Rounds half-up to whole calories, e.g. 152.5 gives "153".
        return String.valueOf((int)BraceletUtils.round(totalCaloriesInDay, 0, BigDecimal.ROUND_HALF_UP));
    }

    public double getTotalDistanceInDay() {
        return totalDistanceInDay;
    }

    public String getTotalDistanceString(){
        // Rounds half-up to one decimal before formatting, e.g. 3.25 becomes 3.3.
        return Utils.formatToString(BraceletUtils.round(totalDistanceInDay, 1, BigDecimal.ROUND_HALF_UP));
    }

    public String getTotalSleepHoursInDay() {
        return formatTime(totalSleepMinutesInDay);
    }

    public int getTotalSleepMinutesInDay() {
        return totalSleepMinutesInDay;
    }
    public int getTotalDeepSleepMinutesInDay(){
        return totalDeepMinutesInDay;
    }
    public String getTotalDeepSleepMinutesInDayFormatted() {
        return formatTime(totalDeepMinutesInDay);
    }

    private String formatTime(int minutes){

        // Integer division gives hours and the remainder minutes, padded to two digits: 125 gives
        // "2:05", 60 gives "1:00".
        String hours = String.valueOf(minutes / 60);
        String minutesString = String.valueOf((minutes) % 60);

        if(minutesString.length() <= 1){
            minutesString = "0" + minutesString;
        }

        return hours+":"+minutesString;
    }

    public String getTotalDeepSleepPercentageInDay() {
        // E.g. 90 deep out of 360 total gives "25%"; with no sleep at all, 0/0.0 is NaN and
        // Math.round turns it into "0%".
        return Math.round((totalDeepMinutesInDay/(double)totalSleepMinutesInDay)*100) +"%";
    }

    public int getMinHeartRateInDay() {
        return minHeartRateInDay;
    }

    public int getMaxHeartRateInDay() {
        return maxHeartRateInDay;
    }

    @Override
    public int compareTo(DGBraceletDataForOneDay another) {
        // Orders days ascending by timestamp.
        return new Long(this.getDate()).compareTo(another.getDate());
    }
}
