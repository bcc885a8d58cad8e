/*
 * Sends queued reminder performances to the API from a static queue, one head at a time. sendNext
 * chooses the request by the head's reminder id. A negative id sends the prescription, status,
 * colour and time, and a positive id sends the reminder id. Zero first triggers an async lookup of
 * the user's reminders by time. prepareNext clears the head's pending flag and removes it, while
 * clear deletes non-pending rows and resets the queue.
 */
package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.models.ApiPetitions.PostPerformanceOnlinePetition;
import es.zenravia.daga.utils.models.ApiPetitions.PostPerformancePetition;
import es.zenravia.daga.utils.models.EventBusEvents.PendingPerformanceSentEvent;
import es.zenravia.daga.utils.models.db.DBPendingPerformance;
import es.zenravia.daga.utils.models.db.DBPendingPerformance_Table;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class PendingPerformancesService {
    /**
     * Shared static queue. prepareNext needs it non-null, while sendNext and performancesPending
     * accept null.
     */
    public static List<DBPendingPerformance> performances;

    public static List<DBPendingPerformance> getPerformances() {
        return performances;
    }

    public static void setPerformances(List<DBPendingPerformance> performances) {
        PendingPerformancesService.performances = performances;
    }

    public static void prepareNext(){
        if(!performances.isEmpty()) {
            performances.get(0).setPending(false);
            performances.get(0).save();
            // After the head is removed, a following entry with reminder id 0 is dropped as well,
            // but it is saved with pending true, so its row stays pending in the database.
            performances.remove(0);

            if (!performances.isEmpty() && performances.get(0).getReminderId() == 0) {
                performances.get(0).setPending(true);
                performances.get(0).save();
                performances.remove(0);
            }
        }
    }

    public static boolean sendNext(final Context context){
        if(performances != null && !performances.isEmpty()) {
            // Declared final so the async callback below can read it.
            final DBPendingPerformance performance = performances.get(0);
            // A head that is not pending leaves the queue untouched and makes the method return
            // false.
            if(performance.isPending()) {
                //Send performance
                if(performance.getReminderId() < 0)
                    ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformancePetition(performance.getPrescriptionId(), performance.getStatus(), performance.getColour(), performance.getReminderTime()), context);
                else {
                    // Reminder id 0 means the stored reminder is found by matching its time, and
                    // every reminder of the current user is loaded to do this.
                    if(performance.getReminderId() == 0){
                        //No reminder id: look up the reminder by its time
                        SQLite.select()
                                .from(DBReminder.class)
                                .where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                .async()
                                .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                                    @Override
                                    public void onListQueryResult(QueryTransaction transaction, List<DBReminder> tResult) {
                                        DBReminder reminderToUpdate = null;
                                        DateTime performanceDate = new DateTime(performance.getReminderTime());
                                        //Loop through DB reminders and look for this same reminder (in date)
                                        for(DBReminder thisDbReminder: tResult){
                                            DateTime thisReminderDate = new DateTime(thisDbReminder.getReminderTime());

                                            // Matches on year, month, day, hour and minute in
                                            // local time, so seconds and millis are ignored; for
                                            // example, 08:30:00 and 08:30:45 match. The first
                                            // match wins.
                                            if(thisReminderDate.getYear() == performanceDate.getYear()
                                                    && performanceDate.getMonthOfYear() == thisReminderDate.getMonthOfYear()
                                                    && performanceDate.getDayOfMonth() == thisReminderDate.getDayOfMonth()
                                                    && performanceDate.getHourOfDay() == thisReminderDate.getHourOfDay()
                                                    && performanceDate.getMinuteOfHour() == thisReminderDate.getMinuteOfHour()) {

                                                // we found the same reminder in the DB
                                                reminderToUpdate = new DBReminder(thisDbReminder.getId(), thisDbReminder.getPrescriptionId(), thisDbReminder.getName(), thisDbReminder.getDescription(), thisDbReminder.getColor(), thisDbReminder.getReminderTime(), performance.getStatus(), DagaApplication.getInstance().getActualUser().getToken(), thisDbReminder.isPending(), thisDbReminder.isPendingDelete(), true);
                                                // The copy keeps the found reminder's id,
                                                // prescription, text, colour, time and pending
                                                // flags. It takes the performance status and the
                                                // current user token and sets its last flag to true.
                                                // The old row is deleted before the copy is saved.
                                                thisDbReminder.delete();
                                                reminderToUpdate.save();

                                                break;
                                            }
                                        }

                                        // When no reminder has that time, nothing is posted and
                                        // PendingPerformanceSentEvent(false, false) is posted
                                        // instead.
                                        if(reminderToUpdate != null) {
                                            //Reminders without a positive id are sent with their full data
                                            if(reminderToUpdate.getId() > 0)
                                                ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformanceOnlinePetition(reminderToUpdate.getId(), reminderToUpdate.getState(), reminderToUpdate.getColor()), context);
                                            else
                                                ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformancePetition(reminderToUpdate.getPrescriptionId(), reminderToUpdate.getState(), reminderToUpdate.getColor(), reminderToUpdate.getReminderTime()), context);
                                        }
                                        else
                                            EventBus.getDefault().post(new PendingPerformanceSentEvent(false, false));
                                    }
                                })
                                .execute();
                    }
                    else
                        ApiManager.post(ApiManager.ApiTag.POST_REMINDERS_STATE_SET, new PostPerformanceOnlinePetition(performance.getReminderId(), performance.getStatus(), performance.getColour()), context);
                }
                // Returned for every pending head, even when the request is only sent later from
                // the async callback.
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    public static int performancesPending(){
        if(performances != null) {
            Log.e("PENDING", "there are " + performances.size() + " pending performances.");
            return performances.size();
        }
        else
            return 0;
    }

    /**
     * The delete runs asynchronously and removes only rows whose pending flag is false, so pending
     * rows stay for a later run. The in-memory queue is emptied at once.
     */
    public static void clear(){
        SQLite.delete()
                .from(DBPendingPerformance.class)
                .where(DBPendingPerformance_Table.pending.eq(false))
                .async()
                .execute();

        performances = new ArrayList<>();
    }
}
