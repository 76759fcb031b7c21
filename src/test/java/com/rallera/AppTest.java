/*
 * Base for the tests that drive the app end to end. Before each test it clears the app's
 * singletons; tests then start the launcher screen and each screen it opens through Robolectric
 * controllers, keeping every controller keyed by its activity so a later rotate can reach it.
 * Background work is awaited with waitFor, which keeps draining the paused main looper so results
 * posted by the app's threads reach the views. Users are created at the test server over HTTP, and
 * its printed lines are read back from a log file; both are found through system properties.
 */
package com.rallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rallera.activity.LoginTabActivity;
import com.rallera.activity.MainTabActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app the way a user does, from the launcher activity, against the server stand-in that
 * .ci/run starts (system properties traindiary.server and traindiary.stub.log).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Password of every user these tests create, whether through the New User form or directly at
     * the test server, which is why logIn needs only an address.
     */
    protected static final String PASSWORD = "secret1";

    /**
     * Filled by launch and follow and read by rotate; it is static and private with no removal, so
     * it keeps every activity started during the run.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    @Before
    public void freshApp() throws Exception {
        // The app's singletons outlive a test; the database one holds the previous test's database.
        Field database = DatabasePublisher.class.getDeclaredField("databasePublisher");
        // The field is private, so access is opened before it is set to null; otherwise set throws
        // IllegalAccessException.
        database.setAccessible(true);
        database.set(null, null);
        WebServerPublisher.destroyWebServerPubisher();
    }

    /** Runs what the app has posted to the main thread, then waits for its threads until done. */
    protected static void waitFor(String what, BooleanSupplier done) {
        // A 20-second limit; fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks queued on the main looper before each check, so views reflect what
            // the app posted since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause lets the app's own threads progress; an interrupt is rethrown
                // unchecked because waitFor declares no checked exceptions.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that the launcher intent resolves to, started as the launcher starts it. */
    protected static Activity launch() throws Exception {
        // The package manager resolves the launcher intent from the manifest, so the test starts
        // whatever screen a user would see first.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity that from started last, created the way the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each start can be followed
        // once; a second follow of the same start fails the null check.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the test builds this one from
        // the intent, passing the intent on as the system would.
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Turns the phone, as the system does: an activity that handles the change gets it, any other
     * is recreated. Returns the activity shown after the turn.
     */
    protected static Activity rotate(Activity activity) {
        // The current orientation picks the opposite qualifier, so two calls return to where the
        // test began.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        // The activity must come from launch or follow, or the lookup gives null and this throws;
        // the controller hands back the same activity if it handles the change and the recreated
        // one otherwise.
        return controllers.get(activity).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).get();
    }

    /** The activity that activity asked to start last, still queued. */
    protected static Intent nextStarted(Activity activity) {
        // peek leaves the intent queued, so a waitFor condition can test it and follow can still
        // take it afterwards.
        return shadowOf(activity).peekNextStartedActivity();
    }

    protected static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
    }

    protected static LoginTabActivity openLogin() throws Exception {
        // From the launcher screen, taps start and waits for that screen to finish before building
        // the login activity it started.
        Activity wellcome = launch();
        click(wellcome, R.id.wellcome_start);
        // follow needs the start intent to be queued already; waiting until the first screen is
        // finishing gives the app time to issue it.
        waitFor("the login screen to be started", () -> wellcome.isFinishing());
        return follow(wellcome, LoginTabActivity.class);
    }

    protected static void tab(LoginTabActivity activity, int index) {
        activity.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with the id in the message when the shown layout lacks the view, instead of a bare
        // NullPointerException later.
        assertNotNull("no view " + id, view);
        view.performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        // Only the view's own flag counts: INVISIBLE and GONE both give false, and a hidden parent
        // is not considered.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void fling(View view, boolean right) {
        // A fast horizontal swipe at y 100 over 40 ms: four 70-pixel steps, from x 20 to 300 when
        // right is true and from 300 to 20 otherwise.
        long down = SystemClock.uptimeMillis();
        float from = right ? 20 : 300;
        float step = right ? 70 : -70;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int move = 1; move <= 3; move++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * move, MotionEvent.ACTION_MOVE, from + step * move, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, from + step * 4, 100, 0));
    }

    /** A slow drag by dx, dy: it moves the map and is too slow to be a swipe. */
    protected static void drag(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        // Starts at 200, 200 and moves in four equal steps 250 ms apart, one second in all; for
        // example dx -100 passes x 175, 150 and 125 and ends at 100.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 200, 0));
        for (int move = 1; move <= 4; move++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 250 * move, MotionEvent.ACTION_MOVE, 200 + dx * move / 4, 200 + dy * move / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    }

    protected static Dialog latestDialog() {
        // Robolectric's record of the dialog shown most recently; null when none has been shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of an alert dialog; the dialog hands the click on through the main thread. */
    protected static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the Existing User form and submits it. */
    protected static void submitLogin(LoginTabActivity login, String email, String password) {
        type(login, R.id.login_edit_email_address, email);
        type(login, R.id.login_edit_password, password);
        click(login, R.id.login_button_submit);
    }

    /** Fills the New User form and submits it. */
    protected static void register(LoginTabActivity login, String email) {
        tab(login, LoginTabActivity.NEW_USER_TABNO);
        type(login, R.id.register_edit_email_address, email);
        type(login, R.id.register_edit_password, PASSWORD);
        click(login, R.id.register_button_submit);
    }

    /** Logs in on the Existing User tab and returns the main screen it opens. */
    protected static MainTabActivity logIn(String email) throws Exception {
        LoginTabActivity login = openLogin();
        submitLogin(login, email, PASSWORD);
        waitFor("the main screen to be started", () -> nextStarted(login) != null);
        return follow(login, MainTabActivity.class);
    }

    protected static String newUser() {
        // nanoTime makes each call's address differ from earlier ones, so a test gets a user the
        // test server has not seen in this run.
        return "runner" + System.nanoTime() + "@example.com";
    }

    /** Registers a user at the server stand-in directly, as another phone would have done. */
    protected static String registeredUser() throws Exception {
        String email = newUser();
        // Writing a body makes HttpURLConnection send a POST; the form carries userName and
        // password, and the 200 check fails the test if the server refuses.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("traindiary.server") + "/traingdiary/createUserMobile").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("userName=" + email + "&password=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        return email;
    }

    /** The lines the server stand-in has printed for this user. */
    protected static List<String> stubLines(String user) {
        List<String> lines = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("traindiary.stub.log")))) {
                // The trailing space keeps one address from matching another that only begins with
                // it; the whole file is read again on every call.
                if (line.startsWith(user + " ")) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }
}
