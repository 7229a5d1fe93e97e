package com.branorio.www.bits_and_bobs.roller_pickers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.branorio.www.bits_and_bobs.R;

/**
 * Contains a roller picker with the whole numbers from a minimum up to, not including, a maximum.
 */
public class NumberRollerPicker extends RollerPicker {
    private int mMin = 0;
    /**
     * Exclusive, and unbounded until set, so a value can be set before its range is known.
     */
    private int mMax = Integer.MAX_VALUE;
    private Paint mTextPaint;
    private OnNumberChangeListener mCallback;

    public NumberRollerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setAntiAlias(true);

        // Text size comes from android:textSize, 20 px when not given.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateRollerPicker);
        try {
            mTextPaint.setTextSize(a.getDimensionPixelSize(
                    R.styleable.DateRollerPicker_android_textSize, 20));
        } finally {
            a.recycle();
        }

        // Last, since the base init measures the items with the paint set up above.
        super.init(context, attrs, defStyleAttr);
    }

    @Override
    protected int getCount() {
        // At least one item, so the roller still has a place while the maximum is below the
        // minimum.
        return Math.max(1, mMax - mMin);
    }

    @Override
    protected Rect getBitmapSize() {
        // The numbers with the most digits are the widest, and they sit at the ends of the range.
        return getTextBitmapSize(mTextPaint,
                new String[] {String.valueOf(mMin), String.valueOf(mMax - 1)});
    }

    @Override
    protected Bitmap getBitmap(int position) {
        // Position 0 is the minimum.
        return getTextBitmap(mTextPaint, String.valueOf(mMin + position), getBitmapWidth(),
                getBitmapHeight());
    }

    public void setMin(int min) {
        setRange(min, mMax);
    }

    public void setMax(int max) {
        setRange(mMin, max);
    }

    /**
     * A value outside the new range is brought to its nearest end.
     */
    private void setRange(int min, int max) {
        // Read before the range changes, since getValue depends on the old minimum.
        int value = getValue();
        mMin = min;
        mMax = max;
        // Restarts at the first item; it also ends any gesture, so the setValue below is not
        // ignored.
        resetScrollManager(false);
        requestLayout();
        setValue(value);
    }

    public void setValue(int value) {
        // Clamped to the range, then made relative to the minimum; e.g. min 1, max 13 and value 20
        // give position 11, which shows 12.
        setScrollPosition(Math.max(mMin, Math.min(mMax - 1, value)) - mMin);
    }

    public int getValue() {
        // Truncated, so while the roller is between items this is the item at or above the middle.
        return mMin + (int) getScrollPosition();
    }

    @Override
    public void newPosition(double currentPosition) {
        invalidate();
    }

    @Override
    public void looped(int direction) {
        if (mCallback != null) {
            // direction is -1 when the roller wrapped below the first item, and 1 when it wrapped
            // past the last.
            mCallback.looped(direction);
        }
    }

    @Override
    public void stopped(int position) {
        // As in StringRollerPicker, the gesture ends before the listener runs.
        setGestureActive(false);
        invalidate();

        if (mCallback != null) {
            // position is a whole item index, so this is one of the numbers in the range.
            mCallback.numberSelected(mMin + position);
        }
    }

    interface OnNumberChangeListener {
        void numberSelected(int newNumber);

        void looped(int direction);
    }

    public void setOnNumberChangeListener(OnNumberChangeListener callback) {
        mCallback = callback;
    }
}
