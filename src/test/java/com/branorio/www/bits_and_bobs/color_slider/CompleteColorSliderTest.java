package com.branorio.www.bits_and_bobs.color_slider;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CompleteColorSliderTest {

    private CompleteColorSlider slider() {
        CompleteColorSlider slider = new CompleteColorSlider(RuntimeEnvironment.getApplication(), null);
        // 600x300: a ball radius of 24, the panel above y = 189 and the saturation bar below.
        layoutAndDraw(slider, 600, 300);
        return slider;
    }

    @Test
    public void dragsOnThePanelAndTheSaturationBarChangeTheColour() {
        CompleteColorSlider slider = slider();
        int start = slider.getColor();
        drag(slider, 300, 100, 200, 60);
        int panel = slider.getColor();
        assertNotEquals(start, panel);
        drag(slider, 580, 280, 300, 280);
        int desaturated = slider.getColor();
        assertNotEquals(panel, desaturated);
        // Less saturation brings the channels closer together.
        assertTrue(spread(desaturated) < spread(panel));
    }

    private static int spread(int color) {
        return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)))
                - Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
    }

    @Test
    public void setColorFindsAColourItCanShow() {
        CompleteColorSlider source = slider();
        drag(source, 300, 100, 200, 60);
        int color = source.getColor();

        CompleteColorSlider slider = slider();
        assertTrue(slider.setColor(color));
        assertEquals(color, slider.getColor());
        // The search for this one branches so much that it takes minutes if it goes on again
        // from colours that it has already gone on from, and well under a second if not.
        int purple = Color.rgb(0x98, 0x01, 0xe7);
        long start = System.currentTimeMillis();
        assertTrue(slider.setColor(purple));
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(purple, slider.getColor());
        float[] saturation = new float[1];
        slider().setColor(color, new CompleteColorSlider.Callback() {
            @Override
            public void colorFound(float s) {
                saturation[0] = s;
            }
        });
        assertEquals(1, saturation[0], 0);
    }

    @Test
    public void itDrawsAgainWhenItsActivityComesBackAndARotationRestoresItsColour() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        CompleteColorSlider slider = slider();
        // Only a view with an id has its state saved.
        slider.setId(1);
        controller.get().setContentView(slider);
        drag(slider, 300, 100, 200, 60);
        drag(slider, 580, 280, 400, 280);
        int color = slider.getColor();

        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        layoutAndDraw(slider, 600, 300);
        assertEquals(color, slider.getColor());

        // A rotation makes a new slider, which takes the saved state.
        SparseArray<Parcelable> state = new SparseArray<>();
        slider.saveHierarchyState(state);
        CompleteColorSlider rotated = slider();
        rotated.setId(1);
        rotated.restoreHierarchyState(state);
        assertEquals(color, rotated.getColor());
    }
}
