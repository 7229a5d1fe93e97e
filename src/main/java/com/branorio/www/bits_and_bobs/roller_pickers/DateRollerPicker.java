package com.branorio.www.bits_and_bobs.roller_pickers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.branorio.www.bits_and_bobs.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date selector using 3 roller pickers for day, month and year.
 */
public class DateRollerPicker extends LinearLayout {
    private Calendar mCalendar;

    private NumberRollerPicker mDayPicker;
    private StringRollerPicker mMonthPicker;
    private NumberRollerPicker mYearPicker;

    private int mTextSize;
    private int mMinimumYear;
    private int mMaximumYear;

    public DateRollerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateRollerPicker);

        try {
            mMinimumYear = a.getInt(R.styleable.DateRollerPicker_MinimumYear, 1900);
            mMaximumYear = a.getInt(R.styleable.DateRollerPicker_MaximumYear, 2100);
            mTextSize = a.getDimensionPixelSize(R.styleable.DateRollerPicker_android_textSize, 20);
        } finally {
            a.recycle();
        }

        View.inflate(context, R.layout.view_date_roller_picker, this);

        mDayPicker = (NumberRollerPicker) findViewById(R.id.day_picker);
        mDayPicker.init(context, attrs, 0);
        mDayPicker.setMin(1);
        mDayPicker.setOnNumberChangeListener(new NumberRollerPicker.OnNumberChangeListener() {
            @Override
            public void numberSelected(int newNumber) {
                mCalendar.set(Calendar.DAY_OF_MONTH, newNumber);
            }

            @Override
            public void looped(int direction) {
                // Do nothing
            }
        });

        mYearPicker = (NumberRollerPicker) findViewById(R.id.year_picker);
        mYearPicker.init(context, attrs, 0);
        mYearPicker.setMin(mMinimumYear);
        mYearPicker.setMax(mMaximumYear);
        mYearPicker.setOnNumberChangeListener(new NumberRollerPicker.OnNumberChangeListener() {
            @Override
            public void numberSelected(int newNumber) {
                // The month is read before the year changes, so the same month is enforced against
                // the new year's length, e.g. February of a leap year gets 29 days.
                int currentMonth = mCalendar.get(Calendar.MONTH);

                mCalendar.set(Calendar.YEAR, newNumber);
                enforceMaxDayOfMonth(currentMonth);
            }

            @Override
            public void looped(int direction) {
                // Do nothing
            }
        });

        // The calendar is created only after both number listeners are attached, so those
        // listeners must not fire before this line.
        mCalendar = new GregorianCalendar();

        mMonthPicker = (StringRollerPicker) findViewById(R.id.month_picker);
        mMonthPicker.init(context, attrs, 0);
        mMonthPicker.setOnStringChangeListener(new StringRollerPicker.OnStringChangeListener() {
            @Override
            public void stringSelected(String newString, int index) {
                enforceMaxDayOfMonth(index);
            }
        });

        // A null date keeps the calendar's current time, so the pickers start on today.
        setValue(null); //sets current day/month/year
        enforceMaxDayOfMonth(mCalendar.get(Calendar.MONTH));
    }

    /**
     * Enforces maximum day of the month. Ensures days 31, 30 and 29 do not show when being set for
     * month with a maximum of 28 days.
     *
     * @param monthToEnforce Calendar month to check. For example, February would be
     *                      Calendar.FEBRUARY.
     */
    private void enforceMaxDayOfMonth(int monthToEnforce) {
        // A separate calendar is used to measure the month length so the shown date is not changed
        // while it is measured.
        Calendar tempCal = new GregorianCalendar();
        tempCal.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR));
        tempCal.set(Calendar.MONTH, monthToEnforce);
        tempCal.set(Calendar.DAY_OF_MONTH, 1);
        int days = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // The day picker's maximum is set one above the month's last day, e.g. 29 for a 28-day
        // February.
        mDayPicker.setMax(days + 1);
        // The day is written before the month so the calendar does not roll over; setting February
        // while the day is still 31 would otherwise move into March.
        mCalendar.set(Calendar.DAY_OF_MONTH, mDayPicker.getValue());
        mCalendar.set(Calendar.MONTH, monthToEnforce);
    }

    public void setDay(int day) {
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        mDayPicker.setValue(day);
    }

    public void setMonth(int month) {
        mCalendar.set(Calendar.MONTH, month);
        // The month index is used directly as the picker position, so the month list must be in
        // calendar order starting at January.
        mMonthPicker.setScrollPosition(month); //Calendar months start at 0, like the picker positions
    }

    public void setYear(int year) {
        mCalendar.set(Calendar.YEAR, year);
        mYearPicker.setValue(year);
    }

    /**
     * Sets a new date/time
     * @param month Calendar month to set. For example, February would be Calendar.FEBRUARY.
     */
    public void setValue(int day, int month, int year) {

        // Each setter updates the calendar on its own; the rollers are then set again from the
        // whole date, so the day roller takes the new month's range.
        setDay(day);
        setMonth(month);
        setYear(year);
        setValue(null);
    }

    public void setValue(Date date) {
        if (date != null) {
            mCalendar.setTime(date);
        }
        
        // The day roller takes the month's range before the day is put on it, so the day is not
        // cut to the previous month's length.
        mDayPicker.setMax(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 1);
        // Setting the pickers does not go through their listeners, so the month limit is enforced
        // explicitly afterwards.
        mDayPicker.setValue(mCalendar.get(Calendar.DAY_OF_MONTH));
        mMonthPicker.setScrollPosition(mCalendar.get(Calendar.MONTH));
        mYearPicker.setValue(mCalendar.get(Calendar.YEAR));

        enforceMaxDayOfMonth(mCalendar.get(Calendar.MONTH));
    }

    public Date getValue() {
        return mCalendar.getTime();
    }
}
