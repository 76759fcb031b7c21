/*
 * Stores a training diary in a local SQLite database of three tables: Action rows for whole
 * sessions, TrackSegment rows that split a session, and Location rows for single GPS fixes that
 * point at both. A nested SQLiteOpenHelper builds the schema on first use and migrates older
 * databases step by step to version 3. The adapter opens a writable connection when constructed,
 * and every insert, query, update and delete goes through that one db field. Queries turn cursor
 * rows into Action, TrackSegment and GPSData objects by reading columns at the INDEX positions,
 * and the update methods set each row's saved_on_server flag to 1.
 */
package com.rallera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Owns one helper and one open database handle; callers build it with a Context, call the data
 * methods, then close(), and must call open() before using it again after close().
 */
public class DBAdapter 
{
	private static final String DATABASE_TABLE_ACTION = "Action";
	private static final String DATABASE_TABLE_LOCATION = "Location";
	private static final String DATABASE_TABLE_TRACK_SEGMENT = "TrackSegment";
	/**
	 * File name SQLiteOpenHelper uses on the device; changing it makes the helper create a new,
	 * empty database instead of reading the existing one.
	 */
	private static final String DATABASE_NAME = "traindiary";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored number as oldVersion, so
	 * each new version needs its own oldVersion block there.
	 */
	private static final int DATABASE_VERSION = 3;
	public static final String KEY1_ROWID = "_id";
	public static final String KEY1_START_TIME = "start_time";
    public static final String KEY1_END_TIME = "end_time";
    public static final String KEY1_DISTANCE = "distance";
    public static final String KEY1_SPEED = "speed";
    public static final String KEY1_DESCRIPTION = "description";
	public static final String KEY1_SAVED_ON_SERVER = "saved_on_server";
    
	/**
	 * Positions within the projection arrays that getAllActions and getActionById pass to query,
	 * not within the table; both arrays list their columns in exactly this order, so reordering
	 * one side breaks every read.
	 */
	public static final int INDEX1_ROWID = 0;
	public static final int INDEX1_START_TIME = 1;
    public static final int INDEX1_END_TIME = 2;
    public static final int INDEX1_DISTANCE = 3;
    public static final int INDEX1_SPEED = 4;
    public static final int INDEX1_DESCRIPTION = 5;
    public static final int INDEX1_SAVED_ON_SERVER = 6;
    
	//Location table
	public static final String KEY2_ACTION_ID = "Action_id";
    public static final String KEY2_ROWID = "_id";
    public static final String KEY2_LATITUDE = "latitude";
    public static final String KEY2_LONGITUDE = "longitude";
    public static final String KEY2_ALTITUDE="altitude";
    public static final String KEY2_INCLINE="incline";
    public static final String KEY2_SPEED = "speed";
    public static final String KEY2_TIME = "time";
    public static final String KEY2_DISTANCE_FROM_START = "distanceFromStart";
    public static final String KEY2_DATETIME = "date_time";
	public static final String KEY2_SAVED_ON_SERVER = "saved_on_server";
	public static final String KEY2_TRACK_SEGMENT_ID = "TrackSegment_id";

    
	/**
	 * Positions within the Location query projections, not the CREATE TABLE order, where altitude
	 * follows longitude; index 10 exists only in the projections that list eleven columns, and
	 * getUnsavedLocationsByActionId lists ten.
	 */
	public static final int INDEX2_ROWID = 0;
	public static final int INDEX2_LATITUDE = 1;
  public static final int INDEX2_LONGITUDE = 2;
  public static final int INDEX2_SPEED = 3;
  public static final int INDEX2_TIME = 4;
  public static final int INDEX2_DISTANCE_FROM_START = 5;
  public static final int INDEX2_DATETIME = 6;
	public static final int INDEX2_ALTITUDE=7;
	public static final int INDEX2_INCLINE=8;
	public static final int INDEX2_TRACK_SEGMENT_ID = 9;
  public static final int INDEX2_SAVED_ON_SERVER = 10;
    
  /**
   * Action_id holds the _id of the Action this segment belongs to.
   */
  public static final String KEY3_ACTION_ID = "Action_id";
  public static final String KEY3_SPEED = "speed";
  public static final String KEY3_DISTANCE = "distance";
	public static final String KEY3_START_TIME = "start_time";
  public static final String KEY3_END_TIME = "end_time";
	public static final String KEY3_ROWID = "_id";
  public static final String KEY3_DISTANCE_AT_START = "distanceAtStart";
  public static final String KEY3_ORDER_IN_ACTION = "order_in_action";
  public static final String KEY3_SAVED_ON_SERVER = "saved_on_server";

  /**
   * Projection positions again: order_in_action sits at 6 here although the table declares it
   * after saved_on_server, because the queries list it before the flag.
   */
  public static final int INDEX3_ROWID = 0;
  public static final int INDEX3_START_TIME = 1;
	public static final int INDEX3_END_TIME = 2;
  public static final int INDEX3_DISTANCE = 3;
  public static final int INDEX3_SPEED = 4;
  public static final int INDEX3_DISTANCE_AT_START = 5;
  public static final int INDEX3_ORDER_IN_ACTION = 6;
	public static final int INDEX3_SAVED_ON_SERVER = 7;

