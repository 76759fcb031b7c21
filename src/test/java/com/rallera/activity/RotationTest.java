/*
 * Robolectric tests that drive the login and main tab screens into a state and rotate them with
 * helpers from MainScreenTest. They then check that the current tab, typed text, ticked options,
 * error texts, the opened training details and a running recording all come back. Each test clicks
 * and types, and waits for background work with waitFor before turning. It then asserts on views
 * looked up by id after the turn rather than on references kept from before it.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TableLayout;

import com.rallera.DatabasePublisher;
import com.rallera.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Turning the phone rebuilds the tabs and keeps what was entered and shown. */
public class RotationTest extends MainScreenTest {

    @Test
    public void theLoginScreenKeepsTheFormsTheErrorAndTheOpenTraining() throws Exception {
        // Seeds one action and one track segment so the Past Training tab has a row to open. The
        // row is found below by the action key cast to int as its view id.
        String user = registeredUser();
        DatabasePublisher database = DatabasePublisher.getDatabasePublisher(RuntimeEnvironment.getApplication());
        long action = database.saveNewAction(1_797_000_000_000L, 1_797_000_000_000L, "0", "0", "Run");
        database.saveNewTrackSegment(1_797_000_000_000L, 1_797_000_000_000L, "0", "0", "0", "" + action, "0");
        LoginTabActivity login = openLogin();
        type(login, R.id.login_edit_email_address, user);
        type(login, R.id.login_edit_password, PASSWORD);
        ((CheckBox) login.findViewById(R.id.login_checkbox_is_remember_email)).setChecked(true);
        // Registers the e-mail that registeredUser already created, so the New User tab shows the
        // user-exists error, which is the state carried through the turn.
        register(login, user);
        waitFor("the user-exists text", () -> visible(login, R.id.register_text_error));

        // The first turn starts from portrait and is checked as landscape; the second turn below
        // is checked as portrait again.
        rotate(login);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, login.getResources().getConfiguration().orientation);
        assertEquals(LoginTabActivity.NEW_USER_TABNO, login.getTabHost().getCurrentTab());
        assertEquals(4, login.getTabHost().getTabWidget().getTabCount());
        assertEquals(user, text(login, R.id.login_edit_email_address));
        assertEquals(PASSWORD, text(login, R.id.login_edit_password));
        assertTrue(((CheckBox) login.findViewById(R.id.login_checkbox_is_remember_email)).isChecked());
        assertEquals(user, text(login, R.id.register_edit_email_address));
        assertTrue(visible(login, R.id.register_text_error));
        assertEquals(login.getString(R.string.register_text_error_userexist), text(login, R.id.register_text_error));

        // Opens the stored action's row on Past Training and flings the details panel, so the
        // second turn must restore a page inside the tab, not just the tab itself.
        tab(login, LoginTabActivity.VIEW_LOCAL_EVENTS_TABNO);
        ((TableLayout) login.findViewById(R.id.login_view_table_events)).findViewById((int) action).performClick();
        fling(login.findViewById(R.id.login_layout_details02), true);
        rotate(login);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, login.getResources().getConfiguration().orientation);
        assertTrue(visible(login, R.id.login_view_local_layout2));
        assertTrue(visible(login, R.id.login_layout_graph02));
        // Only the summary's leading "Type:" line with the action type "Run" is compared, so the
        // padding between label and value must stay as written.
        assertTrue(text(login, R.id.login_view_details_summary).startsWith("Type:       Run"));
    }

    /**
     * The turn happens while Existing User is current, so the New User tab holding the
     * registration confirmation is not on screen. It must still show the confirmation and the
     * e-mail when reopened.
     */
    @Test
    public void aTurnOnExistingUserAfterARegistrationKeepsTheConfirmation() throws Exception {
        String email = newUser();
        LoginTabActivity login = openLogin();
        register(login, email);
        waitFor("the confirmation", () -> visible(login, R.id.register_layout_2));
        tab(login, LoginTabActivity.EXISTING_USER_TABNO);

        rotate(login);
        tab(login, LoginTabActivity.NEW_USER_TABNO);
        assertTrue(visible(login, R.id.register_layout_2));
        assertEquals(email, text(login, R.id.confirmation_registration_text_user_name_value));
    }

    @Test
    public void theInvalidAddressTextSurvivesATurnBesideTheTabStrip() throws Exception {
        LoginTabActivity login = openLogin();
        // An address without "@" makes the screen write the invalid-address message into the same
        // text view used for a wrong password, and the test waits for exactly that string.
        submitLogin(login, "runner-at-example.com", PASSWORD);
        String invalid = login.getString(R.string.register_text_error_invalid_email);
        waitFor("the invalid address text", () -> text(login, R.id.login_text_password_incorrect).equals(invalid));

        rotate(login);
        // Runs the main looper's pending work so the layout after the turn has settled before view
        // positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(invalid, text(login, R.id.login_text_password_incorrect));
        assertTrue(visible(login, R.id.login_text_password_incorrect));
        View tabs = login.findViewById(android.R.id.tabs);
        View content = login.findViewById(android.R.id.tabcontent);
        // In landscape the tab strip stands left of the content. tabs.getRight() > 0 rules out a
        // strip never laid out, where both edges would be 0 and the first check would pass anyway.
        assertTrue("the tab content stands right of the tab strip", content.getLeft() >= tabs.getRight() && tabs.getRight() > 0);
        assertEquals(tabs.getTop(), content.getTop());
        assertTrue("Log In is on screen", login.findViewById(R.id.login_button_submit).getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void theMainScreenKeepsTheConfigAndTheRecording() throws Exception {
        // Logs a registered user in, chooses walking with a target speed of 7, starts a recording
        // and runs it. The distance text is kept so it can be compared after the turn.
        openMain(logIn(registeredUser()));
        click(main, R.id.activity_walk_id);
        click(main, R.id.main_start_checkbox_is_have_target);
        type(main, R.id.main_start_edittext_target_speed, "7");
        click(main, R.id.Button00);
        connect();
        startAndRun(1);
        String distance = text(main, R.id.main_text_distance_value);

        rotate(main);
        assertEquals(MainTabActivity.APPLICATION_TABNO, main.getTabHost().getCurrentTab());
        assertTrue(visible(main, R.id.main_layout_whenrunning));
        assertTrue(visible(main, R.id.main_layout_top_graph_and_image));
        assertEquals(distance, text(main, R.id.main_text_distance_value));
        assertTrue(((RadioButton) main.findViewById(R.id.activity_walk_id)).isChecked());
        assertTrue(visible(main, R.id.main_start_layout_target));
        assertEquals("7", text(main, R.id.main_start_edittext_target_speed));

        // Stops the recording and waits for the main loop thread to end so it does not keep
        // running into the next test.
        stop();
        waitFor("the main loop to end", () -> !main.getMainLoopThread().isAlive());
    }
}
