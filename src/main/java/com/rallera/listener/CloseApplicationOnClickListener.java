/*
 * Hides the screen named by the activity's layout code, stops the worker threads that screen may
 * own and shows a goodbye animation. Two TimerTasks are queued on one Timer. The first posts the
 * animation start to the UI thread. The second waits, posts the release of the animation to the UI
 * thread, finishes the activity, then waits 60 more seconds and calls System.exit(0) unless the
 * public static isToEndProcess flag has been cleared meanwhile. That flag is the only state this
 * listener shares with other classes.
 */
package com.rallera.listener;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Debug;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.rallera.R;
import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.MainTabActivity;
import com.rallera.service.MapDownloadLoopThread;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog handler that hides the current screen, stops worker threads and plays a goodbye
 * animation. It then finishes the activity and ends the process, unless the app is launched again
 * within the minute after.
 */
public class CloseApplicationOnClickListener implements DialogInterface.OnClickListener {

	/** ************************** CONSTANTS ********************************* **/
	
	public final static int LAYOUT_LOGIN_EU = 1;
	/**
	 * Each value selects one case in onClick, and the layout code must be one of these six so that
	 * the goodbye layout and image get set.
	 */
	public final static int LAYOUT_LOGIN_NU = 2;
	public final static int LAYOUT_LOGIN_NN = 3;
	public final static int LAYOUT_MAIN_MC = 4;
	public final static int LAYOUT_MAIN_MM = 5;
	public final static int LAYOUT_LOGIN_VL = 6;
	
	/** ********************************************************************** **/
	
	/**
	 * Set once a close has finished its activity; a new launch (WellcomeActivity.onCreate) clears
	 * it, so the process is not ended under the new screens.
	 */
	public static volatile boolean isToEndProcess = false;
	
	/**
	 * Activity whose views are hidden and which is finished at the end; for the two main layout
	 * codes it must be a MainTabActivity, because those cases cast it.
	 */
	private BaseTabActivity activityToClose;
	
	/**
	 * Image view whose background holds the goodbye animation; it is set in onClick and nulled on
	 * the UI thread after the animation is released.
	 */
	private ImageView goodByeImage;
	
	/**
	 * Read back from goodByeImage's background in onClick, then used by both timer tasks, which
	 * touch it only through runOnUiThread.
	 */
	private AnimationDrawable goodbyeAnimation;
	
	/**
	 * Non-daemon timer. It runs both tasks on one thread in order, so MyAnimationRoutine1 starts
	 * only after MyAnimationRoutine returns. It is made on Yes, so a dialog answered otherwise
	 * leaves no thread.
	 */
	private Timer t = null;
	
