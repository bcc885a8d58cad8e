/*
 * Shows a profile form for a user whose identity is already stored in preferences, collecting
 * name, birth date, height, weight and gender and sending them to the server through
 * RESTManager.registerDKV. onCreate binds the views, applies fonts, wires listeners and adapts a
 * shared registration layout, then fetches a name in the background to prefill the form.
 * Submission runs attemptRegister, which validates the fields and builds a DGUser from the parsed
 * height and weight fields and the shared Calendar. TaskRegister then locks the form during the
 * call and returns to LoginActivity on success. Clicks on the form are ignored while the progress
 * view is visible.
 */
package es.zenravia.daga.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TaskHelper;
import es.zenravia.daga.utils.Utils;

import java.util.Calendar;

public class RegisterDKVActivity extends BaseAppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private EditText edtUserMail, edtUserName, edtPassword, edtPasswordRepeat, edtHeight, edtWeight;
    private View mProgressView;
    private TextView txtMale, txtFemale, txtAgeValue, txtRegister;
    private LinearLayout llRegister;
    private LinearLayout viewLegal;

    private View focusView;

    /**
     * Built by attemptRegister on the UI thread and read by TaskRegister on its background thread.
     */
    private DGUser user;
    /**
     * Filled only as a side effect of checkHeight and checkWeight, so both checks must run before
     * the user is built; they stay 0 until a value parses.
     */
    private int mHeight = 0;
    private double mWeight = 0;

    /**
     * Starts at the current instant and seeds the date picker; onDateSet overwrites only year,
     * month and day, so the birth date millis keep the time of day at which the activity was
     * created.
     */
    private Calendar cal = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The later init steps read the fields bound by initComponents, so it must run first;
        // initGUI runs after it and overrides some of its visibility settings.
        initComponents();
        initFonts();
        initListeners();
        initGUI();

        // Runs after the views are bound, so onPostExecute can safely write into edtUserName.
        getDVKUserName();
    }

    /**
     * Obtenemos el nombre de usuario según DKV
     */
    private void getDVKUserName() {
        TaskHelper.execute(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                return RESTManager.getDKVUserName();
            }

            @Override
            protected void onPostExecute(String name) {
                // A null or empty name leaves the field with whatever the user has already typed.
                if (name != null && name.length() > 0) {
                    edtUserName.setText(name);
                }
            }
        });
    }

    @Override
    protected void initListeners() {

        txtMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProgressView.getVisibility() == View.GONE) {
                    // Selection is exclusive: choosing one gender clears the other, and
                    // attemptRegister reads isSelected to get the gender.
                    txtMale.setSelected(true);
                    txtFemale.setSelected(false);
                }
            }
        });

        txtFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProgressView.getVisibility() == View.GONE) {
                    txtMale.setSelected(false);
                    txtFemale.setSelected(true);
                }
            }
        });

        txtAgeValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard(edtHeight);
                hideSoftKeyboard(edtUserName);
                hideSoftKeyboard(edtWeight);
                if (mProgressView.getVisibility() == View.GONE) {
                    // The dialog opens on the date held in cal, which is today at first and the
                    // last picked date afterwards.
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog mDateDialog = new DatePickerDialog(RegisterDKVActivity.this, RegisterDKVActivity.this, year, month, day);
                    mDateDialog.show();
                }
            }
        });

        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProgressView.getVisibility() == View.GONE) {
                    attemptRegister();
                }
            }
        });

        findViewById(R.id.txtLegal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTOS();
            }
        });
    }

    /**
     * Comprueba la validez del peso introducido por el usuario.
     *
     * @return true si el peso introducido es válido o si no se ha introducido.
     * False si el peso introducido no es válido
     */
    private boolean checkWeight() {
        // Empty input counts as valid here, so attemptRegister checks emptiness separately. The
        // accepted range is 0 to 250 inclusive: "72.5" gives 72.5, "300" sets an error and returns
        // false, and "abc" throws NumberFormatException, which is caught and gives the same error.
        String strWeight = edtWeight.getText().toString();
        if (strWeight.length() > 0) {
            try {
                mWeight = Double.parseDouble(strWeight);
                if (mWeight > 250 || mWeight < 0) {
                    edtWeight.setError(getString(R.string.error_invalid_value));
                    return false;
                }
            } catch (Exception e) {
                edtWeight.setError(getString(R.string.error_invalid_value));
                return false;
            }
        }
        return true;
    }

    /**
     * Comprueba la validez de la altura introducida por el usuario.
     */
    private boolean checkHeight() {
        String strHeight = edtHeight.getText().toString();
        if (strHeight.length() > 0) {
            try {
                // Parsed as an integer, so "175" passes while "175.5" fails the parse and is
                // flagged as invalid.
                mHeight = Integer.parseInt(strHeight);
                if (mHeight > 250 || mHeight < 0) {
                    edtHeight.setError(getString(R.string.error_invalid_value));
                    return false;
                }
            } catch (Exception e) {
                edtHeight.setError(getString(R.string.error_invalid_value));
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Preferences are cleared before the progress check, so this happens on every back press;
        // navigation back to LoginActivity only happens while no request is running.
        PreferenceUtil.clearAll();
        if (mProgressView.getVisibility() == View.GONE) {
            Intent iLarge = new Intent(RegisterDKVActivity.this, LoginActivity.class);
            startActivity(iLarge);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void initComponents() {
        edtUserMail = (EditText) findViewById(R.id.edtUserMail);
        // These two fields are made visible here, but initGUI runs later and hides them again.
        edtUserMail.setVisibility(View.VISIBLE);
        edtUserName = (EditText) findViewById(R.id.edtUserName);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtPasswordRepeat = (EditText) findViewById(R.id.edtPasswordRepeat);
        edtPasswordRepeat.setVisibility(View.VISIBLE);
        txtAgeValue = (TextView) findViewById(R.id.txtAgeValue);
        edtHeight = (EditText) findViewById(R.id.edtHeight);
        edtWeight = (EditText) findViewById(R.id.edtWeight);
        txtMale = (TextView) findViewById(R.id.txtMale);
        txtFemale = (TextView) findViewById(R.id.txtFemale);
        txtRegister = (TextView) findViewById(R.id.txtRegister);
        llRegister = (LinearLayout) findViewById(R.id.llRegister);
        viewLegal = (LinearLayout) findViewById(R.id.viewLegal);
        mProgressView = findViewById(R.id.progressBar);

        findViewById(R.id.viewRegister).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initFonts() {
        Typeface tfMyriad = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());

        edtUserMail.setTypeface(tfMyriad);
        edtUserName.setTypeface(tfMyriad);
        edtPassword.setTypeface(tfMyriad);
        edtPasswordRepeat.setTypeface(tfMyriad);
        txtMale.setTypeface(tfMyriad);
        txtFemale.setTypeface(tfMyriad);
        ((TextView) findViewById(R.id.txtAge)).setTypeface(tfMyriad);
        ((TextView) findViewById(R.id.txtWeight)).setTypeface(tfMyriad);
        ((TextView) findViewById(R.id.txtHeight)).setTypeface(tfMyriad);
        txtAgeValue.setTypeface(tfMyriad);
        edtHeight.setTypeface(tfMyriad);
        edtWeight.setTypeface(tfMyriad);
        ((TextView) findViewById(R.id.txtRegister)).setTypeface(tfMyriad);
    }

    @Override
    protected void initGUI() {
        ((ImageView) findViewById(R.id.imgRegisterLogo)).setImageDrawable(getResources().getDrawable(
                R.drawable.logo_dkv));
        ((RelativeLayout) findViewById(R.id.rlBg)).setBackground(getResources().getDrawable(R.drawable.bg_dkv));

        // The screen only collects profile data: the mail and password fields are hidden and the
        // submit button is relabelled to save.
        edtUserMail.setVisibility(View.GONE);
        edtPassword.setVisibility(View.GONE);
        edtPasswordRepeat.setVisibility(View.GONE);
        txtRegister.setText(getResources().getString(R.string.save));
    }

    private void openTOS() {
        String weblink;
        // Picks a privacy page from the Utils flags and hands it to any app that handles
        // ACTION_VIEW.
        if (Utils.isPhilco()) {
            weblink = "http://www.partnerbrand.example/LegalSalud";
        } else if (Utils.isDoctivi()) {
            weblink = "http://www.healthbrand.example/politicadeprivacidad.php";
        } else {
            weblink = "http://www.healthbrand.example/politicadeprivacidad.php";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(weblink));

        startActivity(intent);
    }

    private void attemptRegister() {
        // Clears errors from the previous attempt so that only problems found now are shown.
        edtUserMail.setError(null);
        edtUserName.setError(null);
        edtPassword.setError(null);
        edtPasswordRepeat.setError(null);
        txtAgeValue.setError(null);
        edtHeight.setError(null);
        edtWeight.setError(null);
        txtFemale.setError(null);

        String userName = edtUserName.getText().toString();
        String strAge = txtAgeValue.getText().toString();
        String height = edtHeight.getText().toString();
        String weight = edtWeight.getText().toString();

        boolean cancel = false;
        focusView = null;

        // Each failing check overwrites focusView, so the last failure in code order gets focus.
        // The order of precedence is the legal checkbox, then gender, user name, birth date,
        // height and weight. For example, an empty name together with an empty height focuses the
        // name field.
        if (!checkHeight()) {
            focusView = edtHeight;
            cancel = true;
        }

        if (!checkWeight()) {
            focusView = edtWeight;
            cancel = true;
        }

        // Valida el peso
        if (TextUtils.isEmpty(weight)) {
            edtWeight.setError(getString(R.string.error_field_required));
            focusView = edtWeight;
            cancel = true;
        }

        // Valida la altura
        if (TextUtils.isEmpty(height)) {
            edtHeight.setError(getString(R.string.error_field_required));
            focusView = edtHeight;
            cancel = true;
        }

        // Valida la fecha de nacimiento
        if (TextUtils.isEmpty(strAge)) {
            txtAgeValue.setError(getString(R.string.error_field_required));
            focusView = txtAgeValue;
            cancel = true;
        }

        // Valida el nombre del usuario
        if (TextUtils.isEmpty(userName)) {
            edtUserName.setError(getString(R.string.error_field_required));
            focusView = edtUserName;
            cancel = true;
        }

        // Valida el género seleccionado del usuario
        if (!cancel) {
            if (!txtMale.isSelected() && !txtFemale.isSelected()) {
                txtFemale.setError(getString(R.string.error_field_required));
                focusView = txtFemale;
                cancel = true;
            }
        }

        // Valida la aceptación de las condiciones legales
        AppCompatCheckBox checkBoxLegal = (AppCompatCheckBox) findViewById(R.id.checkboxLegal);
        // The alert is shown on every attempt while the box is unchecked, even if other fields
        // also failed.
        if (!checkBoxLegal.isChecked()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(true).setTitle(
                    getString(android.R.string.dialog_alert_title)).setMessage(R.string.legal_error);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
            alertDialogBuilder.show();
            focusView = findViewById(R.id.checkboxLegal);
            cancel = true;
        }

        if (cancel) {
            // Each branch that sets cancel also sets focusView, so it is non-null here.
            focusView.requestFocus();
        } else {
            user = new DGUser();
            user.setName(userName);
            user.setMale(txtMale.isSelected());
            // Reached only when the birth date text is non-empty, which onDateSet sets together
            // with cal.
            user.setBirthDate(cal.getTimeInMillis());
            user.setCms(mHeight);
            user.setKg(mWeight);
            execRegisterFinal();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based: picking 5 March 1990 gives monthOfYear 2 and the text
        // "5/3/1990".
        txtAgeValue.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        cal.set(year, monthOfYear, dayOfMonth);
    }

    public void hideSoftKeyboard(View v) {
        if (v.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Manda los datos al web service para registrar al usuario.
     */
    private void execRegisterFinal() {
        TaskHelper.execute(new TaskRegister());
    }

    private class TaskRegister extends AsyncTask<Void, Void, DGObjectResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // The default is an error of -1 with the server error text, so a thrown exception
            // falls into the failure branch of onPostExecute with that message.
            DGObjectResponse resReg = new DGObjectResponse(-1, getString(R.string.ws_error_server));
            try {
                // The stored user id from preferences identifies the account, and the form values
                // travel through the user field.
                resReg = RESTManager.registerDKV(PreferenceUtil.getPrefDkvUser(), user.getName(), user.getCms(),
                        user.getKg(), user.getBirthDate(), user.isMale());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resReg;
        }

        @Override
        protected void onPostExecute(final DGObjectResponse resRegister) {

            // Any error code of zero or above counts as success. On success the same stored id is
            // passed to LoginActivity as the "userId" extra.
            if (resRegister.getError() >= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.register_ok), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(RegisterDKVActivity.this, LoginActivity.class);
                intent.putExtra("userId", PreferenceUtil.getPrefDkvUser());
                startActivity(intent);
                finish();
            } else {

                // On failure the response object's text is shown, and the form is unlocked so the
                // user can correct it and retry.
                Toast.makeText(getApplicationContext(), resRegister.getObject().toString(), Toast.LENGTH_SHORT).show();
                lockView(false);
            }
        }
    }

    /**
     * When true, shows progress and disables the inputs; the click listeners also check whether
     * the progress view is gone, so they ignore taps while a request runs.
     */
    public void lockView(boolean visibility) {
        showProgress(visibility);
        edtUserName.setEnabled(!visibility);
        edtPassword.setEnabled(!visibility);
        edtPasswordRepeat.setEnabled(!visibility);
        txtMale.setEnabled(!visibility);
        txtFemale.setEnabled(!visibility);
        txtAgeValue.setEnabled(!visibility);
        edtHeight.setEnabled(!visibility);
        edtWeight.setEnabled(!visibility);
        llRegister.setEnabled(!visibility);
        viewLegal.setEnabled(!visibility);
    }
}
