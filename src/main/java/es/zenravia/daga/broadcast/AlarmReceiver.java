/*
 * Counts alarm repetitions per user token in the database. On a boot-completed broadcast it reads
 * every user; when a user's stored alarm date plus the maxDays setting lies in the past, it puts
 * that user's token into the token field and calls updateDB. Any other broadcast takes the token
 * from the intent extras and does the same. updateDB reads the token field, so the field must be
 * set before the call.
 */
package es.zenravia.daga.broadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * These fields hold the state of the current onReceive call; token is the field updateDB works
     * on.
     */
    private ArrayList<DGUser> users = new ArrayList<>();
    private String token;
    private String userName;
    private int id;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if(intent.getAction()!=null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")){
            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            try {
                users = dbManager.readUsers();
                Calendar now;
                for (DGUser user:users){
                    long alarmDate = dbManager.readAlarmDateByToken(user.getToken());
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(alarmDate);
                    now = Calendar.getInstance();
                    // A negative stored date skips the user. maxDays comes from the current user's
                    // settings, not from the user being looped over.
                    if (date.getTimeInMillis() >= 0){
                        date.add(Calendar.DAY_OF_YEAR, DagaApplication.getInstance().getActualUser().getSettingList().getIntSetting("maxDays"));
                        if(date.getTimeInMillis()<now.getTimeInMillis()){
                            Log.e("Daga-LifeVit", "now" + now.getTimeInMillis());
                            token = user.getToken();
                            updateDB(context);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Log.e("Daga-LifeVit", "AlarmReceiver send: "+(intent!=null?intent.getAction():"null"));
            send(intent);
        }
    }

    private void send(Intent intent) {
        token = intent.getStringExtra("token");
        userName = intent.getStringExtra("userName");
        id = intent.getIntExtra("id",-1);
        updateDB(context);
    }

    private void updateDB(Context context){
        Calendar date;
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        try {
            // The next counter value is one more than the count stored for the token. With
            // maxAlarms 4, a stored 2 becomes 3 and is written, while a stored 3 gives 4 and
            // nothing is written.
            int numberOfRecords = dbManager.readAlarmDaysByToken(token) + 1;
            DGSettingList settingList = DagaApplication.getInstance().getActualUser().getSettingList();
            boolean alarmEnabled = settingList.getBooleanSetting("alertsEnabled_tensiometer");
            int maxRecords = settingList.getIntSetting("maxAlarms");
            int maxAlarmDays = settingList.getIntSetting("maxDays");
            if (alarmEnabled){
                if (numberOfRecords < maxRecords){
                    date = Calendar.getInstance();
                    dbManager.updateAlarm(token, numberOfRecords, date);
                    date.add(Calendar.DAY_OF_YEAR, maxAlarmDays);
                }
            }
        } catch (Exception e) {
            // Any exception while reading settings or writing is printed, and the broadcast ends
            // without a write.
            e.printStackTrace();
        }
    }
}
