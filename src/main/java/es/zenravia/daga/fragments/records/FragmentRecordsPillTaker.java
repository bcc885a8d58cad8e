/*
 * Shows a month calendar of the signed-in user's reminders, with a time-sorted list of the
 * selected day's reminders and buttons to go back to today, add a reminder for the chosen day, or
 * ask for records to be emailed. getRemindersFromMonth reads one month from the local DBFlow table
 * and posts a RemindersCalendarLoadEvent. The subscriber for that event redraws the calendar dots,
 * and the query callback then selects a day through the shared listener. Server requests go
 * through ApiManager, and their results and change notices arrive as EventBus events, which are
 * received only between onStart and onStop. The selected time is kept under "calendarTime" in
 * FragmentStateManager extras so it survives navigation, while the flags changes, askingRange and
 * monthSwitch decide which branch each load event takes.
 */
package es.zenravia.daga.fragments.records;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.PillRecordsAdapter;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.service.FragmentStateManager;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.models.ApiPetitions.GetPrescriptionPetition;
import es.zenravia.daga.utils.models.ApiPetitions.SendMailPrescriptionPetition;
import es.zenravia.daga.utils.models.EventBusEvents.ChangesPublishedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OnPillNavigationEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterMailSentEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionLoadedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.RemindersCalendarLoadEvent;
import es.zenravia.daga.utils.models.Reminder;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

public class FragmentRecordsPillTaker extends BaseFragment {

    /**
     * Replaced by a new PillRecordsAdapter on every day selection rather than updated in place.
     */
    private RecyclerView.Adapter mAdapter;

    private TextView btnToday;
    private TextView btnSend;
    private ImageView btnAdd;
    private TextView tv;

    private RecyclerView.LayoutManager mLayoutManager;
    private CompactCalendarView compactCalendarView;
    private OnPillNavigationEvent mPillNavigation;

    private CompactCalendarView.CompactCalendarViewListener listener;
    private RecyclerView mRecyclerView;

    /**
     * Calendar events of the selected day, refreshed by onDayClick and onResume; the send button
     * reads this list.
     */
    List<Event> events;

    Date dateClicked;

    /**
     * One shared dialog slot: onMonthScroll and the ChangesPublishedEvent handler each store a new
     * dialog here, and the load callback and the mail and prescription handlers dismiss whichever
     * one is current.
     */
    private ProgressDialog progress;

    /**
     * While true, a load event keeps the calendar on the month it shows instead of jumping to
     * today; onResume and onMonthScroll set it, and onPause clears it.
     */
    private boolean monthSwitch = false;
    private boolean firstStime = false;

    /**
     * Set when a forced refresh request is sent; the next RemindersCalendarLoadEvent clears it
     * and, after redrawing, requests all prescriptions again.
     */
    private boolean changes = false;
    /**
     * Set by getRange; a load event that arrives while it is set reloads the month from the
     * database instead of drawing the reminders it carries.
     */
    private boolean askingRange = false;

