/*
 * Drives the Maps menu from the login screen. The path runs through the continent list and two
 * simple list dialogs to the Download Map confirmation, then checks the dialog that follows. pick
 * idles the main looper before clicking, so the list has laid out its rows, and again after, so
 * the next dialog is showing. download waits until the latest dialog is neither the confirmation
 * nor a ProgressDialog. The tests cover a download compared byte for byte with the file in
 * stubs/maps, scrolling the continent list, the failures for a missing file and for removed
 * storage, and a server reply cut off halfway.
 */
package com.rallera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.rallera.AppTest;
import com.rallera.R;
import com.rallera.customdialog.SimpleListCustomDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The Maps menu: continent, country and city, then the download of that city's map file. */
public class MapsTest extends AppTest {

    /**
     * Used both for the expected bytes in stubs/maps and for the name of the file written to
     * storage.
     */
    private static final String LONDON = "traindiary_map_tiles_Europe_UnitedKingdom_London_6988.zip";

    private static void pick(Dialog dialog, int listId, int position) {
        ListView list = (ListView) dialog.findViewById(listId);
        shadowOf(Looper.getMainLooper()).idle();
        // The simple list dialogs react through the list's item click listener, the continent list
        // through a click on the row view itself.
        if (dialog instanceof SimpleListCustomDialog) {
            // The position is passed as both position and id.
            list.performItemClick(list.getChildAt(position), position, position);
        } else {
            list.getChildAt(position).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Maps, then the continent, country and city at the given positions, then Start. */
    private static Dialog download(BaseTabActivity activity, int continent, int country, int city) {
        menu(activity, R.id.maps_login);
        // Positions count in each list in turn; for example 0, 1, 0 reaches the London map file.
        pick(latestDialog(), R.id.continents_list, continent);
        pick(latestDialog(), R.id.simple_list, country);
        pick(latestDialog(), R.id.simple_list, city);
        AlertDialog start = (AlertDialog) latestDialog();
        assertEquals("Download Map", shadowOf(start).getTitle());
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, and a ProgressDialog shown meanwhile is not yet
        // the result.
        waitFor("the download to end", () -> latestDialog() != start && !(latestDialog() instanceof ProgressDialog));
        return latestDialog();
    }

    @Test
    public void mapsDownloadsTheChosenCityMapFileIntoExternalStorage() throws Exception {
        // Mounted storage is required; with removed storage the download fails with the SD Card
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginTabActivity login = openLogin();
        AlertDialog done = (AlertDialog) download(login, 0, 1, 0);
        assertEquals("Download successful", shadowOf(done).getTitle());
        File file = new File(Environment.getExternalStorageDirectory(), "Traindiary/files/" + LONDON);
        // The stored file must match the source byte for byte, not only exist.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/maps", LONDON)), Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aContinentScrolledIntoViewOpensItsOwnCountries() throws Exception {
        LoginTabActivity login = openLogin();
        rotate(login);
        menu(login, R.id.maps_login);
        ListView continents = (ListView) latestDialog().findViewById(R.id.continents_list);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the rows now laid out, so after the scroll the last child is the
        // last continent in view, not adapter position 0.
        continents.scrollListBy(300);
        int last = continents.getChildCount() - 1;
        assertEquals("North America", ((TextView) continents.getChildAt(last).findViewById(R.id.list_item_text)).getText());
        // Clicks the row view at that visible index, so the countries shown must belong to the row
        // tapped.
        pick(latestDialog(), R.id.continents_list, last);
        assertEquals("United States", ((ListView) latestDialog().findViewById(R.id.simple_list)).getAdapter().getItem(0));
    }

    @Test
    public void aFileTheServerLacksOrStorageThatCannotBeWrittenFailsTheDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File register = new File(Environment.getExternalStorageDirectory(), "Traindiary/files/mapFilesRegister.txt");
        register.getParentFile().mkdirs();
        // A register line of four coordinates and a map file name, written before the screen
        // opens.
        Files.write(register.toPath(), "48.8,2.2,48.9,2.5,traindiary_map_tiles_Europe_France_Paris_5000.zip\n".getBytes());
        LoginTabActivity login = openLogin();
        AlertDialog failed = (AlertDialog) download(login, 0, 0, 0);
        assertEquals("Download failed", shadowOf(failed).getTitle());
        assertTrue(shadowOf(failed).getMessage().toString().contains("network"));
        // Dismissed so the second download starts from the login screen with no dialog on top.
        failed.dismiss();

        // With storage removed, the same choices fail with the SD Card message instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AlertDialog noCard = (AlertDialog) download(login, 0, 0, 0);
        assertTrue(shadowOf(noCard).getMessage().toString().contains("SD Card"));
    }

    @Test
    public void aDownloadThatBreaksOffFailsRatherThanWritingTheFileTwice() throws Exception {
        byte[] map = Files.readAllBytes(Paths.get("stubs/maps", LONDON));
        // Counts the requests, so only the first answer is cut short.
        AtomicInteger answers = new AtomicInteger();
        // Port 0 takes any free port; the real one is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length is always the full file, so the half-sent first body ends before
            // its stated length.
            exchange.sendResponseHeaders(200, map.length);
            // The first answer breaks off halfway.
            exchange.getResponseBody().write(map, 0, answers.getAndIncrement() == 0 ? map.length / 2 : map.length);
            exchange.close();
        });
        server.start();
        // Saved so the finally block can restore it for later tests.
        String stub = System.getProperty("traindiary.server");
        // Points the app's downloads at this local server.
        System.setProperty("traindiary.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AlertDialog done = (AlertDialog) download(openLogin(), 0, 1, 0);
            // The first request is cut off after half the file, and the test asks that this end as
            // a failure.
            assertEquals("Download failed", shadowOf(done).getTitle());
        } finally {
            // Stops at once, with no delay for open exchanges.
            server.stop(0);
            System.setProperty("traindiary.server", stub);
        }
    }
}
