package es.zenravia.daga;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TaskHelper;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * DKV web login (OAuth authorization code). Shows the DKV login page; when it redirects back with
 * a code, the code is traded at REST_URL_REQUEST_TOKEN for the access and refresh tokens, which are
 * stored before this screen closes. LoginCompanyActivity.onResume then finds the refresh token and
 * logs the DKV user in.
 */
public class DkvWebView extends BaseAppCompatActivity {

    private static final String TAG = DkvWebView.class.getSimpleName();

    private WebView webView;
    private String dkvServer;
    private String redirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dkv_web_view);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.app_name));

        webView = (WebView) findViewById(R.id.dkvWebView);
        dkvServer = getString(R.string.URL_DKV_REST_SERVER);
        redirectUri = dkvServer + "oauth/callback";
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                // Without a code the user refused or the login failed: back to the company login.
                String code = Uri.parse(url).getQueryParameter("code");
                if (code != null) {
                    TaskHelper.execute(new TaskRequestTokens(code));
                } else {
                    finish();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgress(false);
            }
        });
    }

    @Override
    protected void initGUI() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(dkvServer + "oauth/authorize?response_type=code&redirect_uri=" + Uri.encode(redirectUri));
    }

    private class TaskRequestTokens extends AsyncTask<Void, Void, JSONObject> {

        private final String code;

        TaskRequestTokens(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                HttpPost post = new HttpPost(dkvServer + AppConstants.REST_URL_REQUEST_TOKEN);
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                params.add(new BasicNameValuePair("code", code));
                params.add(new BasicNameValuePair("redirect_uri", redirectUri));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse response = new DefaultHttpClient().execute(post);
                return new JSONObject(EntityUtils.toString(response.getEntity()));
            } catch (Exception e) {
                Log.e(TAG, "Error requesting DKV token: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            showProgress(false);
            try {
                PreferenceUtil.setPrefDkvAccessToken(json.getString("access_token"));
                PreferenceUtil.setPrefDkvRefreshToken(json.getString("refresh_token"));
                // Keeps the access token fresh for as long as the app runs.
                DagaApplication.getInstance().startRefreshTokenThread(json.getInt("expires_in"));
            } catch (Exception e) {
                Log.e(TAG, "Error reading DKV token: " + e.getMessage());
                Toast.makeText(getApplicationContext(), R.string.error_login_dkv, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }
}
