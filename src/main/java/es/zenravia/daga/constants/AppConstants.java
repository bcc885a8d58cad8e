/*
 * Holds the app's shared constant values, which other classes read by name. They cover flavor
 * names, page addresses, font asset paths, fragment numbers and tags, server paths and JSON keys,
 * broadcast actions and intent extras, preference keys, request and notification codes, device,
 * unit and mode codes, and four shared date formatters. Everything is static, so no instance is
 * ever needed and there are no methods. Each static final primitive or String here is a
 * compile-time constant that javac copies into every class reading it, so changing one means
 * recompiling those classes; the two Integer timeouts and the four formatters are instead looked
 * up in this class at run time. Most int groups are small code sets that only mean something when
 * the writer and the reader use the same constant.
 */
package es.zenravia.daga.constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

//Class to call from all fragments and activities
//it contains constants and their names
public class AppConstants {
    /**
     * A compile-time constant true, so javac copies it into each caller and can drop any code
     * guarded by a test on it; flipping it needs a rebuild of every class that reads it.
     */
    public static final boolean DKV_ENABLED = true;
    
    /**
     * Flavor names are plain lowercase strings, and a comparison by equals is case-sensitive, so
     * any name checked against these must match the spelling exactly.
     */
    public static final String PRODUCT_FLAVOR_PHILCO = "philco";
    public static final String PRODUCT_FLAVOR_DOCTIVI = "doctivi";
    public static final String PRODUCT_FLAVOR_LIFEVIT = "lifevit";
    public static final String PRODUCT_FLAVOR_PRONOKAL = "pronokal";

    /**
     * A products page and a terms page, with a second such pair under the PHILCO suffix below;
     * these are full addresses, unlike the relative server paths further down, so nothing is
     * joined in front of them.
     */
    public static final String URL_PRODUCTS = "http://www.products.example/";
    public static final String URL_TOS = "http://www.products.example/politicadeprivacidad.php";
    public static final String URL_PRODUCTS_PHILCO = "http://www.partner.example/Salud";
    public static final String URL_TOS_PHILCO = "http://www.partner.example/LegalSalud";
	
    /**
     * One log tag for the classes that log with it, so a single logcat filter on this string shows
     * all of their lines.
     */
    public static final String TAG = "Daga-LifeVit";
    /**
     * Paths are relative to the app's assets and lookup there is case-sensitive, so the upper-case
     * extensions of the first two and the mixed-case name of the third must match the files
     * exactly.
     */
    public static final String FONT_CONDIT = "fonts/MYRIADPRO-CONDIT.OTF";
    public static final String FONT_BOLD = "fonts/MYRIADPRO-BOLD.OTF";
    public static final String FONT_REGULAR = "fonts/MyriadPro-Regular.otf";
    
    //For temperature conversions
    public static final String TEMPERATURE_UNIT_CELSIUS = "celsius";
    /**
     * Unit strings are matched by exact text, so comparisons should use this constant, whose value
     * is spelled exactly as shown, rather than a retyped word.
     */
    public static final String TEMPERATURE_UNIT_FAHRENHEIT = "farenheit";
    
    //FRAGMENTS Menu
    public static final int FRAGMENT_HOME = 1;
    /**
     * Fragment numbers run from 1 to 34 with no gaps and no repeats, so a switch on them can tell
     * every screen apart; from 15 on, each device takes a block of four in the order main,
     * records, trends, config, e.g. the thermometer takes 19 to 22.
     */
    public static final int FRAGMENT_RECORDS = 2;
    public static final int FRAGMENT_TRENDS = 3;
    public static final int FRAGMENT_NEW_USER = 4;
    public static final int FRAGMENT_CONFIG = 5;
    public static final int FRAGMENT_LOGOUT = 6;
    public static final int FRAGMENT_STEPS = 7;
    public static final int FRAGMENT_SLEEP = 8;
    public static final int FRAGMENT_BRACELET_HEART_RATE = 9;

    /**
     * The bracelet block holds five numbers, 10 to 14, because records are split into general,
     * steps and sleep, unlike the four-number blocks that follow.
     */
    public static final int FRAGMENT_CONFIG_BRACELET = 10;
    public static final int FRAGMENT_RECORDS_BRACELET = 11;
    public static final int FRAGMENT_RECORDS_BRACELET_STEPS = 12;
    public static final int FRAGMENT_RECORDS_BRACELET_SLEEP = 13;
    public static final int FRAGMENT_TRENDS_BRACELET = 14;

    public static final int FRAGMENT_BABY_TEMPERATURE = 15;
    public static final int FRAGMENT_RECORDS_BABYTEMP = 16;
    public static final int FRAGMENT_TRENDS_BABYTEMP = 17;
    public static final int FRAGMENT_CONFIG_BABYTEMP = 18;

    public static final int FRAGMENT_THERMOMETER = 19;
    public static final int FRAGMENT_RECORDS_THERMOMETER = 20;
    public static final int FRAGMENT_TRENDS_THERMOMETER = 21;
    public static final int FRAGMENT_CONFIG_THERMOMETER = 22;

    public static final int FRAGMENT_WEIGHT_SCALE = 23;
    public static final int FRAGMENT_RECORDS_WEIGHT_SCALE = 24;
    public static final int FRAGMENT_TRENDS_WEIGHT_SCALE = 25;
    public static final int FRAGMENT_CONFIG_WEIGHT_SCALE = 26;

    public static final int FRAGMENT_PILL_TAKER = 27;
    public static final int FRAGMENT_RECORDS_PILL_TAKER = 28;
    public static final int FRAGMENT_TRENDS_PILL_TAKER = 29;
    public static final int FRAGMENT_CONFIG_PILL_TAKER = 30;
    
    /**
     * This is the last block, so a new fragment number taking 35 keeps the run gapless and free of
     * repeats.
     */
    public static final int FRAGMENT_OXIMETER = 31;
    public static final int FRAGMENT_RECORDS_OXIMETER = 32;
    public static final int FRAGMENT_TRENDS_OXIMETER = 33;
    public static final int FRAGMENT_CONFIG_OXIMETER = 34;
    
