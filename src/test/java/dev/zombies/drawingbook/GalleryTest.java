/*
 * Exercises the saved-work gallery and ImageDatabase under Robolectric. setUp installs a new store
 * as FinalActivity.drawingStore. The tests seed it with one solid 4×4 PNG per id, coloured from
 * COLORS, and open My work from the home screen. Pictures are told apart by their centre pixel,
 * which lets the tests follow a drawing through the grid, the preview dialog, deletion with
 * renumbering, editing and saving, and sharing through a cache file. The last test checks the
 * store's own rules for duplicate ids, missing ids and renumbering.
 */
package dev.zombies.drawingbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import dev.zombies.drawingbook.activities.ContentMainActivity;
import dev.zombies.drawingbook.activities.FinalActivity;
import dev.zombies.drawingbook.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * One colour per id, so save accepts at most four; a fifth would index past the array.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    private Context context;
    private ImageDatabase store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Cleared first, then set to a store on the application context, so the screens opened
        // here read the rows this test writes.
        FinalActivity.drawingStore = null;
        store = FinalActivity.drawingStore = new ImageDatabase(context);
    }

    /**
     * Encoded through BitmapLoader.toBytes, so bytes written here can be compared byte for byte
     * with what loadImage returns.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return BitmapLoader.toBytes(bitmap);
    }

    private void save(int count) {
        for (int i = 0; i < count; i++) {
            store.saveImage(i, png(COLORS[i]));
        }
    }

    private static int color(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Reads the bitmap behind the ImageView with this id inside view; a drawable that is not a
     * BitmapDrawable would fail the cast.
     */
    private static int shown(View view, int id) {
        return color(((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap());
    }

    /** My work, opened as the home screen's Work button opens it. */
    private ContentMainActivity openWork() {
        MainActivity main = Screens.start(MainActivity.class, new Intent(context, MainActivity.class), false);
        main.findViewById(R.id.btn_main_work).performClick();
        // Started with false as the last argument, like HomeTest's offline openings, so the Work
        // tap leads straight to the next intent.
        ContentMainActivity work = Screens.start(ContentMainActivity.class, Screens.next(main), false);
        Screens.idle();
        return work;
    }

    /** The grid's cell at the position, after the looper has laid the grid out. */
    private static View cell(ContentMainActivity work, int position) {
        // The GridView has no children until a layout pass runs on the looper, so getChildAt would
        // return null before it.
        Screens.idle();
        return ((GridView) work.findViewById(R.id.grid_view_save)).getChildAt(position);
    }

    private static void click(ContentMainActivity work, int position, int button) {
        cell(work, position).findViewById(button).performClick();
        Screens.idle();
    }

    /**
     * Either answer must close the dialog; only the yes button is expected to change the store.
     */
    private static void delete(ContentMainActivity work, int position, int button) {
        click(work, position, R.id.img_del);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(button).performClick();
        Screens.idle();
        assertFalse(ask.isShowing());
    }

    @Test
    public void savedDrawingsShowPreviewAndDeleteWithRenumbering() {
        save(4);
        ContentMainActivity work = openWork();
        GridView grid = work.findViewById(R.id.grid_view_save);
        View empty = work.findViewById(R.id.no_saved_work);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(COLORS[i], shown(cell(work, i), R.id.grid_item_save_image));
        }

        click(work, 2, R.id.img_preview);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals(COLORS[2], shown(preview.getWindow().getDecorView(), R.id.preview));

        delete(work, 1, R.id.btn_no_del);
        assertEquals(4, store.getImageCount());
        // Deleting id 1 moves ids 2 and 3 down by one, so store and grid now hold colours 0, 2 and
        // 3 at positions 0 to 2.
        delete(work, 1, R.id.btn_yes_del);
        assertEquals(3, store.getImageCount());
        assertEquals(3, grid.getChildCount());
        int[] left = {COLORS[0], COLORS[2], COLORS[3]};
        for (int i = 0; i < 3; i++) {
            assertEquals(left[i], color(BitmapLoader.toBitmap(store.loadImage(i))));
            assertEquals(left[i], shown(cell(work, i), R.id.grid_item_save_image));
        }
        // Id 3 no longer exists, and loadImage gives an empty array for it.
        assertEquals(0, store.loadImage(3).length);
        assertEquals(View.GONE, empty.getVisibility());

        // Position 0 is deleted three times, each time after renumbering, until the store is empty
        // and the empty view shows.
        for (int i = 0; i < 3; i++) {
            delete(work, 0, R.id.btn_yes_del);
        }
        assertEquals(0, store.getImageCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void editOpensTheDrawingAndSaveOverwritesIt() throws Exception {
        save(2);
        ContentMainActivity work = openWork();
        click(work, 1, R.id.img_edit);
        Intent edit = Screens.next(work);
        assertEquals(FinalActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the drawing's id under SavedImage.
        assertEquals(1, edit.getIntExtra("SavedImage", -1));

        FinalActivity drawing = Screens.start(FinalActivity.class, edit, false);
        Screens.idle();
        assertTrue(shadowOf(drawing).clickMenuItem(R.id.item_save));
        // The save spinner is closed from a thread after 2 s; let it close within this test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Nested and anonymous classes of FinalActivity are named after it followed by $,
            // which picks the spinner's thread out of all live threads.
            if (thread.getClass().getName().startsWith(FinalActivity.class.getName())) {
                thread.join();
            }
        }
        Screens.idle();
        // Still two rows: saving an edited drawing replaces id 1 instead of adding a third, and id
        // 0 keeps its exact bytes.
        assertEquals(2, store.getImageCount());
        assertArrayEquals(png(COLORS[0]), store.loadImage(0));
        Bitmap saved = BitmapLoader.toBitmap(store.loadImage(1));
        // The saved picture is the canvas rendered at its own width, with the opened drawing still
        // showing at its centre.
        assertEquals(drawing.findViewById(R.id.canvas).getWidth(), saved.getWidth());
        assertEquals(COLORS[1], color(saved));
    }

    @Test
    public void shareWritesTheCacheFileAndOpensAChooser() throws Exception {
        save(2);
        ContentMainActivity work = openWork();
        click(work, 1, R.id.img_share);
        // Sharing writes the picture to images/image.png under the cache directory before the
        // chooser opens.
        File file = new File(context.getCacheDir(), "images/image.png");
        assertEquals(COLORS[1], color(BitmapLoader.toBitmap(Files.readAllBytes(file.toPath()))));

        Intent chooser = shadowOf(work).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream Uri comes from the FileProvider authority, is repeated as the data and
        // carries a read grant so the chosen app can open it; reading it back through the content
        // resolver gives the same picture.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dev.nexus.drawingbook.fileprovider", uri.getAuthority());
        assertEquals(uri, send.getData());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(COLORS[1], color(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri))));
    }

    @Test
    public void storeKeepsEveryRowOfAnIdUntilDeleted() {
        // Two saves under id 0 keep two rows, so the count is 3 for only two distinct ids, and
        // loadImage(0) returns the first save.
        store.saveImage(0, png(COLORS[0]));
        store.saveImage(0, png(COLORS[1]));
        store.saveImage(2, png(COLORS[2]));
        assertEquals(3, store.getImageCount());
        assertArrayEquals(png(COLORS[0]), store.loadImage(0));
        assertEquals(0, store.loadImage(1).length);
        // A missing id yields an empty array, which toBitmap turns into null.
        assertNull(BitmapLoader.toBitmap(store.loadImage(1)));

        // Moving id 2 down touches one row; deleting id 0 removes both of its rows, leaving one.
        assertEquals(1, store.decrementImageId(2));
        assertArrayEquals(png(COLORS[2]), store.loadImage(1));
        assertEquals(2, store.deleteImage(0));
        assertEquals(0, store.loadImage(0).length);
        assertEquals(1, store.getImageCount());
    }
}
