/*
 * Shows a picture scaled to fit the view, with a movable, resizable grid of square cells over it,
 * and saves the picture with the grid drawn in. The grid is stored as fractions of the displayed
 * picture (offset and square side) plus row and column counts. That lets the same numbers draw it
 * on the screen-sized overlay and on the decoded bitmap at save time. A worker thread decodes the
 * picture region and posts the results to the UI thread, and mDecoding allows one decode at a
 * time. Drags, pinches and the four buttons change the grid and call requestLayout, whose onLayout
 * redraws the grid and places the buttons.
 */
package com.branorio.www.drawinggrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GridOverlayView extends ViewGroup {
    /**
     * Dialog shown while an unsupported format is being converted; the conversion's posted
     * callback cancels it.
     */
    private AlertDialog mWaitDialog;
    /**
     * Records each saved picture together with its thumbnail path.
     */
    private DatabaseHelper mDb;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private Uri mUri;
    /**
     * Left edge of the grid as a fraction of the displayed picture width. The gesture handlers
     * clamp it between 0 and 1 minus the grid's width fraction.
     */
    private float mTranslateXRatio;
    /**
     * Top edge of the grid as a fraction of the displayed picture height.
     */
    private float mTranslateYRatio;
    /**
     * Side of one square as a fraction of the displayed picture width. The same pixel size is used
     * vertically, so turning it into a height fraction multiplies by width over height.
     */
    private float mSquareWidthRatio;
    /**
     * Zero means there is no grid yet, and onLayout then sets a 2 by 2 default.
     */
    private int mRows = 0;
    private int mCols = 0;
    /**
     * Region of the full picture to decode, in fractions from 0 to 1 of its width and height; by
     * default it is the whole picture.
     */
    private RectF mCrop = new RectF(0, 0, 1, 1);
    private ImageView mImageView;
    private ImageView mGridView;
    private Canvas mGridCanvas;
    /**
     * Decoded picture, made mutable so that saveImage can draw the grid into it.
     */
    private Bitmap mImage;
    /**
     * Overlay that holds only the grid lines, at the displayed picture size; mGridCanvas draws
     * into it.
     */
    private Bitmap mGridBitmap;
    private Paint mGridPaint;
    private ImageView mAddRowButton;
    private ImageView mRemoveRowButton;
    private ImageView mAddColButton;
    private ImageView mRemoveColButton;
    private BitmapRegionDecoder mDecoder;
    /**
     * Size of the picture as shown after it is scaled to fit the view, not the bitmap size.
     * onLayout, layoutButtons and the gesture handlers convert the grid ratios with these values.
     */
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Guards against starting a second decode thread while one is running; saveImage spins on it
     * to wait for a decode, so it is volatile for that thread to see it cleared.
     */
    private volatile boolean mDecoding = false;

    public GridOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDb = new DatabaseHelper(context);
        mGestureDetector = new GestureDetector(context, new GestureDetectorListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleDetectorListener());
        // Children are added in drawing order: the picture first, the grid overlay above it, then
        // the four buttons on top.
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView);
        mGridView = new ImageView(getContext());
        addView(mGridView);
        mGridPaint = new Paint();
        mGridPaint.setStrokeWidth(Utils.dpToPx(1));
        mAddRowButton = new ImageView(getContext());
        mAddRowButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_add));
        // Each button changes a count and asks for a layout. onLayout then redraws the grid and
        // moves or hides the buttons, which keeps the counts from going below 2 or past the
        // picture's edge.
        mAddRowButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mRows++;
                requestLayout();
            }
        });
        addView(mAddRowButton);
        mRemoveRowButton = new ImageView(getContext());
        mRemoveRowButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_remove));
        mRemoveRowButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mRows--;
                requestLayout();
            }
        });
        addView(mRemoveRowButton);
        mAddColButton = new ImageView(getContext());
        mAddColButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_add));
        mAddColButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mCols++;
                requestLayout();
            }
        });
        addView(mAddColButton);
        mRemoveColButton = new ImageView(getContext());
        mRemoveColButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_remove));
        mRemoveColButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mCols--;
                requestLayout();
            }
        });
        addView(mRemoveColButton);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both image views get the same bounds, and each centres its bitmap under FIT_CENTER, the
        // default scale type for mGridView. Since the overlay is sized to the displayed picture,
        // it lines up with it.
        mImageView.layout(left, top, right, bottom);
        mGridView.layout(left, top, right, bottom);

        if(mUri != null) {
            if (mImage != null && !mImage.isRecycled()) {
                // A fresh grid, after setUri has reset the counts, gets 2 by 2 squares a third of
                // the picture's shorter side, offset a sixth each way. For a displayed 1200 by 800
                // picture the ratio is 1/3·800/1200 = 2/9, a 266.7 px square. The grid then runs
                // from x 200 to 733 and from y 133 to 667, filling the middle of the height.
                if (getWidth() > 0 && getHeight() > 0 && (mRows == 0 || mCols == 0)) {
                    mRows = 2;
                    mCols = 2;
                    mSquareWidthRatio = mImageWidth >= mImageHeight ? 1f / 3f * mImageHeight / mImageWidth : 1f / 3f;
                    mTranslateXRatio = 1f / 6f;
                    mTranslateYRatio = 1f / 6f;
                }
                if (mGridCanvas != null) {
                    drawGrid(mGridCanvas, true);
                }
                layoutButtons(left, top, right, bottom);
            } else {
                // There is no usable bitmap yet, as after setUri with no view size or after
                // recycle, so decode it and ask for a layout once done.
                decodeImageFromUri(true, true);
            }
        } else {
            // With no picture, free the bitmaps and hide every button.
            recycle();
            mAddRowButton.setVisibility(View.GONE);
            mRemoveRowButton.setVisibility(View.GONE);
            mAddColButton.setVisibility(View.GONE);
            mRemoveColButton.setVisibility(View.GONE);
        }
    }

    /**
     * Places each button in view pixels, centred half a square outside or inside the grid's bottom
     * and right edges. leftPad and topPad are the blank margins that fit-to-view scaling leaves
     * around the picture. buttonWidth is half a button's side, capped at 5% of the picture width
     * or a third of a square.
     */
    private void layoutButtons(int left, int top, int right, int bottom) {
        int buttonWidth = (int)Math.min(0.05 * mImageWidth, getSquareWidthPixels(mImageWidth) / 3);
        int leftPad = (right - left - mImageWidth) / 2;
        int topPad = (bottom - top - mImageHeight) / 2;
        int leftMargin = (int) (leftPad + getTranslateXPixels(mImageWidth));
        int topMargin = (int) (topPad + getTranslateYPixels(mImageHeight));
        // Offsets from the grid's top-left corner to the middle of its height and of its width,
        // where the buttons are centred.
        int halfHeight = (int) (mRows * getSquareWidthPixels(mImageWidth) / 2);
        int halfWidth = (int) (mCols * getSquareWidthPixels(mImageWidth) / 2);
        int halfOverHeight = (int) ((mRows + .5) * getSquareWidthPixels(mImageWidth));
        int halfOverWidth = (int) ((mCols + .5) * getSquareWidthPixels(mImageWidth));
        int halfUnderHeight = (int) ((mRows - .5) * getSquareWidthPixels(mImageWidth));
        int halfUnderWidth = (int) ((mCols - .5) * getSquareWidthPixels(mImageWidth));

        // The add-row button shows only if one more row would still end inside the picture, and it
        // sits half a square below the grid, centred across it. In the 1200 by 800 example, 133 +
        // 3·266.7 = 933 > 800, so it is hidden.
        if(getTranslateYPixels(mImageHeight) + (mRows + 1) * getSquareWidthPixels(mImageWidth) > mImageHeight) {
            mAddRowButton.setVisibility(GONE);
        } else {
            mAddRowButton.setVisibility(VISIBLE);
            mAddRowButton.layout(leftMargin + halfWidth - buttonWidth, topMargin + halfOverHeight - buttonWidth,
                    leftMargin + halfWidth + buttonWidth, topMargin + halfOverHeight + buttonWidth);
        }

        // Remove buttons sit in the middle of the last row or column and hide at two or fewer, so
        // the buttons never bring a count below 2.
        if(mRows <= 2) {
            mRemoveRowButton.setVisibility(GONE);
        } else {
            mRemoveRowButton.setVisibility(VISIBLE);
            mRemoveRowButton.layout(leftMargin + halfWidth - buttonWidth, topMargin + halfUnderHeight - buttonWidth,
                    leftMargin + halfWidth + buttonWidth, topMargin + halfUnderHeight + buttonWidth);
        }

        // In the same example, 200 + 3·266.7 = 1000 fits within 1200, so the add-column button
        // shows, half a square right of the grid.
        if(getTranslateXPixels(mImageWidth) + (mCols + 1) * getSquareWidthPixels(mImageWidth) > mImageWidth) {
            mAddColButton.setVisibility(GONE);
        } else {
            mAddColButton.setVisibility(VISIBLE);
            mAddColButton.layout(leftMargin + halfOverWidth - buttonWidth, topMargin + halfHeight - buttonWidth,
                    leftMargin + halfOverWidth + buttonWidth, topMargin + halfHeight + buttonWidth);
        }

        if(mCols <= 2) {
            mRemoveColButton.setVisibility(GONE);
        } else {
            mRemoveColButton.setVisibility(VISIBLE);
            mRemoveColButton.layout(leftMargin + halfUnderWidth - buttonWidth, topMargin + halfHeight - buttonWidth,
                    leftMargin + halfUnderWidth + buttonWidth, topMargin + halfHeight + buttonWidth);
        }
    }

    /**
     * Decodes mCrop of mUri on a new thread, unless a decode is already running, in which case the
     * call does nothing. layout asks for a layout when the decode is done. sampleDown picks a
     * sample size to suit the view, while false uses a fixed sample of 2 for saving. Old bitmaps
     * and the decoder are recycled first, on the calling thread.
     */
    public void decodeImageFromUri(final boolean layout, final boolean sampleDown) {
        if(!mDecoding) {
            mDecoding = true;
            recycle();
            new Thread(new Runnable() {
                public void run () {
                    FileDescriptor fd = Utils.getFileDescriptor(getContext(), mUri);
                    if (fd != null) {
                        try {
                            mDecoder = BitmapRegionDecoder.newInstance(fd, false);
                        } catch (IOException e) {
                            // Unsupported format for region decoding: re-encode as PNG and load that instead
                            Log.v("tag", "couldn't load image, trying to convert");
                            post(new Runnable() {
                                public void run() {
                                    showWaitDialog("Converting image format");
                                }
                            });
                            // The old picture is freed to make room for a full-size decode of the
                            // file.
                            if (mImage != null && !mImage.isRecycled()) {
                                mImage.recycle();
                            }
                            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, null);
                            final File file = new File(getContext().getFilesDir(), "temp.png");
                            boolean converted = false;
                            try {
                                OutputStream out = new FileOutputStream(file);
                                // The plain decoder gives null for a file that it can't read either.
                                converted = bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                                out.close();
                            }catch (FileNotFoundException e2) {
                                e2.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            // Without a whole copy the picture is closed, and the menu with it,
                            // rather than switched to a missing or partial file.
                            final Uri convertedUri = converted ? Uri.parse("file://" + file.getAbsolutePath()) : null;
                            post(new Runnable() {
                                public void run() {
                                    Log.v("tag", "set uri to converted file");
                                    // Clearing mDecoding before setUri lets that call start a
                                    // fresh decode of the PNG copy, or close the picture when
                                    // convertedUri is null. This branch returns early and skips
                                    // the clear at the end of run, so saveImage keeps waiting
                                    // until this point.
                                    mDecoding = false;
                                    setUri(convertedUri, true);
                                    ((Activity) getContext()).invalidateOptionsMenu();
                                    mWaitDialog.cancel();
                                }
                            });
                            return;
                        }
                        // Reading only the bounds gives the full picture size without decoding any
                        // pixels.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(fd, null, options);

                        // recycle() on the UI thread may have freed the decoder in the meantime,
                        // and the decode then stops.
                        if (mDecoder == null || mDecoder.isRecycled()) {
                            mDecoding = false;
                            return;
                        }

                        int width = options.outWidth;
                        int height = options.outHeight;
                        Log.v("tag", "full size image: " + width + "x" + height);
                        Matrix matrix = new Matrix();
                        Rect crop = new Rect();
                        // Utils.modifyMatrixAndRectFromExif turns mCrop into the pixel Rect crop
                        // and fills matrix. When it returns false, the crop's sides are swapped
                        // before the sample size is chosen.
                        if (Utils.modifyMatrixAndRectFromExif(getContext(), mUri, width, height, matrix, mCrop, crop)) {
                            width = crop.width();
                            height = crop.height();
                        } else {
                            width = crop.height();
                            height = crop.width();
                        }

                        // The sample size comes from the crop size and the view size; for saving,
                        // a fixed 2 halves each side.
                        if (sampleDown) {
                            options.inSampleSize = Utils.getSampleSize(width, height, getWidth(), getHeight(), true);
                        } else {
                            options.inSampleSize = 2;
                        }
                        options.inJustDecodeBounds = false;

                        // Up to two tries: after an out-of-memory error the collector is asked to
                        // run and the decode repeats.
                        for (int i = 0; i < 2; i++) {
                            try {
                                Bitmap temp = mDecoder.decodeRegion(crop, options);
                                Log.v("tag", "decoded image: " + temp.getWidth() + "x" + temp.getHeight());
                                // matrix is applied to the decoded region, whose size the decoder
                                // reports through options. The unrotated copy is freed only if
                                // createBitmap returned a new bitmap.
                                mImage = Bitmap.createBitmap(temp, 0, 0, options.outWidth, options.outHeight, matrix, true);
                                Log.v("tag", "decoded image after matrix: " + mImage.getWidth() + "x" + mImage.getHeight());
                                if (mImage != temp) {
                                    temp.recycle();
                                }
                                mImage = Utils.convertToMutable(mImage);
                                Log.v("tag", "converted to mutable bitmap");
                            } catch (OutOfMemoryError e) {
                                Log.v("tag", "Out of memory while decoding and converting image");
                                System.gc();
                                continue;
                            }
                            break;
                        }
                        // Both attempts ran out of memory, so there is no picture to show.
                        if (mImage == null || mImage.isRecycled()) {
                            // When no try succeeded, mImage still holds the bitmap recycled at the
                            // start, which is why isRecycled is tested.
                            mDecoding = false;
                            return;
                        }

                        // This is the scale that fits the bitmap in the view, as FIT_CENTER does.
                        // A 2000 by 1500 bitmap in a 1080 by 1920 view gives min(0.54, 1.28) =
                        // 0.54, so it is shown at 1080 by 810.
                        float widthRatio = (float)getWidth() / mImage.getWidth();
                        float heightRatio = (float)getHeight() / mImage.getHeight();
                        float minRatio = Math.min(widthRatio, heightRatio);

                        mImageWidth = (int)(mImage.getWidth() * minRatio);
                        mImageHeight = (int)(mImage.getHeight() * minRatio);

                        // The grid overlay matches the displayed size, so its lines need no
                        // scaling. It also gets two tries, leaving mGridBitmap null if both fail.
                        if(mGridBitmap != null) {
                            mGridBitmap.recycle();
                        }
                        for (int i = 0; i < 2; i++) {
                            try {
                                mGridBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
                                mGridCanvas = new Canvas(mGridBitmap);
                                Log.v("tag", "mGridBitmap created");
                            } catch (OutOfMemoryError e) {
                                Log.v("tag", "Out of memory while creating grid bitmap");
                                mGridBitmap = null;
                                continue;
                            }
                            break;
                        }

                        // Views are updated on the UI thread. The grid colour is picked from the
                        // picture only while the paint still has Paint's default black.
                        post(new Runnable() {
                            public void run() {
                                mImageView.setImageBitmap(mImage);
                                mGridView.setImageBitmap(mGridBitmap);
                                if (mGridPaint.getColor() == Color.BLACK) {
                                    setUIColor();
                                }
                                if(layout) {
                                    requestLayout();
                                }
                            }
                        });
                    }
                    mDecoding = false;
                }
            }).start();
        }
    }

    /**
     * Builds and shows a non-cancelable dialog with the given title. It is kept in mWaitDialog so
     * the conversion step can close it.
     */
    private void showWaitDialog(String title) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.please_wait, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        mWaitDialog = new AlertDialog.Builder(getContext()).setView(view).setCancelable(false).create();
        mWaitDialog.show();
    }

    /**
     * Draws the grid into the decoded picture and writes it as a PNG to the app's pictures folder,
     * then adds a media entry. It also writes a thumbnail near 320 px, records both paths in the
     * database and opens the picture for viewing. With sampleDown false, the picture is first
     * decoded again at half size, and the worker waits for that. dialog is cancelled when the save
     * is done, or when there is no picture.
     */
    public void saveImage(final AlertDialog dialog, boolean sampleDown) {
        if(!sampleDown) {
            decodeImageFromUri(true, false);
        }
        new Thread(new Runnable() {
            public void run() {
                // Wait until any pending decode has finished
                while(mDecoding){}
                // A decode that ran out of memory left no picture to save.
                if (mImage == null || mImage.isRecycled()) {
                    post(new Runnable() {
                        public void run() {
                            dialog.cancel();
                        }
                    });
                    return;
                }
                // clear is false, so the grid lines go over the picture. The ratios are converted
                // with this bitmap's own size, so the grid lands where it was shown.
                drawGrid(new Canvas(mImage), false);

                File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "grid" + System.currentTimeMillis() + ".png");
                Utils.writeToFile(mImage, file);
                Utils.insertMediaEntry(getContext(), file);

                int idealThumbnailSize = 320;
                // The result is used as a divisor of both sides, keeping the thumbnail's
                // proportions.
                int scaleBy = Utils.getSampleSize(mImage.getWidth(), mImage.getHeight(), idealThumbnailSize, idealThumbnailSize, false);
                Bitmap thumbnail = Bitmap.createScaledBitmap(mImage, mImage.getWidth() / scaleBy, mImage.getHeight() / scaleBy, true);

                File thumbnailFile = new File(getContext().getFilesDir(), System.currentTimeMillis() + ".png");
                Utils.writeToFile(thumbnail, thumbnailFile);

                mDb.insert(file.getPath(), thumbnailFile.getPath());

                Utils.startActivityToView((Activity)getContext(), Uri.parse("file://" + file.getAbsolutePath()));

                post(new Runnable() {
                    public void run() {
                        // Once the save is done the bitmaps are freed. mUri stays set, so a later
                        // onLayout finds no usable image and decodes it again.
                        GridOverlayView.this.recycle();
                        dialog.cancel();
                    }
                });
            }
        }).start();
    }

    /**
     * Draws rows+1 horizontal and cols+1 vertical lines, converting the ratios with the canvas's
     * own size so the same grid fits both the overlay and the full picture. The square size uses
     * the canvas width on both axes to keep cells square. For a 900 by 600 canvas with ratio 2/9
     * and offsets of 1/6, squares are 200 px. A 2 by 2 grid's horizontal lines then run from x 150
     * to 550 at y 100, 300 and 500. clear first wipes the canvas to transparent, for the overlay.
     */
    private void drawGrid(Canvas canvas, boolean clear) {
        try {
            if (clear) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            for (int i = 0; i <= mRows; i++) {
                canvas.drawLine(getTranslateXPixels(canvas.getWidth()), getTranslateYPixels(canvas.getHeight()) + i * getSquareWidthPixels(canvas.getWidth()),
                        getTranslateXPixels(canvas.getWidth()) + mCols * getSquareWidthPixels(canvas.getWidth()), getTranslateYPixels(canvas.getHeight()) + i * getSquareWidthPixels(canvas.getWidth()), mGridPaint);
            }
            for (int i = 0; i <= mCols; i++) {
                canvas.drawLine(getTranslateXPixels(canvas.getWidth()) + i * getSquareWidthPixels(canvas.getWidth()), getTranslateYPixels(canvas.getHeight()),
                        getTranslateXPixels(canvas.getWidth()) + i * getSquareWidthPixels(canvas.getWidth()), getTranslateYPixels(canvas.getHeight()) + mRows * getSquareWidthPixels(canvas.getWidth()), mGridPaint);
            }
        } catch (IllegalStateException s) {
            // Drawing into a recycled bitmap throws IllegalStateException, and the draw is then
            // skipped.
            Log.v("tag", "Canvas bitmap probably recycled");
        }
    }

    private float getTranslateXPixels(int width) {
        return mTranslateXRatio * width;
    }

    private float getTranslateYPixels(int height) {
        return mTranslateYRatio * height;
    }

    /**
     * Uses the width for both axes, so a square is the same number of pixels across and down.
     */
    private float getSquareWidthPixels(int width) {
        return mSquareWidthRatio * width;
    }

    /**
     * Zeroing the counts makes the next layout install the default grid, and the crop returns to
     * the whole picture. A null uri only asks for a layout, which frees the bitmaps and hides the
     * buttons. Otherwise the picture is decoded now if the view has a size, or by onLayout once it
     * does.
     */
    public void setUri(Uri uri, boolean layout) {
        mCols = 0;
        mRows = 0;
        mCrop.set(0, 0, 1, 1);
        mUri = uri;
        if(mUri == null) {
            if(layout) {
                requestLayout();
            }
        } else if(getWidth() > 0 && getHeight() > 0) {
            decodeImageFromUri(layout, true);
        }
    }

    /**
     * Detaches each bitmap from its view before recycling it, so the view doesn't draw a freed
     * bitmap. The fields keep the recycled objects, and callers detect them with isRecycled.
     */
    public void recycle() {
        mImageView.setImageBitmap(null);
        if(mImage != null && !mImage.isRecycled()) {
            mImage.recycle();
        }
        mGridView.setImageBitmap(null);
        if(mGridBitmap != null && !mGridBitmap.isRecycled()) {
            mGridBitmap.recycle();
        }
        if(mDecoder != null && !mDecoder.isRecycled()) {
            mDecoder.recycle();
        }
    }

    public Uri getUri() {
        return mUri;
    }

    public float getTranslateXRatio() {
        return mTranslateXRatio;
    }

    public void setTranslateXRatio(float translateXRatio) {
        this.mTranslateXRatio = translateXRatio;
    }

    public float getTranslateYRatio() {
        return mTranslateYRatio;
    }

    public void setTranslateYRatio(float translateYRatio) {
        this.mTranslateYRatio = translateYRatio;
    }

    public float getSquareWidthRatio() {
        return mSquareWidthRatio;
    }

    public void setSquareWidthRatio(float squareWidthRatio) {
        this.mSquareWidthRatio = squareWidthRatio;
    }

    public int getRows() {
        return mRows;
    }

    public void setRows(int rows) {
        this.mRows = rows;
    }

    public int getCols() {
        return mCols;
    }

    public void setCols(int cols) {
        this.mCols = cols;
    }

    public RectF getCrop() {
        return mCrop;
    }

    public void setCrop(RectF crop) {
        this.mCrop = crop;
    }

    /**
     * Narrows mCrop to the grid's area, in fractions of the whole picture, then fits the grid to
     * the new picture. The offsets become 0 and each square becomes 1/cols of the width, with the
     * counts kept so onLayout leaves them. Example: with a full crop, 1200 by 800 displayed,
     * offsets of 1/6, ratio 2/9 and a 2 by 2 grid, left is 0.167 and right 0.167 + 2·2/9 = 0.611.
     * Top is 0.167 and bottom 0.167 + 2·2/9·1.5 = 0.833, a 533 px square region.
     */
    public void crop() {
        mCrop.set(mCrop.left + (mCrop.right - mCrop.left) * mTranslateXRatio,
                mCrop.top + (mCrop.bottom - mCrop.top) * (mTranslateYRatio),
                mCrop.left + (mCrop.right - mCrop.left) * (mTranslateXRatio + mCols * mSquareWidthRatio),
                mCrop.top + (mCrop.bottom - mCrop.top) * (mTranslateYRatio + mRows * mSquareWidthRatio / mImageHeight * mImageWidth));
        mTranslateXRatio = 0;
        mTranslateYRatio = 0;
        mSquareWidthRatio = 1f / mCols;
        decodeImageFromUri(true, true);
    }

    public boolean isCropped() {
        // True when any edge differs from the whole-picture rectangle 0, 0, 1, 1.
        return mCrop.left != 0 || mCrop.top != 0 || mCrop.right != 1 || mCrop.bottom != 1;
    }

    public int getUIColor() {
        return mGridPaint.getColor();
    }

    /**
     * Scaling the picture to one pixel with filtering gives roughly its average colour. If the
     * channels all lie within 50 of each other the picture is near grey and orange is used;
     * otherwise the inverse colour is used. An average of 200, 60, 40 inverts to 55, 195, 215,
     * while 120, 110, 100 gives orange.
     */
    private void setUIColor() {
        int color;
        Bitmap b = Bitmap.createScaledBitmap(mImage, 1, 1, true);
        color = b.getPixel(0, 0);

        if(Math.abs(Color.red(color) - Color.green(color)) < 50 && Math.abs(Color.green(color) - Color.blue(color)) < 50 && Math.abs(Color.blue(color) - Color.red(color)) < 50) {
            color = Color.rgb(255, 127, 0);
        } else {
            color = Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
        }

        setUIColor(color);
    }

    /**
     * Sets the grid colour and tints the buttons by multiplying their icons with it. The layout
     * request redraws the grid in the new colour.
     */
    public void setUIColor(int color) {
        mGridPaint.setColor(color);
        mAddRowButton.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mAddColButton.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mRemoveRowButton.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mRemoveColButton.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        requestLayout();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // With ||, the scale detector sees only events the gesture detector didn't consume. The
        // listener returns false from onScroll, so scroll events also reach the scale detector.
        return mGestureDetector.onTouchEvent(event) || mScaleDetector.onTouchEvent(event);
    }

    private class ScaleDetectorListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Before a picture is shown the sizes are zero, and the conversions below would divide
            // by them.
            if(mImageWidth == 0 || mImageHeight == 0) {
                return false;
            }
            // This is the span ratio since the last event: fingers moving from 200 to 220 px apart
            // give 1.1.
            float scaleFactor = detector.getCurrentSpan() / detector.getPreviousSpan();
            double oldScale = mSquareWidthRatio;
            mSquareWidthRatio *= scaleFactor;
            // The ratio is capped so the grid fits the picture's width (1/cols) and height (1/rows
            // converted by height over width). It is then raised to at least 10% of the shorter
            // side and to 48 px, and these lower limits win if the two clash. For a 1080 by 810
            // picture and a 2 by 2 grid, this keeps the ratio between 0.075 (81 px) and 0.375 (405
            // px).
            mSquareWidthRatio = Math.max(48f / mImageWidth,
                    Math.max(Math.min(.1f, mImageHeight * .1f / mImageWidth),
                            Math.min(1f / mCols, Math.min(1f / mRows * mImageHeight / mImageWidth, mSquareWidthRatio))));
            if(oldScale != getSquareWidthPixels(mImageWidth)) {
                // Shifting by half the size change per row or column keeps the grid centre fixed
                // while zooming; the vertical shift turns the width ratio into a height one.
                mTranslateXRatio -= (mSquareWidthRatio - oldScale) * mCols / 2.;
                mTranslateYRatio -= (mSquareWidthRatio - oldScale) * mRows / 2. * mImageWidth / mImageHeight;
            }
            // The grid stays inside the image, as a drag keeps it.
            mTranslateXRatio = Math.max(0, Math.min(mTranslateXRatio, 1 - mCols * mSquareWidthRatio));
            mTranslateYRatio = Math.max(0, Math.min(mTranslateYRatio, 1 - mRows * mSquareWidthRatio * mImageWidth / mImageHeight));
            requestLayout();
            // Returning false for an unchanged span lets the detector keep its previous span and
            // accumulate movement until a change is handled.
            return scaleFactor != 1.0f;
        }
    }

    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so they are
            // subtracted, and dividing by the displayed size turns pixels into ratios. Dragging 54
            // px right over a 1080 px wide picture adds 0.05, before clamping keeps the grid
            // inside the picture.
            mTranslateXRatio -= distanceX / mImageWidth;
            mTranslateXRatio = Math.max(0, Math.min(mTranslateXRatio, 1 - mCols * mSquareWidthRatio));
            mTranslateYRatio -= distanceY / mImageHeight;
            mTranslateYRatio = Math.max(0, Math.min(mTranslateYRatio, 1 - mRows * mSquareWidthRatio * mImageWidth / mImageHeight));
            requestLayout();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
