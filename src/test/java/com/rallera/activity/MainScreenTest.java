/*
 * Base for the main-screen tests, with a simulated GPS and media player. phone() grants fine
 * location and records every clip the media player is given. openMain stores the activity and
 * enables the GPS provider, and it must run before fix, connect or the other helpers, since they
 * all read main and gps. The helpers move the app's timers by advancing Robolectric's clock and
 * idling the main looper. They then poll with waitFor until the app's shared state changes.
 * recording chains login, Config, connect, Start and the steps, so a test can begin in the middle
 * of a recording.
 */
package com.rallera.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.rallera.AppTest;
import com.rallera.DatabasePublisher;
import com.rallera.R;
import com.rallera.service.WebConnectionThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The main screen, with Robolectric's LocationManager as the GPS and its MediaPlayer as the audio player. */
public abstract class MainScreenTest extends AppTest {

    /**
     * Position of the first fix; only the latitude changes between fixes.
     */
    protected static final double LONDON_LATITUDE = 51.5074;

    /**
     * Every simulated fix uses this longitude, so each step is due north.
     */
    protected static final double LONDON_LONGITUDE = -0.1278;

    /** About 334 m northwards. */
    protected static final double STEP = 0.003;

    /**
     * Set by openMain and null before it; every helper below reads it.
     */
    protected MainTabActivity main;

    /**
     * Shadow of the activity's own LocationManager, so simulated locations reach the listeners the
     * app registered.
     */
    protected ShadowLocationManager gps;

    /**
     * Every data source the shadow media player was given, in order. It is filled by the provider
     * set in phone() and never cleared here, so it spans the whole test.
     */
    protected final List<DataSource> clipsPlayed = new ArrayList<DataSource>();

    @Before
    public void phone() {
        // Granted before any activity is built, so the app's location requests are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The provider runs for each data source a shadow player is given, which lets tests assert
        // on the clips played. The MediaInfo gives a 10 ms clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clipsPlayed.add(source);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
    }

    protected void openMain(MainTabActivity activity) {
        main = activity;
        // Taken from the activity's service rather than a new instance, so simulated fixes reach
        // the app.
        gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // Enabled by default; a test that needs the GPS off disables it again.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Moves the clock in one step, so each of the app's timers fires once per step it is due in. */
    protected void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // idle() runs only what is now due on the main looper. The app's other threads see the new
        // clock on their own, which is why callers poll with waitFor afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fix reaches the phone, at least 15 s after the last one as the GPS recorder asks, then the
     * main loop's next pass, ten seconds on, takes it. A fix that arrives while the recorder
     * re-registers for updates is lost, as on a phone, so the GPS sends it again.
     */
    protected void fix(double latitude) throws InterruptedException {
        // The clock is moved only once the last pass has queued its next message, so the advance
        // counts toward that pass's timer.
        waitFor("the main loop's last pass to end", () -> main.getMainLoopThread().mHandler != null
                && main.getMainLoopThread().mHandler.hasMessages(0));
        // The last call ended 10 s after its fix, so these 6 s put this fix 16 s after the
        // previous one, above the recorder's 15 s minimum.
        advance(6);
        // Later checks compare by reference, so any new Date the app stores counts as a new fix.
        Date before = main.getSharedGPSData().getDate();
        // Up to 5 sends, each waited on for up to 50 × 20 ms = 1 s of real time, cover fixes lost
        // while the recorder re-registers.
        for (int attempt = 0; attempt < 5 && main.getSharedGPSData().getDate() == before; attempt++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(LONDON_LONGITUDE);
            location.setAltitude(35);
            // Stamped with the shadow clock, so the fix carries the advanced time.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(location);
            for (int wait = 0; wait < 50 && main.getSharedGPSData().getDate() == before; wait++) {
                Thread.sleep(20);
            }
        }
        // Fails the test if all five sends were lost.
        waitFor("the fix", () -> main.getSharedGPSData().getDate() != before);
        Thread.sleep(5);
        // These 10 s also leave the clock where the 6 s at the start of the next call expects it.
        advance(10);
    }

    /** Moves the clock to the upload thread's next pass, once the last one has set its 15 s timer. */
    protected void nextUpload() {
        // Same reasoning as in fix(): the clock moves only after the upload thread has queued its
        // timer message.
        waitFor("the upload timer", () -> main.getWebConnectionThread().mHandler != null && main.getWebConnectionThread()
                .mHandler.hasMessages(WebConnectionThread.WEB_CONNECTION_THREAD_CONST_TOSAVE));
        advance(15);
    }

    protected void shown(double latitude) {
        // getLatitude returns a String, so the double is turned into Java's text form, and the
        // screen must hold exactly that text.
        waitFor("the point on the screen", () -> ("" + latitude).equals(main.getLastReceivedMessageGPSPoint().getLatitude()));
    }

    protected void connect() throws InterruptedException {
        // The connecting dialog waits for this first fix before the figures appear.
        click(main, R.id.main_button_press2connect);
        fix(LONDON_LATITUDE);
        waitFor("the figures", () -> visible(main, R.id.main_layout_afterconnect));
    }

    /** Start, then fixes STEP apart; the first fix after Start opens the action. */
    protected double startAndRun(int steps) throws InterruptedException {
        click(main, R.id.main_button_press2start);
        double latitude = LONDON_LATITUDE;
        fix(latitude);
        // The first fix after Start must have created exactly one action before the steps begin.
        waitFor("the action", () -> database().getAllActions().size() == 1);
        for (int step = 0; step < steps; step++) {
            // After n steps the latitude is LONDON_LATITUDE + n × STEP. Two steps give the 667 m
            // the recording tests check.
            latitude += STEP;
            fix(latitude);
            // Each point must be on the screen before the next fix is sent, so fixes cannot
            // overtake one another.
            shown(latitude);
        }
        return latitude;
    }

    /** A registered user logs in, submits Config as it is, connects and runs the given steps. */
    protected String recording(int steps) throws Exception {
        String user = registeredUser();
        openMain(logIn(user));
        click(main, R.id.Button00);
        connect();
        startAndRun(steps);
        return user;
    }

    protected void stop() {
        // Stop shows only while paused, so Pause comes first.
        click(main, R.id.main_button_press2pause);
        click(main, R.id.main_button_press2stop);
    }

    protected DatabasePublisher database() {
        // The same DatabasePublisher the app gets, through the application context.
        return DatabasePublisher.getDatabasePublisher(main.getApplicationContext());
    }
}
