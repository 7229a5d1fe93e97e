/*
 * Shows an image from a content uri as a pannable, pinch-zoomable view, decoding it on background
 * threads. setUri opens the file and a BitmapRegionDecoder. onDraw then drives decoding: with no
 * live base bitmap it starts a sampled-down decode of the crop, fitted to the view. When zooming
 * passes that bitmap's resolution, checkTile decodes a sharper tile of just the visible part.
 * Decode threads share mDecoding, mOptions and the decoder with the UI thread, and swap bitmaps
 * under the view's lock, which onDraw also holds. Touch gestures only edit mImageDrawRect, which
 * keepImageRectWithinLimits clamps after each event.
 */
package com.branorio.www.bits_and_bobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.FileDescriptor;
import java.io.IOException;

public class ZoomableImageView extends View {
    private static final String TAG = "ZoomableImageView";
    /**
     * Open file behind mDecoder; it is closed when the uri changes or the view is detached.
     */
    private ParcelFileDescriptor mParcelFileDescriptor;

    private BitmapRegionDecoder mDecoder;
    /**
     * Base bitmap of the whole crop, sampled down to roughly the view size and drawn stretched
     * into mImageDrawRect.
     */
    private Bitmap mImage;
    /**
     * Sharper decode of only the part that was visible when it was requested.
     */
    private Bitmap mTile;
    /**
     * Tile bounds as fractions of mImageDrawRect, so the tile follows later pans and zooms without
     * a new decode.
     */
    private RectF mTileRectF;
    private RectF mFullTileRectF;

    /**
     * Tile bounds in view pixels, rebuilt from mTileRectF on every draw.
     */
    private Rect mTileRect;
    /**
     * Where the base bitmap is drawn in view pixels; scrolling and scaling move and resize it.
     */
    private Rect mImageDrawRect;
    private Uri mUri;
    /**
     * Size in file pixels of the decoded crop after the exif matrix, taken from the region a base
     * decode reports.
     */
    private int mFullImageWidth;
    private int mFullImageHeight;
    /**
     * Raw size of the file as stored, read by a bounds-only decode in setUri.
     */
    private int mFullImageFileWidth;
    private int mFullImageFileHeight;

    /**
     * Shared with base and tile decodes, so inSampleSize holds the sample size the last such
     * decode chose; checkTile reads it.
     */
    private BitmapFactory.Options mOptions;
    /**
     * Fitted base-image rect, and the smallest size zooming out may reach.
     */
    private Rect mMinImageRect;
    /**
     * Part of mImageDrawRect that lies inside the view.
     */
    private Rect mVisibleRect;
    /**
     * Crop as fractions of the image, 0 to 1 on each axis.
     */
    private RectF mCropRectF = new RectF(0,0,1,1);

