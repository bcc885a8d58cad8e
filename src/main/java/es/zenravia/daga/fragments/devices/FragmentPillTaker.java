/*
 * Shows one month as a strip of day cells, lists the chosen day's pill reminders from the local
 * database and decides when to sync them to a Bluetooth pill device. A ServerStatusEvent starts a
 * chained upload of pending prescription deletes, then edits, then creates, then pending
 * performances, then GET_PRESCRIPTION_LAST_CH, and each step is advanced by its own result event
 * or query callback. Reminder loads end in RemindersDateRecievedEvent, whose handler rebuilds the
 * list and, unless fromtimeout is set, calls beginConnection. State is shared through boolean
 * fields, one ProgressDialog, token-suffixed SharedPreferences keys and the static DateUtils and
 * FragmentStateManager.
 */
package es.zenravia.daga.fragments.devices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;
import com.lorraria.lifeVit.SyncDeviceActivity;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.PillRemindersAdapter;
import es.zenravia.daga.adapter.PrescriptionDeletedTimeoutEvent;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.service.ConnectionTimeoutEvent;
import es.zenravia.daga.service.FragmentStateManager;
import es.zenravia.daga.service.ServerStatusEvent;
import es.zenravia.daga.utils.DateUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.models.ApiPetitions.GetPrescriptionPetition;
import es.zenravia.daga.utils.models.ApiPetitions.RemindersDeletePetition;
import es.zenravia.daga.utils.models.ApiPetitions.RemindersRangePetition;
import es.zenravia.daga.utils.models.EventBusEvents.ChangesPublishedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OnPillNavigationEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PendingPerformanceSentEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PillTakerBleAlertEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PillTakerBleProgressEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionCreatedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionDeletedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionEditedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionFirstChangeRecieved;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionLoadedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.RemindersCalendarLoadEvent;
import es.zenravia.daga.utils.models.EventBusEvents.RemindersDateRecievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.RemindersForStatusLoadEvent;
import es.zenravia.daga.utils.models.Reminder;
import es.zenravia.daga.utils.models.Services.PendingDeletesService;
import es.zenravia.daga.utils.models.Services.PendingPerformancesService;
import es.zenravia.daga.utils.models.Services.PendingPrescriptionsCreateService;
import es.zenravia.daga.utils.models.Services.PendingPrescriptionsEditService;
import es.zenravia.daga.utils.models.Services.PillTakerBleService;
import es.zenravia.daga.utils.models.Services.PillTakerManager;
import es.zenravia.daga.utils.models.db.DBContact;
import es.zenravia.daga.utils.models.db.DBContact_Table;
import es.zenravia.daga.utils.models.db.DBPendingPerformance;
import es.zenravia.daga.utils.models.db.DBPendingPerformance_Table;
import es.zenravia.daga.utils.models.db.DBPrescription;
import es.zenravia.daga.utils.models.db.DBPrescription_Table;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Every bus handler is named onEvent and is told apart only by its parameter type. Handlers
 * without a thread mode run on the posting thread, and some of them hop to the UI thread with
 * runOnUiThread before they touch views or the BLE service.
 */
public class FragmentPillTaker extends BaseFragment{

    private RecyclerView mRecyclerView;
    /**
     * Replaced with a new PillRemindersAdapter on each list refresh rather than updated in place.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ImageView btnBluetooth;
    private ImageView btnCalendar;

    private ImageView 	nextMonth,lastMonth;
    private TextView txMonth;
    private TextView txSave;

    /**
     * Holds one TextView per day of the displayed month, so a child's index equals DateUtils'
     * zero-based selected day.
     */
    private LinearLayout dayList;

    /**
     * The highlighted cell for the selected day, reassigned on every generateDays.
     */
    private View today;

    private TextView tvReminder;

    private HorizontalScrollView pillScroll;

    private RelativeLayout btnSave;

    private LinearLayout noEvents;

    private DGSettingList settingList;
    /**
     * Host activity used for navigation. The codes passed to it are 0 from the calendar button, 1
     * from the save button and 4 after the user chooses to edit a rejected prescription.
     */
    private OnPillNavigationEvent mPillNavigation;
    /**
     * Cleared at the start of each beginConnection and set by the BLE alert handler.
     * ConnectionFailedEvent refreshes the list itself only while this is still false.
     */
    boolean failed = false;

    private LinearLayout eventsLayout;

    /**
     * The single progress dialog shared by all handlers. Many paths dismiss it and then show it
     * again or replace it, and it stays null until the first path creates one.
     */
    ProgressDialog progress;

    /**
     * True while a BLE scan started by beginConnection is running. While it is set, the Bluetooth
     * button and PrepareConnection cancel the scan instead of starting one.
     */
    private boolean clicked = false;
    /**
     * True while prescription or reminder data is loading. While it is set, beginConnection shows
     * a not-loaded toast instead of scanning.
     */
    private boolean updatingDB =false;
    /**
     * PendingPerformanceSentEvent advances the performance step only while this is true.
     */
    private boolean sendingPending = false;
    /**
     * Per-step retry marker. Each chain step resets it, the first failed upload sets it and
     * resends, and a second failure ends the step.
     */
    private boolean alreadyTried = false;
    /**
     * Set by getRange and cleared by the calendar-load handler. While it is set,
     * RemindersDateRecievedEvent keeps the dialog up before its query.
     */
    private boolean gettingRange = false;

    private boolean sendingPrescrPending = false;
    /**
     * Set by onResume or by the stored FirstChange/MustChange flags. It makes the next calendar
     * load download all prescriptions, and the following PrescriptionLoadedEvent clears it.
     */
    private boolean firstStime = false;
    /**
     * Marks a user-requested sync. With it set, beginConnection skips its automatic early returns
     * and tells the user when there is nothing to send.
     */
    private boolean manualConnection = false;
    /**
     * Set by a tapped day or a resume. With it set, generateRows does not show the progress
     * dialog, generateDays asks for the server status and the next calendar load downloads all
     * prescriptions.
     */
    private boolean daySelected = false;

    /**
     * Set when a BLE session ends through an alert or a failure. The next automatic
     * beginConnection clears it and returns, so the list refresh that follows a session does not
     * scan again.
     */
    private boolean finishedConnection = false;
    /**
     * Set by the alert handler. While it is true, ConnectionFailedEvent does not post a failure
     * alert of its own.
     */
    private boolean showedAlertDialog = false;

    /**
     * The current BLE service. After a scan stops it is dropped and replaced by a fresh instance
     * rather than reused.
     */
    PillTakerBleService blueService;

    private static final String TAG = FragmentPillTaker.class.getSimpleName();

    /**
     * When true, the next reminder list refresh skips beginConnection and clears the flag.
     */
    private boolean fromtimeout = false;

    /**
     * Tells PrescriptionDeletedEvent whether a delete reply belongs to the upload chain or to a
     * delete sent outside it.
     */
    boolean sendingDeletePending;

