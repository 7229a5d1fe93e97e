/*
 * Checks that a SimpleGridView draws a picture from a file Uri fitted and centred in a 400x400
 * view, clears it on a null Uri, and shows the newer of two pictures when one arrives during a
 * decode. The picture appears only after background work, so each check polls with waitFor,
 * redrawing until the expected pixel shows.
 */
package com.branorio.www.bits_and_bobs;

import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static com.branorio.www.bits_and_bobs.TestSupport.waitFor;
import static com.branorio.www.bits_and_bobs.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SimpleGridViewTest {

    @Test
    public void setUriShowsThePictureFittedAndCentredAndNullClearsIt() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        SimpleGridView view = new SimpleGridView(RuntimeEnvironment.getApplication(), null);
        assertTrue(view.setUri(writePicture(file, 800, 400, Color.GRAY, Bitmap.CompressFormat.PNG)));
        layoutAndDraw(view, 400, 400);
        // The decode runs in the background, so the view is drawn again and again until the centre
        // of the picture's band is no longer transparent.
        waitFor(() -> Color.alpha(layoutAndDraw(view, 400, 400).getPixel(300, 200)) != 0);

        Bitmap shown = layoutAndDraw(view, 400, 400);
        // 800x400 scaled by one half is 400x200, centred from y = 100 to 300. The black quarter
        // becomes 100x50 at x 0 to 100, y 100 to 150, so these four pixels lie above the picture,
        // in the block, inside the picture and below it.
        assertEquals(0, Color.alpha(shown.getPixel(300, 90)));
        assertEquals(Color.BLACK, shown.getPixel(50, 110));
        assertEquals(Color.GRAY, shown.getPixel(300, 290));
        assertEquals(0, Color.alpha(shown.getPixel(300, 310)));

        // A null Uri makes setUri return false and leaves nothing drawn.
        assertFalse(view.setUri(null));
        assertEquals(0, Color.alpha(layoutAndDraw(view, 400, 400).getPixel(300, 200)));
    }

    @Test
    public void aPictureSetWhileTheLastOneIsDecodingIsShown() throws Exception {
        File grey = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grey.png");
        File red = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        SimpleGridView view = new SimpleGridView(RuntimeEnvironment.getApplication(), null);
        // A 2400x1800 picture takes long enough to decode for the red one to arrive while it runs.
        view.setUri(writePicture(grey, 2400, 1800, Color.GRAY, Bitmap.CompressFormat.PNG));
        waitFor(() -> Color.alpha(layoutAndDraw(view, 400, 400).getPixel(300, 200)) != 0);
        Uri redPicture = writePicture(red, 400, 300, Color.RED, Bitmap.CompressFormat.PNG);
        view.decodeBaseImage();
        // The new picture comes while the old one is being decoded.
        Thread.sleep(10);
        view.setUri(redPicture);
        // Red 400x300 fills the view's width from y = 50 to 350. The centre turns red only if the
        // grey decode's result does not replace the newer picture.
        waitFor(() -> layoutAndDraw(view, 400, 400).getPixel(300, 200) == Color.RED);
    }
}
