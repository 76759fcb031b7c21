/*
 * Builds the views for the first two tabs of the main screen and wires their controls to the
 * hosting MainTabActivity and its worker threads. Tab 1 is a settings form: each control is
 * restored from the private "Preferences" file and also pushed into the activity, and the submit
 * button writes everything back and switches tabs. Tab 2 is the run screen, with map zoom and
 * refresh, a speed/altitude graph, a share link and the connect, start, pause, start-again and
 * stop buttons. Connect creates the main loop and GPS recorder threads, and start creates the map
 * download, web and sound threads, so the handlers that reach those threads need those two buttons
 * pressed first. Pause and start-again flip the shared paused flag that the activity hands to the
 * main loop, and tabs 3 to 6 return null.
 */
package com.rallera.activity.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import dalnevio.graphviewdemo.GraphView;

import com.rallera.DatabasePublisher;
import com.rallera.MainLoopThread;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.MainTabActivity;
import com.rallera.data.GPSData;
import com.rallera.data.MutableBoolean;
import com.rallera.data.TrackSegment;
import com.rallera.graph.TargetGraphView;
import com.rallera.listener.SwipeAllDirectionsDetector;
import com.rallera.listener.SwipeHorisontalDetector;
import com.rallera.service.GPSRecorderLooper;
import com.rallera.service.MapDownloadLoopThread;
import com.rallera.service.SoundPlayingThread;
import com.rallera.service.WebConnectionThread;

import java.util.Date;

/**
 * Most handlers cast currentActivity to MainTabActivity, so the activity passed in must be one at
 * run time or those casts throw ClassCastException.
 */
public class MainCustomisedTabContentFactory extends CustomisedTabContentFactory {
	/**
	 * Anonymous listeners read this field on each click rather than copying it, so a later
	 * setCurrentActivity changes which activity their lookups and calls reach.
	 */
	private BaseTabActivity currentActivity;
	/**
	 * Opened once in the constructor; tab 1 reads from it and the zoom handlers write MAPZOOM
	 * through it.
	 */
	private SharedPreferences settings;

	/**
	 * Used only by the start-again handler, to store each new track segment and get back its key.
	 */
	private DatabasePublisher databasePublisher = null;              

	/**
	 * Both the preferences and the publisher are fetched here, so they are ready before either
	 * createTab method runs.
	 */
	public MainCustomisedTabContentFactory(BaseTabActivity currentActivity) {
		this.currentActivity = currentActivity;
		// The submit handler reopens this same "Preferences" file.
		settings = currentActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// The publisher is requested with the application context, not the activity itself.
		databasePublisher = DatabasePublisher.getDatabasePublisher(currentActivity.getApplicationContext());
	}

	/**
	 * Inflates the tab 1 stub, then for each setting reads the stored value and sets both the
	 * control and the matching field on the activity. The activity therefore holds the saved
	 * settings even if the user never presses submit. A key that has never been stored yields the
	 * default written just above its read: -1, false or 0.
	 */
	@Override
	protected View createTabNo1() {
		View returnView = ((ViewStub) currentActivity.findViewById(R.id.stub_main_tab1)).inflate();
		// With nothing stored, -1 reaches RadioGroup.check, which clears the selection, so no
		// action is checked.
		int whichAction = -1;
		whichAction = settings.getInt("Action", whichAction);

		RadioGroup rGroup1 = (RadioGroup)currentActivity.findViewById(R.id.radio_group1_id);
		rGroup1.check(whichAction);

		// An empty selection or one equal to the group's own id leaves the action as
		// "Unspecified"; otherwise the checked button's label becomes the current action.
		if(rGroup1.getCheckedRadioButtonId() != rGroup1.getId()) {
			RadioButton currentActionRB = null;
			// Looking up an id of -1 gives null, and instanceof is false for null or for a view
			// that is not a RadioButton, so such ids fall through to "Unspecified" instead of
			// failing the cast.
			if(currentActivity.findViewById(rGroup1.getCheckedRadioButtonId()) instanceof RadioButton) {
				currentActionRB = (RadioButton)currentActivity.findViewById(rGroup1.getCheckedRadioButtonId());
			}
			if(currentActionRB != null)
				((MainTabActivity)currentActivity).setCurrentAction(currentActionRB.getText().toString());
			else
				((MainTabActivity)currentActivity).setCurrentAction("Unspecified");
		} else {
			((MainTabActivity)currentActivity).setCurrentAction("Unspecified");
		}

		int view_map_checked = 0;
		view_map_checked = settings.getInt("SHOWMAP", view_map_checked);

		CheckBox showConfigCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkBox01);
		boolean showConfig = false;
		showConfig = settings.getBoolean("SHOWCONFIG", showConfig);
		showConfigCheckBox.setChecked(showConfig);

