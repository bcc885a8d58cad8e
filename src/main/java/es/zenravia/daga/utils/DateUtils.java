/*
 * Keeps one process-wide calendar cursor in static fields. init sets it from the current time or a
 * timestamp, nextMonth and lastMonth move it one month at a time while keeping the selected day in
 * range, and getCurrMonthName renders its month. Reminders are stored alongside as a plain list.
 * init must run before stepping, because currDate starts out null.
 */
package es.zenravia.daga.utils;

import es.zenravia.daga.utils.models.Reminder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtils {

    /**
     * selectedDay is zero-based, so the 1st of the month is 0, and maxDays is the length of the
     * current month.
     */
    private static int currMonth, selectedDay, maxDays;
    private static DateTime currDate;
    private static List<Reminder> reminders;

    /**
     * Wraps December to January of the next year, then returns the new month's localized name.
     */
    public static String nextMonth () {
        if (currMonth >= 12) {
            currMonth = 1;
            currDate = currDate.plusYears(1);
        } else {
            currMonth++;
        }
        currDate = currDate.withMonthOfYear(currMonth);
        maxDays = currDate.dayOfMonth().getMaximumValue();
        // Clamps to the month's last day: a selected 31 January (30) becomes 27 in a 28-day
        // February.
        if (selectedDay > currDate.dayOfMonth().getMaximumValue()-1)
            selectedDay = currDate.dayOfMonth().getMaximumValue()-1;
        return DateUtils.getCurrMonthName();
    }

    /**
     * Wraps January back to December of the previous year.
     */
    public static String lastMonth () {
        if (currMonth <= 1) {
            currMonth = 12;
            currDate = currDate.minusYears(1);
        } else {
            currMonth--;
        }
        currDate = currDate.withMonthOfYear(currMonth);
        maxDays = currDate.dayOfMonth().getMaximumValue();
        if (selectedDay > currDate.dayOfMonth().getMaximumValue()-1)
            selectedDay = currDate.dayOfMonth().getMaximumValue()-1;
        return DateUtils.getCurrMonthName();
    }

    public static void init () {
        currDate = new DateTime();
        currMonth = currDate.getMonthOfYear();
        selectedDay = currDate.getDayOfMonth()-1;
        maxDays = currDate.dayOfMonth().getMaximumValue();
        reminders = new ArrayList<>();
    }

    public static void init (Long time) {
        currDate = new DateTime(time);
        currMonth = currDate.getMonthOfYear();
        selectedDay = currDate.getDayOfMonth()-1;
        maxDays = currDate.dayOfMonth().getMaximumValue();
        reminders = new ArrayList<>();
    }

    public static int getCurrMonth() {
        return currMonth;
    }

    /**
     * This and the other setters each store one field only, so currDate, maxDays and selectedDay
     * are not recomputed.
     */
    public static void setCurrMonth(int currMonth) {
        DateUtils.currMonth = currMonth;
    }

    public static int getSelectedDay() {
        return selectedDay;
    }

    public static void setSelectedDay(int selectedDay) {
        DateUtils.selectedDay = selectedDay;
    }

    public static DateTime getCurrDate() {
        return currDate;
    }

    public static void setCurrDate(DateTime currDate) {
        DateUtils.currDate = currDate;
    }

    public static int getMaxDays() {
        return maxDays;
    }

    public static void setMaxDays(int maxDays) {
        DateUtils.maxDays = maxDays;
    }

    /**
     * The pattern "MMMM" gives the full month name in the default locale.
     */
    public static String getCurrMonthName () {
        return DateTimeFormat.forPattern("MMMM").withLocale(Locale.getDefault()).print(currDate);
    }

    /**
     * Stores the caller's list itself, and getAllEvents returns that same reference.
     */
    public static void setEvents (List<Reminder> events) {
        reminders = events;
    }

    public static List<Reminder> getAllEvents () {
        return reminders;
    }
}