    /**
     * Arguments stay empty; the screen restores its date from FragmentStateManager extras, not
     * from the bundle.
     */
    public static FragmentRecordsPillTaker newInstance() {
        FragmentRecordsPillTaker f = new FragmentRecordsPillTaker();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_records_pill_taker, container, false);
        // The hosting activity must implement OnPillNavigationEvent, otherwise this cast throws
        // ClassCastException.
        mPillNavigation = (OnPillNavigationEvent) getActivity();
        initComponents(v);
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_pillreminder_main));
        mPillNavigation = (OnPillNavigationEvent) getActivity();
        return v;
    }

    private void initComponents(View v) {
        Typeface myriadRegular = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        compactCalendarView = (CompactCalendarView) v.findViewById(R.id.compactcalendar_view);
        tv = (TextView) v.findViewById(R.id.month_name);
        // Starts on the current month; the label is rewritten as soon as a day is selected.
        tv.setText(new DateTime().toString("MMMM 'de' yyyy").toUpperCase());
        mRecyclerView = (RecyclerView) v.findViewById(R.id.pills_item_list);
        btnToday = (TextView) v.findViewById(R.id.tvToday);
        btnSend = (TextView) v.findViewById(R.id.tvSend);
        btnAdd = (ImageView) v.findViewById(R.id.tvAdd);

        mRecyclerView.setHasFixedSize(true);

        btnSend.setTypeface(myriadRegular);
        btnToday.setTypeface(myriadRegular);
        tv.setTypeface(myriadRegular);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Stores now as calendarTime before navigating with code 2, so the next onResume restores
        // the calendar to the current month.
        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = FragmentStateManager.getExtras();
                b.putLong("calendarTime", new DateTime().getMillis());
                FragmentStateManager.setExtras(b);
                mPillNavigation.OnPillNavigation(2);
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(activity.getString(R.string.email_sending));
                builder.setMessage(activity.getString(R.string.email_sending_question)); // Message
                // Confirming builds the request from the shown day's events; declining only closes
                // the dialog.
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        List<String> listDates = new ArrayList<>();
                        DateTime lastReminder = new DateTime();

                        // Uses the events of the shown day. lastReminder ends as the time
                        // of the last one in calendar order. With an empty list it stays at now.
                        for (Event e : events) {
                            Reminder r = (Reminder) e.getData();
                            Reminder rLess = new Reminder(r.getIdReminder(), r.getIdPrescripion(), r.getDatereminder(), r.getName(), r.getDescription(), r.getColour(), r.getState());
                            lastReminder = new DateTime(rLess.getDatereminder());

                        }

                        // When offline, -1 is posted so the mail result handler shows the failure
                        // message without any request being made.
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            // Only the day of month, month (1–12) and year of lastReminder are
                            // sent, so the time of day has no effect on the request.
                            ApiManager.post(
                                    ApiManager.ApiTag.POST_SEND_MAILS_DATE,
                                    new SendMailPrescriptionPetition( DagaApplication.getInstance().getActualUser().getToken(), lastReminder.getDayOfMonth(), lastReminder.getMonthOfYear(), lastReminder.getYear()),
                                    getActivity());
                        } else {
                            EventBus.getDefault().post(new OximeterMailSentEvent(-1));
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle b = FragmentStateManager.getExtras();
                // dateClicked is set by onResume and onDayClick. The chosen day goes to the next
                // screen under "pickedDate".
                b.putLong("pickedDate", new DateTime(dateClicked.getTime()).getMillis());
                FragmentStateManager.setExtras(b);
                mPillNavigation.OnPillNavigation(1);
            }
        });


        // Uses the device time zone and locale, so day boundaries in the calendar follow the
        // device zone.
        compactCalendarView.setLocale(TimeZone.getDefault(), Locale.getDefault());
        compactCalendarView.setUseThreeLetterAbbreviation(false);
        // 2 equals Calendar.MONDAY, so weeks start on Monday and the seven column names below run
        // Monday to Sunday.
        compactCalendarView.setFirstDayOfWeek(2);
        String[] daysOfWeek = {"L", "M", "X", "J", "V", "S", "D"};
        compactCalendarView.setDayColumnNames(daysOfWeek);

        compactCalendarView.setShouldDrawDaysHeader(true);

        // Kept in a field because onMonthScroll, the load handlers and the query callback call
        // onDayClick directly, not only the calendar.
        listener = new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClickeda) {
                dateClicked = dateClickeda;

                // Returns only events already added by a load handler, so it is empty for a month
                // that has not been loaded yet.
                events = compactCalendarView.getEvents(dateClicked);
                Log.d("PILL TAKER CALENDAR", "Day was clicked: " + dateClicked + " with events " + events);
                List<Reminder> list = new ArrayList<>();

                // Each Reminder is rebuilt from its seven fields, so the adapter gets new objects
                // rather than the ones attached to the calendar events.
                for (Event e : events) {
                    Reminder r = (Reminder) e.getData();
                    list.add(new Reminder(r.getIdReminder(), r.getIdPrescripion(), r.getDatereminder(),r.getName(), r.getDescription(),  r.getColour(), r.getState()));

                }

                //guardamos el timestamp del dia pulsado en el estado
                Bundle b = FragmentStateManager.getExtras();
                b.putLong("calendarTime", dateClickeda.getTime());
                FragmentStateManager.setExtras(b);

                //Ordenamos los eventos
                Collections.sort(list, new Comparator<Reminder>() {
                    @Override
                    public int compare(Reminder event, Reminder event2) {
                        if (event.getDatereminder() > event2.getDatereminder()) {
                            return 1;
                        }
                        if (event.getDatereminder() < event2.getDatereminder()) {
                            return -1;
                        }
                        return 0;
                    }
                });

                // The localized joining word is quoted inside the Joda pattern so that it prints
                // literally between the month name and the year.
                tv.setText(new DateTime(dateClickeda).toString("MMMM '" + getString(R.string.of) + "' yyyy").toUpperCase());
                mAdapter = new PillRecordsAdapter(list, mPillNavigation);
                mRecyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {

                tv.setText(new DateTime(firstDayOfNewMonth.getTime()).toString("MMMM '" + getString(R.string.of) + "' yyyy").toUpperCase());
                // Keeps the following load events from snapping the calendar back to today's
                // month.
                monthSwitch = true;

                DateTime newDate = new DateTime(firstDayOfNewMonth.getTime());

                progress = new ProgressDialog(getActivity());
                progress.setTitle(getResources().getString(R.string.app_name_short));
                progress.setMessage(getString(R.string.obtaining_data));
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                // The query is asynchronous; its callback later redraws this month and selects
                // newDate.
                getRemindersFromMonth(newDate);

                Bundle b = FragmentStateManager.getExtras();
                b.putLong("calendarTime", newDate.getMillis());
                FragmentStateManager.setExtras(b);


                // The dialog is dismissed as soon as the query is queued; the query callback
                // dismisses progress again when it finishes.
                if (progress != null) {
                    progress.dismiss();
                }

                // Fills the list right away for day 1 from the events the calendar already holds;
                // the callback later selects the same day again after the redraw.
                listener.onDayClick(new Date(newDate.withDayOfMonth(1).getMillis()));
            }
        };
        compactCalendarView.setListener(listener);
    }

    /**
     * A result of 0 shows success; any other value, including the -1 from the offline path, shows
     * the failure message.
     */
    @Subscribe
    public void onEvent(OximeterMailSentEvent event) {

        if (progress != null) {
            progress.dismiss();
            progress.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.email_sending));

        if (event.getResult() == 0) {
            builder.setMessage(getString(R.string.registries_sent)); // Message
        } else {
            builder.setMessage(getString(R.string.registry_sending_failed)); // Message
        }
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means no subscriber in this class receives
        // events while the fragment is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe
    public void onEvent(final ChangesPublishedEvent changesPublishedEvent) {

        // Every key is suffixed with the user token, so each user keeps separate change flags.
        SharedPreferences localData = PreferenceManager.getDefaultSharedPreferences(getActivity());

        long lastChanges = localData.getLong("LastChange-" + DagaApplication.getInstance().getActualUser().getToken(), 0);
        long lastLocalChanges = localData.getLong("LastLocalUpdateFromApi" + DagaApplication.getInstance().getActualUser().getToken(), 0);


        boolean mustChange = localData.getBoolean("MustChange-" + DagaApplication.getInstance().getActualUser().getToken(), false);
        boolean firstChange = localData.getBoolean("FirstChange-" + DagaApplication.getInstance().getActualUser().getToken(), false);


        if (firstChange) {
            firstStime = true;
        }

        if (mustChange) {
            firstStime = true;
        }

        long timestamp = new DateTime().plusYears(199).getMillis();

        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            // A forced refresh happens only when online and MustChange is set; every other case
            // just reloads the stored month from the database.
            if (mustChange) {

                progress = new ProgressDialog(getActivity());
                progress.setTitle(getResources().getString(R.string.app_name_short));
                progress.setMessage(getString(R.string.obtaining_data));
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                askingRange = false;

                long timeLastChanges = lastChanges;

                if (firstChange) {
                    // On a first change the comparison base becomes the start of 1970 (keeping the
                    // current time of day), so any recorded local update counts as newer.
                    timeLastChanges = new DateTime().withYear(1970).withMonthOfYear(1).withDayOfMonth(1).getMillis();
                }

                int updated = 0;

                if (lastLocalChanges < timeLastChanges) {
                    updated = -1; // we need to update
                } else if (lastLocalChanges == timeLastChanges) {
                    updated = 0; //is up to date
                } else {
                    updated = 1;
                }


                // MustChange is cleared and LastLocalUpdateFromApi stamped before the request goes
                // out, so a repeated ChangesPublishedEvent takes the reload branch instead; commit
                // writes synchronously.
                SharedPreferences.Editor edit = localData.edit();
                edit.putBoolean("MustChange-" + DagaApplication.getInstance().getActualUser().getToken(), false);
                edit.putLong("LastLocalUpdateFromApi" + DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis());
                edit.commit();
                // Routes the next RemindersCalendarLoadEvent into its redraw-and-refetch branch.
                changes = true;

                ApiManager.get(
                        ApiManager.ApiTag.GET_PRESCRIPTION_ALL,
                        new GetPrescriptionPetition( DagaApplication.getInstance().getActualUser().getToken()),
                        getActivity());

            } else {

                Bundle b = FragmentStateManager.getExtras();
                // Falls back to the current time when no calendarTime has been stored yet.
                DateTime newDate = new DateTime(b.getLong("calendarTime", new DateTime().getMillis()));
                getRemindersFromMonth(newDate);

            }

        } else {

            Bundle b = FragmentStateManager.getExtras();
            DateTime newDate = new DateTime(b.getLong("calendarTime", new DateTime().getMillis()));
            getRemindersFromMonth(newDate);

        }
    }

    @Subscribe
    public void onEvent(final RemindersCalendarLoadEvent event) {

        // changes is cleared on entry, so only one load event per forced refresh takes this
        // branch.
        if (changes) {
            changes = false;
            List<Event> events = new ArrayList<>();


            for (Reminder rw : event.getReminders()) {
                // Color.parseColor throws IllegalArgumentException if a reminder's hex colour
                // cannot be parsed.
                events.add(new Event(Color.parseColor(rw.getHexColour()), rw.getDatereminder(), rw));
            }

            // Orders the events by time, ascending, before they are handed to the calendar.
            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event event, Event event2) {
                    if (event.getTimeInMillis() > event2.getTimeInMillis()) {
                        return 1;
                    }
                    if (event.getTimeInMillis() < event2.getTimeInMillis()) {
                        return -1;
                    }
                    return 0;
                }
            });

            // Removing all events first drops dots of reminders that are no longer in the month;
            // invalidate forces the redraw.
            compactCalendarView.removeAllEvents();
            compactCalendarView.addEvents(events);
            compactCalendarView.invalidate();


            // Only while monthSwitch is false does the calendar jump to today and select it.
            if (!monthSwitch) {
                compactCalendarView.setCurrentDate(new Date());
                listener.onDayClick(new Date());

            }

            // After the changed data is drawn, all prescriptions are requested once more.
            ApiManager.get(
                    ApiManager.ApiTag.GET_PRESCRIPTION_ALL,
                    new GetPrescriptionPetition( DagaApplication.getInstance().getActualUser().getToken()),
                    getActivity());

        } else {
            // A load event caught while a range request is pending is not drawn; the stored month
            // is read again instead.
            if (askingRange) {
                askingRange = false;
                Bundle b = FragmentStateManager.getExtras();
                DateTime newDate = new DateTime(b.getLong("calendarTime", new DateTime().getMillis()));
                getRemindersFromMonth(newDate);
            } else {

                // Plain redraw, the same as the changes branch but without the extra server
                // request.
                List<Event> events = new ArrayList<>();


                for (Reminder rw : event.getReminders()) {
                    events.add(new Event(Color.parseColor(rw.getHexColour()), rw.getDatereminder(), rw));
                }

                Collections.sort(events, new Comparator<Event>() {
                    @Override
                    public int compare(Event event, Event event2) {
                        if (event.getTimeInMillis() > event2.getTimeInMillis()) {
                            return 1;
                        }
                        if (event.getTimeInMillis() < event2.getTimeInMillis()) {
                            return -1;
                        }
                        return 0;
                    }
                });

                compactCalendarView.removeAllEvents();
                compactCalendarView.addEvents(events);
                compactCalendarView.invalidate();


                if (!monthSwitch) {
                    compactCalendarView.setCurrentDate(new Date());
                    listener.onDayClick(new Date());

                }

            }
        }
    }

    /**
     * Records when prescriptions were last loaded, then redraws the stored month from the
     * database.
     */
    @Subscribe
    public void onEvent(final PrescriptionLoadedEvent event) {

        if (progress != null) {
            progress.dismiss();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor preferences = prefs.edit();

        preferences.putLong("last_prescription_modified", new DateTime().getMillis()).commit();

        // Clearing askingRange first means the load event produced by this reload is drawn rather
        // than triggering another reload.
        askingRange = false;
        Bundle b = FragmentStateManager.getExtras();
        DateTime newDate = new DateTime(b.getLong("calendarTime", new DateTime().getMillis()));
        getRemindersFromMonth(newDate);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        // For users where Utils.isDkvUser is true, the choose_device entry stays in the menu but
        // is hidden.
        if ( Utils.isDkvUser() ) {
            MenuItem item1 = menu.findItem(R.id.choose_device);
            item1.setVisible(false);
        }
    }

    public void  getRange() {
        long earliest = new DateTime().getMillis();
        // Makes the next RemindersCalendarLoadEvent that arrives without changes set reload the
        // month instead of drawing its own reminders.
        askingRange = true;
        long timestamp = new DateTime().withYear(1970).withMonthOfYear(1).withDayOfMonth(1).getMillis();
        long latest = new DateTime().plusYears(199).getMillis();

        if (timestamp == 0) {
            ApiManager.get(
                    ApiManager.ApiTag.GET_PRESCRIPTION_ALL,
                    new GetPrescriptionPetition( DagaApplication.getInstance().getActualUser().getToken()),
                    getActivity()
            );
        } else {
            ApiManager.get(
                    ApiManager.ApiTag.GET_PRESCRIPTION_ALL,
                    new GetPrescriptionPetition( DagaApplication.getInstance().getActualUser().getToken()),
                    getActivity()
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle b = FragmentStateManager.getExtras();
        DateTime newDate = new DateTime(b.getLong("calendarTime", new DateTime().getMillis()));
        // Set before any load starts, so the load events that follow keep the calendar on the
        // restored month rather than jumping to today.
        monthSwitch = true;

        tv.setText(new DateTime(newDate.getMillis()).toString("MMMM '  " + getString(R.string.of) + " ' yyyy").toUpperCase());

        compactCalendarView.setCurrentDate(new Date(newDate.getMillis()));
        // The shown day, for send and add until the load below selects it again.
        dateClicked = new Date(newDate.getMillis());
        events = compactCalendarView.getEvents(dateClicked);

        // When online, a GET_PRESCRIPTION_LAST_CH request is sent; when offline, the stored month
        // is read straight from the database.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            ApiManager.get(
                    ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,
                    new GetPrescriptionPetition( DagaApplication.getInstance().getActualUser().getToken()),
                    getActivity()
            );
        } else {
            getRemindersFromMonth(newDate);
        }
    }

    /**
     * Reads one month of reminders for the current user's token, leaving out rows marked
     * pendingDelete, at most 399 rows, from day 1 at 00:00 through the last day at 23:59 (between
     * is inclusive). The last day comes from dt's own month length.
     */
    public void getRemindersFromMonth(DateTime dt) {
        // Both bounds are built from the current instant with year and month replaced, so the end
        // bound keeps the current seconds and milliseconds, and all of it uses the default time
        // zone.
        SQLite
                .select()
                .from(DBReminder.class)
                .where(
                        DBReminder_Table.reminderTime.between( new DateTime().withYear(dt.getYear()).withMonthOfYear(dt.getMonthOfYear()).withDayOfMonth(1).withTimeAtStartOfDay().getMillis() )
                                .and(
                                        new DateTime().withYear(dt.getYear()).withMonthOfYear(dt.getMonthOfYear()).withDayOfMonth(dt.dayOfMonth().getMaximumValue()).withHourOfDay(23).withMinuteOfHour(59).getMillis()
                                )

                )
                .and(DBReminder_Table.pendingDelete.eq(false))
                .and(DBReminder_Table.token.eq( DagaApplication.getInstance().getActualUser().getToken()))
                .limit(399)
                .async()
                .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                    @Override
                    public void onQueryResult(QueryTransaction<DBReminder> transaction, CursorResult<DBReminder> result) {

                        // Reads every row into a list and closes the cursor.
                        List<DBReminder> l = result.toListClose();

                        List<Reminder> listReminders = new ArrayList<>();

                        for (DBReminder dbReminder : l) {
                            // Maps each database row onto a Reminder field by field, with the same
                            // order of arguments that onDayClick uses.
                            Reminder reminder = new Reminder(
                                    dbReminder.getId(),
                                    dbReminder.getPrescriptionId(),
                                    dbReminder.getReminderTime(),
                                    dbReminder.getName(),
                                    dbReminder.getDescription(),
                                    dbReminder.getColor(),
                                    dbReminder.getState());

                            listReminders.add(reminder);
                        }

                        // With the default posting mode, registered subscribers run before this
                        // call returns, so the calendar is redrawn before the day selection below.
                        EventBus.getDefault().post(new RemindersCalendarLoadEvent(listReminders));

                        if (progress != null) {
                            progress.dismiss();
                        }

                        // Then selects dt, so the list is built from the newly drawn events; after
                        // onMonthScroll dt is the first day of the month, and after the other
                        // callers it is calendarTime.
                        listener.onDayClick(new Date(dt.getMillis()));
                    }
                }).execute();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause, so a load event handled before the next onResume jumps the calendar to
        // today.
        monthSwitch = false;
    }

}
