/*
 * Keeps the current playlist in the SQLite table current_playlist, one row per track, with media
 * id, artist, title, duration and path stored as text. It offers insert, delete of one row,
 * clearing of all rows, queries and update by row id. open builds both the helper and the
 * connection, so every data method and close needs a prior open. A version bump drops the table
 * and recreates it empty.
 */
package com.dalrimex.btplayerlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PlaylistDbAdapter {

    public static final String KEY_ARTIST = "artist";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MEDIAID = "id_media";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_PATH = "path";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "NotesDbAdapter";
    
    /**
     * Gates the upgrade log message; while false, nothing is logged.
     */
    private static boolean D = false;
    
    private static final String DATABASE_NAME = "playlist";
    private static final String DATABASE_TABLE = "current_playlist";
    private static final int DATABASE_VERSION = 2;

    /**
     * Only artist may be null; inserting null for title, id_media, duration or path violates NOT
     * NULL, and insert then returns -1.
     */
    private static final String DATABASE_CREATE =
        "create table current_playlist (_id integer primary key autoincrement, "
        + "id_media varchar(6) not null, artist varchar(500), title varchar(500) not null, duration varchar(6) not null, path varchar(500) not null);";

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if(D){
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        	}
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    public PlaylistDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Each call builds a new helper and replaces the stored reference, so pair every open with one
     * close.
     */
    public PlaylistDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }


    /**
     * Parameters come title first, then artist; returns the new row id or -1 on failure.
     */
    public long insertRow(String title, String artist, String id_media, String duration, String path) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ARTIST, artist);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_MEDIAID, id_media);
        initialValues.put(KEY_DURATION, duration);
        initialValues.put(KEY_PATH, path);
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    public boolean deleteRow(long rowId) {

        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Removes every row; returns false on an already empty table even though nothing failed.
     */
    public boolean deleteAllRows() {

        return mDb.delete(DATABASE_TABLE, null, null ) > 0;
    }

    /**
     * Cursor columns are 0 _id, 1 title, 2 id_media, 3 duration, 4 path, 5 artist in no set row
     * order; reads by index depend on this order.
     */
    public Cursor fetchAllRows() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE,
                KEY_MEDIAID, KEY_DURATION, KEY_PATH, KEY_ARTIST}, null, null, null, null, null);
    }

    /**
     * Returns one distinct row moved to its first position; the cursor is empty when the id is
     * absent.
     */
    public Cursor fetchRow(long rowId) throws SQLException {

        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                		KEY_TITLE, KEY_MEDIAID, KEY_DURATION,
                		KEY_PATH, KEY_ARTIST}, KEY_ROWID + "=" + rowId, null,
                		null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }


    /**
     * Replaces all five value columns of the row; returns false when no row has this id.
     */
    public boolean updateRow(long rowId, String title, String artist, String id_media, String duration, String path) {
        ContentValues args = new ContentValues();
        args.put(KEY_ARTIST, artist);
        args.put(KEY_TITLE, title);
        args.put(KEY_MEDIAID, id_media);
        args.put(KEY_DURATION, duration);
        args.put(KEY_PATH, path);
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