    /**
     * String tags for fragments, kept apart from the int numbers above; they don't pair up
     * one-to-one with them, since training, change-device and the two home variants have tags but
     * no int.
     */
    public static final String ARG_FRAGMENT_HOME = "fragment_home";
    /**
     * The value says history rather than records, and it is the value, not the constant name, that
     * is matched at run time.
     */
    public static final String ARG_FRAGMENT_RECORDS = "fragment_history";
    public static final String ARG_FRAGMENT_TRENDS = "fragment_trends";
    public static final String ARG_FRAGMENT_BRACELET = "fragment_bracelet";
    public static final String ARG_FRAGMENT_BRACELET_CONFIG = "fragment_bracelet_config";
    public static final String ARG_FRAGMENT_BRACELET_RECORDS = "fragment_bracelet_records";
    public static final String ARG_FRAGMENT_BRACELET_RECORDS_STEPS = "fragment_bracelet_records_steps";
    public static final String ARG_FRAGMENT_BRACELET_RECORDS_SLEEP = "fragment_bracelet_records_sleep";
    public static final String ARG_FRAGMENT_TRENDS_BRACELET = "fragment_trends_bracelet";
    public static final String ARG_FRAGMENT_HOME_HOME = "fragment_home_home";
    public static final String ARG_FRAGMENT_HOME_PRONOKAL = "fragment_home_pronokal";
    public static final String ARG_FRAGMENT_NEW_USER_DKV = "fragment_new_user_dkv";
    public static final String ARG_FRAGMENT_TRAINING = "fragment_training";
    /**
     * The value ends in select rather than welcome; code matches the value, so searching for
     * welcome in stored tags finds nothing.
     */
    public static final String ARG_FRAGMENT_TRAINING_WELCOME = "fragment_training_select";
    public static final String ARG_FRAGMENT_SLEEP = "fragment_sleep";
    public static final String ARG_FRAGMENT_NEW_USER = "fragment_new_user";
    public static final String ARG_FRAGMENT_CONFIG = "fragment_config";
    public static final String ARG_FRAGMENT_CHANGE_DEVICE = "fragment_change_device";
    public static final String ARG_FRAGMENT_BRACELET_HEART_RATE = "fragment_bracelet_heart_rate";
    public static final String ARG_FRAGMENT_BABY_TEMPERATURE = "fragment_baby_temperature";
    public static final String ARG_FRAGMENT_BABY_TEMP_RECORDS = "fragment_baby_temp_records";
    public static final String ARG_FRAGMENT_BABY_TEMP_TRENDS = "fragment_baby_temp_trends";
    public static final String ARG_FRAGMENT_BABY_TEMP_CONFIG = "fragment_baby_temp_config";
    public static final String ARG_FRAGMENT_THERMOMETER = "fragment_thermometer";
    public static final String ARG_FRAGMENT_THERMOMETER_RECORDS = "fragment_thermometer_records";
    public static final String ARG_FRAGMENT_THERMOMETER_TRENDS = "fragment_thermometer_trends";
    public static final String ARG_FRAGMENT_THERMOMETER_CONFIG = "fragment_thermometer_config";
    public static final String ARG_FRAGMENT_WEIGHT_SCALE = "fragment_weight_scale";
    public static final String ARG_FRAGMENT_WEIGHT_SCALE_RECORDS = "fragment_weight_scale_records";
    public static final String ARG_FRAGMENT_WEIGHT_SCALE_TRENDS = "fragment_weight_scale_trends";
    public static final String ARG_FRAGMENT_WEIGHT_SCALE_CONFIG = "fragment_weight_scale_config";
    public static final String ARG_FRAGMENT_PILL_TAKER = "fragment_pill_taker";
    public static final String ARG_FRAGMENT_PILL_TAKER_RECORDS = "fragment_pill_taker_records";
    public static final String ARG_FRAGMENT_PILL_TAKER_TRENDS = "fragment_pill_taker_trends";
    public static final String ARG_FRAGMENT_PILL_TAKER_CONFIG = "fragment_pill_taker_config";
    public static final String ARG_FRAGMENT_OXIMETER = "fragment_oximeter";
    public static final String ARG_FRAGMENT_OXIMETER_RECORDS = "fragment_oximeter_records";
    public static final String ARG_FRAGMENT_OXIMETER_TRENDS = "fragment_oximeter_trends";
    public static final String ARG_FRAGMENT_OXIMETER_CONFIG = "fragment_oximeter_config";

    //RECORDS INTERVAL
    public static final int RANGE_LOW = 0;
    /**
     * Bands rise from 0 to 3 in the order listed, so comparing two of them as ints tells which is
     * higher.
     */
    public static final int RANGE_MEDIUM = 1;
    public static final int RANGE_HIGH = 2;
    public static final int RANGE_SUPERHIGH = 3;

    /**
     * Hours on the 24-hour clock, 0 to 23; from MORNING to NIGHT spans 23 minus 9, that is 14
     * hours.
     */
    public static final int RANGE_HOUR_MORNING = 9;     // 9:00
    public static final int RANGE_HOUR_NIGHT = 23;     // 23:00



    //Records status
    public static final int STATUS_NOT_SENT = 0;
    /**
     * Upload states 0 to 2 in the order not sent, sent to one server, sent to the other; an int
     * left at its Java default of 0 equals STATUS_NOT_SENT.
     */
    public static final int STATUS_SENT_TO_DAGA = 1;
    public static final int STATUS_SENT_TO_DKV = 2;

    //Tensiometer
    public static final int TENSIOBRACELET_ERROR_HAND_HIGH = 0;
    /**
     * Nine error codes numbered 0 to 8 with no gaps; 0 is itself an error code here, so zero
     * cannot stand for no error when these are in use.
     */
    public static final int TENSIOBRACELET_ERROR_HAND_LOW = 1;
    public static final int TENSIOBRACELET_ERROR_GENERAL = 2;
    public static final int TENSIOBRACELET_ERROR_LOW_POWER = 3;
    public static final int TENSIOBRACELET_ERROR_INCORRECT_POSITION = 4;
    public static final int TENSIOBRACELET_ERROR_BODY_MOVED = 5;
    public static final int TENSIOBRACELET_ERROR_TIGHT_WEARING = 6;
    public static final int TENSIOBRACELET_ERROR_LOOSE_WEARING = 7;
    public static final int TENSIOBRACELET_ERROR_AIR_LEAKAGE = 8;

    /**
     * Both lie above the platform result codes RESULT_OK (-1) and RESULT_CANCELED (0); 1 also
     * equals the platform's RESULT_FIRST_USER, so neither clashes with the standard outcomes.
     */
    public static final int RESULT_NEW_USER = 1;     //"go to new User" button
    public static final int RESULT_SECOND_BUTTON = 2;     //second button

    public static final String DEVICE_SELECTION_RETURN_VALUE = "RETURN_VALUE";       //value of device selection dialog return
    
