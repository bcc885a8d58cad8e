/*
 * Signs the user in. On creation it either logs in through the DKV service with a "userId" extra,
 * resumes a session saved in preferences, or fills the form from "mail"/"password" extras. A
 * manual login is checked in attemptLogin, then execLogin runs TaskLogin off the main thread. When
 * the response has a non-negative error code, performLogin inserts or updates the user in the
 * local database, sets it as the application's current user and opens MainActivity. The user and
 * pwd fields carry credentials from the form or preferences into TaskLogin, and lockView blocks
 * input while a request runs.
 */
package es.zenravia.daga.activities.base;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.LoginCompanyActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.RegisterActivity;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TaskHelper;
import es.zenravia.daga.utils.Utils;

public class BaseFlavorLoginActivity extends BaseAppCompatActivity {

    protected EditText edtMail;
    protected EditText edtPassword;
    protected LinearLayout llLogIn;
    private View focusView;
    protected View logoLogin;
    private View mProgressView;
    protected TextView txtLoginCompany;

    protected LinearLayout login_terms_conditions_container;
    protected CheckBox login_terms_conditions_checkbox;
    protected TextView login_terms_conditions_text;

    /**
     * Credentials that TaskLogin sends when not in DKV mode; attemptLogin sets them from the form,
     * and onCreate sets them from preferences or intent extras.
     */
    public String user;
    public String pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before initComponents looks up views, and initFonts,
        // initListeners and initGUI all use the views that initComponents stores, so this order is
        // required.
        setContentView(R.layout.activity_login);

        initComponents();
        initFonts();
        initListeners();
        initGUI();

