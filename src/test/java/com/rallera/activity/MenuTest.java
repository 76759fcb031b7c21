/*
 * Opens Help from the options menu of the login screen and of both main-screen tabs. For each, it
 * checks the title and the opening words of the message. It then checks that Web starts a view
 * intent instead of showing a dialog.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.rallera.AppTest;
import com.rallera.R;
import com.rallera.customdialog.CustomDialog;

import org.junit.Test;

/** Help and Web in the menu of both screens. */
public class MenuTest extends AppTest {

    private static String help(Activity activity) {
        menu(activity, R.id.help_login);
        Dialog help = latestDialog();
        assertTrue(help instanceof CustomDialog);
        assertTrue(help.isShowing());
        help.dismiss();
        // Read after dismissing, since the views keep their text; title and message are joined
        // with ": " so one startsWith checks both.
        return ((TextView) help.findViewById(R.id.title)).getText() + ": "
                + ((TextView) help.findViewById(R.id.message)).getText();
    }

    @Test
    public void helpShowsTheHelpTextOfTheScreenAndTab() throws Exception {
        LoginTabActivity login = openLogin();
        assertTrue(help(login).startsWith("Login Help: Existing User:"));
        MainTabActivity main = logIn(registeredUser());
        // Config is the current tab after login, so its help shows first.
        assertTrue(help(main).startsWith("Application Help: Config:"));
        // Clicks the tab's own view, as a user would, rather than calling setCurrentTab.
        main.getTabHost().getTabWidget().getChildTabViewAt(MainTabActivity.APPLICATION_TABNO).performClick();
        assertTrue(help(main).startsWith("Application Help: Record:"));
    }

    @Test
    public void webOpensTheWebDiary() throws Exception {
        LoginTabActivity login = openLogin();
        menu(login, R.id.web_login);
        // Web shows no dialog; it starts an activity.
        Intent web = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://webapp.example", web.getDataString());
    }
}
