/*
 * Drives the launcher screen RS and the menu RSMain under Robolectric, and checks what a start
 * leaves behind. That includes a device ID registered with the RSService instance, the username in
 * the shared preferences, the ReSt folder, and the upload of held comments and counters. Each
 * check ties a change on the device (SharedPreferences under RS.thePrefs, the DBAdapter database)
 * to the matching record in the service's maps. NewInfoTest reuses launch() and starts from the
 * menu it returns.
 */
package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.RSService;

/** The launcher's splash, the device ID, the pending uploads, then the menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    final RSService service = AppRun.service();

    /**
     * Mode 0 is Context.MODE_PRIVATE. This is the file the app stores sID and sUsername in, so the
     * waitFor checks read what the app itself wrote.
     */
    SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences(RS.thePrefs, 0);
    }

    /** Starts RS as the launcher does and draws it until its splash hands over; returns the next screen. */
    static Activity launch() {
        RS rs = AppRun.start(RS.class, new Intent(Intent.ACTION_MAIN).setClass(AppRun.app(), RS.class));
        // The first child of the content frame is the splash's view. Each pass of the check below
        // draws it once more before looking for the next screen.
        View view = ((ViewGroup) rs.findViewById(android.R.id.content)).getChildAt(0);
        AppRun.waitFor("the splash to hand over", () -> {
            AppRun.draw(view);
            // peekNextStartedActivity leaves the intent queued, so AppRun.follow can still take
            // it.
            return shadowOf(rs).peekNextStartedActivity() != null;
        });
        return AppRun.follow(rs);
    }

    @Test
    public void launchGetsAnIdAndShowsTheMenu() throws Exception {
        AppRun.grantLocation();
        Activity menu = launch();
        assertTrue(menu instanceof RSMain);
        // 999 is the default read back while no ID is stored. The check passes once the app has
        // written any other value.
        AppRun.waitFor("an ID", () -> !prefs().getString("sID", "999").equals("999"));
        String id = prefs().getString("sID", "");
        assertTrue(service.users.containsKey(id));
        // the username of the new ID, fetched on the first start
        AppRun.waitFor("the username", () -> prefs().getString("sUsername", "").equals("User" + id));
        assertTrue(new File(AppRun.app().getFilesDir(), "ReSt").isDirectory());

        TextView info = menu.findViewById(R.id.tvIDinfo);
        AppRun.waitFor("the ID on the menu", () -> info.getText().toString().endsWith("ID: " + id));
        assertTrue(info.getText().toString().contains("v1.28"));
        assertTrue(info.getText().toString().contains("Sample Vendor"));

        // What the start command shows: the menu's texts and a picture of it
        System.out.println(info.getText());
        // Prints the labels of the four menu buttons, one per line, each in brackets.
        for (int b : new int[]{R.id.btnSearchRSs, R.id.btnLastRSs, R.id.btnCreateNew, R.id.btnSettings}) {
            System.out.println("[" + ((Button) menu.findViewById(b)).getText() + "]");
        }
        // The decor view is drawn rather than just the content, so the saved PNG covers the whole
        // window.
        View content = menu.getWindow().getDecorView();
        Bitmap png = AppRun.draw(content);
        try (FileOutputStream out = new FileOutputStream("target/rsmain.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A report the device holds, with its extrainfo counters. */
    static DBAdapter storeReport(String number, String extrainfo) {
        // The adapter is returned still open, so the caller can add rows and read them back
        // through it. Coordinates go in as strings, and extrainfo carries brace-wrapped counters
        // such as {GotoCount=1}.
        DBAdapter db = new DBAdapter(AppRun.app()).open();
        db.createLocalReport(number, "Broken bench", "51.5", "-0.12", "", "", "10", "", "0", "", 0, 0, extrainfo, 0,
                "Keep", "N", "None", "someone", "Open");
        return db;
    }

    @Test
    public void launchUploadsStoredCommentsAndCountsAndFetchesTheUsername() {
        // The stored ID belongs to Walker. The username fetched at launch must therefore come back
        // as Walker, not as the generated User-plus-ID of the first test.
        String id = service.addUser("Walker", "");
        prefs().edit().putString("sID", id).commit();
        String held = service.addReport(id, "Broken bench", 51.5, -0.12, "Open");
        String other = service.addReport(id, "Pothole", 51.6, -0.1, "Open");
        // held carries one goto count and two sat-nav counts, and other carries none. A counter
        // sent to the wrong report would show in the last assertions.
        DBAdapter db = storeReport(held, "{GotoCount=1} {SatNavCount=2}");
        db.createLocalReport(other, "Pothole", "51.6", "-0.1", "", "", "10", "", "0", "", 0, 0, "", 0, "Keep", "N", "None", id, "Open");
        // A comment under the number RSCx, attached to held, waits on the device to be sent.
        db.createLocalComment("RSCx", held, "Still broken", "51.5", "-0.12", "", "", "5", "", "0", "", 0, 0, "");
        AppRun.grantLocation();

        // the splash hands over to the menu and RS is gone before the replies come
        ActivityController<RS> rs = Robolectric.buildActivity(RS.class, new Intent(Intent.ACTION_MAIN).setClass(AppRun.app(), RS.class)).setup();
        View view = ((ViewGroup) rs.get().findViewById(android.R.id.content)).getChildAt(0);
        // Five frames drive the splash far enough that the next line can assert RSMain was
        // started.
        for (int frame = 0; frame < 5; frame++) AppRun.draw(view);
        assertEquals(RSMain.class.getName(), shadowOf(rs.get()).getNextStartedActivity().getComponent().getClassName());
        rs.pause().stop().destroy();
        // Done when no comment row is left and the third column of held's row has no Count=
        // counter left in it.
        AppRun.waitFor("the comment and the counts to be sent", () -> db.fetchAllComments().getCount() == 0
                && !db.fetchRSfromRSNo(held).getString(2).contains("Count="));
        // The service's counters match what extrainfo held: GotoCount=1 and SatNavCount=2.
        assertEquals(1, service.reports.get(held).gotoCount);
        assertEquals(2, service.reports.get(held).satNavCount);
        assertEquals(1, service.reports.get(held).comments.size());
        assertEquals("Still broken", service.reports.get(held).comments.get(0).text);
        assertEquals(0, service.reports.get(other).satNavCount);
        assertEquals("Walker", prefs().getString("sUsername", ""));
    }

    @Test
    public void menuReplacesAnUnusableIdAndKeepsAUsableOne() {
        // An ID of None is treated as unusable, so the menu must ask the service for a new one.
        prefs().edit().putString("sID", "None").commit();
        RSMain menu = AppRun.start(RSMain.class, new Intent(AppRun.app(), RSMain.class));
        AppRun.waitFor("a new ID", () -> !prefs().getString("sID", "None").equals("None"));
        String id = prefs().getString("sID", "");
        assertTrue(service.users.containsKey(id));
        AppRun.waitFor("the new ID on the menu", () -> menu.tvIDinfo.getText().toString().endsWith("ID: " + id));

        // a usable ID stays as it is: no call is made
        int users = service.users.size();
        AppRun.start(RSMain.class, new Intent(AppRun.app(), RSMain.class));
        AppRun.waitFor("the menu", () -> true);
        // The user count is unchanged from before the second start, so no user was added.
        assertEquals(users, service.users.size());
        assertEquals(id, prefs().getString("sID", ""));
    }

    @Test
    public void gsUploadResultClearsOnlyTheAcceptedReportsCounts() {
        DBAdapter db = storeReport("RS10001", "{GotoCount=3}{SatNavCount=1} {TravelStatCount=1}");
        db.createLocalReport("RS10002", "Pothole", "51.6", "-0.1", "", "", "10", "", "0", "", 0, 0, "{SatNavCount=4}", 0, "Keep", "N", "None", "x", "Open");
        // Only create() runs; ProcessResultofGSUpload is then called directly with the reply
        // strings below.
        RS rs = Robolectric.buildActivity(RS.class).create().get();

        // OK RS10001 names only the first report. Removing {GotoCount=3}{SatNavCount=1} from its
        // extrainfo leaves the space and {TravelStatCount=1}, while RS10002 keeps {SatNavCount=4}.
        rs.ProcessResultofGSUpload("OK RS10001");
        Cursor first = db.fetchRSfromRSNo("RS10001");
        assertEquals(" {TravelStatCount=1}", first.getString(first.getColumnIndexOrThrow("extrainfo")));
        Cursor second = db.fetchRSfromRSNo("RS10002");
        assertEquals("{SatNavCount=4}", second.getString(second.getColumnIndexOrThrow("extrainfo")));

        // a reply that isn't "OK" clears nothing
        rs.ProcessResultofGSUpload("Error: no such user");
        second = db.fetchRSfromRSNo("RS10002");
        assertNotEquals("", second.getString(second.getColumnIndexOrThrow("extrainfo")));
    }
}
