/*
 * Holds the static queue of measurements waiting to be posted and builds daily statistics from the
 * DBMeasurement table. The queue works head-first: sendNext posts the head if it is pending, and
 * prepareNext marks it not pending, saves it and removes it. getValues picks a week, month or year
 * range. sortByDaysWithRange then queries the current user's rows in that range asynchronously and
 * groups them by calendar day. It posts the per-day minimum and maximum of the measureLPM and
 * measureSpO2 values as a pair of EventBus events.
 */
package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.models.ApiPetitions.OximeterRegistryCreatePetition;
import es.zenravia.daga.utils.models.EventBusEvents.MeasurementsLPMRetrievedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.MeasurementsSpO2RetrievedEvent;
import es.zenravia.daga.utils.models.MeasurementLpm;
import es.zenravia.daga.utils.models.MeasurementSpo2;
import es.zenravia.daga.utils.models.db.DBMeasurement;
import es.zenravia.daga.utils.models.db.DBMeasurement_Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingMeasurementsService {
    /**
     * Shared static queue. prepareNext needs it non-null and non-empty, while sendNext and
     * measurementsPending accept null.
     */
    public  static List<DBMeasurement> measurements;

    public static List<DBMeasurement> getMeasurements() {
        return measurements;
    }

    public static void setMeasurements(List<DBMeasurement> measurements) {
        PendingMeasurementsService.measurements = measurements;
    }

    /**
     * Throws on an empty queue. The pending flag is cleared and saved before the head is removed,
     * so the stored row is no longer marked pending.
     */
    public static void prepareNext(){
        measurements.get(0).setPending(false);
        measurements.get(0).save();
        measurements.remove(0);
    }

    public static boolean sendNext(Context context){
        if(measurements != null && !measurements.isEmpty()) {
            DBMeasurement from = measurements.get(0);
            // A head that is not pending is not posted and stays at index 0. The row's stored user
            // token is sent, not the current user's.
            if(from.isPending())
                ApiManager.post(ApiManager.ApiTag.POST_OXIMETER_REGISTRY_EXTENDED, new OximeterRegistryCreatePetition(from.getUserToken(), from.getValue(), from.getType(), from.getMesaurementDate(), from.getDeviceName(), from.getDeviceAddress()), context);
        }
        return false;
    }

    public static int measurementsPending(){
        if(measurements != null)
            return measurements.size();
        else
            return 0;
    }

    /**
     * Codes 1, 2 and 3 select week, month and year. Any other value starts no query and posts no
     * event.
     */
    public static void getValues(int type) {
        switch (type) {
            case 1:
                //Week
                getWeeklyData();
                break;
            case 2:
                //Month
                getMonthlyData();
                break;
            case 3:
                //Year
                getYearlyData();
                break;
        }
    }


    private static void getYearlyData() {
        // The range runs from 00:00 on 1 January of the current year to 23:59 on 31 December.
        DateTime newStarted = new DateTime()
                .withMonthOfYear(1)
                .withDayOfMonth(1)
                .withTimeAtStartOfDay();
        DateTime newEnded = new DateTime()
                .withMonthOfYear(12)
                .withDayOfMonth(31)
                .withHourOfDay(23)
                .withMinuteOfHour(59);

        sortByDaysWithRange(newStarted.getMillis(), newEnded.getMillis());
    }

    private static void getMonthlyData() {
        DateTime newStarted = new DateTime()
                .withDayOfMonth(1)
                .withTimeAtStartOfDay();
        // The maximum day-of-month gives the last day of the month, for example 30 for a 30-day
        // month, or 28 or 29 for February.
        DateTime newEnded = new DateTime()
                .withDayOfMonth(new DateTime().dayOfMonth().withMaximumValue().getDayOfMonth())
                .withHourOfDay(23)
                .withMinuteOfHour(59);

        sortByDaysWithRange(newStarted.getMillis(), newEnded.getMillis());
    }

    private static void getWeeklyData() {
        // Starts at 00:00 seven days back, so the range spans eight calendar days. For example, on
        // a Wednesday it runs from the previous Wednesday through today at 23:59.
        DateTime newStarted = new DateTime()
                .minusDays(7)
                .withTimeAtStartOfDay();
        DateTime newEnded = new DateTime()
                .withHourOfDay(23)
                .withMinuteOfHour(59);
        sortByDaysWithRange(newStarted.getMillis(), newEnded.getMillis());
    }

    private static void sortByDaysWithRange(Long startingDate, Long endingDate){
        // between includes both bounds, and only rows with the current user's token are read. The
        // callback runs when the async query finishes, so getValues returns before any event is
        // posted.
        SQLite.select()
                .from(DBMeasurement.class)
                .where(DBMeasurement_Table.mesaurementDate.between(startingDate).and(endingDate))
                .and(DBMeasurement_Table.userToken.eq(DagaApplication.getInstance().getActualUser().getToken()))
                .async()
                .queryResultCallback(new QueryTransaction.QueryResultCallback<DBMeasurement>() {
                    @Override
                    public void onQueryResult(QueryTransaction<DBMeasurement> transaction, CursorResult<DBMeasurement> tResult) {
                        // The cursor is closed here. A null list is handled like an empty one:
                        // both post two empty-list events.
                        List<DBMeasurement> result = tResult.toListClose();
                        if (result != null) {
                            if (result.size() > 0) {
                                LinkedHashMap<String, List<DBMeasurement>> measurementsDayLinkedHashMap = new LinkedHashMap<>();
                                //Order measurements
                                Collections.sort(result, new Comparator<DBMeasurement>() {
                                    @Override
                                    public int compare(DBMeasurement one, DBMeasurement two) {
                                        if (one.getMesaurementDate() > two.getMesaurementDate())
                                            return 1;
                                        else if (one.getMesaurementDate() < two.getMesaurementDate())
                                            return -1;
                                        else
                                            return 0;
                                    }
                                });

                                //Group by day
                                for (DBMeasurement thisMeasurement : result) {
                                    // Days are keyed by the local date text, so rows at 23:59 and
                                    // at 00:01 fall into different groups.
                                    String thisDayString = new DateTime(thisMeasurement.getMesaurementDate()).toString("dd/MM/yyyy");

                                    if (!measurementsDayLinkedHashMap.containsKey(thisDayString)) {
                                        measurementsDayLinkedHashMap.put(thisDayString, new ArrayList<DBMeasurement>());
                                        measurementsDayLinkedHashMap.get(thisDayString).add(thisMeasurement);
                                    } else
                                        measurementsDayLinkedHashMap.get(thisDayString).add(thisMeasurement);
                                }

                                //Min and max of each day
                                List<MeasurementLpm> newMeasurementLpmList = new ArrayList<>();
                                List<MeasurementSpo2> newMeasurementSpo2List = new ArrayList<>();
                                for (Map.Entry<String, List<DBMeasurement>> insideMap : measurementsDayLinkedHashMap.entrySet()) {
                                    Log.e("OXI-STATS/SORTING", "SORTING MEASUREMENTS FOR DAY " + insideMap.getKey());
                                    List<DBMeasurement> dayOrdered = insideMap.getValue();

                                    // 500 marks that no value has been seen yet; the maxima start
                                    // at 0.
                                    double maxLpm = 0, minLpm = 500, maxSpo2 = 0, minSpo2 = 500;
                                    long dayFrom = 0;

                                    for (DBMeasurement daySorted : dayOrdered) {
                                        //Get SPO2 min and max
                                        dayFrom = daySorted.getMesaurementDate();
                                        try {
                                            // The row's JSON is parsed separately for each key. A
                                            // row that lacks a key, or holds invalid JSON, is
                                            // skipped for that value only.
                                            double daySortedSpo2 = new JSONObject(daySorted.getValue()).getDouble("measureSpO2");
                                            if (daySortedSpo2 > maxSpo2)
                                                maxSpo2 = daySortedSpo2;
                                            if (daySortedSpo2 < minSpo2)
                                                minSpo2 = daySortedSpo2;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        //Get LPM min and max
                                        try {
                                            double daySortedLpm = new JSONObject(daySorted.getValue()).getDouble("measureLPM");
                                            if (daySortedLpm > maxLpm)
                                                maxLpm = daySortedLpm;
                                            if (daySortedLpm < minLpm)
                                                minLpm = daySortedLpm;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // A day is emitted only if at least one row gave an SpO2 value
                                    // and at least one gave an LPM value. For example, rows 95/72
                                    // and 97/80 give SpO2 max 97, min 95 and LPM max 80, min 72,
                                    // both stamped with the second row's date.
                                    if(minSpo2 != 500 && minLpm != 500) {
                                        MeasurementLpm measurementLpm = new MeasurementLpm(dayFrom, maxLpm, minLpm);
                                        newMeasurementLpmList.add(measurementLpm);

                                        MeasurementSpo2 measurementSpo2 = new MeasurementSpo2(dayFrom, maxSpo2, minSpo2);
                                        newMeasurementSpo2List.add(measurementSpo2);
                                    }
                                }

                                // The two lists line up day for day because every entry is added
                                // to both together.
                                EventBus.getDefault().post(new MeasurementsLPMRetrievedEvent(newMeasurementLpmList));
                                EventBus.getDefault().post(new MeasurementsSpO2RetrievedEvent(newMeasurementSpo2List));
                            } else {
                                EventBus.getDefault().post(new MeasurementsLPMRetrievedEvent(new ArrayList<MeasurementLpm>()));
                                EventBus.getDefault().post(new MeasurementsSpO2RetrievedEvent(new ArrayList<MeasurementSpo2>()));
                            }
                        } else {
                            EventBus.getDefault().post(new MeasurementsLPMRetrievedEvent(new ArrayList<MeasurementLpm>()));
                            EventBus.getDefault().post(new MeasurementsSpO2RetrievedEvent(new ArrayList<MeasurementSpo2>()));
                        }
                    }
                })
                .execute();
    }

}
