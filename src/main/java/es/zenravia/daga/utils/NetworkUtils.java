package es.zenravia.daga.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Whether the REST server answered the last call. ApiManager clears it on failures and sets it
     * on any answer; it starts true so the first calls are tried.
     */
    private static volatile boolean serverUp = true;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isServerUp() {
        return serverUp;
    }

    public static void setServerUp(boolean up) {
        serverUp = up;
    }
}
