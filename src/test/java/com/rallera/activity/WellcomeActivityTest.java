/*
 * Robolectric tests of the welcome screen: its looping animation, and the Start button that swaps
 * in a second animation and then opens the four-tab login screen. They also cover the About and
 * Privacy dialogs, Back, and a turn while the second animation plays. Started activities are
 * collected with follow and nextStarted from AppTest. One test installs a default uncaught
 * exception handler so errors on the screen's background threads fail it instead of going unseen.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rallera.AppTest;
import com.rallera.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WellcomeActivityTest extends AppTest {

    @Test
    public void launcherPlaysTheAnimationAndStartOpensTheFourLoginTabs() throws Exception {
        Activity wellcome = launch();
        AnimationDrawable animation = (AnimationDrawable) wellcome.findViewById(R.id.wellcome_image01).getBackground();
        waitFor("the animation to run", animation::isRunning);

        click(wellcome, R.id.wellcome_start);
        AnimationDrawable second = (AnimationDrawable) wellcome.findViewById(R.id.wellcome_image01).getBackground();
        // The Start click swaps the image background for a three-frame animation, distinct from
        // the one playing at launch.
        assertEquals("the second animation", 3, second.getNumberOfFrames());
        // isFinishing turns true once the welcome screen has started the login screen and finished
        // itself, which is when follow can pick the new activity up.
        waitFor("the login screen to be started", wellcome::isFinishing);
        LoginTabActivity login = follow(wellcome, LoginTabActivity.class);

        TabWidget tabs = login.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        String[] names = {"Existing User", "New User", "No Network", "Past Training"};
        // Checks each tab's title in order and that selecting each index makes it current; the
        // first layout of every tab is then checked as visible.
        for (int index = 0; index < names.length; index++) {
            assertEquals(names[index], ((TextView) tabs.getChildTabViewAt(index).findViewById(R.id.title)).getText());
            tab(login, index);
            assertEquals(index, login.getTabHost().getCurrentTab());
        }
        assertTrue(visible(login, R.id.login_layout_not_preauthenticated));
        assertTrue(visible(login, R.id.register_layout_1));
        assertTrue(visible(login, R.id.once_off_user_layout_1));
        assertTrue(visible(login, R.id.login_view_local_layout1));
    }

    @Test
    public void aSecondTapWhileTheLoginScreenOpensIsIgnored() throws Exception {
        Activity wellcome = launch();
        click(wellcome, R.id.wellcome_start);
        waitFor("the login screen to be started", wellcome::isFinishing);
        // A tap on the image after Start must not start a second login screen: once the first is
        // followed, nextStarted finds nothing more.
        click(wellcome, R.id.wellcome_image01);
        follow(wellcome, LoginTabActivity.class);
        assertNull(nextStarted(wellcome));
    }

    @Test
    public void aTurnWhileTheSecondAnimationPlaysLeavesTheTurnedScreenToStart() throws Exception {
        // As on a phone, where an exception that ends one of the app's threads ends the app.
        List<Throwable> crashes = new ArrayList<Throwable>();
        // Records any exception thrown on another thread, so a crash in timed work begun before
        // the turn shows up in the list compared below.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        Activity wellcome = launch();
        click(wellcome, R.id.wellcome_start);
        Activity turned = rotate(wellcome);
        // Leaves time for the second animation's timed work, begun on the old screen, to run after
        // that screen was replaced.
        Thread.sleep(1500);
        assertEquals(new ArrayList<Throwable>(), crashes);
        // The turned screen must still answer Start by itself and open the login screen.
        click(turned, R.id.wellcome_start);
        waitFor("the login screen to be started", turned::isFinishing);
        follow(turned, LoginTabActivity.class);
    }

    @Test
    public void aboutAndPrivacyShowTheirTexts() throws Exception {
        // Only each dialog's title and one word or phrase of its message are checked, so the texts
        // may change as long as those stay.
        Activity wellcome = launch();
        click(wellcome, R.id.wellcome_about);
        AlertDialog about = (AlertDialog) latestDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle());
        assertTrue(shadowOf(about).getMessage().toString().contains("training"));
        about.dismiss();

        click(wellcome, R.id.wellcome_privacy);
        AlertDialog privacy = (AlertDialog) latestDialog();
        assertEquals("Privacy", shadowOf(privacy).getTitle());
        assertTrue(shadowOf(privacy).getMessage().toString().contains("private location"));
    }

    @Test
    public void backClosesTheApp() throws Exception {
        Activity wellcome = launch();
        assertFalse(wellcome.isFinishing());
        // Sends a full press, down then up, as a real key would, and the screen must be finishing
        // afterwards.
        wellcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wellcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(wellcome.isFinishing());
    }
}
