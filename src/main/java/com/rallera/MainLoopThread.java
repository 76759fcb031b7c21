/*
 * Runs a Looper thread that about every 10 seconds copies the shared GPSData under its lock and
 * adds time, distance, average speed and incline to the totals of the previous point, which
 * travels in the message itself. On the first started, unpaused pass it saves an action and its
 * first track segment locally and queues both on the web connection thread. Each point recorded
 * while started and unpaused is then saved locally, queued for upload when its key is positive,
 * and sent to the activity's view handler. A message with a negative what runs createFinalPage and
 * quits the Looper. The isStarted and isPaused holders are shared with the caller, and the
 * instance sits in a static field that getMainLoopThread reuses and getNewMainLoopThread replaces.
 */
package com.rallera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rallera.activity.MainTabActivity;
import com.rallera.activity.tabs.MainCustomisedTabContentFactory;
import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.MutableBoolean;
import com.rallera.data.TrackSegment;
import com.rallera.service.WebConnectionThread;

import java.util.ArrayList;
import java.util.Date;

/**
 * Single thread to record and process every location point;
 * is effectively producer for other threads
 *
 */
public class MainLoopThread extends Thread {
	
	public static String SERVER_URL = "https://tracker.example/traingdiary1/saveLocation";
	
	public static String SERVER_URL_EMPTY_FILE = "https://tracker.example/traingdiary/startNewAction";

	public static String SERVER_URL_SAVE_TRACK_SEGMENT = "https://tracker.example/traingdiary1/saveTrackSegment";
	
	public static String SERVER_URL_CREATE_FINAL = "https://tracker.example/traingdiary/finishAction";
	
	
	/**
	 * Copied into the what field of each display message; nothing in this class changes it.
	 */
	private static int ITERATIONS_COUNTER = 0;


	// singleton
	private static MainLoopThread mainLoopThread = null;

	/**
	 * Assigned only inside run(), so it stays null until the thread has started and built its
	 * Looper; sending it a message with a negative what stops the loop.
	 */
	public Handler mHandler; 

	/**
	 * Shared with whatever updates the live location; the handler reads it only while holding its
	 * lock and copies the fields out, so later updates do not alter a snapshot already taken.
	 */
	private GPSData currentGPSData;
								
	private WebServerPublisher webServerPublisher = WebServerPublisher.getWebServerPublisher();
	
	private DatabasePublisher databasePublisher = null; 

	private WebConnectionThread webConnectionThread = null;
	
	/**
	 * Set once the action and first segment exist, so the creation block runs at most once per
	 * instance.
	 */
	private boolean isActionCreated = false;
	
	/**
	 * Stays -1 until an action is saved; createFinalPage does no cleanup while it is negative.
	 */
	private long actionDBKey = -1;
	
	private long trackSegmentDBKey = -1;
	
	/**
	 * Stamped on every snapshot and saved location; only the setter changes it.
	 */
	private int currentTrackSegmentOrderInAction = 0;
	
	private MainTabActivity activityToCallBack;

	/**
	 * Mutable holders owned by the caller, so flipping them elsewhere changes the next iteration
	 * without sending a message to this thread.
	 */
	private MutableBoolean isStarted;
	
	private MutableBoolean isPaused;
	
	Action actionToSave = null;
	
	/**
	 * Points dated before this are not added to the totals; it is reset to the action start time
	 * when the action is created, and it must not be null once recording starts.
	 */
	Date latestTrackSegmentStartTime = null;
	
	private MainLoopThread(GPSData currentGPSData,
			MainTabActivity activityToCallBack,
			MutableBoolean started,
			MutableBoolean isPaused,
			Date latestTrackSegmentStartTime) {
		super();
		this.currentGPSData = currentGPSData;
		this.activityToCallBack = activityToCallBack;
		this.isStarted = started;
		this.isPaused = isPaused;
		this.latestTrackSegmentStartTime = latestTrackSegmentStartTime;		
		this.databasePublisher = DatabasePublisher.getDatabasePublisher(activityToCallBack.getApplicationContext());
		
		// Each construction creates its own web connection thread and passes the privacy flag as
		// it stands at that moment.
		this.webConnectionThread = WebConnectionThread.getNewWebConnectionThread(activityToCallBack.getApplicationContext(), activityToCallBack.isMapPrivate());
	}

	/**
	 * Returns the existing instance when there is one, and the arguments are then ignored, so the
	 * old activity, flags and GPS holder stay in use.
	 */
	public static MainLoopThread getMainLoopThread(GPSData currentGPSData,
			MainTabActivity activityToCallBack,
			MutableBoolean running,
			MutableBoolean isPaused,
			Date latestTrackSegmentStartTime) {
		if (mainLoopThread == null)
			mainLoopThread = new MainLoopThread(currentGPSData, 
					activityToCallBack, running, isPaused,
					latestTrackSegmentStartTime);
		return mainLoopThread;
	}
	
