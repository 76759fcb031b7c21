/*
 * Runs a looper thread that collects an action, its track segments and its GPS locations, and
 * uploads them to a web server, marking each accepted record as saved in the database. Other code
 * posts to mHandler: what 0 adds the message object to the pending state, what 1 runs an upload
 * pass that re-arms itself, and any negative what runs a last pass and quits. Within a pass the
 * action goes first, and segments and locations are sent only once an action has been set. Records
 * stay in the pending maps until the server accepts them, so failures are retried on the next
 * pass.
 */
package com.rallera.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rallera.DatabasePublisher;
import com.rallera.MainLoopThread;
import com.rallera.Utils;
import com.rallera.WebServerPublisher;
import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;
import com.rallera.exception.ApplicationWebException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WebConnectionThread extends Thread {

	public static int WEB_CONNECTION_THREAD_CONST_TOQUIT = -1;
	public static int WEB_CONNECTION_THREAD_CONST_TOADDTOSAVE = 0;
	public static int WEB_CONNECTION_THREAD_CONST_TOSAVE = 1;

	/**
	 * One shared instance: getNewWebConnectionThread always replaces it, while
	 * getWebConnectionThread creates it only when absent and otherwise ignores the noMap it is
	 * given.
	 */
	private static WebConnectionThread webConnectionThread = null;

	private WebServerPublisher webServerPublisher = null;
	private DatabasePublisher databasePublisher;

	/**
	 * Keyed by the segment key as a string; saveTrackSegments parses it back with Long.parseLong,
	 * so keys must stay numeric.
	 */
	private ConcurrentHashMap<String,TrackSegment> trackSegmentsToSave = 
		new ConcurrentHashMap<String,TrackSegment>();
	/**
	 * Points grouped by track segment order as a string, for example order 3 gives key "3"; the
	 * lists keep their keys even after being emptied.
	 */
	private ConcurrentHashMap<String,List<GPSData>> locationsToSave = 
		new ConcurrentHashMap<String,List<GPSData>>();
	/**
	 * Assigned only inside run(), so it is null until the thread has started, and posting before
	 * then fails.
	 */
	public Handler mHandler;
	/**
	 * Holds the most recent Action message; while it is null the segment and location queues keep
	 * growing without being sent.
	 */
	private Action actionToSave = null;
	/** A private action's locations are uploaded as 0,0,0. */
	private boolean noMap;

	private WebConnectionThread(Context context, boolean noMap) {
		this.noMap = noMap;
		databasePublisher = DatabasePublisher.getDatabasePublisher(context.getApplicationContext());
		webServerPublisher = WebServerPublisher.getWebServerPublisher(noMap);
	}

	public static WebConnectionThread getNewWebConnectionThread(Context context, boolean noMap) {
		webConnectionThread = null;
		webConnectionThread = new WebConnectionThread(context,noMap);
		return webConnectionThread;
	}
	
	public static WebConnectionThread getWebConnectionThread(Context context, boolean noMap) {

		if (webConnectionThread == null) {
			webConnectionThread = new WebConnectionThread(context,noMap);
		};
		return webConnectionThread;
	}

	/**
	 * Only clears the static reference; the looper keeps running until a message with negative
	 * what arrives.
	 */
	public void destroyWebConnectionThread() {

		if (webConnectionThread != null) {
			webConnectionThread = null;
		}
	}

	public void run() {

		// Must precede creating the Handler, which binds to the looper of the thread that
		// constructs it.
		Looper.prepare();

		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				// Any negative what ends the thread, not just the -1 constant; Looper.quit drops
				// the pending timer message and anything else still queued.
				if (msg.what < 0) {
					saveAction();
					if (actionToSave != null) {
						saveTrackSegments();
						saveLocations();
					}
					Looper.myLooper().quit();
				} else
				if (msg.what == WEB_CONNECTION_THREAD_CONST_TOADDTOSAVE) {
					// Add information to save
					addToSaveList(msg.obj);
				} else {
					// Save saveage after timeout
					saveAction();
					if (actionToSave != null) {
						saveTrackSegments();
						saveLocations();
					}
					// Re-arms the timer so passes repeat every 15 seconds; a TOSAVE message posted
					// from outside starts another chain of its own.
					mHandler.sendMessageDelayed(
							Utils.createMessageFromObject("", 
									WEB_CONNECTION_THREAD_CONST_TOSAVE), 15000);
				}
			}
		};

		// Start the timer to remember to look for new items to save
		mHandler.sendMessageDelayed(
				Utils.createMessageFromObject("", 
						WEB_CONNECTION_THREAD_CONST_TOSAVE), 5000);
		
		// Blocks here dispatching messages until a negative what makes the handler quit the
		// looper.
		Looper.loop();
		Log.d(WebConnectionThread.class.getName(), "After Looper.loop()");
	}

	/**
	 * Sends the action type and start time, formatted as yyyy.MM.dd.HH.mm.ss, to the empty-file
	 * URL; only a true result marks the action saved in the database and in memory, so a false
	 * result or an exception means another try on the next pass.
	 */
	private void saveAction() {
		// Saves the information that there is an Action that is saved
		if (actionToSave != null && !actionToSave.isSavedOnServer()) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
			
			try {
				if (webServerPublisher.connectToWebServer(
						MainLoopThread.SERVER_URL_EMPTY_FILE +
						"?actionType="+actionToSave.getType()+"&startTime="
						+formatter.format(actionToSave.getStartTime()))) {
					// Save in database that the records were successfully transmitted
					databasePublisher.updateActionSaved(actionToSave.getKey());
					actionToSave.setSavedOnServer(true);
				} 
			} catch (ApplicationWebException e) {
				e.printStackTrace();
			} 
		}

	}

	private void saveLocations() {

		// Save locations

		Set<String> keys = locationsToSave.keySet();
		for (String key : keys) {
			List<GPSData> list = locationsToSave.get(key);
			// Each point is its own request; a point whose upload fails keeps its flag false and
			// is sent again next pass.
			for (GPSData gpsData : list) {
				try {
					if (webServerPublisher.connectToWebServer(
							MainLoopThread.SERVER_URL +
							gpsData.formatForAppEngine(noMap))) {
						// Save in database that the records were successfully transmitted
						gpsData.setSavedOnServer(true);
						databasePublisher.updateLocationSaved(gpsData.getKey());
					} 
				} catch (ApplicationWebException e) {
					e.printStackTrace();
				} 
			}
		}

		// Remove reference in locationsToSave
		synchronized (locationsToSave) {
			// Second sweep drops only points flagged as saved, removing through the iterator so
			// the ArrayList is not modified while a for-each loop walks it.
			keys = locationsToSave.keySet();
			for (String key : keys) {
				List<GPSData> list = locationsToSave.get(key);
				synchronized (list) {
					for (Iterator<GPSData> iterator = list.iterator();iterator.hasNext();) {
						GPSData data = iterator.next();
						if (data.isSavedOnServer()) {
							iterator.remove();
						}
					}
				}
			}
		}

	}

	private void saveTrackSegments() {

		// Save track segments

		Set<String> keys = trackSegmentsToSave.keySet();
		for (String key : keys) {
			TrackSegment trackSegment = trackSegmentsToSave.get(key);
			try {
				if (webServerPublisher.connectToWebServer(
						MainLoopThread.SERVER_URL_SAVE_TRACK_SEGMENT +
						trackSegment.formatForAppEngine())) {
					// Save in database that the records were successfully transmitted
					trackSegment.setSavedOnServer(true);
					// Key strings come from trackSegment.getKey(), so parsing returns the same key
					// for the database update.
					databasePublisher.updateTrackSegmentSaved(Long.parseLong(key));
				} 
			} catch (ApplicationWebException e) {
				e.printStackTrace();
			} 
		}
		
		// Remove reference in trackSegmentsToSave
		synchronized (trackSegmentsToSave) {
			// Removing through the key set iterator of a ConcurrentHashMap deletes the whole
			// mapping.
			for (Iterator<String> iterator = trackSegmentsToSave.keySet().iterator();iterator.hasNext();) {
				TrackSegment data = trackSegmentsToSave.get(iterator.next());
				if (data.isSavedOnServer()) {
					iterator.remove();
				}
			}
		}

	}

	/**
	 * Chooses by runtime type; any other object is ignored, and a new Action simply replaces the
	 * previous one.
	 */
	private void addToSaveList(Object msg) {

		if (msg instanceof Action) {
			actionToSave = (Action) msg;
		} else
		if (msg instanceof TrackSegment) {

			TrackSegment trackSegment = (TrackSegment) msg;
			placeTrackSegmentToSave(trackSegment);

		} else
			if (msg instanceof GPSData) {

				GPSData gpsData = (GPSData) msg;
				placeLocationToSave(gpsData);

			}
	}

	private void placeLocationToSave(GPSData gpsData) {
		synchronized (locationsToSave) {
			int trackSegmentOrderInAction = gpsData.getTrackSegmentOrder();
			List<GPSData> locationList = locationsToSave.get(""+trackSegmentOrderInAction);
			if (locationList != null) {
				synchronized (locationList) {
					locationList.add(gpsData);
				}
			} else {
				locationList = new ArrayList<GPSData>();
				locationList.add(gpsData);
				locationsToSave.put(""+trackSegmentOrderInAction, locationList);
			}
		}
	}

	/**
	 * Merges repeated updates for the same segment key into the first object received. It keeps
	 * the earliest start, and a later end brings its distances and speed with it: stored
	 * 10:00–10:05 plus incoming 09:58–10:07 gives 09:58–10:07 with the incoming distance and
	 * speed.
	 */
	private void placeTrackSegmentToSave(TrackSegment trackSegment) {
		synchronized (trackSegmentsToSave) {
			TrackSegment trkSegSaved = 
				trackSegmentsToSave.get(""+trackSegment.getKey());
			if (trkSegSaved == null) {
				trackSegmentsToSave.put(""+trackSegment.getKey(),trackSegment);
			} else {
				synchronized (trkSegSaved) {
					if (trkSegSaved.getStartTime().after(trackSegment.getStartTime())) {
						trkSegSaved.setStartTime(trackSegment.getStartTime());
					}
					if (trkSegSaved.getEndTime().before(trackSegment.getEndTime())) {
						trkSegSaved.setEndTime(trackSegment.getEndTime());
						trkSegSaved.setDistanceAtStartOfSegment(trackSegment.getDistanceAtStartOfSegment());
						trkSegSaved.setDistance(trackSegment.getDistance());
						trkSegSaved.setSpeed(trackSegment.getSpeed());
					}
				}
			}
		}
	}

}
