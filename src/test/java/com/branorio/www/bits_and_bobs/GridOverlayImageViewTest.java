/*
 * Checks with Robolectric that GridOverlayImageView centres a 5x5 grid over a shown picture, keeps
 * its row and column counts within limits, follows drags and pinches without leaving the picture,
 * and crops to the grid and back. Each test starts from the same picture and layout set up before
 * it. Grid positions and square widths are fractions of the picture, so a height fraction is twice
 * the matching width fraction on this 2:1 picture.
 */
package com.branorio.www.bits_and_bobs;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static com.branorio.www.bits_and_bobs.TestSupport.pinch;
import static com.branorio.www.bits_and_bobs.TestSupport.waitFor;
import static com.branorio.www.bits_and_bobs.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GridOverlayImageViewTest {

    private GridOverlayImageView mView;

    /**
     * A 300x150 picture shown 400x200 in a 400x400 view, with a centred 5x5 grid.
     */
    @Before
    public void showPicture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        mView = new GridOverlayImageView(RuntimeEnvironment.getApplication(), null);
        mView.setUri(writePicture(file, 300, 150, Color.GRAY, Bitmap.CompressFormat.PNG));
        layoutAndDraw(mView, 400, 400);
        // The draw rect is null or empty until the picture is shown, so the grid is reset only
        // after this wait.
        waitFor(() -> mView.getImageDrawRect() != null && !mView.getImageDrawRect().isEmpty());
        mView.resetGrid();
    }

    @Test
    public void theGridIsDrawnCentredOverThePicture() {
        assertEquals(5, mView.getRows());
        // Five columns take 5/12 of the width, so gridX sits 5/24 left of centre; a square 400/12
        // pixels high is a sixth of the 200 shown, so five rows take 5/6 and gridY sits 5/12 above
        // centre.
        assertEquals(1f / 12, mView.getSquareWidth(), 1e-6);
        assertEquals(.5f - 5f / 24, mView.getGridX(), 1e-6);
        assertEquals(.5f - 5f / 12, mView.getGridY(), 1e-6);
        Bitmap shown = layoutAndDraw(mView, 400, 400);
        // The picture spans the full 400 pixel width, so a fraction times 400 is a pixel column; y
        // 200, the middle of the view, lies on the picture.
        int left = Math.round(mView.getGridX() * 400);
        int orange = shown.getPixel(left, 200);
        assertTrue(Color.red(orange) > 200 && Color.blue(orange) < 80);
        assertEquals(Color.GRAY, shown.getPixel(left - 10, 200));
    }

    @Test
    public void rowsAndColumnsKeepTheirLimits() {
        // 150 pixels high hold seven rows of 20 pixel squares, and 300 wide fifteen columns.
        assertTrue(mView.addRow());
        assertTrue(mView.addRow());
        assertFalse(mView.addRow());
        // Ten passes take the columns from five up to fifteen.
        for (int cols = 6; cols <= 15; cols++) {
            assertTrue(mView.addColumn());
        }
        assertFalse(mView.addColumn());
        assertEquals(15, mView.getCols());
        assertEquals(20f / 300, mView.getSquareWidth(), 1e-6);
        assertTrue(mView.getGridX() >= 0);

        while (mView.removeRow()) {
        }
        // Removing stops at two rows and two columns, and from there a row can be added again.
        assertEquals(2, mView.getRows());
        while (mView.removeColumn()) {
        }
        assertEquals(2, mView.getCols());
        assertTrue(mView.addRow());
    }

    @Test
    public void theGridFollowsADragAndAPinchWithinThePicture() throws Exception {
        float gridX = mView.getGridX();
        drag(mView, 200, 200, 240, 200);
        // The picture is 400 pixels wide on screen, so a 40 pixel drag moves the grid by 40/400 of
        // the picture's width.
        assertEquals(gridX + 40f / 400, mView.getGridX(), 1e-3);
        // A drag far past the corner is held at the bottom and right edges of the picture.
        drag(mView, 200, 200, 1000, 1000);
        assertEquals(1 - 5 * mView.getSquareWidth(), mView.getGridX(), 1e-3);
        assertEquals(1 - 5 * mView.getSquareWidth() * 2, mView.getGridY(), 1e-3);

        // Spreading the fingers from 180 to 360 pixels apart grows the grid until it reaches that
        // limit; pinching back from 360 to 180 shrinks it.
        pinch(mView, 200, 200, 180, 360);
        // Five rows fill the height at most: a square is a fifth of the height, a tenth of the width.
        assertEquals(1f / 10, mView.getSquareWidth(), 1e-3);
        pinch(mView, 200, 200, 360, 180);
        assertTrue(mView.getSquareWidth() < .1f);
    }

    @Test
    public void cropNarrowsToTheGridAndUndoCropRestoresThePicture() throws Exception {
        float gridX = mView.getGridX();
        float gridY = mView.getGridY();
        mView.crop();
        RectF crop = mView.getCropRectF();
        // The crop is the grid's rectangle: 5/12 of 300 and 5/6 of 150 are both 125 pixels.
        assertEquals(gridX, crop.left, 1e-3);
        assertEquals(gridX + 5f / 12, crop.right, 1e-3);
        assertEquals(gridY, crop.top, 1e-3);
        assertEquals(gridY + 5f / 6, crop.bottom, 1e-3);
        assertEquals(0, mView.getGridX(), 0);
        waitFor(() -> mView.getImageDrawRect() != null);
        // The cropped part is square, so it fills the square view.
        assertEquals(400, mView.getImageDrawRect().height());

        mView.undoCrop();
        assertFalse(mView.isCropped());
        waitFor(() -> mView.getImageDrawRect().height() == 200);
        // Undoing brings back the 200 pixel high picture and the centred grid.
        assertEquals(.5f - 5f / 24, mView.getGridX(), 1e-6);
    }
}
