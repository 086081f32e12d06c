/*
 * Drives the screens that create and send new information: addReport for a report, addComment for
 * a comment, and UploadNewInfo for items still held on the device. Input comes from simulated GPS
 * fixes, a camera app played by the test, and the RSService instance. The main looper is advanced
 * one second at a time, so each fix and each photo result is taken up before the next step. Each
 * test checks three places together: the service's reports, photos and localNumbers map, the
 * DBAdapter rows, and the JPEG files in ReSt. Those files move from local names such as NR1 or NC4
 * to server numbers once the service accepts the item.
 */
package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.UnaryOperator;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RSService;

/** New report, pending uploads, new comment: GPS fixes, the camera and the uploads. */
@RunWith(RobolectricTestRunner.class)
public class NewInfoTest {

    final RSService service = AppRun.service();
    /**
     * The folder the app keeps photos in. Tests that skip the launch create it themselves.
     */
    final File reSt = new File(AppRun.app().getFilesDir(), "ReSt");

    /** One second of device time: one tick of the GPS timers. */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void fix(double lat, double lon, float accuracy) {
        // Accuracy is set on each fix, so the averaged accuracy can be checked as well as the
        // position.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Each fix is followed by one tick, so the screen has handled it before the next fix or
        // assertion.
        shadowOf(AppRun.app().getSystemService(LocationManager.class)).simulateLocation(l);
        tick();
    }

