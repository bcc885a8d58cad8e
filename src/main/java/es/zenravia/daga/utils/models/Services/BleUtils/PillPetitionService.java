/*
 * Builds and checks the byte frames exchanged with a pill dispenser, and turns its performance
 * dump into updates of the user's reminders. Outgoing commands are fixed arrays, or frames filled
 * with date or schedule fields through BitUtils and closed with a one-byte additive checksum;
 * isType classifies a reply by its length and code bytes. Performance data arrives in pieces: init
 * clears the static buffers, decodePerformance cuts incoming bytes into 60-byte chunks, and
 * publishStatusChanges decodes each chunk into Performance records. After an asynchronous reminder
 * query, each record is written to a matching reminder or stored as pending. A static
 * TakingLongTask acts as a watchdog, posting failure events unless it is reset or stopped within
 * about six seconds.
 */
package es.zenravia.daga.utils.models.Services.BleUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.models.ApiPetitions.PostPerformanceOnlinePetition;
import es.zenravia.daga.utils.models.ApiPetitions.PostPerformancePetition;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PillTakerBleAlertEvent;
import es.zenravia.daga.utils.models.Performance;
import es.zenravia.daga.utils.models.db.DBPendingPerformance;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import fr.devnied.bitlib.BitUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * Every member except the empty constructor and getPerformance is static, so the buffers, the
 * decoded list and the watchdog task are shared process-wide.
 */
public class PillPetitionService {

