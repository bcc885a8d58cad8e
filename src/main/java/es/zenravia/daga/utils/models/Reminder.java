/*
 * Holds one scheduled reminder tied to a prescription: its time value, name, description, colour
 * tag and an integer state. Gson maps idReminder and idPrescripion to the lower-case keys
 * idreminder and idprescription. The state is read through three predicates, and colour is
 * resolved through the nested Color enum in the same way Prescription does it.
 */
package es.zenravia.daga.utils.models;

import com.google.gson.annotations.SerializedName;

public class Reminder {
    @SerializedName("idreminder")
    private int idReminder;
    @SerializedName("idprescription")
    private int idPrescripion;
    private long datereminder;
    private String name;
    private String description;
    private int colour;
    /**
     * The predicates recognise 0, 1 and 2; for any other value isChecked, isPast and isDue all
     * return false.
     */
    private int state;

    public Reminder(int idReminder, int idPrescripion, long datereminder, String name, String description, int colour, int state) {
        this.idReminder = idReminder;
        this.idPrescripion = idPrescripion;
        this.datereminder = datereminder;
        this.name = name;
        this.description = description;
        this.colour = colour;
        this.state = state;
    }

    public int getIdReminder() {
        return idReminder;
    }

    public void setIdReminder(int idReminder) {
        this.idReminder = idReminder;
    }

    public int getIdPrescripion() {
        return idPrescripion;
    }

    public void setIdPrescripion(int idPrescripion) {
        this.idPrescripion = idPrescripion;
    }

    public long getDatereminder() {
        return datereminder;
    }

    public void setDatereminder(long datereminder) {
        this.datereminder = datereminder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getColour() {
        return colour;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Tags 1 to 5 select C1 to C5; an unknown tag returns C1's code, so colour 0 gives "#f24040".
     */
    public String getHexColour() {
        if (colour == Reminder.Color.C1.tag) {
            return Reminder.Color.C1.getHexCode();
        } else if (colour == Reminder.Color.C2.tag) {
            return Reminder.Color.C2.getHexCode();
        } else if (colour == Reminder.Color.C3.tag) {
            return Reminder.Color.C3.getHexCode();
        } else if (colour == Reminder.Color.C4.tag) {
            return Reminder.Color.C4.getHexCode();
        } else if (colour == Reminder.Color.C5.tag) {
            return Reminder.Color.C5.getHexCode();
        }
        return Reminder.Color.C1.getHexCode();
    }

    /**
     * Each predicate tests one exact state value, so at most one of the three is true for a given
     * reminder.
     */
    public boolean isChecked() {
        return this.state == 0;
    }

    public boolean isPast() {
        return this.state == 1;
    }

    public boolean isDue() {
        return this.state == 2;
    }

    /**
     * Same tag-to-hex pairs as Prescription.Color, in the same order, so a tag stored for a
     * prescription resolves to the same colour here.
     */
    public enum Color {
        C1(1, "#f24040"),
        C2(2, "#5fff67"),
        C3(3, "#2d72b5"),
        C4(4, "#ffff55"),
        C5(5, "#5b5bef");

        private final int tag;
        private final String hexCode;

        Color(int tag, String hexCode) {
            this.tag = tag;
            this.hexCode = hexCode;

        }

        public int getTag() {
            return tag;
        }

        public String getHexCode() {
            return hexCode;
        }

        /**
         * Prints the tag number, not the constant name.
         */
        @Override
        public String toString() {
            return tag + "";
        }
    }
}
