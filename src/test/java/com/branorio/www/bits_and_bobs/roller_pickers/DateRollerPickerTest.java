/*
 * Checks DateRollerPicker built from attributes for the years 1990 to 2100. It starts on today,
 * sets dates in both forms, wraps the year roller within the layout's years, and keeps the day
 * roller within the chosen month's length. Rollers are found by id and turned by dragging whole
 * item heights, and each check compares the picker's Date with every roller.
 */
package com.branorio.www.bits_and_bobs.roller_pickers;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.idleFor;
import static com.branorio.www.bits_and_bobs.TestSupport.layoutAndDraw;
import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;

import com.branorio.www.bits_and_bobs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DateRollerPickerTest {

    private DateRollerPicker mPicker;

    /**
     * The attributes a layout would give: years from 1990 up to, not including, 2100.
     */
    @Before
    public void inflate() {
        // Robolectric builds the attribute set that a layout inflater would pass.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.MinimumYear, "1990")
                .addAttribute(R.attr.MaximumYear, "2100")
                .build();
        mPicker = new DateRollerPicker(RuntimeEnvironment.getApplication(), attrs);
        layoutAndDraw(mPicker, 600, 300);
    }

    private RollerPicker roller(int id) {
        return (RollerPicker) mPicker.findViewById(id);
    }

    /**
     * Turns a roller by whole items as a finger does, upwards for the next ones, and lets it come
     * to rest.
     */
    private void turn(int id, int items) {
        RollerPicker roller = roller(id);
        // One item is one bitmap height, so whole steps come from whole heights. A negative count
        // drags down, to earlier items.
        float distance = items * roller.getBitmapHeight();
        drag(roller, 10, 200, 10, 200 - distance);
        // A second of main looper time lets the roller settle onto a whole item.
        idleFor(1000);
    }

    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTime();
    }

    private void assertShows(int year, int month, int day) {
        Calendar shown = new GregorianCalendar();
        shown.setTime(mPicker.getValue());
        assertEquals(year, shown.get(Calendar.YEAR));
        assertEquals(month, shown.get(Calendar.MONTH));
        assertEquals(day, shown.get(Calendar.DAY_OF_MONTH));
        assertEquals(day, ((NumberRollerPicker) roller(R.id.day_picker)).getValue());
        // The month roller shows names rather than numbers, so its scroll position is checked as
        // the Calendar month, counted from 0.
        assertEquals(month, (int) roller(R.id.month_picker).getScrollPosition());
        assertEquals(year, ((NumberRollerPicker) roller(R.id.year_picker)).getValue());
    }

    @Test
    public void itShowsTodayAndTheDateThatIsSet() {
        Calendar today = new GregorianCalendar();
        assertShows(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        mPicker.setValue(date(2012, Calendar.MARCH, 1));
        // The three-argument setValue takes the day, the month and the year in that order.
        mPicker.setValue(17, Calendar.AUGUST, 2019);
        assertShows(2019, Calendar.AUGUST, 17);
        mPicker.setValue(date(2024, Calendar.DECEMBER, 31));
        assertShows(2024, Calendar.DECEMBER, 31);
    }

    @Test
    public void theYearRollerKeepsToTheYearsOfTheLayout() {
        mPicker.setValue(date(1990, Calendar.MAY, 5));
        // With the range starting at 1990, one step back wraps to 2099, because the maximum of
        // 2100 is not included. One step on then wraps back to 1990.
        turn(R.id.year_picker, -1);
        assertShows(2099, Calendar.MAY, 5);
        turn(R.id.year_picker, 1);
        assertShows(1990, Calendar.MAY, 5);
        mPicker.setYear(1980);
        // A year outside the range leaves the roller where it was.
        assertEquals(1990, ((NumberRollerPicker) roller(R.id.year_picker)).getValue());
    }

    @Test
    public void aShorterMonthBringsTheDayWithinIt() {
        mPicker.setValue(date(2023, Calendar.JANUARY, 1));
        mPicker.setValue(31, Calendar.JANUARY, 2023);
        turn(R.id.month_picker, 1);
        // Moving from a 31-day January to February brings the day down to 28 in 2023 and to 29 in
        // the leap year 2024. The later turn to 2025 brings 29 down to 28.
        assertShows(2023, Calendar.FEBRUARY, 28);

        mPicker.setValue(date(2024, Calendar.JANUARY, 1));
        mPicker.setValue(31, Calendar.JANUARY, 2024);
        turn(R.id.month_picker, 1);
        assertShows(2024, Calendar.FEBRUARY, 29);
        turn(R.id.year_picker, 1);
        assertShows(2025, Calendar.FEBRUARY, 28);
    }

    @Test
    public void aDateThatIsSetGivesTheDayRollerItsMonthsRange() {
        mPicker.setValue(date(2028, Calendar.FEBRUARY, 29));
        // Setting a 31-day October after a 29-day February must widen the day roller's range
        // again, or the 31st could not be shown.
        mPicker.setValue(date(2025, Calendar.OCTOBER, 31));
        assertShows(2025, Calendar.OCTOBER, 31);

        mPicker.setValue(date(2023, Calendar.JANUARY, 15));
        mPicker.setValue(28, Calendar.FEBRUARY, 2023);
        turn(R.id.day_picker, 1);
        // The day roller's range is February's 28 days, so one step on from 28 wraps to 1.
        assertShows(2023, Calendar.FEBRUARY, 1);
        mPicker.setValue(31, Calendar.MARCH, 2024);
        // March 31 is reached through the three-argument setValue, which must also widen the range
        // from February's 28 days.
        assertShows(2024, Calendar.MARCH, 31);
    }
}
