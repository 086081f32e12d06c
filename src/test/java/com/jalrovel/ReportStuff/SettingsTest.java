package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RSService;

/** The settings screen sends a new username and email (newIDSettings). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    final RSService service = AppRun.service();
    /**
     * The nanoTime suffix keeps these names apart from other users in the service, since the
     * taken-name checks compare against all users, ignoring case.
     */
    final String name = "Set" + System.nanoTime(), email = name + "@x.example";
    final SharedPreferences prefs = AppRun.app().getSharedPreferences(RS.thePrefs, 0);

    /** The menu's Settings button, pressed on a device with this ID. */
    rssettings open(String id) {
        // Both values are stored before the menu starts: sID is the UID the service finds the user
        // by, and sUsername is the same name addUser gave the service.
        prefs.edit().putString("sID", id).putString("sUsername", "User" + name).commit();
        RSMain menu = AppRun.start(RSMain.class, new Intent(AppRun.app(), RSMain.class));
        menu.findViewById(R.id.btnSettings).performClick();
        return (rssettings) AppRun.follow(menu);
    }

    /** Types the values, presses Update and returns the message of the dialog that follows. */
    static String update(rssettings screen, String user, String email) {
        // Captured before the click so the wait below can tell a new dialog from one a previous
        // update left; otherwise a second update in the same test would pass the wait at once.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) screen.findViewById(R.id.settingsUsername)).setText(user);
        ((TextView) screen.findViewById(R.id.settingsEmail)).setText(email);
        screen.findViewById(R.id.settingsUpdate).performClick();
        AppRun.waitFor("the reply", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void settingsUpdateSavesOrReportsTaken() {
        String id = service.addUser("User" + name, "");
        service.addUser("Other" + name, "other" + email);
        rssettings screen = open(id);

        String msg = update(screen, name, email);
        assertTrue(msg, msg.contains("Updated username to " + name) && msg.contains("Updated email address to " + email));
        assertEquals(name, prefs.getString("sUsername", ""));
        assertEquals(email, prefs.getString("sEmailAddress", ""));
        assertEquals(name, service.users.get(id).username);

        // These are the second user's values, so both checks find them held and answer "ExEx", and
        // the preferences must keep the first update's values.
        msg = update(screen, "Other" + name, "other" + email);
        assertTrue(msg, msg.contains("Username exists already") && msg.contains("Email exists already"));
        assertEquals("Email exists already....", ShadowToast.getTextOfLatestToast());
        assertEquals(name, prefs.getString("sUsername", ""));
        assertEquals(email, prefs.getString("sEmailAddress", ""));
    }

    @Test
    public void settingsRejectsEmailWithoutAtAndReadsEachCode() {
        String id = service.addUser("User" + name, "");
        rssettings screen = open(id);
        assertEquals("Email error - you need an '@' symbol at least...!", update(screen, name, "nobody.example"));
        AppRun.waitFor("nothing sent", () -> true);
        // No reply is stored and the service still has the old name, so the missing '@' was caught
        // on the screen before any request.
        assertNull(screen.sResult);
        assertEquals("User" + name, service.users.get(id).username);

        // The same values again ("None" is no email): both codes "OK"
        assertEquals("Username - no change.\n Email - no change.", update(screen, "User" + name, "None"));
        // An ID the service doesn't know: "_Fail"
        assertEquals("[1] UID not found :(", update(open("888" + id), name, "None"));
    }
}
