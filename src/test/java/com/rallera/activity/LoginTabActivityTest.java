/*
 * Drives the login screen's tabs against the test server: logging in, wrong or malformed input,
 * registering, refused registrations with the footer links, and the no-network path. Each test
 * opens the screen from the launcher and uses waitFor for the app's requests before checking views
 * or the next started activity.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.rallera.AppTest;
import com.rallera.R;
import com.rallera.WebServerPublisher;

import org.junit.Test;

public class LoginTabActivityTest extends AppTest {

    @Test
    public void existingUserLogsInAndTheRememberedAddressComesBack() throws Exception {
        // The account is created over HTTP, so only the login path runs in the app.
        String email = registeredUser();
        LoginTabActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.login_checkbox_is_remember_email)).setChecked(true);
        submitLogin(login, email, PASSWORD);
        waitFor("the main screen", () -> nextStarted(login) != null);

        MainTabActivity main = follow(login, MainTabActivity.class);
        assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
        assertEquals(email, login.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .getString(LoginTabActivity.PREFERENCE_EMAIL, null));
        // A second openLogin builds a new login activity, whose address field must be filled from
        // that stored value.
        assertEquals(email, text(openLogin(), R.id.login_edit_email_address));
    }

    @Test
    public void aWrongPasswordOrAnAddressThatIsNoEmailShowsItsError() throws Exception {
        String email = registeredUser();
        LoginTabActivity login = openLogin();
        submitLogin(login, email, "wrong");
        waitFor("the error", () -> visible(login, R.id.login_text_password_incorrect));
        assertEquals(login.getString(R.string.login_text_password_incorrect), text(login, R.id.login_text_password_incorrect));

        // An address without @ gets the invalid-email text in the same view, and the screen starts
        // nothing.
        type(login, R.id.login_edit_email_address, "runner-at-example.com");
        click(login, R.id.login_button_submit);
        waitFor("the invalid address text", () -> text(login, R.id.login_text_password_incorrect)
                .equals(login.getString(R.string.register_text_error_invalid_email)));
        assertEquals(null, nextStarted(login));
    }

    @Test
    public void aNewUserRegistersAndStartsTheMainScreen() throws Exception {
        String email = newUser();
        LoginTabActivity login = openLogin();
        register(login, email);
        waitFor("the confirmation", () -> visible(login, R.id.register_layout_2));
        assertEquals(email, text(login, R.id.confirmation_registration_text_user_name_value));

        // Starting from the confirmation opens the main screen and finishes the login screen.
        click(login, R.id.confirmation_registration_button_start_application);
        follow(login, MainTabActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aTakenOrInvalidAddressIsRefusedAndTheFooterLinksOpenTheirAddress() throws Exception {
        String email = registeredUser();
        LoginTabActivity login = openLogin();
        register(login, email);
        // The address was already created at the test server, so registering it gives the
        // user-exists text.
        waitFor("the user-exists text", () -> visible(login, R.id.register_text_error));
        assertEquals(login.getString(R.string.register_text_error_userexist), text(login, R.id.register_text_error));

        type(login, R.id.register_edit_email_address, "not an address");
        click(login, R.id.register_button_submit);
        // The invalid-email text replaces it, and the confirmation layout stays hidden.
        waitFor("the invalid address text", () -> text(login, R.id.register_text_error)
                .equals(login.getString(R.string.register_text_error_invalid_email)));
        assertFalse(visible(login, R.id.register_layout_2));

        click(login, R.id.once_of_user_text_footer_url1);
        // The footer link queues an ACTION_VIEW intent whose data is the link's own text.
        Intent opened = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(text(login, R.id.once_of_user_text_footer_url1), opened.getDataString());
    }

    @Test
    public void noNetworkOpensTheMainScreenWithAPublisherThatSendsNothing() throws Exception {
        LoginTabActivity login = openLogin();
        // The no-network tab's button opens the main screen and finishes the login screen.
        tab(login, LoginTabActivity.NO_NETWORK_TABNO);
        click(login, R.id.once_of_user_button_register);
        follow(login, MainTabActivity.class);
        assertTrue(login.isFinishing());

        // The stand-in refuses an upload without a session; a request that reached it would fail.
        assertTrue(WebServerPublisher.getWebServerPublisher().connectToWebServer(
                System.getProperty("traindiary.server") + "/traingdiary/startNewAction?actionType=Run&startTime=x"));
    }
}
