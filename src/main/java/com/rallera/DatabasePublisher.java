package com.rallera;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database access wrapper. New save/retrieval methods and updates should be
 * added to this class if required.
 * Use the singleton method getDatabasePublisher(Context) to get a reference to
 * this class.
 * 
 * Note: This class deals with ids of locations in the DB, not GPSID
 * @see DBAdapter
 */
public class DatabasePublisher {
	private static DatabasePublisher databasePublisher = null;
	
	private DBAdapter database = null;
	
	/**
	 * Private constructor, use singleton method getDatabasePublisher(Context) 
	 * to obtain an instance of this class.
	 * @param ctx the context in which this class is used.
	 * @see DatabasePublisher.getDatabasePublisher
	 */
	private DatabasePublisher(Context ctx) {
		database = new DBAdapter(ctx);
	}
	
	/**
	 * Singleton method to obtain a reference to this class.
	 * @param ctx the context in which you want to use this class.
	 * @return an instance of this class
	 */
	public static DatabasePublisher getDatabasePublisher(Context ctx) {
		// Only the first call's context is passed to DBAdapter; the ctx given on later calls is
		// ignored.
		if(databasePublisher == null) {
			databasePublisher = new DatabasePublisher(ctx);
		}
		
		return databasePublisher;
	}
	
	/**
	 * Save a new action in the database.
	 * @param startTime the start time of the action
	 * @param endTime the end time of the action
	 * @param distance the total distance of the action
	 * @param speed the average speed of the action
	 * @param type the exercise type of the action
	 * @return the database id of the inserted action
	 */
	public long saveNewAction(long startTime, long endTime, String distance, String speed, String type) {
		return database.insertNewAction(startTime, endTime, distance, speed, type);
	}
	
	/**
	 * Mark a previously saved action as successfully saved online. 
	 * @param rowId The database id of the previously saved action. 
	 * @return true if the operation was successful, false otherwise.
	 */
	public boolean updateActionSaved(long rowId) { 
		return database.updateActionSaved(rowId); 
	} 
	
	/**
	 * Mark a previously saved track segment as successfully saved online. 
	 * @param rowId The database id of the previously save track segment.
	 * @return true if the operation was successful, false otherwise.
	 */
	public boolean updateTrackSegmentSaved(long rowId) {
		return database.updateTrackSegmentSaved(rowId);
	}
	
	
	/**
	 * Save a new GPS location for an action in the database. Private 
	 * locations will have their privacy protected by setting their 
	 * latitude, longitude and altitude to 0.
	 * @param latitude The latitude of the new location
	 * @param longitude The longitude of the new location
	 * @param altitude The altitude of the new location as String
	 * @param incline The incline of the new location as String
	 * @param speed The speed of the new location as String
	 * @param time The time of the location from the start of the session.
	 * @param distanceFromStart The distance from the start of the overall 
	 * track/action in kilometres.
	 * @param dateTime The time as a unix time stamp in milliseconds. 
	 * @param actionId The id of the action that the location to insert corresponds to.
	 * @param trackSegmentOrderInAction The order of the track segment that the
	 * location corresponds to.
	 * @param isMapPrivate whether and action should be private, in which case
	 * longitude, latitude and altitude are set to 0. 
	 * @return the database id of the location just inserted, -1 if the insert
	 * failed or the track segment starts after this location.
	 * 
	 */
	public long saveNewLocation(String latitude, String longitude, String altitude, String incline, String speed, double time, String distanceFromStart, long dateTime, String actionId, String trackSegmentOrderInAction, boolean isMapPrivate) {	
		
		// This is parsed first, so a null or non-numeric actionId throws NumberFormatException
		// before anything is read or written.
		long actionIdLong = Long.parseLong(actionId);
		
		// The segment is found by action id and its order in the action, not by row id. When there
		// is no match, nothing is extended and the location is only inserted.
		TrackSegment trackSegment = database.getTrackSegmentsByActionIdAndOrderId(actionIdLong, trackSegmentOrderInAction);
		
		// If the track segment is null, then this is the first point, no need to update the action and current track segment.
		Log.i(DatabasePublisher.class.getName(), "trackSegmentOrderInAction "+trackSegmentOrderInAction+" key " + (trackSegment != null ? trackSegment.getKey() : null));
		if(trackSegment != null) {
			// If the track segment starts after this point, quit
			if(trackSegment.getStartTime().after(new Date(dateTime))) {
				// A location before the segment's start returns -1 with nothing updated or
				// inserted. One at exactly the start time passes, since after() is strict.
				return -1;
			}
			
			// The end time is moved to this location before the speed is worked out. A location at
			// exactly the start time therefore leaves end equal to start and the speed at 0.
			trackSegment.setEndTime(new Date(dateTime));
			
			// distanceFromStart is in km and the segment's start distance is in metres. For
			// example, "2.5" with a segment starting at 1000 m gives 1500 m.
			double trackSegmentDistance = Double.parseDouble(distanceFromStart) * 1000 - trackSegment.getDistanceAtStartOfSegment(); // note, change from km to metres
			double trackSegmentSpeed = 0;
			// divide by zero check
			if(trackSegment.getEndTime().getTime() != trackSegment.getStartTime().getTime()) {
				// Metres * 3600 / milliseconds gives km/h. For example, 1500 m over 600000 ms
				// gives 1500 * 3600 / 600000 = 9, which is then passed through
				// Utils.formatDouble2Digits.
				trackSegmentSpeed = Utils.formatDouble2Digits(trackSegmentDistance * 3600 / (trackSegment.getEndTime().getTime() - trackSegment.getStartTime().getTime()));
			}
			
			// The action gets the total distance rounded to whole metres ("2.5" becomes "2500")
			// and this location's speed string unchanged. The segment gets its distance unrounded,
			// for example "1500.0".
			database.updateActionETimeDistSpeed(actionIdLong, dateTime+"", Math.round(Double.parseDouble(distanceFromStart)*1000)+"", speed);
			database.updateTrackSegmentETimeDistSpeed(trackSegment.getKey(), dateTime+"", trackSegmentDistance+"", trackSegmentSpeed+"");
			
		}
		
		// If it's private, set latitude, longitude and altitude to 0.
		if(isMapPrivate) {
			// The action and segment were already updated above, so even if this insert fails and
			// returns -1, they stay moved to this location's time. Only latitude, longitude and
			// altitude are blanked; incline, speed, time and distance are stored as given.
			return database.insertNewLocation("0", "0", "0", incline, speed, time, distanceFromStart, dateTime+"", actionId, trackSegmentOrderInAction);
		} else {
			return database.insertNewLocation(latitude, longitude, altitude, incline, speed, time, distanceFromStart, dateTime+"", actionId, trackSegmentOrderInAction);
		}
	} 

