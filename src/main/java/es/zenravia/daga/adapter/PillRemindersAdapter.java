/*
 * Binds a list of Reminder objects to swipeable RecyclerView rows. Each row shows the pill name,
 * its colour, its time as HH:mm, and a label saying how long ago or how soon it is due.
 * onBindViewHolder splits rows into a past branch, where swiping is locked and a tap navigates
 * with code 3, and a future branch, where swiping reveals edit and delete and a tap or edit
 * navigates with code 4. Both branches pass the prescription id to the next screen through the
 * shared FragmentStateManager extras bundle before calling the listener. Delete first applies a
 * five-minute guard against the newest state-2 reminder since the stored lastBleSync time, then
 * asks for confirmation and removes reminders through asynchronous DBFlow transactions along one
 * of four paths, chosen by network availability and by whether the prescription id is negative.
 * Every path dismisses a progress dialog and posts an EventBus event, and only the online path for
 * a non-negative id also posts the delete to the API.
 */
package es.zenravia.daga.adapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.service.FragmentStateManager;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.models.ApiPetitions.RemindersDeletePetition;
import es.zenravia.daga.utils.models.EventBusEvents.OnPillNavigationEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionDeletedEvent;
import es.zenravia.daga.utils.models.Reminder;
import es.zenravia.daga.utils.models.db.DBPrescription;
import es.zenravia.daga.utils.models.db.DBPrescription_Table;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Adapter for the reminders' list activity.
 *
 */
public class PillRemindersAdapter extends RecyclerView.Adapter<PillRemindersAdapter.ViewHolder> {
    /**
     * The caller's list is stored by reference, so getItemCount and onBindViewHolder always read
     * whatever that list holds now, and the caller must notify the adapter after changing it.
     */
    private List<Reminder> mDataset;
    /**
     * Receives navigation code 3 from taps on past rows, and code 4 from taps on future rows and
     * from the edit button.
     */
    OnPillNavigationEvent mPillNavigation;

    public PillRemindersAdapter(List<Reminder> dataset, OnPillNavigationEvent listener) {
        mDataset = dataset;
        mPillNavigation = listener;

        // Only one row may be swiped open at a time. viewBinderHelper is usable here even though
        // it is declared below, because field initializers run before the constructor body.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public PillRemindersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself; the
        // parent is passed only so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record_pill, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Tracks the open or closed swipe state of each row by a string key, so a recycled holder does
     * not keep the state of the reminder it showed before.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // One typeface is applied to the name, time and remaining-time text views on every bind.
        Typeface font = FontCache.get("fonts/MyriadPro-Regular.otf", holder.rowView.getContext());

        final Reminder reminder = mDataset.get(position);
        // The key joins name, reminder time, colour and id into one string, so swipe state follows
        // the reminder rather than the adapter position.
        viewBinderHelper.bind(holder.swipeRevealLayout, reminder.getName() + reminder.getDatereminder() + reminder.getHexColour() + reminder.getIdReminder() );
        // Sets colour of color icon
        holder.pillColor.setBackgroundColor(Color.parseColor(reminder.getHexColour()));
        // Color.parseColor throws IllegalArgumentException if the stored hex colour is not a form
        // it accepts, such as #RRGGBB.
        holder.reminderName.setText(reminder.getName());
        holder.reminderRemainingTime.setTypeface(font);
        holder.reminderName.setTypeface(font);
        holder.reminderTime.setTypeface(font);
        // The reminder time in milliseconds is formatted in 24-hour form, so 21:05 shows as
        // "21:05" and not "9:05".
        holder.reminderTime.setText(new DateTime(reminder.getDatereminder()).toString("HH:mm"));

        // These are filled by whichever time branch runs below: totalHours ends as the hours left
        // after whole days are removed, and minutes is the remainder under one hour.
        Integer totalMinutes;
        Long totalHours, hours, minutes, days;

        //This DateTime will be useful to compare with reminder datetime
        DateTime currentTime = new DateTime();
        // Whether this is before currentTime decides the branch below: past reminders get a grey
        // locked row, future ones a swipeable row.
        DateTime nextReminderTime = new DateTime(reminder.getDatereminder());

        String finalLabel = "";
        // ColorStateList uses the first state set that matches the view, so an enabled icon takes
        // the first colour and a disabled one takes the second.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };

        // Tint used for states 0 and 1; the enabled colour is #888888.
        int[] colors = new int[]{
                Color.parseColor("#888888"),
                Color.RED,
                Color.GREEN,
                Color.BLUE
        };

        // Tint used for state 2, with the darker #555555 as the enabled colour.
        int[] w_colors = new int[]{
                Color.parseColor("#555555"),
                Color.RED,
                Color.GREEN,
                Color.BLUE
        };

        // State 0 shows a check, 1 a cross and 2 an info icon. Any other state hides the icon.
        switch (reminder.getState()){
            // Every branch sets visibility explicitly, so a recycled holder never keeps the icon
            // of an earlier reminder.
            case 0:
                ColorStateList colorList = new ColorStateList(states, colors);
                holder.rowIcon.setImageResource(R.drawable.ic_check_nopad);
                holder.rowIcon.setVisibility(View.VISIBLE);
                // setImageTintList only exists from API 21, so on older devices the drawable keeps
                // its own colours.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rowIcon.setImageTintList(colorList);
                }
                break;
            case 1:
                ColorStateList colorList1 = new ColorStateList(states, colors);
                holder.rowIcon.setImageResource(R.drawable.ic_cross_nopad);
                holder.rowIcon.setVisibility(View.VISIBLE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rowIcon.setImageTintList(colorList1);
                }
                break;
            case 2:
                ColorStateList colorList2 = new ColorStateList(states, w_colors);
                holder.rowIcon.setImageResource(R.drawable.ic_info);
                holder.rowIcon.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rowIcon.setImageTintList(colorList2);
                }
                break;

