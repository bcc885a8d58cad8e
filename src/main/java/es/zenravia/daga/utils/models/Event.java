/*
 * Describes a repeating dose schedule and expands it into a list of concrete date-times when the
 * object is built. The constructor stores the fields and then calls generateNextDosis, which reads
 * dateStart, dateEnd, hour, minutes, each and repeatType. Setters change the fields but do not
 * rebuild the list, so getNextDosises keeps the dates computed from the original values.
 */
package es.zenravia.daga.utils.models;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Event {

    public static final String COLOR_DARKBLUE = "#5b5bef";
    public static final String COLOR_RED = "#f24040";
    public static final String COLOR_GREEN = "#5fff67";
    public static final String COLOR_CYAN = "#2d72b5";
    public static final String COLOR_YELLOW = "#ffff55";
    public static final int EACH_HOURS = 0;
    public static final int EACH_DAYS = 1;

    String name;
    DateTime dateStart;
    DateTime dateEnd;

    int hour;
    int minutes;
    /**
     * Step between doses, in hours or days according to repeatType; it must be positive for the
     * generation loop to move toward dateEnd.
     */
    int each;
    int repeatType;
    List<DateTime> nextDosis;

    String color;

    public Event(String name, DateTime dateStart, DateTime dateEnd, int hour, int minutes, int each, int repeatType, String color) {
        this.name = name;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.hour = hour;
        this.minutes = minutes;
        this.each = each;
        this.repeatType = repeatType;
        this.color = color;
        generateNextDosis();

    }

    /**
     * Picks a first dose, then adds doses one step apart until it reaches one that is not before
     * dateEnd, and keeps that last one too. The first dose is dateStart at hour:minutes if that
     * moment is still ahead of now, otherwise today at hour:minutes. Example: a future dateStart
     * of 1 Jan, hour 8, minutes 30, each 12, EACH_HOURS and dateEnd 2 Jan 10:00 give 1 Jan 08:30,
     * 1 Jan 20:30, 2 Jan 08:30 and 2 Jan 20:30.
     */
    private void generateNextDosis() {
        nextDosis = new ArrayList<>();
        DateTime today = new DateTime();

        if (today.isBefore(this.dateStart.withHourOfDay(hour).withMinuteOfHour(minutes))) {
            DateTime dt = this.dateStart.withHourOfDay(hour).withMinuteOfHour(minutes).withHourOfDay(hour).withMinuteOfHour(minutes);
            nextDosis.add(dt);
            do {
                // Any repeatType other than EACH_HOURS is treated as days.
                if (this.repeatType == EACH_HOURS) {
                    dt = dt.plusHours(each);
                } else {
                    dt = dt.plusDays(each);
                }
                nextDosis.add(dt);
            } while (dt.isBefore(dateEnd));
        } else {
            DateTime dt = today.withHourOfDay(hour).withMinuteOfHour(minutes);
            nextDosis.add(dt);
            do {
                if (this.repeatType == EACH_HOURS) {
                    dt = dt.plusHours(each);
                } else {
                    dt = dt.plusDays(each);
                }
                nextDosis.add(dt);
            } while (dt.isBefore(dateEnd));
        }
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public int getEach() {
        return each;
    }

    public void setEach(int each) {
        this.each = each;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public DateTime getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(DateTime dateEnd) {
        this.dateEnd = dateEnd;
    }

    public DateTime getDateStart() {
        return dateStart;
    }

    public void setDateStart(DateTime dateStart) {
        this.dateStart = dateStart;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<DateTime> getNextDosises() {
        return nextDosis;
    }

    public void setNextDosises(List<DateTime> nextDosis) {
        this.nextDosis = nextDosis;
    }

    /**
     * Returns the first generated dose; construction always adds at least one entry, but a list
     * passed to setNextDosises may be empty.
     */
    public DateTime getNextDosis() {
        return this.nextDosis.get(0);
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + name + '\'' +
                '}';
    }
}