    //CUSTOM REST SERVER
	public static final String REST_URL_CLIENT_RECOVER_PASSWORD = "password/client/recover";
	/**
	 * These paths have no leading slash, so the base address they are joined to must end in one
	 * for the result to be a well-formed path.
	 */
	public static final String REST_URL_CLIENT_RESET_PASSWORD = "password/client/reset";
    public static final String REST_URL_CLIENT_LOGIN = "client/login";
    public static final String REST_URL_SEND_HISTORY = "send/historic";             //send history
    public static final String REST_URL_SEND_RECORD_BY_EMAIL = "send/stat";         //send one history record
    public static final String REST_URL_SET_USER_CONFIG = "settings/set";           //set user config
    public static final String REST_URL_GET_USER_CONFIG = "settings/get";           //get user config
    public static final String REST_URL_BRACELET_CONFIG = "configuration/bracelet";
    public static final String REST_BRACELET_CONFIG_BRACELET = "bracelet";
    public static final String REST_URL_ADD_RECORD = "measurement";                 //add one record
    public static final String REST_URL_GET_RECORDS = "measurement/stats";          //get user records
    public static final String REST_URL_ADD_RECORD_EXTENDED = "measurement/extended";
    public static final String REST_URL_SEND_WEIGHT_SCALE_BY_EMAIL = "send/weight";
    public static final String REST_URL_CLIENT_REGISTER = "client/register";
    public static final String REST_URL_ADD_RECORD_DKV = "Indicators/AddIndicators";
    public static final String REST_URL_ADD_SUBUSER = "add/subuser";
    public static final String REST_URL_CONFIGURATION = "configuration";
    public static final String REST_URL_DELETE_USER = "remove";
    public static final String REST_URL_LOGIN_DKV = "loginDKV";
    public static final String REST_URL_REQUEST_TOKEN = "oauth/token";
    public static final String REST_URL_RESET_PASSWORD = "api/user/forgot-password";
    public static final String REST_URL_UPDATE_HISTORY = "update";
    public static final String REST_URL_UPDATE_PASSWORD = "password/update";
    public static final String REST_URL_UPDATE_PASSWORD_POST = "password/updatePost";
    /**
     * Unlike the other paths it ends with a slash, so anything appended becomes the next path
     * segment, e.g. appending 42 gives api/users/42.
     */
    public static final String REST_URL_UPDATE_USER = "api/users/";

    /**
     * Both begin with the api prefix shared with REST_URL_RESET_PASSWORD and REST_URL_UPDATE_USER,
     * while most paths above have no such prefix.
     */
    public static final String REST_URL_MEASUREMENTS = "api/measurements";
    public static final String REST_URL_CURRENT_AUTH_USER = "api/user";

    //POST PARAMETERS
    public static final String REST_JSON_RECORDS_DATA_TYPE = "type";
    public static final String REST_JSON_RECORDS_DATA_VALUE = "value";

    //PROPERTIES TO SEND TO REST (ALL JSON STRINGS)
    public static final String JSON_SYSTOLIC = "systolic";
    public static final String JSON_DIASTOLIC = "diastolic";
    public static final String JSON_IHB = "ihb";
    public static final String JSON_STEPS = "steps";
    public static final String JSON_CALORIES = "calories";
    public static final String JSON_DISTANCE = "distance";
    public static final String JSON_HEART_RATE = "heartRate";
    public static final String JSON_RAW_TEMPERATURE = "temperature";            //raw JSON record
    /**
     * Holds the same text as JSON_RAW_TEMPERATURE, so the raw and reformatted records carry the
     * reading under one property name.
     */
    public static final String JSON_TEMPERATURE = "temperature";                //reformatted JSON record
    public static final String JSON_DATE = "date";
    public static final String JSON_TEMPERATURE_UNIT = "temperatureUnit";
    public static final String JSON_PULSE = "pulse";
    public static final String JSON_SLEEP_DURATION = "sleepDuration";
    public static final String JSON_SLEEP_DEEPNESS = "sleepDeepness";

    //FOR THE AT250 BRACELET
    public static final int DATA_TYPE_BRACELET_STEPS = 2;
    public static final int DATA_TYPE_BRACELET_SLEEP = 3;

    public static final int DATA_TYPE_BRACELET_HEART_RATE = 9;

    //Google Fit
    public static final String FIT_TAG = "Google-Fit";

    /**
     * None of the four formatters is final, so any class can swap one out and every later reader
     * gets the new object; each was built with the default locale and time zone in effect when
     * this class loaded, and each puts the day first, pads day and month to two digits and prints
     * a four-digit year.
     */
    public static DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");   //NORMAL date formatter
    /**
     * HH is the 24-hour field from 00 to 23, so an afternoon hour prints as 14 rather than 2; mm
     * here means minutes and ss seconds, while MM means the month.
     */
    public static DateFormat dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    public static DateFormat dateTimeFormatterNoSeconds = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Holds only hours and minutes, so parsing with it yields a Date whose day part is the
     * formatter's default rather than today.
     */
    public static DateFormat timeFormatter = new SimpleDateFormat("HH:mm");

    //to get results according gender
    public static final int GENDER_MALE = 0;
    /**
     * Genders are 0 and 1, so any other stored int matches neither constant.
     */
    public static final int GENDER_FEMALE = 1;

    //TIMEOUT FOR LIFEVIT
    public static final Integer REST_TIMEOUT = 60000;
    /**
     * Points at the same boxed Integer as REST_TIMEOUT, 60000, so changing that value changes the
     * scan period too; being Integer rather than int, neither is a compile-time constant, so
     * readers fetch it at run time and unbox it on use.
     */
    public static final Integer SCAN_PERIOD = REST_TIMEOUT;

    //NOTIFICATIONS
    public static final int NOTIFICATION_ID_GENERIC = 0;        //main notification
    /**
     * IDs 0, 2, 4, 6, 8, 10, 12, 16 and 20 are all distinct; on Android, posting a notification
     * with an ID that is already showing replaces that notification, so a new ID must avoid all of
     * these.
     */
    public static final int NOTIFICATION_ID_BRACELET_SLEEP_REMINDER = 2;
    public static final int NOTIFICATION_ID_BRACELET_ACTIVITY_REMINDER = 4;
    public static final int NOTIFICATION_ID_BRACELET_SLEEP_REMINDER_SECOND_DAY = 6;
    public static final int NOTIFICATION_ID_BRACELET_ACTIVITY_REMINDER_SECOND_DAY = 8;
    public static final int NOTIFICATION_ID_UPDATING_RECORDS = 10;
    public static final int NOTIFICATION_ID_WEIGHT_SCALE_WEIGHT_REMINDERS = 12;
    public static final int NOTIFICATION_ID_WEIGHT_SCALE_EXERCISE_REMINDERS = 16;
    public static final int NOTIFICATION_ID_WEIGHT_SCALE_WEIGHT_REMINDER_FIRST_DAY = 20;

    /**
     * Request codes here span 200 to 207, and each value is used just once in this class, so a
     * result or permission callback can tell which request it is answering; a new code should take
     * an unused value such as 208.
     */
    public static final int REQUEST_RESOLVE_ERROR = 203;
    public static final int DEVICE_SELECTION_REQUEST_CODE = 202;

