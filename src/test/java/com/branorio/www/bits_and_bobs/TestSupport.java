package com.branorio.www.bits_and_bobs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Pictures, waits and touches for the tests: pictures are written to files as an app would find
 * them, and touches go through the views' own event handling.
 */
public class TestSupport {

    /**
     * A picture in one colour, with a black block in its top left corner, a quarter of each side,
     * to tell its corners apart.
     */
    public static Uri writePicture(File file, int width, int height, int color,
                                   Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, width / 4, height / 4);
        canvas.drawColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Runs the main looper until the condition holds, while background decodes go on.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lays the view out at the given size and draws it once, as a window would.
     */
    public static Bitmap layoutAndDraw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void send(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A slow drag in ten steps, ending with the finger still, so it is no fling.
     */
    public static void drag(View view, float x1, float y1, float x2, float y2) {
        move(view, x1, y1, x2, y2, 50);
    }

    /**
     * The same way in a tenth of a second, letting go while moving.
     */
    public static void fling(View view, float x1, float y1, float x2, float y2) {
        move(view, x1, y1, x2, y2, 10);
    }

    private static void move(View view, float x1, float y1, float x2, float y2, int step) {
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            send(view, down, down + i * step, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10,
                    y1 + (y2 - y1) * i / 10);
        }
        if (step > 10) {
            send(view, down, down + 14 * step, MotionEvent.ACTION_MOVE, x2, y2);
        }
        send(view, down, down + 14 * step, MotionEvent.ACTION_UP, x2, y2);
    }

    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        send(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
    }

    public static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        idleFor(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
        send(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Two fingers on a horizontal line through (x, y), moving from span1 apart to span2 apart.
     */
    public static void pinch(View view, float x, float y, float span1, float span2) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int p = 0; p < 2; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = p;
            properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].y = y;
        }
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, pointerDown, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, pointerUp, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float span = span1 + (span2 - span1) * Math.max(0, Math.min(5, i - 1)) / 5;
            coords[0].x = x - span / 2;
            coords[1].x = x + span / 2;
            int pointers = actions[i] == MotionEvent.ACTION_DOWN || actions[i] == MotionEvent.ACTION_UP ? 1 : 2;
            MotionEvent event = MotionEvent.obtain(down, down + i * 50, actions[i], pointers,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
