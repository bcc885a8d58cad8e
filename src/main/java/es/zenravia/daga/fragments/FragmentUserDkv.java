/*
 * Edits the profile of the user whose token is in the application's user data: name, sex, birth
 * date, height in cm and weight in kg. onCreateView loads that user from the local database by
 * token and seeds the calendar with the birth date, and initGUI fills the form from it. The save
 * button runs attemptUpdate, which validates the fields, writes them into the same user object and
 * starts TaskUpdateSubUser. The task sends the user to the server and, on success, updates the
 * local database and the application's cached users. The form is locked while the request runs,
 * and the click handlers ignore taps while the progress view is showing.
 */
package es.zenravia.daga.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.UpdatePwdActivity;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FragmentUserDkv extends BaseFragment implements
        DatePickerDialog.OnDateSetListener {

    private ActionBar mActionBar;
    private CharSequence mTitle;
    private Activity context;
    private EditText edtUserName, edtHeight, edtWeight;
    private TextView txtMale, txtFemale, txtAge, txtSave, txtRegister, txtDelete;

    private LinearLayout llLogIn, llEdit, llBackground;
    private DGUser user, newUser;
    private View focusView, mProgressView;
    /**
     * Holds the birth date being edited: seeded from the stored user, changed by onDateSet and
     * saved by attemptUpdate.
     */
    private Calendar cal = Calendar.getInstance();
    private String token;
    /**
     * Last parsed height and weight, filled by initGUI and again by checkHeight/checkWeight, and
     * copied into the user when saving.
     */
    private int mHeight = 0;
    private double mWeight = 0;

    public FragmentUserDkv(){
    }

    public static FragmentUserDkv newInstance() {
        FragmentUserDkv fragment = new FragmentUserDkv();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_new_user, container, false);

        // Any exception during the lookup is only printed; if no user is loaded, it stays null,
        // and initListeners and initGUI then leave the form without handlers or values.
        token = DagaApplication.getInstance().getUserData().getToken();
        DBManager dbHandler=DagaApplication.getInstance().getDbManager();
        try {
            user = dbHandler.getUserByToken(token);
            cal.setTimeInMillis(user.getBirthDate());

        } catch (Exception e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_users));

        initComponents(rootView);
        initListeners();
        initGUI();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_users, menu);

        // DKV users never see the change-password item; onOptionsItemSelected also refuses it for
        // them.
        if (Utils.isDkvUser()) {
            MenuItem menuEditPassword = menu.findItem(R.id.edit_pwd);

            if (menuEditPassword != null) {
                menuEditPassword.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar actions click
        switch (item.getItemId()) {
            case R.id.edit_pwd:
                // DKV users are not allowed to change the password
                if (!Utils.isDkvUser()) {
                    Intent intent = new Intent(activity, UpdatePwdActivity.class);
                    activity.startActivity(intent);
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Initialize the layout, variables, instances and objects
     * @param rootView Layout to initialize. Must be the inflated root view.
     */
    private void initComponents(View rootView){
        // The layout's own toolbar and password field are hidden because this screen uses the
        // fragment toolbar and edits no password.
        rootView.findViewById(R.id.my_toolbar).setVisibility(View.GONE);

        rootView.findViewById(R.id.edtPassword).setVisibility(View.GONE);

        edtUserName = (EditText)rootView.findViewById(R.id.edtUserName);
        txtAge = (TextView)rootView.findViewById(R.id.txtAgeValue);
        edtHeight = (EditText)rootView.findViewById(R.id.edtHeight);
        edtWeight = (EditText)rootView.findViewById(R.id.edtWeight);
        txtMale = (TextView)rootView.findViewById(R.id.txtMale);
        txtFemale = (TextView)rootView.findViewById(R.id.txtFemale);
        txtSave = (TextView)rootView.findViewById(R.id.txtSave);
        txtDelete = (TextView)rootView.findViewById(R.id.txtDelete);

        txtRegister = (TextView)rootView.findViewById(R.id.txtRegister);
        llBackground = (LinearLayout)rootView.findViewById(R.id.llBackground);

        llLogIn = (LinearLayout)rootView.findViewById(R.id.llLogIn);
        llEdit = (LinearLayout)rootView.findViewById(R.id.llEdit);
        mProgressView = rootView.findViewById(R.id.progressBar);

        // Restyles the shared layout for DKV users: their background and logo, white input text
        // and a green save button.
        if (Utils.isDkvUser()) {
            llBackground.setBackground(getResources().getDrawable(R.drawable.bg_dkv));
            edtUserName.setBackground(getResources().getDrawable(R.drawable.login_edittext));
            edtUserName.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvAge = (TextView) rootView.findViewById(R.id.txtAge);
            tvAge.setTextColor(getResources().getColor(R.color.fieldUserText));

            TextView tvHeight = (TextView) rootView.findViewById(R.id.txtHeight);
            tvHeight.setTextColor(getResources().getColor(R.color.fieldUserText));

            TextView tvWeight = (TextView) rootView.findViewById(R.id.txtWeight);
            tvWeight.setTextColor(getResources().getColor(R.color.fieldUserText));

            TextView tvValAge = (TextView) rootView.findViewById(R.id.txtAgeValue);
            tvValAge.setTextColor(getResources().getColor(android.R.color.white));

            edtHeight.setTextColor(getResources().getColor(android.R.color.white));
            edtWeight.setTextColor(getResources().getColor(android.R.color.white));

            ImageView imgLogo = (ImageView) rootView.findViewById(R.id.imgRegisterLogo);
            imgLogo.setImageResource(R.drawable.logo_dkv);

            txtSave.setBackground(getResources().getDrawable(R.drawable.ripple_square_user_green));
            txtSave.setTextColor(getResources().getColor(R.color.text_gender_selected));
        }
    }

    /**
     * Here, listeners must be initialize.
     */
    private void initListeners(){
        // The handlers are attached only when a user was loaded, so an empty form cannot be saved.
        if (user != null) {
            txtSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptUpdate();
                }
            });

            txtAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps act only while the progress view is GONE, so the date and sex cannot
                    // change during a request.
                    if (mProgressView.getVisibility() == View.GONE) {
                        hideSoftKeyboard(edtHeight);
                        hideSoftKeyboard(edtUserName);
                        hideSoftKeyboard(edtWeight);
                        int y = cal.get(Calendar.YEAR);
                        int m = cal.get(Calendar.MONTH);
                        int d = cal.get(Calendar.DAY_OF_MONTH);
                        // The picker opens on the date held in cal, and the chosen date comes back
                        // through onDateSet.
                        new DatePickerDialog(getActivity(), FragmentUserDkv.this, y, m, d).show();
                    }
                }
            });

            txtMale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProgressView.getVisibility() == View.GONE) {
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
        }
    }

    /**
     *  Here we will init other aspects of the GUI (fonts, icons, buttons, etc)
     */
    private void initGUI(){
        if (user != null) {
            edtUserName.setText(user.getName());
            // Shown as, for example, "05/03/1990"; onDateSet later writes the date without zero
            // padding.
            String myFormat = "dd/MM/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
            Date d = new Date(user.getBirthDate());
            String res = sdf.format(d);
            txtAge.setText(res);
            edtHeight.setText(user.getCms()+"");
            // The cached values keep height and weight even if the save runs without the fields
            // being edited.
            mHeight = user.getCms();

            edtWeight.setText(user.getKg()+"");
            mWeight = user.getKg();

            if (user.isMale()) {
                txtMale.setSelected(true);

            } else {
                txtFemale.setSelected(true);
            }
            llEdit.setVisibility(View.VISIBLE);
            llLogIn.setVisibility(View.GONE);
            // The delete action is hidden when the edited user is the logged-in main user.
            if(DagaApplication.getInstance().getUserData().getId()==user.getId()){
                txtDelete.setVisibility(View.GONE);
            }
        }
    }

    public void hideSoftKeyboard(View input) {
        // The keyboard is hidden only if the view could take focus; otherwise the call does
        // nothing.
        boolean hasFocus = input.requestFocus();

        if(hasFocus){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private boolean checkWeight(){
        boolean ok=true;
        String weightStr = edtWeight.getText().toString();
        // An empty field passes here; attemptUpdate reports it as a required field. The value is
        // kept in mWeight even when out of range, but it is only saved after all checks pass.
        if(weightStr.length()>0){
            try{
                mWeight = Double.parseDouble(weightStr);
                // The range is 0 to 250, bounds included: "250" passes, while "250.5", "-1" and
                // "abc" mark the field as invalid.
                if(mWeight>250 || mWeight<0){
                    edtWeight.setError(getString(R.string.error_invalid_value));
                    ok=false;
                }

            }catch(Exception ex){
                edtWeight.setError(getString(R.string.error_invalid_value));
                ok=false;
            }
        }
        return ok;
    }

    private boolean checkHeight(){
        boolean ok=true;
        String heightStr=edtHeight.getText().toString();
        if(heightStr.length()>0){
            try{
                // Only whole numbers parse: "170" passes, while "170.5" throws and marks the field
                // as invalid.
                mHeight=Integer.parseInt(heightStr);
                if(mHeight>250 || mHeight<0){
                    edtHeight.setError(getString(R.string.error_invalid_value));
                    ok=false;
                }

            }catch(Exception ex){
                edtHeight.setError(getString(R.string.error_invalid_value));
                ok=false;
            }
        }
        return ok;
    }

    /**
     * Try to update the user with the input data
     */
    private void attemptUpdate() {
        // Reset errors.
        edtUserName.setError(null);
        txtAge.setError(null);
        edtHeight.setError(null);
        edtWeight.setError(null);
        txtFemale.setError(null);

        // Store values at the time of the update attempt.
        String userName = edtUserName.getText().toString();
        String userAge = txtAge.getText().toString();
        String userHeight = edtHeight.getText().toString();
        String userWeight = edtWeight.getText().toString();

        // Each failing check overwrites focusView, so the last failure in the order height,
        // weight, empty weight, empty height, date, name gets the focus; the name field wins when
        // several fields fail.
        boolean cancel = false;
        focusView = null;

        if(!checkHeight()){
            focusView = edtHeight;
            cancel = true;
        }

        if(!checkWeight()){
            focusView = edtWeight;
            cancel = true;
        }

        // Check for a valid weight.
        if (TextUtils.isEmpty(userWeight)) {
            edtWeight.setError(getString(R.string.error_field_required));
            focusView = edtWeight;
            cancel = true;
        }

        // Check for a valid height.
        if (TextUtils.isEmpty(userHeight)) {
            edtHeight.setError(getString(R.string.error_field_required));
            focusView = edtHeight;
            cancel = true;
        }

        // Check for a valid birth date.
        if (TextUtils.isEmpty(userAge)) {
            txtAge.setError(getString(R.string.error_field_required));
            focusView = txtAge;
            cancel = true;
        }

        // Check for a valid user name.
        if (TextUtils.isEmpty(userName)) {
            edtUserName.setError(getString(R.string.error_field_required));
            focusView = edtUserName;
            cancel = true;
        }

        // The sex check runs only when every other field passed, so its error never shows together
        // with others.
        if(!cancel){
            // Check if male or female is selected
            if(!txtMale.isSelected() && !txtFemale.isSelected()){
                txtFemale.setError(getString(R.string.error_field_required));
                focusView = txtFemale;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt the update and focus the
            // last form field checked with an error.
            focusView.requestFocus();
        } else {
            // Store the new values and kick off a background task to
            // update the user.
            user.setName(userName);
            // The values are written into the same user object that the task sends and then stores
            // locally; if the request fails, the object keeps the new values.
            user.setMale(txtMale.isSelected());
            user.setBirthDate(cal.getTimeInMillis());
            user.setCms(mHeight);
            user.setKg(mWeight);

            execUpdateSubUser();
        }
    }

    private void execUpdateSubUser(){
        TaskUpdateSubUser task1 = new TaskUpdateSubUser();
        // From API 11 on, the task runs on FewlapsAsyncTask's thread pool executor; older versions
        // use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task1.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        else task1.execute((Void) null);
    }

    private class TaskUpdateSubUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks the form until onPostExecute unlocks it, whether the request succeeds or
            // fails.
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // If updateUser throws, this default with error -1 and a null object is returned and
            // handled as a failure.
            DGObjectResponse ret = new DGObjectResponse(-1,null);

            try{
                ret=RESTManager.updateUser(user);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(DGObjectResponse result) {
            // Any error code of 0 or more counts as success; a negative code shows the response
            // object as a toast message.
            if(result.getError()>=0){
                // Everything went ok
                DBManager dbHandler= DagaApplication.getInstance().getDbManager();
                try {
                    boolean ok = dbHandler.updateUser(user);
                    if (ok) {
                        // Reloads the main user from the database with its subusers, so the cached
                        // copy in the application matches what was just saved.
                        DGUser du = dbHandler.getUserById(DagaApplication.getInstance().getUserData().getId());
                        du.setUsers(dbHandler.readSubusers(du.getToken()));
                        DagaApplication.getInstance().setUserData(du);
                        // If the edited user is the currently active one (tokens compared ignoring
                        // case), the active user is replaced by the updated object too.
                        if (user.getToken().equalsIgnoreCase(DagaApplication.getInstance().getActualUser().getToken())) {
                            DagaApplication.getInstance().setActualUser(user);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.error_updating_user_db, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(getActivity(), (String)result.getObject(), Toast.LENGTH_SHORT).show();
            }
            lockView(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // The picker month is zero-based, so year 1990, monthOfYear 0 and dayOfMonth 5 show
        // "5/1/1990".
        txtAge.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        // Only year, month and day change; the time of day from the stored birth date is kept in
        // cal.
        cal.set(year,monthOfYear,dayOfMonth);
    }

    public void lockView(boolean lock){
        // Disables every input and the save button together with the progress indicator; lock true
        // is called before the request and false after it.
        showProgress(lock);

        edtUserName.setEnabled(!lock);
        txtMale.setEnabled(!lock);
        txtFemale.setEnabled(!lock);
        txtAge.setEnabled(!lock);
        edtHeight.setEnabled(!lock);
        edtWeight.setEnabled(!lock);
        llLogIn.setEnabled(!lock);
        llEdit.setEnabled(!lock);
        txtSave.setEnabled(!lock);

    }

}
