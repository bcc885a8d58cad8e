/*
 * Keeps a user's prescriptions, their contacts and their dose reminders in the local DBFlow
 * database, filtering most queries by the current user's token and reporting outcomes as EventBus
 * events rather than return values. Creating a prescription runs a chain of AsyncTasks: a check
 * that dose times do not clash with overlapping prescriptions, a limit of 10 doses per day, then a
 * save under a new negative id and the generation of reminders. The offline and online edit
 * methods first mark the prescription's reminders pendingDelete, which hides them from the date
 * queries, and then validate the already saved row; success regenerates reminders and deletes the
 * marked ones, failure clears the marks. The history-keeping edits instead end the stored
 * prescription at the current minute, then validate and create a second prescription that starts
 * at the next dose. Ids made here for prescriptions and reminders are taken below the current
 * table minimum, so they are negative.
 */
package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.models.ApiPetitions.PostPerformanceOnlinePetition;
import es.zenravia.daga.utils.models.ApiPetitions.PostPerformancePetition;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionCreatedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionEditedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionInfoRecievedEvent;
import es.zenravia.daga.utils.models.Prescription;
import es.zenravia.daga.utils.models.db.AppDatabase;
import es.zenravia.daga.utils.models.db.DBContact;
import es.zenravia.daga.utils.models.db.DBContact_Table;
import es.zenravia.daga.utils.models.db.DBPendingPerformance;
import es.zenravia.daga.utils.models.db.DBPendingPerformance_Table;
import es.zenravia.daga.utils.models.db.DBPrescription;
import es.zenravia.daga.utils.models.db.DBPrescription_Table;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Days;

import static es.zenravia.daga.DagaApplication.getInstance;

/**
 * Every member is static, so callers use the class without an instance. Each nested AsyncTask
 * carries the state of one validation or generation run, and onlineCreate is the only static
 * field.
 */
public class PillTakerManager {

    /**
     * Read and written only through getOnlineCreate and setOnlineCreate, which log each access; no
     * other code in this class uses the value.
     */
    private static int onlineCreate;


    public static int getOnlineCreate() {
        Log.e("ONLINE CREATE VALUE = ","" + onlineCreate);
        return onlineCreate;
    }

    public static void setOnlineCreate(int onlineCreate) {
        PillTakerManager.onlineCreate = onlineCreate;
        Log.e("ONLINE CREATE TO = ","" + onlineCreate);
    }

    /**
     * Answers through a PrescriptionInfoRecievedEvent posted from the query callback, not through
     * a return value, so a caller must be subscribed to that event before calling. The method
     * itself returns as soon as the query is queued.
     */
    public static void getPrescriptionInfo(int prescriptionId) {
        SQLite.select()
                .from(DBPrescription.class)
                .where(DBPrescription_Table.id.eq(prescriptionId))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .async()
                .queryResultCallback(new QueryTransaction.QueryResultCallback<DBPrescription>() {
            @Override
            public void onQueryResult(QueryTransaction<DBPrescription> transaction, CursorResult<DBPrescription> result) {
                // toListClose reads every row and closes the cursor in one step; the CursorResult
                // must not be read again after this.
                List<DBPrescription> results = result.toListClose();
                if(results != null) {
                    // Exactly one matching row is required. No row or several rows fall through to
                    // the placeholder event below, so a subscriber gets one event per call in
                    // every branch.
                    if (results.size() == 1) {
                        DBPrescription p = results.get(0);
                        if (p != null) {
                            try {
                                // The row's fields are copied in the order id, start, end, name,
                                // description, colour, repetition. If building the Prescription
                                // throws, the catch below posts the placeholder instead of letting
                                // the callback fail.
                                Prescription p1 = new Prescription(
                                        p.getId(),
                                        p.getStartTime(),
                                        p.getEndTime(),
                                        p.getName(),
                                        p.getDescription(),
                                        p.getColor(),
                                        p.getRepetition()
                                );
                                EventBus.getDefault().post(new PrescriptionInfoRecievedEvent(p1));
                            } catch (Exception e) {
                                // The placeholder has id 0, start and end 0, an empty name and
                                // description, colour 0 and repetition 0; each of the four
                                // fallback branches posts this same value.
                                EventBus.getDefault().post(new PrescriptionInfoRecievedEvent(new Prescription(0, 0, 0, "", "", 0, 0)));
                            }
                        } else {
                            EventBus.getDefault().post(new PrescriptionInfoRecievedEvent(new Prescription(0, 0, 0, "", "", 0, 0)));
                        }
                    } else {
                        EventBus.getDefault().post(new PrescriptionInfoRecievedEvent(new Prescription(0, 0, 0, "", "", 0, 0)));
                    }
                } else {
                    EventBus.getDefault().post(new PrescriptionInfoRecievedEvent(new Prescription(0, 0, 0, "", "", 0, 0)));
                }
            }
        }).execute();
    }
    /**
     * Synchronous read of the current user's reminders whose reminderTime lies between begin and
     * finish, both ends included as SQL BETWEEN does. Reminders marked pendingDelete are left out,
     * so the old set of an edit in progress is not shown. At most 399 rows come back; with no
     * ORDER BY, SQLite decides which rows are kept when more match.
     */
    public static List<DBReminder> selectRemindersByDate(long begin, long finish) {
        List<DBReminder> rems  = SQLite.select()
                .from(DBReminder.class)
                .where(DBReminder_Table.reminderTime.between(begin).and(finish))
                .and(DBReminder_Table.pendingDelete.eq(false))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .limit(399)
                .queryList();

        return rems;
    }

    /**
     * Uses the same filter as selectRemindersByDate but with no row cap, so it can return more
     * than 399; the long count from SQLite is narrowed to int.
     */
    public static int countRemindersByDate(long begin, long finish) {
        int rems = (int)SQLite.selectCountOf()
                .from(DBReminder.class)
                .where(DBReminder_Table.reminderTime.between(begin).and(finish))
                .and(DBReminder_Table.pendingDelete.eq(false))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .count();

        return rems;
    }

    /**
     * Saves the prescription under a locally made id, points the given contacts at that id and
     * starts reminder generation. The id lookup and the saves run on the calling thread; only
     * generation runs in the background, and GenerateReminders posts the PrescriptionCreatedEvent
     * when it finishes. Any id the Prescription carries is ignored.
     */
    public static void CreateOfflinePrescription(Prescription prescription, List<DBContact> contacts) {
        int minimumPrecriptionID = 0;

        // MIN(id) is taken over every prescription row with no token filter, so the new id ends up
        // below every stored id, whichever user owns it.
        Cursor cursor = SQLite.select(Method.min(DBPrescription_Table.id)).from(DBPrescription.class).where().query();
        try {
            cursor.moveToFirst();

            // If the cursor cannot be moved or read, the exception is printed and the minimum
            // stays 0, which the step below handles like a table with no negative ids.
            minimumPrecriptionID = cursor.getInt(0);
            Log.e("Min prescr ID",""+minimumPrecriptionID);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (cursor != null) cursor.close();
        // offline prescriptions get negative ids below the current minimum
        if(minimumPrecriptionID >= 0)
            minimumPrecriptionID = -1;
        // Worked values: a minimum of 7, of 0, or an unreadable cursor gives -1 and then -2; a
        // minimum of -4 gives -5. The first local prescription id is therefore -2.
        minimumPrecriptionID--;
        // After the description come start, end, 0, repetition and the user's token, then three
        // flags. This method passes true, false, false, while CreateOnlinePrescription passes
        // false for the first flag as well.
        final DBPrescription dbp = new DBPrescription(
                minimumPrecriptionID,
                prescription.getColour(),
                prescription.getName(),
                prescription.getDescription(),
                prescription.getInitialDate(),
                prescription.getEndDate(),
                0,
                prescription.getRepetition(),
                getInstance().getActualUser().getToken(),
                true, false, false);
        // The row must exist before the contacts take its id and before the background task reads
        // dbp, so the order save, contacts, generation matters.
        dbp.save();
        for (DBContact c:
                contacts) {
            c.setPrescriptionId(dbp.getId());
            c.save();
        }

        generateRemindersForPrescription(dbp);
    }

    /**
     * Same steps as CreateOfflinePrescription, except that the row keeps the id carried by the
     * Prescription and all three flags are false. No clash check or daily-limit check runs on this
     * path.
     */
    public static void CreateOnlinePrescription(Prescription prescription, List<DBContact> contacts) {
        final DBPrescription dbp = new DBPrescription(
                prescription.getIdPrescripion(),
                prescription.getColour(),
                prescription.getName(),
                prescription.getDescription(),
                prescription.getInitialDate(),
                prescription.getEndDate(),
                0,
                prescription.getRepetition(),
                getInstance().getActualUser().getToken(),
                false, false, false);
        dbp.save();
        for (DBContact c:
                contacts) {
            c.setPrescriptionId(dbp.getId());
            c.save();
        }

        generateRemindersForPrescription(dbp);
    }

    /**
     * Final step of a history-keeping edit, reached from Validate10InDayUpdatePast once the new
     * half has passed both checks. The new half is saved with the id it was built with. passt, the
     * shortened old half, is handed to the reminder task so that its future reminders can be
     * cleaned up afterwards.
     */
    public static void CreateOfflinePrescriptionPast(DBPrescription prescription, DBPrescription passt, List<DBContact> contacts) {
        int minimumPrecriptionID  = 0;

        Cursor cursor = SQLite.select(Method.min(DBPrescription_Table.id)).from(DBPrescription.class).where().query();
        try {
            cursor.moveToFirst();

            minimumPrecriptionID = cursor.getInt(0);
            Log.e("Min prescr ID",""+minimumPrecriptionID);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (cursor != null) cursor.close();

        prescription.save();
        // The update methods saved these contacts under the old prescription's id; pointing them
        // at the new id here leaves them attached to the new half only.
        for (DBContact c:
                contacts) {
            c.setPrescriptionId(prescription.getId());
            c.save();
        }

        generatePastRemindersForPrescription(prescription, passt);
    }

    /**
     * A fresh task is created on each call because an Android AsyncTask instance can be executed
     * only once.
     */
    public static void generateRemindersForPrescription(DBPrescription prescription)
    {
        GenerateReminders grem =new GenerateReminders();
        grem.execute(prescription);
    }

    /**
     * The old half is passed through the task's constructor, because execute takes only the
     * prescription whose reminders are generated.
     */
    public static void generatePastRemindersForPrescription(DBPrescription prescription, DBPrescription past)
    {
        GenerateRemindersPast grem =new GenerateRemindersPast(past);
        grem.execute(prescription);
    }

    /**
     * Applies an edit that keeps history. Reminders already due keep their old name, colour and
     * description; only future ones take the new values. The prescription row is then overwritten
     * and, when none of its reminders has passed yet, reminders are regenerated from its start up
     * to now.
     */
    public static void updatePastPrescription(final Prescription tempPrescription, final List<DBContact> myContacts)
    {
        // Contacts are replaced wholesale: every contact row of the prescription is deleted, then
        // each given contact is saved under its id. A failing delete is only printed, and the new
        // contacts are saved all the same.
        try {
            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq((tempPrescription.getIdPrescripion()))).execute();
        }catch (Exception e){
            e.printStackTrace();
        }

        for (DBContact c :
                myContacts) {
            c.setPrescriptionId(tempPrescription.getIdPrescripion());
            c.save();

        }

        // The rest of the edit runs in this query's callback, so the method returns once the
        // contacts are saved and the query is queued. The row and the reminders change later, and
        // no event reports completion.
        SQLite.select()
                .from(DBReminder.class)
                .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getIdPrescripion()))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .async()
                .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
            @Override
            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                List<DBReminder> rems = result.toListClose();
                if (rems == null) rems = new ArrayList<DBReminder>();
                boolean hasPast = false;
                for (DBReminder rem : rems) {
                    // A reminder time equal to the current instant counts as not yet due. The loop
                    // continues after the first due reminder so that every later one is still
                    // rewritten.
                    if (new DateTime(rem.getReminderTime()).isBeforeNow()) {
                        hasPast = true;
                        continue;
                    }
                    rem.setColor(tempPrescription.getColour());
                    rem.setDescription(tempPrescription.getDescription());
                    rem.setName(tempPrescription.getName());
                    rem.save();
                }
                // Read synchronously inside the callback. When the row is missing for this user,
                // nothing after this point happens and no event is posted.
                DBPrescription temp = SQLite.select().from(DBPrescription.class)
                        .where(DBPrescription_Table.id.eq(tempPrescription.getIdPrescripion()))
                        .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                        .querySingle();
                if (temp != null) {
                    temp.setName(tempPrescription.getName());
                    temp.setDescription(tempPrescription.getDescription());
                    temp.setColor(tempPrescription.getColour());
                    temp.setStartTime(tempPrescription.getInitialDate());
                    temp.setEndTime(tempPrescription.getEndDate());
                    temp.setRepetition(tempPrescription.getRepetition());
                    // pendingEdit is cleared on this path, unlike updateOfflinePrescription, which
                    // sets it for ids of 0 or above.
                    temp.setPendingEdit(false);
                    temp.save();
                }