		CheckBox isHaveTargetCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_is_have_target);
		boolean haveTarget = false;
		haveTarget = settings.getBoolean("HAVETARGET", haveTarget);
		isHaveTargetCheckBox.setChecked(haveTarget);

		// INVISIBLE hides the target fields but keeps their space in the layout, so toggling them
		// does not shift the controls below.
		LinearLayout targetLayout = (LinearLayout)currentActivity.findViewById(R.id.main_start_layout_target);
		if(haveTarget)
			targetLayout.setVisibility(View.VISIBLE);
		else
			targetLayout.setVisibility(View.INVISIBLE);


		// Applies the same show/hide rule on every click, so the fields follow the checkbox before
		// anything is saved.
		isHaveTargetCheckBox.setOnClickListener(new View.OnClickListener() {
			// Looked up once when the listener is created, so it keeps pointing at this inflated
			// layout.
			LinearLayout targetLayout = (LinearLayout) currentActivity.findViewById(R.id.main_start_layout_target);

			public void onClick(View v) {
				if (((CheckBox) v).isChecked())
					targetLayout.setVisibility(View.VISIBLE);
				else
					targetLayout.setVisibility(View.INVISIBLE);
			}
		});

		// Speeds are shown through string concatenation, so a stored 12.5 shows as "12.5" and the
		// default 0 as "0.0". Both forms parse back to the same float in the submit handler.
		EditText targetSpeedText = (EditText)currentActivity.findViewById(R.id.main_start_edittext_target_speed);
		float targetSpeed = 0;
		targetSpeed = settings.getFloat("TARGETSPEED", targetSpeed);
		targetSpeedText.setText("" + targetSpeed);
		((MainTabActivity)currentActivity).setTargetSpeed(targetSpeed);

		EditText targetSpeedTextLow = (EditText)currentActivity.findViewById(R.id.main_start_edittext_target_speed_low);
		float targetSpeedLow = 0;
		targetSpeedLow = settings.getFloat("TARGETSPEEDLOW", targetSpeedLow);
		targetSpeedTextLow.setText("" + targetSpeedLow);
		((MainTabActivity)currentActivity).setTargetSpeedLow(targetSpeedLow);

		// Each of the three sound flags is shown on its checkbox and also set on the activity.
		CheckBox soundIfTooFastCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_sound_iftoofast);
		boolean soundIfTooFast = false;
		soundIfTooFast = settings.getBoolean("NOTIFYFAST", soundIfTooFast);
		soundIfTooFastCheckBox.setChecked(soundIfTooFast);
		((MainTabActivity)currentActivity).setToNotifyIfTooFast(soundIfTooFast);

		CheckBox soundIfTooSlowCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_sound_iftooslow);
		boolean soundIfTooSlow = false;
		soundIfTooSlow = settings.getBoolean("NOTIFYSLOW", soundIfTooSlow);
		soundIfTooSlowCheckBox.setChecked(soundIfTooSlow);
		((MainTabActivity)currentActivity).setToNotifyIfTooSlow(soundIfTooSlow);

		CheckBox soundIfWithinTargetCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_sound_ifwithintarget);
		boolean soundIfWithinTarget = false;
		soundIfWithinTarget = settings.getBoolean("NOTIFYWITHINTARGET", soundIfWithinTarget);
		soundIfWithinTargetCheckBox.setChecked(soundIfWithinTarget);
		((MainTabActivity)currentActivity).setToNotifyIfWithinTarget(soundIfWithinTarget);

		// The private flag set here is later read by the start handler when it creates the web
		// connection thread.
		CheckBox mapPrivateCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkBox_location_private);
		boolean mapPrivate = false;
		mapPrivate = settings.getBoolean("MAPPRIVATE", mapPrivate);
		mapPrivateCheckBox.setChecked(mapPrivate);
		((MainTabActivity)currentActivity).setMapPrivate(mapPrivate);

		CheckBox notMapLocalCacheCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkBox_not_use_map_cache);
		boolean notMapLocalCache = false;
		notMapLocalCache = settings.getBoolean("NOTMAPLOCALCACHE", notMapLocalCache);
		notMapLocalCacheCheckBox.setChecked(notMapLocalCache);
		((MainTabActivity)currentActivity).setNotMapLocalCache(notMapLocalCache);

		// Reads every control again from the view tree and stores each value both in the
		// preferences editor and on the activity. It then works out the action label, commits the
		// edits and switches to the application tab.
		Button submitButton = (Button)currentActivity.findViewById(R.id.Button00);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioGroup rGroup1 = (RadioGroup)currentActivity.findViewById(R.id.radio_group1_id);
				// The raw checked id is what gets stored, -1 when nothing is selected, and the
				// load code hands it straight back to RadioGroup.check.
				int action_checked = rGroup1.getCheckedRadioButtonId();

				SharedPreferences settings = currentActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				CheckBox showConfigCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkBox01);
				CheckBox isHaveTargetCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_is_have_target);

				CheckBox notifyIfTooFastCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_sound_iftoofast);
				CheckBox notifyIfTooSlowCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_sound_iftooslow);
				CheckBox notifyIfWithinTargetCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkbox_sound_ifwithintarget);
				CheckBox mapPrivateCheckBox = (CheckBox)currentActivity.findViewById(R.id.main_start_checkBox_location_private);
				CheckBox notMapLocalCache = (CheckBox)currentActivity.findViewById(R.id.main_start_checkBox_not_use_map_cache);
				EditText targetSpeedText = (EditText)currentActivity.findViewById(R.id.main_start_edittext_target_speed);
				EditText targetSpeedTextLow = (EditText)currentActivity.findViewById(R.id.main_start_edittext_target_speed_low);
				editor.putInt("Action", action_checked);
				editor.putBoolean("SHOWCONFIG", showConfigCheckBox.isChecked());
				editor.putBoolean("HAVETARGET", isHaveTargetCheckBox.isChecked());
				editor.putBoolean("NOTIFYFAST", notifyIfTooFastCheckBox.isChecked());
				editor.putBoolean("NOTIFYSLOW", notifyIfTooSlowCheckBox.isChecked());
				editor.putBoolean("NOTIFYWITHINTARGET", notifyIfWithinTargetCheckBox.isChecked());
				editor.putBoolean("MAPPRIVATE", mapPrivateCheckBox.isChecked());
				editor.putBoolean("NOTMAPLOCALCACHE", notMapLocalCache.isChecked());

				// Empty or non-numeric text counts as 0, the value shown when none is stored, as an
				// unknown action counts as "Unspecified" below.
				float targetSpeed = 0;
				float targetSpeedLow = 0;
				// Each parse fails on its own, so with "7.5" and "abc" the high speed becomes 7.5
				// and the low speed stays 0.
				try {
					targetSpeed = Float.parseFloat(targetSpeedText.getText().toString());
				} catch (NumberFormatException nfe) {}
				try {
					targetSpeedLow = Float.parseFloat(targetSpeedTextLow.getText().toString());
				} catch (NumberFormatException nfe) {}

				editor.putFloat("TARGETSPEED", targetSpeed);
				editor.putFloat("TARGETSPEEDLOW", targetSpeedLow);

				((MainTabActivity)currentActivity).setTargetSpeed(targetSpeed);
				((MainTabActivity)currentActivity).setTargetSpeedLow(targetSpeedLow);
				((MainTabActivity)currentActivity).setToNotifyIfTooFast(notifyIfTooFastCheckBox.isChecked());
				((MainTabActivity)currentActivity).setToNotifyIfTooSlow(notifyIfTooSlowCheckBox.isChecked());
				((MainTabActivity)currentActivity).setToNotifyIfWithinTarget(notifyIfWithinTargetCheckBox.isChecked());
				((MainTabActivity)currentActivity).setMapPrivate(mapPrivateCheckBox.isChecked());
				((MainTabActivity)currentActivity).setNotMapLocalCache(notMapLocalCache.isChecked());

				// Uses the same test as the load code, so a saved selection and a reloaded one
				// produce the same label.
				RadioButton actionRadioButton = null;
				if((currentActivity.findViewById(rGroup1.getCheckedRadioButtonId()) instanceof RadioButton)
					&& rGroup1.getCheckedRadioButtonId() != rGroup1.getId()) {
					actionRadioButton = (RadioButton)currentActivity.findViewById(rGroup1.getCheckedRadioButtonId());
				}
				String actionText = "Unspecified";
				if(actionRadioButton != null) {
					actionText = actionRadioButton.getText().toString();
				}
				((MainTabActivity)currentActivity).setCurrentAction(actionText);
				// commit writes synchronously and returns a success flag that is not checked; the
				// activity setters above have already taken effect by this point.
				editor.commit();

				// The tab switch comes last, so the activity already holds every new value when
				// the next tab shows.
				currentActivity.getTabHost().setCurrentTab(MainTabActivity.APPLICATION_TABNO);
			}
		});
		return returnView;
	}

	/**
	 * Inflates the tab 2 stub and restores the saved zoom into the activity's shared zoom holder.
	 * The start handler later passes that same holder to the map download thread. It then attaches
	 * every listener on the run screen.
	 */
	@Override
	protected View createTabNo2() {
		View returnView = ((ViewStub) currentActivity.findViewById(R.id.stub_main_tab2)).inflate();
		// The holder's value is set in place, so every object holding the holder sees the restored
		// zoom.
		currentActivity.getCurrentMapZoom().setIntValue(
																 settings.getInt("MAPZOOM", BaseTabActivity.DEFAULT_MAPZOOM));

		CheckBox isAutoRefreshMapCheckBoxMain = (CheckBox)currentActivity.findViewById(R.id.main_checkbox_isautorefreshmap);
		isAutoRefreshMapCheckBoxMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new Message is sent to the map download thread's handler, which the start
				// button creates; checked starts auto refresh and unchecked stops it.
				Message message = new Message();
				if (((CheckBox) v).isChecked()) {
					message.what = MapDownloadLoopThread.AUTO_REFRESH_START;
				} else {
					message.what = MapDownloadLoopThread.AUTO_REFRESH_STOP;
				}
				currentActivity.getMapDownloadLoopThread().mHandler.sendMessage(message);
			}
		});

		Button refreshMapButton = (Button)currentActivity.findViewById(R.id.main_button_refreshmapmanually);
		refreshMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map overlay is set to alpha 128 before a manual refresh. The start handler
				// sets it to 0.
				currentActivity.setupImageOverlayVariableAlpha(128);

				Message message = new Message();
				message.what = MapDownloadLoopThread.REFRESH_MAP_MANUAL;
				currentActivity.getMapDownloadLoopThread().mHandler.sendMessage(message);
			}
		});

		// These lookups need the stub inflated above; before inflation findViewById would not find
		// the buttons.
		setupButtonToConnect();
		setupButtonToStart();
		setupButtonToPause();
		setupButtonToStartAgain();
		setupButtonToStop();
		setupButtonToClose();

		setupImageAndZoom();
		setupGraph();

		return returnView;
	 }

	/**
	 * The graph gets arrays converted from the activity's speed and altitude lists at the time of
	 * this call, plus the low and high target speeds from tab 1.
	 */
	private void setupGraph() {
		TargetGraphView graphView = (TargetGraphView) currentActivity.findViewById(R.id.Graph01);
		graphView.setValues(Utils.arrayListToArrayFloat(((MainTabActivity) currentActivity).getSpeeds()));
		graphView.setrValues(Utils.arrayListToArrayFloat(((MainTabActivity) currentActivity).getAltitudes()));
		graphView.setTargetValue(((MainTabActivity) currentActivity).getTargetSpeed());
		graphView.setTargetValueLow(((MainTabActivity) currentActivity).getTargetSpeedLow());
		// Horizontal swipes on the graph go to a detector built with the current activity.
		graphView.setOnTouchListener(new SwipeHorisontalDetector(currentActivity));
	}

	/**
	 * Each zoom button moves the shared zoom by one step within MIN_MAPZOOM..MAX_MAPZOOM, saves it
	 * as MAPZOOM and updates the label; a step past either bound is ignored.
	 */
	private void setupImageAndZoom() {
		ZoomControls zoomMap = (ZoomControls) currentActivity.findViewById(R.id.main_map_zoom);
		zoomMap.setOnZoomInClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				TextView zoomValue = (TextView) currentActivity.findViewById(R.id.main_text_zoom_value);
				int curZoom = currentActivity.getCurrentMapZoom().getIntValue();
				curZoom++;
				// With zoom at MAX_MAPZOOM - 1 a click reaches MAX_MAPZOOM; one more click
				// computes MAX_MAPZOOM + 1, fails this test and leaves zoom, preferences and label
				// unchanged.
				if (curZoom <= BaseTabActivity.MAX_MAPZOOM) {
					((MainTabActivity) currentActivity).setCurrentMapZoom(curZoom);
					// The value saved is the one read back from the shared holder after the
					// activity sets it.
					settings.edit().putInt("MAPZOOM", currentActivity.getCurrentMapZoom().getIntValue()).commit();
					// The spaces pad the number inside the label, so a zoom of 5 shows as " 5 ".
					zoomValue.setText(" " + curZoom + " ");
				}
			}
		});

		zoomMap.setOnZoomOutClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				TextView zoomValue = (TextView) currentActivity.findViewById(R.id.main_text_zoom_value);
				int curZoom = currentActivity.getCurrentMapZoom().getIntValue();
				curZoom--;
				// The lower bound is checked the same way, so MIN_MAPZOOM is the smallest zoom
				// that can be saved.
				if (curZoom >= BaseTabActivity.MIN_MAPZOOM) {
					((MainTabActivity) currentActivity).setCurrentMapZoom(curZoom);
					settings.edit().putInt("MAPZOOM", currentActivity.getCurrentMapZoom().getIntValue()).commit();
					zoomValue.setText(" " + curZoom + " ");
				}
			}
		});
	}

	/**
	 * Besides the close button, this also wires the link that shares the run's totals and a
	 * picture of the map or graph.
	 */
	private void setupButtonToClose() {
		Button buttonClose = (Button)currentActivity.findViewById(R.id.main_button_press2close);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Only asks the activity to show the close dialog; what closing does is left to
				// that dialog.
				currentActivity.showDialog(BaseTabActivity.DIALOG_CLOSE_APPLICATION);
			}
		});


		TextView sendMMSLLinkView = (TextView) currentActivity.findViewById(R.id.main_link_sendmms);
		sendMMSLLinkView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				RelativeLayout mapLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_image);
				TextView distanceView = (TextView) currentActivity.findViewById(R.id.main_text_distance_value);
				TextView timeView = (TextView) currentActivity.findViewById(R.id.main_text_time_value);
				TextView speedView = (TextView) currentActivity.findViewById(R.id.main_text_speed_value);

				// The three values are copied as displayed, so the text carries whatever units and
				// formatting those labels use.
				String mmsText = "Total Distance: " + distanceView.getText() + " Time: " + timeView.getText() + " Speed: " + speedView.getText();

				Bitmap bitmapOfView;
				// When the map layout is visible the four map tiles are combined into one picture;
				// otherwise the graph is drawn.
				if(mapLayout != null && mapLayout.getVisibility() == View.VISIBLE) {
					ImageView mapViewTL = (ImageView) currentActivity.findViewById(R.id.ImageTL);
					ImageView mapViewBL = (ImageView) currentActivity.findViewById(R.id.ImageBL);
					ImageView mapViewTR = (ImageView) currentActivity.findViewById(R.id.ImageTR);
					ImageView mapViewBR = (ImageView) currentActivity.findViewById(R.id.ImageBR);

					// The tile caches are built here so getDrawingCache below has bitmaps to copy;
					// a tile whose cache is still null is skipped when drawing.
					mapViewTR.setDrawingCacheEnabled(true);
					mapViewTR.buildDrawingCache();
					mapViewBR.buildDrawingCache();
					mapViewTL.buildDrawingCache();
					mapViewBL.buildDrawingCache();

					// The size comes from the top-left tile plus its neighbours, so four 256x256
					// tiles give a 512x512 bitmap. RGB_565 stores no alpha channel.
					bitmapOfView = Bitmap.createBitmap(
								mapViewTL.getWidth() + mapViewTR.getWidth(),
								mapViewTL.getHeight() + mapViewBL.getHeight(),
								Bitmap.Config.RGB_565);

					Canvas resultCanvas = new Canvas(bitmapOfView);

					// The tiles are placed at offsets taken from the top-left tile. With 256x256
					// tiles the origins are (0,0), (0,256), (256,0) and (256,256).
					if(mapViewTL != null && mapViewTL.getDrawingCache() != null) {
						resultCanvas.drawBitmap(mapViewTL.getDrawingCache(), 0, 0, null);
					}
					if(mapViewBL != null && mapViewBL.getDrawingCache() != null) {
						resultCanvas.drawBitmap(mapViewBL.getDrawingCache(), 0, mapViewTL.getHeight(), null);
					}
					if(mapViewTR != null && mapViewTR.getDrawingCache() != null) {
						resultCanvas.drawBitmap(mapViewTR.getDrawingCache(), mapViewTL.getWidth(), 0, null);
					}
					if(mapViewBR != null && mapViewBR.getDrawingCache() != null) {
						resultCanvas.drawBitmap(mapViewBR.getDrawingCache(), mapViewTL.getWidth(), mapViewTL.getHeight(), null);
					}
				} else {
					GraphView graphView = (GraphView) currentActivity.findViewById(R.id.Graph01);

					// The graph is redrawn into a bitmap the size of the view rather than copied
					// from a cache.
					bitmapOfView = Bitmap.createBitmap(graphView.getWidth(), graphView.getHeight(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bitmapOfView);
					graphView.draw(canvas);
				}

				// insertImage stores the bitmap in the media store and returns its content URI as
				// a string, which is parsed and attached below.
				String url = MediaStore.Images.Media.insertImage(currentActivity.getContentResolver(), bitmapOfView, "title", null);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// "sms_body" carries the text for messaging apps and EXTRA_STREAM the image; the
				// image/png type lets the system offer apps that accept images.
				sendIntent.putExtra("sms_body", mmsText);
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));

				sendIntent.setType("image/png");
				currentActivity.startActivity(sendIntent);
			}
		});

	}

	/**
	 * Shows the stopped and share panels in place of the running one, picks the map or graph view,
	 * and sends a quit message to each worker thread.
	 */
	private void setupButtonToStop() {
		Button buttonStop = (Button)currentActivity.findViewById(R.id.main_button_press2stop);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout whenRunningLayout = (LinearLayout) currentActivity.findViewById(R.id.main_layout_whenrunning);
				LinearLayout whenStoppedLayout = (LinearLayout) currentActivity.findViewById(R.id.main_layout_whenstopped);
				LinearLayout sendMMSLayout = (LinearLayout) currentActivity.findViewById(R.id.main_layout_send_via_mms);
				whenRunningLayout.setVisibility(View.INVISIBLE);
				whenStoppedLayout.setVisibility(View.VISIBLE);
				sendMMSLayout.setVisibility(View.VISIBLE);

				RelativeLayout imageLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_image);
				RelativeLayout graphLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_graph);
				RelativeLayout mapLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_image);

				// The same map-or-graph choice as in the start handler, so the view in use stays
				// in front after stopping.
				if(mapLayout != null && mapLayout.getVisibility() == View.VISIBLE) {
					imageLayout.setVisibility(View.VISIBLE);
					graphLayout.setVisibility(View.INVISIBLE);
				} else {
					imageLayout.setVisibility(View.INVISIBLE);
					graphLayout.setVisibility(View.VISIBLE);
				}

				// -1 tells the worker loops to quit
				MainTabActivity mTabActivity = ((MainTabActivity) currentActivity);
				mTabActivity.getMainLoopThread().mHandler.sendEmptyMessage(-1);

				mTabActivity.getMapDownloadLoopThread().mHandler.sendEmptyMessage(-1);
				mTabActivity.getGpsRecorderLooper().mHandler.sendEmptyMessage(-1);
				// The web and sound threads are stopped with their own quit constants rather than
				// -1.
				mTabActivity.getWebConnectionThread().mHandler.sendEmptyMessage(WebConnectionThread.WEB_CONNECTION_THREAD_CONST_TOQUIT);
				mTabActivity.getSoundPlayingThread().mHandler.sendEmptyMessage(SoundPlayingThread.SOUND_PLAYING_THREAD_CONST_TOQUIT);
				// The file download thread is not created in this class, so it is only messaged
				// when the activity has one.
				if(mTabActivity.getFileDownloadLoopThread() != null) {
					mTabActivity.getFileDownloadLoopThread().mHandler.sendEmptyMessage(-1);
				}
			}
		});
	}

	/**
	 * Shows the enable-GPS dialog when the GPS provider is off. Otherwise it creates the main loop
	 * and GPS recorder threads, stores them in the activity, starts them and shows the connecting
	 * dialog.
	 */
	private void setupButtonToConnect() {
		Button buttonConnect = (Button) currentActivity.findViewById(R.id.main_button_press2connect);
		buttonConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocationManager lm = (LocationManager)currentActivity.getSystemService(Context.LOCATION_SERVICE);
				if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Log.w(getClass().getName(), "GPS is not enabled, create dialog");
					currentActivity.showDialog(MainTabActivity.DIALOG_ENABLE_GPS);
				} else {

					GPSData sharedGPSData = ((MainTabActivity)currentActivity).getSharedGPSData();

					MutableBoolean isStarted = ((MainTabActivity) currentActivity).getSharedIsStarted();
					MutableBoolean isPaused = ((MainTabActivity) currentActivity).getSharedIsPaused();
					Date latestTrackSegmentStartTime = ((MainTabActivity) currentActivity).getSharedLatestTrackSegmentStartDate();

					// The main loop gets the activity's shared GPS data, started and paused flags
					// and segment start date. The start, pause and start-again handlers change
					// these same objects in place.
					MainLoopThread mainLoop = MainLoopThread.getNewMainLoopThread(sharedGPSData, (MainTabActivity)currentActivity, isStarted, isPaused, latestTrackSegmentStartTime);
					((MainTabActivity)currentActivity).setMainLoopThread(mainLoop);

					// A thread that has already run and ended is not alive, yet start throws
					// IllegalThreadStateException for it; that case is logged and ignored.
					if(!mainLoop.isAlive()) {
						try {
							mainLoop.start();
						} catch( IllegalThreadStateException e ) {
							Log.w(getClass().getName(), "MainLoopThread has already been started. Attepmt to start it again failed. Continue.");
						}
					}

					// The recorder gets the same GPSData object as the main loop, along with the
					// LocationManager.
					GPSRecorderLooper gpsRecorder = GPSRecorderLooper.getNewGPSRecorderLooper(sharedGPSData, lm);
					((MainTabActivity) currentActivity).setGpsRecorderLooper(gpsRecorder);

					MainTabActivity mTabActivity = ((MainTabActivity) currentActivity);
					mTabActivity.setMainLoopThread(mainLoop);
					mTabActivity.setGpsRecorderLooper(gpsRecorder);

					if(!gpsRecorder.isAlive()) {
						try {
							gpsRecorder.start();
						} catch( IllegalThreadStateException e ) {
							Log.w(getClass().getName(), "gpsRecorder thread has already been started. Attepmt to start it again failed. Continue.");
						}
					}
					if(!gpsRecorder.isAlive())
						gpsRecorder.start();

					// Shown only after both threads have been handed their start calls.
					currentActivity.showDialog(MainTabActivity.DIALOG_CONNECTING);
				}
			}
		});

	}

	/**
	 * Creates and starts the map download, web connection and sound threads and stores each in the
	 * activity. It then switches to the running layout, clears the overlay, sets the started flag
	 * and seeds the graph lists.
	 */
	private void setupButtonToStart() {
		Button buttonStart = (Button)currentActivity.findViewById(R.id.main_button_press2start);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity mainActivity = ((MainTabActivity)currentActivity);

				// The four tile arrays and their lengths, the zoom holder and the marker list come
				// from the activity, so the download thread and the share link work on the same
				// tile data.
				MapDownloadLoopThread mapDownloadLoopThread = MapDownloadLoopThread.getNewMapDownloadLoopThread(
						currentActivity.getSharedImageArrayTopLeft(), currentActivity.getSharedImageArrayLengthTL(),
						currentActivity.getSharedImageArrayBottomLeft(), currentActivity.getSharedImageArrayLengthBL(),
						currentActivity.getSharedImageArrayTopRight(), currentActivity.getSharedImageArrayLengthTR(),
						currentActivity.getSharedImageArrayBottomRight(), currentActivity.getSharedImageArrayLengthBR(),
						currentActivity.getMapManager(), mainActivity.getSharedGPSData(), currentActivity.getCurrentMapZoom(),
						currentActivity.getSharedIamHereMarkers(), currentActivity);

				mainActivity.setMapDownloadLoopThread(mapDownloadLoopThread);

				if(!mapDownloadLoopThread.isAlive()) {
					try {
						mapDownloadLoopThread.start();
					} catch( IllegalThreadStateException e ) {
						Log.w(getClass().getName(), "MapDownloadLoopThread has already been started. Attepmt to start it again failed. Continue.");
					}
				}

				// The private-map flag is read once here, so changing it on tab 1 later does not
				// reach a thread that is already created.
				WebConnectionThread webConnectionThread = WebConnectionThread.getWebConnectionThread(mainActivity.getBaseContext(),
																									 mainActivity.isMapPrivate());
				mainActivity.setWebConnectionThread(webConnectionThread);

				SoundPlayingThread soundPlayingThread = SoundPlayingThread.getNewSoundPlayingThread(mainActivity.getApplicationContext());
				mainActivity.setSoundPlayingThread(soundPlayingThread);

				((MainTabActivity) currentActivity).getSharedLatestTrackSegmentStartDate().setTime(new Date().getTime());

				if(!webConnectionThread.isAlive()) {
					try {
						webConnectionThread.start();
					} catch( IllegalThreadStateException e ) {
						Log.w(getClass().getName(), "WebConnectionThread has already been started. Attepmt to start it again failed. Continue.");
					}
				}
				if(!soundPlayingThread.isAlive()) {
					try {
						soundPlayingThread.start();
					} catch( IllegalThreadStateException e ) {
						Log.w(getClass().getName(), "SoundPlayingThread has already been started. Attepmt to start it again failed. Continue.");
					}
				}

				LinearLayout afterConnectLayout = (LinearLayout) currentActivity.findViewById(R.id.main_layout_afterconnect);
				LinearLayout whenRunningLayout = (LinearLayout) currentActivity.findViewById(R.id.main_layout_whenrunning);
				afterConnectLayout.setVisibility(View.INVISIBLE);
				whenRunningLayout.setVisibility(View.VISIBLE);

				// Alpha 0 hides the overlay, which still takes swipes in all directions for the
				// map.
				View overlay = currentActivity.setupImageOverlayVariableAlpha(0);
				overlay.setOnTouchListener(new SwipeAllDirectionsDetector(currentActivity));

				RelativeLayout imageLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_image);
				RelativeLayout graphLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_graph);
				RelativeLayout mapLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_image);

				if(mapLayout != null && mapLayout.getVisibility() == View.VISIBLE) {
					imageLayout.setVisibility(View.VISIBLE);
					graphLayout.setVisibility(View.INVISIBLE);
				} else {
					imageLayout.setVisibility(View.INVISIBLE);
					graphLayout.setVisibility(View.VISIBLE);
				}

				ZoomControls controls = (ZoomControls) currentActivity.findViewById(R.id.main_map_zoom);

				MutableBoolean sharedIsStarted = ((MainTabActivity) currentActivity).getSharedIsStarted();
				// Set under the flag's own lock, the same object the main loop was given at
				// connect.
				synchronized(sharedIsStarted) {
					sharedIsStarted.setBool(true);
				}
                 GPSData sharedGPSData = ((MainTabActivity) currentActivity).getSharedGPSData();
				((MainTabActivity) currentActivity).getSpeeds().add(new Float(0));
				((MainTabActivity) currentActivity).getAltitudes().add(new Float(sharedGPSData.getAltitude()));
			}
		});
	}

	/**
	 * Opens a new track segment after a pause. Its order is one more than the current one and its
	 * starting distance is taken from the last GPS point. It saves the segment, hands its key to
	 * the main loop and the web thread, clears the paused flag and switches the buttons back.
	 */
	private void setupButtonToStartAgain() {
		Button buttonStartAgain = (Button)currentActivity.findViewById(R.id.main_button_press2startagain);
		buttonStartAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity mainActivity = ((MainTabActivity) currentActivity);
				MainLoopThread mLoopThread = ((MainTabActivity) currentActivity).getMainLoopThread();

				int lastTrackSegmentOrder = mLoopThread.getCurrentTrackSegmentOrderInAction();
				// If the loop thread is on segment 2, the new segment is 3.
				int currentTrackSegmentOrder = lastTrackSegmentOrder + 1;
				long trackSegmentDistanceAtStart = 0;
				if (mainActivity.getLastReceivedMessageGPSPoint() != null) {
					// Scaled by 1000 and rounded, so a distance of 1.2345 becomes 1235. With no
					// GPS point received yet the start distance stays 0.
					trackSegmentDistanceAtStart = Math.round(mainActivity.getLastReceivedMessageGPSPoint().getDistanceFromStart() * 1000.0);
				}
				TrackSegment trackSegment = new TrackSegment(new Date(),
															 new Date(),
															 0L, 0.0, null,
                                                             trackSegmentDistanceAtStart,
                                                             currentTrackSegmentOrder, false);

				((MainTabActivity) currentActivity).getSharedLatestTrackSegmentStartDate().setTime(trackSegment.getStartTime().getTime());

				// The database row takes its fields as strings and returns the new row's key.
				long trackSegmentDBKey =
						databasePublisher.saveNewTrackSegment(
															new Date().getTime(),
															new Date().getTime(),
															"0", "0", "" + trackSegmentDistanceAtStart,
															"" + mLoopThread.getActionDBKey(), "" + currentTrackSegmentOrder);

				// The key and order are set on the loop thread before the paused flag is cleared,
				// so they already describe the new segment when the flag drops.
				mLoopThread.setTrackSegmentDBKey(trackSegmentDBKey);
				mLoopThread.setCurrentTrackSegmentOrderInAction(currentTrackSegmentOrder);
				// The key is set on the segment before it is wrapped into the message, so the web
				// thread receives it with the key.
				trackSegment.setKey(trackSegmentDBKey);

				mainActivity.getWebConnectionThread().mHandler.sendMessage(
						Utils.createMessageFromObject(
								trackSegment,
								WebConnectionThread.WEB_CONNECTION_THREAD_CONST_TOADDTOSAVE));

				MutableBoolean sharedIsPaused = mainActivity.getSharedIsPaused();
				synchronized (sharedIsPaused) {
					sharedIsPaused.setBool(false);
				}

				Button buttonPause = (Button)currentActivity.findViewById(R.id.main_button_press2pause);
				Button buttonStartAgain = (Button)currentActivity.findViewById(R.id.main_button_press2startagain);
				Button buttonStop = (Button)currentActivity.findViewById(R.id.main_button_press2stop);

				// Pause is shown again and start-again and stop are hidden, the reverse of the
				// pause handler.
				buttonPause.setVisibility(View.VISIBLE);
				buttonStartAgain.setVisibility(View.INVISIBLE);
				buttonStop.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Sets the shared paused flag under its lock and swaps the buttons. Stop is shown here and
	 * hidden again by start-again.
	 */
	private void setupButtonToPause() {
		Button buttonPause = (Button)currentActivity.findViewById(R.id.main_button_press2pause);
		buttonPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity mainActivity = ((MainTabActivity) currentActivity);

				MutableBoolean sharedIsPaused = mainActivity.getSharedIsPaused();
				synchronized (sharedIsPaused) {
					sharedIsPaused.setBool(true);
				}

				Button buttonPause = (Button)currentActivity.findViewById(R.id.main_button_press2pause);
				Button buttonStartAgain = (Button)currentActivity.findViewById(R.id.main_button_press2startagain);
				Button buttonStop = (Button)currentActivity.findViewById(R.id.main_button_press2stop);

				buttonPause.setVisibility(View.INVISIBLE);
				buttonStartAgain.setVisibility(View.VISIBLE);
				buttonStop.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Only the first two tabs have content; tabs 3 to 6 return null.
	 */
	@Override
	protected View createTabNo3() {
		return null;
	}

	@Override
	protected View createTabNo4() {
		return null;
	}

	@Override
	protected View createTabNo5() {
		return null;
	}

	@Override
	protected View createTabNo6() {
		return null;
	}

	public BaseTabActivity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Views already wired keep their listeners, and the listener in tab 1 keeps the layout it
	 * looked up. Later clicks use the new activity for their other lookups and calls.
	 */
	public void setCurrentActivity(BaseTabActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Four directions plus NONE.
	 */
	public enum Direction {
		TOP, BOTTOM, LEFT, RIGHT, NONE
	}
}
