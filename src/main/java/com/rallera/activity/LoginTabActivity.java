/*
 * Drives the login screen: four tabs for an existing user, a new user, no network, and past
 * training events stored on the device. Work runs on background threads and comes back through
 * viewUpdateHandler, where the type of msg.obj picks the branch: Boolean for a login or
 * registration result, Integer for save progress, String for a new save message, and null when
 * saving has finished. After a successful login or registration, any actions still in the local
 * database are offered for saving or deletion before MainTabActivity is started. On the
 * past-training tab one selected event, held in actionDBKey, can be saved after credentials are
 * checked, or deleted, and its table row is then removed. onConfigurationChanged rebuilds the
 * whole tab layout, carrying the entered text, error messages and visible layers over to the new
 * views.
 */
package com.rallera.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.rallera.DatabasePublisher;
import com.rallera.OfflineMapManager;
import com.rallera.R;
import com.rallera.WebServerPublisher;
import com.rallera.activity.tabs.LoginCustomisedTabContentFactory;
import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.Marker;
import com.rallera.graph.TargetGraphView;
import com.rallera.listener.CloseApplicationOnClickListener;
import com.rallera.listener.DoNothingOnClickListener;
import com.rallera.listener.ShowActionDetailsOnClickListener;
import com.rallera.listener.SwipeAllDirectionsDetector;
import com.rallera.listener.SwipeHorisontalDetector;
import com.rallera.service.FileDownloadLoopThread;
import com.rallera.service.MapDownloadLoopThread;
import com.rallera.service.SaveHistoricActionsThread;
import com.rallera.service.WebAccessThread;
import com.rallera.view.LineDrawableImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The base class receives its tab setup from populateCustomisedAttributes, and the selected
 * event's data from the overridden getters.
 */
public class LoginTabActivity extends BaseTabActivity
{
    /**
     * Tab indices; they match the order of tabNames in populateCustomisedAttributes, so index 3 is
     * the "Past Training" tab.
     */
    public static final int EXISTING_USER_TABNO = 0;

    public static final int NEW_USER_TABNO = 1;

    public static final int NO_NETWORK_TABNO = 2;

    public static final int VIEW_LOCAL_EVENTS_TABNO = 3;

    /**
     * Tab labels, passed to createIndicatorView when the tabs are rebuilt.
     */
    private static final String EXISTING_USER = "Existing User";

    private static final String NEW_USER = "New User";

    private static final String NO_NETWORK = "No Network";

    private static final String VIEW_LOCAL_EVENTS = "Past Training";

    /**
     * Key under which the remembered e-mail address is written to the private "Preferences" file.
     */
    public static final String PREFERENCE_EMAIL = "Email";

    /**
     * Dialog ids for showDialog, each matched by one branch of onCreateDialog; Android builds a
     * dialog once per id and reuses it until removeDialog is called.
     */
    public static final int DIALOG_LOGIN = 1;

    public static final int DIALOG_UNSAVED_ACTIONS = 2;

    public static final int DIALOG_SAVE_PROGRESS = 3;

    public static final int DIALOG_IS_TO_SAVE_ACTION = 6;

    public static final int DIALOG_TO_SAVE_ACTION_CREDENTIALS = 7;

    public static final int DIALOG_TO_SAVE_ACTION_CREDENTIALS_ERROR = 8;

    public static final int DIALOG_SAVE_SUCESSFUL = 9;

    /**
     * Compared with msg.what in the handler's failure branch, where it replaces the error text on
     * either tab; it is not a dialog id.
     */
    public static final int USER_E_MAIL_INVALID = 10;

    public static final int VIEW_LOCAL_EVENT_DETAIL = 5;

    /**
     * Matched in onCreateDialog to build the help dialog from the raw help_login resource.
     */
    public static int DIALOG_HELP = 0;

    /**
     * Compared with msg.what only while the New User tab is current, to show the "user exists"
     * text.
     */
    public static final int CREATE_USER_E_MAIL_ALREADY_EXISTS = 409;

    private static final String DIALOG_HELP_TITLE = "Login Help";

    /**
     * Used as a layout-param width on each tab indicator in landscape, where the tab widget is
     * vertical; TAB_HEIGHT is used as the height in portrait.
     */
    public static final int TAB_WIDTH = 65;

    public static final int TAB_HEIGHT = 35;

    /**
     * Most recent credential-check thread; the handler interrupts it once a Boolean result has
     * been handled.
     */
    private WebAccessThread loginThread = null;

    /**
     * Target for MainTabActivity, created only on a successful login or registration; the
     * unsaved-actions buttons and the save-finished branch start it, so it is null until then.
     */
    private Intent intent = null;

    /**
     * Set in postCreate; every database read and delete in this class goes through it.
     */
    private DatabasePublisher database = null;

    /**
     * Key of the past event being viewed; the same value, cast to int, is the view id of that
     * event's row in the events table, which is how rows are found for removal.
     */
    private long actionDBKey;

    /**
     * Start as empty arrays so the graph gets a non-null array even if the setters were never
     * called.
     */
    private float speedsEachKm[] = new float[0];

    private float altitudesEachKm[] = new float[0];

    /**
     * Set only after credentials are accepted on the past-training tab; while it is null the save
     * button asks for credentials first.
     */
    private String userName = null;

    /**
     * Address typed into the credentials dialog; it prefills that dialog when rebuilt and becomes
     * userName on success.
     */
    private String userNameCurrentlyValidating = null;

    private RelativeLayout detailsLayout;

    /**
     * The dialog built most recently by onCreateDialog; the credentials and save-event listeners
     * read views from it and dismiss it.
     */
    Dialog dialogToReturn = null;

