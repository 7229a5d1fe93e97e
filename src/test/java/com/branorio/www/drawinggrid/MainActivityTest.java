/*
 * Robolectric tests for the main screen, where a picture is picked and shown under a square grid
 * that can be moved, sized, recoloured and cropped, then saved with the grid drawn in. Each test
 * instance builds its own controller, and start takes it through setup. load plays the chooser
 * round trip: it clicks the load item, answers the started intent with a URI, then polls until
 * both the picture child (0) and the grid child (1) hold bitmaps, since they arrive after the
 * result. menu builds a fresh options menu on each call, so item visibility reflects the current
 * state.
 */
package com.branorio.www.drawinggrid;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.pinch;
import static com.branorio.www.bits_and_bobs.TestSupport.waitFor;
import static com.branorio.www.bits_and_bobs.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branorio.www.bits_and_bobs.color_slider.ColorSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Default grid colour, which the grey picture keeps while the red one gets cyan.
     */
    private static final int ORANGE = Color.rgb(255, 127, 0);
    /**
     * Built when the field is initialised, so each test has a fresh controller; the recreation
     * test reuses it to rebuild the same activity.
     */
    private ActivityController<MainActivity> mController =
            Robolectric.buildActivity(MainActivity.class);
    private MainActivity mActivity;
    private GridOverlayView mView;

    private void start() {
        mActivity = mController.setup().get();
        mView = (GridOverlayView) mActivity.findViewById(R.id.grid_overlay_view);
    }

    /**
     * Test inputs go in the cache folder, keeping them out of the files folder where thumbnails
     * are expected and open files are counted.
     */
    private File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private ImageView child(int index) {
        return (ImageView) mView.getChildAt(index);
    }

    /**
     * The bitmap that child 0 (the picture) or 1 (the grid) shows, or null.
     */
    private Bitmap shown(int index) {
        // Returns null while the layer has no drawable, which lets waitFor poll for a load to
        // finish.
        return child(index).getDrawable() == null ? null
                : ((BitmapDrawable) child(index).getDrawable()).getBitmap();
    }

    /**
     * Picks the picture as the chooser would hand it back, and waits for it to show.
     */
    private void load(Uri uri) throws Exception {
        ShadowActivity shadow = shadowOf(mActivity);
        shadow.clickMenuItem(R.id.load_image);
        // The picked URI comes back as the chooser's result, just as a real picker would return
        // it.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> shown(0) != null && shown(1) != null);
    }

    private Uri loadGreyPicture() throws Exception {
        Uri uri = writePicture(file("grey.png"), 600, 400, Color.GRAY, Bitmap.CompressFormat.PNG);
        load(uri);
        return uri;
    }

    /**
     * Creates and prepares a new menu each time, because visibility is set in onPrepareOptionsMenu
     * from the current state, and an old menu would keep its earlier values.
     */
    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startValidatesTheDatabaseAndShowsOnlyWhatCanBeDone() throws Exception {
        File picture = file("kept.png");
        writePicture(picture, 600, 400, Color.GRAY, Bitmap.CompressFormat.PNG);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insert(picture.getPath(), null);
        // This row points at a file that was never written.
        db.insert(file("gone.png").getPath(), null);
        // A file that doesn't decode is kept, without a thumbnail.
        File notAPicture = file("notes.png");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write(new byte[] {1, 2, 3});
        }
        db.insert(notAPicture.getPath(), null);
        // Starting the activity validates the three rows: a real picture, a missing file and an
        // undecodable file.
        start();

        Cursor cursor = db.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, null, null,
                null, null, null, null);
        // Only the missing file's row is removed, and the first remaining row is the kept picture.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(picture.getPath(), cursor.getString(cursor.getColumnIndex(DatabaseHelper.URI)));
        File thumbnail = new File(cursor.getString(cursor.getColumnIndex(DatabaseHelper.THUMBNAIL_URI)));
        cursor.close();
        // The kept 600 by 400 picture gets a thumbnail 300 pixels wide.
        assertEquals(300, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());

        RoboMenu menu = menu();
        assertTrue(menu.findItem(R.id.load_image).isVisible());
        assertTrue(menu.findItem(R.id.images).isVisible());
        // With no picture loaded, only loading and the list are offered.
        for (int id : new int[] {R.id.accept_grid, R.id.crop, R.id.undo_crop, R.id.palette, R.id.close}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // Ids 1 and 3 are the kept picture and the undecodable file (id 2 was removed), so
        // deleting both empties the table and hides the list item.
        db.delete(1);
        db.delete(3);
        assertFalse(menu().findItem(R.id.images).isVisible());
    }

    @Test
    public void validatingTheDatabaseLeavesNoThumbnailFileOpen() throws Exception {
        File picture = file("kept.png");
        writePicture(picture, 60, 40, Color.GRAY, Bitmap.CompressFormat.PNG);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Twenty rows for one picture each need a thumbnail, so a stream left open per thumbnail
        // would be counted twenty times below.
        for (int i = 0; i < 20; i++) {
            db.insert(picture.getPath(), null);
        }
        db.validateDatabase();
        // The thumbnails are written to the files folder; the process's open files are links.
        int open = 0;
        // On Linux each entry in /proc/self/fd links to an open file; resolving it and matching
        // the files folder counts thumbnail files still held open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String path = fd.getCanonicalPath();
            open += path.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()) ? 1 : 0;
        }
        assertEquals(0, open);
    }

    @Test
    public void loadShowsThePictureFittedWithTheDefaultGrid() throws Exception {
        start();
        loadGreyPicture();

        Bitmap grid = shown(1);
        // The grid bitmap spans the view's width with the picture's 3:2 shape: a view 1080 wide
        // gives a grid 720 high.
        assertEquals(mView.getWidth(), grid.getWidth());
        assertEquals(Math.round(mView.getWidth() * 400f / 600), grid.getHeight(), 1);
        assertEquals(2, mView.getRows());
        assertEquals(2, mView.getCols());
        // The default square is a third of the picture's height as a ratio of its width: 1/3 ×
        // 400/600 ≈ 0.222, so two columns cover 4/9 of the width.
        assertEquals(1f / 3 * 400 / 600, mView.getSquareWidthRatio(), 1e-2);
        assertEquals(ORANGE, mView.getUIColor());
        RoboMenu menu = menu();
        assertTrue(menu.findItem(R.id.accept_grid).isVisible());
        assertTrue(menu.findItem(R.id.crop).isVisible());
        assertFalse(menu.findItem(R.id.undo_crop).isVisible());
    }

    @Test
    public void aColourfulPictureGetsTheInverseOfItsAverageAsGridColour() throws Exception {
        start();
        // Pure red averages to red, and inverting each channel gives cyan.
        load(writePicture(file("red.png"), 600, 400, Color.RED, Bitmap.CompressFormat.PNG));
        assertEquals(Color.CYAN, mView.getUIColor());
    }

    @Test
    public void onlyASuccessfulPickerResultWithDataLoads() throws Exception {
        start();
        Uri uri = writePicture(file("grey.png"), 600, 400, Color.GRAY, Bitmap.CompressFormat.PNG);
        ShadowActivity shadow = shadowOf(mActivity);
        shadow.clickMenuItem(R.id.load_image);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // The chooser wraps the real request as EXTRA_INTENT, which must ask for any image
        // content.
        Intent picked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picked.getAction());
        assertEquals("image/*", picked.getType());

        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().setData(uri));
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        // A cancelled result, an OK result without data, a null intent and a direct result under
        // request code 2 must none of them load a picture.
        mActivity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
        assertNull(mView.getUri());
    }

    @Test
    public void aRotatedJpegIsShownTurned() throws Exception {
        start();
        File jpeg = file("rotated.jpg");
        Uri uri = writePicture(jpeg, 600, 400, Color.GRAY, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // Marks the file as needing a quarter turn clockwise for display.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        load(uri);
        Bitmap shown = shown(0);
        // After the turn the shown bitmap is about 400 wide by 600 high, so width over height is
        // near 2/3.
        assertEquals(400f / 600, (float) shown.getWidth() / shown.getHeight(), .02f);
        // The black corner at the top left of the file turns to the top right.
        assertTrue(Color.red(shown.getPixel(shown.getWidth() - 10, 10)) < 50);
        // The shown top left comes from the file's bottom left, which is not the dark corner.
        assertTrue(Color.red(shown.getPixel(10, 10)) > 100);
    }

    @Test
    public void aBmpIsConvertedToPngBehindAWaitDialog() throws Exception {
        start();
        File bmp = file("picture.bmp");
        writeBmp(bmp, 60, 40);
        ShadowActivity shadow = shadowOf(mActivity);
        shadow.clickMenuItem(R.id.load_image);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bmp)));

        // The conversion dialog appears asynchronously, so the test polls for it before reading
        // its title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        assertEquals("Converting image format", title.getText().toString());
        waitFor(() -> shown(1) != null);
        assertFalse(dialog.isShowing());
        // The converted copy, written as temp.png, replaces the BMP as the loaded URI.
        assertTrue(mView.getUri().getPath().endsWith("temp.png"));
        // The shape is kept at any scale: width × 40 / height is 60 for 60 by 40, and also for 120
        // by 80.
        assertEquals(60, shown(0).getWidth() * 40 / shown(0).getHeight());

        // A file that the plain decoder can't read either is closed behind the same dialog, and
        // a picture loads after it.
        File notAPicture = file("notes.bmp");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write(new byte[] {1, 2, 3});
        }
        shadow.clickMenuItem(R.id.load_image);
        chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
        // The second file must bring up a new dialog, which is then polled until it closes without
        // loading anything.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(mView.getUri());
        loadGreyPicture();
    }

    /**
     * A 24-bit BMP, which the region decoder can't read, in one colour.
     */
    private static void writeBmp(File file, int width, int height) throws Exception {
        // BMP rows are padded to a multiple of four bytes: 60 pixels need 180 bytes, which stays
        // 180, while a width of 5 needs 15 bytes, which rounds up to 16.
        int rowSize = (width * 3 + 3) / 4 * 4;
        // 54 bytes is the 14-byte file header plus the 40-byte info header, all little endian as
        // the format requires.
        ByteBuffer buffer = ByteBuffer.allocate(54 + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
        // File header: the signature, the total size, two reserved shorts written as one zero int,
        // and the pixel data offset of 54.
        buffer.put((byte) 'B').put((byte) 'M').putInt(buffer.capacity()).putInt(0).putInt(54);
        // Info header: its own size of 40, the width, a positive height so rows run bottom up, one
        // plane and 24 bits per pixel.
        buffer.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
        // No compression, the size of the pixel data, 2835 pixels per metre in both directions,
        // and no palette colours.
        buffer.putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        // Every pixel and padding byte is 0x40, so each channel is equal and the picture is one
        // dark grey.
        while (buffer.hasRemaining()) {
            buffer.put((byte) 0x40);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
    }

    @Test
    public void theButtonsAddAndRemoveRowsAndColumnsWithinThePicture() throws Exception {
        start();
        loadGreyPicture();
        // Children 2 to 5 are the add-row, remove-row, add-column and remove-column buttons.
        ImageView addRow = child(2), removeRow = child(3), addCol = child(4), removeCol = child(5);
        // At two rows and two columns the remove buttons are hidden.
        assertEquals(View.GONE, removeRow.getVisibility());
        assertEquals(View.GONE, removeCol.getVisibility());

        addRow.performClick();
        addCol.performClick();
        // Button visibility changes after the grid does, so the test polls instead of checking at
        // once.
        waitFor(() -> removeRow.getVisibility() == View.VISIBLE);
        assertEquals(3, mView.getRows());
        assertEquals(3, mView.getCols());
        assertEquals(View.VISIBLE, removeCol.getVisibility());
        // Squares of a third of the height from a sixth down leave no room for a fourth.
        assertEquals(View.GONE, addRow.getVisibility());
        assertEquals(View.GONE, addCol.getVisibility());

        removeRow.performClick();
        waitFor(() -> removeRow.getVisibility() == View.GONE);
        assertEquals(2, mView.getRows());
    }

    @Test
    public void aDragMovesTheGridWithinThePictureAndAPinchResizesIt() throws Exception {
        start();
        loadGreyPicture();
        float y = mView.getHeight() / 2f;
        // A drag of 30 pixels to the right moves the left edge from 1/6 by 30 over the view's
        // width.
        drag(mView, 100, y, 130, y);
        assertEquals(1f / 6 + 30f / mView.getWidth(), mView.getTranslateXRatio(), .01f);
        // This drag goes far past the bottom right, so the grid must stop against the picture's
        // right and bottom edges.
        drag(mView, 100, y, 900, y + 900);
        assertEquals(1 - 2 * mView.getSquareWidthRatio(), mView.getTranslateXRatio(), 1e-6);
        assertEquals(1 - 2 * mView.getSquareWidthRatio() * 3 / 2, mView.getTranslateYRatio(), .01f);

        // Two rows of squares, each a ratio of the width, take 3/2 of it in ratios of the height.
        float square = mView.getSquareWidthRatio();
        float middle = mView.getTranslateYRatio() + square * 3 / 2;
        // This pinch must shrink the squares while keeping the grid's vertical middle where it
        // was.
        pinch(mView, mView.getWidth() / 2f, y, 250, 180);
        assertTrue(mView.getSquareWidthRatio() < square);
        assertEquals(middle, mView.getTranslateYRatio() + mView.getSquareWidthRatio() * 3 / 2, .01f);
        pinch(mView, mView.getWidth() / 2f, y, 180, 1800);
        // Two rows may take the whole height and no more, and the grid stays in the picture.
        assertEquals(1f / 2 * 400 / 600, mView.getSquareWidthRatio(), .01f);
        assertTrue(mView.getTranslateXRatio() + 2 * mView.getSquareWidthRatio() <= 1.001f);
        assertTrue(mView.getTranslateYRatio() + 3 * mView.getSquareWidthRatio() <= 1.01f);
    }

    @Test
    public void cropNarrowsToTheGridAndUndoCropRestoresThePicture() throws Exception {
        start();
        loadGreyPicture();
        shadowOf(mActivity).clickMenuItem(R.id.crop);
        // Two columns 2/9 wide from 1/6 end at 1/6 + 4/9 ≈ 0.611, and two rows a third of the
        // height from 1/6 end at 5/6.
        RectF crop = mView.getCrop();
        assertEquals(1f / 6, crop.left, 1e-3);
        assertEquals(1f / 6 + 2 * 400f / 600 / 3, crop.right, 1e-3);
        assertEquals(1f / 6, crop.top, 1e-3);
        assertEquals(5f / 6, crop.bottom, 1e-3);
        // The cropped region is square in pixels, since 4/9 of 600 and 2/3 of 400 are both about
        // 267.
        waitFor(() -> shown(0) != null
                && Math.abs(shown(0).getWidth() - shown(0).getHeight()) <= 2);
        assertTrue(menu().findItem(R.id.undo_crop).isVisible());

        shadowOf(mActivity).clickMenuItem(R.id.undo_crop);
        // Undoing resets the crop to the whole picture in unit ratios.
        assertEquals(new RectF(0, 0, 1, 1), mView.getCrop());
        assertFalse(menu().findItem(R.id.undo_crop).isVisible());
        // The whole picture is wider than it is tall again.
        waitFor(() -> shown(0) != null && shown(0).getWidth() > shown(0).getHeight());
    }

    /**
     * Opens the palette, moves its slider to the colour and closes it with the button.
     */
    private void pickGridColour(int color, int button) {
        shadowOf(mActivity).clickMenuItem(R.id.palette);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorSlider) dialog.findViewById(R.id.color_slider)).setColor(color);
        dialog.getButton(button).performClick();
        // Idling the main looper runs work posted by the click before the caller checks the
        // colour.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePaletteDialogSetsTheGridColourOnlyOnAccept() throws Exception {
        start();
        loadGreyPicture();
        pickGridColour(Color.BLUE, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ORANGE, mView.getUIColor());
        pickGridColour(Color.BLUE, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, mView.getUIColor());
        // The accepted colour also reaches the add-row button as a colour filter.
        assertNotNull(child(2).getDrawable().getColorFilter());
    }

    @Test
    public void closeUnloadsThePicture() throws Exception {
        start();
        loadGreyPicture();
        shadowOf(mActivity).clickMenuItem(R.id.close);
        // The picture layer clears asynchronously, after which no URI and no add-row button
        // remain.
        waitFor(() -> shown(0) == null);
        assertNull(mView.getUri());
        assertEquals(View.GONE, child(2).getVisibility());
        assertFalse(menu().findItem(R.id.close).isVisible());
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void saveWritesThePictureWithItsGridAndOpensIt() throws Exception {
        start();
        shadowOf(mActivity).clickMenuItem(R.id.accept_grid);
        // Saving before any picture is loaded only shows a toast.
        assertEquals("Choose an image first", ShadowToast.getTextOfLatestToast());

        load(writePicture(file("grey.png"), 1600, 1000, Color.GRAY, Bitmap.CompressFormat.PNG));
        shadowOf(mActivity).clickMenuItem(R.id.accept_grid);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The save runs behind a dialog, and the file is written once the dialog closes.
        waitFor(() -> !dialog.isShowing());

        File[] saved = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // Two pixels above the bottom edge lies below the grid, which ends at 5/6 of the height,
        // so the picture is still grey there.
        assertEquals(Color.GRAY, picture.getPixel(picture.getWidth() / 2, picture.getHeight() - 2));
        // The grid's left edge is at 1/6 of the width, pixel 267 for an output 1600 wide, where
        // the line must be orange-like: strong red and little blue.
        int gridX = Math.round(picture.getWidth() / 6f);
        int line = picture.getPixel(gridX, picture.getHeight() / 2);
        assertTrue(Color.red(line) > 200 && Color.blue(line) < 80);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        Cursor cursor = new DatabaseHelper(mActivity).getReadableDatabase().query(
                DatabaseHelper.TABLE_NAME, null, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(saved[0].getPath(), cursor.getString(cursor.getColumnIndex(DatabaseHelper.URI)));
        String thumbnail = cursor.getString(cursor.getColumnIndex(DatabaseHelper.THUMBNAIL_URI));
        cursor.close();
        // The thumbnail goes in the files folder rather than beside the saved picture, and it is
        // narrower.
        assertTrue(new File(thumbnail).getParentFile().equals(mActivity.getFilesDir()));
        assertTrue(BitmapFactory.decodeFile(thumbnail).getWidth() < picture.getWidth());

        // Saving also opens the result in a viewer, and the list item appears now that a row
        // exists.
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(saved[0]), viewer.getData());
        assertTrue(menu().findItem(R.id.images).isVisible());
    }

    @Test
    public void theGridSurvivesRecreation() throws Exception {
        start();
        Uri uri = loadGreyPicture();
        // Child 4 adds a column, giving three.
        child(4).performClick();
        mView.setUIColor(Color.BLUE);
        shadowOf(mActivity).clickMenuItem(R.id.crop);
        waitFor(() -> shown(0) != null);
        RectF crop = new RectF(mView.getCrop());

        // recreate rebuilds the activity from saved state, so the view must be fetched again and
        // its bitmaps polled for as they reload.
        mController.recreate();
        mActivity = mController.get();
        mView = (GridOverlayView) mActivity.findViewById(R.id.grid_overlay_view);
        waitFor(() -> shown(0) != null && shown(1) != null);
        assertEquals(uri, mView.getUri());
        assertEquals(crop, mView.getCrop());
        assertEquals(3, mView.getCols());
        assertEquals(Color.BLUE, mView.getUIColor());
        // The square size must come back rather than stay at zero.
        assertNotEquals(0, mView.getSquareWidthRatio(), 0);
    }
}
