/*
 * Sends REST requests to the server whose base URL comes from the URL_REST_SERVER string resource,
 * and turns each JSON reply into local DBFlow rows, SharedPreferences flags and EventBus events.
 * post and get share one static AsyncHttpClient and a static Context that each call overwrites.
 * Both route a successful JSONObject reply to parseResponseObjects, which switches on the ApiTag,
 * while failures and retries post timeout events and can mark the server as down. Large replies
 * (all prescriptions, reminder months or ranges, reminder status) are passed as strings to
 * AsyncTask subclasses that reconcile them with the database in the background and post a
 * completion event from onPostExecute. ApiTag pairs each request kind with a path suffix, and
 * ErrorCode names values of the reply's numeric "error" field.
 */
package es.zenravia.daga.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.fragments.devices.ProgressUpdateEvent;
import es.zenravia.daga.utils.GsonUtils;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.models.Contact;
import es.zenravia.daga.utils.models.EventBusEvents.ChangesPublishedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.ConfigurationRecievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.ConfigurationSentEvent;
import es.zenravia.daga.utils.models.EventBusEvents.GetOximeterRegistryEvent;
import es.zenravia.daga.utils.models.EventBusEvents.MeasurementsLPMRetrievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.MeasurementsSpO2RetrievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterMailSentEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PendingPerformanceSentEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionCreateTimeoutEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionCreatedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionDeletedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionEditTimeoutEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionEditedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionFirstChangeRecieved;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionInfoRecievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionLoadedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.RemindersCalendarLoadEvent;
import es.zenravia.daga.utils.models.EventBusEvents.RemindersDateRecievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.RemindersForStatusLoadEvent;
import es.zenravia.daga.utils.models.MeasurementLpm;
import es.zenravia.daga.utils.models.MeasurementSpo2;
import es.zenravia.daga.utils.models.OximeterSendRecord;
import es.zenravia.daga.utils.models.Prescription;
import es.zenravia.daga.utils.models.Reminder;
import es.zenravia.daga.utils.models.Services.OximeterDataService;
import es.zenravia.daga.utils.models.Services.PillTakerManager;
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
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the shared client and Context, so callers use only the static methods and
 * never create an instance.
 */
public class ApiManager {
    /**
     * Log tag used when each parsed oximeter statistic entry is logged.
     */
    private static final String TAG = ApiManager.class.getSimpleName();
    /**
     * One client serves every request. post and get each reset its timeout before sending, so the
     * value in force is whatever the most recent call set.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Context from the latest post or get call. parseResponseObjects and all three AsyncTasks read
     * it later to open SharedPreferences and resources, so it belongs to whichever call ran last,
     * not necessarily the call whose reply is being handled.
     */
    private static Context context;


    /**
     * Sends jsonParams as the JSON body to the base URL plus the tag's suffix, with no path
     * parameters. The reply is handled asynchronously through the handler below, so the method
     * returns before anything is parsed.
     */
    public static void post(final ApiTag tag, Object jsonParams, Context cont) {
        // Thirty seconds for posts. This is twice the fifteen seconds get uses, and because the
        // client is shared, the value also applies to later gets until one of them resets it.
        client.setTimeout(30000);
        context = cont;
        StringEntity entity;

        // For POST_OXIMETER_SETTINGS the caller must pass a String that already holds the JSON
        // text. Any other type makes the cast throw ClassCastException before the request is sent.
        if (tag == ApiTag.POST_OXIMETER_SETTINGS) {
            String oximetersettings = (String) jsonParams;
            entity = new StringEntity(oximetersettings, "UTF-8");
        } else {
            // Every other tag has its object serialized by GsonUtils, so jsonParams must be a
            // Gson-serializable model.
            entity = new StringEntity(GsonUtils.toJson(jsonParams), "UTF-8");
        }
        // Marks the body as JSON in addition to the content type argument passed to client.post
        // below.
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        // The base URL is read per request from resources, so it can change between builds without
        // code changes here.
        String URL_REST_SERVER = DagaApplication.getInstance().getResources().getString(R.string.URL_REST_SERVER);

        // Full URL is base plus tag.getApiUrl(). For example, POST_PRESCRIPTION_EDIT goes to base
        // + "/prescription/update".
        client.post(cont, URL_REST_SERVER + tag.getApiUrl(), entity, "application/json", new JsonHttpResponseHandler() {

            // JsonHttpResponseHandler calls this overload when the error body parsed as a JSON
            // object. Whatever the HTTP status, the failure is reported as a timeout. Create and
            // edit get their own timeout events, and the two status-polling tags also flag the
            // server as down.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("TIMEOUT", "Connection timeout !");
                // Only CHECK_SERVER_STATUS and GET_PRESCRIPTION_LAST_CH change NetworkUtils'
                // server flag on failure. A failure on any other tag leaves the flag as it was.
                switch (tag) {
                    case POST_PRESCRIPTION_NEW:
                        EventBus.getDefault().post(new PrescriptionCreateTimeoutEvent());
                        break;
                    case POST_PRESCRIPTION_EDIT:
                        EventBus.getDefault().post(new PrescriptionEditTimeoutEvent());
                        break;
                    case CHECK_SERVER_STATUS:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    case GET_PRESCRIPTION_LAST_CH:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    default:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        break;
                }
            }

            // Same mapping as the JSONObject overload. This variant runs when the error body
            // parsed as a JSON array.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Log.e("TIMEOUT", "Connection timeout !");
                switch (tag) {
                    case POST_PRESCRIPTION_NEW:
                        EventBus.getDefault().post(new PrescriptionCreateTimeoutEvent());
                        break;
                    case POST_PRESCRIPTION_EDIT:
                        EventBus.getDefault().post(new PrescriptionEditTimeoutEvent());
                        break;
                    case CHECK_SERVER_STATUS:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    case GET_PRESCRIPTION_LAST_CH:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    default:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        break;
                }
            }

            // Same mapping again. This variant runs when the error body is not JSON or there is no
            // body, as with a connection timeout.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("TIMEOUT", "Connection timeout !");
                switch (tag) {
                    case POST_PRESCRIPTION_NEW:
                        EventBus.getDefault().post(new PrescriptionCreateTimeoutEvent());
                        break;
                    case POST_PRESCRIPTION_EDIT:
                        EventBus.getDefault().post(new PrescriptionEditTimeoutEvent());
                        break;
                    case CHECK_SERVER_STATUS:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    case GET_PRESCRIPTION_LAST_CH:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    default:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        break;
                }
            }


            // Nothing is signalled when the request starts. Screens learn about progress only
            // through the events posted on completion.
            @Override
            public void onStart() {
            }

            // A successful reply whose body is plain text is dropped: no event is posted and the
            // server flag is not touched.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            }

