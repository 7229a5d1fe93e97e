/*
 * Shows one image from a content uri, scaled to fit and centred in the view, and decodes it on a
 * background thread. setUri opens the file, reads its full size and builds a region decoder. The
 * next onDraw finds no image and calls decodeBaseImage, whose runnable decodes the crop region and
 * hands the bitmap to a receiver that sets the draw rect and swaps the image in. The decode thread
 * shares the decoder, options and image with the UI thread: setUri joins it before touching them,
 * and the image is swapped and recycled under the view's lock, which onDraw holds. mDecoding keeps
 * a second decode from starting while one is running.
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
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.FileDescriptor;
import java.io.IOException;

public class SimpleGridView extends View {

    private Uri mUri;
    /**
     * Set when a decode thread starts and cleared when it delivers or ends, so repeated draws
     * start only one decode.
     */
    private boolean mDecoding;
    private Bitmap mImage;
    private Rect mImageDrawRect = new Rect();

    private ParcelFileDescriptor mParcelFileDescriptor;
    /**
     * Shared with the decode thread, which sets its sample size; after the bounds pass its
     * outWidth and outHeight hold the file's size.
     */
    private BitmapFactory.Options mOptions;
    private BitmapRegionDecoder mDecoder;
    private int mFullImageFileWidth;
    private int mFullImageFileHeight;
    /**
     * Crop as fractions of the full image, from 0 to 1 on each side; the decode multiplies them by
     * the file's size, so the default covers the whole image.
     */
    private RectF mCropRectF = new RectF(0, 0, 1, 1);
    private Thread mDecodeThread;

    public SimpleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true only when a non-null uri that differs from the current one is opened and a
     * decoder is built. A null uri clears everything; the same uri, or one whose file gives no
     * descriptor, requests a redraw and returns false. A uri that can't be opened throws from
     * openFileDescriptor.
     */
    public boolean setUri(Uri uri) throws IOException {
        // A decode still running finishes first, so its decoder is not recycled mid-use and its
        // bitmap is not shown for the new uri.
        Utils.join(mDecodeThread);
        if(mUri != null && uri != null && ! mUri.equals(uri) || mUri == null && uri != null){
            Log.v("tag", "setting the uri");
            mUri = uri;
            if(mDecoder != null && ! mDecoder.isRecycled()){
                mDecoder.recycle();
            }
            if(mImage != null && ! mImage.isRecycled()){
                mImage.recycle();
            }
            FileDescriptor fileDescriptor = null;
            // The old decoder is recycled above, so the file it read from is closed too.
            if(mParcelFileDescriptor != null){
                mParcelFileDescriptor.close();
            }
            mParcelFileDescriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
            if(mParcelFileDescriptor != null){
                fileDescriptor = mParcelFileDescriptor.getFileDescriptor();
            }

            if(fileDescriptor != null){

                mOptions = new BitmapFactory.Options();
                // A bounds-only pass reads the width and height without allocating pixels; the
                // flag is reset so that later region decodes with these options return bitmaps.
                mOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, mOptions);
                mOptions.inJustDecodeBounds = false;
                mFullImageFileWidth = mOptions.outWidth;
                mFullImageFileHeight = mOptions.outHeight;
                mDecoder = BitmapRegionDecoder.newInstance(fileDescriptor, false);
                Log.v("tag", "successful decode :)");
                // No image is decoded here; the redraw finds mImage missing or recycled and starts
                // the decode.
                invalidate();
                return true;
            }
        }else if(uri == null){
            Log.v("tag", "clearing the uri");
            mUri = null;
            mFullImageFileWidth = 0;
            mFullImageFileHeight = 0;
            if(mImage != null && ! mImage.isRecycled()){
                mImage.recycle();
            }
            mImageDrawRect.setEmpty();
            // The crop goes back to the whole image for the next uri.
            mCropRectF.set(0, 0, 1, 1);
            if(mDecoder != null && ! mDecoder.isRecycled()){
                mDecoder.recycle();
            }
            mDecoder = null;
            if(mParcelFileDescriptor != null){
                mParcelFileDescriptor.close();
            }
            mParcelFileDescriptor = null;
        }
			
		Log.v("tag", "end no uri set");
        invalidate();
        return false;
    }


	@Override
    protected synchronized void onDraw(Canvas canvas) {
        if(mUri != null){
            if(mImage == null || mImage.isRecycled()){
                decodeBaseImage();
            }else{
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(mImage, null, mImageDrawRect, paint);
            }
        }
    }
    
    /**
     * Receives the decoded, oriented bitmap and the region it covers, in oriented file pixels.
     */
    public interface BitmapReceiver{
        public void assignBitmap(Bitmap bitmap, RectF renderedRect);
    }
    
    /**
     * Decodes one fractional region of the file with the shared decoder, turns it by the uri's
     * matrix, and passes the result to the receiver.
     */
    private class DecodeBitmapRunnable implements Runnable{
        
        private RectF mRegion;
        private boolean mSampleDown;
        private BitmapReceiver mBitmapReceiver;
        private Rect mVisibleRect;


        public DecodeBitmapRunnable(RectF region, Rect visibleRect, boolean sampleDown, BitmapReceiver bitmapReceiver) {
            mVisibleRect = visibleRect;
            mRegion = region;
            mSampleDown = sampleDown;
            mBitmapReceiver = bitmapReceiver;
        }
            
        @Override
        public void run() {
                
            if(mDecoder == null || mDecoder.isRecycled()){
                mDecoding = false;
                return;
            }
                
            Log.v("tag", "starting decode");

            // The region is mapped through the matrix three times in place; for a quarter-turn
            // matrix, three turns equal one turn back.
            Matrix matrix = Utils.getMatrixFromExif(getContext(), mUri);
            for (int i = 0; i < 3; i++){
                matrix.mapRect(mRegion);
            }
            // Fractions become file pixels: a crop of (0, 0, 1, 1) on a 4000 by 3000 file gives
            // (0, 0, 4000, 3000). resultRect is that region after the matrix, so a pure quarter
            // turn makes it 3000 wide and 4000 tall.
            Rect decodeRegion = new Rect(Math.round(mRegion.left * mFullImageFileWidth),
                                         Math.round(mRegion.top * mFullImageFileHeight), 
                                         Math.round(mRegion.right * mFullImageFileWidth),
                                         Math.round(mRegion.bottom * mFullImageFileHeight));
            RectF resultRect = new RectF(decodeRegion.left, decodeRegion.top, decodeRegion.right, decodeRegion.bottom);
            matrix.mapRect(resultRect);
            
            // The sample size comes from the oriented region's size and the visible size; without
            // sampling, every pixel is decoded.
            if(mSampleDown){
                mOptions.inSampleSize = Utils.getSampleSize((int)resultRect.width(), (int) resultRect.height(), mVisibleRect.width(), mVisibleRect.height(), true);
            }else{
                mOptions.inSampleSize = 1;
            }
                
            // At most two tries. Running out of memory frees the shown image, asks for garbage
            // collection and doubles the sample size, so 2 becomes 4 for the retry; a second
            // failure delivers no bitmap.
            for (int i = 0; i < 2; i++) {
                try {
                    Bitmap tempBitmap = mDecoder.decodeRegion(decodeRegion, mOptions);
                    // The decoded bitmap is redrawn through the matrix at the size the decode
                    // reports in mOptions; the first bitmap is recycled only when a new one was
                    // made.
                    Bitmap bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, mOptions.outWidth, mOptions.outHeight, matrix, true);
                    if(bitmap != tempBitmap){
                        tempBitmap.recycle();
                    }
                    mBitmapReceiver.assignBitmap(bitmap, resultRect);
                    break;
                }catch(OutOfMemoryError e){
                    Log.v("tag", "Failed to decode bitmap");
                    synchronized (SimpleGridView.this) {
                        if(mImage != null && ! mImage.isRecycled()){
                            mImage.recycle();
                        }
                    }
                    System.gc();
                    mOptions.inSampleSize *= 2;
                }catch(RuntimeException e){
                    // A region outside the image, or a decode that gives no bitmap, ends it here.
                    Log.v("tag", "Failed to decode bitmap");
                    break;
                }
            }
                
            // Cleared on every exit, including after two failures, so a later draw can start
            // another decode.
            mDecoding = false;
        }
    }

    /**
     * Starts a decode of the crop at the view's current size unless one is running; the region is
     * copied so the runnable's in-place mapping leaves mCropRectF unchanged.
     */
    public void decodeBaseImage() {

        if(! mDecoding){
            mDecoding = true;

            mDecodeThread = new Thread(new DecodeBitmapRunnable(new RectF(mCropRectF), new Rect(0, 0, getWidth(), getHeight()), true, new BitmapReceiver() {
		
				@Override
				public void assignBitmap(Bitmap bitmap, RectF rect) {

					// Fit and centre: a 2000 by 1000 bitmap in a 1000 by 800 view gives ratios 0.5
					// and 0.8, scale 0.5, size 1000 by 500, left 0 and top 150.
					float wRatio = (float) SimpleGridView.this.getWidth() / bitmap.getWidth();
					float hRatio = (float) SimpleGridView.this.getHeight() / bitmap.getHeight();
					float scale = Math.min(wRatio, hRatio);
                    int scaledWidth = Math.round(bitmap.getWidth() * scale);
                    int scaledHeight = Math.round(bitmap.getHeight() * scale);
                    int left = (getWidth() - scaledWidth) / 2;
                    int top = (getHeight() - scaledHeight) / 2;
                    mImageDrawRect = new Rect(left, top, left + scaledWidth, top + scaledHeight);
                    // The old image is recycled only after the new one is ready, and under the
                    // lock that onDraw holds, so it is not recycled while being drawn;
                    // postInvalidate is used because this runs on the decode thread.
                    synchronized (SimpleGridView.this) {
                        if(mImage != null && ! mImage.isRecycled()){
                            mImage.recycle();
                        }
                        mImage = bitmap;
                    }
                    mDecoding = false;
                    postInvalidate();
					
				}
			}
        ));
            mDecodeThread.start();
        }
    }
}
