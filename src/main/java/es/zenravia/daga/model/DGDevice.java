package es.zenravia.daga.model;

/**
 * A BLE device seen by the app, stored in the Devices table; uuid is its Bluetooth address and
 * type an AppConstants.DEVICE_* value.
 */
public class DGDevice {

    private int id;
    private int type;
    private String uuid;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
