/*
 * Drives the main recording screen. It is a two-tab activity, with configuration and recording
 * tabs, that holds a wake lock, starts the file download thread, builds the offline map manager
 * and owns the shared GPS state that other code reaches through getters and setters. Worker code
 * posts to viewUpdateHandler: Boolean messages advance the connecting progress bar and treat a
 * full bar as a failed connection, while GPSData messages refresh distance, time, speed and
 * altitude, redraw the map or graph, and call whenFullKM at each new whole kilometre. whenFullKM
 * extends the per-kilometre speed and altitude lists and may queue a sound cue.
 * onConfigurationChanged rebuilds the whole tab layout on rotation, so it reads every widget's
 * state first and writes it back afterwards. The progress dialog must already exist, through
 * showDialog(DIALOG_CONNECTING), before the handler gets its first message.
 */
package com.rallera.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallera.MainLoopThread;
import com.rallera.OfflineMapManager;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.activity.tabs.MainCustomisedTabContentFactory;
import com.rallera.data.GPSData;
import com.rallera.data.Marker;
import com.rallera.data.MutableBoolean;
import com.rallera.graph.TargetGraphView;
import com.rallera.listener.CloseApplicationOnClickListener;
import com.rallera.listener.DoNothingOnClickListener;
import com.rallera.listener.SwipeAllDirectionsDetector;
import com.rallera.service.FileDownloadLoopThread;
import com.rallera.service.GPSRecorderLooper;
import com.rallera.service.MapDownloadLoopThread;
import com.rallera.service.SoundPlayingThread;
import com.rallera.service.WebConnectionThread;
import com.rallera.view.LineDrawableImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainTabActivity extends BaseTabActivity {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog matches each one with an if chain, and any
	 * id it does not know goes to the superclass.
	 */
	public static final int DIALOG_CONNECTING = 1;
	
	private static final int DIALOG_CONNECTING_ERROR = 2;
	
	
	public static final int DIALOG_ENABLE_GPS = 6;
	
	/**
	 * Shared title for both help dialogs; only the raw help resource differs between the two tabs.
	 */
	private static final String DIALOG_HELP_TITLE = "Application Help";

	public static final int NUMBER_OF_WAV_MESSAGES = 13;
	
	/**
	 * Percentage added to the connecting bar per Boolean message; with 5, the bar reaches 100
	 * after 20 ticks, which the handler treats as a connection failure.
	 */
	public static int PROGRESS_INCREASE = 5;


	/**
	 * Acquired in postCreate and released only in onDestroy; FULL_WAKE_LOCK keeps the screen on
	 * while this activity lives.
	 */
	protected PowerManager.WakeLock mWakeLock;

	public static final String PREFS_NAME = "Preferences";

	/**
	 * Preference keys; the string values, not the constant names, are what identify each stored
	 * setting.
	 */
	public static final String PREFERENCE_HAVETARGET = "HAVETARGET";
	public static final String PREFERENCE_TARGETSPPED = "TARGETSPEED";
	public static final String PREFERENCE_NOTIFYFAST = "NOTIFYFAST";
	public static final String PREFERENCE_NOTIFYWITHINTARGET = "NOTIFYWITHINTARGET";
	public static final String PREFERENCE_TARGETSPPEDLOW = "TARGETSPEEDLOW";
	public static final String PREFERENCE_NOTIFYSLOW = "NOTIFYSLOW";
	public static final String PREFERENCE_MAPPRIVATE = "MAPPRIVATE";

	public static final String PREFERENCE_NOTMAPLOCALCACHE = "NOTMAPLOCALCACHE";
	public static final String PREFERENCE_ACTION = "Action";
	public static final String PREFERENCE_MAPZOOM = "MAPZOOM";
	public static final String PREFERENCE_SHOWCONFIG = "SHOWCONFIG";
	public static final String PREFERENCE_SHOWMAP = "SHOWMAP";


	/**
	 * Created lazily in onCreateDialog and then reused, so the handler increments and dismisses
	 * the same instance the user sees; null until DIALOG_CONNECTING is first requested.
	 */
	private ProgressDialog progressDialogGPSConnecting = null;

	/**
	 * Id of the configuration-tab help dialog; the recording tab uses DIALOG_HELP1 instead, as
	 * chosen in onOptionsItemSelected.
	 */
	public static int DIALOG_HELP = 0;

	
	/**
	 * Lets code holding the activity post connection ticks and GPS fixes to the handler that
	 * updates the views.
	 */
	public Handler getViewUpdateHandler() {
		return viewUpdateHandler;
	}

	@Override
	protected void populateCustomisedAttributes() {
		// Hooks read by the base class; the order of tabNames must match CONFIG_TABNO 0 and
		// APPLICATION_TABNO 1, which index into it.
		tabNames = new String[] {CONFIGURATION,APPLICATION};
		tcf = new MainCustomisedTabContentFactory(this);
		initialTab = CONFIG_TABNO;
		baseLayout = R.layout.main_tabs;
	}

	@Override
	protected void postCreate() {

		// The wake lock is taken once per creation with no condition, matching the unconditional
		// release in onDestroy.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
			mWakeLock.acquire();
		CheckBox isNotShowConfigPageCheckBox = (CheckBox) findViewById(R.id.main_start_checkBox01);


		// A ticked checkbox skips the configuration tab and opens the recording tab directly.
		if (isNotShowConfigPageCheckBox.isChecked()) {
			getTabHost().setCurrentTab(APPLICATION_TABNO);
		} else {
			getTabHost().setCurrentTab(CONFIG_TABNO);
		}


		// Fills only empty slots, so markers already present in the shared array keep their state.
		for (int indexMarks = 0; indexMarks<sharedIamHereMarkers.length;indexMarks++ ) {
			if (sharedIamHereMarkers[indexMarks] == null) {
				sharedIamHereMarkers[indexMarks] = new Marker();				
			}
		}

		// The returned thread is started only when not alive; Thread.start throws
		// IllegalThreadStateException for any thread that was ever started, even a finished one,
		// and the catch logs that and carries on.
		setFileDownloadLoopThread(FileDownloadLoopThread.getNewFileDownloadLoopThread(this));

		if (!getFileDownloadLoopThread().isAlive()) {
			try {
				getFileDownloadLoopThread().start();
			} catch (IllegalThreadStateException e) {
				Log.w(this.getClass().getName(),"FileDownloadLoopThread has already been started. Attepmt to start it again failed. Continue.");
			}
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		// Any rotation other than 0 counts as horizontal, so both 90 and 270 produce a landscape
		// map layout.
		boolean hor = display.getOrientation() != 0;

		// Sized to the full screen in pixels; onConfigurationChanged later resizes this same
		// manager with resetSizes instead of building a new one.
		mapManager = new OfflineMapManager(dm.widthPixels, dm.heightPixels, hor);

		GregorianCalendar cal = new GregorianCalendar();
		// The segment start date begins one year after the current time;
		// setSharedLatestTrackSegmentStartDate replaces it.
		cal.add(Calendar.YEAR, 1); 

		sharedLatestTrackSegmentStartDate = cal.getTime();



	}





	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialogToReturn = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (id == DIALOG_CONNECTING){ 

			if (progressDialogGPSConnecting == null) {
				// Reusing the cached dialog keeps its progress value between showings, which the
				// handler relies on when it drops the bar back after a failure.
				progressDialogGPSConnecting = createProgressDialogGPSConnecting();	
			} 
			dialogToReturn = progressDialogGPSConnecting;

		} else if (id == DIALOG_CONNECTING_ERROR) {

			// Shown by the handler after the connecting bar fills, once both worker handlers have
			// been sent the -1 message.
			builder.setTitle("GPS Connection Error");
			builder.setMessage("Unable to connect to GPS Satelite.\nPlease ensure that \n 1) GPS is swithed on \n 2) You have \"clear sky view\"\nAnd then try again");

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss the Dialog
					dialog.dismiss();
				}
			};

			// The neutral button only dismisses; this dialog changes no state of its own.
			builder.setNeutralButton("Cancell",listener);
			dialogToReturn = builder.create();

		}  else if (id == DIALOG_ENABLE_GPS) {

			builder.setTitle("GPS Not Active");
			builder.setMessage("GPS is not enabled on your phone.\nPlease enable GPS and press Connect button again.");

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss the Dialog
					dialog.dismiss();
				}
			};

			builder.setNeutralButton("Cancell",listener);
			dialogToReturn = builder.create();

		} else if (id == DIALOG_HELP) 
		{

			// DIALOG_HELP is 0, so it is tested after the fixed ids 1, 2 and 6; an id that matches
			// none of the branches reaches super.onCreateDialog.
			dialogToReturn = createHelpDialog(R.raw.help_main1,DIALOG_HELP_TITLE);

		} else if (id == DIALOG_HELP1) 
		{

			dialogToReturn = createHelpDialog(R.raw.help_main2,DIALOG_HELP_TITLE);

		} else if (id == DIALOG_CLOSE_APPLICATION) {
			// Yes hands closing to CloseApplicationOnClickListener; No does nothing beyond closing
			// the dialog.
			builder.setTitle("End Application");
			builder.setMessage("Are you sure you what to close the application?");
			builder.setPositiveButton("Yes", new CloseApplicationOnClickListener(this));
			builder.setNegativeButton("No", new DoNothingOnClickListener());
			dialogToReturn = builder.create();	
		} else {
			dialogToReturn = super.onCreateDialog(id);
		}

		return dialogToReturn;

	}

	public GPSData getSharedGPSData() {
		return sharedGPSData;
	}

	public void setSharedGPSData(GPSData sharedGPSData) {
		this.sharedGPSData = sharedGPSData;
	}
	
	//receives connection progress (Boolean) and GPS data messages and updates the UI
	private Handler viewUpdateHandler = new Handler() {

		// The handler is built with the activity's field initialisers, so messages run on the UI
		// thread; msg.obj alone picks the branch, and any obj that is not Boolean is cast to
		// GPSData.
		@Override
		public void handleMessage(Message msg) {
			android.util.Log.d(MainTabActivity.class.getName(), "msg.what == "+msg.what);

			
			if (msg.obj instanceof Boolean) {
				// Each Boolean is a connecting tick; there is no null check, so the dialog must
				// have been created before the first tick.
				progressDialogGPSConnecting.incrementProgressBy(PROGRESS_INCREASE);

				if (progressDialogGPSConnecting.getProgress() >= 100) {
					progressDialogGPSConnecting.dismiss();
					// Both worker handlers are sent an empty message with what -1 before the error
					// dialog is shown.
					mainLoopThread.mHandler.sendEmptyMessage(-1); 
					gpsRecorderLooper.mHandler.sendEmptyMessage(-1);


					showDialog(DIALOG_CONNECTING_ERROR );

					// From 100, dropping by 95 leaves the bar at 5, so the reused dialog does not
					// start out full the next time it is shown.
					progressDialogGPSConnecting.incrementProgressBy(-95);

				}
				
			} else {
				// Only the first fix that arrives while the dialog is open closes it and seeds
				// lastGPSPoint with the shared altitude; later fixes skip this.
				if (progressDialogGPSConnecting.isShowing()) {
					lastGPSPoint = new GPSData();
					lastGPSPoint.setElevation(sharedGPSData.getAltitude());
					progressDialogGPSConnecting.dismiss();
				}

				GPSData gpsData = (GPSData)msg.obj;

				// GPSData.copy is given the fix and lastReceivedMessageGPSPoint, the object
				// onConfigurationChanged later reads to redraw the readouts.
				GPSData.copy(gpsData,lastReceivedMessageGPSPoint);




				LinearLayout initialLayout = (LinearLayout)findViewById(R.id.main_layout_before_connect);
				LinearLayout afterConnectedLayout = (LinearLayout)findViewById(R.id.main_layout_afterconnect);


				// The switch from the pre-connect layout to the connected one happens once; later
				// fixes find the initial layout already invisible.
				if (initialLayout.getVisibility() == View.VISIBLE) {

					initialLayout.setVisibility(View.INVISIBLE);
					afterConnectedLayout.setVisibility(View.VISIBLE);

					LinearLayout imageAndGraphLayout = (LinearLayout)findViewById(R.id.main_layout_top_graph_and_image);
					imageAndGraphLayout.setVisibility(View.VISIBLE);
	
				}


				double timeTemp = gpsData.getTimeFromStart();

				// getTimeFromStart is split as fractional hours: 2.25 gives hours 2, minutes
				// 0.25*60 = 15 and seconds 0, each floored and turned into a whole long.
				long timeHours =  Math.round(Math.floor(timeTemp));
				double minutes = (((timeTemp - timeHours)) * 60);
				long timeMinutes = Math.round(Math.floor(minutes));
				double seconds = (((minutes - timeMinutes)) * 60);
				long timeSeconds = Math.round(Math.floor(seconds));


				TextView distanceView = (TextView)findViewById(R.id.main_text_distance_value);
				TextView timeView = (TextView)findViewById(R.id.main_text_time_value);
				TextView speedView = (TextView)findViewById(R.id.main_text_speed_value);
				TextView altitudeView = (TextView)findViewById(R.id.main_text_altitude_value);



				// Distance is multiplied by 1000 and rounded, so 1.5 shows as 1500; speed keeps
				// two decimals, so 10.456 becomes round(1045.6) = 1046, then 10.46; altitude is a
				// whole number.
				distanceView.setText(""+Math.round(((gpsData.getDistanceFromStart()*1000))) +"");
				timeView.setText(Utils.formatTime((int)timeHours, (int)timeMinutes, (int)timeSeconds));
				speedView.setText(""+(Math.round(gpsData.getSpeed() * 100))/100.0);
				altitudeView.setText(""+ Math.round(gpsData.getAltitude()));




				//update map and graph if they have been already populated
				populateMapAndGraphViews();

				// Map tiles are redrawn only after the map manager has a top-left tile; until then
				// only the text readouts change.
				if (mapManager.getTopLeft() != null) {
					updateMapOrGraphOnScreen(imageTL, imageTR, imageBL, imageBR, mapLayout, //
							graph, Utils.arrayListToArrayFloat(speeds),Utils.arrayListToArrayFloat(altitudes));
				}

				// Reaching the next whole kilometre, such as distance 1.02 with lastKm 0, calls
				// whenFullKM, which raises lastKm by exactly one; a fix that passes two boundaries
				// advances it by one, and the next fix takes the other.
				if (gpsData.getDistanceFromStart() >= lastKm + 1) {
					whenFullKM(gpsData);
				}

				// Only GPS fixes reach the base handler; Boolean ticks stop in the first branch.
				super.handleMessage(msg);

			}

		
		}
	};

	/**
	 * Last value given to setCurrentMapZoom, held in a plain field so it survives the layout
	 * rebuild in onConfigurationChanged.
	 */
	private int zoomBeforeOrientationChange = DEFAULT_MAPZOOM;
	

	
	/**
	 * One entry per completed kilometre, appended together by whenFullKM, so index i of each list
	 * belongs to the end of kilometre i+1.
	 */
	private ArrayList<Float> speeds = new ArrayList<Float>(); 
	private ArrayList<Float> altitudes = new ArrayList<Float>(); 


	public ArrayList<Float> getSpeeds() {
		return speeds;
	}

	private String currentAction = "run";


	public static final String CONFIGURATION = "Config";
	public static final String APPLICATION = "Record";
	public static final int CONFIG_TABNO = 0;
	public static final int APPLICATION_TABNO = 1;

	/**
	 * -1 means no target; whenFullKM plays cues only when targetSpeed is above 0.
	 */
	private float targetSpeed = -1;
	private float targetSpeedLow = -1;

	/**
	 * Each flag enables one kind of sound cue in whenFullKM.
	 */
	private boolean toNotifyIfTooSlow = false;
	private boolean toNotifyIfTooFast = false;
	private boolean toNotifyIfWithinTarget = false;


	private boolean isMapPrivate = false;
	private boolean isNotMapLocalCache = false;



	public MainLoopThread getMainLoopThread() {
		return mainLoopThread;
	}

	public void setMainLoopThread(MainLoopThread mainLoopThread) {
		this.mainLoopThread = mainLoopThread;
	}

	public GPSRecorderLooper getGpsRecorderLooper() {
		return gpsRecorderLooper;
	}

	public void setGpsRecorderLooper(GPSRecorderLooper gpsRecorderLooper) {
		this.gpsRecorderLooper = gpsRecorderLooper;
	}

	@Override
	public float getTargetSpeed() {
		return targetSpeed;
	}
	public void setTargetSpeed(float targetSpeed) {
		this.targetSpeed = targetSpeed;
	}


	public boolean isToNotifyIfTooSlow() {
		return toNotifyIfTooSlow;
	}

	public void setToNotifyIfTooSlow(boolean isToNotifyIfTooSlow) {
		this.toNotifyIfTooSlow = isToNotifyIfTooSlow;
	}

	public boolean isToNotifyIfTooFast() {
		return toNotifyIfTooFast;
	}

	public void setToNotifyIfTooFast(boolean isToNotifyIfTooFast) {
		this.toNotifyIfTooFast = isToNotifyIfTooFast;
	}



	public MutableBoolean getSharedIsStarted() {
		return sharedIsStarted;
	}

	public void setSharedIsStarted(MutableBoolean sharedIsStarted) {
		this.sharedIsStarted = sharedIsStarted;
	}


	//tab 0 - configuration
	//tab 1 - application
	@Override
	public int getCurrentLayout() {
		// Maps the open tab to a layout constant; any tab index other than 0 or 1 gives 0.
		int currentTab = getTabHost().getCurrentTab();
		int layoutToReturn = 0;

		if (currentTab == CONFIG_TABNO) {
			layoutToReturn = CloseApplicationOnClickListener.LAYOUT_MAIN_MC;
		} else if (currentTab == APPLICATION_TABNO) {
			layoutToReturn = CloseApplicationOnClickListener.LAYOUT_MAIN_MM;
		}
		return layoutToReturn;
	}

	@Override
	public boolean isMapPrivate() {
		return isMapPrivate;
	}

	public void setMapPrivate(boolean isMapPrivate) {
		this.isMapPrivate = isMapPrivate;
	}

	public String getCurrentAction() {
		return currentAction;
	}

	public void setCurrentAction(String currentAction) {
		this.currentAction = currentAction;
	}


	public void setCurrentMapZoom(int currentZoom) {
		// Updates both the shared zoom holder and zoomBeforeOrientationChange, so rotation
		// restores the last zoom set here.
		this.currentMapZoom.setIntValue(currentZoom);
		zoomBeforeOrientationChange = currentZoom;
	}

	public ArrayList<Float> getAltitudes() {
		return altitudes;
	}

	public void setAltitudes(ArrayList<Float> altitudes) {
		this.altitudes = altitudes;
	}



	@Override
	public float getTargetSpeedLow() {
		return targetSpeedLow;
	}

	public void setTargetSpeedLow(float targetSpeedLow) {
		// Clamps the low bound to the current target: with target 12 and low 15, 12 is stored. Set
		// the target first, since the clamp uses whatever target is current at this call.
		if (targetSpeedLow > getTargetSpeed()) {
			this.targetSpeedLow = getTargetSpeed();
		} else { 
			this.targetSpeedLow = targetSpeedLow;
		}
	}

	public boolean isToNotifyIfWithinTarget() {
		return toNotifyIfWithinTarget;
	}

	public void setToNotifyIfWithinTarget(boolean toNotifyIfWithinTarget) {
		this.toNotifyIfWithinTarget = toNotifyIfWithinTarget;
	}

	public GPSData getLastGPSPoint() {
		return lastGPSPoint;
	}

	public void setLastGPSPoint(GPSData lastGPSPoint) {
		this.lastGPSPoint = lastGPSPoint;
	}



	public MutableBoolean getSharedIsPaused() {
		return sharedIsPaused;
	}

	public void setSharedIsPaused(MutableBoolean sharedIsPaused) {
		this.sharedIsPaused = sharedIsPaused;
	}

	/**
	 * Count of whole kilometres already handled by whenFullKM; starts at 0 for each activity
	 * instance.
	 */
	private int lastKm = 0;
	/**
	 * Set by the first fix while connecting and again at each whole kilometre.
	 */
	private GPSData lastGPSPoint = null;
	private GPSData lastReceivedMessageGPSPoint = new GPSData();

	/**
	 * Shared holders; onConfigurationChanged reads sharedIsStarted and sharedIsPaused to decide
	 * which running or paused controls to restore.
	 */
	private GPSData sharedGPSData = new GPSData();
	private MutableBoolean sharedIsStarted = new MutableBoolean();
	private MutableBoolean sharedIsPaused = new MutableBoolean();



	public GPSData getLastReceivedMessageGPSPoint() {
		return lastReceivedMessageGPSPoint;
	}

	public void setLastReceivedMessageGPSPoint(
			GPSData lastReceivedMessageGPSPoint) {
		this.lastReceivedMessageGPSPoint = lastReceivedMessageGPSPoint;
	}

	public WebConnectionThread getWebConnectionThread() {
		return webConnectionThread;
	}

	public void setWebConnectionThread(WebConnectionThread webConnectionThread) {
		this.webConnectionThread = webConnectionThread;
	}

	/**
	 * Null until set through their setters; getActionDBKey needs mainLoopThread, and whenFullKM
	 * needs soundPlayingThread once a cue matches.
	 */
	private MainLoopThread mainLoopThread = null;
	private WebConnectionThread webConnectionThread = null;
	private SoundPlayingThread soundPlayingThread = null;
	private GPSRecorderLooper gpsRecorderLooper = null;


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.help_login_menu, menu);

		return true;
	}


	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for both items handled here, including web_login, where the superclass result is
		// discarded.
		boolean resultToReturn = true;
		switch(item.getItemId())   
		{  
		case R.id.help_login:  
		{
			// The help text shown follows the tab that is open; other tab indexes show nothing.
			switch (getTabHost().getCurrentTab()) {
			case CONFIG_TABNO:
				this.showDialog(DIALOG_HELP);
				break;
			case APPLICATION_TABNO:
				this.showDialog(DIALOG_HELP1);
				break;
			default:
				break;
			}
		}
		break;  
		case R.id.web_login:  
		{
			super.onOptionsItemSelected(item);
		}
		break;  
		default:
			resultToReturn = super.onOptionsItemSelected(item);
		}  
		return resultToReturn;
	}


	public SoundPlayingThread getSoundPlayingThread() {
		return soundPlayingThread;
	}

	public void setSoundPlayingThread(SoundPlayingThread soundPlayingThread) {
		this.soundPlayingThread = soundPlayingThread;
	}

	@Override
	public boolean isNotMapLocalCache() {
		return isNotMapLocalCache;
	}

	public void setNotMapLocalCache(boolean isNotMapLocalCache) {
		this.isNotMapLocalCache = isNotMapLocalCache;
	}




	private void whenFullKM(GPSData gpsData) {
		// Records the current speed and altitude as the sample for the kilometre just completed,
		// pushes both full lists and both target bounds to the graph, and marks this fix as
		// lastGPSPoint.
		lastKm++;
		float lastSpeed = (float)gpsData.getSpeed();

		speeds.add(new Float(lastSpeed));
		altitudes.add(new Float(gpsData.getAltitude()));

		graph.setValues(getSpeedsEachKm());
		graph.setrValues(getAltitudesEachKm());
		graph.setTargetValue(getTargetSpeed());
		graph.setTargetValueLow(getTargetSpeedLow());

		graph.invalidate();

		lastGPSPoint = gpsData;

		System.out.println("targetSpeed + lastSpeed + isToNotifyIfTooFast() + isToNotifyIfTooSlow()"+targetSpeed + lastSpeed + " "+ isToNotifyIfTooFast() + " "+
				isToNotifyIfTooSlow());

		// Cues are tested in order slow, fast, within, and only the first match sends. With target
		// 12 and low 10, speed 9 is slow, 13 is fast and 11 is within. Each case sends the same
		// message kind carrying only the speed.
		if (targetSpeed > 0) {

			// With targetSpeedLow still at -1, this test fails for any non-negative speed, so no
			// slow cue is sent.
			if (isToNotifyIfTooSlow() && targetSpeedLow > lastSpeed) {
				//too slow
				android.util.Log.d(MainTabActivity.class.getName(), "Play run_slow");
				getSoundPlayingThread().mHandler.sendMessage(Utils.createMessageFromObject(new Float(lastSpeed), SoundPlayingThread.SOUND_PLAYING_THREAD_CONST_TOPLAY));

			} else if (isToNotifyIfTooFast() && targetSpeed < lastSpeed){
				//toofast
				android.util.Log.d(MainTabActivity.class.getName(), "Play run_fast");
				getSoundPlayingThread().mHandler.sendMessage(Utils.createMessageFromObject(new Float(lastSpeed),SoundPlayingThread.SOUND_PLAYING_THREAD_CONST_TOPLAY));
			} else if (isToNotifyIfWithinTarget() && targetSpeed >= lastSpeed && targetSpeedLow <= lastSpeed){
				//within target speed
				android.util.Log.d(MainTabActivity.class.getName(), "Play within_target");
				getSoundPlayingThread().mHandler.sendMessage(Utils.createMessageFromObject(new Float(lastSpeed),SoundPlayingThread.SOUND_PLAYING_THREAD_CONST_TOPLAY));
			}
		}
	}
	
	protected ProgressDialog createProgressDialogGPSConnecting() {
		// Horizontal bar starting at 0 and not cancellable, so it closes only through the
		// handler's dismiss calls.
		progressDialogGPSConnecting = new ProgressDialog(this);
		progressDialogGPSConnecting.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogGPSConnecting.setMessage("Connecting...");
		progressDialogGPSConnecting.incrementProgressBy(0);
		progressDialogGPSConnecting.setCancelable(false);
		return progressDialogGPSConnecting;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		// Rotation rebuilds the content with setContentView, so every widget value is read first;
		// the old views are dropped once the content is replaced.
		super.onConfigurationChanged(newConfig);

		RadioGroup excerciseTypeRadioGroup = (RadioGroup) findViewById(R.id.radio_group1_id);

		CheckBox isTargetSpeedCheckBox = (CheckBox) findViewById(R.id.main_start_checkbox_is_have_target);

		//target speed
		EditText highSpeedText = (EditText) findViewById(R.id.main_start_edittext_target_speed);
		EditText lowSpeedText = (EditText) findViewById(R.id.main_start_edittext_target_speed_low);

		//sound feedback
		CheckBox isNotifyIfTooFastCheckBox = (CheckBox) findViewById(R.id.main_start_checkbox_sound_iftoofast);
		CheckBox isNotifyIfWithinTagetSppedCheckBox = (CheckBox) findViewById(R.id.main_start_checkbox_sound_ifwithintarget);
		CheckBox isNotifyIfTooSlowCheckBox = (CheckBox) findViewById(R.id.main_start_checkbox_sound_iftooslow);
		//map display
		CheckBox isLocationPrivateCheckBox = (CheckBox) findViewById(R.id.main_start_checkBox_location_private);
		CheckBox isNotUseLocalMapsCheckBox = (CheckBox) findViewById(R.id.main_start_checkBox_not_use_map_cache);
		CheckBox isNotShowConfigPageCheckBox = (CheckBox) findViewById(R.id.main_start_checkBox01);

		int excerciseChecked = excerciseTypeRadioGroup.getCheckedRadioButtonId();
		boolean isTargetSpeed = isTargetSpeedCheckBox.isChecked();
		String highTargetSpeed = highSpeedText.getText().toString();
		String lowTargetSpeed = lowSpeedText.getText().toString();

		boolean isNotifyTooFast = isNotifyIfTooFastCheckBox.isChecked();
		boolean isNotifyWithinTargetSpeedRange = isNotifyIfWithinTagetSppedCheckBox.isChecked();
		boolean isNotifyTooSlow = isNotifyIfTooSlowCheckBox.isChecked();




		//map display
		boolean isLocationPrivate = isLocationPrivateCheckBox.isChecked();
		boolean isNotUseLocalMaps = isNotUseLocalMapsCheckBox.isChecked();
		boolean isNotShowConfigPage = isNotShowConfigPageCheckBox.isChecked();


		LinearLayout afterConnectedLayout= (LinearLayout)findViewById(R.id.main_layout_afterconnect);

		LinearLayout closeLayout = (LinearLayout)findViewById(R.id.main_layout_whenstopped);

		RelativeLayout imageLayout = (RelativeLayout)findViewById(R.id.main_layout_image);
		LinearLayout zoomAndRefreshLayout = (LinearLayout)findViewById(R.id.main_layout_zoom_and_refresh_overlay);
		CheckBox isAutoRefreshMapCheckBoxMain = (CheckBox) findViewById(R.id.main_checkbox_isautorefreshmap);

		// Lookups here can return null, and a missing view counts as not visible or unchecked.
		boolean isMap = false;
		if (imageLayout != null) {
			if (imageLayout.getVisibility() == View.VISIBLE) {
				isMap = true;
			} 
		}

		boolean isAfterConnectedLayout = false;
		if (afterConnectedLayout != null) {
			if (afterConnectedLayout.getVisibility() == View.VISIBLE) {

				isAfterConnectedLayout = true;
			}
		}



		boolean isCloseLayout = false;
		if (closeLayout != null) {
			if (closeLayout.getVisibility() == View.VISIBLE) {

				isCloseLayout = true;
			}
		}

		boolean isZoomMapVisible = false;
		if (zoomAndRefreshLayout != null) {
			if (zoomAndRefreshLayout.getVisibility() == View.VISIBLE) {
				isZoomMapVisible = true;
			} 
		}

		boolean isAutoRefreshMap = false;
		if (isAutoRefreshMapCheckBoxMain!= null) {
			if (isAutoRefreshMapCheckBoxMain.isChecked()) {
				isAutoRefreshMap = true;
			} 
		}


		// Remembers the open tab, since the rebuild below switches tabs before restoring it.
		int cur = getTabHost().getCurrentTab();



		// The tab host stays hidden while tabs are cleared and added again, and is shown once they
		// are rebuilt.
		getTabHost().setVisibility(View.GONE);
		getTabHost().clearAllTabs();

		setContentView(baseLayout);

		getTabHost().setup();

		boolean hor;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hor = true;
		} else {
			hor = false;
		}

		// In landscape the tab strip runs vertically and each tab is widened to TAB_HEIGHT+35; in
		// portrait each tab is TAB_HEIGHT+5 high.
		if (hor) {
			getTabHost().getTabWidget().setOrientation(LinearLayout.VERTICAL);
		} else {
			getTabHost().getTabWidget().setOrientation(LinearLayout.HORIZONTAL);
		}

		for (int tabIndex = 0; tabIndex < tabNames.length; tabIndex++) {
			getTabHost().addTab(
					getTabHost()
					.newTabSpec("tab" + (tabIndex + 1))
					.setIndicator(createIndicatorView(getTabHost(), tabNames[tabIndex]))
					.setContent(tcf));

			if (! hor) {
				getTabHost().getTabWidget().getChildAt(tabIndex).getLayoutParams().height = TAB_HEIGHT + 5;
			} else {
				getTabHost().getTabWidget().getChildAt(tabIndex).getLayoutParams().width = TAB_HEIGHT + 35;

			}
		}

		getTabHost().setVisibility(View.VISIBLE);

		// The configuration tab is selected before its widgets are looked up and restored.
		getTabHost().setCurrentTab(CONFIG_TABNO);

		RadioGroup excerciseTypeRadioGroup2 = (RadioGroup) findViewById(R.id.radio_group1_id);

		CheckBox isTargetSpeedCheckBox2 = (CheckBox) findViewById(R.id.main_start_checkbox_is_have_target);

		//target speed
		EditText highSpeedText2 = (EditText) findViewById(R.id.main_start_edittext_target_speed);
		EditText lowSpeedText2 = (EditText) findViewById(R.id.main_start_edittext_target_speed_low);

		//sound feedback
		CheckBox isNotifyIfTooFastCheckBox2 = (CheckBox) findViewById(R.id.main_start_checkbox_sound_iftoofast);
		CheckBox isNotifyIfWithinTagetSppedCheckBox2 = (CheckBox) findViewById(R.id.main_start_checkbox_sound_ifwithintarget);
		CheckBox isNotifyIfTooSlowCheckBox2 = (CheckBox) findViewById(R.id.main_start_checkbox_sound_iftooslow);
		//map display
		CheckBox isLocationPrivateCheckBox2 = (CheckBox) findViewById(R.id.main_start_checkBox_location_private);
		CheckBox isNotUseLocalMapsCheckBox2 = (CheckBox) findViewById(R.id.main_start_checkBox_not_use_map_cache);
		CheckBox isNotShowConfigPageCheckBox2 = (CheckBox) findViewById(R.id.main_start_checkBox01);

		LinearLayout targetLayout = (LinearLayout) findViewById(R.id.main_start_layout_target);
		// Target fields show only when a target speed is on; INVISIBLE keeps their space in the
		// layout.
		if (isTargetSpeed) {
			targetLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			targetLayout.setVisibility(LinearLayout.INVISIBLE);
		}


		excerciseTypeRadioGroup2.check(excerciseChecked);
		isTargetSpeedCheckBox2.setChecked(isTargetSpeed);
		highSpeedText2.setText(highTargetSpeed);
		lowSpeedText2.setText(lowTargetSpeed);

		isNotifyIfTooFastCheckBox2.setChecked(isNotifyTooFast);
		isNotifyIfWithinTagetSppedCheckBox2.setChecked(isNotifyWithinTargetSpeedRange);
		isNotifyIfTooSlowCheckBox2.setChecked(isNotifyTooSlow);

		//map display
		isLocationPrivateCheckBox2.setChecked(isLocationPrivate);
		isNotUseLocalMapsCheckBox2.setChecked(isNotUseLocalMaps);
		isNotShowConfigPageCheckBox2.setChecked(isNotShowConfigPage);

		// The recording tab is selected before its views are looked up and restored.
		getTabHost().setCurrentTab(APPLICATION_TABNO);

		Log.i(MainTabActivity.class.getName(),"isAfterConnectedLayout="+isAfterConnectedLayout+" sharedIsStarted.isBool()="+sharedIsStarted.isBool()+" sharedIsPaused.isBool()="+sharedIsPaused.isBool()+
				" isMap="+isMap+" isZoomMapVisible="+isZoomMapVisible+" zoomBeforeOrientationChange= "+zoomBeforeOrientationChange);

		// A connected session shows zeroed readouts with the last altitude; the started branch
		// below overwrites them with the last fix.
		if (isAfterConnectedLayout) {
			LinearLayout initialLayout = (LinearLayout)findViewById(R.id.main_layout_before_connect);
			LinearLayout afterConnectedLayout2= (LinearLayout)findViewById(R.id.main_layout_afterconnect);

			initialLayout.setVisibility(View.INVISIBLE);
			afterConnectedLayout2.setVisibility(View.VISIBLE);

			LinearLayout imageAndGraphLayout = (LinearLayout)findViewById(R.id.main_layout_top_graph_and_image);
			imageAndGraphLayout.setVisibility(View.VISIBLE);


			TextView distanceView = (TextView)findViewById(R.id.main_text_distance_value);
			TextView timeView = (TextView)findViewById(R.id.main_text_time_value);
			TextView speedView = (TextView)findViewById(R.id.main_text_speed_value);
			TextView altitudeView = (TextView)findViewById(R.id.main_text_altitude_value);

			distanceView.setText("0");
			timeView.setText("00:00:00");
			speedView.setText("0.00");
			altitudeView.setText(""+ Math.round(lastReceivedMessageGPSPoint.getAltitude()));

			distanceView.invalidate();
			timeView.invalidate();
			speedView.invalidate();
			altitudeView.invalidate();
		}



		if (sharedIsStarted.isBool()) {
			LinearLayout graphAndMapLayout = (LinearLayout)findViewById(R.id.main_layout_top_graph_and_image);
			LinearLayout afterConnectLayout = (LinearLayout)findViewById(R.id.main_layout_afterconnect);
			LinearLayout whenRunningLayout = (LinearLayout)findViewById(R.id.main_layout_whenrunning);


			graphAndMapLayout.setVisibility(View.VISIBLE);
			afterConnectLayout.setVisibility(View.INVISIBLE);
			whenRunningLayout.setVisibility(View.VISIBLE);


			RelativeLayout imageLayout1 = (RelativeLayout)findViewById(R.id.main_layout_image);
			RelativeLayout graphLayout = (RelativeLayout)findViewById(R.id.main_layout_graph);

			LineDrawableImageView imageTL = (LineDrawableImageView)findViewById(R.id.ImageTL);
			LineDrawableImageView imageTR = (LineDrawableImageView)findViewById(R.id.ImageTR);
			LineDrawableImageView imageBL = (LineDrawableImageView)findViewById(R.id.ImageBL);
			LineDrawableImageView imageBR = (LineDrawableImageView)findViewById(R.id.ImageBR);

			// A new overlay at alpha 0 takes swipe gestures; the map refresh below raises it to
			// 128.
			View overlay = setupImageOverlayVariableAlpha(0);
			overlay.setOnTouchListener(new SwipeAllDirectionsDetector(this));

			//------------------------------------------------------------
			//ogolne wartosci

			double timeTemp = lastReceivedMessageGPSPoint.getTimeFromStart();

			// Same hours, minutes and seconds split and formatting as the handler, fed from
			// lastReceivedMessageGPSPoint.
			long timeHours =  Math.round(Math.floor(timeTemp));
			double minutes = (((timeTemp - timeHours)) * 60);
			long timeMinutes = Math.round(Math.floor(minutes));
			double seconds = (((minutes - timeMinutes)) * 60);
			long timeSeconds = Math.round(Math.floor(seconds));


			TextView distanceView = (TextView)findViewById(R.id.main_text_distance_value);
			TextView timeView = (TextView)findViewById(R.id.main_text_time_value);
			TextView speedView = (TextView)findViewById(R.id.main_text_speed_value);
			TextView altitudeView = (TextView)findViewById(R.id.main_text_altitude_value);



			distanceView.setText(""+Math.round(((lastReceivedMessageGPSPoint.getDistanceFromStart()*1000))) +"");
			timeView.setText(Utils.formatTime((int)timeHours, (int)timeMinutes, (int)timeSeconds));
			speedView.setText(""+(Math.round(lastReceivedMessageGPSPoint.getSpeed() * 100))/100.0);
			altitudeView.setText(""+Math.round(lastReceivedMessageGPSPoint.getAltitude()));



			distanceView.invalidate();
			timeView.invalidate();
			speedView.invalidate();
			altitudeView.invalidate();



			LinearLayout zoomAndRefreshLayout1 = (LinearLayout)findViewById(R.id.main_layout_zoom_and_refresh_overlay);
			CheckBox isAutoRefreshMapCheckBoxMain1 = (CheckBox) findViewById(R.id.main_checkbox_isautorefreshmap);

			// Whichever of map or graph was showing before rotation is shown again; the graph case
			// also hides the zoom controls and clears auto-refresh.
			if (isMap) {
				imageLayout1.setVisibility(View.VISIBLE);
				graphLayout.setVisibility(View.INVISIBLE);

				if (isZoomMapVisible) {
					zoomAndRefreshLayout1.setVisibility(View.VISIBLE);

				}

				if (isAutoRefreshMap) {
					isAutoRefreshMapCheckBoxMain1.setChecked(true);
				}


				imageLayout1.invalidate();
				imageTL.invalidate();
				imageBL.invalidate();
				imageTR.invalidate();
				imageBR.invalidate();

			} else {
				imageLayout1.setVisibility(View.INVISIBLE);
				graphLayout.setVisibility(View.VISIBLE);
				zoomAndRefreshLayout1.setVisibility(View.INVISIBLE);
				{
					CheckBox isAutoRefreshMapCheckBox = (CheckBox) findViewById(R.id.main_checkbox_isautorefreshmap);
					isAutoRefreshMapCheckBox.setChecked(false);
				}

				graphLayout.invalidate();

			}
			//reset zoom
			TextView zoomValue = (TextView) findViewById(R.id.main_text_zoom_value);
			// Zoom text and shared zoom are restored from the value saved before rotation.
			zoomValue.setText(""+zoomBeforeOrientationChange);
			this.setCurrentMapZoom(zoomBeforeOrientationChange);

			// Once tiles exist, the map manager is resized to the new screen, and a manual refresh
			// around centerPoint is queued if the download thread exists.
			if (mapManager.getTopLeft() != null	) {

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mapManager.resetSizes(dm.widthPixels, dm.heightPixels, hor);

				if (centerPoint != null) {
					final Message message = new Message();
					message.what = MapDownloadLoopThread.REFRESH_MAP_MANUAL;
					message.obj = centerPoint;
					setupImageOverlayVariableAlpha(128);
					if (getMapDownloadLoopThread() != null) {
						getMapDownloadLoopThread().mHandler.sendMessage(message);
					}
				}
			}


			zoomAndRefreshLayout1 = (LinearLayout)findViewById(R.id.main_layout_zoom_and_refresh_overlay);

			if (isZoomMapVisible) {
				zoomAndRefreshLayout1.setVisibility(View.VISIBLE);
			} else {
				zoomAndRefreshLayout1.setVisibility(View.INVISIBLE);			}

			zoomAndRefreshLayout1.invalidate();

		}

		// A paused session shows resume and stop in place of pause.
		if (sharedIsPaused.isBool()) {
			Button buttonPause = (Button)findViewById(R.id.main_button_press2pause);
			Button buttonStartAgain= (Button)findViewById(R.id.main_button_press2startagain);
			Button buttonStop= (Button)findViewById(R.id.main_button_press2stop);

			buttonPause.setVisibility(View.INVISIBLE);
			buttonStartAgain.setVisibility(View.VISIBLE);
			buttonStop.setVisibility(View.VISIBLE);
		}



		// A stopped session shows the stopped and send layouts instead of the running one.
		if (isCloseLayout) {
			LinearLayout whenRunningLayout = (LinearLayout)findViewById(R.id.main_layout_whenrunning);

			LinearLayout whenStoppedLayout = (LinearLayout)findViewById(R.id.main_layout_whenstopped);
			LinearLayout sendMMSLayout = (LinearLayout)findViewById(R.id.main_layout_send_via_mms);

			whenRunningLayout.setVisibility(View.INVISIBLE);
			whenStoppedLayout.setVisibility(View.VISIBLE);
			sendMMSLayout.setVisibility(View.VISIBLE);

		}

		getTabHost().invalidate();
		// Returns to the tab that was open before rotation.
		if (cur == CONFIG_TABNO) {
			getTabHost().setCurrentTab(CONFIG_TABNO);
		} else {
			getTabHost().setCurrentTab(APPLICATION_TABNO);
		}


	}

	@Override
	public void onDestroy() {
		// Releases the lock taken in postCreate.
		this.mWakeLock.release();
		super.onDestroy();
	}

	@Override
	public long getActionDBKey() {
		// Requires setMainLoopThread to have been called first.
		return getMainLoopThread().getActionDBKey();
	}


	@Override
	public float[] getSpeedsEachKm() {
		// Converts the per-kilometre list on each call, so the result reflects the entries
		// whenFullKM has added so far.
		return Utils.arrayListToArrayFloat(speeds);
	}
	@Override
	public float[] getAltitudesEachKm() {
		return Utils.arrayListToArrayFloat(altitudes);
	}
	@Override
	protected void populateMapAndGraphViews() {
		// Looked up again on each call because onConfigurationChanged replaces the content view,
		// and earlier references would point at discarded views.
		imageTL = (LineDrawableImageView) findViewById(R.id.ImageTL);
		imageTR = (LineDrawableImageView) findViewById(R.id.ImageTR);
		imageBL = (LineDrawableImageView) findViewById(R.id.ImageBL);
		imageBR = (LineDrawableImageView) findViewById(R.id.ImageBR);
		mapLayout = (RelativeLayout) findViewById(R.id.main_layout_image);
		graph = (TargetGraphView) findViewById(R.id.Graph01);
	}

	/**
	 * Null until postCreate sets it to one year after the current time.
	 */
	private Date sharedLatestTrackSegmentStartDate = null;

	public Date getSharedLatestTrackSegmentStartDate() {
		return sharedLatestTrackSegmentStartDate;
	}

	public void setSharedLatestTrackSegmentStartDate(
			Date sharedLatestTrackSegmentStartDate) {
		this.sharedLatestTrackSegmentStartDate = sharedLatestTrackSegmentStartDate;
	}
}
