/*
 * Wraps the reminder list given to the constructor. getReminders returns that same list reference,
 * so anything that changes the list also changes what the event carries.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.Reminder;

import java.util.List;

public class RemindersCalendarLoadEvent {
    List<Reminder> reminders;

    public RemindersCalendarLoadEvent(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }
}
