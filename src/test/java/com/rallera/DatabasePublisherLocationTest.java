/*
 * Each test stores an action of 1000 m and its segment, saves one point and reads the rows back.
 * The km argument is the distance from the action's start, so the segment's distance becomes km ×
 * 1000 less the 1000 m it began at: 1.4 gives 400 and 1.1 gives 100.
 */
package com.rallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** DatabasePublisher.saveNewLocation: how a new point moves its track segment and action on. */
public class DatabasePublisherLocationTest extends AppTest {

    /**
     * Fixed epoch milliseconds, so stored start and end times can be compared exactly.
     */
    private static final long START = 1_700_000_000_000L;

    private DatabasePublisher db;
    private long action;
    private long segment;

    /** An action and its segment 0 starting at START, 1000 m into the action. */
    private void storeActionAndSegment() {
        db = DatabasePublisher.getDatabasePublisher(RuntimeEnvironment.getApplication());
        action = db.saveNewAction(START, START, "1000", "0", "Run");
        segment = db.saveNewTrackSegment(START, START, "0", "0", "1000", "" + action, "0");
    }

    private long save(long time, String km, boolean isPrivate) {
        // Every point shares position, the fifth argument 12.0 and segment 0; only time, distance
        // and privacy differ between calls.
        return db.saveNewLocation("51.5", "-0.12", "20.0", "1.5", "12.0", 0.5, km, time, "" + action, "0", isPrivate);
    }

    @Test
    public void aPointBeforeTheSegmentStartIsRefusedAndOneAtTheStartIsTakenWithSpeedZero() {
        storeActionAndSegment();
        // A point 1 ms before the segment start is refused with -1 and changes nothing.
        assertEquals(-1, save(START - 1, "1.2", false));
        assertEquals(0, db.getLocationsByActionId(action).size());
        assertEquals(START, db.getTrackSegmentById(segment).getEndTime().getTime());
        assertEquals(START, db.getActionById(action).getEndTime().getTime());
        assertEquals(1000, db.getActionById(action).getDistance());

        // At exactly the start time the point is taken; zero elapsed time gives speed 0 rather
        // than a division by zero.
        assertTrue(save(START, "1.4", false) > 0);
        TrackSegment stored = db.getTrackSegmentById(segment);
        assertEquals(400, stored.getDistance());
        assertEquals(0.0, stored.getSpeed(), 0.0);
        assertEquals(1, db.getLocationsByActionId(action).size());
    }

    @Test
    public void aLaterPointMovesTheSegmentAndActionEndWithDistanceAndSpeed() {
        storeActionAndSegment();
        save(START + 700_000, "2.5006", false);

        TrackSegment stored = db.getTrackSegmentById(segment);
        assertEquals(START + 700_000, stored.getEndTime().getTime());
        // 2500.6 m less 1000 leaves 1500.6, stored as 1500, while the action below stores its
        // whole 2500.6 as 2501.
        assertEquals(1500, stored.getDistance());
        // 1500.6 m in 700 s is 7.7174 km/h, kept to two digits
        assertEquals(7.72, stored.getSpeed(), 1e-9);
        Action updated = db.getActionById(action);
        assertEquals(START + 700_000, updated.getEndTime().getTime());
        assertEquals(2501, updated.getDistance());
        // The action's speed is the 12.0 sent with the point, not one worked out from distance and
        // time.
        assertEquals(12.0, updated.getSpeed(), 1e-9);
    }

    @Test
    public void aPrivatePointIsStoredWithoutItsPosition() {
        storeActionAndSegment();
        save(START + 60_000, "1.1", true);

        List<GPSData> stored = db.getLocationsByActionId(action);
        assertEquals(1, stored.size());
        // Latitude and longitude come back as the text 0.0 and altitude as 0, while incline and
        // distance from start keep their values.
        assertEquals("0.0", stored.get(0).getLatitude());
        assertEquals("0.0", stored.get(0).getLongitude());
        assertEquals(0.0, stored.get(0).getAltitude(), 0.0);
        assertEquals(1.5, stored.get(0).getIncline(), 0.0);
        assertEquals(1.1, stored.get(0).getDistanceFromStart(), 1e-9);
        assertEquals(100, db.getTrackSegmentById(segment).getDistance());
    }
}
