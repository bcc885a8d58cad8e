package es.zenravia.daga.model.BluetoothLeDevices.queues;

import android.util.Log;

import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.BluetoothLeDevices.helpers.TensioBraceletConfig;
import es.zenravia.daga.model.BluetoothLeDevices.helpers.TensioBraceletMeasurementInterval;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker thread that sends one tensiometer-bracelet command at a time. It takes the next item only
 * after taskFinished clears the busy flag or the previous command has run longer than one minute.
 * The last command sent tells the device how to read the replies.
 */
public class TensiobraceletSendQueue extends Thread {
    private static final String TAG = TensiobraceletSendQueue.class.getSimpleName();

    // Variables
    private volatile LinkedBlockingQueue<TensiobraceletQueueItem> sendQueue = new LinkedBlockingQueue<>();
    private DGBleDeviceTensiometerBracelet dgBleDeviceTensiometerBracelet;
    private volatile boolean finished;
    private volatile boolean queueIsBusy = false;
    private long timeLaunched = 0;
    private volatile int lastCommandSent = DGBleDeviceTensiometerBracelet.ACTION_NONE;

    public TensiobraceletSendQueue(DGBleDeviceTensiometerBracelet dgBleDeviceTensiometerBracelet) {
        this.dgBleDeviceTensiometerBracelet = dgBleDeviceTensiometerBracelet;
        this.finished = false;      // Starts unfinished
    }

    public void addToQueue(int action) {
        this.addToQueue(action, null);
    }

    /**
     * The object is a Long date for ACTION_SET_DATE, a TensioBraceletMeasurementInterval for
     * ACTION_PROGRAM_AUTOMATIC_MEASUREMENTS and a TensioBraceletConfig for ACTION_SETUP. Items are
     * dropped once queueFinished has run.
     */
    public void addToQueue(int action, Object object) {
        if (!finished) {
            sendQueue.add(new TensiobraceletQueueItem(action, object));
        }
    }

    public int getLastCommandSent() {
        return lastCommandSent;
    }

    public void taskFinished() {
        Log.d(TAG, "Tensiobracelet action finished.");
        queueIsBusy = false;
    }

    public void queueFinished() {
        this.finished = true;
    }

    public void run() {

        // While not finished
        while (!finished) {
            try {
                // If it has pending elements
                if (sendQueue.size() > 0 && !finished) {
                    // If not busy and not finished
                    if (!queueIsBusy && !finished) {
                        // Extracts the first element and marks queue as busy
                        TensiobraceletQueueItem nextItem = sendQueue.take();
                        queueIsBusy = true;
                        timeLaunched = System.currentTimeMillis();
                        lastCommandSent = nextItem.action;
                        Log.d(TAG, "Sending action to tensiobracelet: " + nextItem.action);
                        // Will process it according to action
                        switch (nextItem.action) {
                            case DGBleDeviceTensiometerBracelet.ACTION_SET_DATE:
                                dgBleDeviceTensiometerBracelet.sendSetDate((Long) nextItem.object);
                                break;
                            case DGBleDeviceTensiometerBracelet.ACTION_START_MEASUREMENT:
                                dgBleDeviceTensiometerBracelet.sendStartMeasurement();
                                break;
                            case DGBleDeviceTensiometerBracelet.ACTION_GET_BLOOD_PRESSURE_HISTORY_DATA:
                                dgBleDeviceTensiometerBracelet.sendGetBloodPressureHistoryData();
                                break;
                            case DGBleDeviceTensiometerBracelet.ACTION_RETURN:
                                dgBleDeviceTensiometerBracelet.sendReturn();
                                break;
                            case DGBleDeviceTensiometerBracelet.ACTION_PROGRAM_AUTOMATIC_MEASUREMENTS:
                                dgBleDeviceTensiometerBracelet.sendProgramAutomaticMeasurements((TensioBraceletMeasurementInterval) nextItem.object);
                                break;
                            case DGBleDeviceTensiometerBracelet.ACTION_DEACTIVATE_AUTOMATIC_MEASUREMENTS:
                                dgBleDeviceTensiometerBracelet.sendDeactivateAutomaticMeasurements();
                                break;
                            case DGBleDeviceTensiometerBracelet.ACTION_SETUP:
                                dgBleDeviceTensiometerBracelet.sendSetup((TensioBraceletConfig) nextItem.object);
                                break;
                        }
                    } else {
                        // If was running for more than 1 minute we will cancel this action and continue
                        if (System.currentTimeMillis() - timeLaunched > 60 * 1000) {
                            Log.d(TAG, "Interrupted action because it was taking too long!");
                            queueIsBusy = false;
                        }
                        // Sleeps 200 milliseconds
                        Thread.sleep(200);
                    }
                } else {
                    // Sleeps 200 milliseconds
                    Thread.sleep(200);
                }
            } catch (InterruptedException inEx) {
                inEx.printStackTrace();
            }
        }
    }

    protected class TensiobraceletQueueItem {
        // Variables
        public int action;
        public Object object;

        // Constructor
        public TensiobraceletQueueItem(int action, Object object) {
            this.action = action;
            this.object = object;
        }
    }
}
