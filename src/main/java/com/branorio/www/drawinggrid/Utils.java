package com.branorio.www.drawinggrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's file, picture and intent helpers; dpToPx and getSampleSize come from the library's
 * Utils.
 */
public class Utils extends com.branorio.www.bits_and_bobs.Utils {

    /**
     * Holds the last descriptor opened, which the decoder may still read from; the one before it
     * is closed, since the decoders take their own copy of the file.
     */
    private static ParcelFileDescriptor sParcelFileDescriptor;

    /**
     * Opens the picture for reading; null when it can't be opened.
     */
    public static FileDescriptor getFileDescriptor(Context context, Uri uri) {
        try {
            // Closes the previous descriptor before the next is opened.
            if (sParcelFileDescriptor != null) {
                sParcelFileDescriptor.close();
            }
            sParcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (IOException e) {
            Log.v("tag", "couldn't open " + uri);
            return null;
        }
        // openFileDescriptor may return null as well as throw.
        return sParcelFileDescriptor == null ? null : sParcelFileDescriptor.getFileDescriptor();
    }

    /**
     * Puts the picture's EXIF rotation into matrix and turns crop, in fractions of the picture as
     * shown, into pixels of the width x height file in outCrop. Returns false when the rotation is
     * 90 or 270 degrees, where the shown width is the file's height.
     */
    public static boolean modifyMatrixAndRectFromExif(Context context, Uri uri, int width,
                                                      int height, Matrix matrix, RectF crop,
                                                      Rect outCrop) {
        // The rotation is about (0.5, 0.5), so it maps fractions to fractions.
        matrix.set(getMatrixFromExif(context, uri));
        // The inverse rotation takes the shown fractions back to fractions of the file.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF fileCrop = new RectF(crop);
        inverse.mapRect(fileCrop);
        // Fractions become pixels of the file; e.g. a left of 0.25 on a 300 px wide file is 75.
        outCrop.set(Math.round(fileCrop.left * width), Math.round(fileCrop.top * height),
                Math.round(fileCrop.right * width), Math.round(fileCrop.bottom * height));
        // A quarter turn leaves no scale on the x axis.
        float[] values = new float[9];
        matrix.getValues(values);
        // Scale X is 1 or -1 for 0 or 180 degrees and about 0 for a quarter turn; comparing with
        // 0.5 ignores float error.
        return Math.abs(values[Matrix.MSCALE_X]) > .5f;
    }

    /**
     * A mutable copy of the bitmap, which is recycled; a mutable bitmap is returned as it is.
     */
    public static Bitmap convertToMutable(Bitmap bitmap) {
        if (bitmap.isMutable()) {
            return bitmap;
        }
        // The passed bitmap is recycled below, so callers use only the returned one.
        Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
        return mutable;
    }

    public static void writeToFile(Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
            } finally {
                // Closed even when compressing throws.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the media scanner add the file, so the gallery shows it.
     */
    public static void insertMediaEntry(Context context, File file) {
        // The type matches the PNG that writeToFile writes; no callback is wanted.
        MediaScannerConnection.scanFile(context, new String[] {file.getPath()},
                new String[] {"image/png"}, null);
    }

    public static void startActivityToView(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        activity.startActivity(intent);
    }
}