        // The branches are tried in order and only the first match runs: a userId extra, then a
        // saved DKV user, then a saved mail and password, then mail/password extras, which only
        // fill the form.
        if(getIntent().hasExtra("userId")){
            loginDKV(getIntent().getStringExtra("userId"));
        } else if(PreferenceUtil.getPrefDkvUser()!=null && !PreferenceUtil.getPrefDkvUser().isEmpty()){
            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            DGUser user;
            try {
                // The session is restored from the local database before any network call.
                // MainActivity starts at once and execLogin(true) refreshes in the background, so
                // a failure shows no toast and no lock. If the lookup throws, the trace is printed
                // and the login form stays on screen.
                user = dbManager.getUserByToken(PreferenceUtil.getPrefUserToken(getApplicationContext()));
                DagaApplication.getInstance().setActualUser(user);
                DagaApplication.getInstance().setUserData(user);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                execLogin(true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (!PreferenceUtil.getUserMail(getApplicationContext()).isEmpty() && !PreferenceUtil.getUserPwd(getApplicationContext()).isEmpty()) {
            // Here user is still the String field, because the local DGUser declared below is not
            // yet in scope; after that declaration the field has to be reached as this.user, as
            // the nickname lookup does.
            user = PreferenceUtil.getUserMail(getApplicationContext());
            pwd = PreferenceUtil.getUserPwd(getApplicationContext());

            edtMail.setText(user);
            edtPassword.setText(pwd);

            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            DGUser user;
            try {
                user = dbManager.getUserByNickName(this.user);
                DagaApplication.getInstance().setActualUser(user);
                DagaApplication.getInstance().setUserData(user);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                execLogin(true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (getIntent().hasExtra("mail") && getIntent().hasExtra("password")) {
            user = getIntent().getStringExtra("mail");
            pwd = getIntent().getStringExtra("password");

            edtMail.setText(user);
            edtPassword.setText(pwd);
        }
    }

    /**
     * Runs the DKV login for the id from the intent while the view is locked. A negative error
     * code only unlocks the view, with no message. Success passes the user to performLogin as a
     * foreground login.
     */
    private void loginDKV(final String userID){
        AsyncTask<Void, Void, DGObjectResponse> taskLogin = new AsyncTask<Void, Void, DGObjectResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                lockView(true);
            }

            @Override
            protected DGObjectResponse doInBackground(Void... voids) {

                return RESTManager.loginDKV(userID);
            }

            @Override
            protected void onPostExecute(DGObjectResponse dgObjectResponse) {
                // The view is unlocked before the result is checked, so it is released whether or
                // not the login succeeded.
                lockView(false);
                if (dgObjectResponse.getError() >= 0) {
                    DGUser user = (DGUser) dgObjectResponse.getObject();
                    performLogin(user, false);
                }
            }
        };
        TaskHelper.execute(taskLogin);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in progress, which here means any progress visibility
        // other than GONE.
        if (mProgressView.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void initComponents() {
        edtMail = (EditText) findViewById(R.id.edtUserMail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        llLogIn = (LinearLayout) findViewById(R.id.llLogIn);
        logoLogin = findViewById(R.id.logo_login);
        mProgressView = findViewById(R.id.progressBar);
        txtLoginCompany = (TextView) findViewById(R.id.txtLoginCompany);
        login_terms_conditions_container = (LinearLayout) findViewById(R.id.login_terms_conditions_container);
        login_terms_conditions_checkbox = (CheckBox) findViewById(R.id.login_terms_conditions_checkbox);
        login_terms_conditions_text = (TextView) findViewById(R.id.login_terms_conditions_text);
    }

    @Override
    protected void initFonts() {
        Typeface face = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());
        edtMail.setTypeface(face);
        edtPassword.setTypeface(face);

        TextView txtRegister = (TextView) findViewById(R.id.txtRegister);
        txtRegister.setTypeface(face);

        TextView txtForget = (TextView) findViewById(R.id.txtForget);
        txtForget.setTypeface(face);

        TextView txtLogin = (TextView) findViewById(R.id.txtLogin);
        txtLogin.setTypeface(face);

        txtLoginCompany.setTypeface(face);
    }

    @Override
    protected void initListeners() {
        View ll = findViewById(R.id.llRegister);
        // Register and forgot-password finish this activity and turn off the transition animation.
        // The company-login link further down opens on top of this screen, without finishing it
        // and without checking for a running request.
        ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mProgressView.getVisibility() == View.GONE) {
                    Intent intent = new Intent(BaseFlavorLoginActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });

        llLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Running attemptLogin only when nothing is in progress stops a double tap from
                // starting a second login at the same time.
                if (mProgressView.getVisibility() == View.GONE) {
                    attemptLogin();
                }
            }
        });

        View llForget = findViewById(R.id.llForget);
        llForget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mProgressView.getVisibility() == View.GONE) {
                    Intent intent = new Intent(BaseFlavorLoginActivity.this, BaseFlavorForgetActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });

        txtLoginCompany.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseFlavorLoginActivity.this, LoginCompanyActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initGUI() {
        edtMail.setVisibility(View.VISIBLE);
    }

    private void attemptLogin() {

        // Clears the errors left by the previous attempt, so only the problems found in this pass
        // are shown.
        edtMail.setError(null);
        edtPassword.setError(null);

        String email = edtMail.getText().toString();
        String password = edtPassword.getText().toString();

        boolean cancel = false;
        focusView = null;

        // The checks run in order, and each later one overwrites the error text and focusView.
        if (TextUtils.isEmpty(password)) {
            edtPassword.setError(getString(R.string.error_field_required));
            focusView = edtPassword;
            cancel = true;
        }

        // Accepted lengths are 2 to 19. An empty password first gets the required message, then
        // fails here (0 <= 1), so the size message replaces it.
        if (password.length() <= 1 || password.length() >= 20) {
            edtPassword.setError(getString(R.string.error_password_wrong_size));
            focusView = edtPassword;
            cancel = true;
        }

        // The email is checked last, so when both fields are invalid the focus ends up on the mail
        // field.
        if (TextUtils.isEmpty(email)) {
            edtMail.setError(getString(R.string.error_field_required));
            focusView = edtMail;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            edtMail.setError(getString(R.string.error_invalid_email));
            focusView = edtMail;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The credentials are copied into fields because TaskLogin reads user and pwd when it
            // runs.
            user = edtMail.getText().toString();
            pwd = edtPassword.getText().toString();
            execLogin(false);
        }
    }

    /**
     * isBackground true means a silent refresh: no view lock, no clearing of preferences, no error
     * toast and no navigation. From Honeycomb on, the pool executor lets this task run alongside
     * other async tasks instead of waiting in the serial queue.
     */
    protected void execLogin(boolean isBackground) {
        TaskLogin taskLogin = new TaskLogin(isBackground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            taskLogin.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        else
            taskLogin.execute((Void) null);
    }

    /**
     * Merges the server user into the local database. readUsers loads the stored users, then the
     * lookup decides between inserting a new row and updating the existing one. A null result or
     * an exception ends the login; only a foreground login shows a toast and unlocks the view.
     */
    protected void performLogin(DGUser user, boolean isBackground) {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        DGUser userRet = null;
        // Usuario que queda como actual al abrir la pantalla principal
        DGUser userActual = user;
        try {
            dbManager.readUsers();
            // DKV users have no nickname; they are found by token, as LoginCompanyActivity does
            DGUser userAux = Utils.isDkvUser() ? dbManager.getUserByToken(user.getToken()) : dbManager.getUserByNickName(user.getNickName());
            if (userAux == null) {
                userRet = dbManager.addUser(user);
            } else {
                // Copying the stored id onto the server object makes the update target the
                // existing row instead of creating a duplicate.
                user.setId(userAux.getId());
                userRet = DagaApplication.getInstance().updateUserSettingsInDB(user);
                userActual = userRet;
            }

            if (userRet != null) {
                DagaApplication.getInstance().setUserData(userRet);
                DagaApplication.getInstance().setActualUser(userRet);
            } else {
                if (!isBackground) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_login),
                            Toast.LENGTH_SHORT).show();
                    lockView(false);
                }
                return;
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            if (!isBackground) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_login),
                        Toast.LENGTH_SHORT).show();
                lockView(false);
            }
            return;
        }

        // The form's credentials are saved only after a successful merge, so a later launch can
        // take the saved mail and password branch of onCreate.
        PreferenceUtil.setUserMail(getApplicationContext(), edtMail.getText().toString());
        PreferenceUtil.setUserPwd(getApplicationContext(), edtPassword.getText().toString());
        DagaApplication.getInstance().execUpdateRecords();

        if (!isBackground) {
            Intent intent = new Intent(BaseFlavorLoginActivity.this, MainActivity.class);
            startActivity(intent);
            // Sets the current user again after startActivity. For an existing user this is the
            // updated record; for a new user it is the object that was passed in, which replaces
            // the value set above.
            DagaApplication.getInstance().setActualUser(userActual);
            finish();
        }
    }

    /**
     * Shows or hides progress and turns the inputs, register and login on or off together. The
     * forgot-password and company links are not touched.
     */
    public void lockView(boolean lock) {
        showProgress(lock);
        edtMail.setEnabled(!lock);
        edtPassword.setEnabled(!lock);
        findViewById(R.id.llRegister).setEnabled(!lock);
        llLogIn.setEnabled(!lock);
    }

    private class TaskLogin extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        /**
         * Stays false when the no-argument constructor is used, which gives a foreground login.
         */
        private boolean isBackground = false;

        public TaskLogin() {
            super();
        }

        public TaskLogin(boolean isBackground) {
            super();
            this.isBackground = isBackground;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isBackground)
                lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... arg) {
            // Starts as a failure with error -1, so an exception from preferences or the REST call
            // still reaches onPostExecute as a failed login.
            DGObjectResponse response = new DGObjectResponse(-1, null);
            try {
                // A foreground login clears every stored preference before the request; a
                // background refresh keeps them.
                if (!isBackground) {
                    PreferenceUtil.clearAll();
                }
                // In DKV mode the login uses the saved DKV user instead of user and pwd.
                if (Utils.isDkvUser()) {
                    response = RESTManager.loginDKV(PreferenceUtil.getPrefDkvUser());
                } else {
                    response = RESTManager.wsLogin(user, pwd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            // A non-negative error code means success. On failure, only a foreground login unlocks
            // the view and shows a toast, and any exception from the toast is caught and printed.
            if (response.getError() >= 0) {
                DGUser user = (DGUser) response.getObject();
                performLogin(user, isBackground);
            } else {
                if (!isBackground) {
                    lockView(false);
                    try {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_login),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