    /**
     * NUMERIC affinity makes SQLite store text such as a distance passed as a String as a number
     * whenever the text parses as one.
     */
    private static final String DATABASE_TABLE1_CREATE =
      "CREATE TABLE Action (" +
              KEY1_ROWID+ " INTEGER PRIMARY KEY autoincrement," +
              KEY1_START_TIME + " NUMERIC, " +
              KEY1_END_TIME + " NUMERIC, " +
              KEY1_DISTANCE + " NUMERIC, " +
              KEY1_SPEED + " NUMERIC, " +
              KEY1_DESCRIPTION + " TEXT, " + 
					    KEY1_SAVED_ON_SERVER + " NUMERIC" +
      ");";  
    
    /**
     * Schema for a fresh install; databases upgraded from versions 1 and 2 get altitude, incline
     * and TrackSegment_id from the ALTER statements below instead.
     */
    private static final String DATABASE_TABLE2_CREATE =
        "CREATE TABLE Location (" +
                KEY2_ROWID + " INTEGER PRIMARY KEY autoincrement, " +
                KEY2_LATITUDE + " NUMERIC(15,10), " +
                KEY2_LONGITUDE + " NUMERIC(15,10), " +
                KEY2_ALTITUDE+ " NUMERIC(15,10), " +
                KEY2_INCLINE+ " NUMERIC(15,10), " +
                KEY2_SPEED + " NUMERIC, " +
                KEY2_TIME + " NUMERIC, " +
                KEY2_DISTANCE_FROM_START+" NUMERIC, " +
                KEY2_DATETIME+" NUMERIC, " +
                KEY2_ACTION_ID+" NUMERIC, " +
        		KEY2_SAVED_ON_SERVER+" NUMERIC, " +
        		KEY2_TRACK_SEGMENT_ID+" NUMERIC, " +
                "FOREIGN KEY ("+KEY2_ACTION_ID+") REFERENCES "+
                DATABASE_TABLE_ACTION+"("+KEY1_ROWID + ")"+", " +
                "FOREIGN KEY ("+KEY2_TRACK_SEGMENT_ID+") REFERENCES "+
                DATABASE_TABLE_TRACK_SEGMENT+"("+KEY3_ROWID + ")"+
        ");";  

    /**
     * Run both by onCreate and by the upgrade to version 3, so a change to the segment schema
     * affects new and migrated databases alike.
     */
    private static final String DATABASE_TABLE3_CREATE =
        "CREATE TABLE TrackSegment (" +
				KEY3_ROWID + " INTEGER PRIMARY KEY autoincrement," +
				KEY3_START_TIME + " NUMERIC, " +
				KEY3_END_TIME + " NUMERIC, " +
				KEY3_DISTANCE + " NUMERIC, " +
				KEY3_SPEED + " NUMERIC, " +
				KEY3_DISTANCE_AT_START + " NUMERIC, " +
				KEY3_SAVED_ON_SERVER + " NUMERIC, " +
				KEY3_ORDER_IN_ACTION + " NUMERIC, " +
				KEY3_ACTION_ID + " NUMERIC, " +
				"FOREIGN KEY ("+KEY3_ACTION_ID+") REFERENCES "+
				DATABASE_TABLE_ACTION+"("+KEY1_ROWID + ")"+
        ");";

	/**
	 * ADD COLUMN appends the column to the end of the table, so upgraded Location tables have a
	 * different physical column order than fresh ones; every query here selects columns by name,
	 * which keeps that difference harmless.
	 */
	private static final String DATABASE_TABLE2_UPDATE_1=
		"ALTER TABLE Location ADD COLUMN altitude NUMERIC(15,10);";
	private static final String DATABASE_TABLE2_UPDATE_2=
		"ALTER TABLE Location ADD COLUMN incline NUMERIC(15,10);";
	/**
	 * Adds the link to TrackSegment for databases that predate version 3.
	 */
	private static final String DATABASE_TABLE2_UPDATE_VERSION3_1=
		"ALTER TABLE Location ADD COLUMN TrackSegment_id NUMERIC;";

    private final Context context; 
    private DatabaseHelper DBHelper;
    /**
     * Handle shared by every data method; set in the constructor and set again by open().
     */
    private SQLiteDatabase db;
 
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * @param ctx the Context within which to work
     */
    public DBAdapter(Context ctx) 
    {
        // Opening here means onCreate or onUpgrade runs inside the constructor on first use, and
        // getWritableDatabase throws if the file can be neither opened nor created.
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
        this.db = DBHelper.getWritableDatabase();
    }
           
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            // A null cursor factory makes the framework use its default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	// Each CREATE sits in its own try so a failure in one table is logged and the others
        	// are still attempted; since the exception is swallowed, onCreate returns normally and
        	// the helper records the database as version 3.
        	try
        	{  
        		// Action is created first because Location and TrackSegment both declare foreign
        		// keys to it.
        		db.execSQL(DATABASE_TABLE1_CREATE);
        		Log.i(DBAdapter.class.getName(), "Database Table1(Action) created successfully");
        	}
        	catch(SQLException e)
        	{
        		Log.w(DBAdapter.class.getName(), "Database Table1(Action) created with error");
        		e.printStackTrace();
        	}

