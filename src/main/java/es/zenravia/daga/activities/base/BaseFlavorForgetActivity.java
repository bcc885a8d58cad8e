package es.zenravia.daga.activities.base;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TaskHelper;

/**
 * Forgot-password screen opened from the login: asks the server (password/client/reset) to send
 * the password reset mail to the given address, then goes back to the login.
 */
public class BaseFlavorForgetActivity extends BaseAppCompatActivity {

    private EditText edtMail;
    private TextView txtSend;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    public void onBackPressed() {
        // The login closed itself when it opened this screen, so back reopens it.
        if (mProgressView.getVisibility() == View.GONE) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.forget_title));

        edtMail = (EditText) findViewById(R.id.edtForgetMail);
        txtSend = (TextView) findViewById(R.id.txtForgetSend);
        mProgressView = findViewById(R.id.progressBar);
    }

    @Override
    protected void initFonts() {
        Typeface face = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());
        edtMail.setTypeface(face);
        txtSend.setTypeface(face);
    }

    @Override
    protected void initListeners() {
        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProgressView.getVisibility() == View.GONE) {
                    attemptForget();
                }
            }
        });
    }

    @Override
    protected void initGUI() {
    }

    /**
     * Same e-mail checks as the login.
     */
    private void attemptForget() {
        edtMail.setError(null);
        String email = edtMail.getText().toString();

        if (TextUtils.isEmpty(email)) {
            edtMail.setError(getString(R.string.error_field_required));
            edtMail.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            edtMail.setError(getString(R.string.error_invalid_email));
            edtMail.requestFocus();
        } else {
            TaskHelper.execute(new TaskForget(email));
        }
    }

    private void lockView(boolean lock) {
        showProgress(lock);
        edtMail.setEnabled(!lock);
        txtSend.setEnabled(!lock);
    }

    private class TaskForget extends AsyncTask<Void, Void, DGObjectResponse> {

        private final String email;

        TaskForget(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... voids) {
            return RESTManager.wsForget(email);
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            lockView(false);
            if (response.getError() >= 0) {
                Toast.makeText(getApplicationContext(), R.string.forget_sent, Toast.LENGTH_LONG).show();
                onBackPressed();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_sending_email, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