    public static final int REQUEST_CODE_TENSIOMETER_RESULTS = 204;         //return results from Tensiometer
    public static final int REQUEST_COUNTDOWN = 205;                        //countdown for cardio exercises
    public static final int REQUEST_RELAX_NEXT_SERIE = 206;                 //relax between series
    public static final int REQUEST_RELAX_NEXT_EXERCISE = 207;              //relax between exercises

    //CALENDAR CONSTANTS
    public static final int MONTH_YEAR = 12;
    /**
     * These are fixed counts: 12 times DAYS_MONTH gives 360, not the 365 of DAYS_YEAR, so a year
     * worked out from months differs by five days from one taken from DAYS_YEAR.
     */
    public static final int DAYS_WEEK = 7;
    public static final int DAYS_MONTH = 30;
    public static final int DAYS_YEAR = 365;
    
    //BROADCASTS FOR BLE
    public static final String BROADCAST_ACTION_CONNECT = "es.zenravia.daga.ble.connect";
    /**
     * An IntentFilter matches actions by exact string, so senders and receivers must both use
     * these constants; note the prefixes differ, es.zenravia.daga.ble for the first three and
     * plain es.zenravia.daga for the last.
     */
    public static final String BROADCAST_ACTION_DISCONNECT = "es.zenravia.daga.ble.disconnect";
    public static final String BROADCAST_ACTION_START = "es.zenravia.daga.ble.start";
    public static final String BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA = "es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA";
    
    //BROADCASTS FOR THERMOMETER
    public static final String BROADCAST_ACTION_THERMOMETER_MEASUREMENT_OK = "es.zenravia.daga.thermometer.MEASUREMENT_OK";
    /**
     * Extras of the thermometer broadcasts; the mode constant's key text is thermometerType, not
     * thermometerMode.
     */
    public static final String BROADCAST_ACTION_THERMOMETER_MEASUREMENT_ERROR = "es.zenravia.daga.thermometer.MEASUREMENT_ERROR";
    public static final java.lang.String INTENT_EXTRA_THERMOMETER_VALUE = "thermometerValue";
    public static final java.lang.String INTENT_EXTRA_THERMOMETER_ERROR_CODE = "thermometerErrorCode";
    public static final java.lang.String INTENT_EXTRA_THERMOMETER_MODE = "thermometerType";
    public static final java.lang.String INTENT_EXTRA_THERMOMETER_UNIT = "thermometerUnit";

    //FOR PURIFIT ACTIONS
    public static final String BROADCAST_ACTION_PURIFIT_BRACELET_CONNECTED = "es.zenravia.daga.PURIFIT_BRACELET_CONNECTED";

    //FOR GATT ACTIONS
    public static final String BROADCAST_ACTION_GATT_STATUS_TENSIOMETER= "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER";
    /**
     * One GATT status action per device kind, each a distinct string, so a receiver registered for
     * one device's action does not receive another device's.
     */
    public static final String BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE= "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE";
    public static final String BROADCAST_ACTION_GATT_STATUS_THERMOMETER= "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_THERMOMETER";
    public static final String BROADCAST_ACTION_GATT_STATUS_BABY_TEMP= "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BABY_TEMP";
    public static final String BROADCAST_ACTION_GATT_STATUS_BRACELET= "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET";

    /**
     * A single connection error action that is not tied to any one device, unlike the per-device
     * GATT status actions above.
     */
    public static final String BROADCAST_ACTION_ERROR_DURING_CONNECTION = "es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION";

    //FOR WEIGHT SCALE
    public static final String BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE = "es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE";
    /**
     * A separate action from the complete-measurement one, so a receiver registered only for the
     * complete action never sees weight-only results.
     */
    public static final String BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT = "es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT";

    /**
     * Only the constant names of the weight and bone keys mention kilograms; their key strings are
     * weightScaleWeight and weightScaleBone.
     */
    public static final String INTENT_EXTRA_WEIGHT_SCALE_WEIGHT_KG = "weightScaleWeight";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_IMC = "weightScaleImc";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_FAT = "weightScaleFat";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_MUSCLE = "weightScaleMuscle";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_WATER = "weightScaleWater";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_BONE_KG = "weightScaleBone";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_BMR = "weightScaleBMR";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_UNIT = "weightScaleUnit";
    public static final String INTENT_EXTRA_WEIGHT_SCALE_VISCERAL = "weightScaleVisceral";


    //CONSTANTS FOR ADD RECORDS
    public static final int SEND_HISTORY_EMAIL = 0;       //send history by email
    /**
     * Send modes 0 to 2: 0 mails the history, while 1 and 2 each send a single record.
     */
    public static final int SEND_TENSIOMETER_RECORD = 1;       //send one tensiometer record
    public static final int SEND_WEIGHT_SCALE_RECORD = 2;       //send one weight scale record

    //CLIENT CONSTANTS
    public static final int CARDIO_COUNTDOWN_TIME = 5000;
    public static final int DELAY_TO_WAIT_TO_SEND_FIRMWARE_UPDATE = 3000;

    //ERROR CODES
    public static final int CODE_BLUETOOTH_DISABLED = -8;
    /**
     * Client error codes are negative, -8, -9 and -11, which keeps them apart from the server
     * codes -1 to -4 below; neither set uses -10.
     */
    public static final int CODE_LOCATION_DISABLED = -9;
    public static final int CODE_LOCATION_TURN_OFF = -11;

    //SERVER ERROR CODES
    public static final int ERROR_AUTHENTICATED_FAILED = -3;
    /**
     * Server error codes -1 to -4, all negative and all distinct.
     */
    public static final int ERROR_TIMEOUT_SERVER = -2;
    public static final int ERROR_SERVER = -1;
    public static final int ERROR_DATABASE = -4;

    //FOR PARCELABLE EXTRAS
    public static final String EXTRA_DATE = "date";
    /**
     * Several keys share text with other constants, e.g. EXTRA_DATE and JSON_DATE are both date
     * and EXTRA_PULSE and JSON_PULSE are both pulse; Intent extras and JSON bodies are read from
     * separate objects, so sharing text links nothing.
     */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_SAVED = "saved";
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_DEVICE_ADDRESS = "deviceAddress";
    public static final String EXTRA_DEVICE_TYPE = "deviceType";
    public static final String EXTRA_MESSAGE_TYPE = "messageType";
    public static final String EXTRA_CONNECTION_RESULT = "connectionResult";
	public static final String EXTRA_ANDON_USER = "andonUser";
    public static final String EXTRA_ERROR = "error";

    //for tensiobracelet
    public static final String EXTRA_SYS = "sys";
    public static final String EXTRA_DIA = "dia";
    public static final String EXTRA_PULSE = "pulse";

