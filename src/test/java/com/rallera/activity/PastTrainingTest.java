/*
 * Tests the login screen's Past Training tab using actions stored directly through
 * DatabasePublisher, as a recording would store them. The tests cover the event table, the
 * details, graph and map views reached by flings, and the long-press dialog that saves, deletes or
 * cancels. They also cover the Unsaved Actions dialog after login or registration. Table rows use
 * the action key as their view id, so each test looks its row up by the key storeAction returned.
 * A saved action is checked by its removal from the phone and by its lines in stubLines for the
 * user.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.rallera.AppTest;
import com.rallera.DatabasePublisher;
import com.rallera.OfflineMapManager;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.graph.TargetGraphView;
import com.rallera.layout.FocusableTableRow;
import com.rallera.view.LineDrawableImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Past Training tab and the dialogs that save or delete the actions stored on the phone. */
public class PastTrainingTest extends AppTest {

    /**
     * One fixed start time for every stored action and point.
     */
    private static final long START = 1_797_000_000_000L;

    /** Stores an action the way the recording does: the action, its first segment, then points 600 m apart. */
    private static long storeAction(String type, int points) {
        DatabasePublisher database = DatabasePublisher.getDatabasePublisher(RuntimeEnvironment.getApplication());
        // The action gets START as both its times; the segment below refers to it by the returned
        // key as text.
        long action = database.saveNewAction(START, START, "0", "0", type);
        database.saveNewTrackSegment(START, START, "0", "0", "0", "" + action, "0");
        for (int point = 0; point < points; point++) {
            // Point n lies 0.0054 × n degrees further north, 60 s after the previous one. Its text
            // fields grow with n, for example 10 + n: over 5 points the values run 10 to 14, and
            // the row shows 14.0.
            database.saveNewLocation("" + (51.5074 + point * 0.0054), "-0.1278", "" + (30 + point), "0.0",
                    "" + (10 + point), point / 60.0, "" + point * 0.6, START + point * 60_000L, "" + action, "0", false);
        }
        return action;
    }

    private static DatabasePublisher database() {
        return DatabasePublisher.getDatabasePublisher(RuntimeEnvironment.getApplication());
    }

    private static LoginTabActivity pastTraining() throws Exception {
        LoginTabActivity login = openLogin();
        tab(login, LoginTabActivity.VIEW_LOCAL_EVENTS_TABNO);
        return login;
    }

    private static TableLayout table(LoginTabActivity login) {
        return (TableLayout) login.findViewById(R.id.login_view_table_events);
    }

    private static void waitForDialog(String title) {
        // Matches on the title, because other AlertDialogs can be latest while work is still
        // running.
        waitFor(title, () -> latestDialog() instanceof AlertDialog
                && title.equals(shadowOf((AlertDialog) latestDialog()).getTitle()));
    }

