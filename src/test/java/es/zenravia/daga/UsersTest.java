/*
 * Drives the app's user screens end to end against the test server, with no real phone: each user
 * test starts from usersScreen, which seeds an account holding a main user and one sub-user and
 * opens the users list after login. The helpers read the list by the names in its rows, so tests
 * find rows by name and not by position. Tests then act through taps and check three places: the
 * app's current-user state, the server's stored users and the local database. The last test
 * follows the device chooser's result back into the main screen.
 */
package es.zenravia.daga;

import static es.zenravia.daga.AccountTest.db;
import static es.zenravia.daga.AccountTest.error;
import static es.zenravia.daga.AccountTest.menu;
import static es.zenravia.daga.AccountTest.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import es.zenravia.daga.activities.DeviceSelectionActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.NewUserActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.FragmentWeightScale;
import es.zenravia.daga.fragments.records.FragmentRecordsWeightScale;

/** The account's users, the measured user and the device chooser. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest extends AppTest {

    /** Ana's account, with a sub-user Leo added from another phone; returns the main screen showing the users list. */
    private MainActivity usersScreen() throws Exception {
        // The account is seeded on the server first, so the login below downloads an account that
        // already has users.
        String token = server.addUser("ana@example.com", "secret1", "Ana", 168, 61.5, 631152000000L, false);
        // The sub-user is created by a direct server call rather than through the app, so the app
        // first learns of Leo when it loads the account at login.
        post("add/subuser", json("token", token, "name", "Leo", "height", "120", "weight", "25", "birthday", "1262304000000", "gender", "1"));
        MainActivity main = login("ana@example.com", "secret1");
        menu(main, AppConstants.FRAGMENT_NEW_USER);
        // The list holds two rows, Ana and Leo, once loaded; rows returns an empty list while the
        // list view is absent, so the wait keeps going instead of failing.
        waitUntil("the users are listed", () -> rows(main).size() == 2);
        return main;
    }

    private ListView list(MainActivity main) {
        return main.findViewById(R.id.lvUsers);
    }

    /**
     * Reads the user_name text of each visible row in order; the loop guard gives an empty list
     * when the screen has no users list yet.
     */
    private List<String> rows(MainActivity main) {
        List<String> names = new ArrayList<>();
        ListView list = list(main);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.user_name)).getText().toString());
        }
        return names;
    }

    private View row(MainActivity main, String name) {
        // A name that is not shown gives indexOf -1, and ViewGroup.getChildAt then returns null,
        // so callers fail with a null pointer instead of acting on the wrong row.
        return list(main).getChildAt(rows(main).indexOf(name));
    }

    /**
     * Tapping a row's edit icon starts the edit screen; open builds that activity from the intent
     * the main screen just started.
     */
    private NewUserActivity edit(MainActivity main, String name) {
        row(main, name).findViewById(R.id.user_edit).performClick();
        return open(NewUserActivity.class, nextStarted(main));
    }

    @Test
    public void listsTheAccountUsersAndChoosesTheMeasuredOne() throws Exception {
        MainActivity main = usersScreen();
        assertEquals(Arrays.asList("Ana", "Leo"), rows(main));
        // Before any choice, the main user is the measured one.
        assertEquals(View.VISIBLE, row(main, "Ana").findViewById(R.id.user_selected).getVisibility());

        // A plain tap on a row makes that user the measured one; the edit icon is a separate
        // target.
        row(main, "Leo").performClick();
        idle();
        assertEquals("Leo", DagaApplication.getInstance().getActualUser().getName());
        assertEquals(View.VISIBLE, row(main, "Leo").findViewById(R.id.user_selected).getVisibility());
        assertEquals(View.INVISIBLE, row(main, "Ana").findViewById(R.id.user_selected).getVisibility());

        // The bracelet is for the main user only.
        menu(main, AppConstants.FRAGMENT_RECORDS);
        idle();
        menu(main, R.id.choose_device);
        DeviceSelectionActivity chooser = open(DeviceSelectionActivity.class, nextStarted(main));
        // With Leo as measured user, choosing the bracelet shows a dialog asking for the main user
        // and keeps the chooser open.
        click(chooser, R.id.llDeviceSelectionBraceleteButton);
        assertEquals(app.getString(R.string.select_main_user), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void addASubUser() throws Exception {
        MainActivity main = usersScreen();
        click(main, R.id.btnAddUser);
        NewUserActivity add = open(NewUserActivity.class, nextStarted(main));
        click(add, R.id.txtRegister);
        // Saving with an empty name is rejected on the name field before any request goes out.
        assertEquals(app.getString(R.string.error_field_required), error(add, R.id.edtUserName));

        type(add, R.id.edtUserName, "Eva");
        click(add, R.id.txtAgeValue);
        // The age field takes its value from a date picker rather than typed text.
        pickDate(2015, 6, 1);
        type(add, R.id.edtHeight, "110");
        type(add, R.id.edtWeight, "20");
        click(add, R.id.txtFemale);
        click(add, R.id.txtRegister);
        waitUntil("the sub-user is created", add::isFinishing);

        assertTrue(server.requests().contains("POST /add/subuser"));
        // Two entries after adding Eva to an account showing Ana and Leo: getUsers holds the
        // sub-users only, not the main user.
        assertEquals(2, DagaApplication.getInstance().getUserData().getUsers().size());
        // Reopening the users screen reloads the list so the new sub-user appears.
        menu(main, AppConstants.FRAGMENT_NEW_USER);
        waitUntil("the list shows Eva", () -> rows(main).contains("Eva"));
    }

    @Test
    public void editASubUser() throws Exception {
        MainActivity main = usersScreen();
        NewUserActivity edit = edit(main, "Leo");
        assertEquals("Leo", ((TextView) edit.findViewById(R.id.edtUserName)).getText().toString());
        // The seeded gender "1" shows as male on the edit form.
        assertTrue(edit.findViewById(R.id.txtMale).isSelected());
        type(edit, R.id.edtUserName, "Leonardo");
        type(edit, R.id.edtHeight, "125");
        click(edit, R.id.txtSave);
        waitUntil("the sub-user is saved", edit::isFinishing);

        // Leo is the only sub-user, so he is the first entry of getUsers.
        String leo = DagaApplication.getInstance().getUserData().getUsers().get(0).getToken();
        assertEquals("Leonardo", server.user(leo).get("name").getAsString());
        // The new height reaches both the server and the local database.
        assertEquals(125, db().getUserByToken(leo).getCms());
    }

    @Test
    public void deleteASubUserButNotTheMainOne() throws Exception {
        MainActivity main = usersScreen();
        // The main user's edit form hides its delete action.
        assertEquals(View.GONE, edit(main, "Ana").findViewById(R.id.txtDelete).getVisibility());

        // The token is read before deleting, because afterwards Leo is no longer among the users.
        String leo = DagaApplication.getInstance().getUserData().getUsers().get(0).getToken();
        // Leo is made the measured user first, so the test can show who becomes measured once he
        // is gone.
        row(main, "Leo").performClick();
        NewUserActivity edit = edit(main, "Leo");
        click(edit, R.id.txtDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the sub-user is deleted", edit::isFinishing);

        assertNull(server.user(leo));
        assertNull(db().getUserByToken(leo));
        // Deleting the measured sub-user makes the main user the measured one again.
        assertEquals("Ana", DagaApplication.getInstance().getActualUser().getName());
    }

    @Test
    public void chooseADeviceOpensItsScreens() {
        MainActivity main = login("ana@example.com", "secret1");
        menu(main, AppConstants.FRAGMENT_RECORDS);
        idle();
        menu(main, R.id.choose_device);
        // The chooser is started for a result, and the request code must match the one the main
        // screen expects back.
        ShadowActivity.IntentForResult chooserIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppConstants.DEVICE_SELECTION_REQUEST_CODE, chooserIntent.requestCode);
        DeviceSelectionActivity chooser = open(DeviceSelectionActivity.class, chooserIntent.intent);
        click(chooser, R.id.llDeviceSelectionWeightScale);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // Hands the chooser's result back to the main screen, so its result handling swaps in the
        // weight scale screen.
        shadowOf(main).receiveResult(chooserIntent.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentWeightScale);
        menu(main, AppConstants.FRAGMENT_RECORDS);
        idle();
        // Once the scale is chosen, the records entry opens the scale's records and not another
        // device's.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentRecordsWeightScale);
    }
}