    //BRACELET BROADCAST ACTIONS
    public static final String BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE = "es.zenravia.daga.bracelet.BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE";
    /**
     * Bracelet actions share the es.zenravia.daga.bracelet prefix, except where a name below shows
     * another.
     */
    public static final String BROADCAST_ACTION_EXERCISE_HEART_RATE = "es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_HEART_RATE";
    public static final String BROADCAST_ACTION_EXERCISE_STEPS = "es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STEPS";
    public static final String BROADCAST_ACTION_EXERCISE_STARTED = "es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STARTED";
    public static final String BROADCAST_ACTION_EXERCISE_STOPPED = "es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STOPPED";
    public static final String BROADCAST_ACTION_BRACELET_STARTED_UPDATE = "es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE";
    public static final String BROADCAST_ACTION_BRACELET_STARTED_FIRMWARE_UPGRADE = "es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_FIRMWARE_UPGRADE";
    /**
     * These two start with a different package prefix from every other action here, so receivers
     * must register exactly this text to get them.
     */
    public static final String BROADCAST_ACTION_DFU_BROADCAST_PROGRESS = "no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ACTION_DFU_BROADCAST_ERROR = "no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_ERROR";

    /**
     * The start-measurement action uses the tensiometer sub-prefix, while the data-available and
     * data-error actions sit directly under the app prefix.
     */
    public static final String BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER = "es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER";
    public static final String BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT = "es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT";
    public static final String BROADCAST_ACTION_DATA_AVAILABLE_BABY_TEMP = "es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_BABY_TEMP";
    public static final String BROADCAST_ACTION_DATA_ERROR = "es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR";

    public static final String BROADCAST_ACTION_TENSIOMETER_RESULTS = "es.zenravia.daga.tensiometer.ACTION_RESULTS";
    /**
     * Start and end of sync come as two separate actions, so a receiver that tracks a sync must
     * register both to see it begin and finish.
     */
    public static final String BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC = "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC";
    public static final String BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC = "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC";
    public static final String BROADCAST_ACTION_SYNC_BRACELET_DATA = "es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA";
    public static final String BROADCAST_ACTION_SYNC_HEART_RATE = "es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE";
    public static final String BROADCAST_ACTION_STEPS_RESULTS = "es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS";
    public static final String BROADCAST_ACTION_SLEEP_RESULTS = "es.zenravia.daga.bracelet.SLEEP_ACTION_RESULTS";
    public static final String BROADCAST_ACTION_HEART_RATE_RESULTS = "es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS";
    public static final String BROADCAST_ACTION_UPDATE_DATA_FINISHED = "es.zenravia.daga.BROADCAST_ACTION_UPDATE_DATA_FINISHED";
    public static final String BROADCAST_ACTION_GOOGLE_API_CONNECTED = "es.zenravia.daga.google_api_connected";
    public static final String BROADCAST_ACTION_GOOGLE_API_CONNECTION_FAILED = "es.zenravia.daga.google_api_connection_failed";
    public static final String BROADCAST_ACTION_SHOW_SLEEP_FRAGMENT = "es.zenravia.daga.show_sleep_fragment";

    //EXTRAS FOR BROADCAST ACTIONS
    public static final String EXTRA_STEPS = "steps";
    /**
     * EXTRA_STEPS, EXTRA_CALORIES, EXTRA_DISTANCE and EXTRA_HEART_RATE have the same text as their
     * JSON_ counterparts, but here they key Intent extras.
     */
    public static final String EXTRA_CALORIES = "calories";
    public static final String EXTRA_DISTANCE = "distance";
    public static final String EXTRA_HEART_RATE = "heartRate";
    public static final String EXTRA_BABY_TEMP = "babyTemperature";
    /**
     * A key distinct from EXTRA_BABY_TEMP, so one Intent can carry both temperature values at
     * once.
     */
    public static final String EXTRA_BABY_TEMP_UNCOVERED = "babyUncoveredTemperature";


    //FOR FIT RECORDER
    public static final String EXTRA_DEEP_SLEEP = "deepSleep";
    /**
     * String keys for sleep extras, separate from the int codes VALUE_DEEP_SLEEP and
     * VALUE_LIGHT_SLEEP, which are values and not keys.
     */
    public static final String EXTRA_LIGHT_SLEEP = "lightSleep";

    //FOR INTENT EXTRAS
    public static final String INTENT_EXTRA_START_FOREGROUND = "startForeground";
    public static final String INTENT_EXTRA_DEVICE_ID = "deviceId";

    //for bluetooth scanning permissions
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 201;
    /**
     * Permission request codes 200 and 201, part of the 200 to 207 run that stays unique across
     * this class.
     */
    public static final int BLUETOOTH_CONNECT = 200;

    //for AT250 DFU service
    public static final String AT250_DFU_BROADCAST_ACTION = "es.lifevit.sdk.at250.es.zenravia.daga.dfu.broadcast.BROADCAST_DFU_PROGRESS";

    /**
     * Extras of the DFU progress broadcast; all three strings share the same package prefix, so a
     * receiver filtering on that action reads these two keys from it.
     */
    public static final String AT250_DFU_BROADCAST_EXTRA_PROGRESS = "es.lifevit.sdk.at250.es.zenravia.daga.dfu.extra.EXTRA_PROGRESS";
    public static final String AT250_DFU_BROADCAST_EXTRA_STATE = "es.lifevit.sdk.at250.es.zenravia.daga.dfu.extra.EXTRA_STATE";

    /**
     * DFU states are negative and run from -1 to -9 with no gaps; the order tells nothing about
     * how far an update has got, since COMPLETED is -6 while PROGRESS is -9.
     */
    public static final int AT250_DFU_STATE_CONNECTING = -1;
    public static final int AT250_DFU_STATE_STARTING = -2;
    public static final int AT250_DFU_STATE_ENABLING_DFU_MODE = -3;
    public static final int AT250_DFU_STATE_VALIDATING = -4;
    public static final int AT250_DFU_STATE_DISCONNECTING = -5;
    public static final int AT250_DFU_STATE_COMPLETED = -6;
    public static final int AT250_DFU_STATE_ABORTED = -7;
    public static final int AT250_DFU_STATE_ERROR = -8;
    public static final int AT250_DFU_STATE_PROGRESS = -9;

    //NOTIFICATION CHANNELS
    public static final String NOTIFICATION_CHANNEL_ID = "lifevit_channel_01";
    /**
     * Channel IDs, the second for DFU; on platform levels that have notification channels, a
     * notification must name a channel that was created under that exact ID.
     */
    public static final String NOTIFICATION_CHANNEL_ID_DFU = "lifevit_channel_02";

    //REST MEASUREMENTS AND TRAININGS
    public static final String REST_URL_MEASUREMENTS_NOTIFY = "api/measurements/notify?";
    /**
     * REST_URL_MEASUREMENTS_NOTIFY ends in a question mark, so query parameters such as a=b&c=d go
     * straight after it with no separator added.
     */
    public static final String REST_URL_TRAININGS = "api/trainings";

