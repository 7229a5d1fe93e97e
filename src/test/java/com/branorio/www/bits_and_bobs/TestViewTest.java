/*
 * Checks TestView in three ways. Pinches move its scale between the fitted size and the picture's
 * full size. A picture set before the first layout still shows. Repeated, missing and replaced
 * pictures neither leak file descriptors nor crash a thread. Pixels are read from a fresh 400x400
 * draw each time, and waits poll while background decodes finish.
 */
package com.branorio.www.bits_and_bobs;

import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static com.branorio.www.bits_and_bobs.TestSupport.pinch;
import static com.branorio.www.bits_and_bobs.TestSupport.waitFor;
import static com.branorio.www.bits_and_bobs.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TestViewTest {

    @Test
    public void aPinchZoomsBetweenTheFittedAndTheFullSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        TestView view = new TestView(RuntimeEnvironment.getApplication());
        // Here the view is laid out before setUri; the second test sets the picture first.
        layoutAndDraw(view, 400, 400);
        view.setUri(writePicture(file, 800, 400, Color.GRAY, Bitmap.CompressFormat.PNG));
        waitFor(() -> Color.alpha(layoutAndDraw(view, 400, 400).getPixel(300, 200)) != 0);

        // Fitted: 400x200 in the middle, the black quarter at the top left.
        Bitmap shown = layoutAndDraw(view, 400, 400);
        // 800x400 fitted is 400x200 from y = 100 to 300, so y = 50 is above it, and (50, 110) lies
        // in the 100x50 black block.
        assertEquals(0, Color.alpha(shown.getPixel(300, 50)));
        assertEquals(Color.BLACK, shown.getPixel(50, 110));

        // At full size the picture is 800x400 about the same centre: it fills the view and the
        // black quarter has gone past the left edge.
        for (int i = 0; i < 3; i++) {
            // Each pinch doubles the span between the fingers about the view's centre. Three
            // doublings are more than the one needed to go from fitted (400 wide) to full size
            // (800 wide).
            pinch(view, 200, 200, 180, 360);
        }
        shown = layoutAndDraw(view, 400, 400);
        assertEquals(Color.GRAY, shown.getPixel(300, 50));
        // At 800x400 about (200, 200), the picture spans x -200 to 600 and y 0 to 400, and the
        // 200x100 black block lies at x -200 to 0.
        assertEquals(Color.GRAY, shown.getPixel(10, 110));

        for (int i = 0; i < 3; i++) {
            pinch(view, 200, 200, 360, 180);
        }
        // Three pinches that halve the span bring the picture back to its fitted band, so y = 50
        // is empty again.
        assertEquals(0, Color.alpha(layoutAndDraw(view, 400, 400).getPixel(300, 50)));
    }

    /**
     * Each decode opens the file: a descriptor left open at each would show in the process's
     * count of open files.
     */
    @Test
    public void aPictureSetBeforeLayoutShowsAndDecodesCloseTheirFilesAndSkipAMissingOne() throws Exception {
        File grey = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grey.png");
        File red = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        Uri redPicture = writePicture(red, 800, 400, Color.RED, Bitmap.CompressFormat.PNG);
        TestView view = new TestView(RuntimeEnvironment.getApplication());
        view.setUri(writePicture(grey, 800, 400, Color.GRAY, Bitmap.CompressFormat.PNG));
        // Any decode that setUri starts has ended before the first layout.
        Thread.sleep(200);
        waitFor(() -> layoutAndDraw(view, 400, 400).getPixel(300, 200) == Color.GRAY);

        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background decode thread would not fail the test by itself, so the
        // default handler records it for the check below. The finally block puts the old handler
        // back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // On Linux, /proc/self/fd lists this process's open descriptors; this count is the
            // baseline.
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; i++) {
                view.setUri(Uri.fromFile(grey));
            }
            // A Uri to a file that does not exist must be skipped without a crash, and the red
            // picture set after it must still show.
            view.setUri(Uri.fromFile(new File("/missing.png")));
            view.setUri(redPicture);
            waitFor(() -> layoutAndDraw(view, 400, 400).getPixel(300, 200) == Color.RED);
            // Twenty-one decodes that each left a descriptor open would go past the margin of 10
            // kept for descriptors opened elsewhere meanwhile.
            assertTrue(new File("/proc/self/fd").list().length < open + 10);
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
