/*
 * Checks drawing rules under Robolectric: FloodFill's boundary and tolerance on a small bitmap,
 * CanvasView's undo and redo history once a new stroke follows undos, text and stamps drawn before
 * anything else is set up, and FinalActivity.darken's channel arithmetic. The canvas tests feed
 * synthetic strokes through dispatchTouchEvent and read results by rendering the view into an
 * offscreen bitmap, so each view is first given a size by layout.
 */
package dev.zombies.drawingbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import dev.zombies.drawingbook.activities.FinalActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawingRulesTest {

    /** White 20×20 with a black wall at x = 10 and an almost-white pixel at (5, 5). */
    private static Bitmap walled() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 20; y++) {
            bitmap.setPixel(10, y, Color.BLACK);
        }
        // 250 per channel is 5 below white: outside a tolerance of 0 but inside 10.
        bitmap.setPixel(5, 5, Color.rgb(250, 250, 250));
        return bitmap;
    }

    /**
     * Starts at (3, 3), left of the wall, replacing white with red; the bitmap is changed in place
     * and returned.
     */
    private static Bitmap fill(int tolerance) {
        Bitmap bitmap = walled();
        FloodFill floodFill = new FloodFill(bitmap, Color.WHITE, Color.RED);
        floodFill.setTolerance(tolerance);
        floodFill.fill(3, 3);
        return bitmap;
    }

    @Test
    public void floodFillStopsAtAnotherColourAndHonoursTheTolerance() {
        // With tolerance 0, red reaches the corner and the far end of the left half, the wall
        // stops it so (12, 4) stays white, and the near-white pixel is left out.
        Bitmap exact = fill(0);
        assertEquals(Color.RED, exact.getPixel(4, 4));
        assertEquals(Color.RED, exact.getPixel(0, 0));
        assertEquals(Color.RED, exact.getPixel(9, 15));
        assertEquals(Color.BLACK, exact.getPixel(10, 4));
        assertEquals(Color.WHITE, exact.getPixel(12, 4));
        assertEquals(Color.rgb(250, 250, 250), exact.getPixel(5, 5));

        assertEquals(Color.RED, fill(10).getPixel(5, 5));
    }

    /**
     * Three events at x = 10, 60 and 110 on one row make a single stroke; each event is recycled
     * after dispatch.
     */
    private static void stroke(View view, float y) {
        long now = SystemClock.uptimeMillis();
        float[][] points = {{10, y}, {60, y}, {110, y}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void aNewStrokeAfterUndoDropsTheRedoTail() {
        CanvasView canvas = new CanvasView(RuntimeEnvironment.getApplication());
        // Without a laid-out size the view's width is 0, and Bitmap.createBitmap in pixel would
        // throw.
        canvas.layout(0, 0, 120, 120);
        int blank = pixel(canvas, 60, 20);
        stroke(canvas, 20);
        stroke(canvas, 60);
        assertTrue(canvas.undo());
        assertTrue(canvas.undo());
        assertEquals(blank, pixel(canvas, 60, 20));
        stroke(canvas, 100);
        // The new stroke discarded both undone strokes, so nothing remains to redo and neither
        // stroke reappears.
        assertFalse(canvas.redo());
        assertEquals(blank, pixel(canvas, 60, 20));
        assertEquals(blank, pixel(canvas, 60, 60));
        assertTrue(pixel(canvas, 60, 100) != blank);

        assertTrue(canvas.undo());
        // Only the y = 100 stroke is left in the history, so a second undo has nothing to take
        // back.
        assertFalse(canvas.undo());
        assertEquals(blank, pixel(canvas, 60, 100));
        assertTrue(canvas.redo());
        assertTrue(pixel(canvas, 60, 100) != blank);
    }

    /** Text before the first frame; a stamp tap before any brush image; fewer than four images. */
    @Test
    public void textAndStampsDrawFromTheFirstFrame() {
        CanvasView canvas = new CanvasView(RuntimeEnvironment.getApplication());
        canvas.layout(0, 0, 120, 120);
        canvas.setText("hi");
        pixel(canvas, 60, 60);
        canvas.setTool(1, 1);
        // This stroke comes before setBrushImages, the early stamp tap the heading names, and must
        // not fail.
        stroke(canvas, 30);
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        canvas.setBrushImages(new ArrayList<>(Collections.singletonList(red)));
        for (int i = 0; i < 4; i++) {
            stroke(canvas, 60);
            pixel(canvas, 10, 60);
        }
        // Four taps give four stamp bitmaps though only one image was supplied, and the stamp at
        // the stroke's start shows red.
        assertEquals(4, canvas.stampBitmaps.size());
        assertEquals(Color.RED, pixel(canvas, 10, 60));
    }

    @Test
    public void darkenScalesColourChannelsAndKeepsAlpha() {
        // 0x33, 0x66, 0x99 (51, 102, 153) become 0x28, 0x51, 0x7A (40, 81, 122), each channel
        // times 0.8 with the fraction dropped; alpha and zero channels stay as they are.
        assertEquals(0xFF28517A, FinalActivity.darken(0xFF336699));
        assertEquals(0x80000000, FinalActivity.darken(0x80000000));
    }
}
