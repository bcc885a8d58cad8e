package es.zenravia.daga.utils;

import org.json.JSONTokener;

public class JSONUtils {

    /**
     * Record values are JSON text, which may arrive once more encoded as a JSON string
     * ("{\"steps\":12}"). Such a string is decoded to the JSON text inside; anything else is
     * returned as given.
     */
    public static String convertStandardJSONString(String json) {
        if (json != null && json.trim().startsWith("\"")) {
            try {
                Object value = new JSONTokener(json).nextValue();
                if (value instanceof String) {
                    return (String) value;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
