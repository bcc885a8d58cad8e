/*
 * Groups baby temperature records that fall in one time interval and keeps a running minimum and
 * maximum of their raw readings as records are added. Raw values are turned into degrees only when
 * read, through TemperatureUtils, and rows sort by interval start.
 */
package es.zenravia.daga.adapter.helpers;

import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.List;

public class DGBabyTempRecordsRow implements Comparable<DGBabyTempRecordsRow>{

    /**
     * Sentinel for "no reading yet"; while min or max still holds it, the degree getters return -1
     * instead of converting.
     */
    private static final int INITIAL_VALUE = -1;

    long intervalStart;
    long intervalEnd;

    int maxRawTemp = INITIAL_VALUE;
    int minRawTemp = INITIAL_VALUE;

    List<DGBabyTempRecord> records = new ArrayList<>();

    public DGBabyTempRecordsRow(long intervalStart, long intervalEnd) {
        this.intervalStart = intervalStart;
        this.intervalEnd = intervalEnd;
    }

    /**
     * Min and max are updated only here, so records placed directly with setRecords do not affect
     * them.
     */
    public void addBabyTempRecord(DGBabyTempRecord babyTempRecord){
        records.add(babyTempRecord);
        //Se calcula el valor de temperatura minimo en ese intervalo
        if(babyTempRecord.getRawTemperature() < minRawTemp || minRawTemp == INITIAL_VALUE){
            minRawTemp = babyTempRecord.getRawTemperature();
        }
        //Se calcula el valor de temperatura maximo en ese intervalo
        if(babyTempRecord.getRawTemperature() > maxRawTemp || maxRawTemp == INITIAL_VALUE){
            maxRawTemp = babyTempRecord.getRawTemperature();
        }
    }

    public int getMaxRawTemp() {
        return maxRawTemp;
    }
    public void setMaxRawTemp(int maxRawTemp) {
        this.maxRawTemp = maxRawTemp;
    }
    public int getMinRawTemp() {
        return minRawTemp;
    }
    public void setMinRawTemp(int minRawTemp) {
        this.minRawTemp = minRawTemp;
    }

    public List<DGBabyTempRecord> getRecords() {
        return records;
    }

    public void setRecords(List<DGBabyTempRecord> records) {
        this.records = records;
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

    public double getMinTemperatureInCelsius() {
        return minRawTemp == INITIAL_VALUE ? -1 : TemperatureUtils.getTemperatureInDegreesFromRaw(minRawTemp);
    }

    public double getMaxTemperatureInCelsius() {
        return maxRawTemp == INITIAL_VALUE ? -1 : TemperatureUtils.getTemperatureInDegreesFromRaw(maxRawTemp);
    }

    /* Temperatura del ultimo record */
    public double getLastTemperatureInCelsius() {
        // Requires at least one record; with an empty list get(-1) throws.
        return TemperatureUtils.getTemperatureInDegreesFromRaw(records.get(records.size() - 1).getRawTemperature());
    }

    /**
     * Converts each raw reading to degrees and averages them, e.g. readings of 36.5 and 37.1 give
     * 36.8; with no records the -1 start value is returned unchanged.
     */
    public double getIntervalAverageTemperatureInCelsius() {
        // -1 si no hay registros
        double celsiusSumatory = -1;
        if(records.size() > 0){
            celsiusSumatory = 0;
            for (DGBabyTempRecord record : records) {
                celsiusSumatory += TemperatureUtils.getTemperatureInDegreesFromRaw(record.getRawTemperature());
            }
            celsiusSumatory = celsiusSumatory / records.size();
        }
        return celsiusSumatory;
    }

    @Override
    public int compareTo(DGBabyTempRecordsRow o) {
        // Orders rows ascending by interval start.
        return new Long(intervalStart).compareTo( o.getIntervalStart());
    }
}
