package com.branorio.www.bits_and_bobs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Lays an adapter's views out as a grid of square thumbnails that scrolls vertically, and reports
 * taps, long presses and finished deletes to a {@link PhotoClickListener}.
 */
public class PhotoViewGroup extends ViewGroup {

    /**
     * Each cell is a third of the width, truncated, so up to two pixels at the right edge stay
     * empty; e.g. 1000 px wide gives 333 px cells.
     */
    private static final int COLUMNS = 3;
    private Adapter mAdapter;
    private PhotoClickListener mListener;
    /**
     * Fraction of the scroll range, 0 at the top and 1 at the bottom, so it can be set before
     * there is anything to scroll and still means the same after the grid changes size.
     */
    private float mScrollPosition = 0;
    private final GestureDetector mGestureDetector;

    public PhotoViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetectorListener());
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // Old views go first, so a new adapter replaces the grid rather than adding to it.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is passed for reuse, so every item gets a fresh view.
            addView(adapter.getView(i, null, this));
        }
    }

    /**
     * Shows the items of the fresh adapter; the scroll position, being a fraction, stays within
     * the smaller range.
     */
    public void updateAfterDelete(Adapter adapter) {
        setAdapter(adapter);
    }

    /**
     * Takes the item off the grid, then tells the listener so it can delete the item for good.
     */
    public void deleteItem(int position) {
        // Read from the adapter, which still holds the item; only its view is removed here.
        long id = mAdapter.getItemId(position);
        removeViewAt(position);
        if (mListener != null) {
            mListener.onItemDeleted(id);
        }
    }

    public void setOnItemClickListener(PhotoClickListener listener) {
        mListener = listener;
    }

    public float getScrollPosition() {
        return mScrollPosition;
    }

    public void setScrollPosition(float scrollPosition) {
        mScrollPosition = scrollPosition;
        requestLayout();
    }

    private int getCellSize() {
        return getMeasuredWidth() / COLUMNS;
    }

    private int getMaxScroll() {
        // Rounded up, so a partly filled last row counts; e.g. 7 items make 3 rows.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        // Never negative: a grid shorter than the view has nothing to scroll, and any fraction
        // then maps to 0.
        return Math.max(0, rows * getCellSize() - getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int cellSpec = MeasureSpec.makeMeasureSpec(getCellSize(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int cellSize = getCellSize();
        for (int i = 0; i < getChildCount(); i++) {
            int x = i % COLUMNS * cellSize;
            int y = i / COLUMNS * cellSize;
            getChildAt(i).layout(x, y, x + cellSize, y + cellSize);
        }
        // Applied after the children are placed, so the fraction is turned into pixels against the
        // current height and row count.
        scrollTo(0, Math.round(mScrollPosition * getMaxScroll()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The adapter position under a touch, or -1 where there is no item.
     */
    private int getPosition(MotionEvent e) {
        int column = (int) e.getX() / getCellSize();
        // Touch coordinates are relative to the view, so the scroll offset is added to reach the
        // content row.
        int position = (int) (e.getY() + getScrollY()) / getCellSize() * COLUMNS + column;
        // A touch in the strip left over at the right edge gives column COLUMNS; that, and a touch
        // past the last item, give -1.
        return column < COLUMNS && position < getChildCount() ? position : -1;
    }

    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what makes the detector report the scrolls, taps and long
            // presses that follow.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int maxScroll = getMaxScroll();
            // With nothing to scroll, the stored fraction is left as it is.
            if (maxScroll > 0) {
                // distanceY is positive when the finger moves up, which scrolls the content down;
                // the result is kept within 0..maxScroll.
                int scrollY = Math.max(0, Math.min(maxScroll, getScrollY() + Math.round(distanceY)));
                mScrollPosition = (float) scrollY / maxScroll;
                scrollTo(0, scrollY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int position = getPosition(e);
            if (position >= 0 && mListener != null) {
                mListener.onItemClick(mAdapter.getItemId(position), position);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int position = getPosition(e);
            if (position >= 0 && mListener != null) {
                mListener.onItemLongPress(mAdapter.getItemId(position), position);
            }
        }
    }

    public interface PhotoClickListener {
        void onItemClick(long id, int position);

        void onItemLongPress(long id, int position);

        void onItemDeleted(long id);
    }
}
