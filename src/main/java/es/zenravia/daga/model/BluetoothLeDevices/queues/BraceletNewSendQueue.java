/*
 * Sends commands to a bracelet device one at a time from a background thread. Callers enqueue
 * integer action codes, with an optional day offset, through addToQueue; run polls every 200 ms,
 * and when nothing is in flight it takes the oldest item, marks the queue busy, records the start
 * time and calls the matching send method. The busy flag is cleared by taskFinished, which a
 * caller must invoke when the action completes, or by a 60-second timeout. queueFinished stops
 * both intake and the loop, and the thread must be started before anything is sent.
 */
package es.zenravia.daga.model.BluetoothLeDevices.queues;

import android.util.Log;

import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT250;

import java.util.concurrent.LinkedBlockingQueue;

public class BraceletNewSendQueue extends Thread {
    private static final String TAG = BraceletNewSendQueue.class.getSimpleName();

    // Variables
    private volatile LinkedBlockingQueue<BraceletNewQueueItem> sendQueue = new LinkedBlockingQueue<>();
    private DGBleDeviceBraceletAT250 dgBleDeviceBracelet;
    /**
     * Set once by queueFinished and never reset, so a stopped queue cannot run again.
     */
    private volatile boolean finished;
    /**
     * True from the moment an item is taken until taskFinished or the timeout clears it; it is
     * shared between the run thread and callers of taskFinished.
     */
    private volatile boolean queueIsBusy = false;
    /**
     * Start time in milliseconds of the current action; only the run thread reads or writes it.
     */
    private long timeLaunched = 0;

    public BraceletNewSendQueue(DGBleDeviceBraceletAT250 dgBleDeviceBracelet) {
        this.dgBleDeviceBracelet = dgBleDeviceBracelet;
        this.finished = false;      // Starts unfinished
    }

    public void addToQueue(int action) {
        this.addToQueue(action, 0);
    }
    public void addToQueue(int action, int daysAgo) {
        // Items added after queueFinished are dropped silently.
        if (!finished) {
            sendQueue.add(new BraceletNewQueueItem(action, daysAgo));
        }
    }

    /**
     * Frees the queue for the next item; without this call the next action waits for the 60-second
     * timeout.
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
                        BraceletNewQueueItem nextItem = sendQueue.take();
                        // Marking busy right after the take stops the next pass from sending a
                        // second command; because only run removes items, the earlier size check
                        // means take returns without waiting.
                        queueIsBusy = true;
                        timeLaunched = System.currentTimeMillis();
                        Log.d(TAG, "Sending action to bracelet: " + nextItem.action);
                        // Will process it according to action
                        switch (nextItem.action) {
                            // A code with no case, such as 9 to 13, sends nothing, yet the queue
                            // stays busy until taskFinished or the timeout.
                            case 0:
                                dgBleDeviceBracelet.sendGetTime();
                                break;
                            case 1:
                                dgBleDeviceBracelet.sendSetTime();
                                break;
                            case 2:
                                dgBleDeviceBracelet.sendGetPersonalInfo();
                                break;
                            case 3:
                                dgBleDeviceBracelet.sendPersonalInfo();
                                break;
                            case 4:
                                // Only this action uses daysAgo; every other action ignores it.
                                dgBleDeviceBracelet.sendGetActivityData(nextItem.daysAgo);
                                break;
                            case 5:
                                dgBleDeviceBracelet.sendTargetSteps();
                                break;
                            case 6:
                                dgBleDeviceBracelet.sendGetTargetSteps();
                                break;
                            case 7:
                                dgBleDeviceBracelet.sendGetActivityDataDistribution();
                                break;
                            case 8:
                                dgBleDeviceBracelet.sendStartRealTimeActivityData();
                                break;
                            case 15:
                                dgBleDeviceBracelet.sendGetFirmwareVersionNumber();
                                break;
                            case 14:
                                dgBleDeviceBracelet.sendUpdateFirmware();
                                break;
                        }
                    } else {
                        // If was running for more than 1 minute we will cancel this action and continue
                        if (System.currentTimeMillis() - timeLaunched > 60 * 1000) {
                            // Example: an item taken at t=0 is released on the first poll after
                            // 60,000 ms, at most about 200 ms later given the sleep; the stuck
                            // action is not retried.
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
                // An interrupt is only printed and the loop keeps running; only queueFinished ends
                // it.
                inEx.printStackTrace();
            }
        }
    }



    /**
     * One pending request; as a non-static inner class, each item keeps a reference to its queue.
     */
    protected class BraceletNewQueueItem {
        // Variables
        public int action;
        public int daysAgo;

        // Constructor
        public BraceletNewQueueItem(int action, int daysAgo) {
            this.action = action;
            this.daysAgo = daysAgo;
        }
    }
}