	/**
	 * Mark a previously saved GPS location as successfully saved online.
	 * @param rowId The database id of the location that was successfully 
	 * saved online. 
	 * @return true if the operation was successful, false otherwise.
	 */
	public boolean updateLocationSaved(long rowId) {
		return database.updateLocationSaved(rowId);
	}

	/**
	 * Retrieves all actions from the database.
	 * @return A list of all actions in the database, null if the query failed.
	 */
	public ArrayList<Action> getAllActions() {
		ArrayList<Action> returnListActions = null;
		// Only android.database.SQLException is caught, and any other exception reaches the
		// caller. A failed query returns null, which callers must tell apart from an empty list.
		try {
			returnListActions = database.getAllActions();
		} catch (SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get all actions thrown exception " + e);
			e.printStackTrace();
		}
		return returnListActions;
	}  
	
	/**
	 * Obtain a single action by database Id.
	 * @param rowId the database Id (not the id online) of the action
	 * @return the retrieved action, null if the query failed.
	 */
	public Action getActionById(long rowId)  {
		Action returnAction = null;
		try {
			returnAction = database.getActionById(rowId);
		} catch (SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get action by Id thrown exception " + e);
			e.printStackTrace();
		}
		return returnAction;
	}

	/**
	 * Get all unsaved GPS location from a specific action. This is useful
	 * if a map has been created with some GPS locations already but these have
	 * not been successfully saved to the online DB yet.
	 * @param actionId the id of the action in the database (<b>not</b> the id 
	 * online)
	 * @return a list of GPSData objects, null if the query failed.
	 */
	public ArrayList<GPSData> getUnsavedLocationsByActionId(long actionId) {
		ArrayList<GPSData> returnUnsavedLocations = null;
		try {
			returnUnsavedLocations = database.getUnsavedLocationsByActionId(actionId);
		} catch (SQLException e){
			System.out.println("Get unsaved locations by action Id thrown exception " + e);
			e.printStackTrace();
		}
		return returnUnsavedLocations;
	}

	/**
	 * Retrieve all locations of an action from the database as a list of
	 * GPSData objects.
	 * @param actionId the database Id of the action that the locations
	 * are to be retrieved from 
	 * @return a list of the retrieved locations, null if the query failed.
	 */
	public ArrayList<GPSData> getLocationsByActionId(long actionId) {
		ArrayList<GPSData> returnLocations = null;
		try {
			returnLocations = database.getLocationsByActionId(actionId);
		} catch (SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get locations by action Id thrown exception " + e);
			e.printStackTrace();
		}
		return returnLocations;
	} 
	