    static void jpeg(OutputStream out, int w, int h) throws Exception {
        // try (out) closes the stream passed in, so a caller can hand over a new FileOutputStream
        // without closing it.
        try (out) {
            // The pixels are blank. Only width against height matters to the checks: 800x600 gives
            // the landscape info L.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Plays the camera app: writes a photo to the EXTRA_OUTPUT target and returns RESULT_OK. */
    static void camera(Activity screen) throws Exception {
        // getNextStartedActivity takes the camera intent off the queue, so the next intent the
        // screen starts is the one after it.
        Intent cam = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // The photo is written where the screen asked, resolved under the files dir from the Uri's
        // path.
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.jalrovel.ReportStuff.provider", out.getAuthority());
        jpeg(new FileOutputStream(new File(AppRun.app().getFilesDir(), out.getPath())), 800, 600);   // files-path "ReSt"
        // The result carries no data intent. The screen has to find the photo in the file it
        // named.
        shadowOf(screen).receiveResult(cam, Activity.RESULT_OK, null);
    }

    static Activity waitForScreen(Activity from, Class<?> screen) {
        AppRun.waitFor(screen.getSimpleName(), () -> {
            // Only the first queued intent is looked at, so it must be the wanted screen's.
            // Peeking leaves it in place for AppRun.follow.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return AppRun.follow(from);
    }

    /** In addReport: report text, three fixes, a photo, "Create Report!"; returns the details screen. */
    static RSDetails createReport(addReport ar, String text) throws Exception {
        Button create = ar.findViewById(R.id.btnARCreateReport);
        // A click while the text is still empty must do nothing but show the prompt toast.
        create.performClick();
        assertEquals("Enter a report...", ShadowToast.getTextOfLatestToast());
        ((TextView) ar.findViewById(R.id.tvAR4Report)).setText(text);
        fix(51.0, -1.0, 10);
        fix(51.1, -1.1, 20);
        // After two fixes the button is still waiting; the third fix moves it on to the photo
        // step.
        assertEquals("Wait for Location", create.getText().toString());
        fix(51.2, -1.2, 30);
        assertEquals("Take a Picture", create.getText().toString());
        // Averages of the three fixes: (51.0+51.1+51.2)/3 = 51.1, (-1.0-1.1-1.2)/3 = -1.1, and
        // (10+20+30)/3 = 20.
        assertEquals(51.1, ar.LatAverage, 1e-9);
        assertEquals(-1.1, ar.LonAverage, 1e-9);
        assertEquals(20.0, ar.AccuAverage, 1e-9);
        create.performClick();
        camera(ar);
        // One tick after the camera result lets the screen take the photo and relabel the button.
        tick();
        assertEquals("Create Report!", create.getText().toString());
        create.performClick();
        // The third click sends the report. The screen finishing marks the end of the upload.
        AppRun.waitFor("the upload", ar::isFinishing);
        assertTrue(new File(ar.sPath, ar.localNo + "s.jpg").exists());   // the thumbnail, under the number the details open with
        return (RSDetails) waitForScreen(ar, RSDetails.class);
    }

    /** The screen is destroyed after it finished: its GPS listener is gone and its timer stops. */
    static void destroyed(Activity screen, GPSInfo gps, IntSupplier points) {
        // The screen was not built through an ActivityController, so its pause, stop and destroy
        // are driven through Instrumentation.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
        assertFalse(shadowOf(AppRun.app().getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(gps));
        // A timer still running would add to the point count during the tick below.
        int before = points.getAsInt();
        tick();
        assertEquals(before, points.getAsInt());
    }

    static CharSequence row(RSDetails details, int i) {
        // Rows can arrive after the screen opens, so the check waits until row i exists.
        AppRun.waitFor("row " + i, () -> details.getListAdapter().getCount() > i);
        return ((RSDetails.CommentClass) details.getListAdapter().getItem(i)).getCCComment();
    }

    @Test
    public void newReportIsSentWithItsPicturesAndOpensItsDetails() throws Exception {
        AppRun.grantLocation();
        RSMain menu = (RSMain) LaunchTest.launch();
        // The ID has to be stored first, because the service files the report's local number under
        // it.
        AppRun.waitFor("an ID", () -> !menu.sID.equals("999"));
        menu.findViewById(R.id.btnCreateNew).performClick();
        addReport ar = (addReport) AppRun.follow(menu);

        RSDetails details = createReport(ar, "Pothole by the gate");

        // localNumbers maps the device ID plus a local number, such as ID + " NR1", to the server
        // number the item was given.
        String no = service.localNumbers.get(menu.sID + " NR1");
        // The details screen opens under the server number, passed in the NewNo extra.
        assertEquals(no, details.getIntent().getStringExtra("NewNo"));
        // Counting the third fix a fourth time gives (51.0+51.1+51.2+51.2)/4 = 51.125, not the
        // 51.1 the button step showed.
        RSService.Report r = service.reports.get(no);
        assertEquals("Pothole by the gate", r.title);
        assertEquals(51.125, r.lat, 1e-6);   // the third fix was held for one more tick after the photo
        assertTrue(service.photos.containsKey(no + "s.jpg"));
        assertTrue(service.photos.containsKey(no + "b.jpg"));
        assertEquals("https://www.reportservice.example/rs?RSNo=" + no, details.RSShortURL);
        assertEquals("Pothole by the gate", row(details, 0));
        // Once the service accepts the report, its big photo is kept under the server number, and
        // no NR1 file is left behind.
        assertTrue(new File(reSt, no + "b.jpg").exists());
        assertFalse(new File(reSt, "NR1b.jpg").exists());
        assertFalse(new File(reSt, "NR1s.jpg").exists());
        assertEquals("L", r.photoInfo);   // the 800x600 photo is landscape
        destroyed(ar, ar.mGPSInfo, () -> ar.TotPoints);
    }

    @Test
    public void refusedReportStaysLocalAndOpensUnderItsLocalNumber() throws Exception {
        AppRun.grantLocation();
        reSt.mkdirs();   // made by RS.checkFolder at launch
        // The service refuses the UID unknown, so nothing here gets a server number.
        addReport ar = AppRun.start(addReport.class,
                new Intent(AppRun.app(), addReport.class).putExtra("UID", "unknown"));

        RSDetails details = createReport(ar, "Fallen tree");

        // Refused, the report keeps its local number NR1, and both photo files keep their local
        // names.
        assertEquals("NR1", details.getIntent().getStringExtra("NewNo"));
        assertEquals("Fallen tree", row(details, 0));
        assertTrue(new File(reSt, "NR1b.jpg").exists());
        assertTrue(new File(reSt, "NR1s.jpg").exists());
    }

    static DBAdapter device(String uid, String username) {
        // Sets up a device that already has an ID and a username, with location allowed. Returns
        // an open database for the test's own rows.
        AppRun.grantLocation();
        AppRun.app().getSharedPreferences(RS.thePrefs, 0).edit().putString("sID", uid).putString("sUsername", username).commit();
        return new DBAdapter(AppRun.app()).open();
    }

    @Test
    public void newCommentShowsAtOnceInTheDetails() throws Exception {
        reSt.mkdirs();   // made by RS.checkFolder at launch
        String uid = service.addUser("j10user", "");
        String rsNo = service.addReport(uid, "Broken street light", 53.0, -2.0, "Open");
        // This comment exists only on the service; the details screen has to fetch it.
        service.addComment(rsNo, uid, "Still dark tonight");
        DBAdapter db = device(uid, "j10user");
        // The same report is held on the device, so the details screen opens from the stored row.
        db.createLocalReport(rsNo, "Broken street light", "53.0", "-2.0", "53.0", "-2.0", "5.0", rsNo, "L",
                "01/Jan/2025 10:00:00", 0, 0, "", 1, "Keep", "N", "None", "j10user", "Open");
        RSDetails details = AppRun.start(RSDetails.class, new Intent(AppRun.app(), RSDetails.class)
                .putExtra("CalledFrom", "Search").putExtra("RSNo", rsNo).putExtra("Username", "j10user"));
        // Two rows are expected: the report's own text first, then the fetched comment.
        AppRun.waitFor("the fetched comment", () -> details.getListAdapter().getCount() == 2);

        details.getListView().performItemClick(null, 0, 0);
        // The dialog's new-comment button queues UploadNewInfo first. Taking that intent off the
        // queue lets follow reach the addComment screen queued after it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCreateNewComment).performClick();
        assertEquals(UploadNewInfo.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        addComment ac = (addComment) AppRun.follow(details);
        ((TextView) ac.findViewById(R.id.tvAC4ReportorComment)).setText("Bulb is out");
        // The comment's latitude below comes from this single fix, with accuracy 8.
        fix(53.001, -2.001, 8);
        ac.findViewById(R.id.btnACTakePhoto).performClick();
        camera(ac);
        addComment again = AppRun.start(addComment.class, ac.getIntent());   // a later visit shows the photo
        again.imgPhoto.performClick();
        // The photo is stored under the local comment number NC1.
        assertEquals("NC1b.jpg", shadowOf(again).getNextStartedActivity().getStringExtra("DImage"));
        // The create click is made on the first addComment, which received the photo result.
        ac.findViewById(R.id.btnACCreateReport).performClick();

        RSDetails after = (RSDetails) AppRun.follow(ac);
        ListAdapter rows = after.getListAdapter();
        // Three rows: the report, the fetched comment, and the new comment. The new one shows
        // without waiting for an upload.
        assertEquals(3, rows.getCount());
        assertEquals("Still dark tonight", row(after, 1));
        RSDetails.CommentClass c = (RSDetails.CommentClass) rows.getItem(2);
        assertEquals("Bulb is out", c.getCCComment());
        assertEquals("NC1", c.getCCCNo());
        assertEquals("L", c.getPicInfo());   // the 800x600 photo is landscape
        // The latitude is shown with seven decimals, so 53.001 becomes 53.0010000.
        assertEquals("53.0010000", c.getCCLat());
        assertTrue(db.CommentExist("NC1"));
        assertTrue(new File(reSt, "NC1b.jpg").exists() && new File(reSt, "NC1s.jpg").exists());
        destroyed(ac, ac.mGPSInfo, () -> ac.TotPoints);
    }

    @Test
    public void pendingReportCommentsAndPicturesTakeServerNumbers() throws Exception {
        reSt.mkdirs();
        String uid = service.addUser("j8user", "");
        service.localNumbers.put(uid + " NC5", "RSC99999");   // NC5 reached the service, its reply did not
        DBAdapter db = device(uid, "j8user");
        // Report NR3 waits with comments NC4 (photo info L) and NC5 (photo info 0). Pictures exist
        // in both sizes for NR3 and in the big size only for NC4.
        db.createLocalReport("NR3", "Flooded path", "52.0000000", "-1.5000000", "52.0000000", "-1.5000000", "6.0",
                "NR3", "L", "02/Feb/2025 09:30:00", 0, 0, "", 1, "Keep", "N", "None", "j8user", "Open");
        db.createLocalComment("NC4", "NR3", "Water rising", "52.0001000", "-1.5001000", "52.0001000", "-1.5001000",
                "7.0", "NC4", "L", "02/Feb/2025 09:40:00", 0, 0, "");
        db.createLocalComment("NC5", "NR3", "Sent before", "52.0", "-1.5", "52.0", "-1.5", "7.0", "NC5", "0",
                "02/Feb/2025 09:45:00", 0, 0, "");
        for (String f : new String[]{"NR3b", "NR3s", "NC4b"}) jpeg(new FileOutputStream(new File(reSt, f + ".jpg")), 120, 90);

        RSMain menu = AppRun.start(RSMain.class, new Intent(AppRun.app(), RSMain.class));
        // With local items waiting, starting the menu starts UploadNewInfo straight away.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(UploadNewInfo.class.getName(), next.getComponent().getClassName());
        // Built through a controller so the test can pause and resume the screen while an upload
        // is running.
        ActivityController<UploadNewInfo> upload = Robolectric.buildActivity(UploadNewInfo.class, next).setup();
        UploadNewInfo un = upload.get();
        upload.pause().resume();   // while the report is in flight: no second pass
        // sDisplay holds the lines the screen shows. A line starting Uploading image means a
        // picture is in flight.
        AppRun.waitFor("an image upload", () -> String.valueOf(un.sDisplay[0]).startsWith("Uploading image"));
        un.onBackPressed();   // blocked while a picture is in flight
        assertFalse(un.isFinishing());
        // Finished when no local report or comment row and no NR or NC file remains, and the
        // screen has closed itself.
        AppRun.waitFor("the uploads", () -> db.getLocalReports().getCount() == 0 && db.getLocalComments().getCount() == 0
                && reSt.list((d, n) -> n.startsWith("NR") || n.startsWith("NC")).length == 0 && un.isFinishing());
        // Exactly one Upload report NR3 line: resuming did not start the list a second time.
        assertEquals(1, Collections.frequency(Arrays.asList(un.sDisplay), "Upload report NR3"));
        View screen = ((ViewGroup) un.findViewById(android.R.id.content)).getChildAt(0);
        upload.destroy();
        // Clearing the flag first means any invalidation seen after the tick happened after
        // destroy.
        shadowOf(screen).clearWasInvalidated();
        tick();
        assertFalse(shadowOf(screen).wasInvalidated());   // the redraw timer ends with the screen

        String rs = service.localNumbers.get(uid + " NR3"), rsc = service.localNumbers.get(uid + " NC4");
        RSService.Report r = service.reports.get(rs);
        assertEquals("Flooded path", r.title);
        // Only one comment: NC4 is posted, while NC5 resolves through its stored mapping and is
        // not posted again.
        assertEquals(1, r.comments.size());
        assertEquals(rsc, r.comments.get(0).number);
        assertEquals("Water rising", r.comments.get(0).text);
        assertTrue(db.RSExists(rs));
        // Photos reach the service under the server numbers, and the local copies are renamed to
        // match.
        for (String f : new String[]{rs + "b.jpg", rs + "s.jpg", rsc + "b.jpg"}) assertTrue(f, service.photos.containsKey(f));
        assertTrue(new File(reSt, rs + "b.jpg").exists() && new File(reSt, rs + "s.jpg").exists() && new File(reSt, rsc + "b.jpg").exists());
    }

    @Test
    public void aRefusedPictureFailsTheUploadAndStaysForLater() throws Exception {
        reSt.mkdirs();
        String uid = service.addUser("j8fail", "");
        service.localNumbers.put(uid + " NC6", "RSC99998");   // NC6 was sent, its picture not
        device(uid, "j8fail");
        assertTrue(new File(reSt, "NC6b.jpg").createNewFile());   // left empty: the service refuses it
        UploadNewInfo un = AppRun.start(UploadNewInfo.class, new Intent(AppRun.app(), UploadNewInfo.class));
        AppRun.waitFor("the refused upload", un::isFinishing);
        // The empty picture ends the pass as failed, and the file stays in ReSt under its local
        // name.
        assertEquals("Fail", un.sSendState);
        assertEquals("Upload failed! Will try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(reSt, "NC6b.jpg").exists());
    }

    @Test
    public void descriptionsKeepOnlyAllowedCharacters() {
        // Both screens' checkNameOK must give the same results. For example, "Hi\n<there> 50%
        // done_" loses the newline, <, >, % and _ and gives "Hithere 50 done". Leading and
        // trailing blanks are trimmed, while £, é and brackets stay. Empty input, and input made
        // only of removed characters and spaces, give two different error strings.
        for (UnaryOperator<String> check : List.<UnaryOperator<String>>of(new UploadNewInfo()::checkNameOK, new addReport()::checkNameOK)) {
            assertEquals("Hithere 50 done", check.apply("Hi\n<there> 50% done_"));
            assertEquals("Café £5 [ok]", check.apply("  Café £5 [ok]\t"));
            assertEquals("Error - length 0", check.apply(""));
            assertEquals("Error - trim to 0", check.apply(" <%> "));
        }
    }
}