    /**
     * The arguments are an empty bundle, so getRange's lookup of calendarTime in them falls back
     * to the current time.
     */
    public static FragmentPillTaker newInstance() {
        FragmentPillTaker fragment = new FragmentPillTaker();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_main_pill, container, false);
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_pillreminder_main));

        // This cast throws ClassCastException if the host activity does not implement
        // OnPillNavigationEvent.
        mPillNavigation = (OnPillNavigationEvent) getActivity();
        settingList = DagaApplication.getInstance().getActualUser().getSettingList();

        Bundle extras = FragmentStateManager.getExtras();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // If registration left no subscriber for ServerStatusEvent, the EventBus method caches are
        // cleared and the fragment is registered again, so its subscriber methods are scanned
        // anew. Without that subscriber the pending-upload chain would never start.
        if(!EventBus.getDefault().hasSubscriberForEvent(ServerStatusEvent.class)) {
            EventBus.clearCaches();
            EventBus.getDefault().unregister(this);
            EventBus.clearCaches();
            EventBus.getDefault().register(this);
        }
        // Resets the per-user has_tried_connecting flag, so the first beginConnection of this view
        // is not held back by its repeat-attempt check.
        PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit().putBoolean("has_tried_connecting"+DagaApplication.getInstance().getActualUser().getToken(),false).commit();
        // Restores the displayed month from the calendarTime saved in the shared extras, or uses
        // today when nothing was saved.
        if(!extras.isEmpty()) {
            DateUtils.init(extras.getLong("calendarTime",new DateTime().getMillis()));
        }
        else {
            DateUtils.init(new DateTime().getMillis());
        }
        initComponents(rootView);
        initListeners();
        // Marks data as still loading. Until a reminder refresh or a prescription load clears it,
        // beginConnection only shows a toast.
        updatingDB = true;

        // Writes calendarTime back, so later screens and the next visit reopen this month.
        extras = FragmentStateManager.getExtras();
        extras.putLong("calendarTime",DateUtils.getCurrDate().getMillis());
        FragmentStateManager.setExtras(extras);

        if(progress!=null){
            progress.dismiss();
        }
        return rootView;
    }

    /**
     * Clears MustChange, stamps LastLocalUpdateFromApi with the current time and requests
     * GET_PRESCRIPTION_ALL for the current user token.
     */
    @Subscribe
    public void onEvent(PrescriptionFirstChangeRecieved event){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance());
        long lastApiAll = event.getResponseTime();

        long expirationUntill = new DateTime().plusYears(199).getMillis();
        prefs.edit().putBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),false).putLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken() , new DateTime().getMillis()).commit();
        ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_ALL,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),getActivity());
    }

    //last change publishing events
    @Subscribe
    public void onEvent(ChangesPublishedEvent event){
        // Chooses between a full prescription download and a local refresh, based on the stored
        // change flags and timestamps.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance());
        // LastChange-<token> defaults to 0, the epoch, when no change has been stored.
        long ChangePublishTime = prefs.getLong("LastChange-"+DagaApplication.getInstance().getActualUser().getToken(),0);

        DateTime latestchange = new DateTime(ChangePublishTime);

        // LastLocalDelete is written by the single-delete branch of PrescriptionDeletedEvent after
        // this device's own delete succeeds.
        DateTime localLastDelete = new DateTime(prefs.getLong("LastLocalDelete"+DagaApplication.getInstance().getActualUser().getToken(),0));

        boolean mustchange = prefs.getBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),false);
        boolean firstchange = prefs.getBoolean("FirstChange-"+DagaApplication.getInstance().getActualUser().getToken(),false);

        // Either stored flag makes the next calendar load download everything.
        if(firstchange || mustchange){
            firstStime = true;
        }
        if(progress!=null){
            progress.dismiss();
        }

        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            // This parses as (mustchange && localLastDelete <= latestchange) || firstchange.
            // Example: with LastChange at 10:00, LastLocalDelete at 10:05 and only MustChange set,
            // the test is false. A change published before this device's own delete therefore
            // leads only to a local refresh.
            if(mustchange && (localLastDelete.isBefore(latestchange) || localLastDelete.isEqual(latestchange)) || firstchange) {
                // With MustChange set, the flag is cleared and the update time stamped before all
                // prescriptions are requested. With only FirstChange set, the local rows are
                // shown.
                if(mustchange) {
                    prefs.edit().putBoolean("MustChange-" + DagaApplication.getInstance().getActualUser().getToken(), false).putLong("LastLocalUpdateFromApi" + DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis()).commit();
                    ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_ALL, new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()), getActivity());
                }
                else{
                    if(progress!=null){
                        progress.dismiss();
                    }
                    progress = new ProgressDialog(getActivity());
                    progress.setTitle(getResources().getString(R.string.app_name_short));
                    progress.setMessage(getString(R.string.obtaining_data));
                    progress.setCanceledOnTouchOutside(false);
                    progress.setCancelable(false);
                    progress.show();
                    daySelected = false;
                    generateRows();
                }
            }
            else{
                if(progress!=null){
                    progress.dismiss();
                }
                // Every path without a download shows a non-cancelable dialog and reloads the
                // selected day with daySelected false, so generateRows takes its dialog branch.
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getResources().getString(R.string.app_name_short));
                progress.setMessage(getString(R.string.obtaining_data));
                progress.setCanceledOnTouchOutside(false);
                progress.setCancelable(false);
                progress.show();
                daySelected = false;
                generateRows();
            }
        }
        else{
            if(progress!=null){
                progress.dismiss();
            }
            progress = new ProgressDialog(getActivity());
            progress.setTitle(getResources().getString(R.string.app_name_short));
            progress.setMessage(getString(R.string.obtaining_data));
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(false);
            progress.show();
            daySelected = false;
            generateRows();
        }
    }

    @Subscribe
    public void onEvent(RemindersCalendarLoadEvent event){
        // After a tapped day or a resume, and with network, all prescriptions are downloaded
        // again. Otherwise gettingRange ends, and a download happens only when MustChange is set;
        // if it is not, the selected day is reloaded from the database.
        if((daySelected || firstStime) && NetworkUtils.isNetworkAvailable(getActivity())){
            ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_ALL,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),getActivity());
        }
        else{
            gettingRange = false;
            boolean mustchange = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance())
                    .getBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(), false);
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit();
            if(NetworkUtils.isNetworkAvailable(getActivity()) && mustchange) {
                PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit().putBoolean("MustChange-" + DagaApplication.getInstance().getActualUser().getToken(), false).commit();
                ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_ALL, new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()), getActivity());
            }
            else {
                // No download is pending, so loading is over and beginConnection may sync again.
                updatingDB = false;
                if (progress != null) {
                    progress.dismiss();
                }
                else {
                    // A dialog is created only when none exists. An existing one is dismissed and
                    // then shown again with the new message.
                    progress = new ProgressDialog(getActivity());
                }

                progress.setTitle(getResources().getString(R.string.app_name_short));
                progress.setMessage(getString(R.string.config_searching_devices));
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                generateRows();
            }
        }
    }

    @Subscribe
    public void onEvent(PrescriptionLoadedEvent event){

        // Error code 0 means success. Any other value keeps the local data and shows a dialog
        // instead.
        if(event.getErrorCode()==0) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance());

            // beginConnection compares last_prescription_modified with last_device_write, so
            // stamping it now marks the device as out of date. has_tried_connecting is reset so
            // the next automatic attempt may run.
            prefs.edit().putLong("last_prescription_modified"+DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis()).commit();
            prefs.edit().putBoolean("has_tried_connecting"+DagaApplication.getInstance().getActualUser().getToken(),false).commit();

            // Loads triggered by a resume or a tapped day already redrew the day strip. Only other
            // loads call generateDays, which in turn reloads the rows.
            if(firstStime) {
                firstStime = false;
                updatingDB = false;
                daySelected = false;
            }else{
                if(daySelected) {
                    updatingDB = false;
                    daySelected = false;
                }
                else {
                    updatingDB = false;
                    generateDays();
                }
            }

            if (progress != null) {
                progress.dismiss();
            }

            // Online, reminder statuses from the epoch up to now are requested next. Offline,
            // pending performances not found are reconciled and the selected day is listed
            // straight from the database.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                fromtimeout = false;
                ApiManager.get(ApiManager.ApiTag.GET_REMINDERS_STATUS, new RemindersRangePetition(DagaApplication.getInstance().getActualUser().getToken(), new DateTime(0L).getMillis(), new DateTime().getMillis(), "0"), getActivity());
            } else {
                fromtimeout = false;
                PillTakerManager.checkPendingPerformancesNotFound(getActivity());
                selectRemindersByDate(new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59), new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0));
            }
        }
        else{
            if(firstStime) {
                firstStime = false;
                updatingDB = false;
                daySelected = false;
            }else{
                if(daySelected) {
                    updatingDB = false;
                    daySelected = false;
                }
                else {
                    updatingDB = false;
                }
            }
            if(progress!=null) {
                progress.dismiss();
            }
            // A failed load also cancels any manual sync request. The early return avoids building
            // a dialog while the fragment is detached.
            manualConnection = false;
            if(getActivity()==null){
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.app_name_short));
            builder.setMessage(getString(R.string.no_data_to_sync_server));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming shows a fresh progress dialog and lists the selected day from
                    // local data, as the offline success path does.
                    progress = new ProgressDialog(getActivity());
                    progress.setTitle(getResources().getString(R.string.app_name_short));
                    progress.setMessage(getString(R.string.obtaining_data));
                    progress.setCanceledOnTouchOutside(false);
                    progress.setCancelable(false);
                    progress.show();

                    fromtimeout = false;
                    PillTakerManager.checkPendingPerformancesNotFound(getActivity());
                    DateTime min = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
                    DateTime max = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                    selectRemindersByDate(min, max);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Subscribe
    public void onEvent(RemindersForStatusLoadEvent event){
        // Reconciles pending performances that were not found, then lists the selected day. That
        // refresh ends in beginConnection unless fromtimeout is set.
        PillTakerManager.checkPendingPerformancesNotFound(getActivity());
        selectRemindersByDate(new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59), new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0));
    }

    @Subscribe
    public void onEvent(PendingPerformanceSentEvent event){
        // Ignored unless the performance step of the upload chain is running.
        if(sendingPending){
            FragmentActivity ac = getActivity();

            if(ac == null){
                return;
            }

            // On success the next performance is prepared and sent. The step ends when sendNext
            // reports nothing sent or the list was already empty: the service is cleared, and the
            // chain finishes with GET_PRESCRIPTION_LAST_CH online or with beginConnection offline.
            if(event.isCreated()){

                if(PendingPerformancesService.performancesPending()>=1){
                    PendingPerformancesService.prepareNext();
                    boolean isPending = PendingPerformancesService.sendNext(ac);

                    if(!isPending){
                        PendingPerformancesService.clear();
                        sendingPending = false;

                        if(progress!=null){
                            progress.dismiss();
                        }

                        if(NetworkUtils.isNetworkAvailable(ac)){
                            ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                        }
                        else{
                            beginConnection();
                        }
                    }
                }
                else{

                    PendingPerformancesService.clear();
                    sendingPending = false;
                    if(progress!=null){
                        progress.dismiss();
                    }

                    if(NetworkUtils.isNetworkAvailable(ac)){
                        ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                    }
                    else{
                        beginConnection();
                    }
                }

            }else{

                // A failure after a retry ends the step in the same way.
                if(alreadyTried) {
                    PendingPerformancesService.clear();
                    sendingPending = false;

                    if(progress!=null){
                        progress.dismiss();
                    }
                    if(NetworkUtils.isNetworkAvailable(ac)){
                        ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                    }
                    else{
                        beginConnection();
                    }
                }else {
                    // A fatal failure removes the head performance from the database and from the
                    // list before moving on, so it is not sent again; a non-fatal failure resends.
                    // In both cases alreadyTried is set only when sendNext actually sent
                    // something, so the next failure ends the step.
                    if (event.isFatal()) {
                        if(!PendingPerformancesService.getPerformances().isEmpty()){
                            DBPendingPerformance pend =  PendingPerformancesService.getPerformances().get(0);
                            if(pend!=null){
                                pend.delete();
                            }
                            PendingPerformancesService.getPerformances().remove(0);
                        }
                        if(PendingPerformancesService.sendNext(ac)){
                            alreadyTried = true;
                        }
                        else{
                            PendingPerformancesService.clear();
                            sendingPending = false;

                            if(progress!=null){
                                progress.dismiss();
                            }

                            if(NetworkUtils.isNetworkAvailable(ac)){
                                ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                            }
                            else{
                                beginConnection();
                            }
                        }
                    }else {

                        if(PendingPerformancesService.sendNext(ac)){
                            alreadyTried = true;
                        }
                        else{
                            PendingPerformancesService.clear();
                            sendingPending = false;

                            if(progress!=null){
                                progress.dismiss();
                            }

                            if(NetworkUtils.isNetworkAvailable(ac)){
                                ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                            }
                            else{
                                beginConnection();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Third chain step: queries this user's prescriptions flagged isPendingCreate and uploads them
     * one at a time. PrescriptionCreatedEvent advances the step, and when nothing is pending or
     * the server is down the performance step starts. The service list and alreadyTried are reset
     * before the asynchronous query.
     */
    public void checkAndSendPendingCreate(){

        PendingPrescriptionsCreateService.setPrescriptions(new ArrayList<DBPrescription>());
        alreadyTried = false;
        sendingPrescrPending = true;
        SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.isPendingCreate.eq(true)).and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBPrescription>() {
            @Override
            public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBPrescription> tResult) {
                PendingPrescriptionsCreateService.setPrescriptions(tResult);
                if(tResult!=null){

                    if(PendingPrescriptionsCreateService.prescriptionsPending() > 0 && NetworkUtils.isServerUp()) {
                        if(progress!=null){
                            progress.dismiss();
                        }

                        // The detached check runs only on the sending branch. When it returns, the
                        // chain goes no further in this pass.
                        FragmentActivity ac = getActivity();

                        if(ac == null){
                            return;
                        }

                        progress = new ProgressDialog(ac);
                        progress.setTitle(getResources().getString(R.string.app_name_short));
                        progress.setMessage(getString(R.string.obtaining_data));
                        progress.setCanceledOnTouchOutside(false);
                        progress.setCancelable(false);
                        progress.show();

                        // A false result from sendNext is treated as nothing sent, so the
                        // performance step is started directly instead of waiting for
                        // PrescriptionCreatedEvent.
                        boolean isPending = PendingPrescriptionsCreateService.sendNext(ac);

                        if(!isPending){
                            sendingPrescrPending = false;
                            checkAndSendPerformancePending();
                        }


                    }else{
                        alreadyTried = false;
                        sendingPrescrPending = false;
                        checkAndSendPerformancePending();
                    }
                }
                else{
                    alreadyTried = false;
                    sendingPrescrPending = false;
                    checkAndSendPerformancePending();
                }

            }
        }).execute();

    }

    /**
     * Second chain step, following the same pattern for isPendingEdit prescriptions.
     * PrescriptionEditedEvent advances it, and the create step comes next.
     */
    public void checkAndSendPendingEdit(){
        PendingPrescriptionsEditService.setPrescriptions(new ArrayList<DBPrescription>());
        alreadyTried = false;
        sendingPrescrPending = true;

        SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.isPendingEdit.eq(true)).and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBPrescription>() {
            @Override
            public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBPrescription> tResult) {
                PendingPrescriptionsEditService.setPrescriptions(tResult);


                if(tResult!=null){

                    if(PendingPrescriptionsEditService.prescriptionsPending() > 0 && NetworkUtils.isServerUp()) {
                        if(progress!=null){
                            progress.dismiss();
                        }

                        FragmentActivity ac = getActivity();

                        if(ac == null){
                            return;
                        }

                        progress = new ProgressDialog(ac);
                        progress.setTitle(getResources().getString(R.string.app_name_short));
                        progress.setMessage(getString(R.string.obtaining_data));
                        progress.setCanceledOnTouchOutside(false);
                        progress.setCancelable(false);
                        progress.show();

                        boolean isPending = PendingPrescriptionsEditService.sendNext(ac);

                        if(!isPending){
                            sendingPrescrPending = false;

                            checkAndSendPendingCreate();
                        }
                    }else{
                        alreadyTried = false;
                        sendingPrescrPending = false;
                        checkAndSendPendingCreate();
                    }
                }
                else{
                    alreadyTried = false;
                    sendingPrescrPending = false;
                    checkAndSendPendingCreate();
                }

            }
        }).execute();
    }


    /**
     * Fourth chain step: loads this user's pending performances and sends them one by one through
     * PendingPerformanceSentEvent. Every way out of the step ends with GET_PRESCRIPTION_LAST_CH
     * when the network is up, or with beginConnection when it is not.
     */
    private void checkAndSendPerformancePending() {

        PendingPerformancesService.setPerformances(new ArrayList<DBPendingPerformance>());
        alreadyTried = false;
        sendingPending = true;

        SQLite.select().from(DBPendingPerformance.class).where(DBPendingPerformance_Table.pending.eq(true)).and(DBPendingPerformance_Table.usertoken.eq(DagaApplication.getInstance().getActualUser().getToken())).async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBPendingPerformance>() {
            @Override
            public void onQueryResult(QueryTransaction<DBPendingPerformance> transaction, @NonNull CursorResult<DBPendingPerformance> tResult) {

                // toListClose copies the rows into a list and closes the cursor.
                List<DBPendingPerformance> performances = tResult.toListClose();
                PendingPerformancesService.setPerformances(performances);

                FragmentActivity ac = getActivity();

                // Unlike the other steps, this detached check comes before any branch, so a
                // detached fragment stops the chain here even when nothing is pending.
                if(ac == null){
                    return;
                }
                if(performances!= null){
                    if(PendingPerformancesService.performancesPending()>=1 && NetworkUtils.isServerUp()) {
                        if(progress!=null){
                            progress.dismiss();
                        }

                        progress = new ProgressDialog(ac);
                        progress.setTitle(getResources().getString(R.string.app_name_short));
                        progress.setMessage(getString(R.string.obtaining_data));
                        progress.setCanceledOnTouchOutside(false);
                        progress.setCancelable(false);
                        progress.show();

                        boolean isPending = PendingPerformancesService.sendNext(ac);
                        if(!isPending) {
                            PendingPerformancesService.clear();
                            sendingPending = false;

                            if(progress!=null){
                                progress.dismiss();
                            }

                            if(NetworkUtils.isNetworkAvailable(ac)){
                                ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                            }
                            else{
                                beginConnection();
                            }
                        }
                    }
                    else {
                        PendingPerformancesService.clear();
                        sendingPending = false;
                        if(progress!=null){
                            progress.dismiss();
                        }

                        if(NetworkUtils.isNetworkAvailable(ac)){
                            ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                        }
                        else{
                            beginConnection();
                        }
                    }
                }
                else {

                    sendingPending = false;

                    if(progress!=null){
                        progress.dismiss();
                    }
                    if(NetworkUtils.isNetworkAvailable(ac)){
                        ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),ac);
                    }
                    else{
                        beginConnection();
                    }
                }

            }
        }).execute();
    }

    /**
     * First chain step, started by ServerStatusEvent: queries this user's isPendingDelete
     * prescriptions and sends their deletes while the server is up. PrescriptionDeletedEvent
     * advances the step, and the edit step follows.
     */
    private void checkAndSendDeletePending(){

        // This check only logs. The query still runs, and the isServerUp test in the callback
        // sends the chain straight to the edit step.
        if(!NetworkUtils.isServerUp()){
            Log.e("SERVER STATUS","SERVER DOWN, SKIPPING CHECKS");
        }
        PendingDeletesService.setPrescriptions(new ArrayList<DBPrescription>());
        alreadyTried = false;
        sendingDeletePending = true;

        SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.isPendingDelete.eq(true)).and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBPrescription>() {
            @Override
            public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBPrescription> tResult) {
                if(tResult!=null){
                    PendingDeletesService.setPrescriptions(tResult);

                    if(PendingDeletesService.prescriptionsPending() > 0 && NetworkUtils.isServerUp()) {
                        if(progress!=null){
                            progress.dismiss();
                        }
                        FragmentActivity ac = getActivity();

                        if(ac == null){
                            return;
                        }
                        progress = new ProgressDialog(ac);
                        progress.setTitle(getResources().getString(R.string.app_name_short));
                        progress.setMessage(getString(R.string.obtaining_data));
                        progress.setCanceledOnTouchOutside(false);
                        progress.setCancelable(false);
                        progress.show();

                        boolean isPending = PendingDeletesService.sendNext(ac);
                        if(!isPending){

                            PendingDeletesService.clear();

                            sendingDeletePending = false;
                            checkAndSendPendingEdit();
                        }

                    }else{
                        alreadyTried = false;

                        sendingDeletePending = false;
                        checkAndSendPendingEdit();
                    }
                }
                else{
                    alreadyTried = false;

                    sendingDeletePending = false;
                    checkAndSendPendingEdit();
                }

            }
        }).execute();
    }

    private void initComponents(View view){
        btnBluetooth	= (ImageView)view.findViewById(R.id.scale_ic_bluetooth);
        btnCalendar	= (ImageView)view.findViewById(R.id.scale_ic_calendar);
        nextMonth 	= (ImageView)view.findViewById(R.id.pill_next_month);
        lastMonth  	= (ImageView)view.findViewById(R.id.pill_last_month);

        txSave		= (TextView)view.findViewById(R.id.pill_txtSave);
        txMonth 	= (TextView)view.findViewById(R.id.pill_month_name);
        btnSave		= (RelativeLayout) view.findViewById(R.id.scale_rlSave);

        dayList = (LinearLayout)view.findViewById(R.id.pill_day_list);
        pillScroll  = (HorizontalScrollView)view.findViewById(R.id.pill_scroll);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.pills_item_list);
        noEvents = (LinearLayout)view.findViewById(R.id.pill_no_events);
        eventsLayout = (LinearLayout)view.findViewById(R.id.pill_events);
        tvReminder = (TextView)view.findViewById(R.id.tvReminder);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // activity is inherited from BaseFragment. The same typeface is applied to the save label,
        // the month title and the reminder header.
        Typeface textTypeFace = FontCache.get("fonts/MyriadPro-Regular.otf", activity);

        txSave.setTypeface(textTypeFace);
        txMonth.setTypeface(textTypeFace);
        tvReminder.setTypeface(textTypeFace);

        // The title is the uppercased month name followed by the four-digit year, for example
        // MARCH 2024.
        txMonth.setText(DateUtils.getCurrMonthName().toUpperCase() + " " + DateUtils.getCurrDate().toString("YYYY"));

    }

    private void initListeners(){

        nextMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The year is read after DateUtils.nextMonth has run, so a year change it makes
                // shows in the title. The strip is then rebuilt and the month saved as
                // calendarTime.
                txMonth.setText(DateUtils.nextMonth().toUpperCase() + " " + DateUtils.getCurrDate().toString("YYYY"));
                generateDays();
                Bundle extras = FragmentStateManager.getExtras();
                extras.putLong("calendarTime",DateUtils.getCurrDate().getMillis());
                FragmentStateManager.setExtras(extras);
            }
        });

        lastMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the next-month handler, stepping back one month through
                // DateUtils.lastMonth.
                txMonth.setText(DateUtils.lastMonth().toUpperCase() + " " + DateUtils.getCurrDate().toString("YYYY"));
                generateDays();
                Bundle extras = FragmentStateManager.getExtras();
                extras.putLong("calendarTime",DateUtils.getCurrDate().getMillis());
                FragmentStateManager.setExtras(extras);
            }
        });

        btnCalendar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Click to calendar

                mPillNavigation.OnPillNavigation(0);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the five-minute rule of beginConnection. The newest state-2 reminder
                // since lastBleSync is looked up synchronously on the UI thread, and saving is
                // refused until five minutes after it. Example: a reminder at 09:00 and a tap at
                // 09:04 give a margin of 09:05; the current time is not after it, so a toast
                // appears and nothing is saved.
                long lastSync = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).getLong("lastBleSync"+DagaApplication.getInstance().getActualUser().getToken(),0);
                List<DBReminder> rems = SQLite.select().from(DBReminder.class).where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).and(DBReminder_Table.state.eq(2)).and(DBReminder_Table.reminderTime.between(lastSync).and(new DateTime().getMillis())).and(DBReminder_Table.pendingDelete.eq(false)).orderBy(DBReminder_Table.reminderTime, false).limit(1).queryList();
                if(!rems.isEmpty()) {
                    DBReminder rem = (DBReminder) rems.get(0);

                    DateTime reminder = new DateTime(rem.getReminderTime());
                    DateTime current = new DateTime();

                    DateTime minReminderTime = new DateTime(reminder.plusMinutes(5).getMillis());
                    if(!current.isAfter(minReminderTime)){
                        Toast.makeText(getActivity(), getString(R.string.unable_to_save), Toast.LENGTH_LONG).show();
                        Log.e("TIME","There's not 5 minutes between now "+current.toString()+" and a 5 minute margin "+minReminderTime.toString());
                        return;
                    }
                    else{
                        Log.e("TIME","5 Minutes have passed, current time " + current.toString() + " 5 minute margin " + minReminderTime.toString());
                    }
                }

                Bundle extras  = FragmentStateManager.getExtras();
                // pickedDate is the selected day at the current time of day, stored for the screen
                // opened with code 1.
                extras.putLong("pickedDate",new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay()+1).getMillis());
                FragmentStateManager.setExtras(extras);

                mPillNavigation.OnPillNavigation(1);
            }
        });

        btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);

        btnBluetooth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With network and no scan running, a manual sync first requests the server
                // status, whose ServerStatusEvent starts the pending-upload chain. Otherwise
                // PrepareConnection either cancels the running scan or, offline, calls
                // beginConnection directly.
                if(NetworkUtils.isNetworkAvailable(getActivity()) && !clicked) {
                    manualConnection = true;
                    if (progress != null) {
                        progress.dismiss();
                    }
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        ApiManager.get(ApiManager.ApiTag.CHECK_SERVER_STATUS, new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()), getActivity());
                    }
                }
                else {
                    manualConnection = true;
                    PrepareConnection();
                }
            }
        });
    }

    /**
     * Acts as a toggle. With a scan running it stops the scan and installs a fresh idle service;
     * otherwise it shows a syncing dialog and calls beginConnection.
     */
    private void PrepareConnection() {

        if(clicked){

            if(progress!=null) {
                progress.dismiss();
            }

            btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
            blueService.stopScan();
            blueService = null;

            System.gc();
            blueService = new PillTakerBleService(getActivity());
            clicked = false;

        }else {
            if (progress != null) {
                progress.dismiss();
            }
            else {
                progress = new ProgressDialog(getActivity());
            }
            progress.setTitle(getResources().getString(R.string.app_name_short));
            progress.setMessage(getString(R.string.config_syncing));
            progress.setCanceledOnTouchOutside(false);
            progress.show();

            beginConnection();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PillTakerBleAlertEvent event) {
        // Ends a BLE session. finishedConnection is set so that the beginConnection reached
        // through the list refresh below returns at its first check instead of scanning again. The
        // service is replaced by an idle one, and LastPillSync records the time.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showedAlertDialog = true;
                finishedConnection = true;
                if(progress!=null){
                    progress.dismiss();
                }
                manualConnection = false;
                clicked = false;
                if(progress!=null){
                    progress.dismiss();
                }
                if (blueService != null) {
                    blueService.stopScan();
                    blueService = null;

                    System.gc();
                    blueService = new PillTakerBleService(getActivity());
                }
                else{
                    blueService = null;
                    System.gc();
                    blueService = new PillTakerBleService(getActivity());
                }
                clicked =false;
                // Setting failed tells the ConnectionFailedEvent handler that a refresh has
                // already been started.
                if(!failed) {
                    failed = true;
                }
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit();
                prefs.putLong("LastPillSync",new DateTime().getMillis()).commit();
                Toast.makeText(getContext(), event.getMessage(), Toast.LENGTH_LONG).show();

                DateTime timeMin = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
                DateTime timeMax = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                selectRemindersByDate(timeMin,timeMax);

                btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
            }
        });
    }

    /**
     * Decides from stored timestamps and two reminder queries whether the device needs a sync, and
     * if so starts a BLE scan. Automatic calls come from each reminder list refresh made without
     * fromtimeout; manual calls are marked by manualConnection.
     */
    private void beginConnection() {
        failed = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance());
        // lastBleSync bounds the missed-reminder query, last_device_write is when the device was
        // last written, and last_prescription_modified is when prescriptions last changed. All
        // three default to 0.
        long lastSync = prefs.getLong("lastBleSync"+DagaApplication.getInstance().getActualUser().getToken(),0);
        long pillLastUpdatedMillis = prefs.getLong("last_device_write"+DagaApplication.getInstance().getActualUser().getToken(),0);
        long prescriptionsLastModified = prefs.getLong("last_prescription_modified"+DagaApplication.getInstance().getActualUser().getToken(),0);

        boolean hasTriedConnecting = prefs.getBoolean("has_tried_connecting"+DagaApplication.getInstance().getActualUser().getToken(),false);

        // The flag is read before it is set, so it is true only for calls that follow an earlier
        // one. A successful PrescriptionLoadedEvent, onCreateView and a passed five-minute check
        // clear it.
        prefs.edit().putBoolean("has_tried_connecting"+DagaApplication.getInstance().getActualUser().getToken(),true).commit();

        // When either stamp is missing, prescriptions are dated one millisecond after the device
        // write. Example: a device never written (0) gives prescriptionsModified = 1, which the
        // checks below treat as no prescription change. A device written at T with no prescription
        // stamp gives T+1, so the device counts as older and needs a sync.
        if(pillLastUpdatedMillis==0 || prescriptionsLastModified==0){
            prescriptionsLastModified = pillLastUpdatedMillis+1;
        }
        // Without a recorded sync, missed reminders are searched from the last device write, or
        // from the epoch when that is also 0.
        if(lastSync==0){
            lastSync = pillLastUpdatedMillis;
        }
        DateTime pillLastUpdated = new DateTime(pillLastUpdatedMillis);
        DateTime prescriptionsModified = new DateTime(prescriptionsLastModified);

        if(progress!=null) {
            progress.dismiss();
            progress.cancel();
        }

        // Missed reminders since the last sync
        List<DBReminder> rems = SQLite.select().from(DBReminder.class).where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).and(DBReminder_Table.state.eq(2)).and(DBReminder_Table.reminderTime.between(lastSync).and(new DateTime().getMillis())).and(DBReminder_Table.pendingDelete.eq(false)).orderBy(DBReminder_Table.reminderTime, false).limit(1).queryList();
        // Future reminders not yet written to the device
        List<DBReminder> rems2 = SQLite.select().from(DBReminder.class).where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).and(DBReminder_Table.state.eq(2)).and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis())).and(DBReminder_Table.syncedToDevice.eq(false)).and(DBReminder_Table.pendingDelete.eq(false)).limit(1).queryList();

        // A session has just ended through an alert or a failure. The first automatic call
        // afterwards only clears the flag.
        if (finishedConnection && !manualConnection) {
            finishedConnection = false;
            return;
        }
        // If the device was written after the last prescription change and no reminder was missed,
        // there is nothing to do unless the user asked.
        if (pillLastUpdated.isAfter(prescriptionsModified) && rems.isEmpty() && !manualConnection) {
            finishedConnection = false;
            return;
        }
        if (!rems.isEmpty() && !finishedConnection) {
            finishedConnection = false;
        }
        else if (rems.isEmpty() && !manualConnection && pillLastUpdated.isAfter(prescriptionsModified)) {
            finishedConnection = false;
            return;
        }

        // rems holds at most the newest state-2 reminder in range, because it is sorted by time
        // descending with a limit of 1.
        if(!rems.isEmpty()){
            DBReminder rem = (DBReminder) rems.get(0);

            DateTime reminder = new DateTime(rem.getReminderTime());
            DateTime current = new DateTime();

            // Syncing is only allowed once 5 minutes have passed since the missed reminder
            DateTime minReminderTime = new DateTime(reminder.plusMinutes(5).getMillis());
            // Example: a newest reminder at 10:00 gives a margin of 10:05. At 10:03 the sync is
            // refused, with a toast only when manual; at 10:06 it proceeds and
            // has_tried_connecting is cleared for later attempts.
            if(!current.isAfter(minReminderTime)){
                if(manualConnection) {
                    Toast.makeText(getActivity(), R.string.unable_to_sync_device, Toast.LENGTH_LONG).show();
                }
                Log.e("TIME","There's not 5 minutes between now "+current.toString()+" and a 5 minute margin "+minReminderTime.toString());
                finishedConnection = false;
                manualConnection = false;
                return;
            }
            else{
                prefs.edit().putBoolean("has_tried_connecting"+DagaApplication.getInstance().getActualUser().getToken(),false).commit();
                Log.e("TIME","5 Minutes have passed, current time " + current.toString() + " 5 minute margin " + minReminderTime.toString());

            }
        }

        // An automatic repeat attempt never scans. If a sync is needed it returns at once;
        // otherwise it also dismisses the dialog and clears finishedConnection before returning.
        if(hasTriedConnecting && !manualConnection){
            if((pillLastUpdated.isBefore(prescriptionsModified) && prescriptionsModified.getMillis() != 1) || (prefs.getLong("entered_app"+DagaApplication.getInstance().getActualUser().getToken(),0) != 0 && (!rems2.isEmpty() || !rems.isEmpty()))) {
                return;
            }
            if (progress != null) {
                progress.dismiss();
            }
            finishedConnection = false;
            if(manualConnection){
                manualConnection = false;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.app_name_short));
                builder.setMessage(getString(R.string.no_data_to_sync_confirmation));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return;
        }

        DateTime current = DateUtils.getCurrDate().withDayOfMonth(DateUtils.getSelectedDay() + 1);

        // A sync is needed when prescriptions changed after the last device write (with a real
        // stamp, not the value 1 set above). It is also needed when entered_app is set and there
        // is either a missed reminder or a future reminder not yet synced to the device.
        if ( (pillLastUpdated.isBefore(prescriptionsModified) && prescriptionsModified.getMillis() != 1)
                        || (prefs.getLong("entered_app"+DagaApplication.getInstance().getActualUser().getToken(),0) != 0 && (!rems2.isEmpty() || !rems.isEmpty())) ) {

            // While data is still loading only a toast is shown, and the user has to try again.
            if (updatingDB) {
                Toast.makeText(getActivity(), getString(R.string.pill_still_not_loaded), Toast.LENGTH_LONG).show();
            } else {

                // An empty PillTakerMAC leads to a dialog offering to open SyncDeviceActivity
                // instead of scanning.
                String newmac = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).getString("PillTakerMAC", "");
                if (newmac.equalsIgnoreCase("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.app_name_short));
                    builder.setMessage(getString(R.string.no_device_sinced));
                    builder.setPositiveButton(getString(R.string.configure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(progress!=null){
                                progress.dismiss();
                            }

                            Intent intent = new Intent(getActivity(), SyncDeviceActivity.class);
                            getActivity().startActivity(intent);
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            manualConnection = false;
                            if(progress!=null){
                                progress.dismiss();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                } else {

                    // A scan that is already running is cancelled rather than restarted.
                    if (clicked) {
                        btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
                        blueService.stopScan();
                        blueService = null;
                        System.gc();
                        blueService = new PillTakerBleService(getActivity());
                        clicked = false;
                    } else {

                        if(getActivity() == null){
                            return;
                        }

                        // The scan starts on the UI thread with a fresh service. The progress
                        // dialog is made cancelable so the user can leave the wait.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (blueService != null) {
                                    blueService.stopScan();
                                    blueService = null;
                                    System.gc();
                                }
                                if(progress!=null){
                                    progress.setCancelable(true);
                                }
                                blueService = new PillTakerBleService(getActivity());
                                // When startScan returns false, the button still shows as on and
                                // clicked is set, so a tap cancels. After 5000 ms on the
                                // application's handler thread, checkAdapter is asked again on the
                                // UI thread. If the adapter is still unavailable, the button
                                // resets and a toast is shown; an exception, such as from a
                                // detached fragment, is only printed.
                                boolean adapter = blueService.startScan();
                                if (adapter) {
                                    clicked = true;
                                    btnBluetooth.setImageResource(R.drawable.ic_bluetooth_on);
                                } else {
                                    btnBluetooth.setImageResource(R.drawable.ic_bluetooth_on);
                                    clicked = true;

                                    Handler handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

                                    // Retry once the adapter had time to come up
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        blueService = new PillTakerBleService(getActivity());
                                                        boolean adapter = blueService.checkAdapter();
                                                        if (adapter) {
                                                            blueService.startScan();

                                                        } else {
                                                            if (progress != null) {
                                                                progress.dismiss();
                                                            }

                                                            btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);

                                                            blueService = null;
                                                            System.gc();
                                                            blueService = new PillTakerBleService(getActivity());

                                                            clicked = false;

                                                            Toast.makeText(getActivity(), getString(R.string.unable_to_connect_adapter), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }, 5000);

                                }
                            }
                        });

                    }
                }
            }
            // Returning here means the no-sync tail below runs only when no sync was needed.
            return;
        }

        // No sync is needed. A manual request tells the user there is nothing to send; an
        // automatic one ends silently.
        if (progress != null) {
            progress.dismiss();
        }
        finishedConnection = false;
        if(manualConnection){
            manualConnection = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.app_name_short));
            builder.setMessage(getString(R.string.no_data_to_sync_confirmation));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Starts a month load: resets lastPerformanceCheck in the Performance preferences, then
     * downloads all prescriptions when online with MustChange set. Otherwise it reads the month's
     * reminders from the database, which posts RemindersCalendarLoadEvent.
     */
    public void getRange() {
        updatingDB = true;
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("Performance", Context.MODE_PRIVATE).edit();
        DateTime now = new DateTime();

        editor.putLong("lastPerformanceCheck",0L);

        editor.commit();
        editor.apply();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance());
        long ChangePublishTime = prefs.getLong("LastChange-"+DagaApplication.getInstance().getActualUser().getToken(),0);

        long lastLocalUpdateMillis = prefs.getLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(),0);

        boolean mustchange = prefs.getBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),false);
        boolean firstchange = prefs.getBoolean("FirstChange-"+DagaApplication.getInstance().getActualUser().getToken(),false);
        long expiration = new DateTime().plusYears(199).getMillis();

        // While gettingRange is set, RemindersDateRecievedEvent keeps the dialog up before its
        // query. The calendar-load handler clears the flag.
        gettingRange = true;

        if(NetworkUtils.isNetworkAvailable(getActivity()) && mustchange) {
            if(firstchange){
                ChangePublishTime = new DateTime().withYear(1970).withMonthOfYear(1).withDayOfMonth(1).getMillis();
            }
            int comparison = 0;
            if(lastLocalUpdateMillis<ChangePublishTime){
                comparison = -1;
            }
            else if (lastLocalUpdateMillis==ChangePublishTime){
                comparison = 0;
            }
            else{
                comparison = 1;
            }
            ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_ALL,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),getActivity());
        } else{
            // With the empty arguments from newInstance, this falls back to the current month.
            getRemindersFromMonth(new DateTime(getArguments().getLong("calendarTime",new DateTime().getMillis())));
        }
    }

    /**
     * Loads up to 399 of the user's reminders of any state, pending deletes included, from 00:00
     * on the first day to 23:59 on the last day of currTime's month, and posts them as
     * RemindersCalendarLoadEvent. Example: a February 2024 time spans 1 February 00:00 to 29
     * February 23:59, because the last day is that month's maximum.
     */
    public void getRemindersFromMonth(DateTime currTime) {
        SQLite.select().from(DBReminder.class).where(DBReminder_Table.reminderTime.between(new DateTime().withYear(currTime.getYear()).withMonthOfYear(currTime.getMonthOfYear()).withDayOfMonth(1).withTimeAtStartOfDay().getMillis()).and(new DateTime().withYear(currTime.getYear()).withMonthOfYear(currTime.getMonthOfYear()).withDayOfMonth(currTime.dayOfMonth().getMaximumValue()).withHourOfDay(23).withMinuteOfHour(59).getMillis())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).limit(399).async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
			@Override
			public void onQueryResult(QueryTransaction<DBReminder> transaction, @NonNull CursorResult<DBReminder> tResult) {
				List<DBReminder> daoList = tResult.toListClose();
				List<Reminder> resultList = new ArrayList<Reminder>();
				for (DBReminder dbReminder: daoList) {
					resultList.add(new Reminder(dbReminder.getId(), dbReminder.getPrescriptionId(), dbReminder.getReminderTime(), dbReminder.getName(), dbReminder.getDescription(),dbReminder.getColor(),dbReminder.getState()));
				}
				EventBus.getDefault().post(new RemindersCalendarLoadEvent(resultList));
			}
		}).execute();
	}

	/**
	 * Reloads the selected day. After a tapped day the dialog is only dismissed. Otherwise the
	 * existing dialog is dismissed and shown again, or a new one created, with the obtaining-data
	 * message, and RemindersDateRecievedEvent dismisses it later.
	 */
	private void generateRows() {
        if (daySelected) {
            if(progress!=null) {
                progress.dismiss();
            }
            // Without a logged-in user nothing is loaded and only a warning is logged.
            if (DagaApplication.getInstance().getActualUser() != null) {
                DateTime mindate = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);

                DateTime maxdate = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                selectRemindersByDate(mindate, maxdate);

            } else {
                Log.w("PILLS", "NO CURRENT USER");
            }
        }
        else {
            if(progress!=null) {
                progress.dismiss();
            }
            else{
                progress = new ProgressDialog(getActivity());
            }
            progress.setMessage(getString(R.string.obtaining_data));
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            if (DagaApplication.getInstance().getActualUser() != null) {
                DateTime mindate = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);

                DateTime maxdate = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                selectRemindersByDate(mindate, maxdate);

            } else {
                Log.w("PILLS", "NO CURRENT USER");
            }
        }
	}

	/**
	 * The fragment registers itself first if needed, so the RemindersDateRecievedEvent it posts
	 * reaches its own MAIN-thread handler, which queries the selected day.
	 */
	private void selectRemindersByDate(final DateTime minDate, final DateTime maxDate) {

			if(EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().post(new RemindersDateRecievedEvent());
			}
			else {
				EventBus.getDefault().register(this);
				EventBus.getDefault().post(new RemindersDateRecievedEvent());
			}
	}

	/**
	 * Hands each device command to the service on the application's handler thread. The UI thread
	 * creates a Handler on that thread's looper and posts with no delay, so commands run on
	 * neither the posting thread nor the UI thread. Nothing happens when no service is set.
	 */
	@Subscribe
	public void onEvent(PerformNextCommandEvent event){
		System.out.println("PERFORM COMMAND IN THREAD  : " + Thread.currentThread().getName());

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run(){
						if (blueService != null) {
							blueService.performNextCommand(event);
						}
					}
				}, 0);

			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionFailedEvent e){
        // Tears down the BLE session right away. Then, on the UI thread, it makes sure the user
        // sees an alert and the day list is refreshed.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit();
        if(progress!=null) {
            progress.dismiss();
        }
        finishedConnection = true;

        manualConnection = false;
        clicked = false;
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ CONN FINISH AT "+Thread.currentThread().getName()+"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        if (blueService != null) {
            blueService.stopScan();
            blueService = null;
            System.gc();
        } else{
            blueService = null;
            System.gc();
        }


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no alert has been shown, the failure alert is posted. On the main thread,
                // this fragment's MAIN handler for it runs at once and sets failed, so the refresh
                // block below is skipped and the alert's own refresh is used.
                if(!showedAlertDialog) {
                    EventBus.getDefault().post(new PillTakerBleAlertEvent(getString(R.string.failed_pill_sync_long),false));
                }
                finishedConnection = true;
                manualConnection = false;
                clicked = false;
                if(progress!=null){
                    progress.dismiss();
                }
                if (blueService != null) {
                    blueService.stopScan();
                    blueService = null;
                    System.gc();
                    blueService = new PillTakerBleService(getActivity());
                } else{
                    blueService = null;
                    System.gc();
                    blueService = new PillTakerBleService(getActivity());
                }
                btnBluetooth.setImageResource(R.drawable.ic_bluetooth_off);
                clicked =false;
                // Runs only when failed is still false. Online it requests
                // GET_PRESCRIPTION_LAST_CH; offline it shows a dialog and lists the selected day.
                if(!failed) {
                    failed = true;
                    manualConnection = false;
                    clicked = false;

                    if(progress!=null){
                        progress.dismiss();
                    }
                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                        ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_LAST_CH,new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()),getActivity());
                    }
                    else{
                        if(progress!=null) {
                            progress.dismiss();
                        }
                        progress = new ProgressDialog(getActivity());
                        progress.setTitle(getResources().getString(R.string.app_name_short));
                        progress.setMessage(getString(R.string.obtaining_data));
                        progress.setCanceledOnTouchOutside(false);
                        progress.setCancelable(false);
                        progress.show();

                        DateTime timeMin = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
                        DateTime timeMax = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                        selectRemindersByDate(timeMin,timeMax);
                    }
                }
            }
        });
	}

	/**
	 * Updates the text of the shared dialog, but only while it is showing.
	 */
	@Subscribe
	public void onEvent(ProgressUpdateEvent event){
		if(progress != null){
			if(progress.isShowing()){
				progress.setMessage(event.getMessage());
			}
		}
	}

	/**
	 * Same as the previous handler, but only while a BLE service is set.
	 */
	@Subscribe
	public void onEvent(PillTakerBleProgressEvent event){
		if(progress != null && blueService != null){
			if(progress.isShowing()){
				progress.setMessage(event.getMessage());
			}
		}
	}

    /**
     * Starts the pending-upload chain in the order deletes, edits, creates, performances.
     */
    @Subscribe
    public void onEvent(ServerStatusEvent event){
        checkAndSendDeletePending();
    }


    /**
     * Registration is repeated here, in onStart, onCreateView and onResume, each time guarded by
     * isRegistered, because onStop unregisters.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * After this, events posted while the fragment is stopped are not delivered here until onStart
     * registers again.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(RemindersDateRecievedEvent event) {
        // Reaching the list refresh means loading is over, so beginConnection may sync again.
        updatingDB = false;
        // The dialog stays up while a scan is running or a month range is loading.
        if(progress!=null && !clicked && !gettingRange) {
            progress.dismiss();
        }

		// The query window runs from 23:59:59 on the day before the selected one to 23:59:00.000
		// on the selected day, built from the current time with year, month and day replaced.
		// Example: March with selected index 4 gives 4 March 23:59:59 to 5 March 23:59:00. The
		// lower bound keeps the current millisecond because it is not reset.
		DateTime mindate = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay()+1).minusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
		DateTime maxdate = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay()+1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
        // Adding real object to the reminders to show parent prescription data
        SQLite.select().from(DBReminder.class).where(DBReminder_Table.reminderTime.between(mindate.getMillis()).and(maxdate.getMillis())).and(DBReminder_Table.pendingDelete.eq(false)).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).limit(400).async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
            @Override
            public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBReminder> tResult) {

                // Shows the empty-state layout when the day has no reminders, and the list
                // otherwise.
                if (tResult != null) {
                    if (tResult.isEmpty()) {
                        noEvents.setVisibility(View.VISIBLE);
                        eventsLayout.setVisibility(View.GONE);
                    } else {
                        noEvents.setVisibility(View.GONE);
                        eventsLayout.setVisibility(View.VISIBLE);
                    }
                }
                // PendingPrescriptionsCreateService.getReminders turns the rows into Reminder
                // objects, which are then sorted by reminder time in ascending order.
                List<Reminder> data = PendingPrescriptionsCreateService.getReminders(tResult);

        		Collections.sort(data, new Comparator<Reminder>()
        		{
        			@Override
        			public int compare(Reminder m1, Reminder m2)
        			{
        				// Compares explicitly instead of subtracting, so large long differences
        				// cannot overflow an int result.
        				if (m1.getDatereminder() > m2.getDatereminder())
        					return 1;
        				if (m1.getDatereminder() < m2.getDatereminder())
        					return -1;
        				return 0;
        			}
        		});

                mAdapter = new PillRemindersAdapter(data, mPillNavigation);
                mRecyclerView.setAdapter(mAdapter);

                if(progress!=null) {
                    progress.dismiss();
                    progress.cancel();
                }


                // A refresh triggered by a tapped day, an API timeout or the deleted-prescription
                // notice skips the sync attempt once and clears the flag. Every other refresh
                // tries beginConnection.
                if(!fromtimeout) {
                    beginConnection();
                }
                else{
                    fromtimeout = false;
                }
            }
        }).execute();
    }

    /**
     * Rebuilds the day strip for DateUtils' current month, highlights the selected day, scrolls it
     * to the middle and reloads the rows. After a tapped day with network it also requests the
     * server status, which starts the upload chain, and sets fromtimeout so that refresh does not
     * sync.
     */
    private void generateDays() {

        dayList.removeAllViews();

        Typeface textTypeFace = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        TextView txDay;

        for(int i=0;i<DateUtils.getMaxDays();i++){
            txDay =new TextView(getActivity());
            txDay.setText(i+1+"");
            // Each cell is 200 px wide with 10 px side margins. focusOnView uses half this width
            // to center a cell.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            txDay.setLayoutParams(params);
            txDay.setTextSize(35);
            txDay.setTypeface(textTypeFace);
            txDay.setTextColor(getResources().getColor(R.color.color_difuminat));
            txDay.setGravity(Gravity.CENTER);

            final int finalI = i;
            txDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap stores the zero-based index, saves that date as calendarTime, marks
                    // daySelected and redraws the strip, which in turn reloads the rows.
                    DateUtils.setSelectedDay(finalI);

                    Bundle extras = FragmentStateManager.getExtras();
                    extras.putLong("calendarTime",DateUtils.getCurrDate().withDayOfMonth(finalI+1).getMillis());
                    FragmentStateManager.setExtras(extras);
                    daySelected = true;


                    generateDays();
                }
            });

            txDay.setBackground(getActivity().getResources().getDrawable(R.drawable.login_edittext));


            dayList.addView(txDay);
        }

        // The selected day is a zero-based index into the day list
        if(DateUtils.getSelectedDay() == -1)
            DateUtils.setSelectedDay(DateUtils.getCurrDate().getDayOfMonth() - 1);

        // The selected index must be below the number of days in the month for this child to
        // exist.
        today = dayList.getChildAt(DateUtils.getSelectedDay());
        today.setBackgroundColor(getResources().getColor(R.color.PrimaryColor));

        ((TextView)today).setTextColor(Color.WHITE);
        focusOnView(pillScroll, today);
        if(daySelected && NetworkUtils.isNetworkAvailable(getActivity())){
            if(progress!=null) {
                progress.dismiss();
            }
            if(NetworkUtils.isNetworkAvailable(getActivity())) {
                ApiManager.get(ApiManager.ApiTag.CHECK_SERVER_STATUS, new GetPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken()), getActivity());
                fromtimeout = true;
                generateRows();
            }
        }else {
            generateRows();
        }
    }

    /**
     * Scrolls so the cell's left edge sits 100 px left of the view's center, which centers a 200
     * px cell. Example: a width of 1080 and a left of 2000 scroll to 1560, placing the cell 440 to
     * 640 px from the view's start, around the center at 540.
     */
    private final void focusOnView(final HorizontalScrollView scroll, final View view){
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(view.getLeft() - (scroll.getWidth() / 2 - 100), 0);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_devices,menu);

        // Users for whom Utils.isDkvUser returns true do not see the choose_device item.
        if(Utils.isDkvUser()){
            MenuItem item1 = (MenuItem)menu.findItem(R.id.choose_device);
            item1.setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Online, a resume counts as both a tapped day and a first load, so generateDays requests
        // the server status and the next calendar load requests all prescriptions. The strip is
        // drawn before DateUtils is re-initialised from calendarTime below, and that step then
        // resets the month, the selected day and the title.
        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                daySelected = true;
                firstStime = true;
                generateDays();
            } else {
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                generateDays();
            }
        }
        else{
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            generateDays();
        }
        Bundle extras = FragmentStateManager.getExtras();
        DateUtils.init(extras.getLong("calendarTime",new DateTime().getMillis()));
        DateUtils.setSelectedDay(new DateTime(extras.getLong("calendarTime",new DateTime().getMillis())).getDayOfMonth()-1);
        txMonth.setText(DateUtils.getCurrMonthName().toUpperCase() + " " + DateUtils.getCurrDate().toString("YYYY"));
    }

    @Subscribe
    public void onEvent(ConnectionTimeoutEvent event){
        // On an API timeout the client is closed and the selected day is reloaded from local data
        // with fromtimeout set, so the refresh does not try a device sync.
        Log.e("TIMEOUT","Timeout recieved on activity.");
        if(progress!=null) {
            progress.dismiss();
        }

        ApiManager.closeClient();

        fromtimeout = true;
        generateRows();
    }

    @Subscribe
    public void onEvent(PrescriptionCreatedEvent event) {
        // A positive code means the server answered, and it is passed to prepareNext. Zero or a
        // negative code is an error: codes -6, -7, -8, -11 and -12 ask the user through
        // pendingError, and any other code moves on to performances.
        if (event.getErrorCode() > 0) {
            //  Created
            if (event.isCreated()) {

                // Stamping last_prescription_modified makes beginConnection see the device as out
                // of date.
                PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit().putLong("last_prescription_modified"+DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis()).commit();

                if (PendingPrescriptionsCreateService.prescriptionsPending() >= 1) {
                    PendingPrescriptionsCreateService.prepareNext(event.getErrorCode());
                    boolean isPending = PendingPrescriptionsCreateService.sendNext(getActivity());

                    if(!isPending){
                        sendingPrescrPending = false;
                        checkAndSendPerformancePending();
                    }
                } else {
                    sendingPrescrPending = false;
                    checkAndSendPerformancePending();
                }
            }
            //  not Created
            else {
                // A failed create is resent once. A second failure moves on to the performance
                // step.
                if (alreadyTried) {
                    sendingPrescrPending = false;
                    checkAndSendPerformancePending();
                } else{
                    alreadyTried = true;
                    PendingPrescriptionsCreateService.sendNext(getActivity());
                }
            }
        }

        else {
            if(event.getErrorCode()==-7 || event.getErrorCode()==-8 || event.getErrorCode()==-6 || event.getErrorCode()==-11 || event.getErrorCode()==-12){
                pendingError(1,event.getErrorCode());
            } else {
                sendingPrescrPending = false;

                checkAndSendPerformancePending();
            }
        }
    }

    @Subscribe
    public void onEvent(PrescriptionEditedEvent event) {
        // Codes of 0 and above, except 11 and 12, are answers. 11/-11 and 12/-12 turn the edit
        // into a create, and any other negative code goes to pendingError.
        if (event.getErrorCode() >= 0 && event.getErrorCode() != 11 && event.getErrorCode() != 12) {

            //  Edited
            if (event.isEdited()) {
                PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit().putLong("last_prescription_modified"+DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis()).commit();
                if (PendingPrescriptionsEditService.prescriptionsPending() >= 1) {
                    // The id of the head prescription in the edit list is handed to prepareNext.
                    PendingPrescriptionsEditService.prepareNext(PendingPrescriptionsEditService.getPrescriptions().get(0).getId());
                    boolean isPending = PendingPrescriptionsEditService.sendNext(getActivity());

                    if(!isPending){
                        sendingPrescrPending = false;
                        checkAndSendPendingCreate();
                    }
                } else {
                    sendingPrescrPending = false;
                    checkAndSendPendingCreate();
                }
            }
            //  not Edited
            else {
                // A failed edit is resent once. A second failure moves on to the create step.
                if (alreadyTried) {
                    checkAndSendPendingCreate();
                    sendingPrescrPending = false;
                } else{
                    alreadyTried = true;
                    PendingPrescriptionsEditService.sendNext(getActivity());
                    sendingPrescrPending = true;
                }

            }
        }
        else if(event.getErrorCode() == -12 || event.getErrorCode() == 12) {
            // The head prescription's device state is cleaned up, and it is saved flagged pending
            // create instead of pending edit, so the create step that follows uploads it as new.
            // With an empty list nothing further is started.
            if(PendingPrescriptionsEditService.getPrescriptions().size()>0){
                DBPrescription prescription = PendingPrescriptionsEditService.getPrescriptions().get(0);
                PillTakerManager.cleanupForNewPrescription(prescription.getId());

                prescription.setPendingEdit(false);
                prescription.setPendingCreate(true);
                prescription.save();

                sendingPrescrPending = false;
                checkAndSendPendingCreate();

            }
        }
        else if(event.getErrorCode() == -11 || event.getErrorCode() == 11){
            // Same conversion as above, applied for the changed-prescription codes.
            if(PendingPrescriptionsEditService.getPrescriptions().size()>0){
                DBPrescription prescription = PendingPrescriptionsEditService.getPrescriptions().get(0);

                PillTakerManager.cleanupForNewPrescription(prescription.getId());

                /// Move to create state
                prescription.setPendingEdit(false);
                prescription.setPendingCreate(true);
                prescription.save();

                sendingPrescrPending = false;
                checkAndSendPendingCreate();
            }
        }
        else {
            pendingError(2,event.getErrorCode());
        }
    }

    /**
     * Shows a non-cancelable dialog for a rejected create (type 1) or edit (type 2) of the head
     * pending prescription. Editing clears its pending flags and reminders and opens navigation
     * code 4 with its id. Deleting removes it locally and, for a positive id, also on the server,
     * or marks it pending delete when offline.
     */
    private void pendingError(final int type,int errorCode){


        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());

        if(progress!=null) {
            progress.dismiss();
        }

        String alertTitle = getString(R.string.app_name_short);

        String message = "";
        builder.setTitle(alertTitle);

        if(type == 1){
            if(errorCode==-7){
                message = getResources().getString(R.string.prescription_edited_failure_duplicate);
            }
            else if(errorCode==-8){
                message = getResources().getString(R.string.prescription_edited_failure_range);
            }
            else if(errorCode==-6){
                message = getResources().getString(R.string.prescription_edited_failure_10);
            }
            else if(errorCode==-11){
                message = "prescription has changed error creating";
            }

            else if(errorCode==-12){
                message = "prescription not found error creating";
            }
            else{
                message = getResources().getString(R.string.bt_error_unknown);
            }

            builder.setPositiveButton(getString(R.string.confirm_edit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    sendingPrescrPending = false;
                    manualConnection = false;
                    alreadyTried = false;

                    dialog.dismiss();
                    if(progress!=null) {
                        progress.dismiss();
                    }

                    Bundle presData = FragmentStateManager.getExtras();

                    try {

                        // Errors such as an empty pending list are caught and printed, and the
                        // navigation below still happens with whatever extras were already set.
                        presData.putInt("prescriptionId", PendingPrescriptionsCreateService.getPrescriptions().get(0).getId());


                        DBPrescription pres = PendingPrescriptionsCreateService.getPrescriptions().get(0);
                        pres.setPendingCreate(false);
                        pres.setPendingEdit(false);
                        pres.setPendingDelete(false);
                        pres.save();

                        SQLite.delete().from(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(pres.getId())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().execute();

                        presData.putBoolean("cameFromCalendar", false);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                    FragmentStateManager.setExtras(presData);
                    PendingPrescriptionsCreateService.cleanup();
                    mPillNavigation.OnPillNavigation(4);
                }
            }).setNegativeButton(getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        DBPrescription prescription = PendingPrescriptionsCreateService.getPrescriptions().get(0);

                        final long lastApiAll = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).getLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(), 0);

                        // Positive ids are also deleted on the server. Other ids are removed only
                        // locally, together with their pending performances, reminders and
                        // contacts.
                        if(prescription.getId()>0) {

                            // Only reminders after now are removed, so past reminders stay listed.
                            SQLite.delete().from(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(prescription.getId())).and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis())).async().execute();

                            prescription.setPendingDelete(false);
                            prescription.setPendingEdit(false);
                            prescription.setPendingCreate(false);
                            prescription.save();

                            if(progress!=null) {
                                progress.dismiss();
                            }


                            progress.setMessage(getString(R.string.loading_data));
                            progress.show();

                            // Clearing sendingDeletePending sends the server's answer to the
                            // single-delete branch of PrescriptionDeletedEvent rather than the
                            // chain branch.
                            sendingDeletePending = false;

                            SQLite.delete().from(DBPendingPerformance.class).where(DBPendingPerformance_Table.prescriptionId.eq(prescription.getId())).async().execute();

                            if (NetworkUtils.isNetworkAvailable(getActivity())) {

                                ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_DELETE, new RemindersDeletePetition(prescription.getId(), lastApiAll), getActivity());

                                prescription.delete();
                            } else {
                                prescription.setPendingDelete(true);
                                prescription.save();
                            }

                        }
                        else{
                            SQLite.delete().from(DBPendingPerformance.class).where(DBPendingPerformance_Table.prescriptionId.eq(prescription.getId())).async().execute();
                            SQLite.delete().from(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(prescription.getId())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().execute();
                            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq(prescription.getId())).async().execute();
                            prescription.delete();
                        }

                        // The service list is cleaned up and the day reloaded, whichever branch
                        // ran.
                        PendingPrescriptionsCreateService.cleanup();

                        generateRows();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        else if(type==2){
            if(errorCode==-7){
                message = getResources().getString(R.string.prescription_edited_failure_duplicate);
            }
            else if(errorCode==-8){
                message = getResources().getString(R.string.prescription_edited_failure_range);
            }
            else if(errorCode==-6){
                message = getResources().getString(R.string.prescription_edited_failure_10);
            }
            else if(errorCode==-11){
                message = "prescription has changed error editing";
            }

            else if(errorCode==-12){
                message = "prescription not found error editing";
            }
            else{
                message = getResources().getString(R.string.bt_error_unknown);
            }


            builder.setPositiveButton(getString(R.string.confirm_edit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    sendingPrescrPending = false;
                    manualConnection = false;
                    alreadyTried = false;

                    dialog.dismiss();
                    if(progress!=null) {
                        progress.dismiss();
                    }

                    Bundle presData = FragmentStateManager.getExtras();

                    try {

                        presData.putInt("prescriptionId", PendingPrescriptionsEditService.getPrescriptions().get(0).getId());


                        DBPrescription pres = PendingPrescriptionsEditService.getPrescriptions().get(0);
                        pres.setPendingCreate(false);
                        pres.setPendingEdit(false);
                        pres.setPendingDelete(false);
                        pres.save();

                        SQLite.delete().from(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(pres.getId())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().execute();

                        presData.putBoolean("cameFromCalendar", false);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                    FragmentStateManager.setExtras(presData);
                    PendingPrescriptionsEditService.cleanup();
                    mPillNavigation.OnPillNavigation(4);
                }
            }).setNegativeButton(getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        DBPrescription prescription = PendingPrescriptionsEditService.getPrescriptions().get(0);

                        final long lastApiAll = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).getLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(), 0);

                        if(prescription.getId()>0) {

                            // Unlike the create case, every reminder of the prescription for this
                            // user is deleted, past ones included.
                            SQLite.delete().from(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(prescription.getId())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().execute();
                            prescription.setPendingDelete(false);
                            prescription.setPendingEdit(false);
                            prescription.setPendingCreate(false);
                            prescription.save();

                            if(progress!=null) {
                                progress.dismiss();
                            }

                            progress.setMessage(getString(R.string.loading_data));
                            progress.show();

                            sendingDeletePending = false;

                            SQLite.delete().from(DBPendingPerformance.class).where(DBPendingPerformance_Table.prescriptionId.eq(prescription.getId())).async().execute();

                            if (NetworkUtils.isNetworkAvailable(getActivity())) {

                                ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_DELETE, new RemindersDeletePetition(prescription.getId(), lastApiAll), getActivity());

                                prescription.delete();
                            } else {
                                prescription.setPendingDelete(true);
                                prescription.save();
                            }
                        }
                        else{
                            SQLite.delete().from(DBPendingPerformance.class).where(DBPendingPerformance_Table.prescriptionId.eq(prescription.getId())).async().execute();
                            SQLite.delete().from(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(prescription.getId())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().execute();
                            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq(prescription.getId())).async().execute();
                            prescription.delete();
                        }

                        PendingPrescriptionsEditService.cleanup();

                        generateRows();

                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        // A type other than 1 or 2 gives a dialog with an empty message and no buttons.
        builder.setMessage(message);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Subscribe
    public void onEvent(PrescriptionDeletedTimeoutEvent event){
        // After the user confirms the deletion notice, the day is reloaded with fromtimeout set,
        // so no device sync follows.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.app_name_short));
        builder.setMessage(getString(R.string.prescription_deleted));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                fromtimeout = true;
                DateTime timeMin = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(0).withMinuteOfHour(1).withSecondOfMinute(0).withMillisOfSecond(0);
                DateTime timeMax = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                selectRemindersByDate(timeMin,timeMax);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Subscribe
    public void onEvent(PrescriptionDeletedEvent event){
        // True when the reply belongs to the upload chain; false for a delete sent outside it, as
        // from pendingError's delete button.
        if(sendingDeletePending) {

            if (event.getErrorCode() >= 0) {
                if (event.isDeleted()) {
                    PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance()).edit().putLong("last_prescription_modified"+DagaApplication.getInstance().getActualUser().getToken(), new DateTime().getMillis()).commit();
                    if (PendingDeletesService.prescriptionsPending() >= 1) {
                        // The non-negative code is passed to prepareNext. When no further delete
                        // is sent, the service is cleared and the edit step starts.
                        PendingDeletesService.prepareNext(event.getErrorCode());
                        boolean isPending = PendingDeletesService.sendNext(getActivity());

                        if(!isPending){
                            PendingDeletesService.clear();

                            sendingDeletePending = false;
                            checkAndSendPendingEdit();
                        }
                    } else {
                        PendingDeletesService.clear();

                        sendingDeletePending = false;
                        checkAndSendPendingEdit();
                    }
                }
                //  not Deleted
                else {
                    // A failed delete is resent once. On a second failure, or if the resend sends
                    // nothing, the edit step starts.
                    if (alreadyTried) {
                        checkAndSendPendingEdit();
                        sendingDeletePending = false;
                    } else{
                        alreadyTried = true;

                        if (!PendingDeletesService.sendNext(getActivity())) {
                            PendingDeletesService.clear();
                            sendingDeletePending = false;

                            checkAndSendPendingEdit();
                        }
                        sendingPrescrPending = true;
                    }

                }
            }

            else {
                // A negative code removes the head prescription locally: its reminders first,
                // then, in the callback, its contacts and the row itself. The chain then continues
                // with edits rather than with the remaining deletes.
                if(progress!=null) {
                    progress.dismiss();
                }
                if (!PendingDeletesService.getPrescriptions().isEmpty()) {
                    final DBPrescription pre = PendingDeletesService.getPrescriptions().get(0);

                    SQLite.delete().from(DBReminder.class).where(DBReminder_Table.prescriptionId.eq(pre.getId())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                        @Override
                        public void onQueryResult(QueryTransaction<DBReminder> transaction, @NonNull CursorResult<DBReminder> tResult) {
                            SQLite.delete().from(DBContact.class).where(DBContact_Table.prescriptionId.eq(pre.getId())).async().execute();
                            pre.delete();
                            PendingDeletesService.getPrescriptions().remove(0);
                            checkAndSendPendingEdit();
                        }
                    }).execute();
                }
            }
        }
        else {
            // A successful single delete clears MustChange and stamps LastLocalDelete. That stamp
            // lets ChangesPublishedEvent skip a full download for changes published before this
            // delete.
            if(event.getErrorCode()>=0){

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DagaApplication.getInstance());

                DateTime now = new DateTime();
                prefs.edit().putBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),false).putLong("LastLocalDelete"+DagaApplication.getInstance().getActualUser().getToken() , now.getMillis()).commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.app_name_short));
                builder.setMessage(getString(R.string.prescription_deleted));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(progress!=null) {
                            progress.dismiss();
                        }
                        else{
                            progress = new ProgressDialog(getActivity());
                        }

                        // The refresh after confirming is marked manual, so the beginConnection it
                        // ends in skips the automatic early returns and reports when there is
                        // nothing to sync.
                        manualConnection = true;

                        progress.setMessage(getString(R.string.obtaining_data));
                        progress.setCanceledOnTouchOutside(false);
                        progress.show();

                        if (DagaApplication.getInstance().getActualUser() != null) {
                            DagaApplication.getInstance().getActualUser();

                            DateTime timeMin = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(0).withMinuteOfHour(1).withSecondOfMinute(0).withMillisOfSecond(0);
                            DateTime timeMax = new DateTime().withYear(DateUtils.getCurrDate().getYear()).withMonthOfYear(DateUtils.getCurrMonth()).withDayOfMonth(DateUtils.getSelectedDay() + 1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                            selectRemindersByDate(timeMin,timeMax);
                            updatingDB = false;
                        } else {
                            Log.w("PILLS", "NO CURRENT USER");
                        }

                        dialog.dismiss();



                        clicked = false;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            else {
                // A failed single delete restarts the whole upload chain from the delete step.
                if(progress!=null) {
                    progress.dismiss();
                }
                checkAndSendDeletePending();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