    //Command frames for the pill dispenser
    public static final byte[] GET_SCHEDULES = new byte[]{(byte) 0xAA, 0x55, 0x02, (byte) 0xD3, (byte) 0xD5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Each request frame starts with the same two prefix bytes, then a length byte and a command
     * code. isType compares against these arrays by reference, so callers must pass the constant
     * itself, not a copy.
     */
    public static final byte[] GET_TIME = new byte[]{(byte) 0xAA, 0x55, 0x02, (byte) 0xD2, (byte) 0xD4, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] SET_TIME = new byte[]{(byte) 0xAA, 0x55, 0x09, (byte) 0xC2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; //fmt: YY-MM-DD WD HH-MM-SS CK
    public static final byte[] CLEAR_SCHEDULE = new byte[]{(byte) 0xAA, 0x55, 0x02, (byte) 0xD8, 0x00};
    public static final byte[] GENERATE_SCHEDULE = new byte[]{(byte) 0xAA, 0x55, 0x11, (byte) 0xD4,
                                                     0x00, 0x00, 0x00, 0x00,  0x00, 0x00, 0x00, 0x00,  0x00, 0x00, 0x00, 0x00,  0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] SET_SYNC_OK = new byte[]{(byte)0xAA, 0x55, 0x02, (byte) 0xD0, (byte) 0xD2};
    /**
     * SYNC_OK and SYNC_ERR begin with the two prefix bytes swapped; isType checks received data
     * against them.
     */
    public static final byte[] SYNC_OK = new byte[]{(byte) 0x55, (byte) 0xAA, 0x02, (byte) 0xF0, (byte) 0xF2};
    public static final byte[] SYNC_ERR = new byte[]{(byte) 0x55, (byte) 0xAA, 0x02, (byte) 0xFE, 0x00};
    public static final byte[] GET_PERFORMANCE = new byte[]{(byte) 0xAA, 0x55, 0x02, (byte) 0xD5, (byte) 0xD7};
    public static final byte[] CLEAR_PERFORMANCE = new byte[]{(byte) 0xAA, 0x55, 0x02, (byte) 0xD1, (byte) 0xD3};
    public static final byte[] GET_BATTERY = new byte[]{(byte) 0xAA, 0x55, 0x02, (byte) 0xCE, (byte) 0xD0};
    /**
     * Number of bytes already placed in the current partial 60-byte chunk; it persists between
     * decodePerformance calls, so one chunk can span several incoming arrays.
     */
    private static int currentIndex = 0;

    /**
     * Rebuilt by publishStatusChanges from every accumulated chunk; it is cleared at the start of
     * each call, not by init.
     */
    public static List<Performance> performances = new ArrayList<>();

    public PillPetitionService() {

    }

    /**
     * Returns the GET_PERFORMANCE array itself, not a copy; the instance holds no state of its
     * own.
     */
    public byte[] getPerformance() {
        byte[] value = PillPetitionService.GET_PERFORMANCE;

        return value;
    }

    /*
    * DATE AND TIME
    * */

    public static Long decodeDate(byte[] paquet) {
        // Two prefix bytes, a type byte and one further byte are read and discarded; then year
        // (offset by 2000), month, day, hour, minute and second follow, one byte each.
        BitUtils bitUtils = new BitUtils(paquet);
        int firstError = bitUtils.getNextInteger(8);
        int success = bitUtils.getNextInteger(8);

        int typeReq = bitUtils.getNextInteger(8);
        int i = bitUtils.getNextInteger(8);

        int yearYY = bitUtils.getNextInteger(8);
        yearYY += 2000;
        int monthMM = bitUtils.getNextInteger(8);
        int dayDD = bitUtils.getNextInteger(8);

        int horaHH = bitUtils.getNextInteger(8);
        int minutoMM = bitUtils.getNextInteger(8);
        int segungoSS = bitUtils.getNextInteger(8);

        Log.i("TIME", horaHH + ":" + minutoMM + ":" + segungoSS + " " + dayDD + "/" + monthMM + "/" + yearYY);

        // The fields are applied to the current time in the default zone, month before day, with
        // milliseconds zeroed, giving epoch milliseconds for that local wall-clock time; Joda
        // throws IllegalFieldValueException for out-of-range values such as month 0 or day 32.
        return new DateTime()
                .withYear(yearYY)
                .withMonthOfYear(monthMM)
                .withDayOfMonth(dayDD)
                .withHourOfDay(horaHH)
                .withMinuteOfHour(minutoMM)
                .withSecondOfMinute(segungoSS)
                .withMillisOfSecond(0)
                .getMillis();
    }

    /**
     * Fills the SET_TIME frame after its four header bytes with year minus 2000, month, day, ISO
     * weekday, hour, minute and second, one byte each, then appends the checksum.
     */
    public static byte[] getSetDateInstruction(DateTime dateToSend) {
        byte[] petition = PillPetitionService.SET_TIME;
        BitUtils petitionBitUtils = new BitUtils(petition);
        // This is 16 and is doubled below, which gives bit 32, the start of byte 4.
        int indexPetiton = 2 * 8 ;

        petitionBitUtils.setCurrentBitIndex(indexPetiton * 2); //skip the 4 header bytes

        petitionBitUtils.setNextInteger(dateToSend.getYear() - 2000, 8);
        petitionBitUtils.setNextInteger(dateToSend.getMonthOfYear(), 8);
        petitionBitUtils.setNextInteger(dateToSend.getDayOfMonth(), 8);
        petitionBitUtils.setNextInteger(dateToSend.getDayOfWeek(), 8); //1 -> monday
        petitionBitUtils.setNextInteger(dateToSend.getHourOfDay(), 8);
        petitionBitUtils.setNextInteger(dateToSend.getMinuteOfHour(), 8);
        petitionBitUtils.setNextInteger(dateToSend.getSecondOfMinute(), 8);

        // After seven one-byte fields the cursor sits at bit 88, byte 11, which is where the
        // checksum computed from this snapshot is written.
        byte[] aux = petitionBitUtils.getData();

        byte[] checksumBytes = new byte[12]; //checksum covers everything after AA 55

        int v = 0;
        // Copies bytes 2 to 11 into the first ten slots; the two spare zero slots add nothing to
        // the sum.
        for (int w = 2; w < aux.length; w++) {
            checksumBytes[v] = aux[w];
            v++;
        }

        // Byte 11 lies inside the summed range, so whatever value it holds in aux is included in
        // the checksum.
        petitionBitUtils.setNextInteger(PillPetitionService.generateCheckSum(checksumBytes), 8);

        return petitionBitUtils.getData();

    }

    /**
     * Bytes of the chunk being filled; replaced by a new list each time 60 bytes are reached.
     */
    private static List<Byte> dataSaver = new ArrayList<>();
    /**
     * Completed 60-byte chunks in arrival order. publishStatusChanges reads this list but never
     * empties it; only init replaces it.
     */
    private static List<List> performanceAccumulator = new ArrayList<>();

    //Accumulates the received bytes in chunks of 60
    public static boolean decodePerformance(byte[] dataBytes){

        // Example: arrays of 20 and then 45 bytes close one chunk at the 40th byte of the second
        // call and leave 5 bytes in dataSaver with currentIndex 5; an empty array changes nothing.
        for (int i = 0; i < dataBytes.length; i++) {
            Log.e("CURRENT_PF_INDX", currentIndex + "i");
            dataSaver.add(dataBytes[i]);
            currentIndex++;
            // currentIndex is incremented before this test, so it fires right after the 60th byte
            // is added.
            if (currentIndex > 59){
                Log.e("CUTTING_60_CUNK", currentIndex + "i");
                performanceAccumulator.add(dataSaver);
                dataSaver = new ArrayList<>();
                currentIndex = 0;

            }
        }

        // Always returns false; the end of a dump is not detected here.
        return false;

    }

    /**
     * Shared watchdog instance; startTask, resetTask and stopTask all act on whatever this field
     * holds at the time.
     */
    public static TakingLongTask task = new TakingLongTask();

    /**
     * Hands back the current task, replacing it with a fresh, unstarted one when it is null or
     * cancelled; a task that finished normally is returned as is.
     */
    public static TakingLongTask getTask() {
        if (task != null){
            if (task.isCancelled()) {
                task = new TakingLongTask();
                return task;
            } else {
                return task;
            }
        } else {
            task = new TakingLongTask();
        }

        return task;
    }

    /**
     * An AsyncTask runs only once, and running is set true in doInBackground and never cleared.
     * For that reason, any task that has begun running is stopped and replaced before execute. Any
     * exception from execute, such as the IllegalStateException for an already executed instance,
     * is caught and printed.
     */
    public static void startTask(Context context) {

        task.context = context;

        try {
            if (task != null){

                if (task.running) {
                    // Setting stop is needed as well as cancel(true): the interrupt only breaks
                    // the current sleep, whose InterruptedException the loop catches, so the loop
                    // ends only because stop is true.
                    task.stop = true;
                    task.cancel(true);
                    task = new TakingLongTask();
                    task.context = context;
                }

                // With AsyncTask's default serial executor, a replacement task starts only after
                // the cancelled one has left its loop.
                task.execute("", null, null);
            } else {
                task = new TakingLongTask();
                task.execute("", null, null);
            }
        } catch (Exception e){

            e.printStackTrace();

        }

    }

    /**
     * The background loop zeroes its count on its next pass; the flag is volatile so the write is
     * seen by that thread. Does nothing once the task is cancelled.
     */
    public static void resetTask() {
        if (!task.isCancelled()){
            task.reset = true;
        }
    }

    /**
     * The loop then exits after its current one-second sleep, without posting the timeout events
     * unless they have already fired.
     */
    public static void stopTask() {
        if (!task.isCancelled()){
            task.stop = true;
        }
    }

    /**
     * Decodes every accumulated chunk in order, appending its valid records to performances. It
     * then issues one asynchronous reminder query per chunk, so the method returns before any
     * reminder is updated; the context given here is passed to setPerformanceOnDate.
     */
    public static void publishStatusChanges(final Context context){

        performances.clear();

        //lets capsule the bytes from the performance
        for (final List dataList : performanceAccumulator){
            Log.e("ITERATING_PERF_DATA", performanceAccumulator.toString());
            // Each stored list holds exactly 60 bytes, since decodePerformance only closes a chunk
            // at 60, so this copy never runs past the list; the cast unboxes the stored Byte.
            byte[] data = new byte[60]; //60 values
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) dataList.get(j);
            }

            StringBuilder sb = new StringBuilder(data.length);
            for (byte b : data) {
                sb.append(String.format("%02X ", b));
            }

            Log.e("ITERATING_PERF_DATA", sb.toString());
            // The five reads below skip the header bytes and move the bit cursor to bit 40, where
            // the first record starts.
            BitUtils bitUtils = new BitUtils(data);
            bitUtils.setCurrentBitIndex(0);

            Log.e("DEBEUG_PERF_DATA", "#1-#2");
            bitUtils.getNextInteger(8);
            bitUtils.getNextInteger(8);

            Log.e("DEBEUG_PERF_DATA", "#3");
            bitUtils.getNextInteger(8);

            Log.e("DEBEUG_PERF_DATA", "#4");
            bitUtils.getNextInteger(8);

            Log.e("DEBEUG_PERF_DATA", "#5");
            bitUtils.getNextInteger(8);

            // Index at which this chunk's records begin in the shared list, so the callback below
            // gets only the records decoded from this chunk.
            final int chunkStart = performances.size();
            //one 6-byte record per iteration, the last byte is left out
            for (int w = 5; w < data.length - 1; w+=6) {
                Log.e("DEBEUG_PERF_DATA", " #" + (w + 1) + "-#" + (w + 6));
                // The record's first byte is held as a signed value, so 0xFF appears as -1 and
                // matches the (byte) 0xFF test below.
                int validationB00 = data[w];

                Log.e("NEW ITERATION", "BIT INDEX = " + bitUtils.getCurrentBitIndex() + " byte index i = [5] Byte index e + [" + w + "] data parsin value = " + validationB00 + "\n\n");

                // The fields total 4+6+4+5+5+6+2+8+8 = 48 bits, so each record consumes exactly
                // six bytes and the cursor sits at byte w when the next iteration starts; w takes
                // 5, 11, up to 53, nine records.
                int perfDataIDB00 = bitUtils.getNextInteger(4);
                int year = 2000 + bitUtils.getNextInteger(6); //and for year, we add 2000
                int month = bitUtils.getNextInteger(4);
                int day = bitUtils.getNextInteger(5);
                int hour1 = bitUtils.getNextInteger(5); //performed hour
                int minute1 = bitUtils.getNextInteger(6); //performed minute
                int statusMB00 = bitUtils.getNextInteger(2); //status
                int hour2 = bitUtils.getNextInteger(8); //planned hour
                int minute2 = bitUtils.getNextInteger(8); //planned minute

                //checking for validity of the performance recieved.
                if ((hour2 != 0xFF && minute2 != 0xFF) && (validationB00 != (byte) 0xFF)) {
                    // Reached only when the planned hour, the planned minute and the first byte
                    // are all not 0xFF, so a slot filled with 0xFF bytes is dropped.
                    Log.e("DEBUG-PERFORMANCE", day + "/" + month + "/" + year + " planned at ->\n\t " + hour2 + ":" + minute2 + " performed on -> \n\t\t" + hour1 + ":" + minute1 + " status = " + statusMB00);
                    performances.add(new Performance(year, month, day, hour2, minute2, hour1, minute1, statusMB00)); //order here is important

                }
            }
            // A copy of this chunk's records only; the callback reads it when the
            // asynchronous query completes.
            final List<Performance> finallyList = new ArrayList<>(performances.subList(chunkStart, performances.size()));
            // Loads all reminders for the current user's token. The query runs asynchronously, and
            // the callback runs once per chunk, each time with its own copy of the records.
            SQLite.select()
                    .from(DBReminder.class)
                    .where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                    .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                @Override
                public void onListQueryResult(QueryTransaction transaction, List<DBReminder> tResult) {
                    try {
                        for (Performance pf : finallyList) {

                            // Status mapping: device status 0, 1 or 2 becomes 1, 3 becomes 0, and
                            // any other value keeps 2.
                            int statusForPerf = 2;
                            if ((pf.getStatus() == 0) || ((pf.getStatus() == 1)) || (pf.getStatus() == 2)) {
                                statusForPerf = 1;
                            } else if (pf.getStatus() == 3) {
                                statusForPerf = 0;
                            } // any other status -> statusForPerf = 2;

                            boolean noDateFound = true;

                            // Every reminder whose local year, month, day, hour and minute equal
                            // the record's planned time is updated, so several reminders at the
                            // same minute all receive the status; seconds are not compared.
                            for (DBReminder reminder : tResult) {
                                DateTime reminderDateTime = new DateTime(reminder.getReminderTime());
                                if (reminderDateTime.getYear() == pf.getYear() &&
                                        reminderDateTime.getMonthOfYear() == pf.getMonth() &&
                                        reminderDateTime.getDayOfMonth() == pf.getDay() &&
                                        reminderDateTime.getHourOfDay() == pf.getHourP() &&
                                        reminderDateTime.getMinuteOfHour() == pf.getMinuteP()) {

                                    PillPetitionService.setPerformanceOnDate(pf.getYear(), pf.getMonth(), pf.getDay(), pf.getHourP(), pf.getMinuteP(), statusForPerf, context, reminder);
                                    noDateFound = false;
                                }
                            }

                            // Without a match, the record is stored as a DBPendingPerformance: id
                            // 0, and, by the argument positions used in setPerformanceOnDate,
                            // prescription 0 and color -1. It carries the user's token and the
                            // planned time with seconds and milliseconds zeroed.
                            if (noDateFound) {
                                Log.e("PERFORMANCE", "DATE NOT FOUND;SAVING PERFORMANCE FOR FUTURE READINGS");
                                try {
                                    DBPendingPerformance dbPendingPerformance = new DBPendingPerformance(
                                            0,
                                            statusForPerf,
                                            new DateTime()
                                                    .withYear(pf.getYear())
                                                    .withMonthOfYear(pf.getMonth())
                                                    .withDayOfMonth(pf.getDay())
                                                    .withHourOfDay(pf.getHourP())
                                                    .withMinuteOfHour(pf.getMinuteP())
                                                    .withSecondOfMinute(0)
                                                    .withMillisOfSecond(0)
                                                    .getMillis(),
                                            0,
                                            -1,
                                            DagaApplication.getInstance().getActualUser().getToken(),
                                            true
                                    );
                                    dbPendingPerformance.save();
                                } catch (Exception ignorable) {
                                    // A failed save is logged and the loop goes on with the next
                                    // record.
                                    Log.e("PERFORMANCE", "PENDING PERFORMANCE NOT SAVED", ignorable);
                                }
                            }
                        }
                    } catch (final Exception ignorable) {
                        // Any other exception ends processing of the remaining records of this
                        // chunk only; other chunks have their own callbacks.
                        ignorable.printStackTrace();
                    }

                }
            }).execute();

        }

    }

    /**
     * Must run before a new dump is fed to decodePerformance. It drops the partial chunk, the byte
     * count and all stored chunks; otherwise publishStatusChanges would decode earlier chunks
     * again.
     */
    public static void init() {

        currentIndex = 0;
        dataSaver = new ArrayList<>();
        performanceAccumulator = new ArrayList<>();

    }

    /**
     * Counts seconds on a background thread and, if it is neither stopped nor reset for about six
     * seconds, reports a sync timeout once through onProgressUpdate.
     */
    public static class TakingLongTask extends AsyncTask<String, Void, Void> {

        /**
         * Set when doInBackground starts and never cleared; startTask reads it to decide whether
         * the instance must be replaced.
         */
        public boolean running = false;
        /**
         * Written only by the background thread, unlike reset and stop, which other threads set
         * and which are therefore volatile.
         */
        int seconds = 0;
        volatile boolean reset = false;
        volatile boolean stop = false;
        public Context context;

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Void doInBackground(String... params) {

            running = true;

            // seconds counts completed one-second sleeps, so without a reset the timeout check
            // passes on the pass after the sixth sleep, about six seconds after start; one more
            // sleep follows before the loop exits.
            while (!stop) {
                // A reset is handled before the timeout check, so a reset arriving just at the
                // sixth second still prevents the alert.
                if (reset == true){
                    seconds = 0;
                    reset = false;
                }
                if (seconds > 5) {
                    // publishProgress delivers onProgressUpdate on the main thread; setting stop
                    // right after ensures the timeout is reported only once per task.
                    publishProgress();
                    stop = true;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interrupt is swallowed here and the count goes on; only stop ends the
                    // loop.
                    e.printStackTrace();
                }
                seconds++;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            // Posts an alert with the localized timeout text, then a failure event. If building
            // the alert throws, for instance when context is null, only ConnectionFailedEvent is
            // posted.
            Log.e("BLE-TOOLONG", "TOOK TOO LONG TO PROCESS ON " + Thread.currentThread().getName());
            try {
                EventBus.getDefault().post(new PillTakerBleAlertEvent(context.getString(R.string.failed_pill_sync_long), false));
                EventBus.getDefault().post(new ConnectionFailedEvent());
            } catch (Exception e){
                e.printStackTrace();
                EventBus.getDefault().post(new ConnectionFailedEvent());
            }

        }
    }

    /**
     * The reminder's state is set and saved locally in both branches; then the status is either
     * posted to the API or queued as pending, depending on network availability.
     */
    public static void setPerformanceOnDate(int year,
                                            int month,
                                            int day,
                                            int hour1,
                                            int minute1,
                                            int pfS,
                                            Context context,
                                            final DBReminder reminder) {

        DateTime reminderDateTime = new DateTime(reminder.getReminderTime());

        Log.e("PERFORMANCE", "DATE FOUND;WRITING PERFORMANCE TO API/DB");

        if (NetworkUtils.isNetworkAvailable(context)) {
            reminder.setState(pfS);
            reminder.save();

            // Reminders with a negative id are posted with prescription id, status, color and
            // reminder time; all others are posted by id with status and color.
            if (reminder.getId() < 0) {
                ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformancePetition(reminder.getPrescriptionId(), pfS, reminder.getColor(), reminder.getReminderTime()), context);
            } else {
                ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformanceOnlinePetition(reminder.getId(), pfS, reminder.getColor()), context);
            }
        } else {
            reminder.setState(pfS);
            reminder.save();

            // Offline, the status is queued as a DBPendingPerformance built from the reminder's
            // own id, time, prescription, color and token.
            DBPendingPerformance dbPendingPerformance = new DBPendingPerformance(
                    reminder.getId(),
                    pfS,
                    reminder.getReminderTime(),
                    reminder.getPrescriptionId(),
                    reminder.getColor(),
                    reminder.getToken(),
                    true
            );
            dbPendingPerformance.save();
        }

    }

    /**
     * Layout of the 20-byte frame: header in bytes 0-3, then five date bytes at 4-8 taken with the
     * first reminder, two alarm bytes per reminder from byte 9, and the checksum in byte 19.
     */
    public static byte[] generateSchedule(List<DBReminder> calendarByPrescriptionId, int yearOfSchedule, int monthOfSchedule, int dayOfSchedule, String farmacia){
        //values to reminders
        byte[] generateSchedule = new byte[]{
                (byte) 0xAA, 0x55, 0x11, (byte) 0xD4,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00};

        // 9 + 9 + 6 = 24 bits fill these three bytes exactly: day, then year, then month.
        byte[] dateInfo = new byte[]{0x00, 0x00, 0x00};

        int reminderPlanning = 0;
        boolean initializedB03B04 = false;
        // Trace: q covers 4-8 for the date bytes, 9-10 for the first reminder, then 11-12, 13-14,
        // 15-16 and 17-18. At most five reminders fit and later ones are ignored; an empty list
        // leaves bytes 4-18 zero.
        for (int q = 4; q < 19; q++) {
            if (calendarByPrescriptionId.size() > reminderPlanning) {
                DBReminder reminder = calendarByPrescriptionId.get(reminderPlanning);

                //the first reminder also writes the 5 bytes of date info
                if (!initializedB03B04) {
                    BitUtils aux = new BitUtils(dateInfo);

                    byte[] dataPrescription = new byte[5]; //dates info

                    aux.setCurrentBitIndex(0);
                    aux.setNextInteger(dayOfSchedule, 9);
                    aux.setNextInteger(yearOfSchedule, 9);
                    aux.setNextInteger(monthOfSchedule, 6);

                    byte[] auxiliar = aux.getData();

                    int p = 0;
                    for (byte a : auxiliar) {
                        dataPrescription[p] = a;
                        p++;
                    }

                    // Bytes 3 and 4 of the date block are the first two bytes of the first
                    // reminder's getDateBytes.
                    byte[] timeBytes = reminder.getDateBytes();

                    dataPrescription[3] = timeBytes[0];
                    dataPrescription[4] = timeBytes[1];

                    generateSchedule[q] = dataPrescription[0];
                    q++;
                    generateSchedule[q] = dataPrescription[1];

                    q++;
                    generateSchedule[q] = dataPrescription[2];

                    q++;
                    generateSchedule[q] = dataPrescription[3];

                    q++;
                    generateSchedule[q] = dataPrescription[4];
                    q++;

                    initializedB03B04 = true;

                }

                // q is left on the B02 byte, and the for-loop increment moves it to the next free
                // slot.
                byte[] b01b02 = reminder.getAlarmBytes();

                generateSchedule[q] = b01b02[0]; //B01
                q++;
                generateSchedule[q] = b01b02[1]; //B02
                reminderPlanning++;
            }
        }

        BitUtils pbu = new BitUtils(generateSchedule);
        pbu.setCurrentBitIndex(19 * 8); //checksum goes in the last byte

        // Sums bytes 2-19 of the local array; byte 19 is still zero at this point, so the result
        // depends only on bytes 2-18.
        byte[] checksumBytes = new byte[18];

        int index = 0;
        for (int w = 2; w < generateSchedule.length; w++) {
            checksumBytes[index] = generateSchedule[w];
            index++;
        }

        pbu.setNextInteger(generateCheckSum(checksumBytes), 8);

        return pbu.getData();

    }

    /**
     * Writes the checksum of 04 B1 12 34 00 into its fifth byte (bit 32) and logs the frame as a
     * raw string and in hex.
     */
    public static void TestChecksum(){
        byte[] i = new byte[]{0x04, (byte) 0xB1, (byte)0x12, 0x34, 0x00};
        BitUtils bu = new BitUtils(i);
        bu.setCurrentBitIndex(32);
        bu.setNextInteger(generateCheckSum(i), 8);
        byte[] s = bu.getData();


        StringBuilder sb = new StringBuilder(s.length);
        for (byte b : s) {
            sb.append(String.format("%02X ", b));
        }


        String value = new String(s) + "\n" + sb.toString();

        Log.e("PILLBOX-BLE/CK-TEST", " VALUE  " + value);

    }

    /**
     * Adds each byte as a signed value and takes Java's remainder after every step, so the result
     * keeps the sign of the running sum and stays between -255 and 255. Example from TestChecksum:
     * 4 + (-79) = -75, + 18 = -57, + 52 = -5, + 0 = -5.
     */
    public static int generateCheckSum(byte[] firstPartData) {
        int i = 0;
        for (byte a : firstPartData) {
            i += a;
            i = i%256;
        }
        return i;
    }

    /**
     * Sums the signed bytes from index 2 through index emergencia inclusive, without a modulo on
     * the total, then logs and returns it. Example: emergencia 4 adds bytes 2, 3 and 4; 0 or 1
     * gives 0; a negative value sums every byte from index 2.
     */
    public static int generateCheckSum(byte[] firstPartData, int emergencia) {
        int i = 0;
        int em = 0;
        for (byte a : firstPartData) {
            if (a != 0xFF && em > 1){
                i +=  a % 256;
            }

            if (em == emergencia){
                break;
            } else {
                em++;
            }
        }

        Log.i("CHECKSUM-DEB", i + "");
        return i;
    }

    /**
     * Only logs a schedule reply; nothing is stored or returned. After four header bytes it reads
     * a 16-bit date (7-bit year, 4-bit month, 5-bit day), one byte of alarm days and five 16-bit
     * alarm slots, 17 bytes in all.
     */
    public static void buildScheduleFromBytes(byte[] message){

        byte[] data = message;

        BitUtils bitUtils = new BitUtils(data);
        bitUtils.setCurrentBitIndex(0);

        String trA2 = bitUtils.getNextHexaString(8);
        String trA3 = bitUtils.getNextHexaString(8);
        String trA4 = bitUtils.getNextHexaString(8); //length
        String trA5 = bitUtils.getNextHexaString(8); //code

        int year = bitUtils.getNextInteger(7);
        int month = bitUtils.getNextInteger(4);
        int day = bitUtils.getNextInteger(5);

        int daysOfAlarm = bitUtils.getNextInteger(8);
        int hour = 0;
        int minute = 0;
        int color = 0;
        for (int i = 0; i < 5; i++) {
            hour = bitUtils.getNextInteger(5);
            minute = bitUtils.getNextInteger(6);
            color = bitUtils.getNextInteger(5);

            // Slots whose 5-bit hour is 0x1F, all bits set, are not logged.
            if (hour != 0x1F) {
                if ((hour != 0xFF)) {
                    if (hour >= 0) {
                        Log.e("SCHEDULE : ", trA2 + " - " + trA3 + " - CODE " + trA5 + " length " + trA4 + " |\n alams this day = " + daysOfAlarm + " date = " + day + "/" + month + "/" + year + " - >\n\t" + hour + ":" + minute + " Color -> " + color);
                    }
                }
            }
        }
    }

    /**
     * Writes the checksum of bytes 2-4 into byte 4 of the five-byte CLEAR_SCHEDULE frame. Byte 4
     * is itself summed, so its current value counts; with zero there the sum is 2 + (-40) = -38.
     */
    public static byte[] getClearSchedule() {
        byte[] petition = PillPetitionService.CLEAR_SCHEDULE;
        BitUtils petitionBitUtils = new BitUtils(petition);
        int indexPetiton = 2 * 8 ;

        petitionBitUtils.setCurrentBitIndex(indexPetiton * 2); //checksum goes in byte 4


        byte[] aux = petitionBitUtils.getData();

        byte[] checksumBytes = new byte[12]; //checksum covers everything after AA 55

        // Only three bytes (2-4) exist to copy; the other slots of the 12-byte array stay zero.
        int v = 0;
        for (int w = 2; w < aux.length; w++){
            checksumBytes[v] = aux[w];
            v++;
        }

        petitionBitUtils.setNextInteger(PillPetitionService.generateCheckSum(checksumBytes), 8);

        return petitionBitUtils.getData();

    }


    /**
     * Reads five bytes of the reply, then picks the constant by reference identity and checks the
     * code byte and, for most constants, the length byte.
     */
    public static boolean isType(byte[] recievedValueData, byte[] petitionToCompareWith){

        byte[] requestedData = recievedValueData;

        BitUtils bitUtils = new BitUtils(requestedData);

        int di, fr, tr, cod;

        di = bitUtils.getNextInteger(8); //1st header byte
        fr = bitUtils.getNextInteger(8); //2nd header byte
        tr = bitUtils.getNextInteger(8); //length
        cod = bitUtils.getNextInteger(8); //code
        int sx1 = bitUtils.getNextInteger(8);

        // GET_SCHEDULES also matches code 211 when the first byte is 85, whatever the length.
        if (petitionToCompareWith == PillPetitionService.GET_SCHEDULES) {
            return (cod == 211 && tr == 2) || (cod == 211 && di == 85);
        } else if (petitionToCompareWith == PillPetitionService.GET_TIME) {
            return (cod == 178 && tr == 8);
        } else if (petitionToCompareWith == PillPetitionService.SET_TIME) {
            return (cod == 194 && tr == 9);
        } else if (petitionToCompareWith == PillPetitionService.CLEAR_SCHEDULE) {
            return (cod == 216 && tr == 2);
        } else if (petitionToCompareWith == PillPetitionService.GENERATE_SCHEDULE) {
            return (cod == 212 && tr == 17);
        } else if (petitionToCompareWith == PillPetitionService.SET_SYNC_OK) {
            return (cod == 208 && tr == 2);
        } else if (petitionToCompareWith == PillPetitionService.SYNC_OK) {
            // The sync replies also check the fifth byte: 242 for SYNC_OK and 0 for SYNC_ERR.
            return (cod == 240 && tr == 2 && sx1 == 242);
        } else if (petitionToCompareWith == PillPetitionService.SYNC_ERR) {
            return (cod == 254 && tr == 2 && sx1 == 0x00);
        } else if (petitionToCompareWith == PillPetitionService.GET_PERFORMANCE) {
            // GET_PERFORMANCE and GET_BATTERY are matched on the code byte alone.
            return (cod == 213);
        } else if (petitionToCompareWith == PillPetitionService.GET_BATTERY) {
            return (cod == 185);
        }

        // Any array that is not one of the checked constants, including an equal copy, gives
        // false.
        return false;

    }

}
