/*
 * Checks ColorSlider in four ways. Touches along its bar pick hues, the bar is drawn again at a
 * new size, setColor reverses a touch, and the colour is kept in the view hierarchy's saved state.
 */
package com.branorio.www.bits_and_bobs.color_slider;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorSliderTest {

    private ColorSlider slider() {
        ColorSlider slider = new ColorSlider(RuntimeEnvironment.getApplication(), null);
        // The id lets saveHierarchyState keep the colour.
        slider.setId(1);
        // 600x100: a ball radius of 30 and a bar from x = 60 to 540.
        layoutAndDraw(slider, 600, 100);
        return slider;
    }

    @Test
    public void aTouchAlongTheBarPicksItsHue() {
        ColorSlider slider = slider();
        // x = 300 is halfway along the 480-pixel bar and gives cyan. x = 0 is left of the bar's
        // start at 60 and gives red, the hue at that start.
        drag(slider, 60, 50, 300, 50);
        assertEquals(Color.CYAN, slider.getColor());
        drag(slider, 300, 50, 0, 50);
        assertEquals(Color.RED, slider.getColor());
    }

    @Test
    public void theBarIsDrawnAgainAfterALayoutAtAnotherSize() {
        ColorSlider slider = slider();
        // 800x100: the bar runs from x = 60 to 740.
        assertEquals(255, Color.alpha(layoutAndDraw(slider, 800, 100).getPixel(400, 50)));
    }

    /**
     * One colour from each sixth of the bar, since each sixth takes its own branch.
     */
    @Test
    public void setColorOfAColourOnTheBarGivesItBack() {
        ColorSlider slider = slider();
        // From x = 60, the bar's 480 pixels split into sixths of 80 each, and each of these x
        // values falls in a different sixth.
        for (int x : new int[] {100, 180, 250, 330, 400, 480}) {
            drag(slider, x, 50, x, 50);
            int color = slider.getColor();
            // Touching the bar's start moves the colour away, so only setColor can bring it back.
            drag(slider, 60, 50, 60, 50);
            slider.setColor(color);
            assertEquals("at " + x, Integer.toHexString(color), Integer.toHexString(slider.getColor()));
        }
    }

    @Test
    public void theColourSurvivesSaveAndRestore() {
        ColorSlider slider = slider();
        slider.setColor(Color.BLUE);
        SparseArray<Parcelable> state = new SparseArray<>();
        slider.saveHierarchyState(state);
        ColorSlider restored = slider();
        // A fresh slider is not blue, so only the restore below can make it blue.
        assertNotEquals(Color.BLUE, restored.getColor());
        restored.restoreHierarchyState(state);
        assertEquals(Color.BLUE, restored.getColor());
    }
}
