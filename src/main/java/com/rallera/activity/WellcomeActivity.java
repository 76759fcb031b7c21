package com.rallera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallera.R;
import com.rallera.listener.CloseApplicationOnClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity class for wellcome page.
 */
public class WellcomeActivity extends Activity {
	/**
	 * These are the ids passed to showDialog. onCreateDialog treats any id other than DIALOG_ABOUT
	 * as the privacy dialog.
	 */
	private static int DIALOG_ABOUT = 2;
	private static int DIALOG_PRIVACY = 3;

	private static String DIALOG_ABOUT_TITLE = "About";
	private static String DIALOG_PRIVACY_TITLE = "Privacy";

	/**
	 * Both fields are set to null once the animation frames are recycled. Code that runs after
	 * that point must not dereference them.
	 */
	private WeakReference<AnimationDrawable> wellcomeAnimation;
	private WeakReference<ImageView> wellcomeImage;

	/**
	 * This is a non-daemon timer. Its tasks run one after another on a single thread. It is
	 * cancelled in onDestroy and in MyAnimationRoutine1.
	 */
	private Timer t = new Timer(false);

	private boolean isBackButtonPressed = false;

	/**
	 * Creates the about or the privacy dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialogToReturn;
		if (id == DIALOG_ABOUT) {
			dialogToReturn = createDialog(R.raw.about_wellcome,
					DIALOG_ABOUT_TITLE);
		} else {
			dialogToReturn = createDialog(R.raw.privacy_wellcome,
					DIALOG_PRIVACY_TITLE);
		}
		return dialogToReturn;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A launch within the minute after a close keeps the process that the close would end.
		CloseApplicationOnClickListener.isToEndProcess = false;
		setContentView(R.layout.wellcome);
		PowerManager powerManagerSystemService = (PowerManager) getSystemService(POWER_SERVICE);
		// set the wellcome animation
		wellcomeImage = new WeakReference<ImageView>(
				(ImageView) findViewById(R.id.wellcome_image01));
		// The background must be set first so that getBackground() returns the AnimationDrawable.
		wellcomeImage.get().setBackgroundResource(R.anim.wellcome_animation);
		wellcomeAnimation = new WeakReference<AnimationDrawable>(
				(AnimationDrawable) wellcomeImage.get().getBackground());
		// set the texts and its click actions.
		TextView wellcomeLinkView = (TextView) findViewById(R.id.wellcome_start);

		wellcomeLinkView
				.setOnClickListener(new StartApplicationOnClickListener());
		wellcomeImage
				.get()
				.setOnClickListener(new StartApplicationOnClickListener());

		TextView aboutLinkView = (TextView) findViewById(R.id.wellcome_about);

		aboutLinkView.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showDialog(DIALOG_ABOUT);
			}
		});

		TextView privacyLinkView = (TextView) findViewById(R.id.wellcome_privacy);

		privacyLinkView.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showDialog(DIALOG_PRIVACY);
			}
		});

		Log.i(WellcomeActivity.class.getName(),
				"Debug.getNativeHeapSize() " + Debug.getNativeHeapSize()
						+ " Debug.getNativeHeapAllocatedSize() "
						+ Debug.getNativeHeapAllocatedSize()
						+ " Debug.getNativeHeapFreeSize() "
						+ Debug.getNativeHeapFreeSize());

		System.gc();
		MyAnimationRoutine mar = new MyAnimationRoutine();
		// The animation is started 100 ms later on the timer thread. Calling start() directly in
		// onCreate may have no effect, because the drawable is not yet attached to a window.
		t.schedule(mar, 100);
	}

	@Override
	public void onDestroy() {

		if (null != wellcomeImage) {
			wellcomeImage.get().clearAnimation();
		}
		if (null != wellcomeAnimation && 0 == getChangingConfigurations()) {
			// Each frame's bitmap is recycled and its callback detached, so the frames no longer
			// hold memory or a reference to the view. Not when the activity is recreated for a
			// configuration change, e.g. a turn: the new one draws the same cached bitmaps.
			int count = wellcomeAnimation.get().getNumberOfFrames();
			for (int i = 0; i < count; i++) {
				Log.i(WellcomeActivity.class.getName(),
						"Clearing for frame number " + i);
				((BitmapDrawable) wellcomeAnimation.get().getFrame(i))
						.getBitmap().recycle();
				(wellcomeAnimation.get().getFrame(i)).setCallback(null);
			}
		}
		wellcomeAnimation = null;
		wellcomeImage = null;
		if (null != t) {
			t.cancel();
			t.purge();
			t = null;
		}
		System.gc();
		Log.i(WellcomeActivity.class.getName(),
				"Debug.getNativeHeapSize() " + Debug.getNativeHeapSize()
						+ " Debug.getNativeHeapAllocatedSize() "
						+ Debug.getNativeHeapAllocatedSize()
						+ " Debug.getNativeHeapFreeSize() "
						+ Debug.getNativeHeapFreeSize());
		super.onDestroy();

		// exit the process if the activity was closed with the back button
		if (isBackButtonPressed) {
			// The process exits only when the activity closes after the back key, and only after
			// super.onDestroy has run.
			System.exit(0);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// A result code of 1 from the activity started with startActivityForResult closes this one
		// as well.
		if (BaseTabActivity.RESULT_ACTIVITY_CODE_FINISH == resultCode) {
			finish();
		}
	}

	/**
	 * This reads a raw text resource line by line and ends each line with "\n". It returns null if
	 * reading fails, because create() is only reached on success.
	 */
	protected Dialog createDialog(final int dialogId, final String dialogTitle) {
		Dialog dialogToReturn = null;
		AlertDialog.Builder ad = new AlertDialog.Builder(WellcomeActivity.this);
		ad.setTitle(dialogTitle);
		InputStream helpInputStream = WellcomeActivity.this.getResources()
				.openRawResource(dialogId);
		StringBuffer helpTextBuffer = new StringBuffer();
		String tempLine = null;
		BufferedReader helpTextReader = new BufferedReader(
				new InputStreamReader(helpInputStream));
		try {
			while ((tempLine = helpTextReader.readLine()) != null) {
				helpTextBuffer.append(tempLine + "\n");
			}
			ad.setMessage(new String(helpTextBuffer));
			dialogToReturn = ad.create();
		} catch (IOException ioe) {
			Log.e(WellcomeActivity.class.getName(), Log.getStackTraceString(ioe));
			ad.setMessage("Error occurred retrieving resource");
		} finally {
			try {
				helpTextReader.close();
			} catch (IOException ioe) {
				Log.e(WellcomeActivity.class.getName(), Log.getStackTraceString(ioe));
			}
		}
		return dialogToReturn;
	}

