/*
 * Replays prescriptions that were created offline, using a static list as a first-in, first-out
 * queue. setPrescriptions loads the list. sendNext looks at the head: if it is marked pending
 * create, it posts a new-prescription request built from the stored row and its contacts;
 * otherwise it drops the head. prepareNext then moves the head to a new id, carrying its
 * reminders, pending performances and contacts with it, and dequeues it. cleanup clears the
 * pending flags on whatever is left and empties the list.
 */
package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.models.ApiPetitions.NewPrescriptionPetition;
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

public class PendingPrescriptionsCreateService {

    /**
     * Queue shared by every method here; it is null until setPrescriptions runs, and it is read
     * and shortened only at index 0.
     */
    public static List<DBPrescription> prescriptions;

    public static List<DBPrescription> getPrescriptions() {
        return prescriptions;
    }

    /**
     * Keeps a reference to the caller's list, so removals made here are visible to the caller.
     */
    public static void setPrescriptions(List<DBPrescription> prescriptions) {
        PendingPrescriptionsCreateService.prescriptions = prescriptions;
    }

    /**
     * Requires a non-null, non-empty list. Each step reads the head again through get(0), so the
     * head must stay in place until the final remove.
     */
    public static void prepareNext(int nextId){
        // Reminders, pending performances and contacts are moved to nextId before the old row is deleted, so
        // none stay on the removed id.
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
        // The delete must match both the old id and the signed-in user's token.
        SQLite.delete().from(DBPrescription.class)
                .where(DBPrescription_Table.id.eq(prescriptions.get(0).getId()))
                .and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                .execute();
        // Rebuilds the row under nextId from the head's fields, passing false for two flags and
        // copying isPendingDelete; it stores the head's own token.
        DBPrescription prescription = new DBPrescription(nextId, prescriptions.get(0).getColor(), prescriptions.get(0).getName(), prescriptions.get(0).getDescription(), prescriptions.get(0).getStartTime(), prescriptions.get(0).getEndTime(), prescriptions.get(0).getState(), prescriptions.get(0).getRepetition(), prescriptions.get(0).getToken(), false, false, prescriptions.get(0).isPendingDelete());
        prescription.save();
        prescriptions.remove(0);
    }

    /**
     * Returns true only after posting a create request, and leaves the head queued so prepareNext
     * can move it. Returns false for a null or empty list, or drops the head when it is not
     * pending create; callers must call again to reach the next prescription.
     */
    public static boolean sendNext(Context context){
        if(prescriptions != null && !prescriptions.isEmpty()) {
           final  DBPrescription dbPrescription = prescriptions.get(0);

            if(dbPrescription.isPendingCreate()){
                 // Used only to convert the contacts into the form the request expects.
                 Prescription p = new Prescription();

                // Contacts are looked up by the local id, which prepareNext later replaces.
                List<DBContact> dbContacts = SQLite.select()
                        .from(DBContact.class)
                        .where(DBContact_Table.prescriptionId.eq(dbPrescription.getId()))
                        .queryList();

                 ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_NEW,
                         new NewPrescriptionPetition(
                                 DagaApplication.getInstance().getActualUser().getToken(),
                                 dbPrescription.getStartTime(),
                                 dbPrescription.getEndTime(),
                                 dbPrescription.getName(),
                                 dbPrescription.getDescription(),
                                 dbPrescription.getColor(),
                                 dbPrescription.getRepetition(),
                                 p.getContactsForApi(dbContacts)
                         ), context);
                return true;
            }else{
                prescriptions.remove(0); //not pending creation
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the queue size, or 0 for a null list, and logs it at error level on every call.
     */
    public static int prescriptionsPending(){
        if(prescriptions != null) {
            Log.e("PENDING", "there are " + prescriptions.size() + " pending prescriptions.");
            return prescriptions.size();
        }
        return 0;
    }

    /**
     * Copies each DBReminder into a Reminder with seven matching fields; it never touches the
     * queue, and empty input yields an empty list.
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
     * Drains the queue, clearing isPendingCreate and isPendingEdit by id alone, two updates per
     * entry: three queued prescriptions give six updates. The list must be non-null.
     */
    public static void cleanup() {
        while(prescriptions.size()>0) {
            SQLite.update(DBPrescription.class).set(DBPrescription_Table.isPendingCreate.is(false)).where(DBPrescription_Table.id.eq(prescriptions.get(0).getId())).execute();
            SQLite.update(DBPrescription.class).set(DBPrescription_Table.isPendingEdit.is(false)).where(DBPrescription_Table.id.eq(prescriptions.get(0).getId())).execute();
            prescriptions.remove(0);
        }
    }
}
