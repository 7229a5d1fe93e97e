/*
 * Shows a string array, the month names from resources, as a scrolling roller of text bitmaps. The
 * base picker is supplied with the entry count, a bitmap size fitted to the longest text, and a
 * bitmap for each position. When scrolling stops, the listener gets the chosen string and its
 * index. The list and paint are filled in init before the base init runs.
 */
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
 * Contains a roller picker with months of the year.
 */
public class StringRollerPicker extends RollerPicker {
    private String[] mList;
    private Paint mTextPaint;
    private OnStringChangeListener mCallback;

    public StringRollerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mTextPaint = new Paint();

        // The text size is read from the DateRollerPicker attributes, so it shares the date
        // picker's android:textSize and defaults to 20 px.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateRollerPicker);

        try {
            mList = a.getResources().getStringArray(R.array.months);
            float textSize = a.getDimensionPixelSize(R.styleable.DateRollerPicker_android_textSize, 20);
            mTextPaint.setTextSize(textSize);
        } finally {
            a.recycle();
        }

        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setAntiAlias(true);

        super.init(context, attrs, defStyleAttr);
    }

    @Override
    protected int getCount() {
        return mList.length;
    }

    @Override
    protected Rect getBitmapSize() {
        return getTextBitmapSize(mTextPaint, mList);
    }

    @Override
    protected Bitmap getBitmap(int position) {
        return getTextBitmap(mTextPaint, mList[position], getBitmapWidth(), getBitmapHeight());
    }

    public String[] getList() {
        return mList;
    }

    public void setList(String[] newList) {
        mList = newList;
        requestLayout();

        resetScrollManager(true);
    }

    /**
     * The scroll position can be fractional and the cast drops the fraction, so 2.7 reads as index
     * 2.
     */
    public String getValue() {
        return mList[(int) getScrollPosition()];
    }

    @Override
    public void newPosition(double currentPosition) {
        invalidate();
    }

    @Override
    public void looped(int direction) {
        // Do Nothing
    }

    /**
     * With no listener set, the stop only redraws; in DateRollerPicker the index is passed on as
     * the Calendar month.
     */
    @Override
    public void stopped(int position) {
        setGestureActive(false);
        invalidate();

        if (mCallback != null) {
            mCallback.stringSelected(mList[position], position);
        }
    }

    /**
     * The bitmap size is measured from this paint, so a new size needs a layout pass.
     */
    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        requestLayout();
    }

    interface OnStringChangeListener {
        void stringSelected(String newString, int index);
    }

    public void setOnStringChangeListener(OnStringChangeListener callback) {
        mCallback = callback;
    }
}
