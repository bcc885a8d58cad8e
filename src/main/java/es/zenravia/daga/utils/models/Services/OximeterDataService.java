/*
 * Turns four lists of oximeter samples into one reading and stores it. saveStatistics filters each
 * list with cleanup, keeps the latest positive sample of each and packs them into a JSON value of
 * type 7. A reading is kept only when both the ox and heart values are positive. With a network
 * connection it is posted to the API, saved as not pending and passed to FitUtils. Offline it is
 * saved as pending and an OximeterRegistryCreatedEvent(true) is posted. saveMeasurementToDb is
 * static and needs no instance.
 */
package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.models.ApiPetitions.OximeterRegistryCreatePetition;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.OximeterSendRecord;
import es.zenravia.daga.utils.models.db.DBMeasurement;
import es.zenravia.daga.utils.models.db.DBMeasurement_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

// Guarda datos de oxímetro
public class OximeterDataService {
    /**
     * Both default to empty strings and are copied into every record that saveStatistics builds.
     */
    String deviceName = "", deviceAddress = "";
    /**
     * These lists are reached only through the getters and setters; saveStatistics reads its own
     * arguments, not these fields.
     */
    List<Integer> oxData, piData, heartData, rpData;
    /**
     * Used by saveStatistics to check connectivity and to make the API call.
     */
    Context context;

    public OximeterDataService(Context context){
        this.context = context;
    }

    public List<Integer> getOxData() {
        return oxData;
    }

    public void setOxData(List<Integer> oxData) {
        this.oxData = oxData;
    }

    public List<Integer> getPiData() {
        return piData;
    }

    public void setPiData(List<Integer> piData) {
        this.piData = piData;
    }

    public List<Integer> getHeartData() {
        return heartData;
    }

    public void setHeartData(List<Integer> heartData) {
        this.heartData = heartData;
    }

    public List<Integer> getRpData() {
        return rpData;
    }

    public void setRpData(List<Integer> rpData) {
        this.rpData = rpData;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Any argument may be null or hold nulls, zeros or negatives. cleanup drops all of these, so a
     * missing or all-zero list yields 0 for that value.
     */
    public void saveStatistics(List<Integer> newRpData, List<Integer> newHeartData, List<Integer> newOxData, List<Integer> newPiData) {
        //Remove zeros
        List<Integer> rpListNew = cleanup(newRpData);
        List<Integer> heartListNew = cleanup(newHeartData);
        List<Integer> oxListNew = cleanup(newOxData);
        List<Integer> piListNew = cleanup(newPiData);

        //Get newest data
        int rp = 0;
        // The last surviving element counts as the newest. For example, heart [0, 72, 0, 75]
        // cleans to [72, 75] and gives lpm 75.
        if(rpListNew.size() > 0)
            rp = rpListNew.get(rpListNew.size() - 1);
        int lpm = 0;
        if(heartListNew.size() > 0)
            lpm = heartListNew.get(heartListNew.size() - 1);
        int pi = 0;
        if(piListNew.size() > 0)
            pi = piListNew.get(piListNew.size() - 1);
        int spo2 = 0;
        if(oxListNew.size() > 0)
            spo2 = oxListNew.get(oxListNew.size() - 1);

        //save to DB - send API
        DateTime today = new DateTime();
        // The keys measureSpO2 and measureLPM in this JSON are the ones PendingMeasurementsService
        // parses back when it builds daily statistics. The date is the current time in millis.
        OximeterSendRecord targetedValue = new OximeterSendRecord(DagaApplication.getInstance().getActualUser().getToken(),
                7, "{\"measureSpO2\" : " + spo2 + ",\"measurePI\" : " + pi + ",\"measureRPM\" : " + rp + ",\"measureLPM\" : " + lpm + "}", today.getMillis(), deviceName, deviceAddress);
        Log.e("LORRARIA-BLE/REGISTRIES", targetedValue.toString());

        //Save data only if valid
        if(spo2 == 0 || lpm == 0){
            EventBus.getDefault().post(new OximeterRegistryCreatedEvent(false));
            return;
        }

        //Call API or save to DB
        if(NetworkUtils.isNetworkAvailable(context)) {
            ApiManager.post(ApiManager.ApiTag.POST_OXIMETER_REGISTRY_EXTENDED, new OximeterRegistryCreatePetition(targetedValue.getToken(), targetedValue.getValue(), targetedValue.getType(), targetedValue.getDate(), targetedValue.getDeviceName(), targetedValue.getDeviceAddress()), context);
            // Saved with pending false right after the post call returns.
            // PendingMeasurementsService.sendNext posts only pending rows, so it skips this one.
            saveMeasurementToDb(targetedValue, false);
            FitUtils.sendOximeter(today.getMillis(), spo2);
        }
        else {
            // Offline rows are saved with pending true. PendingMeasurementsService.sendNext later
            // posts them with the same tag and petition type.
            saveMeasurementToDb(targetedValue, true);
            EventBus.getDefault().post(new OximeterRegistryCreatedEvent(true));
        }
    }

    /**
     * Inserts only if no row exists for this user token and measurement date, so two calls with
     * the same millis store one row. The row is stored before this returns: the records screen
     * reads the table as soon as a download has been saved.
     */
    public static void saveMeasurementToDb(OximeterSendRecord source, boolean isPending){
        final DBMeasurement sTarget = new DBMeasurement(
                0,
                DagaApplication.getInstance().getActualUser().getToken(),
                source.getType(),
                source.getValue(),
                source.getDate(),
                isPending,
                source.getDeviceName(),
                source.getDeviceAddress());
        sTarget.setPending(isPending);
        // The duplicate check matches the measurement date together with the record's own token.
        List<DBMeasurement> result = SQLite.select()
                .from(DBMeasurement.class)
                .where(DBMeasurement_Table.mesaurementDate.eq(sTarget.getMesaurementDate()))
                .and(DBMeasurement_Table.userToken.eq(source.getToken()))
                .queryList();
        if (result.size() <= 0) {
            sTarget.save();
        }
    }

    /**
     * Returns a new list holding the positive values of old in their original order; null input
     * gives an empty list. For example, [0, null, 98, -1, 97] becomes [98, 97].
     */
    private synchronized List<Integer> cleanup(List<Integer> old) {
        final List<Integer> previousOrdered = new ArrayList<>();
        if (old != null)
            for (int i = 0; i < old.size(); i++) {
                // An exception on one element is printed and that element skipped, so the rest of
                // the list is still copied.
                try {
                    if (old.get(i) != null)
                        if (old.get(i) > 0)
                            previousOrdered.add(old.get(i));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        return previousOrdered;
    }
}
