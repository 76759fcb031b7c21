/*
 * Tests Config and Record on the main screen, using MainScreenTest's clock and GPS helpers. Each
 * test logs in, or registers from the no-network tab, and submits Config with Button00. It then
 * connects by hand or through recording(). The tests check both what is shown and what ends up in
 * the database and in stubLines. Distances follow from STEP: one step is 334 m, two are 667 m and
 * three are 1001 m.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ZoomControls;

import com.rallera.OfflineMapManager;
import com.rallera.R;
import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;
import com.rallera.phone.StandInMediaProvider;
import com.rallera.view.LineDrawableImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

/** Config and Record on the main screen. */
public class RecordingTest extends MainScreenTest {

    @Test
    public void configIsStoredOnSubmitOpensRecordAndComesBack() throws Exception {
        String user = registeredUser();
        openMain(logIn(user));
        assertEquals(MainTabActivity.CONFIG_TABNO, main.getTabHost().getCurrentTab());
        click(main, R.id.activity_ride_id);
        click(main, R.id.main_start_checkbox_is_have_target);
        assertTrue(visible(main, R.id.main_start_layout_target));
        type(main, R.id.main_start_edittext_target_speed, "25");
        // The low target is set above the target so the cap to 25 can be seen after submit.
        type(main, R.id.main_start_edittext_target_speed_low, "30");
        click(main, R.id.main_start_checkbox_sound_iftooslow);
        click(main, R.id.main_start_checkBox_location_private);
        click(main, R.id.Button00);

        assertEquals(MainTabActivity.APPLICATION_TABNO, main.getTabHost().getCurrentTab());
        assertTrue(visible(main, R.id.main_button_press2connect));
        assertEquals("Ride", main.getCurrentAction());
        assertEquals(25f, main.getTargetSpeed(), 0f);
        assertEquals("the low target is capped at the target", 25f, main.getTargetSpeedLow(), 0f);
        assertTrue(main.isToNotifyIfTooSlow());
        assertTrue(main.isMapPrivate());

        // A second login reads the stored Config back into the form; the speed shows as the
        // float's text, 25.0.
        MainTabActivity again = logIn(user);
        assertTrue(((RadioButton) again.findViewById(R.id.activity_ride_id)).isChecked());
        assertEquals("25.0", text(again, R.id.main_start_edittext_target_speed));
        assertTrue(visible(again, R.id.main_start_layout_target));
        assertTrue(((CheckBox) again.findViewById(R.id.main_start_checkbox_sound_iftooslow)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.main_start_checkbox_sound_iftoofast)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.main_start_checkBox_location_private)).isChecked());
    }

    @Test
    public void anEmptyTargetSpeedIsNoTargetAndSubmitOpensRecord() throws Exception {
        openMain(logIn(registeredUser()));
        click(main, R.id.main_start_checkbox_is_have_target);
        // An empty target speed still lets submit open Record, with a target of 0.
        type(main, R.id.main_start_edittext_target_speed, "");
        click(main, R.id.Button00);
        assertEquals(MainTabActivity.APPLICATION_TABNO, main.getTabHost().getCurrentTab());
        assertEquals(0f, main.getTargetSpeed(), 0f);
    }

    @Test
    public void connectWaitsForTheFirstFixAndThenShowsTheFigures() throws Exception {
        openMain(logIn(registeredUser()));
        click(main, R.id.Button00);
        click(main, R.id.main_button_press2connect);
        ProgressDialog connecting = (ProgressDialog) latestDialog();
        // The dialog's first tick comes before any fix, and it keeps showing until one arrives.
        waitFor("the first tick", () -> connecting.getProgress() == MainTabActivity.PROGRESS_INCREASE);
        assertTrue(connecting.isShowing());

        fix(LONDON_LATITUDE);
        waitFor("the figures", () -> visible(main, R.id.main_layout_afterconnect));
        assertFalse(connecting.isShowing());
        assertFalse(visible(main, R.id.main_layout_before_connect));
        assertTrue(visible(main, R.id.main_layout_top_graph_and_image));
        // The first fix gives distance 0 and the altitude 35 that fix() sets.
        assertEquals("0", text(main, R.id.main_text_distance_value));
        assertEquals("35", text(main, R.id.main_text_altitude_value));
    }

    @Test
    public void withoutGpsOrWithoutAFixConnectShowsItsError() throws Exception {
        openMain(logIn(registeredUser()));
        click(main, R.id.Button00);
        // With the provider off, Connect shows an error and no main loop thread is created.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(main, R.id.main_button_press2connect);
        assertEquals("GPS Not Active", shadowOf((AlertDialog) latestDialog()).getTitle());
        assertEquals(null, main.getMainLoopThread());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(main, R.id.main_button_press2connect);
        ProgressDialog connecting = (ProgressDialog) latestDialog();
        // Steps through every tick short of 100, advancing 5 s after each, until the dialog gives
        // up without a fix.
        for (int tick = 1; tick < 100 / MainTabActivity.PROGRESS_INCREASE; tick++) {
            int progress = tick * MainTabActivity.PROGRESS_INCREASE;
            waitFor("tick " + tick, () -> connecting.getProgress() == progress);
            advance(5);
        }
        waitFor("the connection error", () -> latestDialog() != connecting);
        assertEquals("GPS Connection Error", shadowOf((AlertDialog) latestDialog()).getTitle());
        assertFalse(connecting.isShowing());
        // The failed connect also ends both loops.
        waitFor("the loops to end", () -> !main.getMainLoopThread().isAlive() && !main.getGpsRecorderLooper().isAlive());
    }

    @Test
    public void startRecordsUploadsAndSpeaksTheSpeedEachFullKm() throws Exception {
        String user = registeredUser();
        openMain(logIn(user));
        click(main, R.id.activity_run_id);
        click(main, R.id.main_start_checkbox_is_have_target);
        // Target 12, low 8, too fast ticked, for the speech checks below.
        type(main, R.id.main_start_edittext_target_speed, "12");
        type(main, R.id.main_start_edittext_target_speed_low, "8");
        click(main, R.id.main_start_checkbox_sound_iftoofast);
        click(main, R.id.Button00);
        connect();
        startAndRun(2);
        assertTrue(visible(main, R.id.main_layout_whenrunning));
        assertEquals("667", text(main, R.id.main_text_distance_value));
        // Before the first full km the speeds array holds one entry.
        assertEquals("no km yet", 1, main.getSpeedsEachKm().length);

        // A third step brings the distance to 1001 m, past the first full km, so the array grows
        // and the km/h clip plays.
        double latitude = LONDON_LATITUDE + 3 * STEP;
        fix(latitude);
        shown(latitude);
        assertEquals("1001", text(main, R.id.main_text_distance_value));
        assertEquals(2, main.getSpeedsEachKm().length);
        waitFor("the speed to be spoken", () -> clipsPlayed.contains(
                DataSource.toDataSource("android.resource://com.rallera/" + R.raw.kmh)));

        Action action = database().getAllActions().get(0);
        assertEquals("Run", action.getType());
        assertEquals(1001, action.getDistance());
        List<TrackSegment> segments = database().getTrackSegmentsByActionId(action.getKey());
        assertEquals(1, segments.size());
        assertEquals("metres, stored unrounded and read whole", 1000, segments.get(0).getDistance());
        Set<String> points = new TreeSet<String>();
        for (GPSData point : database().getLocationsByActionId(action.getKey())) {
            // The latitudes go into a set, so a point stored twice counts once.
            points.add(point.getLatitude());
        }
        assertEquals("the fix taken before the segment started is refused",
                new TreeSet<String>(Arrays.asList("51.5104", "51.5134", "51.5164")), points);

        nextUpload();
        // Waits until the upload holds the last fix's latitude.
        waitFor("the upload", () -> stubLines(user).stream().anyMatch(line -> line.contains(" location latitude=" + latitude + " ")));
        assertTrue(stubLines(user).get(0).startsWith(user + " action actionType=Run "));
        assertTrue(stubLines(user).stream().anyMatch(line -> line.contains(" segment orderInAction=0 ")));
    }

    @Test
    public void aPrivateRecordingUploadsItsPointsWithoutThePosition() throws Exception {
        String user = registeredUser();
        openMain(logIn(user));
        click(main, R.id.main_start_checkBox_location_private);
        click(main, R.id.Button00);
        connect();
        startAndRun(1);
        nextUpload();
        waitFor("the upload", () -> stubLines(user).stream().anyMatch(line -> line.contains(" location ")));
        // Every uploaded location line has zeros for latitude, longitude and altitude.
        assertTrue(stubLines(user).stream().filter(line -> line.contains(" location "))
                .allMatch(line -> line.contains(" location latitude=0 longitude=0 altitude=0 ")));
    }

    @Test
    public void pauseAndStartAgainOpenANewSegmentAndStopEndsTheThreads() throws Exception {
        String user = recording(1);
        double latitude = LONDON_LATITUDE + STEP;
        long actionKey = database().getAllActions().get(0).getKey();

        // Pausing swaps Pause for Start Again and Stop; starting again hides Stop.
        click(main, R.id.main_button_press2pause);
        assertFalse(visible(main, R.id.main_button_press2pause));
        assertTrue(visible(main, R.id.main_button_press2startagain));
        assertTrue(visible(main, R.id.main_button_press2stop));
        click(main, R.id.main_button_press2startagain);
        assertTrue(visible(main, R.id.main_button_press2pause));
        assertFalse(visible(main, R.id.main_button_press2stop));
        List<TrackSegment> segments = database().getTrackSegmentsByActionId(actionKey);
        assertEquals(2, segments.size());
        assertEquals(1, segments.get(1).getOrderInAction());
        // The new segment starts at the 334 m of the single step.
        assertEquals(334, Math.round(segments.get(1).getDistanceAtStartOfSegment()));

        nextUpload();
        waitFor("the new segment upload", () -> stubLines(user).stream().anyMatch(line -> line.contains(" segment orderInAction=1 ")));
        // Waits until the new segment is uploaded and marked saved before the next fix.
        waitFor("the uploaded segment to be marked saved", () -> database().getTrackSegmentById(segments.get(1).getKey()).isSavedOnServer());
        latitude += STEP;
        fix(latitude);
        shown(latitude);
        // The fix after Start Again belongs to segment 1.
        assertEquals(1, main.getLastReceivedMessageGPSPoint().getTrackSegmentOrder());

        stop();
        assertTrue(visible(main, R.id.main_layout_whenstopped));
        assertTrue(visible(main, R.id.main_layout_send_via_mms));
        // Stop ends all five threads.
        waitFor("the threads to end", () -> !main.getMainLoopThread().isAlive() && !main.getGpsRecorderLooper().isAlive()
                && !main.getWebConnectionThread().isAlive() && !main.getSoundPlayingThread().isAlive()
                && !main.getMapDownloadLoopThread().isAlive());
        assertTrue("saved on the server, so removed from the phone", database().getAllActions().isEmpty());
    }

    @Test
    public void withoutANetworkTheRecordingStaysOnThePhone() throws Exception {
        LoginTabActivity login = openLogin();
        // Registering from the no-network tab goes on to the main screen without a login.
        tab(login, LoginTabActivity.NO_NETWORK_TABNO);
        click(login, R.id.once_of_user_button_register);
        openMain(follow(login, MainTabActivity.class));
        click(main, R.id.Button00);
        connect();
        startAndRun(2);
        stop();
        waitFor("the main loop to end", () -> !main.getMainLoopThread().isAlive());
        assertEquals(1, database().getAllActions().size());
        // Two steps give 667 m, kept on the phone after Stop.
        assertEquals(667, database().getAllActions().get(0).getDistance());
    }

    @Test
    public void theMapShowsTheTrackOnTheDownloadedCityMapAndZoomsAndRefreshes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File maps = new File(Environment.getExternalStorageDirectory(), "Traindiary/files");
        maps.mkdirs();
        String london = "traindiary_map_tiles_Europe_UnitedKingdom_London_6988.zip";
        // The city map file is copied into storage before recording, so the tiles can come from
        // it.
        Files.copy(Paths.get("stubs/maps", london), new File(maps, london).toPath());
        recording(1);

        // Flinging the graph shows the map; flinging the map the other way shows the graph again.
        fling(main.findViewById(R.id.Graph01), true);
        assertTrue(visible(main, R.id.main_layout_image));
        assertFalse(visible(main, R.id.main_layout_graph));
        click(main, R.id.main_button_refreshmapmanually);
        LineDrawableImageView topLeft = (LineDrawableImageView) main.findViewById(R.id.ImageTL);
        // Both the top-left drawable and the bottom-right tile data must be present.
        waitFor("the tiles", () -> topLeft.getDrawable() != null && main.getSharedImageArrayLengthBR().getIntValue() > 0);
        assertTrue("all four tiles come from the city map file", main.getSharedImageArrayLengthTR().getIntValue() > 0);
        assertTrue(Arrays.stream(main.getSharedIamHereMarkers()).anyMatch(marker -> marker.getWhichTile() != OfflineMapManager.Position.NOT_SET));

        ((ZoomControls) main.findViewById(R.id.main_map_zoom)).getChildAt(1).performClick();
        assertEquals(" 16 ", text(main, R.id.main_text_zoom_value));
        // The zoom is also stored in the "Preferences" shared preferences.
        assertEquals(16, main.getSharedPreferences("Preferences", 0).getInt(MainTabActivity.PREFERENCE_MAPZOOM, 0));

        Object before = topLeft.getDrawable();
        click(main, R.id.main_checkbox_isautorefreshmap);
        // With auto refresh ticked, the map redraws without the button.
        waitFor("the automatic refresh", () -> topLeft.getDrawable() != before);
        fling(main.findViewById(R.id.overlay), false);
        assertTrue(visible(main, R.id.main_layout_graph));
        // Leaving the map unticks auto refresh.
        assertFalse(((CheckBox) main.findViewById(R.id.main_checkbox_isautorefreshmap)).isChecked());
    }

    @Test
    public void withoutTheLocalMapCacheEachRefreshAsksForTheStaticMapAgain() throws Exception {
        openMain(logIn(registeredUser()));
        // With the map cache off, every refresh asks for a new static map.
        click(main, R.id.main_start_checkBox_not_use_map_cache);
        click(main, R.id.Button00);
        connect();
        double latitude = startAndRun(1);
        for (int refresh = 1; refresh <= 2; refresh++) {
            // The latitude is rounded to four decimals, so the text matches the app's request, for
            // example 51.5104 after one step.
            String point = "%7C" + Math.round(latitude * 10000) / 10000.0 + ",";
            click(main, R.id.main_button_refreshmapmanually);
            waitFor("static map " + refresh, () -> stubLines("staticmap").stream().anyMatch(line -> line.contains(point)));
            latitude += STEP;
            fix(latitude);
            shown(latitude);
        }
    }

    @Test
    public void sendViaMmsPutsTheGraphWithTheFiguresIntoASendIntent() throws Exception {
        // Registers StandInMediaProvider under the MediaStore authority, so the image the link
        // stores lands in its images list.
        Robolectric.setupContentProvider(StandInMediaProvider.class, MediaStore.AUTHORITY);
        recording(1);
        stop();
        click(main, R.id.main_link_sendmms);

        Intent send = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // One step gives a total distance of 334; time and speed are read from the screen.
        assertEquals("Total Distance: 334 Time: " + text(main, R.id.main_text_time_value) + " Speed: "
                + text(main, R.id.main_text_speed_value), send.getStringExtra("sms_body"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.AUTHORITY, image.getAuthority());
        // The last stored image has content.
        assertTrue(StandInMediaProvider.images.get(StandInMediaProvider.images.size() - 1).length() > 0);
    }
}
