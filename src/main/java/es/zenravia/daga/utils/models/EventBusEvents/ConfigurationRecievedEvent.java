package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.Contact;
import es.zenravia.daga.utils.models.Settings;

import java.util.List;

/**
 * Gson fills it straight from the "object" of the oximeter settings reply.
 */
public class ConfigurationRecievedEvent {
    List<Settings> settings;
    List<Contact> contacts;

    public ConfigurationRecievedEvent(List<Settings> settings, List<Contact> contacts) {
        this.settings = settings;
        this.contacts = contacts;
    }
}