    /**
     * Lets only one base or tile decode run at a time; decode receivers and the end of run clear
     * it.
     */
    private boolean mDecoding = false;
    /**
     * The last base or tile decode started, which setUri lets finish before it recycles what
     * that decode uses.
     */
    private Thread mDecodeThread;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public ZoomableImageView(Context context, AttributeSet attr){
        super(context, attr);
        mVisibleRect = new Rect();
        mImageDrawRect = new Rect();
        mTile = null;
        mTileRectF = new RectF();
        mTileRect = new Rect();
        mMinImageRect = new Rect();
        mGestureDetector = new GestureDetector(getContext(), new
                GestureDetectorListener());
        mScaleDetector = new ScaleGestureDetector(getContext(), new
                ScaleDetectorListener());
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        Log.v("tag", "closing file descriptor");
        if(mParcelFileDescriptor != null){
            try{
                mParcelFileDescriptor.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState(){
        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance_state", super.onSaveInstanceState());
        if(mUri != null)
            bundle.putString("uri", mUri.toString());
        bundle.putParcelable("crop", mCropRectF);
        bundle.putParcelable("image_rect", mImageDrawRect);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        Bundle b = (Bundle) state;
        String s = b.getString("uri");
        if(s != null)
            try {
                setUri(Uri.parse(s));
            } catch (IOException e){
                e.printStackTrace();
            }
        mCropRectF = b.getParcelable("crop");
        mImageDrawRect = b.getParcelable("image_rect");
        super.onRestoreInstanceState(b.getParcelable("saved_instance_state"));
    }


    public boolean setUri(Uri u) throws IOException {
        // A base or tile decode still running finishes first, so its decoder is not recycled
        // mid-use and its bitmap is not shown for the new uri.
        Utils.join(mDecodeThread);
        // Only a different non-null uri opens a new file; the same uri again changes nothing and
        // returns false. The uri is kept once its file is open, so a uri that fails can be tried
        // again.
        if(mUri != null && u != null && !mUri.equals(u) ||
                mUri == null && u != null){
            Log.v("tag", "setting the uri");

            FileDescriptor f = null;
            if(mDecoder != null && !mDecoder.isRecycled())
                mDecoder.recycle();
            if(mImage != null && !mImage.isRecycled())
                mImage.recycle();

            // The old decoder is recycled above, so the file it read from is closed too.
            if(mParcelFileDescriptor != null)
                mParcelFileDescriptor.close();
            mParcelFileDescriptor = getContext().getContentResolver()
                    .openFileDescriptor(u, "r");
            if(mParcelFileDescriptor != null)
                f = mParcelFileDescriptor.getFileDescriptor();

            // A null descriptor skips this and returns false with mUri unchanged, though the old
            // decoder and image are already recycled.
            if(f != null){
                mUri = u;
                mOptions = new BitmapFactory.Options();
                // Bounds-only decoding reads the file's size without allocating pixels. The flag
                // is reset so later region decodes that reuse mOptions return pixels.
                mOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(f, null, mOptions);
                mOptions.inJustDecodeBounds = false;
                mFullImageFileWidth = mOptions.outWidth;
                mFullImageFileHeight = mOptions.outHeight;

                mDecoder = BitmapRegionDecoder.newInstance(f, false);
                Log.v("tag", "successful decode :)");
                // mImage is recycled but not null, so the next onDraw starts a base decode from
                // the new file.
                invalidate();
                return true;
            }
        } else if(u == null) {
            // Clearing resets the view to its empty state, including a full-image crop.
            Log.v("tag", "clearing the uri");
            mUri = null;
            mFullImageFileWidth = 0;
            mFullImageFileHeight = 0;
            if(mImage != null && !mImage.isRecycled()){
                mImage.recycle();
            }
            mImageDrawRect.setEmpty();
            if(mTile != null && !mTile.isRecycled())
                mTile.recycle();
            mTileRectF.setEmpty();
            mTileRect.setEmpty();
            mCropRectF.set(0,0,1,1);
            if(mDecoder != null && !mDecoder.isRecycled())
                mDecoder.recycle();
            mDecoder = null;
            mMinImageRect.setEmpty();
        }
        Log.v("tag", "end no uri set");
        invalidate();
        return false;

    }

    public Uri getUri(){
        return mUri;
    }

    public RectF getCropRectF(){
        return mCropRectF;
    }

    public int getFullImageWidth(){
        return mFullImageWidth;
    }

    public int getFullImageHeight(){
        return mFullImageHeight;
    }

    public int getFullImageFileWidth(){
        return mFullImageFileWidth;
    }

    public int getFullImageFileHeight(){
        return mFullImageFileHeight;
    }

    public void setCropRectF(RectF r){
        mCropRectF.set(r);
    }

    public boolean isCropped(){
        return !mCropRectF.equals(new RectF(0,0,1,1));
    }

    public Rect getImageDrawRect(){
        return mImageDrawRect;
    }

    public void setImageDrawRect(Rect r){
        mImageDrawRect = r;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas){
        if(mUri != null){
            if(mImage != null && !mImage.isRecycled()){
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                canvas.drawBitmap(mImage, null, mImageDrawRect, p);
                // Clips the draw rect to the view; a draw rect (-500,-300,1580,1900) in a
                // 1080x1920 view gives (0,0,1080,1900).
                mVisibleRect.set(Math.max(mImageDrawRect.left, 0),
                        Math.max(mImageDrawRect.top, 0),
                        Math.min(mImageDrawRect.right, getWidth()),
                        Math.min(mImageDrawRect.bottom, getHeight())
                );
                checkTile();
                if(mTile != null && !mTile.isRecycled()){
                    if(mTileRect != null &&
                            !mTileRect.isEmpty()
                            ){
                        canvas.drawBitmap(mTile, null, mTileRect, p);

                    } else {
                        // A live tile with no rect to draw into resets the crop to the whole image
                        // and starts a fresh base decode.
                        mCropRectF.set(0,0,1,1);
                        decodeBaseImage();
                        invalidate();
                    }

                }
            } else {
                // Reached on first draw, after a new uri, after getBitmap, or after an
                // out-of-memory retry recycled the image; mDecoding stops repeated frames from
                // starting duplicate decodes.
                decodeBaseImage();
            }
        }
    }

    public void decodeBaseImage() {
        // A tile decode in progress also blocks this, since both use mDecoding.
        if(!mDecoding){
            mVisibleRect.setEmpty();
            if(mMinImageRect != null)
                mMinImageRect.setEmpty();
            mDecoding = true;
            // A copy of the crop is passed, so later crop changes do not affect a decode already
            // running. The target size is the whole view.
            mDecodeThread = new Thread(new DecodeBitmapRunnable(
                    new RectF(mCropRectF),
                    new Rect(0,0,getWidth(),getHeight()),
                    true,

                    new BitmapReceiver() {
                        @Override
                        public void assignBitmap(Bitmap b, RectF region) {
                            // Fits the bitmap inside the view and centres it: 1000x750 in a
                            // 1080x1920 view gives ratios 1.08 and 2.56. The smaller, 1.08, gives
                            // 1080x810 at top 555.
                            float wRatio = (float) getWidth()/b.getWidth();
                            float hRatio = (float) getHeight()/b.getHeight();
                            float ratio = Math.min(wRatio, hRatio);

                            int width = Math.round(b.getWidth()*ratio);
                            int height = Math.round(b.getHeight()*ratio);
                            int left = (getWidth()-width) / 2;
                            int top = (getHeight()-height) / 2;

                            mMinImageRect = new Rect(left, top, left+width, top
                                    +height);
                            mImageDrawRect = new Rect(mMinImageRect);
                            // Swapped under the lock that onDraw holds, so the old image is not
                            // recycled while it is drawn.
                            synchronized (ZoomableImageView.this) {
                                if(mImage != null && !mImage.isRecycled())
                                    mImage.recycle();
                                mImage = b;
                            }
                            // The region is in file pixels, so these hold the crop's true size
                            // rather than the sampled bitmap's size.
                            mFullImageWidth = Math.round(region.width());
                            mFullImageHeight = Math.round(region.height());
                            mDecoding = false;
                            postInvalidate();
                        }
                    }
            ));
            mDecodeThread.start();
        }
    }

    private void checkTile() {
        // Tiling applies only when the base bitmap is drawn larger than its pixel size, and either
        // a tile exists or the last decode was sampled down. At full resolution, a tile would add
        // no detail.
        if(
                mImageDrawRect.width() > mImage.getWidth() && (
                        mTile != null ||
                        mOptions.inSampleSize != 1
                )
                ){
            // Draw rect (-1000,-500,3000,2500) and tile fractions (0.25,0.25,0.5,0.5) give
            // mTileRect (0,250,1000,1000).
            mTileRect.set(
                    Math.round(
                            mTileRectF.left * mImageDrawRect.width() + mImageDrawRect.left
                    ),
                    Math.round(
                            mTileRectF.top * mImageDrawRect.height() + mImageDrawRect.top
                    ),
                    Math.round(
                            mTileRectF.right * mImageDrawRect.width() + mImageDrawRect.left
                    ),
                    Math.round(
                            mTileRectF.bottom * mImageDrawRect.height() + mImageDrawRect.top
                    )
            );
            // Redecodes when the tile no longer covers the visible part, or is drawn larger than
            // its own pixels while sampled.
            if((!mTileRect.contains(mVisibleRect) ||
                    mTileRect.width() > mTile.getWidth() &&
                            mOptions.inSampleSize != 1) && !mDecoding
                    ){
                mDecoding = true;
                final Rect imageRect = new Rect(mImageDrawRect);
                Rect visibleRect = new Rect(mVisibleRect);
                if(visibleRect.isEmpty()){
                    visibleRect.set(0,0,getWidth(),getHeight());
                }
                // Visible part as fractions of the draw rect, later stored as mTileRectF.
                final RectF tileRect = new RectF(
                        (float) (-imageRect.left+visibleRect.left) / imageRect
                                .width(),
                        (float) (-imageRect.top+visibleRect.top) / imageRect
                                .height(),
                        (float) (-imageRect.left+visibleRect.right) / imageRect
                                .width(),
                        (float) (-imageRect.top+visibleRect.bottom) / imageRect
                                .height()
                );
                // Maps those fractions into the crop: crop (0.5,0,1,0.5) and tile
                // (0.25,0.25,0.5,0.5) give image fractions (0.625,0.125,0.75,0.25).
                RectF region = new RectF(
                        mCropRectF.left + tileRect.left*mCropRectF.width(),
                        mCropRectF.top + tileRect.top*mCropRectF.height(),
                        mCropRectF.left + tileRect.right*mCropRectF.width(),
                        mCropRectF.top + tileRect.bottom*mCropRectF.height()
                );
                mDecodeThread = new
                        Thread(
                        new DecodeBitmapRunnable(
                                region,
                                new Rect(mVisibleRect),
                                true,

                                new BitmapReceiver() {
                                    @Override
                                    public void assignBitmap(Bitmap b, RectF
                                            region) {
                                        synchronized (ZoomableImageView.this) {
                                            if(mTile != null && !mTile
                                                    .isRecycled())
                                                mTile.recycle();
                                            mTile = b;
                                        }
                                        // The fractions captured when the decode began are stored,
                                        // so the tile lines up with the area it was decoded from.
                                        mTileRectF = tileRect;
                                        mFullTileRectF = region;
                                        mDecoding = false;
                                        postInvalidate();
                                    }
                                }
                        ));
                mDecodeThread.start();
            }
        } else if (mTile != null && !mTile.isRecycled()){
            mTile.recycle();
        }
    }


    public interface BitmapReceiver {
        /**
         * Called on the decode thread with the rotated bitmap and its region in file pixels,
         * mapped through the exif matrix.
         */
        public void assignBitmap(Bitmap b, RectF region);
    }

    private class DecodeBitmapRunnable implements Runnable{

        private Rect mVisibleRect;
        private RectF mRegion;
        private boolean mSampleDown;
        private BitmapReceiver mBitmapReceiver;

        public DecodeBitmapRunnable(RectF region, Rect visible,
                                    boolean sampleDown, BitmapReceiver bitmapReceiver){
            mVisibleRect = visible;
            mRegion = region;
            mSampleDown = sampleDown;
            mBitmapReceiver = bitmapReceiver;
        }

        @Override
        public void run() {
            // With the decoder recycled or absent, nothing is delivered and the receiver is never
            // called.
            if(mDecoder != null && !mDecoder.isRecycled()){
                Log.v("tag", "starting decode");

                // The crop fractions describe the shown orientation. The region goes through the
                // exif matrix three times before it is scaled to file pixels. resultRect goes
                // through once, putting it in the same axes as the bitmap createBitmap rotates
                // with that matrix.
                Matrix matrix = Utils.getMatrixFromExif(getContext(), mUri);
                for(int i = 0; i < 3; i++){
                    matrix.mapRect(mRegion);
                }
                // A region of 0.25 to 0.75 on a 4000x3000 file decodes the pixel rect
                // (1000,750,3000,2250).
                Rect decodeRegion = new Rect(
                        Math.round(mRegion.left*mFullImageFileWidth),
                        Math.round(mRegion.top*mFullImageFileHeight),
                        Math.round(mRegion.right*mFullImageFileWidth),
                        Math.round(mRegion.bottom*mFullImageFileHeight)
                );
                RectF resultRect = new RectF(
                        decodeRegion.left,
                        decodeRegion.top,
                        decodeRegion.right,
                        decodeRegion.bottom
                );
                matrix.mapRect(resultRect);
                // The sample size is chosen so the decoded area roughly fits the target rect; with
                // mSampleDown false the whole region is decoded at full resolution, which is why a
                // null visible rect is accepted then. That decode, for getBitmap, has options of
                // its own, so a base or tile decode beside it keeps its sample size.
                BitmapFactory.Options options = mSampleDown ? mOptions : new BitmapFactory.Options();
                if(mSampleDown){
                    options.inSampleSize =
                            Utils.getSampleSize(
                                    (int) resultRect.width(),
                                    (int) resultRect.height(),
                                    mVisibleRect.width(),
                                    mVisibleRect.height(),
                                    true
                            );
                } else{
                    options.inSampleSize = 1;
                }

                // At most two attempts: the first out-of-memory failure frees memory and doubles
                // the sample size, and a second failure ends with nothing delivered.
                for(int i = 0; i < 2; i++){
                    try{
                        Bitmap decoded = mDecoder
                                .decodeRegion(decodeRegion,
                                        options);
                        // Uses the decoded size from options, so sampling is respected while the
                        // exif matrix rotates the pixels.
                        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0,
                                options.outWidth,
                                options.outHeight,
                                matrix, true);
                        if(rotated != decoded)
                            decoded.recycle();
                        mBitmapReceiver.assignBitmap(rotated, resultRect);
                        break;
                    } catch (OutOfMemoryError e){
                        Log.v("tag", "Failed to decode bitmap");
                        // Freed under the view lock so onDraw is not drawing them. The next draw
                        // sees a recycled image and asks for a new base decode.
                        synchronized (ZoomableImageView.this) {
                            if(mImage != null && !mImage.isRecycled())
                                mImage.recycle();
                            if(mTile != null && !mTile.isRecycled())
                                mTile.recycle();
                        }
                        System.gc();
                        options.inSampleSize *= 2;
                    } catch (RuntimeException e){
                        // A region outside the image, or a decode that gives no bitmap, ends it
                        // here.
                        Log.v("tag", "Failed to decode bitmap");
                        break;
                    }
                }

            }
            // Cleared even when no decoder exists, so later decodes are not blocked for good; only
            // base and tile decodes set it, so getBitmap's decode leaves it to them.
            if(mSampleDown)
                mDecoding = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        boolean result = false;
        // An image whose crop is smaller than the view on both axes takes no gestures.
        if(mFullImageWidth < getWidth() && mFullImageHeight < getHeight())
            return false;
        try{ // finally keep image rect within limits
            result = mScaleDetector.onTouchEvent(e);
            // The gesture detector sits left of the OR, so it sees every event even when the scale
            // detector already handled it.
            result = mGestureDetector.onTouchEvent(e) || result;
        } finally {
            keepImageRectWithinLimits();
            invalidate();
        }
        return result;
    }

    private void keepImageRectWithinLimits(){
        // Zoomed out below the fitted size, the image snaps back to mMinImageRect.
        if(mMinImageRect.width()*mMinImageRect.height() > mImageDrawRect.width()*mImageDrawRect.height()){
            mImageDrawRect.set(mMinImageRect);
        } else {
            int imageWidth = mImageDrawRect.width();
            int imageHeight = mImageDrawRect.height();
            // Wider than the view, left stays between viewWidth-imageWidth and 0, so no gap shows.
            // Narrower, it centres: with view 1080 and image 800, left becomes 280, then
            // min(140,280) = 140.
            mImageDrawRect.left = Math.max(getWidth() - imageWidth,
                    Math.min(0, mImageDrawRect.left));
            if(mImageDrawRect.left > 0) {
                mImageDrawRect.left = Math.min(
                        (getWidth() - imageWidth) / 2,
                        mImageDrawRect.left
                );
            }
            mImageDrawRect.right = mImageDrawRect.left + imageWidth;
            mImageDrawRect.top = Math.max(
                    getHeight() - imageHeight,
                    Math.min(0, mImageDrawRect.top));
            if(mImageDrawRect.top > 0){
                mImageDrawRect.top = Math.min(
                        (getHeight() - imageHeight) / 2,
                        mImageDrawRect.top
                );
            }
            mImageDrawRect.bottom = mImageDrawRect.top + imageHeight;

            // Zoom is capped at two view pixels per file pixel, about the point at the visible
            // centre. For full width 1000, width 2400 and position 0.5: (2000-2400)*0.5 = -200, so
            // left moves right by 200 and the width becomes 2000.
            if(imageWidth > mFullImageWidth*2){

                float horizontalPos = (-mImageDrawRect.left +
                        (float) mVisibleRect.width() / 2) /
                        mImageDrawRect.width();

                float verticalPos = (-mImageDrawRect.top +
                        (float) mVisibleRect.height() / 2) /
                        mImageDrawRect.height();

                int halfWidthDif = Math.round(
                        (mFullImageWidth * 2 - imageWidth) *
                                horizontalPos);

                int halfHeightDif = Math.round(
                        (mFullImageHeight * 2 - imageHeight) *
                                verticalPos);

                mImageDrawRect.left -= halfWidthDif;
                mImageDrawRect.top -= halfHeightDif;

                mImageDrawRect.right = Math.round(
                        mImageDrawRect.left + (float)
                                mFullImageWidth * 2);
                mImageDrawRect.bottom = Math.round(
                        mImageDrawRect.top + (float)
                                mFullImageHeight * 2);
            }

        }
    }



    private class ScaleDetectorListener extends ScaleGestureDetector
            .SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector){

            boolean result = false;

            float horizontalPos = (-mImageDrawRect.left +
                    (float) mVisibleRect.width() / 2) /
                    mImageDrawRect.width();

            float verticalPos = (-mImageDrawRect.top +
                    (float) mVisibleRect.height() / 2) /
                    mImageDrawRect.height();

            float scaleFactor = detector.getCurrentSpan() /
                    detector.getPreviousSpan();

            float scaleDiff = scaleFactor - 1;

            // Stops growing at exactly one view pixel per file pixel, and shrinking at the fitted
            // size. Returning false makes ScaleGestureDetector keep accumulating the span instead
            // of resetting it.
            if(
                    (scaleFactor > 1 && mImageDrawRect.width() ==
                            mFullImageWidth) ||
                            (scaleFactor < 1 && mImageDrawRect.equals
                                    (mMinImageRect)))
                return false;

            // Width 1000, factor 1.1 and centre position 0.3 move left out by 30 and right out by
            // 70.
            float widthDif = mImageDrawRect.width()*scaleDiff;
            float heightDif = mImageDrawRect.height()*scaleDiff;

            /*
             * The size change is split between the two sides according to
             * the relative position of the view centre within the image,
             * so the point under the centre stays in place.
             */
            mImageDrawRect.set(
                    Math.round(mImageDrawRect.left - (widthDif*horizontalPos)),
                    Math.round(mImageDrawRect.top - (heightDif*verticalPos)),
                    Math.round(mImageDrawRect.right + (widthDif*(1
                            -horizontalPos))),
                    Math.round(mImageDrawRect.bottom + (heightDif*(1
                            -verticalPos)))
            );

            // Rounding can skew the shape, so the width is rebuilt from the height and the crop's
            // aspect. Height 1500 on a 4000x3000 crop gives 2000; a width of 1998 widens by 1 on
            // each side.
            if((float)mImageDrawRect.width()/mImageDrawRect.height() !=
                    (float)mImage.getWidth()/mImage.getHeight()){

                float wDifRatio = (float) mImageDrawRect.height()*mFullImageWidth/mFullImageHeight;
                float diff = wDifRatio - mImageDrawRect.width();
                int change = Math.round(diff / 2);
                mImageDrawRect.right += change;
                mImageDrawRect.left -= change;

            }

            if(scaleFactor != 0)
                result = true;
            return result;


        }
    }

    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e){
            // Claiming the down event is what lets GestureDetector go on to report scrolls.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            // The scroll distance is the last position minus the new one, so subtracting it moves
            // the image with the finger.
            mImageDrawRect.left -= Math.round(distanceX);
            mImageDrawRect.top -= Math.round(distanceY);
            mImageDrawRect.right -= Math.round(distanceX);
            mImageDrawRect.bottom -= Math.round(distanceY);
            return true;
        }
    }

    /**
     * Frees the shown bitmaps first to make room, under the lock that a decode's receiver holds
     * while it swaps them, then decodes the whole crop at full resolution on a new thread; the
     * receiver is called on that thread.
     */
    public synchronized void getBitmap(BitmapReceiver receiver){
        if(mImage != null && !mImage.isRecycled())
            mImage.recycle();
        if(mTile != null && !mTile.isRecycled())
            mTile.recycle();
        // This thread is not stored in mDecodeThread and does not touch mDecoding. With mImage
        // recycled, the next draw starts a new base decode.
        new Thread(
                new DecodeBitmapRunnable(new RectF(mCropRectF), null,
                        false, receiver)
        ).start();
    }
}
