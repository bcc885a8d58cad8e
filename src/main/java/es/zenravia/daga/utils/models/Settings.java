package es.zenravia.daga.utils.models;

/**
 * One stored setting as the server's settings/get returns it: {"key": .., "value": ..}.
 */
public class Settings {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