        	try
        	{  
        		// Location declares a foreign key to TrackSegment, which is created just after;
        		// SQLite accepts a reference to a table that does not exist yet.
        		db.execSQL(DATABASE_TABLE2_CREATE);
        		Log.i(DBAdapter.class.getName(), "Database Table2(Location) created successfully");
        	}
        	catch(SQLException e)
        	{
        		Log.w(DBAdapter.class.getName(), "Database Table2(Location) created with error");
        		e.printStackTrace();
        	}

       		try{  
       			   db.execSQL(DATABASE_TABLE3_CREATE);
       			   Log.i(DBAdapter.class.getName(), "Database Table3(TrackSegment) created successfully");
       		}
       		catch(SQLException e){
       			Log.w(DBAdapter.class.getName(), "Database Table3(TrackSegment) created with error");
       			e.printStackTrace();
       		}
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
        int newVersion) 
        {
        	// The blocks below are separate ifs, not else-ifs, so they run cumulatively: from
        	// version 1 both run in order, from version 2 only the second.
        	Log.i(DBAdapter.class.getName(), "onUpgrade was called with parameters: oldVersion "+oldVersion+" newVersion "+newVersion);

        	// Version 1 tables lack altitude and incline; each ALTER has its own try so one
        	// failing does not stop the other.
        	if (oldVersion<2) {
        		try{  
        			db.execSQL(DATABASE_TABLE2_UPDATE_1);
        			Log.i(DBAdapter.class.getName(), "Database Table2(Location) upgraded(adding altitude) successfully");
        		}
        		catch(SQLException e){
        			Log.w(DBAdapter.class.getName(), "Database Table2(Location) upgraded(adding altitude) with error");
        			e.printStackTrace();
        		}

     		   	try{  
     			   db.execSQL(DATABASE_TABLE2_UPDATE_2);
     			   Log.i(DBAdapter.class.getName(), "Database Table2(Location) upgraded(adding incline) successfully");
     		   }
     		   catch(SQLException e){
        			Log.w(DBAdapter.class.getName(), "Database Table2(Location) upgraded(adding incline) with error");
     			   e.printStackTrace();
     		   }
        	}
        	// Version 2 databases lack the TrackSegment table and the Location column that points
        	// at it.
        	if (oldVersion<3) {
        		try{  
        			// The table is created before the column that references it is added.
        			db.execSQL(DATABASE_TABLE3_CREATE);
        			Log.i(DBAdapter.class.getName(), "Database Table3(TrackSegment) created successfully");
        		}
        		catch(SQLException e){
        			Log.w(DBAdapter.class.getName(), "Database Table3(TrackSegment) created with error");
        			e.printStackTrace();
        		}
        		try{  
        			db.execSQL(DATABASE_TABLE2_UPDATE_VERSION3_1);
        			Log.i(DBAdapter.class.getName(), "Database Table2(Location) upgraded successfully");
        		}
        		catch(SQLException e){
       				Log.w(DBAdapter.class.getName(), "Database Table2(Location) upgraded with error");
        			e.printStackTrace();
        		}
       					
        	}        	
       }
    }    
    
    /**
     * Open the database connection.
     * @return this (self reference, allowing this to be chained in an 
     * initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DBAdapter open() throws SQLException 
    {
    	this.db = DBHelper.getWritableDatabase();
        return this;
    }
 
    /**
     * Closes the database the helper opened, which is the db field, so any later data call fails
     * until open() runs.
     */
    public void close() 
    {
        DBHelper.close();
    }
    /**
     * Returns the new row's _id, or -1 when SQLiteDatabase.insert fails; saved_on_server is not
     * put, so the new row holds NULL there.
     */
    public long insertNewAction(long startTime, long endTime, String distance, String speed, String type) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY1_START_TIME, startTime);
        initialValues.put(KEY1_END_TIME, endTime);
        initialValues.put(KEY1_DISTANCE, distance);
        initialValues.put(KEY1_DESCRIPTION, type);
        
        return db.insert(DATABASE_TABLE_ACTION, null, initialValues);
    }
    
    /**
     * Values arrive as Strings and are stored through NUMERIC affinity, so "47.5" lands as a
     * number; saved_on_server is not put and stays NULL.
     */
    public long insertNewLocation(String latitude, String longitude, String altitude, String incline, String speed, double time, String distanceFromStart, String dateTime, String actionId, String trackSegmentId) 
    {	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY2_LATITUDE, latitude);
    	initialValues.put(KEY2_LONGITUDE, longitude);
	    initialValues.put(KEY2_ALTITUDE, altitude);
	    initialValues.put(KEY2_INCLINE, incline);
    	initialValues.put(KEY2_SPEED, speed);
    	initialValues.put(KEY2_TIME, time);
    	initialValues.put(KEY2_DATETIME, dateTime);
    	initialValues.put(KEY2_DISTANCE_FROM_START, distanceFromStart);
    	initialValues.put(KEY2_ACTION_ID, actionId);
	    initialValues.put(KEY2_TRACK_SEGMENT_ID, trackSegmentId);
	    return db.insert(DATABASE_TABLE_LOCATION, null, initialValues);
    }

    /**
     * Returns the new _id or -1; orderInAction is the value getTrackSegmentsByActionIdAndOrderId
     * later looks a segment up by.
     */
    public long insertNewTrackSegment(long startTime, long endTime, String distance, String speed, String distanceAtStart, String actionId, String orderInAction)
    {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY3_START_TIME, startTime);
      initialValues.put(KEY3_END_TIME, endTime);
    	initialValues.put(KEY3_DISTANCE, distance);
      initialValues.put(KEY3_DISTANCE_AT_START, distanceAtStart);
    	initialValues.put(KEY3_ACTION_ID, actionId);
      initialValues.put(KEY3_ORDER_IN_ACTION, orderInAction);
      return db.insert(DATABASE_TABLE_TRACK_SEGMENT, null, initialValues);
    }

    /**
     * The id is a long concatenated into the WHERE clause; the result is true only when at least
     * one row matched and was removed.
     */
    public boolean deleteAction(long rowId) 
    {  	
    	return db.delete(DATABASE_TABLE_ACTION,  KEY1_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteLocation(long rowId) 
    {  	
    	return db.delete(DATABASE_TABLE_LOCATION,  KEY2_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteTrackSegment(long rowId) 
    {    	
    	return db.delete(DATABASE_TABLE_TRACK_SEGMENT,  KEY3_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Removes child rows before the parent so no Location or TrackSegment row is left pointing at
     * a deleted Action; each deletion's boolean result is not checked.
     */
    public void deleteActionAndLocations(long actionId)
    {
    	// Loads the full GPSData objects only to get their keys, then deletes each Location row by
    	// its own _id.
    	ArrayList<GPSData> locationsToDelete = getLocationsByActionId(actionId);
    	Iterator<GPSData> iteratorLocations = locationsToDelete.iterator();
    	while (iteratorLocations.hasNext()) {
    		  long locationKey = iteratorLocations.next().getKey();
    		   	Log.i(DBAdapter.class.getName(), "Deleting location with the key "+locationKey);
    		   	this.deleteLocation(locationKey);
    	}
    	ArrayList<TrackSegment> trackSegmentsToDelete = getTrackSegmentsByActionId(actionId);
    	for (TrackSegment trackSegement: trackSegmentsToDelete){
    	    long trackSegmentKey = trackSegement.getKey();
    		    Log.i(DBAdapter.class.getName(), "Deleting TrackSegment with the key "+trackSegmentKey);
    		  	this.deleteTrackSegment(trackSegmentKey);
    	}
    	Log.i(DBAdapter.class.getName(), "Deletion Action with the action id "+actionId);
    	// Runs last, after both child sets are gone.
    	this.deleteAction(actionId);
    }

    /**
     * Deletes every Location row of the action in one statement and returns true when at least one
     * went.
     */
    public boolean deleteLocationsByActionId(long actionId) 
    {
    	return db.delete(DATABASE_TABLE_LOCATION,  KEY2_ACTION_ID + "=" + actionId, null) > 0;
    }    

    /**
     * In SQL a NULL flag never equals 0, so rows inserted without a saved_on_server value do not
     * match this filter.
     */
    public Cursor getUnsavedActions() throws SQLException 
    {
    	Cursor mCursor =
    			db.query(DATABASE_TABLE_ACTION, new String[] {
    					KEY1_ROWID,
    					KEY1_START_TIME,
    					KEY1_END_TIME,
    					KEY1_DISTANCE,
    					KEY1_SPEED,
    					KEY1_DESCRIPTION,
    					KEY1_SAVED_ON_SERVER},
                        KEY1_SAVED_ON_SERVER+"=0", null,
                        null, null, null);
         if (mCursor != null) {
             mCursor.moveToFirst();
         }
         mCursor.close();

         return mCursor;
    }

    /**
     * Returns an empty list when the table has no rows, because moveToFirst is false and the loop
     * is skipped.
     */
    public ArrayList<Action> getAllActions() throws SQLException 
    {
    	Cursor mCursor =
    			db.query(DATABASE_TABLE_ACTION, new String[] {
    					KEY1_ROWID,
	                    KEY1_START_TIME,
	                    KEY1_END_TIME,
	                    KEY1_DISTANCE,
	                    KEY1_SPEED,
	                    KEY1_DESCRIPTION,
	                    KEY1_SAVED_ON_SERVER},
                        null, null,
                        null, null, null);
         ArrayList<Action> listActions = new ArrayList<Action>();
         if (mCursor != null && mCursor.moveToFirst()) {
        	  do {
        		  Log.d(DBAdapter.class.getName(), "mCursor.getString(INDEX1_START_TIME) "+mCursor.getString(INDEX1_START_TIME)
        				  +" mCursor.getString(INDEX1_END_TIME) "+mCursor.getString(INDEX1_END_TIME)
        				  +" mCursor.getString(INDEX1_DISTANCE) "+mCursor.getString(INDEX1_DISTANCE)
        				  +" mCursor.getString(INDEX1_SPEED) "+mCursor.getString(INDEX1_SPEED)
        				  +" mCursor.getString(INDEX1_DESCRIPTION)"+mCursor.getString(INDEX1_DESCRIPTION)
        				  +" mCursor.getString(INDEX1_SAVED_ON_SERVER)"+mCursor.getString(INDEX1_SAVED_ON_SERVER));
        		  // A NULL flag leaves the value 0, which maps to false; a stored 1 parses to 1
        		  // and maps to true.
        		  int savedOnServerInt = 0;
        		  if (mCursor.getString(INDEX1_SAVED_ON_SERVER)!=null)
        			  savedOnServerInt =Integer.parseInt(mCursor.getString(INDEX1_SAVED_ON_SERVER));
        		  // The stored start and end values are used as epoch milliseconds for
        		  // java.sql.Date; getLong on a stored real truncates the distance, so 1234.7
        		  // becomes 1234.
        		  Action action = new Action(new Date(mCursor.getLong(INDEX1_START_TIME)), new Date(mCursor.getLong(INDEX1_END_TIME)),
        				  mCursor.getString(INDEX1_DESCRIPTION), mCursor.getLong(INDEX1_DISTANCE),
        				  mCursor.getDouble(INDEX1_SPEED), "", null, savedOnServerInt != 0);
        		  // The key comes from the row, so the object can later be passed to the update
        		  // and delete methods.
        		  action.setKey(mCursor.getLong(INDEX1_ROWID));
        		  listActions.add(action);
        	   } while (mCursor.moveToNext());
        }
        mCursor.close();

         return listActions;
    }

    /**
     * Reads only the first row the _id filter returns and sets the key from the argument rather
     * than from the cursor.
     */
    public Action getActionById(long rowId) throws SQLException 
    {
    	Cursor mCursor =
    			db.query(DATABASE_TABLE_ACTION, new String[] {
    					KEY1_ROWID,
	                    KEY1_START_TIME,
	                    KEY1_END_TIME,
	                    KEY1_DISTANCE,
	                    KEY1_SPEED,
	                    KEY1_DESCRIPTION,
	                    KEY1_SAVED_ON_SERVER},
                        KEY1_ROWID+"=" + rowId, null,
                        null, null, null);
         Action action = null;
         if (mCursor != null) {
             mCursor.moveToFirst();
             Log.d(DBAdapter.class.getName(), "mCursor.getString(INDEX1_START_TIME) "+mCursor.getString(INDEX1_START_TIME)
     				  +" mCursor.getString(INDEX1_END_TIME) "+mCursor.getString(INDEX1_END_TIME)
     				  +" mCursor.getString(INDEX1_DISTANCE) "+mCursor.getString(INDEX1_DISTANCE)
     				  +" mCursor.getString(INDEX1_SPEED) "+mCursor.getString(INDEX1_SPEED)
     				  +" mCursor.getString(INDEX1_DESCRIPTION)"+mCursor.getString(INDEX1_DESCRIPTION)
     				  +" mCursor.getString(INDEX1_SAVED_ON_SERVER)"+mCursor.getString(INDEX1_SAVED_ON_SERVER));
             
             // Here any nonzero stored flag counts as saved, not only 1; NULL stays false.
             boolean savedOnServer = false;
             if (mCursor.getString(INDEX1_SAVED_ON_SERVER)!=null)
            	 savedOnServer = (Integer.parseInt(mCursor.getString(INDEX1_SAVED_ON_SERVER))==0?false:true);
             
             action = new Action(new Date(mCursor.getLong(INDEX1_START_TIME)), new Date(mCursor.getLong(INDEX1_END_TIME)),
     				  mCursor.getString(INDEX1_DESCRIPTION), mCursor.getLong(INDEX1_DISTANCE),
     				  mCursor.getDouble(INDEX1_SPEED), "", null, savedOnServer);
     		  action.setKey(rowId);
         }
         mCursor.close();   	

         return action;
    }    
        
    /**
     * Both conditions must hold: flag exactly 0 and the given action; latitude and longitude are
     * read back with getString, so they keep SQLite's text form of the stored number.
     */
    public ArrayList<GPSData> getUnsavedLocationsByActionId(long actionId) throws SQLException
    {
      	Cursor mCursor =
    			db.query(DATABASE_TABLE_LOCATION, new String[] {
    					KEY2_ROWID,
    					KEY2_LATITUDE,
    					KEY2_LONGITUDE,
    					KEY2_SPEED,
    					KEY2_TIME,
    					KEY2_DISTANCE_FROM_START,
    					KEY2_DATETIME,
    					KEY2_ALTITUDE,
    					KEY2_INCLINE,
              KEY2_TRACK_SEGMENT_ID
    					},
                        KEY2_SAVED_ON_SERVER+"=0 AND "+KEY2_ACTION_ID + " = " + actionId, null,
                        null, null, null);
         ArrayList<GPSData> locations = new ArrayList<GPSData>();
         if (mCursor != null && mCursor.moveToFirst()) {
        	  do {
        			  GPSData gpsData = new GPSData();
        			  gpsData.setKey(mCursor.getInt(INDEX2_ROWID));
							  gpsData.setLatitude(mCursor.getString(INDEX2_LATITUDE));
       				  gpsData.setLongitude(mCursor.getString(INDEX2_LONGITUDE));
        			  gpsData.setSpeed(mCursor.getDouble(INDEX2_SPEED));
        			  gpsData.setTimeFromStart(mCursor.getDouble(INDEX2_TIME));
        			  gpsData.setDistanceFromStart(mCursor.getDouble(INDEX2_DISTANCE_FROM_START));
        			  gpsData.setDate(new Date(mCursor.getLong(INDEX2_DATETIME)));
        			  gpsData.setAltitude(mCursor.getDouble(INDEX2_ALTITUDE));
        			  gpsData.setIncline(mCursor.getDouble(INDEX2_INCLINE));
                // The value read from the TrackSegment_id column is what is passed to
                // setTrackSegmentOrder.
                gpsData.setTrackSegmentOrder(mCursor.getInt(INDEX2_TRACK_SEGMENT_ID));
        			  locations.add(gpsData);
        	   } while (mCursor.moveToNext());
        }
        mCursor.close();

        return locations;
    }

    /**
     * Same filter as for locations: only segments of this action whose flag equals 0.
     */
    public ArrayList<TrackSegment> getUnsavedTrackSegmentsByActionId(long actionId) throws SQLException
    {
      Cursor mCursor =
              db.query(DATABASE_TABLE_TRACK_SEGMENT, new String[] {
                              KEY3_ROWID,
                              KEY3_START_TIME,
                              KEY3_END_TIME,
                              KEY3_DISTANCE,
                              KEY3_SPEED,
                              KEY3_DISTANCE_AT_START,
                              KEY3_ORDER_IN_ACTION,
                              KEY3_SAVED_ON_SERVER
                      },
              KEY3_SAVED_ON_SERVER+"=0 AND "+KEY3_ACTION_ID + " = " + actionId, null,
              null, null, null);
      ArrayList<TrackSegment> unsavedTrackSegments = new ArrayList<TrackSegment>();
      if (mCursor != null && mCursor.moveToFirst()) {
        do {
            TrackSegment trackSegment = new TrackSegment();
            trackSegment.setKey(mCursor.getInt(INDEX3_ROWID));
            trackSegment.setStartTime(new Date(mCursor.getLong(INDEX3_START_TIME)));
            trackSegment.setEndTime(new Date(mCursor.getLong(INDEX3_END_TIME)));
            trackSegment.setDistance(mCursor.getLong(INDEX3_DISTANCE));
            trackSegment.setSpeed(mCursor.getDouble(INDEX3_SPEED));
            trackSegment.setDistanceAtStartOfSegment(mCursor.getLong(INDEX3_DISTANCE_AT_START));
            // Only a stored 1 counts as saved; with the =0 filter above every segment returned
            // here gets false.
            trackSegment.setSavedOnServer(mCursor.getInt(INDEX3_SAVED_ON_SERVER) == 1 ? true: false);
            unsavedTrackSegments.add(trackSegment);
        } while (mCursor.moveToNext());
      }
      mCursor.close();
      return unsavedTrackSegments;
    }


    /**
     * Returns every Location row of the action whatever its flag; deleteActionAndLocations relies
     * on it to find each row to delete.
     */
    public ArrayList<GPSData> getLocationsByActionId(long actionId) throws SQLException
    {
    	Cursor mCursor =
    			db.query(DATABASE_TABLE_LOCATION, new String[] {
    					KEY2_ROWID,
    					KEY2_LATITUDE,
    					KEY2_LONGITUDE,
    					KEY2_SPEED,
    					KEY2_TIME,
    					KEY2_DISTANCE_FROM_START,
    					KEY2_DATETIME,
    					KEY2_ALTITUDE,
    					KEY2_INCLINE,
              KEY2_TRACK_SEGMENT_ID,
              KEY2_SAVED_ON_SERVER

              },
                        KEY2_ACTION_ID + " = " + actionId, null,
                        null, null, null);
         ArrayList<GPSData> locations = new ArrayList<GPSData>();
         if (mCursor != null && mCursor.moveToFirst()) {
        	  do {
        			  GPSData gpsData = new GPSData();
        			  gpsData.setKey(mCursor.getInt(INDEX2_ROWID));
        			  // Unlike getUnsavedLocationsByActionId, coordinates are read as doubles and
        			  // turned into text, so a stored 47.5 becomes "47.5".
        			  gpsData.setLatitude(""+mCursor.getDouble(INDEX2_LATITUDE));
        			  gpsData.setLongitude(""+mCursor.getDouble(INDEX2_LONGITUDE));
        			  gpsData.setSpeed(mCursor.getDouble(INDEX2_SPEED));
        			  gpsData.setTimeFromStart(mCursor.getDouble(INDEX2_TIME));
        			  gpsData.setDistanceFromStart(mCursor.getDouble(INDEX2_DISTANCE_FROM_START));
        			  gpsData.setDate(new Date(mCursor.getLong(INDEX2_DATETIME)));
        			  gpsData.setAltitude(mCursor.getDouble(INDEX2_ALTITUDE));
        			  gpsData.setIncline(mCursor.getDouble(INDEX2_INCLINE));
                gpsData.setTrackSegmentOrder(mCursor.getInt(INDEX2_TRACK_SEGMENT_ID));
                // The flag counts as saved only when it equals 1; NULL and 0 both give false.
                gpsData.setSavedOnServer(mCursor.getInt(INDEX2_SAVED_ON_SERVER) == 1);
        			  locations.add(gpsData);
        	   } while (mCursor.moveToNext());
        }
        mCursor.close();

        return locations;
    }

    /**
     * Looks a segment up by its _id and builds it from the first row; the cursor is closed only
     * inside the null check.
     */
    public TrackSegment getTrackSegmentsById(long trackSegmentId) throws SQLException
    {
      Cursor mCursor =
              db.query(DATABASE_TABLE_TRACK_SEGMENT, new String[] {
                              KEY3_ROWID,
                              KEY3_START_TIME,
                              KEY3_END_TIME,
                              KEY3_DISTANCE,
                              KEY3_SPEED,
                              KEY3_DISTANCE_AT_START,
                              KEY3_ORDER_IN_ACTION,
                              KEY3_SAVED_ON_SERVER
                      },
              KEY3_ROWID + " = " + trackSegmentId, null,
              null, null, null);
      TrackSegment trackSegment = null;
      if (mCursor != null){
        mCursor.moveToFirst();
        trackSegment = new TrackSegment();
        trackSegment.setKey(mCursor.getInt(INDEX3_ROWID));
        trackSegment.setStartTime(new Date(mCursor.getLong(INDEX3_START_TIME)));
        trackSegment.setEndTime(new Date(mCursor.getLong(INDEX3_END_TIME)));
        trackSegment.setDistance(mCursor.getLong(INDEX3_DISTANCE));
        trackSegment.setSpeed(mCursor.getDouble(INDEX3_SPEED));
        trackSegment.setDistanceAtStartOfSegment(mCursor.getLong(INDEX3_DISTANCE_AT_START));
        trackSegment.setSavedOnServer(mCursor.getInt(INDEX3_SAVED_ON_SERVER) == 1);
        trackSegment.setOrderInAction(mCursor.getInt(INDEX3_ORDER_IN_ACTION));
        mCursor.close();
      }
      return trackSegment;
    }

    /**
     * Starts at -1 and keeps it when the cursor is null; otherwise returns the Action_id of the
     * first matching row, the only column selected, at position 0.
     */
    public long getActionIdByTrackSegmentId(long trackSegmentId) throws SQLException {
      Cursor mCursor =
              db.query(DATABASE_TABLE_TRACK_SEGMENT, new String[] {
                              KEY3_ACTION_ID,
                      },
                      KEY3_ROWID + " = " + trackSegmentId, null,
                      null, null, null);
      long actionId = -1;
      if (mCursor != null){
        mCursor.moveToFirst();
        actionId  = mCursor.getLong(0);
        mCursor.close();
      }
      return actionId;
    }

    /**
     * Returns every segment of the action in whatever order SQLite yields, as no ORDER BY is
     * given; an empty list when none exist.
     */
    public ArrayList<TrackSegment> getTrackSegmentsByActionId(long actionId) throws SQLException {
      Cursor mCursor =
              db.query(DATABASE_TABLE_TRACK_SEGMENT, new String[] {
                              KEY3_ROWID,
                              KEY3_START_TIME,
                              KEY3_END_TIME,
                              KEY3_DISTANCE,
                              KEY3_SPEED,
                              KEY3_DISTANCE_AT_START,
                              KEY3_ORDER_IN_ACTION,
                              KEY3_SAVED_ON_SERVER
                      },
              KEY3_ACTION_ID + " = " + actionId, null,
              null, null, null);
      ArrayList<TrackSegment> trackSegments = new ArrayList<TrackSegment>();
      if (mCursor != null && mCursor.moveToFirst()){
        do {
          TrackSegment trackSegment = new TrackSegment();
          trackSegment.setKey(mCursor.getInt(INDEX3_ROWID));
          trackSegment.setStartTime(new Date(mCursor.getLong(INDEX3_START_TIME)));
          trackSegment.setEndTime(new Date(mCursor.getLong(INDEX3_END_TIME)));
          trackSegment.setDistance(mCursor.getLong(INDEX3_DISTANCE));
          trackSegment.setSpeed(mCursor.getDouble(INDEX3_SPEED));
          trackSegment.setDistanceAtStartOfSegment(mCursor.getLong(INDEX3_DISTANCE_AT_START));
          trackSegment.setSavedOnServer(mCursor.getInt(INDEX3_SAVED_ON_SERVER) == 1);
          trackSegment.setOrderInAction(mCursor.getInt(INDEX3_ORDER_IN_ACTION));
          trackSegments.add(trackSegment);
        } while (mCursor.moveToNext());
      }
      mCursor.close();
      return trackSegments;
    }

    /**
     * The order value is bound through the ? placeholder, and SQLite applies the column's NUMERIC
     * affinity to it, so the text "2" matches a stored 2; returns the first match or null when no
     * row matches.
     */
    public TrackSegment getTrackSegmentsByActionIdAndOrderId(long actionId, String orderInAction) throws SQLException {
      Cursor mCursor =
              db.query(DATABASE_TABLE_TRACK_SEGMENT, new String[] {
                              KEY3_ROWID,
                              KEY3_START_TIME,
                              KEY3_END_TIME,
                              KEY3_DISTANCE,
                              KEY3_SPEED,
                              KEY3_DISTANCE_AT_START,
                              KEY3_ORDER_IN_ACTION,
                              KEY3_SAVED_ON_SERVER
                      },
              KEY3_ACTION_ID + " = " + actionId + " AND "+ KEY3_ORDER_IN_ACTION +" = ?", new String[] {String.valueOf(orderInAction)},
              null, null, null);
      TrackSegment trackSegment = null;
      if (mCursor != null && mCursor.moveToFirst()){
        trackSegment = new TrackSegment();
        trackSegment.setKey(mCursor.getInt(INDEX3_ROWID));
        trackSegment.setStartTime(new Date(mCursor.getLong(INDEX3_START_TIME)));
        trackSegment.setEndTime(new Date(mCursor.getLong(INDEX3_END_TIME)));
        trackSegment.setDistance(mCursor.getLong(INDEX3_DISTANCE));
        trackSegment.setSpeed(mCursor.getDouble(INDEX3_SPEED));
        trackSegment.setDistanceAtStartOfSegment(mCursor.getLong(INDEX3_DISTANCE_AT_START));
        trackSegment.setOrderInAction(mCursor.getInt(INDEX3_ORDER_IN_ACTION));
        trackSegment.setSavedOnServer(mCursor.getInt(INDEX3_SAVED_ON_SERVER) == 1);
      }
      mCursor.close();
      return trackSegment;
    }

    /**
     * The text "1" is stored as the integer 1 through NUMERIC affinity, which is why the readers
     * that test getInt == 1 see these rows as saved.
     */
    public boolean updateActionSaved(long rowId)
    {
        ContentValues args = new ContentValues();
        args.put(KEY1_SAVED_ON_SERVER, "1");
        return db.update(DATABASE_TABLE_ACTION, args, KEY1_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Marks one Location row saved; true only when a row with that _id existed.
     */
    public boolean updateLocationSaved(long rowId)
    {

        ContentValues args = new ContentValues();
        args.put(KEY2_SAVED_ON_SERVER, "1");
        return db.update(DATABASE_TABLE_LOCATION, args, KEY2_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Marks one TrackSegment row saved; true only when a row with that _id existed.
     */
    public boolean updateTrackSegmentSaved(long rowId)
    {

      ContentValues args = new ContentValues();
      args.put(KEY3_SAVED_ON_SERVER, "1");
      return db.update(DATABASE_TABLE_TRACK_SEGMENT, args, KEY3_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Besides the finishing values, this also sets the saved flag to 1 in the same update, so the
     * row stops matching the =0 filter.
     */
    public boolean updateActionETimeDistSpeed(long rowId, String endTime, String distance, String speed) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY1_END_TIME, endTime);
        args.put(KEY1_DISTANCE, distance);
        args.put(KEY1_SPEED, speed);
        args.put(KEY1_SAVED_ON_SERVER, "1");
        
        Log.i(DBAdapter.class.getName(), "Updating endTime, distance and speed for the Action with key" + rowId);
        
        return db.update(DATABASE_TABLE_ACTION, args, KEY1_ROWID + "=" + rowId, null) > 0;
    }

  /**
   * Mirrors updateActionETimeDistSpeed for segments, including setting the saved flag to 1.
   */
  public boolean updateTrackSegmentETimeDistSpeed(long rowId, String endTime, String distance, String speed)
  {
    ContentValues args = new ContentValues();
    args.put(KEY3_END_TIME, endTime);
    args.put(KEY3_DISTANCE, distance);
    args.put(KEY3_SPEED, speed);
    args.put(KEY3_SAVED_ON_SERVER, "1");

    Log.i(DBAdapter.class.getName(), "Updating endTime, distance and speed for the TrackSegment with key" + rowId);

    return db.update(DATABASE_TABLE_TRACK_SEGMENT, args, KEY3_ROWID + "=" + rowId, null) > 0;
  }
    /**
     * Filters the TrackSegment_id column by the trackOrderInAction value as given, alongside the
     * action; returns an empty list when nothing matches.
     */
    public ArrayList<GPSData> getLocationsByActionIdAndTrackSegement(long actionId, long trackOrderInAction){
      Cursor mCursor =
            db.query(DATABASE_TABLE_LOCATION, new String[] {
                  KEY2_ROWID,
                  KEY2_LATITUDE,
                  KEY2_LONGITUDE,
                  KEY2_SPEED,
                  KEY2_TIME,
                  KEY2_DISTANCE_FROM_START,
                  KEY2_DATETIME,
                  KEY2_ALTITUDE,
                  KEY2_INCLINE,
                  KEY2_TRACK_SEGMENT_ID,
                  KEY2_SAVED_ON_SERVER

            },
                  KEY2_ACTION_ID + " = " + actionId  + " AND " +KEY2_TRACK_SEGMENT_ID + " = " + trackOrderInAction, null,
                  null, null, null);
       ArrayList<GPSData> locations = new ArrayList<GPSData>();
       if (mCursor != null && mCursor.moveToFirst()) {
        do {
            GPSData gpsData = new GPSData();
            gpsData.setKey(mCursor.getInt(INDEX2_ROWID));
            gpsData.setLatitude("" + mCursor.getDouble(INDEX2_LATITUDE));
            gpsData.setLongitude("" + mCursor.getDouble(INDEX2_LONGITUDE));
            gpsData.setSpeed(mCursor.getDouble(INDEX2_SPEED));
            gpsData.setTimeFromStart(mCursor.getDouble(INDEX2_TIME));
            gpsData.setDistanceFromStart(mCursor.getDouble(INDEX2_DISTANCE_FROM_START));
            gpsData.setDate(new Date(mCursor.getLong(INDEX2_DATETIME)));
            gpsData.setAltitude(mCursor.getDouble(INDEX2_ALTITUDE));
            gpsData.setIncline(mCursor.getDouble(INDEX2_INCLINE));
            gpsData.setTrackSegmentOrder(mCursor.getInt(INDEX2_TRACK_SEGMENT_ID));
            gpsData.setSavedOnServer(mCursor.getInt(INDEX2_SAVED_ON_SERVER) == 1);
            locations.add(gpsData);
        } while (mCursor.moveToNext());
      }
      mCursor.close();

      return locations;
    }

}
