package com.rallera.service;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.rallera.DatabasePublisher;
import com.rallera.MainLoopThread;
import com.rallera.Utils;
import com.rallera.WebServerPublisher;
import com.rallera.activity.LoginTabActivity;
import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;
import com.rallera.exception.ApplicationWebException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Used to execute in a separate thread the process of saving historic data to the web server
 * 
 *
 */
public class SaveHistoricActionsThread extends Thread {
	//indicates how many locations in a batch.
	private static final int NUMBER_LOCATIONS_IN_BATCH = 10;
	//indicates how many TrackSegments are going to be in a batch
	private static final int NUMBER_TRACKSEGMENTS_IN_BATCH = 10;
	//url to send track segment batches
	public static String SERVER_URL_TRACKSEGMENT_BATCH = "https://tracking-host.example/traingdiary1/saveTrackSegmentBatch";
	//url to send locations to
	public static String SERVER_URL_BATCH = "https://tracking-host.example/traingdiary1/saveLocationBatch";
	//the activity to affect
	private Activity activityToCallBack=null;
	//the database
	private DatabasePublisher database=null;
	//all actions requiring to be saved
	private ArrayList<Action> allActions=null;
	/**
	 * Constructor
	 * @param activityToCallBackP the activity to send progress messages to
	 * @param allActionsP all actions requiring to be saved
	 * @param database the local database
	 */
	public SaveHistoricActionsThread(Activity activityToCallBackP, ArrayList<Action> allActionsP, DatabasePublisher database){
		// activityToCallBackP must be a LoginTabActivity, because every progress message is sent
		// through its view update handler after a cast.
		activityToCallBack=activityToCallBackP;
		this.database=database;
		allActions=allActionsP;
	}
	
	public void run(){
		saveAndDeleteHistoricActions();
	}
	
