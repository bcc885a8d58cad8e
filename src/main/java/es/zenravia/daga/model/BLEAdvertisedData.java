/*
 * Pairs a list of UUIDs with a name; the constructor keeps the list reference as given, so later
 * changes to the caller's list show through getUuids.
 */
package es.zenravia.daga.model;

import java.util.List;
import java.util.UUID;

public class BLEAdvertisedData {
    private List<UUID> mUuids;
    private String mName;

    public BLEAdvertisedData(List<UUID> uuids, String name){
        mUuids = uuids;
        mName = name;
    }

    public List<UUID> getUuids(){
        return mUuids;
    }

    public String getName(){
        return mName;
    }
}
