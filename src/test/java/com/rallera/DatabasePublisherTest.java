/*
 * Round-trips one action, segment and location, and checks what saving the location derives: a
 * point 2.5 km from the start, 600 s after a segment begun at 0 m, gives the segment and the
 * action 2500 m, and gives the segment 15 km/h, since 2500 m in 600 s is 4.17 m/s.
 */
package com.rallera;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabasePublisherTest {

    @Test
    public void savesAnActionItsSegmentAndALocationAndReadsThemBack() {
        // This class does not extend AppTest, so freshApp's reset of this singleton does not run
        // first.
        DatabasePublisher db = DatabasePublisher.getDatabasePublisher(RuntimeEnvironment.getApplication());
        long start = 1_700_000_000_000L;
        long action = db.saveNewAction(start, start, "0", "0", "Run");
        long segment = db.saveNewTrackSegment(start, start, "0", "0", "0", "" + action, "0");
        long location = db.saveNewLocation("51.5", "-0.12", "20.0", "0.0", "12.0", 0.5, "2.5",
                start + 600_000, "" + action, "0", false);

        Action stored = db.getActionById(action);
        assertEquals("Run", stored.getType());
        assertEquals(2500, stored.getDistance());
        List<GPSData> locations = db.getLocationsByActionId(action);
        assertEquals(1, locations.size());
        assertEquals(location, locations.get(0).getKey());
        assertEquals("51.5", locations.get(0).getLatitude());
        TrackSegment storedSegment = db.getTrackSegmentById(segment);
        assertEquals(2500, storedSegment.getDistance());
        assertEquals(15.0, storedSegment.getSpeed(), 0.001);
    }
}
