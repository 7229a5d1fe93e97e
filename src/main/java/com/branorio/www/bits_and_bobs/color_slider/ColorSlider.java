/*
 * Draws a hue slider: a rounded bar filled with a spectrum, and a ball filled with the color at
 * the current position. The spectrum is computed once in the constructor as a one-pixel-high
 * bitmap. On layout it is masked into a rounded bar sized to the view, and onDraw stretches that
 * bar into place and positions the ball from mPosition, a fraction from 0 to 1. Touches and
 * setColor both write mPosition; setColor does so by inverting the cosine formula that getColor
 * uses. Saved state keeps only the color int, which restore turns back into a position.
 */
package com.branorio.www.bits_and_bobs.color_slider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.branorio.www.bits_and_bobs.Utils;

public class ColorSlider extends View {

    /**
     * Number of spectrum samples (1531), one per pixel of the one-row mColorBitmap.
     */
    static final int COLOR_ARRAY_LENGTH = 255 * 5 + 256;
    private static final int IDEAL_WIDTH = Utils.dpToPx(600);
    private static final int IDEAL_HEIGHT = Utils.dpToPx(100);
    /**
     * Fraction along the bar from 0 to 1; 0 gives pure red.
     */
    private float mPosition = 0;
    private Paint mBallPaint = new Paint();
    private Paint mBarPaint;
    private Bitmap mColorBitmap;
    private int mBallRadius;
    private Rect mInitDest;
    private RectF mInitDestF;
    private RectF mFinalDest;
    private int mBarLength;
    private int mBarThickness;
    private Bitmap mRoundedBitmap;


    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBallPaint.setStyle(Paint.Style.FILL);
        mBallPaint.setAntiAlias(true);
        mBarPaint = new Paint();
        mBarPaint.setAntiAlias(true);
        mColorBitmap = Bitmap.createBitmap(getColors(), COLOR_ARRAY_LENGTH, 1, Bitmap.Config.ARGB_8888);
        mInitDest = new Rect();
        mInitDestF = new RectF();
        mFinalDest = new RectF();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                width = IDEAL_WIDTH;
                break;
            case MeasureSpec.AT_MOST:
                break;
            case MeasureSpec.EXACTLY:
                break;
        }
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                height = IDEAL_HEIGHT;
                break;
            case MeasureSpec.AT_MOST:
                height = height >= IDEAL_HEIGHT ? IDEAL_HEIGHT : height;
                break;
            case MeasureSpec.EXACTLY:
                break;
        }
        this.setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left, height = bottom - top;
        if (changed) {
            // For a 1000 x 200 view: radius min(50, 60) = 50, thickness min(30, 36) = 30, bar
            // length 1000 - 200 = 800, and the bar spans x 100 to 900.
            mBallRadius = (int) Math.min(width * 0.05f, height * 0.3f);
            mBarThickness = (int) Math.min(width * 0.03f, height * 0.18f);
            // A margin of two radii on each side keeps the ball inside the view at either end of
            // the bar.
            mBarLength = width - (mBallRadius * 4);
            mFinalDest.set(mBallRadius * 2, height / 2 - mBarThickness / 2f
                    , getWidth() - mBallRadius * 2, height / 2 + mBarThickness / 2f);
            // The bar at the origin, used to draw into a bitmap of exactly its own size.
            mInitDest.set(0, 0, mBarLength, mBarThickness);
            mInitDestF.set(mInitDest);
            buildBarBitmap();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mRoundedBitmap, null, mFinalDest, null);
        int xPos = (int) (mBallRadius * 2 + (mPosition * mBarLength));
        int yPos = (int) (0.5 * getHeight());
        mBallPaint.setColor(getColor(mPosition));
        canvas.drawCircle(xPos, yPos, mBallRadius, mBallPaint);
        super.onDraw(canvas);
    }


    /**
     * Sample k uses position k / 1531, so the last sample falls just short of 1, where the wave
     * returns to red.
     */
    private int[] getColors() {
        int[] pixels = new int[COLOR_ARRAY_LENGTH];
        for (int x = 0; x < COLOR_ARRAY_LENGTH; x++) {
            pixels[x] = getColor(x / (float) COLOR_ARRAY_LENGTH);
        }
        return pixels;
    }


    private void buildBarBitmap() {
        // The previous bar bitmap is recycled before a new one is made for the new size.
        if (mRoundedBitmap != null && !mRoundedBitmap.isRecycled()) {
            mRoundedBitmap.recycle();
        }
        mRoundedBitmap = Bitmap.createBitmap(mBarLength, mBarThickness, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mRoundedBitmap);
        // The rounded rect is the mask: SRC_IN then keeps spectrum pixels only where this shape
        // was drawn. The paint still holds SRC_IN from the last build, so that is cleared first.
        mBarPaint.setXfermode(null);
        canvas.drawRoundRect(mInitDestF, mBarThickness / 2f, mBarThickness / 2f, mBarPaint);
        mBarPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mColorBitmap, null, mInitDest, mBarPaint);
    }


    public int getColor() {
        return getColor(mPosition);
    }


    /**
     * Position 0 gives red 255 (1.5 clamped to 1), green 0 and blue 0. Position 1/6 gives red and
     * green at cos(±π/3) + .5 = 1, and blue at cos(-π) + .5 < 0, so yellow (255, 255, 0).
     */
    private int getColor(float position) {
        // each channel follows a cosine wave, shifted by a third of a turn from the previous one
        double twoPi = 2 * Math.PI;

        int red = (int) Math.round(255 * Math.max(0, Math.min(1, Math.cos(position * twoPi) + .5)));
        int green = (int) Math.round(255 * Math.max(0, Math.min(1, Math.cos((position - 1.0f / 3.0f) * twoPi) + .5)));
        int blue = (int) Math.round(255 * Math.max(0, Math.min(1, Math.cos((position - 2.0f / 3.0f) * twoPi) + .5)));
        return Color.rgb(red, green, blue);
    }


    /**
     * Only colors lying on getColor's wave map back exactly. Yellow has r = 1 and b = 0, so t = g
     * = 1 and position = -acos(.5) / 2π + 1/3 = 1/3 - 1/6 = 1/6, matching getColor.
     */
    public void setColor(int color) {
        float r = (float) Color.red(color) / 255, g = (float) Color.green(color) / 255, b = (float) Color.blue(color) / 255;
        float t = r;
        int inverse = 1;
        float base = 0;

        // pick the channel that is not saturated or zero and the segment of the spectrum it lies in
        if (r == 1) {
            if (b == 0) {
                inverse = -1;
                t = g;
                base = 1.0f / 3;
            }
            else {
                t = b;
                base = 2.0f / 3;
            }
        }
        else
            if (g == 1) {
                if (r == 0) {
                    inverse = -1;
                    t = b;
                    base = 2.0f / 3;
                }
            }
            else
                if (r == 0) {
                    t = g;
                    base = 1.0f / 3;
                }
                else {
                    inverse = -1;
                    base = 1;
                }
        // invert the cosine wave of the chosen channel
        mPosition = (float) (inverse * Math.acos(t - .5f) / (2 * Math.PI) + base);

        invalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The left margin is removed, the rest is divided by the bar length, and the result is
        // clamped. With r = 50 and length 800, x = 500 gives 0.5.
        mPosition = Math.max(0, Math.min(1, (event.getX() - (mBallRadius * 2)) / mBarLength));
        invalidate();
        return true;
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("savedInstanceState", super.onSaveInstanceState());
        bundle.putInt("color", getColor());
        return bundle;
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        setColor(bundle.getInt("color"));
        Parcelable superState = bundle.getParcelable("savedInstanceState");
        super.onRestoreInstanceState(superState);
    }
}
