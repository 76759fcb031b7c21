/*
 * Runs a background looper thread that rebuilds the map image for the activity's current track on
 * request. Each refresh loads the track points from DatabasePublisher. It then reads four
 * neighbouring tiles from an offline ZIP archive into the shared byte arrays or, failing that,
 * downloads one static map image into the top-left array, and finally asks the activity to
 * repaint. The caller owns the byte arrays, length holders, zoom and marker array, and this thread
 * writes into them; a length below zero marks an array as holding no usable image. Callers start
 * the thread, wait until mHandler is set, then post the message codes; what -1 ends the loop.
 */
package com.rallera.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rallera.DatabasePublisher;
import com.rallera.OfflineMapManager;
import com.rallera.Utils;
import com.rallera.WebServerPublisher;
import com.rallera.ZIPFileAccessManager;
import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.MainTabActivity;
import com.rallera.data.FileInfosTree;
import com.rallera.data.GPSData;
import com.rallera.data.MapFileRegisterInfo;
import com.rallera.data.Marker;
import com.rallera.data.MutableInt;
import com.rallera.exception.ApplicationWebException;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapDownloadLoopThread extends Thread {
	/**
	 * Assigned only inside run(), so it stays null until the thread has started and prepared its
	 * looper; posting before then fails.
	 */
	public Handler mHandler;
	public final static int AUTO_REFRESH_STOP = 0;
	public final static int AUTO_REFRESH_START = 1;
	public final static int REFRESH_MAP_NOW = 2;
	public final static int REFRESH_MAP_MANUAL = 3;
	private static MapDownloadLoopThread mapDownloadLoopThread = null;
	/**
	 * Four tile buffers, each paired with a MutableInt holding how many bytes are valid; the
	 * length is set to -1 before a buffer is refilled.
	 */
	private byte[] sharedImageArrayTopLeft;
	private MutableInt sharedImageArrayLengthTL;
	private byte[] sharedImageArrayBottomLeft;
	private MutableInt sharedImageArrayLengthBL;
	private byte[] sharedImageArrayTopRight;
	private MutableInt sharedImageArrayLengthTR;
	private byte[] sharedImageArrayBottomRight;
	private MutableInt sharedImageArrayLengthBR;
	private OfflineMapManager mapManager;
	private GPSData sharedGPSData;
	private MutableInt sharedZoom;
	private Marker[] sharedMarkers;
	/**
	 * Lazily filled map-archive register, cleared by cleanZipFiles so the next lookup reloads it.
	 */
	private List<MapFileRegisterInfo> mapFiles = null;
	/**
	 * Point the current refresh centres on: a copy of the message's GPSData, else the newest track
	 * location.
	 */
	protected GPSData centerPoint = null;
	private BaseTabActivity activityToCallBack;
	/**
	 * Open archive cache; getMapTilesZipFileByFileName keeps at most one entry by closing the rest
	 * before opening another.
	 */
	private Map<String, ZIPFileAccessManager> mapTilesZipFiles = new HashMap<String, ZIPFileAccessManager>();
	private boolean autoRefresh = false;
	private static final int AUTO_REFRESH_MSEC = 30000;
	/**
	 * Percent-encoded pipe character, used as the separator inside the static map path and markers
	 * parameters.
	 */
	private static final String PIPE_ENCODED = "%7C";
	public final static String IMAGE_URL = "https://maps.google.com/maps/api/staticmap";
	/**
	 * Caps both the sampled points in the URL path and the markers filled by setupMarkers, so
	 * sharedMarkers needs at least this many entries.
	 */
	public final static int MAX_POINT_IN_PATH = 40;
	/**
	 * Tile zoom at or above which an already open archive is reused when no registered archive
	 * covers the centre.
	 */
	public final static int MIN_ZOOM_ENTIRE_WORLD = 12;
	public final static int TILES_WIDTH = 256;
	public final static int TILES_HEIGHT = 256;
	public final static int MAP_MAX_ZOOM_LEVEL = 17;
	public final static String MAPS_FILE_REGISTER = "mapFilesRegister.txt";
	public final static String ROOT_OF_MAPTILES = "/Traindiary/files/";
	
	private MapDownloadLoopThread(byte[] sharedImageArrayTopLeft, MutableInt sharedImageArrayLengthTL, 
							byte[] sharedImageArrayBottomLeft, MutableInt sharedImageArrayLengthBL,
							byte[] sharedImageArrayTopRight, MutableInt sharedImageArrayLengthTR,
							byte[] sharedImageArrayBottomRight, MutableInt sharedImageArrayLengthBR,
							OfflineMapManager mapManager, GPSData sharedGPSData, MutableInt sharedZoom, Marker[] sharedMarkers, BaseTabActivity activityToCallBack) {
		super();
		
		this.sharedImageArrayTopLeft = sharedImageArrayTopLeft;
		this.sharedImageArrayLengthTL = sharedImageArrayLengthTL;
		this.sharedImageArrayBottomLeft = sharedImageArrayBottomLeft;
		this.sharedImageArrayLengthBL = sharedImageArrayLengthBL;
		this.sharedImageArrayTopRight = sharedImageArrayTopRight;
		this.sharedImageArrayLengthTR = sharedImageArrayLengthTR;
		this.sharedImageArrayBottomRight = sharedImageArrayBottomRight;
		this.sharedImageArrayLengthBR = sharedImageArrayLengthBR;
		
		this.mapManager = mapManager;
		this.sharedGPSData = sharedGPSData;
		this.sharedZoom = sharedZoom;
		this.sharedMarkers = sharedMarkers;
		
		this.activityToCallBack = activityToCallBack;
	}
	
	/**
	 * Returns the existing instance if there is one; in that case the arguments are ignored and
	 * the old shared buffers stay in use.
	 */
	public static MapDownloadLoopThread getMapDownloadLoopThread(byte[] sharedImageArrayTopLeft, MutableInt sharedImageArrayLengthTL, 
																byte[] sharedImageArrayBottomLeft, MutableInt sharedImageArrayLengthBL,
																byte[] sharedImageArrayTopRight, MutableInt sharedImageArrayLengthTR,
																byte[] sharedImageArrayBottomRight, MutableInt sharedImageArrayLengthBR,
																OfflineMapManager mapManager, GPSData sharedGPSData, MutableInt sharedZoom, Marker[] sharedMarkers, BaseTabActivity activityToCallBack) {
		if (mapDownloadLoopThread == null) {
			mapDownloadLoopThread = new MapDownloadLoopThread(sharedImageArrayTopLeft, sharedImageArrayLengthTL,
					sharedImageArrayBottomLeft, sharedImageArrayLengthBL, sharedImageArrayTopRight, sharedImageArrayLengthTR,
					sharedImageArrayBottomRight, sharedImageArrayLengthBR, mapManager, sharedGPSData, sharedZoom, sharedMarkers, activityToCallBack);
		}
		return mapDownloadLoopThread;
	}
	
	/**
	 * Always builds a fresh instance and replaces the static reference; the previous thread is not
	 * stopped or cleaned here.
	 */
	public static MapDownloadLoopThread getNewMapDownloadLoopThread(byte[] sharedImageArrayTopLeft, MutableInt sharedImageArrayLengthTL, 
			byte[] sharedImageArrayBottomLeft, MutableInt sharedImageArrayLengthBL,
			byte[] sharedImageArrayTopRight, MutableInt sharedImageArrayLengthTR,
			byte[] sharedImageArrayBottomRight, MutableInt sharedImageArrayLengthBR,
			OfflineMapManager mapManager, GPSData sharedGPSData, MutableInt sharedZoom, Marker[] sharedMarkers, BaseTabActivity activityToCallBack) {

		mapDownloadLoopThread = null;
		mapDownloadLoopThread = new MapDownloadLoopThread(sharedImageArrayTopLeft, sharedImageArrayLengthTL,
				sharedImageArrayBottomLeft, sharedImageArrayLengthBL, sharedImageArrayTopRight, sharedImageArrayLengthTR,
				sharedImageArrayBottomRight, sharedImageArrayLengthBR, mapManager, sharedGPSData, sharedZoom, sharedMarkers, activityToCallBack);
		
		return mapDownloadLoopThread;
	}
	
	/**
	 * Closes cached archives and drops the buffer, handler and static references so a later
	 * getMapDownloadLoopThread call creates a new instance.
	 */
	public void destroyMapDownloadLoopThread() {
		if (mapDownloadLoopThread != null) {
		    cleanZipFiles();
		    
			sharedImageArrayTopLeft = null;
			sharedImageArrayBottomLeft = null;
			sharedImageArrayTopRight = null;
			sharedImageArrayBottomRight = null;
			
			mapDownloadLoopThread = null;
			mHandler = null;
		}
	}
   
    @Override
    public void run() {
        // Must run before the Handler is built, because the no-argument Handler constructor binds
        // to the calling thread's looper.
        Looper.prepare();

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
            	// A fresh Message is needed for every send, since a Message already handed to the
            	// queue cannot be posted again.
            	Message m = new Message();
                switch (msg.what) {
                // Terminate: closing the archives here keeps file handles from outliving the
                // thread, and quitting the looper lets run() return.
                case -1:
                	//======> terminate
            		cleanZipFiles();
                    Looper.myLooper().quit();
                    break;
                case AUTO_REFRESH_STOP:
                	autoRefresh = false;
                	break;
                // Turns on periodic refresh and triggers an immediate one, passing on msg.obj so
                // the first refresh can centre on the given point.
                case AUTO_REFRESH_START:
                	autoRefresh = true;
                	m.what = REFRESH_MAP_NOW;
                	m.obj = msg.obj;
                    sendMessage(m);
                	break;
                // When the map is private nothing is drawn and nothing is rescheduled, so an
                // auto-refresh chain stops there. The follow-up message carries no obj, so later
                // cycles centre on the newest location.
                case REFRESH_MAP_NOW:
                	if (!activityToCallBack.isMapPrivate()) {
                		refreshMapNow(msg);
                	
                		if (autoRefresh) {
                			m.what = REFRESH_MAP_NOW;
                			sendMessageDelayed(m, AUTO_REFRESH_MSEC);
                		}
                	}
                	break;
                // Same refresh as REFRESH_MAP_NOW, but it never schedules another one.
                case REFRESH_MAP_MANUAL:
                	if (!activityToCallBack.isMapPrivate()) {
                		refreshMapNow(msg);
                	}
                	break;
                }
           }
        };

        Log.d(this.getClass().getName(), "Before Looper.loop()");
        // Blocks here handling messages until the -1 message quits the looper.
        Looper.loop();
        Log.d(this.getClass().getName(), "After Looper.loop()");
    }
    
    /**
     * Builds the query string for the static map service, or returns null when there are no
     * locations. The centre falls back to the last location, S and F markers label the first and
     * last points, and the path lists a sample of the track.
     */
    private String formURLString(ArrayList<GPSData> listLocations, int zoom, GPSData centerPoint) {
    	
    	StringBuffer urlString = new StringBuffer(
   			"?size=" + OfflineMapManager.WINDOW_WIDTH + "x" + OfflineMapManager.WINDOW_HEIGHT +
   			"&maptype=roadmap" +
   			"&sensor=false" +
   			"&zoom=" + zoom);
    	
    	int size = 0;
    	if (listLocations != null) {
    		size = listLocations.size();
    	}
    	
    	if (listLocations != null && size > 0) {
    		GPSData startMarker = listLocations.get(0);
    		GPSData endMarker = listLocations.get(size - 1);
    		
    		StringBuffer path = new StringBuffer("&path=color:0x0000ff" + PIPE_ENCODED + "weight:5");
    		
    		// Sampling stride: indices advance by step+1. For 100 points step is 2, so indices 0,
    		// 3, 6 up to 99 are used (34 points); below 40 points step is 0 and every point is
    		// kept.
    		int step = size / MAX_POINT_IN_PATH;
			DecimalFormat format = new DecimalFormat("#.##########");
			// Starts at -1 so the first location with a non-negative segment order opens a path;
			// each later increase in segment order starts a separate &path polyline.
			int currentTrackSegment = -1;
			for (int indexLocation = 0; indexLocation < size; indexLocation += step+1) {
    			GPSData loc = listLocations.get(indexLocation);
    			if (loc.getTrackSegmentOrder() > currentTrackSegment) {
    				path.append("&path=color:0x0000ff" + PIPE_ENCODED + "weight:5");
    				currentTrackSegment = loc.getTrackSegmentOrder();
    			}
    			path.append(PIPE_ENCODED + format.format(Double.parseDouble(loc.getLatitude())) + "," + format.format(Double.parseDouble(loc.getLongitude())));
    		}
			
			// The last point is appended explicitly because the stride can skip it.
			path.append(PIPE_ENCODED + format.format(Double.parseDouble(endMarker.getLatitude())) + "," + format.format(Double.parseDouble(endMarker.getLongitude())));
    		
			if (centerPoint == null) {
				centerPoint = endMarker;
			}
			
    		
    		urlString.append("&center=" + format.format(Double.parseDouble(centerPoint.getLatitude())) + "," + format.format(Double.parseDouble(centerPoint.getLongitude())));
    		urlString.append("&markers=color:blue" + PIPE_ENCODED + "label:S" + PIPE_ENCODED + Double.parseDouble(startMarker.getLatitude()) + "," + Double.parseDouble(startMarker.getLongitude()));
    		urlString.append("&markers=color:green" + PIPE_ENCODED + "label:F" + PIPE_ENCODED + Double.parseDouble(endMarker.getLatitude()) + "," + Double.parseDouble(endMarker.getLongitude()));
    		urlString.append(path);
    		
    		return urlString.toString();
    	} else {
    		return null;
    	}
    }
    
	public GPSData getSharedGPSData() {
		return sharedGPSData;
	}

	public void setSharedGPSData(GPSData sharedGPSData) {
		this.sharedGPSData = sharedGPSData;
	}
	
	/**
	 * Looks the archive up by the centerPoint field when set, else by sharedGPSData. It returns
	 * the first registered file whose inclusive latitude/longitude box contains that point, e.g. a
	 * box 45..46 by 14..15 matches 45.5,14.2. Returns null when none matches.
	 */
	private String getTilesZipFileNameByGPSData(GPSData endMarker) {
		if (mapFiles == null) {
			//===> read from the activity
			if (activityToCallBack.getFileInfoTree() != null) {
				mapFiles = activityToCallBack.getFileInfoTree().getFlatMapFiles();
			//===> self read locally
			} else {
				mapFiles = Utils.populateMapFiles(activityToCallBack.getApplicationContext());
				FileInfosTree fInfoTree = new FileInfosTree();
				fInfoTree.addAllRecords(mapFiles);
				activityToCallBack.setFileInfoTree(fInfoTree);
			}
		}
		
		double lat = 0.0;
		double lon = 0.0;
		
		if (centerPoint != null) {
			lat = Double.parseDouble(centerPoint.getLatitude());
			lon = Double.parseDouble(centerPoint.getLongitude());
		} else {
			lat = Double.parseDouble(sharedGPSData.getLatitude());
			lon = Double.parseDouble(sharedGPSData.getLongitude());
		}
		
		for (MapFileRegisterInfo fileInfo : mapFiles) {
			if ( fileInfo.getStartLatitude() <= lat && fileInfo.getStartLongitude() <= lon &&
				 fileInfo.getEndLatitude() >= lat && fileInfo.getEndLongitude() >= lon) {
				Log.i(this.getClass().getName(), "Returning zip file: " + fileInfo.getFileName());
				return fileInfo.getFileName();
			}
		}

		Log.i(this.getClass().getName(), "Returing zip file: null");
		return null;
	}
	
	/**
	 * Returns the cached manager for the name, or opens it after closing every other archive. A
	 * null name yields whatever is cached under null. An archive that fails to open throws
	 * FileNotFoundException to the caller.
	 */
	private ZIPFileAccessManager getMapTilesZipFileByFileName(String tileZipFileName) throws FileNotFoundException {
		ZIPFileAccessManager zipFileAccessManager = mapTilesZipFiles.get(tileZipFileName);
		if (zipFileAccessManager == null && tileZipFileName != null) {
			cleanZipFiles();
			mapTilesZipFiles = new HashMap<String, ZIPFileAccessManager>();
			zipFileAccessManager = new ZIPFileAccessManager(tileZipFileName);
			mapTilesZipFiles.put(tileZipFileName, zipFileAccessManager);
		}
		
		return zipFileAccessManager;
	}
	
	/**
	 * Besides closing the archives, it resets mapFiles so the register is read again on the next
	 * lookup.
	 */
	private void cleanZipFiles() {
		if (mapTilesZipFiles != null) {
		    Set<String> keySet = mapTilesZipFiles.keySet();
		    
		    for (String key : keySet) {
		    	ZIPFileAccessManager zipFileAccessManager = mapTilesZipFiles.get(key);
		    	if (zipFileAccessManager != null) {
		    		zipFileAccessManager.close();
		    	}
		    	mapTilesZipFiles.remove(key);
		    }
		    mapFiles = null;
		    mapTilesZipFiles = new HashMap<String, ZIPFileAccessManager>();
		}
		
		System.gc();
	}
		
	
	/**
	 * Runs on the looper thread. It fills the shared buffers under the top-left array's lock, then
	 * always posts REFRESH_SCREEN_NOW to the activity, even after an ApplicationWebException.
	 */
	private void refreshMapNow(Message msg) {
		centerPoint = null;
		// Any other obj, including null, leaves centerPoint null, and the newest track location is
		// used instead.
		if (msg.obj instanceof GPSData) {
			centerPoint = new GPSData();
			GPSData.copy((GPSData)msg.obj, centerPoint);
		}
		
		if (centerPoint != null) {
			activityToCallBack.setCenterPoint(centerPoint);
			Log.i(this.getClass().getName(), " centerPoint.latitude=" + centerPoint.getLatitude() +
					" centerPoint.longitude=" + centerPoint.getLongitude());
		} else {
			Log.i(this.getClass().getName(), " centerPoint is null");
		}
		
		// Held for the whole reload, so any other code locking the same array never sees
		// half-written tiles or markers.
		synchronized (sharedImageArrayTopLeft) {
	      
	        try {
	        	DatabasePublisher databasePublusher = DatabasePublisher.getDatabasePublisher(activityToCallBack.getApplicationContext());
				ArrayList<GPSData> locations = databasePublusher.getLocationsByActionId(activityToCallBack.getActionDBKey());
				
				
				/********************** add last received point from socket and mark as green ************************************/
				GPSData lastGPSData = new GPSData();
				if (this.activityToCallBack instanceof MainTabActivity) {
					GPSData.copy(((MainTabActivity)activityToCallBack).getLastReceivedMessageGPSPoint(), lastGPSData);
					// Adds the last point received by the main activity only when its original
					// latitude is non-zero, so an unset point does not join the track.
					if (lastGPSData.getOrigLatitude() != 0) {
						locations.add(lastGPSData);
					}
				}
				
				/********************* check if tiles have changed */
				String backupTileTLPath = "";
				if (mapManager.getTopLeft() != null && mapManager.getTopLeft().getTilePath() != null) {
					backupTileTLPath = mapManager.getTopLeft().getTilePath();
				}
								
				/******************** read tiles ***********************/
				if (!activityToCallBack.isNotMapLocalCache() && locations.size() > 0) {
					String tileZipFileName = null;
					int mapTileZoom = Utils.googleMapZoomToMapTileZoom(sharedZoom.getIntValue());
					
					try {
						GPSData endMarker = locations.get(locations.size() - 1);
						
						if (centerPoint == null) {
							centerPoint = new GPSData();
							GPSData.copy(endMarker, centerPoint);
							activityToCallBack.setCenterPoint(centerPoint);
						}
						
						mapManager.populateTiles(Double.parseDouble(centerPoint.getLatitude()), Double.parseDouble(centerPoint.getLongitude()), mapTileZoom);
									
						// check if tiles have changed
						if (!backupTileTLPath.equalsIgnoreCase(mapManager.getTopLeft().getTilePath())) {
							Log.i(this.getClass().getName(), "Tiles has changed, will have to read from zip file");
							
							//==> will read new tiles
							sharedImageArrayLengthTL.setIntValue(-1);
							sharedImageArrayLengthBL.setIntValue(-1);
							sharedImageArrayLengthTR.setIntValue(-1);
							sharedImageArrayLengthBR.setIntValue(-1);
							
							if (centerPoint != null) {
								tileZipFileName = getTilesZipFileNameByGPSData(centerPoint);
							} else {
								tileZipFileName = getTilesZipFileNameByGPSData(endMarker);
							}
							
							// Falls back to the one cached archive at tile zoom 12 or above; below
							// that, a missing match leaves the name null.
							if (tileZipFileName == null && mapTileZoom >= MIN_ZOOM_ENTIRE_WORLD && !mapTilesZipFiles.isEmpty()) {
								tileZipFileName = (String)mapTilesZipFiles.keySet().toArray()[0];
							}
							
		        			ZIPFileAccessManager zipFileAccessManager = getMapTilesZipFileByFileName(tileZipFileName);
		        			if (zipFileAccessManager != null) {
			        			int tileReadFromLocalLength;
								// Each length holder receives the count returned by readZipEntity
								// for its quadrant's tile path.
								tileReadFromLocalLength = zipFileAccessManager.readZipEntity(mapManager.getTopLeft().getTilePath(), sharedImageArrayTopLeft);
								sharedImageArrayLengthTL.setIntValue(tileReadFromLocalLength);
			        			tileReadFromLocalLength = zipFileAccessManager.readZipEntity(mapManager.getBottomLeft().getTilePath(), sharedImageArrayBottomLeft);
			        			sharedImageArrayLengthBL.setIntValue(tileReadFromLocalLength);
			        			tileReadFromLocalLength = zipFileAccessManager.readZipEntity(mapManager.getTopRight().getTilePath(), sharedImageArrayTopRight);	        			
			        			sharedImageArrayLengthTR.setIntValue(tileReadFromLocalLength);
			        			tileReadFromLocalLength = zipFileAccessManager.readZipEntity(mapManager.getBottomRight().getTilePath(), sharedImageArrayBottomRight);
			        			sharedImageArrayLengthBR.setIntValue(tileReadFromLocalLength);
		        			}
						} else {
							Log.i(this.getClass().getName(), "Tiles did not changed, will keep image arrays unchanged");
						}
						
						// Markers are recomputed on every offline refresh, whether or not the
						// tiles changed.
						setupMarkers(locations, mapTileZoom);
					
					} catch (FileNotFoundException e) {
						Log.i(this.getClass().getName(), "Zip file " + tileZipFileName + " does not exists");
					}
					
				}
				
				/****************** if no tiles from local archive use google static maps api ***********************/
				if (activityToCallBack.isNotMapLocalCache() ||
					sharedImageArrayLengthTL.getIntValue() < 0 && 
					sharedImageArrayLengthTR.getIntValue() < 0 &&
					sharedImageArrayLengthBL.getIntValue() < 0 &&
				    sharedImageArrayLengthBR.getIntValue() < 0) {
					// The web image fills the whole window in the top-left slot, so its size is
					// forced to the window dimensions.
					mapManager.populateTilesAsTopLeftOnly();

					mapManager.getTopLeft().setBottom_right_x(OfflineMapManager.WINDOW_WIDTH);
					mapManager.getTopLeft().setWidth(OfflineMapManager.WINDOW_WIDTH);
					
					mapManager.getTopLeft().setBottom_right_y(OfflineMapManager.WINDOW_HEIGHT);
					mapManager.getTopLeft().setHeight(OfflineMapManager.WINDOW_HEIGHT);
					
					
					// The service draws the path and markers into the image, so every local marker
					// is reset to an unplaced state.
					for (int indexMarker = 0; indexMarker < sharedMarkers.length; indexMarker++) {
	    				sharedMarkers[indexMarker].setX(-1);
	    				sharedMarkers[indexMarker].setY(-1);
	    				
	    				sharedMarkers[indexMarker].setWhichTile(OfflineMapManager.Position.NOT_SET);
	    				sharedMarkers[indexMarker].setTrackSegmentNumber(-1);
	    			}
						
					String url = formURLString(locations, sharedZoom.getIntValue(), centerPoint);
					Log.d(this.getClass().getName(), "URL: " + IMAGE_URL + url);
					
					// Cleared before the download so the buffer reads as empty while it is being
					// overwritten.
					sharedImageArrayLengthTL.setIntValue(-1);
					
					int length = WebServerPublisher.getWebServerPublisher().readImage(IMAGE_URL + url, sharedImageArrayTopLeft);
					sharedImageArrayLengthTL.setIntValue(length);
				}
				
				
			} catch (ApplicationWebException e) {
				e.printStackTrace();
			}	
		}
        
        Message refreshScreenMessage = new Message();
        refreshScreenMessage.what = BaseTabActivity.REFRESH_SCREEN_NOW;
        activityToCallBack.getCommonViewUpdateHandler().sendMessage(refreshScreenMessage);
	}

	/**
	 * Fills sharedMarkers with up to 40 points: a sparse sample of the early track, then every
	 * point of the tail, then the last point once more if room remains; unused slots are marked
	 * NOT_SET.
	 */
	private void setupMarkers(ArrayList<GPSData> locations, int mapTileZoom) {
		int markerIndex = 0;
		int lastLocationUsed = -1;
		// For 100 locations step is 90/30+1 = 4, so indices 0 to 88 give 23 markers. For 5
		// locations the negative quotient truncates to 0, so step is 1 and the sampling loop does
		// not run.
		int step = ((locations.size() - 10) / (MAX_POINT_IN_PATH-10))+1;
		
		if (step > 0) {
			for (int locationsIndex = 0; locationsIndex < locations.size() - 10; locationsIndex += step) {
				GPSData location = locations.get(locationsIndex);
				lastLocationUsed = locationsIndex;
				
				Utils.setMarker(
						Double.parseDouble(location.getLatitude()),
						Double.parseDouble(location.getLongitude()),
						mapTileZoom,
						location.getTrackSegmentOrder(),
						sharedMarkers[markerIndex],
						mapManager);
				
				markerIndex++;
			}
		}
		
		// Moves the tail start forward when the rest would not fit. For 400 locations sampling
		// stops at 378 with 28 markers; 22 points remain but only 12 slots do, so the tail starts
		// at 388 and fills exactly 40.
		if (locations.size() - lastLocationUsed > (MAX_POINT_IN_PATH - markerIndex)) {
			lastLocationUsed = locations.size() - MAX_POINT_IN_PATH + markerIndex - 1;
		} 
		
		for (int locationsIndex = lastLocationUsed+1; locationsIndex < locations.size(); locationsIndex++) {
			GPSData location = locations.get(locationsIndex);			
			
			Utils.setMarker(
					Double.parseDouble(location.getLatitude()),
					Double.parseDouble(location.getLongitude()),
					mapTileZoom,
					location.getTrackSegmentOrder(),
					sharedMarkers[markerIndex],
					mapManager);
			
			markerIndex++;
		}

		
		// With 100 locations the tail covers 89 to 99, reaching 34 markers, so the last location
		// is set a second time as marker 35.
		if (markerIndex < MAX_POINT_IN_PATH) {
			GPSData location = locations.get(locations.size() - 1);
			
			Utils.setMarker(
					Double.parseDouble(location.getLatitude()),
					Double.parseDouble(location.getLongitude()),
					mapTileZoom,
					location.getTrackSegmentOrder(),
					sharedMarkers[markerIndex],
					mapManager);
			
			markerIndex++;
		}
		
		// The remaining slots are marked NOT_SET so markers left over from an earlier, longer
		// track are not shown.
		for (int ind = markerIndex; ind < MAX_POINT_IN_PATH; ind++) {
        	sharedMarkers[ind].setWhichTile(OfflineMapManager.Position.NOT_SET);
        }
	}

}
