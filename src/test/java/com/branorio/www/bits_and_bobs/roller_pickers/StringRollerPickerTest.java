package com.branorio.www.bits_and_bobs.roller_pickers;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.fling;
import static com.branorio.www.bits_and_bobs.TestSupport.idleFor;
import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringRollerPickerTest {

    private String mSelected;
    private int mIndex = -1;

    @Test
    public void aDragSelectsAnotherMonthAndTheRollerWraps() {
        StringRollerPicker picker = new StringRollerPicker(RuntimeEnvironment.getApplication(), null);
        picker.init(RuntimeEnvironment.getApplication(), null, 0);
        picker.setOnStringChangeListener(new StringRollerPicker.OnStringChangeListener() {
            @Override
            public void stringSelected(String newString, int index) {
                mSelected = newString;
                mIndex = index;
            }
        });
        layoutAndDraw(picker, 200, 300);
        int item = picker.getBitmapHeight();

        // Dragging up brings the next month, and past December comes January.
        picker.setScrollPosition(10);
        drag(picker, 10, 200, 10, 200 - 2 * item);
        idleFor(1000);
        assertEquals(0, mIndex);
        assertEquals("January", mSelected);
        assertEquals("January", picker.getValue());

        // Part of an item rounds to the nearest whole one, here back the other way.
        drag(picker, 10, 100, 10, 100 + 1.6f * item);
        idleFor(1000);
        assertEquals("November", mSelected);
        assertEquals(10, mIndex);
        assertEquals("November", picker.getValue());

        // A fling goes on past where the finger let go, and still rests on a whole item.
        fling(picker, 10, 200, 10, 200 - item);
        double position = picker.getScrollPosition();
        idleFor(1000);
        assertEquals(picker.getScrollPosition(), Math.rint(picker.getScrollPosition()), 0);
        assertEquals(mIndex, (int) picker.getScrollPosition());
        assertTrue((mIndex - position + 12) % 12 >= 1);
    }
}
