/*
 * Bundles a token, a list of key/value settings and a list of contacts, and toJson turns them into
 * a JSON request body by string concatenation instead of a serializer. toJson reads through the
 * getters and calls size() on each list, so both lists must be non-null when it runs.
 */
package es.zenravia.daga.utils.models.ApiPetitions;

import es.zenravia.daga.utils.models.Contact;
import es.zenravia.daga.utils.models.Settings;

import java.util.List;

public class SendOximeterSettings {
    private String token;
    private List<Settings> settings;
    private List<Contact> contacts;

    public SendOximeterSettings(String token, List<Settings> settings, List<Contact> contacts) {
        this.token = token;
        this.settings = settings;
        this.contacts = contacts;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<Settings> getSettings() {
        return settings;
    }

    public void setSettings(List<Settings> settings) {
        this.settings = settings;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public String toJson() {
        String json = "";
        int indexAux = 0;

        json += "{";//open body

        json += "\"token\" : \"" + escape(getToken()) + "\",";

        // All settings go into one object inside a one-element array, with a comma after every
        // entry whose index is not the last. Keys and values skip escape, and values get no
        // quotes, so keys a and b with values 1 and 2 give [{"a" : 1,"b" : 2}]. With an empty
        // list, lastSetting is -1 and the result is [{}].
        json += "\"settings\" : [{";
        indexAux = 0;
        int lastSetting = getSettings().size() - 1;
        for (Settings setting : getSettings()) {
            if (indexAux != lastSetting) {
                json += "\"" + setting.getKey() + "\" : " + setting.getValue() + ",";
            } else {
                json += "\"" + setting.getKey() + "\" : " + setting.getValue();
            }
            indexAux++;
        }
        json += "}],";

        indexAux = 0;
        // Each contact becomes its own object with mail and name. For an empty list, lastContact
        // is -1, the loop never runs and the output is an empty array.
        int lastContact = getContacts().size() - 1;
        json += "\"contacts\" : [";
        for (Contact contact : getContacts()) {
            if (indexAux != lastContact) {
                // Because the escaped text is wrapped in quotes here, a null email or name ends up
                // as the quoted text null, not as JSON null.
                json += "{\"mail\" : \"" + escape(contact.getEmail()) + "\",";
                json += "\"name\" : \"" + escape(contact.getName()) + "\"},";
            } else {
                json += "{\"mail\" : \"" + escape(contact.getEmail()) + "\",";
                json += "\"name\" : \"" + escape(contact.getName()) + "\"}";
            }

            indexAux++;
        }
        json += "]}"; //close body

        return json;
    }

    // Escapes characters that would break a JSON string literal; null stays "null"
    private static String escape(String value) {
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled a second time.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
