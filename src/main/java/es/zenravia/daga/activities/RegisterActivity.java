/*
 * Collects a new account's mail, name, password, birth date, sex, height and weight, checks them,
 * and submits them to the registration web service. The click handlers built in initGUI feed a
 * chosen date into the shared Calendar through onDateSet and start attemptRegister.
 * attemptRegister validates every field, stores the result in the user and password fields, and
 * starts a TaskRegister. That task locks the form while RESTManager.wsRegister runs on a
 * background thread. On success it opens LoginActivity with the new credentials; on failure it
 * shows the server's message and unlocks the form.
 */
package es.zenravia.daga.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.util.Calendar;

/**
 * Registers itself as the date-set listener, so the DatePickerDialog built in initGUI reports back
 * through onDateSet.
 */
public class RegisterActivity extends BaseAppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private EditText edtUserMail;
    private EditText edtUserName;
    private EditText edtPassword;
    private EditText edtPasswordRepeat;
    private TextView txtAgeValue;
    private TextView txtMale;
    private TextView txtFemale;
    private EditText edtHeight;
    private EditText edtWeight;
    private TextView txtRegister;

    private LinearLayout llRegister;
    private View mProgressView;

    /**
     * Holds the view of whichever failed check ran last in attemptRegister; it gets focus when the
     * attempt is cancelled.
     */
    private View focusView;
    /**
     * Starts at the current date and time, so the first date picker opens on today; onDateSet then
     * overwrites year, month and day, and attemptRegister sends it as the birth date in
     * milliseconds.
     */
    private Calendar cal = Calendar.getInstance();
    /**
     * Filled by attemptRegister just before the task starts, and read by TaskRegister on both the
     * background and UI threads.
     */
    private DGUser user;
    private String password;
    /**
     * Written only by checkHeight and checkWeight; they stay 0 until a non-empty field parses.
     */
    private int mHeight = 0;
    private double mWeight = 0;
    private LinearLayout viewLegal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // initComponents must run first, because the later steps use the views it looks up.
        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    /**
     * Parses the weight as a double and accepts 0 to 250 inclusive, so "72.5" sets mWeight to 72.5
     * while "300" or "abc" set an error and return false. An empty field returns true and leaves
     * mWeight unchanged, because attemptRegister reports emptiness as a separate required-field
     * error.
     */
    private boolean checkWeight(){
            String mWeightAux = edtWeight.getText().toString();
            if (mWeightAux.length() > 0) {
                try {
                    mWeight = Double.parseDouble(mWeightAux);
                    if (mWeight > 250 || mWeight < 0) {
                        edtWeight.setError(getString(R.string.error_invalid_value));
                        return false;
                    }
                } catch (Exception ex) {
                    edtWeight.setError(getString(R.string.error_invalid_value));
                    return false;
                }
            }
            return true;
    }

    /**
     * Works like checkWeight but parses an integer, so a decimal such as "180.5" makes parseInt
     * throw and is reported as an invalid value; "180" sets mHeight to 180.
     */
    private boolean checkHeight(){
        String mHeighAux = edtHeight.getText().toString();
        if (mHeighAux.length() > 0) {
            try {
                mHeight = Integer.parseInt(mHeighAux);
                if (mHeight > 250 || mHeight < 0) {
                    edtHeight.setError(getString(R.string.error_invalid_value));
                    return false;
                }
            } catch (Exception ex) {
                edtHeight.setError(getString(R.string.error_invalid_value));
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if(mProgressView.getVisibility() == View.GONE)
        {
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void initComponents() {
        edtUserMail = ((EditText) findViewById(R.id.edtUserMail));
        edtUserName = ((EditText) findViewById(R.id.edtUserName));
        edtPassword = ((EditText) findViewById(R.id.edtPassword));
        edtPasswordRepeat = ((EditText) findViewById(R.id.edtPasswordRepeat));
        txtAgeValue = ((TextView) findViewById(R.id.txtAgeValue));
        edtHeight = ((EditText) findViewById(R.id.edtHeight));
        edtWeight = ((EditText) findViewById(R.id.edtWeight));
        txtMale = ((TextView) findViewById(R.id.txtMale));
        txtFemale = ((TextView) findViewById(R.id.txtFemale));
        txtRegister = ((TextView) findViewById(R.id.txtRegister));
        llRegister = ((LinearLayout) findViewById(R.id.llRegister));
        viewLegal = ((LinearLayout) findViewById(R.id.viewLegal));
        mProgressView = findViewById(R.id.progressBar);
        // Makes the mail field, the repeat-password field and the register section visible;
        // attemptRegister reads all of them.
        edtUserMail.setVisibility(View.VISIBLE);
        edtPasswordRepeat.setVisibility(View.VISIBLE);
        findViewById(R.id.viewRegister).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initFonts() {
        Typeface fontApp = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());
        edtUserMail.setTypeface(fontApp);
        edtUserName.setTypeface(fontApp);
        edtPassword.setTypeface(fontApp);
        edtPasswordRepeat.setTypeface(fontApp);
        txtMale.setTypeface(fontApp);
        txtFemale.setTypeface(fontApp);
        ((TextView) findViewById(R.id.txtAge)).setTypeface(fontApp);
        ((TextView) findViewById(R.id.txtWeight)).setTypeface(fontApp);
        ((TextView) findViewById(R.id.txtHeight)).setTypeface(fontApp);
        txtAgeValue.setTypeface(fontApp);
        edtHeight.setTypeface(fontApp);
        edtWeight.setTypeface(fontApp);
        ((TextView) findViewById(R.id.txtRegister)).setTypeface(fontApp);
    }

    @Override
    protected void initGUI() {
        txtMale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mProgressView.getVisibility() == View.GONE) {
                    txtMale.setSelected(true);
                    txtFemale.setSelected(false);
                }
            }
        });

        txtFemale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mProgressView.getVisibility() == View.GONE) {
                    txtMale.setSelected(false);
                    txtFemale.setSelected(true);
                }
            }
        });

        txtAgeValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each call gives the field focus and then hides the soft keyboard for its window,
                // so the keyboard does not cover the date picker.
                hideSoftKeyboard(edtHeight);
                hideSoftKeyboard(edtUserName);
                hideSoftKeyboard(edtWeight);

                // The picker opens on the date held in cal, which is today at first and the last
                // chosen date after that.
                if(mProgressView.getVisibility() == View.GONE) {
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(RegisterActivity.this, RegisterActivity.this, year, month, day);
                    datePickerDialog.show();
                }
            }
        });

        txtRegister.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mProgressView.getVisibility() == View.GONE) {
                    attemptRegister();
                }
            }
        });

        findViewById(R.id.txtLegal).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openTOS();
            }
        });
    }

    private void openTOS(){
        String legalUrl = "http://www.health-brand.example/privacy.php";

        // The privacy link depends on a Utils flag check; the URL opens in whatever app handles
        // ACTION_VIEW.
        if(Utils.isPhilco()){
            legalUrl = "http://www.partner-brand.example/legal";
        }else{
            Utils.isDoctivi();
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(legalUrl));
        startActivity(i);
    }

    /**
     * Clears old errors, then runs every check without stopping at the first failure, so all
     * invalid fields are marked at once. Because each failing check overwrites focusView, the
     * failure checked last gets focus. For example, an empty weight and a bad mail address focus
     * the mail field, and an unticked legal box overrides both.
     */
    private void attemptRegister()
    {
        edtUserMail.setError(null);
        edtUserName.setError(null);
        edtPassword.setError(null);
        edtPasswordRepeat.setError(null);
        txtAgeValue.setError(null);
        edtHeight.setError(null);
        edtWeight.setError(null);
        txtFemale.setError(null);

        String name = edtUserMail.getText().toString();
        String fullName = edtUserName.getText().toString();
        String password = edtPassword.getText().toString();
        String passwordRepeat = edtPasswordRepeat.getText().toString();
        String age = txtAgeValue.getText().toString();
        String height = edtHeight.getText().toString();
        String weight = edtWeight.getText().toString();

        boolean cancel = false;
        focusView = null;

        // checkHeight and checkWeight also store the parsed values that become the user's cms and
        // kg.
        if(!checkHeight())
        {
            cancel = true;
            focusView = edtHeight;
        }

        if(!checkWeight())
        {
            cancel = true;
            focusView = edtWeight;
        }

        if(TextUtils.isEmpty(weight))
        {
            edtWeight.setError(getString(R.string.error_field_required));
            focusView = edtWeight;
            cancel = true;
        }

        if(TextUtils.isEmpty(height))
        {
            edtHeight.setError(getString(R.string.error_field_required));
            focusView = edtHeight;
            cancel = true;
        }

        if(TextUtils.isEmpty(age))
        {
            txtAgeValue.setError(getString(R.string.error_field_required));
            focusView = txtAgeValue;
            cancel = true;
        }

        if(TextUtils.isEmpty(passwordRepeat))
        {
            edtPasswordRepeat.setError(getString(R.string.error_field_required));
            focusView = edtPasswordRepeat;
            cancel = true;
        }

        if(TextUtils.isEmpty(password))
        {
            edtPassword.setError(getString(R.string.error_field_required));
            focusView = edtPassword;
            cancel = true;
        }

        // Accepts lengths 2 through 19: "a" and a 20-character password both fail. This check runs
        // after the empty check, so an empty password ends up showing the size message.
        if(password.length() <= 1 || password.length() >= 20)
        {
            edtPassword.setError(getString(R.string.error_password_wrong_size));
            focusView = edtPassword;
            cancel = true;
        }

        // An empty repeat that differs from the password gets this message, which replaces the
        // earlier required-field error.
        if(!password.equals(passwordRepeat))
        {
            edtPasswordRepeat.setError(getString(R.string.error_different_password));
            focusView = edtPasswordRepeat;
            cancel = true;
        }

        if(TextUtils.isEmpty(fullName))
        {
            edtUserName.setError(getString(R.string.error_field_required));
            focusView = edtUserName;
            cancel = true;
        }

        // The mail field is checked against Android's e-mail pattern, so an empty value fails here
        // instead of through a separate required check.
        if(!Patterns.EMAIL_ADDRESS.matcher(name).matches())
        {
            edtUserMail.setError(getString(R.string.error_invalid_email));
            focusView = edtUserMail;
            cancel = true;
        }

        // Gender is only checked once every other field is valid
        if(!cancel && !txtMale.isSelected() && !txtFemale.isSelected()){
            txtFemale.setError(getString(R.string.error_field_required));
            focusView = txtFemale;
            cancel = true;
        }

        AppCompatCheckBox legalCheckBox = (AppCompatCheckBox) findViewById(R.id.checkboxLegal);
        // The legal dialog appears whenever the box is unticked, even if other fields also failed,
        // and it does not end the method early.
        if(!legalCheckBox.isChecked()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(getString(android.R.string.dialog_alert_title));
            builder.setMessage(R.string.legal_error);
            builder.setPositiveButton(android.R.string.ok, null);

            builder.show();
            focusView = findViewById(R.id.checkboxLegal);
            cancel = true;
        }

        if(cancel){
            focusView.requestFocus();
        }else{
            this.user = new DGUser();
            this.user.setNickName(name);
            this.user.setName(fullName);
            // Sex is stored as a boolean taken from the male label's selected state, which the two
            // label handlers keep mutually exclusive.
            this.user.setMale(txtMale.isSelected());
            this.user.setBirthDate(cal.getTimeInMillis());
            this.user.setCms(mHeight);
            this.user.setKg(mWeight);

            this.password = password;
            execActivateFinal();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, so 5 March 1990 arrives as month 2 and is shown as
        // "5/3/1990". Only the date fields of cal change; the time of day stays from when cal was
        // created.
        txtAgeValue.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        cal.set(year, monthOfYear, dayOfMonth);
    }

    public void hideSoftKeyboard(View view){
        if(view.requestFocus()){
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void execActivateFinal()
    {
        TaskRegister taskRegister = new TaskRegister();
        // From API 11 on, the task runs on FewlapsAsyncTask's thread pool executor so it runs in
        // parallel; older versions fall back to plain execute.
        if(Build.VERSION.SDK_INT >= 11)
            taskRegister.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        else
            taskRegister.execute((Void)null);
    }

    /**
     * Toggles the progress view through showProgress and enables or disables the inputs together;
     * the click handlers that test for a GONE progress view depend on this.
     */
    public void lockView(boolean lock)
    {
        showProgress(lock);
        edtUserName.setEnabled(!lock);
        edtPassword.setEnabled(!lock);
        edtPasswordRepeat.setEnabled(!lock);
        txtMale.setEnabled(!lock);
        txtFemale.setEnabled(!lock);
        txtAgeValue.setEnabled(!lock);
        edtHeight.setEnabled(!lock);
        edtWeight.setEnabled(!lock);
        llRegister.setEnabled(!lock);
        viewLegal.setEnabled(!lock);
    }

    /**
     * Runs one registration request: the form is locked before it starts, the request runs off the
     * UI thread, and the UI reacts to the response afterwards.
     */
    private class TaskRegister extends FewlapsAsyncTask<Void, Void, DGObjectResponse>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params)
        {
            // Defaults to error -1 with the server-error text, so an exception from wsRegister
            // still returns a failure response and onPostExecute unlocks the form.
            DGObjectResponse res = new DGObjectResponse(-1, getString(R.string.ws_error_server));

            try
            {
                res = RESTManager.wsRegister(user.getNickName(), password, user.getName(), user.getCms(), user.getKg(), user.getBirthDate(), user.isMale());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(final DGObjectResponse res)
        {
            // A non-negative error code counts as success; only negative codes take the failure
            // branch.
            if(res.getError() >= 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.register_ok), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // Hands the new mail and password to LoginActivity under the keys "mail" and
                // "password".
                intent.putExtra("mail", user.getNickName());
                intent.putExtra("password", password);
                startActivity(intent);
                finish();
            }
            else
            {
                String extraText = "Error during register";
                try
                {
                    // The failure message is expected as the response object; if it is not a
                    // String the cast throws and the fixed default text is shown instead.
                    extraText = (String)res.getObject();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                Toast.makeText(getApplicationContext(), extraText, Toast.LENGTH_SHORT).show();

                // Only the failure path unlocks the form; the success path finishes the activity
                // instead.
                lockView(false);
            }
        }
    }

}
