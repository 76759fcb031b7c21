/*
 * Builds the views for the login screen's tabs, each by inflating a view stub in the host activity
 * and then wiring that layout's widgets. The login and registration tabs read the typed email and
 * password, start a WebAccessThread (true for login, false for registration), give it to the
 * LoginTabActivity and show its login dialog. The once-off tab opens the main activity without
 * credentials. The fourth tab lists every stored Action in a table and wires the map refresh and
 * zoom controls. Every lookup goes through the shared activity, so a tab's widgets can only be
 * found after its stub has been inflated.
 */
package com.rallera.activity.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.rallera.DatabasePublisher;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.WebServerPublisher;
import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.LoginTabActivity;
import com.rallera.activity.MainTabActivity;
import com.rallera.data.Action;
import com.rallera.layout.FocusableTableRow;
import com.rallera.listener.SaveActionDetailsOnLongClickListener;
import com.rallera.listener.ShowActionDetailsOnClickListener;
import com.rallera.listener.UrlOpenerOnClickListener;
import com.rallera.service.MapDownloadLoopThread;
import com.rallera.service.WebAccessThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LoginCustomisedTabContentFactory extends CustomisedTabContentFactory {

	/**
	 * Host activity whose layout holds every stub and widget used here; the click handlers cast it
	 * to LoginTabActivity.
	 */
	private BaseTabActivity currentActivity;
	/**
	 * Opened in the constructor and only read in this class.
	 */
	private SharedPreferences settings;


	// Tab indices
	public static final int TAB1 = 0;
	/**
	 * Indices are zero-based, so TAB2 = 1 is the second tab.
	 */
	public static final int TAB2 = 1;
	public static final int TAB3 = 2;
	public static final int TAB4 = 3;

	public LoginCustomisedTabContentFactory(BaseTabActivity currentActivity) {
		this.currentActivity = currentActivity;
		// Its "Email" entry prefills the login field.
		settings = currentActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected View createTabNo1() {
		View returnView;
		ViewStub loginFormStub = ((ViewStub) currentActivity.findViewById(R.id.stub_tab1));
		// Inflating replaces the stub in the layout, so the lookups below succeed only after this
		// line, and a second call would find no stub.
		returnView = loginFormStub.inflate();

		// Setup user defined email address (if previously saved)
		EditText usernameSaved = (EditText) currentActivity.findViewById(R.id.login_edit_email_address);
		// The empty default leaves the field blank when no email has been saved.
		usernameSaved.setText(settings.getString("Email", ""));

		// Setup button listener 
		Button submitButton = (Button) currentActivity.findViewById(R.id.login_button_submit);		
		submitButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// The fields are read again at click time, so the text the user typed after the
				// tab was built is sent.
				EditText username = (EditText) currentActivity.findViewById(R.id.login_edit_email_address);		
				EditText password = (EditText) currentActivity.findViewById(R.id.login_edit_password);
				String userNameText = username.getText().toString();		
				String passwordText = password.getText().toString();		
				// The shared publisher is torn down before the thread is built; the registration
				// and once-off handlers keep the same order.
				WebServerPublisher.destroyWebServerPubisher();
				// The final true marks a login; the registration handler passes false with
				// otherwise identical arguments.
				WebAccessThread loginThread = new WebAccessThread(currentActivity, userNameText, passwordText, true);
				// The thread is already running when it is handed to the activity and when the
				// dialog appears.
				loginThread.start();
				((LoginTabActivity) currentActivity).setLoginThread(loginThread);

				currentActivity.showDialog(LoginTabActivity.DIALOG_LOGIN);
			}

		});
		
		TextView notRegisterYetLink = (TextView) currentActivity.findViewById(R.id.login_not_register_yet_link);
		notRegisterYetLink.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Switches tabs on the same host instead of starting another activity.
				currentActivity.getTabHost().setCurrentTab(LoginTabActivity.NEW_USER_TABNO);
			}
		});
		
		// A non-null name hides the login form, shows the signed-in panel and puts the name in it;
		// with null, both layouts keep their visibility from the layout file.
		String preauhenticatedUser = ((LoginTabActivity) currentActivity).getUserName();
		if (preauhenticatedUser != null ) {
			currentActivity.findViewById(R.id.login_layout_not_preauthenticated).setVisibility(View.GONE);
			currentActivity.findViewById(R.id.login_layout_preauthenticated).setVisibility(View.VISIBLE);
			((TextView) currentActivity.findViewById(R.id.login_preauthenticated_text_user_name_value)).setText(preauhenticatedUser);
		}

		((Button) currentActivity.findViewById(R.id.login_preauthenticated_button_start_application)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the main activity, then cleans up and finishes the login activity so that
				// Back does not return to it.
				Intent intent = new Intent(currentActivity, MainTabActivity.class);
				currentActivity.startActivityForResult(intent, 1);
				((LoginTabActivity) currentActivity).cleanUp();
				currentActivity.finish();
			}			
		});

		return returnView;
	}

	@Override
	protected View createTabNo2() {
		View returnView;
		ViewStub registerFormStub = ((ViewStub) currentActivity.findViewById(R.id.stub_tab2));
		// The registration form and the confirmation button are both looked up right after this
		// inflation.
		returnView = registerFormStub.inflate();

		Button registerButton = (Button) currentActivity.findViewById(R.id.register_button_submit);
		registerButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				EditText userEMailName = (EditText) currentActivity.findViewById(R.id.register_edit_email_address);	
				EditText password = (EditText) currentActivity.findViewById(R.id.register_edit_password);

				String passwordText = password.getText().toString();		
				String userEmailText = userEMailName.getText().toString();  		

				WebServerPublisher.destroyWebServerPubisher();
				// false selects registration; the dialog and the hand-off to the activity match
				// the login tab.
				WebAccessThread loginThread = new WebAccessThread(currentActivity, userEmailText, passwordText, false);
				loginThread.start();
				((LoginTabActivity) currentActivity).setLoginThread(loginThread);

				currentActivity.showDialog(LoginTabActivity.DIALOG_LOGIN);
			}
		});

		// Does the same hand-off as the login tab's start button.
		Button toApplicationButton = (Button) currentActivity.findViewById(R.id.confirmation_registration_button_start_application);
		toApplicationButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity, MainTabActivity.class);
				currentActivity.startActivityForResult(intent, 1);
				((LoginTabActivity) currentActivity).cleanUp();
				currentActivity.finish();
			}
		});


		TextView urlView1 = (TextView) currentActivity.findViewById(R.id.once_of_user_text_footer_url1);
		// Each footer link gets its own listener instance, bound to the activity.
		urlView1.setOnClickListener(new UrlOpenerOnClickListener(currentActivity));

		TextView urlView2 = (TextView) currentActivity.findViewById(R.id.once_of_user_text_footer_url2);
		urlView2.setOnClickListener(new UrlOpenerOnClickListener(currentActivity));

		return returnView;
	}

	@Override
	protected View createTabNo3() {
		View returnView;

		ViewStub onceOffUserStub = ((ViewStub) currentActivity.findViewById(R.id.stub_tab3));
		returnView = onceOffUserStub.inflate();

		Button registerButton = (Button) currentActivity.findViewById(R.id.once_of_user_button_register);
		registerButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				WebServerPublisher.destroyWebServerPubisher();
				// Unlike the first two tabs, no thread or dialog is used: the publisher is rebuilt
				// with true and the main activity opens at once.
				WebServerPublisher.getWebServerPublisher(true);
				
				Intent intent = new Intent(currentActivity, MainTabActivity.class);
				currentActivity.startActivityForResult(intent, 1);
				((LoginTabActivity) currentActivity).cleanUp();
				currentActivity.finish();
			}
		});
		
		return returnView;
	}

	@Override
	protected View createTabNo4() {
		View returnView;
		ViewStub viewLocalStub = ((ViewStub) currentActivity.findViewById(R.id.stub_tab4));
		returnView = viewLocalStub.inflate();
        TableLayout table = (TableLayout) currentActivity.findViewById(R.id.login_view_table_events);

        DatabasePublisher dbPublisher = DatabasePublisher.getDatabasePublisher(currentActivity.getApplicationContext());
		// Each stored action adds one data row and one separator row, so n actions add 2n rows; an
		// empty list adds nothing below what the layout already holds.
		ArrayList<Action> allActions = dbPublisher.getAllActions();
		
		for (Action action : allActions) {			
			FocusableTableRow tr = new FocusableTableRow(currentActivity);
			// The tag keeps the full key as a Long.
			tr.setTag((Long)action.getKey());
			tr.setBackgroundResource(R.drawable.button_blue);
			// A click shows the details and a long click saves them; both listeners hold this
			// row's action.
			tr.setOnClickListener(new ShowActionDetailsOnClickListener(dbPublisher, action, currentActivity));  
			tr.setOnLongClickListener(new SaveActionDetailsOnLongClickListener(action, currentActivity));
			
			tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			ImageView typeView = new ImageView(currentActivity);	
			typeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// A new bitmap is decoded for every row, with the image chosen from the action's type
			// through Utils.
			typeView.setImageBitmap(BitmapFactory.decodeResource(currentActivity.getResources(), Utils.eventTypeToImageId(action.getType())));
			TextView startTimeView = new TextView(currentActivity);
			TextView endTimeView = new TextView(currentActivity);
			TextView distanceView = new TextView(currentActivity);
			TextView speedView = new TextView(currentActivity);

			// Shows 24-hour time first, then day/month/two-digit year; a new formatter is made for
			// each row.
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yy");

            startTimeView.setTextAppearance(currentActivity, R.style.TableText);
    		endTimeView.setTextAppearance(currentActivity, R.style.TableText);
    		distanceView.setTextAppearance(currentActivity, R.style.TableText);
    		speedView.setTextAppearance(currentActivity, R.style.TableText);
			    		
			startTimeView.setText(dateFormat.format(action.getStartTime()));
			endTimeView.setText(dateFormat.format(action.getEndTime()));
			// Distance is shown as plain concatenated text, while speed goes through
			// formatDouble2Digits.
			distanceView.setText(action.getDistance()+"");  
			distanceView.setGravity(Gravity.RIGHT);
			speedView.setText(Utils.formatDouble2Digits(action.getSpeed())+"");
			speedView.setGravity(Gravity.RIGHT);

			// Five cells, each with width 0 and weight 0.2, share the row equally: one fifth each.
			tr.addView(typeView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			tr.addView(startTimeView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			tr.addView(endTimeView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			tr.addView(distanceView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			tr.addView(speedView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));

			table.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			// A black view 1 px tall with weight 1.0 fills the whole row as a divider.
			View line = new View(currentActivity);
			line.setBackgroundColor(currentActivity.getResources().getColor(android.R.color.black));
			TableRow trLine = new TableRow(currentActivity);
			// The cast keeps only the low 32 bits, so a key of 4294967297 gives the id 1.
			tr.setId((int) action.getKey());
			trLine.addView(line,
					new TableRow.LayoutParams(0, 1, 1.0f));
			table.addView(trLine, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					
		}
		
        Button refreshMapButton = (Button) currentActivity.findViewById(R.id.main_button_refreshmapmanually02);
        refreshMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing while the activity has no download thread; otherwise it sets the
				// overlay alpha to 128 (about half of 255) and sends REFRESH_MAP_NOW to the
				// thread's handler.
				if (currentActivity.getMapDownloadLoopThread() != null) {
					currentActivity.setupImageOverlayVariableAlpha(128);
					Message msgToUpdateMap = new Message();
					msgToUpdateMap.what = MapDownloadLoopThread.REFRESH_MAP_NOW;
					currentActivity.getMapDownloadLoopThread().mHandler.sendMessage(msgToUpdateMap);
				}	
			}
        });

        ZoomControls zoomMap = (ZoomControls) currentActivity.findViewById(R.id.main_map_zoom02);
		zoomMap.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView zoomValue = (TextView) currentActivity.findViewById(R.id.main_text_zoom_value02);
				int curZoom = currentActivity.getCurrentMapZoom().getIntValue();
				// At MAX_MAPZOOM, curZoom becomes MAX_MAPZOOM + 1, the check fails, and both the
				// stored zoom and the label stay as they were.
				curZoom += 1;				
				if (curZoom <= BaseTabActivity.MAX_MAPZOOM) {
					currentActivity.getCurrentMapZoom().setIntValue(curZoom);					
					// Spaces pad the number on both sides in the label.
					zoomValue.setText(" " + curZoom + " "); 									
				}
			}
		});
        zoomMap.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView zoomValue = (TextView) currentActivity.findViewById(R.id.main_text_zoom_value02);
				int curZoom = currentActivity.getCurrentMapZoom().getIntValue();
				// Works like zoom in: at MIN_MAPZOOM, curZoom becomes MIN_MAPZOOM - 1 and the
				// click changes nothing.
				curZoom -= 1;				
				if (curZoom >= BaseTabActivity.MIN_MAPZOOM) {
					currentActivity.getCurrentMapZoom().setIntValue(curZoom);					
					zoomValue.setText(" " + curZoom + " "); 								
				}
			}
		});

		return returnView;
	}

	@Override
	protected View createTabNo5() {
		// No content is built for "tab5"; the tab host gets null.
		return null;
	}

	@Override
	protected View createTabNo6() {
		// Like tab 5, "tab6" gets null.
		return null;
	}

}
