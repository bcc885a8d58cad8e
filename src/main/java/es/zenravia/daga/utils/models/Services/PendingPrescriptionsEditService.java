/*
 * Replays prescriptions edited offline, using a static list as a first-in, first-out queue.
 * sendNext checks the head. A row pending edit with a positive id is posted to the edit endpoint,
 * together with its contacts and the user's stored last-change timestamp. A row pending edit with
 * an id of 0 or below is switched to pending create, saved and dropped, and any other row is
 * simply dropped. prepareNext moves the head to a new id, carrying its dependent rows with it, and
 * dequeues it; cleanup clears both pending flags on what remains and empties the list.
 */
package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.models.ApiPetitions.EditPrescriptionPetition;
import es.zenravia.daga.utils.models.Prescription;
import es.zenravia.daga.utils.models.Reminder;
import es.zenravia.daga.utils.models.db.DBContact;
import es.zenravia.daga.utils.models.db.DBContact_Table;
import es.zenravia.daga.utils.models.db.DBPendingPerformance;
import es.zenravia.daga.utils.models.db.DBPendingPerformance_Table;
import es.zenravia.daga.utils.models.db.DBPrescription;
import es.zenravia.daga.utils.models.db.DBPrescription_Table;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.ArrayList;
import java.util.List;

public class PendingPrescriptionsEditService {

    /**
     * Queue shared by all methods here; it is null until setPrescriptions runs and is consumed
     * from index 0.
     */
    public static List<DBPrescription> prescriptions;

    public static List<DBPrescription> getPrescriptions() {
        return prescriptions;
    }

    /**
     * Stores the caller's list by reference, so removals here change that list.
     */
    public static void setPrescriptions(List<DBPrescription> prescriptions) {
        PendingPrescriptionsEditService.prescriptions = prescriptions;
    }

    /**
     * Requires a non-null, non-empty list. Reminders, pending performances and contacts are moved
     * from the head's id to nextId before the row is deleted, so none of them point at the removed
     * id.
     */
    public static void prepareNext(int nextId){
        SQLite.update(DBReminder.class)
                .set(DBReminder_Table.prescriptionId.eq(nextId))
                .where(DBReminder_Table.prescriptionId.eq(prescriptions.get(0).getId()))
                .execute();
        SQLite.update(DBPendingPerformance.class)
                .set(DBPendingPerformance_Table.prescriptionId.eq(nextId))
                .where(DBPendingPerformance_Table.prescriptionId.eq(prescriptions.get(0).getId()))
                .execute();
        SQLite.update(DBContact.class)
                .set(DBContact_Table.prescriptionId.eq(nextId))
                .where(DBContact_Table.prescriptionId.eq(prescriptions.get(0).getId()))
                .execute();
        // Deletes the row only when both the id and the signed-in user's token match.
        SQLite.delete().from(DBPrescription.class)
                .where(DBPrescription_Table.id.eq(prescriptions.get(0).getId()))
                .and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                .execute();
        // Recreated under nextId with false for two flags, keeping the head's own token and
        // isPendingDelete; the head is removed only after this save.
        DBPrescription prescription = new DBPrescription(nextId, prescriptions.get(0).getColor(), prescriptions.get(0).getName(), prescriptions.get(0).getDescription(), prescriptions.get(0).getStartTime(), prescriptions.get(0).getEndTime(), prescriptions.get(0).getState(), prescriptions.get(0).getRepetition(), prescriptions.get(0).getToken(), false, false, prescriptions.get(0).isPendingDelete());
        prescription.save();
        prescriptions.remove(0);
    }

    /**
     * Returns true only after posting an edit, and leaves the head queued for prepareNext. Apart
     * from a null or empty list, every false return removes the head, so a caller looping on
     * sendNext keeps moving through the queue.
     */
    public static boolean sendNext(Context context){
        if(prescriptions != null && !prescriptions.isEmpty()) {
           final  DBPrescription dbPrescription = prescriptions.get(0);

            if(dbPrescription.isPendingEdit()){
                 Prescription p = new Prescription();

                // Contacts are looked up by the head's local id.
                List<DBContact> dbContacts = SQLite.select()
                        .from(DBContact.class)
                        .where(DBContact_Table.prescriptionId.eq(dbPrescription.getId()))
                        .queryList();
                // For example, a row with id 0 or -3 is saved with isPendingCreate set, which is
                // the flag PendingPrescriptionsCreateService.sendNext checks, and no edit request
                // is sent.
                if(dbPrescription.getId()<=0){ //no valid id yet, so mark it for creation instead of editing.
                    dbPrescription.setPendingCreate(true);
                    dbPrescription.setPendingEdit(false);
                    dbPrescription.save();
                    prescriptions.remove(0);
                    return false;
                }
                // The key is "LastChange-" followed by the signed-in user's token in the default
                // shared preferences; if nothing is stored, 0 is sent.
                long lastChange = PreferenceManager.getDefaultSharedPreferences(context).getLong("LastChange-" + DagaApplication.getInstance().getActualUser().getToken(), 0);

                 // Unlike the create request, the edit request also carries the row's id and the
                 // last-change value.
                 ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_EDIT,
                         new EditPrescriptionPetition(
                                 DagaApplication.getInstance().getActualUser().getToken(),
                                 dbPrescription.getId(),
                                 dbPrescription.getStartTime(),
                                 dbPrescription.getEndTime(),
                                 dbPrescription.getName(),
                                 dbPrescription.getDescription(),
                                 dbPrescription.getColor(),
                                 dbPrescription.getRepetition(),
                                 lastChange,
                                 p.getContactsForApi(dbContacts)
                                                 ), context);
                return true;
            }else{
                prescriptions.remove(0); //not pending change
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the queue size, or 0 when the list is null, and logs the count at error level on
     * each call.
     */
    public static int prescriptionsPending(){
        if(prescriptions != null) {
            Log.e("PENDING", "there are " + prescriptions.size() + " pending prescriptions.");
            return prescriptions.size();
        }
        return 0;
    }

    /**
     * Copies id, prescription id, time, name, description, colour and state from each DBReminder
     * into a new Reminder; the queue is not used, and an empty input returns an empty list.
     */
    public static List<Reminder> getReminders(List<DBReminder> dbReminders) {
        List<Reminder> reminders = new ArrayList<>();

        for(DBReminder dbReminder : dbReminders) {
            Reminder reminder = new Reminder(dbReminder.getId(), dbReminder.getPrescriptionId(), dbReminder.getReminderTime(), dbReminder.getName(), dbReminder.getDescription(), dbReminder.getColor(), dbReminder.getState());
            reminders.add(reminder);
        }

        return reminders;
    }

    /**
     * Empties the queue, clearing isPendingCreate and isPendingEdit by id alone, with no token
     * check; two queued rows mean four updates. The list must not be null.
     */
    public static void cleanup() {
        while(prescriptions.size()>0) {
            SQLite.update(DBPrescription.class).set(DBPrescription_Table.isPendingCreate.is(false)).where(DBPrescription_Table.id.eq(prescriptions.get(0).getId())).execute();
            SQLite.update(DBPrescription.class).set(DBPrescription_Table.isPendingEdit.is(false)).where(DBPrescription_Table.id.eq(prescriptions.get(0).getId())).execute();
            prescriptions.remove(0);
        }
    }
}
