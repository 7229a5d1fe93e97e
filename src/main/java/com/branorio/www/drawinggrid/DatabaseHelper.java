/*
 * Keeps one SQLite table that records, for each saved image, the path of the full image file and
 * an optional path of a smaller thumbnail file, and keeps that table in step with the files on
 * disk. getThumbnailCursor feeds lists, while getImage and getThumbnail decode the file at the
 * stored path for a single id. insert adds a row, and delete removes both files before it removes
 * the row. validateDatabase walks every row, drops rows whose image file is gone and builds a
 * missing thumbnail for images that still exist. Paths are stored as plain file system strings and
 * are passed to BitmapFactory.decodeFile or File as they are.
 */
package com.branorio.www.drawinggrid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "grid_image_database";

    public static final String TABLE_NAME = "uri_table";
    public static final String ID         = "_id";
    public static final String URI        = "uri";
    public static final String THUMBNAIL_URI = "thumbnail_uri";

    /**
     * The uri column is required but thumbnail_uri may be null, which is why the readers below
     * check it before building a File; the autoincrement id is the key the per-row methods filter
     * on.
     */
    private static final String CREATE_TABLE = "create table " +
            TABLE_NAME + "(" + ID + " integer primary key autoincrement, " + URI +
            " text not null, " + THUMBNAIL_URI + " text);";

    private static final int DATABASE_VERSION = 1;

    /**
     * Kept so validateDatabase can place new thumbnails in the app's private files directory.
     */
    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns an open cursor over every row's id and thumbnail path, in table order; the caller
     * owns the cursor and must close it.
     */
    public Cursor getThumbnailCursor() {

        String[] columns = new String[] {ID, THUMBNAIL_URI};

        SQLiteDatabase db = getReadableDatabase();

        return db.query(TABLE_NAME, columns, null, null, null, null, null);
    }

    /**
     * Decodes the full image for one id. The id is the primary key, so at most one row matches and
     * the loop runs once or not at all; null is returned when no row matches or the file can't be
     * decoded.
     */
    public Bitmap getImage(long id) {

        String[] columns = new String [] {URI};
        String where = ID + "=?";
        String[] whereArgs = {String.valueOf(id)};

        Bitmap bitmap = null;

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, columns, where, whereArgs, null,
                null, null);

        if (cursor.moveToFirst()) {
            do {

                int index = cursor.getColumnIndex(URI);

                bitmap = BitmapFactory.decodeFile(cursor.getString(index));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return bitmap;
    }

    /**
     * Same lookup as getImage, but on the thumbnail path column.
     */
    public Bitmap getThumbnail(long id) {

        String[] columns = new String [] {THUMBNAIL_URI};
        String where = ID + "=?";
        String[] whereArgs = {String.valueOf(id)};

        Bitmap bitmap = null;

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, columns, where, whereArgs, null,
                null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    int index = cursor.getColumnIndex(THUMBNAIL_URI);

                    bitmap = BitmapFactory.decodeFile(cursor.getString(index));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();

        return bitmap;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, for example a null uri, since
     * that column is not null.
     */
    public long insert(String uri, String thumbnailUri) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(URI, uri);
        contentValues.put(THUMBNAIL_URI, thumbnailUri);

        SQLiteDatabase db = this.getWritableDatabase();

        try {

            return db.insert(TABLE_NAME, null, contentValues);

        } finally {
            db.close();
        }
    }

    /**
     * Removes the image file and thumbnail file of the matching row before the row itself, because
     * the paths are lost once the row is gone; returns the number of rows deleted, 0 for an
     * unknown id.
     */
    public int delete(long id) {

        SQLiteDatabase db = this.getWritableDatabase();

        String where = ID + "=?";
        String[] whereArgs = {String.valueOf(id)};

        // All columns are fetched because both paths are needed.
        Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null,
                null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    int index = cursor.getColumnIndex(URI);

                    File file = new File(cursor.getString(index));
                    file.delete();

                    index = cursor.getColumnIndex(THUMBNAIL_URI);
                    // A row whose image can't be decoded has no thumbnail to delete.
                    if (cursor.getString(index) != null) {
                        file = new File(cursor.getString(index));
                        file.delete();
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        try {

            return db.delete(TABLE_NAME, where, whereArgs);

        } finally {
            db.close();
        }
    }

    public boolean isEmpty() {

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null,
                null, null);
        try {

            return cursor.getCount() == 0;

        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Reconciles the table with the file system in one pass. Rows to remove are collected and
     * deleted in a single statement after the cursor is closed, so the cursor walks an unchanged
     * table. Returns true when every row was removed, which includes an empty table, where both
     * counts are 0.
     */
    public boolean validateDatabase() {

        // where grows by one "_id=? or " clause per missing image, and whereArgs gets the matching
        // id in the same order, so placeholders and values stay paired.
        String where = "";
        String[] whereArgs = {};

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null,
                null, null);

        int initialCount = cursor.getCount();
        Log.v("tag", "count = " + initialCount);
        if (cursor.moveToFirst()) {

            do {

                File imageFile, thumbnailFile = null;

                int index = cursor.getColumnIndex(URI);

                imageFile = new File(cursor.getString(index));

                Log.v("tag", imageFile.getPath());

                index = cursor.getColumnIndex(THUMBNAIL_URI);

                if (cursor.getString(index) != null) {

                    thumbnailFile = new File(cursor.getString(index));
                }

                if (!imageFile.exists()) {

                    // Image is gone: drop its thumbnail and mark the row for deletion
                    if (thumbnailFile != null) {
                        thumbnailFile.delete();
                    }

                    where = where.concat(ID + "=? or ");

                    index = cursor.getColumnIndex(ID);

                    whereArgs = ArrayUtils.add(whereArgs, String.valueOf(cursor.getLong(index)));

                } else if (thumbnailFile == null) {

                    // Image exists without a thumbnail: create a downsampled one
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile.getPath(), options);

                    // Doubles the sample size while half of the scaled size still exceeds 240 on
                    // either side. For example, 2000x1500 goes 1, 2, 4, 8 and stops at 8 because
                    // 2000/8/2 = 125, so it decodes to about 250x187. If the bounds decode fails,
                    // the dimensions are -1, the loop never runs and the full decode returns null.
                    int inSampleSize = 1;
                    while (options.outWidth/inSampleSize/2 > 240
                            || options.outHeight/inSampleSize/2 > 240) {
                        inSampleSize *= 2;
                    }

                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;

                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
                    // A file that doesn't decode gets no thumbnail, and the next row is checked.
                    if (bitmap == null) {
                        continue;
                    }

                    // The name comes from the current time in milliseconds, placed in the app's
                    // private files directory.
                    thumbnailFile = new File(mContext.getFilesDir(),
                            String.valueOf(System.currentTimeMillis()) + ".png");

                    try {

                        OutputStream outputStream = new FileOutputStream(thumbnailFile);
                        // PNG is lossless, so the quality argument 0 is ignored.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0,
                                outputStream);
                        outputStream.close();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(THUMBNAIL_URI, thumbnailFile.getPath());

                        index = cursor.getColumnIndex(ID);

                        // Records the new path on the row being walked, so later runs skip this
                        // image.
                        db.update(TABLE_NAME, contentValues, ID + "=?",
                                new String[]{String.valueOf(cursor.getLong(index))});

                    }catch (IOException e){
                        // A failed write skips the update, so the row keeps a null thumbnail path
                        // and the next run tries again.
                        e.printStackTrace();
                    }
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        // Drops the trailing " or " (4 characters); for example, missing rows 3 and 7 give "_id=?
        // or _id=?" with args ["3", "7"].
        if (!where.isEmpty()) {
            where = where.substring(0, where.length()-4);
            Log.v("tag", "where = " + where);
            Log.v("tag", "whereArgs = " + Arrays.toString(whereArgs));
            db.delete(TABLE_NAME, where, whereArgs);
        }

        db.close();

        return initialCount == whereArgs.length;
    }
}