	/**
	 * Obtain unsaved track segments from a specific action. Unsaved means they
	 * have not been successfully uploaded to the online DB.
	 * @param actionId the database Id (and not online GPS Id) of the 
	 * action
	 * @return a list of unsaved track segments, null if the query failed.
	 */
	public ArrayList<TrackSegment> getUnsavedTrackSegmentsByActionId(long actionId) {
		ArrayList<TrackSegment> returnTrackSegments = null;
		try {
			returnTrackSegments = database.getUnsavedTrackSegmentsByActionId(actionId);
		} catch (SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get unsaved track segments by action Id thrown exception " + e);
			e.printStackTrace();
		}
		return returnTrackSegments;
	}
	
	/**
	 * Obtain a specific track segment by its database Id
	 * @param rowId the database Id of the track segment. Note, this is not 
	 * the online id, it is the id of the database.
	 * @return the retrieved track segment, null if the query failed.
	 */
	public TrackSegment getTrackSegmentById(long rowId) {
		TrackSegment returnTrackSegment = null;
		try {
			returnTrackSegment = database.getTrackSegmentsById(rowId);
		} catch (SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get track segment by Id thrown exception " + e);
			e.printStackTrace();
		}
		Log.i(DatabasePublisher.class.getName(), "returnTrackSegment is "+returnTrackSegment);
		
		return returnTrackSegment;
	} 
	
	/**
	 * Get all track segments from a specific action. 
	 * @param actionId The database Id of the action where the track 
	 * segments are required. Note, this is not the id online but the id
	 * in the database.
	 * @return a list of track segments, null if the query failed.
	 */
	public ArrayList<TrackSegment> getTrackSegmentsByActionId(long actionId) {
		ArrayList<TrackSegment> returnTrackSegments = null;
		try {
			returnTrackSegments = database.getTrackSegmentsByActionId(actionId);
		} catch (SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get track segments by action Id thrown exception " + e);
			e.printStackTrace();
		}
		return returnTrackSegments;
	}
	
	/**
	 * Delete a specific action from the database. All locations associated 
	 * with it are deleted as well.  
	 * @param actionId the database Id (not online Id) of the action to delete.
	 */
	public void deleteActionAndLocations(long actionId) {	
		database.deleteActionAndLocations(actionId); 
	}  
	
	/**
	 * Closes the connection to the database.
	 */
	public void close() {
		// This leaves databasePublisher set, so getDatabasePublisher afterwards returns this same
		// instance with the same DBAdapter.
		database.close();
	}

	/**
	 * Save a new track segment in the database.
	 * @param startTime The start time of the new track segment as Unix time stamp in milliseconds.
	 * @param endTime The end time of the new track segment as Unix time stamp in milliseconds.
	 * @param distance The distance covered in this track segment in metres.
	 * @param speed The average speed of the track segment
	 * @param distanceFromStart The distance from the start of the full track at the start of this
	 * track segment, in metres.
	 * @param actionId The id of the action that this track belongs to.
	 * @param orderInAction the order (0,1,2,...) of this track segment in the overall action. 
	 * @return the database id of the inserted track segment
	 */
	public long saveNewTrackSegment(long startTime, long endTime,
			String distance, String speed, String distanceFromStart, String actionId, String orderInAction) {
		return database.insertNewTrackSegment(startTime, endTime, distance, speed, distanceFromStart, actionId, orderInAction);
	} 

	/**
	 * Returns the locations of the segment with the given order in the given action.
	 * trackOrderInAction is that order, not a row id. Returns null if the query failed.
	 */
	public List<GPSData> getLocationsByActionIdAndTrackSegement(long actionId, long trackOrderInAction) {
		ArrayList<GPSData> returnLocations = null;
		
		try {
			returnLocations = database.getLocationsByActionIdAndTrackSegement(actionId, trackOrderInAction);
		} catch(SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get locations by action Id and track segment order thrown exception " + e);
			e.printStackTrace();
		}
		
		return returnLocations;
	}

	/**
	 * Looks up the action and order of the given track segment and returns its
	 * locations; an empty list if either is unknown, null if the query failed.
	 */
	public List<GPSData> getLocationsByTrackSegementId(long trackSegmentId) {
		ArrayList<GPSData> returnLocations = null;
		try {
			// A result of -1 here, or a null segment, gives an empty list rather than null, so
			// null still means only an SQL failure.
			long actionId = database.getActionIdByTrackSegmentId(trackSegmentId);
			TrackSegment trackSegment = database.getTrackSegmentsById(trackSegmentId);
			if(actionId != -1 && trackSegment != null) {
				returnLocations = database.getLocationsByActionIdAndTrackSegement(actionId, trackSegment.getOrderInAction());
			} else {
				returnLocations = new ArrayList<GPSData>();
			}
		} catch (SQLException e){
			Log.e(DatabasePublisher.class.getName(), "Get locations by action Id and track segment order thrown exception " + e);
			e.printStackTrace();
		}
		return returnLocations;
	} 
}