	/**
	 * Only stores the activity; no view is looked up until onClick.
	 */
	public CloseApplicationOnClickListener(BaseTabActivity activityToClose) {
		super();
		this.activityToClose = activityToClose;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Run the close animation, then shutdown
		
		LinearLayout goodbyeAnimationLayout = null;
		
		// The layout code picks which containers to hide and which goodbye layout and image to
		// use; both are used after the switch with no null check.
		int currentLayout = activityToClose.getCurrentLayout();
		
		System.out.println("CloseApplicationOnClickListener called with currentLayout " + currentLayout);
		 // Cleared so an image from an earlier click is not reused; every case assigns it again.
		 goodByeImage = null;
		 
		 switch (currentLayout) {
		 case LAYOUT_LOGIN_EU :
		    	// The screen's container is hidden and the activity's bitmaps are recycled before
		    	// the animation drawable is set below.
		    	LinearLayout LoginEULayout = (LinearLayout) activityToClose.findViewById(R.id.login_eu_top);
		    	LoginEULayout.setVisibility(LinearLayout.INVISIBLE);
		    	
		    	goodbyeAnimationLayout = (LinearLayout) activityToClose.findViewById(R.id.login_layout_goodbye);
		    	
		    	goodByeImage = (ImageView) activityToClose.findViewById(R.id.goodbye_image01_eu);
		    	activityToClose.recycleBitmaps();
		    	
		    	break;
		    	
		 // This layout has two containers, and both are hidden.
		 case LAYOUT_LOGIN_NU :
		    	LinearLayout LoginNULayout1 = (LinearLayout) activityToClose.findViewById(R.id.register_layout_1);
		    	LoginNULayout1.setVisibility(LinearLayout.INVISIBLE);
		    	LinearLayout LoginNULayout2 = (LinearLayout) activityToClose.findViewById(R.id.register_layout_2);
		    	LoginNULayout2.setVisibility(LinearLayout.INVISIBLE);
		    	
		    	goodbyeAnimationLayout = (LinearLayout) activityToClose.findViewById(R.id.login_nu_layout_goodbye);
		    	
		    	goodByeImage = (ImageView) activityToClose.findViewById(R.id.goodbye_image01_nu);
		    	activityToClose.recycleBitmaps();
		    	break;
		    	
		 case LAYOUT_LOGIN_NN :
		    	LinearLayout LoginNNLayout1 = (LinearLayout) activityToClose.findViewById(R.id.once_off_user_layout_1);
		    	LoginNNLayout1.setVisibility(LinearLayout.INVISIBLE);
		    	
		    	goodbyeAnimationLayout = (LinearLayout) activityToClose.findViewById(R.id.login_nn_layout_goodbye);
		    	
		    	goodByeImage = (ImageView) activityToClose.findViewById(R.id.goodbye_image01_nn);
		    	activityToClose.recycleBitmaps();
		    	break;
		    	
		 // Unlike the login cases, bitmaps are not recycled here; instead the main loop, GPS
		 // recorder and map download threads are stopped when they exist.
		 case LAYOUT_MAIN_MC :
		    	LinearLayout mainConfigLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_config);
		    	goodbyeAnimationLayout = (LinearLayout) activityToClose.findViewById(R.id.main_mc_layout_goodbye);
		    	mainConfigLayout.setVisibility(LinearLayout.INVISIBLE);
		    	goodByeImage = (ImageView) activityToClose.findViewById(R.id.goodbye_image01_mc);
		    	
		    	// stop the main loop thread if still running
		    	if (((MainTabActivity) activityToClose).getMainLoopThread() != null && ((MainTabActivity) activityToClose).getMainLoopThread().isAlive() ) {
		    		((MainTabActivity) activityToClose).getMainLoopThread().mHandler.sendEmptyMessage(-1);
		        	((MainTabActivity) activityToClose).getMainLoopThread().destroyMainLoopThread();
		    	}
		    	
		    	// stop the GPS recorder if still running
		    	if (((MainTabActivity) activityToClose).getGpsRecorderLooper() != null && ((MainTabActivity) activityToClose).getGpsRecorderLooper().isAlive() ) {
		    		((MainTabActivity) activityToClose).getGpsRecorderLooper().mHandler.sendEmptyMessage(-1);
		        	((MainTabActivity) activityToClose).getGpsRecorderLooper().destroyGPSREcorderLooper();
		    	}
		    	
		    	// Each thread is first sent message -1 through its handler and then destroyed; the
		    	// null and isAlive checks skip threads never started or already ended.
		    	MapDownloadLoopThread mapDownloadLoopThread1 = activityToClose.getMapDownloadLoopThread();
				
				if (mapDownloadLoopThread1 != null && mapDownloadLoopThread1.isAlive()) {
					mapDownloadLoopThread1.mHandler.sendEmptyMessage(-1);
		        	mapDownloadLoopThread1.destroyMapDownloadLoopThread();
				}
		    	break;
		    	
		 // findViewById returns null for a view absent from the current tree, so each container is
		 // checked before it is hidden.
		 case LAYOUT_MAIN_MM :
		    	LinearLayout whenStoppedLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_whenstopped);
		    	LinearLayout beforeConnectLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_before_connect);
		    	LinearLayout afterConnectLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_afterconnect);
		    	LinearLayout pauseLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_startagainandstopbuttons);
		    	LinearLayout whenRunningLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_whenrunning);
		    	LinearLayout distanceTimeSpeedLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_distance_time_speed);
		    	LinearLayout graphAndImageLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_top_graph_and_image);
		    	
		    	goodbyeAnimationLayout = (LinearLayout) activityToClose.findViewById(R.id.main_layout_goodbye);
		
		    	if (whenStoppedLayout != null) whenStoppedLayout.setVisibility(LinearLayout.INVISIBLE);
		    	if (distanceTimeSpeedLayout != null) distanceTimeSpeedLayout.setVisibility(LinearLayout.INVISIBLE);
		    	if (graphAndImageLayout != null) graphAndImageLayout.setVisibility(LinearLayout.INVISIBLE);
		    	if (beforeConnectLayout != null) beforeConnectLayout.setVisibility(LinearLayout.INVISIBLE);
		    	
		    	if (afterConnectLayout != null) afterConnectLayout.setVisibility(LinearLayout.INVISIBLE);
		    	if (pauseLayout != null) pauseLayout.setVisibility(LinearLayout.INVISIBLE);
		    	if (whenRunningLayout != null) whenRunningLayout.setVisibility(LinearLayout.INVISIBLE);
		    	
		    	goodByeImage = (ImageView) activityToClose.findViewById(R.id.goodbye_image01_mm);
		    	
		    	// stop the main loop thread if still running
		    	if (((MainTabActivity) activityToClose).getMainLoopThread() != null && ((MainTabActivity) activityToClose).getMainLoopThread().isAlive() ) {
		    		((MainTabActivity) activityToClose).getMainLoopThread().mHandler.sendEmptyMessage(-1);
		        	((MainTabActivity) activityToClose).getMainLoopThread().destroyMainLoopThread();
		    	}
		    	
		    	// stop the GPS recorder if still running
		    	if (((MainTabActivity) activityToClose).getGpsRecorderLooper() != null && ((MainTabActivity) activityToClose).getGpsRecorderLooper().isAlive() ) {
		    		((MainTabActivity) activityToClose).getGpsRecorderLooper().mHandler.sendEmptyMessage(-1);
		        	((MainTabActivity) activityToClose).getGpsRecorderLooper().destroyGPSREcorderLooper();
		    	}
		    	
		    	MapDownloadLoopThread mapDownloadLoopThread2 = activityToClose.getMapDownloadLoopThread();
				
				if (mapDownloadLoopThread2 != null && mapDownloadLoopThread2.isAlive()) {
					mapDownloadLoopThread2.mHandler.sendEmptyMessage(-1);
		        	mapDownloadLoopThread2.destroyMapDownloadLoopThread();
				}
		    	break;
		 // This case also empties the events table and stops the map download thread, but it stops
		 // no main loop or GPS thread.
		 case LAYOUT_LOGIN_VL :
		 		LinearLayout LoginVLLayout = (LinearLayout) activityToClose.findViewById(R.id.login_view_local_layout1);
		    	LoginVLLayout.setVisibility(LinearLayout.INVISIBLE);
		    	
		    	goodbyeAnimationLayout = (LinearLayout) activityToClose.findViewById(R.id.login_vl_layout_goodbye);
		    	
		    	goodByeImage = (ImageView) activityToClose.findViewById(R.id.goodbye_image01_vl);
		    	TableLayout tableLayout = (TableLayout) activityToClose.findViewById(R.id.login_view_table_events);
		    	tableLayout.removeAllViews();
		    	
		    	MapDownloadLoopThread mapDownloadLoopThread = activityToClose.getMapDownloadLoopThread();
				
				if (mapDownloadLoopThread != null && mapDownloadLoopThread.isAlive()) {
					mapDownloadLoopThread.mHandler.sendEmptyMessage(-1);
		        	mapDownloadLoopThread.destroyMapDownloadLoopThread();
				}
		    	
		    	activityToClose.recycleBitmaps();
		    	break;
		 }
		
		
		// A collection is requested once the old screen is hidden and its bitmaps recycled, before
		// the animation frames are loaded.
		System.gc();
		
		goodbyeAnimationLayout.setVisibility(LinearLayout.VISIBLE);
		
		// Setting an animation-list resource as background makes getBackground() return an
		// AnimationDrawable, which the cast on the next line needs.
		goodByeImage.setBackgroundResource(R.anim.goodbye_animation);
		goodbyeAnimation = (AnimationDrawable) goodByeImage.getBackground();
		// Native heap figures before the timer starts; the matching C: log in MyAnimationRoutine1
		// records them after the activity finishes.
		Log.i(CloseApplicationOnClickListener.class.getName(),
				"B: Debug.getNativeHeapSize() "
						+ Debug.getNativeHeapSize()
						+ " Debug.getNativeHeapAllocatedSize() "
						+ Debug.getNativeHeapAllocatedSize()
						+ " Debug.getNativeHeapFreeSize() "
						+ Debug.getNativeHeapFreeSize());
    	System.gc();
		MyAnimationRoutine mar = new MyAnimationRoutine();
		// A Timer is made only when none exists; MyAnimationRoutine1 sets t back to null at its
		// end, so a later click gets a new one.
		if (null == t) t = new Timer(false);
		t.schedule(mar, 0);
		
		// Queued with no delay on the same timer thread, whose sleeps then keep that thread busy
		// for about 62.1 seconds (2.1 plus 60).
		MyAnimationRoutine1 mar1 = new MyAnimationRoutine1();
		t.schedule(mar1,  0);
		// after goodbyeAnimation has finished . . . cancel timer, then finish activity and close app.
	}
	
	/**
     * Runs the goodbye animation using a different thread
     */
    class MyAnimationRoutine extends TimerTask {
        /**
         * Only posts the start to the UI thread and returns; cancel() then marks this one-shot
         * task so it is not run again.
         */
        public void run() {
        	// Views and their drawables are touched on the UI thread only.
        	activityToClose.runOnUiThread(new Runnable() {
        		public void run() {
        			// Plays the frames of the animation resource until MyAnimationRoutine1 posts
        			// the stop about 2.1 seconds later.
        			goodbyeAnimation.start();
        		}
        	});
            cancel();
			}
    }
    
    /**
     * Waits and then stops the goodbye animation using a different thread
     */
    class MyAnimationRoutine1 extends TimerTask {
        public void run() {
        	// An interrupt is swallowed, so the stop simply comes early.
        	try {
				Thread.sleep (2100);
			} catch (InterruptedException e1) {
			}	// wait 2.1 seconds then stop goodbye animation
            // The view and its animation are released on the UI thread, after the start above.
            activityToClose.runOnUiThread(new Runnable() {
            	public void run() {
                    // The animation is stopped first, then the drawing cache is dropped and each
                    // frame's callback detached, so the frames no longer refer to the view.
                    goodbyeAnimation.stop();
            
            
                    goodByeImage.destroyDrawingCache();
        	
                	// The frame count is read once; for example a 12-frame animation has callbacks
                	// cleared on frames 0 to 11.
                	int j = goodbyeAnimation.getNumberOfFrames();
                	for (int k = 0; k < j; k++) {
                		goodbyeAnimation.getFrame(k).setCallback(null);
                	}
                    // Both fields are nulled only after the frame loop, which still needs them, so
                    // the listener stops holding the animation and the view.
                    goodbyeAnimation = null;
            
                    goodByeImage = null;
            	}
            });
            
            // Runs on the timer thread, so it may come before the posted release above has run on
            // the UI thread.
            System.gc();
            
            // now end application
            cancel();
            
            // The result code is set before finish(), which delivers it to the caller.
            activityToClose.setResult(BaseTabActivity.RESULT_ACTIVITY_CODE_FINISH);
			// Finishes any activity this one started with request code 1.
			activityToClose.finishActivity(0x01);
			System.out.println("CloseApplicationOnClickListener.onCLick() was called " + activityToClose.getClass().getName());
            // Called from the timer thread, which keeps running after finish() returns, for the
            // exit wait below.
            activityToClose.finish();
            
            // After this, t is null until a further onClick makes a new one.
            t.cancel();
        	// Called inside a task, cancel() makes this task the timer's last one, and purge()
        	// removes cancelled tasks from the queue.
        	t.purge();
        	t = null;
        	
        	Log.i(CloseApplicationOnClickListener.class.getName(), "C: Debug.getNativeHeapSize() " +Debug.getNativeHeapSize()+" Debug.getNativeHeapAllocatedSize() "+Debug.getNativeHeapAllocatedSize()+" Debug.getNativeHeapFreeSize() "+Debug.getNativeHeapFreeSize());
            // Set just before the wait, so only a launch during the next 60 seconds can clear it
            // in time to stop the exit.
            isToEndProcess = true;
            try {
    			// The process is kept alive 60 seconds after finish() before System.exit(0) ends
    			// it, unless the app has been launched again meanwhile.
    			Thread.sleep (60000);
    		} catch (InterruptedException e) {
    			// An interrupt ends the wait early, but the flag is still checked.
    			e.printStackTrace();
    		}
        	// The flag is volatile, so a clear made on another thread is seen here.
        	if (isToEndProcess) System.exit(0);
        }
    }

}
