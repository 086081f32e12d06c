/*
 * Covers the ways a report reaches the list screen SearchResult and the details screen. These are
 * a report link opened in RS, rssearch over the device's stored reports or online, the menu's
 * last-reports list, and feedback sent from rscomment after a long press. Stored reports are
 * written straight into DBAdapter by save(), and online ones into the RSService instance. GPS
 * fixes are simulated on the LocationManager, so the distances in rows can be checked. Rows are
 * read back as the texts of their views, so assertions compare the strings the screen shows;
 * several tests also check that a destroyed screen no longer holds its GPS listener.
 */
package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import standin.RSService;

/** Report link, search, last reports, feedback: the list screen SearchResult and its neighbours. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    final RSService service = AppRun.service();

    /** The texts a list row shows, joined by " | ". */
    static String row(ListActivity screen, int position) {
        ListView list = screen.getListView();
        StringBuilder sb = new StringBuilder();
        // A fresh row view is built from the adapter rather than taken from the screen, so rows
        // not laid out can be read too.
        texts(list.getAdapter().getView(position, null, list), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        // Walks the views depth-first and adds each TextView's text followed by " | ". The result
        // keeps a trailing separator, and a row starts with its title.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    static int rows(ListActivity screen) {
        // A list that has no adapter yet counts as empty instead of throwing.
        return screen.getListView().getAdapter() == null ? 0 : screen.getListView().getAdapter().getCount();
    }

    static void save(String no, String title, int gotoIndex, String keep, String status) {
        DBAdapter db = new DBAdapter(AppRun.app()).open();
        // The position is always 51.5, -0.1. Only number, title, goto index, keep state and status
        // vary between calls.
        db.createLocalReport(no, title, "51.5", "-0.1", "", "", "0", "", "0", "", 0, 0, "", gotoIndex, keep, "N", "", "me", status);
        db.close();
    }

    static void gps(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling the main looper delivers the fix to the listeners before the caller goes on. No
        // accuracy or time is set here, unlike in NewInfoTest.fix.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens RS with a report link, drawn until its search has started, and waits for the reply's outcome. */
    static RS openLink(String no, java.util.function.BooleanSupplier outcome) {
        // ACTION_VIEW with a link whose RSNo parameter names the report, so RS is opened the way a
        // link would open it.
        RS rs = AppRun.start(RS.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reportservice.example/rs?RSNo=" + no))
                .setClass(AppRun.app(), RS.class));
        View view = ((ViewGroup) rs.findViewById(android.R.id.content)).getChildAt(0);
        AppRun.waitFor("the link's search", () -> {
            AppRun.draw(view);
            // A progress dialog on RS shows that the link's search has begun.
            return rs.m_ProgressDialog != null;
        });
        AppRun.waitFor("the link's outcome", outcome);
        return rs;
    }

    /** Runs rssearch as the menu's "Search Reports" does, with a GPS fix; returns SearchResult. */
    static SearchResult search(String text, int where, int status) {
        rssearch screen = AppRun.start(rssearch.class, new Intent(AppRun.app(), rssearch.class));
        // The fix comes before the search, so the distance column has a position to measure from.
        gps(51.5, -0.1);
        ((TextView) screen.findViewById(R.id.RSName)).setText(text);
        // where and status are radio button IDs, such as R.id.RadioOnline or R.id.RadioAny.
        screen.findViewById(where).performClick();
        screen.findViewById(status).performClick();
        screen.findViewById(R.id.search_go).performClick();
        return (SearchResult) AppRun.follow(screen);
    }

    static RSDetails tap(SearchResult list, int position) {
        ListView lv = list.getListView();
        // The row's position is passed as both the clicked position and the item ID.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        RSDetails details = (RSDetails) AppRun.follow(list);
        AppRun.waitFor("the report's details", () -> rows(details) > 0);
        return details;
    }

    @Test
    public void reportLinkOpensTheReportOrToastsNotFound() {
        AppRun.grantLocation();
        String no = service.addReport(service.addUser("h4link", ""), "Link target h4", 51.5, -0.12, "Open");
        // A found report starts the details screen through the application, so the check peeks at
        // the application's queue rather than RS's.
        RS rs = openLink(no, () -> shadowOf(AppRun.app()).peekNextStartedActivity() != null);
        RSDetails details = (RSDetails) AppRun.follow(rs);
        AppRun.waitFor("the report's details", () -> rows(details) > 0);
        String shown = row(details, 0);
        assertTrue(shown, shown.startsWith("Link target h4 | ") && shown.contains(no) && shown.contains("Status:Open"));
        // A report opened from a link is stored with the keep state Lose.
        assertEquals("Lose", new DBAdapter(AppRun.app()).open().GetKeepState(no));

        // RS99999 is not on the service, so the reply ends in the not-found toast.
        RS none = openLink("RS99999", () -> "RS not Found.".equals(ShadowToast.getTextOfLatestToast()));
        // then the menu opens instead of another search
        View view = ((ViewGroup) none.findViewById(android.R.id.content)).getChildAt(0);
        AppRun.waitFor("the menu", () -> {
            AppRun.draw(view);
            return shadowOf(none).peekNextStartedActivity() != null;
        });
        assertEquals(RSMain.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceSearchByTitleWordKeepsTheStatusFilterAndTapOpensDetails() {
        AppRun.grantLocation();
        save("RS90001", "Broken h4gate near park", 0, "Keep", "Open");
        save("RS90002", "Old h4gate fixed", 0, "Keep", "Closed");
        save("RS90003", "Unrelated bench", 0, "Keep", "Open");
        // Only RS90001 passes: RS90002 matches the word but is Closed, and RS90003 lacks the word.
        SearchResult list = search("h4gate", R.id.RadioMyRSs, R.id.RadioOpen);
        assertEquals(1, rows(list));
        // 0.0 km because the fix equals the stored 51.5, -0.1. Number, distance and status are
        // separated by three spaces each.
        assertTrue(row(list, 0), row(list, 0).startsWith("Broken h4gate near park | RS90001   0.0 km   Open"));
        assertTrue(row(tap(list, 0), 0).startsWith("Broken h4gate near park | "));
    }

    @Test
    public void onlineSearchListsNearestFirstAndTapStoresTheReport() {
        AppRun.grantLocation();
        String owner = service.addUser("h4owner", "");
        String far = service.addReport(owner, "Far h4pothole", 52.5, -0.1, "Open");
        String near = service.addReport(owner, "Near h4pothole", 51.51, -0.1, "Closed");
        // The search text is upper case while the titles are lower case, so matching ignores case.
        SearchResult list = search("H4POTHOLE", R.id.RadioOnline, R.id.RadioAny);
        AppRun.waitFor("the online results", () -> rows(list) == 2);
        // Near is listed first although it was added second. A 0.01-degree difference in latitude
        // is about 1.1 km, and a full degree about 111.2 km.
        assertTrue(row(list, 0), row(list, 0).startsWith("Near h4pothole | " + near + "   1.1 km   Closed"));
        assertTrue(row(list, 1), row(list, 1).startsWith("Far h4pothole | " + far + "   111.2 km   Open"));

        String shown = row(tap(list, 0), 0);
        assertTrue(shown, shown.startsWith("Near h4pothole | h4owner") && shown.contains(near));
        // Tapping an online result stores the report with keep state Lose.
        assertEquals("Lose", new DBAdapter(AppRun.app()).open().GetKeepState(near));

        SearchResult none = search("h4nothing-matches", R.id.RadioOnline, R.id.RadioAny);
        AppRun.waitFor("the empty result", () -> "No Reports found.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(none));
    }

    @Test
    public void lastListFollowsTheGotoIndex() {
        // Only reports with a non-zero goto index are listed, lowest index first. RS90013 (1)
        // comes before RS90011 (2), and RS90012 (0) is left out. The keep state Lose does not hide
        // a row.
        save("RS90011", "Second gone to", 2, "Lose", "Open");
        save("RS90012", "Never gone to", 0, "Keep", "Open");
        save("RS90013", "Last gone to", 1, "Keep", "Closed");
        RSMain menu = AppRun.start(RSMain.class, new Intent(AppRun.app(), RSMain.class));
        menu.findViewById(R.id.btnLastRSs).performClick();
        SearchResult list = (SearchResult) AppRun.follow(menu);
        assertEquals(2, rows(list));
        assertTrue(row(list, 0), row(list, 0).startsWith("Last gone to | RS90013 "));
        assertTrue(row(list, 1), row(list, 1).startsWith("Second gone to | RS90011 "));
    }

    @Test
    public void feedbackFromALongPressReachesTheServiceAndAnEmptyOneToasts() {
        AppRun.grantLocation();
        String uid = service.addUser("h4feedback", "");
        AppRun.app().getSharedPreferences(RS.thePrefs, 0).edit().putString("sID", uid).commit();
        save("RS90021", "Feedback target", 1, "Keep", "Open");
        RSMain menu = AppRun.start(RSMain.class, new Intent(AppRun.app(), RSMain.class));
        menu.findViewById(R.id.btnLastRSs).performClick();
        SearchResult list = (SearchResult) AppRun.follow(menu);
        ListView lv = list.getListView();
        // Long-pressing the first row opens rscomment for that report.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
        rscomment comment = (rscomment) AppRun.follow(list);
        assertEquals("[RS90021]", ((TextView) comment.findViewById(R.id.CommentRSNumber)).getText().toString());

        comment.findViewById(R.id.btnSendComment).performClick();
        assertEquals("Enter a comment!", ShadowToast.getTextOfLatestToast());

        ((Spinner) comment.findViewById(R.id.CommentType)).setSelection(2);
        ((TextView) comment.findViewById(R.id.RSComment)).setText("h4 feedback text");
        // The fix supplies the position recorded with the feedback.
        gps(51.5, -0.1);
        comment.findViewById(R.id.btnSendComment).performClick();
        AppRun.waitFor("the feedback to be sent", comment::isFinishing);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        // The record carries the ID from the preferences, the report's number and title, the text,
        // and the fix as the strings 51.5 and -0.1.
        assertTrue(service.feedback.stream().anyMatch(f -> f.uid.equals(uid) && f.rsNo.equals("RS90021")
                && f.rsName.equals("Feedback target") && f.comment.equals("h4 feedback text")
                && f.lat.equals("51.5") && f.lon.equals("-0.1")));
    }

    @Test
    public void newPositionAveragesAfreshAfterARestartAndLeavingStopsTheGps() {
        AppRun.grantLocation();
        AppRun.app().getSharedPreferences(RS.thePrefs, 0).edit().putString("sID", service.addUser("h4position", "")).commit();
        ActivityController<rscomment> screen = Robolectric.buildActivity(rscomment.class, new Intent(AppRun.app(), rscomment.class)
                .putExtra("RSName", "My unsent report").putExtra("RSNo", "NR1")).setup();
        rscomment comment = screen.get();
        ((Spinner) comment.findViewById(R.id.CommentType)).setSelection(1);
        gps(51.5, -0.1);
        // invokeFinish ends the averaging at once instead of waiting for the timer to run out.
        shadowOf(comment.GPSCountDownTimer).invokeFinish();
        gps(52.5, -0.2);
        // Restart drops the 51.5 fix. After finishing again only 52.5, -0.2 is shown, with six
        // decimals and Points: 1.
        comment.findViewById(R.id.btnRestartGPSComment).performClick();
        shadowOf(comment.GPSCountDownTimer).invokeFinish();
        String shown = ((TextView) comment.findViewById(R.id.CommentGPSinfo)).getText().toString();
        assertTrue(shown, shown.startsWith("Lat:52.500000 Lon:-0.200000") && shown.endsWith("Points: 1"));

        // A report not sent yet has a short local number, which the feedback reply echoes
        ((Spinner) comment.findViewById(R.id.CommentType)).setSelection(2);
        ((TextView) comment.findViewById(R.id.RSComment)).setText("h4 about my report");
        comment.findViewById(R.id.btnSendComment).performClick();
        AppRun.waitFor("the feedback to be sent", comment::isFinishing);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());

        LocationManager lm = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        // While the screen is open, its mGPSInfo is registered. After destroy it is gone and the
        // timer is cancelled.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(comment.mGPSInfo));
        screen.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(comment.mGPSInfo));
        assertTrue(shadowOf(comment.GPSCountDownTimer).isCancelled());
    }

    @Test
    public void savedSearchMatchesTitleOrNumberOnKeptReportsOnly() {
        save("RS90031", "Fence h4", 0, "Keep", "Closed");
        save("RS90032", "Wall h4", 0, "Keep", "Open");
        save("RS90033", "Fence lost", 0, "Lose", "Open");
        DBAdapter db = new DBAdapter(AppRun.app()).open();
        // 9003 matches RS90031 to RS90033, but the report kept as Lose is left out, giving 2.
        android.database.Cursor c = db.searchRSsDist("9003", "Any");
        assertEquals(2, c.getCount());
        // Lower-case fence still finds Fence h4; Fence lost is not kept and is skipped.
        c = db.searchRSs("fence", "Any");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("RS90031", c.getString(c.getColumnIndexOrThrow("RSno")));
        // The only kept fence report is Closed, so the Open filter finds nothing.
        assertEquals(0, db.searchRSsDist("fence", "Open").getCount());
        // A number that is not stored gives Error for both the keep state and the notify state.
        assertEquals("Error", db.GetKeepState("RS90039"));
        assertEquals("Error", db.GetNotifyState("RS90039"));
    }

    @Test
    public void aLinkedReportAlreadyHeldIsNotStoredAgain() {
        save("RS90041", "Held h4", 3, "Keep", "Closed");
        RS rs = AppRun.start(RS.class, new Intent(Intent.ACTION_MAIN).setClass(AppRun.app(), RS.class));
        // The reply is built from fixed-width fields after OK, three spaces and 1. Number,
        // latitude, longitude and distance are each padded to 10 characters, and the title to 50.
        rs.ProcessResult(String.format("OK   1%-10s%-10s%-10s%-10s%-50s", "RS90041", "51.5", "-0.1", "0.000", "Held h4"));
        assertEquals(RSDetails.class.getName(), shadowOf(rs).getNextStartedActivity().getComponent().getClassName());
        DBAdapter db = new DBAdapter(AppRun.app()).open();
        // A report already held keeps Keep rather than taking Lose as a newly linked report does,
        // and it gets no second row.
        assertEquals("Keep", db.GetKeepState("RS90041"));
        assertEquals(1, db.fetchRSNumber("RS90041").getCount());
    }

    @Test
    public void searchWorksWithoutLocationPermissionAndClosingReleasesTheGps() {
        save("RS90051", "Stored h4nogps", 0, "Keep", "Open");
        SearchResult list = search("h4nogps", R.id.RadioMyRSs, R.id.RadioAny);
        // Without location permission the search still runs, toasts the no-GPS message, and lists
        // the stored report.
        assertEquals("No GPS - retrieving latest Reports...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(list));

        AppRun.grantLocation();
        // Once location is granted, an rssearch built through a controller registers its mGPSInfo
        // listener, and destroying it must remove that listener.
        ActivityController<rssearch> screen = Robolectric.buildActivity(rssearch.class).setup();
        ShadowLocationManager lm = shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE));
        assertTrue(lm.getLocationUpdateListeners().contains(screen.get().mGPSInfo));
        screen.pause().stop().destroy();
        assertFalse(lm.getLocationUpdateListeners().contains(screen.get().mGPSInfo));
    }
}
