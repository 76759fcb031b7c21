/*
 * Unit tests of GPSData's static helpers: great-circle distance in kilometres, signed time between
 * two points in hours, and percent incline with the cases where the first point's stored incline
 * is returned instead.
 */
package com.rallera.data;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class GPSDataTest {

    /**
     * Builds a point from original latitude and longitude, altitude and a stored incline; that
     * incline is what calculateIncline falls back to.
     */
    private static GPSData point(double lat, double lng, double altitude, double incline) {
        GPSData data = new GPSData();
        data.setOrigLatitude(lat);
        data.setOrigLongitude(lng);
        data.setAltitude(altitude);
        data.setIncline(incline);
        return data;
    }

    @Test
    public void distanceIsTheHaversineDistanceInKilometres() {
        // 111.19 km is one degree of arc on a sphere of radius about 6371 km.
        assertEquals(111.19, GPSData.calculateDistance(point(0, 0, 0, 0), point(1, 0, 0, 0)), 0.01);
        // a degree of longitude shrinks with cos(latitude): half as long at 60 degrees
        assertEquals(55.6, GPSData.calculateDistance(point(60, 0, 0, 0), point(60, 1, 0, 0)), 0.05);
        assertEquals(0.0, GPSData.calculateDistance(point(51.5, -0.12, 0, 0), point(51.5, -0.12, 0, 0)), 0.0);
    }

    @Test
    public void timeIsInHoursAndNegativeWhenTheSecondPointIsEarlier() {
        GPSData first = new GPSData();
        first.setDate(new Date(1_700_000_000_000L));
        GPSData second = new GPSData();
        // 5,400,000 ms is 1.5 h, and the result keeps its sign, so swapping the points gives -1.5.
        second.setDate(new Date(1_700_000_000_000L + 5_400_000));
        assertEquals(1.5, GPSData.calculateTime(first, second), 1e-9);
        assertEquals(-1.5, GPSData.calculateTime(second, first), 1e-9);
    }

    @Test
    public void inclineIsZeroForOnePlaceAndKeptUnderFiftyMetres() {
        // At one place the distance is zero, so the incline is 0 rather than a division by zero.
        // About 33 m apart, under the 50 m limit, the first point's 3.5 is kept.
        assertEquals(0.0, GPSData.calculateIncline(point(51.5, 0, 10, 3.5), point(51.5, 0, 30, 0)), 0.0);
        // 0.0003 degrees of latitude is about 33 m
        assertEquals(3.5, GPSData.calculateIncline(point(51.5, 0, 10, 3.5), point(51.5003, 0, 30, 0)), 0.0);
    }

    @Test
    public void inclineIsThePercentGradeUnlessItReachesForty() {
        GPSData from = point(51.5, 0, 100, 2.5);
        // 0.0045 degrees of latitude is about 0.5 km
        double km = GPSData.calculateDistance(from, point(51.5045, 0, 0, 0));
        assertEquals(0.5, km, 0.001);
        // Climbing 20 m over 0.5 km gives 20 / (10 × 0.5) = 4 percent, and dropping 199 m gives
        // -39.8, still inside the limit. A rise or fall of 250 m gives ±50 percent and falls back
        // to the stored 2.5.
        assertEquals(20 / (10 * km), GPSData.calculateIncline(from, point(51.5045, 0, 120, 0)), 1e-9);
        assertEquals(-199 / (10 * km), GPSData.calculateIncline(from, point(51.5045, 0, -99, 0)), 1e-9);
        assertEquals(2.5, GPSData.calculateIncline(from, point(51.5045, 0, 350, 0)), 0.0);
        assertEquals(2.5, GPSData.calculateIncline(from, point(51.5045, 0, -150, 0)), 0.0);
    }
}
