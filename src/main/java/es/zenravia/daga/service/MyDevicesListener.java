package es.zenravia.daga.service;

import android.content.Intent;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGBabyTempRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBabyTemp;
import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TemperatureUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Stores bracelet, baby thermometer and scale data and rebroadcasts it as intents tagged with the
 * sending deviceId. The record handlers are synchronized, so batches are processed one at a time.
 */
public class MyDevicesListener implements DGBleDevice.BleDevicesListener {

    private static final String TAG = MyDevicesListener.class.getSimpleName();

    /**
     * Comparator used to sort a list of DGSleepRecord elements.
     */
    Comparator<DGSleepRecord> sleepRecordComparator = new Comparator<DGSleepRecord>() {
        @Override
        public int compare(DGSleepRecord r1, DGSleepRecord r2) {
            // Orders by date, ascending. Collections.sort is stable, so records with equal dates
            // keep their merged order.
            return new Long(r1.getDate()).compareTo(r2.getDate());
        }
    };

    @Override
    public synchronized void onStepsDataReady(DGDevice device, List<DGStepsRecord> recordList,
                                              int totalSteps, double totalCalories, double totalDistance) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        Calendar dataDay = Calendar.getInstance();
        // recordList must not be empty, because get(0) throws. Only the first record's day decides
        // whether today's totals are broadcast.
        dataDay.setTimeInMillis(recordList.get(0).getDate());

        if (Utils.isSameDay(today, dataDay)) {
            Intent intent = new Intent("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS");
            intent.putExtra("steps", totalSteps);
            intent.putExtra("calories", totalCalories);
            intent.putExtra("distance", totalDistance);

            //Send the deviceId to identify which device sent the new data
            intent.putExtra("deviceId", device.getId());

            BluetoothLeService.getInstance().sendBroadcast(intent);
        }

