package com.branorio.www.bits_and_bobs.roller_pickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.branorio.www.bits_and_bobs.scrollmanager.ScrollCallback;
import com.branorio.www.bits_and_bobs.scrollmanager.ScrollManager;

/**
 * A roller of items drawn as bitmaps: the item at the current position sits in the middle with its
 * neighbours above and below, and a vertical drag or fling turns it until it rests on a whole
 * item. Subclasses supply the items and hear of the movement through {@link ScrollCallback}.
 */
public abstract class RollerPicker extends View implements ScrollCallback {
    private ScrollManager mScrollManager;
    /**
     * Empty until init, so the bitmap width and height are 0 before then.
     */
    private Rect mBitmapSize = new Rect();
    /**
     * True from a touch until the subclass says the roller has stopped; the roller is not moved
     * from outside meanwhile.
     */
    private boolean mGestureActive = false;
    /**
     * Set when the detector reports a fling for the current touch, so the release does not start a
     * settle over the fling's glide.
     */
    private boolean mFlung;
    private final GestureDetector mGestureDetector;

    public RollerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetectorListener());
    }

    /**
     * Called by the owner once the subclass's items can be counted and measured.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Sizes are taken before the scroll manager is built, since the first layout needs them.
        mBitmapSize = getBitmapSize();
        resetScrollManager(false);
        requestLayout();
    }

    protected abstract int getCount();

    protected abstract Rect getBitmapSize();

    protected abstract Bitmap getBitmap(int position);

    public int getBitmapWidth() {
        return mBitmapSize.width();
    }

    public int getBitmapHeight() {
        return mBitmapSize.height();
    }

    public double getScrollPosition() {
        return mScrollManager.getPosition();
    }

    /**
     * Moves the roller without calling the listeners; a roller that the user is turning is left
     * alone.
     */
    public void setScrollPosition(int position) {
        if (!mGestureActive) {
            mScrollManager.setPosition(position);
            invalidate();
        }
    }

    /**
     * Rebuilds the scroll state for the current count, keeping the position (wrapped into the new
     * range) or starting from the first item. A glide in progress is dropped, and the gesture
     * ends with it, since it would never stop.
     */
    protected void resetScrollManager(boolean keepPosition) {
        // Read before the old manager is stopped and replaced.
        double position = keepPosition && mScrollManager != null ? getScrollPosition() : 0;
        if (mScrollManager != null) {
            mScrollManager.stop();
        }
        // A glide that was stopped never reports stopped, so the gesture is ended here or
        // setScrollPosition would stay ignored.
        setGestureActive(false);
        // getCount must be at least 1, since the manager wraps positions by it.
        mScrollManager = new ScrollManager(getCount(), this);
        mScrollManager.setPosition(position);
        invalidate();
    }

    public void setGestureActive(boolean gestureActive) {
        mGestureActive = gestureActive;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured again each time, so a new text size or list shows.
        mBitmapSize = getBitmapSize();
        // Three items high: the middle one and one on each side.
        setMeasuredDimension(resolveSize(getBitmapWidth(), widthMeasureSpec),
                resolveSize(getBitmapHeight() * 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double position = getScrollPosition();
        int first = (int) Math.floor(position);
        // Item i sits (i - position) item heights below the middle, so the one before the current
        // item is above it and the next ones below.
        for (int i = first - 1; i <= first + 2; i++) {
            // Wrapped both ways, since Java's % keeps the sign; e.g. -1 with 10 items gives 9.
            Bitmap bitmap = getBitmap((i % getCount() + getCount()) % getCount());
            float top = (getHeight() - getBitmapHeight()) / 2f
                    + (float) (i - position) * getBitmapHeight();
            canvas.drawBitmap(bitmap, (getWidth() - getBitmapWidth()) / 2f, top, null);
            // Each bitmap is made for this draw and recycled straight after, so getBitmap has to
            // return a new bitmap every call.
            bitmap.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mFlung = false;
            // Stays active until the subclass reports the roller has stopped.
            setGestureActive(true);
        }
        mGestureDetector.onTouchEvent(event);
        // A release without a fling still comes to rest on a whole item.
        if (!mFlung && (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            mScrollManager.settle();
        }
        // Always claimed, so the rest of the gesture keeps coming here.
        return true;
    }

    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch catches a gliding roller where it is.
            mScrollManager.stop();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging up brings the next item to the middle.
            mScrollManager.scrollBy(distanceY / getBitmapHeight());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mFlung = true;
            // The sign is flipped because onScroll gives old minus new, while fling velocity is
            // new minus old; pixels per second become items per second.
            mScrollManager.fling(-velocityY / getBitmapHeight());
            return true;
        }
    }

    /**
     * The size of a bitmap that fits the widest of the texts.
     */
    static Rect getTextBitmapSize(Paint textPaint, String[] list) {
        Rect bounds = new Rect();
        // Each width is padded by 40 percent and the height by 80 percent, e.g. 50 px text gives a
        // 70 px wide bitmap.
        float padMult = 1.4f;
        float topBottomPadMult = 1.8f;
        // The height comes from the capital M, so every item gets the same height whatever its
        // letters.
        textPaint.getTextBounds("M", 0, 1, bounds);
        // E.g. an M 20 px high gives a 36 px high bitmap.
        int height = (int) (bounds.height() * topBottomPadMult);
        // Width starts at 1 so an empty list still yields a bitmap at least 1 pixel wide.
        int width = 1;

        for (String text : list) {
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            width = Math.max(width, (int) (bounds.width() * padMult));
        }

        return new Rect(0, 0, width, height);
    }

    static Bitmap getTextBitmap(Paint textPaint, String text, int width, int height) {
        // The bitmap starts transparent, so only the text shows over the view.
        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);
        Rect bounds = new Rect();

        textPaint.getTextBounds("M", 0, 1, bounds);
        int textWidth = (int) textPaint.measureText(text);

        // Text is centred horizontally by its measured width and vertically by the height of M,
        // placing the baseline half an M-height below the middle.
        textCanvas.drawText(text, width/2 - textWidth/2, height/2 + bounds.height()/2, textPaint);

        return textBitmap;
    }
}
