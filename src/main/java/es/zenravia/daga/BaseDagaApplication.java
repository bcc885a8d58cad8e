/*
 * Application object that starts the app's services at launch and holds the signed-in user session
 * for the rest of the app. onCreate sets up crash reporting, the database and the notification
 * channel, then starts the Bluetooth LE service. It then recovers the user from the stored token
 * or mail, starts a background download of records, and starts the queue thread that sends
 * records. userData is loaded lazily by getUserData, actualUser falls back to it, and
 * logoutSession clears both. prepareNotification builds notifications that programNotification and
 * programPeriodicNotification hand to AlarmManager as broadcasts to NotificationPublisher, and the
 * Google API client callbacks rebroadcast connection results as intents.
 */
package es.zenravia.daga;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.broadcast.NotificationPublisher;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.oauth.RefreshTokenAsyncTask;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.NotificationReceiverService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.service.SentQueueThread;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TaskHelper;
import es.zenravia.daga.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Main application class. Initializes database and load latest user session.
 */
public class BaseDagaApplication extends MultiDexApplication implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // Members
    private DGUser userData = null;
    /**
     * Session user returned by getActualUser; it can be set apart from userData through
     * setActualUser, and when null it is filled from getUserData on first read.
     */
    private DGUser actualUser;
    /**
     * Background looper created and started at the end of onCreate and exposed by
     * getHandlerThread; it is null until onCreate reaches that point.
     */
    private HandlerThread mHandlerThread = null;

    /**
     * Assigned by the DagaApplication subclass before it calls super.onCreate, so
     * DagaApplication.getInstance() already returns this object inside onCreate below.
     */
    protected static DagaApplication instance;
    /**
     * Created only by startSendingThread; sendRecord and onTerminate dereference it, so they
     * depend on onCreate having started the thread.
     */
    protected SentQueueThread sendingThread;
    private DBManager dbManager;
    /**
     * Holds the Timer from the latest startRefreshTokenThread call; each call replaces it with a
     * new Timer.
     */
    private Timer timer;
    /**
     * Flag only stored and read through its accessors; no logic in this class branches on it.
     */
    private boolean mIsUpdatingFirmware = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set in initializeNotifications and reassigned in prepareNotification; shared by the progress
     * notification in updateRecords and by sendNotification.
     */
    NotificationManager mNotificationManager;
    NotificationChannel mChannel;
    /**
     * Becomes true in activateNotificationService and is never reset in this class.
     */
    boolean mNotificationListenerStarted;
    /**
     * Selected device code: it starts at 1, onCreate switches it to 6 when Utils.isPronokal()
     * holds, and setDeviceSelected can overwrite it later.
     */
    private int deviceSelected = 1;
    /**
     * Public flag with a default of true; no method in this class reads or changes it.
     */
    public boolean isItemMenuClicked = true;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate runs, so classes held
        // in secondary dex files can be loaded by the startup code below.
        MultiDex.install(this);
    }

    /**
     * Returns null until DagaApplication.onCreate has assigned the instance.
     */
    public static DagaApplication getInstance() {
        return instance;
    }

    public DBManager getDbManager() {
        return dbManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up first so that later Crashlytics.log and logException calls,
        // such as those in tryToRecoverUser, go through an initialized kit.
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics(), new Answers()).debuggable(true).build());

        // Initialize DB Manager
        dbManager = new DBManager(this);
        // DBFlow is initialized with its databases opened eagerly, before tryToRecoverUser and
        // execUpdateRecords read and write data further down.
        FlowManager.init(new FlowConfig.Builder(this).openDatabasesOnInit(true).build());
        // The channel must exist before anything is posted to it on API 26 and later, including
        // the foreground notification the Bluetooth service may show.
        initializeNotifications();

        // Always started with startForeground set to true; on API 26 and later
        // startForegroundService requires the service to call startForeground shortly after it
        // starts.
        startBluetoothService(true);

        // Try to recover user in case of exists a session
        tryToRecoverUser();

        // Records are fetched only when a session was recovered; if the first attempt left
        // userData null, this getUserData call runs tryToRecoverUser once more.
        if (DagaApplication.getInstance().getUserData() != null) {
            execUpdateRecords();
        }

        // The first-time flag is reset to true on every process start.
        PreferenceUtil.setFirstTime(true);

        // Initialize sending thread
        DagaApplication.getInstance().startSendingThread();
        // Logs the screen density at error level on every launch.
        Log.e("Daga-LifeVit", "==> DENSITY: " + this.getResources().getDisplayMetrics().density);

        // Logs the raw secure setting that lists the enabled notification listener components.
        Log.i("Daga-LifeVit", "strListener = " + Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners"));
        // Only when the user has granted notification access is the listener component toggled, so
        // the system binds it again.
        if (isNotificationListenerEnabled()) {
            activateNotificationService();
        }

        // The thread is started here so its looper is ready when getHandlerThread is first used.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();

        // Overrides the default device code of 1 when Utils.isPronokal() holds.
        if (Utils.isPronokal()) {
            deviceSelected = 6;
        }
    }

    /**
     * True only on API 26 and later when at least one stored device address is non-empty. For
     * example, on API 29 with only the baby temperature address stored it returns true, and on API
     * 25 it always returns false. isEmpty is called directly, so the preference getters must
     * return non-null strings.
     */
    private boolean needsStartForeground() {
        String braceletAddress = PreferenceUtil.getBraceletAddress(this);
        String babyTempAddress = PreferenceUtil.getBabyTempAddress(this);
        String tensiobraceletAddress = PreferenceUtil.getTensiobraceletAddress(this);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (!braceletAddress.isEmpty() || !babyTempAddress.isEmpty() || !tensiobraceletAddress.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the notification manager on every API level, but creates the channel only on API 26
     * and later; below that mChannel stays null and the builders ignore the channel id.
     */
    private void initializeNotifications() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mChannel = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The channel id must match the id passed to NotificationCompat.Builder in
            // updateRecords and prepareNotification, or those notifications have no channel on API
            // 26 and later.
            mChannel = new NotificationChannel("lifevit_channel_01", name, importance);
            // Configure the notification channel
            mChannel.setShowBadge(false);
            // On API 26 and later the channel's settings take the place of per-notification sound
            // and defaults, so with no sound here the setSound calls in prepareNotification take
            // effect only below API 26.
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Passes the startForeground flag to BluetoothLeService as an intent extra and picks the start
     * call by API level, because API 26 and later limit background service starts.
     */
    public void startBluetoothService(boolean startForeground) {
        Log.d("Daga-LifeVit", "[Oreo] startBluetoothService (" + startForeground + ")");
        // Explicit intent, so the service is started whether or not it is already running; a
        // running service receives the extra again.
        Intent bluetoothServiceIntent = new Intent(this, BluetoothLeService.class);
        bluetoothServiceIntent.putExtra("startForeground", startForeground);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(bluetoothServiceIntent);
        } else {
            startService(bluetoothServiceIntent);
        }
    }

    /**
     * Try to recover a previous user session from the stored token or, failing that, the stored mail
     */
    private void tryToRecoverUser() {
        // The stored token takes priority: the mail is used only when no token is stored.
        String userToken = PreferenceUtil.getPrefUserToken(this);
        String userMail = PreferenceUtil.getUserMail(this);

        if ((userToken != null) && !userToken.isEmpty()) {
            try {
                // Looks up the user by token, then loads its subusers by that token, and finally
                // merges its stored settings and contacts.
                DGUser user = dbManager.getUserByToken(userToken);

                if (user != null) {
                    user.setUsers(dbManager.readSubusers(user.getToken()));

                    loadUserConfig(dbManager, user);
                }

                // If the lookup returned null, setActualUser stores null and setUserData then
                // throws on getToken; the catch below logs this, userData stays null, and the next
                // getUserData call tries again.
                setActualUser(user);
                setUserData(user);
            }
            catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        else if ((userMail != null) && !userMail.isEmpty()) {
            try {
                // The stored mail is matched against the nickname column; the rest mirrors the
                // token path.
                DGUser user = dbManager.getUserByNickName(userMail);

                if (user != null) {
                    user.setUsers(dbManager.readSubusers(user.getToken()));

                    loadUserConfig(dbManager, user);
                }

                setActualUser(user);
                setUserData(user);
            }
            catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        else {
            // With neither a token nor a mail stored, only a log entry is written and userData is
            // left unchanged.
            Crashlytics.log("Error: Unable to recover user!!");
        }
    }

    /**
     * Does nothing for a null user or a null token. Otherwise it merges the stored settings
     * through addOrUpdateSettings and appends the stored contacts to the user object.
     */
    private void loadUserConfig(DBManager mgr, DGUser user) {
        if ((user != null) && (user.getToken() != null)) {
            user.addOrUpdateSettings(mgr.getUserSettingsByUser(user.getToken()));
            user.addContacts(mgr.readContactsFromUserByToken(user.getToken()));
        }
    }

    /**
     * Saves the user row, then its settings and contacts, then each subuser, and returns the same
     * instance it was given. user.getUsers() must be non-null, because the for-each loop
     * dereferences it.
     */
    public DGUser updateUserSettingsInDB(DGUser user) {
        // Store user data
        dbManager.updateUser(user);

        // Update user settings and contacts
        dbManager.updateUserSettingsAndContacts(user);

        // Store subuser data
        for (DGUser subuser : user.getUsers()) {
            // The token lookup decides between insert and update; if two subusers in the list
            // share a token, the second one finds the row just added for the first and takes the
            // update branch.
            DGUser dbUser = dbManager.getUserByToken(subuser.getToken());

            if (dbUser == null) {
                // The new row id is copied onto the in-memory subuser so that later updates target
                // that row.
                subuser.setId(dbManager.addSubuser(subuser));
            }
            else {
                // Copying the stored id keeps updateUser aimed at the existing row instead of a
                // new one.
                subuser.setId(dbUser.getId());
                dbManager.updateUser(subuser);

                // Load user settings
                subuser.addOrUpdateSettings(dbManager.getUserSettingsByUser(subuser.getToken()));

                // Load contacts
                subuser.addContacts(dbManager.readContactsFromUserByToken(subuser.getToken()));
            }
        }

        return user;
    }

    @Override
    public void onTerminate() {
        // Android documents onTerminate as running only in emulated process environments, so this
        // cleanup does not run when a real device kills the process.
        super.onTerminate();

        // Kill sending record thread
        sendingThread.setEnd(true);
        sendingThread.interrupt();

        // The database is closed only after the sending thread has been told to stop.
        dbManager.close();
    }

    /**
     * Starts a thread to get from server a new token to continue sending data
     *
     * @param timer token lifetime in seconds; the refresh runs one second earlier
     */
    public void startRefreshTokenThread(final int timer) {
        // Both the first delay and the period are timer * 1000 - 1000 ms. For example, timer =
        // 3600 gives a first refresh after 3,599,000 ms and then one every 3,599,000 ms. A timer
        // of 1 gives a period of 0 and any smaller value a negative delay, and Timer rejects both
        // with IllegalArgumentException. Values above about 2,147,483 overflow int.
        this.timer = new Timer();
        // The task runs on the Timer's own background thread; synchronized locks only on the task
        // object.
        this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public synchronized void run() {
                    refreshToken();
                }
            },
            timer * 1000 - 1000,
            timer * 1000 - 1000);
    }

    // Method to refresh user token
    public void refreshToken() {
        // Only hands a new RefreshTokenAsyncTask to TaskHelper; it can also be called directly
        // outside the timer.
        TaskHelper.execute(new RefreshTokenAsyncTask());
    }

    /**
     * Each call starts a new thread that downloads records for every subuser and then for the main
     * user, all from the same starting time. Each successful list goes through updateRecords. If
     * there is no session, getUserData returns null, and the resulting exception is caught and
     * printed.
     */
    public void execUpdateRecords() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Local default with error -1; it is replaced by the main user's response
                        // before being read.
                        DGObjectResponse estimatedRecordsResponse = new DGObjectResponse(-1, null);

                        try {
                            // Read once before the loop. updateRecords stores a new timestamp
                            // after each non-empty batch, so later users in this run still use
                            // this original starting time.
                            long fromMillis = PreferenceUtil.getLastUpdateMessages();

                            // Get records from subusers
                            if (BaseDagaApplication.this.getUserData().getUsers() != null) {
                                for (DGUser subuser : BaseDagaApplication.this.getUserData().getUsers()) {
                                    DGObjectResponse response = RESTManager.getInstance().getRecords(subuser.getToken(), fromMillis, 10000, 1);
                                    // A non-negative error code counts as success; the object is
                                    // cast straight to a list here, so any other type throws into
                                    // the outer catch, which ends the run before the main user is
                                    // fetched.
                                    if (response.getError() >= 0)
                                        updateRecords((ArrayList<DGRecord>) response.getObject(), subuser.getToken());
                                }
                            }

                            // Get records of actual user
                            estimatedRecordsResponse = RESTManager.getInstance().getRecords(BaseDagaApplication.this.getUserData().getToken(), fromMillis, 10000, 1);

                            if (estimatedRecordsResponse.getError() >= 0) {
                                // The main user's result is checked to be a list before the cast,
                                // so a different object is skipped quietly.
                                if (estimatedRecordsResponse.getObject() instanceof ArrayList) {
                                    updateRecords((ArrayList<DGRecord>) estimatedRecordsResponse.getObject(), BaseDagaApplication.this.getUserData().getToken());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    /**
     * Does nothing for an empty list. Otherwise it posts an ongoing notification with id 10 at
     * progress 0 of 100, then hands the records, the manager and the builder to DBManager. On
     * success it stores the current time as the last update. The finished broadcast is sent on
     * both success and failure, but the timestamp only moves forward on success, so a failed batch
     * is fetched again next time.
     */
    private void updateRecords(ArrayList<DGRecord> recordList, String userToken) {
        try {
            if (!recordList.isEmpty()) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "lifevit_channel_01");

                // A white notification icon on API 21 and later, and the launcher icon below.
                int icon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_notification_white : R.mipmap.ic_launcher;
                mBuilder.setContentTitle(this.getResources().getString(R.string.app_name))
                        .setSmallIcon(icon)
                        .setContentText(this.getString(R.string.updating_historical_data))
                        .setOngoing(true);

                // Progress bar starting at zero
                mBuilder.setProgress(100, 0, false);

                // Id 10 is the id the catch below cancels on failure.
                mNotificationManager.notify(10, mBuilder.build());

                // Update records
                dbManager.updateRecords(recordList, userToken, mNotificationManager, mBuilder);

                // cancelAll removes every notification this app has posted, not just id 10,
                // including any reminder posted with id 0 by sendNotification.
                mNotificationManager.cancelAll();

                // Update the last update millis
                PreferenceUtil.setLastUpdateMessages(Calendar.getInstance().getTimeInMillis());

                // Notify to the activity
                Intent m_Intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_UPDATE_DATA_FINISHED");

                // Implicit broadcast with this action, sent through the shared instance so any
                // registered receiver learns that the import has ended.
                DagaApplication.getInstance().sendBroadcast(m_Intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            mNotificationManager.cancel(10);
            DagaApplication.getInstance().sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_UPDATE_DATA_FINISHED"));
        }
    }

    /**
     * Start the service responsible to send records queued
     */
    public void startSendingThread() {
        // Each call creates and starts a new thread and replaces the reference, so sendRecord and
        // onTerminate only reach the latest one.
        sendingThread = new SentQueueThread();
        sendingThread.start();
    }

    /**
     * Unsubscribe a user
     */
    public void logoutSession() {
        // Remove the user token
        PreferenceUtil.clearAll();

        // Logout in application object
        userData = null;
        // Both session fields are cleared, so the next getUserData call runs tryToRecoverUser
        // against the cleared preferences.
        actualUser = null;

        try {
            // A reset failure is only printed; logout continues and still disconnects the Google
            // API client.
            dbManager.resetDatabase();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        disconnectGoogleApiClient();
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Getter for actual user logged. In case the actual user is null tries to recover from database
     *
     * @return actual user
     */
    public DGUser getUserData() {
        // Recovery runs on every call while userData stays null, so with no session each call
        // reads preferences and the database again.
        if (userData == null) {
            tryToRecoverUser();
        }

        return userData;
    }

    /**
     * Setter for actual user. Also stores the user token in preferences.
     */
    public void setUserData(DGUser userData) {
        this.userData = userData;
        // Storing the token lets tryToRecoverUser find this user on the next launch; a null
        // argument throws here after the field has already been set.
        PreferenceUtil.setPrefUserToken(this, userData.getToken());
    }

    public void setActualUser(DGUser user) {
        actualUser = user;
    }

    public DGUser getActualUser() {
        // The fallback is cached, so later changes to userData do not reach actualUser until
        // setActualUser is called.
        if (actualUser == null) {
            actualUser = getUserData();
        }

        return actualUser;
    }

    /**
     * Add a record to the thread queue
     */
    public void sendRecord(DGRecord record) {
        // Requires startSendingThread to have run; the record is queued on the thread, not sent
        // here.
        sendingThread.addRecord(record);
    }

    /**
     * Return the selected device
     */
    public int getDeviceSelected() {
        return deviceSelected;
    }

    /**
     * Set the selected device
     */
    public void setDeviceSelected(int deviceSelected) {
        this.deviceSelected = deviceSelected;
    }

    public HandlerThread getHandlerThread() {
        return mHandlerThread;
    }

    public boolean isUpdatingFirmware() {
        return mIsUpdatingFirmware;
    }

    public void setIsUpdatingFirmware(boolean isUpdatingFirmware) {
        mIsUpdatingFirmware = isUpdatingFirmware;
    }

    public void sendNotification(String message, boolean vibrate, int sound) {
        // Notification id 0 and request code 0 are fixed, so each call replaces the previous
        // notification shown by this method.
        Notification notification = prepareNotification(message, vibrate, sound, 0);
        mNotificationManager.notify(0, notification);
    }

    public Notification prepareNotification(String message, boolean vibrate, int sound, int alarmId) {
        // Refreshes the shared manager field, which updateRecords and sendNotification also use.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Main Activity
        Intent intent = new Intent(this, MainActivity.class);
        // Clear top and single top bring an existing MainActivity forward instead of stacking a
        // new one; new task is needed to start it from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // When a user exists, the content intent carries that user's token as the token extra; the
        // request code alarmId keeps content intents for different alarm ids apart.
        DGUser user = getActualUser();

        if (user != null) {
            intent.putExtra("token", user.getToken());
        }

        // Build the pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, alarmId, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        int icon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_notification_white : R.mipmap.ic_launcher;

        // Notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "lifevit_channel_01");
        builder.setContentTitle(this.getResources().getString(R.string.app_name))
                .setSmallIcon(icon)
                .setContentText(message);

        // Defaults bitmask. For example, vibrate true and sound 0 give DEFAULT_VIBRATE |
        // DEFAULT_SOUND, while vibrate false and sound -1 give 0.
        int noti = 0;

        if (vibrate) {
            noti = noti | Notification.DEFAULT_VIBRATE;
        }

        if (sound == 0) {
            noti = noti | Notification.DEFAULT_SOUND;
        }

        builder.setDefaults(noti);

        // Associate the action to the notification
        builder.setContentIntent(pendingIntent);

        // sound works as follows: 0 means the default notification sound, -1 means none, and any
        // other value is used as a raw resource id of this package.
        if (sound == 0) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        else if (sound != -1) {
            Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + sound);
            builder.setSound(alarmSound);
        }

        // Auto cancel when click
        builder.setAutoCancel(true);

        // Build the notification
        return builder.build();
    }

    /**
     * Builds the notification at scheduling time, so its text and sound are fixed then, and wraps
     * it in a broadcast to NotificationPublisher. The request code is alarmId + 1 with
     * FLAG_UPDATE_CURRENT, so scheduling the same alarmId again refreshes the extras and replaces
     * the earlier alarm. scheduleBraceletSyncReminderNotifications uses ids 2, 4, 6 and 8, giving
     * distinct broadcast codes 3, 5, 7 and 9.
     */
    public void programNotification(String message, boolean vibrate, int sound, Calendar time, int alarmId) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);

        // Build notification
        Notification notification = prepareNotification(message, vibrate, sound, alarmId);

        // Build the intent
        Intent broadcastIntent = new Intent(getApplicationContext(), NotificationPublisher.class);
        broadcastIntent.putExtra("notificationMessage", message);
        broadcastIntent.putExtra("notificationAlarmId", alarmId);
        broadcastIntent.putExtra("notificationObject", notification);

        // Calculate broadcast id from alarm id
        int broadcastId = alarmId + 1;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), broadcastId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // From API 23, setExactAndAllowWhileIdle lets the wake-up alarm fire during Doze; older
        // versions use setExact.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        }
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Fires every repeatInDays days, starting at time. Any earlier alarm with the same broadcast
     * intent is cancelled first. With timeToStop, a second one-shot broadcast is scheduled to stop
     * the series. For example, alarmId 20 gives content code 20, repeating broadcast code 21 and
     * stop broadcast code 22. setRepeating is inexact on API 19 and later.
     */
    public void programPeriodicNotification(int repeatInDays, String message, boolean vibrate, int sound, Calendar time, Calendar timeToStop, int alarmId) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);

        // Build notification
        Notification notification = prepareNotification(message, vibrate, sound, alarmId);

        // Build the intent
        Intent broadcastIntent = new Intent(getApplicationContext(), NotificationPublisher.class);
        broadcastIntent.putExtra("notificationMessage", message);
        broadcastIntent.putExtra("notificationAlarmId", alarmId);
        broadcastIntent.putExtra("notificationObject", notification);

        int broadcastId = alarmId + 1;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), broadcastId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // Revoke periodic alarm in case exists
        alarmManager.cancel(pendingIntent);

        // The interval is repeatInDays converted to milliseconds, for example 2 days gives
        // 172,800,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), TimeUnit.DAYS.toMillis(repeatInDays), pendingIntent);

        // Schedule the removal of the periodic event if needed
        if (timeToStop != null) {
            Intent stopBroadcastIntent = new Intent(getApplicationContext(), NotificationPublisher.class);
            // The stop intent carries broadcastId, the request code of the repeating broadcast,
            // rather than alarmId, together with the cancel flag that marks it as a cancel
            // operation.
            stopBroadcastIntent.putExtra("notificationAlarmId", broadcastId);
            stopBroadcastIntent.putExtra("INTENT_EXTRA_NOTIFICATION_OPERATION_IS_CANCEL", true);
            // With flags 0, an existing PendingIntent with code alarmId + 2 is reused with its
            // original extras rather than updated.
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmId + 2, stopBroadcastIntent, 0);

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToStop.getTimeInMillis(), stopPendingIntent);
        }
    }

    /**
     * Configure the user notifications for reminder important tasks like bracelet sync.
     */
    public void scheduleBraceletSyncReminderNotifications() {
        // Requires a non-null actual user with a settings list. Times are stored as minutes since
        // midnight: the default sleep time 9 * 60 = 540 means 09:00, and the default activity time
        // 22 * 60 = 1320 means 22:00. Each reminder is scheduled as a one-shot alarm for its next
        // occurrence and the day after, so one call covers two days.
        DGUser user = DagaApplication.getInstance().getActualUser();

        DGSettingList settings = user.getSettingList();

        // Sleep notification
        Boolean remindersEnabled = settings.getBooleanSetting("bracelet_syncRemindersEnabled", true);

        // The setting is boxed, so null is checked before unboxing.
        if ((remindersEnabled != null) && remindersEnabled) {
            Integer sleepReminderTime = settings.getIntSetting("bracelet_syncRemindersSleepTime", 9 * 60);

            // For example, 1335 minutes gives hour 22 and minute 15.
            int sleepHour = sleepReminderTime / 60;
            int sleepMin = sleepReminderTime % 60;

            Calendar calendarSleep = Calendar.getInstance();
            calendarSleep.set(Calendar.HOUR_OF_DAY, sleepHour);
            calendarSleep.set(Calendar.MINUTE, sleepMin);
            calendarSleep.set(Calendar.SECOND, 0);
            calendarSleep.set(Calendar.MILLISECOND, 0);

            // Program for next day in case the time has already passed
            if (calendarSleep.before(Calendar.getInstance())) {
                calendarSleep.add(Calendar.DAY_OF_YEAR, 1);
            }

            // No vibration and sound 0, so the default notification sound is used; alarm ids 2 and
            // 6 belong to the sleep reminder, 4 and 8 to the activity reminder.
            DagaApplication.getInstance().programNotification(BaseDagaApplication.this.getString(R.string.bracelet_notification_sleep), false, 0, calendarSleep, 2);

            // Also schedule the reminder for the following day
            calendarSleep.add(Calendar.DAY_OF_YEAR, 1);

            DagaApplication.getInstance().programNotification(BaseDagaApplication.this.getString(R.string.bracelet_notification_sleep), false, 0, calendarSleep, 6);

            // Activity notification
            Integer activityReminderTime = settings.getIntSetting("bracelet_syncRemindersActivityTime", 22 * 60);

            int activityHour = activityReminderTime / 60;
            int activityMin = activityReminderTime % 60;

            Calendar calendarActivity = Calendar.getInstance();
            calendarActivity.set(Calendar.HOUR_OF_DAY, activityHour);
            calendarActivity.set(Calendar.MINUTE, activityMin);
            calendarActivity.set(Calendar.SECOND, 0);
            calendarActivity.set(Calendar.MILLISECOND, 0);

            // Program for next day in case the time has already passed
            if (calendarActivity.before(Calendar.getInstance())) {
                calendarActivity.add(Calendar.DAY_OF_YEAR, 1);
            }

            DagaApplication.getInstance().programNotification(BaseDagaApplication.this.getString(R.string.bracelet_notification_activity), false, 0, calendarActivity, 4);

            // Also schedule the reminder for the following day
            calendarActivity.add(Calendar.DAY_OF_YEAR, 1);

            DagaApplication.getInstance().programNotification(BaseDagaApplication.this.getString(R.string.bracelet_notification_activity), false, 0, calendarActivity, 8);
        }
    }

    public void buildGoogleApiClient() {
        // The client is built only when the Fit app is installed; otherwise the field keeps its
        // previous value, null at first. Each call replaces it with a new client and connects it.
        if (isFitInstalled()) {
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            connectGoogleApiClient();
        }
    }

    public void connectGoogleApiClient() {
        // connect is asynchronous; the outcome arrives through onConnected or onConnectionFailed.
        if ((mGoogleApiClient != null) && (!mGoogleApiClient.isConnected())) {
            mGoogleApiClient.connect();
        }
    }

    public void disconnectGoogleApiClient() {
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isConnectedGoogleApiClient() {
        boolean visualization = false;

        if (mGoogleApiClient != null) {
            visualization = mGoogleApiClient.isConnected();
        }

        return visualization;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Returns true only when the package info lookup succeeds; a missing application context or
     * NameNotFoundException leaves notInstalled true, so the result is false.
     */
    private boolean isFitInstalled() {
        boolean notInstalled = true;

        if (getApplicationContext() != null) {
            PackageManager pm = getApplicationContext().getPackageManager();

            try {
                pm.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES);
                notInstalled = false;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Daga-LifeVit", "Error PackageManager name not found: " + e.getMessage());
            }
        }

        return !notInstalled;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("Google-Fit", "[onConnected] IS CONNECTED!");

        // Tells receivers that the client is ready to use.
        Intent intent = new Intent("es.zenravia.daga.google_api_connected");
        sendBroadcast(intent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("Google-Fit", "[onConnectionSuspended] Google Api connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("Google-Fit", "[onConnectionFailed] Google Api connection failed.");
        Log.e("Google-Fit", "[onConnectionFailed] Error code: " + connectionResult.getErrorCode());
        Log.e("Google-Fit", "[onConnectionFailed] Error message: " + connectionResult.getErrorMessage());

        Intent intent = new Intent("es.zenravia.daga.google_api_connection_failed");
        // The ConnectionResult is attached as an extra so a receiver can inspect the error.
        intent.putExtra("connectionResult", connectionResult);
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    public void activateNotificationService() {
        ComponentName componentName = new ComponentName(this, NotificationReceiverService.class);
        PackageManager pm = getPackageManager();
        // Disabling and then enabling the listener component makes the system unbind and rebind
        // the service; DONT_KILL_APP keeps this process alive during the toggle.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Log.i("Daga-LifeVit", "setComponentEnabledSetting");
        mNotificationListenerStarted = true;
    }

    public boolean isNotificationListenerEnabled() {
        String strListener = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");

        // The setting holds the enabled listener component names, or null when there are none;
        // this is a substring match against NotificationReceiverService.PACKAGE_NAME.
        return (strListener != null) && strListener.contains(NotificationReceiverService.PACKAGE_NAME);
    }

    public boolean ismNotificationListenerStarted() {
        return mNotificationListenerStarted;
    }

    /**
     * Builds the analytics data for a screen change. No event is sent.
     */
    public void reportScreenToFirebase(String className) {
        new Bundle().putString("screen_name", className);
    }

    /**
     * Builds the analytics data for an event. No event is sent.
     */
    public void sendFirebaseEvent( String id, String action, String labelAction, String cause ) {
        Bundle bundle = new Bundle();
        // getActualUser must return a user here, because its id is read without a null check.
        bundle.putString("user_id", String.valueOf(getActualUser().getId()));
        if ((action != null) && (!action.isEmpty())) bundle.putString("exercise_id", action);
        if ((cause != null) && (!cause.isEmpty())) bundle.putString("training_id", cause);
    }

    private void setupLifecycleListener() {}
}
