/*
 * Hosts a row of tabs together with the shared map, graph and map-download dialogs for the
 * activities built on it. onCreate asks the subclass for its layout, tab labels and content
 * factory, builds one tab per label sized for the current orientation, then calls postCreate.
 * commonViewUpdateHandler runs on the UI thread and drives two flows. One redraws four map tiles,
 * or a fallback graph. The other walks a continent, country and city dialog chain that ends in a
 * file download whose progress comes back as messages. Encoded tile images, their byte counts and
 * 40 track markers sit in fields exposed through getters and setters, and the top-left byte array
 * serves as the lock while a redraw decodes them.
 */
package com.rallera.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallera.OfflineMapManager;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.customdialog.CustomDialog;
import com.rallera.customdialog.ListCustomDialog;
import com.rallera.customdialog.SimpleListCustomDialog;
import com.rallera.data.FileInfosTree;
import com.rallera.data.GPSData;
import com.rallera.data.MapFileRegisterInfo;
import com.rallera.data.Marker;
import com.rallera.data.MutableInt;
import com.rallera.graph.TargetGraphView;
import com.rallera.layout.LandscapeCapableTabHost;
import com.rallera.service.FileDownloadLoopThread;
import com.rallera.service.MapDownloadLoopThread;
import com.rallera.view.LineDrawableImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Abstract class that contains common code between activities that are hosts to
 * tabs
 */
public abstract class BaseTabActivity extends TabActivity {

    /**
     * Zoom level placed in currentMapZoom at construction, declared next to the limits of 0 and
     * 21.
     */
    public static final int DEFAULT_MAPZOOM = 15;

    public static final int MAX_MAPZOOM = 21;

    public static final int MIN_MAPZOOM = 0;

    /**
     * Message.what value that makes commonViewUpdateHandler gather fresh data and redraw the map
     * tiles or the graph.
     */
    public static final int REFRESH_SCREEN_NOW = 20;

    /**
     * Base size for tab indicators: onCreate sets each tab's height to 35 in portrait and its
     * width to 65 in landscape.
     */
    public static final int TAB_HEIGHT = 30;

    public static final int MAX_TABS = 6;

    /**
     * Code for Dialog IDs Refer to onCreateDialog and onPrepareDialog for
     * details
     */
    public static final int DIALOG_HELP = 0;

    public static final int DIALOG_HELP1 = 10;

    public static final int DIALOG_MAPS = 20;

    public static final int DIALOG_COUNTRIES = 30;

    /**
     * Also used as a Message.what: a String[] message with this code picks a country and then
     * opens the cities dialog.
     */
    public static final int DIALOG_CITIES = 40;

    /**
     * Also used as a Message.what: a String[] message with this code picks a city and then opens
     * the download confirmation dialog.
     */
    public static final int DIALOG_DOWNLOADING_MAP = 50;

    /**
     * Shown when Back is pressed; onCreateDialog in this class has no branch for this id and hands
     * it to the superclass.
     */
    public static final int DIALOG_CLOSE_APPLICATION = 5;

    /**
     * Horizontal download bar built by createProgressDialog; it must exist before any progress or
     * failure message arrives, because the handler writes to progressDialog directly.
     */
    public static final int DIALOG_PROGRESS = 60;

    public static final int DIALOG_MAP_DOWNLOADED_SUCCESSFULLY = 70;

    public static final int DIALOG_MAP_DOWNLOAD_FAILED = 80;

    public static final int DIALOG_MAP_UNABLE_ACCESS_SDCARD = 90;

    /**
     * Worker that receives the chosen file name and size when Start is pressed in the download
     * dialog. It must be set through setFileDownloadLoopThread before then, because the click
     * listener reads its mHandler.
     */
    private FileDownloadLoopThread fileDownloadLoopThread = null;

    /**
     * Index of downloadable map files grouped by continent and country. onCreateDialog or
     * onPrepareDialog builds it from Utils.populateMapFiles the first time it is needed.
     */
    protected FileInfosTree fileInfoTree = null;

    /**
     * Selection state of the continent, country and city chain. commonViewUpdateHandler writes
     * these from list positions, and the next dialog reads them when it is created or prepared.
     */
    protected String continentSelected = null;

    protected String countrySelected = null;

    /**
     * City record whose name and size fill the download dialog text, and whose file name and size
     * make up the download request.
     */
    protected MapFileRegisterInfo citySelected = null;

    /**
     * Tag constants; onCreate builds tags the same way, "tab" plus the 1-based index, so the first
     * six tabs carry these tags.
     */
    public static final String TAB1 = "tab1";

    public static final String TAB2 = "tab2";

    public static final String TAB3 = "tab3";

    public static final String TAB4 = "tab4";

    public static final String TAB5 = "tab5";

    public static final String TAB6 = "tab6";

    /**
     * Labels of the tabs, one tab per entry. populateCustomisedAttributes must set this before
     * onCreate loops over it.
     */
    protected String[] tabNames = null;

    /**
     * Content factory shared by every tab spec created in onCreate.
     */
    protected LandscapeCapableTabHost.TabContentFactory tcf = null;

    /**
     * Index of the tab selected after all tabs are added; it must be below tabNames.length.
     */
    protected int initialTab = 0;

    /**
     * Layout resource id passed to setContentView; it stays 0 unless populateCustomisedAttributes
     * sets it.
     */
    protected int baseLayout = 0;

    /**
     * Result codes for Intents
     */
    public static final int RESULT_ACTIVITY_CODE_FINISH = 1;

    /**
     * Address opened in a viewer app by the web menu option through ACTION_VIEW.
     */
    private static final String TRAINDIARY_URL = "https://webapp.example";

    /**
     * Log tag used by createHelpDialog.
     */
    private String THIS_CLASS = "BaseTabActivity";

    /**
     * Most recent dialog from createProgressDialog; the handler's progress, completion and failure
     * branches all reset and dismiss it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Placeholder decoded once from R.drawable.no_map and reused for every tile that has no image
     * bytes.
     */
    private Bitmap noMapBitmap = null;

    /**
     * Placeholder decoded once from R.drawable.staticmap_unavailable and shown on all four tiles
     * whenever the map cannot be drawn.
     */
    private Bitmap staticBitmap = null;

    /**
     * Tile bitmaps from the last redraw; recycleBitmaps frees them at the start of the next
     * redraw.
     */
    private Bitmap bmTL;

    private Bitmap bmTR;

    private Bitmap bmBL;

    private Bitmap bmBR;

    /**
     * Chart that receives speeds, altitudes and target speeds when the map layout is missing or
     * hidden.
     */
    protected TargetGraphView graph;

