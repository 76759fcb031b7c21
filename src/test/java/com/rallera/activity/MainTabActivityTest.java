/*
 * Checks which full-km speeds get announced, without the GPS. The test feeds GPSData messages
 * straight to the activity's view update handler, one per full km. The sound thread's handler is
 * replaced by one on the main looper that records each message's Float, so spoken holds the speeds
 * that would be announced. recordTab sets the target, the low bound and the three tick boxes. kms
 * then idles the main looper, so every message is handled before the assertions.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rallera.AppTest;
import com.rallera.Utils;
import com.rallera.data.GPSData;
import com.rallera.service.SoundPlayingThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Which full km gets its speed spoken: one sound at most, too slow first, then too fast, then within. */
public class MainTabActivityTest extends AppTest {

    /**
     * Shared by the cases in one test, so the test clears it between cases.
     */
    private final List<Float> spoken = new ArrayList<Float>();

    private MainTabActivity recordTab(float target, float low, boolean slow, boolean fast, boolean within) {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Record tab and connecting dialog are put in place as during a recording before any speed
        // arrives.
        main.getTabHost().setCurrentTab(MainTabActivity.APPLICATION_TABNO);
        main.showDialog(MainTabActivity.DIALOG_CONNECTING);
        main.setTargetSpeed(target);
        main.setTargetSpeedLow(low);
        main.setToNotifyIfTooSlow(slow);
        main.setToNotifyIfTooFast(fast);
        main.setToNotifyIfWithinTarget(within);
        SoundPlayingThread sound = SoundPlayingThread.getNewSoundPlayingThread(RuntimeEnvironment.getApplication());
        // Set after the thread is created, so speech requests land in spoken instead of playing
        // clips. It runs on the main looper, so the idle() in kms delivers them.
        sound.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                spoken.add((Float) msg.obj);
            }
        };
        main.setSoundPlayingThread(sound);
        return main;
    }

    /** Each speed is reached at the next full km. */
    private void kms(MainTabActivity main, double... speeds) {
        for (int km = 0; km < speeds.length; km++) {
            GPSData point = new GPSData();
            // Distances 1, 2, 3…, so each message completes a new full km.
            point.setDistanceFromStart(km + 1);
            point.setSpeed(speeds[km]);
            main.getViewUpdateHandler().sendMessage(Utils.createMessageFromObject(point, 0));
        }
        // Delivers both the view updates and the sound messages they post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFullKmSpeaksOnlyTheCaseThatIsTicked() {
        // Target 12, low 8, only too slow ticked: 5 is below 8 and spoken, 10 is within and 15 too
        // fast, both silent.
        kms(recordTab(12, 8, true, false, false), 5, 10, 15);
        assertEquals("too slow only", List.of(5f), spoken);
        spoken.clear();
        // Too fast and within ticked: 10 and 12 fall within 8..12, with 12 equal to the target, so
        // the ends count; 15 is too fast; 5 stays silent.
        kms(recordTab(12, 8, false, true, true), 5, 10, 12, 15);
        assertEquals("within, its ends included, and too fast", List.of(10f, 12f, 15f), spoken);
        spoken.clear();
        // A target of -1 means none, so nothing is spoken even with all three boxes ticked.
        kms(recordTab(-1, -1, true, true, true), 5, 10);
        assertEquals("no target, no sound", List.of(), spoken);
    }
}
