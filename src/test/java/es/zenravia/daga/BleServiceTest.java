/*
 * Checks that the Bluetooth service, on starting, connects a baby-temperature device whose address
 * is already saved and stores its readings, and that it reconnects the device after the link
 * drops. The peer advertises before the service starts, readings are polled from the local
 * database through lastBabyTemperature, and each step waits on a condition rather than a fixed
 * delay.
 */
package es.zenravia.daga;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.stubs.ble.BabyTempPeer;
import es.zenravia.daga.utils.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest extends AppTest {

    /**
     * Returns 0 while the account has no baby-temperature record, so the waits below keep polling
     * instead of failing on null.
     */
    private int lastBabyTemperature(DBManager db, String token) {
        DGBabyTempRecord last = (DGBabyTempRecord) db.readLastRecordFromToken(token, DGRecord.DEV_BABY_TEMPERATURE_MONITOR);
        return last == null ? 0 : last.getRawTemperature();
    }

    @Test
    public void serviceConnectsAndReconnectsTheSavedDevice() {
        login("ana@example.com", "secret1");
        String token = server.tokenOf("ana@example.com");
        DBManager db = DagaApplication.getInstance().getDbManager();
        BabyTempPeer peer = new BabyTempPeer("00:11:22:33:44:04");
        // paired on an earlier run, and on
        PreferenceUtil.setBabyTempAddress(app, peer.address);
        peer.advertise();
        startBluetoothService();
        BluetoothLeService service = BluetoothLeService.getInstance();
        waitUntil("the saved device is ready", () -> service.getDeviceStatus(peer.address) == 3);
        peer.send(3712, 2450);
        waitUntil("the reading is stored", () -> lastBabyTemperature(db, token) == 3712);

        peer.disconnect();
        waitUntil("the link is lost", () -> service.getDeviceAddressIfConnected(4) == null);
        // what the service's 30-minute round does for a saved device that is not connected
        service.tryToConnectToSavedBabyTemp();
        // The reconnection must reach the same status 3 as the first connection, and the new
        // reading 3805 must replace 3712 as the latest record.
        waitUntil("the device is back", () -> service.getDeviceStatus(peer.address) == 3);
        peer.send(3805, 2450);
        waitUntil("the new reading is stored", () -> lastBabyTemperature(db, token) == 3805);
    }
}
