package es.zenravia.daga.oauth;

import android.os.AsyncTask;
import android.util.Log;

import es.zenravia.daga.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the access token in the background; the execute() arguments are ignored.
 */
public class RefreshTokenAsyncTask extends AsyncTask<String, String, JSONObject> {

    public final static String TAG = RefreshTokenAsyncTask.class.getSimpleName();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected JSONObject doInBackground(String... args) {

        GetAccessToken getAccessToken = new GetAccessToken();
        JSONObject json = getAccessToken.refreshToken();

        if (json == null) {
            Log.e(TAG, "Error refreshing token. Token is null.");
        }
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {

        if (json != null) {
            try {
                // access_token and expires_in are read before anything is stored, so a missing one
                // throws and neither token is saved. refresh_token is optional. expires_in is only logged.
                String tokenAccess = json.getString("access_token");
                String expire = json.getString("expires_in");
                String refresh = json.has("refresh_token") ? json.getString("refresh_token") : null;

                // Token values are not logged
                Log.d("Expire", expire);

                PreferenceUtil.setPrefDkvAccessToken(tokenAccess);
                if (refresh != null) {
                    PreferenceUtil.setPrefDkvRefreshToken(refresh);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