    //BRACELET CONFIG KEYS
    public static final String CONFIG_BRACELET_TARGET_STEPS = "steps";
    /**
     * Preference keys are case-sensitive: the steps and calories targets are lower case, while
     * Distance and Sleep begin with a capital.
     */
    public static final String CONFIG_BRACELET_TARGET_DISTANCE = "Distance";
    public static final String CONFIG_BRACELET_TARGET_CALORIES = "calories";
    public static final String CONFIG_BRACELET_TARGET_SLEEP = "Sleep";
    public static final String CONFIG_BRACELET_ALARMS_ENABLED = "alertsEnabled_bracelet";
    public static final String CONFIG_BRACELET_PURIFIT_BRACELET_RIGHT_ARM = "purifit_braceletRightArm";
    public static final String CONFIG_BRACELET_PURIFIT_MONITOR_HEART_RATE = "purifit_monitorHeartRate";
    public static final String CONFIG_BRACELET_PURIFIT_FIND_PHONE = "purifit_findPhone";
    public static final String CONFIG_BRACELET_PURIFIT_SHOW_HOUR_WHEN_RISING_ARM = "purifit_showHourWhenRisingArm";
    public static final String CONFIG_BRACELET_PURIFIT_ANTI_THEFT = "purifit_antiTheft";
    public static final String CONFIG_BRACELET_VIBRATE_CALL = "vibrateCall";
    public static final String CONFIG_BRACELET_VIBRATE_DIST = "vibrateDist";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_WHATSAPP = "purifitAlert_WhatsApp";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_LINE = "purifitAlert_Line";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_INSTAGRAM = "purifitAlert_Instagram";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_TWITTER = "purifitAlert_Twitter";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_FACEBOOK = "purifitAlert_Facebook";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_QQ = "purifitAlert_QQ";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_WE_CHAT = "purifitAlert_WeChat";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_EMAIL = "purifitAlert_Email";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_SMS = "purifitAlert_SMS";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_PHONE_CALLS = "purifitAlert_PhoneCalls";
    public static final String CONFIG_BRACELET_PURIFIT_ALERTS_SKYPE = "purifitAlert_Skype";
    public static final String CONFIG_BRACELET_PURIFIT_SEDENTARY_ENABLED = "purifit_sedentaryEnabled";
    public static final String CONFIG_BRACELET_PURIFIT_SEDENTARY_START_TIME = "purifit_sedentaryStartTime";
    public static final String CONFIG_BRACELET_PURIFIT_SEDENTARY_END_TIME = "purifit_sedentaryEndTime";
    public static final String CONFIG_BRACELET_PURIFIT_SEDENTARY_PERIOD = "purifit_sedentaryPeriod";
    /**
     * Two alarms, each with a time key and a days key, numbered 1 and 2 in both.
     */
    public static final String CONFIG_BRACELET_PURIFIT_ALARM_1_TIME = "purifit_alarm1_time";
    public static final String CONFIG_BRACELET_PURIFIT_ALARM_2_TIME = "purifit_alarm2_time";
    public static final String CONFIG_BRACELET_PURIFIT_ALARM_1_DAYS = "purifit_alarm1_days";
    public static final String CONFIG_BRACELET_PURIFIT_ALARM_2_DAYS = "purifit_alarm2_days";
    public static final String CONFIG_BRACELET_SYNC_REMINDERS_ENABLED = "bracelet_syncRemindersEnabled";
    public static final String CONFIG_BRACELET_SYNC_REMINDERS_SLEEP_TIME = "bracelet_syncRemindersSleepTime";
    public static final String CONFIG_BRACELET_SYNC_REMINDERS_ACTIVITY_TIME = "bracelet_syncRemindersActivityTime";
    /**
     * Minutes since midnight: dividing by 60 gives the hour and the remainder gives the minute, so
     * 540 is 9 and 0 and 1320 is 22 and 0; a time of day lies from 0 to 1439.
     */
    public static final int CONFIG_BRACELET_SYNC_REMINDERS_SLEEP_TIME_DEFAULT_VALUE = 540;     // 9:00 AM = 9*60
    public static final int CONFIG_BRACELET_SYNC_REMINDERS_ACTIVITY_TIME_DEFAULT_VALUE = 1320;     // 22:00 PM = 22*60

    //SETTINGS (SHARED PREFERENCES)
    public static final String CONFIG_TENSIOMETER_ALERTS_ENABLED = "alertsEnabled_tensiometer";
    public static final String CONFIG_TENSIOMETER_SEND_ALL = "sendAll";
    public static final String CONFIG_TENSIOMETER_MAX_ALARMS = "maxAlarms";
    public static final String CONFIG_TENSIOMETER_MAX_DAYS = "maxDays";
    public static final String CONFIG_OXIMETER_REMINDERS_ENABLED = "alertsEnabled_oximeter";
    public static final String CONFIG_OXIMETER_ALL_MEASURES = "allMeasures";
    /**
     * Has the same key text as CONFIG_TENSIOMETER_MAX_ALARMS, so both read and write one entry
     * wherever they share a preferences file.
     */
    public static final String CONFIG_OXIMETER_MAX_ALARMS = "maxAlarms";
    /**
     * The key text is daysAlarm, while the tensiometer counterpart uses maxDays.
     */
    public static final String CONFIG_OXIMETER_MAX_DAYS_UNNOTIFIED = "daysAlarm";
    public static final String CONFIG_OXIMETER_PARAM_PULSE_INF = "paramPulseINF";
    public static final String CONFIG_OXIMETER_PARAM_PULSE_SUP = "paramPulseSUP";
    public static final String CONFIG_OXIMETER_PARAM_SPO2 = "paramSpO2";
    public static final String CONFIG_SCALE_REMINDERS_ENABLED = "config_scale_reminders";
    public static final String CONFIG_SCALE_UNIT = "config_scale_unit";
    public static final String CONFIG_SCALE_WEIGHT_GOAL_KG = "config_scale_weight_goal";
    public static final String CONFIG_SCALE_IMC_GOAL = "config_scale_imc_goal";
    public static final String CONFIG_SCALE_FAT_GOAL = "config_scale_fat_goal";             //global fat measure (%)
    public static final String CONFIG_SCALE_INTERVAL = "config_scale_interval";             //reminders interval for weight scale
    public static final String CONFIG_BABY_UNIT = "config_baby_unit";
    public static final String CONFIG_BABY_TEMP = "config_baby_temp";
    public static final String CONFIG_BABY_MINUTES = "config_baby_minutes";
    public static final String CONFIG_BABY_SOUND = "config_baby_sound";
    public static final String CONFIG_BABY_ENV = "config_baby_env";
    public static final String CONFIG_THERMOMETER_UNIT = "config_thermometer_unit";
    public static final String CONFIG_THERMOMETER_TEMP = "config_thermometer_temp";
    public static final String CONFIG_THERMOMETER_SOUND = "config_thermometer_sound";

