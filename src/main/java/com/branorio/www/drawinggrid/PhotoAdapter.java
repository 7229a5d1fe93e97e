package com.branorio.www.drawinggrid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

/**
 * Adapter over the rows of the image table; each item is an ImageView showing the row's
 * thumbnail, and the row's _id is the item id.
 */
public class PhotoAdapter extends CursorAdapter {

    public PhotoAdapter(Context context, Cursor cursor) {
        // No flags: the cursor is not watched, since the list hands the view a fresh adapter after
        // each delete.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        // Fills the square cell, cropping the longer side of the thumbnail.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // decodeFile gives null for a path it can't read, which leaves the view empty.
        String thumbnail = cursor.getString(cursor.getColumnIndex(DatabaseHelper.THUMBNAIL_URI));
        ((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(thumbnail));
    }
}
