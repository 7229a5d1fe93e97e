/*
 * A two-part color picker. In a main panel a ball picks hue horizontally and lightness vertically
 * over a spectrum image, and a bar below it picks saturation. The saturation setting is applied to
 * the main image as a color-matrix filter. The bar is rebuilt from getColor whenever the main ball
 * moves. On touch down, the touch height decides whether a GestureDetector's scroll deltas move
 * the main ball or the saturation ball. setColor goes the other way: it guesses hue, lightness and
 * saturation from the channels, then runs a recursive depth-first search that steps those three
 * values until getColor yields the exact target. Each pass allows more moves that do not improve
 * the match.
 */
package com.branorio.www.bits_and_bobs.color_slider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.branorio.www.bits_and_bobs.R;
import com.branorio.www.bits_and_bobs.Utils;

import java.util.HashSet;
import java.util.Set;

public class CompleteColorSlider extends View {

    static final int COLOR_ARRAY_WIDTH = 1024;
    static final int COLOR_ARRAY_HEIGHT = COLOR_ARRAY_WIDTH / 2;
    private static final int IDEAL_WIDTH = Utils.dpToPx(600);
    private static final int IDEAL_HEIGHT = Utils.dpToPx(300);
    /**
     * Fractions from 0 to 1. mYPosition grows downward, so lightness is 1 - mYPosition.
     */
    private float mXPosition = .5f, mYPosition = .5f, mSaturation = 1;
    private Paint mBallPaint;
    private Paint mBallStrokePaint;
    private Paint mSaturationBarPaint;
    private Paint mBitmapPaint;
    private Bitmap mColorBitmap;
    /**
     * Set on each ACTION_DOWN; it routes the following scroll deltas to the main ball or to the
     * saturation ball.
     */
    private boolean mTouchMainBall = true;
    private int mBallRadius;
    private Rect mInitDest;
    private RectF mInitDestF;
    private Bitmap mSaturationBitmap;
    private int mMainPanelWidth;
    private int mSaturationPanelWidth;
    private int mSaturationPanelHeight;
    private int mMainPanelHeight;
    private RectF mMainBitmapDest;
    private RectF mSaturationBitmapDest;
    private final GestureDetector mGestureDetector;
    /**
     * The colours that one pass of setColor's search has gone on from, each with its free moves
     * left, so the search does not branch from the same colour again and again.
     */
    private final Set<Long> mSearched = new HashSet<>();


    public CompleteColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        int c = getColor(.5f, 2f / 3, 1);
        Log.v("tag", "Cyan? : " + Color.red(c) + "," + Color.green(c) + ","+ Color.blue(c));

        mBallPaint = new Paint();
        mBallPaint.setStyle(Paint.Style.FILL);
        mBallPaint.setAntiAlias(true);
        mBallStrokePaint = new Paint();
        mBallStrokePaint.setAntiAlias(true);
        mBallStrokePaint.setStyle(Paint.Style.STROKE);
        mBallStrokePaint.setColor(Color.GRAY);
        mSaturationBarPaint = new Paint();
        mSaturationBarPaint.setAntiAlias(true);
        mBitmapPaint = new Paint();

        mColorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_spectrum_bitmap);
        mInitDest = new Rect();
        mInitDestF = new RectF();
        mMainBitmapDest = new RectF();
        mSaturationBitmapDest = new RectF();
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives distance as previous minus current position, so it is
                // subtracted. Dragging right by 50px over a 900px panel raises x by about 0.056.
                if (mTouchMainBall) {
                    mXPosition = Math.max(0, Math.min(1, mXPosition - (distanceX
                            / (float) mMainPanelWidth)));
                    mYPosition = Math.max(0, Math.min(1, mYPosition - (distanceY
                            / (float) mMainPanelHeight)));
                    // A new hue or lightness changes the range shown by the saturation bar, so the
                    // bar is redrawn.
                    buildBarBitmap();
                } else {
                    setSaturation(Math.max(0, Math.min(1, mSaturation - (distanceX
                            / (float) mSaturationPanelWidth))));
                }
                return true;
            }
        });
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
            // For a 1000 x 500 view: r = min(80, 40) = 40, bar 900 x 20, main panel 900 x 310
            // drawn from (50, 50) to (950, 360), and the bar from y 440 to 460.
            mBallRadius = (int) Math.min(width * .08f, height * .08f);
            mSaturationPanelHeight = mBallRadius / 2;
            mSaturationPanelWidth = (int) (width - (2.5f * mBallRadius));
            mMainPanelHeight = (int) (height - (4.75f * mBallRadius));
            mMainPanelWidth = (int) (width - (2.5f * mBallRadius));

            mMainBitmapDest.set(mBallRadius * 1.25f, mBallRadius * 1.25f
                    , getWidth() - (mBallRadius * 1.25f), mMainPanelHeight + (mBallRadius * 1.25f));
            // The bar ends r above the bottom. The saturation ball is drawn at height - 1.25r,
            // which is 450 in the example above, the bar's centre line.
            mSaturationBitmapDest.set(mBallRadius * 1.25f, mMainPanelHeight + (3.25f * mBallRadius)
                    , getWidth() - (mBallRadius * 1.25f), getHeight() - mBallRadius);

            mInitDestF.set(0, 0, mSaturationPanelWidth, mSaturationPanelHeight);
            mInitDest.set((int) mInitDestF.left, (int) mInitDestF.top, (int) mInitDestF.right, (int) mInitDestF.bottom);
            buildBarBitmap();
        }
    }


    private void buildBarBitmap() {
        // Before layout the sizes are zero, and Bitmap.createBitmap throws for a zero width.
        if (getWidth() == 0) return;
        Bitmap newBitmap = Bitmap.createBitmap(mSaturationPanelWidth, mSaturationPanelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        Bitmap rawSaturationBitmap = getRawSaturationBitmap();
        mSaturationBarPaint.setXfermode(null);
        canvas.drawRoundRect(mInitDestF, mInitDestF.height() / 2f, mInitDestF.height() / 2f, mSaturationBarPaint);
        mSaturationBarPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(rawSaturationBitmap, null, mInitDest, mSaturationBarPaint);

        // The new bitmap is assigned before the old one is recycled, so the field never refers to
        // a recycled bitmap.
        Bitmap temp = mSaturationBitmap;
        mSaturationBitmap = newBitmap;
        if (temp != null && !temp.isRecycled())
            temp.recycle();

        rawSaturationBitmap.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int color = getColor();

        canvas.drawBitmap(mColorBitmap, null, mMainBitmapDest, mBitmapPaint);
        canvas.drawRect(mMainBitmapDest, mBallStrokePaint);

        if (mSaturationBitmap != null && !mSaturationBitmap.isRecycled()) {
            canvas.drawBitmap(mSaturationBitmap, null, mSaturationBitmapDest, null);
            canvas.drawRoundRect(mSaturationBitmapDest, mSaturationBitmapDest.height() / 2f
                    , mSaturationBitmapDest.height() / 2f, mBallStrokePaint);
        }

        int xPos = (int) (mBallRadius * 1.25 + (mXPosition * mMainPanelWidth));
        int yPos = (int) (mBallRadius * 1.25 + (mYPosition * mMainPanelHeight));
        int satXPos = (int) (mBallRadius * 1.25f + (mSaturation * mSaturationPanelWidth));
        int satYPos = (int) (getHeight() - (mBallRadius * 1.25f));

        mBallPaint.setColor(color);

        canvas.drawCircle(xPos, yPos, mBallRadius, mBallPaint);
        canvas.drawCircle(xPos, yPos, mBallRadius, mBallStrokePaint);
        canvas.drawCircle(satXPos, satYPos, mBallRadius, mBallPaint);
        canvas.drawCircle(satXPos, satYPos, mBallRadius, mBallStrokePaint);
        super.onDraw(canvas);
    }


    /**
     * At saturation 0.5, d = 2/3 and ds = 1/6. Each row sums to 1, so grays pass through
     * unchanged. These are the same weights as getColor's saturation step.
     */
    public void setSaturation(float saturation) {
        mSaturation = saturation;
        // With saturation 1 the matrix is the identity (d 1, ds 0); with 0 every entry is 1/3, so
        // each channel becomes the average gray.
        float ds = 1f / 3 * (1f - saturation);
        float d = 1f / 3 + (2f / 3) * saturation;
        mBitmapPaint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                d, ds, ds, 0f, 0f,
                ds, d, ds, 0f, 0f,
                ds, ds, d, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));
        invalidate();
    }


    private Bitmap getRawSaturationBitmap() {
        // (int)(20/120 * 1024) = 170 samples, covering saturation 0 to 169/170 at the current hue
        // and lightness.
        int[] pixels = new int[(int) (20f / 120f * COLOR_ARRAY_WIDTH)];
        for (int s = 0; s < pixels.length; s++) {
            pixels[s] = getColor(mXPosition, 1 - mYPosition, (float) s / pixels.length);
        }

        return Bitmap.createBitmap(pixels, pixels.length, 1, Bitmap.Config.ARGB_8888);
    }


    private int[] getColors() {
        int[] pixels = new int[COLOR_ARRAY_WIDTH * COLOR_ARRAY_HEIGHT];
        for (int x = 0; x < COLOR_ARRAY_WIDTH; x++) {
            for (int y = 0; y < COLOR_ARRAY_HEIGHT; y++) {
                pixels[x + COLOR_ARRAY_WIDTH * y] = getColor(x / (float) COLOR_ARRAY_WIDTH
                        , (COLOR_ARRAY_HEIGHT - y) / COLOR_ARRAY_HEIGHT, mSaturation);
            }
        }
        return pixels;
    }


    public int getColor() {
        return getColor(mXPosition, 1 - mYPosition, mSaturation);
    }


    /**
     * Hue first, as three cosine waves. Then lightness scales the channels toward white or black
     * until their sum nears 765 * positionLum. Saturation comes last. For positionX 0 and
     * positionLum 0.5, red is (255, 0, 0) and the target sum is 383. Each channel gains (255 - c)
     * * 128 / 510, giving (255, 64, 64). Integer division can leave the sum a little short of the
     * target.
     */
    private int getColor(float positionX, float positionLum, float saturation) {
        // hue: each channel follows a cosine wave, shifted by a third of a turn from the previous one
        double twoPi = 2 * Math.PI;

        //determine shade of red corresponding to position:
        int red = (int) Math.round(255 * Math.max(0, Math.min(1, Math.cos(positionX * twoPi) + .5)));
        //determine shade of green:
        int green = (int) Math.round(255 * Math.max(0, Math.min(1, Math.cos((positionX - 1.0f / 3.0f) * twoPi) + .5)));
        //determine shade of blue:
        int blue = (int) Math.round(255 * Math.max(0, Math.min(1, Math.cos((positionX - 2.0f / 3.0f) * twoPi) + .5)));

        //value or brightness(think luminance, lightness etc. too):
        //255*3 is the maximum, black is the minimum:
        int sum = red + green + blue;
        int targetSum = Math.round(255f * positionLum * 3);
        int valueDiff = targetSum - sum;

        //shift the channels toward white or black to reach the target brightness:
        if (valueDiff > 0) {
            // Reached only when sum < targetSum ≤ 765 for positionLum up to 1, so the divisor is
            // not zero.
            red += (255 - red) * valueDiff / (3*255 - sum);
            green += (255 - green) * valueDiff / (3*255 - sum);
            blue += (255 - blue) * valueDiff / (3*255 - sum);
        }
        else if (valueDiff < 0) {
            // Reached only when sum > targetSum ≥ 0, so sum is positive.
            red += valueDiff * red / sum;
            green += valueDiff * green / sum;
            blue += valueDiff * blue / sum;
        }

        // saturation: blend each channel with the other two; 1 keeps the color, 0 gives the gray average
        float n = 1f / 3 + (2f / 3) * (saturation);
        float nc = 1f / 3 * (1f - saturation);
        int sRed = red, sGreen = green, sBlue = blue;
        red = Math.round(sRed * n + sGreen * nc + sBlue * nc);
        green = Math.round(sRed * nc + sGreen * n + sBlue * nc);
        blue = Math.round(sRed * nc + sGreen * nc + sBlue * n);

        return Color.rgb(red, green, blue);
    }


    /**
     * The callback runs only if the search hit the exact color, and it receives the saturation
     * found.
     */
    public void setColor(int color, Callback callback) {
        if (setColor(color)) {
            callback.colorFound(mSaturation);
        }
    }


    /**
     * Returns whether the exact color was found; on failure the positions keep whatever the last
     * assignment left.
     */
    public boolean setColor(int color) {
        float x;
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        int sum = red + green + blue;
        //first guess the hue position from the order of the channels:
        if (red >= green && red >= blue)
            x = green >= blue ? 1.0f / 12 : 11.0f / 12;
        else if (green >= red && green >= blue)
            x = red >= blue ? 3.0f / 12 : 5.0f / 12;
        else x = red >= green ? 9.0f / 12 : 7.0f / 12;

        // Lightness starts at the mean channel / 255. Saturation starts at the sum of pairwise
        // channel gaps / 510, which is 1 for pure red and 0 for gray.
        float posY = (float) sum / (3 * 255);
        float saturation = (Math.abs(red - green) + Math.abs(red - blue) + Math.abs(green - blue)) / (2f * 255);

        Log.v("tag", "target color: " + Color.red(color) + "," + Color.green(color) + ","+ Color.blue(color) );

        int guessColor = getColor(x, posY, saturation);

        Log.v("tag", "starting with: " + Color.red(guessColor) + "," + Color.green(guessColor) + ","+ Color.blue(guessColor) );


        // Passes with 0 to 3 free moves. mSearched is cleared each pass so that marks from a
        // stricter pass do not block a later one.
        for (int freeMoves = 0; freeMoves < 4; freeMoves++) {
            Log.v("tag", "searching with " + freeMoves + " free moves");
            mSearched.clear();
            // A variance of MAX_VALUE lets the first call always expand.
            boolean found = search(color, x, posY, saturation, Integer.MAX_VALUE, freeMoves);
            if (found) {
                Log.v("tag", "found target");
                invalidate();
                return true;
            }
        }
        Log.v("tag", "failed to find target color.");
        invalidate();
        return false;
    }


    /**
     * y here is lightness, not mYPosition. A branch is expanded only if its RGB distance to the
     * target is no worse than its parent's, and a tie spends one free move. Each colour is
     * expanded at most once per free-move count. Neighbours are tried depth first as ±x, ±y, ±s at
     * step sizes divided by 1.5^k for 14 values of k, and the first exact hit returns true all the
     * way up.
     */
    private boolean search(int targetColor, float x, float y, float s, int prevVariance, int freeMoves) {
            //step sizes for X, Y and saturation:
            final float xInc = 1f / 24;
            final float yInc = 1f / 128f;
            final float sInc = 1;

           int c = getColor(x, y, s);
           if ( c == targetColor){
               mXPosition = x;
               // The search works in lightness, so it is turned back into the downward screen
               // fraction.
               mYPosition = 1 - y;
               setSaturation(s);
               buildBarBitmap();
               return true;
           }
            else {
               int targetR = Color.red(targetColor);
               int targetG = Color.green(targetColor);
               int targetB = Color.blue(targetColor);
               int r = Color.red(c);
               int g = Color.green(c);
               int b = Color.blue(c);
               // Distance to the target as the sum of the absolute channel differences.
               int variance = Math.abs(targetR-r)+Math.abs(targetG-g)+Math.abs(targetB-b);

               if(variance == prevVariance){
                   if(freeMoves<=0){
                      return false;
                   }
                   freeMoves--;
               }
               // freeMoves is at most 3 here, so c * 4 + freeMoves gives a distinct key for each
               // colour and count. add returns false for a repeat, which stops that branch.
               if (variance <= prevVariance && mSearched.add(c * 4L + freeMoves))
                   for (float i = 1; i <= 256; i*=1.5) {
                       boolean found = search(targetColor, Math.min(1, x + xInc / i), y, s, variance, freeMoves);
                       if (found) {
                           return true;
                       }
                       found = search(targetColor, Math.max(0, x - xInc / i), y, s, variance, freeMoves);
                       if (found) {
                           return true;
                       }
                       found = search(targetColor, x, Math.min(1, y + yInc / i), s, variance, freeMoves);
                       if (found) {
                           return true;
                       }
                       found = search(targetColor, x, Math.max(0, y - yInc / i), s, variance, freeMoves);
                       if (found) {
                           return true;
                       }
                       // A saturation step of 1 clamps to the ends 0 or 1 first; later steps are
                       // finer.
                       found = search(targetColor, x, y, Math.min(1, s + sInc / i), variance, freeMoves);
                       if (found) {
                           return true;
                       }
                       found = search(targetColor, x, y, Math.max(0, s - sInc / i), variance, freeMoves);
                       if (found) {
                           return true;
                       }
                   }
           }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In the layout example the split lies at 310 + 120 = 430px, just above the bar at
                // 440.
                mTouchMainBall = event.getY() <= mMainPanelHeight + (mBallRadius * 3);
                break;
        }
        mGestureDetector.onTouchEvent(event);
        invalidate();
        return true;
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("savedInstanceState", super.onSaveInstanceState());
        bundle.putInt("color", getColor());
        bundle.putFloat("saturation", mSaturation);
        return bundle;
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        setSaturation(bundle.getFloat("saturation"));
        setColor(bundle.getInt("color"));
        Parcelable superState = bundle.getParcelable("savedInstanceState");
        super.onRestoreInstanceState(superState);
    }

    /**
     * Notified with the saturation that setColor(int, Callback) settled on.
     */
    public interface Callback{
        void colorFound(float s);
    }
}
