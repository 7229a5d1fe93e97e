/*
 * Robolectric tests for static helpers in Utils, including one that returns the file descriptor of
 * a URI and must give null for a file that does not exist.
 */
package com.branorio.www.drawinggrid;

import static com.branorio.www.bits_and_bobs.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The rules that decoding rests on: sample sizes, and crops taken back through the EXIF rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void theSampleSizeIsTheLargestThatStillCoversTheTarget() {
        // Each case matches the larger of the two size ratios, rounded down to a power of two when
        // the last argument is true and never below 1: 4000/1000 = 4 gives 4, 3000/1000 = 3 gives
        // 2 or 3, and ratios of 0.5 give 1.
        assertEquals(4, Utils.getSampleSize(4000, 3000, 1000, 1000, true));
        assertEquals(2, Utils.getSampleSize(3000, 1000, 1000, 1000, true));
        assertEquals(3, Utils.getSampleSize(3000, 1000, 1000, 1000, false));
        assertEquals(1, Utils.getSampleSize(500, 2000, 1000, 4000, true));
    }

    @Test
    public void aCropOfTheTurnedPictureIsTakenBackToTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "picture.jpg");
        Uri uri = writePicture(file, 400, 200, Color.GRAY, Bitmap.CompressFormat.JPEG);
        Matrix matrix = new Matrix();
        Rect crop = new Rect();
        // With no orientation tag the crop maps straight to pixels: the left half of a 400 by 200
        // file is 200 wide, the matrix stays identity, and the call returns true.
        assertTrue(Utils.modifyMatrixAndRectFromExif(context, uri, 400, 200, matrix,
                new RectF(0, 0, .5f, 1), crop));
        assertEquals(new Rect(0, 0, 200, 200), crop);
        assertTrue(matrix.isIdentity());

        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Turned a quarter clockwise, the left half as shown is the bottom half of the file.
        assertFalse(Utils.modifyMatrixAndRectFromExif(context, uri, 400, 200, matrix,
                new RectF(0, 0, .5f, 1), crop));
        assertEquals(new Rect(0, 100, 400, 200), crop);

        assertNull(Utils.getFileDescriptor(context, Uri.fromFile(new File(file.getPath() + ".gone"))));
    }
}
