/*
 * Checks the main menu's sync path against the in-memory RSService, using the app's local database
 * as the result. The first test gives one user three reports: one in the service, one only in the
 * local database, and one numbered "12". After Sync, the local copy must drop the vanished report
 * and hold the other two with the service's values, and the list and details screens that follow
 * must show them. The second test uses an ID the service doesn't know and expects a toast and no
 * new screen.
 */
package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.RSService;

/** The menu's (hidden) Sync button, SyncRSs then FetchRSList, then SearchResult "myRSs". */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    final RSService service = AppRun.service();

    /** Opens the menu with this ID stored (it starts UploadNewInfo, passed over) and clicks its Sync button. */
    RSMain syncAs(String id) {
        AppRun.grantLocation();
        AppRun.app().getSharedPreferences(RS.thePrefs, 0).edit().putString("sID", id).commit();
        RSMain menu = AppRun.start(RSMain.class, new Intent(AppRun.app(), RSMain.class));
        // getNextStartedActivity removes the UploadNewInfo intent, so later peeks see only what
        // the sync starts.
        assertEquals(UploadNewInfo.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.btnSync.performClick();
        return menu;
    }

    String column(DBAdapter db, String no, String name) {
        Cursor c = db.fetchRSfromRSNo(no);
        // An empty cursor gives null rather than an exception, and the cursor is closed either
        // way.
        String v = c.getCount() > 0 && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(name)) : null;
        c.close();
        return v;
    }

    @Test
    public void syncFetchesOwnReportsDropsGoneOnesAndListsThem() {
        String id = service.addUser("Syncer", "");
        String mine = service.addReport(id, "Broken gate", 51.25, -1.5, "Closed");
        String gone = service.addReport(id, "Old bench", 50.0, -2.0, "Open");
        service.reports.remove(gone);
        // a report number of two digits in the reply
        RSService.Report shortNo = service.reports.remove(service.addReport(id, "Short number", 60.0, -1.5, "Open"));
        shortNo.number = "12";
        service.reports.put("12", shortNo);
        DBAdapter db = new DBAdapter(AppRun.app()).open();
        db.createLocalReport(gone, "Old bench", "50.0", "-2.0", "", "", "", "", "0", "", 0, 0, "", 0,
                "Keep", "", "None", "Syncer", "Open");

        RSMain menu = syncAs(id);
        // peek leaves the started intent in place for AppRun.follow to take below.
        AppRun.waitFor("the saved list", () -> shadowOf(menu).peekNextStartedActivity() != null);
        assertFalse(db.RSExists(gone));
        assertEquals("51.25", column(db, mine, "lat"));
        assertEquals("-1.5", column(db, mine, "lon"));
        // FetchRSList sends the owner's username rather than the ID, so the column holds "Syncer".
        assertEquals("Syncer", column(db, mine, "owner"));
        assertEquals("Closed", column(db, mine, "status"));
        assertEquals("0", column(db, mine, "photoinfo"));
        assertEquals("Short number", column(db, "12", "description"));
        Cursor keep = db.fetchAllRSKeep();
        // Both fetched reports count as kept, and the dropped one is no longer among them.
        assertEquals(2, keep.getCount());
        keep.close();

        Activity next = AppRun.follow(menu);
        assertEquals("myRSs", next.getIntent().getStringExtra("SearchWhere"));
        SearchResult list = (SearchResult) next;
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(mine, list.m_Reports.get(0)[SearchResult.RSNO]);
        shadowOf(list.getListView()).performItemClick(0);
        RSDetails details = (RSDetails) AppRun.follow(list);
        assertEquals("Broken gate", details.RSDesc);
        assertEquals(51.25, details.RSLat, 1e-9);
        assertEquals(-1.5, details.RSLon, 1e-9);
        assertEquals("Closed", details.RSStatus);
    }

    @Test
    public void syncReplyNotOkToastsNothingSaved() {
        RSMain menu = syncAs("0");  // an ID the service doesn't know: "Error: unknown UID 0"
        AppRun.waitFor("the toast", () -> "No Reports Saved :(".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing follows the UploadNewInfo screen, which syncAs already took.
        assertNull(shadowOf(menu).peekNextStartedActivity());
    }
}
