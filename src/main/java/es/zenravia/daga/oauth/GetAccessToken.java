/*
 * Performs an OAuth refresh-token grant. It builds the token URL from a resource string plus a
 * path constant, and posts a form-encoded grant carrying the refresh token kept in preferences.
 * The post goes through a client wrapped by BaseRESTManager.sslClient, and a 200 reply becomes a
 * JSONObject. A non-200 status, a network error or a body that is not JSON is logged and returns
 * null, so callers only need a null check.
 */
package es.zenravia.daga.oauth;

import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.service.base.BaseRESTManager;
import es.zenravia.daga.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks the DKV OAuth token endpoint for a new access token with the stored refresh token.
 */
public class GetAccessToken {

    private static final String TAG = GetAccessToken.class.getSimpleName();

    /**
     * Returns the token reply (access_token, expires_in, refresh_token), or null when the server
     * refuses the refresh token or cannot be reached.
     */
    public JSONObject refreshToken() {
        try {
            String url = DagaApplication.getInstance().getResources().getString(R.string.URL_DKV_REST_SERVER)
                    + AppConstants.REST_URL_REQUEST_TOKEN;
            HttpParams httpParams = new BasicHttpParams();
            // The connect and read waits share REST_TIMEOUT, so a stalled server raises an
            // exception that the catch turns into null.
            HttpConnectionParams.setConnectionTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpClient httpclient = BaseRESTManager.sslClient(new DefaultHttpClient(httpParams));

            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("grant_type", "refresh_token"));
            params.add(new BasicNameValuePair("refresh_token", PreferenceUtil.getPrefDkvRefreshToken()));
            HttpPost post = new HttpPost(url);
            // UTF-8 form encoding sends the grant as an application/x-www-form-urlencoded body
            // with the token percent-escaped.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = httpclient.execute(post);
            // The body is read before shutdown because closing the connection manager releases the
            // stream it comes from.
            String body = EntityUtils.toString(response.getEntity());
            httpclient.getConnectionManager().shutdown();
            // The status is checked only after the body was read and the client closed, so a
            // refused request has already given up its connection.
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e(TAG, "Token refresh refused: " + response.getStatusLine().getStatusCode());
                return null;
            }
            // A 200 body that is not valid JSON throws JSONException, which the catch turns into
            // null.
            return new JSONObject(body);
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing token: " + e.getMessage());
            return null;
        }
    }
}
