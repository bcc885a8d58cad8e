package es.zenravia.daga.model.BluetoothLeDevices.helpers;

import es.zenravia.daga.model.DGSettingList;

/**
 * One automatic-measurement interval of the tensiometer bracelet, read from the settings
 * tensiobracelet_interval{n}_start / _end ("HH:MM", minutes :00 or :30) and _period (index p, a
 * measurement every (p + 1) * 30 minutes).
 */
public class TensioBraceletMeasurementInterval {

    public enum StartingEndingMinutes {
        O_CLOCK, HALF_PAST
    }

    private int startHour;
    private StartingEndingMinutes startMinute;
    private int finishHour;
    private StartingEndingMinutes finishMinute;
    private int measurementIntervalValue;
    private int currentIntervalNumber;
    private int totalIntervals;

    /**
     * Returns null when slot n has no start, end or period stored, or a time cannot be read.
     * totalIntervals counts the slots (1 to 3) that have a start time.
     */
    public static TensioBraceletMeasurementInterval createIntervalFromPreferences(int intervalNumber, DGSettingList settingList) {
        String start = settingList.getStringSetting("tensiobracelet_interval" + intervalNumber + "_start");
        String end = settingList.getStringSetting("tensiobracelet_interval" + intervalNumber + "_end");
        Integer period = settingList.getIntSetting("tensiobracelet_interval" + intervalNumber + "_period");
        if (start == null || start.isEmpty() || end == null || end.isEmpty() || period == null) {
            return null;
        }

        TensioBraceletMeasurementInterval interval = new TensioBraceletMeasurementInterval();
        try {
            interval.startHour = Integer.parseInt(start.substring(0, 2));
            interval.startMinute = Integer.parseInt(start.substring(3)) == 0 ? StartingEndingMinutes.O_CLOCK : StartingEndingMinutes.HALF_PAST;
            interval.finishHour = Integer.parseInt(end.substring(0, 2));
            interval.finishMinute = Integer.parseInt(end.substring(3)) == 0 ? StartingEndingMinutes.O_CLOCK : StartingEndingMinutes.HALF_PAST;
        } catch (Exception e) {
            return null;
        }
        interval.measurementIntervalValue = (period + 1) * 30;
        interval.currentIntervalNumber = intervalNumber;
        for (int i = 1; i <= 3; i++) {
            String otherStart = settingList.getStringSetting("tensiobracelet_interval" + i + "_start");
            if (otherStart != null && !otherStart.isEmpty()) {
                interval.totalIntervals++;
            }
        }
        return interval;
    }

    /**
     * The interval must end after it starts.
     */
    public boolean checkIntervalCorrect() {
        return toMinutes(finishHour, finishMinute) > toMinutes(startHour, startMinute);
    }

    private static int toMinutes(int hour, StartingEndingMinutes minute) {
        return hour * 60 + (minute == StartingEndingMinutes.O_CLOCK ? 0 : 30);
    }

    public int getStartHour() {
        return startHour;
    }

    public StartingEndingMinutes getStartMinute() {
        return startMinute;
    }

    public int getFinishHour() {
        return finishHour;
    }

    public StartingEndingMinutes getFinishMinute() {
        return finishMinute;
    }

    /**
     * Minutes between two automatic measurements (30 to 240).
     */
    public int getMeasurementIntervalValue() {
        return measurementIntervalValue;
    }

    public int getCurrentIntervalNumber() {
        return currentIntervalNumber;
    }

    public int getTotalIntervals() {
        return totalIntervals;
    }
}
