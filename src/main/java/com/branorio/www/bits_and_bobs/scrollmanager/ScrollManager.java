package com.branorio.www.bits_and_bobs.scrollmanager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

/**
 * Scroll state of a roller of count items: a fractional position that wraps around the count,
 * moved by drags and flings and brought to rest on a whole item. The callback hears of every new
 * position, every wrap and every stop.
 */
public class ScrollManager {

    /**
     * A fling glides for longer than a settle, so it can cover several items.
     */
    private static final long FLING_MILLIS = 600;
    private static final long SETTLE_MILLIS = 200;
    private final int mCount;
    private final ScrollCallback mCallback;
    private double mPosition = 0;
    private ValueAnimator mAnimator;

    public ScrollManager(int count, ScrollCallback callback) {
        mCount = count;
        mCallback = callback;
    }

    public double getPosition() {
        return mPosition;
    }

    /**
     * Jumps to the position, wrapped into range, without telling the callback.
     */
    public void setPosition(double position) {
        // Any glide is stopped first so it does not carry on from the old place.
        stop();
        mPosition = wrap(position);
    }

    /**
     * Moves by a number of items, e.g. half an item for a drag of half an item's height.
     */
    public void scrollBy(double distance) {
        stop();
        move(distance);
    }

    /**
     * Glides on from a speed in items per second, slowing down to rest on a whole item.
     */
    public void fling(double velocity) {
        // Slowing down evenly to a stop covers half of what the starting speed would cover.
        glideTo(Math.round(mPosition + velocity * FLING_MILLIS / 1000 / 2), FLING_MILLIS);
    }

    /**
     * Glides to the nearest whole item.
     */
    public void settle() {
        glideTo(Math.round(mPosition), SETTLE_MILLIS);
    }

    /**
     * Ends a glide where it is, without telling the callback.
     */
    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void move(double distance) {
        double position = mPosition + distance;
        // One step is less than the whole count here, so at most one wrap is reported per move.
        if (position < 0 || position >= mCount) {
            mCallback.looped(position < 0 ? -1 : 1);
        }
        mPosition = wrap(position);
        mCallback.newPosition(mPosition);
    }

    private double wrap(double position) {
        // The first % can be negative, so the count is added and wrapped again; e.g. -0.5 with 10
        // items gives 9.5.
        return (position % mCount + mCount) % mCount;
    }

    private void glideTo(double target, long duration) {
        stop();
        // The target is not wrapped, so a glide may cross the ends; e.g. from 9.6 to 10 with 10
        // items moves 0.4, reports looped(1) and rests on 0.
        final double distance = target - mPosition;
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(duration);
        // Decelerating from the start matches the speed of the finger that let go.
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Each frame moves only by the difference from the last, since the position may have
            // wrapped in between.
            private double mTravelled = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double travelled = distance * (Float) animation.getAnimatedValue();
                move(travelled - mTravelled);
                mTravelled = travelled;
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                // cancel() also calls onAnimationEnd, so this flag keeps a stopped glide from
                // reporting stopped.
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    // Rounding drops what the float steps left over, so the rest is a whole item.
                    mPosition = wrap(Math.round(mPosition));
                    // Rounding can give the count itself, e.g. 9.99 with 10 items, and wrapping
                    // turns it into 0.
                    mCallback.stopped((int) mPosition);
                }
            }
        });
        mAnimator.start();
    }
}
