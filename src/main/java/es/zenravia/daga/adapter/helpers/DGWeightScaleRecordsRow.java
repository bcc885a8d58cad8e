/*
 * Collects the weight scale records of one time interval and keeps a running minimum and maximum
 * for each of seven measures: weight, imc, fat, muscle, bones, kcal and water. Each addRecord call
 * appends the record and updates all fourteen bounds at once, so the bounds reflect only records
 * passed through addRecord. Rows sort by interval start, which lets a list of rows be put in
 * chronological order.
 */
package es.zenravia.daga.adapter.helpers;

import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups weight scale records of one interval and keeps the min/max of each measure.
 */
public class DGWeightScaleRecordsRow implements Comparable<DGWeightScaleRecordsRow>{

    /**
     * Marks a bound as unset, and every bound keeps this value until the first addRecord, so a row
     * with no records reports -1 for every min and max. A real reading of exactly -1 looks unset,
     * so the next reading overwrites it.
     */
    private static final double INITIAL_VALUE = -1;

    /**
     * Interval bounds as given to the constructor; compareTo uses only intervalStart.
     */
    long intervalStart;
    long intervalEnd;

    /**
     * Records in insertion order; the list starts empty in the constructor and getRecords returns
     * it as is.
     */
    List<DGWeightScaleRecord> records;
    double maxWeight;
    double minWeight;

    double maxImc;
    double minImc;

    double maxFat;
    double minFat;

    double maxMuscle;
    double minMuscle;

    double maxBones;
    double minBones;

    double maxKcal;
    double minKcal;

    double maxWater;
    double minWater;

    public DGWeightScaleRecordsRow(long intervalStart, long intervalEnd){
        this.records = new ArrayList<>();

        this.maxWeight = INITIAL_VALUE;
        this.minWeight = INITIAL_VALUE;

        this.maxImc = INITIAL_VALUE;
        this.minImc = INITIAL_VALUE;

        this.maxFat = INITIAL_VALUE;
        this.minFat = INITIAL_VALUE;

        this.maxMuscle = INITIAL_VALUE;
        this.minMuscle = INITIAL_VALUE;

        this.maxBones = INITIAL_VALUE;
        this.minBones = INITIAL_VALUE;

        this.maxKcal = INITIAL_VALUE;
        this.minKcal = INITIAL_VALUE;

        this.maxWater = INITIAL_VALUE;
        this.minWater = INITIAL_VALUE;

        this.intervalStart = intervalStart;
        this.intervalEnd = intervalEnd;
    }

    /**
     * Appends the record, then folds each of its seven readings into that measure's bounds, using
     * the same rule for every measure.
     */
    public void addRecord(DGWeightScaleRecord record){
        records.add(record);

        double weight = record.getWeightKg();
        // The first record always sets the minimum, even when it is 0; a later non-zero reading
        // replaces a zero minimum, and a zero reading never replaces a non-zero one. Example weights
        // 72, 0, 70 give min 70 and max 72.
        if ((weight < minWeight && weight != 0) || minWeight == INITIAL_VALUE || minWeight == 0) {
            minWeight = weight;
        }
        // Unlike the minimum, zero readings count for the maximum, so a row whose readings are all
        // 0 ends with min 0 and max 0.
        if (weight > maxWeight || maxWeight == INITIAL_VALUE) {
            maxWeight = weight;
        }

        double imc = record.getImc();
        // Uses the same zero-skipping minimum rule as weight: imc readings 0 and then 22.5 give
        // min 22.5.
        if ((imc < minImc && imc != 0) || minImc == INITIAL_VALUE || minImc == 0) {
            minImc = imc;
        }
        if (imc > maxImc || maxImc == INITIAL_VALUE) {
            maxImc = imc;
        }

        double fat = record.getFatPercentage();
        if ((fat < minFat && fat != 0) || minFat == INITIAL_VALUE || minFat == 0) {
            minFat = fat;
        }
        if (fat > maxFat || maxFat == INITIAL_VALUE) {
            maxFat = fat;
        }

        double muscle = record.getMusclePercentage();
        if ((muscle < minMuscle && muscle != 0) || minMuscle == INITIAL_VALUE || minMuscle == 0) {
            minMuscle = muscle;
        }
        if (muscle > maxMuscle || maxMuscle == INITIAL_VALUE) {
            maxMuscle = muscle;
        }

        double bones = record.getBoneKg();
        if ((bones < minBones && bones != 0) || minBones == INITIAL_VALUE || minBones == 0) {
            minBones = bones;
        }
        if (bones > maxBones || maxBones == INITIAL_VALUE) {
            maxBones = bones;
        }

        double kcal = record.getBmrKcal();
        if ((kcal < minKcal && kcal != 0) || minKcal == INITIAL_VALUE || minKcal == 0) {
            minKcal = kcal;
        }
        if (kcal > maxKcal || maxKcal == INITIAL_VALUE) {
            maxKcal = kcal;
        }

        double water = record.getWaterPercentage();
        if ((water < minWater && water != 0) || minWater == INITIAL_VALUE || minWater == 0) {
            minWater = water;
        }
        if (water > maxWater || maxWater == INITIAL_VALUE) {
            maxWater = water;
        }
    }

