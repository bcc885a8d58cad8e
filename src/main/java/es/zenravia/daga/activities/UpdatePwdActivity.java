/*
 * Lets the user set a new password. Two fields are checked locally, then a background task posts
 * the new password through RESTManager. On success the task stores the password in preferences and
 * closes the screen. While the task runs, lockView shows progress and disables input, and the
 * toolbar home button is ignored. The task reads the password field again rather than receiving
 * the validated value.
 */
package es.zenravia.daga.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;

public class UpdatePwdActivity
        extends BaseAppCompatActivity {

    /**
     * Holds this activity and is set in onCreate.
     */
    private Activity context;

    private EditText edtPassword, edtPasswordRepeat;
    private TextView txtUpdate;

    /**
     * focusView is the last field that attemptUpdate flagged. It receives focus when validation
     * fails.
     */
    private View mProgressView, focusView;

    private CharSequence mTitle;

    /*************************************************************************/
    /********************************* LIFE **********************************/
    /*************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pwd);

        context = this;

        mTitle = getString(R.string.update_password);

        // initComponents must run before initFonts and initListeners, which use the views it
        // finds.
        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /*************************************************************************/
    /******************************* METHODS *********************************/
    /*************************************************************************/

    @Override
    protected void initComponents() {
        super.setUpToolbar(mTitle.toString());

        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtPasswordRepeat = (EditText) findViewById(R.id.edtPasswordRepeat);
        txtUpdate = (TextView) findViewById(R.id.txtUpdate);

        mProgressView = findViewById(R.id.progressBar);
    }

    @Override
    protected void initFonts() {
        Typeface myriadPro = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());
        edtPassword.setTypeface(myriadPro);
        edtPasswordRepeat.setTypeface(myriadPro);
        txtUpdate.setTypeface(myriadPro);

        TextView txtLoginTitle = (TextView) findViewById(R.id.txtUpdatePwdTitle);
        txtLoginTitle.setTypeface(myriadPro);
    }

    @Override
    protected void initListeners() {
        txtUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptUpdate();
            }
        });
    }

    @Override
    protected void initGUI() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Acts only if the view accepts focus. It then shows and immediately hides the soft keyboard
     * for the view's window.
     */
    public void hideSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*************************************************************************/
    /****************************** SEND UPDATE ********************************/
    /*************************************************************************/

    private void attemptUpdate() {
        // Reset errors.
        edtPassword.setError(null);
        // Clearing both errors first keeps messages from an earlier attempt from lingering on
        // fields that are now valid.
        edtPasswordRepeat.setError(null);

        // Store values at the time of the update attempt.
        String password = edtPassword.getText().toString();
        String password2 = edtPasswordRepeat.getText().toString();

        // Every check runs, and each failure overwrites focusView, so focus lands on the last
        // failing field. With both fields empty, the repeat field is flagged first. Then the
        // password field is flagged twice (empty, then size 0). The equal strings skip the
        // mismatch check, so focus ends on the password field.
        boolean cancel = false;
        focusView = null;

        // Check for a valid password2
        if (TextUtils.isEmpty(password2)) {
            edtPasswordRepeat.setError(getString(R.string.error_field_required));
            focusView = edtPasswordRepeat;
            cancel = true;
        }

        // Check for a valid password1
        if (TextUtils.isEmpty(password)) {
            edtPassword.setError(getString(R.string.error_field_required));
            focusView = edtPassword;
            cancel = true;
        }
        // Accepted lengths are 2 to 19 characters. "a" and any 20-character password are rejected.
        if (password.length() <= 1 || password.length() >= 20) {
            edtPassword.setError(getString(R.string.error_password_wrong_size));
            focusView = edtPassword;
            cancel = true;
        }

        // Checked last, so a mismatch always moves focus to the repeat field, even when the first
        // field also failed.
        if (!password.equals(password2)) {
            edtPasswordRepeat.setError(getString(R.string.error_different_password));
            focusView = edtPasswordRepeat;
            cancel = true;
        }


        if (cancel) {
            focusView.requestFocus();
        } else {
            execUpdatePassword();
        }
    }

    private void execUpdatePassword() {
        TaskUpdatePassword task = new TaskUpdatePassword();

        // On API 11 and later the task runs on the executor FewlapsAsyncTask exposes. Older
        // versions use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }
    }

    /**
     * Inner class that reads the activity's fields and views directly.
     */
    private class TaskUpdatePassword
            extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // Starts with error -1, so an exception during the call still reaches onPostExecute as
            // a failure.
            DGObjectResponse response = new DGObjectResponse(-1, null);
            try {
                response = RESTManager.wsUpdatePasswordPost(edtPassword.getText().toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            try {
                // An error code of 0 or more means success. The stored password is updated so
                // saved credentials match the server.
                if (response.getError() >= 0) {
                    PreferenceUtil.setUserPwd(getApplicationContext(), edtPassword.getText().toString());
                    Toast.makeText(UpdatePwdActivity.this, R.string.update_pwd_ok, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.update_pwd_ko, Toast.LENGTH_SHORT).show();
                    // The form is unlocked only on failure, because success finishes the activity.
                    lockView(false);
                }

            } catch (Exception e) {
                // Any exception in the result handling, such as a null response from the REST
                // call, also leaves the form usable again.
                e.printStackTrace();
                lockView(false);
            }
        }
    }

    public void lockView(boolean isLocked) {
        // showProgress comes from the base class. The fields and button are disabled exactly while
        // progress is shown.
        showProgress(isLocked);

        edtPassword.setEnabled(!isLocked);
        edtPasswordRepeat.setEnabled(!isLocked);
        txtUpdate.setEnabled(!isLocked);
    }

    /*************************************************************************/
    /**************************** CLICK ON ACTIONBAR *************************/
    /*************************************************************************/

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is ignored while the progress view is showing, so the screen is not left
                // during an update. The item still counts as handled.
                if (mProgressView.getVisibility() == View.GONE) {
                    onBackPressed();
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }
}
