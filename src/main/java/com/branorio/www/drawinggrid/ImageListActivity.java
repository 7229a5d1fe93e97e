/*
 * Shows the saved images as a scrolling group of thumbnails and lets the user open or delete them.
 * onCreate builds a PhotoAdapter over a cursor on the whole table and hands it to the
 * PhotoViewGroup. A tap looks up the full image path by id and opens it, and a long press shows a
 * confirmation dialog. Only onItemDeleted calls delete, which removes the files and the row and
 * then gives the view an adapter on a fresh cursor; mCursor holds the cursor of the current
 * adapter and is closed in onDestroy with the helper.
 */
package com.branorio.www.drawinggrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;

import com.branorio.www.bits_and_bobs.PhotoViewGroup;

public class ImageListActivity extends AppCompatActivity {

    private DatabaseHelper              mDb;
    private PhotoViewGroup              mPhotoViewGroup;
    private Adapter                     mAdapter;
    /**
     * The cursor behind the current adapter; it is replaced on each delete.
     */
    private Cursor                      mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list);

        mDb = new DatabaseHelper(this);
        
        mPhotoViewGroup = (PhotoViewGroup) findViewById(R.id.image_list_view);

        mAdapter = new PhotoAdapter(this, mCursor = getCursor());

        // The scroll position is restored before the adapter is set, using the key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            mPhotoViewGroup.setScrollPosition(savedInstanceState
                    .getFloat("scroll_position"));
        }

        mPhotoViewGroup.setAdapter(mAdapter);

        final Activity activity = this;
        mPhotoViewGroup.setOnItemClickListener(new PhotoViewGroup.PhotoClickListener() {
            @Override
            public void onItemClick(long id, int position) {
                String[] columns = new String[]{DatabaseHelper.URI};
                String where = DatabaseHelper.ID + "=?";
                String[] whereArgs = {String.valueOf(id)};
                Cursor cursor = mDb.getReadableDatabase().query(DatabaseHelper.TABLE_NAME,
                        columns, where, whereArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        int index = cursor.getColumnIndex(DatabaseHelper.URI);
                        // The table stores bare file paths, so the file scheme is prefixed to make
                        // a URI for Utils.startActivityToView.
                        Uri uri = Uri.parse("file://" + cursor.getString(index));
                        Utils.startActivityToView(activity, uri);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            @Override
            public void onItemLongPress(long id, int position) {
                showConfirmDeleteDialog(id, position);
            }

            @Override
            public void onItemDeleted(long id) {
                delete(id);
            }
        });
    }

    /**
     * position is final because the Yes listener captures it; the listeners' own int id parameter
     * is the clicked button, not the row id.
     */
    private void showConfirmDeleteDialog(long id, final int position) {

        View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        // getThumbnail returns null when the row has no decodable thumbnail.
        imageView.setImageBitmap(mDb.getThumbnail(id));

        new AlertDialog.Builder(this)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only asks the view group to remove the item; the row and files are
                        // deleted in delete, which is reached through onItemDeleted.
                        mPhotoViewGroup.deleteItem(position);
                    }
                })
                .setView(view)
                .create().show();
    }

    /**
     * The row and its files go first, so the new cursor no longer contains the deleted image.
     */
    private void delete(long id) {

        mDb.delete(id);
        // The old cursor is closed once the view has the new one, which onDestroy closes.
        Cursor old = mCursor;
        mPhotoViewGroup.updateAfterDelete(new PhotoAdapter(this,
                    mCursor = getCursor()));
        old.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("scroll_position", mPhotoViewGroup.getScrollPosition());
    }

    /**
     * A cursor over all columns of every row; the database stays open for it, and the helper is
     * closed in onDestroy.
     */
    private Cursor getCursor() {

        SQLiteDatabase db = mDb.getReadableDatabase();

        return db.query(DatabaseHelper.TABLE_NAME, null, null, null, null,
                null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mCursor.close();
        mDb.close();
    }
}