    //FOR THERMOMETER MODE
    public static final int THERMOMETER_MODE_ENVIRONMENT = 0;           // environment
    /**
     * Modes 0 to 3 with environment as 0, so an int left at 0 selects environment rather than
     * body.
     */
    public static final int THERMOMETER_MODE_BODY = 1;                  // body
    public static final int THERMOMETER_MODE_EAR = 2;                   // ear
    public static final int THERMOMETER_MODE_FOREHEAD = 3;              // forehead

    //CONFIG FOR TENSIOBRACELET
    public static final String CONFIG_TENSIOMETER_INTERVAL_1_START = "tensiobracelet_interval1_start";
    /**
     * Three intervals, each stored under start, period and end keys that differ only in the digit
     * 1, 2 or 3.
     */
    public static final String CONFIG_TENSIOMETER_INTERVAL_1_PERIOD = "tensiobracelet_interval1_period";
    public static final String CONFIG_TENSIOMETER_INTERVAL_1_END = "tensiobracelet_interval1_end";
    public static final String CONFIG_TENSIOMETER_INTERVAL_2_START = "tensiobracelet_interval2_start";
    public static final String CONFIG_TENSIOMETER_INTERVAL_2_PERIOD = "tensiobracelet_interval2_period";
    public static final String CONFIG_TENSIOMETER_INTERVAL_2_END = "tensiobracelet_interval2_end";
    public static final String CONFIG_TENSIOMETER_INTERVAL_3_START = "tensiobracelet_interval3_start";
    public static final String CONFIG_TENSIOMETER_INTERVAL_3_PERIOD = "tensiobracelet_interval3_period";
    public static final String CONFIG_TENSIOMETER_INTERVAL_3_END = "tensiobracelet_interval3_end";
    /**
     * Each limit is its own key, a min and a max for systolic, diastolic and pulse, so reading a
     * range takes two lookups.
     */
    public static final String CONFIG_TENSIOMETER_MIN_SYSTOLIC = "minSystolic";
    public static final String CONFIG_TENSIOMETER_MAX_SYSTOLIC = "maxSystolic";
    public static final String CONFIG_TENSIOMETER_MIN_DIASTOLIC = "minDiastolic";
    public static final String CONFIG_TENSIOMETER_MAX_DIASTOLIC = "maxDiastolic";
    public static final String CONFIG_TENSIOMETER_MIN_PULSE = "minPulse";
    public static final String CONFIG_TENSIOMETER_MAX_PULSE = "maxPulse";
    public static final String CONFIG_TENSIOMETER_LEFT_HAND = "tensiobracelet_left_hand";

    //SETTINGS FOR DIALOGS
    public static final String DIALOG_CONFIG_MIN_PUL = "dialog_config_min_pul";
    /**
     * Tags that name dialogs; the three interval tags are upper case, unlike the rest, and must be
     * looked up with exactly that text.
     */
    public static final String DIALOG_CONFIG_MAX_PUL = "dialog_config_max_pul";
    public static final String DIALOG_CONFIG_MIN_SYS = "dialog_config_min_sys";
    public static final String DIALOG_CONFIG_MAX_SYS = "dialog_config_max_sys";
    public static final String DIALOG_CONFIG_MIN_DIA = "dialog_config_min_dia";
    public static final String DIALOG_CONFIG_MAX_DIA = "dialog_config_max_dia";
    public static final String DIALOG_CONFIG_ALERT_MAX = "dialog_config_alert_max";
    public static final String DIALOG_CONFIG_ALERT = "dialog_config_alert";
    public static final String DIALOG_ADD_CONTACT = "dialog_add_contact";
    public static final String DIALOG_EDIT_CONTACT = "dialog_edit_contact";
    public static final String DIALOG_CONFIG_INTERVAL_PERIOD_1 = "DIALOG_CONFIG_INTERVAL_PERIOD_1";
    public static final String DIALOG_CONFIG_INTERVAL_PERIOD_2 = "DIALOG_CONFIG_INTERVAL_PERIOD_2";
    public static final String DIALOG_CONFIG_INTERVAL_PERIOD_3 = "DIALOG_CONFIG_INTERVAL_PERIOD_3";

    //DEVICE TYPES
    public static final int DEVICE_NONE = 0;
    /**
     * Device codes are distinct but not contiguous, 0, 1, 2, 4 to 8, 10 and 100, with 3 and 9
     * unused, so they can't serve as array indices or be looped over as a range.
     */
    public static final int DEVICE_TENSIOMETER = 1;
    public static final int DEVICE_TENSIOMETER_ANDON = 100;
    public static final int DEVICE_BRACELET_ALL = 2;
    public static final int DEVICE_BRACELET_AT250_FIRMWARE_UPDATER = 10;
    public static final int DEVICE_BABY_TEMP = 4;
    public static final int DEVICE_THERMOMETER = 5;
    public static final int DEVICE_WEIGHT_SCALE = 6;
    public static final int DEVICE_OXIMETER = 7;
    public static final int DEVICE_PILL_TAKER = 8;

    //SETTINGS FOR PLANTED TRAINING
    public static final int TRAINING_LEVEL_1_BASIC = 0;
    /**
     * Levels run 0 to 3, and the last covers levels four and five together as its name says; types
     * run 0 to 2 on their own, so a level and a type with the same int are unrelated.
     */
    public static final int TRAINING_LEVEL_2_INTERMEDIATE = 1;
    public static final int TRAINING_LEVEL_3_ADVANCED = 2;
    public static final int TRAINING_LEVEL_4_5_MAINTENANCE = 3;
    public static final int TRAINING_TYPE_1_BUTTOCKS = 0;
    public static final int TRAINING_TYPE_2_BACK = 1;
    public static final int TRAINING_TYPE_3_ABDOMINALS = 2;

