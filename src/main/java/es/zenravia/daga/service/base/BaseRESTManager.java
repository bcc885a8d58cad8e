/*
 * Static HTTP helpers and the web-service calls built on them, used to log in, register, manage
 * users and sub-users, upload and query measurements, send reports by mail and sync settings and
 * contacts. Each request builds a fresh HttpClient with AppConstants.REST_TIMEOUT for both connect
 * and read, passes it through sslClient, and shuts its connection manager down in a finally block,
 * so nothing is pooled between calls. The action methods build parameter lists, call getRequest or
 * postRequest against R.string.URL_REST_SERVER, or getDKVRequest and postDkvRequest against
 * R.string.URL_DKV_REST_SERVER, then parse the JSON reply through MapperManager. Results come back
 * as a DGObjectResponse or an int code, with timeouts mapped to AppConstants.ERROR_TIMEOUT_SERVER
 * or -2. wsLogin and loginDKV also write the logged-in user into DagaApplication.
 */
package es.zenravia.daga.service.base;

import android.net.Uri;
import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.service.MapperManager;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRESTManager {

    private static String TAG = BaseRESTManager.class.getSimpleName();
    protected static RESTManager instance;

    /**
     * Cliente https
     *
     * @param client this Client
     * @return HttpClient secured client
     */
    public static HttpClient sslClient(HttpClient client) {
        try {
            // ssl
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Passing null for the key managers, trust managers and random source makes the TLS
            // context use the platform's installed defaults for each of them.
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new SSLSocketFactory(ctx);
            // Host names in server certificates are matched with the library's browser-compatible
            // verifier.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // The https scheme is registered on the connection manager of the client passed in, so
            // that client's registry is changed as well as the returned client's.
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));

            // The new client shares the passed client's connection manager and HttpParams, so the
            // connect and socket timeouts set by the callers carry over.
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            // Any exception while building the context or registering the scheme is swallowed and
            // null is returned. The request helpers compare the client with null only before
            // shutting it down in their finally blocks.
            return null;
        }
    }

    /**
     * Manage a GET to ws to a specific url
     *
     * @param resource the url resource
     * @param params   the parameter list, appended to the url as path segments
     */
    public static String getRequest(final String resource, final ArrayList<BasicNameValuePair> params) throws Exception {

        try {
            // The resource is joined to the configured server base with a slash. For example,
            // "client/login" becomes "<base>/client/login".
            String url = String.format("%s/%s",
                    DagaApplication.getInstance().getResources().getString(R.string.URL_REST_SERVER),
                    resource);
            if (params != null) {
                boolean first = true;
                for (final BasicNameValuePair param : params) {
                    if (first) {
                        first = false;
                        url = String.format("%s/%s", url, Uri.encode((param).getValue()));
                    } else {
                        url = String.format("%s/%s", url, Uri.encode((param).getValue()));
                    }
                }
            }

            Log.d(TAG, "GET Request: " + resource);
            // The same timeout value is used for establishing the connection and for waiting on
            // socket reads.
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, AppConstants.REST_TIMEOUT);
            // A new client is built for each call and is released in the finally block below, so
            // concurrent calls share no connection state.
            final HttpClient httpclient = sslClient(new DefaultHttpClient(httpParams));
            final HttpGet get = new HttpGet(url);
            // A JSON content-type is set on this GET even though it carries no body, the same
            // header that setHeader(HttpGet) applies in the other GET helper.
            get.setHeader("content-type", "application/json");

            String responseBody = "";
            try {
                // The whole response entity is read into a String, whatever the HTTP status code
                // is.
                responseBody = EntityUtils.toString(httpclient.execute(get).getEntity());
                Log.d(TAG, "Response from get: " + responseBody);
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
                throw e;
            } finally {
                if (httpclient != null) {
                    // Shutting down the per-call connection manager closes its connections once
                    // the body has been read or the request has failed.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return responseBody;

        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "consultaString OutOfMemoryError: " + e.getMessage());
            return null;
        }
    }

    /**
     * Manages a GET to a full url
     *
     * @param resource the complete url
     */
    public static String getRequest(final String resource) throws Exception, ConnectTimeoutException {

        try {
            // Unlike the overload above, the argument is used as the complete URL and is not
            // prefixed with the server base.
            final String url = resource;
            Log.d(TAG, "GET Request: " + url);
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, AppConstants.REST_TIMEOUT);
            final HttpClient httpclient = sslClient(new DefaultHttpClient(httpParams));
            final HttpGet get = new HttpGet(url);
            setHeader(get);

            String responseBody = "";
            try {
                responseBody = EntityUtils.toString(httpclient.execute(get).getEntity());
                Log.d(TAG, "Response from get: " + responseBody);
            } catch (ConnectTimeoutException e) {
                Log.e(TAG, "Error timeout: " + e.getMessage());
                throw new ConnectTimeoutException("Timeout");
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
                throw e;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return responseBody;

        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "consultaString OutOfMemoryError: " + e.getMessage());
            return null;
        }
    }


    /**
     * Manages a POST to ws to a specific url
     *
     * @param resource the url resource
     * @param params   the parameter list
     * @return String
     * @throws ConnectTimeoutException
     */
    public static String postRequest(final String resource, final ArrayList<Object> params) throws ConnectTimeoutException {

        // Delegates with an explicit UTF-8 body encoding.
        return postRequest(resource, params, "UTF-8");
    }

    /**
     * Manages a POST to ws to a specific url
     *
     * @param resource the url resource
     * @param params   the parameter list
     * @return String
     * @throws ConnectTimeoutException
     */
    public static String postRequest(final String resource, final ArrayList<Object> params,
                                     final String encoding) throws ConnectTimeoutException {

        try {
            // The URL is only the server base plus the resource. All parameters go into the JSON
            // body, never into the path.
            final String url = String.format("%s/%s", DagaApplication.getInstance().getResources().
                    getString(R.string.URL_REST_SERVER), resource);
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, AppConstants.REST_TIMEOUT);
            final HttpClient httpclient = sslClient(new DefaultHttpClient(httpParams));
            Log.d(TAG, "POST Request: " + url);
            final HttpPost post = new HttpPost(url);
            setHeader(post);

            //Json object of parameters
            JSONObject dataObj = new JSONObject();
            // Merges a mixed list into one JSON body. A BasicNameValuePair becomes a string field.
            // A JSONObject holding "name" puts its "value" under that name. A String is parsed as
            // a whole JSON object and replaces everything merged so far. For example,
            // [("token","abc"), {"name":"types","value":[4]}] gives {"token":"abc","types":[4]}.
            // When a name repeats, the later entry overwrites the earlier one.
            for (Object param : params) {
                if (param instanceof BasicNameValuePair) {
                    dataObj.put(((BasicNameValuePair) param).getName(), ((BasicNameValuePair) param).getValue());
                } else if (param instanceof JSONObject) {
                    // JSONObject entries without a "name" key are skipped silently.
                    if (((JSONObject) param).has("name")) {
                        // A named entry without "value" makes get throw a JSONException, which is
                        // caught below and turns the whole call into a null return.
                        if (((JSONObject) param).get("value") instanceof JSONArray) {
                            dataObj.put(((JSONObject) param).getString("name"), ((JSONObject) param).getJSONArray("value"));
                        } else {
                            // A value that is neither an array nor an object, such as a plain
                            // string, makes getJSONObject throw a JSONException, which also yields
                            // null.
                            dataObj.put(((JSONObject) param).getString("name"), ((JSONObject) param).getJSONObject("value"));
                        }
                    }
                } else if (param instanceof String) {
                    // Pairs added after a String entry are merged into the parsed object. Pairs
                    // added before it are lost.
                    dataObj = new JSONObject((String) param);
                }
            }

            // Only the field names are logged, not their values.
            Log.d(TAG, "PARAMS: " + dataObj.names());

            // With a null encoding the one-argument StringEntity constructor is used, which
            // applies the library's default charset instead of UTF-8.
            if (encoding != null) {
                post.setEntity(new StringEntity(dataObj.toString(), encoding));
            } else {
                post.setEntity(new StringEntity(dataObj.toString()));
            }

            String responseBody = "";
            try {
                // From here ConnectTimeoutException is the only checked failure callers see.
                // Connect and read timeouts both become ConnectTimeoutException("Timeout"), and
                // every other exception becomes a null return.
                responseBody = EntityUtils.toString(httpclient.execute(post).getEntity());
                Log.d(TAG, "Response from post: " + responseBody);
            } catch (ConnectTimeoutException e) {
                Log.e(TAG, "Error timeout: " + e.getMessage());
                throw new ConnectTimeoutException("Timeout");

            } catch (SocketTimeoutException e) {
                throw new ConnectTimeoutException("Timeout");
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
                return null;
            } finally {
                if (httpclient != null) {
                    // The connection manager is shut down on every path: success, timeout or
                    // error.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return responseBody;

        } catch (final OutOfMemoryError e) {

            Log.e(TAG, "postRequest OutOfMemoryError: " + e.getMessage());

        } catch (UnsupportedEncodingException e) {

            Log.e(TAG, "postRequest UnsupportedEncodingException: " + e.getMessage());

        } catch (JSONException e) {

            Log.e(TAG, "postRequest JSONException: " + e.getMessage());
        }

        return null;
    }

    /**
     * Manages a POST to ws to a specific url
     *
     * @param resource the url resource
     * @param params   the parameters as a json object
     * @return String
     * @throws ConnectTimeoutException
     */
    public static String postRequest(final String resource, final JSONObject params,
                                     final String encoding) throws ConnectTimeoutException {

        // The JSONObject is sent as the body exactly as given, with no merging step. That is why,
        // unlike the list overload, this version has no JSONException branch.
        try {

            final String url = String.format("%s/%s", DagaApplication.getInstance().getResources().
                    getString(R.string.URL_REST_SERVER), resource);
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, AppConstants.REST_TIMEOUT);
            final HttpClient httpclient = sslClient(new DefaultHttpClient(httpParams));
            Log.d(TAG, "POST Request: " + url);
            final HttpPost post = new HttpPost(url);
            setHeader(post);

            Log.d("RestManager", "PARAMS: " + params.toString());

            // A null encoding selects the library's default charset, the same as in the list
            // overload.
            if (encoding != null) {
                post.setEntity(new StringEntity(params.toString(), encoding));
            } else {
                post.setEntity(new StringEntity(params.toString()));
            }

            String responseBody = "";
            // Timeouts and other failures are handled the same way as in the list overload: both
            // timeout kinds become ConnectTimeoutException("Timeout") and anything else returns
            // null.
            try {
                responseBody = EntityUtils.toString(httpclient.execute(post).getEntity());
                Log.d(TAG, "Response from post: " + responseBody);
            } catch (ConnectTimeoutException e) {
                Log.e(TAG, "Error timeout: " + e.getMessage());
                throw new ConnectTimeoutException("Timeout");

            } catch (SocketTimeoutException e) {
                throw new ConnectTimeoutException("Timeout");
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
                return null;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return responseBody;

        } catch (final OutOfMemoryError e) {

            Log.e(TAG, "postRequest OutOfMemoryError: " + e.getMessage());

        } catch (UnsupportedEncodingException e) {

            Log.e(TAG, "postRequest UnsupportedEncodingException: " + e.getMessage());

        }
        return null;
    }

    /**
     * Shared by the POST helpers and by the full-URL GET. The first GET overload and the helpers
     * that send a Bearer token set their headers inline.
     */
    protected static void setHeader(HttpPost post) {
        post.setHeader("content-type", "application/json");
    }

    protected static void setHeader(HttpGet get) {
        get.setHeader("content-type", "application/json");
    }

    //**************************************** ACTIONS WEBSERVER *************************************************

    public static DGObjectResponse wsLogin(String email, String pwd) {
        // Starts from the generic error result, so any path that does not reach the mapper returns
        // a failure.
        DGObjectResponse resultLogin = DGObjectResponse.getSimpleErrorResult();

        try {
            final ArrayList<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", pwd));
            // getRequest drops the names, so this sends
            // ".../client/login/{email}/{password}/{client}". The order of these three additions
            // is what the server sees.
            params.add(new BasicNameValuePair("client", getClientId()));
            final String response = getRequest("client/login", params);

            // A null response from getRequest makes this constructor throw, and the generic catch
            // below handles it.
            JSONObject res = new JSONObject(response);
            // A result of zero or more from getJSONResult counts as success. A negative value is
            // copied into the returned error.
            int error = MapperManager.getJSONResult(res);
            if (error >= 0) {
                resultLogin = MapperManager.getResponseUser(res);

                DGUser user = (DGUser) resultLogin.getObject();

                // A second request fetches the user's settings with the token just received.
                // Settings and contacts are merged only if that request succeeds, but the user is
                // stored either way.
                DGObjectResponse resultSettings = getUserSettings(user.getToken());
                if (resultSettings.getError() >= 0) {
                    JSONObject settingsForUser = (JSONObject) resultSettings.getObject();
                    // When the server sends settings, they are mapped and merged into the user's
                    // list. When it sends none, a default DGSettingList is built for the token and
                    // added instead.
                    if (settingsForUser.has("settings")) {
                        ArrayList<DGSetting> settings = (ArrayList<DGSetting>) MapperManager.
                                getUserSettings(settingsForUser.getJSONArray("settings"),
                                        user.getToken());
                        user.getSettingList().addOrUpdateSettings(settings);
                    } else {
                        // si el usuario no tiene settins se le crean
                        DGSettingList settingsDefault = new DGSettingList(user.getToken(), true);
                        user.addOrUpdateSettings(settingsDefault);
                    }
                    // Contacts are added only when the settings reply contains a "contacts" array.
                    if (settingsForUser.has("contacts")) {
                        ArrayList<DGContact> contacts = MapperManager.getContacts(settingsForUser.getJSONArray("contacts"), user.getToken());
                        user.addContacts(contacts);
                    }
                }

                // The same DGUser instance is stored as both the user data and the actual user.
                DagaApplication.getInstance().setUserData(user);
                DagaApplication.getInstance().setActualUser(user);
            } else {
                resultLogin.setError(error);
            }
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws login: " + e.getMessage());
            resultLogin.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws login: " + e.getMessage());
            resultLogin = DGObjectResponse.getSimpleErrorResult();
        }

        return resultLogin;
    }

    /**
     * Returns a fixed client code, chosen by the first Utils check that matches, with a fallback.
     * wsForget repeats the same mapping inline but sends it under the key "clientId" instead of
     * "client".
     */
    protected static String getClientId() {
        if (Utils.isPhilco()) {
            return "3";
        } else if (Utils.isDoctivi()) {
            return "5";
        } else {
            return "1";
        }
    }

    public static DGObjectResponse wsRegister(String email, String pwd, String name, int height,
                                              double weight, long birthDate, boolean male) {
        DGObjectResponse resultRegister = DGObjectResponse.getSimpleErrorResult();
        // The error is explicitly set to -1, so an unexpected exception returns -1 rather than
        // whatever the generic result holds.
        resultRegister.setError(-1);
        try {
            // Every value is sent as a string JSON field. For example, height 180, weight 72.5 and
            // male give "180", "72.5" and "1".
            final ArrayList<Object> params = new ArrayList<>();
            // The email is sent under the key "nickname", not "email".
            params.add(new BasicNameValuePair("nickname", email));
            params.add(new BasicNameValuePair("type", "0"));
            params.add(new BasicNameValuePair("password", pwd));
            params.add(new BasicNameValuePair("name", name));
            // Only the language part of the device locale is sent, such as "es".
            params.add(new BasicNameValuePair("locale", Locale.getDefault().getLanguage()));
            params.add(new BasicNameValuePair("height", "" + height));
            params.add(new BasicNameValuePair("weight", String.valueOf(weight)));
            params.add(new BasicNameValuePair("birthday", "" + birthDate));
            params.add(new BasicNameValuePair("gender", "" + (male ? 1 : 0)));
            params.add(new BasicNameValuePair("client", getClientId()));

            // A null body, which postRequest returns on non-timeout errors, makes the JSON parse
            // throw. The generic catch then keeps the -1 result.
            String response = postRequest("client/register", params);

            JSONObject res = new JSONObject(response);
            resultRegister = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws Register: " + e.getMessage());
            resultRegister.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws Register: " + e.getMessage());
        }

        return resultRegister;
    }


    public static DGObjectResponse addSubuser(String accessToken, DGUser userData) {
        // The default result carries -1 and the localized server-error message. It is returned
        // unchanged when any non-timeout exception occurs.
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            // The token identifies the account the sub-user is added under. The profile values are
            // turned into strings by concatenating them with "".
            params.add(new BasicNameValuePair("token", accessToken));
            params.add(new BasicNameValuePair("name", userData.getName()));
            params.add(new BasicNameValuePair("height", "" + userData.getCms()));
            params.add(new BasicNameValuePair("weight", "" + userData.getKg()));
            params.add(new BasicNameValuePair("birthday", "" + userData.getBirthDate()));
            params.add(new BasicNameValuePair("gender", "" + (userData.isMale() ? 1 : 0)));

            String response = postRequest("add/subuser", params);

            JSONObject res = new JSONObject(response);
            // The reply is mapped with the sub-user specific mapper instead of the generic
            // getJSONResponse.
            result = MapperManager.getResponseSubuser(res);
        } catch (ConnectTimeoutException e) {
            // On timeout, both the error code and the message object are replaced, so the caller
            // gets the localized timeout text.
            Log.e(TAG, "Timeout ws add subuser: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws add subuser: " + e.getMessage());
        }
        return result;
    }

    public static DGObjectResponse updateUser(DGUser userData) {
        // Sends the same profile fields as addSubuser, but with the user's own token and to
        // "update", and maps the reply with the generic response mapper.
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("token", userData.getToken()));
            params.add(new BasicNameValuePair("name", userData.getName()));
            params.add(new BasicNameValuePair("height", "" + userData.getCms()));
            params.add(new BasicNameValuePair("weight", "" + userData.getKg()));
            params.add(new BasicNameValuePair("birthday", "" + userData.getBirthDate()));
            params.add(new BasicNameValuePair("gender", "" + (userData.isMale() ? 1 : 0)));

            String response = postRequest("update", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws update user: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws update user: " + e.getMessage());
        }
        return result;
    }


    public static DGObjectResponse deleteUser(DGUser userData) {
        // Only the user's token is sent. The server reply is mapped with the generic response
        // mapper.
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("token", userData.getToken()));

            String response = postRequest("remove", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws remove user: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws remove user: " + e.getMessage());
        }
        return result;
    }

    /*Obtener todas las medidas*/
    public DGObjectResponse getRecords(String accessToken, long lastUpdate, int maxResult, int page) {
        // Unlike most calls here this is an instance method. It queries "measurement/stats" for
        // records between lastUpdate and the current time, in milliseconds, one page of up to
        // maxResult entries at a time.
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("token", accessToken));
            // desde la última actualización
            params.add(new BasicNameValuePair("start", "" + lastUpdate));
            // hasta ahora
            params.add(new BasicNameValuePair("end", "" + Calendar.getInstance().getTimeInMillis()));
            params.add(new BasicNameValuePair("maxResults", "" + maxResult));
            params.add(new BasicNameValuePair("page", "" + page));

            String response = postRequest("measurement/stats", params);
            Log.d(TAG, "Records: " + response);
            JSONObject res = new JSONObject(response);
            // An empty JSON object leaves the default server-error result. Only a non-empty reply
            // is mapped into records.
            if (res.length() != 0) {
                result = MapperManager.getResponseRecords(res);
            }

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws get records: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws get records: " + e.getMessage());
        }

        return result;
    }

    public static DGObjectResponse sendTensiometerRecordByMail(String email, int sys, int dia, int pulse, long timestamp, String userToken) {
        // All six values are sent as string fields, including the timestamp, which is written as a
        // decimal number of the long.
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("systolic", "" + sys));
            params.add(new BasicNameValuePair("diastolic", "" + dia));
            params.add(new BasicNameValuePair("pulse", "" + pulse));
            params.add(new BasicNameValuePair("token", userToken));
            params.add(new BasicNameValuePair("date", "" + timestamp));

            String response = postRequest("send/stat", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws send email: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws send email: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns an int code instead of a DGObjectResponse. The code is the value from getJSONResult
     * on success, -2 on timeout and -1 on any other failure.
     */
    public static int addRecord(DGRecord record) {
        int result = 0;
        try {
            // The device is looked up in the local database by the record's device id. A null
            // result selects the basic endpoint below.
            DGDevice device = DagaApplication.getInstance().getDbManager().readDeviceByID(record.
                    getDeviceId());
            // enviar parámetros al ws
            JSONObject data = new JSONObject();
            try {
                data.put("token", record.getToken());
                data.put("date", record.getDate());
                data.put("type", record.getRecordType());
                // The record's data is sent as a JSON string nested inside the body, not as a
                // nested object.
                data.put("value", record.getJsonFromData().toString());

                if (device != null) {
                    data.put("deviceName", device.getName());
                    data.put("deviceAddress", device.getUuid());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String res = "";
            // Records without a known local device go to "measurement". Records with one go to
            // "measurement/extended", together with the device name and UUID added above.
            if (device == null) {
                res = postRequest("measurement", data, "UTF-8");
            } else {
                res = postRequest("measurement/extended", data, "UTF-8");
            }
            JSONObject dataRes = new JSONObject(res);
            result = MapperManager.getJSONResult(dataRes);

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws add record: " + e.getMessage());
            // A timeout returns -2 at once, so the caller can tell it apart from the -1 of other
            // failures.
            return -2;
        } catch (Exception e) {
            Log.e(TAG, "Error ws add record: " + e.getMessage());
            result = -1;
        }
        return result;
    }

    public DGObjectResponse sendHistory(String email, String token) {
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("token", token));

            JSONArray arrayDeviceTypes = new JSONArray();
            // Turns the selected device value into the list of record types requested. Case 2 asks
            // for types 2 and 3, and each other listed case asks for its own value. A value not
            // listed leaves the array empty, and it is still sent.
            switch (DagaApplication.getInstance().getDeviceSelected()) {
                case 1:
                    arrayDeviceTypes.put(1);
                    break;
                case 2:
                    arrayDeviceTypes.put(2);
                    arrayDeviceTypes.put(3);
                    break;
                case 4:
                    arrayDeviceTypes.put(4);
                    break;
                case 5:
                    arrayDeviceTypes.put(5);
                    break;
                case 6:
                    arrayDeviceTypes.put(6);
                    break;
            }

            // Wrapping the array in a name/value object makes postRequest place it under "types".
            // For example, a selected value of 2 gives {"email":…,"token":…,"types":[2,3]}.
            JSONObject typesObj = new JSONObject();
            typesObj.put("name", "types");
            typesObj.put("value", arrayDeviceTypes);

            params.add(typesObj);

            String response = postRequest("send/historic", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws send history: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws send history: " + e.getMessage());
        }
        return result;
    }

    public static DGObjectResponse sendTensiometerConfiguration(List<DGSetting> settings,
                                                                List<DGContact> contacts) {
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();

            // contactos
            JSONArray arrayContacts = new JSONArray();
            // Every contact is serialized into one array, which postRequest inserts under
            // "contacts".
            for (DGContact contact : contacts) {
                arrayContacts.put(contact.toJsonObject());
            }
            JSONObject contactsObj = new JSONObject();
            contactsObj.put("name", "contacts");
            contactsObj.put("value", arrayContacts);
            params.add(contactsObj);

            // settings
            for (DGSetting setting : settings) {
                String key = setting.getKey();
                if (setting.getKey().equals("alertsEnabled_tensiometer")) {
                    key = "alertsEnabled";
                }
                params.add((new BasicNameValuePair(key, setting.getValue())));
            }

            // The token comes from the first setting, so an empty settings list sends no token
            // field at all.
            if (settings.size() > 0) {
                params.add(new BasicNameValuePair("token", settings.get(0).getToken()));
            }

            // The flattened body looks like {"contacts":[…],"alertsEnabled":"…",…,"token":"…"}.
            String response = postRequest("configuration", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws send configuration: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws send configuration: " + e.getMessage());
        }
        return result;
    }

    public static DGObjectResponse sendBraceletConfiguration(List<DGSetting> settings,
                                                             List<DGContact> contacts) {
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();

            // contactos
            JSONArray arrayContacts = new JSONArray();
            // Contacts are serialized the same way as in sendTensiometerConfiguration.
            for (DGContact contact : contacts) {
                arrayContacts.put(contact.toJsonObject());
            }
            JSONObject contactsObj = new JSONObject();
            contactsObj.put("name", "contacts");
            contactsObj.put("value", arrayContacts);
            params.add(contactsObj);

            // settings
            for (DGSetting setting : settings) {
                // Only "alertsEnabled_bracelet" is renamed to "alertsEnabled". A tensiometer alert
                // key would be sent unchanged to this endpoint.
                String key = setting.getKey();
                if (setting.getKey().equals("alertsEnabled_bracelet")) {
                    key = "alertsEnabled";
                }
                params.add((new BasicNameValuePair(key, setting.getValue())));
            }

            // As in the tensiometer variant, the token is taken from the first setting and is left
            // out when there are no settings.
            if (settings.size() > 0) {
                params.add(new BasicNameValuePair("token", settings.get(0).getToken()));
            }

            // Differs from sendTensiometerConfiguration only in the renamed key and this endpoint.
            String response = postRequest("configuration/bracelet", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws send configuration: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws send configuration: " + e.getMessage());
        }
        return result;
    }

    public static DGObjectResponse sendUserSettings(DGUser userData) {
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();

            // The token comes from the user here, not from a setting.
            String token = userData.getToken();

            List<DGSetting> settings = userData.getSettingList().getSettings();
            List<DGContact> contacts = userData.getContacts();

            // token
            if (settings.size() > 0) {
                params.add(new BasicNameValuePair("token", token));
            }

            // settings
            JSONArray arraySettings = new JSONArray();
            for (DGSetting setting : settings) {
                arraySettings.put(setting.toJsonObject());
            }
            JSONObject settingsObj = new JSONObject();
            settingsObj.put("name", "settings");
            settingsObj.put("value", arraySettings);
            params.add(settingsObj);

            // contactos
            JSONArray arrayContacts = new JSONArray();
            for (DGContact contact : contacts) {
                arrayContacts.put(contact.toJsonObject());
            }
            JSONObject contactsObj = new JSONObject();
            contactsObj.put("name", "contacts");
            contactsObj.put("value", arrayContacts);
            params.add(contactsObj);

            // conexión
            String response = postRequest("settings/set", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws send configuration: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws send configuration: " + e.getMessage());
        }
        return result;
    }

    public static DGObjectResponse getUserSettings(String token) {
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("token", token));

            String response = postRequest("settings/get", params);
            JSONObject json = new JSONObject(response);
            int error = MapperManager.getJSONResult(json);
            // On success the nested "object" JSON is returned as it is, and wsLogin reads its
            // "settings" and "contacts" arrays. If "object" is missing, getJSONObject throws after
            // the error code has already been set.
            if (error >= 0) {
                result.setError(error);
                result.setObject(json.getJSONObject("object"));
            } else {
                result.setError(error);
            }
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws get records: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws get user settings: " + e.getMessage());
        }
        return result;
    }

    public static DGObjectResponse wsForget(String email) {
        DGObjectResponse resultForget = DGObjectResponse.getSimpleErrorResult();

        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("email", email));
            // The same three-way choice as getClientId, but under the key "clientId".
            if (Utils.isPhilco()) {
                params.add(new BasicNameValuePair("clientId", "3"));
            } else if (Utils.isDoctivi()) {
                params.add(new BasicNameValuePair("clientId", "5"));
            } else {
                params.add(new BasicNameValuePair("clientId", "1"));
            }

            String response = postRequest("password/client/reset", params);

            JSONObject res = new JSONObject(response);
            int error = MapperManager.getJSONResult(res);
            // Only the numeric result is returned. The reply carries no object for the caller.
            resultForget.setError(error);

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws forget: " + e.getMessage());
            resultForget.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws forget: " + e.getMessage());
        }
        return resultForget;
    }

    //**************************************** ACTIONS WEBSERVER *************************************************

    public static DGObjectResponse wsUpdatePassword(String password) {
        DGObjectResponse resultUpdate = DGObjectResponse.getSimpleErrorResult();

        try {
            final ArrayList<BasicNameValuePair> params = new ArrayList<>();
            // The token is read from the current user in DagaApplication. If no user is stored,
            // the call fails in the generic catch.
            params.add(new BasicNameValuePair("token", DagaApplication.
                    getInstance().getUserData().getToken()));

            params.add(new BasicNameValuePair("password", password));
            // Sent as a GET, so the token and password become encoded path segments:
            // ".../password/update/{token}/{password}".
            String response = getRequest("password/update", params);
            JSONObject res = new JSONObject(response);
            int error = MapperManager.getJSONResult(res);
            resultUpdate.setError(error);

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws update pwd: " + e.getMessage());
            resultUpdate.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws update pwd: " + e.getMessage());
        }
        return resultUpdate;
    }
    public static DGObjectResponse wsUpdatePasswordPost(String password) {
        DGObjectResponse resultUpdate = DGObjectResponse.getSimpleErrorResult();

        try {
            final ArrayList<Object> params = new ArrayList<>();
            // Sends the same token and password as wsUpdatePassword, but as fields of a JSON POST
            // body to "password/updatePost".
            params.add(new BasicNameValuePair("token", DagaApplication.
                    getInstance().getUserData().getToken()));

            params.add(new BasicNameValuePair("password", password));
            String response = postRequest("password/updatePost", params);
            JSONObject res = new JSONObject(response);
            int error = MapperManager.getJSONResult(res);
            resultUpdate.setError(error);

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws update pwd: " + e.getMessage());
            resultUpdate.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws update pwd: " + e.getMessage());
        }
        return resultUpdate;
    }


    //**************************************** DKV *****************************************

    public static String getDKVRequest(final String urlOrigen, final ArrayList<BasicNameValuePair> params) throws Exception {

        try {
            // "MSD_OAuth/RS" is added to the configured text with no separator, and the resource
            // follows after a slash. For example, a base "B" and "Profile/UserId" give
            // "BMSD_OAuth/RS/Profile/UserId".
            String url = String.format("%s/%s",
                    DagaApplication.getInstance().getResources().getString(R.string.URL_DKV_REST_SERVER) + "MSD_OAuth/RS",
                    urlOrigen);
            // Parameter values are added as path segments in order, as in getRequest, but here
            // they are not passed through Uri.encode.
            if (params != null) {
                boolean first = true;
                for (final BasicNameValuePair param : params) {
                    if (first) {
                        first = false;
                        url = String.format("%s/%s", url, (param).getValue());
                    } else {
                        url = String.format("%s/%s", url, (param).getValue());
                    }
                }
            }

            Log.d(TAG, "Request: " + url);
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, AppConstants.REST_TIMEOUT);
            final HttpClient httpclient = sslClient(new DefaultHttpClient(httpParams));
            final HttpGet get = new HttpGet(url);
            get.setHeader("content-type", "application/json");
            // The Bearer token stored by PreferenceUtil is attached to every request made through
            // this method.
            get.setHeader("Authorization", "Bearer " + PreferenceUtil.getPrefDkvAccessToken());

            String responseBody = "";
            try {
                HttpResponse response = httpclient.execute(get);
                // On 401 the entity is consumed so the connection can be released, and an empty
                // string is returned instead of throwing.
                if (response.getStatusLine().getStatusCode() == 401) { // token expirado
                    EntityUtils.consume(response.getEntity());
                    return "";
                }
                // Any status other than 401 has its body returned as it is, including other error
                // statuses.
                responseBody = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "Response from get: " + responseBody);
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
                throw e;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return responseBody;

        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "consultaString OutOfMemoryError: " + e.getMessage());
            return null;
        }
    }

    public static String postDkvRequest(String resource, JSONObject params,
                                        final String encoding) throws ConnectTimeoutException {

        try {

            final String url = String.format("%s/%s", DagaApplication.getInstance().getResources().
                    getString(R.string.URL_DKV_REST_SERVER) + "MSD_OAuth/RS", resource);
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, AppConstants.REST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, AppConstants.REST_TIMEOUT);
            final HttpClient httpclient = sslClient(new DefaultHttpClient(httpParams));
            Log.d(TAG, "Request: " + url);
            final HttpPost post = new HttpPost(url);
            post.setHeader("content-type", "application/json");
            // Uses the same stored Bearer token as getDKVRequest.
            post.setHeader("Authorization", "Bearer " + PreferenceUtil.getPrefDkvAccessToken());

            Log.d("RestManager", "Data sent: " + params.toString());

            if (encoding != null) {
                post.setEntity(new StringEntity(params.toString(), encoding));
            } else {
                post.setEntity(new StringEntity(params.toString()));
            }

            String responseBody = "";
            try {
                HttpResponse response = httpclient.execute(post);
                // On 401 the application is asked to refresh its token, but this response's body
                // is still read and returned. The request is not retried here.
                if (response.getStatusLine().getStatusCode() == 401) { // token expirado
                    // volver a pedir el token
                    DagaApplication.getInstance().refreshToken();
                }
                responseBody = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "Response from post: " + responseBody);
            } catch (ConnectTimeoutException e) {
                Log.e(TAG, "Error timeout: " + e.getMessage());
                throw new ConnectTimeoutException("Timeout");

            } catch (SocketTimeoutException e) {
                // Read timeouts are mapped to ConnectTimeoutException("Timeout"), as in
                // postRequest.
                throw new ConnectTimeoutException("Timeout");
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
                return null;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return responseBody;

        } catch (final OutOfMemoryError e) {

            Log.e(TAG, "postRequest OutOfMemoryError: " + e.getMessage());

        } catch (UnsupportedEncodingException e) {

            Log.e(TAG, "postRequest UnsupportedEncodingException: " + e.getMessage());

        }

        return null;
    }

    public static String getDKVUserId() {
        DGObjectResponse result = DGObjectResponse.getSimpleErrorResult();

        try {
            final ArrayList<BasicNameValuePair> params = new ArrayList<>();

            // Returns the raw response body without parsing it. That body is empty on a 401 and
            // null if getDKVRequest ran out of memory.
            return getDKVRequest("Profile/UserId", params);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws getDKVUserId: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws getDKVUserId: " + e.getMessage());
        }

        // Timeouts and other errors are only logged, and the caller receives an empty string.
        return "";
    }

    public static String getDKVUserName() {
        DGObjectResponse result = DGObjectResponse.getSimpleErrorResult();

        try {
            final ArrayList<BasicNameValuePair> params = new ArrayList<>();
            // Same flow as getDKVUserId, for the "Profile/UserName" resource.
            return getDKVRequest("Profile/UserName", params);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws getDKVUserName: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws getDKVUserName: " + e.getMessage());
        }

        return "";
    }

    public static DGObjectResponse loginDKV(String userId) {
        DGObjectResponse resultLogin = DGObjectResponse.getSimpleErrorResult();

        try {
            final ArrayList<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("userId", userId));
            // Goes to the main server, not the one at URL_DKV_REST_SERVER, as
            // ".../loginDKV/{userId}".
            final String response = getRequest("loginDKV", params);

            JSONObject res = new JSONObject(response);
            int error = MapperManager.getJSONResult(res);
            // On success the user is stored the same way as in wsLogin, but no settings or
            // contacts are fetched.
            if (error >= 0) {
                resultLogin = MapperManager.getResponseUser(res);
                DagaApplication.getInstance().setUserData((DGUser) resultLogin.getObject());
                DagaApplication.getInstance().setActualUser((DGUser) resultLogin.getObject());
            } else {
                resultLogin.setError(error);
            }
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws login dkv: " + e.getMessage());
            resultLogin.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            // Unlike wsLogin, a generic failure keeps the current result object instead of
            // replacing it with a fresh one.
            Log.e(TAG, "Error ws login dkv: " + e.getMessage());
        }

        return resultLogin;
    }

    public static DGObjectResponse registerDKV(String userId, String name, int height,
                                               double weight, long birthDate, boolean male) {
        DGObjectResponse resultRegister = DGObjectResponse.getSimpleErrorResult();
        // The default error is set to -1 so that unexpected failures return that value.
        resultRegister.setError(-1);
        try {
            final ArrayList<Object> params = new ArrayList<>();
            // Mirrors wsRegister but sends userId in place of nickname and password, type "1" in
            // place of "0", and no client field.
            params.add(new BasicNameValuePair("userId", userId));
            params.add(new BasicNameValuePair("type", "1"));
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("locale", Locale.getDefault().getLanguage()));
            params.add(new BasicNameValuePair("height", "" + height));
            params.add(new BasicNameValuePair("weight", String.valueOf(weight)));
            params.add(new BasicNameValuePair("birthday", "" + birthDate));
            params.add(new BasicNameValuePair("gender", "" + (male ? 1 : 0)));

            String response = postRequest("client/register", params);

            JSONObject res = new JSONObject(response);
            resultRegister = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws Register DKV: " + e.getMessage());
            resultRegister.setError(AppConstants.ERROR_TIMEOUT_SERVER);
        } catch (Exception e) {
            Log.e(TAG, "Error ws Register DKV: " + e.getMessage());
        }

        return resultRegister;
    }

    public static int addRecordDkv(DGRecord record){
        // Returns the value from getJSONResultDkv on success, -2 on timeout and -1 on any other
        // failure.
        int result = 0;
        try {
            // enviar parámetros al ws
            JSONObject data = new JSONObject();
            // fZone writes a numeric offset computed for the GMT+1 zone, as
            // "yyyy-MM-dd'T'HH:mm:ss+0100". f has no offset and uses the device's default zone.
            SimpleDateFormat fZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            fZone.setTimeZone(TimeZone.getTimeZone("GMT+1"));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                // Only record types 2 and 3 are handled, as steps and sleep records. Any other
                // type leaves the body as {} and it is still posted.
                if(record.getRecordType() == 2){
                    DGStepsRecord actualRecord = (DGStepsRecord) record;
                    JSONObject obj1 = new JSONObject();
                    obj1.put("TipoCodigoIndicador", JSONObject.NULL);
                    // In this branch the registration time carries the fixed offset, but the
                    // indicator time is formatted in the device zone without an offset.
                    obj1.put("FechaHoraRegistro", fZone.format(actualRecord.getDate()));
                    obj1.put("FechaHoraIndicador", f.format(actualRecord.getDate()));
                    obj1.put("Valor", JSONObject.NULL);
                    obj1.put("UnidadCodigo", JSONObject.NULL);
                    // The origin tag is the type prefix, the token and the zoned date joined by
                    // underscores, as "2_<token>_<date>".
                    obj1.put("RecursoOrigen", "2_"+actualRecord.getToken()+"_"+fZone.format(actualRecord.getDate()));
                    obj1.put("Pasos",actualRecord.getSteps());
                    // The distance is multiplied by 1000 and then truncated. For example, 3.4567
                    // gives 3456.7, which is sent as 3456.
                    obj1.put("Distancia",(int)(actualRecord.getDistance()*1000.0)); // la mandamos en metros
                    // Calories are truncated to an int, so 250.9 is sent as 250.
                    obj1.put("Calorias",(int)actualRecord.getCalories());
                    JSONArray array = new JSONArray();
                    array.put(obj1);
                    // The body is wrapped as
                    // {"Body":{"FechaDesdeActualizacion":<now>,"Datos":[entry]}}, with the current
                    // time formatted with the fixed offset.
                    JSONObject obj2 = new JSONObject();
                    obj2.put("FechaDesdeActualizacion",fZone.format(new Date()));
                    obj2.put("Datos",array);
                    data.put("Body",obj2);
                } else if(record.getRecordType() == 3){
                    DGSleepRecord actualRecord = (DGSleepRecord) record;
                    JSONObject obj1 = new JSONObject();
                    obj1.put("FechaHoraRegistro", fZone.format(actualRecord.getDate()));
                    // A deepness of 0 is tagged "suenoprof". Every other value is tagged
                    // "suenolig".
                    if(actualRecord.getDeepness() == 0){
                        obj1.put("TipoCodigoIndicador", "suenoprof");
                    } else {
                        obj1.put("TipoCodigoIndicador", "suenolig");
                    }
                    // Unlike the steps branch, both timestamps here are formatted with the fixed
                    // offset.
                    obj1.put("FechaHoraIndicador", fZone.format(actualRecord.getDate()));
                    // The duration is multiplied by 60, so 45 becomes 2700, paired with unit code
                    // "S".
                    obj1.put("Valor",actualRecord.getDuration()*60); // la enviamos en segundos
                    obj1.put("UnidadCodigo", "S");
                    obj1.put("RecursoOrigen", "3_"+actualRecord.getToken()+"_"+fZone.format(actualRecord.getDate()));
                    JSONArray array = new JSONArray();
                    array.put(obj1);
                    JSONObject obj2 = new JSONObject();
                    obj2.put("Datos",array);
                    obj2.put("FechaDesdeActualizacion",fZone.format(new Date()));
                    data.put("Body",obj2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String res = postDkvRequest("Indicators/AddIndicators", data, "UTF-8");
            JSONObject dataRes = new JSONObject(res);
            // The reply is mapped with the mapper for this server. A null body from postDkvRequest
            // makes the parse above throw, and the call returns -1.
            result = MapperManager.getJSONResultDkv(dataRes);

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws add DKV record: " + e.getMessage());
            return -2;
        } catch (Exception e) {
            Log.e(TAG, "Error ws add DKV record: " + e.getMessage());
            result = -1;
        }
        return result;
    }

    public DGObjectResponse sendWeightScaleRecordByMail(String email, DGWeightScaleRecord record, String token) {
        // An instance method. Every weight-scale figure is sent as a String.valueOf string field,
        // so 72.5 kg becomes "72.5".
        DGObjectResponse result = new DGObjectResponse(-1,
                DagaApplication.getInstance().getResources().getString(R.string.ws_error_server));
        try {
            final ArrayList<Object> params = new ArrayList<>();
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("date", "" + record.getDate()));
            params.add(new BasicNameValuePair("weightScaleWeight", String.valueOf(record.getWeightKg())));
            params.add(new BasicNameValuePair("weightScaleImc", String.valueOf(record.getImc())));
            params.add(new BasicNameValuePair("weightScaleFat", String.valueOf(record.getFatPercentage())));
            params.add(new BasicNameValuePair("weightScaleWater", String.valueOf(record.getWaterPercentage())));
            params.add(new BasicNameValuePair("weightScaleMuscle", String.valueOf(record.getMusclePercentage())));
            params.add(new BasicNameValuePair("weightScaleBone", String.valueOf(record.getBoneKg())));
            params.add(new BasicNameValuePair("weightScaleBMR", String.valueOf(record.getBmrKcal())));
            params.add(new BasicNameValuePair("weightScaleVisceral", String.valueOf(record.getVisceralPercent())));

            // The default result is replaced only when the reply parses. On timeout its message is
            // swapped for the localized timeout text.
            String response = postRequest("send/weight", params);

            JSONObject res = new JSONObject(response);
            result = MapperManager.getJSONResponse(res);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws send email: " + e.getMessage());
            result.setError(AppConstants.ERROR_TIMEOUT_SERVER);
            result.setObject(DagaApplication.getInstance().getResources().
                    getString(R.string.ws_error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "Error ws send email: " + e.getMessage());
        }
        return result;
    }

    /**
     * Posts to the same "measurement/stats" endpoint as getRecords, but as a JSON body built
     * directly, so start, end and page travel as JSON numbers rather than strings.
     */
    public static int sendOximeterRegistry(String token, long start, long end, int page) {
        int result = 0;
        try {
            // enviar parámetros al ws
            JSONObject data = new JSONObject();
            try {
                data.put("token", token);
                data.put("start", start);
                data.put("end", end);
                data.put("page", page);
                // The record type is fixed at 7 and the page size at 1000 rather than taken from
                // the caller.
                data.put("type", 7);
                data.put("maxResults", 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String res = postRequest("measurement/stats", data, "UTF-8");

            JSONObject dataRes = new JSONObject(res);
            // Only the numeric result is kept, and any records in the reply are not mapped. A
            // timeout returns -2 and other failures return -1.
            result = MapperManager.getJSONResult(dataRes);

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout ws add record: " + e.getMessage());
            return -2;
        } catch (Exception e) {
            Log.e(TAG, "Error ws add record: " + e.getMessage());
            result = -1;
        }
        return result;
    }
}