    @Test
    public void theListShowsEachActionAndATapShowsItsDetailsGraphAndMap() throws Exception {
        long key = storeAction("Run", 5);
        LoginTabActivity login = pastTraining();
        TableLayout table = table(login);
        FocusableTableRow row = (FocusableTableRow) table.findViewById((int) key);
        // One action gives two children, its row and the divider line under it.
        assertEquals("a row and its divider line", 2, table.getChildCount());
        assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
        // Compares only the length, so the check does not depend on the time zone the text is
        // formatted in.
        assertEquals("00:00:00 01/12/26".length(), ((TextView) row.getChildAt(1)).getText().length());
        // Five points 600 m apart span 4 × 600 = 2400.
        assertEquals("2400", ((TextView) row.getChildAt(3)).getText().toString());
        assertEquals("14.0", ((TextView) row.getChildAt(4)).getText().toString());

        row.performClick();
        assertTrue(visible(login, R.id.login_view_local_layout2));
        assertTrue(text(login, R.id.login_view_details_summary).startsWith("Type:       Run\n"));
        TableLayout segments = (TableLayout) login.findViewById(R.id.login_view_table_tracksegments);
        // The first segment row's first cell is the toggle; the row after it holds the segment's
        // points.
        TextView plus = (TextView) ((TableRow) segments.getChildAt(0)).getChildAt(0);
        TableRow points = (TableRow) segments.getChildAt(1);
        plus.performClick();
        assertEquals("[ - ]", plus.getText().toString());
        assertEquals(View.VISIBLE, points.getVisibility());
        // One line per stored point.
        assertEquals(5, ((TextView) points.getChildAt(0)).getText().toString().split("\n").length);
        plus.performClick();
        assertEquals(View.GONE, points.getVisibility());

        // Flings go from the details to the graph, then from the graph to the map; true sets the
        // direction.
        fling(login.findViewById(R.id.login_layout_details02), true);
        assertTrue(visible(login, R.id.login_layout_graph02));
        // 2400 m gives three values, one per full km.
        assertEquals("a point per full km", 3, ((TargetGraphView) login.findViewById(R.id.Graph02)).getValues().length);
        fling(login.findViewById(R.id.Graph02), true);
        assertTrue(visible(login, R.id.login_layout_image02));
        assertTrue(visible(login, R.id.main_layout_zoom_and_refresh_overlay));

        ZoomControls zoom = (ZoomControls) login.findViewById(R.id.main_map_zoom02);
        // Child 1 zooms in and child 0 zooms out: one step in shows 16, two steps out leave 14.
        zoom.getChildAt(1).performClick();
        assertEquals(" 16 ", text(login, R.id.main_text_zoom_value02));
        zoom.getChildAt(0).performClick();
        zoom.getChildAt(0).performClick();
        assertEquals(14, login.getCurrentMapZoom().getIntValue());
        click(login, R.id.main_button_refreshmapmanually02);
        LineDrawableImageView tile = (LineDrawableImageView) login.findViewById(R.id.ImageTL02);
        // Waits for a drawable wider than one pixel, since the map arrives from another thread.
        waitFor("the static map", () -> tile.getDrawable() != null && tile.getDrawable().getIntrinsicWidth() > 1);

        // Back returns from the details to the list.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(visible(login, R.id.login_view_local_layout1));
        assertFalse(visible(login, R.id.login_view_local_layout2));
    }

    @Test
    public void aDragAcrossHalfTheMapMovesItsCentreAboutHalfATileEachWay() throws Exception {
        long key = storeAction("Run", 5);
        LoginTabActivity login = pastTraining();
        table(login).findViewById((int) key).performClick();
        click(login, R.id.main_button_refreshmapmanually02);
        waitFor("the map's centre", () -> login.getCenterPoint() != null);
        // Converts to tile coordinates, so the shift can be checked in tile units at the current
        // zoom.
        int zoom = Utils.googleMapZoomToMapTileZoom(login.getCurrentMapZoom().getIntValue());
        double x = Utils.longitudeZoomToTileX(Double.parseDouble(login.getCenterPoint().getLongitude()), zoom);
        double y = Utils.latitudeZoomToTileY(Double.parseDouble(login.getCenterPoint().getLatitude()), zoom);

        // Dragging left and up by half the window moves the centre east and south.
        drag(login.findViewById(R.id.overlay), -OfflineMapManager.WINDOW_WIDTH / 2, -OfflineMapManager.WINDOW_HEIGHT / 2);
        // Expects about 0.55 of a tile each way, within 0.05.
        assertEquals("east", 0.55, Utils.longitudeZoomToTileX(Double.parseDouble(login.getCenterPoint().getLongitude()), zoom) - x, 0.05);
        assertEquals("south", 0.55, Utils.latitudeZoomToTileY(Double.parseDouble(login.getCenterPoint().getLatitude()), zoom) - y, 0.05);
    }

