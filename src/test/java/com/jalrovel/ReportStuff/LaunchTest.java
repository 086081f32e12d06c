package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RSService;

/** J1 and J2: the launcher's splash, the device ID, the pending uploads, then the menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    final RSService service = AppRun.service();

    SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences(RS.thePrefs, 0);
    }

    /** Starts RS as the launcher does and draws it until its splash hands over; returns the next screen. */
    static Activity launch() {
        RS rs = AppRun.start(RS.class, new Intent(Intent.ACTION_MAIN).setClass(AppRun.app(), RS.class));
        View view = ((ViewGroup) rs.findViewById(android.R.id.content)).getChildAt(0);
        AppRun.waitFor("the splash to hand over", () -> {
            AppRun.draw(view);
            return shadowOf(rs).peekNextStartedActivity() != null;
        });
        return AppRun.follow(rs);
    }

    @Test
    public void launchGetsAnIdAndShowsTheMenu() throws Exception {
        AppRun.grantLocation();
        Activity menu = launch();
        assertTrue(menu instanceof RSMain);
        AppRun.waitFor("an ID", () -> !prefs().getString("sID", "999").equals("999"));
        String id = prefs().getString("sID", "");
        assertTrue(service.users.containsKey(id));

        TextView info = menu.findViewById(R.id.tvIDinfo);
        AppRun.waitFor("the ID on the menu", () -> info.getText().toString().endsWith("ID: " + id));
        assertTrue(info.getText().toString().contains("v1.28"));
        assertTrue(info.getText().toString().contains("Sample Vendor"));

        // What the start command shows: the menu's texts and a picture of it
        System.out.println(info.getText());
        for (int b : new int[]{R.id.btnSearchRSs, R.id.btnLastRSs, R.id.btnCreateNew, R.id.btnSettings}) {
            System.out.println("[" + ((Button) menu.findViewById(b)).getText() + "]");
        }
        View content = menu.getWindow().getDecorView();
        Bitmap png = AppRun.draw(content);
        try (FileOutputStream out = new FileOutputStream("target/rsmain.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
