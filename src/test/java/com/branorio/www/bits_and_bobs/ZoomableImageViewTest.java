/*
 * Checks ZoomableImageView with a 1600x1200 grey picture. It covers the fitted draw rect, pinch
 * zoom and drag limits, and a sharper tile for the visible part when zoomed in. It also checks
 * that the newer of two pictures wins a race with a decode, that crops reach a BitmapReceiver at
 * full resolution, and that state survives saveHierarchyState. Results come from the draw rect
 * accessor, fresh 400x400 draws, and private fields read by reflection.
 */
package com.branorio.www.bits_and_bobs;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static com.branorio.www.bits_and_bobs.TestSupport.pinch;
import static com.branorio.www.bits_and_bobs.TestSupport.waitFor;
import static com.branorio.www.bits_and_bobs.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {

    /**
     * showPicture sets mUri and mView afresh before each test.
     */
    private Uri mUri;
    private ZoomableImageView mView;

    /**
     * A 1600x1200 picture in a 400x400 view: fitted at 400x300, decoded a quarter of its size.
     */
    @Before
    public void showPicture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        mUri = writePicture(file, 1600, 1200, Color.GRAY, Bitmap.CompressFormat.PNG);
        mView = new ZoomableImageView(RuntimeEnvironment.getApplication(), null);
        // Without an id the view's state would not be saved by saveHierarchyState.
        mView.setId(1);
        mView.setUri(mUri);
        layoutAndDraw(mView, 400, 400);
        // The draw rect stays empty until the base image has been decoded in the background.
        waitFor(() -> !mView.getImageDrawRect().isEmpty());
        layoutAndDraw(mView, 400, 400);
    }

    @Test
    public void setUriShowsThePictureFittedAndCentred() {
        // 1600x1200 scaled by a quarter is 400x300, centred from y = 50 to 350. The black block
        // becomes 100x75 at x 0 to 100, y 50 to 125.
        assertEquals(new Rect(0, 50, 400, 350), mView.getImageDrawRect());
        Bitmap shown = layoutAndDraw(mView, 400, 400);
        assertEquals(0, Color.alpha(shown.getPixel(200, 40)));
        assertEquals(Color.BLACK, shown.getPixel(50, 80));
        assertEquals(Color.GRAY, shown.getPixel(300, 300));
        // The full width is the file's 1600, not the 400 pixels of the decoded base.
        assertEquals(1600, mView.getFullImageWidth());
    }

    @Test
    public void aPinchZoomsAndADragPansWithinLimits() throws Exception {
        pinch(mView, 200, 200, 180, 360);
        Rect zoomed = new Rect(mView.getImageDrawRect());
        assertTrue(zoomed.width() > 400);
        // The tolerance of .02 allows for rounding the scaled sides to whole pixels.
        assertEquals(4f / 3, (float) zoomed.width() / zoomed.height(), .02f);
        // Once zoomed past the view's width, the picture covers the view from edge to edge.
        assertTrue(zoomed.left <= 0 && zoomed.right >= 400);

        drag(mView, 200, 200, 230, 200);
        // A 30-pixel drag to the right moves the left edge by 30, but never past 0, where the
        // picture's edge meets the view's.
        assertEquals(Math.min(0, zoomed.left + 30), mView.getImageDrawRect().left);
        drag(mView, 200, 200, 2000, 200);
        assertEquals(0, mView.getImageDrawRect().left);

        // Zooming out past the fitted size snaps back to it.
        pinch(mView, 200, 200, 360, 180);
        // The two pinches that halve the span undo more than the one pinch in, so the scale falls
        // below fitted and snaps back to it.
        pinch(mView, 200, 200, 360, 180);
        assertEquals(new Rect(0, 50, 400, 350), mView.getImageDrawRect());
        // Zooming in stops at twice the full size.
        for (int i = 0; i < 8; i++) {
            pinch(mView, 200, 200, 180, 360);
        }
        // Eight doublings from the fitted 400 would reach 102400 wide. The width stops at 3200,
        // twice the file's 1600.
        assertEquals(3200, mView.getImageDrawRect().width());
    }

    @Test
    public void zoomedInASharperTileOfTheVisiblePartIsDecoded() throws Exception {
        pinch(mView, 200, 200, 180, 360);
        pinch(mView, 200, 200, 180, 360);
        layoutAndDraw(mView, 400, 400);
        // The tile is decoded in the background after the draw, so the private mTile field is
        // polled through reflection.
        waitFor(() -> ReflectionHelpers.getField(mView, "mTile") != null);
        Bitmap tile = ReflectionHelpers.getField(mView, "mTile");
        Rect shown = mView.getImageDrawRect();
        // The base bitmap has 400 pixels across the whole width; the tile has about as many
        // across the visible part alone.
        assertTrue(tile.getWidth() > 400 * 400 / shown.width());
    }

    @Test
    public void aPictureSetWhileTheLastOneIsDecodingIsShown() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        Uri red = writePicture(file, 400, 300, Color.RED, Bitmap.CompressFormat.PNG);
        // A decode of the base image starts here, and the short sleep lets it get under way before
        // the red picture is set.
        mView.decodeBaseImage();
        // The new picture comes while the old one is being decoded.
        Thread.sleep(10);
        mView.setUri(red);
        // Red 400x300 fitted in 400x400 fills y 50 to 350. The centre turns red only if the
        // earlier decode does not overwrite the newer picture.
        waitFor(() -> layoutAndDraw(mView, 400, 400).getPixel(300, 200) == Color.RED);
    }

    @Test
    public void getBitmapHandsOverTheCropAtFullResolution() throws Exception {
        // The crop rect holds fractions of the picture. Here it is the bottom-right quarter: 800
        // to 1600 across and 600 to 1200 down in file pixels.
        mView.getCropRectF().set(.5f, .5f, 1, 1);
        AtomicReference<Bitmap> received = new AtomicReference<>();
        mView.getBitmap(new ZoomableImageView.BitmapReceiver() {
            @Override
            public void assignBitmap(Bitmap b, android.graphics.RectF region) {
                received.set(b);
            }
        });
        // The receiver is called later, so the wait polls until a bitmap has arrived.
        waitFor(() -> received.get() != null);
        assertEquals(800, received.get().getWidth());
        assertEquals(600, received.get().getHeight());
        // The black block ends at (400, 300) in the file, so the crop's corner at (800, 600) is
        // grey.
        assertEquals(Color.GRAY, received.get().getPixel(0, 0));
    }

    @Test
    public void theStateSurvivesSaveAndRestore() throws Exception {
        pinch(mView, 200, 200, 180, 360);
        mView.getCropRectF().set(0, 0, .5f, .5f);
        Rect zoomed = new Rect(mView.getImageDrawRect());
        SparseArray<Parcelable> state = new SparseArray<>();
        // The state is stored under the view's id 1, so the restored view needs the same id to
        // find it.
        mView.saveHierarchyState(state);

        ZoomableImageView restored = new ZoomableImageView(RuntimeEnvironment.getApplication(), null);
        restored.setId(1);
        restored.restoreHierarchyState(state);
        assertEquals(mUri, restored.getUri());
        // The restored view has had no layout and no decode, yet it gives back the uri, zoomed
        // rect, crop flag and file width from the saved state.
        assertEquals(zoomed, restored.getImageDrawRect());
        assertTrue(restored.isCropped());
        assertEquals(1600, restored.getFullImageFileWidth());
    }
}