    @Test
    public void saveLogsInThroughTheCredentialsDialogUploadsAndRemovesTheAction() throws Exception {
        String user = registeredUser();
        long key = storeAction("Ride", 12);
        LoginTabActivity login = pastTraining();
        // A long press opens the Save dialog: positive saves, neutral cancels and negative
        // deletes, as the tests below use them.
        table(login).findViewById((int) key).performLongClick();
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("Save Training Event", shadowOf(ask).getTitle());
        press(ask, AlertDialog.BUTTON_POSITIVE);

        Dialog credentials = latestDialog();
        ((EditText) credentials.findViewById(R.id.login_edit_email_address)).setText(user);
        ((EditText) credentials.findViewById(R.id.login_edit_password)).setText("wrong");
        press(credentials, AlertDialog.BUTTON_POSITIVE);
        waitFor("the credentials error", () -> latestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) latestDialog()).getMessage().toString().contains("incorrect"));
        assertEquals(1, database().getAllActions().size());

        table(login).findViewById((int) key).performLongClick();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        credentials = latestDialog();
        // The second attempt finds the address already filled in from the first.
        assertEquals(user, ((EditText) credentials.findViewById(R.id.login_edit_email_address)).getText().toString());
        ((EditText) credentials.findViewById(R.id.login_edit_password)).setText(PASSWORD);
        press(credentials, AlertDialog.BUTTON_POSITIVE);
        waitForDialog("Save Sucessful");
        assertTrue(database().getAllActions().isEmpty());
        assertEquals(null, table(login).findViewById((int) key));
        assertEquals("the action, 12 points and its segment", 14, stubLines(user).size());
        // The first line describes the action and its type.
        assertTrue(stubLines(user).get(0).contains(" action actionType=Ride "));
    }

    @Test
    public void deleteRemovesTheActionAndCancelKeepsIt() throws Exception {
        long kept = storeAction("Walk", 2);
        long deleted = storeAction("Drive", 3);
        LoginTabActivity login = pastTraining();
        table(login).findViewById((int) kept).performLongClick();
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        // Cancel on kept and Delete on deleted, so only the second is removed, together with its
        // points and segments.
        table(login).findViewById((int) deleted).performLongClick();
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);

        assertEquals(null, table(login).findViewById((int) deleted));
        assertNotNull(table(login).findViewById((int) kept));
        assertEquals(1, database().getAllActions().size());
        assertEquals(kept, database().getAllActions().get(0).getKey());
        assertTrue(database().getLocationsByActionId(deleted).isEmpty());
        assertTrue(database().getTrackSegmentsByActionId(deleted).isEmpty());
    }

    private static LoginTabActivity logInWithLocalActions(String user) throws Exception {
        LoginTabActivity login = openLogin();
        // Logging in with actions still stored brings up the Unsaved Actions dialog.
        submitLogin(login, user, PASSWORD);
        waitForDialog("Unsaved Actions");
        return login;
    }

    @Test
    public void afterLoginTheUnsavedActionsAreSavedDeletedOrLeftForLater() throws Exception {
        String user = registeredUser();
        storeAction("Run", 3);
        storeAction("Run", 2);
        LoginTabActivity login = logInWithLocalActions(user);
        // Neutral leaves both actions stored and goes on to the main screen.
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        follow(login, MainTabActivity.class);
        assertEquals(2, database().getAllActions().size());

        login = logInWithLocalActions(user);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Copied to a variable that is never reassigned, since the lambda cannot capture login,
        // which changes later.
        LoginTabActivity saving = login;
        // Saving happens before the main screen starts, so the test polls for the started
        // activity.
        waitFor("the main screen", () -> nextStarted(saving) != null);
        follow(login, MainTabActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(database().getAllActions().isEmpty());
        // Both actions are on the server as action lines.
        assertEquals(2, stubLines(user).stream().filter(line -> line.contains(" action ")).count());

        storeAction("Run", 2);
        login = logInWithLocalActions(user);
        // Negative deletes the stored action before going on.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        follow(login, MainTabActivity.class);
        assertTrue(database().getAllActions().isEmpty());
    }

    @Test
    public void aNewUserWithLocalActionsIsAskedTooAndDeleteGoesOnToTheMainScreen() throws Exception {
        storeAction("Walk", 2);
        LoginTabActivity login = openLogin();
        // Registering a new user asks about stored actions too.
        register(login, newUser());
        waitForDialog("Unsaved Actions");
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        follow(login, MainTabActivity.class);
        assertTrue(database().getAllActions().isEmpty());
    }
}