	/**
	 * Is responsible for saving the local actions to the web server
	 */
	private void saveAndDeleteHistoricActions(){
		//message to send back
		Message dialogUpdateMessage=null;
		//instance of the WebServerPublisher to publish to
		WebServerPublisher webPublisher=WebServerPublisher.getWebServerPublisher();
		//save each action to web server
		Iterator<Action> iterationActions=allActions.iterator();
		// Each action is handled on its own. A failure leaves that action and its data in the
		// local database, and the loop moves on. Handler messages carry a String status, an
		// Integer percentage, or null once all actions are done.
		while (iterationActions.hasNext()){
			Action action=iterationActions.next();
			dialogUpdateMessage=new Message();
			dialogUpdateMessage.obj="Saving action from date "+action.getStartTime();
			((LoginTabActivity)activityToCallBack).getViewUpdateHandler().sendMessage(dialogUpdateMessage);
			ArrayList<GPSData> locations=database.getLocationsByActionId(action.getKey());
			ArrayList<TrackSegment> trackSegments=database.getTrackSegmentsByActionId(action.getKey());
			Log.d(SaveHistoricActionsThread.class.getName(),new Date()+"Will be publishing action with key "+action.getKey());
			boolean allSaved=true;
			//try upon each action to save it, if save successful then remove it, otherwise do not rethrow exception, just disregard
			//it should be tried next time
			try {
				//do publish action
				if (webPublisher.connectToWebServer(MainLoopThread.SERVER_URL_EMPTY_FILE+action.formatForWeb())){
					//start saving locations
					Iterator<GPSData> iterationLocations=locations.iterator();
					// The size is read once for the percentage. The loop body runs only when there
					// is at least one location, so it is never zero there.
					int numberOfLocations=locations.size();
					int counter=0;
					//initialize a batch
					int batchCounter=0;
					// A batch is sent when batchCounter reaches NUMBER_LOCATIONS_IN_BATCH-1. So
					// each full batch carries 9 locations and the last slot stays null. Example:
					// 20 locations go out as batches of 9, 9 and 2.
					GPSData[] batchLocations=new GPSData[NUMBER_LOCATIONS_IN_BATCH];
					while (iterationLocations.hasNext()){
						counter++;
						if (batchCounter==(NUMBER_LOCATIONS_IN_BATCH-1)){
							//save batch
							dialogUpdateMessage=new Message();
							// The percentage counts the location about to be read. With 20
							// locations, the 10th gives 50.
							dialogUpdateMessage.obj=new Integer((int)(counter*100.0/numberOfLocations));
							((LoginTabActivity)activityToCallBack).getViewUpdateHandler().sendMessage(dialogUpdateMessage);
							// With &=, one failure keeps allSaved false while the remaining
							// batches are still sent. Batches already accepted stay in the local
							// database too.
							allSaved&=saveLocationBatch(batchLocations,webPublisher);
							//restart batch
							batchCounter=0;
							// The formatter stops at the first null slot. Entries from the
							// previous batch left behind a shorter final batch would be sent a
							// second time.
							Utils.nullArray(batchLocations);
							//add this location to the new batch
							batchLocations[batchCounter]=iterationLocations.next();
							batchCounter++;
						}else{
							//add to batch
							batchLocations[batchCounter]=iterationLocations.next();
							batchCounter++;
						}
					}
					// Sends the remaining partial batch. Slot 0 is null only when there were no
					// locations, because every send refills it straight away.
					if (batchLocations[0]!=null){
						allSaved&=saveLocationBatch(batchLocations,webPublisher);
					}
					//save all track segments in batches
					int trackSegmentBatchCounter=0;
					TrackSegment[] batchTrackSegments=new TrackSegment[NUMBER_TRACKSEGMENTS_IN_BATCH];
					for (TrackSegment trackSegment:trackSegments){
						// Same sending rule as for locations, so full batches carry 9 track
						// segments. No progress message is sent for them.
						if (trackSegmentBatchCounter==(NUMBER_TRACKSEGMENTS_IN_BATCH-1)){
							//save this batch
							allSaved&=saveTrackSegmentBatch(batchTrackSegments,webPublisher);
							trackSegmentBatchCounter=0;
							Utils.nullArray(batchTrackSegments);
							batchTrackSegments[trackSegmentBatchCounter]=trackSegment;
							trackSegmentBatchCounter++;
						}else{
							batchTrackSegments[trackSegmentBatchCounter]=trackSegment;
							trackSegmentBatchCounter++;
						}
					}
					if (batchTrackSegments[0]!=null){
						allSaved&=saveTrackSegmentBatch(batchTrackSegments,webPublisher);
					}
				}else{
					// The action itself was not accepted, so none of its locations or track
					// segments are sent and it stays local.
					allSaved=false;
				}
				// Local data is removed only after the action and every batch were accepted.
				// Otherwise everything stays for another attempt.
				if (allSaved){
					//delete action and locations from the database as now all should have been saved to the web server
					database.deleteActionAndLocations(action.getKey());			
				}
			} catch (ApplicationWebException e) {
				// The batch helpers catch their own exceptions, so this sees failures from
				// publishing the action itself. The action is kept and the loop continues.
				Log.e(SaveHistoricActionsThread.class.getName(),"Error occurred trying to publish action "+action);
				e.printStackTrace();
			}
		}
		dialogUpdateMessage=new Message();
		// A null obj marks the end of the whole run for the handler. It is sent even when some
		// actions failed.
		dialogUpdateMessage.obj=null;
		((LoginTabActivity)activityToCallBack).getViewUpdateHandler().sendMessage(dialogUpdateMessage);
	}

	/**
	 * Save to the web server any location batches available
	 * @param locationsToSave the locations to be saved to the web server
	 * @param webPublisher the object used to connect to the web server
	 * @return whether operation was successful or not
	 */
	private boolean saveLocationBatch(GPSData[] locationsToSave, WebServerPublisher webPublisher){
		// Returns false on a refused connection or an exception and never throws, so the caller
		// can combine results with &=.
		boolean returnValue=true;
		try {
			//the batch is only saved if the connection to the web server is successful
			if (!webPublisher.connectToWebServer(SERVER_URL_BATCH+formatLocationsBatchForAppEngine(locationsToSave))){
				returnValue=false;
			}
		} catch (ApplicationWebException e) {
			e.printStackTrace();
			//saving locations to webserver failed, try again later
			returnValue=false;
		}
		return returnValue;
	}

	/**
	 * Save to the web server any track segment batches available
	 * @param trackSegmentsToSave the track segments to be saved to the web server
	 * @param webPublisher the object used to connect to the web server
	 * @return whether operation was successful or not
	 */
	private boolean saveTrackSegmentBatch(TrackSegment[] trackSegmentsToSave, WebServerPublisher webPublisher){
		boolean returnValue=true;
		try {
			//the batch is only saved if the connection to the web server is successful
			if (!webPublisher.connectToWebServer(SERVER_URL_TRACKSEGMENT_BATCH+formatTrackSegmentsBatchForAppEngine(trackSegmentsToSave))){
				returnValue=false;
			}
		} catch (ApplicationWebException e) {
			e.printStackTrace();
			//saving track segments to webserver failed, try again later
			returnValue=false;
		}
		return returnValue;
	}