	// below code does not programmatically exit or back button, if it is
	// pressed sets a flag
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The key is still passed to the superclass, so the normal
		// back behaviour runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBackButtonPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts the wellcome animation.
	 */
	class MyAnimationRoutine extends TimerTask {

		public MyAnimationRoutine() {
			super();
		}

		@Override
		public void run() {
			wellcomeAnimation.get().start();
			this.cancel();
		}
	}

	/**
	 * Stops the animation, releases its bitmaps and opens LoginTabActivity.
	 */
	class MyAnimationRoutine1 extends TimerTask {

		public MyAnimationRoutine1() {
			super();
		}

		@Override
		public void run() {
			try {
				// The one-second wait lets the second animation play before it is stopped.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			// onDestroy has released the fields if the screen was closed during the wait, e.g.
			// by a turn of the phone; the screen shown after it is started again by a tap.
			if (null == wellcomeAnimation) {
				return;
			}
			wellcomeAnimation.get().stop();

			this.cancel();
			Intent intent = new Intent(WellcomeActivity.this,
					LoginTabActivity.class);

			// This notifies the view to destroy its cache
			wellcomeImage.get().destroyDrawingCache();
			int count = wellcomeAnimation.get().getNumberOfFrames();
			for (int i = 0; i < count; i++) {
				// recycle the bitmaps that are being used in the animation.
				((BitmapDrawable) wellcomeAnimation.get().getFrame(i))
						.getBitmap().recycle();
				(wellcomeAnimation.get().getFrame(i)).setCallback(null);
				Log.i(WellcomeActivity.class.getName(),
						"Clearing for frame number " + i);
			}
			// release the references to the animation and the view.
			wellcomeAnimation = null;
			wellcomeImage = null;
			if (null != t) {
				t.cancel();
				t.purge();
				t = null;
			}
			// The login activity is started and this one is finished at once, so it does not stay
			// on the back stack.
			startActivityForResult(intent, 1);
			// call finish here instead calling it onActivityResultMethod.
			finish();
		}
	}

	/**
	 * This private class will be used as button listener class, so that the
	 * application will start after the user interaction.
	 */
	private final class StartApplicationOnClickListener implements
			View.OnClickListener {
		/**
		 * this method will be called when clicked on the Button.
		 * 
		 * @param v
		 *            the view object on which click is happened.
		 */
		public void onClick(final View v) {
			// This switches to the second animation. The old frames lose their callbacks, and a
			// new drawable replaces the background and the weak reference. Once
			// MyAnimationRoutine1 has released the animation and the timer, the login screen is
			// on its way and a further tap does nothing.
			if (null == wellcomeAnimation) {
				return;
			}
			wellcomeAnimation.get().stop();
			if (null != wellcomeImage) {
				wellcomeImage.get().clearAnimation();
			}
			if (null != wellcomeAnimation) {
				int count = wellcomeAnimation.get().getNumberOfFrames();
				for (int i = 0; i < count; i++) {
					wellcomeAnimation.get().getFrame(i).setCallback(null);
				}
			}
			ImageView wellcomeImage = (ImageView) findViewById(R.id.wellcome_image01);
			wellcomeImage.setBackgroundResource(R.anim.wellcome_animation1);
			wellcomeAnimation = new WeakReference<AnimationDrawable>(
					(AnimationDrawable) wellcomeImage.getBackground());
			// Both tasks are scheduled with zero delay on the same single-threaded Timer, so they
			// run in order. The animation starts before MyAnimationRoutine1 waits one second and
			// then stops it.
			MyAnimationRoutine mar = new MyAnimationRoutine();
			t.schedule(mar, 0);

			MyAnimationRoutine1 mar1 = new MyAnimationRoutine1();
			t.schedule(mar1, 0);
		}
	}

}
