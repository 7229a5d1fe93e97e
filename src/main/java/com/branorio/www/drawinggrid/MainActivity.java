/*
 * Main screen where the user picks an image from the gallery, lays a grid over it in
 * GridOverlayView and saves the result. The options menu drives the flow: onPrepareOptionsMenu
 * shows the image actions only while a URI is set and shows the saved-images entry only when the
 * table has rows. Each action that changes that state calls invalidateOptionsMenu so the menu is
 * prepared again. onCreate first reconciles the database with the files on disk, and the overlay's
 * URI, ratios, grid size, crop and colour go into the Bundle and come back under the same keys.
 */
package com.branorio.www.drawinggrid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.branorio.www.bits_and_bobs.color_slider.ColorSlider;

public class MainActivity extends AppCompatActivity {

    private DatabaseHelper          mDb;
	private static final int 		PICK_IMAGE_REQUEST = 1;
	private GridOverlayView			mGridOverlayView;
	private AlertDialog            	mWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mGridOverlayView = (GridOverlayView) findViewById(R.id.grid_overlay_view);

        mDb = new DatabaseHelper(this);

        // Runs before any menu is built, so the later isEmpty check sees a table without rows
        // whose image file is gone.
        mDb.validateDatabase();

        // Runs only on API 23 and above, while the storage permissions are not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

            requestPermissions(permissions, 2909);
        }
	}

    /**
     * Reads back every key written by onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            mGridOverlayView.setUri((Uri) savedInstanceState.getParcelable("uri"),
                    false);
            mGridOverlayView.setTranslateXRatio(savedInstanceState.
                    getFloat("transX"));
            mGridOverlayView.setTranslateYRatio(savedInstanceState.
                    getFloat("transY"));
            mGridOverlayView.setSquareWidthRatio(savedInstanceState.
                    getFloat("edge"));
            mGridOverlayView.setRows(savedInstanceState.getInt("rows"));
            mGridOverlayView.setCols(savedInstanceState.getInt("cols"));
            mGridOverlayView.setCrop(new RectF(savedInstanceState.
                    getFloat("cropX1"), savedInstanceState.
                    getFloat("cropY1"), savedInstanceState.
                    getFloat("cropX2"), savedInstanceState.
                    getFloat("cropY2")));
            mGridOverlayView.setUIColor(savedInstanceState.getInt("color"));

        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// With no image loaded, all five image actions are hidden.
		if (mGridOverlayView.getUri() == null) {

			menu.findItem(R.id.accept_grid).setVisible(false);
			menu.findItem(R.id.crop).setVisible(false);
			menu.findItem(R.id.palette).setVisible(false);
			menu.findItem(R.id.close).setVisible(false);
			menu.findItem(R.id.undo_crop).setVisible(false);
		} else {

            menu.findItem(R.id.accept_grid).setVisible(true);
            menu.findItem(R.id.crop).setVisible(true);
            menu.findItem(R.id.palette).setVisible(true);
            menu.findItem(R.id.close).setVisible(true);
            // Undo crop is offered only while the overlay reports a crop.
            menu.findItem(R.id.undo_crop).setVisible(mGridOverlayView.isCropped());
        }

        // The check queries the database each time the menu is prepared, so the entry follows rows
        // added or removed elsewhere.
        if (mDb.isEmpty()) {
            menu.findItem(R.id.images).setVisible(false);
        } else {
            menu.findItem(R.id.images).setVisible(true);
        }

		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
		switch (item.getItemId()){
		
            case R.id.load_image:

			    loadImageFromGallery();
                break;
            case R.id.accept_grid:

				saveImage();
                break;
            case R.id.palette:

                showGridColorDialog();
                break;
            case R.id.close:

                // Clearing the URI hides the image actions once the menu is prepared again.
                mGridOverlayView.setUri(null, true);
                invalidateOptionsMenu();
                break;
            case R.id.crop:

                mGridOverlayView.crop();
                invalidateOptionsMenu();
                break;
            case R.id.undo_crop:

                // Sets the current URI again, then rebuilds the menu so undo_crop follows
                // isCropped afterwards.
                mGridOverlayView.setUri(mGridOverlayView.getUri(), true);
                invalidateOptionsMenu();
                break;
            case R.id.images:

                Intent intent = new Intent(this, ImageListActivity.class);
                startActivity(intent);
            default:

				result = super.onOptionsItemSelected(item);
                break;
		}
		return result;
	}

	/**
	 * Not cancelable, so the user can't dismiss it; it is kept in mWaitDialog so saveImage can
	 * pass it on or cancel it.
	 */
	private void showWaitDialog() {

        View view = getLayoutInflater().inflate(R.layout.please_wait, null);
        mWaitDialog = new AlertDialog.Builder(this).setView(view)
                .setCancelable(false).create();
        mWaitDialog.show();
    }

    private void showGridColorDialog() {

        View view = getLayoutInflater().inflate(R.layout.dialog_grid_colour, null);

        final ColorSlider slider = (ColorSlider)
                view.findViewById(R.id.color_slider);
        // The slider starts at the current grid colour, and the overlay changes only on Accept.
        slider.setColor(mGridOverlayView.getUIColor());

        new AlertDialog.Builder(this).setView(view)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mGridOverlayView.setUIColor(slider.getColor());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                })
                .show();
    }

    /**
     * The wait dialog is shown before the save and passed to the overlay; if saveImage throws, it
     * is cancelled here so the screen isn't left blocked behind it.
     */
    private void saveImage() {

		if (mGridOverlayView.getUri() == null) {
			Toast.makeText(this, "Choose an image first", Toast.LENGTH_SHORT).show();
		} else {

			showWaitDialog();

            try {
                mGridOverlayView.saveImage(mWaitDialog, true);
            } catch (Exception e) {
                mWaitDialog.cancel();
                Toast.makeText(this, "Couldn't save the image", Toast.LENGTH_SHORT).show();
            };		}
	}
	
	private void loadImageFromGallery() {
		
		// Any app that can supply an image may be chosen; the result arrives in onActivityResult
		// under PICK_IMAGE_REQUEST.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(
					intent, "Select Picture"), PICK_IMAGE_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
				
		// Ignores other request codes, cancelled picks and results without a data URI.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
				 && data != null && data.getData() != null) {

            mGridOverlayView.setUri(data.getData(), true);
            invalidateOptionsMenu();
        }
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Releases the overlay's bitmaps and the database once the activity is finished.
		mGridOverlayView.recycle();
		// The helper's database is closed last, after the overlay is released.
		mDb.close();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onRestoreInstanceState; the crop RectF is stored as four
        // separate floats and rebuilt from them on restore.
        outState.putParcelable("uri", mGridOverlayView.getUri());
        outState.putFloat("transX", mGridOverlayView.getTranslateXRatio());
        outState.putFloat("transY", mGridOverlayView.getTranslateYRatio());
        outState.putFloat("edge", mGridOverlayView.getSquareWidthRatio());
        outState.putInt("rows", mGridOverlayView.getRows());
        outState.putInt("cols", mGridOverlayView.getCols());
        RectF rect = mGridOverlayView.getCrop();
        outState.putFloat("cropX1", rect.left);
        outState.putFloat("cropY1", rect.top);
        outState.putFloat("cropX2", rect.right);
        outState.putFloat("cropY2", rect.bottom);
        outState.putInt("color", mGridOverlayView.getUIColor());
    }
}