    /**
     * Created during construction, so it is bound to the UI thread's Looper and its branches may
     * touch dialogs and views. Branches are tested in order: the what codes REFRESH_SCREEN_NOW, -1
     * and -2 come first, then the type of obj decides between progress and list selection.
     */
    protected Handler commonViewUpdateHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == REFRESH_SCREEN_NOW) {
                // To get updated speed data points etc.
                populateMapAndGraphViews();
                // Redraws with the views and series that populateMapAndGraphViews has just
                // refreshed.
                updateMapOrGraphOnScreen(imageTL, imageTR, imageBL, imageBR,
                        mapLayout, graph, getSpeedsEachKm(),
                        getAltitudesEachKm());
            } else if (msg.what == -1) {
                // A what of -1 reports a failed download: the bar is reset and closed before the
                // failure dialog opens.
                progressDialog.setProgress(0);
                progressDialog.dismiss();
                showDialog(DIALOG_MAP_DOWNLOAD_FAILED);
            } else if (msg.what == -2) {
                // A what of -2 reports that the SD card could not be written; it is handled the
                // same way with its own dialog.
                progressDialog.setProgress(0);
                progressDialog.dismiss();
                showDialog(DIALOG_MAP_UNABLE_ACCESS_SDCARD);
            } else if (msg.obj instanceof Long) {

                // update progress bar or show completion dialog
                if (((Long) msg.obj).intValue() < 0){
                    // A negative Long is taken as completion: the bar is closed and the success
                    // dialog is shown.
                    progressDialog.setProgress(0);
                    progressDialog.dismiss();
                    showDialog(DIALOG_MAP_DOWNLOADED_SUCCESSFULLY);
                }

                // Otherwise the Long is a percentage. For example, 42 moves the bar to 42, and 100
                // or more closes it and shows the success dialog.
                progressDialog.setProgress(((Long) msg.obj).intValue());
                if (progressDialog.getProgress() >= 100) {
                    progressDialog.setProgress(0);
                    progressDialog.dismiss();
                    showDialog(DIALOG_MAP_DOWNLOADED_SUCCESSFULLY);
                }

            } else if (msg.obj instanceof String[]) {
                // The first element holds the chosen list position as decimal text;
                // Integer.valueOf throws NumberFormatException if it is not a number.
                String[] positionSelected = (String[]) msg.obj;
                int pos = Integer.valueOf(positionSelected[0]);

                // msg.what says which list the position came from, so one message shape drives
                // every step of the chain.
                if (msg.what == DIALOG_DOWNLOADING_MAP) {
                    // Looks up the city by position within the continent and country already
                    // chosen, so continentSelected and countrySelected must both be set.
                    citySelected = fileInfoTree
                            .getCityByContinentCountryAndPosition(
                                    continentSelected, countrySelected, pos);
                    showDialog(DIALOG_DOWNLOADING_MAP);
                } else if (msg.what == DIALOG_CITIES) {

                    // Looks up the country by position within the chosen continent.
                    countrySelected = fileInfoTree
                            .getCountryByContinentAndPosition(
                                    continentSelected, pos);
                    showDialog(DIALOG_CITIES);

                } else {
                    // Any other what is treated as the continent list: positions 0 to 5 map to the
                    // continent constants in this order. Any other position leaves
                    // continentSelected unchanged, and the countries dialog still opens.
                    switch (pos) {
                    case 0:
                        continentSelected = FileInfosTree.CONTINENT_EUROPE;
                        break;
                    case 1:
                        continentSelected = FileInfosTree.CONTINENT_ASIA;
                        break;
                    case 2:
                        continentSelected = FileInfosTree.CONTINENT_OCEANIA;
                        break;
                    case 3:
                        continentSelected = FileInfosTree.CONTINENT_AFRICA;
                        break;
                    case 4:
                        continentSelected = FileInfosTree.CONTINENT_SOUTHAMERICA;
                        break;
                    case 5:
                        continentSelected = FileInfosTree.CONTINENT_NORTHAMERICA;
                        break;
                    }

                    showDialog(DIALOG_COUNTRIES);
                }
            }

        }

    };

    /**
     * Encoded image bytes for the top-left tile, sized to MAX_STATIC_MAP_SIZE. This same array
     * object is the lock that updateMapOrGraphOnScreen holds while it decodes all four tiles.
     */
    protected byte[] sharedImageArrayTopLeft = new byte[OfflineMapManager.MAX_STATIC_MAP_SIZE];

    /**
     * Number of valid bytes in the top-left buffer. -1 at start, and any value of 0 or less, means
     * no image, so the no-map placeholder is used.
     */
    protected MutableInt sharedImageArrayLengthTL = new MutableInt(-1);

    /**
     * Buffer and byte count for the top-right tile, following the same rules as the top-left pair.
     */
    protected byte[] sharedImageArrayTopRight = new byte[OfflineMapManager.MAX_STATIC_MAP_SIZE];

    protected MutableInt sharedImageArrayLengthTR = new MutableInt(-1);

    /**
     * Buffer and byte count for the bottom-left tile, following the same rules.
     */
    protected byte[] sharedImageArrayBottomLeft = new byte[OfflineMapManager.MAX_STATIC_MAP_SIZE];

    protected MutableInt sharedImageArrayLengthBL = new MutableInt(-1);

    /**
     * Buffer and byte count for the bottom-right tile, following the same rules.
     */
    protected byte[] sharedImageArrayBottomRight = new byte[OfflineMapManager.MAX_STATIC_MAP_SIZE];

    protected MutableInt sharedImageArrayLengthBR = new MutableInt(-1);

    /**
     * Tile views that updateMapOrGraphOnScreen draws into. The subclass must assign all four
     * before the first redraw, because both of its branches call them.
     */
    protected LineDrawableImageView imageTL;

    protected LineDrawableImageView imageTR;

    protected LineDrawableImageView imageBL;
    
    /**
     * Container of the tiles; images are decoded only while it exists and is VISIBLE.
     */
    protected RelativeLayout mapLayout;

    protected LineDrawableImageView imageBR;

    protected MapDownloadLoopThread mapDownloadLoopThread = null;

    /**
     * Forty track positions drawn as one polyline. Every slot must hold a Marker before a
     * visible-map redraw, because drawLine dereferences both markers of each pair.
     */
    protected Marker[] sharedIamHereMarkers = new Marker[40];

    /**
     * Zoom level kept in a mutable holder, so the same object can be shared by reference and
     * updated in place.
     */
    protected MutableInt currentMapZoom = new MutableInt(DEFAULT_MAPZOOM);

    /**
     * Supplies the visible region of each tile and the top-left tile size used to shift
     * coordinates between tiles; it must be set before a visible-map redraw.
     */
    protected OfflineMapManager mapManager = null;

    protected GPSData centerPoint = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Logs native heap size, allocated and free figures at startup.
        Log.i(BaseTabActivity.class.getName(),
                "Debug.getNativeHeapSize() " + Debug.getNativeHeapSize()
                        + " Debug.getNativeHeapAllocatedSize() "
                        + Debug.getNativeHeapAllocatedSize()
                        + " Debug.getNativeHeapFreeSize() "
                        + Debug.getNativeHeapFreeSize());

        // Must run before setContentView and the tab loop, since it supplies baseLayout, tabNames,
        // tcf and initialTab.
        populateCustomisedAttributes();

        setContentView(baseLayout);

        // Check orientation and add tabs as per orientation
        final Resources res = getResources();
        final Configuration cfg = res.getConfiguration();
        // In landscape the tab indicators are stacked vertically so they run along the side of the
        // screen.
        final boolean hor = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ? true
                : false;
        if (hor) {
            Log.i(BaseTabActivity.class.getName(),
                    "mTabHost.getTabWidget().getOrientation() = "
                            + getTabHost().getTabWidget().getOrientation());
            getTabHost().getTabWidget().setOrientation(LinearLayout.VERTICAL);
            Log.i(BaseTabActivity.class.getName(),
                    "mTabHost.getTabWidget().getOrientation() = "
                            + getTabHost().getTabWidget().getOrientation());
        }

        // Adds one tab per label, tagged "tab1", "tab2" and so on; each indicator comes from
        // createIndicatorView and all tabs share tcf.
        for (int tabIndex = 0; tabIndex < tabNames.length; tabIndex++) {
            getTabHost().addTab(
                    getTabHost()
                            .newTabSpec("tab" + (tabIndex + 1))
                            .setIndicator(
                                    createIndicatorView(getTabHost(),
                                            tabNames[tabIndex])).setContent(tcf));
            // Sizes are set after addTab because only then does the widget hold a child at
            // tabIndex. Portrait fixes the height at 35 and landscape fixes the width at 65.
            if (!hor) {
                getTabHost().getTabWidget().getChildAt(tabIndex)
                        .getLayoutParams().height = TAB_HEIGHT + 5;
            } else {
                getTabHost().getTabWidget().getChildAt(tabIndex)
                        .getLayoutParams().width = TAB_HEIGHT + 35;
            }

            Log.i(BaseTabActivity.class.getName(),
                    " mTabHost.getTabWidget().getChildAt(tabIndex).getTop() "
                            + getTabHost().getTabWidget()
                                    .getChildAt(tabIndex).getTop()
                            + " mTabHost.getTabWidget().getChildAt(tabIndex).getLeft() "
                            + getTabHost().getTabWidget()
                                    .getChildAt(tabIndex).getLeft());
        }
        // Selected only after all tabs exist, so the index can refer to any of them.
        getTabHost().setCurrentTab(initialTab);

        Log.i(BaseTabActivity.class.getName(),
                "getTabWidget = " + getTabHost().getTabWidget());

        // Subclass hook that runs once the layout and tabs are in place.
        postCreate();

    }

    /**
     * Subclass hook that must fill baseLayout, tabNames, tcf and initialTab; onCreate calls it
     * before anything else that uses them.
     */
    protected abstract void populateCustomisedAttributes();

    /**
     * Called last in onCreate, after the tabs and the initial selection are set.
     */
    protected abstract void postCreate();

    /**
     * Builds a CustomDialog titled helpTitle whose message is the full text of raw resource
     * helpTextId. On an IOException the builder gets an error message but create is never called,
     * so the method returns null.
     */
    protected Dialog createHelpDialog(int helpTextId, String helpTitle) {
        Dialog dialogToReturn = null;

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(helpTitle);
        // Read the help text from the given raw resource
        InputStream helpInputStream = getResources()
                .openRawResource(helpTextId);
        StringBuffer helpTextBuffer = new StringBuffer();
        BufferedReader helpTextReader = new BufferedReader(
                new InputStreamReader(helpInputStream));
        try {
            String tempLine = null;
            while ((tempLine = helpTextReader.readLine()) != null) {
                // readLine strips line endings, so "\n" is appended to keep the original line
                // breaks.
                helpTextBuffer.append(tempLine + "\n");
            }
            builder.setMessage(new String(helpTextBuffer));
            dialogToReturn = builder.create();
        } catch (IOException ioe) {
            Log.e(THIS_CLASS, Log.getStackTraceString(ioe));
            builder.setMessage("Error occurred retrieving resource");
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped reader and the resource
                // stream.
                helpTextReader.close();
            } catch (IOException ioe) {
                Log.e(THIS_CLASS, Log.getStackTraceString(ioe));
            }
        }

        return dialogToReturn;

    }

    /**
     * Passes a finish request up the chain. When a started activity returns
     * RESULT_ACTIVITY_CODE_FINISH, this one sets the same result and finishes, so stacked
     * activities unwind together; other result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (RESULT_ACTIVITY_CODE_FINISH == resultCode) {
            System.out.println("BaseTabActivity.onActivityResult() called with "
                    + resultCode + " " + this.getClass().getName());
            setResult(RESULT_ACTIVITY_CODE_FINISH);
            finish();
        }
    }

    /**
     * Back never leaves the activity directly: it opens the close dialog and reports the event as
     * consumed. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(BaseTabActivity.class.getName(), "Back button pressed");
            showDialog(DIALOG_CLOSE_APPLICATION);
            handled = true;

        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public abstract long getActionDBKey();

    /**
     * Per-kilometre series supplied by the subclass; together with the two target speeds below,
     * they feed graph in the hidden-map branch of updateMapOrGraphOnScreen.
     */
    public abstract float[] getSpeedsEachKm();

    public abstract float[] getAltitudesEachKm();

    public abstract float getTargetSpeed();

    public abstract float getTargetSpeedLow();

    /**
     * Runs each time a managed dialog is shown, after onCreateDialog has built it once. The reused
     * dialog would otherwise keep its first contents, so the lists and the download message are
     * refreshed here for the current selection.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        ListView listView = null;
        ArrayAdapter<String> listAdapter = null;

        if (id == DIALOG_COUNTRIES || id == DIALOG_CITIES) {

            // The tree may not exist yet, so it is built here as well before any list is filled.
            if (fileInfoTree == null) {
                fileInfoTree = new FileInfosTree();
                List<MapFileRegisterInfo> mapFiles = Utils
                        .populateMapFiles(this);
                fileInfoTree.addAllRecords(mapFiles);
            }
            // Both list dialogs are SimpleListCustomDialog instances whose adapter holds strings;
            // the two casts depend on that.
            listView = ((SimpleListCustomDialog) dialog).getListView();
            // Clear the list so it is refilled every time the dialog is shown.
            listAdapter = (ArrayAdapter<String>) listView.getAdapter();
            if (listAdapter.getCount() > 0) {
                listAdapter.clear();
            }
        }

        switch (id) {
        case DIALOG_COUNTRIES:
            // Get list of countries relevant to selected continent
            List<String> countriesNames = fileInfoTree
                    .getCountriesNames(continentSelected);

            // Fills the list with the countries of continentSelected; an empty result leaves the
            // dialog empty.
            for (String country : countriesNames) {
                listAdapter.add(country);
            }
            listView.invalidate();
            break;

        case DIALOG_CITIES:

            // Get list of cities relevant to selected country and continent
            String[] citiesNames = fileInfoTree.getCitiesNames(
                    continentSelected, countrySelected);

            // Fills the list with the cities of the chosen continent and country, in array order.
            for (int indexCity = 0; indexCity < citiesNames.length; indexCity++) {
                listAdapter.add(citiesNames[indexCity]);
            }
            listView.invalidate();

            break;

        // Rewrites the message so it names the city selected now, not the one the dialog was first
        // built for.
        case DIALOG_DOWNLOADING_MAP:

            ((AlertDialog) dialog).setMessage("\n Press start button to download map file "
                    + citySelected.getCity()
                    + " of size "
                    + citySelected.getFileSize()
                    / (1000 * 1000 /* convert to MB */)
                    + " Mbytes");
            listView = ((AlertDialog) dialog).getListView();
            if (listView != null) {
                listView.invalidate();
            }
            break;

        // Other ids keep the default preparation.
        default:
            super.onPrepareDialog(id, dialog);
        }

    }

    /**
     * Builds each managed dialog the first time its id is shown; the framework then reuses it,
     * which is why onPrepareDialog refreshes the contents. Ids without a branch here, including
     * help and close, go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Log.d(BaseTabActivity.class.getName(), "In onCreateDialog() for id "
                + id);

        Dialog dialogToReturn = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (id == DIALOG_PROGRESS) {

            // Creating the bar also stores it in progressDialog, where the handler finds it.
            dialogToReturn = createProgressDialog("Downloading...");

        } else if (id == DIALOG_MAPS) {

            // Continent picker. The handler's fallback String[] branch maps positions 0 to 5 of
            // this choice to continent constants.
            ListCustomDialog.Builder listDialogBuilder = new ListCustomDialog.Builder(
                    this, "Please Select Continent");
            listDialogBuilder.setTitle("Continents");
            dialogToReturn = listDialogBuilder.create();

        } else if (id == DIALOG_COUNTRIES) {

            // Builds the file index on first use so the countries list can be computed.
            if (fileInfoTree == null) {
                fileInfoTree = new FileInfosTree();
                List<MapFileRegisterInfo> mapFiles = Utils
                        .populateMapFiles(this);
                fileInfoTree.addAllRecords(mapFiles);
            }

            // Initial country list for continentSelected; onPrepareDialog refills it on every
            // later showing.
            SimpleListCustomDialog.Builder simpleListBuilder = new SimpleListCustomDialog.Builder(
                    this, "Countries",
                    fileInfoTree.getCountriesNames(continentSelected));

            dialogToReturn = simpleListBuilder.create();

        } else if (id == DIALOG_CITIES) {

            // Relies on fileInfoTree having been built in the countries step and on
            // countrySelected being set.
            SimpleListCustomDialog.Builder simpleListBuilder = new SimpleListCustomDialog.Builder(
                    this, "Cities", fileInfoTree.getCitiesNames(
                            continentSelected, countrySelected));

            dialogToReturn = simpleListBuilder.create();

        } else if (id == DIALOG_DOWNLOADING_MAP) {
            // The size shown is getFileSize divided by 1,000,000, so a file of 45,000,000 bytes
            // reads as 45 Mbytes.
            builder.setTitle("Download Map");
            builder.setMessage("\n Press start button to download map file "
                    + citySelected.getCity()
                    + " of size "
                    + citySelected.getFileSize()
                    / (1000 * 1000 /* convert to MB */)
                    + " Mbytes");

            // Start sends the file name and size to the download worker, closes this dialog and
            // opens the progress bar; updates then reach commonViewUpdateHandler.
            DialogInterface.OnClickListener listenerSubmit = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // The size is narrowed to int when it is packed into the message.
                    fileDownloadLoopThread.mHandler
                            .sendMessage(Utils
                                    .createMessageFromObject(
                                            citySelected.getFileName(),
                                            (int) citySelected.getFileSize()));
                    dialog.dismiss();
                    showDialog(DIALOG_PROGRESS);

                }
            };

            // Cancel only closes the dialog; the selection fields keep their values for the next
            // pass.
            DialogInterface.OnClickListener listenerCancell = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            };

            builder.setPositiveButton("Start", listenerSubmit);
            builder.setNegativeButton("Cancell", listenerCancell);

            dialogToReturn = builder.create();

        } else if (id == DIALOG_MAP_DOWNLOADED_SUCCESSFULLY) {

            // Shown by the handler when progress reaches 100 or a negative Long arrives.
            builder.setTitle("Download successful");
            builder.setMessage("The City Map downloaded successfully");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            builder.setNeutralButton("Ok", listener);

            dialogToReturn = builder.create();

        } else if (id == DIALOG_MAP_DOWNLOAD_FAILED) {

            // Shown by the handler for a what of -1.
            builder.setTitle("Download failed");
            builder.setMessage("The City Map downloaded failed. \n Please check your network connections and try again.");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            builder.setNeutralButton("Ok", listener);

            dialogToReturn = builder.create();

        } else if (id == DIALOG_MAP_UNABLE_ACCESS_SDCARD) {

            // Shown by the handler for a what of -2.
            builder.setTitle("Download failed");
            builder.setMessage("Unable to access SD Card. \n Please check that you have write access to SD Card and that it is not full.");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            builder.setNeutralButton("Ok", listener);

            dialogToReturn = builder.create();

        } else {
            dialogToReturn = super.onCreateDialog(id);
        }

        return dialogToReturn;
    }

    /**
     * Menu handling code for Help,Maps and Web options.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so every matched item reports itself handled; only unknown items defer to
        // the superclass.
        boolean handled = true;
        switch (item.getItemId()) {

        case R.id.help_login:
            // display the help dialog
            showDialog(DIALOG_HELP);
            break;
        case R.id.maps_login:
            // Select Map to download by navigating
            // Maps -> Continents -> Countries
            showDialog(DIALOG_MAPS);
            break;
        case R.id.web_login:
            // Opens the web address in whatever app handles ACTION_VIEW for it.
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TRAINDIARY_URL));
            startActivity(viewIntent);
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * Creates a horizontal bar starting at 0 and stores it in progressDialog, replacing any
     * earlier one. The user cannot cancel it, so it closes only when the handler receives a
     * completion or failure message.
     */
    private ProgressDialog createProgressDialog(String message) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(message);
        progressDialog.incrementProgressBy(0);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public Handler getCommonViewUpdateHandler() {
        return commonViewUpdateHandler;
    }

    /**
     * Replacing the handler affects only code that fetches it afterwards; the redraw and dialog
     * logic stay in the original instance.
     */
    public void setCommonViewUpdateHandler(Handler commonViewUpdateHandler) {
        this.commonViewUpdateHandler = commonViewUpdateHandler;
    }

    public FileInfosTree getFileInfoTree() {
        return fileInfoTree;
    }

    /**
     * Replacing the tree changes what the list dialogs and the handler's lookups read from then
     * on.
     */
    public void setFileInfoTree(FileInfosTree fileInfoTree) {
        this.fileInfoTree = fileInfoTree;
    }

    public FileDownloadLoopThread getFileDownloadLoopThread() {
        return fileDownloadLoopThread;
    }

    /**
     * Must be called before the download dialog's Start button is pressed.
     */
    public void setFileDownloadLoopThread(
            FileDownloadLoopThread fileDownloadLoopThread) {
        this.fileDownloadLoopThread = fileDownloadLoopThread;
    }

    /**
     * Inflates R.layout.tab_indicator with the tab widget as parent only so layout params are
     * generated (attachToRoot false), sets its title text to label and returns it; addTab attaches
     * it later.
     */
    public View createIndicatorView(LandscapeCapableTabHost tabHost,
            CharSequence label) {
        Log.i(LandscapeCapableTabHost.class.getName(),
                " createIndicatorView called with label = " + label);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View tabIndicator = inflater.inflate(R.layout.tab_indicator,
                tabHost.getTabWidget(), // tab widget is the parent
                false); // no inflate params
        final TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
        tv.setText(label);
        return tabIndicator;
    }

    public abstract int getCurrentLayout();

    public MapDownloadLoopThread getMapDownloadLoopThread() {
        return mapDownloadLoopThread;
    }

    public void setMapDownloadLoopThread(
            MapDownloadLoopThread mapDownloadLoopThread) {
        this.mapDownloadLoopThread = mapDownloadLoopThread;
    }

    public byte[] getSharedImageArrayTopLeft() {
        return sharedImageArrayTopLeft;
    }

    /**
     * Replacing this array also replaces the lock object used by updateMapOrGraphOnScreen, so code
     * writing tiles must lock the new array.
     */
    public void setSharedImageArrayTopLeft(byte[] sharedImageArrayTopLeft) {
        this.sharedImageArrayTopLeft = sharedImageArrayTopLeft;
    }

    public MutableInt getSharedImageArrayLengthTL() {
        return sharedImageArrayLengthTL;
    }

    /**
     * Length holders are shared by reference so a writer can change the value in place instead of
     * calling the setter.
     */
    public void setSharedImageArrayLengthTL(
            MutableInt sharedImageArrayLengthTL) {
        this.sharedImageArrayLengthTL = sharedImageArrayLengthTL;
    }

    public byte[] getSharedImageArrayTopRight() {
        return sharedImageArrayTopRight;
    }

    public void setSharedImageArrayTopRight(byte[] sharedImageArrayTopRight) {
        this.sharedImageArrayTopRight = sharedImageArrayTopRight;
    }

    public MutableInt getSharedImageArrayLengthTR() {
        return sharedImageArrayLengthTR;
    }

    public void setSharedImageArrayLengthTR(
            MutableInt sharedImageArrayLengthTR) {
        this.sharedImageArrayLengthTR = sharedImageArrayLengthTR;
    }

    public byte[] getSharedImageArrayBottomLeft() {
        return sharedImageArrayBottomLeft;
    }

    public void setSharedImageArrayBottomLeft(byte[] sharedImageArrayBottomLeft) {
        this.sharedImageArrayBottomLeft = sharedImageArrayBottomLeft;
    }

    public MutableInt getSharedImageArrayLengthBL() {
        return sharedImageArrayLengthBL;
    }

    public void setSharedImageArrayLengthBL(
            MutableInt sharedImageArrayLengthBL) {
        this.sharedImageArrayLengthBL = sharedImageArrayLengthBL;
    }

    public byte[] getSharedImageArrayBottomRight() {
        return sharedImageArrayBottomRight;
    }

    public void setSharedImageArrayBottomRight(
            byte[] sharedImageArrayBottomRight) {
        this.sharedImageArrayBottomRight = sharedImageArrayBottomRight;
    }

    public MutableInt getSharedImageArrayLengthBR() {
        return sharedImageArrayLengthBR;
    }

    public void setSharedImageArrayLengthBR(
            MutableInt sharedImageArrayLengthBR) {
        this.sharedImageArrayLengthBR = sharedImageArrayLengthBR;
    }

    public Marker[] getSharedIamHereMarkers() {
        return sharedIamHereMarkers;
    }

    /**
     * A replacement array must still have at least 40 slots, each filled, because the redraw reads
     * indexes 0 to 39.
     */
    public void setSharedIamHereMarkers(Marker[] sharedIamHereMarkers) {
        this.sharedIamHereMarkers = sharedIamHereMarkers;
    }

    public MutableInt getCurrentMapZoom() {
        return currentMapZoom;
    }

    /**
     * The zoom holder is shared by reference, like the length holders.
     */
    public void setCurrentMapZoom(MutableInt currentMapZoom) {
        this.currentMapZoom = currentMapZoom;
    }

    public OfflineMapManager getMapManager() {
        return mapManager;
    }

    public void setMapManager(OfflineMapManager mapManager) {
        this.mapManager = mapManager;
    }

    /**
     * Fixed at false here; subclasses can override it.
     */
    public boolean isNotMapLocalCache() {
        return false;
    }

    /**
     * Fixed at false here; subclasses can override it.
     */
    public boolean isMapPrivate() {
        return false;
    }

    public GPSData getCenterPoint() {
        return centerPoint;
    }

    public void setCenterPoint(GPSData centerPoint) {
        this.centerPoint = centerPoint;
    }

    /**
     * To be overridden by activities that make use of maps
     */
    protected abstract void populateMapAndGraphViews();

    /**
     * Shows the four map tiles when mapLayout exists and is visible; otherwise it shows
     * placeholder tiles and fills the speed and altitude graph. The visible path decodes each
     * tile's bytes, crops the region mapManager reports, draws the marker track and resets the
     * overlay. The handler calls it on the UI thread, and the speeds and altitudes parameters are
     * not read; the graph branch asks the subclass again.
     */
    protected void updateMapOrGraphOnScreen(LineDrawableImageView imageTL,
            LineDrawableImageView imageTR, LineDrawableImageView imageBL,
            LineDrawableImageView imageBR, RelativeLayout mapLayout,
            TargetGraphView graph, float[] speeds, float[] altitudes) {

        Log.i(BaseTabActivity.class.getName(), "In updateMapOrGraphOnScreen, mapLayout=" +mapLayout);
        // Visibility is logged only when the layout exists, to avoid dereferencing null.
        if (mapLayout != null){
            Log.i(BaseTabActivity.class.getName(), "In updateMapOrGraphOnScreen, mapLayout.getVisibility() =" +(mapLayout.getVisibility() == View.VISIBLE) );
        }
        // Proceed only if mapLayout is visible
        if (mapLayout != null && mapLayout.getVisibility() == View.VISIBLE) {

            // Holding this array's lock keeps the four buffers and lengths from changing during
            // decoding, provided every writer locks the same object.
            synchronized (sharedImageArrayTopLeft) {
                Log.i(BaseTabActivity.class.getName(),
                        "Debug.getNativeHeapSize() " + Debug.getNativeHeapSize()
                                + " Debug.getNativeHeapAllocatedSize() "
                                + Debug.getNativeHeapAllocatedSize()
                                + " Debug.getNativeHeapFreeSize() "
                                + Debug.getNativeHeapFreeSize());
                // Requests a collection and frees the previous frame's bitmaps before new ones are
                // allocated, to keep native heap use down.
                System.gc();
                recycleBitmaps();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution with no subsampling.
                options.inSampleSize = 1;

                bmTL = null;
                // use the no map image as default
                if (noMapBitmap == null) {
                    noMapBitmap = BitmapFactory.decodeResource(
                            getResources(), R.drawable.no_map);
                }
                // Each tile starts as the no-map image and is replaced only when its length is
                // above 0, so the initial -1 shows the placeholder.
                bmTL = noMapBitmap;
                if (sharedImageArrayLengthTL.getIntValue() > 0) {
                    System.gc();
                    // decodeByteArray reads only the first length bytes of the buffer and returns
                    // null for data it cannot decode.
                    bmTL = BitmapFactory.decodeByteArray(
                            sharedImageArrayTopLeft, 0,
                            sharedImageArrayLengthTL.getIntValue(), options);

                }

                bmBL = null;
                // Bottom-left gets the same placeholder and decode with its own buffer.
                bmBL = noMapBitmap;
                if (sharedImageArrayLengthBL.getIntValue() > 0) {
                    System.gc();
                    bmBL = BitmapFactory.decodeByteArray(
                            sharedImageArrayBottomLeft, 0,
                            sharedImageArrayLengthBL.getIntValue(), options);
                }

                bmTR = null;
                // Top-right gets the same placeholder and decode with its own buffer.
                bmTR = noMapBitmap;
                if (sharedImageArrayLengthTR.getIntValue() > 0) {
                    System.gc();
                    bmTR = BitmapFactory.decodeByteArray(
                            sharedImageArrayTopRight, 0,
                            sharedImageArrayLengthTR.getIntValue(), options);
                }

                bmBR = null;
                // Bottom-right gets the same placeholder and decode with its own buffer.
                bmBR = noMapBitmap;
                if (sharedImageArrayLengthBR.getIntValue() > 0) {
                    System.gc();
                    bmBR = BitmapFactory
                            .decodeByteArray(sharedImageArrayBottomRight, 0,
                                    sharedImageArrayLengthBR.getIntValue(),
                                    options);

                }
                // Scaling factors for the map images
                double xScaleFactor = 1.0;
                // Both factors are fixed at 1.0, so the scaling blocks below are skipped; a value
                // above 1.0 in either one would enlarge all four crops.
                double yScaleFactor = 1.0;
                Log.i(BaseTabActivity.class.getName(), "xScaleFactor = "
                        + xScaleFactor + " yScaleFactor= " + yScaleFactor);

                if (bmTL != null) {

                    // Show only the visible region of the actual image.
                    Log.d(MainTabActivity.class.getName(),
                            "mapManager.getTopLeft() size is: "
                                    + mapManager.getTopLeft().getWidth()
                                    + " px "
                                    + mapManager.getTopLeft().getHeight()
                                    + " px ");
                    // createBitmap rejects a width or height of 0 or less, so the region on
                    // mapManager is raised to at least 1 pixel in place.
                    if (mapManager.getTopLeft().getHeight() <= 0) {
                        mapManager.getTopLeft().setHeight(1);
                    }
                    if (mapManager.getTopLeft().getWidth() <= 0) {
                        mapManager.getTopLeft().setWidth(1);
                    }

                    Log.d(MainTabActivity.class.getName(),"bmTL size is: "  + bmTL.getWidth() + " px "
                            + bmTL.getHeight() + " px ");
                    // Crops the visible region starting at its top-left corner. The region must
                    // fit inside the decoded image or createBitmap throws
                    // IllegalArgumentException.
                    bmTL = Bitmap.createBitmap(bmTL, mapManager.getTopLeft()
                            .getTop_left_x(), mapManager.getTopLeft()
                            .getTop_left_y(), mapManager.getTopLeft()
                            .getWidth(), mapManager.getTopLeft()
                            .getHeight());
                    if (xScaleFactor > 1.0 || yScaleFactor > 1.0) {
                        // The unscaled crop is recycled once its scaled copy exists.
                        Bitmap tTL = bmTL;
                        bmTL = Bitmap.createScaledBitmap(bmTL,
                                (int) (bmTL.getWidth() * xScaleFactor),
                                (int) (bmTL.getHeight() * yScaleFactor),
                                false);
                        tTL.recycle();
                    }
                }

                // Bottom-left is cropped and scaled the same way, using its own region from
                // mapManager.
                if (bmBL != null) {
                    // Show only the visible region of the actual image.
                    if (mapManager.getBottomLeft().getHeight() <= 0) {
                        mapManager.getBottomLeft().setHeight(1);
                    }
                    if (mapManager.getBottomLeft().getWidth() <= 0) {
                        mapManager.getBottomLeft().setWidth(1);
                    }

                    bmBL = Bitmap.createBitmap(bmBL, mapManager
                            .getBottomLeft().getTop_left_x(), mapManager
                            .getBottomLeft().getTop_left_y(), mapManager
                            .getBottomLeft().getWidth(), mapManager
                            .getBottomLeft().getHeight());
                    if (xScaleFactor > 1.0 || yScaleFactor > 1.0) {
                        Bitmap tBL = bmBL;
                        bmBL = Bitmap.createScaledBitmap(bmBL,
                                (int) (bmBL.getWidth() * xScaleFactor),
                                (int) (bmBL.getHeight() * yScaleFactor),
                                false);
                        tBL.recycle();
                    }
                }

                // Top-right is cropped and scaled the same way, using its own region.
                if (bmTR != null) {
                    // Show only the visible region of the actual image.
                    if (mapManager.getTopRight().getHeight() <= 0) {
                        mapManager.getTopRight().setHeight(1);
                    }
                    if (mapManager.getTopRight().getWidth() <= 0) {
                        mapManager.getTopRight().setWidth(1);
                    }

                    bmTR = Bitmap.createBitmap(bmTR, mapManager
                            .getTopRight().getTop_left_x(), mapManager
                            .getTopRight().getTop_left_y(), mapManager
                            .getTopRight().getWidth(), mapManager
                            .getTopRight().getHeight());
                    if (xScaleFactor > 1.0 || yScaleFactor > 1.0) {
                        Bitmap tTR = bmTR;
                        bmTR = Bitmap.createScaledBitmap(bmTR,
                                (int) (bmTR.getWidth() * xScaleFactor),
                                (int) (bmTR.getHeight() * yScaleFactor),
                                false);
                        tTR.recycle();
                    }
                }

                // Bottom-right is cropped and scaled the same way, using its own region.
                if (bmBR != null) {
                    // Show only the visible region of the actual image.
                    if (mapManager.getBottomRight().getHeight() <= 0) {
                        mapManager.getBottomRight().setHeight(1);
                    }
                    if (mapManager.getBottomRight().getWidth() <= 0) {
                        mapManager.getBottomRight().setWidth(1);
                    }

                    bmBR = Bitmap
                            .createBitmap(bmBR, mapManager.getBottomRight()
                                    .getTop_left_x(), mapManager
                                    .getBottomRight().getTop_left_y(),
                                    mapManager.getBottomRight().getWidth(),
                                    mapManager.getBottomRight().getHeight());
                    if (xScaleFactor > 1.0 || yScaleFactor > 1.0) {
                        Bitmap tBR = bmBR;
                        bmBR = Bitmap.createScaledBitmap(bmBR,
                                (int) (bmBR.getWidth() * xScaleFactor),
                                (int) (bmBR.getHeight() * yScaleFactor),
                                false);
                        tBR.recycle();
                    }
                }

                // Only the top-left result decides between drawing all four tiles and showing the
                // unavailable image on all four.
                if (bmTL != null) {
                    imageTL.setImageBitmap(bmTL);
                    imageBL.setImageBitmap(bmBL);
                    imageTR.setImageBitmap(bmTR);
                    imageBR.setImageBitmap(bmBR);
                    // Lines from the previous redraw are cleared before the current markers are
                    // added.
                    imageTL.deleteAllLines();
                    imageBL.deleteAllLines();
                    imageTR.deleteAllLines();
                    imageBR.deleteAllLines();

                    // Walks 39 consecutive pairs of the 40 markers: the first pair joins slots 0
                    // and 1, and the last joins slots 38 and 39.
                    for (int indexIamHereMarker = 0; indexIamHereMarker < 39; indexIamHereMarker++) {
                        Marker sharedIamHereMarker = sharedIamHereMarkers[indexIamHereMarker];
                        Marker nextIamHereMarker = sharedIamHereMarkers[indexIamHereMarker + 1];

                        drawLine(imageTL, imageBL, imageTR, imageBR,
                                sharedIamHereMarker, nextIamHereMarker);

                    }
                    // Invalidates each tile so the new bitmap and lines are painted.
                    imageTL.invalidate();
                    imageTR.invalidate();
                    imageBL.invalidate();
                    imageBR.invalidate();

                } else {
                    // Reached when the top-left decode returned null.
                    if (staticBitmap == null) {
                        staticBitmap = BitmapFactory
                                .decodeResource(getResources(),
                                        R.drawable.staticmap_unavailable);
                    }
                    imageTL.setImageBitmap(staticBitmap);
                    imageTL.deleteAllLines();
                    imageTL.invalidate();
                    imageBL.setImageBitmap(staticBitmap);
                    imageBL.deleteAllLines();
                    imageBL.invalidate();
                    imageTR.setImageBitmap(staticBitmap);
                    imageTR.deleteAllLines();
                    imageTR.invalidate();
                    imageBR.setImageBitmap(staticBitmap);
                    imageBR.deleteAllLines();
                    imageBR.invalidate();

                }
                // Passing 0 makes the multiplication in setupImageOverlayVariableAlpha give a
                // color value of 0.
                setupImageOverlayVariableAlpha(0);
            }

        } else { // map layout missing or hidden

            // Map layout missing or hidden: the tiles get the unavailable image with no lines, and
            // graph is filled instead.
            if (staticBitmap == null) {
                staticBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.staticmap_unavailable);
            }
            imageTL.setImageBitmap(staticBitmap);
            imageTL.deleteAllLines();
            imageBL.setImageBitmap(staticBitmap);
            imageBL.deleteAllLines();
            imageTR.setImageBitmap(staticBitmap);
            imageTR.deleteAllLines();
            imageBR.setImageBitmap(staticBitmap);
            imageBR.deleteAllLines();

            // Speeds and altitudes are fetched from the subclass again here instead of using the
            // parameters.
            graph.setValues(getSpeedsEachKm());
            graph.setrValues(getAltitudesEachKm());
            // Upper and lower target speeds for the chart both come from the subclass.
            graph.setTargetValue(getTargetSpeed());
            graph.setTargetValueLow(getTargetSpeedLow());
            graph.invalidate();
        }

    }

    /**
     * Ratio of the width left for the map view to OfflineMapManager.WINDOW_WIDTH, capped at 1.3.
     * Landscape leaves out 160 pixels for MainTabActivity and 80 for other subclasses, while
     * portrait uses the full width. For example, 560 available pixels against a window width of
     * 400 give 1.4, which is returned as 1.3.
     */
    private double getXScaleFactorForMapImage() {

        int windowWidth = OfflineMapManager.WINDOW_WIDTH;
        int realImageViewWidth;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mWinMgr.getDefaultDisplay();
        // Any display rotation other than 0 is treated as landscape.
        final boolean hor = display.getOrientation() == 0 ? false : true;

        int widthPixels = metrics.widthPixels;

        if (this instanceof MainTabActivity) {

            if (!hor) {
                realImageViewWidth = metrics.widthPixels;
            } else {
                realImageViewWidth = metrics.widthPixels - 160;

            }

        } else {
            if (!hor) {
                realImageViewWidth = metrics.widthPixels;
            } else {
                realImageViewWidth = metrics.widthPixels - 80;
                
            }

        }

        double scaleFactorWidth = (double) realImageViewWidth / windowWidth;

        if (scaleFactorWidth > 1.3) {
            scaleFactorWidth = 1.3; // Apply at most 30% scaling
        }

        return scaleFactorWidth;
    }

    /**
     * Same ratio for height against OfflineMapManager.WINDOW_HEIGHT, capped at 1.3. Portrait
     * leaves out 160 pixels for MainTabActivity and 80 otherwise; landscape leaves out 0 and 30
     * respectively.
     */
    private double getYScaleFactorForMapImage() {

        int windowHeight = OfflineMapManager.WINDOW_HEIGHT;
        int realImageViewHeight;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mWinMgr.getDefaultDisplay();
        final boolean hor = display.getOrientation() == 0 ? false : true;

        int heightPixels = metrics.heightPixels;

        if (this instanceof MainTabActivity) {

            if (!hor) {
                realImageViewHeight = metrics.heightPixels - 160;
            } else {
                realImageViewHeight = metrics.heightPixels;
            }

        } else {
            if (!hor) {
                realImageViewHeight = metrics.heightPixels - 80;
            } else {
                realImageViewHeight = metrics.heightPixels - 30;
            }

        }

        // For example, 360 available pixels against a window height of 300 give 1.2, which is
        // under the cap.
        double scaleFactorHeight = (double) realImageViewHeight / windowHeight;

        if (scaleFactorHeight > 1.3) {
            scaleFactorHeight = 1.3; // Apply at most 30% scaling
        }

        return scaleFactorHeight;
    }

    /**
     * Recycles the current tile bitmaps. The fields keep their references, so each must be
     * reassigned before it is drawn again.
     */
    public void recycleBitmaps() {

        if (bmTL != null) {
            bmTL.recycle();
        }
        if (bmBL != null) {
            bmBL.recycle();
        }
        if (bmTR != null) {
            bmTR.recycle();
        }
        if (bmBR != null) {
            bmBR.recycle();
        }
    }

    /**
     * Looks up R.id.overlay and returns null when the layout has none. Otherwise it sets the
     * overlay's background color to alpha times a fixed constant, makes it fill its parent with
     * bottom gravity, and returns it.
     */
    public View setupImageOverlayVariableAlpha(int alpha) {
        // Variable alpha map overlay - set the values here
        View overlay = findViewById(R.id.overlay);
        if (overlay == null) {
            overlay = null;
        } else {

            overlay.setBackgroundColor(alpha * 0x01000010);

            // These params are FrameLayout params, which suits an overlay whose parent is a
            // FrameLayout.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            params.gravity = android.view.Gravity.BOTTOM;

            overlay.setLayoutParams(params);

            overlay.invalidate();

        }

        return overlay;
    }

    /**
     * Adds the line between two consecutive markers to the tile views, in each tile's own
     * coordinates. For the same segment on the same tile, the line goes on that tile, and a
     * top-left line is also shifted onto the other three. For the same segment across tiles, it
     * goes on all four through deltaX and deltaY, unless either tile is NOT_SET. Markers from
     * different segments get only a zero-length line at the first marker, so separate segments are
     * never joined.
     */
    private void drawLine(LineDrawableImageView imageTL,
            LineDrawableImageView imageBL, LineDrawableImageView imageTR,
            LineDrawableImageView imageBR, Marker sharedIamHereMarker,
            Marker nextIamHereMarker) {

        if (sharedIamHereMarker.getTrackSegmentNumber() == nextIamHereMarker
                .getTrackSegmentNumber()) {
            if (sharedIamHereMarker.getWhichTile() == nextIamHereMarker
                    .getWhichTile()) {

                // Line on the top left tile of the map
                if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.TOP_LEFT) {

                    imageTL.addLineToDraw(sharedIamHereMarker.getX(),
                            sharedIamHereMarker.getY(),
                            nextIamHereMarker.getX(),
                            nextIamHereMarker.getY());

                    // The bottom-left tile lies below the top-left one, so y is reduced by the
                    // top-left height; with a height of 256, a point at y 300 lands at y 44 there.
                    imageBL.addLineToDraw(sharedIamHereMarker.getX(),
                            sharedIamHereMarker.getY()
                                    - mapManager.getTopLeft().getHeight(),
                            nextIamHereMarker.getX(), nextIamHereMarker.getY()
                                    - mapManager.getTopLeft().getHeight());

                    // Right-hand tiles are shifted left by the top-left width; with a width of
                    // 256, x 300 becomes 44.
                    imageTR.addLineToDraw(
                            sharedIamHereMarker.getX()
                                    - mapManager.getTopLeft().getWidth(),
                            sharedIamHereMarker.getY(), nextIamHereMarker.getX()
                                    - mapManager.getTopLeft().getWidth(),
                            nextIamHereMarker.getY());

                    imageBR.addLineToDraw(sharedIamHereMarker.getX()
                            - mapManager.getTopLeft().getWidth(),
                            sharedIamHereMarker.getY()
                                    - mapManager.getTopLeft().getHeight(),
                            nextIamHereMarker.getX()
                                    - mapManager.getTopLeft().getWidth(),
                            nextIamHereMarker.getY()
                                    - mapManager.getTopLeft().getHeight());

                } // Line on the bottom left tile of the map
                else if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.BOTTOM_LEFT) {
                    // Lines from the other three tiles are drawn only on their own tile, with no
                    // copy onto neighbours.
                    imageBL.addLineToDraw(sharedIamHereMarker.getX(),
                            sharedIamHereMarker.getY(),
                            nextIamHereMarker.getX(),
                            nextIamHereMarker.getY());
                }
                // Line on the top right tile of the map
                else if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.TOP_RIGHT) {
                    imageTR.addLineToDraw(sharedIamHereMarker.getX(),
                            sharedIamHereMarker.getY(),
                            nextIamHereMarker.getX(),
                            nextIamHereMarker.getY());
                }
                // Line on the bottom right tile of the map
                else if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.BOTTOM_RIGHT) {
                    imageBR.addLineToDraw(sharedIamHereMarker.getX(),
                            sharedIamHereMarker.getY(),
                            nextIamHereMarker.getX(),
                            nextIamHereMarker.getY());
                }
            } else {

                // A marker whose tile is NOT_SET has no frame to convert from, so such a pair
                // draws nothing.
                if (sharedIamHereMarker.getWhichTile() != OfflineMapManager.Position.NOT_SET
                        && nextIamHereMarker.getWhichTile() != OfflineMapManager.Position.NOT_SET) {

                    imageTL.addLineToDraw(
                            deltaX(OfflineMapManager.Position.TOP_LEFT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getX()),
                            deltaY(OfflineMapManager.Position.TOP_LEFT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getY()),
                            deltaX(OfflineMapManager.Position.TOP_LEFT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getX()),

                            deltaY(OfflineMapManager.Position.TOP_LEFT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getY()));

                    imageBL.addLineToDraw(
                            deltaX(OfflineMapManager.Position.BOTTOM_LEFT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getX()),
                            deltaY(OfflineMapManager.Position.BOTTOM_LEFT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getY()),
                            deltaX(OfflineMapManager.Position.BOTTOM_LEFT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getX()),

                            deltaY(OfflineMapManager.Position.BOTTOM_LEFT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getY()));

                    imageTR.addLineToDraw(
                            deltaX(OfflineMapManager.Position.TOP_RIGHT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getX()),
                            deltaY(OfflineMapManager.Position.TOP_RIGHT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getY()),
                            deltaX(OfflineMapManager.Position.TOP_RIGHT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getX()),

                            deltaY(OfflineMapManager.Position.TOP_RIGHT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getY()));

                    imageBR.addLineToDraw(
                            deltaX(OfflineMapManager.Position.BOTTOM_RIGHT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getX()),
                            deltaY(OfflineMapManager.Position.BOTTOM_RIGHT,
                                    sharedIamHereMarker.getWhichTile(),
                                    sharedIamHereMarker.getY()),
                            deltaX(OfflineMapManager.Position.BOTTOM_RIGHT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getX()),

                            deltaY(OfflineMapManager.Position.BOTTOM_RIGHT,
                                    nextIamHereMarker.getWhichTile(),
                                    nextIamHereMarker.getY()));
                }
            }

        } else {
            // A segment change draws a zero-length line, a single point, at the first marker on
            // its own tile; a NOT_SET tile draws nothing.
            if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.TOP_LEFT) {
                imageTL.addLineToDraw(sharedIamHereMarker.getX(),
                        sharedIamHereMarker.getY(),
                        sharedIamHereMarker.getX(), sharedIamHereMarker.getY());
            } else if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.BOTTOM_LEFT) {
                imageBL.addLineToDraw(sharedIamHereMarker.getX(),
                        sharedIamHereMarker.getY(),
                        sharedIamHereMarker.getX(), sharedIamHereMarker.getY());
            } else if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.TOP_RIGHT) {
                imageTR.addLineToDraw(sharedIamHereMarker.getX(),
                        sharedIamHereMarker.getY(),
                        sharedIamHereMarker.getX(), sharedIamHereMarker.getY());
            } else if (sharedIamHereMarker.getWhichTile() == OfflineMapManager.Position.BOTTOM_RIGHT) {
                imageBR.addLineToDraw(sharedIamHereMarker.getX(),
                        sharedIamHereMarker.getY(),
                        sharedIamHereMarker.getX(), sharedIamHereMarker.getY());
            }
        }
    }

    /**
     * Converts a y coordinate from fromTile's frame into toTile's. It returns y unchanged when
     * both tiles share a row, adds the top-left height when the target is in the top row and the
     * source in the bottom row, and subtracts it in the opposite case. Pairs not listed, including
     * NOT_SET, return y unchanged. For example, target TOP_LEFT, source BOTTOM_LEFT, y 10 and
     * height 256 give 266.
     */
    private float deltaY(OfflineMapManager.Position toTile, OfflineMapManager.Position fromTile, int y) {

        if (toTile == fromTile) {

            return y;

        } else if (toTile == OfflineMapManager.Position.TOP_LEFT
                && fromTile == OfflineMapManager.Position.TOP_RIGHT) {
            return y;

        } else if (toTile == OfflineMapManager.Position.TOP_LEFT
                && fromTile == OfflineMapManager.Position.BOTTOM_LEFT) {
            return y + mapManager.getTopLeft().getHeight();

        } else if (toTile == OfflineMapManager.Position.TOP_LEFT
                && fromTile == OfflineMapManager.Position.BOTTOM_RIGHT) {
            return y + mapManager.getTopLeft().getHeight();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_LEFT
                && fromTile == OfflineMapManager.Position.BOTTOM_RIGHT) {
            return y;
        } else if (toTile == OfflineMapManager.Position.BOTTOM_LEFT
                && fromTile == OfflineMapManager.Position.TOP_RIGHT) {
            return y - mapManager.getTopLeft().getHeight();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_LEFT
                && fromTile == OfflineMapManager.Position.TOP_LEFT) {
            return y - mapManager.getTopLeft().getHeight();
        } else if (toTile == OfflineMapManager.Position.TOP_RIGHT
                && fromTile == OfflineMapManager.Position.BOTTOM_RIGHT) {
            return y + mapManager.getTopLeft().getHeight();
        } else if (toTile == OfflineMapManager.Position.TOP_RIGHT
                && fromTile == OfflineMapManager.Position.BOTTOM_LEFT) {
            return y + mapManager.getTopLeft().getHeight();
        } else if (toTile == OfflineMapManager.Position.TOP_RIGHT
                && fromTile == OfflineMapManager.Position.TOP_LEFT) {
            return y;
        } else if (toTile == OfflineMapManager.Position.BOTTOM_RIGHT
                && fromTile == OfflineMapManager.Position.TOP_RIGHT) {
            return y - mapManager.getTopLeft().getHeight();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_RIGHT
                && fromTile == OfflineMapManager.Position.BOTTOM_LEFT) {
            return y;
        } else if (toTile == OfflineMapManager.Position.BOTTOM_RIGHT
                && fromTile == OfflineMapManager.Position.TOP_LEFT) {
            return y - mapManager.getTopLeft().getHeight();
        }

        return y;
    }

    /**
     * Converts an x coordinate from fromTile's frame into toTile's. It returns x unchanged when
     * both tiles share a column, adds the top-left width when the target is on the left and the
     * source on the right, and subtracts it in the opposite case. Pairs not listed return x
     * unchanged. For example, target TOP_RIGHT, source TOP_LEFT, x 300 and width 256 give 44.
     */
    private float deltaX(OfflineMapManager.Position toTile, OfflineMapManager.Position fromTile, int x) {

        if (toTile == fromTile) {

            return x;

        } else if (toTile == OfflineMapManager.Position.TOP_LEFT
                && fromTile == OfflineMapManager.Position.TOP_RIGHT) {
            return x + mapManager.getTopLeft().getWidth();

        } else if (toTile == OfflineMapManager.Position.TOP_LEFT
                && fromTile == OfflineMapManager.Position.BOTTOM_LEFT) {
            return x;

        } else if (toTile == OfflineMapManager.Position.TOP_LEFT
                && fromTile == OfflineMapManager.Position.BOTTOM_RIGHT) {
            return x + mapManager.getTopLeft().getWidth();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_LEFT
                && fromTile == OfflineMapManager.Position.BOTTOM_RIGHT) {
            return x + mapManager.getTopLeft().getWidth();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_LEFT
                && fromTile == OfflineMapManager.Position.TOP_RIGHT) {
            return x + mapManager.getTopLeft().getWidth();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_LEFT
                && fromTile == OfflineMapManager.Position.TOP_LEFT) {
            return x;
        } else if (toTile == OfflineMapManager.Position.TOP_RIGHT
                && fromTile == OfflineMapManager.Position.BOTTOM_RIGHT) {
            return x;
        } else if (toTile == OfflineMapManager.Position.TOP_RIGHT
                && fromTile == OfflineMapManager.Position.BOTTOM_LEFT) {
            return x - mapManager.getTopLeft().getWidth();
        } else if (toTile == OfflineMapManager.Position.TOP_RIGHT
                && fromTile == OfflineMapManager.Position.TOP_LEFT) {
            return x - mapManager.getTopLeft().getWidth();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_RIGHT
                && fromTile == OfflineMapManager.Position.TOP_RIGHT) {
            return x;
        } else if (toTile == OfflineMapManager.Position.BOTTOM_RIGHT
                && fromTile == OfflineMapManager.Position.BOTTOM_LEFT) {
            return x - mapManager.getTopLeft().getWidth();
        } else if (toTile == OfflineMapManager.Position.BOTTOM_RIGHT
                && fromTile == OfflineMapManager.Position.TOP_LEFT) {
            return x - mapManager.getTopLeft().getWidth();
        }

        return x;
    }
}
