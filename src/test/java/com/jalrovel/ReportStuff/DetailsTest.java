/*
 * Robolectric tests of RSDetails opened as SearchResult opens it. open() gives RSService two
 * users, a report and optionally two comments, one with small and big JPEGs; stores the report on
 * the device marked "Lose" as a search does; starts RSDetails; and waits until the comment fetch
 * has filled the list. Row 0 is the report, then one row per comment or a single placeholder. The
 * static helpers read a row's three texts, tap a row and then a dialog button, answer the latest
 * alert, and pop the next started intent, so each test reads as user steps checked against the
 * service's and the device's state.
 */
package com.jalrovel.ReportStuff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.StrictMode;
import android.widget.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import standin.RSService;

/** A searched report's details with its comments and pictures, and each button of a row's dialog. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * One service handle and one open device database per test instance.
     */
    final RSService service = AppRun.service();
    final DBAdapter db = new DBAdapter(AppRun.app()).open();
    /**
     * Filled by open(): the tester's ID, the report number and short URL, and the numbers of the
     * plain and the picture comment.
     */
    String uid, rsNo, url, plainNo, picNo;

    /** The stand-in holds the report and its comments; the device holds it as a search stores it; RSDetails opens as SearchResult opens it. */
    RSDetails open(String email, boolean comments) throws Exception {
        // The tester's email is the parameter; with "" the notify reply asks for the address to be
        // verified.
        uid = service.addUser("Tester", email);
        String owner = service.addUser("Owner", "owner@example.com");
        rsNo = service.addReport(owner, "Broken fence", 55.0, -4.0, "Open");
        url = "https://www.reportservice.example/rs?RSNo=" + rsNo;
        if (comments) {
            plainNo = service.addComment(rsNo, uid, "Still broken");
            picNo = service.addComment(rsNo, owner, "Photo of it");
            // picNo is the second comment, so it is list row 2, the row the picture and
            // dialog-button checks use.
            service.reports.get(rsNo).comments.get(1).picInfo = "L";
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A blank 800x600 JPEG is served both as the thumbnail ("s") and as the full picture
            // ("b") for picNo.
            ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            service.photos.put(picNo + "s.jpg", jpeg.toByteArray());
            service.photos.put(picNo + "b.jpg", jpeg.toByteArray());
        }
        // RSDetails finds the current user under sID in RS's preferences.
        AppRun.app().getSharedPreferences(RS.thePrefs, 0).edit().putString("sID", uid).commit();
        new File(AppRun.app().getFilesDir(), "ReSt").mkdirs(); // as RS.checkFolder should on the launch
        // The same call SearchResult makes for a report found online: blank local fields, keep
        // state "Lose", notify "N".
        db.createLocalReport(rsNo, "Broken fence", "55.0", "-4.0", "", "", "", "", "0", service.reports.get(rsNo).created,
                0, 0, "", 0, "Lose", "N", url, "Owner", "Open");
        RSDetails d = AppRun.start(RSDetails.class, new Intent(AppRun.app(), RSDetails.class).putExtra("CalledFrom", "Search")
                .putExtra("RSNo", rsNo).putExtra("Notify", "N").putExtra("SURL", url).putExtra("Username", "Owner")
                .putExtra("MyLat", 55.01).putExtra("MyLon", -4.0));
        // The report row plus two comments makes 3; with no comments, the report row plus the
        // placeholder makes 2.
        AppRun.waitFor("the comments", () -> d.getListView().getCount() == (comments ? 3 : 2));
        return d;
    }

    static String row(RSDetails d, int row) {
        ListView list = d.getListView();
        // A fresh view from the adapter, not the one on screen, so the text reflects the adapter's
        // current data.
        android.view.View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(R.id.toptextComment)).getText() + "|" + ((TextView) v.findViewById(R.id.middletextComment)).getText()
                + "|" + ((TextView) v.findViewById(R.id.bottomtextComment)).getText();
    }

    /** Taps a row, then a button of the dialog it opens. */
    static Dialog press(RSDetails d, int row, int button) {
        ListView list = d.getListView();
        // The row's position doubles as its id; the click opens the row's dialog, which becomes
        // ShadowDialog's latest.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    static String label(RSDetails d, int button) {
        // Opens row 2's dialog and closes it unchanged, only to read a button's current label.
        return ((Button) press(d, 2, R.id.btnCloseNoAction).findViewById(button)).getText().toString();
    }

    /** Waits for the alert a reply brings, presses its button and returns its text. */
    static String alert() {
        // Replies come from worker threads, so this waits until an alert is actually showing, not
        // merely created.
        AppRun.waitFor("the reply's alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return shadowOf(a).getMessage().toString();
    }

    /** The screen started last (null: a chooser), taken off the list. */
    static Intent started(RSDetails d, Class<?> screen) {
        Intent i = shadowOf(d).getNextStartedActivity();
        // A null screen means a chooser; the intent it wraps is returned so its extras can be
        // checked.
        assertEquals(screen == null ? Intent.ACTION_CHOOSER : screen.getName(), screen == null ? i.getAction() : i.getComponent().getClassName());
        return screen == null ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    String status() {
        Cursor c = db.fetchRSfromRSNo(rsNo);
        return c.getString(c.getColumnIndexOrThrow("status"));
    }

    @Test
    public void detailsListTheCommentsAndTheDialogButtonsWork() throws Exception {
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure"); // as a device does for targetSdk >= 24
        RSDetails d = open("", true);
        // Row 0 is the report, created just now by the service, so its age reads as under two
        // minutes.
        assertTrue(row(d, 0).startsWith("Broken fence|Owner\nLess than 2 minutes ago."));
        assertTrue(row(d, 2).endsWith("|Ref. " + picNo + "\nDistance: 0 m."));
        // the thumbnail comes from photosrest, scaled for the 320x470 display: short side to 240, 800x600 -> 352x264
        File thumb = new File(AppRun.app().getFilesDir(), "ReSt/" + picNo + "s.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds, decodeFile returns null and only fills the sizes, so this polls
        // until the scaled file has been written at width 352.
        AppRun.waitFor("the scaled thumbnail", () -> BitmapFactory.decodeFile(thumb.getPath(), size) == null && size.outWidth == 352);
        assertEquals(264, size.outHeight);

        assertEquals("Save Report on Device", label(d, R.id.btnSaveorDelete));
        // Each press toggles the keep state on the device and the label the next dialog shows.
        press(d, 2, R.id.btnSaveorDelete);
        assertEquals("Keep", db.GetKeepState(rsNo));
        assertEquals("Delete Report from Device", label(d, R.id.btnSaveorDelete));
        press(d, 2, R.id.btnSaveorDelete);
        assertEquals("Lose", db.GetKeepState(rsNo));

        press(d, 2, R.id.btnNotify);
        // The tester has no email, so the reply asks for verification while the tester is still
        // added to the notify list.
        assertTrue(alert().contains("email address needs verified"));
        assertTrue(service.reports.get(rsNo).notify.contains(uid));
        assertEquals("Y", db.GetNotifyState(rsNo));
        assertEquals("Stop sending me new Comments", label(d, R.id.btnNotify));
        press(d, 2, R.id.btnCloseReport);
        // Closing changes both the service and the device row; a second close reports it was
        // already closed.
        assertEquals("Report Closed", alert());
        assertEquals("Closed", service.reports.get(rsNo).status);
        assertEquals("Closed", status());
        press(d, 2, R.id.btnCloseReport);
        assertEquals("Report was already Closed", alert());

        press(d, 2, R.id.btnSURL);
        // The short URL lands on the clipboard.
        assertEquals(url, d.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        press(d, 2, R.id.btnEmailReport);
        Intent mail = started(d, null);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Report No: " + rsNo + "\n"));
        // The attachment must be readable through the content resolver and not empty.
        assertTrue(d.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes().length > 0);
        press(d, 2, R.id.btnShareReport);
        assertEquals("See Report Stuff " + url, started(d, null).getStringExtra(Intent.EXTRA_TEXT));

        press(d, 2, R.id.btnViewFullSize);
        // The full-size picture is fetched before showImage starts, so this waits for the start.
        AppRun.waitFor("the full-size picture", () -> shadowOf(d).peekNextStartedActivity() != null);
        assertEquals(picNo + "b.jpg", started(d, showImage.class).getStringExtra("DImage"));
        // Close without action only dismisses the dialog.
        assertFalse(press(d, 2, R.id.btnCloseNoAction).isShowing());

        // the buttons that leave the screen start their screen, then UploadNewInfo, and finish RSDetails
        press(d, 2, R.id.btnGotoLocation);
        started(d, UploadNewInfo.class);
        Intent go = started(d, RS.class);
        // Goto carries the tapped comment's number, and RSLat the report's own latitude.
        assertEquals("SCREEN_ARROW " + rsNo + " " + picNo + " 55.0", go.getStringExtra("iState") + " " + go.getStringExtra("RSNo") + " " + go.getStringExtra("Goto") + " " + go.getDoubleExtra("RSLat", 0));
        // RSDetails is finishing after the first leaving button, yet its dialogs still start
        // screens for the presses below.
        assertTrue(d.isFinishing());
        press(d, 2, R.id.btnSearchFromHere);
        started(d, UploadNewInfo.class);
        Intent search = started(d, rssearch.class);
        // The search starts from the report's location, 55.0,-4.0, not the device's 55.01.
        assertEquals("55.0 -4.0", search.getDoubleExtra("MyLat", 0) + " " + search.getDoubleExtra("MyLon", 0));
        press(d, 2, R.id.btnCreateNewComment);
        started(d, UploadNewInfo.class);
        assertEquals(rsNo, started(d, addComment.class).getStringExtra("RSNo"));
    }

    @Test
    public void aRefusedCloseLeavesTheReportOpen() throws Exception {
        RSDetails d = open("", false);
        // With the tester unknown, the service refuses the close and the device status stays
        // unchanged.
        service.users.remove(uid); // the service no longer knows the user
        press(d, 0, R.id.btnCloseReport);
        assertEquals("Error: unknown UID or report", alert());
        assertEquals("Open", status());
    }

    @Test
    public void commentRowsReadTheFetchCommentsReplyAndTellTheirAge() throws Exception {
        RSDetails d = open("", false); // "None": one placeholder row, which opens no dialog
        assertEquals("No Comments yet||", row(d, 1));
        // A click on the placeholder row, even with a null view, must open no dialog.
        d.getListView().performItemClick(null, 1, 1);
        assertNull(ShadowDialog.getLatestDialog());

        // Times in milliseconds.
        long min = 60000, day = 1440 * min, now = System.currentTimeMillis();
        // Each pair is an age before now and the text its row must show; a future time gives
        // "Unknown time difference..." and the unparsable "yesterday" gives "Date error (2)".
        Object[][] ages = {{1200 * day, "More than 3 years ago."}, {75 * day, "More than 2 months ago"}, {40 * day, "More than a month ago."},
                {5 * day, "5 days ago."}, {300 * min, "5 hours ago."}, {90 * min, "1 hour ago."}, {10 * min, "10 minutes ago."}, {-10 * min, "Unknown time difference..."}, {null, "Date error (2)"}};
        for (Object[] age : ages) {
            service.addComment(rsNo, uid, "Comment");
            // Dates go in as day/month-name/year hours:minutes:seconds, formatted in the default
            // locale.
            service.reports.get(rsNo).comments.get(service.reports.get(rsNo).comments.size() - 1).created =
                    age[0] == null ? "yesterday" : new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss").format(new Date(now - (Long) age[0]));
        }
        // A second RSDetails with the same intent fetches the comments added above.
        RSDetails again = AppRun.start(RSDetails.class, d.getIntent());
        AppRun.waitFor("the comments", () -> again.getListView().getCount() == 1 + ages.length);
        for (int i = 0; i < ages.length; i++) {
            // Comment i is on row i + 1, after the report row.
            assertTrue(row(again, i + 1), row(again, i + 1).startsWith("Comment|Tester\n" + ages[i][1] + "\n"));
        }
    }

    @Test
    public void aReportNotOnTheDeviceStillLists() throws Exception {
        // RS99999 was never stored on the device, and neither a short URL nor a position is given.
        RSDetails d = AppRun.start(RSDetails.class, new Intent(AppRun.app(), RSDetails.class).putExtra("CalledFrom", "Search")
                .putExtra("RSNo", "RS99999").putExtra("Notify", "N").putExtra("Username", "Owner"));
        AppRun.waitFor("the comments", () -> d.getListView().getCount() == 2);
        // The report row falls back to a "Couldn't retrieve" text with zeros.
        assertEquals("Couldn't retrieve local Report 0|Owner\nDate error (2)\n|0", row(d, 0));
        // A report missing from the device offers no save or delete button.
        assertEquals(android.view.View.GONE, press(d, 0, R.id.btnCloseNoAction).findViewById(R.id.btnSaveorDelete).getVisibility());
    }

    @Test
    public void reportAProblemFromTheDialogIsSent() throws Exception {
        RSDetails d = open("", true);
        // Row 1 is the plain comment, so the problem is about plainNo.
        press(d, 1, R.id.btnReportAProblem);
        started(d, UploadNewInfo.class);
        // With the UploadNewInfo start already taken off, the next started screen is SubmitReport.
        SubmitReport s = (SubmitReport) AppRun.follow(d);
        assertEquals("Report a problem with :" + plainNo, ((TextView) s.findViewById(R.id.tvRAP_RSNo)).getText().toString());
        TextView text = s.findViewById(R.id.etReport);
        text.setText("Bad");
        s.findViewById(R.id.btnRAP_Submit).performClick();
        // "Bad" has 3 characters, so it is refused with a toast.
        assertEquals("Enter a report longer than 4 characters...", ShadowToast.getTextOfLatestToast());
        text.setText("Wrong place");
        s.findViewById(R.id.btnRAP_Submit).performClick();
        assertEquals("Report Sent OK.", alert());
        AppRun.waitFor("SubmitReport to close", s::isFinishing);
        // The problem is found by the tester's ID among all those the service holds.
        RSService.Problem p = service.problems.stream().filter(x -> uid.equals(x.uid)).findFirst().get();
        assertEquals(rsNo + " " + plainNo + " Wrong place", p.rsNo + " " + p.rsAbout + " " + p.problem);

        // Cancelled while the report is being sent: the reply shows no dialog on the closed screen
        SubmitReport again = AppRun.start(SubmitReport.class, new Intent(AppRun.app(), SubmitReport.class)
                .putExtra("ReportNo", rsNo).putExtra("ReportAbout", plainNo));
        // The latest alert before sending; it must still be the latest at the end.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) again.findViewById(R.id.etReport)).setText("Wrong again");
        again.findViewById(R.id.btnRAP_Submit).performClick();
        again.findViewById(R.id.btnRAP_Cancel).performClick();
        // The worker sets SplashMessage when the reply arrives; the sleep and the extra idle give
        // any posted callback the chance to run.
        AppRun.waitFor("the reply", () -> again.SplashMessage != null);
        Thread.sleep(200);
        AppRun.waitFor("the screen", () -> true);
        // No new alert appeared for the cancelled screen.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