    /**
     * Filled on a successful login from database.getAllActions(); it must be set before
     * DIALOG_UNSAVED_ACTIONS is first created, because that branch iterates it to build the
     * message.
     */
    private static ArrayList<Action> allUnsavedActions = null;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity and its work runs there.
     */
    private Handler viewUpdateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The error view depends on the current tab; every tab other than Existing User uses
            // the register error view.
            TextView errorMessage = null;

            if (getTabHost().getCurrentTab() == LoginTabActivity.EXISTING_USER_TABNO)
            {

                errorMessage = (TextView) findViewById(R.id.login_text_password_incorrect);
            }
            else
            { // else new user registered.
                errorMessage = (TextView) findViewById(R.id.register_text_error);
            }

            Log.d(LoginTabActivity.class.getName(), "Is msg.obj instanceof Boolean " + (msg.obj instanceof Boolean));

            // Result of login or registration.

            if (msg.obj instanceof Boolean)
            {

                if (((Boolean) msg.obj).booleanValue())
                {

                    // On the past-training tab a true result means the credentials dialog was
                    // accepted; only the selected event is saved and the return skips preferences,
                    // navigation and the thread interrupt.
                    if (VIEW_LOCAL_EVENTS_TABNO == getTabHost().getCurrentTab())
                    {
                        userName = userNameCurrentlyValidating;
                        // Removing the cached credentials dialog makes the next showDialog rebuild
                        // it, with the new prefilled address.
                        removeDialog(LoginTabActivity.DIALOG_TO_SAVE_ACTION_CREDENTIALS);
                        dismissDialog(DIALOG_LOGIN);

                        LinearLayout layoutNotPreauthenticated = (LinearLayout) findViewById(R.id.login_layout_not_preauthenticated);

                        LinearLayout layoutPreauthenticated = (LinearLayout) findViewById(R.id.login_layout_preauthenticated);

                        // Both layouts are checked because they are only found while that tab's
                        // content exists; the pre-authenticated one then shows the accepted user
                        // name.
                        if (layoutNotPreauthenticated != null && layoutPreauthenticated != null)
                        {
                            layoutNotPreauthenticated.setVisibility(View.GONE);
                            layoutPreauthenticated.setVisibility(View.VISIBLE);

                            TextView userNameViewProcessed = (TextView) findViewById(R.id.login_preauthenticated_text_user_name_value);

                            userNameViewProcessed.setText(userName);
                        }
                        // Creating this dialog replaces progressDialogSaveHistoric, which the
                        // Integer, String and null branches below then update.
                        showDialog(LoginTabActivity.DIALOG_SAVE_PROGRESS);

                        // The list holds one action, the event selected in the table.
                        Action actionToSave = database.getActionById(actionDBKey);

                        ArrayList<Action> actionsArray = new ArrayList<Action>();
                        actionsArray.add(actionToSave);

                        SaveHistoricActionsThread saveHistoryThread = new SaveHistoricActionsThread(LoginTabActivity.this,
                                actionsArray, database);

                        saveHistoryThread.start();

                        return;
                    }

                    // Hide the error text.
                    dismissDialog(DIALOG_LOGIN);

                    // Hides an error left by an earlier failed attempt.
                    errorMessage.setVisibility(View.INVISIBLE);

                    // Preferences used to remember the e-mail address.
                    SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // The main screen that follows a login or a registration, also after the
                    // unsaved-actions dialog.
                    intent = new Intent(LoginTabActivity.this, MainTabActivity.class);

                    // In event of new user registered - show confirmation
                    // message.
                    if (getTabHost().getCurrentTab() == LoginTabActivity.EXISTING_USER_TABNO)
                    {

                        CheckBox loginIsSaveEmail = (CheckBox) findViewById(R.id.login_checkbox_is_remember_email);

                        // When the box is unchecked nothing is written, so an address saved
                        // earlier stays in the preferences.
                        if (loginIsSaveEmail.isChecked())
                        {
                            editor.putString(PREFERENCE_EMAIL, ((EditText) findViewById(R.id.login_edit_email_address))
                                    .getText().toString().trim());

                        }
                    }
                    else
                    {

                        // Registration success swaps register_layout_1 for the confirmation
                        // layout, which shows the registered address.
                        EditText userEMailName = (EditText) findViewById(R.id.register_edit_email_address);

                        TextView userNameViewWhenRegistering = (TextView) findViewById(R.id.confirmation_registration_text_user_name_value);
                        userNameViewWhenRegistering.setText(userEMailName.getText().toString());

                        findViewById(R.id.register_layout_1).setVisibility(View.INVISIBLE);
                        findViewById(R.id.register_layout_2).setVisibility(View.VISIBLE);

                        CheckBox registerIsSaveEmail = (CheckBox) findViewById(R.id.register_checkbox_is_remember_email);

                        if (registerIsSaveEmail.isChecked())
                        {
                            editor.putString(PREFERENCE_EMAIL, ((EditText) findViewById(R.id.register_edit_email_address))
                                    .getText().toString().trim());
                        }
                    }

                    // Commit changes.
                    editor.commit();

                    // Non-empty: ask what to do with the stored actions. Empty on Existing User:
                    // go straight to the main screen. Empty on New User: stay on the confirmation
                    // layout.
                    allUnsavedActions = database.getAllActions();
                    if (!allUnsavedActions.isEmpty())
                    {
                        showDialog(DIALOG_UNSAVED_ACTIONS);

                    }
                    else if (getTabHost().getCurrentTab() == LoginTabActivity.EXISTING_USER_TABNO)
                    {
                        startActivityForResult(intent, 1);
                    }
                }
                else
                {
                    // Setup proffer message for login or new user registered.
                    if (getTabHost().getCurrentTab() == LoginTabActivity.EXISTING_USER_TABNO)
                    {
                        // Failure on the Existing User tab shows the password text; other tabs
                        // continue below.
                        errorMessage.setText(R.string.login_text_password_incorrect);
                    }
                    else if (NEW_USER_TABNO != getTabHost().getCurrentTab())
                    {
                        showDialog(LoginTabActivity.DIALOG_TO_SAVE_ACTION_CREDENTIALS_ERROR);
                        removeDialog(LoginTabActivity.DIALOG_TO_SAVE_ACTION_CREDENTIALS);
                        dismissDialog(DIALOG_LOGIN);
                        return;
                    }
                    else
                    {
                        errorMessage.setText(R.string.register_text_error);
                    }

                    // Closes the "Connecting" spinner shown when the request started.
                    dismissDialog(DIALOG_LOGIN);

                    // msg.what refines the text set above: on New User a value of 409 gives the
                    // "user exists" text; USER_E_MAIL_INVALID is checked after that and overrides
                    // it on any tab.
                    if (LoginTabActivity.NEW_USER_TABNO == getTabHost().getCurrentTab())
                    {
                        if (msg.what == CREATE_USER_E_MAIL_ALREADY_EXISTS)
                        {
                            errorMessage.setText(R.string.register_text_error_userexist);
                        }

                    }

                    if (msg.what == USER_E_MAIL_INVALID)
                    {
                        errorMessage.setText(R.string.register_text_error_invalid_email);
                    }

                    // Made visible only after the final text is chosen.
                    errorMessage.setVisibility(View.VISIBLE);

                }

                // Reached for every Boolean result except the two branches that return early.
                if (loginThread != null)
                {
                    loginThread.interrupt();
                }

            }
            else if (msg.obj instanceof Integer)
            {
                Log.d(LoginTabActivity.class.getName(), "msg.obj instanceof Integer with value " + (Integer) msg.obj);
                progressDialogSaveHistoric.setProgress((Integer) msg.obj);
            }
            else if (msg.obj instanceof String)
            {
                // A String starts a new save phase: the bar is reset to 0 and the message
                // replaced.
                Log.d(LoginTabActivity.class.getName(), "msg.obj instanceof String with value " + (String) msg.obj);
                progressDialogSaveHistoric.setProgress(0);
                progressDialogSaveHistoric.setMessage((String) msg.obj);
            }
            else if (msg.obj == null)
            {
                progressDialogSaveHistoric.dismiss();
                // Away from the past-training tab the save came from the unsaved-actions dialog
                // after login, so the main screen starts and this activity cleans up and finishes.
                if (LoginTabActivity.VIEW_LOCAL_EVENTS_TABNO != getTabHost().getCurrentTab())
                {
                    startActivityForResult(intent, 1);
                    cleanUp();
                    finish();
                }
                else
                {
                    TableLayout table = (TableLayout) findViewById(R.id.login_view_table_events);

                    // Row ids are the action keys cast to int; a missing row gives null and only
                    // the table is redrawn.
                    View row = table.findViewById((int) actionDBKey);

                    Log.i(LoginTabActivity.class.getName(), "row is " + row);

                    if (row != null)
                    {
                        row.setVisibility(View.GONE);
                        row.invalidate();
                        table.removeView(row);
                    }

                    table.invalidate();
                    table.refreshDrawableState();

                    // Confirms a single-event save from the past-training tab.
                    showDialog(DIALOG_SAVE_SUCESSFUL);
                }
            }
        }
    };

    private ProgressDialog progressDialogSaveHistoric;

    View enterUserDetailsLayout;

    /**
     * Supplies the base class with the tab labels in index order, the content factory, the first
     * tab and the layout resource.
     */
    @Override
    protected void populateCustomisedAttributes()
    {
        tabNames = new String[] { EXISTING_USER, NEW_USER, NO_NETWORK, VIEW_LOCAL_EVENTS };
        tcf = new LoginCustomisedTabContentFactory(this);
        initialTab = EXISTING_USER_TABNO;
        baseLayout = R.layout.login_tabs;
    }

    /**
     * Starts the file download thread, gets the database and sizes the offline map for the current
     * screen.
     */
    @Override
    protected void postCreate()
    {

        // Background thread for file download.

        setFileDownloadLoopThread(FileDownloadLoopThread.getNewFileDownloadLoopThread(this));

        // Thread.start throws IllegalThreadStateException on a thread started before, so that case
        // is logged and skipped.
        if (!getFileDownloadLoopThread().isAlive())
        {

            try
            {
                getFileDownloadLoopThread().start();
            }
            catch (IllegalThreadStateException ise)
            {
                Log.w(getClass().getName(),
                        "FileDownloadLoopThread has already been started. Attepmt to start it again failed. Continue.");
            }
        }

        database = DatabasePublisher.getDatabasePublisher(getApplicationContext());

        // Init markers

        for (int indexMarks = 0; indexMarks < sharedIamHereMarkers.length; indexMarks++)
        {
            // Only null slots get a new Marker; existing markers are kept.
            if (sharedIamHereMarkers[indexMarks] == null)
            {
                sharedIamHereMarkers[indexMarks] = new Marker();
            }
        }

        // Map initialisation

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // false - portrait
        // true - horsonatl
        boolean hor = false;
        // Any rotation other than ROTATION_0 counts as horizontal, ROTATION_180 included.
        if (display.getOrientation() != Surface.ROTATION_0)
        {
            hor = true;
        }

        // Map size depends on orientation.
        if (!hor)
        {
            // Portrait map is 80 pixels taller than the screen; for example a 480x800 screen gives
            // 480x880. Landscape adds 80 to the width and takes 30 from the height.
            mapManager = new OfflineMapManager(metrics.widthPixels, metrics.heightPixels + 80, hor);
        }
        else
        {
            mapManager = new OfflineMapManager(metrics.widthPixels + 80, metrics.heightPixels - 30, hor);
        }
    }

    /**
     * Called once per id until removeDialog; each branch stores its dialog in dialogToReturn, and
     * ids not matched here go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        Log.d(LoginTabActivity.class.getName(), "In onCreateDialog() for id " + id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (id == DIALOG_LOGIN)
        {
            System.out.println("In onCreateDialog() LoginTabActivity.DIALOG_LOGIN");

            // The connecting spinner reuses the progressDialogSaveHistoric field, so the handler's
            // progress branches act on whichever progress dialog was created last; it cannot be
            // cancelled and is closed by the handler.
            progressDialogSaveHistoric = new ProgressDialog(this);
            // Indet. progress bar
            progressDialogSaveHistoric.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialogSaveHistoric.setMessage("Connecting, please wait...");
            progressDialogSaveHistoric.setCancelable(false);
            dialogToReturn = progressDialogSaveHistoric;

        }
        else if (id == DIALOG_HELP)
        {
            dialogToReturn = createHelpDialog(R.raw.help_login, DIALOG_HELP_TITLE);

        }
        else if (id == DIALOG_UNSAVED_ACTIONS)
        {
            builder.setTitle("Unsaved Actions");

            // Lists the start time of each stored action, one per line.
            Iterator<Action> iteratorActions = allUnsavedActions.iterator();
            StringBuffer buffer = new StringBuffer("Some of previous actions has not been saved: \n ");
            while (iteratorActions.hasNext())
            {
                buffer.append(iteratorActions.next().getStartTime() + "\n ");
            }
            buffer.append("\n Do you want to: \n");

            builder.setMessage(buffer.toString());

            DialogInterface.OnClickListener listenerSave = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Save: shows the progress bar and saves every stored action in the
                    // background; the null message at the end starts the main screen.
                    dialog.dismiss();
                    showDialog(DIALOG_SAVE_PROGRESS);
                    // Start thread for saving historic data
                    SaveHistoricActionsThread saveHistoryThread = new SaveHistoricActionsThread(LoginTabActivity.this,
                            LoginTabActivity.allUnsavedActions, database);

                    saveHistoryThread.start();

                }
            };

            DialogInterface.OnClickListener listenerDelete = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    // Delete: removes the stored actions and their locations, then starts the main
                    // screen right away.
                    dialog.dismiss();

                    deleteHistoricActions(LoginTabActivity.allUnsavedActions);

                    startActivityForResult(intent, 1);
                }
            };

            DialogInterface.OnClickListener listenerAskNextTime = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    // Ask Later: only the Existing User tab moves on; after registration the
                    // confirmation layout stays.
                    dialog.dismiss();
                    if (getTabHost().getCurrentTab() == LoginTabActivity.EXISTING_USER_TABNO)
                    {
                        startActivityForResult(intent, 1);
                    }
                }
            };

            builder.setPositiveButton("Save", listenerSave);
            builder.setNegativeButton("Delete", listenerDelete);
            builder.setNeutralButton("Ask Later", listenerAskNextTime);

            dialogToReturn = builder.create();

        }
        else if (id == DIALOG_SAVE_PROGRESS)
        {
            System.out.println("In onCreateDialog() LoginTabActivity.DIALOG_SAVE_PROGRESS");

            // Horizontal bar whose value comes from the handler's Integer messages.
            progressDialogSaveHistoric = new ProgressDialog(this);
            // Horisontal
            progressDialogSaveHistoric.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            progressDialogSaveHistoric.setMessage("Saving actions, please wait...");
            progressDialogSaveHistoric.setCancelable(false);
            dialogToReturn = progressDialogSaveHistoric;

        }
        else if (id == DIALOG_TO_SAVE_ACTION_CREDENTIALS_ERROR)
        {

            // Built without buttons; it is shown when the credentials dialog's check fails.
            builder.setTitle("Save Training Event");

            StringBuffer buffer = new StringBuffer(
                    "The user name or password you have specified is incorrect. Please try again. If your forget your password, reset it on https://workout-log.example.");

            builder.setMessage(buffer.toString());
            dialogToReturn = builder.create();
        }
        else if (id == DIALOG_TO_SAVE_ACTION_CREDENTIALS)
        {
            // Ask for login details
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent because the builder attaches the view to the dialog.
            enterUserDetailsLayout = inflater.inflate(R.layout.dialog_save_action, null);

            builder.setView(enterUserDetailsLayout);

            // If previous user name is set, fill
            if (userNameCurrentlyValidating != null)
            {
                ((EditText) enterUserDetailsLayout.findViewById(R.id.login_edit_email_address)).setText(userNameCurrentlyValidating);
            }

            DialogInterface.OnClickListener listenerSave = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Fields are read through dialogToReturn, the dialog stored by the most recent
                    // onCreateDialog call.
                    EditText username = (EditText) dialogToReturn.findViewById(R.id.login_edit_email_address);

                    EditText password = (EditText) dialogToReturn.findViewById(R.id.login_edit_password);

                    String userNameText = username.getText().toString();
                    String passwordText = password.getText().toString();

                    // Kept so the handler can promote it to userName and the next dialog can
                    // prefill it.
                    userNameCurrentlyValidating = userNameText;
                    // Start thread for web connection.

                    WebServerPublisher.destroyWebServerPubisher();

                    WebAccessThread loginThread = new WebAccessThread(LoginTabActivity.this, userNameText, passwordText, true);

                    loginThread.start();
                    // Stored in the field so the handler can interrupt it after the result.
                    setLoginThread(loginThread);

                    // The spinner stays up until the handler gets the Boolean result.
                    LoginTabActivity.this.showDialog(DIALOG_LOGIN);

                }
            };

            builder.setPositiveButton("Login", listenerSave);

            dialogToReturn = builder.create();
        }
        else if (id == DIALOG_IS_TO_SAVE_ACTION)
        {
            builder.setTitle("Save Training Event");

            StringBuffer buffer = new StringBuffer("Would you like to save this traning event to the server?");

            builder.setMessage(buffer.toString());

            DialogInterface.OnClickListener listenerSave = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Without an accepted user name, the credentials dialog is shown first; its
                    // success branch then saves the event. Otherwise the event is saved at once.
                    if (userName == null)
                    {
                        dialogToReturn.dismiss();
                        showDialog(DIALOG_TO_SAVE_ACTION_CREDENTIALS);
                    }
                    else
                    {
                        showDialog(DIALOG_SAVE_PROGRESS);
                        Action actionToSave = database.getActionById(actionDBKey);

                        ArrayList<Action> actionsArray = new ArrayList<Action>();
                        actionsArray.add(actionToSave);

                        SaveHistoricActionsThread saveHistoryThread = new SaveHistoricActionsThread(LoginTabActivity.this,
                                actionsArray, database);

                        saveHistoryThread.start();
                    }
                }
            };

            DialogInterface.OnClickListener listenerDelete = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    dialog.dismiss();

                    Log.i(LoginTabActivity.class.getName(), "actionDBKey = " + actionDBKey);

                    // deleteHistoricActions deletes by getKey(), so the key is set to actionDBKey
                    // before the action is passed on.
                    Action actionToDelete = database.getActionById(actionDBKey);

                    actionToDelete.setKey(actionDBKey);

                    Log.i(LoginTabActivity.class.getName(), "actionToDelete = " + actionToDelete);

                    ArrayList<Action> actionsArray = new ArrayList<Action>();
                    actionsArray.add(actionToDelete);

                    deleteHistoricActions(actionsArray);
                    // Now delete from and remove from screen.

                    TableLayout table = (TableLayout) findViewById(R.id.login_view_table_events);

                    // Read row that has been clicked
                    View row = table.findViewById((int) actionDBKey);

                    Log.i(LoginTabActivity.class.getName(), "row is " + row);

                    if (row != null)
                    {
                        row.setVisibility(View.GONE);
                        row.invalidate();
                        table.removeView(row);
                    }

                    table.invalidate();
                    table.refreshDrawableState();

                }
            };

            DialogInterface.OnClickListener listenerCancell = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    dialog.dismiss();

                }
            };

            // The positive button goes through the save path.
            builder.setPositiveButton("Save/Delete", listenerSave);
            builder.setNegativeButton("Delete", listenerDelete);
            builder.setNeutralButton("Cancell", listenerCancell);

            dialogToReturn = builder.create();
        }
        else if (id == DIALOG_SAVE_SUCESSFUL)
        {
            builder.setTitle("Save Sucessful");

            StringBuffer buffer = new StringBuffer("Training even has been saved succesfully");

            builder.setMessage(buffer.toString());
            dialogToReturn = builder.create();
        }
        else if (id == DIALOG_CLOSE_APPLICATION)
        {
            // Confirm closing the application
            builder.setTitle("End Application");

            builder.setMessage("Are you sure you what to close the application?");

            builder.setPositiveButton("Yes", new CloseApplicationOnClickListener(LoginTabActivity.this));

            builder.setNegativeButton("No", new DoNothingOnClickListener());

            dialogToReturn = builder.create();

        }
        else
        {
            dialogToReturn = super.onCreateDialog(id);
        }

        // Can be null when the superclass returns null for an unknown id.
        return dialogToReturn;
    }

    /**
     * Exposes the handler whose message protocol is described at its declaration.
     */
    public Handler getViewUpdateHandler()
    {
        return viewUpdateHandler;
    }

    public WebAccessThread getLoginThread()
    {
        return loginThread;
    }

    public void setLoginThread(WebAccessThread loginThread)
    {
        this.loginThread = loginThread;
    }

    /**
     * Deletes each action and its locations by key; an empty list deletes nothing.
     */
    private void deleteHistoricActions(ArrayList<Action> allActions)
    {
        Iterator<Action> iterationActions = allActions.iterator();

        while (iterationActions.hasNext())
        {

            database.deleteActionAndLocations(iterationActions.next().getKey());

        }

    }

    /**
     * Maps the current tab to a layout constant; any other tab index yields 0.
     */
    @Override
    public int getCurrentLayout()
    {

        int layoutToReturn = 0;
        int currentTab = this.getTabHost().getCurrentTab();

        if (currentTab == EXISTING_USER_TABNO)
        {
            layoutToReturn = CloseApplicationOnClickListener.LAYOUT_LOGIN_EU;
        }
        else if (currentTab == NEW_USER_TABNO)
        {
            layoutToReturn = CloseApplicationOnClickListener.LAYOUT_LOGIN_NU;
        }
        else if (currentTab == NO_NETWORK_TABNO)
        {
            layoutToReturn = CloseApplicationOnClickListener.LAYOUT_LOGIN_NN;
        }
        else if (currentTab == VIEW_LOCAL_EVENTS_TABNO)
        {
            layoutToReturn = CloseApplicationOnClickListener.LAYOUT_LOGIN_VL;
        }
        return layoutToReturn;
    }

    /**
     * Returning true shows the inflated help menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_login_menu, menu);
        return true;
    }

    /**
     * Captures state from the current views, replaces the content and tabs with new ones, writes
     * the state back, resizes the map, and redraws the selected past event when its detail view
     * was open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);

        // Info for existing user

        TextView isPasswordIncorrectView = (TextView) findViewById(R.id.login_text_password_incorrect);

        EditText existingEmailAddressText = (EditText) findViewById(R.id.login_edit_email_address);

        EditText existingPasswordText = (EditText) findViewById(R.id.login_edit_password);

        CheckBox existingIsToSaveUserIdCheckBox = (CheckBox) findViewById(R.id.login_checkbox_is_remember_email);
        boolean isPasswordIncorrectVisible = false;

        String passwordIncorrectText = null;

        // Only a visible error is recorded, with its text; a hidden one is not carried over.
        if (isPasswordIncorrectView != null && isPasswordIncorrectView.getVisibility() == View.VISIBLE)
        {
            isPasswordIncorrectVisible = true;
            passwordIncorrectText = isPasswordIncorrectView.getText().toString();
        }

        String existingUserEmail = existingEmailAddressText.getText().toString();
        String existingUserPassword = existingPasswordText.getText().toString();
        boolean existingIsToSaveId = existingIsToSaveUserIdCheckBox.isChecked();

        // Info for registering user

        TextView isRegistedTextErrorView = (TextView) findViewById(R.id.register_text_error);

        EditText registerEmailAddressText = (EditText) findViewById(R.id.register_edit_email_address);

        EditText registerPasswordText = (EditText) findViewById(R.id.register_edit_password);

        CheckBox registerIsToSaveUserIdCheckBox = (CheckBox) findViewById(R.id.register_checkbox_is_remember_email);

        TextView registerUserNameTextView = (TextView) findViewById(R.id.confirmation_registration_text_user_name_value);

        LinearLayout registerLayout2 = (LinearLayout) findViewById(R.id.register_layout_2);

        boolean isRegistedTextErrorVisible = false;

        String registedTextErrorText = null;

        if (isRegistedTextErrorView != null && isRegistedTextErrorView.getVisibility() == View.VISIBLE)
        {
            isRegistedTextErrorVisible = true;
            registedTextErrorText = isRegistedTextErrorView.getText().toString();
        }

        // Register views may be missing, so each value keeps its default (null or false) when its
        // view is not found.
        String registerUserEmail = null;

        if (registerEmailAddressText != null)
        {
            registerUserEmail = registerEmailAddressText.getText().toString();
        }

        String registerUserPassword = null;
        if (registerPasswordText != null)
        {
            registerUserPassword = registerPasswordText.getText().toString();
        }

        boolean registerIsToSaveId = false;

        if (registerIsToSaveUserIdCheckBox != null)
        {
            registerIsToSaveId = registerIsToSaveUserIdCheckBox.isChecked();
        }

        String registerUserName = null;

        if (registerUserNameTextView != null)
        {

            registerUserName = registerUserNameTextView.getText().toString();
        }

        boolean isRegisterLayout2Visible = false;

        if (registerLayout2 != null && registerLayout2.getVisibility() == View.VISIBLE)
        {
            isRegisterLayout2Visible = true;
        }

        // Get layout details
        LinearLayout viewHistoricLayout1 = (LinearLayout) findViewById(R.id.login_view_local_layout1);

        LinearLayout zoomAndRefreshLayout = (LinearLayout) findViewById(R.id.main_layout_zoom_and_refresh_overlay);
        // Defaults to true; only an INVISIBLE list layout, which means the detail view is open,
        // makes it false.
        boolean isHistoricLayout1 = true;

        if (viewHistoricLayout1 != null && viewHistoricLayout1.getVisibility() == View.INVISIBLE)
        {
            isHistoricLayout1 = false;
        }

        // Refreshes the map, graph and details fields from the old views so their visibility can
        // be read before they are replaced.
        populateMapAndGraphViews();

        boolean isMap = false;

        if (mapLayout != null && mapLayout.getVisibility() == View.VISIBLE)
        {
            isMap = true;
        }

        boolean isDetails = false;

        if (detailsLayout != null && detailsLayout.getVisibility() == View.VISIBLE)
        {
            isDetails = true;
        }

        boolean isZoomAndRefreshMapVisible;

        if (zoomAndRefreshLayout != null && zoomAndRefreshLayout.getVisibility() == View.VISIBLE)
        {
            isZoomAndRefreshMapVisible = true;
        }
        else
        {
            isZoomAndRefreshMapVisible = false;
        }

        // Saved before clearAllTabs so the same tab can be selected after the rebuild.
        int cur = this.getTabHost().getCurrentTab();

        // Hidden while the tabs are cleared and rebuilt, shown again once all four are added.
        getTabHost().setVisibility(View.GONE);

        getTabHost().clearAllTabs();

        setContentView(baseLayout);

        // Tab setup.
        getTabHost().setup();

        // Old/new user & view past events tabs initialisation.

        boolean hor = false;

        // Uses the new configuration, whereas postCreate tests the display rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            hor = true;
        }

        if (hor)
        {
            getTabHost().getTabWidget().setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            getTabHost().getTabWidget().setOrientation(LinearLayout.HORIZONTAL);
        }

        for (int tabIndex = 0; tabIndex < tabNames.length; tabIndex++)
        {
            // Tags run from "tab1" to "tab4"; each tab uses the same content factory.
            getTabHost().addTab(
                    getTabHost().newTabSpec("tab" + (tabIndex + 1))
                            .setIndicator(createIndicatorView(getTabHost(), tabNames[tabIndex])).setContent(tcf));

            if (!hor)
            {
                // In portrait only the height is fixed, in landscape only the width.
                getTabHost().getTabWidget().getChildAt(tabIndex).getLayoutParams().height = TAB_HEIGHT;
            }
            else
            {
                getTabHost().getTabWidget().getChildAt(tabIndex).getLayoutParams().width = TAB_WIDTH;
            }
        }

        getTabHost().setVisibility(View.VISIBLE);

        // Selecting tab 3 first makes the tab host build the past-training content, so the lookups
        // below find its views; the saved tab is then reselected. When cur is 3 the second call
        // changes nothing. Tab 1 is built the same way for the New User views.
        getTabHost().setCurrentTab(NEW_USER_TABNO);
        getTabHost().setCurrentTab(VIEW_LOCAL_EVENTS_TABNO);

        getTabHost().setCurrentTab(cur);

        // Info for existing user

        isPasswordIncorrectView = (TextView) findViewById(R.id.login_text_password_incorrect);

        // Lookups repeat because setContentView replaced every view captured above.
        existingEmailAddressText = (EditText) findViewById(R.id.login_edit_email_address);

        existingPasswordText = (EditText) findViewById(R.id.login_edit_password);

        existingIsToSaveUserIdCheckBox = (CheckBox) findViewById(R.id.login_checkbox_is_remember_email);

        // Only VISIBLE is restored, with its text; otherwise the error text keeps the visibility
        // from the layout.
        if (isPasswordIncorrectVisible && isPasswordIncorrectView != null)
        {

            isPasswordIncorrectView.setVisibility(View.VISIBLE);
            isPasswordIncorrectView.setText(passwordIncorrectText);
        }

        // Each restore is skipped when the view is not present in the new layout.
        if (existingEmailAddressText != null)
        {
            existingEmailAddressText.setText(existingUserEmail);
        }

        if (existingPasswordText != null)
        {
            existingPasswordText.setText(existingUserPassword);
        }

        if (existingIsToSaveUserIdCheckBox != null)
        {
            existingIsToSaveUserIdCheckBox.setChecked(existingIsToSaveId);
        }

        // Info for registering user

        isRegistedTextErrorView = (TextView) findViewById(R.id.register_text_error);

        registerEmailAddressText = (EditText) findViewById(R.id.register_edit_email_address);

        registerPasswordText = (EditText) findViewById(R.id.register_edit_password);

        registerIsToSaveUserIdCheckBox = (CheckBox) findViewById(R.id.register_checkbox_is_remember_email);

        registerUserNameTextView = (TextView) findViewById(R.id.confirmation_registration_text_user_name_value);

        LinearLayout register1Layout = (LinearLayout) findViewById(R.id.register_layout_1);
        LinearLayout register2Layout = (LinearLayout) findViewById(R.id.register_layout_2);

        if (isRegistedTextErrorVisible && isRegistedTextErrorView != null)
        {

            isRegistedTextErrorView.setVisibility(View.VISIBLE);
            isRegistedTextErrorView.setText(registedTextErrorText);
        }

        if (registerEmailAddressText != null)
        {
            registerEmailAddressText.setText(registerUserEmail);
        }

        if (registerPasswordText != null)
        {
            registerPasswordText.setText(registerUserPassword);
        }

        if (registerIsToSaveUserIdCheckBox != null)
        {
            registerIsToSaveUserIdCheckBox.setChecked(registerIsToSaveId);
        }

        if (registerUserNameTextView != null)
        {
            registerUserNameTextView.setText(registerUserName);
        }

        // Both register layouts exist: the New User tab was selected above.
        if (isRegisterLayout2Visible)
        {
            register2Layout.setVisibility(View.VISIBLE);
            register1Layout.setVisibility(View.INVISIBLE);
        }

        // Layouts of the past training view after recreation
        viewHistoricLayout1 = (LinearLayout) findViewById(R.id.login_view_local_layout1);
        LinearLayout viewHistoricLayout2 = (LinearLayout) findViewById(R.id.login_view_local_layout2);
        zoomAndRefreshLayout = (LinearLayout) findViewById(R.id.main_layout_zoom_and_refresh_overlay);

        // Called again so mapLayout, graph and detailsLayout point at the new views instead of the
        // old ones.
        populateMapAndGraphViews();

        // Create new images based on new configuration
        RelativeLayout graphLayout = (RelativeLayout) findViewById(R.id.login_layout_graph02);
        // Map initialisation
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (!hor)
        {
            // Same size rule as postCreate, applied to the existing map manager.
            mapManager.resetSizes(metrics.widthPixels, metrics.heightPixels + 80, hor);
        }
        else
        {
            mapManager.resetSizes(metrics.widthPixels + 80, metrics.heightPixels - 30, hor);
        }

        if (isHistoricLayout1 == false)
        {

            // Recreate the views to proffer selected detailed view of
            // now..past event.
            if (viewHistoricLayout1 != null)
            {
                viewHistoricLayout1.setVisibility(View.INVISIBLE);
            }
            if (viewHistoricLayout2 != null)
            {
                viewHistoricLayout2.setVisibility(View.VISIBLE);
            }

            // Alpha 0 leaves the overlay clear while it takes swipes in all directions.
            View overlay = setupImageOverlayVariableAlpha(0);

            if (overlay != null)
            {
                overlay.setOnTouchListener(new SwipeAllDirectionsDetector(this));
            }

            // Setup visible layer
            if (isMap)
            {
                // The layer visible before the rebuild is restored: map, details, or otherwise the
                // graph.
                mapLayout.setVisibility(View.VISIBLE);
                graphLayout.setVisibility(View.INVISIBLE);
                detailsLayout.setVisibility(View.INVISIBLE);

                final LineDrawableImageView imageTL = (LineDrawableImageView) findViewById(R.id.ImageTL02);

                final LineDrawableImageView imageTR = (LineDrawableImageView) findViewById(R.id.ImageTR02);

                final LineDrawableImageView imageBL = (LineDrawableImageView) findViewById(R.id.ImageBL02);

                final LineDrawableImageView imageBR = (LineDrawableImageView) findViewById(R.id.ImageBR02);

                // The zoom-and-refresh overlay is only shown again if it was visible before.
                if (isZoomAndRefreshMapVisible)
                {
                    zoomAndRefreshLayout.setVisibility(View.VISIBLE);
                }
                imageTL.invalidate();
                imageBL.invalidate();
                imageTR.invalidate();
                imageBR.invalidate();

                // Draw right map
                if (mapManager.getTopLeft() != null && centerPoint != null)
                {
                    Message message = new Message();

                    message.what = MapDownloadLoopThread.REFRESH_MAP_MANUAL;

                    message.obj = centerPoint;

                    setupImageOverlayVariableAlpha(128);

                    if (getMapDownloadLoopThread() != null)
                    {
                        getMapDownloadLoopThread().mHandler.sendMessage(message);
                    }
                }

            }
            else if (isDetails)
            {
                detailsLayout.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.INVISIBLE);
                graphLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                mapLayout.setVisibility(View.INVISIBLE);
                detailsLayout.setVisibility(View.INVISIBLE);
                graphLayout.setVisibility(View.VISIBLE);
            }

            // Draw new left graph
            graph.setValues(speedsEachKm);
            graph.setrValues(altitudesEachKm);

            graphLayout.invalidate();

            // The summary is rebuilt from the database for actionDBKey, since the old summary
            // views were discarded.
            ArrayList<GPSData> locationsByActionId = database.getLocationsByActionId(actionDBKey);
            Action action = database.getActionById(actionDBKey);

            ShowActionDetailsOnClickListener.populateSummaryView(actionDBKey, this, action, locationsByActionId, database);

            // New swipe detectors are attached because the graph and details views are new.
            graphLayout.setOnTouchListener(new SwipeHorisontalDetector(this));
            detailsLayout.setOnTouchListener(new SwipeHorisontalDetector(this));
        }

        getTabHost().invalidate();
    }

    @Override
    public long getActionDBKey()
    {
        return actionDBKey;
    }

    public void setActionDBKey(long actionDBKey)
    {
        this.actionDBKey = actionDBKey;
    }

    /**
     * Both target speeds are always 0 in this activity.
     */
    @Override
    public float getTargetSpeed()
    {
        return 0;
    }

    @Override
    public float getTargetSpeedLow()
    {
        return 0;
    }

    @Override
    public float[] getSpeedsEachKm()
    {
        return speedsEachKm;
    }

    public void setSpeedsEachKm(float[] speedsEachKm)
    {
        this.speedsEachKm = speedsEachKm;
    }

    @Override
    public float[] getAltitudesEachKm()
    {
        return altitudesEachKm;
    }

    public void setAltitudesEachKm(float[] altitudesEachKm)
    {
        this.altitudesEachKm = altitudesEachKm;
    }

    /**
     * Fills the base class's map, graph and details fields from the current view tree; views that
     * are not present yield null.
     */
    @Override
    public void populateMapAndGraphViews()
    {

        imageTL = (LineDrawableImageView) findViewById(R.id.ImageTL02);

        imageTR = (LineDrawableImageView) findViewById(R.id.ImageTR02);

        imageBL = (LineDrawableImageView) findViewById(R.id.ImageBL02);

        imageBR = (LineDrawableImageView) findViewById(R.id.ImageBR02);

        mapLayout = (RelativeLayout) findViewById(R.id.login_layout_image02);

        graph = (TargetGraphView) findViewById(R.id.Graph02);

        detailsLayout = (RelativeLayout) findViewById(R.id.login_layout_details02);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back while an event's detail view is shown returns to the event list and consumes the
        // key; otherwise it gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            LinearLayout historicEventsLayout1 = (LinearLayout) findViewById(R.id.login_view_local_layout1);

            LinearLayout historicEventsLayout2 = (LinearLayout) findViewById(R.id.login_view_local_layout2);

            if (historicEventsLayout2 != null && historicEventsLayout2.getVisibility() == View.VISIBLE)
            {
                historicEventsLayout1.setVisibility(View.VISIBLE);
                historicEventsLayout2.setVisibility(View.INVISIBLE);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy()
    {

        // cleanUp can also have run already, from the save-finished branch before finish().
        cleanUp();
        super.onDestroy();
    }

    /**
     * Stops the download threads, releases the shared images, markers and bitmaps, and empties the
     * event table and local layouts.
     */
    public void cleanUp()
    {

        // Stop the background threads

        MapDownloadLoopThread mapDownloadLoopThread = getMapDownloadLoopThread();

        Log.i(LoginTabActivity.class.getName(), "onDestroy() mapDownloadLoopThread=" + mapDownloadLoopThread);

        // Each loop thread is sent -1 before its destroy call, and only while alive, so a second
        // run skips them.
        if (mapDownloadLoopThread != null && mapDownloadLoopThread.isAlive())
        {

            mapDownloadLoopThread.mHandler.sendEmptyMessage(-1);

            mapDownloadLoopThread.destroyMapDownloadLoopThread();
        }

        // Cleared even when the thread had already stopped.
        this.mapDownloadLoopThread = null;

        if (getFileDownloadLoopThread() != null && getFileDownloadLoopThread().isAlive())
        {

            getFileDownloadLoopThread().mHandler.sendEmptyMessage(-1);

            getFileDownloadLoopThread().destroyFileDownloadLoopThread();
        }

        sharedImageArrayTopLeft = null;
        sharedImageArrayBottomLeft = null;
        sharedImageArrayTopRight = null;
        sharedImageArrayBottomRight = null;

        fileInfoTree = null;

        // Marker directory
        if (sharedIamHereMarkers != null)
        {

            for (int indexMarker = 0; indexMarker < sharedIamHereMarkers.length; indexMarker++)
            {
                sharedIamHereMarkers[indexMarker] = null;
            }

            sharedIamHereMarkers = null;
        }

        recycleBitmaps();

        TableLayout trainingEventsTable = (TableLayout) findViewById(R.id.login_view_table_events);

        // The table and layouts may not be present, so each is checked before its children are
        // removed.
        if (trainingEventsTable != null)
        {
            trainingEventsTable.removeAllViews();
        }

        LinearLayout localViewLayout1 = (LinearLayout) findViewById(R.id.login_view_local_layout1);

        LinearLayout localViewLayout2 = (LinearLayout) findViewById(R.id.login_view_local_layout2);

        if (localViewLayout1 != null)
        {
            localViewLayout1.removeAllViews();
        }

        if (localViewLayout2 != null)
        {
            localViewLayout2.removeAllViews();
        }
    }

    /**
     * Null until credentials are accepted on the past-training tab or the setter is called.
     */
    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public Dialog getDialogToReturn()
    {
        return dialogToReturn;
    }

    public void setDialogToReturn(Dialog dialogToReturn)
    {
        this.dialogToReturn = dialogToReturn;
    }

}