    public long getIntervalStart() {
        return intervalStart;
    }

    public void setIntervalStart(long intervalStart) {
        this.intervalStart = intervalStart;
    }

    public long getIntervalEnd() {
        return intervalEnd;
    }

    public void setIntervalEnd(long intervalEnd) {
        this.intervalEnd = intervalEnd;
    }


    public List<DGWeightScaleRecord> getRecords() {
        return records;
    }

    /**
     * Replacing the list does not recompute the min and max fields, which still describe the
     * records added through addRecord.
     */
    public void setRecords(List<DGWeightScaleRecord> records) {
        this.records = records;
    }

    public double getMaxWeight() {
        return maxWeight;
    }

    /**
     * Setters write a bound directly, and a later addRecord compares against the written value;
     * writing -1 makes the bound unset again.
     */
    public void setMaxWeight(double maxWeight) {
        this.maxWeight = maxWeight;
    }

    public double getMinWeight() {
        return minWeight;
    }

    public void setMinWeight(double minWeight) {
        this.minWeight = minWeight;
    }

    public double getMaxImc() {
        return maxImc;
    }

    public void setMaxImc(double maxImc) {
        this.maxImc = maxImc;
    }

    public double getMinImc() {
        return minImc;
    }

    public void setMinImc(double minImc) {
        this.minImc = minImc;
    }

    public double getMaxFat() {
        return maxFat;
    }

    public void setMaxFat(double maxFat) {
        this.maxFat = maxFat;
    }

    public double getMinFat() {
        return minFat;
    }

    public void setMinFat(double minFat) {
        this.minFat = minFat;
    }

    public double getMaxMuscle() {
        return maxMuscle;
    }

    public void setMaxMuscle(double maxMuscle) {
        this.maxMuscle = maxMuscle;
    }

    public double getMinMuscle() {
        return minMuscle;
    }

    public void setMinMuscle(double minMuscle) {
        this.minMuscle = minMuscle;
    }

    public double getMaxBones() {
        return maxBones;
    }

    public void setMaxBones(double maxBones) {
        this.maxBones = maxBones;
    }

    public double getMinBones() {
        return minBones;
    }

    public void setMinBones(double minBones) {
        this.minBones = minBones;
    }

    public double getMaxKcal() {
        return maxKcal;
    }

    public void setMaxKcal(double maxKcal) {
        this.maxKcal = maxKcal;
    }

    public double getMinKcal() {
        return minKcal;
    }

    public void setMinKcal(double minKcal) {
        this.minKcal = minKcal;
    }

    public double getMaxWater() {
        return maxWater;
    }

    public void setMaxWater(double maxWater) {
        this.maxWater = maxWater;
    }

    public double getMinWater() {
        return minWater;
    }

    public void setMinWater(double minWater) {
        this.minWater = minWater;
    }

    @Override
    public int compareTo(DGWeightScaleRecordsRow other) {
        // Orders rows by ascending interval start, so starts 100 and 200 give a negative result.
        // Rows with equal starts compare as 0 whatever their end.
        return new Long(this.intervalStart).compareTo(other.getIntervalStart());
    }
}