                // Regeneration adds reminders from the start up to the current minute and leaves
                // any stored future reminders in place. Example: a prescription that started two
                // days ago at 08:00 and has only future reminders gets its doses from that 08:00
                // onward filled in.
                if (temp != null && !hasPast) generateOldRemindersForPrescription(temp);

            }
        }).execute();
    }

    /**
     * Offline edit: marks every reminder of the prescription pendingDelete, writes the new values
     * into the stored row and passes the saved row to ValidateUpdatePrescriptions. From there the
     * chain either regenerates reminders and deletes the marked ones or clears the marks, and it
     * posts a PrescriptionEditedEvent in both cases. A missing row is reported with code -99.
     */
    public static void updateOfflinePrescription(final Prescription tempPrescription, final List<DBContact> myContacts)
    {
        // Same contact replacement as in updatePastPrescription, done synchronously before the
        // asynchronous part starts.
        try {
            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq((tempPrescription.getIdPrescripion()))).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
        for (DBContact c :
                myContacts) {
            c.setPrescriptionId(tempPrescription.getIdPrescripion());
            c.save();

        }

        Log.e("Begin Update","Setting up pending delete flag");
        // The marking is asynchronous and the rest of the edit waits in its callback, so the row
        // is rewritten only after the old reminders are hidden from selectRemindersByDate and
        // countRemindersByDate.
        SQLite.
                update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(true))
                .where(DBReminder_Table.prescriptionId.eq((tempPrescription.getIdPrescripion())))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
            @Override
            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
        Log.e("Begin Update","FLAG SET");
                final DBPrescription temp = SQLite.select().from(DBPrescription.class)
                        .where(DBPrescription_Table.id.eq(tempPrescription.getIdPrescripion()))
                        .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                        .querySingle();
                if (temp != null) {
                    temp.setName(tempPrescription.getName());
                    temp.setDescription(tempPrescription.getDescription());
                    temp.setColor(tempPrescription.getColour());
                    temp.setStartTime(tempPrescription.getInitialDate());
                    temp.setEndTime(tempPrescription.getEndDate());
                    temp.setRepetition(tempPrescription.getRepetition());

                    // Negative ids are the ones CreateOfflinePrescription hands out. Such a row
                    // has its edit folded into pendingCreate with pendingEdit cleared, while an id
                    // of 0 or above gets pendingEdit.
                    if (temp.getId() < 0) {
                        temp.setPendingEdit(false);
                        temp.setPendingCreate(true);
                    }else{
                        temp.setPendingEdit(true);
                    }
                    // Because the row is saved before validation, the validators read the new
                    // start, end and repetition from the table, and Validate10InDayUpdate counts
                    // this very row among its candidates.
                    temp.save();
                    ValidateUpdatePrescriptions(temp, myContacts);
                    SQLite.select()
                            .from(DBPrescription.class)
                            .where(DBPrescription_Table.isPendingEdit.eq(true))
                            .and(DBPrescription_Table.token.eq(getInstance().getActualUser().getToken()))
                            .async()
                            .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBPrescription>() {
                        @Override
                        public void onListQueryResult(QueryTransaction transaction, List<DBPrescription> tResult) {

                        }
                    }).execute();
                } else {
                    // Code -99 in a failed PrescriptionEditedEvent means no prescription row was
                    // found for the current user.
                    EventBus.getDefault().post(new PrescriptionEditedEvent(-99, false));
                }
            }
        }).execute();
    }
    /**
     * Same flow as updateOfflinePrescription, but the stored row ends with pendingEdit false, and
     * a negative id also gets pendingCreate false. No extra query follows the start of validation.
     */
    public static void updateOnlinePrescription(final Prescription tempPrescription, final List<DBContact> myContacts)
    {
        try {
            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq((tempPrescription.getIdPrescripion()))).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
        for (DBContact c :
                myContacts) {
            c.setPrescriptionId(tempPrescription.getIdPrescripion());
            c.save();

        }

        Log.e("Begin Update","Setting up pending delete flag");
        SQLite.
                update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(true))
                .where(DBReminder_Table.prescriptionId.eq((tempPrescription.getIdPrescripion())))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
            @Override
            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                Log.e("Begin Update","FLAG SET");
                final DBPrescription temp = SQLite.select().from(DBPrescription.class)
                        .where(DBPrescription_Table.id.eq(tempPrescription.getIdPrescripion()))
                        .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                        .querySingle();
                if (temp != null) {
                    temp.setName(tempPrescription.getName());
                    temp.setDescription(tempPrescription.getDescription());
                    temp.setColor(tempPrescription.getColour());
                    temp.setStartTime(tempPrescription.getInitialDate());
                    temp.setEndTime(tempPrescription.getEndDate());
                    temp.setRepetition(tempPrescription.getRepetition());

                    // Both branches clear pendingEdit, so after an online edit the row carries no
                    // pending-edit mark, whatever the sign of its id.
                    if (temp.getId() < 0) {
                        temp.setPendingEdit(false);
                        temp.setPendingCreate(false);
                    }else{
                        temp.setPendingEdit(false);
                    }
                    temp.save();
                    ValidateUpdatePrescriptions(temp, myContacts);
                } else {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(-99, false));
                }
            }
        }).execute();
    }

    /**
     * Only Validate10InDayUpdate calls this, once the edited row has passed the clash check and
     * the daily limit.
     */
    private static void generateUpdateRemindersForPrescription(DBPrescription dbp) {
        GenerateUpdateReminders grem =new GenerateUpdateReminders();
        grem.execute(dbp);
    }
    /**
     * Only updatePastPrescription calls this, when none of the prescription's stored reminders is
     * due yet.
     */
    private static void generateOldRemindersForPrescription(DBPrescription dbp) {
        GenerateRemindersFromPast grem =new GenerateRemindersFromPast();
        grem.execute(dbp);
    }

    /**
     * Deletes the future reminders in state 2 of the given prescription.
     * @param tempPrescription
     */
    public static void cleanupPrescription(Prescription tempPrescription) {
        // Runs on the calling thread and posts nothing, unlike the DBPrescription overload below.
        // Future means strictly after the instant of the call, and matching reminders are deleted
        // whether or not they are marked pendingDelete.
        SQLite.delete(DBReminder.class)
                .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getIdPrescripion()))
                .and(DBReminder_Table.state.eq(2))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                .execute();

    }

    /**
     * Last step after GenerateRemindersPast succeeds. It removes the old half's state-2 reminders
     * that are still to come, then clears pendingDelete on whichever of its reminders remain
     * marked, and finally posts PrescriptionEditedEvent(0, true) as the success of the whole
     * history-keeping edit.
     */
    public static void cleanupPastPrescription(final DBPrescription tempPrescription) {
        SQLite.delete(DBReminder.class)
                .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getId()))
                .and(DBReminder_Table.state.eq(2))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
            @Override
            public void onListQueryResult(QueryTransaction transaction, List<DBReminder> tResult) {
                // Runs in the delete's callback, so it sees the table after the delete. Reminders
                // still marked here are those in a state other than 2, or those that fell due
                // between the marking and the delete; clearing the mark makes them visible to the
                // date queries again.
                SQLite.
                        update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                        .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getId()))
                        .and(DBReminder_Table.pendingDelete.eq(true))
                        .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                    @Override
                    public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                        EventBus.getDefault().post(new PrescriptionEditedEvent(0, true));
                    }
                }).execute();
            }
        }).execute();

    }
    /**
     * Same two steps and the same success event as cleanupPastPrescription, applied to the given
     * prescription's own id.
     */
    public static void cleanupPrescription(final DBPrescription tempPrescription) {
        SQLite.delete(DBReminder.class)
                .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getId()))
                .and(DBReminder_Table.state.eq(2))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
            @Override
            public void onListQueryResult(QueryTransaction transaction, List<DBReminder> tResult) {
                SQLite.
                        update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                        .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getId()))
                        .and(DBReminder_Table.pendingDelete.eq(true))
                        .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                    @Override
                    public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                        EventBus.getDefault().post(new PrescriptionEditedEvent(0, true));
                    }
                }).execute();
            }
        }).execute();

    }
    /**
     * Synchronous sweep over all of the current user's reminders, whatever their prescription or
     * time, that are marked pendingDelete, are in state 2 and have isPending false. Marked
     * reminders in another state or with isPending set are kept.
     */
    public static void cleanUpSystem(){
        SQLite.delete(DBReminder.class)
                .where(DBReminder_Table.pendingDelete.eq(true))
                .and(DBReminder_Table.state.eq(2))
                .and(DBReminder_Table.isPending.eq(false))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .execute();
    }
    /**
     * History-keeping offline edit. The stored prescription is cut off at the current minute, and
     * the new values go into a second prescription with a fresh negative id;
     * ValidateAllPrescriptionsPast, Validate10InDayUpdatePast and CreateOfflinePrescriptionPast
     * then check and save it in turn. Only reminders still to come are marked, so due ones stay
     * with the old row.
     */
    public static void updateOfflinePrescriptionPast(final Prescription tempPrescription, final List<DBContact> myContacts)
    {
        try {
            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq((tempPrescription.getIdPrescripion()))).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
        for (DBContact c :
                myContacts) {
            c.setPrescriptionId(tempPrescription.getIdPrescripion());
            c.save();

        }

        // greaterThan(now) keeps due reminders out of the marking; a reminder at exactly the
        // current millisecond is left unmarked.
        SQLite.
                update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(true))
                .where(DBReminder_Table.prescriptionId.eq((tempPrescription.getIdPrescripion())))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
            @Override
            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                final DBPrescription temp = SQLite.select().from(DBPrescription.class)
                        .where(DBPrescription_Table.id.eq(tempPrescription.getIdPrescripion()))
                        .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                        .querySingle();
                if (temp != null) {
                    // the old prescription ends now
                    temp.setEndTime(new DateTime().withSecondOfMinute(0).withMillisOfSecond(0).getMillis());
                    // Here only ids above 0 get pendingEdit, and any other id, 0 included, gets
                    // pendingCreate. updateOfflinePrescription draws the line below 0 instead.
                    if (temp.getId() > 0) {
                        temp.setPendingEdit(true);
                        temp.setPendingCreate(false);
                    } else {
                        temp.setPendingEdit(false);
                        temp.setPendingCreate(true);

                    }
                    temp.save();
                }

                final int minimumPrecriptionID;

                // The minimum is read after the old row was saved. That row keeps its id, so the
                // new id lands below it as well. Worked values: a minimum of 3 gives -2, a minimum
                // of -2 gives -3.
                Cursor cursor = SQLite.select(Method.min(DBPrescription_Table.id)).from(DBPrescription.class).where().query();
                int min = 0;
                try {
                    cursor.moveToFirst();

                    min = cursor.getInt(0);
                    Log.e("Min prescr ID", "" + min);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) cursor.close();
                minimumPrecriptionID = min;

                int newId = minimumPrecriptionID;


                if (minimumPrecriptionID >= 0)
                    newId = -1;
                newId--;

                // Fetches the latest reminder of the prescription, descending by time with limit
                // 1. The list only serves to test whether the prescription has any reminder at
                // all.
                List<DBReminder> rems = SQLite.select().from(DBReminder.class)
                        .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getIdPrescripion()))
                        .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                        .orderBy(DBReminder_Table.reminderTime, false).limit(1).queryList();

                DateTime d = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);

                // the new prescription starts at the first dose after now
                if (!rems.isEmpty()) {
                    // Steps from the edited initial date in jumps of repetition hours until the
                    // value is no longer before now. Example: initial 08:00 today, repetition 8
                    // and now 14:30 walk 08:00, 16:00 and settle on 16:00. With no stored
                    // reminder, or with repetition 0, the start stays at the current minute, such
                    // as 14:30.
                    if (tempPrescription.getRepetition() > 0) {
                        d = new DateTime(tempPrescription.getInitialDate());
                        while (d.isBefore(new DateTime().getMillis())) {
                            d = d.plusHours(tempPrescription.getRepetition());
                        }
                    }
                }

                // The stepped value keeps the seconds of the initial date, so it is cut to the
                // minute again.
                d = d.withSecondOfMinute(0).withMillisOfSecond(0);

                // The new half exists only in memory until CreateOfflinePrescriptionPast saves it
                // after both checks pass. It takes the edited end date and the flags true, false,
                // false that CreateOfflinePrescription uses.
                final DBPrescription dbp = new DBPrescription(
                        newId,
                        tempPrescription.getColour(),
                        tempPrescription.getName(),
                        tempPrescription.getDescription(),
                        d.getMillis(),
                        tempPrescription.getEndDate(),
                        0,
                        tempPrescription.getRepetition(),
                        getInstance().getActualUser().getToken(),
                        true, false, false);

                // temp, the shortened old row, travels along as past: its marked reminders are
                // unmarked on failure and cleaned up after the new half is created.
                ValidateAllPrescriptionsPast(dbp, temp, myContacts);
            }
        }).execute();
    }
    /**
     * Online counterpart of updateOfflinePrescriptionPast, with two differences: the shortened old
     * row ends with pendingEdit and pendingCreate both false whatever its id, and the new half's
     * three flags are all false. It goes through the same validators and ends in
     * CreateOfflinePrescriptionPast.
     */
    public static void updateOnlinePrescriptionPast(final Prescription tempPrescription, final List<DBContact> myContacts)
    {
        try {
            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq((tempPrescription.getIdPrescripion()))).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
        for (DBContact c :
                myContacts) {
            c.setPrescriptionId(tempPrescription.getIdPrescripion());
            c.save();

        }

        // As in the offline variant, only reminders after the current instant are marked, and the
        // rest of the edit waits for this update's callback.
        SQLite.
                update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(true))
                .where(DBReminder_Table.prescriptionId.eq((tempPrescription.getIdPrescripion())))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
            @Override
            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                final DBPrescription temp = SQLite.select().from(DBPrescription.class)
                        .where(DBPrescription_Table.id.eq(tempPrescription.getIdPrescripion()))
                        .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                        .querySingle();
                if (temp != null) {
                    // the old prescription ends now
                    temp.setEndTime(new DateTime().withSecondOfMinute(0).withMillisOfSecond(0).getMillis());
                    if (temp.getId() > 0) {
                        temp.setPendingEdit(false);
                        temp.setPendingCreate(false);
                    } else {
                        temp.setPendingEdit(false);
                        temp.setPendingCreate(false);

                    }
                    temp.save();
                }

                final int minimumPrecriptionID;

                // Same table-wide minimum as in the offline variant, read after the old row is
                // saved; when no negative id is stored, the new half gets -2.
                Cursor cursor = SQLite.select(Method.min(DBPrescription_Table.id)).from(DBPrescription.class).where().query();
                int min = 0;
                try {
                    cursor.moveToFirst();

                    min = cursor.getInt(0);
                    Log.e("Min prescr ID", "" + min);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) cursor.close();
                minimumPrecriptionID = min;

                int newId = minimumPrecriptionID;


                if (minimumPrecriptionID >= 0)
                    newId = -1;
                newId--;

                List<DBReminder> rems = SQLite.select().from(DBReminder.class)
                        .where(DBReminder_Table.prescriptionId.eq(tempPrescription.getIdPrescripion()))
                        .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                        .orderBy(DBReminder_Table.reminderTime, false).limit(1).queryList();

                DateTime d = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);

                // the new prescription starts at the first dose after now
                if (!rems.isEmpty()) {
                    // Same stepping as the offline variant. With initial 22:00 yesterday,
                    // repetition 6 and now 09:10, the start walks 22:00, 04:00, 10:00 and settles
                    // on 10:00.
                    if (tempPrescription.getRepetition() > 0) {
                        d = new DateTime(tempPrescription.getInitialDate());
                        while (d.isBefore(new DateTime().getMillis())) {
                            d = d.plusHours(tempPrescription.getRepetition());
                        }
                    }
                }

                d = d.withSecondOfMinute(0).withMillisOfSecond(0);

                // Built with all three flags false. As in the offline variant, it is saved only by
                // CreateOfflinePrescriptionPast.
                final DBPrescription dbp = new DBPrescription(
                        newId,
                        tempPrescription.getColour(),
                        tempPrescription.getName(),
                        tempPrescription.getDescription(),
                        d.getMillis(),
                        tempPrescription.getEndDate(),
                        0,
                        tempPrescription.getRepetition(),
                        getInstance().getActualUser().getToken(),
                        false, false, false);

                ValidateAllPrescriptionsPast(dbp, temp, myContacts);
            }
        }).execute();
    }

    /**
     * Pairs stored performances that have reminderId 0 with reminders by time, writes each
     * performance's status into the matching reminder as its state, and sends that state to the
     * server through ApiManager. Every query is asynchronous, and the nested reminder query is
     * issued once per pending performance. The context is used only for the posts.
     */
    public static void checkPendingPerformancesNotFound(final Context context){
        /**
         * Compare pending Performances with reminders, if you see that a performance has now a reminder, send it to the api
         * **/

        SQLite.select().from(DBPendingPerformance.class).where(
                DBPendingPerformance_Table.reminderId.eq(0))
                .and(DBPendingPerformance_Table.usertoken.eq(getInstance().getActualUser().getToken()))
                .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBPendingPerformance>() {
            @Override
            public void onListQueryResult(QueryTransaction transaction, List<DBPendingPerformance> tResult) {
                for(final DBPendingPerformance pp : tResult){
                    // Loads all of the user's reminders for each performance, with no time filter;
                    // the matching happens in memory below.
                    SQLite.select().from(DBReminder.class).where(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                            .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                        @Override
                        public void onListQueryResult(QueryTransaction transaction, List<DBReminder> tResult) {
                            DBReminder tempRem = null;
                            // Both times are cut to the minute and then compared field by field,
                            // so a reminder at 09:00:40 matches a performance at 09:00:05, while
                            // one at 09:01:00 does not. The first match in query order wins and
                            // the loop stops.
                            DateTime ppTime = new DateTime(pp.getReminderTime()).withSecondOfMinute(0).withMillisOfSecond(0);
                            DateTime remTime;
                            DBReminder correspondedRem = null;
                            for(DBReminder r : tResult){
                                remTime = new DateTime(r.getReminderTime()).withSecondOfMinute(0).withMillisOfSecond(0);
                                if(remTime.getYear() == ppTime.getYear() && ppTime.getMonthOfYear() == remTime.getMonthOfYear()
                                        && ppTime.getDayOfMonth() == remTime.getDayOfMonth() && ppTime.getHourOfDay() == remTime.getHourOfDay() &&
                                        ppTime.getMinuteOfHour() == remTime.getMinuteOfHour()){
                                    correspondedRem = r;
                                    // The matched row is deleted, and a new object with the same
                                    // id is saved in its place. It copies the other fields but
                                    // takes the performance's status as its state and true as its
                                    // last flag.
                                    correspondedRem.delete();
                                     tempRem = new DBReminder(correspondedRem.getId(),
                                            correspondedRem.getPrescriptionId(),
                                            correspondedRem.getName(),
                                            correspondedRem.getDescription(),
                                            correspondedRem.getColor(),
                                            correspondedRem.getReminderTime(),
                                            pp.getStatus(),
                                            getInstance().getActualUser().getToken(),
                                            correspondedRem.isPending(), correspondedRem.isPendingDelete(), true);
                                     tempRem.save();
                                    break;
                                }
                            }

                            // No match leaves tempRem null, and nothing is sent for that
                            // performance. A positive id sends the reminder's id; an id of 0 or
                            // below sends the prescription id and the reminder time instead,
                            // alongside state and colour.
                            if(tempRem != null){
                                if(tempRem.getId() >0){
                                    ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformanceOnlinePetition(
                                            tempRem.getId(), tempRem.getState(), tempRem.getColor()), context);
                                }else{
                                    ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformancePetition(
                                            tempRem.getPrescriptionId(), tempRem.getState(), tempRem.getColor(), tempRem.getReminderTime()), context);
                                }
                            }
                        }
                    }).execute();
                }

            }
        }).execute();
    }

    /**
     * Synchronously deletes every reminder of the prescription for the current user, whatever its
     * state, time or marks, and posts no event.
     */
    public static void cleanupForNewPrescription(int prescriptionId)
    {
        SQLite.delete(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(prescriptionId))
                .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                .execute();
    }

    /**
     * Entry point of the creation chain. The unsaved row built here only feeds the clash check;
     * when both checks pass, Validate10InDay calls CreateOfflinePrescription with p itself, which
     * saves a new row under a fresh negative id. The outcome arrives as a
     * PrescriptionCreatedEvent: false with -7, -8 or -6 on failure, true with 0 after generation.
     */
    public static void ValidateAllPrescriptions(Prescription p, List<DBContact> ccont){
        DBPrescription temp = new DBPrescription(p.getIdPrescripion(),
                p.getColour(),
                p.getName(),
                p.getDescription(),
                p.getInitialDate(),
                p.getEndDate(),
                0,
                p.getRepetition(),
                getInstance().getActualUser().getToken(), true, false, false);
        ValidateAllPrescriptions ap = new ValidateAllPrescriptions(p, ccont);
        ap.execute(temp);
    }

    /**
     * p is both the constructor argument and the task parameter; past is the shortened old row
     * whose reminders are restored or cleaned up later.
     */
    public static void ValidateAllPrescriptionsPast(DBPrescription p, DBPrescription past, List<DBContact> ccont){
        ValidateAllPrescriptionsPast ap = new ValidateAllPrescriptionsPast(p, past, ccont);
        ap.execute(p);
    }

    /**
     * p must already be saved with its new values, since the chain counts the stored row and
     * regenerates its reminders.
     */
    public static void ValidateUpdatePrescriptions(DBPrescription p, List<DBContact> ccont){
        Log.e("Update","Validating Prescriptiongs");
        ValidateUpdatePrescriptions ap = new ValidateUpdatePrescriptions(p, ccont);
        ap.execute(p);
    }

    /**
     * Synchronous version of the GenerateReminders walk for the given prescription. With
     * repetition above 0, the reminders are saved in a transaction opened through FlowManager on
     * AppDatabase; only the single reminder of the no-repetition case is saved through database.
     */
    public static void generateRemindersFromOnline(final DBPrescription prescription, final DatabaseWrapper database)
    {
        DateTime startDay = new DateTime(prescription.getStartTime()).withSecondOfMinute(0).withMillisOfSecond(0);
        DateTime endDay = new DateTime(prescription.getEndTime()).withSecondOfMinute(0).withMillisOfSecond(0);
        //Get the smallest ID in our DataBase
        Cursor cursor = SQLite.select(Method.min(DBReminder_Table.id)).from(DBReminder.class).query();
        // The minimum reminder id is taken over every user's reminders, so new ids stay below
        // every stored one.
        int minimumReminderID  = 0;
        Log.e("REM CREATION FOR PRESCR","" + prescription.getId());
        try {
            cursor.moveToFirst();

            minimumReminderID = cursor.getInt(0);
            Log.e("Min rem ID","" + minimumReminderID);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (cursor != null) cursor.close();

        // Worked values: a minimum of 0 or above, or an unreadable cursor, gives a first id of -1;
        // a minimum of -40 gives -41. Each further reminder takes the next lower id.
        int rId;
        if(minimumReminderID >= 0)
            rId = -1;
        else
            rId = minimumReminderID - 1;

        int rep = prescription.getRepetition();

        if(rep > 0) { //repeat hours available
            final List<DBReminder> rems = new ArrayList<>();
            // The outer loop walks days and the inner loop walks doses within a day up to
            // 23:59:59. The next day resumes from the first dose past that limit, so the spacing
            // stays at repetition hours across midnight. The end is compared only when a day
            // begins, and once a day begins before the end, all of that day's doses are added.
            // Example: start 08:00 day 1, end 20:00 day 2 and repetition 8 give 08:00, 16:00,
            // 00:00, 08:00, 16:00, stopping at 00:00 day 3.
            while (startDay.isBefore(endDay)) {
                DateTime reminderDay = startDay;
                long dayBegin = reminderDay.minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0).getMillis();
                long dayEnd = reminderDay.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0).getMillis();
                DateTime tempReminderStart = new DateTime(startDay);
                while (tempReminderStart.isBefore(dayEnd)) {
                    Log.e("Reminder Creation","Creating new reminder" + rId );
                    rems.add(new DBReminder(
                            rId,
                            prescription.getId(),
                            prescription.getName(),
                            prescription.getDescription(),
                            prescription.getColor(),
                            tempReminderStart.getMillis(),
                            2,
                            getInstance().getActualUser().getToken(), false, false, false));
                    rId--;
                    tempReminderStart = tempReminderStart.plusHours(rep);
                }
                startDay = tempReminderStart;
            }
            // The whole list is written inside one database transaction rather than with a
            // separate save per row.
            FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
                @Override
                public void execute(DatabaseWrapper databaseWrapper) {
                    for(DBReminder r : rems){
                        r.save(databaseWrapper);
                    }
                }
            });
            Log.e("Reminder Creation","Saved all reminders" );
        }else{
            new DBReminder(
                    rId,
                    prescription.getId(),
                    prescription.getName(),
                    prescription.getDescription(),
                    prescription.getColor(),
                    startDay.getMillis(),
                    2,
                    getInstance().getActualUser().getToken(), false, false, false).save(database);
        }
    }


    /**
     * Generates a new prescription's reminders in the background over its whole range, then posts
     * a PrescriptionCreatedEvent on the UI thread. It runs after CreateOfflinePrescription or
     * CreateOnlinePrescription has saved the row.
     */
    private static class GenerateReminders extends AsyncTask<DBPrescription, Void, String> {

        /**
         * Set in doInBackground so that onPostExecute can reach the prescription.
         */
        DBPrescription dbpre;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(DBPrescription... params) {
            dbpre = params[0];
            // Times are cut to whole minutes, so each reminder sits on second 0.
            DateTime startDay = new DateTime(dbpre.getStartTime()).withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime endDay = new DateTime(dbpre.getEndTime()).withSecondOfMinute(0).withMillisOfSecond(0);
            //Get the smallest ID in our DataBase
            Cursor cursor = SQLite.select(Method.min(DBReminder_Table.id)).from(DBReminder.class).query();
            // Reminder ids follow the same rule as in generateRemindersFromOnline: -1 when no
            // negative id is stored, otherwise one below the minimum.
            int minimumReminderID  = 0;
            try {
                cursor.moveToFirst();

                minimumReminderID = cursor.getInt(0);
                Log.e("Min rem ID","" + minimumReminderID);
            }catch (Exception e){
                e.printStackTrace();
            }

            if (cursor != null) cursor.close();
            int rId;
            if(minimumReminderID >= 0)
                rId = -1;
            else
                rId = minimumReminderID - 1;

            int rep = dbpre.getRepetition();
            if(rep > 0) { //repeat hours available
                final List<DBReminder> rems = new ArrayList<>();
                // Same day-by-day walk as generateRemindersFromOnline. Example across midnight:
                // start 20:00 day 1, end 12:00 day 3 and repetition 5 give 20:00 on day 1; 01:00,
                // 06:00, 11:00, 16:00 and 21:00 on day 2; and 02:00, 07:00, 12:00, 17:00 and 22:00
                // on day 3, 11 reminders in all.
                while (startDay.isBefore(endDay)) {
                    DateTime reminderDay = startDay;

                    long dayEnd = reminderDay.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0).getMillis();
                    DateTime tempReminderStart = new DateTime(startDay);
                    while (tempReminderStart.isBefore(dayEnd)) {
                        Log.e("Reminder Creation","Creating new reminder" + rId );
                        rems.add(new DBReminder(
                                rId,
                                dbpre.getId(),
                                dbpre.getName(),
                                dbpre.getDescription(),
                                dbpre.getColor(),
                                tempReminderStart.getMillis(),
                                2,
                                getInstance().getActualUser().getToken(), false, false, false));
                        rId--;
                        tempReminderStart = tempReminderStart.plusHours(rep);
                    }
                    startDay = tempReminderStart;
                }
                // One transaction holds every row, so a long range is written in a single batch.
                FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
                    @Override
                    public void execute(DatabaseWrapper databaseWrapper) {
                        for(DBReminder r : rems){
                            r.save(databaseWrapper);
                        }
                    }
                });
                Log.e("Reminder Creation","Saved all reminders" );
            }else{
                new DBReminder(
                        rId,
                        dbpre.getId(),
                        dbpre.getName(),
                        dbpre.getDescription(),
                        dbpre.getColor(),
                        startDay.getMillis(),
                        2,
                        getInstance().getActualUser().getToken(), false, false, false).save();
            }


            return "success";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // doInBackground returns "success", which takes the last branch and reports the
            // creation with true and code 0.
            if(s.equalsIgnoreCase("failure_now")){
                dbpre.delete();
                EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -7));

            }else if(s.equalsIgnoreCase("failure_margin")){
                dbpre.delete();
                EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -8));

            }else if(s.equalsIgnoreCase("failure_maxnum")){
                dbpre.delete();
                EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -6));

            }else {
                EventBus.getDefault().post(new PrescriptionCreatedEvent(true, 0));
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        private int remindersBetween(long dateTime, long end, int rep) {
            int total = 0;
            while(dateTime < end){
                total++;
                dateTime += rep * 1000 * 3600;
            }
            return total;
        }
    }
    /**
     * Regenerates the reminders of a prescription from its start up to now.
     */
    private static class GenerateRemindersFromPast extends AsyncTask<DBPrescription, Void, String> {

        DBPrescription dbpre;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(DBPrescription... params) {
            dbpre = params[0];
            // The walk runs from the start to the current minute, without day grouping. Example:
            // start 20:00 yesterday, repetition 6 and now 09:30 give 20:00, 02:00 and 08:00; 14:00
            // is not before now and ends the loop.
            DateTime startDay = new DateTime(dbpre.getStartTime()).withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime current = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
            //Get the smallest ID in our DataBase
            Cursor cursor = SQLite.select(Method.min(DBReminder_Table.id)).from(DBReminder.class).query();
            int minimumReminderID  = 0;
            try {
                cursor.moveToFirst();

                minimumReminderID = cursor.getInt(0);
                Log.e("Min rem ID","" + minimumReminderID);
            }catch (Exception e){
                e.printStackTrace();
            }

            int rId;
            if(minimumReminderID >= 0)
                rId = -1;
            else
                rId = minimumReminderID - 1;

            if (cursor != null) cursor.close();
            int rep = dbpre.getRepetition();
            if(rep > 0) { //repeat hours available
                final List<DBReminder> rems = new ArrayList<>();
                int tod = 0;
                while (startDay.isBefore(current)) {
                    Log.e("TodayCount",""+ tod);
                    tod++;
                    DateTime tempReminderStart = new DateTime(startDay);
                    rems.add(new DBReminder(
                            rId,
                            dbpre.getId(),
                            dbpre.getName(),
                            dbpre.getDescription(),
                            dbpre.getColor(),
                            tempReminderStart.getMillis(),
                            2,
                            getInstance().getActualUser().getToken(), false, false, false));
                    rId--;
                    // the per-day counter restarts when the next dose falls on another day
                    if(tempReminderStart.plusHours(rep).isAfter(tempReminderStart.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59)))
                        tod = 0;
                    startDay = tempReminderStart.plusHours(rep);
                }
                FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
                    @Override
                    public void execute(DatabaseWrapper databaseWrapper) {
                        for(DBReminder r : rems){
                            r.save(databaseWrapper);
                        }
                    }
                });
            }else{
                // Without repetition, a single reminder is saved at the start, even when that
                // start is still ahead.
                new DBReminder(
                        rId,
                        dbpre.getId(),
                        dbpre.getName(),
                        dbpre.getDescription(),
                        dbpre.getColor(),
                        startDay.getMillis(),
                        2,
                        getInstance().getActualUser().getToken(), false, false, false).save();
            }


            return "success";
        }

        /**
         * Nothing follows the generation, so neither this task nor updatePastPrescription posts a
         * completion event.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
    /**
     * Regenerates all reminders of an edited prescription after Validate10InDayUpdate passes. The
     * new reminders are saved unmarked, so the later delete of marked reminders removes only the
     * old set.
     */
    private static class GenerateUpdateReminders extends AsyncTask<DBPrescription, Void, String> {

        DBPrescription dbpre;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(DBPrescription... params) {
            dbpre = params[0];
            Log.e("Update","Begin Update task");
            DateTime startDay = new DateTime(dbpre.getStartTime()).withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime endDay = new DateTime(dbpre.getEndTime()).withSecondOfMinute(0).withMillisOfSecond(0);
            //Get the smallest ID in our DataBase
            Cursor cursor = SQLite.select(Method.min(DBReminder_Table.id)).from(DBReminder.class).query();
            int minimumReminderID  = 0;
            try {
                cursor.moveToFirst();

                minimumReminderID = cursor.getInt(0);
                Log.e("Min rem ID","" + minimumReminderID);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (cursor != null) cursor.close();

            int rId;
            if(minimumReminderID >= 0)
                rId = -1;
            else
                rId = minimumReminderID - 1;

            int rep = dbpre.getRepetition();
            if(rep > 0) { //repeat hours available
                final List<DBReminder> rems = new ArrayList<>();
                // Same walk as GenerateReminders, starting from the edited start, so when the
                // edited range began in the past, its due reminders are recreated as well.
                while (startDay.isBefore(endDay)) {
                    DateTime reminderDay = startDay;

                    long dayEnd = reminderDay.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0).getMillis();
                    DateTime tempReminderStart = new DateTime(startDay);
                    while (tempReminderStart.isBefore(dayEnd)) {
                        Log.e("Reminder Update","Updating reminder " + rId );
                        rems.add(new DBReminder(
                                rId,
                                dbpre.getId(),
                                dbpre.getName(),
                                dbpre.getDescription(),
                                dbpre.getColor(),
                                tempReminderStart.getMillis(),
                                2,
                                getInstance().getActualUser().getToken(), false, false, false));
                        rId--;
                        tempReminderStart = tempReminderStart.plusHours(rep);
                    }
                    startDay = tempReminderStart;
                }
                FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
                    @Override
                    public void execute(DatabaseWrapper databaseWrapper) {
                        for(DBReminder r : rems){
                            r.save(databaseWrapper);
                        }
                    }
                });
            }else{
                new DBReminder(
                        rId,
                        dbpre.getId(),
                        dbpre.getName(),
                        dbpre.getDescription(),
                        dbpre.getColor(),
                        startDay.getMillis(),
                        2,
                        getInstance().getActualUser().getToken(), false, false, false).save();
            }


            return "success";
        }

        /**
         * doInBackground returns "success", so this ends in deletePendingReminders, which posts
         * the success event once the old set is gone.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s.equalsIgnoreCase("failure_now")){
                restoreReminders(-7);

            }else if(s.equalsIgnoreCase("failure_margin")){
                restoreReminders(-8);

            }else if(s.equalsIgnoreCase("failure_maxnum")){
                restoreReminders(-6);

            }else {
                deletePendingReminders();
            }
        }

        /**
         * Deletes only marked reminders in state 2; marked reminders in other states stay marked
         * and hidden from the date queries. PrescriptionEditedEvent(0, true) is posted from the
         * delete's callback.
         */
        private void deletePendingReminders() {
            SQLite.delete(DBReminder.class)
                    .where(DBReminder_Table.prescriptionId.eq(dbpre.getId()))
                    .and(DBReminder_Table.pendingDelete.eq(true))
                    .and(DBReminder_Table.token.eq(getInstance().getActualUser().getToken()))
                    .and(DBReminder_Table.state.eq(2))
                    .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                @Override
                public void onListQueryResult(QueryTransaction transaction, List<DBReminder> tResult) {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(0, true));
                }
            }).execute();
        }

        /**
         * Clears pendingDelete on the prescription's marked reminders so that the date queries
         * show them again, then posts a failed PrescriptionEditedEvent with the given code.
         */
        private void restoreReminders(final int code) {

            SQLite.
                    update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                    .where(DBReminder_Table.prescriptionId.eq(dbpre.getId()))
                    .and(DBReminder_Table.pendingDelete.eq(true))
                    .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                @Override
                public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(code, false));
                }
            }).execute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        private int remindersBetween(long dateTime, long end, int rep) {
            int total = 0;
            while(dateTime < end){
                total++;
                dateTime += rep * 1000 * 3600;
            }
            return total;
        }
    }
    /**
     * Generates reminders for the new half of a split prescription over its whole range. On
     * completion it hands the old half to cleanupPastPrescription, which posts the success event.
     */
    private static class GenerateRemindersPast extends AsyncTask<DBPrescription, Void, String> {

        /**
         * The shortened old half; its id selects the reminders to clean up or unmark.
         */
        DBPrescription past;

        public GenerateRemindersPast(DBPrescription past) {

            this.past = past;
        }

        @Override
        protected String doInBackground(DBPrescription... params) {
            // Kept in a local, because onPostExecute works only with past.
            DBPrescription dbpre = params[0];
            DateTime startDay = new DateTime(dbpre.getStartTime()).withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime endDay = new DateTime(dbpre.getEndTime()).withSecondOfMinute(0).withMillisOfSecond(0);
            //Get the smallest ID in our DataBase
            Cursor cursor = SQLite.select(Method.min(DBReminder_Table.id)).from(DBReminder.class).query();
            int minimumReminderID  = 0;
            try {
                cursor.moveToFirst();

                minimumReminderID = cursor.getInt(0);
                Log.e("Min rem ID","" + minimumReminderID);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (cursor != null) cursor.close();

            int rId;
            if(minimumReminderID >= 0)
                rId = -1;
            else
                rId = minimumReminderID - 1;

            int rep = dbpre.getRepetition();
            if(rep > 0) { //repeat hours available
                final List<DBReminder> rems = new ArrayList<>();
                // The new half starts at the next dose or at the current minute, so this walk
                // begins at or after that minute and adds nothing for the span the old half still
                // covers.
                while (startDay.isBefore(endDay)) {
                    DateTime reminderDay = startDay;

                    long dayEnd = reminderDay.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0).getMillis();
                    DateTime tempReminderStart = new DateTime(startDay);
                    while (tempReminderStart.isBefore(dayEnd)) {
                        Log.e("Reminder Creation","Creating new reminder" + rId );
                        rems.add(new DBReminder(
                                rId,
                                dbpre.getId(),
                                dbpre.getName(),
                                dbpre.getDescription(),
                                dbpre.getColor(),
                                tempReminderStart.getMillis(),
                                2,
                                getInstance().getActualUser().getToken(), false, false, false));
                        rId--;
                        tempReminderStart = tempReminderStart.plusHours(rep);
                    }
                    startDay = tempReminderStart;
                }
                FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
                    @Override
                    public void execute(DatabaseWrapper databaseWrapper) {
                        for(DBReminder r : rems){
                            r.save(databaseWrapper);
                        }
                    }
                });
                Log.e("Reminder Creation","Saved all reminders" );
            }else{
                new DBReminder(
                        rId,
                        dbpre.getId(),
                        dbpre.getName(),
                        dbpre.getDescription(),
                        dbpre.getColor(),
                        startDay.getMillis(),
                        2,
                        getInstance().getActualUser().getToken(), false, false, false).save();
            }


            return "success";
        }

        /**
         * A "success" result goes straight to cleanupPastPrescription with the old half, which
         * finishes the edit.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s.equalsIgnoreCase("failure_now")){
                restoreReminders(-7);

            }else if(s.equalsIgnoreCase("failure_margin")){
                restoreReminders(-8);

            }else if(s.equalsIgnoreCase("failure_maxnum")){
                restoreReminders(-6);

            }else {
                cleanupPastPrescription(past);
            }
        }

        /**
         * Unmarks past's reminders, the only ones the history-keeping edit marked, and posts the
         * given code.
         */
        private void restoreReminders(final int code) {

            SQLite.
                    update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                    .where(DBReminder_Table.prescriptionId.eq(past.getId()))
                    .and(DBReminder_Table.pendingDelete.eq(true))
                    .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                @Override
                public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(code, false));
                }
            }).execute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        private int remindersBetween(long dateTime, long end, int rep) {
            int total = 0;
            while(dateTime < end){
                total++;
                dateTime += rep * 1000 * 3600;
            }
            return total;
        }
    }

    /**
     * Checks that the dose times of a new prescription do not clash with those of existing ones.
     */
    private static  class ValidateAllPrescriptions extends AsyncTask<DBPrescription, Void, Integer> {

        /**
         * The row under check, kept so that onPostExecute can pass it on to Validate10InDay.
         */
        DBPrescription pb;
        List<DBContact> contacts;
        /**
         * Filled from the checked row at the start of doInBackground: start hour and minute,
         * repetition in hours, and start and end in milliseconds.
         */
        int startHour = 0;
        int startMinute = 0;
        int repeatHours = 0;
        long startMillis = 0;
        long endMillis = 0;

/**
 * The caller's Prescription, passed unchanged to Validate10InDay and from there to
 * CreateOfflinePrescription.
 */
Prescription prescription;

    public ValidateAllPrescriptions(Prescription p, List<DBContact> ccont) {
        this.prescription = p;
        this.contacts = ccont;
    }



    @Override
        protected Integer doInBackground(DBPrescription... params) {
            pb = params[0];
        startHour = new DateTime(pb.getStartTime()).getHourOfDay();
        startMinute = new DateTime(pb.getStartTime()).getMinuteOfHour();
        repeatHours = pb.getRepetition();
        startMillis = pb.getStartTime();
            endMillis = pb.getEndTime();




            // Candidates are the user's prescriptions whose ranges touch the checked one, ends
            // included, and that are not marked pendingDelete; one ending exactly at the new start
            // is included.
            List<DBPrescription> prescriptions = SQLite.select()
                    .from(DBPrescription.class)
                    .where(DBPrescription_Table.token.eq(getInstance().getActualUser().getToken()))
                    .and(DBPrescription_Table.endTime.greaterThanOrEq(startMillis))
                    .and(DBPrescription_Table.isPendingDelete.eq(false))
                    .and(DBPrescription_Table.startTime.lessThanOrEq(endMillis)).queryList();

            // No candidate means no clash, and the check moves on to the daily limit with 2.
            if(prescriptions.isEmpty()){
                return 2;
            }



        for (DBPrescription p :
                prescriptions) {
            long pTime = p.getStartTime();
            long pEnd = p.getEndTime();
            int rOtherHour = new DateTime(pTime).getHourOfDay();
            int rOtherMinute = new DateTime(pTime).getMinuteOfHour();
            int rOtherPre = p.getRepetition();
            long pSTime = p.getStartTime();

            // Start instants no more than 5 minutes (300000 ms) apart fail: equal ones with 10,
            // others with 11. Example: 08:00 against 08:04 on the same day is 240000 ms apart and
            // gives 11. The id test keeps a row from clashing with itself, and only the first
            // candidate that clashes is reported.
            long diff = Math.abs(startMillis - pSTime);
                    if(diff == 0 && pb.getId() != p.getId()){
                        return 10;
                }else if(diff <= 300000 && pb.getId() != p.getId()){
                        //penalize
                        return 11;
                    }

            /*
              here we check the REPETITION CASE
             */
            LinkedHashMap<String, long []> vectorOne = new LinkedHashMap<String, long []>();
            // Each map holds the hours of day at which one prescription's doses fall. The key is
            // the hour as text and the value a one-element array holding it; the comparison reads
            // the values, and estroba tests the keys.
            LinkedHashMap<String, long []> vectorTwo = new LinkedHashMap<String, long []>();

            long  iOne = startHour;
            long  iTwo = rOtherHour;

            int countOne = 0;
            int countTwo = 0;
            // Hours are added modulo 24 from the start hour until one repeats or the sum passes 24
            // for the second time. Start 8 with repetition 6 gives 8, 14, 20, 2; start 8 with
            // repetition 5 gives 8, 13, 18, 23, 4, 9, 14, 19 and stops at the second wrap, before
            // 0; repetition 0 or 24 gives only 8.
            while(!estroba(iOne, vectorOne) && countOne <= 1){
                long [] arr = {iOne};
                vectorOne.put(String.valueOf(iOne), arr);
                iOne = iOne + repeatHours;
                if(iOne >= 24){
                    iOne = iOne - 24;
                    countOne++;
                }

            }

            // The candidate's hours are built the same way from its own start hour and repetition.
            while(!estroba(iTwo, vectorTwo) && countTwo <= 1){
                long [] arr = {iTwo};
                vectorTwo.put(String.valueOf(iTwo), arr);
                iTwo = iTwo + rOtherPre;
                if(iTwo >= 24){
                    iTwo = iTwo - 24;
                    countTwo++;
                }

            }
            Set<Map.Entry<String, long[]>> set1 = vectorOne.entrySet();
            Set<Map.Entry<String, long[]>> set2 = vectorTwo.entrySet();

            // Every pair of hours is compared. When hours match, only the start minutes are
            // compared, because whole-hour steps keep every dose on its prescription's start
            // minute: equal minutes give 10, a gap of 1 to 5 minutes gives 11, and a larger gap
            // lets the pair pass. Example: 08:10 every 12 hours has hours 8 and 20, so a candidate
            // at 20:13 shares hour 20 and gives 11.
            for(Map.Entry<String, long[]> e1 : set1){
                long element1 = e1.getValue()[0];
                for(Map.Entry<String, long[]> e2 : set2){
                    long element2 = e2.getValue()[0];
                    if(element2 == element1){
                        long min = Math.abs(rOtherMinute - startMinute);
                        if(min == 0){
                            Log.e("CheckREsult", "Misma hora futura -> "+startMillis);
                            return 10;
                        }else if(min < 6 && min > 0){
                            Log.e("CheckREsult", "cinco minutos diferencia -> "+startMillis);
                            return 11;
                        }
                    }else if(minutesApart(element1, startMinute, element2, rOtherMinute) <= 5){
                        // Doses in different hours clash when their times of day are at most five
                        // minutes apart, counting across midnight. Example: 08:58 and 09:01 are 3
                        // minutes apart, and so are 23:58 and 00:01.
                        Log.e("CheckREsult", "cinco minutos diferencia -> "+startMillis);
                        return 11;
                    }
                }
            }
                }

                // 2 means that no candidate clashed.
                return 2;
            }

    private String getCoincidence(LinkedHashMap<String, int[]> bigVector, int rep, int startHour, int diff) {
            for(int i = 0; i < diff; i++){
                startHour = startHour + rep;
                if(startHour >= 24)
                    startHour = startHour - 24;
               if(exists(startHour, bigVector)){
                   return "KO";
               }
            }
        return "OK";
    }

    private boolean exists(int startHour, LinkedHashMap<String, int[]> bigVector) {
        return bigVector.containsKey(String.valueOf(startHour));
    }

    private LinkedHashMap<String, long[]> getVector(int startHour, int rep) {
            LinkedHashMap<String, long [] > vector = new LinkedHashMap<String, long[]>();
            while (!estroba(startHour, vector)){
                long [] arr = {startHour};
                vector.put(String.valueOf(startHour), arr);
                startHour = startHour + rep;
                if(startHour >= 24){
                    startHour = startHour - 24;
                }
            }
            return vector;
        }

    /**
     * Membership test on the key form the loops use, the decimal text of the hour.
     */
    private boolean estroba(long head, LinkedHashMap<String, long[]> vector) {
        return vector.containsKey(String.valueOf(head));
    }

    /**
     * 10 becomes a failed PrescriptionCreatedEvent with -7, and 11 one with -8. 2 moves on to
     * Validate10InDay with the caller's Prescription and contacts and editing false.
     */
    @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
        switch (s){
            case 0:
                EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -7));
                break;
            case 1:
                EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -8));
                break;
            case 2:
                new Validate10InDay(prescription, contacts, false).execute(pb);
                break;
            case 10:
                EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -7));
                break;
            case 11:
                EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -8));
                break;
        }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        private String analizeHour(int startHour, int rOtherHour) {
            if(startHour == rOtherHour)
                return "KO5";
            return "OK";
        }

        private String analizeRepetition(int rep, int rOtherPre) {
            if(rep == rOtherPre)
                return "OK";
            return "KO";
        }
    }

    /**
     * Clash check for the new half of a split prescription, using the same start and hour
     * comparisons as ValidateAllPrescriptions. Failures clear the marks on the old half's
     * reminders and post a failed PrescriptionEditedEvent; success moves on to
     * Validate10InDayUpdatePast.
     */
    private static  class ValidateAllPrescriptionsPast extends AsyncTask<DBPrescription, Void, Integer> {

        DBPrescription pb;
        List<DBContact> contacts;
        int startHour = 0;
        int startMinute = 0;
        int repeatHours = 0;
        long startMillis = 0;
        long endMillis = 0;

        DBPrescription prescription;
        /**
         * The old half, whose reminders restoreReminders unmarks.
         */
        DBPrescription past;

        public ValidateAllPrescriptionsPast(DBPrescription p, DBPrescription past, List<DBContact> ccont) {
            this.prescription = p;
            this.past = past;
            this.contacts = ccont;
        }



        @Override
        protected Integer doInBackground(DBPrescription... params) {
            pb = params[0];
            startHour = new DateTime(pb.getStartTime()).getHourOfDay();
            startMinute = new DateTime(pb.getStartTime()).getMinuteOfHour();
            repeatHours = pb.getRepetition();
            startMillis = pb.getStartTime();
            endMillis = pb.getEndTime();




            // The id filter compares against the new half's id, which is not stored yet. The
            // shortened old half has a different id, so it stays a candidate whenever its end, the
            // current minute, is not before the new start.
            List<DBPrescription> prescriptions = SQLite.select()
                    .from(DBPrescription.class)
                    .where(DBPrescription_Table.token.eq(getInstance().getActualUser().getToken()))
                    .and(DBPrescription_Table.endTime.greaterThanOrEq(startMillis))
                    .and(DBPrescription_Table.isPendingDelete.eq(false))
                    .and(DBPrescription_Table.id.notEq(pb.getId()))
                    .and(DBPrescription_Table.startTime.lessThanOrEq(endMillis)).queryList();

            if(prescriptions.isEmpty()){
                return 2;
            }



            for (DBPrescription p :
                    prescriptions) {
                long pTime = p.getStartTime();
                long pEnd = p.getEndTime();
                int rOtherHour = new DateTime(pTime).getHourOfDay();
                int rOtherMinute = new DateTime(pTime).getMinuteOfHour();
                int rOtherPre = p.getRepetition();
                long pSTime = p.getStartTime();

                long diff = Math.abs(startMillis - pSTime);
                if(diff == 0 && pb.getId() != p.getId()){
                    return 10;
                }else if(diff <= 300000 && pb.getId() != p.getId()){
                    //penalize
                    return 11;
                }

            /*
              here we check the REPETITION CASE
             */
                LinkedHashMap<String, long []> vectorOne = new LinkedHashMap<String, long []>();
                LinkedHashMap<String, long []> vectorTwo = new LinkedHashMap<String, long []>();

                long  iOne = startHour;
                long  iTwo = rOtherHour;

                int countOne = 0;
                int countTwo = 0;
                // Hour sets are built as in ValidateAllPrescriptions: start 21 with repetition 9
                // gives 21, 6, 15, and the next step wraps to 0 for the second time and ends the
                // loop.
                while(!estroba(iOne, vectorOne) && countOne <= 1){
                    long [] arr = {iOne};
                    vectorOne.put(String.valueOf(iOne), arr);
                    iOne = iOne + repeatHours;
                    if(iOne >= 24){
                        iOne = iOne - 24;
                        countOne++;
                    }

                }

                while(!estroba(iTwo, vectorTwo) && countTwo <= 1){
                    long [] arr = {iTwo};
                    vectorTwo.put(String.valueOf(iTwo), arr);
                    iTwo = iTwo + rOtherPre;
                    if(iTwo >= 24){
                        iTwo = iTwo - 24;
                        countTwo++;
                    }

                }
                Set<Map.Entry<String, long[]>> set1 = vectorOne.entrySet();
                Set<Map.Entry<String, long[]>> set2 = vectorTwo.entrySet();

                // A pair in different hours can still clash through minutesApart: a dose at 23:58
                // and a candidate dose at 00:02 are 4 minutes apart and give 11.
                for(Map.Entry<String, long[]> e1 : set1){
                    long element1 = e1.getValue()[0];
                    for(Map.Entry<String, long[]> e2 : set2){
                        long element2 = e2.getValue()[0];
                        if(element2 == element1){
                            long min = Math.abs(rOtherMinute - startMinute);
                            if(min == 0){
                                Log.e("CheckREsult", "Misma hora futura -> "+startMillis);
                                return 10;
                            }else if(min < 6 && min > 0){
                                Log.e("CheckREsult", "cinco minutos diferencia -> "+startMillis);
                                return 11;
                            }
                        }else if(minutesApart(element1, startMinute, element2, rOtherMinute) <= 5){
                            Log.e("CheckREsult", "cinco minutos diferencia -> "+startMillis);
                            return 11;
                        }
                    }
                }
            }

            return 2;
        }

        private String getCoincidence(LinkedHashMap<String, long[]> bigVector, int rep, int startHour, int diff) {
            long hour = startHour;
            for(int i = 0; i < diff; i++){
                hour = hour + rep;
                if(hour >= 24)
                    hour = hour - 24;
                if(exists(hour, bigVector)){
                    return "KO";
                }
            }
            return "OK";
        }

        private boolean exists(long startHour, LinkedHashMap<String, long[]> bigVector) {
            return bigVector.containsKey(String.valueOf(startHour));
        }

        private LinkedHashMap<String, long[]> getVector(int startHour, int rep) {
            LinkedHashMap<String, long [] > vector = new LinkedHashMap<String, long[]>();
            while (!estroba(startHour, vector)){
                long [] arr = {startHour};
                vector.put(String.valueOf(startHour), arr);
                startHour = startHour + rep;
                if(startHour >= 24){
                    startHour = startHour - 24;
                }
            }
            return vector;
        }

        private boolean estroba(long head, LinkedHashMap<String, long[]> vector) {
            return vector.containsKey(String.valueOf(head));
        }

        /**
         * 10 and 11 unmark the old half's reminders and report -7 or -8. 2 continues with
         * Validate10InDayUpdatePast in editing mode and hands the old half along.
         */
        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            switch (s){
                case 0:
                    restoreReminders(-7);
                    break;
                case 1:
                    restoreReminders(-8);
                    break;
                case 2:
                    new Validate10InDayUpdatePast(pb, past, contacts, true).execute(pb);
                    break;
                case 10:
                    restoreReminders(-7);
                    break;
                case 11:
                    restoreReminders(-8);
                    break;
            }
        }

        /**
         * Targets past rather than pb, because the update methods marked the old half's reminders
         * and the new half has none yet.
         */
        private void restoreReminders(final int code) {

            SQLite.
                    update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                    .where(DBReminder_Table.prescriptionId.eq(past.getId()))
                    .and(DBReminder_Table.pendingDelete.eq(true))
                    .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                @Override
                public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(code, false));
                }
            }).execute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        private String analizeHour(int startHour, int rOtherHour) {
            if(startHour == rOtherHour)
                return "KO5";
            return "OK";
        }

        private String analizeRepetition(int rep, int rOtherPre) {
            if(rep == rOtherPre)
                return "OK";
            return "KO";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Clash check for an edited prescription that is already saved. Its own row is left out of the
     * query, so it cannot clash with itself. Failures unflag its reminders and post an event. Success continues with
     * the per-day limit in editing mode.
     */
    private static class ValidateUpdatePrescriptions extends AsyncTask<DBPrescription, Void, Integer> {

        /**
         * The saved row under check; the fields below are copied from it in doInBackground, as in
         * ValidateAllPrescriptions.
         */
        DBPrescription pb;
        List<DBContact> contacts;
        int startHour = 0;
        int startMinute = 0;
        int repeatHours = 0;
        long startMillis = 0;
        long endMillis = 0;
        DBPrescription prescription;


        public ValidateUpdatePrescriptions(DBPrescription p, List<DBContact> ccont) {
            this.prescription = p;
            this.contacts = ccont;
        }



        @Override
        protected Integer doInBackground(DBPrescription... params) {
            pb = params[0];
            startHour = new DateTime(pb.getStartTime()).getHourOfDay();
            startMinute = new DateTime(pb.getStartTime()).getMinuteOfHour();
            repeatHours = pb.getRepetition();
            startMillis = pb.getStartTime();
            endMillis = pb.getEndTime();




            // The row's own id is excluded, so it is compared only with other prescriptions; its
            // stored values are already the edited ones.
            List<DBPrescription> prescriptions = SQLite.select()
                    .from(DBPrescription.class)
                    .where(DBPrescription_Table.token.eq(getInstance().getActualUser().getToken()))
                    .and(DBPrescription_Table.endTime.greaterThanOrEq(startMillis))
                    .and(DBPrescription_Table.isPendingDelete.eq(false))
                    .and(DBPrescription_Table.id.notEq(pb.getId()))
                    .and(DBPrescription_Table.startTime.lessThanOrEq(endMillis)).queryList();

            if(prescriptions.isEmpty()){
                return 2;

            }



            for (DBPrescription p :
                    prescriptions) {
                long pTime = p.getStartTime();
                long pEnd = p.getEndTime();
                int rOtherHour = new DateTime(pTime).getHourOfDay();
                int rOtherMinute = new DateTime(pTime).getMinuteOfHour();
                int rOtherPre = p.getRepetition();
                long pSTime = p.getStartTime();

                long diff = Math.abs(startMillis - pSTime);
                if(diff == 0 && pb.getId() != p.getId()){
                    return 10;
                }else if(diff <= 300000 && pb.getId() != p.getId()){
                    //penalize
                    return 11;
                }

            /*
              here we check the REPETITION CASE
             */
                LinkedHashMap<String, long []> vectorOne = new LinkedHashMap<String, long []>();
                LinkedHashMap<String, long []> vectorTwo = new LinkedHashMap<String, long []>();

                long  iOne = startHour;
                long  iTwo = rOtherHour;

                int countOne = 0;
                int countTwo = 0;
                // Hour sets are built as in ValidateAllPrescriptions: start 7 with repetition 10
                // gives 7, 17, 3, 13, 23, and 33 wraps to 9 for the second time and ends the loop.
                while(!estroba(iOne, vectorOne) && countOne <= 1){
                    long [] arr = {iOne};
                    vectorOne.put(String.valueOf(iOne), arr);
                    iOne = iOne + repeatHours;
                    if(iOne >= 24){
                        iOne = iOne - 24;
                        countOne++;
                    }

                }

                while(!estroba(iTwo, vectorTwo) && countTwo <= 1){
                    long [] arr = {iTwo};
                    vectorTwo.put(String.valueOf(iTwo), arr);
                    iTwo = iTwo + rOtherPre;
                    if(iTwo >= 24){
                        iTwo = iTwo - 24;
                        countTwo++;
                    }

                }
                Set<Map.Entry<String, long[]>> set1 = vectorOne.entrySet();
                Set<Map.Entry<String, long[]>> set2 = vectorTwo.entrySet();

                for(Map.Entry<String, long[]> e1 : set1){
                    long element1 = e1.getValue()[0];
                    for(Map.Entry<String, long[]> e2 : set2){
                        long element2 = e2.getValue()[0];
                        if(element2 == element1){
                            long min = Math.abs(rOtherMinute - startMinute);
                            if(min == 0){
                                Log.e("CheckREsult", "Misma hora futura -> "+startMillis);
                                return 10;
                            }else if(min < 6 && min > 0){
                                Log.e("CheckREsult", "cinco minutos diferencia -> "+startMillis);
                                return 11;
                            }
                        }else if(minutesApart(element1, startMinute, element2, rOtherMinute) <= 5){
                            Log.e("CheckREsult", "cinco minutos diferencia -> "+startMillis);
                            return 11;
                        }
                    }
                }
            }

            return 2;
        }

        private String getCoincidence(LinkedHashMap<String, long[]> bigVector, int rep, int startHour, int diff) {
            long hour = startHour;
            for(int i = 0; i < diff; i++){
                hour = hour + rep;
                if(hour >= 24)
                    hour = hour - 24;
                if(exists(hour, bigVector)){
                    return "KO";
                }
            }
            return "OK";
        }

        private boolean exists(long startHour, LinkedHashMap<String, long[]> bigVector) {
            return bigVector.containsKey(String.valueOf(startHour));
        }

        private LinkedHashMap<String, long[]> getVector(int startHour, int rep) {
            long hour = startHour;
            LinkedHashMap<String, long [] > vector = new LinkedHashMap<String, long[]>();
            while (!estroba(hour, vector)){
                long [] arr = {hour};
                vector.put(String.valueOf(hour), arr);
                hour = hour + rep;
                if(hour >= 24){
                    hour = hour - 24;
                }
            }
            return vector;
        }

        private boolean estroba(long head, LinkedHashMap<String, long[]> vector) {
            return vector.containsKey(String.valueOf(head));
        }

        /**
         * 10 and 11 unmark this row's reminders and report -7 or -8. 2 starts
         * Validate10InDayUpdate in editing mode with the same row.
         */
        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            switch (s){
                case 0:
                    EventBus.getDefault().post(new PrescriptionEditedEvent(-7, false));
                    break;
                case 1:
                    EventBus.getDefault().post(new PrescriptionEditedEvent(-8, false));
                    break;
                case 2:
                    new Validate10InDayUpdate(pb, contacts, true).execute(new DBPrescription[]{pb});
                    break;
                case 10:
                    restoreReminders(-7);
                    break;
                case 11:
                    restoreReminders(-8);
                    break;
            }
        }

        /**
         * Unmarks the reminders that updateOfflinePrescription or updateOnlinePrescription marked
         * for pb, then reports the failure code.
         */
        private void restoreReminders(final int code) {

            SQLite.
                    update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                    .where(DBReminder_Table.prescriptionId.eq(pb.getId()))
                    .and(DBReminder_Table.pendingDelete.eq(true))
                    .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                @Override
                public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(code, false));
                }
            }).execute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        private String analizeHour(int startHour, int rOtherHour) {
            if(startHour == rOtherHour)
                return "KO5";
            return "OK";
        }

        private String analizeRepetition(int rep, int rOtherPre) {
            if(rep == rOtherPre)
                return "OK";
            return "KO";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Checks that no day in the prescription's range ends up with more than 10 reminders.
     */
    private static class Validate10InDay extends AsyncTask<DBPrescription, Void, Integer> {
        private List<DBContact> contacts;
        DBPrescription pb;
        /**
         * Repetition of the checked prescription. On its first day a value of 0 is replaced by 24,
         * so later days count one dose.
         */
        private int currentRepetition;
        /**
         * The caller's Prescription, passed to CreateOfflinePrescription when the limit holds.
         */
        private Prescription pre;
        private DateTime start;
        private DateTime end;
        private boolean editing;

        /**
         * The repetition is read from the Prescription here, while doInBackground takes the dates
         * from the DBPrescription argument.
         */
        public Validate10InDay(Prescription p, List<DBContact> contacts, boolean editing) {
            this.pre = p;
            this.contacts = contacts;
            this.editing = editing;
            currentRepetition = p.getRepetition();
            start = new DateTime(p.getInitialDate()); end = new DateTime(p.getEndDate());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(DBPrescription... params) {
             pb = params[0];

            // The candidate window covers whole days, from midnight of the start day to
            // 23:59:59.999 of the end day, so a prescription touching any of those days takes
            // part. One that ended exactly at that midnight does not.
            DateTime sTime = new DateTime(pb.getStartTime());
            DateTime eTime = new DateTime(pb.getEndTime());
            DateTime start = sTime.withTimeAtStartOfDay();
            DateTime end = eTime.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
            String token = getInstance().getActualUser().getToken();
            // No id is excluded, and with editing false nothing is subtracted for a candidate that
            // shares pb's id.
            List<DBPrescription> prescriptions = SQLite.select()
                    .from(DBPrescription.class)
                    .where(DBPrescription_Table.token.eq(token))
                    .and(DBPrescription_Table.endTime.greaterThan(start.getMillis()))
                    .and(DBPrescription_Table.startTime.lessThanOrEq(end.getMillis()))
                    .and(DBPrescription_Table.isPendingDelete.eq(false)).queryList();

            // distance only seeds the loop. Afterwards it becomes the number of days from
            // currentDate to the end day, with 0 turned into -1 so that the end day is the last
            // one checked. Start day 1 and end day 3 check days 1, 2 and 3; a one-day range checks
            // that day; an end date before the start date checks none and passes with 1.
            int distance = distanceInDaysToDate(sTime, eTime);
            // currentDate keeps the start's time of day on every day, and the ended-before test
            // below depends on that.
            DateTime currentDate = sTime;

            while(distance >= 0){

                int rTotal = 0;
                // Reset for each day, and set only when editing and a candidate shares pb's id.
                int editedDoseCount = 0;

                for(DBPrescription p : prescriptions){

                    //Getting reminders for this prescription
                    DateTime otherStartDate =  new DateTime(p.getStartTime());
                    int rOtherPre = p.getRepetition();
                    // A repetition of 0 is treated as one dose every 24 hours.
                    if(rOtherPre == 0) rOtherPre = 24;
                    Log.e("VAL-10-PRESCR", "REPETITION -> " + rOtherPre);
                    DateTime otherEndDate = new DateTime(p.getEndTime());
                    // A candidate is skipped for a day when its end is before currentDate.
                    // Example: with a checked start at 10:00, a candidate ending at 09:00 on that
                    // day is skipped for it.
                    if(otherEndDate.isBefore(currentDate)){
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has FINISHED BEFORE "+currentDate.toString()+" SO WE IGNORE HIM; distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                        continue;
                    }
                    // On a candidate's first day, its doses are counted from its start hour to
                    // midnight. Start 8 with repetition 6 counts 8, 14, 20, so r is 3; a start
                    // whose first step reaches 24, such as 20 with repetition 6, counts 1. Only
                    // hours are used, so the start minute plays no part.
                    if(distanceInDaysToDate(otherStartDate, currentDate) == 0){
                        int r = 0;
                        int rStartHour = otherStartDate.getHourOfDay();
                        int rHour = rStartHour;
                        if(rHour + rOtherPre >= 24){
                            r++;
                        }else {
                            while (rHour < 24) {
                                rHour = rHour + rOtherPre;
                                r++;
                            }
                        }

                        if (editing && pb.getId() == p.getId()) editedDoseCount = r;
                            rTotal = rTotal + r;
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has " + r + " Reminders for " + currentDate.toString() + " distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                    }else if(distanceInDaysToDate(otherStartDate, currentDate) > 0){
                        // For a later day, the walk passes the first midnight, keeps the overflow
                        // as the first dose hour of a new day, and counts from there. Start 8 with
                        // repetition 6 walks 8, 14, 20, 26 and leaves 2. Since 2 plus 6 is below
                        // 24, that counts 1; then 8, 14 and 20 add 3, so r is 4 (02:00, 08:00,
                        // 14:00, 20:00). Every later day gets this same count.
                        int rStartHour = otherStartDate.getHourOfDay();
                        int rHour = rStartHour;
                        while(rHour < 24){
                            rHour = rHour + rOtherPre;
                        }
                        rHour = rHour - 24;
                        int r = 0;
                        if(rHour + rOtherPre < 24){
                            r++;
                        }
                        rHour = rHour + rOtherPre;
                        while (rHour < 24){
                            rHour = rHour + rOtherPre;
                            r++;
                        }
                        if (editing && pb.getId() == p.getId()) editedDoseCount = r;
                        rTotal = rTotal + r;
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has " + r + " Reminders for " + currentDate.toString() + " distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                    }else{
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has not yet started ");
                        continue;
                    }
                }

                // Counts the checked prescription's own doses. On its first day they are counted
                // like a candidate's; start 9 with repetition 3 gives 9, 12, 15, 18, 21, so 5.
                // Later days use 24 divided by the repetition, rounded: 6 gives 4, 5 gives 5 from
                // 4.8, and 7 gives 3 from 3.43.
                int queryTotal = 0;
                if(distanceInDaysToDate(sTime, currentDate) == 0){
                    int rStartHour = sTime.getHourOfDay();
                    if(currentRepetition == 0) currentRepetition = 24;
                    int rHour = rStartHour;
                    while (rHour < 24){
                        rHour = rHour + currentRepetition;
                        queryTotal++;
                    }
                }else{
                    queryTotal = queryTotal + Math.round(24f / (float)currentRepetition);

                }

                // When editing, the stored row being edited is among the query results, and its
                // old doses were already added to rTotal. Subtracting editedDoseCount keeps those
                // doses from counting alongside the new ones. In Validate10InDay editing is false
                // and nothing is subtracted.
                if(!editing) {
                    rTotal += queryTotal;
                }
                else {
                    rTotal += queryTotal - editedDoseCount;
                }

                Log.e("VALIDATE10", "TOTAL " + rTotal + " Day " + currentDate);

                // More than 10 doses on any checked day stops the check with 0. Example: a
                // candidate every 6 hours from an earlier day adds 4 per day. A new prescription
                // from 09:00 every 3 hours then makes 4 + 5 = 9 on its first day, which passes,
                // and 4 + 8 = 12 on the next, which fails.
                if(rTotal > 10){
                    Log.e("VALIDATE10", " MES DE 10. PARAR.");
                    return 0;
                }

                int cTempDis = distanceInDaysToDate(currentDate, end);
                cTempDis = (cTempDis == 0) ? -1 : cTempDis;
                distance = cTempDis;
                currentDate = currentDate.plusDays(1);


            }
            return 1;
        }

        /**
         * 0 reports -6 in a failed PrescriptionCreatedEvent. 1 calls CreateOfflinePrescription,
         * whose reminder generation posts the success event later.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            switch (integer){
                case 0:
                    EventBus.getDefault().post(new PrescriptionCreatedEvent(false, -6));

                    break;
                case 1:
                    PillTakerManager.CreateOfflinePrescription(pre, contacts);
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }
    /**
     * Daily limit for an edited prescription whose new values are already saved. Its own row comes
     * back from the candidate query and is counted there; with editing true, that count is taken
     * back out of the day's total. Failure unmarks its reminders with code -6; success regenerates
     * them through GenerateUpdateReminders.
     */
    private static  class Validate10InDayUpdate extends AsyncTask<DBPrescription, Void, Integer> {
        private List<DBContact> contacts;
        DBPrescription pb;
        private int currentRepetition;
        private DateTime start;
        private DateTime end;
        private boolean editing;

        public Validate10InDayUpdate(DBPrescription p, List<DBContact> contacts, boolean editing) {
            this.pb = p;
            this.contacts = contacts;
            this.editing = editing;
            currentRepetition = p.getRepetition();
            start = new DateTime(p.getStartTime()); end = new DateTime(p.getEndTime());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Unmarks pb's reminders, which the update methods marked, and reports the failure code in
         * a PrescriptionEditedEvent.
         */
        private void restoreReminders(final int code) {

            SQLite.
                    update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                    .where(DBReminder_Table.prescriptionId.eq(pb.getId()))
                    .and(DBReminder_Table.pendingDelete.eq(true))
                    .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                @Override
                public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(code, false));

                }
            }).execute();
        }


        @Override
        protected Integer doInBackground(DBPrescription... params) {
            // The task argument replaces the row from the constructor; ValidateUpdatePrescriptions
            // passes the same row to both.
            pb = params[0];

            DateTime sTime = new DateTime(pb.getStartTime());
            DateTime eTime = new DateTime(pb.getEndTime());
            DateTime start = sTime.withTimeAtStartOfDay();
            DateTime end = eTime.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
            String token = getInstance().getActualUser().getToken();
            // No id filter, so the edited row is among the candidates, with the values the update
            // method just saved.
            List<DBPrescription> prescriptions = SQLite.select()
                    .from(DBPrescription.class)
                    .where(DBPrescription_Table.token.eq(token))
                    .and(DBPrescription_Table.endTime.greaterThan(start.getMillis()))
                    .and(DBPrescription_Table.startTime.lessThanOrEq(end.getMillis()))
                    .and(DBPrescription_Table.isPendingDelete.eq(false)).queryList();

            int distance = distanceInDaysToDate(sTime, eTime);
            DateTime currentDate = sTime;

            while(distance >= 0){

                int rTotal = 0;
                int editedDoseCount = 0;

                for(DBPrescription p : prescriptions){

                    //Getting reminders for this prescription
                    DateTime otherStartDate =  new DateTime(p.getStartTime());
                    int rOtherPre = p.getRepetition();
                    if(rOtherPre == 0) rOtherPre = 24;
                    Log.e("VAL-10-PRESCR", "REPETITION -> " + rOtherPre);
                    DateTime otherEndDate = new DateTime(p.getEndTime());
                    if(otherEndDate.isBefore(currentDate)){
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has FINISHED BEFORE "+currentDate.toString()+" SO WE IGNORE HIM; distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                        continue;
                    }
                    if(distanceInDaysToDate(otherStartDate, currentDate) == 0){
                        int r = 0;
                        int rStartHour = otherStartDate.getHourOfDay();
                        int rHour = rStartHour;
                        if(rHour + rOtherPre >= 24){
                            r++;
                        }else {
                            while (rHour < 24) {
                                rHour = rHour + rOtherPre;
                                r++;
                            }
                        }

                        // Example: the edited row, every 6 hours from 08:00 on an earlier day,
                        // counts r = 4 as a candidate, and queryTotal is also 4. The day's total
                        // therefore gains 4 + (4 - 4) = 4, and the row is counted once.
                        if (editing && pb.getId() == p.getId()) editedDoseCount = r;
                        rTotal = rTotal + r;
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has " + r + " Reminders for " + currentDate.toString() + " distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                    }else if(distanceInDaysToDate(otherStartDate, currentDate) > 0){
                        int rStartHour = otherStartDate.getHourOfDay();
                        int rHour = rStartHour;
                        while(rHour < 24){
                            rHour = rHour + rOtherPre;
                        }
                        rHour = rHour - 24;
                        int r = 0;
                        if(rHour + rOtherPre < 24){
                            r++;
                        }
                        rHour = rHour + rOtherPre;
                        while (rHour < 24){
                            rHour = rHour + rOtherPre;
                            r++;
                        }
                        if (editing && pb.getId() == p.getId()) editedDoseCount = r;
                        rTotal = rTotal + r;
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has " + r + " Reminders for " + currentDate.toString() + " distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                    }else{
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has not yet started ");
                        continue;
                    }
                }

                int queryTotal = 0;
                if(distanceInDaysToDate(sTime, currentDate) == 0){
                    int rStartHour = sTime.getHourOfDay();
                    if(currentRepetition == 0) currentRepetition = 24;
                    int rHour = rStartHour;
                    while (rHour < 24){
                        rHour = rHour + currentRepetition;
                        queryTotal++;
                    }
                }else{
                    // Later days of the edited row use the same rounded ratio as Validate10InDay;
                    // repetition 8, for example, gives 3.
                    queryTotal = queryTotal + Math.round(24f / (float)currentRepetition);

                }

                if(!editing) {
                    rTotal += queryTotal;
                }
                else {
                    rTotal += queryTotal - editedDoseCount;
                }

                Log.e("VALIDATE10", "TOTAL " + rTotal + " Day " + currentDate);

                if(rTotal > 10){
                    Log.e("VALIDATE10", " MES DE 10. PARAR.");
                    return 0;
                }
                int cTempDis = distanceInDaysToDate(currentDate, end);
                cTempDis = (cTempDis == 0) ? -1 : cTempDis;
                distance = cTempDis;
                currentDate = currentDate.plusDays(1);


            }
            return 1;
        }

        /**
         * 0 unmarks the reminders and reports -6. 1 regenerates the reminders, and the marked old
         * ones are deleted only after generation succeeds.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            switch (integer){
                case 0:
                    restoreReminders(-6);
                    break;
                case 1:
                    PillTakerManager.generateUpdateRemindersForPrescription(pb);
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Per-day limit for the new half of a split prescription. pb carries a fresh id that is not
     * saved yet, so editedDoseCount stays 0 even though editing is true.
     */
    private static  class Validate10InDayUpdatePast extends AsyncTask<DBPrescription, Void, Integer> {
        private List<DBContact> contacts;
        DBPrescription pb;
        private int currentRepetition;
        private DateTime start;
        private DateTime end;
        private boolean editing;
        /**
         * The old half. Its reminders are unmarked on failure, and it is passed on for cleanup
         * after creation.
         */
        private DBPrescription past;

        public Validate10InDayUpdatePast(DBPrescription p, DBPrescription past, List<DBContact> contacts, boolean editing) {
            this.pb = p;
            this.contacts = contacts;
            this.editing = editing;
            currentRepetition = p.getRepetition();
            start = new DateTime(p.getStartTime()); end = new DateTime(p.getEndTime());
            this.past = past;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        private void restoreReminders(final int code) {

            SQLite.
                    update(DBReminder.class).set(DBReminder_Table.pendingDelete.eq(false))
                    .where(DBReminder_Table.prescriptionId.eq(past.getId()))
                    .and(DBReminder_Table.pendingDelete.eq(true))
                    .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                @Override
                public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(code, false));

                }
            }).execute();
        }


        @Override
        protected Integer doInBackground(DBPrescription... params) {
            // The task argument replaces the constructor's row; ValidateAllPrescriptionsPast
            // passes the same new half to both.
            pb = params[0];

            DateTime sTime = new DateTime(pb.getStartTime());
            DateTime eTime = new DateTime(pb.getEndTime());
            DateTime start = sTime.withTimeAtStartOfDay();
            DateTime end = eTime.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
            String token = getInstance().getActualUser().getToken();
            // The shortened old half comes back here whenever its end is after the midnight that
            // opens the new half's first day. The loop below then skips it on any day whose
            // currentDate is after its end.
            List<DBPrescription> prescriptions = SQLite.select()
                    .from(DBPrescription.class)
                    .where(DBPrescription_Table.token.eq(token))
                    .and(DBPrescription_Table.endTime.greaterThan(start.getMillis()))
                    .and(DBPrescription_Table.startTime.lessThanOrEq(end.getMillis()))
                    .and(DBPrescription_Table.isPendingDelete.eq(false)).queryList();

            int distance = distanceInDaysToDate(sTime, eTime);
            DateTime currentDate = sTime;

            while(distance >= 0){

                int rTotal = 0;
                int editedDoseCount = 0;

                for(DBPrescription p : prescriptions){

                    //Getting reminders for this prescription
                    DateTime otherStartDate =  new DateTime(p.getStartTime());
                    int rOtherPre = p.getRepetition();
                    if(rOtherPre == 0) rOtherPre = 24;
                    Log.e("VAL-10-PRESCR", "REPETITION -> " + rOtherPre);
                    DateTime otherEndDate = new DateTime(p.getEndTime());
                    if(otherEndDate.isBefore(currentDate)){
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has FINISHED BEFORE "+currentDate.toString()+" SO WE IGNORE HIM; distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                        continue;
                    }
                    if(distanceInDaysToDate(otherStartDate, currentDate) == 0){
                        int r = 0;
                        int rStartHour = otherStartDate.getHourOfDay();
                        int rHour = rStartHour;
                        if(rHour + rOtherPre >= 24){
                            r++;
                        }else {
                            while (rHour < 24) {
                                rHour = rHour + rOtherPre;
                                r++;
                            }
                        }

                        if (editing && pb.getId() == p.getId()) editedDoseCount = r;
                        rTotal = rTotal + r;
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has " + r + " Reminders for " + currentDate.toString() + " distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                    }else if(distanceInDaysToDate(otherStartDate, currentDate) > 0){
                        int rStartHour = otherStartDate.getHourOfDay();
                        int rHour = rStartHour;
                        while(rHour < 24){
                            rHour = rHour + rOtherPre;
                        }
                        rHour = rHour - 24;
                        int r = 0;
                        if(rHour + rOtherPre < 24){
                            r++;
                        }
                        rHour = rHour + rOtherPre;
                        while (rHour < 24){
                            rHour = rHour + rOtherPre;
                            r++;
                        }
                        if (editing && pb.getId() == p.getId()) editedDoseCount = r;
                        rTotal = rTotal + r;
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has " + r + " Reminders for " + currentDate.toString() + " distance = " + distanceInDaysToDate(otherStartDate, currentDate));
                    }else{
                        Log.e("VAL10-PRESCR", "[" + p.getId() + "] Has not yet started ");
                        continue;
                    }
                }

                // Own-dose count for the new half: start 22 with repetition 4 gives only 22 on the
                // first day, then 24 / 4 = 6 on each later day.
                int queryTotal = 0;
                if(distanceInDaysToDate(sTime, currentDate) == 0){
                    int rStartHour = sTime.getHourOfDay();
                    if(currentRepetition == 0) currentRepetition = 24;
                    int rHour = rStartHour;
                    while (rHour < 24){
                        rHour = rHour + currentRepetition;
                        queryTotal++;
                    }
                }else{
                    queryTotal = queryTotal + Math.round(24f / (float)currentRepetition);

                }

                if(!editing) {
                    rTotal += queryTotal;
                }
                else {
                    rTotal += queryTotal - editedDoseCount;
                }

                Log.e("VALIDATE10", "TOTAL " + rTotal + " Day " + currentDate);

                if(rTotal > 10){
                    Log.e("VALIDATE10", " MES DE 10. PARAR.");
                    return 0;
                }
                int cTempDis = distanceInDaysToDate(currentDate, end);
                cTempDis = (cTempDis == 0) ? -1 : cTempDis;
                distance = cTempDis;
                currentDate = currentDate.plusDays(1);


            }
            return 1;
        }

        /**
         * 0 unmarks the old half's reminders and reports -6. 1 saves the new half with its
         * contacts and generates its reminders through CreateOfflinePrescriptionPast.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            switch (integer){
                case 0:
                    restoreReminders(-6);
                    break;
                case 1:
                    PillTakerManager.CreateOfflinePrescriptionPast(pb, past, contacts);
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Minutes between two times of day, counting across midnight. Example: 23:58 and 00:01 are 3.
     */
    private static long minutesApart(long hourA, int minuteA, long hourB, int minuteB) {
        // Each time becomes minutes since midnight: 10:57 is 657 and 11:02 is 662, 5 apart.
        long difference = Math.abs((hourB * 60 + minuteB) - (hourA * 60 + minuteA));
        // The shorter way round the 1440-minute day is taken, so results run from 0 to 720; 06:00
        // against 18:00 gives 720 either way.
        return Math.min(difference, 1440 - difference);
    }

    /**
     * Counts calendar days between the two local dates and ignores the time of day: 23:30 one day
     * to 00:10 the next is 1, and 00:10 to 23:30 on the same day is 0. The result is negative when
     * eTime falls on an earlier date.
     */
    private static int distanceInDaysToDate(DateTime sTime, DateTime eTime) {
        int distance = Days.daysBetween(sTime.toLocalDate(), eTime.toLocalDate()).getDays();
        return distance;
    }
}
