/*
 * Pushes health readings recorded by the app to the Google Fit History and Sessions APIs through
 * the GoogleApiClient held by DagaApplication. Weight, heart rate, blood pressure, oxygen
 * saturation and temperature each have a public sender that starts an AsyncTask, whose
 * doInBackground calls a private Aux method. Steps and sleep are written on the caller's thread
 * and block in await. Apart from sleep, each writer checks that the client is connected, builds a
 * raw DataSource and a one-point DataSet, tries HistoryApi.updateData over the point's time range,
 * falls back to insertData if that fails, and only logs the outcome. A private task reads daily
 * step totals back and logs them.
 */
package es.zenravia.daga.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Has only static members and private task classes and keeps no state of its own. The only shared
 * state is the Google API client, fetched from DagaApplication on every request.
 */
public class FitUtils {

    private static final String TAG = FitUtils.class.getSimpleName();

    /**
     * Blocks for up to 80 seconds per metric per record: a one-minute wait on the update plus a
     * twenty-second wait on the fallback insert. It must therefore run off the main thread. For 3
     * records it issues up to 9 update calls and 9 insert calls. If the client is not connected
     * the method silently does nothing. An empty list sends nothing.
     */
    public static void sendSteps(List<DGStepsRecord> stepsRecords) {
        // When the client is connected, a null list throws at the loop below. When it is not
        // connected, the list is never touched.
        if (DagaApplication.getInstance().isConnectedGoogleApiClient()) {

            // The three sources are built once and reused for every record. The step source's
            // package and stream name match the source that StepsBetweenDatesTask reads, so
            // changing them here changes which stream that query finds.
            DataSource stepsSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setStreamName("Daga-LifeVit - step count")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSource caloriesSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                    .setStreamName("Daga-LifeVit - calories")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSource distanceSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(DataType.TYPE_DISTANCE_DELTA)
                    .setStreamName("Daga-LifeVit - distance")
                    .setType(DataSource.TYPE_RAW)
                    .build();


            // Each record produces three separate data sets and requests: steps, calories and
            // distance. A failure on one metric is logged and does not stop the others or the
            // following records.
            for (DGStepsRecord stepsRecord : stepsRecords) {
                // Each record covers a 30 minute interval
                long start = stepsRecord.getDate();
                // 30 * 60 * 1000 is 1,800,000 ms. A record dated 10:00 produces the window 10:00
                // to 10:30, and all three metrics share it.
                long end = start + 30 * 60 * 1000L;

                // A fresh DataSet is created per record, so each request carries only this
                // record's single point.
                DataSet stepsDataSet = DataSet.create(stepsSource);
                DataPoint stepsDataPoint = stepsDataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
                stepsDataPoint.getValue(Field.FIELD_STEPS).setInt(stepsRecord.getSteps());

                stepsDataSet.add(stepsDataPoint);

                // The request interval equals the point's own interval, so the update covers
                // exactly this record's half hour and nothing around it.
                DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(stepsDataSet)
                        .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                        .build();
                // await blocks up to one minute. A timeout comes back as an unsuccessful status
                // rather than an exception, so it also falls through to the insert attempt below.
                com.google.android.gms.common.api.Status stepsInsertStatus =
                        Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
                Log.d(TAG, "--- Inserting Steps");
                // If the update fails, the same data set is sent again with insertData, with a
                // shorter twenty-second wait. Whatever that returns is only logged. There is no
                // further retry and nothing is reported to the caller.
                if (!stepsInsertStatus.isSuccess()) {
                    Log.d(TAG, "There was a problem updating the dataset. Trying to Add");

                    stepsInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), stepsDataSet).await(20, TimeUnit.SECONDS);

                    if (!stepsInsertStatus.isSuccess()) {
                        Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + stepsInsertStatus.getStatusCode());
                    } else {
                        Log.d(TAG, "Data insert was successful!");
                    }
                } else {
                    Log.d(TAG, "Data update was successful.");
                }


                // Calories follow the same update-then-insert sequence over the same half-hour
                // window, using their own data source.
                DataSet caloriesDataSet = DataSet.create(caloriesSource);
                DataPoint caloriesDataPoint = caloriesDataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
                // The record's calories are cast to float because the calories field stores a
                // float value.
                caloriesDataPoint.getValue(Field.FIELD_CALORIES).setFloat((float) stepsRecord.getCalories());
                caloriesDataSet.add(caloriesDataPoint);

                dataUpdateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(caloriesDataSet)
                        .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                        .build();
                com.google.android.gms.common.api.Status calInsertStatus =
                        Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
                Log.d(TAG, "--- Inserting Calories");
                if (!calInsertStatus.isSuccess()) {
                    Log.i(TAG, "There was a problem updating the dataset. Trying to Add");

                    calInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), caloriesDataSet).await(20, TimeUnit.SECONDS);

                    if (!calInsertStatus.isSuccess()) {
                        Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + calInsertStatus.getStatusCode());
                    } else {
                        Log.d(TAG, "Data insert was successful!");
                    }
                } else {
                    Log.i(TAG, "Data update was successful.");
                }

                // Distance is the third write for the same record and window, again using its own
                // source and data set.
                DataSet distanceDataSet = DataSet.create(distanceSource);
                DataPoint distanceDataPoint = distanceDataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
                // The value is passed on in whatever unit the record provides and is only cast to
                // float.
                distanceDataPoint.getValue(Field.FIELD_DISTANCE).setFloat((float) stepsRecord.getDistance());
                distanceDataSet.add(distanceDataPoint);
                dataUpdateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(distanceDataSet)
                        .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                        .build();
                com.google.android.gms.common.api.Status distInsertStatus =
                        Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
                Log.d(TAG, "--- Inserting Distance");
                if (!distInsertStatus.isSuccess()) {
                    Log.i(TAG, "There was a problem updating the dataset. Trying to Add");

                    distInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), distanceDataSet).await(20, TimeUnit.SECONDS);

                    if (!distInsertStatus.isSuccess()) {
                        Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + distInsertStatus.getStatusCode());
                    } else {
                        Log.d(TAG, "Data insert was successful!");
                    }
                } else {
                    Log.i(TAG, "Data update was successful.");
                }
            }
        }
    }


    /**
     * Returns at once. The write runs on an AsyncTask background thread, and no result or error
     * comes back to the caller.
     */
    public static void sendWeight(DGWeightScaleRecord record) {
        new SendWeightToGoogleFit(record).execute();

    }

    /**
     * Sends one weight reading as an instantaneous point. It runs on the task's background thread
     * because the awaits below block. If the client is not connected, nothing happens.
     */
    private static void sendWeightAux(DGWeightScaleRecord record) {
        if (DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            DataSource weightSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(DataType.TYPE_WEIGHT)
                    .setStreamName("Daga-LifeVit - weight")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet weightDataSet = DataSet.create(weightSource);
            // setTimestamp gives the point a single instant instead of an interval, unlike the
            // half-hour step points.
            DataPoint weightDataPoint = weightDataSet.createDataPoint().setTimestamp(record.getDate(), TimeUnit.MILLISECONDS);
            weightDataPoint.getValue(Field.FIELD_WEIGHT).setFloat((float) record.getWeightKg());
            weightDataSet.add(weightDataPoint);

            // The interval is zero-length, with start and end both at the record's date. A reading
            // at 1,000 ms gives the interval [1,000, 1,000].
            DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(weightDataSet)
                    .setTimeInterval(record.getDate(), record.getDate(), TimeUnit.MILLISECONDS)
                    .build();

            // This holds the weight write's status. It follows the same one-minute update, then
            // twenty-second insert, pattern as the step writes.
            com.google.android.gms.common.api.Status stepsInsertStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
            Log.d(TAG, "--- Inserting Weight");
            // A new formatter is made on each call, so concurrent tasks never share one. It uses
            // the default locale and time zone and serves only the log line. format receives the
            // long boxed as a Long, which DateFormat accepts as milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Log.d(TAG, "--- Inserting Weight. Value: " + record.getWeightKg() + ", date: " + sdf.format(record.getDate()));
            if (!stepsInsertStatus.isSuccess()) {
                Log.d(TAG, "There was a problem updating the dataset. Trying to Add");

                stepsInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), weightDataSet).await(20, TimeUnit.SECONDS);

                if (!stepsInsertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + stepsInsertStatus.getStatusCode());
                } else {
                    Log.d(TAG, "Data insert was successful!");
                }
            } else {
                Log.d(TAG, "Data update was successful.");
            }
        }
    }

    /**
     * The same tensiometer record type also feeds sendBloodPressure. The two values go out as
     * separate tasks to separate data sources.
     */
    public static void sendHeartRate(DGTensiometerRecord record){
        new SendHeartRateTask(record).execute();
    }

    /**
     * Writes only the pulse from the tensiometer record, as a heart-rate point at the record's
     * date. The write follows the same update-then-insert sequence, and the result is only logged.
     */
    private static void sendHeartRateAux(DGTensiometerRecord record) {
        if (DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            DataSource heartRateSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setStreamName("Daga-LifeVit - Heart Rate BPM")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet heartRateDataSet = DataSet.create(heartRateSource);
            DataPoint heartRateDataPoint = heartRateDataSet.createDataPoint().setTimestamp(record.getDate(), TimeUnit.MILLISECONDS);
            // The pulse is stored as a float beats-per-minute value.
            heartRateDataPoint.getValue(Field.FIELD_BPM).setFloat((float) record.getPulse());
            heartRateDataSet.add(heartRateDataPoint);

            // The interval is zero-length at the reading's instant, matching the point's
            // timestamp.
            DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(heartRateDataSet)
                    .setTimeInterval(record.getDate(), record.getDate(), TimeUnit.MILLISECONDS)
                    .build();

            com.google.android.gms.common.api.Status stepsInsertStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Log.d(TAG, "--- Inserting Heart Rate BPM. Value: " + record.getPulse() + ", date: " + sdf.format(record.getDate()));
            if (!stepsInsertStatus.isSuccess()) {
                Log.d(TAG, "There was a problem updating the dataset. Trying to Add");

                stepsInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), heartRateDataSet).await(20, TimeUnit.SECONDS);

                if (!stepsInsertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + stepsInsertStatus.getStatusCode());
                } else {
                    Log.d(TAG, "Data insert was successful!");
                }
            } else {
                Log.d(TAG, "Data update was successful.");
            }
        }
    }

    /**
     * Starts a background task for the pressure half of a tensiometer reading. Like the other
     * senders, it reports nothing back to the caller.
     */
    public static void sendBloodPressure(DGTensiometerRecord record){
        new SendBloodPressureTask(record).execute();
    }

    /**
     * Writes systolic and diastolic together as one blood-pressure point at the record's date.
     * Failures are only logged.
     */
    private static void sendBloodPressureAux(DGTensiometerRecord record) {
        if (DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            DataSource bloodPressureSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(HealthDataTypes.TYPE_BLOOD_PRESSURE)
                    .setStreamName("Daga-LifeVit - Blood Pressure")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet bloodPressureDataSet = DataSet.create(bloodPressureSource);
            DataPoint bloodPressureDataPoint = bloodPressureDataSet.createDataPoint().setTimestamp(record.getDate(), TimeUnit.MILLISECONDS);
            // Both pressure values go on the same point, so one request carries the whole reading.
            // No other field of the point is set here.
            bloodPressureDataPoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC).setFloat((float) record.getSystolic());
            bloodPressureDataPoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC).setFloat((float) record.getDiastolic());
            bloodPressureDataSet.add(bloodPressureDataPoint);

            // The interval is zero-length at the record's date, matching the point's timestamp.
            DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(bloodPressureDataSet)
                    .setTimeInterval(record.getDate(), record.getDate(), TimeUnit.MILLISECONDS)
                    .build();

            com.google.android.gms.common.api.Status stepsInsertStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Log.d(TAG, "--- Inserting Blood Pressure. Systolic: " + record.getSystolic()  + ", Diastolic: " + record.getDiastolic() + ", date: " + sdf.format(record.getDate()));
            if (!stepsInsertStatus.isSuccess()) {
                Log.d(TAG, "There was a problem updating the dataset. Trying to Add");

                stepsInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), bloodPressureDataSet).await(20, TimeUnit.SECONDS);

                if (!stepsInsertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + stepsInsertStatus.getStatusCode());
                } else {
                    Log.d(TAG, "Data insert was successful!");
                }
            } else {
                Log.d(TAG, "Data update was successful.");
            }
        }
    }

    /**
     * Sends all records as sleep segments of one session in a single request, on the calling
     * thread. There is no connection check here: the insert is attempted whenever the list is
     * non-empty, and it blocks for up to one minute.
     */
    public static void sendSleep(List<DGSleepRecord> sleepList) {
        // Returning on an empty list keeps the extreme start and end values below from ever
        // reaching a session.
        if (sleepList.isEmpty())
            return;

        // This is the session-level activity. Each segment below carries its own light or deep
        // value.
        String sleepSegmentType = "sleep";

        DataSource mSleepSegmentSource = new DataSource.Builder()
                .setAppPackageName("zenravia.es.daga")
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setName("Daga-LifeVit - Sleep Segments")
                .setType(DataSource.TYPE_RAW)
                .build();

        // These start at the extremes so the first record always replaces them. The session then
        // spans from the earliest record start to the latest record end. An empty list returns
        // earlier, so no session is built from these initial values.
        long mStartSleepTime = Long.MAX_VALUE;
        long mEndSleepTime = 0;

        // A single data set collects every segment, so all of them go to the service inside the
        // one session insert.
        DataSet sleepDataSet = DataSet.create(mSleepSegmentSource);

        for (DGSleepRecord sleepRecord : sleepList) {
            String value;
            // Only a deepness of exactly 1 counts as light sleep. Any other value, such as 0 or 2,
            // is written as deep sleep.
            if (sleepRecord.getDeepness() == 1)
                value = "sleep.light";
            else
                value = "sleep.deep";

            // Duration is given in minutes
            long start = sleepRecord.getDate();
            // A duration of 45 gives 45 * 60 * 1000 = 2,700,000 ms. A segment starting at 23:00
            // then ends at 23:45.
            long end = start + sleepRecord.getDuration() * 60 * 1000;

            // The list does not need to be sorted. For example, segments 23:45 to 01:15 and 23:00
            // to 23:45, in that order, still give a session running from 23:00 to 01:15.
            mStartSleepTime = Math.min(start, mStartSleepTime);
            mEndSleepTime = Math.max(end, mEndSleepTime);

            // Each point keeps its own segment range, and all of these ranges lie inside the
            // session bounds computed above.
            DataPoint sleepDataPoint = sleepDataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
            sleepDataPoint.getValue(Field.FIELD_ACTIVITY).setActivity(value);
            sleepDataSet.add(sleepDataPoint);
        }

        // Create a session with metadata about the activity.
        Session session = new Session.Builder()
                .setName("Daga-LifeVit - Sleep Session")
                .setActivity(sleepSegmentType)
                .setStartTime(mStartSleepTime, TimeUnit.MILLISECONDS)
                .setEndTime(mEndSleepTime, TimeUnit.MILLISECONDS)
                .build();

        // Build a session insert request
        SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(sleepDataSet)
                .build();

        Log.i(TAG, "Inserting the session in the History API");
        // Blocks for up to one minute. A timeout yields an unsuccessful status, not an exception.
        com.google.android.gms.common.api.Status insertStatus =
                Fitness.SessionsApi.insertSession(DagaApplication.getInstance().getGoogleApiClient(), insertRequest)
                        .await(1, TimeUnit.MINUTES);

        // A failure is logged with the service's status message. Nothing is retried and nothing is
        // returned.
        if (!insertStatus.isSuccess()) {
            Log.i(TAG, "There was a problem inserting the session: " +
                    insertStatus.getStatusMessage());
        } else {
            Log.i(TAG, "Session insert was successful!");
        }

    }

    /**
     * Returns at once. The reading is written on a background task and no result reaches the
     * caller.
     */
    public static void sendOximeter(long date, float spO2) {
        new SendOximeterToGoogleFit(date, spO2).execute();
    }

    /**
     * Writes one oxygen-saturation point at the given millisecond time, using the same
     * update-then-insert sequence as the other single readings.
     */
    private static void sendOximeterAux(long date, float spO2) {
        if (DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            DataSource oxygenSaturationSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(HealthDataTypes.TYPE_OXYGEN_SATURATION)
                    .setStreamName("Daga-LifeVit - oxygen saturation")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet dataSet = DataSet.create(oxygenSaturationSource);
            DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(date, TimeUnit.MILLISECONDS);
            dataPoint.getValue(HealthFields.FIELD_OXYGEN_SATURATION).setFloat(spO2);
            // The flow rate, system and measurement-method fields get the same fixed values on
            // every reading. Only the saturation itself varies with the input.
            dataPoint.getValue(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE).setFloat(0.0f);
            dataPoint.getValue(HealthFields.FIELD_OXYGEN_SATURATION_SYSTEM).setInt(1);
            dataPoint.getValue(HealthFields.FIELD_OXYGEN_SATURATION_MEASUREMENT_METHOD).setInt(1);
            dataSet.add(dataPoint);

            // The interval is zero-length at the reading's instant, matching the point's
            // timestamp.
            DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(dataSet)
                    .setTimeInterval(date, date, TimeUnit.MILLISECONDS)
                    .build();

            com.google.android.gms.common.api.Status stepsInsertStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
            Log.d(TAG, "--- Inserting Oximeter");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Log.d(TAG, "--- Inserting Weight. Value: " + spO2 + ", date: " + sdf.format(date));
            if (!stepsInsertStatus.isSuccess()) {
                Log.d(TAG, "There was a problem updating the dataset. Trying to Add");

                stepsInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

                if (!stepsInsertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + stepsInsertStatus.getStatusCode());
                } else {
                    Log.d(TAG, "Data insert was successful!");
                }
            } else {
                Log.d(TAG, "Data update was successful.");
            }
        }
    }

    /**
     * The flag only selects the location code stored with the reading. The temperature value is
     * passed through unchanged.
     */
    public static void sendTemperature(long date, float tempCelsius, boolean isBabyTemp) {
        new SendTemperatureToGoogleFit(date, tempCelsius, isBabyTemp).execute();
    }

    /**
     * Writes one body-temperature point at the given time, with a measurement-location code taken
     * from the flag. If the client is not connected, nothing is sent.
     */
    private static void sendTemperatureAux(long date, float tempCelsius, boolean isBabyTemp) {
        if (DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            DataSource temperatureSource = new DataSource.Builder()
                    .setAppPackageName("zenravia.es.daga")
                    .setDataType(HealthDataTypes.TYPE_BODY_TEMPERATURE)
                    .setStreamName("Daga-LifeVit - body temperature")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet dataSet = DataSet.create(temperatureSource);
            int bodyLocation;
            // True gives 9 and false gives 3. Apart from the temperature, this is the only value
            // that changes between readings.
            if (isBabyTemp)
                bodyLocation = 9;
            else
                bodyLocation = 3;

            DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(date, TimeUnit.MILLISECONDS);
            dataPoint.getValue(HealthFields.FIELD_BODY_TEMPERATURE).setFloat(tempCelsius);
            dataPoint.getValue(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION).setInt(bodyLocation);
            dataSet.add(dataPoint);

            // The interval is zero-length at the reading's instant, matching the point's
            // timestamp.
            DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(dataSet)
                    .setTimeInterval(date, date, TimeUnit.MILLISECONDS)
                    .build();

            com.google.android.gms.common.api.Status stepsInsertStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), dataUpdateRequest).await(1, TimeUnit.MINUTES);
            Log.d(TAG, "--- Inserting Temperature");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Log.d(TAG, "--- Inserting Temperature. Value: " + tempCelsius + ", date: " + sdf.format(date));
            if (!stepsInsertStatus.isSuccess()) {
                Log.d(TAG, "There was a problem updating the dataset. Trying to Add");

                stepsInsertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

                if (!stepsInsertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + stepsInsertStatus.getStatusCode());
                } else {
                    Log.d(TAG, "Data insert was successful!");
                }
            } else {
                Log.d(TAG, "Data update was successful.");
            }
        }
    }


    /**
     * Carries one weight record to the background thread and calls sendWeightAux there. It returns
     * null and has no onPostExecute, so completion is never signalled.
     */
    private static class SendWeightToGoogleFit extends AsyncTask<Void, Void, Void> {

        /**
         * Set once in the constructor and read only in doInBackground.
         */
        DGWeightScaleRecord mWeightRecord;
        public SendWeightToGoogleFit(DGWeightScaleRecord weightRecord){
            mWeightRecord = weightRecord;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendWeightAux(mWeightRecord);
            return null;
        }
    }

    /**
     * Carries one tensiometer record to a background thread for the heart-rate write only. It
     * reports nothing when done.
     */
    private static class SendHeartRateTask extends AsyncTask<Void, Void, Void> {

        DGTensiometerRecord mTensiometerRecord;
        public SendHeartRateTask(DGTensiometerRecord tensiometerRecord){
            mTensiometerRecord = tensiometerRecord;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendHeartRateAux(mTensiometerRecord);
            return null;
        }
    }

    /**
     * Carries one tensiometer record to a background thread for the blood-pressure write only. It
     * reports nothing when done.
     */
    private static class SendBloodPressureTask extends AsyncTask<Void, Void, Void> {

        DGTensiometerRecord mTensiometerRecord;
        public SendBloodPressureTask(DGTensiometerRecord tensiometerRecord){
            mTensiometerRecord = tensiometerRecord;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendBloodPressureAux(mTensiometerRecord);
            return null;
        }
    }

    /**
     * Reads daily step totals for this app's step stream between two millisecond times and logs
     * every returned point. When connected it returns null after logging. When not connected it
     * returns 0. onPostExecute logs whichever of the two was returned.
     */
    private static class StepsBetweenDatesTask extends AsyncTask<Void, Void, Long> {

        long mDateStart;
        long mDateEnd;

        public StepsBetweenDatesTask(long dateStart, long dateEnd) {
            mDateStart = dateStart;
            mDateEnd = dateEnd;
        }

        @Override
        protected Long doInBackground(Void... params) {
            if (DagaApplication.getInstance().isConnectedGoogleApiClient()) {
                // This source matches the one sendSteps writes to (same package, type and stream
                // name), so the read targets that stream.
                DataSource stepsSource = new DataSource.Builder()
                        .setAppPackageName("zenravia.es.daga")
                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                        .setStreamName("Daga-LifeVit - step count")
                        .setType(DataSource.TYPE_RAW)
                        .build();

                // bucketByTime groups the range into one-day buckets. For example, a range
                // spanning three days is aggregated as three buckets.
                DataReadRequest readRequest = new DataReadRequest.Builder()
                        .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .bucketByTime(1, TimeUnit.DAYS)
                        .read(stepsSource)
                        .setTimeRange(mDateStart, mDateEnd, TimeUnit.MILLISECONDS)
                        .build();

                // Blocks the background thread for up to one minute waiting for the read.
                DataReadResult dataReadResult =
                        Fitness.HistoryApi.readData(DagaApplication.getInstance().getGoogleApiClient(), readRequest).await(1, TimeUnit.MINUTES);

                // Only the aggregate step-count data set is examined. Its points are logged, not
                // summed into the task's result.
                DataSet dataSet = dataReadResult.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA);
                Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());

                // Time-only formatting means the logged start and end show the hour but not the
                // day of each point.
                DateFormat dateFormat = DateFormat.getTimeInstance();

                Log.e(TAG, dataSet.getDataSource().getAppPackageName());
                Log.e(TAG, dataSet.getDataSource().getStreamName());


                // Logs each point's type, start, end and every field value, in the order the data
                // type lists its fields.
                for (DataPoint dp : dataSet.getDataPoints()) {
                    Log.i(TAG, "Data point:");
                    Log.i(TAG, "\tType: " + dp.getDataType().getName());
                    Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
                    Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
                    for (Field field : dp.getDataType().getFields()) {
                        Log.i(TAG, "\tField: " + field.getName() +
                                " Value: " + dp.getValue(field));
                    }
                }

                return null;
            }

            return 0L;
        }

        /**
         * Runs on the main thread after doInBackground. It receives null when the read branch ran
         * and 0 when the client was not connected.
         */
        @Override
        protected void onPostExecute(Long steps) {
            Log.e(TAG, "steps returned: " + steps);
        }

    }

    /**
     * Carries the time and saturation value to a background thread for sendOximeterAux. It reports
     * nothing when done.
     */
    private static class SendOximeterToGoogleFit extends AsyncTask<Void, Void, Void> {
        float mSpO2;
        long mDate;

        public SendOximeterToGoogleFit(long date, float spO2){
            mSpO2 = spO2;
            mDate = date;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendOximeterAux(mDate, mSpO2);
            return null;
        }
    }

    /**
     * Carries the time, temperature and location flag to a background thread for
     * sendTemperatureAux. It reports nothing when done.
     */
    private static class SendTemperatureToGoogleFit extends AsyncTask<Void, Void, Void> {
        float mTempCelsius;
        long mDate;
        boolean mIsBabyTemp;

        public SendTemperatureToGoogleFit(long date, float tempCelsius, boolean isBabyTemp){
            mTempCelsius = tempCelsius;
            mIsBabyTemp = isBabyTemp;
            mDate = date;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendTemperatureAux(mDate, mTempCelsius, mIsBabyTemp);
            return null;
        }
    }

}
