/*
 * Drives FinalActivity, the drawing and coloring screen, through Robolectric: each test opens it
 * with list and grid positions and a mode extra, then works its CanvasView with synthetic touches,
 * tool clicks and menu items. Results are checked by drawing the view into an ARGB_8888 bitmap and
 * comparing colours at fixed points before and after strokes, fills, stamps, undo and redo. Paint
 * bucket fills run in an AsyncTask, so those checks either poll the rendered pixel or hold the
 * tasks in a paused executor and run them by hand. The static drawingStore is nulled before each
 * test so image counts reflect only that test's saves.
 */
package dev.zombies.drawingbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import dev.zombies.drawingbook.BitmapLoader;
import dev.zombies.drawingbook.CanvasView;

import dev.zombies.drawingbook.R;
import dev.zombies.drawingbook.Screens;
import dev.zombies.drawingbook.adapter.SubcategoryAdapter;

@RunWith(RobolectricTestRunner.class)
public class FinalActivityTest {

    @Before
    public void setUp() {
        // The store is static and would otherwise carry saved images from one test into the next.
        FinalActivity.drawingStore = null;
    }

    /**
     * Defaults to offline, so no banner loads unless a test asks for it.
     */
    private static FinalActivity open(int list, int grid, String mode) {
        return open(list, grid, mode, false);
    }