	/**
	 * Formats the locations batch to be saved to the web server.
	 * @param locationsToFormat the locations to save to string
	 * @return the query string holding the batch
	 */
	private String formatLocationsBatchForAppEngine(GPSData[] locationsToFormat){
		StringBuffer latitudes=new StringBuffer();
		StringBuffer longitudes=new StringBuffer();
		StringBuffer altitudes=new StringBuffer();
		StringBuffer inclines=new StringBuffer();
		StringBuffer distances=new StringBuffer();
		StringBuffer speeds=new StringBuffer();
		StringBuffer times=new StringBuffer();
		StringBuffer currentTimes=new StringBuffer();
		StringBuffer orderInTrackSegments=new StringBuffer();
		// The date pattern has no commas, so a formatted time never splits a list entry. A new
		// formatter per call keeps SimpleDateFormat instances unshared between threads.
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		// Stops at the array end or the first null slot, so a partly filled batch sends only its
		// filled entries.
		for (int indexLocations=0;(indexLocations<locationsToFormat.length)&&(locationsToFormat[indexLocations]!=null);indexLocations++){
			// Each parameter is a comma-separated list with one entry per location, all in the
			// same order, so values pair up by position. Two locations give
			// latitude=a1,a2&longitude=b1,b2.
			if (indexLocations!=0){
				latitudes.append(",");
				longitudes.append(",");
				altitudes.append(",");
				inclines.append(",");
				distances.append(",");
				speeds.append(",");
				times.append(",");
				currentTimes.append(",");
				orderInTrackSegments.append(",");
			}
			latitudes.append(locationsToFormat[indexLocations].getLatitude());
			longitudes.append(locationsToFormat[indexLocations].getLongitude());
			altitudes.append(locationsToFormat[indexLocations].getAltitude());
			inclines.append(locationsToFormat[indexLocations].getIncline());
			distances.append(locationsToFormat[indexLocations].getDistanceFromStart());
			speeds.append(locationsToFormat[indexLocations].getSpeed());
			times.append(locationsToFormat[indexLocations].getTimeFromStart());
			currentTimes.append(formatter.format(locationsToFormat[indexLocations].getDate()));
			orderInTrackSegments.append(locationsToFormat[indexLocations].getTrackSegmentOrder());
		}
		//now build up the string
		String returnValue="?latitude="+latitudes+"&longitude="+longitudes+"&altitude="+altitudes+"&incline="+inclines+
		"&distance="+distances+"&speed="+speeds+"&time="+times+"&currentTime="+currentTimes+"&trackSegmentOrder="+orderInTrackSegments;
		return returnValue;
	}

	/**
	 * Formats the trackSegments batch to be sent to the appengine
	 * @param trackSegmentToFormat the track segments to save to string
	 * @return the query string holding the batch
	 */
	private String formatTrackSegmentsBatchForAppEngine(TrackSegment[] trackSegmentToFormat){
		StringBuffer startTimes=new StringBuffer();
		StringBuffer endTimes=new StringBuffer();
		StringBuffer distances=new StringBuffer();
		StringBuffer speeds=new StringBuffer();
		StringBuffer distancesAtStart=new StringBuffer();
		StringBuffer orderInAction=new StringBuffer();
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		// Same layout as the location batch: parallel comma-separated lists, stopping at the first
		// null slot.
		for (int indexTrackSegments=0;(indexTrackSegments<trackSegmentToFormat.length)&&(trackSegmentToFormat[indexTrackSegments]!=null);indexTrackSegments++){
			if (indexTrackSegments!=0){
				startTimes.append(",");
				endTimes.append(",");
				distances.append(",");
				speeds.append(",");
				distancesAtStart.append(",");
				orderInAction.append(",");
			}
			startTimes.append(formatter.format(trackSegmentToFormat[indexTrackSegments].getStartTime()));
			endTimes.append(formatter.format(trackSegmentToFormat[indexTrackSegments].getEndTime()));
			distances.append(trackSegmentToFormat[indexTrackSegments].getDistance());
			speeds.append(trackSegmentToFormat[indexTrackSegments].getSpeed());
			// Only the distance at start is rounded to a whole number, e.g. 12.5 becomes 13. The
			// other values are sent as they are.
			distancesAtStart.append(Math.round(trackSegmentToFormat[indexTrackSegments].getDistanceAtStartOfSegment()));
			orderInAction.append(trackSegmentToFormat[indexTrackSegments].getOrderInAction());
		}
		//now build up the string
		String returnValue="?startTime="+startTimes+"&endTime="+endTimes+"&distance="+distances+"&speed="+speeds+
		"&distanceAtStart="+distancesAtStart+"&orderInAction="+orderInAction;
		return returnValue;
	}
}
