package dev.zombies.drawingbook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts between a Bitmap and the PNG bytes kept in ImageDatabase.
 */
public class BitmapLoader {

    /**
     * Returns null when the bytes are not an image, for example the empty array loadImage gives
     * for a missing id.
     */
    public static Bitmap toBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // PNG is lossless, so quality 100 is only a formality.
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
