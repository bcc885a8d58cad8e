/*
 * Company login screen that, each time it resumes with a stored refresh token, signs the user in
 * automatically in a background task. The task fetches the user id, logs in with it, stores or
 * updates the returned user in the local database and makes it the current user, then opens
 * MainActivity. A negative error code opens RegisterDKVActivity instead, and an empty id shows an
 * error toast and clears all preferences. Without a token the screen only offers a back button and
 * a button that opens the web view.
 */
package es.zenravia.daga.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.DkvWebView;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TaskHelper;

public class LoginCompanyActivity extends BaseAppCompatActivity {

    private ImageView imgBack;
    private ImageView imgDKV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_company);
        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final String dkvRefreshToken = PreferenceUtil.getPrefDkvRefreshToken();

        // The automatic login runs on every resume, not only the first one, as long as a non-empty
        // refresh token is stored; otherwise the user simply stays on this screen.
        if (dkvRefreshToken != null && dkvRefreshToken.length() > 0) {
            TaskHelper.execute(new AsyncTask<Void, Void, String>() {
                private ProgressDialog pDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    pDialog = new ProgressDialog(LoginCompanyActivity.this);
                    pDialog.setMessage("Login DKV User ...");
                    pDialog.setIndeterminate(false);
                    // Cancelable, so the user can dismiss the dialog, but no cancel listener is
                    // set, so the background task keeps running.
                    pDialog.setCancelable(true);
                    pDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Runs off the main thread, so the network and database calls below happen
                    // here, while every UI change is posted with runOnUiThread.
                    String dkvUserId = RESTManager.getDKVUserId();
                    if (dkvUserId != null && dkvUserId.length() > 0) {
                        // Double quote characters are stripped, so an id wrapped in quotes loses
                        // them; an id made only of quotes ends up empty, is still saved and sent,
                        // and then triggers the error branch in onPostExecute.
                        dkvUserId = dkvUserId.replace("\"", "");
                        PreferenceUtil.setPrefDkvUser(dkvUserId);
                        final DGObjectResponse auth = RESTManager.loginDKV(dkvUserId);

                        // A non-negative error code counts as success and the response object is
                        // cast to DGUser; a negative code sends the user to RegisterDKVActivity.
                        if (auth.getError() >= 0) {
                            DGUser user = (DGUser) auth.getObject();
                            DBManager dbManager= DagaApplication.getInstance().getDbManager();
                            try {
                                // The token decides whether this user is already stored; on a
                                // match the stored id is copied onto the fresh user so the
                                // settings update targets that row.
                                DGUser userdb = dbManager.getUserByToken(user.getToken());
                                // User stored in the database; a newly added one is not kept as the actual user below
                                DGUser savedUser;
                                if (userdb == null) {
                                    savedUser = dbManager.addUser(user);
                                }else {
                                    user.setId(userdb.getId());
                                    user = DagaApplication.getInstance().updateUserSettingsInDB(user);
                                    savedUser = user;
                                }
                                if (savedUser != null) {
                                    DagaApplication.getInstance().setUserData(savedUser);
                                    DagaApplication.getInstance().setActualUser(savedUser);
                                }
                            } catch (Exception e) {
                                // Database failures are only printed, and the login carries on
                                // with the server's user.
                                e.printStackTrace();
                            }

                            // Runs even when the try block threw, so MainActivity opens with the
                            // server's user whatever the database outcome.
                            DagaApplication.getInstance().setActualUser(user);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pDialog.dismiss();
                                    // Record updating starts only after the actual user has been
                                    // set above.
                                    DagaApplication.getInstance().execUpdateRecords();

                                    Intent intent = new Intent(LoginCompanyActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    // finish() removes this screen, so pressing back in
                                    // MainActivity does not return here.
                                    finish();
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pDialog.dismiss();
                                    Intent intent = new Intent(LoginCompanyActivity.this, RegisterDKVActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }

                    // Null when no id was obtained, otherwise the stripped id; onPostExecute uses
                    // this to detect failure.
                    return dkvUserId;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);


                    // Both runnables above call finish() and are posted before this callback, so
                    // on those paths the check fails and nothing more happens; it also keeps the
                    // dialog and toast away from a finishing or destroyed activity.
                    if(!isFinishing() && !isDestroyed()) {
                        pDialog.dismiss();
                        // A null or empty id means the login could not start, so an error toast is
                        // shown and PreferenceUtil.clearAll() is called.
                        if (s == null || s.equalsIgnoreCase("")) {
                            Toast.makeText(getBaseContext(), R.string.error_login_dkv, Toast.LENGTH_LONG).show();
                            PreferenceUtil.clearAll();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void initComponents() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgDKV = (ImageView) findViewById(R.id.imgDKV);
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imgDKV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Opens the web view on top of this screen without finishing it.
                    Intent intent = new Intent(LoginCompanyActivity.this, DkvWebView.class);
                    startActivity(intent);
            }
        });
    }

    @Override
    protected void initGUI() {
    }
}