            // A successful reply whose top level is a JSON array is dropped too. Every endpoint
            // handled here must answer with a JSON object.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            // The only success path that does work. parseResponseObjects marks the server up and
            // dispatches on the tag.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parseResponseObjects(tag, response);
            }

            // Each automatic retry is reported immediately as a timeout and marks the server down.
            // A later successful reply sets the flag back to up in parseResponseObjects.
            @Override
            public void onRetry(int retryNo) {
                EventBus.getDefault().post(new ConnectionTimeoutEvent());
                NetworkUtils.setServerUp(false);
            }
        });
    }

    /**
     * Sends a GET whose arguments travel only in the URL path. jsonParams is serialized with Gson,
     * reparsed as a JSONObject and turned into path segments by decodeParams. For example,
     * GET_PRESCRIPTION_INFO with idPrescription 42 requests base + "/prescription/get/42".
     */
    public static void get(final ApiTag tag, Object jsonParams, Context cont) {
        context = cont;
        // Stays empty if serialization or decoding throws, so the request then goes to the bare
        // endpoint with no path parameters.
        String filters = "";

        try {
            // Round-tripping through Gson lets callers pass any model object, whose field names
            // then become the keys decodeParams looks up.
            JSONObject json = new JSONObject(GsonUtils.toJson(jsonParams));
            filters = decodeParams(tag, json);
        } catch (Exception e) {
            e.printStackTrace();

        }
        String URL_REST_SERVER = DagaApplication.getInstance().getResources().getString(R.string.URL_REST_SERVER);
        // Fifteen seconds for gets. This also changes the timeout of the shared client for any
        // post sent later.
        client.setTimeout(15000);

        // No query parameters are passed, and the content type argument is sent even though a GET
        // has no body.
        client.get(cont, URL_REST_SERVER + tag.getApiUrl() + filters, null, "application/json", new JsonHttpResponseHandler() {


            // Same retry handling as in post: each retry counts as a timeout and flags the server
            // down.
            @Override
            public void onRetry(int retryNo) {
                EventBus.getDefault().post(new ConnectionTimeoutEvent());
                NetworkUtils.setServerUp(false);
            }


            // Successful JSONObject replies follow the same path as in post.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parseResponseObjects(tag, response);
            }

            // Both branches delegate to the library parser, so a null body only adds a console
            // line. The library's own handling of an empty body then decides which callback runs.
            @Override
            protected Object parseResponse(byte[] responseBody) throws JSONException {
                if (responseBody == null) {
                    System.out.println("Connection timeout !");
                    return super.parseResponse(responseBody);
                } else {
                    return super.parseResponse(responseBody);
                }
            }

            // Same failure mapping as in post, repeated here because the handler is a separate
            // anonymous class.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("TIMEOUT", "Connection timeout !");
                switch (tag) {
                    case POST_PRESCRIPTION_NEW:
                        EventBus.getDefault().post(new PrescriptionCreateTimeoutEvent());
                        break;
                    case POST_PRESCRIPTION_EDIT:
                        EventBus.getDefault().post(new PrescriptionEditTimeoutEvent());
                        break;
                    case CHECK_SERVER_STATUS:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    case GET_PRESCRIPTION_LAST_CH:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    default:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        break;
                }
            }

            // Array-body failure variant, with the same mapping.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Log.e("TIMEOUT", "Connection timeout !");
                switch (tag) {
                    case POST_PRESCRIPTION_NEW:
                        EventBus.getDefault().post(new PrescriptionCreateTimeoutEvent());
                        break;
                    case POST_PRESCRIPTION_EDIT:
                        EventBus.getDefault().post(new PrescriptionEditTimeoutEvent());
                        break;
                    case CHECK_SERVER_STATUS:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    case GET_PRESCRIPTION_LAST_CH:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    default:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        break;
                }
            }

            // Text or missing-body failure variant, which is the one reached on a real connection
            // timeout.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("TIMEOUT", "Connection timeout !");
                switch (tag) {
                    case POST_PRESCRIPTION_NEW:
                        EventBus.getDefault().post(new PrescriptionCreateTimeoutEvent());
                        break;
                    case POST_PRESCRIPTION_EDIT:
                        EventBus.getDefault().post(new PrescriptionEditTimeoutEvent());
                        break;
                    case CHECK_SERVER_STATUS:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    case GET_PRESCRIPTION_LAST_CH:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        NetworkUtils.setServerUp(false);
                        break;
                    default:
                        EventBus.getDefault().post(new ConnectionTimeoutEvent());
                        break;
                }
            }

            // Nothing is signalled when the request starts.
            @Override
            public void onStart() {
            }

            // Plain-text success bodies are ignored here as well.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            }

            // Top-level JSON array replies are ignored, so list endpoints must wrap their data in
            // an object under "object".
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }
        });
    }

    /**
     * Any parsed JSONObject proves the server answered, so the up flag is set before dispatching.
     * Tags without a case below, such as POST_SEND_MAILS_RANGE_S, do nothing beyond that flag and
     * post no event.
     */
    private static void parseResponseObjects(final ApiTag tag, JSONObject response) {
        NetworkUtils.setServerUp(true);
        int error;
        switch (tag) {
            // error starts at 0, so a reply with no "error" field counts as success. Any value of
            // 0 or more is success and is forwarded with the event; a negative value, such as -2
            // for AUTH_ERROR, is failure.
            case POST_PRESCRIPTION_NEW:
                error = 0;
                try {
                    error = response.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error >= 0)
                    EventBus.getDefault().post(new PrescriptionCreatedEvent(true, error));
                else
                    EventBus.getDefault().post(new PrescriptionCreatedEvent(false, error));

                break;

            // Stricter than create: only exactly ErrorCode.OK (0) counts as success. A positive
            // value such as 3 is forwarded as a failure.
            case POST_PRESCRIPTION_EDIT:
                error = 0;
                try {
                    error = response.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error == ErrorCode.OK.getCode())
                    EventBus.getDefault().post(new PrescriptionEditedEvent(error, true));
                else {
                    EventBus.getDefault().post(new PrescriptionEditedEvent(error, false));
                }
                break;

            // The body of a status reply is not read. Getting any JSON object back is enough to
            // report status 0 and keep the server marked up.
            case CHECK_SERVER_STATUS:

                NetworkUtils.setServerUp(true);
                EventBus.getDefault().post(new ServerStatusEvent(0));
                break;
            // Compares the server's last-change time with the one stored for the current user and
            // sets the per-user MustChange and FirstChange flags that later sync steps read.
            case GET_PRESCRIPTION_LAST_CH:
                error = -1;
                try {
                    error = response.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                long updateDate = 0;
                try {
                    // Throws JSONException when "object" or "lastdate" is missing, which sends
                    // control to the catch below. The DateTime round trip keeps the same
                    // millisecond value.
                    updateDate = response.getJSONObject("object").getLong("lastdate");
                    DateTime updateDateDT = new DateTime(updateDate);
                    updateDate = updateDateDT.getMillis();
                    Log.e("LastChange", updateDateDT.toString());
                    String userTok = DagaApplication.getInstance().getActualUser().getToken();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // Keys are suffixed with the user token so that several accounts on one device
                    // keep separate sync state. 0 means nothing has been stored yet.
                    long localValue = sp.getLong("LastChange-" + userTok, 0);
                    DateTime localDT = new DateTime(localValue);
                    Log.e("lastLocalChange ", localDT.toString());
                    // First sync for this user: the server time is stored, and both MustChange and
                    // FirstChange are set so the next loads run as a first login.
                    // RemindersLongOperation and RemindersStatusLongOperation clear FirstChange
                    // when they finish.
                    if (localValue == 0) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("LastChange-" + userTok, updateDate);
                        editor.putBoolean("MustChange-" + userTok, true);
                        editor.putBoolean("FirstChange-" + userTok, true);
                        editor.commit();
                        Log.e("LastChange", "First time opening app");
                    } else {
                        // Nothing newer on the server. For example, local 5000 and server 5000
                        // give MustChange false. The stored value is overwritten with the server
                        // time even when the local one is larger.
                        if (localValue >= updateDate) {

                            SharedPreferences.Editor editor = sp.edit();
                            editor.putLong("LastChange-" + userTok, updateDate);
                            editor.putBoolean("MustChange-" + userTok, false);
                            editor.putBoolean("FirstChange-" + userTok, false);
                            editor.commit();
                            Log.e("LastChange", "Still same date");
                        } else {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putLong("LastChange-" + userTok, updateDate);
                            editor.putBoolean("MustChange-" + userTok, true);
                            editor.putBoolean("FirstChange-" + userTok, false);
                            editor.commit();
                            Log.e("LastChange", "new changes!");
                        }
                    }

                } catch (JSONException e) {
                    // If the date cannot be read, a reload is forced by setting MustChange.
                    // LastChange and FirstChange keep their previous values.
                    e.printStackTrace();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    Log.e("LastChange", "ERR LAST CHANGE PARSE");
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("MustChange-" + DagaApplication.getInstance().getActualUser().getToken(), true);
                    editor.commit();
                    Log.e("LastChange", "checking changes, error parsing last date!");
                }

                // Posted on every path through this case, so listeners can always read the freshly
                // written flags.
                EventBus.getDefault().post(new ChangesPublishedEvent());
                break;
            // Merges the reminders the server returns for one prescription and date range into the
            // local reminder table. New rows are added only when the user has no reminders stored
            // at all; otherwise matching future rows are updated.
            case GET_REMINDERS_DATE:
                final List<Reminder> rems = new ArrayList<>();
                try {
                    JSONArray jsonArray = response.getJSONArray("object");
                    Gson gson = new Gson();
                    // An empty list still produces RemindersDateRecievedEvent. The return leaves
                    // parseResponseObjects, which has the same effect as the break at the end of
                    // this case.
                    if (jsonArray.length() == 0) {
                        EventBus.getDefault().post(new RemindersDateRecievedEvent());
                        return;
                    }
                    // Each non-null reminder starts its own asynchronous query. The completion
                    // event is therefore posted once per reminder, from each query callback,
                    // rather than once for the whole reply.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final Reminder r = gson.fromJson(jsonArray.getJSONObject(i).toString(), Reminder.class);
                        if (r != null) {
                            // The query filters only by user token, so every stored reminder of
                            // the user is compared against this server reminder.
                            SQLite.select()
                                    .from(DBReminder.class)
                                    .where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                    .async()
                                    .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                                        @Override
                                        public void onListQueryResult(QueryTransaction transaction, List<DBReminder> tResult) {

                                            if (tResult != null) {
                                                // When the user has no local reminders yet, the
                                                // server reminder is stored directly with its state.
                                                if (tResult.isEmpty()) {
                                                    DBReminder dbReminder = new DBReminder(r.getIdReminder(), r.getIdPrescripion(), r.getName(), r.getDescription(), r.getColour(), r.getDatereminder(), r.getState(), DagaApplication.getInstance().getActualUser().getToken(), false, false, false);
                                                    dbReminder.save();
                                                } else {
                                                    // Rows that already lie in the past are skipped so
                                                    // their recorded state is never overwritten. The
                                                    // others match when year, month, day, hour and
                                                    // minute agree, which ignores seconds. For example,
                                                    // 10:30:45 locally matches 10:30:00 from the server.
                                                    for (DBReminder re : tResult) {
                                                        DateTime inDB = new DateTime(re.getReminderTime());
                                                        DateTime inSRV = new DateTime(r.getDatereminder());
                                                        if (new DateTime(re.getReminderTime()).isBeforeNow())
                                                            continue;
                                                        if (inDB.getYear() == inSRV.getYear()
                                                                && inDB.getMonthOfYear() == inSRV.getMonthOfYear()
                                                                && inDB.getDayOfMonth() == inSRV.getDayOfMonth()
                                                                && inDB.getHourOfDay() == inSRV.getHourOfDay()
                                                                && inDB.getMinuteOfHour() == inSRV.getMinuteOfHour()) {
                                                            re.setColor(r.getColour());
                                                            re.setName(r.getName());
                                                            re.setDescription(r.getDescription());
                                                            re.setState(r.getState());
                                                            re.save();
                                                        }
                                                    }

                                                }

                                            }
                                            EventBus.getDefault().post(new RemindersDateRecievedEvent());
                                        }
                                    }).execute();
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON the completion event is still posted so waiting screens do
                    // not hang. Reminders parsed before the error have already started their
                    // queries.
                    e.printStackTrace();
                    EventBus.getDefault().post(new RemindersDateRecievedEvent());
                }
                break;

            // The reply is passed as a string and reparsed in the background task, so the large
            // merge does not run in this callback.
            case GET_REMINDERS_MONTH:
                RemindersLongOperation rlo = new RemindersLongOperation();
                rlo.execute(response.toString());
                break;
            case GET_PRESCRIPTION_ALL:
                // The progress message is posted before the background parse starts, so the screen
                // can show it while the task runs.
                ProgressUpdateEvent pue = new ProgressUpdateEvent(context.getString(R.string.loading_prescriptions));
                EventBus.getDefault().post(pue);
                PrescriptionsLongOperation plo = new PrescriptionsLongOperation();
                plo.execute(response.toString());
                break;
            // A range reply has the same shape as a month reply and uses the same task.
            case GET_REMINDERS_RANGE:
                RemindersLongOperation rlo2 = new RemindersLongOperation();
                rlo2.execute(response.toString());
                break;
            // Stores one prescription fetched by id, re-points reminders from a local row with the
            // same start time, and replaces its contacts. The event is posted even when parsing
            // failed, with a null prescription.
            case GET_PRESCRIPTION_INFO:
                Gson gson = new Gson();
                Prescription pInfo = null;
                try {
                    pInfo = gson.fromJson(response.getJSONObject("object").toString(), Prescription.class);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The fallback repeats the same parse. If "object" is missing it throws again,
                    // and pInfo stays null.
                    try {
                        response.getJSONObject("object");
                        pInfo = gson.fromJson(response.getJSONObject("object").toString(), Prescription.class);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                if (pInfo != null) {
                    // The local row is looked up by start time and user token, not by id, so it is
                    // found even when it was stored under another id.
                    DBPrescription oldPrscr = SQLite.select()
                            .from(DBPrescription.class)
                            .where(DBPrescription_Table.startTime.eq(pInfo.getInitialDate()))
                            .and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                            .querySingle();

                    if (oldPrscr != null) {
                        // Reminders of that local row are moved to the server's prescription id
                        // before the row is saved again, so they stay attached to it.
                        SQLite.update(DBReminder.class)
                                .set(DBReminder_Table.prescriptionId.eq(pInfo.getIdPrescripion()))
                                .where(DBReminder_Table.prescriptionId.eq(oldPrscr.getId()))
                                .and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                .execute();
                    }
                    // The prescription is saved from the server values under the current user's
                    // token.
                    DBPrescription aux = new DBPrescription(pInfo.getIdPrescripion(), pInfo.getColour(), pInfo.getName(), pInfo.getDescription(), pInfo.getInitialDate(), pInfo.getEndDate(), 0, pInfo.getRepetition(), DagaApplication.getInstance().getActualUser().getToken(), false, false, false);
                    aux.save();
                    // Contacts are replaced wholesale: every contact under the server id is
                    // deleted before the cleaned list is inserted. Calling this twice leaves no
                    // duplicates.
                    SQLite.delete()
                            .from(DBContact.class)
                            .where(DBContact_Table.prescriptionId.eq(pInfo.getIdPrescripion()))
                            .execute();

                    for (Contact c : pInfo.getContactsClean()) {
                        DBContact dbAux = new DBContact(pInfo.getIdPrescripion(), c.getName(), c.getEmail());
                        dbAux.save();
                    }
                }
                PrescriptionInfoRecievedEvent prie = new PrescriptionInfoRecievedEvent(pInfo);
                EventBus.getDefault().post(prie);

                break;


            // Same rule as edit: only error 0 counts as deleted, and other values are forwarded as
            // failures.
            case POST_PRESCRIPTION_DELETE:
                error = 0;
                try {
                    error = response.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error == ErrorCode.OK.getCode())
                    EventBus.getDefault().post(new PrescriptionDeletedEvent(error, true));
                else {
                    EventBus.getDefault().post(new PrescriptionDeletedEvent(error, false));
                }
                break;
            // Records in the "Performance" preferences when this check happened, before the reply
            // is read, so the time is stored whatever the outcome.
            case POST_REMINDERS_STATE_SET:
                SharedPreferences.Editor editor = context.getSharedPreferences("Performance", 0).edit();
                editor.putLong("lastPerformanceCheck",new DateTime().getMillis());
                editor.commit();
                editor.apply();
                try {
                    error = response.getInt("error");
                    // Maps the server code to the two event flags: 0 or more, and -10, give (true,
                    // false); -9 gives (false, true); any other negative value gives (false,
                    // false). For example, error -9 yields PendingPerformanceSentEvent(false,
                    // true).
                    if (error >= 0) {
                        EventBus.getDefault().post(new PendingPerformanceSentEvent(true, false));
                    } else {
                        if (error == -10) {
                            EventBus.getDefault().post(new PendingPerformanceSentEvent(true, false));
                        } else if (error == -9)
                            EventBus.getDefault().post(new PendingPerformanceSentEvent(false, true));
                        else
                            EventBus.getDefault().post(new PendingPerformanceSentEvent(false, false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable reply counts as a plain failure, with both flags false.
                    EventBus.getDefault().post(new PendingPerformanceSentEvent(false, false));
                }

                break;
            // Both registry tags share this handling, and success is any error value of 0 or more.
            case POST_OXIMETER_REGISTRY_EXTENDED:
            case POST_OXIMETER_REGISTRY:
                try {
                    error = response.getInt("error");
                    if (error >= 0) {
                        EventBus.getDefault().post(new OximeterRegistryCreatedEvent(true));
                    } else {
                        EventBus.getDefault().post(new OximeterRegistryCreatedEvent(false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new OximeterRegistryCreatedEvent(false));
                    // Leaves the switch early after reporting failure. The break below is reached
                    // only on the normal path.
                    break;
                }

                break;
            // Saves each returned measurement record locally under the current user's token and
            // posts the list of records that were built.
            case GET_OXIMETER_REGISTRY:
                List<OximeterSendRecord> lmr = new ArrayList<OximeterSendRecord>();


                try {
                    JSONArray jsonArray = response.getJSONArray("object");
                    Log.e("DEBUG-JSON", response.toString());
                    Gson g = new Gson();
                    OximeterSendRecord mi;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // A record that fails to build or save is skipped without logging, so
                            // one bad entry does not discard the rest.
                            mi = new OximeterSendRecord(jsonArray.getJSONObject(i).toString());
                            mi.setToken(DagaApplication.getInstance().getActualUser().getToken());
                            OximeterDataService.saveMeasurementToDb(mi, false);
                            lmr.add(mi);
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The fetch time is stored per user only when at least one record was kept. An
                // empty reply leaves the previous lastOxiDate value.
                if (lmr.size() > 0) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    String userTok = DagaApplication.getInstance().getActualUser().getToken();
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putLong("lastOxiDate_" + userTok, new DateTime().getMillis());
                    edit.commit();
                    edit.apply();
                }
                // Posted even when the list is empty or the array was missing.
                EventBus.getDefault().post(new GetOximeterRegistryEvent(lmr));
                break;
            case GET_OXIMETER_SETTINGS:
                ConfigurationRecievedEvent crevent;
                try {
                    Gson gsonOximeterApp = new Gson();
                    JSONObject oximeterData = response.getJSONObject("object");

                    // The "object" payload is deserialized directly into the event class, so its
                    // JSON field names must match that class's fields.
                    crevent = gsonOximeterApp.fromJson(
                            oximeterData.toString(), ConfigurationRecievedEvent.class);

                    EventBus.getDefault().post(crevent);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a missing payload, listeners still get an event, built from two empty
                    // lists.
                    EventBus.getDefault().post(new ConfigurationRecievedEvent(new ArrayList<>(), new ArrayList<>()));
                }

                break;
            // Collects SpO2 statistic points for a chart. On malformed JSON, the points parsed so
            // far are posted.
            case GET_OXIMETER_SPO2_STATISTICS:
                List<MeasurementSpo2> rspo2 = new ArrayList<MeasurementSpo2>();

                try {
                    JSONArray jsonArray = response.getJSONArray("object");
                    Gson g = new Gson();
                    MeasurementSpo2 r;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        r = g.fromJson(jsonArray.getJSONObject(i).toString(), MeasurementSpo2.class);
                        r.check();

                        if (r != null) {
                            rspo2.add(r);
                            Log.e(TAG, r.toString());
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new MeasurementsSpO2RetrievedEvent(rspo2));
                break;

            // Same as the SpO2 case for LPM points. Entries that Gson returns as null are skipped.
            case GET_OXIMETER_LPM_STATISTICS:
                List<MeasurementLpm> rlpm = new ArrayList<MeasurementLpm>();
                try {
                    JSONArray jsonArray = response.getJSONArray("object");
                    Gson g = new Gson();
                    MeasurementLpm r;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        r = g.fromJson(jsonArray.getJSONObject(i).toString(), MeasurementLpm.class);
                        if (r != null) {
                            rlpm.add(r);
                            Log.e(TAG, r.toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new MeasurementsLPMRetrievedEvent(rlpm));
                break;

            case POST_OXIMETER_SETTINGS:
                try {
                    // The server code is forwarded unchanged. A missing field is reported as -1,
                    // the same value as ErrorCode.SERVER_ERROR.
                    int e = response.getInt("error");
                    EventBus.getDefault().post(new ConfigurationSentEvent(e));
                } catch (JSONException e) {
                    EventBus.getDefault().post(new ConfigurationSentEvent(-1));
                    e.printStackTrace();
                }
                break;
            // Both mail tags report through OximeterMailSentEvent, with -1 when the code cannot be
            // read.
            case POST_SEND_MAILS_DATE:
            case POST_OXIMETER_RECORDS_MAIL:
                try {
                    int e = response.getInt("error");
                    EventBus.getDefault().post(new OximeterMailSentEvent(e));
                } catch (JSONException e) {
                    EventBus.getDefault().post(new OximeterMailSentEvent(-1));
                    e.printStackTrace();
                }
                break;
            // Gets the time of the earliest changed reminder. When the server gives 0 or less, the
            // stored LastChange minus seven days is used instead. A LastChange of 0 (never stored)
            // therefore gives a time seven days before the epoch.
            case GET_DATE_FIRST_REMINDER_CHANGED:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    error = response.getInt("error");
                    long lastdate = response.getJSONObject("object").getLong("lastdate");
                    if (lastdate <= 0) {
                        long localValue = sp.getLong("LastChange-" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                        DateTime localDT = new DateTime(localValue).minusDays(7);
                        lastdate = localDT.getMillis();
                    }
                    // A negative server error discards the date and posts (0, -1), even when a
                    // date was parsed.
                    if (error >= 0) {
                        EventBus.getDefault().post(new PrescriptionFirstChangeRecieved(lastdate, error));
                    } else {
                        EventBus.getDefault().post(new PrescriptionFirstChangeRecieved(0, -1));
                    }
                } catch (JSONException e) {
                    // On malformed JSON the seven-day fallback is used with error 0, so callers
                    // treat it as a usable date.
                    long localValue = sp.getLong("LastChange-" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                    DateTime localDT = new DateTime(localValue).minusDays(7);
                    long date = localDT.getMillis();
                    EventBus.getDefault().post(new PrescriptionFirstChangeRecieved(date, 0));
                    e.printStackTrace();
                }
                break;
            // Status replies are merged in the background by RemindersStatusLongOperation.
            case GET_REMINDERS_STATUS:
                RemindersStatusLongOperation rslo = new RemindersStatusLongOperation();
                rslo.execute(response.toString());
                break;
        }

    }

    /**
     * Builds the path suffix appended to the endpoint for get. Keys are case-sensitive and must
     * match the Gson field names exactly, for example "EndDate" and, for the statistics tags,
     * "userid". A tag without a case, or a missing key, yields "".
     */
    private static String decodeParams(ApiTag tag, JSONObject params) {
        switch (tag) {
            case CHECK_SERVER_STATUS:
                try {
                    return "/" + params.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The break after a JSONException falls through to the final return of an empty
                // string.
                break;
            case GET_PRESCRIPTION_LAST_CH:
                try {
                    return "/" + params.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_REMINDERS_DATE:
                try {
                    // Example: userId "u1", initialDate 1000, EndDate 5000 and nameDrug "x" give
                    // "/u1/1000/5000/x/0". The trailing segment is always 0.
                    return "/" + params.getString("userId") + "/" + params.getLong("initialDate") + "/" + params.getLong("EndDate") + "/" + params.getString("nameDrug") + "/" + 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_REMINDERS_MONTH:
                try {
                    // Month and year are read as numbers and written in that order after the user
                    // id.
                    return "/" + params.getString("userId") + "/" + params.getLong("month") + "/" + params.getLong("year");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_PRESCRIPTION_ALL:
                try {
                    return "/" + params.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_REMINDERS_RANGE:
                try {
                    return "/" + params.getString("userId") + "/" + params.getLong("initialDate") + "/" + params.getLong("EndDate") + "/" + params.getString("nameDrug") + "/" + 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case GET_PRESCRIPTION_INFO:
                try {
                    // getInt throws if idPrescription is missing or not numeric, and the request
                    // then goes out with no id segment.
                    return "/" + params.getInt("idPrescription");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case POST_PRESCRIPTION_DELETE:
                try {
                    // Used only by get. POST_PRESCRIPTION_DELETE sent through post gets no id
                    // segment, since post never calls this method.
                    return "/" + params.getInt("idPrescription");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case GET_OXIMETER_SETTINGS:
                try {
                    return "/" + params.getString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_OXIMETER_SPO2_STATISTICS:
                try {
                    // Mixes numeric and text values: daterange must be an int, while year, month
                    // and intervaldate are read as strings. "userid" is lower case here, unlike
                    // "userId" in the reminder cases.
                    return "/" + params.getString("userid") + "/" + params.getInt("daterange") + "/" + params.getString("year") + "/" + params.getString("month") + "/" + params.getString("intervaldate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_OXIMETER_LPM_STATISTICS:
                try {
                    return "/" + params.getString("userid") + "/" + params.getInt("daterange") + "/" + params.getString("year") + "/" + params.getString("month") + "/" + params.getString("intervaldate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_DATE_FIRST_REMINDER_CHANGED:
                try {
                    // LastDateSyn is written as a raw millisecond number after the token.
                    return "/" + params.getString("token") + "/" + params.getLong("LastDateSyn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case GET_REMINDERS_STATUS:
                try {
                    // Same shape as the other "/reminders/prescription" requests, with the
                    // constant 0 at the end.
                    return "/" + params.getString("userId") + "/" + params.getLong("initialDate") + "/" + params.getLong("EndDate") + "/" + params.getString("nameDrug") + "/" + 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return "";
    }




    /**
     * Cancels every pending and running request on the shared client, interrupting those already
     * in progress. This affects all callers at once.
     */
    public static void closeClient() {
        client.cancelAllRequests(true);
    }

    /**
     * Reconciles the prescriptions stored for the current user with the full server list in three
     * passes. First it removes local rows that differ from their server counterparts. Next it
     * deletes local rows the server no longer has, unless they have pending local changes. Last,
     * in one transaction, it rebuilds contacts and reminders and saves each server prescription.
     */
    private static class PrescriptionsLongOperation extends AsyncTask< String, Void, String > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground( final String... args ) {

            Log.e("PrescriptionParse","Begin prescription parsing " + new DateTime().toString("HH:mm:ss"));

            // The only result other than "success" is "noValues", returned for an empty list. A
            // reply that cannot be parsed still ends as "success".
            String success = "success";
            JSONObject response = null;
            try {
                // If the string is not valid JSON, response stays null, jsonArray stays null, and
                // the task does nothing except return "success".
                response = new JSONObject(args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONArray jsonArray = null;
                if (response != null) {
                    jsonArray = response.getJSONArray("object");
                }
                Gson gson = new Gson();

            if (jsonArray != null) {
                // An empty server list resets the per-user entered_app time to 0 and returns
                // without touching the database, so local prescriptions are kept.
                if (jsonArray.length() == 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String token = DagaApplication.getInstance().getActualUser().getToken();
                    SharedPreferences.Editor prfsE = prefs.edit();
                    prfsE.putLong("entered_app" + token, 0);
                    prfsE.commit();
                    return "noValues";
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String token = DagaApplication.getInstance().getActualUser().getToken();
                    SharedPreferences.Editor prfsE = prefs.edit();
                    // A non-empty list stores the current time as the per-user entered_app value.
                    prfsE.putLong("entered_app" + token, new DateTime().getMillis());
                    prfsE.commit();
                }
                    Log.e("PrescriptionParse","Begin check existing to update " + new DateTime().toString("HH:mm:ss"));
                    final List<Prescription> list = new ArrayList<>();
                    final List<DBPrescription> postList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {


                        Prescription p = gson.fromJson(jsonArray.getJSONObject(i).toString(), Prescription.class);
                        // Each server prescription is looked up twice: oldL by start time and old
                        // by id. A match on start time takes priority over a match on id.
                        DBPrescription oldL = SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).and(DBPrescription_Table.startTime.eq(p.getInitialDate())).querySingle();
                        DBPrescription old = SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).and(DBPrescription_Table.id.eq(p.getIdPrescripion())).querySingle();
                        // Name and description are compared ignoring case, so a change only in
                        // case does not count as a difference. Any other field difference removes
                        // the local row so the last pass recreates it.
                        if (oldL != null) {
                            if (p.getEndDate() != oldL.getEndTime() || p.getIdPrescripion() != oldL.getId() || p.getColour() != oldL.getColor() || !p.getName().equalsIgnoreCase(oldL.getName()) || p.getRepetition() != oldL.getRepetition() || !p.getDescription().equalsIgnoreCase(oldL.getDescription()) || p.getInitialDate() != oldL.getStartTime()) {
                                // The reminders are kept and re-pointed to the server id rather
                                // than deleted, because the start time is unchanged. This update
                                // is not filtered by token.
                                SQLite.update(DBReminder.class)
                                        .set(DBReminder_Table.prescriptionId.eq(p.getIdPrescripion()))
                                        .where(DBReminder_Table.prescriptionId.eq(oldL.getId()))
                                        .execute();
                                SQLite.delete()
                                        .from(DBContact.class)
                                        .where(DBContact_Table.prescriptionId.eq(oldL.getId()))
                                        .execute();
                                oldL.delete();
                            }

                        } else {
                            // Only the id matched, so the start time differs. Reminders are
                            // deleted along with contacts and the row, because the schedule they
                            // were built from changed.
                            if (old != null) {
                                if (p.getEndDate() != old.getEndTime() || p.getIdPrescripion() != old.getId() || p.getColour() != old.getColor() || !p.getName().equalsIgnoreCase(old.getName()) || p.getRepetition() != old.getRepetition() || !p.getDescription().equalsIgnoreCase(old.getDescription()) || p.getInitialDate() != old.getStartTime()) {
                                    SQLite.delete()
                                            .from(DBReminder.class)
                                            .where(DBReminder_Table.prescriptionId.eq(old.getId()))
                                            .execute();

                                    SQLite.delete()
                                            .from(DBContact.class)
                                            .where(DBContact_Table.prescriptionId.eq(old.getId()))
                                            .execute();
                                    old.delete();
                                }
                            }
                        }
                        // Every parsed prescription is kept for the later passes, whether or not a
                        // local row was removed above.
                        list.add(p);
                    }
                    Log.e("PrescriptionParse","Finish check if deleted from server " + new DateTime().toString("HH:mm:ss"));
                    // Reloaded after the removals above, so only rows that survived are checked
                    // against the server list.
                    List< DBPrescription > bbddPrescriptions = SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).queryList();

                    Log.e("PrescriptionParse","Begin check if deleted from server " + new DateTime().toString("HH:mm:ss"));
                    for (DBPrescription pr : bbddPrescriptions) {
                        boolean found = false;
                        for (Prescription p : list) {
                            // A local row counts as present on the server if either its start time
                            // or its id matches any server prescription.
                            if (p.getInitialDate() == pr.getStartTime() || p.getIdPrescripion() == pr.getId()) {
                                found = true;
                            }
                        }
                        if (!found) {
                            // Rows with a pending create, edit or delete have not reached the
                            // server yet, so they are kept for the next push instead of being
                            // treated as deleted remotely.
                            if (!pr.isPendingCreate() && !pr.isPendingEdit() && !pr.isPendingDelete()) {
                                Log.e("PrescriptionParse","This prescription has beem deleted from server. deleting from DB. " + new DateTime().toString("HH:mm:ss"));
                                SQLite.delete()
                                        .from(DBReminder.class)
                                        .where(DBReminder_Table.prescriptionId.eq(pr.getId()))
                                        .and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                        .execute();

                                SQLite.delete()
                                        .from(DBContact.class)
                                        .where(DBContact_Table.prescriptionId.eq(pr.getId()))
                                        .execute();

                                SQLite.delete()
                                        .from(DBPrescription.class)
                                        .where(DBPrescription_Table.id.eq(pr.getId()))
                                        .and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                        .execute();
                            }else{
                                Log.e("PrescriptionParse","This prescription is not yet in the server. Syncing on next push. " + new DateTime().toString("HH:mm:ss"));
                            }
                        }
                    }

                    Log.e("PrescriptionParse","Begin check prescr to create " + new DateTime().toString("HH:mm:ss"));
                    // All saves in this block go through the transaction's DatabaseWrapper so the
                    // rebuild is written as one batch.
                    FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {

                        @Override
                        public void execute(DatabaseWrapper databaseWrapper) {
                            for (Prescription p : list) {
                                if (p != null) {
                                    // Looked up again because the first pass may have deleted the
                                    // row. A deleted row now comes back null and takes the
                                    // fresh-insert branch below.
                                    DBPrescription oldL = SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).and(DBPrescription_Table.startTime.eq(p.getInitialDate())).querySingle();
                                    DBPrescription old = oldL;
                                    if (old == null) {
                                        old = SQLite.select().from(DBPrescription.class).where(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).and(DBPrescription_Table.id.eq(p.getIdPrescripion())).querySingle();
                                    }
                                    // Built for every prescription, but used only in the branch
                                    // where no local row exists. Its id is the server id, which
                                    // the contacts below also use.
                                    DBPrescription newR = new DBPrescription(p.getIdPrescripion(), p.getColour(), p.getName(), p.getDescription(), p.getInitialDate(), p.getEndDate(), 0, p.getRepetition(), DagaApplication.getInstance().getActualUser().getToken(), false, false, false);
                                    if (old != null) {
                                        // Contacts are replaced from the server list under the
                                        // server id. The old id's contacts are deleted first, so
                                        // none are duplicated.
                                        SQLite.delete()
                                                .from(DBContact.class)
                                                .where(DBContact_Table.prescriptionId.eq(old.getId()))
                                                .execute();
                                        List<DBContact> contacts = new ArrayList<DBContact>();
                                        for (Contact c : p.getContactsClean()) {
                                            DBContact dbc = new DBContact(newR.getId(), c.getName(), c.getEmail());
                                            contacts.add(dbc);
                                        }
                                        for (DBContact dbc : contacts) {
                                            dbc.save(databaseWrapper);
                                        }

                                        Log.e("PrescriptionParse","Begin coincidence check with DB " + new DateTime().toString("HH:mm:ss") + " ID NEW " + p.getIdPrescripion() + " ID BBDD " + old.getId());

                                        // A change in repetition, start or end changes the
                                        // reminder schedule. The old reminders are deleted and
                                        // regenerated by PillTakerManager from the updated row.
                                        if (p.getRepetition() != old.getRepetition() || p.getInitialDate() != old.getStartTime() || p.getEndDate() != old.getEndTime()) {
                                            Log.e("PrescriptionParse","REP +  START TIME + END TIME ARE DIFFERENT! " + new DateTime().toString("HH:mm:ss"));
                                            SQLite.delete()
                                                    .from(DBReminder.class)
                                                    .where(DBReminder_Table.prescriptionId.eq(old.getId()))
                                                    .and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                                    .execute();

                                            // Name, colour and id are copied from the server only
                                            // when name or colour differ. The row is then saved at
                                            // the end of the transaction through postList.
                                            if (!p.getName().equalsIgnoreCase(old.getName()) || p.getColour() != old.getColor()) {
                                                old.setName(p.getName());
                                                old.setColor(p.getColour());
                                                if (p.getIdPrescripion() != old.getId())
                                                    old.setId(p.getIdPrescripion());
                                            }
                                            Log.e("PrescriptionParse","Begin generating his reminders " + new DateTime().toString("HH:mm:ss"));
                                            PillTakerManager.generateRemindersFromOnline(old,databaseWrapper);
                                            Log.e("PrescriptionParse","Finish generating his reminders " + new DateTime().toString("HH:mm:ss"));
                                            postList.add(old);

                                        } else {
                                            Log.e("PrescriptionParse","REP +  START TIME + END TIME ARE EQUAL " + new DateTime().toString("HH:mm:ss"));
                                            // Same schedule, name and colour: only the id may need
                                            // updating, and existing reminders are left as they
                                            // are.
                                            if (p.getName().equalsIgnoreCase(old.getName()) && p.getColour() == old.getColor()) {
                                                if (p.getIdPrescripion() != old.getId())
                                                    old.setId(p.getIdPrescripion());
                                                postList.add(old);
                                            } else {
                                                old.setName(p.getName());
                                                old.setColor(p.getColour());
                                                List<DBReminder> rems;
                                                // Queried by the old id before setId below changes
                                                // it, so the reminders found are the ones to move to
                                                // the new id.
                                                rems = SQLite.select()
                                                        .from(DBReminder.class)
                                                        .where(DBReminder_Table.prescriptionId.eq(old.getId()))
                                                        .and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                                        .queryList();
                                                if (p.getIdPrescripion() != old.getId())
                                                    old.setId(p.getIdPrescripion());
                                                // If a renamed prescription has no reminders yet,
                                                // they are generated from scratch; otherwise each
                                                // one is recoloured, renamed and attached to the new
                                                // id.
                                                if (rems.isEmpty()) {
                                                    Log.e("PrescriptionParse","Begin generating his reminders " + new DateTime().toString("HH:mm:ss"));
                                                    PillTakerManager.generateRemindersFromOnline(old,databaseWrapper);
                                                    Log.e("PrescriptionParse","Finish generating his reminders " + new DateTime().toString("HH:mm:ss"));
                                                    postList.add(old);
                                                } else {
                                                    Log.e("PrescriptionParse","Updating values of his reminders " + new DateTime().toString("HH:mm:ss"));
                                                    for (DBReminder r : rems) {
                                                        r.setColor(p.getColour());
                                                        r.setName(p.getName());
                                                        r.setPrescriptionId(old.getId());
                                                        r.save(databaseWrapper);
                                                    }
                                                    postList.add(old);
                                                }
                                            }
                                        }
                                    } else {
                                        // No local row was found. Any stray reminders, contacts or
                                        // prescription under the server id are cleared first, then
                                        // contacts are inserted and reminders generated.
                                        SQLite.delete()
                                                .from(DBReminder.class)
                                                .where(DBReminder_Table.prescriptionId.eq(newR.getId()))
                                                .and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                                .execute();

                                        SQLite.delete()
                                                .from(DBContact.class)
                                                .where(DBContact_Table.prescriptionId.eq(newR.getId()))
                                                .execute();

                                        SQLite.delete()
                                                .from(DBPrescription.class)
                                                .where(DBPrescription_Table.id.eq(newR.getId()))
                                                .and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                                                .execute();
                                        List<DBContact> contacts = new ArrayList<DBContact>();
                                        for (Contact c : p.getContactsClean()) {
                                            DBContact dbc = new DBContact(newR.getId(), c.getName(), c.getEmail());
                                            contacts.add(dbc);
                                        }
                                        for (DBContact dbc : contacts) {
                                            dbc.save(databaseWrapper);
                                        }
                                        postList.add(newR);
                                        Log.e("PrescriptionParse","Begin generating his reminders " + new DateTime().toString("HH:mm:ss"));
                                        PillTakerManager.generateRemindersFromOnline(newR,databaseWrapper);
                                        Log.e("PrescriptionParse","Finish generating his reminders " + new DateTime().toString("HH:mm:ss"));
                                    }
                                }

                            }
                            Log.e("PrescriptionParse","Begin storing prescriptions to DB " + new DateTime().toString("HH:mm:ss"));
                            // Prescription rows are saved last, after their contacts and reminders
                            // have been written in the same transaction.
                            for (DBPrescription pr : postList) {

                                pr.save(databaseWrapper);
                            }
                        }
                    });
                    Log.e("PrescriptionParse","Finish storing prescriptions to DB " + new DateTime().toString("HH:mm:ss"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also reached after a JSONException partway through, so a partial merge still reports
            // success.
            return success;
        }
        @Override
        protected void onProgressUpdate( Void... values) {
        }

        /**
         * Runs on the main thread. "success" posts error 0, and any other result ("noValues")
         * posts error -1, with the first flag true in both cases.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equalsIgnoreCase("success"))
                EventBus.getDefault().post(new PrescriptionLoadedEvent(true, 0));
            else {
                EventBus.getDefault().post(new PrescriptionLoadedEvent(true, -1));
            }
        }
    }

    /**
     * Merges a month or range of server reminders into the local table. Future local reminders are
     * discarded and rebuilt, while past ones are matched by minute or id so their recorded state
     * is kept.
     */
    private static class RemindersLongOperation extends AsyncTask< String, Void, String > {
        final List<Reminder> reminders_r = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground( final String... args ) {
            String success= "success";
            JSONObject response = null;
            try {
                // Invalid JSON leaves response null, so jsonArray stays null for the code below.
                response = new JSONObject(args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONArray jsonArray = null;
                if (response != null) {
                    jsonArray = response.getJSONArray("object");
                }
                Log.e("NUM OF ITEMS", "" + jsonArray.length());

            Gson gson = new Gson();

            if (jsonArray != null) {
                if (jsonArray.length() == 0) {
                    // Whether or not the list is empty, every reminder of this user later than now
                    // is deleted, so future reminders come only from the server. Past ones remain
                    // so their states can be merged.
                    SQLite.delete()
                            .from(DBReminder.class)
                            .where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                            .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                            .execute();
                    Log.e("Reminders", "The server returns no data.");
                } else {
                    SQLite.delete()
                            .from(DBReminder.class)
                            .where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                            .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                            .execute();
                }
                // Loads the surviving reminders of the user ordered by time, newest first (false
                // means descending in DBFlow's orderBy). New matches are appended to this list as
                // they are created.
                final List<DBReminder> dbRemindersForDay = SQLite.select().from(DBReminder.class).where(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).orderBy(DBReminder_Table.reminderTime,false).queryList();
                Log.e("Reminders","TIME on batch processing begin : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    Log.e("Reminders","TIME on single processing begin : current reminder [" + i + "] " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                    Log.e("Reminders","TIME on ending save : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                    Reminder r = gson.fromJson(jsonArray.getJSONObject(i).toString(), Reminder.class);
                    if (r != null) {

                        DateTime dateR = new DateTime(r.getDatereminder());
                        // Pending performances saved with reminderId 0 were recorded before their
                        // server id was known. One at the same minute as this server reminder is
                        // given its ids and colour, and a local reminder is created with the
                        // pending status.
                        List<DBPendingPerformance> pending = SQLite.select().from(DBPendingPerformance.class).where(DBPendingPerformance_Table.reminderId.eq(0)).and(DBPendingPerformance_Table.usertoken.eq(DagaApplication.getInstance().getActualUser().getToken())).queryList();
                        for (DBPendingPerformance pPend : pending) {
                            DateTime pendDate = new DateTime(pPend.getReminderTime());
                            if (dateR.toString("yyyy-MM-dd HH:mm").equalsIgnoreCase(pendDate.toString("yyyy-MM-dd HH:mm"))) {
                                pPend.setColour(r.getColour());
                                pPend.setReminderId(r.getIdReminder());
                                pPend.setPrescriptionId(r.getIdPrescripion());
                                pPend.save();
                                DBReminder temp = new DBReminder(r.getIdReminder(), r.getIdPrescripion(), r.getName(), r.getDescription(), r.getColour(), r.getDatereminder(), pPend.getStatus(), DagaApplication.getInstance().getActualUser().getToken(), false, false, false);
                                temp.save();
                                // Added to the in-memory list so the matching loops below find it,
                                // and the server reminder updates it instead of inserting a
                                // duplicate.
                                dbRemindersForDay.add(temp);
                            }
                        }
                        // With no local reminders at all, the server reminder is inserted as it
                        // is.
                        if (dbRemindersForDay.isEmpty()) {
                            DBReminder newr = new DBReminder(r.getIdReminder(), r.getIdPrescripion(), r.getName(), r.getDescription(), r.getColour(), r.getDatereminder(), r.getState(), DagaApplication.getInstance().getActualUser().getToken(), false, false, false);
                            newr.save();
                        } else {
                            boolean isFirstLogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FirstChange-" + DagaApplication.getInstance().getActualUser().getToken(), false);
                            Iterator<DBReminder> it = dbRemindersForDay.iterator();
                            // Past reminder at the same minute keeps the lowest state
                            while(it.hasNext()) {
                                DBReminder dbr = it.next();
                                DateTime localDateR = new DateTime(dbr.getReminderTime());
                                // Applies only when the server reminder itself is in the past.
                                // Times are compared as "yyyy-MM-dd HH:mm" strings, so seconds do
                                // not matter, and only the first match is changed.
                                if (dateR.isBeforeNow() && dateR.toString("yyyy-MM-dd HH:mm").equalsIgnoreCase(localDateR.toString("yyyy-MM-dd HH:mm"))) {
                                    if (dbr.getState() > r.getState())
                                        dbr.setState(r.getState());
                                    dbr.save();
                                    break;
                                }

                            }
                            Log.e("Reminders","TIME on first loop end : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                            // Second pass: a local row matches when its minute agrees or its id
                            // equals the server id. Name, colour and description are copied, and
                            // the state only moves down. For example, local 1 and server 0 give 0,
                            // while local 0 and server 1 stay 0.
                            boolean present = false;
                            for(DBReminder dbr : dbRemindersForDay){
                                DateTime localDateIterator = new DateTime(dbr.getReminderTime());
                                if (dateR.toString("yyyy-MM-dd HH:mm").equalsIgnoreCase(localDateIterator.toString("yyyy-MM-dd HH:mm"))) {
                                    dbr.setColor(r.getColour());
                                    dbr.setName(r.getName());
                                    dbr.setDescription(r.getDescription());
                                    if (dbr.getState() > r.getState())
                                        dbr.setState(r.getState());
                                    present = true;
                                    dbr.save();
                                    break;
                                } else if (r.getIdReminder() == dbr.getId()) {
                                    dbr.setColor(r.getColour());
                                    dbr.setName(r.getName());
                                    dbr.setDescription(r.getDescription());
                                    if (dbr.getState() > r.getState())
                                        dbr.setState(r.getState());
                                    present = true;
                                    dbr.save();
                                    break;
                                }
                            }
                            // A server reminder with no match by minute or id is inserted as a new
                            // row with the server state.
                            if(!present){
                                DBReminder dbAux = new DBReminder(r.getIdReminder(),r.getIdPrescripion(),r.getName(),r.getDescription(),r.getColour(),r.getDatereminder(),r.getState(),DagaApplication.getInstance().getActualUser().getToken(),false,false,false);
                                dbAux.save();
                            }

                            Log.e("Reminders","TIME on ending save : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));

                        }
                    }
                }
            }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // FirstChange is cleared for this user once the merge ends, even after a JSON error,
            // so the next run is not treated as a first login.
            SharedPreferences.Editor prfs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prfs.putBoolean("FirstChange-"+DagaApplication.getInstance().getActualUser().getToken(), false);
            prfs.commit();
            Log.e("Reminders","TIME on batch processing end : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
            return success;
        }
        @Override
        protected void onProgressUpdate( Void... values) {
        }

        /**
         * Runs on the main thread and tells listeners the reminder data can be reloaded from the
         * database.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new RemindersCalendarLoadEvent(reminders_r));
        }
    }

    /**
     * Applies server-side states and details to local reminders that share the exact same reminder
     * time. Server reminders with state 2 are ignored, and unmatched server reminders are not
     * inserted.
     */
    private static class RemindersStatusLongOperation extends AsyncTask< String, Void, String > {
        /**
         * Server reminders, other than those with state 2, converted to DBReminder so their fields
         * can be copied.
         */
        final List<DBReminder> remsWithStatus = new ArrayList<>();
        /**
         * Local rows already updated in memory and waiting to be written in the transaction below.
         */
        final List<DBReminder> savedReminders = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground( final String... args ) {
            String success= "success";
            JSONObject response = null;
            try {
                response = new JSONObject(args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With no parsable response the merge is skipped, but the FirstChange flag is still
            // cleared below.
            if (response != null) {
                try {

                JSONArray jsonArray = response.getJSONArray("object");

                if (jsonArray != null) {

                    Gson gson = new Gson();
                    Log.e("Reminders","TIME on batch processing start : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Reminder r = gson.fromJson(jsonArray.getJSONObject(i).toString(), Reminder.class);
                        // Entries with state 2 are skipped and leave their local rows unchanged.
                        if(r.getState() != 2)
                            remsWithStatus.add(new DBReminder(r.getIdReminder(), r.getIdPrescripion(), r.getName(), r.getDescription(), r.getColour(), r.getDatereminder(), r.getState(), DagaApplication.getInstance().getActualUser().getToken(), false, false, false));
                    }
                        Log.e("Reminders","TIME on UPDATE processing start : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                        for(DBReminder r : remsWithStatus){
                            // Matching uses the exact reminder time in milliseconds plus the user
                            // token. A reminder one second off is not matched.
                            DBReminder dbBBDD = SQLite.select().from(DBReminder.class).where(DBReminder_Table.reminderTime.eq(r.getReminderTime())).and(DBReminder_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken())).querySingle();
                            if(dbBBDD != null) {
                                // The row is deleted first and then re-saved in the transaction
                                // below with the server's state, colour, name, id and description.
                                dbBBDD.delete();
                                dbBBDD.setState(r.getState());
                                dbBBDD.setColor(r.getColor());
                                dbBBDD.setName(r.getName());
                                dbBBDD.setId(r.getId());
                                dbBBDD.setDescription(r.getDescription());
                                savedReminders.add(dbBBDD);
                            }
                        }
                        Log.e("Reminders","TIME on UPDATE processing end : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                        Log.e("Reminders","TIME on SAVE processing start : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                        // All re-saves are batched in one transaction rather than written one by
                        // one.
                        FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
                            @Override
                            public void execute(DatabaseWrapper databaseWrapper) {
                                for(DBReminder r : savedReminders) {
                                    r.save(databaseWrapper);
                                }
                            }
                        });
                        Log.e("Reminders","TIME on SAVE processing end : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            }
            // FirstChange is cleared for this user in every case once the task ends.
            SharedPreferences.Editor prfs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prfs.putBoolean("FirstChange-"+DagaApplication.getInstance().getActualUser().getToken(), false);
            prfs.commit();
            Log.e("Reminders","TIME on batch processing end : " + new DateTime(System.currentTimeMillis()).toString("HH:mm:ss"));
            return success;
        }
        @Override
        protected void onProgressUpdate( Void... values) {
        }

        /**
         * Runs on the main thread after the batch is written, so listeners reading the table see
         * the new states.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new RemindersForStatusLoadEvent());
        }
    }


    /**
     * Each constant pairs a readable label with the path suffix appended to the base URL. Several
     * constants share an endpoint: date, range and status reminders all use
     * "/reminders/prescription", and the server check uses the last-change endpoint.
     */
    public enum ApiTag {
        GET_REMINDERS_DATE("Reminders/date", "/reminders/prescription"),
        GET_REMINDERS_MONTH("Reminders/month", "/reminders/userMonth"),
        GET_PRESCRIPTION_ALL("Prescription/all", "/prescription/getAll"),
        GET_REMINDERS_RANGE("Reminders/range", "/reminders/prescription"),
        GET_PRESCRIPTION_INFO("Prescription/info", "/prescription/get"),
        POST_PRESCRIPTION_NEW("Prescription/new", "/prescription/new"),
        POST_PRESCRIPTION_EDIT("Prescription/edit", "/prescription/update"),
        POST_PRESCRIPTION_DELETE("Prescription/delete", "/prescription/delete"),
        GET_PRESCRIPTION_LAST_CH("Prescription/last/change", "/prescription/getLastChange"),
        /**
         * The suffix is empty, so a request with this tag goes to the base URL itself.
         */
        POST_PRESCRIPTION_RANGE("Prescription/Range", ""),
        POST_SEND_MAILS_DATE("Emails/send/date", "/send/remindersMail"),
        POST_SEND_MAILS_RANGE_S("Emails/send/range/single", "/send/remindersMailDates"),
        POST_SEND_MAILS_CONCRETE_S("Emails/send/concrete/single", "/send/MailInfoDrug"),
        POST_REMINDERS_STATE_SET("Reminders/set/state", "/reminder/setState"),
        POST_OXIMETER_REGISTRY("Oximeter/measurement", "/measurement"),
        POST_OXIMETER_REGISTRY_EXTENDED("Oximeter/measurement/extended", "/measurement/extended"),
        GET_OXIMETER_REGISTRY("Oximeter/measuerement/stats", "/measurement/stats"),
        GET_OXIMETER_SETTINGS("Oximeter/settings/get", "/settings/get"),
        GET_OXIMETER_SPO2_STATISTICS("Oximeter/stats/spo", "/stadistic/Spo2graphicApp"),
        GET_OXIMETER_LPM_STATISTICS("Oximeter/stats/lpm", "/stadistic/LPMgraphicApp"),
        POST_OXIMETER_SETTINGS("Oximeter/settings/set", "/settings/set"),
        POST_OXIMETER_RECORDS_MAIL("Oximeter/measurement/stats/sendmail", "/send/historic"),
        GET_DATE_FIRST_REMINDER_CHANGED("Prescription/first/reminder/changed", "/reminder/getDateFirstReminderChanged"),
        GET_REMINDERS_STATUS("Reminders/for/status","/reminders/prescription"),
        /**
         * Reuses the last-change endpoint, but parseResponseObjects only checks that a JSON object
         * came back.
         */
        CHECK_SERVER_STATUS("Server/check", "/prescription/getLastChange");

        private final String tag;
        private final String apiUrl;

        ApiTag(String tag, String apiUrl) {
            this.tag = tag;
            this.apiUrl = apiUrl;
        }

        public String getTag() {
            return tag;
        }

        public String getApiUrl() {
            return apiUrl;
        }

        @Override
        public String toString() {
            // Returns the label rather than the constant name, so logs and string concatenation
            // show values such as "Server/check".
            return tag;
        }
    }

    /**
     * Named values of the reply's "error" field. OK is the only one compared in this class, and
     * other negative values, such as -9 and -10, are checked as raw numbers.
     */
    public enum ErrorCode {
        OK(0),

        //Error codes
        SERVER_ERROR(-1),
        AUTH_ERROR(-2),
        USR_EXIST(-3),
        USR_N_EXIST(-4),
        USR_BANNED(-5);


        private final int code;

        ErrorCode(int c) {
            code = c;
        }

        @Override
        public String toString() {
            // Returns the numeric code as text, for example "-2" for AUTH_ERROR, not the constant
            // name.
            return "" + code;
        }

        public int getCode() {
            return code;
        }
    }



}
