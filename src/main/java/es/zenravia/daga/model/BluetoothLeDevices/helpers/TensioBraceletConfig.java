/*
 * Holds two flags, automatic measurements and left-handedness, behind plain getters and setters;
 * both start false, the Java default for boolean fields, until a setter changes them.
 */
package es.zenravia.daga.model.BluetoothLeDevices.helpers;

public class TensioBraceletConfig {
    boolean automaticMeasurementsEnabled;
    boolean isLeftHanded;

    public boolean isAutomaticMeasurementsEnabled() {
        return automaticMeasurementsEnabled;
    }

    public void setAutomaticMeasurementsEnabled(boolean automaticMeasurementsEnabled) {
        this.automaticMeasurementsEnabled = automaticMeasurementsEnabled;
    }

    public boolean isLeftHanded() {
        return isLeftHanded;
    }

    public void setLeftHanded(boolean leftHanded) {
        isLeftHanded = leftHanded;
    }
}
