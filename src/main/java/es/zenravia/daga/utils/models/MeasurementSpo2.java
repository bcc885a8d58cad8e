/*
 * Holds one dated max/min reading pair, with the date in epoch milliseconds, and caps the max at
 * 100 and floors the min at 0. The full constructor applies these bounds itself. The setters do
 * not, so check must be called after setting values directly.
 */
package es.zenravia.daga.utils.models;

import org.joda.time.DateTime;

public class MeasurementSpo2 {
    private long measureDate;
    private double measureSpO2Max;
    private double measureSpO2Min;

    public MeasurementSpo2(long measureDate, double measureSpO2Max, double measureSpO2Min) {
        this.measureDate = measureDate;
        this.measureSpO2Max = measureSpO2Max;
        this.measureSpO2Min = measureSpO2Min;

        // Only the top of max and the bottom of min are bounded: constructing with (t, 104.5, -2)
        // stores 100 and 0, while a min above 100 is kept as given.
        if (this.measureSpO2Max > 100)
            this.measureSpO2Max = 100;

        if (this.measureSpO2Min < 0)
            this.measureSpO2Min = 0;
    }

    public MeasurementSpo2(long measureDate) {
        this.measureDate = measureDate;
    }

    public long getMeasureDate() {
        return measureDate;
    }

    public void setMeasureDate(long measureDate) {
        this.measureDate = measureDate;
    }

    public double getMeasureSpO2Max() {
        return measureSpO2Max;
    }

    public void setMeasureSpO2Max(double measureSpO2Max) {
        this.measureSpO2Max = measureSpO2Max;
    }

    public double getMeasureSpO2Min() {
        return measureSpO2Min;
    }

    public void setMeasureSpO2Min(double measureSpO2Min) {
        this.measureSpO2Min = measureSpO2Min;
    }

    @Override
    public String toString() {
        return "MeasurementSpo2{" +
                "measureDate=" + new DateTime(measureDate).toString("dd/MM/yyyy") +
                ", measureSpO2Max=" + measureSpO2Max +
                ", measureSpO2Min=" + measureSpO2Min +
                '}';
    }

    public void check() {
        if (this.measureSpO2Max > 100)
            this.measureSpO2Max = 100;

        if (this.measureSpO2Min < 0)
            this.measureSpO2Min = 0;
    }
}