            default:
                // Any state other than 0, 1 or 2 hides the icon and frees its space, because GONE
                // takes no room in the layout.
                holder.rowIcon.setVisibility(View.GONE);
                break;
        }


        //Is the current reminder a pending reminder from the past?
        if(nextReminderTime.isBefore(currentTime)) {
            // Joda counts only whole minutes, so a reminder 59 seconds late gives 0 minutes and
            // falls into the "right now" label below.
            Minutes elapsed = Minutes.minutesBetween(nextReminderTime, currentTime);

            totalMinutes = elapsed.getMinutes();
            totalHours = TimeUnit.MINUTES.toHours(elapsed.getMinutes());

            minutes = totalMinutes - TimeUnit.HOURS.toMinutes(totalHours);

            int day = 0;
            // The loop uses a strict greater-than. With 25 hours it leaves 1 hour and 1 day, while
            // exactly 24 hours stays as 24 hours and 0 days, and 48 hours becomes 24 hours and 1
            // day.
            while (totalHours > 24) {
                totalHours -= 24;
                day++;
            }

            days = (long)day;

            String before_label = "";
            // The label is built from label_before, the day count and the singular or plural day
            // suffix; with 0 days only label_before is kept, to be followed by hours or minutes.
            if(days > 0) {
                if(days > 1)
                    before_label += holder.reminderName.getContext().getResources().getString(R.string.label_before)+ days + holder.reminderName.getContext().getResources().getString(R.string.label_days_multiple);
                else
                    before_label += holder.reminderName.getContext().getResources().getString(R.string.label_before)+ days + holder.reminderName.getContext().getResources().getString(R.string.label_days_single);
            }else {
                before_label += holder.reminderName.getContext().getResources().getString(R.string.label_before);
            }

            // totalHours can only be 0 here if the reminder is less than 60 minutes late, because
            // the day loop never takes the count below 1 once it starts above 24, so days is
            // always 0 in this branch.
            if (totalHours.intValue() == 0) {
                // 0 whole minutes late shows label_right_now without the before_label prefix. For
                // example, 12 minutes late shows before_label, then 12, then label_minutes_end.
                if (minutes == 0) {
                    finalLabel += holder.reminderName.getContext().getResources().getString(R.string.label_right_now);
                }else {
                    finalLabel += before_label +minutes+ holder.reminderName.getContext().getResources().getString(R.string.label_minutes_end);
                }
                // For a state-2 reminder less than five minutes late, the info icon and the darker
                // tint are set here as well.
                if(minutes < 5 && reminder.getState() == 2 ){
                    ColorStateList colorList2 = new ColorStateList(states, w_colors);
                    holder.rowIcon.setImageResource(R.drawable.ic_info);
                    holder.rowIcon.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.rowIcon.setImageTintList(colorList2);
                    }
                }
            }else {
                // For example, 1530 minutes late gives before_label with 1 day, then "1" hours,
                // label_hours_and, "30" and label_minutes_end.
                finalLabel += before_label +totalHours +holder.reminderName.getContext().getResources().getString(R.string.label_hours_and)+ minutes +holder.reminderName.getContext().getResources().getString(R.string.label_minutes_end);
            }

            // Past rows cannot be swiped open, so edit and delete are reachable only on future
            // rows. The lock is reset on every bind because holders are recycled.
            holder.swipeRevealLayout.setLockDrag(true);
            holder.rowColor.setBackgroundColor(Color.parseColor("#CCCCCC"));

            // The listener is replaced on every bind, so a recycled row never navigates with an
            // earlier reminder's prescription id.
            holder.clickRow.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The extras bundle is shared through FragmentStateManager. The id is written
                    // and the bundle stored back before navigating, so the destination reads this
                    // reminder's values.
                    Bundle b = FragmentStateManager.getExtras();
                    b.putInt("prescriptionId",reminder.getIdPrescripion());
                    b.putBoolean("cameFromCalendar",false);
                    FragmentStateManager.setExtras(b);
                    // Past rows navigate with code 3, unlike the code 4 used by future rows and
                    // the edit button.
                    mPillNavigation.OnPillNavigation(3);
                }
            });
        }else {
            // Unlocks swiping and restores the normal row colour that a past reminder may have
            // left on this recycled holder.
            holder.swipeRevealLayout.setLockDrag(false);
            holder.rowColor.setBackgroundColor(holder.rowColor.getContext().getResources().getColor(R.color.rowColor));

            // The argument order is reversed here so the count is positive for a future time;
            // whole minutes are truncated as in the past branch.
            Minutes elapsed = Minutes.minutesBetween(currentTime, nextReminderTime);

            totalMinutes = elapsed.getMinutes();
            totalHours = TimeUnit.MINUTES.toHours(elapsed.getMinutes());

            minutes = totalMinutes - TimeUnit.HOURS.toMinutes(totalHours);

            int day = 0;
            while (totalHours > 24) {
                totalHours -= 24;
                day++;
            }

            days = (long)day;

            String time_remaining_label = "";

            // Future labels use label_pending_single for exactly one day and
            // label_pending_multiple otherwise, including when there are no whole days.
            if(days > 0) {
                if(days > 1)
                    time_remaining_label += holder.reminderName.getContext().getResources().getString(R.string.label_pending_multiple)+ days + holder.reminderName.getContext().getResources().getString(R.string.label_days_multiple);
                else
                    time_remaining_label += holder.reminderName.getContext().getResources().getString(R.string.label_pending_single)+ days + holder.reminderName.getContext().getResources().getString(R.string.label_days_single);
            }else {
                time_remaining_label += holder.reminderName.getContext().getResources().getString(R.string.label_pending_multiple);
            }

            // Under one hour, the minute label is built first and then overwritten. At 0 minutes
            // it becomes label_less_one_minute, and at 1 minute label_less_two_minutes, so a
            // reminder 90 seconds away shows the under-two-minutes text.
            if (totalHours.intValue() == 0) {
                time_remaining_label += minutes+ holder.reminderName.getContext().getResources().getString(R.string.label_minutes_end);

                if(minutes == 0)
                    time_remaining_label = holder.reminderName.getContext().getResources().getString(R.string.label_less_one_minute);
                else if(minutes < 2)
                    time_remaining_label = holder.reminderName.getContext().getResources().getString(R.string.label_less_two_minutes);
            }else {
                // For example, 90 minutes ahead gives label_pending_multiple, then "1",
                // label_hours_and, "30" and label_minutes_end.
                time_remaining_label += totalHours + holder.reminderName.getContext().getResources().getString(R.string.label_hours_and)+ minutes +holder.reminderName.getContext().getResources().getString(R.string.label_minutes_end);
            }

            // Tapping a future row behaves exactly like the edit button, storing the prescription
            // id and navigating with code 4.
            holder.clickRow.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Bundle b = FragmentStateManager.getExtras();
                    b.putInt("prescriptionId",reminder.getIdPrescripion());
                    b.putBoolean("cameFromCalendar",false);
                    FragmentStateManager.setExtras(b);
                    mPillNavigation.OnPillNavigation(4);
                }
            });

            // finalLabel only takes its value here in the future branch; in the past branch it was
            // appended to directly.
            finalLabel = time_remaining_label;
        }

        // Set once, after either branch, so every bind overwrites the text left by a recycled
        // holder.
        holder.reminderRemainingTime.setText(finalLabel);

        // Edit is reachable only by swiping a future row open, since past rows have their drag
        // locked above.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = FragmentStateManager.getExtras();
                b.putInt("prescriptionId",reminder.getIdPrescripion());
                b.putBoolean("cameFromCalendar",false);
                FragmentStateManager.setExtras(b);
                mPillNavigation.OnPillNavigation(4);
            }
        });

        // Delete is reachable only on future rows, where swiping is unlocked.
        holder.delete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                // Preference keys carry the current user's token, so each user has their own
                // value. A missing key gives 0, which makes the search window below start at the
                // epoch.
                long last_sync = prefs.getLong("lastBleSync" + DagaApplication.getInstance().getActualUser().getToken(),0);

                // Looks for the latest state-2 reminder for this user between the last sync and now
                // that is not already pending deletion.
                List<DBReminder> reminders = SQLite.select()
                        .from(DBReminder.class)
                        .where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                        .and(DBReminder_Table.state.eq(2))
                        .and(DBReminder_Table.reminderTime.between(last_sync).and(new DateTime().getMillis()))
                        .and(DBReminder_Table.pendingDelete.eq(false))
                        .orderBy(DBReminder_Table.reminderTime, false)
                        .limit(1)
                        .queryList();

                // When a state-2 reminder is found between the last sync and now, deletion is
                // blocked until five minutes after its time. With no such reminder, the dialog
                // opens at once.
                if(!reminders.isEmpty()){
                    // Inside this block reminder names the DBReminder found above; after the
                    // block, reminder again refers to the row's Reminder captured from
                    // onBindViewHolder.
                    DBReminder reminder = reminders.get(0);
                    DateTime last_reminder = new DateTime(reminder.getReminderTime());
                    DateTime current = new DateTime();
                    // For example, a state-2 reminder at 10:00 gives a margin of 10:05. A tap at
                    // 10:03 is blocked, a tap at exactly 10:05 is still blocked because isAfter is
                    // strict, and a tap at 10:06 proceeds.
                    DateTime margin_time = new DateTime(last_reminder.plusMinutes(5).getMillis());

                    if(current.isAfter(margin_time)){
                        // Past the margin, the check only logs and falls through to the
                        // confirmation dialog.
                        Log.e("TIME","5 Minutes have passed, current time "+ current.toString()+ " 5 minute margin "+ margin_time.toString());
                    }else{
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.unable_to_save), Toast.LENGTH_LONG).show();
                        Log.e("TIME","There's not 5 minutes between now "+ current.toString()+ " and a 5 minute margin "+ margin_time.toString());
                        // Returning here means no dialog is shown and nothing is deleted.
                        return;
                    }
                }

                // The dialog is built on the clicked view's context, and nothing is deleted unless
                // the positive button is pressed.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

                // Setup the message script
                alertDialogBuilder.setTitle(holder.reminderName.getContext().getResources().getString(R.string.label_advices));
                alertDialogBuilder.setMessage(holder.reminderName.getContext().getResources().getString(R.string.label_you_sure_delete_reminder));

                // Configure positive button behaviour
                alertDialogBuilder.setPositiveButton(holder.reminderName.getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {


                        SharedPreferences mprefs = PreferenceManager.getDefaultSharedPreferences(holder.delete.getContext());
                        // The modification time is recorded before any deletion starts, so it is
                        // written even if a later transaction does not finish.
                        mprefs.edit().putLong("last_prescription_modified" +  DagaApplication.getInstance().getActualUser().getToken(), (new DateTime()).getMillis()).apply();

                        // The progress dialog stays up after the confirmation closes; each of the
                        // asynchronous paths below is responsible for dismissing it in its final
                        // callback.
                        final ProgressDialog progress = new ProgressDialog(view.getContext());
                        progress.setMessage(view.getContext().getString(R.string.deleting_reminders));
                        // A touch outside the dialog does not close it, although it still has no
                        // explicit setCancelable(false).
                        progress.setCanceledOnTouchOutside(false);
                        progress.show();
                        // The four paths below are chosen by network availability and by the sign
                        // of the prescription id.
                        if(NetworkUtils.isNetworkAvailable(view.getContext())) {
                            // With the network up, a negative id takes this path, which never
                            // calls the API.
                            if(reminder.getIdPrescripion()<0){
                                // Only future reminders are deleted; reminders at or before now
                                // are kept. The prescription is then read synchronously inside the
                                // callback, after the delete has run.
                                SQLite.delete()
                                        .from(DBReminder.class)
                                        .where(DBReminder_Table.prescriptionId.eq(reminder.getIdPrescripion()))
                                        .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                                        .async()
                                        .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                                            @Override
                                            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                                                DBPrescription prescription_db = SQLite.select()
                                                        .from(DBPrescription.class)
                                                        .where(DBPrescription_Table.id.eq(reminder.getIdPrescripion()))
                                                        .querySingle();

                                                if (null != prescription_db) {
                                                    prescription_db.setPendingDelete(true);
                                                    prescription_db.setPendingEdit(false);
                                                    // Unlike the non-negative path, this also sets
                                                    // pendingCreate, while pendingEdit is cleared in
                                                    // both.
                                                    prescription_db.setPendingCreate(true);
                                                    prescription_db.save();
                                                }

                                                progress.dismiss();
                                                // The first argument 0 and the flag true are passed
                                                // unchanged in every path that posts this event.
                                                EventBus.getDefault().post(new PrescriptionDeletedEvent(0, true));
                                            }
                                        }).execute();
                            }else {
                                // Send the delete call to the API
                                SQLite.delete()
                                        .from(DBReminder.class)
                                        .where(DBReminder_Table.prescriptionId.eq(reminder.getIdPrescripion()))
                                        .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                                        .async()
                                        .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                                            @Override
                                            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                                                // Same local deletion of future reminders as the
                                                // negative-id path, but without setting
                                                // pendingCreate.
                                                DBPrescription prescription_db = SQLite.select()
                                                        .from(DBPrescription.class)
                                                        .where(DBPrescription_Table.id.eq(reminder.getIdPrescripion()))
                                                        .querySingle();

                                                if (null != prescription_db) {
                                                    prescription_db.setPendingDelete(true);
                                                    prescription_db.setPendingEdit(false);
                                                    prescription_db.save();
                                                }

                                                // The last local update time from the API is sent
                                                // with the delete request; a missing key gives 0.
                                                long last_api_update = PreferenceManager.getDefaultSharedPreferences(holder.delete.getContext()).getLong("LastLocalUpdateFromApi" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                                                progress.dismiss();
                                                // This path posts PrescriptionDeletedTimeoutEvent,
                                                // while every other path posts
                                                // PrescriptionDeletedEvent.
                                                EventBus.getDefault().post(new PrescriptionDeletedTimeoutEvent(0, true));
                                                // The API request is sent only after the progress
                                                // dialog is dismissed and the event is posted, so
                                                // the screen does not wait for the server.
                                                ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_DELETE, new RemindersDeletePetition(reminder.getIdPrescripion(), last_api_update),view.getContext());
                                            }
                                        }).execute();
                            }

                        } else {
                            // Offline with a negative id, the result depends on whether any of the
                            // prescription's reminders lie in the past; the limit of one is enough
                            // to tell.
                            if(reminder.getIdPrescripion()<0){
                                SQLite.select().from(DBReminder.class)
                                        .where(DBReminder_Table.prescriptionId.eq(reminder.getIdPrescripion()))
                                        .and(DBReminder_Table.reminderTime.lessThan(new DateTime().getMillis()))
                                        .limit(1)
                                        .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                                    @Override
                                    public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBReminder> tResult) {
                                        // No past reminders means the prescription has never had a
                                        // reminder go by, so every reminder row and the
                                        // prescription row itself are removed.
                                        if (tResult.isEmpty()) {
                                            SQLite.delete()
                                                    .from(DBReminder.class)
                                                    .where(DBReminder_Table.prescriptionId.eq(reminder.getIdPrescripion()))
                                                    .async()
                                                    .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                                                        @Override
                                                        public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                                                            // The prescription row is deleted only after its
                                                            // reminders are gone, because each delete starts
                                                            // from the previous one's callback.
                                                            SQLite.delete()
                                                                    .from(DBPrescription.class)
                                                                    .where(DBPrescription_Table.id.eq(reminder.getIdPrescripion()))
                                                                    .async()
                                                                    .queryResultCallback(new QueryTransaction.QueryResultCallback<DBPrescription>() {
                                                                        @Override
                                                                        public void onQueryResult(QueryTransaction<DBPrescription> transaction, CursorResult<DBPrescription> result) {
                                                                            // The progress dialog is dismissed only when both
                                                                            // chained deletes have finished.
                                                                            progress.dismiss();
                                                                            EventBus.getDefault().post(new PrescriptionDeletedEvent(0, true));
                                                                        }
                                                                    }).execute();
                                                        }
                                                    }).execute();
                                        } else {
                                            // When past reminders exist, they are kept and only
                                            // future ones are deleted; the prescription is flagged
                                            // for delete and create instead of being removed.
                                            SQLite.delete()
                                                    .from(DBReminder.class)
                                                    .where(DBReminder_Table.prescriptionId.eq(reminder.getIdPrescripion()))
                                                    .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                                                    .async()
                                                    .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                                                        @Override
                                                        public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                                                            DBPrescription prescription_db = SQLite.select()
                                                                    .from(DBPrescription.class)
                                                                    .where(DBPrescription_Table.id.eq(reminder.getIdPrescripion()))
                                                                    .querySingle();

                                                            if (null != prescription_db) {
                                                                prescription_db.setPendingDelete(true);
                                                                prescription_db.setPendingEdit(false);
                                                                prescription_db.setPendingCreate(true);
                                                                prescription_db.save();
                                                            }

                                                            progress.dismiss();
                                                            EventBus.getDefault().post(new PrescriptionDeletedEvent(0, true));
                                                        }
                                                    }).execute();
                                        }
                                    }
                                }).execute();
                            }else {
                                // Offline with a non-negative id, future reminders are deleted and
                                // the prescription is flagged pendingDelete; no API request is
                                // made here.
                                SQLite.delete()
                                        .from(DBReminder.class)
                                        .where(DBReminder_Table.prescriptionId.eq(reminder.getIdPrescripion()))
                                        .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                                        .async()
                                        .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                                            @Override
                                            public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {
                                                DBPrescription prescription_db = SQLite.select()
                                                        .from(DBPrescription.class)
                                                        .where(DBPrescription_Table.id.eq(reminder.getIdPrescripion()))
                                                        .querySingle();

                                                if (null != prescription_db) {
                                                    prescription_db.setPendingDelete(true);
                                                    prescription_db.setPendingEdit(false);
                                                    prescription_db.save();
                                                }

                                                progress.dismiss();
                                                EventBus.getDefault().post(new PrescriptionDeletedEvent(0, true));
                                            }
                                        }).execute();
                            }
                        }
                        // The confirmation dialog closes right after the asynchronous work starts,
                        // while the progress dialog stays until a callback dismisses it.
                        arg0.dismiss();
                    }
                });
                // Choosing no closes the dialog and leaves the database and preferences unchanged,
                // since the modification time is written only in the positive button.
                alertDialogBuilder.setNegativeButton(holder.reminderName.getContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Create the dialog box
                AlertDialog alertDialog = alertDialogBuilder.create();

                // Show that alert dialog box
                alertDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list on every call, so it reflects changes made by the
        // caller.
        return mDataset.size();
    }

    /**
     * ViewHolder class for each recycler view item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row view is kept so onBindViewHolder can take a Context from it for the font
         * lookup.
         */
        private View rowView;

        public SwipeRevealLayout swipeRevealLayout;
        public TextView reminderName;
        public TextView reminderTime;
        public ImageView pillColor;
        public TextView reminderRemainingTime;
        public LinearLayout rowColor;
        public ImageView rowIcon;
        /**
         * Delete, edit and clickRow are private, yet the outer adapter can still set their
         * listeners because ViewHolder is nested in it.
         */
        private ImageButton delete;
        private ImageButton edit;
        private LinearLayout clickRow;

        public ViewHolder(View v) {
            super(v);
            rowView = v;

            // Each id must exist in item_record_pill; findViewById returns null for a missing id,
            // and the first use in onBindViewHolder would then throw a NullPointerException.
            swipeRevealLayout = (SwipeRevealLayout) v.findViewById(R.id.swipeReveal);
            reminderName = (TextView) v.findViewById(R.id.pill_record_title);
            reminderTime = (TextView) v.findViewById(R.id.pill_next_dosis);
            reminderRemainingTime = (TextView) v.findViewById(R.id.pill_remaining_time);
            pillColor = (ImageView) v.findViewById(R.id.pill_color);
            rowColor = (LinearLayout) v.findViewById(R.id.row_color);
            rowIcon = (ImageView) v.findViewById(R.id.row_icon);
            delete = (ImageButton) v.findViewById(R.id.btnDelete);
            edit = (ImageButton) v.findViewById(R.id.btnEdit);
            clickRow = (LinearLayout) v.findViewById(R.id.clickRow);
        }
    }
}
