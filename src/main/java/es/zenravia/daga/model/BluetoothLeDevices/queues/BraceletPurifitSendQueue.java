/*
 * Sends queued commands to a bracelet device one at a time from a background thread. addToQueue
 * stores an integer action code with an optional object argument; run polls every 200 ms, and when
 * no action is in flight it takes the oldest item, marks the queue busy, records the start time
 * and calls the send method mapped to that code. Many codes come in on/off pairs that call one
 * method with true or false. The busy flag is released by taskFinished or after 60 seconds, and
 * queueFinished stops intake and ends the loop.
 */
package es.zenravia.daga.model.BluetoothLeDevices.queues;

import android.util.Log;

import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;

import java.util.concurrent.LinkedBlockingQueue;

public class BraceletPurifitSendQueue extends Thread {
    private static final String TAG = BraceletPurifitSendQueue.class.getSimpleName();

    // Variables
    private volatile LinkedBlockingQueue<BraceletPurifitQueueItem> sendQueue = new LinkedBlockingQueue<>();
    private DGBleDeviceBraceletAT500 dgBleDeviceBracelet;
    /**
     * Never reset once queueFinished sets it.
     */
    private volatile boolean finished;
    /**
     * Blocks a new command while one is pending; written by run and by taskFinished from other
     * threads.
     */
    private volatile boolean queueIsBusy = false;
    /**
     * Milliseconds at which the current item was taken; touched only on the run thread.
     */
    private long timeLaunched = 0;

    public BraceletPurifitSendQueue(DGBleDeviceBraceletAT500 dgBleDeviceBracelet) {
        this.dgBleDeviceBracelet = dgBleDeviceBracelet;
        this.finished = false;      // Starts unfinished
    }

    /**
     * The 0 is autoboxed to an Integer and stored as the item's object; only codes 32 and 33 read
     * the object.
     */
    public void addToQueue(int action) {
        this.addToQueue(action, 0);
    }
    public void addToQueue(int action, Object object) {
        // After queueFinished, new items are dropped without notice.
        if (!finished) {
            sendQueue.add(new BraceletPurifitQueueItem(action, object));
        }
    }

    /**
     * Must follow each action's completion, otherwise the next item is held until the 60-second
     * timeout.
     */
    public void taskFinished() {
        Log.d(TAG, "Bracelet action finished.");
        queueIsBusy = false;
    }

    /**
     * The loop sees the flag at its next check and exits; items still in sendQueue are never sent.
     */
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
                        BraceletPurifitQueueItem nextItem = sendQueue.take();
                        // Set right after the take so the next poll waits instead of sending a
                        // second command; the size check, with this thread as the only taker,
                        // means take does not block.
                        queueIsBusy = true;
                        timeLaunched = System.currentTimeMillis();
                        Log.d(TAG, "Sending action to bracelet: " + nextItem.action);
                        // Will process it according to action
                        switch (nextItem.action) {
                            // Codes with no case, such as 23 to 28, send nothing but still leave
                            // the queue busy until it is released.
                            case 0:
                                dgBleDeviceBracelet.sendTestInstruction();
                                break;
                            case 1:
                                dgBleDeviceBracelet.sendQueryDaySteps();
                                break;
                            case 2:
                                // Always passes 0; the item's object is ignored here.
                                dgBleDeviceBracelet.sendRequestData(0);
                                break;
                            case 3:
                                // Codes 3 and 4 call one method with true and false; pairs 5/6,
                                // 7/8, 13/14, 15/16, 17/18 and 19/20 follow the same pattern.
                                dgBleDeviceBracelet.sendCurrentHeartRate(true);
                                break;
                            case 4:
                                dgBleDeviceBracelet.sendCurrentHeartRate(false);
                                break;
                            case 5:
                                dgBleDeviceBracelet.sendStartOrFinishExercise(true);
                                break;
                            case 6:
                                dgBleDeviceBracelet.sendStartOrFinishExercise(false);
                                break;
                            case 7:
                                dgBleDeviceBracelet.sendStartOrFinishAutoSteps(true);
                                break;
                            case 8:
                                dgBleDeviceBracelet.sendStartOrFinishAutoSteps(false);
                                break;
                            case 9:
                                dgBleDeviceBracelet.sendUserHeight();
                                break;
                            case 10:
                                dgBleDeviceBracelet.sendUserWeight();
                                break;
                            case 11:
                                dgBleDeviceBracelet.sendCurrentDatetime();
                                break;
                            case 12:
                                dgBleDeviceBracelet.sendFindDevice();
                                break;
                            case 13:
                                dgBleDeviceBracelet.sendSettingFindPhone(true);
                                break;
                            case 14:
                                dgBleDeviceBracelet.sendSettingFindPhone(false);
                                break;
                            case 15:
                                dgBleDeviceBracelet.sendSettingAntiTheft(true);
                                break;
                            case 16:
                                dgBleDeviceBracelet.sendSettingAntiTheft(false);
                                break;
                            case 17:
                                dgBleDeviceBracelet.sendSettingMonitorHeartRate(true);
                                break;
                            case 18:
                                dgBleDeviceBracelet.sendSettingMonitorHeartRate(false);
                                break;
                            case 19:
                                dgBleDeviceBracelet.sendSettingShowHourWhenRisingArm(true);
                                break;
                            case 20:
                                dgBleDeviceBracelet.sendSettingShowHourWhenRisingArm(false);
                                break;
                            case 21:
                                dgBleDeviceBracelet.sendPushNotificationArrived();
                                break;
                            case 22:
                                dgBleDeviceBracelet.sendUpdateTargetSteps();
                                break;
                            case 29:
                                // Code 29 passes 0x01 and code 30 passes 0x00 to the same
                                // distance-unit setter.
                                dgBleDeviceBracelet.sendSettingDistanceUnit(0x01);
                                break;
                            case 30:
                                dgBleDeviceBracelet.sendSettingDistanceUnit(0x00);
                                break;
                            case 31:
                                dgBleDeviceBracelet.sendUpdateSedentary();
                                break;
                            case 32:
                                // A non-Integer object, null included, skips the call while the
                                // queue stays busy; for example addToQueue(32, "7") sends nothing
                                // and holds the next item until taskFinished or the timeout.
                                if (nextItem.object instanceof Integer) {
                                    dgBleDeviceBracelet.sendSetAlarm((Integer)nextItem.object);
                                }
                                break;
                            case 33:
                                // Same Integer check as code 32.
                                if (nextItem.object instanceof Integer) {
                                    dgBleDeviceBracelet.sendDisableAlarm((Integer)nextItem.object);
                                }
                                break;
                        }
                    } else {
                        // If was running for more than 1 minute we will cancel this action and continue
                        if (System.currentTimeMillis() - timeLaunched > 60 * 1000) {
                            // With 60 * 1000 = 60,000 ms, an item taken at t=0 is released on the
                            // first poll after t=60,000; it is dropped, not retried.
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
                // The exception is only printed and the loop continues, so interrupting the thread
                // does not stop it.
                inEx.printStackTrace();
            }
        }
    }



    /**
     * One pending request: the action code plus an untyped argument, which run casts only for
     * codes 32 and 33.
     */
    protected class BraceletPurifitQueueItem {
        // Variables
        public int action;
        public Object object;

        // Constructor
        public BraceletPurifitQueueItem(int action, Object object) {
            this.action = action;
            this.object = object;
        }
    }
}
