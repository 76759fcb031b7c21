/*
 * Tests SaveHistoricActionsThread against a local HTTP server that records each request's raw path
 * and query and answers 200. The one request whose index equals refused gets 500 instead. Before
 * each test the server starts on a free port, the traindiary.server property is pointed at it, and
 * destroyWebServerPubisher is called. After each test the earlier property is put back. upload
 * runs the thread from a login screen on the Past Training tab and waits for it to end. The tests
 * then check the order and batching of requests and what the database still holds.
 */
package com.rallera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallera.AppTest;
import com.rallera.DatabasePublisher;
import com.rallera.WebServerPublisher;
import com.rallera.activity.LoginTabActivity;
import com.rallera.data.GPSData;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Uploading stored actions: batches of 9 locations and segments, and deletion only when all are accepted. */
public class SaveHistoricActionsThreadTest extends AppTest {

    private static final long START = 1_700_000_000_000L;

    /**
     * Synchronized because the server's handler thread adds entries while the test thread clears
     * and reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index of the request to answer with 500. -1 matches no index, so by default every request is
     * accepted; volatile because the handler thread reads it.
     */
    private volatile int refused = -1;
    private HttpServer server;
    private String previousServer;
    private DatabasePublisher db;
    private long action;

    @Before
    public void startServerAndStoreAnAction() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress when the
        // property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int index;
            // Taking the index and adding the request under one lock keeps each index equal to the
            // request's position, which refused is compared with.
            synchronized (requests) {
                index = requests.size();
                requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            }
            // A response length of -1 means no body is sent.
            exchange.sendResponseHeaders(index == refused ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        previousServer = System.getProperty("traindiary.server");
        System.setProperty("traindiary.server", "http://127.0.0.1:" + server.getAddress().getPort());
        WebServerPublisher.destroyWebServerPubisher();

        db = DatabasePublisher.getDatabasePublisher(RuntimeEnvironment.getApplication());
        action = storeAction();
    }

    /** An action with two segments and 20 locations: five requests to upload. */
    private long storeAction() {
        long key = db.saveNewAction(START, START, "0", "0", "Run");
        db.saveNewTrackSegment(START, START, "0", "0", "0", "" + key, "0");
        db.saveNewTrackSegment(START + 600_000, START + 600_000, "1000", "0", "1000", "" + key, "1");
        for (int i = 0; i < 20; i++) {
            // Latitudes 51.100 to 51.119 make every location distinct so their order can be
            // checked after upload. The first ten belong to segment 0 and the rest to segment 1.
            db.saveNewLocation("51." + (100 + i), "-0.12", "20", "0", "10", i / 60.0, "" + i / 10.0,
                    START + i * 60_000L, "" + key, i < 10 ? "0" : "1", false);
        }
        return key;
    }

    @After
    public void stopServer() {
        server.stop(0);
        if (previousServer == null) {
            System.clearProperty("traindiary.server");
        } else {
            System.setProperty("traindiary.server", previousServer);
        }
    }

    private void upload() {
        // Cleared so each upload counts its requests from index 0, which the refused index relies
        // on.
        requests.clear();
        LoginTabActivity activity = Robolectric.buildActivity(LoginTabActivity.class).setup().get();
        // On the past-training tab the end message only shows a dialog; on the first tab it
        // would start the main screen with an intent that only a login or registration sets.
        activity.getTabHost().setCurrentTab(LoginTabActivity.VIEW_LOCAL_EVENTS_TABNO);
        activity.showDialog(LoginTabActivity.DIALOG_SAVE_PROGRESS);
        Thread thread = new SaveHistoricActionsThread(activity, db.getAllActions(), db);
        thread.start();
        // The thread works off the main looper. After it ends, idling the looper runs whatever it
        // posted to the screen.
        waitFor("the upload to end", () -> !thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String param(String request, String name) {
        // Returns the raw, still URL-encoded value after the first "?" for the named parameter, or
        // null when it is absent.
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private String storedLatitudes() {
        StringBuilder stored = new StringBuilder();
        for (GPSData location : db.getLocationsByActionId(action)) {
            // Joins the stored latitudes with commas, the form in which batch requests carry them.
            stored.append(stored.length() == 0 ? "" : ",").append(location.getLatitude());
        }
        return stored.toString();
    }

    @Test
    public void locationsGoInBatchesOfNineThenTheSegmentsAndTheActionIsDeleted() {
        String stored = storedLatitudes();
        upload();

        // One action request, three location batches of 9, 9 and 2 for the 20 locations, and one
        // segment batch make 1 + 3 + 1 = 5.
        assertEquals(requests.toString(), 5, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("/traingdiary/startNewAction?actionType=Run&"));
        StringBuilder sent = new StringBuilder();
        int[] sizes = {9, 9, 2};
        for (int batch = 0; batch < 3; batch++) {
            String request = requests.get(1 + batch);
            assertTrue(request, request.startsWith("/traingdiary1/saveLocationBatch?"));
            assertEquals(sizes[batch], param(request, "latitude").split(",").length);
            assertEquals(sizes[batch], param(request, "currentTime").split(",").length);
            sent.append(batch == 0 ? "" : ",").append(param(request, "latitude"));
        }
        // The batches joined in order must equal the stored latitudes, so no location is dropped,
        // repeated or reordered.
        assertEquals(stored, sent.toString());
        assertTrue(requests.get(4), requests.get(4).startsWith("/traingdiary1/saveTrackSegmentBatch?"));
        assertEquals("0,1", param(requests.get(4), "orderInAction"));
        assertEquals("0,1000", param(requests.get(4), "distanceAtStart"));
        // Every request was accepted, so the action, its locations and its segments are all
        // deleted.
        assertTrue(db.getAllActions().isEmpty());
        assertTrue(db.getLocationsByActionId(action).isEmpty());
        assertTrue(db.getTrackSegmentsByActionId(action).isEmpty());
    }

    @Test
    public void fiveActionsGoUpOneAfterAnother() {
        for (int more = 0; more < 4; more++) {
            storeAction();
        }
        upload();
        // Five actions at five requests each make 25, so every action is sent in full, one after
        // another.
        assertEquals(25, requests.size());
        assertTrue(db.getAllActions().isEmpty());
    }

    @Test
    public void aRefusedBatchOrActionKeepsTheActionOnThePhone() {
        // Index 2 is the second location batch, after the action request at 0 and the first batch
        // at 1.
        refused = 2; // the second location batch
        upload();
        assertEquals("the later batches are still sent", 5, requests.size());
        assertEquals(1, db.getAllActions().size());
        assertEquals(20, db.getLocationsByActionId(action).size());
        assertEquals(2, db.getTrackSegmentsByActionId(action).size());

        // With the action request itself refused, nothing more is sent for it and it stays stored.
        refused = 0; // the action itself
        upload();
        assertEquals("nothing follows a refused action", 1, requests.size());
        assertEquals(1, db.getAllActions().size());
    }
}
