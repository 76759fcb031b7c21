/*
 * Records GPS fixes into a GPSData object from the caller, on a background thread with its own
 * looper. run registers a listener for GPS updates at a 15-second minimum interval, then mHandler
 * serves messages that either stop updates and end the loop, or re-register at 5 seconds. Each fix
 * overwrites the GPSData fields while holding that object's lock, so readers locking the same
 * object see a consistent set. Instances come from static accessors that share one reference, and
 * mHandler is null until run has begun.
 */
package com.rallera.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rallera.data.GPSData;

import java.util.Date;

public class GPSRecorderLooper extends Thread {

	private LocationListener locationListener = null;
	private LocationManager lManager = null;	
	private Location currentLocation = null;
	private GPSData gpsDataToSet = null;
	public Handler mHandler;

	private static GPSRecorderLooper gpsRecorderLooper = null;
	
	public static GPSRecorderLooper getNewGPSRecorderLooper(GPSData gpsDataToSet, LocationManager lManager) {
		gpsRecorderLooper = null;
		gpsRecorderLooper = new GPSRecorderLooper(gpsDataToSet, lManager);
		return gpsRecorderLooper;
	}
	
	/**
	 * Builds an instance only when none is shared; otherwise it returns the existing one and
	 * ignores both arguments.
	 */
	public static GPSRecorderLooper getGPSRecorderLooper(GPSData gpsDataToSet, LocationManager lManager) {
		if (gpsRecorderLooper == null) {
			gpsRecorderLooper = new GPSRecorderLooper(gpsDataToSet, lManager);
		}
		return gpsRecorderLooper;
	}
	
	/**
	 * Clears only the static reference; updates and the looper stop only on a negative message.
	 */
	public void destroyGPSREcorderLooper() {
		if (gpsRecorderLooper != null) {
			gpsRecorderLooper = null;
		}
	}
	
	private GPSRecorderLooper(GPSData gpsDataToSet, LocationManager lManager) {
		this.gpsDataToSet = gpsDataToSet;
		this.lManager = lManager;
	}
	
	public void run() {
		// The looper must exist before requestLocationUpdates, so location callbacks are delivered
		// on this thread.
		Looper.prepare();
		locationListener = new MyLocationListener();
		// A minimum distance of 0 means fixes are limited only by time, here at least 15000 ms
		// apart.
		lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0, locationListener);
		mHandler = new Handler() {
			public void handleMessage(Message  msg) {
				  // negative message stops updates and the looper; otherwise re-register with a shorter interval
				  if (msg.what < 0) {
					  lManager.removeUpdates(locationListener);
					  Looper.myLooper().quit();
				  } else {
					  Log.i(GPSRecorderLooper.class.getName(), "Get message to unregister and then register GPS Updates");
					  lManager.removeUpdates(locationListener);
					  lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
				  }
			}
		};
		Log.d(GPSRecorderLooper.class.getName(),"before GPSRecorderLooper run()");
		Looper.loop();
	}

	
	private class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {
			if (loc != null) {
				currentLocation = loc;
				// Fields are set as one block under this lock so a reader never sees latitude from
				// one fix and longitude from another.
				synchronized (gpsDataToSet) {
					gpsDataToSet.setActive(false);
					gpsDataToSet.setDate(new Date());
					// Coordinates are kept twice, as text for display and as raw doubles through
					// the orig setters.
					gpsDataToSet.setLatitude("" + currentLocation.getLatitude());
					gpsDataToSet.setLongitude("" + currentLocation.getLongitude());
					// Altitude is rounded to a whole number, so 123.6 becomes 124.
					gpsDataToSet.setAltitude(Math.round(currentLocation.getAltitude()));
					gpsDataToSet.setOrigLatitude(currentLocation.getLatitude());
					gpsDataToSet.setOrigLongitude(currentLocation.getLongitude());
				}
			}
		}
		
		
		/**
		 * The provider state callbacks are empty; only changes of location update the data.
		 */
		public void onProviderDisabled(String provider) {
			
		}
		
		
		public void onProviderEnabled(String provider) {
			
		}
		
		
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
