/*
 * Wraps a SQLite database with one table of three integer columns (skor, oruzje, kuca) plus an
 * autoincrement row id, and offers insert, delete, query and update by row id. The constructor
 * only builds the helper. open must be called before any data method, and close releases the
 * helper's connection. The helper creates the table on the first open. When the stored version is
 * older than DATABASE_VERSION, it drops and recreates the table, so every existing row is lost.
 */
package com.dalrimex.btplayerfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScoreDBAdapter {  
    static final String KEY_SKOR = "skor";
    static final String KEY_ORUZJE = "oruzje";
    static final String KEY_KUCA = "kuca";
    static final String KEY_ROWID = "_id";
    static final String TAG = "DBAdapter";

    static final String DATABASE_NAME = "MyDB"; 
    static final String DATABASE_TABLE = "wolf";
    /**
     * Raising this number makes the next open run onUpgrade, which drops the table together with
     * all its rows.
     */
    static final int DATABASE_VERSION = 3;  

    /**
     * The table name here is written out literally and must stay equal to DATABASE_TABLE, since
     * every query uses that constant.
     */
    static final String DATABASE_CREATE = "create table wolf (_id integer primary key autoincrement, skor integer not null, oruzje integer not null, kuca integer not null);"; 

    final Context context;   
   
    DatabaseHelper DBHelper;
    /**
     * Stays null until open() assigns it, so any data method called before open() throws
     * NullPointerException.
     */
    SQLiteDatabase db;  


    public ScoreDBAdapter(Context ctx)    {
        this.context = ctx;

        DBHelper = new DatabaseHelper(context);
        }   


    private static class DatabaseHelper extends SQLiteOpenHelper
    {            
        DatabaseHelper(Context context)         
        {     
            super(context, DATABASE_NAME, null, DATABASE_VERSION);     
        }           

        @Override         
        public void onCreate(SQLiteDatabase db)         
        {            
        	// An SQLException from the create statement is caught and printed here, so a failed
        	// create does not abort open().
        	try {          
        		 
            db.execSQL(DATABASE_CREATE);     // ako se napravi kreiranje tabele program vise nikad ne udje u ovaj blok jer se bani...         
        	}
        	 catch (SQLException e) {

                 e.printStackTrace();


        	 }}

        @Override          
        public void onUpgrade(SQLiteDatabase db, int oldVersion,    
        int newVersion)         
        {             
            Log.w(TAG, "Upgrading database from version " + oldVersion    
            + " to " + newVersion + ", which will destroy all old data"); 
            // The table is dropped before onCreate so the create statement does not meet an
            // existing table; IF EXISTS keeps the drop from failing when the table was never made.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);  
            onCreate(db);
        }} 
    

    /**
     * Returns this so that creating and opening can be chained, e.g. new
     * ScoreDBAdapter(ctx).open().
     */
    public ScoreDBAdapter open() throws SQLException   { 

        db = DBHelper.getWritableDatabase();
        return this;
        }  


    /**
     * Closing the helper also closes db; call open() again before any further data call.
     */
    public void close()  {    
        DBHelper.close();
        }   


    /**
     * Returns the new row id, or -1 if the insert fails; in a fresh table the first row gets id 1.
     */
    public long insertWolf(int skor, int oruzje, int kuca)   {    
        ContentValues initialValues = new ContentValues();   
        initialValues.put(KEY_SKOR, skor);        
        initialValues.put(KEY_ORUZJE, oruzje);        
        initialValues.put(KEY_KUCA, kuca);        
        return db.insert(DATABASE_TABLE, null, initialValues);    
        }  

    /**
     * True only when a row with this id existed and was removed; deleting an absent id returns
     * false.
     */
    public boolean deleteWolf(long rowId)   {    
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;    }  

    /**
     * Returns every row with no ordering; cursor columns are 0 _id, 1 skor, 2 oruzje, 3 kuca, and
     * callers read them by these indices.
     */
    public Cursor getAllWolf()  {    
        return db.query(DATABASE_TABLE, new String[] {   
        		KEY_ROWID,  
        		KEY_SKOR,
        		KEY_ORUZJE,
        		KEY_KUCA }, 
                null, 
                null, 
                null, 
                null, 
                null);   
        }   


  /**
   * Returns a distinct query on one id, already moved to its first row; when no row matches, the
   * cursor is empty and callers must check the move or getCount before reading.
   */
  public Cursor getWolf(long rowId) throws SQLException {    
      Cursor mCursor =  
        db.query(true, DATABASE_TABLE, new String[] {   
        		KEY_ROWID,  
        		KEY_SKOR,
        		KEY_ORUZJE,
        		KEY_KUCA }, 
                KEY_ROWID + "=" + rowId, 
                null,    
                null, 
                null, 
                null, 
                null);   
        if (mCursor != null) {   
        mCursor.moveToFirst();   
        }    
    return mCursor;  
    }  

  /**
   * Overwrites all three value columns of row rowId; returns false when no row has that id, and no
   * row is inserted.
   */
  public boolean updateWolf(long rowId,int skor, int oruzje, int kuca)  {   
      ContentValues args = new ContentValues();   
      args.put(KEY_SKOR, skor);     
      args.put(KEY_ORUZJE, oruzje);
      args.put(KEY_KUCA, kuca);

      return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;   
  	}
}
