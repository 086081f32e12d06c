/*
 * Creates and versions the SQLite file ReportData used by DBAdapter, which holds three tables:
 * RSPhotoList, RSData for reports and RSNewComments for comments. SQLiteOpenHelper calls onCreate
 * when the file is new and onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade
 * drops all three tables and calls onCreate again, so any version bump erases every stored report
 * and comment.
 */
package com.jalrovel.ReportStuff;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DBHelper extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "ReportData";
    /**
     * Raising this number triggers onUpgrade on the next getWritableDatabase, which wipes all the
     * data.
     */
    private static final int DATABASE_VERSION = 30;
	
	
	
	//Table Create statements
	//RSPhotoList
	private static final String DATABASE_CREATE_PhotoList = "CREATE TABLE " +
			"RSPhotoList (_id INTEGER PRIMARY KEY AUTOINCREMENT, RSno TEXT, Commentno TEXT, filename TEXT );" ;
	
	//RSData
		private static final String DATABASE_CREATE_Reports = "CREATE TABLE " +
				"RSData (_id INTEGER PRIMARY KEY AUTOINCREMENT, RSno TEXT, gotoindex INTEGER, description TEXT, lat TEXT, lon TEXT, Dist REAL, " +
				"photolat TEXT, photolon TEXT, accuracy TEXT, photoID TEXT, photoinfo TEXT, sCreated TEXT, " +
	    		"gotocount INTEGER, satnavcount INTEGER, extrainfo TEXT,keeplocal TEXT,notify TEXT,owner TEXT,shorturl TEXT,status TEXT,comments TEXT);";
		
	//RSNewComments
		private static final String DATABASE_CREATE_Comments = "CREATE TABLE " +
				"RSNewComments (_id INTEGER PRIMARY KEY AUTOINCREMENT, RSno TEXT, Commentno TEXT, lat TEXT, lon TEXT, accuracy TEXT, commenttext TEXT," +
				"photoinfo TEXT, photolat TEXT, photolon TEXT, photoID TEXT, sCreated TEXT, " +
				"gotocount INTEGER, satnavcount INTEGER, extrainfo TEXT, keeplocal TEXT);";
	

@Override
public void onCreate(SQLiteDatabase db)
{
		// The three CREATE statements share one try, so if one fails, the ones after it are
		// skipped and the failure is swallowed.
		try 
		{
	       db.execSQL(DATABASE_CREATE_PhotoList);//RSPhotoList
	       db.execSQL(DATABASE_CREATE_Reports);//RSData
	       db.execSQL(DATABASE_CREATE_Comments);//RSNewComments
		}
		
	       catch (Exception e) 
	       {
				e.getMessage();
	       }
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
{
        Log.w(DBHelper.class.getName(),
              "Upgrading database from version " + oldVersion + " to "
                              + newVersion + ", which may destroy all old data");
        // IF EXISTS lets each drop succeed even when an earlier onCreate stopped before making
        // that table.
        db.execSQL("DROP TABLE IF EXISTS RSData");
        db.execSQL("DROP TABLE IF EXISTS RSNewComments");       
        db.execSQL("DROP TABLE IF EXISTS RSPhotoList" );
        onCreate(db);
}

public DBHelper (Context ctx) 
{
    super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
}	
}
