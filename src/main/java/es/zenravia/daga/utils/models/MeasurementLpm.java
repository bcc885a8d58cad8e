/*
 * Value object for one dated pair of maximum and minimum readings, with the date kept as epoch
 * milliseconds.
 */
package es.zenravia.daga.utils.models;

import org.joda.time.DateTime;

public class MeasurementLpm {
    private long measureDate;
    private double measureLPMMax;
    private double measureLPMMin;

    public MeasurementLpm(long measureDate, double measureLPMMax, double measureLPMMin) {
        this.measureDate = measureDate;
        this.measureLPMMax = measureLPMMax;
        this.measureLPMMin = measureLPMMin;
    }

    /**
     * Date-only form: both readings stay at 0.0 until the setters are called.
     */
    public MeasurementLpm(long measureDate) {
        this.measureDate = measureDate;

    }

    public long getMeasureDate() {
        return measureDate;
    }

    public void setMeasureDate(long measureDate) {
        this.measureDate = measureDate;
    }

    public double getMeasureLPMMax() {
        return measureLPMMax;
    }

    public void setMeasureLPMMax(double measureLPMMax) {
        this.measureLPMMax = measureLPMMax;
    }

    public double getMeasureLPMMin() {
        return measureLPMMin;
    }

    public void setMeasureLPMMin(double measureLPMMin) {
        this.measureLPMMin = measureLPMMin;
    }

    /**
     * Renders only the day, month and year of measureDate in Joda's default time zone, so two
     * readings from the same day print the same date.
     */
    @Override
    public String toString() {
        return "measurementLPM{" +
                "measureDate=" + new DateTime(measureDate).toString("dd/MM/yyyy") +
                ", measurementLPMax=" + measureLPMMax +
                ", measurementLPMin=" + measureLPMMin +
                '}';
    }
}
