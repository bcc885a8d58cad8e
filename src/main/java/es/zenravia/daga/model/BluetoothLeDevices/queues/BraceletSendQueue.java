package es.zenravia.daga.model.BluetoothLeDevices.queues;

import android.util.Log;

import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT150;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker thread that sends one command at a time, keyed by action name. It waits for taskFinished
 * or a one-minute timeout before taking the next item.
 */
public class BraceletSendQueue extends Thread {
    private static final String TAG = BraceletSendQueue.class.getSimpleName();

    // Variables
    private volatile LinkedBlockingQueue<BraceletQueueItem> sendQueue = new LinkedBlockingQueue<>();
    private DGBleDeviceBraceletAT150 dgBleDeviceBraceletAT150;
    private volatile boolean finished;
    private volatile boolean queueIsBusy = false;
    private long timeLaunched = 0;

    public BraceletSendQueue(DGBleDeviceBraceletAT150 dgBleDeviceBraceletAT150) {
        this.dgBleDeviceBraceletAT150 = dgBleDeviceBraceletAT150;
        this.finished = false;      // Starts unfinished
    }

    /**
     * The startDate is passed on only for "steps" and "sleep"; "synchronizeParams" and
     * "incomingCall" ignore it, though it is still logged. Items are dropped once queueFinished
     * has run.
     */
    public void addToQueue(String action, long startDate) {
        if (!finished) {
            sendQueue.add(new BraceletQueueItem(action, startDate));
        }
    }

    /**
     * Called when the bracelet answers. Until then the next queued action waits, for up to one
     * minute.
     */
    public void taskFinished() {
        Log.d(TAG, "Bracelet action finished.");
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
                        BraceletQueueItem nextItem = sendQueue.take();
                        // The take above returns at once, because only this thread removes items
                        // and the size was checked first.
                        queueIsBusy = true;
                        timeLaunched = System.currentTimeMillis();
                        Log.d(TAG, "Sending action to bracelet: " + nextItem.action + ", date: " + nextItem.startDate);
                        // Will process it according to action
                        switch (nextItem.action) {
                            // Names must match exactly, including case. Any other string sends
                            // nothing yet leaves the queue busy until taskFinished or the timeout.
                            case "synchronizeParams":
                                dgBleDeviceBraceletAT150.sendSynchronizeParameters();
                                break;
                            case "steps":
                                dgBleDeviceBraceletAT150.sendQueryStepCounter(nextItem.startDate);
                                break;
                            case "sleep":
                                dgBleDeviceBraceletAT150.sendQuerySleepCounter(nextItem.startDate);
                                break;
                            case "incomingCall":
                                dgBleDeviceBraceletAT150.sendCallReminder();
                                break;
                        }
                    } else {
                        // If was running for more than 1 minute we will cancel this action and continue
                        if (System.currentTimeMillis() - timeLaunched > 60 * 1000) {
                            // This is checked only while items wait. With an empty queue the busy
                            // flag stays set until taskFinished.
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



    protected class BraceletQueueItem {
        // Variables
        public String action;
        public long startDate;

        // Constructor
        public BraceletQueueItem(String action, long startDate) {
            this.action = action;
            this.startDate = startDate;
        }
    }
}
