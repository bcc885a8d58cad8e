package es.zenravia.daga.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import es.zenravia.daga.adapter.helpers.DGBraceletDataForOneDay;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;

/**
 * Steps, distance (km) and calories (kcal) convert with the ratios of the default bracelet goals:
 * 7000 steps = 3.5 km = 200 kcal, i.e. 0.5 m per step and about 57 kcal per km.
 */
public class BraceletUtils {

    private static final int STEPS = DGSettingList.CONFIG_DEFAULT_BRACELET_TARGET_STEPS;
    private static final float KM = DGSettingList.CONFIG_DEFAULT_BRACELET_TARGET_DISTANCE;
    private static final int KCAL = DGSettingList.CONFIG_DEFAULT_BRACELET_TARGET_CALORIES;

    public static float getDistanceBySteps(int steps) {
        return steps * KM / STEPS;
    }

    public static int getStepsByDistance(float km) {
        return Math.round(km * STEPS / KM);
    }

    public static float getCaloriesByDistance(float km) {
        return km * KCAL / KM;
    }

    public static float getDistanceByCalories(int kcal) {
        return kcal * KM / KCAL;
    }

    /**
     * Rounds to the given decimals with a BigDecimal rounding mode, e.g. round(2.25, 1,
     * BigDecimal.ROUND_HALF_UP) gives 2.3.
     */
    public static double round(double value, int scale, int roundingMode) {
        return BigDecimal.valueOf(value).setScale(scale, roundingMode).doubleValue();
    }

    /**
     * One entry per day (AppConstants.formatter) adding up the steps, sleep and heart rate records
     * of that day; other records are skipped. A null list gives no entries.
     */
    public static ArrayList<DGBraceletDataForOneDay> getActivityDataByDays(List<DGRecord> records) {
        LinkedHashMap<String, DGBraceletDataForOneDay> days = new LinkedHashMap<>();
        if (records != null) {
            for (DGRecord record : records) {
                if (!(record instanceof DGStepsRecord || record instanceof DGSleepRecord || record instanceof DGHeartRateRecord)) {
                    continue;
                }
                String day = AppConstants.formatter.format(record.getDate());
                DGBraceletDataForOneDay data = days.get(day);
                if (data == null) {
                    data = new DGBraceletDataForOneDay(record.getIdServer(), record.getToken(), day);
                    days.put(day, data);
                }
                if (record instanceof DGStepsRecord) {
                    data.addStepsData((DGStepsRecord) record);
                } else if (record instanceof DGSleepRecord) {
                    data.addSleepData((DGSleepRecord) record);
                } else {
                    data.addHeartRateData((DGHeartRateRecord) record);
                }
            }
        }
        return new ArrayList<>(days.values());
    }

    public static ArrayList<DGBraceletDataForOneDay> getActivityDataByDays(List<DGStepsRecord> steps,
            List<DGSleepRecord> sleep, List<DGHeartRateRecord> heartRate) {
        List<DGRecord> records = new ArrayList<>();
        if (steps != null) records.addAll(steps);
        if (sleep != null) records.addAll(sleep);
        if (heartRate != null) records.addAll(heartRate);
        return getActivityDataByDays(records);
    }
}