	/**
	 * Always builds a new instance and overwrites the static one; an earlier instance that was
	 * started keeps its Looper running until it receives a negative message.
	 */
	public static MainLoopThread getNewMainLoopThread(GPSData currentGPSData,
			MainTabActivity activityToCallBack,
			MutableBoolean running,
			MutableBoolean isPaused,
			Date latestTrackSegmentStartTime) {
		mainLoopThread = null;
		mainLoopThread = new MainLoopThread(currentGPSData, 
				activityToCallBack, running, isPaused,
				latestTrackSegmentStartTime);
		return mainLoopThread;
	}
	
	/**
	 * Only clears the static reference; the thread and its Looper are not stopped by this.
	 */
	public void destroyMainLoopThread() {
		if (mainLoopThread != null) {
			mainLoopThread = null;
		} 
	}
	
	@Override
	public void run() {
		// Must come before new Handler(), which binds to the calling thread's Looper and throws if
		// there is none.
		Looper.prepare();
		mHandler = new Handler() {
			// Per-handler flag: the first point recorded after starting gets distance 0 and time
			// measured from the action start instead of the running totals.
			boolean isFirstLocationOnceStartedAction = true;
			@Override
			public void handleMessage(Message msg) {
				Message m = new Message();
				// Messages built in this class leave what at 0, so only an external negative what
				// ends the loop.
				if (msg.what < 0) {
					createFinalPage();
					// stop Looper
					Looper.myLooper().quit();
				} else {
					m.what = ITERATIONS_COUNTER;
					
					// populate clone of GPSData
					GPSData gpsData = new GPSData();
					// previous point is carried by the message itself
					GPSData previousGPSData = (GPSData) msg.obj;
					synchronized (currentGPSData) {	
						// validation
						if (currentGPSData.getLatitude() == null) {
							// put back to queue
							Message oldGPSDataMessage = new Message();
							// With no latitude yet, the view handler gets a Boolean true instead
							// of a point and the previous point is reposted after 5 s, so the
							// chain continues without saving anything.
							oldGPSDataMessage.obj = previousGPSData;
							Message booleanMessage = new Message();
							booleanMessage.obj = new Boolean(true);
							activityToCallBack.getViewUpdateHandler().sendMessage(booleanMessage);
							sendMessageDelayed(oldGPSDataMessage, 5000);
							return;
						}
						
						gpsData.setActive(currentGPSData.isActive());
						gpsData.setLatitude(currentGPSData.getLatitude());
						gpsData.setLongitude(currentGPSData.getLongitude());
						gpsData.setOrigLatitude(currentGPSData.getOrigLatitude());
						gpsData.setOrigLongitude(currentGPSData.getOrigLongitude());
						gpsData.setAltitude(currentGPSData.getAltitude());
						gpsData.setDate(currentGPSData.getDate());
						// The segment order is read here on the loop thread, so a setter call
						// affects only later snapshots.
						gpsData.setTrackSegmentOrder(currentTrackSegmentOrderInAction);
					}
					Log.d(MainLoopThread.class.getName(), "Started " + gpsData.isActive() + String.valueOf(isStarted));
						
					// update location (only if not paused, not before the last update point)
					if (msg.obj != null && isStarted.isBool()) {
						// Totals grow only when unpaused and the point is not older than the
						// current segment start; otherwise the previous totals are carried over
						// unchanged.
						if (!isPaused.isBool() && !latestTrackSegmentStartTime.after(gpsData.getDate())) {
							double newDistanceFromStart = 0.0;
							double newTimeFromStart = 0.0;
							double newSpeed = 0.0;
							double newIncline = 0.0;
							double distanceFromPrevPoint = 0.0;
							double timeFromPrevPoint = 0.0;
							newTimeFromStart = previousGPSData.getTimeFromStart();
							timeFromPrevPoint = GPSData.calculateTime(previousGPSData, gpsData);
							newTimeFromStart += timeFromPrevPoint;
							gpsData.setTimeFromStart(newTimeFromStart);
							newDistanceFromStart = previousGPSData.getDistanceFromStart();
							distanceFromPrevPoint = GPSData.calculateDistance(previousGPSData, gpsData);
							newDistanceFromStart += distanceFromPrevPoint; 
							gpsData.setDistanceFromStart(newDistanceFromStart);
							// Speed is the average over the whole action, not the last step:
							// previous totals 120 and 0.5 plus a step of 10 and 0.03 give 130 and
							// 0.53, so speed is 0.53/130; a zero time gives Infinity or NaN rather
							// than an exception.
							newSpeed = newDistanceFromStart / newTimeFromStart;
							gpsData.setSpeed(newSpeed);
							newIncline = GPSData.calculateIncline(previousGPSData, gpsData);
							gpsData.setIncline(newIncline);
						} else {
							// keep the previous distance and time - no new calculations
							gpsData.setDistanceFromStart(previousGPSData.getDistanceFromStart());
							gpsData.setTimeFromStart(previousGPSData.getTimeFromStart());
							// speed settings
							double newSpeed = 0.0;
							newSpeed = gpsData.getDistanceFromStart() / gpsData.getTimeFromStart();
							gpsData.setSpeed(newSpeed);
							
							// incline
							gpsData.setIncline(0);
							
							// put back the message - will restart after 10s
							Message oldGPSDataMessage = new Message();
							// Returning here skips action creation, saving and display, so while
							// paused this thread sends no new point to the screen; the carried
							// totals go forward in the reposted snapshot.
							oldGPSDataMessage.obj = gpsData;
							if (isStarted.isBool() && !isPaused.isBool()) {
								sendMessageDelayed(oldGPSDataMessage, 10000);
								return;
							} else {
								sendMessageDelayed(oldGPSDataMessage, 10000);
								return;
							}
						}
					}

					// start tracking
					if (isStarted.isBool() && !isPaused.isBool() && !isActionCreated) {
						
						// save initial empty action to get correct key
						String currentAction = activityToCallBack.getCurrentAction().trim();
						// Start and end times both begin as now; the empty action is saved first
						// so its database key exists before anything refers to it.
						actionToSave = new Action(new Date(),
								new Date(),
								currentAction,
								0, 0.0, 
								"", 
								null, 
								false);
						actionDBKey = databasePublisher.saveNewAction(actionToSave.getStartTime().getTime(), 
								actionToSave.getEndTime().getTime(),
								""+0 ,
								""+0, 
								currentAction);
						actionToSave.setKey(actionDBKey);
						Log.d(MainCustomisedTabContentFactory.class.getName(), "Action DB Key is " + actionDBKey);
						// Moving the segment start to the action start means only points dated
						// from now on are added to the totals.
						latestTrackSegmentStartTime = actionToSave.getStartTime();
						// track segment
						trackSegmentDBKey = databasePublisher.saveNewTrackSegment(actionToSave.getStartTime().getTime(), 
								actionToSave.getEndTime().getTime(),
								""+0,
								""+0,
								""+0,
								""+actionDBKey,
								""+currentTrackSegmentOrderInAction);
						// The action is queued only after setKey, so the web thread receives it
						// with its local key.
						webConnectionThread.mHandler.sendMessage(Utils.createMessageFromObject(actionToSave, 
								WebConnectionThread.WEB_CONNECTION_THREAD_CONST_TOADDTOSAVE));
						// The first segment is queued for upload too, as Start Again queues the next ones.
						TrackSegment trackSegment = new TrackSegment(actionToSave.getStartTime(), actionToSave.getEndTime(),
								0L, 0.0, null, 0, currentTrackSegmentOrderInAction, false);
						trackSegment.setKey(trackSegmentDBKey);
						webConnectionThread.mHandler.sendMessage(Utils.createMessageFromObject(trackSegment,
								WebConnectionThread.WEB_CONNECTION_THREAD_CONST_TOADDTOSAVE));
						// Without this flag every later iteration would create another action.
						isActionCreated = true;
					}
					
					// update message for display with the latest location
					m.obj = gpsData;

					Log.d(MainLoopThread.class.getName(), "Started "+ isStarted.isBool());
					// send to repository and Views
					// save locations + add to current run queue
					synchronized (gpsData) {
						if (isStarted.isBool() && !isPaused.isBool()) {
							// The first recorded point resets distance to 0, measures time from
							// the action start to the point's date and sets speed to 0, discarding
							// whatever totals the seed or paused messages carried.
							if (isFirstLocationOnceStartedAction) {
								isFirstLocationOnceStartedAction = false;
								gpsData.setDistanceFromStart(0);
								double time = GPSData.calculateTime(actionToSave.getStartTime(), gpsData.getDate());
								gpsData.setTimeFromStart(time);
								// speed setting
								gpsData.setSpeed(0.0);
							}
							// save to new location
							long locationDBKey = databasePublisher.saveNewLocation(gpsData.getLatitude(), gpsData.getLongitude(), ""+gpsData.getAltitude(), 
									""+ gpsData.getIncline(), ""+gpsData.getSpeed(), gpsData.getTimeFromStart(), ""+gpsData.getDistanceFromStart(), 
									gpsData.getDate().getTime(), ""+actionDBKey, ""+currentTrackSegmentOrderInAction,
									activityToCallBack.isMapPrivate());
							Log.d(MainLoopThread.class.getName(), "Location DB Key is " + locationDBKey);
							// A key above 0 is queued for upload; a key of exactly 0 is still
							// shown but not uploaded, and a negative key is neither.
							if (locationDBKey > 0) {
								// saved locally - queue it for sending to the server
								gpsData.setKey(locationDBKey);
								webConnectionThread.mHandler.sendMessage(Utils.createMessageFromObject(gpsData, 
										WebConnectionThread.WEB_CONNECTION_THREAD_CONST_TOADDTOSAVE));
							}
							
							if (locationDBKey >= 0)
								activityToCallBack.getViewUpdateHandler().sendMessage(m);
						}
						if (!isStarted.isBool()) {
							// not recording - only update the screen
							activityToCallBack.getViewUpdateHandler().sendMessage(m);					
						}
					}
					
					// validate if the point location is repeated twice if yes get latest location
					if (previousGPSData != null && gpsData != null && previousGPSData.getLatitude() != null
							&& previousGPSData.getLatitude().equalsIgnoreCase(gpsData.getLatitude())
							&& previousGPSData.getLongitude().equalsIgnoreCase(gpsData.getLongitude())) {
						// Latitude and longitude are strings compared ignoring case; when both
						// match the previous point, an empty message with what 1 goes to the GPS
						// recorder's handler.
						Log.i(MainLoopThread.class.getName(), "GPS location has not changed, unregister/register GPS Updates");
						activityToCallBack.getGpsRecorderLooper().mHandler.sendEmptyMessage(1);
					}
					
					// schedule the next iteration with the current point
					Message oldGPSDataMessage = new Message();
					// Each pass reposts its own snapshot after 10 s, and that snapshot becomes the
					// previous point of the next pass.
					oldGPSDataMessage.obj = gpsData;
					if (isStarted.isBool() && !isPaused.isBool()) {
						sendMessageDelayed(oldGPSDataMessage, 10000);
					} else {
						sendMessageDelayed(oldGPSDataMessage, 10000);
					}
				}
			}
		};
		Log.d(MainLoopThread.class.getName(),"Before Looper.loop()");
		Message firstMessage = new Message();
		// The seed carries distance -1 and what 0, so the first pass takes the normal branch with
		// this placeholder as its previous point.
		GPSData startGPSData = new GPSData();
		startGPSData.setDistanceFromStart(-1);
		firstMessage.obj = startGPSData;
		mHandler.sendMessage(firstMessage);
		// Blocks here handling messages until the Looper is quit by the stop message.
		Looper.loop();
		Log.d(MainLoopThread.class.getName(),"After Looper.loop()");
	}
	
	
	/**
	 * Runs on this thread just before the Looper quits; does nothing unless an action was saved.
	 */
	private void createFinalPage() {
		if (actionDBKey >= 0) {
			GPSData lastReceivedPoint = activityToCallBack.getLastReceivedMessageGPSPoint();
			synchronized (lastReceivedPoint) {
				long distance = (long) (lastReceivedPoint.getDistanceFromStart() * 1000.0);
			}
			// local data is removed only when a network is available
			if (!webServerPublisher.isNoNetwork()) {
				// Local rows are removed only when the server confirms the action and no segment
				// or location remains unsaved; otherwise they stay for a later upload.
				validateAllSavedAndDelete();
			}
		}
	}
	
