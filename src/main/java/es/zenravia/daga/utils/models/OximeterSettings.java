/*
 * Plain holder for six integer oximeter settings, set together by one constructor and read or
 * replaced one at a time through accessors; nothing here checks ranges or how the values relate to
 * each other.
 */
package es.zenravia.daga.utils.models;

public class OximeterSettings {
    /**
     * Counts and day values are plain ints with no lower bound, so zero or negative values pass
     * through.
     */
    private int maxAlarms;
    private int daysAlarm;
    private int allMeasures;
    private int paramSpO2;
    /**
     * paramPulseSUP and paramPulseINF are stored exactly as given; nothing here keeps them in any
     * order relative to each other.
     */
    private int paramPulseSUP;
    private int paramPulseINF;

    public OximeterSettings(int maxAlarms, int daysAlarm, int allMeasures, int paramSpO2, int paramPulseSUP, int paramPulseINF) {
        this.maxAlarms = maxAlarms;
        this.daysAlarm = daysAlarm;
        this.allMeasures = allMeasures;
        this.paramSpO2 = paramSpO2;
        this.paramPulseSUP = paramPulseSUP;
        this.paramPulseINF = paramPulseINF;
    }

    public int getMaxAlarms() {
        return maxAlarms;
    }

    public void setMaxAlarms(int maxAlarms) {
        this.maxAlarms = maxAlarms;
    }

    public int getDaysAlarm() {
        return daysAlarm;
    }

    public void setDaysAlarm(int daysAlarm) {
        this.daysAlarm = daysAlarm;
    }

    public int getAllMeasures() {
        return allMeasures;
    }

    public void setAllMeasures(int allMeasures) {
        this.allMeasures = allMeasures;
    }

    public int getParamSpO2() {
        return paramSpO2;
    }

    public void setParamSpO2(int paramSpO2) {
        this.paramSpO2 = paramSpO2;
    }

    public int getParamPulseSUP() {
        return paramPulseSUP;
    }

    public void setParamPulseSUP(int paramPulseSUP) {
        this.paramPulseSUP = paramPulseSUP;
    }

    public int getParamPulseINF() {
        return paramPulseINF;
    }

    public void setParamPulseINF(int paramPulseINF) {
        this.paramPulseINF = paramPulseINF;
    }
}
