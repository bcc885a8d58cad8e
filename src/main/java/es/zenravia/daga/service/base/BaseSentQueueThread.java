/*
 * Background worker thread that sends health-measurement records from the local database to the
 * servers, one at a time, from an unbounded blocking queue. The constructor loads unsent records
 * into the queue; other code can add more through addRecord or addObject while run is taking
 * items. Each record goes through treatObject to sendRecord, which moves its status from
 * STATUS_NOT_SENT to STATUS_SENT_TO_DAGA through RESTManager.addRecord. For DKV users, steps and
 * sleep records go on to STATUS_SENT_TO_DKV through RESTManager.addRecordDkv. A failed step puts
 * the record back at the tail of the queue, so retries do not keep the original order.
 */
package es.zenravia.daga.service.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class BaseSentQueueThread extends Thread {

    private static final String TAG = BaseSentQueueThread.class.getSimpleName();

    /**
     * Shared by the callers of addRecord and addObject, which may be on other threads, and by run.
     * It holds DGRecord subclasses or arbitrary objects, and treatObject ignores any object that
     * is not one of the seven record types.
     */
    private volatile LinkedBlockingQueue<Object> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Checked only at the top of each loop pass, while take() blocks. Setting it while the queue
     * is empty therefore stops the thread only after one more item arrives and is handled.
     */
    private volatile boolean end = false;

    /**
     * Runs on the thread that creates this object, so the database reads happen there. A single
     * try covers all loads, so an exception from any read or cast abandons every record type after
     * it.
     */
    public BaseSentQueueThread() {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        try {
            // Queue the pending records of every record type (first argument) with the given status (second argument)
            List<DGRecord> list = dbManager.readRecordsWithStatus(DGRecord.DEV_TENSIOMETER, AppConstants.STATUS_NOT_SENT);
            for (DGRecord record : list) {
                // The cast assumes readRecordsWithStatus returns the subclass matching the type
                // code. A mismatch throws ClassCastException, which is caught below. addRecord
                // takes a DGRecord, so the casts do not change how the record is queued.
                addRecord((DGTensiometerRecord) record);
            }
            list = dbManager.readRecordsWithStatus(DGRecord.DEV_STEPS, AppConstants.STATUS_NOT_SENT);
            for (DGRecord record : list) {
                addRecord((DGStepsRecord) record);
            }
            list = dbManager.readRecordsWithStatus(DGRecord.DEV_SLEEP, AppConstants.STATUS_NOT_SENT);
            for (DGRecord record : list) {
                addRecord((DGSleepRecord) record);
            }
            list = dbManager.readRecordsWithStatus(DGRecord.DEV_HEART_RATE_MONITOR, AppConstants.STATUS_NOT_SENT);
            for (DGRecord record : list) {
                addRecord((DGHeartRateRecord) record);
            }
            // Only DKV users have status 1 records reloaded, and only those of types 2 and 3.
            if (Utils.isDkvUser()) {
                // These records are already on the Daga server, and sendRecord sends them through
                // its STATUS_SENT_TO_DAGA branch to DKV.
                list = dbManager.readRecordsWithStatus(DGRecord.DEV_STEPS, AppConstants.STATUS_SENT_TO_DAGA);
                for (DGRecord record : list) {
                    addRecord((DGStepsRecord) record);
                }
                list = dbManager.readRecordsWithStatus(DGRecord.DEV_SLEEP, AppConstants.STATUS_SENT_TO_DAGA);
                for (DGRecord record : list) {
                    addRecord((DGSleepRecord) record);
                }
            }
            list = dbManager.readRecordsWithStatus(DGRecord.DEV_BABY_TEMPERATURE_MONITOR, AppConstants.STATUS_NOT_SENT);
            for (DGRecord record : list) {
                addRecord((DGBabyTempRecord) record);
            }
            list = dbManager.readRecordsWithStatus(DGRecord.DEV_BODY_TEMPERATURE, AppConstants.STATUS_NOT_SENT);
            for (DGRecord record : list) {
                addRecord((DGThermometerRecord) record);
            }
            list = dbManager.readRecordsWithStatus(DGRecord.DEV_WEIGHTSCALE, AppConstants.STATUS_NOT_SENT);
            for (DGRecord record : list) {
                addRecord((DGWeightScaleRecord) record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (!end) {
            try {
                // Blocks until an item is available, so an idle thread uses no CPU.
                Object object = sendQueue.take();
                // Without a non-empty user token, the taken object is put back and retried after a pause.
                if ((PreferenceUtil.getPrefUserToken(DagaApplication.getInstance()) != null)
                        && (PreferenceUtil.getPrefUserToken(DagaApplication.getInstance()).length() != 0)) {
                    // treatObject catches its own errors and requeues the object. The pause
                    // afterwards throttles sending: 100 ms with an active or connecting network,
                    // 1000 ms otherwise.
                    treatObject(object);
                    ConnectivityManager cm = (ConnectivityManager) DagaApplication.getInstance().
                            getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                        Thread.sleep(100);
                    } else
                        Thread.sleep(1000);
                } else {
                    // The object goes back to the tail, so other queued items are tried first. The
                    // 1-second sleep keeps this branch from spinning while no token is stored.
                    sendQueue.add(object);
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // Interruptions of take() or sleep() end up here and the loop simply continues.
                // Only the end flag stops the thread.
                Log.e("Daga-LifeVit", "Error sending object..." + e.getMessage());
            }
        }
    }

    /**
     * Every branch calls the same sendRecord(DGRecord), so the instanceof chain only filters which
     * types are sent. Any other object is dropped silently. An exception thrown during sending,
     * for example by RESTManager, requeues the object unchanged.
     */
    protected void treatObject(Object object) {
        try {
            if (object instanceof DGTensiometerRecord)
                sendRecord(((DGTensiometerRecord) object));
            else if (object instanceof DGStepsRecord) {
                sendRecord(((DGStepsRecord) object));
            } else if (object instanceof DGSleepRecord) {
                sendRecord(((DGSleepRecord) object));
            } else if (object instanceof DGHeartRateRecord) {
                sendRecord(((DGHeartRateRecord) object));
            } else if (object instanceof DGBabyTempRecord) {
                sendRecord(((DGBabyTempRecord) object));
            } else if (object instanceof DGThermometerRecord) {
                sendRecord(((DGThermometerRecord) object));
            } else if (object instanceof DGWeightScaleRecord) {
                sendRecord(((DGWeightScaleRecord) object));
            }
        } catch (Exception e) {
            Log.e("Daga-LifeVit", "Error sending record..." + e.getMessage());
            if (object != null) {
                sendQueue.add(object);
            }
        }
    }

    /**
     * Status-driven step. A DKV steps record, for example, starts as STATUS_NOT_SENT; addRecord
     * returns 42, so idServer becomes 42 and the status becomes STATUS_SENT_TO_DAGA. The record is
     * saved and requeued, and on its next pass the DKV branch sets STATUS_SENT_TO_DKV. The switch
     * has no default, so a record with any other status is dropped.
     */
    private void sendRecord(DGRecord record) {
        int idServer;
        switch (record.getStatus()) {
            case AppConstants.STATUS_NOT_SENT:
                // A negative return means the upload failed. The record is requeued with its
                // status unchanged, and the only delay before the retry is run's pause.
                if ((idServer = RESTManager.addRecord(record)) < 0) {
                    addRecord(record);
                } else {
                    record.setIdServer(idServer);
                    record.setStatus(AppConstants.STATUS_SENT_TO_DAGA);
                    try {
                        // The DKV requeue is inside this same try, so if the update throws, the
                        // record is neither saved nor queued for DKV.
                        DagaApplication.getInstance().getDbManager().updateRecord(record);
                        // Only steps and sleep records of DKV users get the second stage, matching
                        // what the constructor reloads. All other records stop at
                        // STATUS_SENT_TO_DAGA.
                        if (Utils.isDkvUser() && (record.getRecordType() == DGRecord.DEV_STEPS ||
                                record.getRecordType() == DGRecord.DEV_SLEEP)) {
                            addRecord(record);
                        }
                    } catch (Exception e) {
                        Log.e("Daga-LifeVit", "Error updating record..." + e.getMessage());
                    }
                }
                break;
            case AppConstants.STATUS_SENT_TO_DAGA:
                // Send the record to DKV
                try {
                    // Analytics event with the record's data. Its failure is caught on its own so
                    // that it never stops the DKV send below.
                    Answers.getInstance().logCustom(new CustomEvent("Send sleep data to Daga")
                            .putCustomAttribute("Date", record.getDate())
                            .putCustomAttribute("Json", record.getJsonFromData().toString())
                            .putCustomAttribute("Id", record.getId())
                            .putCustomAttribute("IdServer", record.getIdServer())
                            .putCustomAttribute("DateJson", record.getDate() + " " + record.getJsonFromData().toString())
                            .putCustomAttribute("ALL", record.getId() + "-" + record.getDate() + "-" + record.getJsonFromData().toString())
                    );

                } catch (Exception ex) {
                    android.util.Log.e(TAG, "Error sending log to Crashlytics");
                    ex.printStackTrace();
                }
                // On failure this thread sleeps 5 seconds, which holds up the whole queue, and
                // then requeues the record for another attempt.
                if (RESTManager.addRecordDkv(record) < 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    addRecord(record);
                } else {
                    // Final status: the record is saved and not queued again.
                    record.setStatus(AppConstants.STATUS_SENT_TO_DKV);
                    try {
                        DagaApplication.getInstance().getDbManager().updateRecord(record);
                    } catch (Exception e) {
                        Log.e("Daga-LifeVit", "Error updating record..." + e.getMessage());
                    }
                }
                break;
        }
    }

    /**
     * Null is skipped because LinkedBlockingQueue rejects null elements with a
     * NullPointerException.
     */
    public void addRecord(DGRecord record) {
        if (record != null) {
            sendQueue.add(record);
        }
    }

    public void addObject(Object object) {
        if (object != null) {
            sendQueue.add(object);
        }
    }

    /**
     * Takes effect only when run next checks the flag; see the note on the field.
     */
    public void setEnd(boolean end) {
        this.end = end;
    }
}
