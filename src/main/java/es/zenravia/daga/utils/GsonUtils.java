package es.zenravia.daga.utils;

import com.google.gson.Gson;

public class GsonUtils {

    private static final Gson gson = new Gson();

    /**
     * JSON of the object's fields, named as their @SerializedName says.
     */
    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