        for (DGStepsRecord rec : recordList) {
            DBManager dbManager = new DBManager(DagaApplication.getInstance().getApplicationContext());
            DGStepsRecord dbRec = (DGStepsRecord) dbManager.getRecord(rec);
            // A null result means no stored record matches, so rec is inserted as new.
            if (dbRec != null) {
                // Always update the steps values in the database
                dbRec.setSteps(rec.getSteps());
                dbRec.setCalories(rec.getCalories());
                dbRec.setDistance(rec.getDistance());
                // The record is resent only when the local update succeeded and its status is 0.
                if(dbManager.updateRecord(dbRec) && dbRec.getStatus() == AppConstants.STATUS_NOT_SENT) {
                    // Update the record in the server
                    DagaApplication.getInstance().sendRecord(dbRec);
                }
            } else {
                // Insert a new row with these steps
                rec.setId(-1);
                rec.setIdServer(null);
                rec.setStatus(AppConstants.STATUS_NOT_SENT);
                rec.setDeviceId(device.getId());
                // The id, server id and status were reset above, so rec is stored as a new
                // status-0 row for this device.
                int insertedRecID = dbManager.addRecord(rec);

                // Only send the new steps to the server if the record is more than 30 minutes old
                if(insertedRecID > 0) {
                    // Integer division truncates. A record 30 min 59 s old gives 30 and is not
                    // sent; one 31 min old is sent.
                    long diffInMinutes =  (new Date().getTime() - rec.getDate()) / (60 * 1000);
                    if(diffInMinutes > 30) {
                        rec.setId(insertedRecID);
                        DagaApplication.getInstance().sendRecord(rec);
                    }
                }
            }
        }
        // Send new received steps through FitUtils
        FitUtils.sendSteps(recordList);
    }

    /**
     * Merges new sleep records with the stored ones after 23:00 of the previous day, fills gaps,
     * sets deepness by hour, then stores, broadcasts and exports them. recordList must not be
     * empty.
     */
    @Override
    public synchronized void onSleepDataReady(DGDevice device, List<DGSleepRecord> recordList) {
        Calendar today = GregorianCalendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        Calendar dataDay = Calendar.getInstance();
        dataDay.setTimeInMillis(recordList.get(0).getDate());

        // dateEnd -> 23:00 of the day before the first record
        Calendar dateEnd = Calendar.getInstance();
        dateEnd.setTime(dataDay.getTime());
        // Calendar.add rolls across month and year ends, so 1 March becomes the last day of
        // February.
        dateEnd.add(Calendar.DAY_OF_YEAR, -1);
        dateEnd.set(Calendar.HOUR_OF_DAY, 23);
        dateEnd.set(Calendar.MINUTE, 0);
        dateEnd.set(Calendar.SECOND, 0);
        dateEnd.set(Calendar.MILLISECOND, 0);
        Calendar dateStart = Calendar.getInstance(); // Of same day of first record inserted
        dateStart.setTime(dataDay.getTime());
        dateStart.set(Calendar.HOUR_OF_DAY, 0);
        dateStart.set(Calendar.MINUTE, 0);
        dateStart.set(Calendar.SECOND, 0);
        dateStart.set(Calendar.MILLISECOND, 0); // Start of same day of first record inserted
        // Example: a first record at 02:10 on day D gives dateEnd = D-1 23:00, dateStart = D 00:00
        // and a limit of D 09:00.
        Calendar openingTimeOrLimit = Calendar.getInstance();
        openingTimeOrLimit.setTime(dataDay.getTime());
        openingTimeOrLimit.set(Calendar.HOUR_OF_DAY, 9); // Limit for the fake records inserted below
        openingTimeOrLimit.set(Calendar.MINUTE, 0);
        openingTimeOrLimit.set(Calendar.SECOND, 0);
        openingTimeOrLimit.set(Calendar.MILLISECOND, 0);

        DBManager dbManager = new DBManager(DagaApplication.getInstance().getApplicationContext());
        String userToken = DagaApplication.getInstance().getUserData().getToken();

        // Get sleep records between dateEnd (23:00 of previous day) and dateStart (start of the day) and merge them with the new ones
        List<DGSleepRecord> dbRecords = (List) dbManager.readRecordsFromUserBetweenDates(userToken, 3, dateEnd, dateStart);
        // Stored records are queried only for the 23:00 to midnight window. Records after midnight
        // come from recordList alone.
        dbRecords.addAll(recordList);
        // Sort the records by date
        Collections.sort(dbRecords, sleepRecordComparator);

        // Insert some records if neccesary (holes > 30min) to complete the sleep records array that will be sent to the server and/or local database
        List<DGSleepRecord> recordsToInsert = new ArrayList<>();
        // Iterate through all sleep records and set the deepness, inserting new records if necessary
        for (int i = 0; i < dbRecords.size(); i++) {
            // Check if we have an hole between this record and the next one, and insert new records if necessary
            if (i + 1 < dbRecords.size()) {
                // Gaps are filled only when this record plus 30 min is after dateEnd and the next
                // record is before 09:00. Fill records start 30 min after this one and step by 30
                // min while a full slot fits. For 23:00 followed by 01:00 this yields 23:30, 00:00
                // and 00:30.
                long thisRecordTime = dbRecords.get(i).getDate() + (1000 * 60 * 30); // Time of this record plus 30 minutes (time to compare with next one)
                long nextRecordTime = dbRecords.get(i + 1).getDate();

                if (thisRecordTime > dateEnd.getTimeInMillis() && nextRecordTime < openingTimeOrLimit.getTimeInMillis()) {
                    while (thisRecordTime + (1000 * 60 * 30) <= nextRecordTime) {
                        DGSleepRecord record = new DGSleepRecord();
                        // Set fields
                        record.setDuration(30);
                        // Fill records are added after the deepness loop below, so the hour rule
                        // never overrides this value.
                        record.setDeepness(1);
                        record.setDate(thisRecordTime);
                        record.setUser(userToken);
                        recordsToInsert.add(record);
                        thisRecordTime = thisRecordTime + (1000 * 60 * 30);
                    }
                }
            }

            // Set deepness to each sleep record depending on its hour
            Calendar recTime = Calendar.getInstance();
            recTime.setTimeInMillis(dbRecords.get(i).getDate());
            // Hour 23 gives deepness 1 and every other hour gives 0. Records from 09:00 to 22:59
            // are set here too, but they are dropped or deleted only when stored below.
            if (recTime.get(Calendar.HOUR_OF_DAY) >= 23) {
                dbRecords.get(i).setDeepness(1);
            } else {
                dbRecords.get(i).setDeepness(0);
            }
        }
        // Add the new sleep records to the records that have to be sent to server and/or local database
        if (recordsToInsert.size() > 0) {
            // Re-sorting interleaves the fill records by date for logging, storing and export.
            dbRecords.addAll(recordsToInsert);
            // Sort the records by date
            Collections.sort(dbRecords, sleepRecordComparator);
        }

        // Log dbRecords
        for (DGSleepRecord rec : dbRecords) {
            Log.d(TAG, "***** Date: " + AppConstants.dateTimeFormatter.format(rec.getDate()) + ", Duration: " + rec.getDuration() + ", Deepness: " + rec.getDeepness());
        }

        // Broadcast today's sleep totals
        if (Utils.isSameDay(today, dataDay)) {
            int lightSleep = 0;
            int deepSleep = 0;
            for (DGSleepRecord rec : dbRecords) {
                // Deepness 0 counts as deep sleep and any other value as light sleep. These totals
                // still include the 09:00 to 23:00 records, which are filtered out only when
                // stored.
                if (rec.getDeepness() == 0) {
                    deepSleep += rec.getDuration();
                } else {
                    lightSleep += rec.getDuration();
                }
            }
            Intent intent = new Intent("es.zenravia.daga.bracelet.SLEEP_ACTION_RESULTS");
            intent.putExtra("lightSleep", lightSleep);
            intent.putExtra("deepSleep", deepSleep);

            //Send the deviceId to identify which device sent the new data
            intent.putExtra("deviceId", device.getId());

            BluetoothLeService.getInstance().sendBroadcast(intent);
        }

        // Send / Update new received records
        try {
            // Any exception ends this loop and skips the export below. Records handled before it
            // stay stored.
            for (DGSleepRecord rec : dbRecords) {
                DGSleepRecord dbRec = (DGSleepRecord) dbManager.getRecord(rec);
                if (dbRec != null) {
                    // The record is not new
                    if (!(dbRec.getDeepness() == rec.getDeepness() && dbRec.getDuration() == rec.getDuration())) {
                        // Update record in local database and send updates to server
                        dbRec.setDeepness(rec.getDeepness());
                        dbRec.setDuration(rec.getDuration());

                        // Records between 9am and 11pm are deleted from the local database instead of updated
                        Calendar recTime = GregorianCalendar.getInstance();
                        recTime.setTimeInMillis(rec.getDate());
                        int recHour = recTime.get(Calendar.HOUR_OF_DAY);
                        // For an existing record between 09:00 and 22:59, the changed values are
                        // discarded and the row is deleted. Only rows outside that window are
                        // updated, and they are resent when status is 0.
                        if (recHour >= 9 && recHour < 23) {
                            dbManager.deleteRecord(Integer.valueOf(dbRec.getId()));
                        } else if (dbManager.updateRecord(dbRec) && dbRec.getStatus() == AppConstants.STATUS_NOT_SENT) {
                            // Update record in local database
                            DagaApplication.getInstance().sendRecord(rec);
                        }
                    }
                } else {
                    // The record is new
                    rec.setId(-1);
                    rec.setIdServer(null);
                    rec.setStatus(AppConstants.STATUS_NOT_SENT);
                    rec.setDeviceId(device.getId());

                    // Records between 9am and 11pm are not added
                    Calendar recTime = GregorianCalendar.getInstance();
                    recTime.setTimeInMillis(rec.getDate());

                    if (recTime.get(Calendar.HOUR_OF_DAY) >= 9 && recTime.get(Calendar.HOUR_OF_DAY) < 23) {
                        continue; // The record is not valid, continue with for loop
                    } else {
                        // The record is new and it is valid
                        // Insert record in local database
                        int recID = dbManager.addRecord(rec);

                        // Send new sleep record to server only if it is more than 30 minutes old
                        if(recID > 0) {
                            // This requires more than 30 whole minutes, so at least 31.
                            long diffInMinutes =  (new Date().getTime() - rec.getDate()) / (60 * 1000);
                            if(diffInMinutes > 30) {
                                rec.setId(recID);
                                DagaApplication.getInstance().sendRecord(rec);
                            }
                        }
                    }
                }
            }

            // Send the records of last night through FitUtils only once, after 9am
            Calendar c = Calendar.getInstance();
            // HOUR_OF_DAY > 9 first holds at 10:00, so 09:xx never triggers the export.
            if (c.get(Calendar.HOUR_OF_DAY) > 9) {
                // The stored send time is "now", which is after dateStart. Later batches whose
                // first record falls on the same day therefore skip the export.
                if(PreferenceUtil.getLastSentSleepDate() < dateStart.getTimeInMillis()) {

                    // Only records with duration > 0 are sent
                    List<DGSleepRecord> correctedRecordsFitted = new ArrayList<>();
                    for(DGSleepRecord rec:dbRecords) {
                        int duration = rec.getDuration();
                        // Zero and negative durations are left out of the export.
                        if(duration > 0) {
                            correctedRecordsFitted.add(rec);
                        }
                    }

                    FitUtils.sendSleep(correctedRecordsFitted);
                    PreferenceUtil.setLastSentSleepDate(Calendar.getInstance().getTimeInMillis());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Stores and rebroadcasts records as received, with no merging, gap filling or hour filtering.
     */
    @Override
    public synchronized void onNewBraceletSleepDataReady(DGDevice device, List<DGSleepRecord> recordList) {
        Calendar today = GregorianCalendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        Calendar recordCal = GregorianCalendar.getInstance();

        // With an empty list, recordCal stays at now, so the same-day check passes and zero totals
        // are broadcast.
        if(!recordList.isEmpty()) {
            recordCal.setTimeInMillis(recordList.get(0).getDate());
        }

        // Broadcast today's sleep totals
        if (Utils.isSameDay(today, recordCal)) {
            int lightSleep = 0;
            int deepSleep = 0;
            for (DGSleepRecord rec : recordList) {
                if (rec.getDeepness() == 0) {
                    deepSleep += rec.getDuration();
                } else {
                    lightSleep += rec.getDuration();
                }
            }

            Intent intent = new Intent("es.zenravia.daga.bracelet.SLEEP_ACTION_RESULTS");
            intent.putExtra("lightSleep", lightSleep);
            intent.putExtra("deepSleep", deepSleep);

            //Send the deviceId to identify which device sent the new data
            intent.putExtra("deviceId", device.getId());

            BluetoothLeService.getInstance().sendBroadcast(intent);
        }

        // Send / Update new received records
        try {
            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            for (DGSleepRecord rec : recordList) {
                DGSleepRecord dbRec = (DGSleepRecord) dbManager.getRecord(rec);
                if (dbRec != null) {
                    // The record is not new
                    if (!(dbRec.getDeepness() == rec.getDeepness() && dbRec.getDuration() == rec.getDuration())) {
                        // Update record in local database and send updates to server
                        dbRec.setDeepness(rec.getDeepness());
                        dbRec.setDuration(rec.getDuration());
                        // Update record in local database
                        if(dbManager.updateRecord(dbRec) && dbRec.getStatus() == AppConstants.STATUS_NOT_SENT) {
                            DagaApplication.getInstance().sendRecord(rec);
                        }
                    }
                } else {
                    // The record is new
                    rec.setId(-1);
                    rec.setIdServer(null);
                    rec.setStatus(AppConstants.STATUS_NOT_SENT);
                    rec.setDeviceId(device.getId());
                    // Insert record in local database
                    int recId = dbManager.addRecord(rec);
                    // Any non-zero id counts as inserted here. The check needs more than 15 whole
                    // minutes, so a record 15 min 59 s old is not sent.
                    if (recId != 0) {
                        rec.setId(recId);

                        // Send the new sleep record ONLY if it is more than 15 minutes old
                        long diffInMinutes =  (new Date().getTime() - rec.getDate()) / (60 * 1000);
                        if(diffInMinutes > 15) {
                            DagaApplication.getInstance().sendRecord(rec);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Like onNewBraceletSleepDataReady, but records whose hour is 9 to 22 are dropped first. The
     * totals use only remaining records that fall on today, each checked separately.
     */
    @Override
    public synchronized void onPurifitBraceletSleepDataReady(DGDevice device, List<DGSleepRecord> recordList) {
        // Filter the list to remove the records between 9 am and 11 pm
        List<DGSleepRecord> filteredRecordList = new ArrayList<>();

        for(DGSleepRecord rec:recordList) {
            Calendar recCal = GregorianCalendar.getInstance();
            recCal.setTimeInMillis(rec.getDate());

            int recHour = recCal.get(Calendar.HOUR_OF_DAY); // Hour of rec in 24h format

            if(recHour >= 9 && recHour < 23) {
                // The record is between 9 am and 11 pm, it is skipped
            } else {
                filteredRecordList.add(rec);
            }
        }

        Calendar today = GregorianCalendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        List<DGSleepRecord> todayFilteredRecordList = new ArrayList<>();

        for(DGSleepRecord rec:filteredRecordList) {
            Calendar recordCal = GregorianCalendar.getInstance();
            recordCal.setTimeInMillis(rec.getDate());

            if (Utils.isSameDay(today, recordCal)) {
                todayFilteredRecordList.add(rec);
            }
        }

        // An empty list for today broadcasts nothing, unlike the other sleep handlers.
        if(!todayFilteredRecordList.isEmpty()){
            // Broadcast today's sleep totals
            int lightSleep = 0;
            int deepSleep = 0;
            for (DGSleepRecord rec : todayFilteredRecordList) {
                if (rec.getDeepness() == 0) {
                    deepSleep += rec.getDuration();
                } else {
                    lightSleep += rec.getDuration();
                }
            }

            Intent intent = new Intent("es.zenravia.daga.bracelet.SLEEP_ACTION_RESULTS");
            intent.putExtra("lightSleep", lightSleep);
            intent.putExtra("deepSleep", deepSleep);

            //Send the deviceId to identify which device sent the new data
            intent.putExtra("deviceId", device.getId());

            BluetoothLeService.getInstance().sendBroadcast(intent);
        }


        // Send / Update new received records
        try {
            DBManager dbManager = DagaApplication.getInstance().getDbManager();

            for (DGSleepRecord rec : filteredRecordList) {
                DGSleepRecord dbRec = (DGSleepRecord) dbManager.getRecord(rec);
                if (dbRec != null) {
                    // The record is not new
                    if (!(dbRec.getDeepness() == rec.getDeepness() && dbRec.getDuration() == rec.getDuration())) {
                        // Update record in local database and send updates to server
                        dbRec.setDeepness(rec.getDeepness());
                        dbRec.setDuration(rec.getDuration());
                        // Update record in local database
                        if(dbManager.updateRecord(dbRec) && dbRec.getStatus() == AppConstants.STATUS_NOT_SENT) {
                            DagaApplication.getInstance().sendRecord(rec);
                        }
                    }
                } else {
                    // The record is new
                    rec.setId(-1);
                    rec.setIdServer(null);
                    rec.setStatus(AppConstants.STATUS_NOT_SENT);
                    rec.setDeviceId(device.getId());
                    // Insert record in local database
                    int recId = dbManager.addRecord(rec);
                    // Only positive ids count as inserted here.
                    if (recId > 0) {
                        rec.setId(recId);

                        // Send the new sleep record ONLY if it is more than 15 minutes old
                        long diffInMinutes =  (new Date().getTime() - rec.getDate()) / (60 * 1000);
                        if(diffInMinutes > 15) {
                            DagaApplication.getInstance().sendRecord(rec);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Stores heart-rate records and sends no broadcast. Only a changed heart rate triggers an
     * update of an existing row.
     */
    @Override
    public synchronized void onBraceletHeartRateDataReady(DGDevice device, List<DGHeartRateRecord> recordList) {
        Calendar today = GregorianCalendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        // Send / Update new received records
        try {
            DBManager dbManager = DagaApplication.getInstance().getDbManager();

            for (DGHeartRateRecord rec : recordList) {
                DGHeartRateRecord dbRec = (DGHeartRateRecord) dbManager.getRecord(rec);
                if (dbRec != null) {
                    // The record is not new
                    if (!(dbRec.getHeartRate() == rec.getHeartRate())) {
                        // Update record in local database and send updates to server
                        dbRec.setHeartRate(rec.getHeartRate());
                        // Update record in local database
                        if(dbManager.updateRecord(dbRec) && dbRec.getStatus() == AppConstants.STATUS_NOT_SENT) {
                            DagaApplication.getInstance().sendRecord(rec);
                        }
                    }
                } else {
                    // The record is new
                    rec.setId(-1);
                    rec.setIdServer(null);
                    rec.setStatus(AppConstants.STATUS_NOT_SENT);
                    rec.setDeviceId(device.getId());
                    // Insert record in local database
                    int recId = dbManager.addRecord(rec);
                    if (recId != 0) {
                        rec.setId(recId);

                        // Send the new heart rate record ONLY if it is more than 15 minutes old
                        long diffInMinutes =  (new Date().getTime() - rec.getDate()) / (60 * 1000);
                        if(diffInMinutes > 15) {
                            DagaApplication.getInstance().sendRecord(rec);
                        }
                    }

                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * If the sound setting cannot be read, the notification is silent.
     */
    private void sendBabyTempNotification(DGBleDevice device, int messageId){
        boolean soundNotification = false;
        try {
            soundNotification = DagaApplication.getInstance().getActualUser().getSettingList().getBooleanSetting("config_baby_sound");
        } catch (Exception e) {}

        DagaApplication.getInstance().sendNotification(BluetoothLeService.getInstance().getResources().getString(messageId), soundNotification, 0);
    }

    @Override
    public void onDeviceConnected(String deviceId, DGBleDevice device) {
        try {
            // If this call throws, the baby-temperature notification is skipped and only an error
            // is logged.
            BluetoothLeService.getInstance().putInConnectedDevices(deviceId, device);
            if(device instanceof DGBleDeviceBabyTemp) {
                sendBabyTempNotification(device, R.string.notification_baby_bluetooth_connected);
            }
        }
        catch (Exception e){
            Log.e(TAG, "Not able to add device to list of connected devices.");
        }
    }

    @Override
    public void onDeviceDisconnected(String deviceId) {
    }

    /**
     * Stores a reading if more than 60000 ms have passed since the last save, or if it lies
     * outside today's stored min/max. It then always broadcasts the reading and may raise one
     * throttled alarm. Example: last save at 10:00:00 and now 10:00:45 within range is not stored;
     * 10:01:01 is stored.
     */
    @Override
    public void onBabyTempDataReady(DGDevice device, int rawTemperature, int envRawTemperature) {
        DBManager dbman = DagaApplication.getInstance().getDbManager();
        Calendar now = Calendar.getInstance();

        // Time of the last temperature saved on the phone db
        Calendar lastTemperatureDate = Calendar.getInstance();
        // Plus one (the query's end is exclusive), this is also the upper bound of the min/max
        // query, so the range covers readings stored from midnight up to and including the last save.
        lastTemperatureDate.setTimeInMillis(PreferenceUtil.getLastSavedTemperatureTime());

        // Start of day (hour, minute, second and mil 0)
        Calendar dateStart = Calendar.getInstance();
        dateStart.set(Calendar.HOUR_OF_DAY, 0);
        dateStart.set(Calendar.MINUTE, 0);
        dateStart.set(Calendar.SECOND, 0);
        dateStart.set(Calendar.MILLISECOND, 0);

        // Get max and min raw baby temperatures in this day (app time, not temperature date)
        DGBabyTempRecordsRow tempMaxMin = dbman.getMaxMinBabyTempBetweenDates(DagaApplication.getInstance().getUserData().getToken(),
                dateStart.getTimeInMillis(), lastTemperatureDate.getTimeInMillis() + 1);

        // Insert the temperature into the phone database if lastTemperatureDate + 60000 has passed or max or min BabyTemp are out of range
        if(now.getTimeInMillis() > lastTemperatureDate.getTimeInMillis() + 60000 ||
                (rawTemperature < tempMaxMin.getMinRawTemp() || rawTemperature > tempMaxMin.getMaxRawTemp())) {
            // Insert baby temperature in local database
            DGBabyTempRecord record = new DGBabyTempRecord();
            // Set fields
            record.setId(-1);
            record.setIdServer(null);
            record.setUser(DagaApplication.getInstance().getActualUser().getToken());
            record.setRawTemperature(rawTemperature);

            record.setStatus(AppConstants.STATUS_NOT_SENT);
            record.setDate(now.getTimeInMillis());
            record.setDeviceId(device.getId());

            // Saving temperature in the phone db too
            int id = dbman.addRecord(record);
            record.setId(id);

            // Try to sync it immediately
            DagaApplication.getInstance().sendRecord(record);

            Float result = TemperatureUtils.getTemperatureInDegreesFromRaw(rawTemperature);
            // Send temperature through FitUtils
            FitUtils.sendTemperature(record.getDate(), result, true);

            // Only a stored reading moves this time, so the 60 s window counts from the last
            // stored reading, not the last received one.
            PreferenceUtil.setLastSavedTemperatureTime(now.getTimeInMillis());
        }

        Float result = TemperatureUtils.getTemperatureInDegreesFromRaw(rawTemperature);
        Float env_result = TemperatureUtils.getEnvironmentTemperInDegreesFromRaw(envRawTemperature);

        Log.d(TAG, "Measurement done -> Raw:" + rawTemperature + ", Result temp: " + result + ", Result Env Temp: " + env_result);
        Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_BABY_TEMP");
        intent.putExtra("babyTemperature", result);
        intent.putExtra("babyUncoveredTemperature", env_result);

        //Send the deviceId to identify which device sent the new data
        intent.putExtra("deviceId", device.getId());

        BluetoothLeService.getInstance().sendBroadcast(intent);
        DGSettingList settings = DagaApplication.getInstance().getActualUser().getSettingList();

        // Get values
        float maxBabyTemp = settings.getFloatSetting("config_baby_temp");
        float maxUncoveredTemp = settings.getFloatSetting("config_baby_env");
        // Given in minutes. It is multiplied by 60000 as an int below, so values above 35791
        // overflow.
        int timeInterval = settings.getIntSetting("config_baby_minutes");
        boolean soundOn = settings.getBooleanSetting("config_baby_sound");

        // Earliest time for a new temperature notification
        Long ultimateTemperatureNotificationTime = PreferenceUtil.getLastTemperatureNotificationTime() + (timeInterval * 60000);

        // Check if high baby temperature
        if (result > maxBabyTemp && new Date().getTime() > ultimateTemperatureNotificationTime) {
            // Each alarm resets the shared timestamp, which throttles both alarms together.
            DagaApplication.getInstance().sendNotification(BluetoothLeService.getInstance().getResources().getString(R.string.notification_baby_high_temperature), soundOn, R.raw.alarm_sound);
            PreferenceUtil.setLastTemperatureNotificationTime(new Date().getTime());
        } else if (PreferenceUtil.getIsUncoveredModeEnabled() && env_result < maxUncoveredTemp && new Date().getTime() > ultimateTemperatureNotificationTime) {
            // Checked only when the high-temperature alarm does not fire, and under the same
            // throttle.
            DagaApplication.getInstance().sendNotification(BluetoothLeService.getInstance().getResources().getString(R.string.notification_baby_low_env_temperature), soundOn, R.raw.alarm_sound);
            PreferenceUtil.setLastTemperatureNotificationTime(new Date().getTime());
        }
    }

    @Override
    public void onThermometerMeasurementOk(DGDevice device, int type, String unit, double value) {
        Intent intent = new Intent("es.zenravia.daga.thermometer.MEASUREMENT_OK");
        intent.putExtra("thermometerType", type);
        intent.putExtra("thermometerUnit", unit);
        intent.putExtra("thermometerValue", value);

        //Send the deviceId to identify which device sent the new data
        intent.putExtra("deviceId", device.getId());

        BluetoothLeService.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onThermometerMeasurementError(DGDevice device, int errorCode) {
        Intent intent = new Intent("es.zenravia.daga.thermometer.MEASUREMENT_ERROR");
        intent.putExtra("thermometerErrorCode", errorCode);

        //Send the deviceId to identify which device sent the new data
        intent.putExtra("deviceId", device.getId());

        BluetoothLeService.getInstance().sendBroadcast(intent);
    }

    /**
     * The weight is sent without conversion, together with its unitType.
     */
    @Override
    public void onScaleMeasurementOnlyWeight(DGDevice device, double weight, int unitType) {
        Intent intent = new Intent("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT");
        intent.putExtra("weightScaleWeight", weight);
        intent.putExtra("weightScaleUnit", unitType);

        //Send the deviceId to identify which device sent the new data
        intent.putExtra("deviceId", device.getId());

        BluetoothLeService.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onScaleMeasurementAllValues(DGDevice device, double weight, int unitType, double fat
            , double water, double muscle, double basal_metabolism, double visceral_fat, double bone) {
        Intent intent = new Intent("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE");
        // Only weight and bone are converted to kg. unitType is still sent unchanged, and any unit
        // other than 1, 2 or 3 passes through unconverted.
        if (unitType == AppConstants.WEIGHT_UNIT_JIN)
        {
            weight = WeightUtils.jinToKg(weight);
            bone = WeightUtils.jinToKg(bone);
        }
        else if (unitType == AppConstants.WEIGHT_UNIT_LB)
        {
            weight = WeightUtils.lbToKg(weight);
            bone = WeightUtils.lbToKg(bone);
        }
        else if (unitType == AppConstants.WEIGHT_UNIT_ST_LB)
        {
            weight = WeightUtils.stLbToKg(weight);
            bone = WeightUtils.stLbToKg(bone);
        }
        intent.putExtra("weightScaleWeight", weight);
        intent.putExtra("weightScaleUnit", unitType);
        intent.putExtra("weightScaleFat", fat);
        intent.putExtra("weightScaleWater", water);
        intent.putExtra("weightScaleMuscle", muscle);
        intent.putExtra("weightScaleBMR", basal_metabolism);
        intent.putExtra("weightScaleVisceral", visceral_fat);
        intent.putExtra("weightScaleBone", bone);

        //Send the deviceId to identify which device sent the new data
        intent.putExtra("deviceId", device.getId());

        BluetoothLeService.getInstance().sendBroadcast(intent);
    }

}
