/*
 * Brings up the End Application dialog from two places: the login screen's back key, and the main
 * screen's close button after a recording is stopped. It checks that Yes swaps in the goodbye
 * layout and that the activity then finishes, which waitFor awaits.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.rallera.R;

import org.junit.Test;

/**
 * End Application. Yes ends the process 60 s after the goodbye animation, so this class stays
 * short and runs in a JVM of its own (surefire's reuseForks=false).
 */
public class EndApplicationTest extends MainScreenTest {

    private static AlertDialog askToEnd() {
        // Takes the newest dialog and fails unless it is showing with this title, so a dismissed
        // earlier one is never pressed.
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("End Application", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void backOnTheLoginScreenAsksNoStaysAndYesSaysGoodbyeAndCloses() throws Exception {
        LoginTabActivity login = openLogin();
        // A key-down alone is enough to bring up the dialog.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog end = askToEnd();
        press(end, AlertDialog.BUTTON_NEGATIVE);
        // No only closes the dialog; the login screen stays.
        assertFalse(end.isShowing());
        assertFalse(login.isFinishing());

        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(askToEnd(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(visible(login, R.id.login_eu_top));
        assertTrue(visible(login, R.id.login_layout_goodbye));
        ImageView goodbye = (ImageView) login.findViewById(R.id.goodbye_image01_eu);
        assertTrue(goodbye.getBackground() instanceof AnimationDrawable);
        waitFor("the goodbye animation to end", login::isFinishing);
    }

    @Test
    public void closeOnRecordAsksAndYesStopsTheLoopsAndCloses() throws Exception {
        // recording, stop and main come from MainScreenTest.
        recording(1);
        stop();
        click(main, R.id.main_button_press2close);
        press(askToEnd(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(visible(main, R.id.main_layout_whenstopped));
        assertTrue(visible(main, R.id.main_layout_goodbye));
        waitFor("the goodbye animation to end", main::isFinishing);
    }
}
