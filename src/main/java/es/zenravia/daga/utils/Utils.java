/*
 * Collects stateless helpers used across the app: build-flavour and DKV-session checks, email
 * validation, byte, age, height and number formatting, a day comparison, and a mapping from record
 * types to the device that produces them. getDeviceIconForDataType goes through
 * getDeviceForDataType, so the three bracelet record types share one icon.
 * getDeviceNameForDataType instead gives each record type its own title. Unlisted record types
 * fall back to the tensiometer title and icon.
 */
package es.zenravia.daga.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import org.joda.time.LocalDate;
import org.joda.time.Years;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Calendar;

import es.zenravia.daga.BuildConfig;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGRecord;

public class Utils {

    /**
     * A DKV user is one who entered through the company login, which stores the DKV user id.
     * PreferenceUtil.clearAll writes "" there, which ends the DKV session.
     */
    public static boolean isDkvUser() {
        // Both parts are needed: with DKV_ENABLED false any stored id is ignored, and
        // TextUtils.isEmpty treats both a null and an empty id as no session.
        return AppConstants.DKV_ENABLED && !TextUtils.isEmpty(PreferenceUtil.getPrefDkvUser());
    }

    public static boolean isPhilco() {
        // BuildConfig.FLAVOR is fixed when the app is built, so each flavour check gives the same
        // answer for the whole run.
        return AppConstants.PRODUCT_FLAVOR_PHILCO.equals(BuildConfig.FLAVOR);
    }

    public static boolean isDoctivi() {
        return AppConstants.PRODUCT_FLAVOR_DOCTIVI.equals(BuildConfig.FLAVOR);
    }

    public static boolean isLifevit() {
        return AppConstants.PRODUCT_FLAVOR_LIFEVIT.equals(BuildConfig.FLAVOR);
    }

    public static boolean isPronokal() {
        return AppConstants.PRODUCT_FLAVOR_PRONOKAL.equals(BuildConfig.FLAVOR);
    }

    /**
     * Same check as the login form.
     */
    public static boolean isEmailValid(String email) {
        // A null email returns false before reaching the matcher, which would throw on null.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Big-endian: {0, 0, 0x02, 0xD5} gives 725. Callers pad shorter values with leading zeros.
     */
    public static int bytesToInt(byte[] bytes) {
        // ByteBuffer reads exactly the first four bytes: fewer than four throws
        // BufferUnderflowException, and any bytes beyond four are ignored.
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * Whole years from the birth date (epoch milliseconds) to today.
     */
    public static int getAge(long birthDate) {
        // yearsBetween counts only completed years between local dates, so the age rises only once
        // this year's birthday is reached; a birth date in the future gives a negative number.
        return Years.yearsBetween(new LocalDate(birthDate), new LocalDate()).getYears();
    }

    /**
     * Height in cm as metres with two decimals, e.g. 175 gives "1.75".
     */
    public static String getMeters(int cms) {
        // The 100.0 forces floating division (cms / 100 would give 1 for 175), and DecimalFormat
        // follows the default locale, so the result may read "1,75".
        return new DecimalFormat("0.00").format(cms / 100.0);
    }

    /**
     * One decimal in the default locale, so the separator may be a comma.
     */
    public static String formatToString(double value) {
        return String.format("%.1f", value);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Year and day of year are compared as each Calendar holds them in its own time zone, so
        // two calendars set to the same instant in different zones can compare as different days.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Device type (AppConstants.DEVICE_*) that produces records of the given type (DGRecord.DEV_*).
     */
    public static int getDeviceForDataType(int dataType) {
        // Steps, sleep and heart rate all map to the bracelet. Any unlisted type gives
        // DEVICE_NONE, which getDeviceIconForDataType draws with the tensiometer icon.
        switch (dataType) {
            case DGRecord.DEV_TENSIOMETER:
                return AppConstants.DEVICE_TENSIOMETER;
            case DGRecord.DEV_STEPS:
            case DGRecord.DEV_SLEEP:
            case DGRecord.DEV_HEART_RATE_MONITOR:
                return AppConstants.DEVICE_BRACELET_ALL;
            case DGRecord.DEV_BABY_TEMPERATURE_MONITOR:
                return AppConstants.DEVICE_BABY_TEMP;
            case DGRecord.DEV_BODY_TEMPERATURE:
                return AppConstants.DEVICE_THERMOMETER;
            case DGRecord.DEV_WEIGHTSCALE:
                return AppConstants.DEVICE_WEIGHT_SCALE;
            case DGRecord.DEV_OXIMETER:
                return AppConstants.DEVICE_OXIMETER;
            case DGRecord.DEV_PILL_TAKER:
                return AppConstants.DEVICE_PILL_TAKER;
            default:
                return AppConstants.DEVICE_NONE;
        }
    }

    public static String getDeviceNameForDataType(int dataType, Context context) {
        switch (dataType) {
            case DGRecord.DEV_STEPS:
                return context.getString(R.string.title_bracelet_main);
            case DGRecord.DEV_SLEEP:
                return context.getString(R.string.title_bracelet_sleep);
            case DGRecord.DEV_HEART_RATE_MONITOR:
                return context.getString(R.string.title_bracelet_heart_rate);
            case DGRecord.DEV_BABY_TEMPERATURE_MONITOR:
                return context.getString(R.string.title_babytemp_main);
            case DGRecord.DEV_BODY_TEMPERATURE:
                return context.getString(R.string.title_thermometer_main);
            case DGRecord.DEV_WEIGHTSCALE:
                return context.getString(R.string.title_weightscale_main);
            case DGRecord.DEV_OXIMETER:
                return context.getString(R.string.title_oximeter_main);
            case DGRecord.DEV_PILL_TAKER:
                return context.getString(R.string.title_pillreminder_main);
            default:
                // The default also covers DEV_TENSIOMETER, which has no case of its own.
                return context.getString(R.string.title_tensiometer_main);
        }
    }

    public static Drawable getDeviceIconForDataType(int dataType, Context context) {
        int icon;
        // Switching on the device rather than the record type lets the three bracelet record types
        // share one icon; DEVICE_TENSIOMETER and DEVICE_NONE both fall to the default.
        switch (getDeviceForDataType(dataType)) {
            case AppConstants.DEVICE_BRACELET_ALL:
                icon = R.drawable.ic_device_bracelet;
                break;
            case AppConstants.DEVICE_BABY_TEMP:
                icon = R.drawable.ic_device_babytemp;
                break;
            case AppConstants.DEVICE_THERMOMETER:
                icon = R.drawable.ic_device_thermometer;
                break;
            case AppConstants.DEVICE_WEIGHT_SCALE:
                icon = R.drawable.ic_device_weightscale;
                break;
            case AppConstants.DEVICE_OXIMETER:
                icon = R.drawable.ic_device_oximeter;
                break;
            case AppConstants.DEVICE_PILL_TAKER:
                icon = R.drawable.ic_device_pilltaker;
                break;
            default:
                icon = R.drawable.ic_device_tensiometer;
                break;
        }
        return ContextCompat.getDrawable(context, icon);
    }
}
