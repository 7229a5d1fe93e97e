package com.branorio.www.bits_and_bobs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the image views and sliders.
 */
public class Utils {

    /**
     * Uses the system display metrics, so it needs no Context and works in static initialisers.
     */
    public static int dpToPx(int dp) {
        // Rounded to the nearest pixel; e.g. 3 dp at density 1.5 is 4.5, giving 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Waits for a decode thread, if one was started, to end.
     */
    public static void join(Thread thread) {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // An interruption ends the wait, and the thread may still be running.
                e.printStackTrace();
            }
        }
    }

    /**
     * The rotation that turns the picture as stored into the picture as shown, about the centre
     * (0.5, 0.5): a rectangle given in fractions of one stays within 0..1 when mapped. A picture
     * without EXIF, or one that can't be read, gets the identity.
     */
    public static Matrix getMatrixFromExif(Context context, Uri uri) {
        Matrix matrix = new Matrix();
        int degrees = 0;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                try {
                    // Flips and transposes fall through and keep 0 degrees, like a missing tag.
                    switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL)) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degrees = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degrees = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degrees = 270;
                            break;
                    }
                } finally {
                    // Closed even when the EXIF read throws.
                    in.close();
                }
            }
        } catch (IOException e) {
            // Any read error leaves degrees at 0, so the identity is returned.
            Log.v("tag", "couldn't read the EXIF orientation");
        }
        matrix.setRotate(degrees, .5f, .5f);
        return matrix;
    }

    /**
     * The largest factor, at least 1, by which a width x height picture can be divided and still
     * cover the target at fit-centre scale, e.g. 4000x3000 for 1000x1000 gives 4. Decoders need a
     * power of two, so that is rounded down to one when powerOfTwo is true.
     */
    public static int getSampleSize(int width, int height, int targetWidth, int targetHeight,
                                    boolean powerOfTwo) {
        float factor = Math.max((float) width / targetWidth, (float) height / targetHeight);
        // Truncated, so the picture stays at least as large as the target; e.g. 2500x1000 for
        // 1000x1000 gives 2, and a picture smaller than the target gives 1.
        int sampleSize = Math.max(1, (int) factor);
        // Rounded down to a power of two, e.g. 6 becomes 4.
        return powerOfTwo ? Integer.highestOneBit(sampleSize) : sampleSize;
    }
}