    /**
     * Screens.start sets the network before the activity's lifecycle runs; the idle then delivers
     * work posted during setup, such as the AdView's posted onAdLoaded.
     */
    private static FinalActivity open(int list, int grid, String mode, boolean online) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinalActivity.class)
                .putExtra("listitemposition", list).putExtra("griditemposition", grid).putExtra("mode", mode);
        FinalActivity activity = Screens.start(FinalActivity.class, intent, online);
        Screens.idle();
        return activity;
    }

    /**
     * Needs a laid-out view: Bitmap.createBitmap throws for a zero width or height.
     */
    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and metaState is 0; the event is recycled
        // only after dispatch has finished with it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for the paint bucket's AsyncTask, which fills off the main thread. */
    private static int pixelOnceChanged(View view, int x, int y, int from) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper so the task's result
        // is delivered; it returns the last pixel even if unchanged, so the caller's assertion
        // reports the actual colour.
        for (int i = 0; i < 250 && render(view).getPixel(x, y) == from; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        return render(view).getPixel(x, y);
    }

    private static void stroke(View view, float x0, float y, float x1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y);
        // Moves every 10 px; from 20 to 120 that is 11 moves, at 20, 30, and so on up to 120,
        // since adding 10 to these floats is exact.
        for (float x = x0; x <= x1; x += 10) {
            touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y);
    }

    @Test
    public void basePictureIsTheChosenOneInEachMode() {
        // Drawing mode at list 4, grid 7 must load img_dotted_8; coloring mode at list 2, grid 3
        // must load SubcategoryAdapter.coloringSet2[3].
        FinalActivity drawing = open(4, 7, "drawing");
        assertTrue(drawing.currentBitmap.sameAs(BitmapFactory.decodeResource(drawing.getResources(), R.drawable.img_dotted_8)));
        FinalActivity coloring = open(2, 3, "coloring");
        assertTrue(coloring.currentBitmap.sameAs(BitmapFactory.decodeResource(coloring.getResources(),
                SubcategoryAdapter.coloringSet2[3])));
    }

    @Test
    public void pencilStrokesUndoAndRedo() {
        FinalActivity activity = open(0, 0, "drawing");
        CanvasView canvas = activity.canvasView;
        // The starting stroke width depends on the mode: 12 in drawing, 6 in coloring.
        assertEquals(12, canvas.getPaintStrokeWidth(), 0);
        assertEquals(6, open(0, 0, "coloring").canvasView.getPaintStrokeWidth(), 0);
        Bitmap before = render(canvas);
        stroke(canvas, 20, 30, 120);
        Bitmap drawn = render(canvas);
        // Point (70, 30) lies on the stroke's path, which runs along y = 30 from x = 20 to 120.
        assertNotEquals(before.getPixel(70, 30), drawn.getPixel(70, 30));
        shadowOf(activity).clickMenuItem(R.id.item_undo);
        assertEquals(before.getPixel(70, 30), render(canvas).getPixel(70, 30));
        shadowOf(activity).clickMenuItem(R.id.item_redo);
        assertEquals(drawn.getPixel(70, 30), render(canvas).getPixel(70, 30));
    }

    @Test
    public void markerBrushAndEraserSetTheirStrokes() {
        FinalActivity activity = open(1, 0, "coloring");
        CanvasView canvas = activity.canvasView;
        // Each tool button sets its own stroke: marker 12 in markerColor, brush 8 in white, eraser
        // 40.
        activity.findViewById(R.id.rl_marker_color).performClick();
        assertEquals(12, canvas.getPaintStrokeWidth(), 0);
        assertEquals(activity.markerColor, canvas.getPaintStrokeColor());
        activity.findViewById(R.id.rl_brush_color).performClick();
        assertEquals(8, canvas.getPaintStrokeWidth(), 0);
        assertEquals(Color.WHITE, canvas.getPaintStrokeColor());
        activity.findViewById(R.id.rl_eraser_color).performClick();
        assertEquals(40, canvas.getPaintStrokeWidth(), 0);
        stroke(canvas, 20, 30, 120);
        // After the eraser stroke, the pixel on its path reads black.
        assertEquals(Color.BLACK, render(canvas).getPixel(70, 30));
    }

    @Test
    public void paintBucketFillsTheTappedRegionWithUndoAndRedo() throws Exception {
        FinalActivity activity = open(0, 0, "coloring");
        CanvasView canvas = activity.canvasView;
        activity.findViewById(R.id.rl_paint_color).performClick();
        Bitmap before = render(canvas);
        // The colour before the fill, which the polling waits to change away from.
        int white = before.getPixel(10, 10);
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(activity.paintColor, pixelOnceChanged(canvas, 10, 10, white));
        // The fill reaches (300, 340) in the same region, while (160, 179) keeps its earlier
        // colour, so the fill stopped at the region's edge.
        assertEquals(activity.paintColor, render(canvas).getPixel(300, 340));
        int centre = before.getPixel(160, 179);
        assertEquals(centre, render(canvas).getPixel(160, 179));

        shadowOf(activity).clickMenuItem(R.id.item_undo);
        // Undo and redo of a fill are also awaited by polling, as the fill itself is.
        assertEquals(white, pixelOnceChanged(canvas, 10, 10, activity.paintColor));
        shadowOf(activity).clickMenuItem(R.id.item_redo);
        assertEquals(activity.paintColor, pixelOnceChanged(canvas, 10, 10, white));

        // A second tap before the first fill runs, on the rectangle where the view shows it.
        PausedExecutorService fills = new PausedExecutorService();
        // From here on, AsyncTasks in this test queue on the paused executor instead of running,
        // so both taps are queued before either fill starts.
        ShadowPausedAsyncTask.overrideExecutor(fills);
        // Only ACTION_DOWN is sent, and no ACTION_UP, for either tap.
        touch(canvas, MotionEvent.ACTION_DOWN, 300, 340);
        touch(canvas, MotionEvent.ACTION_DOWN, 120, 115);
        // Runs the queued fills; the idle then delivers their results to the main thread.
        fills.runAll();
        Screens.idle();
        assertEquals(activity.paintColor, render(canvas).getPixel(160, 179));
        // Any dialog shown during the fills must be closed once both have finished.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void magicStampsNeedASetThenPlaceWithUndoAndRedo() {
        FinalActivity activity = open(3, 0, "coloring");
        CanvasView canvas = activity.canvasView;
        // The magic button shows a chooser of 7 sets; picking item 6 hides it and makes
        // butterflyImages the stamp set, the very same list object.
        activity.findViewById(R.id.rl_magic_color).performClick();
        assertEquals(View.VISIBLE, activity.magicView.getVisibility());
        assertEquals(7, activity.magicView.getAdapter().getCount());
        activity.magicView.performItemClick(null, 6, 6);
        assertEquals(View.GONE, activity.magicView.getVisibility());
        assertSame(activity.butterflyImages, activity.stampImages);

        Bitmap before = render(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
        touch(canvas, MotionEvent.ACTION_UP, 100, 100);
        assertNotEquals(before.getPixel(100, 100), render(canvas).getPixel(100, 100));
        // One tap places exactly one stamp.
        assertEquals(1, canvas.stampBitmaps.size());
        shadowOf(activity).clickMenuItem(R.id.item_undo);
        assertEquals(before.getPixel(100, 100), render(canvas).getPixel(100, 100));
        shadowOf(activity).clickMenuItem(R.id.item_redo);
        assertNotEquals(before.getPixel(100, 100), render(canvas).getPixel(100, 100));

        // After an undo, a stamp of another set draws with its own set; the eraser then draws.
        shadowOf(activity).clickMenuItem(R.id.item_undo);
        activity.findViewById(R.id.rl_magic_color).performClick();
        // Item 0 picks the set whose bitmap must then be first in stampBitmaps, so the undone
        // butterfly stamp no longer fills that slot.
        activity.magicView.performItemClick(null, 0, 0);
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
        render(canvas);
        assertTrue(FinalActivity.frameBitmaps.contains(canvas.stampBitmaps.get(0)));
        // rl_eraser also selects the eraser, whose stroke along y = 250 leaves black at (70, 250).
        activity.findViewById(R.id.rl_eraser).performClick();
        stroke(canvas, 20, 250, 120);
        assertEquals(Color.BLACK, render(canvas).getPixel(70, 250));
    }

    @Test
    public void pickedColourGoesToTheSelectedTool() {
        FinalActivity activity = open(2, 0, "coloring");
        CanvasView canvas = activity.canvasView;
        activity.findViewById(R.id.rl_color_color).performClick();
        // The idle lets the dialog's fragment transaction commit before the fragment list is read.
        Screens.idle();
        assertTrue(activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ColorPickerDialog));

        // Calls the dialog's callback directly; with the tool active at this point, the colour
        // goes to the stroke.
        activity.onColorSelected(0, Color.RED);
        assertEquals(Color.RED, canvas.getPaintStrokeColor());
        activity.findViewById(R.id.rl_marker_color).performClick();
        activity.onColorSelected(0, Color.GREEN);
        assertEquals(Color.GREEN, canvas.getPaintStrokeColor());
        // With the paint bucket selected, a picked colour updates both paintColor and the stroke
        // colour.
        activity.findViewById(R.id.rl_paint_color).performClick();
        activity.onColorSelected(0, Color.BLUE);
        assertEquals(Color.BLUE, activity.paintColor);
        assertEquals(Color.BLUE, canvas.getPaintStrokeColor());
    }

    @Test
    public void switcherTogglesTheDrawingAndColouringPanels() {
        FinalActivity activity = open(0, 1, "coloring");
        // Grid 1 in coloring mode opens on child 1; each switcher click flips between children 0
        // and 1.
        assertEquals(1, activity.viewSwitcher.getDisplayedChild());
        activity.findViewById(R.id.rl_switcher).performClick();
        assertEquals(0, activity.viewSwitcher.getDisplayedChild());
        activity.findViewById(R.id.rl_switcher).performClick();
        assertEquals(1, activity.viewSwitcher.getDisplayedChild());
    }

    @Test
    public void saveTakesTheNextIdThenOverwritesIt() throws InterruptedException {
        FinalActivity activity = open(0, 2, "drawing");
        // Id 0 is taken first, so the first save must take id 1 and bring the count to 2.
        FinalActivity.drawingStore.saveImage(0, new byte[]{1});
        shadowOf(activity).clickMenuItem(R.id.item_save);
        assertEquals(2, FinalActivity.drawingStore.getImageCount());
        stroke(activity.canvasView, 20, 30, 120);
        shadowOf(activity).clickMenuItem(R.id.item_save);
        // The second save, after a stroke, overwrites id 1, so the count stays 2 and the stored
        // bytes match the current rendering.
        assertEquals(2, FinalActivity.drawingStore.getImageCount());
        Bitmap saved = BitmapLoader.toBitmap(FinalActivity.drawingStore.loadImage(1));
        assertTrue(saved.sameAs(render(activity.canvasView)));
        // With the picture saved, back finishes the activity without any dialog click.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Thread.sleep(2100); // the saving spinner closes after 2 s
        Screens.idle();
    }

    @Test
    public void backWithNothingSavedAsks() {
        FinalActivity saving = open(0, 0, "drawing");
        // With nothing saved, back shows a dialog; its save button stores one image and finishes.
        saving.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_save).performClick();
        assertTrue(saving.isFinishing());
        assertEquals(1, FinalActivity.drawingStore.getImageCount());

        FinalActivity leaving = open(0, 0, "drawing");
        leaving.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_save).performClick();
        assertTrue(leaving.isFinishing());
        // The count stays 1: not saving adds nothing to the store the first instance saved into.
        assertEquals(1, FinalActivity.drawingStore.getImageCount());
    }

    @Test
    public void upArrowGoesBackAsTheBackKeyDoes() {
        FinalActivity activity = open(0, 0, "drawing");
        // The up arrow leads to the same save prompt as the back key.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_save).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsOnlineWithConsentAndHidesOffline() {
        // Offline with consent UNKNOWN, the banner stays hidden.
        assertEquals(View.GONE, open(0, 0, "drawing").adView.getVisibility());
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication())
                .setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        FinalActivity online = open(0, 0, "drawing", true);
        // Set back at once because the consent instance is shared across tests; the activity
        // already read it during open.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.UNKNOWN);
        assertEquals(View.VISIBLE, online.adView.getVisibility());
        // NON_PERSONALIZED consent must send the extra npa = "1" under the AdMobAdapter key.
        assertEquals("1", online.adView.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
