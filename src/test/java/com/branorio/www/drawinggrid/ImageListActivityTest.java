/*
 * Robolectric tests for the screen that lists saved pictures as a grid of thumbnails. Before each
 * test, fourteen pictures and their thumbnails are written to the app's files folder and recorded
 * through DatabaseHelper. Each thumbnail's red channel equals its index, so a test can tell which
 * picture a grid child shows. Each test calls start to build the activity, then locates items by
 * their centre in the grid and drives taps, long presses and drags through the shared test
 * helpers.
 */
package com.branorio.www.drawinggrid;

import static com.branorio.www.bits_and_bobs.TestSupport.drag;
import static com.branorio.www.bits_and_bobs.TestSupport.longPress;
import static com.branorio.www.bits_and_bobs.TestSupport.tap;
import static com.branorio.www.bits_and_bobs.TestSupport.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;

import com.branorio.www.bits_and_bobs.PhotoViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageListActivityTest {

    /**
     * Index i holds picture i and its thumbnail, and the grid must show them in this order, so
     * position equals index until a deletion shifts later items down by one.
     */
    private final File[] mPictures = new File[14];
    private final File[] mThumbnails = new File[14];
    /**
     * Set by start and kept so a test can recreate the same activity through it.
     */
    private ActivityController<ImageListActivity> mController;
    private ImageListActivity mActivity;
    private PhotoViewGroup mGrid;

    /**
     * Saves pictures through the app's own helper; the thumbnails are told apart by colour.
     */
    @Before
    public void savePictures() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < mPictures.length; i++) {
            mPictures[i] = new File(dir, "picture" + i + ".png");
            mThumbnails[i] = new File(dir, "thumbnail" + i + ".png");
            writePicture(mPictures[i], 60, 40, Color.GRAY, Bitmap.CompressFormat.PNG);
            // Color.rgb(i, 0, 0) with i from 0 to 13 gives each thumbnail its own red value, which
            // thumbnailRed reads back.
            writePicture(mThumbnails[i], 30, 20, Color.rgb(i, 0, 0), Bitmap.CompressFormat.PNG);
            // The deletion test relies on picture i being stored under id i + 1.
            db.insert(mPictures[i].getPath(), mThumbnails[i].getPath());
        }
    }

    private void start() {
        // setup takes the activity through to a visible window, so the grid has children and
        // bounds by the time centre reads them.
        mController = Robolectric.buildActivity(ImageListActivity.class).setup();
        mActivity = mController.get();
        mGrid = (PhotoViewGroup) mActivity.findViewById(R.id.image_list_view);
    }

    /**
     * Reads the red channel at (20, 15) of the bitmap a child shows, which for these thumbnails is
     * the index of their picture; the bitmap must be at least 21 by 16 pixels.
     */
    private int thumbnailRed(int position) {
        ImageView view = (ImageView) mGrid.getChildAt(position);
        return Color.red(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(20, 15));
    }

    /**
     * The centre of the item at a position, in the grid's own coordinates.
     */
    private float[] centre(int position) {
        ImageView view = (ImageView) mGrid.getChildAt(position);
        // Child bounds are in content coordinates, so the scroll offset is subtracted to get where
        // a touch lands: a child from top 300 to bottom 500 with scrollY 100 gives y 300.
        return new float[] {(view.getLeft() + view.getRight()) / 2f,
                (view.getTop() + view.getBottom()) / 2f - mGrid.getScrollY()};
    }

    @Test
    public void imagesInTheMenuOpensTheListWithAThumbnailPerRow() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Robolectric does not launch the started intent, so this only checks its target and the
        // list is then built separately by start.
        shadowOf(main).clickMenuItem(R.id.images);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), intent.getComponent().getClassName());

        start();
        assertEquals(mPictures.length, mGrid.getChildCount());
        for (int i = 0; i < mPictures.length; i++) {
            assertEquals(i, thumbnailRed(i));
        }
    }

    @Test
    public void aTapOpensThePictureInTheViewer() {
        start();
        float[] centre = centre(4);
        tap(mGrid, centre[0], centre[1]);
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(mPictures[4]), viewer.getData());
    }

    @Test
    public void aLongPressAsksBeforeDeleting() {
        start();
        float[] centre = centre(2);
        longPress(mGrid, centre[0], centre[1]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        assertEquals(2, Color.red(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 15)));
        // Cancel first; idling the main looper runs any posted work, after which nothing may have
        // been removed.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mPictures.length, mGrid.getChildCount());
        assertTrue(mPictures[2].exists());

        // The same centre still hits item 2 because cancelling left the layout unchanged.
        longPress(mGrid, centre[0], centre[1]);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the deletion every later item moves down one place, so position 2 now shows
        // thumbnail red 3.
        assertEquals(mPictures.length - 1, mGrid.getChildCount());
        assertEquals(3, thumbnailRed(2));
        assertFalse(mPictures[2].exists());
        assertFalse(mThumbnails[2].exists());
        // Picture index 2 was the third row inserted, so its row is id 3, and none may remain.
        Cursor cursor = new DatabaseHelper(mActivity).getReadableDatabase().query(
                DatabaseHelper.TABLE_NAME, null, DatabaseHelper.ID + "=3", null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    /**
     * Robolectric has no task stack to go up in, so this checks what the app gives the framework:
     * the up button, its handling and the parent that it leads to.
     */
    @Test
    public void upLeadsBackToTheMainScreen() {
        start();
        int options = mActivity.getSupportActionBar().getDisplayOptions();
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Returning true means the activity handled the home item itself.
        assertTrue(mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = NavUtils.getParentActivityIntent(mActivity);
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void theScrollPositionSurvivesRecreation() {
        start();
        float x = mGrid.getWidth() / 2f;
        // Dragging from y 200 up to 140 scrolls the content by up to 60 pixels, so the position
        // must lie strictly between top (0) and bottom (1).
        drag(mGrid, x, 200, x, 140);
        float position = mGrid.getScrollPosition();
        assertTrue(position > 0 && position < 1);
        int scrollY = mGrid.getScrollY();

        // recreate destroys the activity and builds a new one from saved state, so the grid must
        // be looked up again; the old reference belongs to the destroyed activity.
        mController.recreate();
        mGrid = (PhotoViewGroup) mController.get().findViewById(R.id.image_list_view);
        assertEquals(position, mGrid.getScrollPosition(), 0);
        assertEquals(scrollY, mGrid.getScrollY());
        // The last item is checked so the restored grid still holds every picture.
        assertNotNull(mGrid.getChildAt(mPictures.length - 1));
    }
}
