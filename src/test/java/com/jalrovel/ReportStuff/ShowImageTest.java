/*
 * Opens the picture viewer on a named file under files/ReSt and works its custom view with
 * synthetic touch events. Each test writes or omits the file, starts the activity with the name in
 * the "DImage" extra, takes the view from the content frame and draws it once. It then reads the
 * view's size and position fields: a two-finger pinch should double the drawn size, a one-finger
 * drag should move the picture, and a tap at a fixed spot should finish the activity. A missing
 * file should fall back to the noimage drawable.
 */
package com.jalrovel.ReportStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picture viewer for a file in files/ReSt. */
@RunWith(RobolectricTestRunner.class)
public class ShowImageTest {

    static showImage.createBigPicView open(String file) {
        showImage screen = AppRun.start(showImage.class, new Intent(AppRun.app(), showImage.class).putExtra("DImage", file));
        // The viewer is the first child of the framework's content frame; the cast fails if the
        // screen puts any other view there first.
        showImage.createBigPicView v = (showImage.createBigPicView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        AppRun.draw(v);
        return v;
    }

    /** One touch event, pointer i at xy[2i], xy[2i+1]. */
    static void touch(showImage.createBigPicView v, int action, int... xy) {
        // Each pointer takes two values, so touch(v, ACTION_MOVE, 85, 135, 235, 335) gives n = 2
        // pointers, at (85,135) and (235,335).
        int n = xy.length / 2;
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer IDs come from a two-entry array, so a call may pass at most two points; every
        // event has down time and event time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void showImageZoomsPansAndCloses() throws Exception {
        File dir = new File(AppRun.app().getFilesDir(), "ReSt");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "RS00001b.jpg"))) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        showImage.createBigPicView v = open("RS00001b.jpg");
        // Before any gesture the drawn width equals the 200 px width of the bitmap written above.
        assertEquals(200, v.dstWidth);

        // Pinch: the fingers' span goes 200 -> 250 (the scale starts) -> 500
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(v, MotionEvent.ACTION_DOWN, 100, 155);
        // Pointer index 1, shifted into the action bits, marks this as the second finger going
        // down.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | second, 100, 155, 220, 315);
        touch(v, MotionEvent.ACTION_MOVE, 85, 135, 235, 335);
        touch(v, MotionEvent.ACTION_MOVE, 10, 35, 310, 435);
        touch(v, MotionEvent.ACTION_POINTER_UP | second, 10, 35, 310, 435);
        touch(v, MotionEvent.ACTION_UP, 10, 35);
        // After the scale starts, the span goes from 250 to 500, a factor of 2, which turns the
        // 200 x 100 picture into 400 x 200.
        assertEquals(400, v.dstWidth);
        assertEquals(200, v.dstHeight);

        // Drag: a 10 x 15 move pans the picture twice as far
        int x = v.imageX, y = v.imageY;
        touch(v, MotionEvent.ACTION_DOWN, 100, 200);
        touch(v, MotionEvent.ACTION_MOVE, 110, 215);
        touch(v, MotionEvent.ACTION_UP, 110, 215);
        assertEquals(x + 20, v.imageX);
        assertEquals(y + 30, v.imageY);
        showImage screen = (showImage) v.getContext();

        // The point (215, 20) is passed through the view's Scaled before the tap; a down and an up
        // there finish the activity.
        touch(v, MotionEvent.ACTION_DOWN, v.Scaled(215), v.Scaled(20));
        touch(v, MotionEvent.ACTION_UP, v.Scaled(215), v.Scaled(20));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showImageShowsNoimageForAMissingFile() {
        showImage.createBigPicView v = open("RS99999b.jpg");
        Bitmap noimage = BitmapFactory.decodeResource(AppRun.app().getResources(), R.drawable.noimage);
        // The expected size comes from decoding the same drawable here rather than from fixed
        // numbers, so it follows whatever size decodeResource gives in this configuration.
        assertEquals(noimage.getWidth(), v.dstWidth);
        assertEquals(noimage.getHeight(), v.dstHeight);
    }
}
