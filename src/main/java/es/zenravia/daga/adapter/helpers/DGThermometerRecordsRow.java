/*
 * Groups thermometer records from one time interval, normalising each reading to Celsius so the
 * running minimum, maximum and average stay comparable when units are mixed. Rows sort by interval
 * start.
 */
package es.zenravia.daga.adapter.helpers;

import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.List;

public class DGThermometerRecordsRow implements Comparable<DGThermometerRecordsRow>{

    /**
     * Sentinel for "no reading yet"; the min and max getters return -1 until the first record
     * arrives.
     */
    private static final double INITIAL_VALUE = -1;

    long intervalStart;
    long intervalEnd;

    double maxTempCelsius = INITIAL_VALUE;
    double minTempCelsius = INITIAL_VALUE;

    List<DGThermometerRecord> records = new ArrayList<>();

    public DGThermometerRecordsRow(long intervalStart, long intervalEnd) {
        this.intervalStart = intervalStart;
        this.intervalEnd = intervalEnd;
    }

    public void addThermometerRecord(DGThermometerRecord thermometerRecord){
        records.add(thermometerRecord);
        //Control de unidades
        double value = thermometerRecord.getTemperature();
        // Only the unit string "farenheit", in any case, is converted; every other unit is taken
        // as Celsius.
        if("farenheit".equalsIgnoreCase(thermometerRecord.getTemperatureUnit())){
            value = TemperatureUtils.fahrenheitToCelsius(thermometerRecord.getTemperature());
        }
        //Se calcula el valor de temperatura minimo en ese intervalo
        if(value < minTempCelsius || minTempCelsius == INITIAL_VALUE){
            minTempCelsius = value;
        }
        //Se calcula el valor de temperatura maximo en ese intervalo
        if(value > maxTempCelsius || maxTempCelsius == INITIAL_VALUE){
            maxTempCelsius = value;
        }
    }

    public List<DGThermometerRecord> getRecords() {
        return records;
    }

    /**
     * Replacing the list does not recompute min and max, which only addThermometerRecord
     * maintains.
     */
    public void setRecords(List<DGThermometerRecord> records) {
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

    public double getMaxTempCelsius() {
        return maxTempCelsius;
    }

    public void setMaxTempCelsius(double maxTempCelsius) {
        this.maxTempCelsius = maxTempCelsius;
    }

    public double getMinTempCelsius() {
        return minTempCelsius;
    }

    public void setMinTempCelsius(double minTempCelsius) {
        this.minTempCelsius = minTempCelsius;
    }

    /**
     * Converts each record with the same unit rule as addThermometerRecord and averages, e.g. 37.0
     * and 38.0 Celsius give 37.5; an empty row returns 0.
     */
    public double getIntervalAverageTemperatureInCelsius() {
        double celsiusSumatory = 0;
        if(records.size() > 0){
            for (DGThermometerRecord record : records) {
                double value = record.getTemperature();
                if("farenheit".equalsIgnoreCase(record.getTemperatureUnit())){
                    value = TemperatureUtils.fahrenheitToCelsius(value);
                }
                celsiusSumatory += value;
            }
            celsiusSumatory = celsiusSumatory / records.size();
        }
        return celsiusSumatory;
    }

    @Override
    public int compareTo(DGThermometerRecordsRow o) {
        // Orders rows ascending by interval start.
        return new Long(intervalStart).compareTo(o.getIntervalStart());
    }
}
