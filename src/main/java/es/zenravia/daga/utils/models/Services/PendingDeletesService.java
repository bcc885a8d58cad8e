/*
 * Works through a static queue of prescriptions, one head at a time, to push deletions to the API.
 * A caller fills the queue with setPrescriptions and calls sendNext to post the delete for the
 * head. It then calls prepareNext or clear, which mark the head as no longer pending, drop its
 * future reminders from the database and remove it from the queue. prescriptionsPending reports
 * the queue length, or 0 when no list was set.
 */
package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.models.ApiPetitions.RemindersDeletePetition;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionDeletedEvent;
import es.zenravia.daga.utils.models.db.DBPrescription;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class PendingDeletesService {
    /**
     * Shared by every caller. prepareNext and clear assume this list has been set, while sendNext
     * and prescriptionsPending accept null.
     */
    public static List<DBPrescription> prescriptions;

    //Methods
    public static List<DBPrescription> getPrescriptions() {
        return prescriptions;
    }

    public static void setPrescriptions(List<DBPrescription> prescriptions) {
        PendingDeletesService.prescriptions = prescriptions;
    }

    public static void prepareNext(int userId){
        if(!prescriptions.isEmpty()) {
            prescriptions.get(0).setPendingEdit(false);
            prescriptions.get(0).setPendingDelete(false);
            prescriptions.get(0).save();
            // Only reminders scheduled after the current time are removed; past reminders of the
            // prescription stay in the table.
            SQLite.delete()
                    .from(DBReminder.class)
                    .where(DBReminder_Table.prescriptionId.eq(prescriptions.get(0).getId()))
                    .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                    .execute();
            // Removing index 0 makes the next prescription the head for the following sendNext.
            prescriptions.remove(0);
        }
    }

    public static boolean sendNext(Context context){
        if(prescriptions != null && !prescriptions.isEmpty()) {
            DBPrescription from = prescriptions.get(0);
            // A head that is not marked for deletion is left in place, and false is returned
            // without changing the queue.
            if(from.isPendingDelete()) {
                // A negative id is answered locally with PrescriptionDeletedEvent(-1, false) and
                // no API call.
                if(from.getId() < 0){
                    EventBus.getDefault().post(new PrescriptionDeletedEvent(-1, false));
                }
                else {
                    // The last update time is read from default shared preferences under a key
                    // suffixed with the user token, or 0 if none was stored. It is sent along with
                    // the delete.
                    final long lastUpdate = PreferenceManager.getDefaultSharedPreferences(context).getLong("LastLocalUpdateFromApi" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                    ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_DELETE, new RemindersDeletePetition(from.getId(), lastUpdate), context);
                }
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    public static int prescriptionsPending(){
        if(prescriptions != null) {
            Log.e("PENDING", "there are " + prescriptions.size() + " pending deletes.");
            return prescriptions.size();
        }
        else
            return 0;
    }

    public static void clear(){
        if(!prescriptions.isEmpty()) {
            prescriptions.get(0).setPendingEdit(false);
            prescriptions.get(0).setPendingDelete(false);
            prescriptions.get(0).save();
            SQLite.delete()
                    .from(DBReminder.class)
                    .where(DBReminder_Table.prescriptionId.eq(prescriptions.get(0).getId()))
                    .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                    .execute();
            prescriptions.remove(0);
        }
        else
            prescriptions = new ArrayList<>();
    }

}
