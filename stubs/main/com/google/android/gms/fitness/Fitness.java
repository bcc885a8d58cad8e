// Stand-in for Google Fit's Fitness entry point: its Api objects plug into the served GoogleApiClient and connect locally, without Google Play services.
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Each Api made here builds a client that reports a successful connection on its own, without
 * binding to Google Play services, unlike the real Fitness APIs, which connect through Play
 * services.
 */
public class Fitness {

    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = api("Fitness.HISTORY_API");
    public static final Api<Api.ApiOptions.NoOptions> SESSIONS_API = api("Fitness.SESSIONS_API");

    /**
     * These are concrete in-memory classes here, while the real Fitness fields of these names are
     * typed by interfaces.
     */
    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final SessionsApi SessionsApi = new SessionsApi();

    static final Status NOT_CONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected to this API");

    static boolean isConnected(GoogleApiClient client, Api<?> api) {
        return client != null && client.hasConnectedApi(api);
    }

    private static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
            @Override
            public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                           GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                return new LocalClient(looper, callbacks);
            }
        }, new Api.ClientKey<LocalClient>());
    }

    /**
     * The served GoogleApiClient drives this client through its two steps: connect (report the
     * service binding) and getRemoteService (report onConnected). Both answers are posted on the
     * client's looper, where the GoogleApiClient expects them. No Play services are needed.
     */
    private static final class LocalClient implements Api.Client {
        private final Handler mHandler;
        private final GoogleApiClient.ConnectionCallbacks mCallbacks;
        private volatile boolean mConnecting, mConnected;

        LocalClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            mHandler = new Handler(looper);
            mCallbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            mConnecting = true;
            mHandler.post(() -> progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            mHandler.post(() -> {
                mConnecting = false;
                mConnected = true;
                mCallbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            mConnecting = false;
            mConnected = false;
        }

        @Override
        public boolean isConnected() { return mConnected; }

        @Override
        public boolean isConnecting() { return mConnecting; }

        @Override
        public boolean requiresSignIn() { return false; }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }

        @Override
        public boolean requiresAccount() { return false; }

        @Override
        public boolean requiresGooglePlayServices() { return false; }

        @Override
        public boolean providesSignIn() { return false; }

        @Override
        public Intent getSignInIntent() { return null; }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }

        @Override
        public IBinder getServiceBrokerBinder() { return null; }

        @Override
        public Feature[] getRequiredFeatures() { return new Feature[0]; }

        @Override
        public String getEndpointPackageName() { return null; }

        @Override
        public int getMinApkVersion() { return 0; }

        @Override
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
