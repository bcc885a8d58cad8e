package es.zenravia.daga.utils.models;

import com.google.gson.annotations.SerializedName;

/**
 * A prescription contact as the REST server reads and writes it: {"name": .., "mail": ..}, the
 * same keys SendOximeterSettings writes.
 */
public class Contact {
    @SerializedName("name")
    private String name;
    @SerializedName("mail")
    private String email;

    public Contact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
