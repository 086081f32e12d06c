/*
 * Robolectric tests of RS's arrow screen. open() puts a report both in RSService and in the device
 * database, adds an orientation sensor, and starts RS with the SCREEN_ARROW extras, returning the
 * RSView that fills the content view. frame() pushes a GPS fix and a compass heading, then draws
 * the view onto a Canvas that records every drawText string, so assertions check the drawn text;
 * tap() presses a button by its start coordinates. The tests cover the guidance texts and units,
 * the wake-lock toggle, releasing and retaking GPS, compass and wake lock across pause and resume,
 * the sat-nav intent and its count, and going back to RSDetails.
 */
package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import standin.RSService;

/** The arrow screen, opened as RSDetails' "Go to Location" opens it. */
@RunWith(RobolectricTestRunner.class)
public class ArrowTest {

    final RSService service = AppRun.service();
    final SensorManager sensors = (SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE);
    /**
     * A TYPE_ORIENTATION sensor; open() adds it to the SensorManager so RS can find it and listen
     * to it.
     */
    final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    /**
     * Set by open() and read by extraInfo() to find the device row.
     */
    String rsNo;

    /** A report at 51.5,-0.12 held online and on the device; RS opened on it. */
    RS.RSView open() {
        AppRun.grantLocation();
        shadowOf(sensors).addSensor(compass);
        // System.nanoTime keeps the user name unique across tests that share the service.
        rsNo = service.addReport(service.addUser("arrow" + System.nanoTime(), ""), "Broken bench", 51.5, -0.12, "Open");
        new DBAdapter(AppRun.app()).open().createLocalReport(rsNo, "Broken bench", "51.5", "-0.12", "51.5", "-0.12", "5", "0", "0",
                "01/Jan/2024 10:00:00", 0, 0, "", 1, "Keep", "No", "None", "someone", "Open");
        RS rs = AppRun.start(RS.class, new Intent(AppRun.app(), RS.class).putExtra("iState", "SCREEN_ARROW").putExtra("RSNo", rsNo)
                .putExtra("Notify", "No").putExtra("Goto", rsNo).putExtra("RSLat", 51.5).putExtra("RSLon", -0.12)
                .putExtra("RSDesc", "Broken bench"));
        // The first child of the content frame is cast to RSView; the tests drive that view
        // directly.
        return (RS.RSView) ((ViewGroup) rs.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A GPS fix (accuracy 5 m) and a compass heading, then one frame; returns the texts drawn. */
    List<String> frame(RS.RSView view, double lat, double lon, float speed, float heading) {
        // A latitude of 0 skips both the fix and the compass event, so a frame can be drawn before
        // any location exists.
        if (lat != 0) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setSpeed(speed);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[]{heading, 0, 0}).build());
            // The condition holds at once, so this only idles the main looper, letting the
            // location and sensor callbacks run before drawing.
            AppRun.waitFor("the fix", () -> true);
        }
        List<String> texts = new ArrayList<>();
        // Subclassing Canvas captures each drawText string while still drawing it.
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    static void tap(RS.RSView view, int startX, int startY) {
        // Only an ACTION_UP is sent, at the button's start point shifted by Scaled(37) and
        // Scaled(27), so the view must act on the release alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, startX + view.Scaled(37), startY + view.Scaled(27), 0));
    }

    String extraInfo() {
        Cursor c = new DBAdapter(AppRun.app()).open().fetchRSfromRSNo(rsNo);
        return c.getString(c.getColumnIndexOrThrow("extrainfo"));
    }

    @Test
    public void arrowGuidesCountsSatNavAndGoesBack() {
        RS.RSView view = open();
        assertTrue(frame(view, 0, 0, 0, 0).contains("Wait for GPS"));

        // 1.1 km south of the place, walking at 2 m/s, facing 30 degrees
        List<String> texts = frame(view, 51.49, -0.12, 2, 30);
        // 0.01 degrees of latitude is about 1.11 km, or 0.69 miles, shown as "0.7"; 2 m/s is about
        // 4.47 mph, shown as "4"; heading 30 against a target bearing of 0 gives "30°"; the fix's
        // 5 m accuracy shows as "5m".
        for (String s : new String[]{"0.7", "miles", "30\u00B0", "4", "mph", "5m", "Report:" + rsNo}) {
            assertTrue(s + " in " + texts, texts.contains(s));
        }

        // The first tap takes a wake lock; the tap after resume releases it.
        tap(view, view.buttonStayAwakeStartx, view.buttonStayAwakeStarty);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Paused, the screen lets go of the GPS, the compass and the wake lock; resumed, it takes them again
        RS rs = (RS) view.getContext();
        LocationManager gps = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(rs);
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(sensors).hasListener(view));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(rs);
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Exactly one location listener after resume, so resuming does not add a second one.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
        assertTrue(shadowOf(sensors).hasListener(view));

        tap(view, view.buttonStayAwakeStartx, view.buttonStayAwakeStarty);
        assertFalse(lock.isHeld());

        tap(view, view.buttonSatNavStartx, view.buttonSatNavStarty);
        Intent maps = shadowOf(rs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/?daddr=51.5,-0.12", maps.getDataString());
        // The press is counted in the device row's extrainfo before anything is uploaded.
        assertEquals(" {SatNavCount=1}", extraInfo());

        tap(view, view.buttonBackStartx, view.buttonBackStarty);
        assertTrue(rs.isFinishing());
        // Back finishes RS and starts RSDetails for the same report.
        assertEquals(rsNo, ((RSDetails) AppRun.follow(rs)).getIntent().getStringExtra("RSNo"));

        // The next launch uploads the count and clears it
        LaunchTest.launch();
        AppRun.waitFor("the sat-nav count uploaded", () -> !extraInfo().contains("SatNavCount"));
        // The service's count equals the single press made above.
        assertEquals(1, service.reports.get(rsNo).satNavCount);
    }

    @Test
    public void arrowFoldsTheAngleAndPicksDistanceUnits() {
        RS.RSView view = open();
        assertEquals(270.0, view.mBearing1(0, 0, 0, -1), 1e-6); // -90 normalised

        // 334 m south: target 0, heading 300, so 300 folds to 60
        List<String> texts = frame(view, 51.497, -0.12, 0, 300);
        assertTrue(texts.toString(), texts.contains("334") && texts.contains("metres") && texts.contains("60\u00B0"));

        // New York at 20 m/s: the GPS bearing (0), not the compass, is the heading
        texts = frame(view, 40.7, -74.0, 20, 90);
        assertTrue(texts.toString(), texts.contains("3,462") && texts.contains("miles") && texts.contains("45") && texts.contains("51\u00B0"));
    }
}