    /**
     * 2000 milliseconds is two seconds of vibration.
     */
    public static final int PURIFIT_FIND_PHONE_VIBRATION_MILLISECONDS = 2000;
    /**
     * Types 0 to 4 count repetitions and 5 to 7 count time, so a test of type at least 5 separates
     * timed intervals from counted ones.
     */
    public static final int TRAINING_INTERVAL_TYPE_REPETITIONS = 0;
    public static final int TRAINING_INTERVAL_TYPE_REPETITIONS_PER_LEG = 1;
    public static final int TRAINING_INTERVAL_TYPE_REPETITIONS_PER_HAND = 2;
    public static final int TRAINING_INTERVAL_TYPE_REPETITIONS_PER_SIDE = 3;
    public static final int TRAINING_INTERVAL_TYPE_REPETITIONS_PER_ARM = 4;
    public static final int TRAINING_INTERVAL_TYPE_TIME = 5;
    public static final int TRAINING_INTERVAL_TYPE_TIME_PER_SIDE = 6;
    public static final int TRAINING_INTERVAL_TYPE_TIME_PER_LEG = 7;
    /**
     * With 10 per page, 25 records fill three pages, the last holding 5; the page count is the
     * record count divided by 10, rounded up.
     */
    public static final int RECORDS_PER_PAGE = 10;
    public static final int VALUE_DEEP_SLEEP = 0;
    public static final int VALUE_LIGHT_SLEEP = 1;
    public static final int TRAINING_INTERVAL_REST = 10000;             //10 seconds (in milliseconds for countdown timer)

    //FOR TEMPERATURE RANGE (°C)
    public static final float TEMPERATURE_HIGH_LIMIT = 38.0f;
    /**
     * HIGH lies above MEDIUM in Celsius; a reading of 37.5 is at or above MEDIUM and below HIGH,
     * while 38.0 itself reaches HIGH, and a Fahrenheit reading such as 100 exceeds both, so it
     * must be converted before comparing.
     */
    public static final float TEMPERATURE_MEDIUM_LIMIT = 37.0f;

    //FOR WEIGHT SCALE UNIT
    public static final int WEIGHT_UNIT_KG = 0;
    /**
     * Units 0 to 3 with kilograms as 0, so an int left at 0 selects kilograms.
     */
    public static final int WEIGHT_UNIT_JIN = 1;
    public static final int WEIGHT_UNIT_LB = 2;
    public static final int WEIGHT_UNIT_ST_LB = 3;

    //OXIMETER CALLS
    public static final String GET_OXIMETER_SETTINGS = "/settings/get";
    /**
     * Unlike the REST_URL_ paths, these begin with a slash; GET_OXIMETER_SETTINGS is the same text
     * as REST_URL_GET_USER_CONFIG apart from that slash, so joining one to a base that ends in a
     * slash gives two slashes.
     */
    public static final String POST_OXIMETER_SETTINGS = "/settings/set";
    public static final String POST_OXIMETER_REGISTRY = "/measurement";
    public static final String GET_OXIMETER_REGISTRY = "/measurement/stats";
    public static final String POST_OXIMETER_RECORDS_MAIL = "/send/historic";
    public static final String GET_OXIMETER_LPM_STATISTICS = "/stadistic/LPMgraphicApp";
    public static final String GET_OXIMETER_SPO2_STATISTICS = "/stadistic/Spo2graphicApp";

    //REMINDERS MAILS CALLS
    public static final String POST_SEND_MAILS_CONCRETE_S = "/send/MailInfoDrug";
    public static final String POST_SEND_MAILS_DATE = "/send/remindersMail";
    public static final String POST_SEND_MAILS_RANGE_S = "/send/remindersMailDates";
    
    public static final String INTENT_EXTRA_NOTIFICATION_OPERATION_IS_CANCEL = "INTENT_EXTRA_NOTIFICATION_OPERATION_IS_CANCEL";
    public static final String INTENT_EXTRA_NOTIFICATION_MESSAGE = "notificationMessage";
	/**
	 * The key text is notificationAlarmId, not notificationId, while the cancel flag's key is the
	 * same as its constant name.
	 */
	public static final String INTENT_EXTRA_NOTIFICATION_ID = "notificationAlarmId";
    public static final String INTENT_EXTRA_NOTIFICATION_OBJECT = "notificationObject";

    //for trainings
    public static final java.lang.String INTENT_EXTRA_PRONOKAL_TRAINING = "pronokalTraining";

    //STRINGS OF ACTIONS
    public static final String ACTION_SYNCHRONIZE_PARAMS = "synchronizeParams";
    /**
     * Plain words with no package prefix, unlike the broadcast actions; several match other keys,
     * e.g. ACTION_HEART_RATE and EXTRA_HEART_RATE are both heartRate, so only the place a string
     * is read decides what it means.
     */
    public static final String ACTION_AT250_UPDATE_FIRMWARE = "at250UpdateFirmware";
    public static final String ACTION_UPDATE_TENSIOBRACELET_CONFIG = "tensiobraceletUpdateConfig";
    public static final String ACTION_UPDATE_PURIFIT_CONFIG = "updatePurifitConfig";
    public static final String ACTION_UPDATE_BRACELET_TARGET = "updateBraceletTarget";
    public static final String ACTION_HEART_RATE = "heartRate";
    public static final String ACTION_STEPS = "steps";
    public static final String ACTION_SLEEP = "sleep";
    public static final String ACTION_START_EXERCISE = "startExercise";
    public static final String ACTION_END_EXERCISE = "endExercise";
    public static final String ACTION_PURIFIT_MESSAGE_RECEIVED = "purifitMessageReceived";
    public static final String ACTION_INCOMING_CALL = "incomingCall";
    public static final String ACTION_FIND_PURIFIT_BRACELET = "findPurifitBracelet";
    public static final String ACTION_TENSIOMETER_RETURN_COMMAND = "tensiobraceletReturnCommand";
    public static final String ACTION_TENSIOMETER_START_MEASUREMENT = "tensiometerStartMeasurement";

    //PRONOKAL COACH STRINGS
    public static final java.lang.String INTENT_EXTRA_PRONOKAL_MESSAGE_ACTIVITY_MESSAGE = "messageActivityMessage";
    public static final java.lang.String INTENT_EXTRA_PRONOKAL_MESSAGE_ACTIVITY_TITLE = "messageActivityTitle";
    public static final java.lang.String INTENT_EXTRA_PRONOKAL_MESSAGE_ACTIVITY_FIRST_BUTTON = "messageActivityFirstButton";
    public static final java.lang.String INTENT_EXTRA_PRONOKAL_MESSAGE_ACTIVITY_IS_WELCOME = "messageActivityWelcome";
    public static final java.lang.String INTENT_EXTRA_PRONOKAL_MESSAGE_ACTIVITY_SECOND_BUTTON = "messageActivitySecondButton";

    //AT250 MODEL VERSIONS (IT'S AN INTEGER!!)
    public static final int AT250_VERSION_1 = '6';
    /**
     * Char literals widened to int, so AT250_VERSION_1, _2 and _3 hold the character codes 54, 51
     * and 52, not 6, 3 and 4; a value read as a digit character matches these, but one read as a
     * number does not.
     */
    public static final int AT250_VERSION_2 = '3';
    public static final int AT250_VERSION_3 = '4';
    /**
     * A plain int 1, not the character '1' (code 49), so it matches a raw value of 1 and not a
     * digit character, unlike the three versions above.
     */
    public static final int AT250_VERSION_4 = 1;
}
