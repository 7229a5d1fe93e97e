package com.branorio.www.bits_and_bobs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Extends {@link ZoomableImageView} to add support for selecting a grid to crop an
 * image.
 */
public class GridOverlayImageView extends ZoomableImageView {

	private static final String TAG = "GridOverlayImageView";
	private float mGridX, mGridY, mSquareWidth;
	private boolean mTouchModeGrid = true;
	private int mRows = 0, mCols = 0;
	private Paint mGridPaint = new Paint();
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public GridOverlayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGridPaint.setAntiAlias(true);
		mGridPaint.setColor(Color.rgb(255, 127, 0));
		mGridPaint.setStrokeWidth(2f);
		// Initialize touch handlers
		mGestureDetector = new GestureDetector(getContext(),
				new GestureDetectorListener());
		mScaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleDetectorListener());
		mRows = 5;
		mCols = 5;
		mSquareWidth = .1f;
		mGridX = .1f;
		mGridY = .1f;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable("saved_instance_state", superState);
		bundle.putFloat("grid_x", mGridX);
		bundle.putFloat("grid_y", mGridY);
		bundle.putInt("rows", mRows);
		bundle.putInt("cols", mCols);
		bundle.putFloat("square_width", mSquareWidth);
		bundle.putInt("grid_color", mGridPaint.getColor());
		bundle.putBoolean("touch_mode_grid", mTouchModeGrid);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state is the Bundle built by onSaveInstanceState. The superclass state is
		// restored after this view's own fields.
		Bundle bundle = (Bundle) state;
		mGridX = bundle.getFloat("grid_x");
		mGridY = bundle.getFloat("grid_y");
		mRows = bundle.getInt("rows");
		mCols = bundle.getInt("cols");
		mSquareWidth = bundle.getFloat("square_width");
		mGridPaint.setColor(bundle.getInt("grid_color"));
		mTouchModeGrid = bundle.getBoolean("touch_mode_grid");
		super.onRestoreInstanceState(bundle.getParcelable("saved_instance_state"));
	}

	/**
	 * Draws the grid.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The grid is only drawn once the image has a non-empty on-screen rect, since all grid
		// values are fractions of it.
		if ( this.getImageDrawRect() != null && !this.getImageDrawRect().isEmpty() ) {
			drawGrid(canvas, false);
		}
	}

	/**
	 * Draws the grid.
	 * 
	 * @param canvas
	 *            the display canvas to draw the grid
	 */
	private void drawGrid(Canvas canvas, boolean clear) {
		try {
			// clear mask bitmap
			if ( clear ) {
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			}
			// horizontal grid-lines
			int width = this.getImageDrawRect().width();
			int height = this.getImageDrawRect().height();
			int left = this.getImageDrawRect().left;
			int top = this.getImageDrawRect().top;
			for (int row = 0; row <= mRows; row++) {
				canvas.drawLine(left + getGridXPixels(width), top + (getGridYPixels(height) + row * getSquareWidthPixels(width)), left + (getGridXPixels(width)
						+ mCols * getSquareWidthPixels(width)), top + (getGridYPixels(height) + row * getSquareWidthPixels(width)), mGridPaint);
			}

			// vertical grid-lines
			for (int col = 0; col <= mCols; col++) {
				canvas.drawLine(left + (getGridXPixels(width) + col * getSquareWidthPixels(width)), top + getGridYPixels(height), left + (getGridXPixels(width) + col
						* getSquareWidthPixels(width)), top + (getGridYPixels(height) + mRows * getSquareWidthPixels(width)), mGridPaint);
			}
		}
		catch (IllegalStateException e) {
			// the Canvas bitmap may have been recycled, so we just quietly ignore it.
			Log.v(TAG, "Canvas bitmap probably recycled");
		}
	}

	/**
	 * Crops the image to the current selection
	 */
	public void crop() {
		Rect drawRect = this.getImageDrawRect();
		RectF rect = this.getCropRectF();
		// Turns the normalized grid into crop bounds inside the current crop rect. The bottom edge
		// scales square width by the draw rect's width/height, because mSquareWidth is a fraction
		// of width only.
		rect.set(rect.left + rect.width() * mGridX, rect.top + rect.height() * mGridY, rect.left + rect.width() * (mGridX + mCols * mSquareWidth), rect.top
				+ rect.height() * (mGridY + mRows * mSquareWidth / drawRect.height() * drawRect.width()));
		mGridX = 0f;
		mGridY = 0f;
		// After cropping, the grid spans the whole new image: origin at 0,0 and columns filling
		// the width exactly.
		mSquareWidth = 1f / mCols;
		// Clearing the draw rect before decoding makes the base view measure it again for the
		// cropped image.
		setImageDrawRect(null);
		decodeBaseImage();
	}

	/**
	 * Converts grid width in the range [0, 1] to pixels on the screen
	 */
	private float getSquareWidthPixels(int width) {
		return mSquareWidth * width;
	}

	private float getGridYPixels(int height) {
		return mGridY * height;
	}

	private float getGridXPixels(int width) {
		return mGridX * width;
	}

	/**
	 * Sets the x coordinate of the grid's top left corner in the range [0-1].
	 * 
	 * @param x
	 *            the x coordinate of the grid's top left corner
	 */
	public void setGridX(float x) {
		this.mGridX = x;
	}

	/**
	 * Sets the y coordinate of the grid's top left corner in the range [0-1].
	 * 
	 * @param y
	 *            the y coordinate of the grid's top left corner
	 */
	public void setGridY(float y) {
		this.mGridY = y;
	}

	/**
	 * Sets the width of each square in the grid.
	 * 
	 * @param w
	 *            the width of each square in the grid
	 */
	public void setSquareWidth(float w) {
		this.mSquareWidth = w;
	}

	/**
	 * Sets the number of rows in the grid.
	 * 
	 * @param rows
	 *            the number of rows in the grid
	 */
	public void setRows(int rows) {
		this.mRows = rows;
	}

	/**
	 * Sets the number of columns in the grid.
	 * 
	 * @param cols
	 *            the number of columns in the grid
	 */
	public void setCols(int cols) {
		this.mCols = cols;
	}

	/**
	 * @return the width of the grid lines
	 */
	public float getGridStrokeWidth() {
		return mGridPaint.getStrokeWidth();
	}

	/**
	 * Sets the width of the grid lines
	 * 
	 * @param width
	 *            the width
	 */
	public void setGridStrokeWidth(float width) {
		mGridPaint.setStrokeWidth(width);
	}

	/**
	 * Adds a column to the grid.
	 */
	public boolean addColumn() {
		// Refuses a column once every column at the 20 pixel minimum would no longer fit the full
		// image width, e.g. a 100 pixel wide image allows at most 5 columns.
		if ( (mCols + 1) * 20f / this.getFullImageWidth() > 1f ) {
			return false;
		}

		mCols++;
		// Recomputed here as well, since keepGridWithinLimits receives the already shrunk width as
		// the old value and so does no recentering.
		mSquareWidth = Math.max(20f / this.getFullImageWidth(), Math.min(1f / mCols, Math.min(1f / mRows * getFullImageHeight() / getFullImageWidth(), mSquareWidth)));

		// keep the grid within the image
		keepGridWithinLimits(mSquareWidth);
		invalidate();
		return true;
	}

	/**
	 * Removes a column from the grid.
	 */
	public boolean removeColumn() {
		// Never drops below 2 columns. Removing one keeps the square width, so the grid only gets
		// narrower.
		if ( mCols > 2 ) {
			mCols--;
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Adds a row to the grid.
	 */
	public boolean addRow() {

		// Same 20 pixel minimum as addColumn, checked against the full image height.
		if ( (mRows + 1) * 20f / this.getFullImageHeight() > 1f ) { return false; }

		mRows++;
		mSquareWidth = Math.max(20f / this.getFullImageWidth(), Math.min(1f / mCols, Math.min(1f / mRows * getFullImageHeight() / getFullImageWidth(), mSquareWidth)));

		// keep the grid within the image
		keepGridWithinLimits(mSquareWidth);

		invalidate();
		return true;
	}

	/**
	 * Removes a row from the grid.
	 */
	public boolean removeRow() {
		if ( mRows > 2 ) {
			mRows--;
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Handles touch and scale gestures for the {@link GridOverlayImageView}.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a loaded image, or outside grid mode, touches go to the zoom and pan handling of
		// the base view.
		if ( mTouchModeGrid && this.getUri() != null ) {
			// Taken before both detectors run, so keepGridWithinLimits can recenter by how much
			// this gesture scaled the grid.
			double oldSquareWidth = mSquareWidth;
			// Handle all touch events as a result of panning
			boolean retVal = mGestureDetector.onTouchEvent(event);

			// Handle all touch events as a result of scaling
			retVal = mScaleDetector.onTouchEvent(event) || retVal;

			// Keep total selection horizontally and vertically centered
			keepGridWithinLimits(oldSquareWidth);
			invalidate();
			return retVal;
		}
		else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Keeps the grid within the limits of the image.
	 * 
	 * @param oldSquareWidth
	 *            the old square width
	 */
	private void keepGridWithinLimits(double oldSquareWidth) {
		// Limit maximum & minimum allowed width of grid square

		mSquareWidth = Math.max(20f / this.getFullImageWidth(), Math.min(1f / mCols, Math.min(1f / mRows * getFullImageHeight() / getFullImageWidth(), mSquareWidth)));

		// Limit starting point of selection within image
		mGridX = Math.max(0f, Math.min(mGridX, 1f - mCols * mSquareWidth));
		// Vertical clamp converts square width to a height fraction of the draw rect: with a
		// 1000x500 rect, 5 rows of width .1 span 5*.1*2 = 1.0 of the height, so mGridY is held at
		// 0.
		mGridY = Math.max(0f, Math.min(mGridY, 1f - mRows * mSquareWidth * this.getImageDrawRect().width() / this.getImageDrawRect().height()));

		// Automatically keep the selection centered when grid is resized
		if ( oldSquareWidth != mSquareWidth ) {
			// Runs after the clamps, so a resize shifts the grid by half its size change to stay
			// centered, e.g. 5 columns growing from .1 to .12 move mGridX left by .05. That shift
			// can take the grid slightly past the limits set just above.
			mGridX = (float) (mGridX - (mSquareWidth - oldSquareWidth) * mCols / 2d);
			mGridY = (float) (mGridY - (mSquareWidth - oldSquareWidth) * mRows / 2d);
		}

	}

	private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scroll distances are in screen pixels and point opposite to the finger's motion, so
			// they are divided by the draw rect size and subtracted to get the normalized offset.
			mGridX -= distanceX / GridOverlayImageView.this.getImageDrawRect().width();
			mGridY -= distanceY / GridOverlayImageView.this.getImageDrawRect().height();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	private class ScaleDetectorListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Skips scaling while the image has no drawn size, because onTouchEvent later divides
			// by the draw rect height.
			if ( GridOverlayImageView.this.getImageDrawRect().width() != 0 && GridOverlayImageView.this.getImageDrawRect().height() != 0 ) {

				float scaleFactor = detector.getCurrentSpan() / detector.getPreviousSpan();
				mSquareWidth *= scaleFactor;

				// Reports the event as handled only when the span actually changed.
				if ( scaleFactor != 1f ) {
					return true;
				}
			}
			return false;
		}

	}

	public void resetGrid() {
		mCols = 5;
		mRows = 5;
		// Each square is 1/6 of the width, or less for wide images so that 5 rows still fit
		// vertically. 5 of 6 squares leaves a one-square margin, split on both sides.
		mSquareWidth = Math.min(1f / 6f, 1f / 6f * this.getFullImageFileHeight() / this.getFullImageFileWidth());
		// Centers the grid. For a square image, .5 - 5*(1/6)/2 gives about .083.
		mGridX = .5f - mCols * mSquareWidth / 2f;
		// Converts the normalized square width to a height fraction using the file's aspect ratio,
		// then centers it vertically.
		mGridY = .5f - mRows * mSquareWidth * this.getFullImageFileWidth() / this.getFullImageFileHeight() / 2f;
	}

	public boolean getTouchModeGrid() {
		return mTouchModeGrid;
	}

	public void setTouchModeGrid(boolean touchModeGrid) {
		mTouchModeGrid = touchModeGrid;
	}

	public int getRows() {
		return mRows;
	}

	public float getGridX() {
		return mGridX;
	}

	public float getGridY() {
		return mGridY;
	}

	public float getSquareWidth() {
		return mSquareWidth;
	}
	
	public float getSquareHeight() {
		// Square height as a fraction of image height, so the squares stay square in pixels.
		return mSquareWidth * this.getFullImageWidth() / this.getFullImageHeight();
	}

	public int getGridColor() {
		return mGridPaint.getColor();
	}

	public void setGridColor(int color) {
		mGridPaint.setColor(color);
		invalidate();
	}

	public int getCols() {
		return mCols;
	}

	public void undoCrop() {
		// Resets the crop to the whole image, with all four values as normalized fractions.
		this.getCropRectF().set(0, 0, 1, 1);
		decodeBaseImage();
		resetGrid();
	}

}
