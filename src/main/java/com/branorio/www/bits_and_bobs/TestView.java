/*
 * Shows a picture from a content uri, fitted and centred in the view, and lets a pinch zoom it
 * about its centre between that fitted size and the file's full pixel size. decodeImage reads the
 * file on a background thread at a power-of-two sample size that still covers the view. It then
 * publishes the bitmap, the file size and the fitted rect under the view's lock. onDraw and
 * onTouchEvent, and so onScale, hold the same lock, so pinching and drawing see a consistent set
 * of rects. Drawing scales the bitmap into mBitmapRect, the only rect a pinch changes.
 */
package com.branorio.www.bits_and_bobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TestView extends View {

    private Thread mDecodeThread;
    private ScaleGestureDetector mScaleGestureDetector;
    private Bitmap mBitmap;
    /**
     * The part of mBitmapRect that lies inside the view, updated on each draw.
     */
    private Rect mVisibleRect = new Rect();
    private Rect mBitmapRect = new Rect();
    /**
     * The fitted rect, and the smallest that mBitmapRect may become.
     */
    private Rect mMinBitmapRect = new Rect();
    /**
     * The file's size in pixels; an mBitmapRect wider than mMaxBitmapWidth is pulled back to it.
     */
    private int mMaxBitmapWidth;
    private int mMaxBitmapHeight;
    private Uri mUri;

    public TestView(Context context) {
        super(context);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleDetectorListener());
    }

    /**
     * Compares by reference, so only a different Uri object starts a new decode.
     */
    public void setUri(Uri uri){
        if(uri != mUri){
            // A decode still running for the old uri finishes first, so only one thread writes the
            // picture's fields at a time.
            Utils.join(mDecodeThread);
            mUri = uri;
            Log.v("tag", "mUri = " + mUri.toString());
            // Before its first layout the view has no size to fit the picture to, so the first
            // draw decodes it instead.
            if(getWidth() > 0 && getHeight() > 0){
                decodeImage();
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Log.v("foo", "onDraw started");
        if(mUri != null){
            if(mBitmap == null || mBitmap.isRecycled()){
                if(mDecodeThread == null || ! mDecodeThread.isAlive()){
                    decodeImage();
                }
            }else{
                canvas.drawBitmap(mBitmap, null, mBitmapRect, null);
                mVisibleRect.set(Math.max(mBitmapRect.left, 0), Math.max(mBitmapRect.top, 0), Math.min(mBitmapRect.right, getWidth()), Math.min(mBitmapRect.bottom, getHeight()));
            }
        }
        super.onDraw(canvas);
        Log.v("foo", "onDraw finished");
    }

    /**
     * First, a rect that has shrunk strictly inside the fitted rect snaps back to it. Then a rect
     * wider than the file is resized to the file's size about its old centre: with a 4000 pixel
     * wide file and a 4100 wide rect, halfWidthDif is -50, so left moves in by 50 and right
     * becomes left plus 4000.
     */
    private void keepImageRectWithinLimits(){
        if (mMinBitmapRect.contains(mBitmapRect) && ! mMinBitmapRect.equals(mBitmapRect)){
            Log.v("tag", "set mMinBitmapRect");
            mBitmapRect.set(mMinBitmapRect);
        }
        int w = mBitmapRect.width();
        int h = mBitmapRect.height();
        if(w > mMaxBitmapWidth){
            int halfWidthDif = Math.round((mMaxBitmapWidth - w) / 2f);
            int halfHeightDif = Math.round((mMaxBitmapHeight - h) / 2f);
            mBitmapRect.left = mBitmapRect.left - halfWidthDif;
            mBitmapRect.top = mBitmapRect.top - halfHeightDif;
            mBitmapRect.right = mBitmapRect.left + mMaxBitmapWidth;
            mBitmapRect.bottom = mBitmapRect.top + mMaxBitmapHeight;
        }
    }

    private void decodeImage() {
        
        mDecodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileDescriptor fileDescriptor = null;
                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    parcelFileDescriptor = getContext().getContentResolver().openFileDescriptor(mUri, "r");
                    if(parcelFileDescriptor != null){
                        fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // A uri that can't be opened leaves nothing to decode.
                if(fileDescriptor == null){
                    return;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                int maxBitmapWidth = options.outWidth;
                int maxBitmapHeight = options.outHeight;

                int sampleSize = 1;
                // Doubles while half the current sampled size still exceeds the view on either
                // side. A 4000 by 3000 file in a 1000 by 800 view stops at 2, because 1000 and 750
                // are not larger, giving a 2000 by 1500 bitmap.
                while(maxBitmapWidth / (sampleSize * 2) > getWidth() || maxBitmapHeight / (sampleSize * 2) > getHeight()){
                    sampleSize *= 2;
                }

                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The fit uses the file size, not the sampled bitmap: the example above gives
                // scale 0.25, a 1000 by 750 rect, left 0 and top 25.
                float wRatio = (float) getWidth() / maxBitmapWidth;
                float hRatio = (float) getHeight() / maxBitmapHeight;
                float scale = Math.min(wRatio, hRatio);
                int width = (int) (maxBitmapWidth * scale);
                int height = (int) (maxBitmapHeight * scale);
                int left = (getWidth() - width) / 2;
                int top = (getHeight() - height) / 2;
                // The fields are set together under the lock that drawing and pinching hold, so
                // neither sees half of them. The fitted, centred rect is the zoom-out limit; the
                // displayed rect starts equal to it.
                synchronized (TestView.this) {
                    mMaxBitmapWidth = maxBitmapWidth;
                    mMaxBitmapHeight = maxBitmapHeight;
                    mBitmap = bitmap;
                    mMinBitmapRect = new Rect(left, top, left + width, top + height);
                    mBitmapRect = new Rect(mMinBitmapRect);
                }
                postInvalidate();
            }
        });
        mDecodeThread.start();
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        invalidate();
        return true;
    }

    private class ScaleDetectorListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

        @Override
        public boolean onScale(ScaleGestureDetector detector){
            Log.v("foo", "onScale Started");

            // The span ratio of this step. Zooming in stops once the rect is at the file's width,
            // and zooming out once it is back at the fitted rect; both return false.
            float scale = detector.getCurrentSpan() / detector.getPreviousSpan();
            if(scale > 1 && mBitmapRect.width() == mMaxBitmapWidth || scale < 1 && mBitmapRect.equals(mMinBitmapRect)){
                Log.v("foo", "onScale finished");
                return false;
            }
            // Each side moves out by deltaW, so the width becomes width times (2 * scale - 1): a
            // width of 1000 at scale 1.1 gives deltaW 100 and a new width of 1200.
            float deltaW = mBitmapRect.width() * (scale - 1);
            float deltaH = mBitmapRect.height() * (scale - 1);

            mBitmapRect.set(Math.round(mBitmapRect.left - deltaW),
                            Math.round(mBitmapRect.top - deltaH),
                            Math.round(mBitmapRect.right + deltaW),
                            Math.round(mBitmapRect.bottom + deltaH));
            
            // Rounding can drift the aspect ratio, so the width is reset to height times the
            // fitted aspect and the change is split across both sides. A fitted 1000 by 750 rect
            // and a 1204 by 900 rect give a target of 1200 and a widthDif of -2, so each side
            // moves in by 2.
            if((float) mBitmapRect.width() / mBitmapRect.height() != (float) mMinBitmapRect.width() / mMinBitmapRect.height()){
                int widthDif = Math.round(((mBitmapRect.height() * mMinBitmapRect.width() / mMinBitmapRect.height()) - mBitmapRect.width()) / 2f);
                mBitmapRect.right = mBitmapRect.right + widthDif;
                mBitmapRect.left = mBitmapRect.left - widthDif;
            }
            keepImageRectWithinLimits();
            Log.v("foo", "onScale finished");
            // Returning false for an unchanged span makes the detector keep its previous span, so
            // slow movement accumulates until it counts.
            return scale != 1f;
        }
    }
}