	private void validateAllSavedAndDelete() {
		Action action = databasePublisher.getActionById(actionDBKey);
		if (action.isSavedOnServer()) {
			ArrayList<GPSData> unsavedLocations = databasePublisher.getUnsavedLocationsByActionId(actionDBKey);
			ArrayList <TrackSegment> unsavedTrackSegments = databasePublisher.getUnsavedTrackSegmentsByActionId(actionDBKey);
			
			// validate if unsaved records exist
			if (unsavedTrackSegments.isEmpty() && unsavedLocations.isEmpty())
				databasePublisher.deleteActionAndLocations(actionDBKey);
		}

	}

	public long getActionDBKey() {
		return actionDBKey;
	}


	/**
	 * Changing it redirects later location saves and the final cleanup to another action.
	 */
	public void setActionDBKey(long actionDBKey) {
		this.actionDBKey = actionDBKey;
	}

	public long getTrackSegmentDBKey() {
		return trackSegmentDBKey;
	}


	public void setTrackSegmentDBKey(long trackSegmentDBKey) {
		this.trackSegmentDBKey = trackSegmentDBKey;
	}

	public int getCurrentTrackSegmentOrderInAction() {
		return currentTrackSegmentOrderInAction;
	}


	/**
	 * Read on the loop thread at each snapshot, so a new order applies only to points taken after
	 * the change.
	 */
	public void setCurrentTrackSegmentOrderInAction(
			int currentTrackSegmentOrderInAction) {
		this.currentTrackSegmentOrderInAction = currentTrackSegmentOrderInAction;
	}

}
