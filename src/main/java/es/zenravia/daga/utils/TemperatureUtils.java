package es.zenravia.daga.utils;

import android.content.Context;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGBabyTempRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGBabyTempRecord;

public class TemperatureUtils {

    public static float celsiusToFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }

    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    public static float fahrenheitToCelsius(float fahrenheit) {
        return (fahrenheit - 32f) * 5f / 9f;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    /**
     * The baby thermometer hands on hundredths of a degree Celsius: 3712 is 37.12 °C.
     */
    public static float getTemperatureInDegreesFromRaw(int rawTemperature) {
        return rawTemperature / 100f;
    }

    /**
     * The room temperature uses the same hundredths of a degree Celsius.
     */
    public static float getEnvironmentTemperInDegreesFromRaw(int rawTemperature) {
        return rawTemperature / 100f;
    }

    /**
     * A Celsius value shown in the given unit setting ("celsius" or "farenheit") with one decimal
     * and the unit sign, e.g. "37.5 °C" or "99.5 °F".
     */
    public static String getStringForTemperature(float celsius, String unit, Context context) {
        if (AppConstants.TEMPERATURE_UNIT_FAHRENHEIT.equalsIgnoreCase(unit)) {
            return String.format(Locale.ENGLISH, "%.1f %s", celsiusToFahrenheit(celsius),
                    context.getString(R.string.temperature_unit_fahrenheit));
        }
        return String.format(Locale.ENGLISH, "%.1f %s", celsius, context.getString(R.string.temperature_unit_celsius));
    }

    /**
     * One row per local day holding that day's records. A null list gives no rows.
     */
    public static List<DGBabyTempRecordsRow> getBabyTempRecordsByDays(List<DGBabyTempRecord> records) {
        LinkedHashMap<Long, DGBabyTempRecordsRow> rows = new LinkedHashMap<>();
        if (records != null) {
            for (DGBabyTempRecord record : records) {
                DateTime dayStart = new DateTime(record.getDate()).withTimeAtStartOfDay();
                DGBabyTempRecordsRow row = rows.get(dayStart.getMillis());
                if (row == null) {
                    row = new DGBabyTempRecordsRow(dayStart.getMillis(), dayStart.plusDays(1).getMillis());
                    rows.put(dayStart.getMillis(), row);
                }
                row.addBabyTempRecord(record);
            }
        }
        return new ArrayList<>(rows.values());
    }
}
