/*
 * Robolectric tests that drive the account screens end to end against the server fixture. They
 * cover mail and password login, re-login in the background from stored credentials, registration,
 * the forgotten-password mail, the DKV company login through its web page, profile and password
 * edits, log out, and record sync in both directions. Each test builds its screens, types and taps
 * as a user would, and follows each started intent to the next screen. Server work finishes
 * asynchronously, so results are polled with waitUntil. The checks then cover the in-memory user,
 * the local database, the preferences and the server's own copy.
 */
package es.zenravia.daga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.LoginCompanyActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.RegisterActivity;
import es.zenravia.daga.activities.RegisterDKVActivity;
import es.zenravia.daga.activities.UpdatePwdActivity;
import es.zenravia.daga.activities.base.BaseFlavorForgetActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.FragmentUserDkv;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

/** Log in, re-login, register, forgotten password, company (DKV) login, password, log out, sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Reads the validation error a screen set on a text field; getError gives null when the field
     * has no error.
     */
    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Taps an entry of the screen's toolbar menu. */
    static void menu(Activity activity, int id) {
        // performIdentifierAction returns false when no menu item handles the id, so the assertion
        // fails the test if the entry is absent.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    /** Picks a date in the date dialog the screen just opened. */
    static void pickDate(int year, int month, int day) {
        // Takes the most recent dialog and assumes it is the date picker the previous tap opened;
        // any other dialog makes the cast throw.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in DatePickerDialog: pickDate(1985, 4, 20) selects 20 May
        // 1985, which is the date the registration test later checks.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the positive button posted to the main looper, so the chosen date is on
        // screen before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Converts epoch milliseconds to a calendar day in the device's zone, so a stored birth date
     * can be compared with a LocalDate instead of an exact instant.
     */
    static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static DBManager db() {
        return DagaApplication.getInstance().getDbManager();
    }

    @Test
    public void logInWithMailAndPassword() {
        // The last argument is false, and the test later expects isMale to be false for this user.
        server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With both fields empty, a single tap must set the "required" error on the mail field and
        // the length error on the password field, before any request is made.
        click(login, R.id.llLogIn);
        assertEquals(app.getString(R.string.error_field_required), error(login, R.id.edtUserMail));
        assertEquals(app.getString(R.string.error_password_wrong_size), error(login, R.id.edtPassword));

        type(login, R.id.edtUserMail, "ana@example.com");
        // "wrong1" passes the local length check, so this attempt reaches the server. The refusal
        // appears only as a toast, which is why the test polls for it and then expects no started
        // activity.
        type(login, R.id.edtPassword, "wrong1");
        click(login, R.id.llLogIn);
        waitUntil("the login is refused", () -> app.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.edtPassword, "secret1");
        click(login, R.id.llLogIn);
        // A successful login starts MainActivity. It also leaves the user in memory, in the
        // database under its mail, and the token and password in preferences, which the following
        // assertions check one by one.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        DGUser user = DagaApplication.getInstance().getUserData();
        assertEquals("Ana", user.getName());
        assertFalse(user.isMale());
        assertEquals("Ana", db().getUserByNickName("ana@example.com").getName());
        assertEquals(server.tokenOf("ana@example.com"), PreferenceUtil.getPrefUserToken(app));
        assertEquals("secret1", PreferenceUtil.getUserPwd(app));
    }

    @Test
    public void storedCredentialsLogInAgainInTheBackground() throws Exception {
        login("ana@example.com", "secret1");
        // The profile is changed on the server directly, so the stored copy is stale until the app
        // refreshes it.
        post("update", json("token", server.tokenOf("ana@example.com"), "name", "Ana María", "height", "168", "weight", "60",
                "birthday", "631152000000", "gender", "0"));

        // A fresh login screen with stored credentials moves straight on to MainActivity. The
        // refresh happens afterwards, so the new name is polled for instead of asserted at once.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        waitUntil("the stored user is refreshed", () -> "Ana María".equals(db().getUserByNickName("ana@example.com").getName()));
    }

    @Test
    public void registerThenLogInWithThePrefilledScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.llRegister);
        RegisterActivity register = open(RegisterActivity.class, nextStarted(login));

        type(register, R.id.edtUserMail, "luis@example.com");
        type(register, R.id.edtUserName, "Luis");
        type(register, R.id.edtPassword, "secret1");
        // The repeated password differs on purpose; every other field is valid, so the only
        // expected result is the mismatch error on the repeat field.
        type(register, R.id.edtPasswordRepeat, "secret2");
        click(register, R.id.txtAgeValue);
        pickDate(1985, 4, 20);
        type(register, R.id.edtHeight, "180");
        type(register, R.id.edtWeight, "80.5");
        click(register, R.id.txtMale);
        ((CheckBox) register.findViewById(R.id.checkboxLegal)).setChecked(true);
        click(register, R.id.txtRegister);
        assertEquals(app.getString(R.string.error_different_password), error(register, R.id.edtPasswordRepeat));

        type(register, R.id.edtPasswordRepeat, "secret1");
        click(register, R.id.txtRegister);
        // After a successful registration, the next screen is a login screen that already holds
        // the new mail.
        LoginActivity prefilled = open(LoginActivity.class, nextStarted(register));
        assertEquals("luis@example.com", ((TextView) prefilled.findViewById(R.id.edtUserMail)).getText().toString());
        // No password is typed here, so this login relies on what the registration screen passed
        // to the login screen.
        click(prefilled, R.id.llLogIn);
        nextStarted(prefilled);
        DGUser user = DagaApplication.getInstance().getUserData();
        assertEquals("Luis", user.getName());
        assertTrue(user.isMale());
        assertEquals(180, user.getCms());
        assertEquals(LocalDate.of(1985, 5, 20), day(user.getBirthDate()));
    }

    @Test
    public void forgottenPasswordMailsTheAccount() {
        server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.llForget);
        BaseFlavorForgetActivity forget = open(BaseFlavorForgetActivity.class, nextStarted(login));

        // An address the server does not know must produce the error toast and leave the screen
        // open.
        type(forget, R.id.edtForgetMail, "nobody@example.com");
        click(forget, R.id.txtForgetSend);
        waitUntil("the unknown mail is refused", () -> app.getString(R.string.error_sending_email).equals(ShadowToast.getTextOfLatestToast()));

        type(forget, R.id.edtForgetMail, "ana@example.com");
        click(forget, R.id.txtForgetSend);
        assertEquals(LoginActivity.class.getName(), nextStarted(forget).getComponent().getClassName());
        // Index 0 is used because the refused attempt must not have recorded a mail; otherwise the
        // first entry would be the unknown address.
        assertEquals("ana@example.com", server.mails().get(0).get("email").getAsString());
        assertEquals("password/client/reset", server.mails().get(0).get("path").getAsString());
    }

    /** Through the company login and the DKV web page; returns the screen the company login opened next. */
    Intent dkvWebLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.txtLoginCompany);
        // The controller is kept so the company screen can be paused and resumed after the web
        // page closes.
        ActivityController<LoginCompanyActivity> company = Robolectric.buildActivity(LoginCompanyActivity.class, nextStarted(login)).setup();
        click(company.get(), R.id.imgDKV);
        DkvWebView web = open(DkvWebView.class, nextStarted(company.get()));
        WebView page = web.findViewById(R.id.dkvWebView);

        // The user signs in on the page; the browser is redirected back to the app.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&username=luis&password=pw").openConnection();
        // Redirects are turned off so the 302 and its Location header can be checked instead of
        // followed.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // Hands the redirect target to the page's WebViewClient as the browser would. The client
        // must claim it (true), which is the path that stores the DKV tokens.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location")));
        // The web screen finishes once the tokens are stored, so isFinishing is the signal to wait
        // for.
        waitUntil("the tokens are stored", web::isFinishing);

        // Pausing and resuming makes the company screen act on the stored tokens. The screen it
        // starts next depends on the account: RegisterDKVActivity for an account new to the app,
        // MainActivity for one already registered.
        company.pause().resume();
        return nextStarted(company.get());
    }

    @Test
    public void companyLoginRegistersTheDkvUser() throws Exception {
        // Creates a DKV account with login "luis", password "pw", DKV id "DKV-42" and display name
        // "Luis Pérez".
        server.addDkvAccount("luis", "pw", "DKV-42", "Luis Pérez");
        RegisterDKVActivity register = open(RegisterDKVActivity.class, dkvWebLogin());
        // The name is filled in from the DKV account after the screen opens, so it is polled for.
        waitUntil("the DKV name is shown", () -> "Luis Pérez".equals(((TextView) register.findViewById(R.id.edtUserName)).getText().toString()));

        click(register, R.id.txtAgeValue);
        // Month 0 is January, so this picks 2 January 1980.
        pickDate(1980, 0, 2);
        type(register, R.id.edtHeight, "175");
        type(register, R.id.edtWeight, "72");
        click(register, R.id.txtMale);
        ((CheckBox) register.findViewById(R.id.checkboxLegal)).setChecked(true);
        click(register, R.id.txtRegister);
        Intent next = nextStarted(register);
        // The screen after DKV registration carries the DKV id, not the mail, as its "userId"
        // extra.
        assertEquals("DKV-42", next.getStringExtra("userId"));
        LoginActivity login = open(LoginActivity.class, next);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(Utils.isDkvUser());
        assertEquals("Luis Pérez", DagaApplication.getInstance().getUserData().getName());
        assertEquals(175, db().getUserByToken(PreferenceUtil.getPrefUserToken(app)).getCms());
    }

    /** A DKV account already registered with the app, signed in through the company login; returns its user token. */
    String dkvUser() throws Exception {
        server.addDkvAccount("luis", "pw", "DKV-42", "Luis Pérez");
        // Registering the DKV id with the app server first makes the company login end in
        // MainActivity instead of the registration screen, as asserted just below.
        post("client/register", json("userId", "DKV-42", "type", "1", "name", "Luis", "height", "175", "weight", "72",
                "birthday", "315532800000", "gender", "1"));
        assertEquals(MainActivity.class.getName(), dkvWebLogin().getComponent().getClassName());
        return PreferenceUtil.getPrefUserToken(app);
    }

    @Test
    public void storedDkvUserLogsInAgainInTheBackground() throws Exception {
        String token = dkvUser();
        // Changes the profile on the server only, so the stored copy is stale until the background
        // re-login refreshes it.
        post("update", json("token", token, "name", "Luis P.", "height", "176", "weight", "72", "birthday", "315532800000", "gender", "1"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        waitUntil("the stored DKV user is refreshed", () -> "Luis P.".equals(db().getUserByToken(token).getName()));
        // The in-memory user must be the same database row as the one found by token, so the
        // refresh updates the row instead of adding a second user.
        assertEquals(db().getUserByToken(token).getId(), DagaApplication.getInstance().getUserData().getId());
    }

    @Test
    public void dkvUserEditsTheOwnProfile() throws Exception {
        String token = dkvUser();
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // For a DKV user, this menu entry must open FragmentUserDkv, which the following lines
        // check.
        menu(main, AppConstants.FRAGMENT_NEW_USER);
        // Lets the fragment transaction run, so the profile fragment is in the container before it
        // is looked up.
        idle();
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(profile instanceof FragmentUserDkv);
        type(main, R.id.edtUserName, "Luis Pérez Gil");
        type(main, R.id.edtWeight, "70.5");
        click(main, R.id.txtSave);
        waitUntil("the profile is saved", () -> "Luis Pérez Gil".equals(db().getUserByToken(token).getName()));
        // The new weight must reach the server exactly, as well as the local row and the in-memory
        // user.
        assertEquals(70.5, server.user(token).get("weight").getAsDouble(), 0);
        assertEquals("Luis Pérez Gil", DagaApplication.getInstance().getUserData().getName());
    }

    @Test
    public void refusedDkvTokenIsRefreshedAndTheStepsReachDkv() throws Exception {
        String token = dkvUser();
        // The current DKV tokens are saved so the test can later prove both were replaced.
        String access = PreferenceUtil.getPrefDkvAccessToken();
        String refresh = PreferenceUtil.getPrefDkvRefreshToken();

        // After this call the server refuses the current DKV tokens, so the next DKV request must
        // first refresh them.
        server.expireDkvTokens();
        // Clears earlier log output so the final check sees only what this send logged.
        ShadowLog.clear();
        DGStepsRecord steps = new DGStepsRecord(null, -1, token, System.currentTimeMillis(), 4200, 180, 3100, 0);
        // The record is stored first and given its local id before it is sent.
        steps.setId(db().addRecord(steps));
        DagaApplication.getInstance().sendRecord(steps);

        waitUntil("the steps reach DKV", () -> !server.indicators("DKV-42").isEmpty());
        // The first indicator sent for DKV-42 must carry the 4200 steps under the key "Pasos".
        assertEquals(4200, server.indicators("DKV-42").get(0).get("Pasos").getAsInt());
        assertNotEquals(access, PreferenceUtil.getPrefDkvAccessToken());
        assertNotEquals(refresh, PreferenceUtil.getPrefDkvRefreshToken());
        // The send must also leave a log line under the tag "Answers" that starts with the given
        // text.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.startsWith("Send sleep data to Daga")));
    }

    @Test
    public void changePasswordFromTheUsersMenu() {
        MainActivity main = login("ana@example.com", "secret1");
        menu(main, AppConstants.FRAGMENT_NEW_USER);
        idle();
        menu(main, R.id.edit_pwd);
        UpdatePwdActivity update = open(UpdatePwdActivity.class, nextStarted(main));

        type(update, R.id.edtPassword, "newpass");
        // "newpas" differs from "newpass" by one letter, so the first attempt must stop at the
        // mismatch error.
        type(update, R.id.edtPasswordRepeat, "newpas");
        click(update, R.id.txtUpdate);
        assertEquals(app.getString(R.string.error_different_password), error(update, R.id.edtPasswordRepeat));

        type(update, R.id.edtPasswordRepeat, "newpass");
        click(update, R.id.txtUpdate);
        // The update screen finishes only after a successful change, so finishing is the signal to
        // wait for.
        waitUntil("the password is changed", update::isFinishing);
        // The new password must land both on the server and in preferences, where the background
        // re-login reads it.
        assertEquals("newpass", server.user(server.tokenOf("ana@example.com")).get("password").getAsString());
        assertEquals("newpass", PreferenceUtil.getUserPwd(app));
    }

    @Test
    public void logOutClearsTheSession() {
        MainActivity main = login("ana@example.com", "secret1");
        menu(main, AppConstants.FRAGMENT_LOGOUT);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Log out clears the token and mail preferences to empty strings rather than removing them
        // to null.
        assertEquals("", PreferenceUtil.getPrefUserToken(app));
        assertEquals("", PreferenceUtil.getUserMail(app));
        // It also deletes the stored user and clears both in-memory user references.
        assertNull(db().getUserByNickName("ana@example.com"));
        assertNull(DagaApplication.getInstance().getUserData());
        assertNull(DagaApplication.getInstance().getActualUser());
    }

    @Test
    public void historyOnTheServerIsDownloadedAtLogin() throws Exception {
        // addUser returns the new account's token, which keys its measurements below.
        String token = server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        // The sub-user gets its own token from the server reply; its history is checked separately
        // below.
        String leo = post("add/subuser", json("token", token, "name", "Leo", "height", "120", "weight", "25", "birthday", "1262304000000",
                "gender", "1")).getAsJsonObject().get("token").getAsString();
        // Type 1 carries a blood pressure JSON value; it must come back as the tensiometer record
        // with the same systolic, diastolic and date.
        post("measurement", json("token", token, "date", 1700000000000L, "type", 1, "value", "{\"systolic\":128,\"diastolic\":84,\"pulse\":71}"));
        post("measurement", json("token", leo, "date", 1700000500000L, "type", 6, "value", "{\"weightScaleWeight\":24.5}"));

        login("ana@example.com", "secret1");
        // History is downloaded after login and in the background, so the test polls for the
        // record before reading it.
        waitUntil("the history is stored", () -> db().readLastRecordFromToken(token, DGRecord.DEV_TENSIOMETER) != null);
        DGTensiometerRecord record = (DGTensiometerRecord) db().readLastRecordFromToken(token, DGRecord.DEV_TENSIOMETER);
        assertEquals(128, record.getSystolic());
        assertEquals(84, record.getDiastolic());
        assertEquals(1700000000000L, record.getDate());
        // The sub-user's weight record is downloaded by the same login, under the sub-user's
        // token.
        waitUntil("the sub-user's history is stored", () -> db().readLastRecordFromToken(leo, DGRecord.DEV_WEIGHTSCALE) != null);
        assertEquals(24.5, ((DGWeightScaleRecord) db().readLastRecordFromToken(leo, DGRecord.DEV_WEIGHTSCALE)).getWeightKg(), 0.01);
    }

    @Test
    public void savedMeasurementIsUploadedInTheBackground() {
        login("ana@example.com", "secret1");
        String token = server.tokenOf("ana@example.com");
        // The record is created unsent, so only the sending thread can deliver it.
        DGTensiometerRecord record = new DGTensiometerRecord(null, -1, token, 1700000000000L, 131, 85, 66, false, 0);
        record.setId(db().addRecord(record));

        // Records left unsent are queued when the app starts.
        DagaApplication.getInstance().startSendingThread();
        // Waits for both sides: the server holds the measurement, and the local row has moved to
        // status 1.
        waitUntil("the record reaches the server", () -> !server.measurements(token).isEmpty()
                && db().readRecordsWithStatus(DGRecord.DEV_TENSIOMETER, 1).size() == 1);
        JsonObject sent = server.measurements(token).get(0);
        assertEquals(131, JsonParser.parseString(sent.get("value").getAsString()).getAsJsonObject().get("systolic").getAsInt());
        // After upload, the local row stores the id the server gave the measurement.
        assertEquals(sent.get("id").getAsInt(), (int) db().readRecordsWithStatus(DGRecord.DEV_TENSIOMETER, 1).get(0).getIdServer());
    }
}
