/*
 * Screen that creates a new subuser, or edits or deletes an existing one, depending on whether the
 * launching intent carries a "token" extra. In edit mode onCreate loads the user from the local
 * database by that token and seeds the calendar with the stored birth date, and the later setup
 * steps key off whether that user was loaded. Save or register runs attemptUpdate or
 * attemptCreate, which validate the form and then start an async task. The task calls the REST
 * service off the UI thread and, on success, writes the local database, reloads the account data
 * into the DagaApplication singleton and closes the screen. Click handlers act only while the
 * progress view is GONE, and the tasks lock the form through lockView while a request runs.
 */
package es.zenravia.daga.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NewUserActivity extends BaseAppCompatActivity implements DatePickerDialog.OnDateSetListener{

	/**
	 * Holds this activity; hideSoftKeyboard uses it for the system service lookup and the delete
	 * task uses it as the toast context.
	 */
	private Activity										context;

	/**
	 * Source of the birth date that gets saved, not the txtAge text: it starts at the current
	 * time, is replaced by the stored birth date in edit mode, and is moved by onDateSet.
	 */
	private Calendar 										cal = Calendar.getInstance();
	// UI Views
	private EditText 										edtUserName;
	private TextView 										txtAge;
	private EditText 										edtHeight;
	private EditText 										edtWeight;
	private View 											mProgressView;
	private TextView 										txtMale;
	private TextView 										txtFemale;
	private TextView 										txtSave;
	private TextView 										txtDelete;
	private TextView 										txtRegister;

	private LinearLayout  									llBackground;
	private LinearLayout 									llLogIn;
	private LinearLayout 									llEdit;

	private CharSequence 									mTitle;

	private String 											token;
	/**
	 * A non-null value selects edit mode in initGUI and initListeners; it stays null when there is
	 * no token extra or when the database lookup throws.
	 */
	private DGUser 											user;

	/**
	 * Built by attemptCreate, sent by TaskCreateSubUser, then replaced by the object the server
	 * returns.
	 */
	private DGUser 											newUser;

	/**
	 * Field that receives focus when validation fails; it is reset to null at the start of each
	 * attempt.
	 */
	private View 											focusView;
	/**
	 * Height and weight as last parsed by checkHeight and checkWeight, seeded from the stored user
	 * in edit mode; attemptUpdate copies them into user.
	 */
	private int 											mHeight = 0;
	private double 											mWeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);

		context = (Activity) this;

		// The token extra decides the mode: present means edit an existing user, absent means
		// create a subuser.
		if (getIntent().hasExtra("token")){
			token = getIntent().getStringExtra("token");
			DBManager dbManager = DagaApplication.getInstance()
					.getDbManager();
			try {
				user = dbManager.getUserByToken(token);
				// If the lookup throws, or returns null so this line throws, the exception is only
				// logged and the screen falls through to the create layout and listeners.
				cal.setTimeInMillis(user.getBirthDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTitle = getString(R.string.edit_user);
		} else {
			mTitle = getString(R.string.new_user);
		}

		// The order matters: initComponents binds the view fields and sets the toolbar from
		// mTitle, and initGUI and initListeners dereference those fields.
		initComponents();

		initFonts();

		initGUI();

		initListeners();
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void initComponents() {

		// Toolbar
		super.setUpToolbar(mTitle.toString());

		// The shared form layout has a password field that this screen never uses, so it is
		// hidden.
		findViewById(R.id.edtPassword).setVisibility(View.GONE);

		edtUserName = (EditText)findViewById(R.id.edtUserName);
		txtAge = (TextView)findViewById(R.id.txtAgeValue);
		edtHeight = (EditText)findViewById(R.id.edtHeight);
		edtWeight = (EditText)findViewById(R.id.edtWeight);
		txtMale = (TextView)findViewById(R.id.txtMale);
		txtFemale = (TextView)findViewById(R.id.txtFemale);
		txtSave = (TextView)findViewById(R.id.txtSave);
		txtDelete = (TextView)findViewById(R.id.txtDelete);
		txtRegister = (TextView)findViewById(R.id.txtRegister);
		llBackground = (LinearLayout) findViewById(R.id.llBackground);

		llLogIn = (LinearLayout)findViewById(R.id.llLogIn);
		llEdit = (LinearLayout)findViewById(R.id.llEdit);

		mProgressView = findViewById(R.id.progressBar);

		//skins
		if(Utils.isDkvUser()){
			llBackground.setBackground(getResources().getDrawable(R.drawable.bg_dkv));
			edtUserName.setBackground(getResources().getDrawable(R.drawable.login_edittext));
			edtUserName.setTextColor(getResources().getColor(android.R.color.white));
			((TextView)findViewById(R.id.txtAge)).setTextColor(getResources().getColor(R.color.fieldUserText));
			((TextView)findViewById(R.id.txtHeight)).setTextColor(getResources().getColor(R.color.fieldUserText));
			((TextView)findViewById(R.id.txtWeight)).setTextColor(getResources().getColor(R.color.fieldUserText));
			((TextView)findViewById(R.id.txtAgeValue)).setTextColor(getResources().getColor(android.R.color.white));
			edtHeight.setTextColor(getResources().getColor(android.R.color.white));
			edtWeight.setTextColor(getResources().getColor(android.R.color.white));
			findViewById(R.id.imgRegisterLogo).setBackground(getResources().getDrawable(R.drawable.logo_dkv));
			ImageView imgHeart = (ImageView)findViewById(R.id.imgHeart);
			// findViewById returns null when the inflated layout has no such view, so the hide is
			// guarded.
			if(imgHeart != null) imgHeart.setVisibility(View.GONE);
			txtSave.setBackground(getResources().getDrawable(R.drawable.ripple_square_user_green));
			txtSave.setTextColor(getResources().getColor(R.color.text_gender_selected));
			this.setTheme(R.style.AppBaseThemeDKV);
			// Window.setStatusBarColor and the system-bar flag exist only from API 21, hence the
			// version check.
			if (Build.VERSION.SDK_INT >= 21) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(getResources().getColor(R.color.dkv_green));
			}
		}
	}

	@Override
	protected void initFonts() {

	}

	@Override
	protected void initGUI() {
		if (user != null){
			// populate views
			edtUserName.setText(user.getName());
			// The stored birth date is shown zero-padded, for example 5 March 1990 as
			// "05/03/1990"; onDateSet writes the same date unpadded as "5/3/1990". Both are
			// display only, because saving reads cal.
			String formatter = "dd/MM/yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(formatter);
			Date dateCreated = new Date(user.getBirthDate());
			txtAge.setText(sdf.format(dateCreated));
			edtHeight.setText(String.valueOf(user.getCms()));
			mHeight = user.getCms();
			edtWeight.setText(String.valueOf(user.getKg()));
			mWeight = user.getKg();
			if (user.isMale()){
				txtMale.setSelected(true);
			} else {
				txtFemale.setSelected(true);
			}

			llEdit.setVisibility(View.VISIBLE);
			llLogIn.setVisibility(View.GONE);
			
			// The delete button is hidden when the edited user is the main account, compared by id
			// with the application's user data.
			if (DagaApplication.getInstance().getUserData().getId() == user.getId()) {
				txtDelete.setVisibility(View.GONE);
			}
		} else {
			llEdit.setVisibility(View.GONE);
			llLogIn.setVisibility(View.VISIBLE);
			txtRegister.setText(R.string.create);
		}

	}

	@Override
	protected void initListeners() {
		if (user != null){
			txtSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A visible progress view means a request is running, so clicks are ignored
					// until it is GONE again.
					if (mProgressView.getVisibility() == View.GONE){
						attemptUpdate();
					}
				}
			});

			txtDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewUserActivity.this);
						final EditText editText = new EditText(NewUserActivity.this);
						editText.setError(null);
						builder.setMessage(R.string.deleting_confirmation);
						// The dialog title is the name currently typed in the field, which may
						// differ from the stored name.
						builder.setTitle(""+edtUserName.getText().toString());

						// add the buttons
						builder.setPositiveButton(R.string.delete_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});

						// create the AlertDialog
						final AlertDialog dialog = builder.create();
						dialog.show();

						// getButton returns the button only after show(). Replacing its view
						// listener bypasses the dialog's automatic dismiss, so dismiss is called
						// explicitly after starting the delete.
						Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								execDeleteSubUser();
								dialog.dismiss();
							}
						});
					}
			});
		} else {

			txtRegister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mProgressView.getVisibility() == View.GONE){
						attemptCreate();
					}
				}
			});
		}

		txtAge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mProgressView.getVisibility() == View.GONE){
					// Each call moves focus to the given field before hiding the keyboard, so
					// focus ends on edtWeight.
					hideSoftKeyboard(edtHeight);
					hideSoftKeyboard(edtUserName);
					hideSoftKeyboard(edtWeight);
					// The picker opens at the date held in cal, and this activity receives the
					// result in onDateSet.
					final int mYear = cal.get(Calendar.YEAR);
					final int mMonth = cal.get(Calendar.MONTH);
					final int mDay = cal.get(Calendar.DAY_OF_MONTH);

					new DatePickerDialog(NewUserActivity.this, NewUserActivity.this, mYear, mMonth, mDay).show();
				}
			}
		});

		txtMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mProgressView.getVisibility() == View.GONE){
					txtMale.setSelected(true);
					txtFemale.setSelected(false);
				}
			}
		});

		txtFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mProgressView.getVisibility() == View.GONE){
					txtMale.setSelected(false);
					txtFemale.setSelected(true);
				}
			}
		});

	}

	/**
	 * Empty input passes here, because the required-field check in the attempt methods catches it.
	 * Otherwise the text must parse as a double in 0..250 inclusive: "80.5" passes, "251" or "-1"
	 * fails, and "abc" throws NumberFormatException and fails. mWeight is overwritten even when
	 * the range check fails.
	 */
	private boolean checkWeight() {
		String temp = edtWeight.getText().toString();
		if (temp.length() > 0){
			try {
				mWeight = Double.parseDouble(temp);
				if (mWeight > 250 || mWeight < 0){
					edtWeight.setError(getString(R.string.error_invalid_value));
					return false;
				}
			} catch (Exception e){
				edtWeight.setError(getString(R.string.error_invalid_value));
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rules as checkWeight but parsed as an int, so "175" passes while "175.5" fails in
	 * parseInt; mHeight is overwritten even when the range check fails.
	 */
	private boolean checkHeight() {
		String temp = edtHeight.getText().toString();
		if (temp.length() > 0){
			try {
				mHeight = Integer.parseInt(temp);
				if (mHeight > 250 || mHeight < 0){
					edtHeight.setError(getString(R.string.error_invalid_value));
					return false;
				}
			} catch (Exception e){
				edtHeight.setError(getString(R.string.error_invalid_value));
				return false;
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		// The activity has become visible (it is now "resumed").
		super.onResume();
	}

	@Override
	public void onPause() {
		// Another activity is taking focus (this activity is about to be "paused").
		super.onPause();
	}



	/**
	 * The toolbar home arrow behaves like the back button; every other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return false;
	}

	/**
	 * monthOfYear is zero-based, so picking 3 March 1990 arrives as (1990, 2, 3) and is displayed
	 * "3/3/1990". cal.set leaves the time-of-day fields unchanged.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		txtAge.setText(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);

		cal.set(year, monthOfYear, dayOfMonth);
	}

	/**
	 * Does nothing unless the view accepts focus. The keyboard is hidden using the window token of
	 * the view that just took focus.
	 */
	public void hideSoftKeyboard(View inputTxt) {
		if (inputTxt.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(inputTxt, InputMethodManager.SHOW_IMPLICIT);
			imm.hideSoftInputFromWindow(inputTxt.getWindowToken(), 0);
		}
	}

	private void attemptUpdate() {

		// Reset errors.
		edtUserName.setError(null);
		txtAge.setError(null);
		edtHeight.setError(null);
		edtWeight.setError(null);
		txtFemale.setError(null);

		// Store values at the time of the update attempt.
		String name = edtUserName.getText().toString();
		String birthdateDate = txtAge.getText().toString();

		// Each later check overwrites focusView, so focus lands on the highest failing field in
		// the order name, date, height, weight. For example, an empty name plus a weight of 300
		// focuses the name field.
		boolean cancel = false;
		focusView = null;

		// Check for a valid height and weight.
		if (!checkHeight()) {
			focusView = edtHeight;
			cancel = true;
		}
		if (!checkWeight()) {
			focusView = edtWeight;
			cancel = true;
		}

		// A field that is empty has already passed checkHeight or checkWeight, so it is flagged as
		// required here.
		if (TextUtils.isEmpty(edtWeight.getText().toString())) {
			edtWeight.setError(getString(R.string.error_field_required));
			focusView = edtWeight;
			cancel = true;
		}
		if (TextUtils.isEmpty(edtHeight.getText().toString())) {
			edtHeight.setError(getString(R.string.error_field_required));
			focusView = edtHeight;
			cancel = true;
		}
		if (TextUtils.isEmpty(birthdateDate)) {
			txtAge.setError(getString(R.string.error_field_required));
			focusView = txtAge;
			cancel = true;
		}
		if (TextUtils.isEmpty(name)) {
			edtUserName.setError(getString(R.string.error_field_required));
			focusView = edtUserName;
			cancel = true;
		}

		// Gender is checked only when every other field is valid, and its error is shown on
		// txtFemale because there is no single gender field.
		if (!cancel && !txtMale.isSelected() && !txtFemale.isSelected()){
			txtFemale.setError(getString(R.string.error_field_required));
			focusView = txtFemale;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt update and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// create user to update
			user.setName(name);
			user.setMale(txtMale.isSelected());
			// setBirthDate receives the birth date as epoch milliseconds, not an age in years.
			user.setBirthDate(cal.getTimeInMillis());
			// These values were parsed by checkHeight and checkWeight during this attempt, because
			// both fields are known to be non-empty at this point.
			user.setCms(mHeight);
			user.setKg(mWeight);

			execUpdateSubUser();
		}
	}

	/**
	 * Runs the same validation as attemptUpdate, but builds a fresh DGUser instead of editing the
	 * loaded one.
	 */
	private void attemptCreate() {
		// Reset errors.
		edtUserName.setError(null);
		txtAge.setError(null);
		edtHeight.setError(null);
		edtWeight.setError(null);
		txtFemale.setError(null);

		// Store values at the time of the create attempt.
		String name = edtUserName.getText().toString();
		String birthdateDate = txtAge.getText().toString();

		boolean cancel = false;
		focusView = null;


		// Check for a valid height and weight.
		if (!checkHeight()) {
			focusView = edtHeight;
			cancel = true;
		}
		if (!checkWeight()) {
			focusView = edtWeight;
			cancel = true;
		}

		if (TextUtils.isEmpty(edtWeight.getText().toString())) {
			edtWeight.setError(getString(R.string.error_field_required));
			focusView = edtWeight;
			cancel = true;
		}
		if (TextUtils.isEmpty(edtHeight.getText().toString())) {
			edtHeight.setError(getString(R.string.error_field_required));
			focusView = edtHeight;
			cancel = true;
		}
		if (TextUtils.isEmpty(birthdateDate)) {
			txtAge.setError(getString(R.string.error_field_required));
			focusView = txtAge;
			cancel = true;
		}
		if (TextUtils.isEmpty(name)) {
			edtUserName.setError(getString(R.string.error_field_required));
			focusView = edtUserName;
			cancel = true;
		}

		if (!cancel && !txtMale.isSelected() && !txtFemale.isSelected()){
			txtFemale.setError(getString(R.string.error_field_required));
			focusView = txtFemale;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt register and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			newUser = new DGUser();
			// create user to create
			newUser.setName(name);
			newUser.setMale(txtMale.isSelected());
			newUser.setBirthDate(cal.getTimeInMillis());
			// Parsing again cannot fail here, because checkHeight and checkWeight already accepted
			// the same non-empty text.
			newUser.setCms(Integer.parseInt(edtHeight.getText().toString()));
			newUser.setKg(Double.parseDouble(edtWeight.getText().toString()));

			execCreateSubUser();
		}
	}

	private void execCreateSubUser() {
		TaskCreateSubUser task = new TaskCreateSubUser();
		// From API 11 the task runs on THREAD_POOL_EXECUTOR; older versions use plain execute.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	private void execUpdateSubUser() {
		TaskUpdateSubUser task = new TaskUpdateSubUser();
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	private void execDeleteSubUser() {
		TaskDeleteSubUser task = new TaskDeleteSubUser();
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * Asynchronous task that updates the edited user on the server
	 * and in the local database.
	 */
	private class TaskUpdateSubUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			// The -1 default makes a thrown exception reach onPostExecute as a failed response.
			DGObjectResponse response = new DGObjectResponse(-1 , null);
			try {
				response = RESTManager.updateUser(user);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(final DGObjectResponse response) {
			// An error code of zero or more means the server accepted the request.
			if (response.getError() >= 0){

				DBManager dbManager = DagaApplication.getInstance()
						.getDbManager();
				try {
					// After the local update, the main account is reloaded with its subusers so
					// the application singleton matches the database. The active user is replaced
					// only when its token matches the edited user's, ignoring case.
					if (dbManager.updateUser(user)) {
						DGUser userData = dbManager.getUserById(DagaApplication
								.getInstance().getUserData().getId());
						userData.setUsers(dbManager.readSubusers(userData
								.getToken()));
						DagaApplication.getInstance().setUserData(userData);
						if (user.getToken().equalsIgnoreCase(
								DagaApplication.getInstance().getActualUser()
										.getToken())) {
							DagaApplication.getInstance().setActualUser(user);
						}
						onBackPressed();
					} else {
						Toast.makeText(NewUserActivity.this,
								R.string.error_updating_user_db,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// finish runs after the try whether the database write succeeded, failed or threw.
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						(String)response.getObject(), Toast.LENGTH_SHORT).show();
				lockView(false);
			}

		}
	}

	/**
	 * Asynchronous task that creates a new subuser on the server
	 * and stores it in the local database.
	 */
	private class TaskCreateSubUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			DGObjectResponse response = new DGObjectResponse(-1, null);
			
			try {
				// The new subuser is attached to the account of the currently active user,
				// identified by its token.
				response = RESTManager.addSubuser(DagaApplication.getInstance().getActualUser().getToken(), newUser);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(final DGObjectResponse response) {
			if(response.getError() >= 0){
				// The stored record is the object from the response, not the locally built one.
				newUser = (DGUser) response.getObject();

				DBManager dbManager = DagaApplication.getInstance().getDbManager();
				try {
					// addSubuser reports failure as -1; the early return skips finish, so the form
					// stays open and unlocked for another try.
					if(dbManager.addSubuser(newUser) != -1){

						DGUser userData = dbManager.getUserById(DagaApplication.getInstance().getUserData().getId());
						userData.setUsers(dbManager.readSubusers(userData.getToken()));
						DagaApplication.getInstance().setUserData(userData);
						// After a creation the active user becomes the reloaded main account.
						DagaApplication.getInstance().setActualUser(userData);
						onBackPressed();
					} else {
						Toast.makeText(NewUserActivity.this, R.string.error_adding_subuser, Toast.LENGTH_SHORT).show();
						lockView(false);
						return;
					}
				} catch (Exception e){
					e.printStackTrace();
				}

				finish();
			}  else {
				Toast.makeText(getApplicationContext(), (String)response.getObject(),
						Toast.LENGTH_SHORT).show();
				lockView(false);
			}

		}
	}

	/**
	 * Asynchronous task that deletes the edited user on the server
	 * and from the local database.
	 */
	private class TaskDeleteSubUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

		/**
		 * This initial dialog is replaced in onPreExecute by the one actually shown, which is the
		 * one dismissed later.
		 */
		private ProgressDialog 	progress = new ProgressDialog(getApplicationContext());
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The deleting message is formatted with the name currently in the field, and the
			// dialog is indeterminate.
			progress = ProgressDialog.show(NewUserActivity.this, getString(R.string.deleting_user), String.format(getString(R.string.deleting), edtUserName.getText().toString()), true);
		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			DGObjectResponse response = new DGObjectResponse(-1 , null);
			try {
				response = RESTManager.deleteUser(user);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(final DGObjectResponse response) {
			// response
			if(response.getError() >= 0){
				DBManager dbManager = DagaApplication.getInstance().getDbManager();
				try {
					// The main-account check happens here, after the server request has already
					// returned.
					if (DagaApplication.getInstance().getUserData().getId() == user.getId()) {
						Toast.makeText(context, R.string.error_deleting_main_user,
								Toast.LENGTH_SHORT).show();
					} else {
						if (dbManager.deleteUser(user)) {
							DGUser userData = dbManager.getUserById(DagaApplication.getInstance().getUserData().getId());
							userData.setUsers(dbManager.readSubusers(userData.getToken()));
							DagaApplication.getInstance().setUserData(userData);

							// If the deleted user was the active one, the main account becomes
							// active and RESULT_OK tells the caller.
							if (user.getId() == DagaApplication.getInstance().getActualUser().getId()) {
								DagaApplication.getInstance().setActualUser(DagaApplication.getInstance().getUserData());
								setResult(Activity.RESULT_OK);
							}

							onBackPressed();
						} else {
							Toast.makeText(context, R.string.error_deleting_user_db, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				// The progress dialog is dismissed on both paths, so it never outlives the
				// request.
				progress.dismiss();
			} else {
				progress.dismiss();
				Toast.makeText(getApplicationContext(), (String)response.getObject(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Passes the lock to showProgress and toggles every input, so a running task shows progress
	 * and freezes the form; each failure path calls it with false to restore editing.
	 */
	public void lockView(boolean lock){
		showProgress(lock);
		edtUserName.setEnabled(!lock);
		txtMale.setEnabled(!lock);
		txtFemale.setEnabled(!lock);
		txtAge.setEnabled(!lock);
		edtHeight.setEnabled(!lock);
		edtWeight.setEnabled(!lock);
		llLogIn.setEnabled(!lock);
		llEdit.setEnabled(!lock);
	}

}
