/*
 * Gathers debug helpers for the BLE service. log writes through Log.println only when the build
 * flag DEBUG_MESSAGES is on. The three name methods turn numeric codes for scan callbacks,
 * connection state and device type into readable labels for those messages. Any value a method
 * does not list comes back as UNKNOWN(code).
 */
package es.zenravia.daga.utils;

import android.bluetooth.le.ScanSettings;
import android.util.Log;

import es.zenravia.daga.BuildConfig;
import es.zenravia.daga.constants.AppConstants;

/**
 * Logging of the BLE service, written only in builds with DEBUG_MESSAGES.
 */
public class LogUtils {

    public static void log(int priority, String tag, String message) {
        // The flag is checked inside the call, so a build without it still builds the message
        // string before dropping it.
        if (BuildConfig.DEBUG_MESSAGES) {
            Log.println(priority, tag, message);
        }
    }

    public static String getCallbackTypeName(int callbackType) {
        switch (callbackType) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                return "ALL_MATCHES";
            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                return "FIRST_MATCH";
            case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                return "MATCH_LOST";
            default:
                // Unlisted callback types, such as a combined flag value, keep the raw number;
                // e.g. 6 (FIRST_MATCH plus MATCH_LOST) gives "UNKNOWN(6)".
                return "UNKNOWN(" + callbackType + ")";
        }
    }

    /**
     * Names of the DGBleDevice status values.
     */
    public static String getConnectionStatusName(int status) {
        switch (status) {
            // The statuses are matched as literal numbers, not named constants, so these labels
            // must change if the status values they name change.
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "READY";
            case 4:
                return "SEARCHING";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }

    public static String getDeviceNameByType(int deviceType) {
        // Case labels must be compile-time constants, so each AppConstants DEVICE_ value here is a
        // final primitive; two of them sharing a value would stop compilation.
        switch (deviceType) {
            case AppConstants.DEVICE_TENSIOMETER:
                return "TENSIOMETER";
            case AppConstants.DEVICE_TENSIOMETER_ANDON:
                return "TENSIOMETER_ANDON";
            case AppConstants.DEVICE_BRACELET_ALL:
                return "BRACELET";
            case AppConstants.DEVICE_BRACELET_AT250_FIRMWARE_UPDATER:
                return "BRACELET_AT250_FIRMWARE_UPDATER";
            case AppConstants.DEVICE_BABY_TEMP:
                return "BABY_TEMP";
            case AppConstants.DEVICE_THERMOMETER:
                return "THERMOMETER";
            case AppConstants.DEVICE_WEIGHT_SCALE:
                return "WEIGHT_SCALE";
            case AppConstants.DEVICE_OXIMETER:
                return "OXIMETER";
            case AppConstants.DEVICE_PILL_TAKER:
                return "PILL_TAKER";
            default:
                return "UNKNOWN(" + deviceType + ")";
        }
    }
}
