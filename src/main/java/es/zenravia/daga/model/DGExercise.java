/*
 * Holds one bracelet workout as plain mutable state. The full constructor marks a new instance as
 * not sent and dates it at creation. The no-argument constructor leaves every field at its Java
 * default, so callers fill it through the setters one field at a time.
 */
package es.zenravia.daga.model;

import es.zenravia.daga.constants.AppConstants;

/**
 * A bracelet workout: times in epoch milliseconds, distance in km, calories in kcal, heart rates
 * in bpm. sendingStatus is an AppConstants.STATUS_* value and updateDate when the row was last
 * written.
 */
public class DGExercise {

    /**
     * Row identifier, left at 0 until setId is called.
     */
    private int id;
    /**
     * User token the workout belongs to, stored exactly as given.
     */
    private String token;
    private long startTime;
    private long finishTime;
    /**
     * The average is a double, while the last, minimum and maximum heart rates are whole ints.
     */
    private double averageHeartRate;
    private double totalDistance;
    private double totalCalories;
    private int lastHeartRate;
    private int minHeartRate;
    private int maxHeartRate;
    /**
     * Starts as AppConstants.STATUS_NOT_SENT in the full constructor; the no-argument constructor
     * leaves it at 0.
     */
    private int sendingStatus;
    /**
     * Epoch milliseconds of the last write. No setter here touches it, so a caller that changes
     * the workout has to call setUpdateDate itself.
     */
    private long updateDate;

    public DGExercise() {
    }

    /**
     * A new workout, not yet sent, dated now.
     */
    public DGExercise(String token, long startTime, long finishTime, double averageHeartRate, float totalDistance,
                      float totalCalories, int lastHeartRate, int minHeartRate, int maxHeartRate) {
        this.token = token;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.averageHeartRate = averageHeartRate;
        // The float argument widens to double exactly, so a float such as 0.1f keeps its float
        // rounding (about 0.10000000149) rather than becoming 0.1; the same holds for
        // totalCalories.
        this.totalDistance = totalDistance;
        this.totalCalories = totalCalories;
        this.lastHeartRate = lastHeartRate;
        this.minHeartRate = minHeartRate;
        this.maxHeartRate = maxHeartRate;
        // A new workout always begins pending delivery.
        this.sendingStatus = AppConstants.STATUS_NOT_SENT;
        // The moment of creation is taken as the first update date.
        this.updateDate = System.currentTimeMillis();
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

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public double getAverageHeartRate() {
        return averageHeartRate;
    }

    public void setAverageHeartRate(double averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public double getTotalCalories() {
        return totalCalories;
    }

    public void setTotalCalories(double totalCalories) {
        this.totalCalories = totalCalories;
    }

    public int getLastHeartRate() {
        return lastHeartRate;
    }

    public void setLastHeartRate(int lastHeartRate) {
        this.lastHeartRate = lastHeartRate;
    }

    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(int minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getSendingStatus() {
        return sendingStatus;
    }

    public void setSendingStatus(int sendingStatus) {
        this.sendingStatus = sendingStatus;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
