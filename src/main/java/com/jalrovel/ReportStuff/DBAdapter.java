/*
 * Wraps one SQLite database with two tables: RSData, which holds reports, and RSNewComments, which
 * holds comments. A caller builds the adapter with a Context, calls open() to get a writable
 * database from DBHelper, runs the insert, update, delete and query methods, and then calls
 * close(). The data methods all go through the database field, so none of them works before
 * open(). Reports are addressed mostly by their RSno text and some by the _id row id. The
 * keeplocal text and the gotoindex number decide which reports appear in the Keep lists, the
 * searches and the ordered GoTo list. Query methods return open Cursors that the caller must
 * close; the String and boolean helpers close their own.
 */
package com.jalrovel.ReportStuff;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Column names here must match the literal names in DBHelper's CREATE TABLE strings, because the
 * helper builds its tables from text rather than from these constants.
 */
public class DBAdapter {

	//RS DB additions
    public static final String KEY_ROWID = "_id";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_PHOTOLAT = "photolat";
    public static final String KEY_PHOTOLON = "photolon";
    public static final String KEY_GOTOCOUNT = "gotocount";    
    public static final String KEY_GOTOINDEX = "gotoindex";
    public static final String KEY_SATNAVCOUNT = "satnavcount";
    public static final String KEY_COMMENTS = "comments";
    public static final String KEY_SHORTURL = "shorturl";
    public static final String KEY_CREATED = "sCreated";
    public static final String KEY_PHOTOID = "photoID";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_DIST = "Dist";
    public static final String KEY_EXTRAINFO = "extrainfo";
    public static final String KEY_ACCURACY = "accuracy";
    public static final String KEY_PHOTOINFO = "photoinfo";
    /**
     * KEY_RSNO and KEY_COMMENT_RSNO both hold "RSno", a column that exists in both tables, so
     * either constant works against either table.
     */
    public static final String KEY_RSNO = "RSno";
    public static final String KEY_COMMENT_RSNO = "RSno";
    /**
     * This constant is private, unlike the others, so callers reach this column only through
     * createLocalRSValues, createLocalReport, GetKeepState, SetKeepState, the deletes and the
     * Keep/Lose queries.
     */
    private static final String KEY_KEEPLOCAL = "keeplocal";
    public static final String KEY_NOTIFY = "notify";
    public static final String KEY_OWNER = "owner";
    public static final String KEY_STATUS = "status";
 
    
    //RS DB
    private static final String DATABASE_TABLE_RSDATA = "RSData";
    private static final String DATABASE_TABLE_COMMENTS = "RSNewComments";
	    
    //Comment stuff
    public static final String KEY_COMMENT_ROWID = "_id";
    public static final String KEY_COMMENT_LAT = "lat";
    public static final String KEY_COMMENT_LON = "lon";
    public static final String KEY_COMMENT_PHOTO_LAT = "photolat";
    public static final String KEY_COMMENT_PHOTO_LON = "photolon";
    public static final String KEY_COMMENT_GOTOCOUNT = "gotocount";    
    public static final String KEY_COMMENT_SATNAVCOUNT = "satnavcount";
    public static final String KEY_COMMENT_CREATED = "sCreated";
    public static final String KEY_COMMENT_PHOTO_ID = "photoID";
    public static final String KEY_COMMENT_TEXT = "commenttext";
    public static final String KEY_COMMENT_ACCURACY = "accuracy";
    public static final String KEY_COMMENT_PHOTO_INFO = "photoinfo";
    public static final String KEY_COMMENT_No = "Commentno";
    public static final String KEY_COMMENT_KEEPLOCAL = "keeplocal";
    public static final String KEY_COMMENT_EXTRAINFO = "extrainfo";
    
    
    /**
     * Both fields stay null until open() runs; every data method dereferences database, so calling
     * one first throws a NullPointerException.
     */
    private DBHelper dbHelper;
    private SQLiteDatabase database;
    
    private final Context context; 

	

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
    }
	        
    //---opens the database---
    public DBAdapter open() throws SQLException 
    {
        // getWritableDatabase runs DBHelper.onCreate when the file is new and onUpgrade when the
        // stored version is older, so the first open() after an install or a version bump may
        // build or rebuild the tables.
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        // Returning this allows new DBAdapter(ctx).open() to be written as one expression.
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        // Closing the helper closes the database it handed out; the database field still holds
        // that closed reference until the next open().
        dbHelper.close();
    }
   
	//---insert a RS into the database---  
    public long createRS(String RSno, String extrainfo, String description) 
    {
        // Only RSno, extrainfo and description are set, and every other column stays NULL,
        // including keeplocal and gotoindex. Such a row is therefore left out of the Keep lists,
        // the searches and the GoTo list, and deleteNonKeepRS never removes it, because NULL <>
        // value is not true in SQL.
        ContentValues initialValues = createContentValues(RSno,extrainfo, description);
        // SQLiteDatabase.insert returns the new _id, or -1 when the insert fails.
        return database.insert(DATABASE_TABLE_RSDATA, null, initialValues);
    }
    
  //---insert a RS into the database---  
    public long createLocalRS(String extrainfo, String description, String lat, String lon, String RSno) 
    {
        // Unlike createRS, this path marks the row "Keep", so the row shows up in fetchAllRSKeep
        // and in both searches.
        ContentValues initialValues = createLocalRSValues(extrainfo, description, lat, lon, RSno);
        return database.insert(DATABASE_TABLE_RSDATA, null, initialValues);
    }
    
    //For Local Report
    public long createLocalReport(String RSno, String description, String lat, String lon, String photolat, String photolon, 
    		String accuracy, String photoID, String photoinfo, String screated, int gotocount, int satnavcount, String extrainfo, int gotoindex, 
    		String keeplocal, String notify, String shorturl, String owner, String status)  
    {
        // Every column except _id, Dist and comments is written from the arguments, so the keep
        // state, notify flag and status are whatever the caller passes.
        ContentValues initialValues = createLocalReportValues(RSno, description, lat, lon, photolat, photolon, 
        		accuracy, photoID, photoinfo, screated, gotocount, satnavcount, extrainfo, gotoindex, keeplocal, notify, 
        		shorturl, owner, status);
        return database.insert(DATABASE_TABLE_RSDATA, null, initialValues);
    }
    
    private ContentValues createLocalReportValues(String RSno, String description, String lat, String lon, String photolat, String photolon, 
    		String accuracy, String photoID, String photoinfo, String screated, int gotocount, int satnavcount, String extrainfo, int gotoindex, 
    		String keeplocal, String notify, String shorturl, String owner, String status)
    {
    	ContentValues values = new ContentValues();
    	values.put(KEY_RSNO, RSno);
        values.put(KEY_DESCRIPTION, description);
        values.put(KEY_LAT, lat);
        values.put(KEY_LON, lon);
        values.put(KEY_PHOTOLAT, photolat);
        values.put(KEY_PHOTOLON, photolon);
        // KEY_COMMENT_ACCURACY holds the same text as KEY_ACCURACY, so this line fills the reports
        // table's accuracy column.
        values.put(KEY_COMMENT_ACCURACY, accuracy);
        values.put(KEY_PHOTOID, photoID);
        values.put(KEY_PHOTOINFO, photoinfo);
        values.put(KEY_CREATED, screated);
        values.put(KEY_GOTOCOUNT, gotocount);
        values.put(KEY_SATNAVCOUNT, satnavcount);
        values.put(KEY_EXTRAINFO, extrainfo);
        values.put(KEY_GOTOINDEX, gotoindex);
        values.put(KEY_KEEPLOCAL, keeplocal);
        values.put(KEY_NOTIFY, notify);
        values.put(KEY_SHORTURL, shorturl);
        values.put(KEY_OWNER, owner);
        values.put(KEY_STATUS, status);
        return values;
    }
    
    //---insert a comment into the database---  
    public long createLocalComment(String commentno, String RSno, String commenttext, String lat, String lon, String photolat, String photolon, 
    		String accuracy, String photoID, String photoinfo, String screated, int gotocount, int satnavcount, String extrainfo) throws SQLException  
    {
    	// Starts at -1, so a thrown exception gives the same result as a failed insert.
    	long commentno2 = -1;
        ContentValues initialValues = createLocalCommentValues(commentno, RSno, commenttext, lat, lon, photolat, photolon, 
        		accuracy, photoID, photoinfo, screated, gotocount, satnavcount, extrainfo);
    	// insert reports a failed insert as -1, and the catch turns any exception it throws into
    	// -1 as well.
    	try
    	{
	        commentno2 = database.insert(DATABASE_TABLE_COMMENTS, null, initialValues);
    	}
    	catch (Exception e)
    	{
    		e.getMessage();
    	}
    	return commentno2;
    }
    
    private ContentValues createLocalCommentValues(String commentno, String RSno, String commenttext, String lat, String lon, String photolat, String photolon, 
    		String accuracy, String photoID, String photoinfo, String screated, int gotocount, int satnavcount, String extrainfo) throws SQLException
    {
    	ContentValues values = new ContentValues();
    	// Commentno is the caller's own comment number; it is separate from the _id that insert
    	// returns.
    	values.put(KEY_COMMENT_No, commentno);
    	values.put(KEY_COMMENT_RSNO, RSno);
        values.put(KEY_COMMENT_TEXT, commenttext);
        values.put(KEY_COMMENT_LAT, lat);
        values.put(KEY_COMMENT_LON, lon);
        values.put(KEY_COMMENT_PHOTO_LAT, photolat);
        values.put(KEY_COMMENT_PHOTO_LON, photolon);
        values.put(KEY_COMMENT_ACCURACY, accuracy);
        values.put(KEY_COMMENT_PHOTO_ID, photoID);
        values.put(KEY_COMMENT_PHOTO_INFO, photoinfo);
        values.put(KEY_COMMENT_CREATED, screated);
        values.put(KEY_COMMENT_GOTOCOUNT, gotocount);
        values.put(KEY_COMMENT_SATNAVCOUNT, satnavcount);
        values.put(KEY_COMMENT_EXTRAINFO, extrainfo);
        return values;
    }
    
    //update RSs
    public boolean updateRS(long rowId, String RSno, String extrainfo, String description) 
    {
        ContentValues args = createContentValues(RSno, extrainfo, description);
        // rowId is a long, so joining it into the WHERE clause yields a plain number; the result
        // is true when at least one row changed.
        return database.update(DATABASE_TABLE_RSDATA, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //update dist
    public long UpdateDist(long rowId, double dist)
    {
    	ContentValues initialValues = new ContentValues();
        // Dist is a REAL column and serves as the sort key for searchRSsDist and fetchAllRSDist.
        initialValues.put(KEY_DIST, dist);
        // Returns the number of rows changed. The row is matched on _id, not the RSno column.
        return database.update(DATABASE_TABLE_RSDATA, initialValues, KEY_ROWID + "=" + rowId, null);
    }
    
    //update GoTo index
    public long UpdateGotoIndex(long rowId, int gotoindex)
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_GOTOINDEX, gotoindex);
        // As in UpdateDist, the row is matched on _id.
        return database.update(DATABASE_TABLE_RSDATA, initialValues, KEY_ROWID + "=" + rowId, null);
    }
    
    //shift all set GoTo indexes up by one
    public void UpdateGotoIndexes()
    {
    	try
    	{
    	// For example, indexes 1, 2 and 3 become 2, 3 and 4, while rows with 0 or NULL keep their
    	// value. Calling this before UpdateGotoIndex1 frees position 1 for the newly chosen
    	// report, which fetchAllRSLast then lists first.
    	database.execSQL("UPDATE "+DATABASE_TABLE_RSDATA+" SET "+KEY_GOTOINDEX+" = "+KEY_GOTOINDEX+" + 1"
    			+" WHERE "+KEY_GOTOINDEX+" > 0;") ;
    	}
    	catch(Exception x)
    	{
    		x.getMessage();
    	}
    }
    
    //Update 1st GoTo index
    public void UpdateGotoIndex1(String RSno)
    {
    	// Every row that carries this RSno gets index 1.
    	database.execSQL("UPDATE "+DATABASE_TABLE_RSDATA+" SET "+KEY_GOTOINDEX+" = 1"
    			+" WHERE "+KEY_RSNO+"=?", new String[]{RSno});
    }
    
    
    //Update extrainfo
    public void UpdateExtraInfo(String RSno, String newExtraInfo)
    {
    	// Both values are bound as parameters, so quotes inside the new text need no escaping.
    	database.execSQL("UPDATE "+DATABASE_TABLE_RSDATA+" SET "+KEY_EXTRAINFO+" = ?"
    			+" WHERE "+KEY_RSNO+"=?", new String[]{newExtraInfo,RSno});
    }
    
  //Update notify state
    public void updateNotify(String RSno, String notify)
    {
    	database.execSQL("UPDATE "+DATABASE_TABLE_RSDATA+" SET "+KEY_NOTIFY+" = ?"
    			+" WHERE "+KEY_RSNO+"=?", new String[]{notify,RSno});
    }
    
  //Replace a local report number with its online one
  	  public void UpdateLocalRSOnline(String LocalRSNo, String OnlineRSNo)
  	  {
  		 ContentValues vals = new ContentValues();
  		// Rows are matched and rewritten on the RSno column.
  		vals.put(KEY_RSNO, OnlineRSNo);
  		// Every row with the local number is renumbered. Comments that still point at the old
  		// number are moved separately by UpdateLocalRSForComments.
  		database.update(DATABASE_TABLE_RSDATA, vals, KEY_RSNO + "= ? ", new String[]{LocalRSNo});
  	  }
  	  
  	  //Point local comments at the online report number
  	  public void UpdateLocalRSForComments(String LocalRSNo, String OnlineRSNo)
  	  {
  		 ContentValues vals = new ContentValues();
  		vals.put(KEY_COMMENT_RSNO, OnlineRSNo);
  		// Moves every comment from the local number to the online one, so lookups by the new RSno
  		// find them.
  		database.update(DATABASE_TABLE_COMMENTS, vals, KEY_COMMENT_RSNO+ "= ? ", new String[]{LocalRSNo});
  	  }
  	  
  	  //update comments field
  	public void UpdateCommentsValue(String RSno, String comment)
  	{
  		ContentValues vals = new ContentValues();
  		vals.put(KEY_COMMENTS, comment);
  		// Overwrites the whole comments column of every row with this RSno;
  		// fetchCommentsfromReportNo reads it back.
  		database.update(DATABASE_TABLE_RSDATA, vals, KEY_RSNO + "= ? ", new String[]{RSno});
  	}
  	  
  	  //update surl field
  	public void UpdateSURL(String RSno, String newSURL)
  	{
  		ContentValues vals = new ContentValues();
  		vals.put(KEY_SHORTURL, newSURL);
  		database.update(DATABASE_TABLE_RSDATA, vals, KEY_RSNO + "= ? ", new String[]{RSno});
  	}
  	 
	//Set the report number of the report with the given photo ID
	public void UpdateLocalRSPhotoID(String oldPhotoID, String newRSNo)
	{
		ContentValues vals = new ContentValues();
  		vals.put(KEY_RSNO, newRSNo);
  		// Matches on photoID rather than RSno, so it can renumber a report known only by its photo
  		// ID; every row with that photo ID is changed.
  		database.update(DATABASE_TABLE_RSDATA, vals, KEY_PHOTOID + "= ? ", new String[]{oldPhotoID});
  	  }
	
	  //update status
	  public void updateStatus(String RSNo, String status)
	    {
	    	// The searches filter on the exact values 'Open' and 'Closed', so other status text
	    	// only shows up when no status filter is used.
	    	database.execSQL("UPDATE "+DATABASE_TABLE_RSDATA+" SET "+KEY_STATUS+" = ?"
	    			+" WHERE "+KEY_RSNO+"=?", new String[]{status,RSNo});
	    }
	
	 //fetch Comments from RSNo
    public String fetchCommentsfromReportNo(String RSNo) 
    {
    	// A distinct query that reads just the comments column of the matching rows.
    	Cursor myCursor = database.query(true,DATABASE_TABLE_RSDATA, new String[] {
            KEY_COMMENTS},KEY_RSNO + "=?", new String[]{String.valueOf(RSNo)},
            null, null, null, null);
    	
    	if (myCursor!=null) myCursor.moveToFirst();
    	String oldComments = "";
    	// Returns the comments of the first matching row. If no row has this number, it returns
    	// the text "Error", and a row whose comments column is NULL gives null.
    	if (myCursor.getCount()>0)
    		oldComments = myCursor.getString(
    			myCursor.getColumnIndexOrThrow(KEY_COMMENTS));
    	else
    		oldComments = "Error";
    	myCursor.close();
    	return oldComments;
    }
    
  //delete a particular RS
    public boolean deleteRS(long rowId) 
    {
        return database.delete(DATABASE_TABLE_RSDATA, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean deleteRSbyRSNo(String RSNo) 
    {
    	
        // Deletes every row with that number and returns true when at least one was removed.
        return database.delete(DATABASE_TABLE_RSDATA, KEY_RSNO + "=?", new String[]{RSNo}) > 0;
    }
    
    public boolean DeleteUploadedComment(String commentno) 
    {
        // Matches on Commentno, the caller's number, not on _id.
        return database.delete(DATABASE_TABLE_COMMENTS, KEY_COMMENT_No + "=?", new String[]{commentno}) > 0;
    }
    
 public boolean deleteRSbyDescription(String description) 
    {
    	
        // Every report with that description is deleted.
        return database.delete(DATABASE_TABLE_RSDATA, KEY_DESCRIPTION + "=?", new String[]{description}) > 0;
    }
 
    //delete all reports whose keep state differs from the given one
    public Integer deleteNonKeepRS(String keepState)
    {
        // Returns the count of deleted rows. For example, with keepState "Keep", rows marked
        // "Lose" are deleted and rows marked "Keep" stay. Rows whose keeplocal is NULL, such as
        // those from createRS, also stay.
        return database.delete(DATABASE_TABLE_RSDATA, KEY_KEEPLOCAL + "<>?", new String[]{keepState});
    }
    
  //delete all Local Comments
    public Integer deleteAllComments()
    {
        // A null where clause removes every row; the result is the number removed.
        return database.delete(DATABASE_TABLE_COMMENTS, null, null);
    }

    //delete all reports whose keep state differs from the given one
    public Integer deleteAllReports(String keepState)
    {
        // Runs the same statement as deleteNonKeepRS, so it removes only rows whose keep state
        // differs and is not NULL, not every report.
        return database.delete(DATABASE_TABLE_RSDATA, KEY_KEEPLOCAL + "<>?", new String[]{keepState});
    }
    
    public Cursor fetchAllRS() 
    {
        // There is no filter and no order, so rows come back in whatever order SQLite returns
        // them.
        return database.query(DATABASE_TABLE_RSDATA, new String[] {KEY_ROWID, KEY_RSNO, KEY_EXTRAINFO, KEY_DESCRIPTION},
        		null, null, null, null,        		
        		null);
    }
    
  //Fetch just Reports marked Keep
    public Cursor fetchAllRSKeep() 
    {
    	// The literal 'Keep' must match the value written by createLocalRSValues and
    	// SetKeepState.
    	return database.rawQuery("SELECT * FROM "+
    			DATABASE_TABLE_RSDATA+" WHERE "+KEY_KEEPLOCAL+" = 'Keep'" ,null);
    }
    
  //Fetch just Reports marked Lose
    public Cursor fetchAllRSLose() 
    {
    	// Matches the literal 'Lose' exactly; rows with any other or NULL keep state are left out.
    	return database.rawQuery("SELECT * FROM "
				+ DATABASE_TABLE_RSDATA+" WHERE "+KEY_KEEPLOCAL+" = 'Lose'" ,null);
    }
    
    //Fetch all Reports with all fields
    public Cursor fetchAllRS2() 
    {
    	return database.rawQuery("SELECT * FROM "
				+ DATABASE_TABLE_RSDATA, null);
    }
    
    public Cursor getLocalReports()
    {
    	// LIKE with % on both sides matches "NR" anywhere in the RSno. SQLite's LIKE ignores ASCII
    	// case, so "nr" matches too.
    	String NR = "%NR%";
    	
    	return database.rawQuery("Select "+KEY_ROWID+", "+
    		KEY_RSNO+", "+KEY_DESCRIPTION+
    		" from "+DATABASE_TABLE_RSDATA+
    		" Where "+KEY_RSNO+" like ?" ,new String[]{NR});
    }
    
    public Cursor getLocalReportPhotosStilltoUpload()
    {
    	// Uses the same pattern, but tests photoID rather than RSno.
    	String NR = "%NR%";
    	return database.rawQuery("Select "+KEY_ROWID+", "+
    		KEY_RSNO+", "+KEY_PHOTOID+
    		" from "+DATABASE_TABLE_RSDATA+
    		" Where "+KEY_PHOTOID+" like ?" ,new String[]{NR});
    }
    
    public Cursor getLocalComments()
    {
    	// Selects comments whose Commentno contains "NC" anywhere, again without regard to ASCII
    	// case.
    	String NC = "%NC%";
    	return database.rawQuery("Select "+KEY_COMMENT_ROWID+", "+
    		KEY_COMMENT_RSNO+", "+KEY_COMMENT_No+", "+KEY_COMMENT_TEXT+
    		" from "+DATABASE_TABLE_COMMENTS+
    		" Where "+KEY_COMMENT_No+" like ?" ,new String[]{NC});
    }
    
    public Cursor getLocalCommentsPhotosStilltoUpload()
    {
    	String NC = "%NC%";
    	// Uses the same "NC" test, applied to the comment's photoID.
    	return database.rawQuery("Select "+KEY_COMMENT_ROWID+", "+
    		KEY_COMMENT_RSNO+", "+KEY_COMMENT_No+", "+KEY_COMMENT_PHOTO_ID+
    		" from "+DATABASE_TABLE_COMMENTS+
    		" Where "+KEY_COMMENT_PHOTO_ID+" like ?" ,new String[]{NC});
    }
    
  //Search Reports
    public Cursor searchRSs(String statusString, String status)
    {
    	// Only the exact values "Closed" and "Open" add a status filter. Any other value, such as
    	// "All", leaves the filter off, and a null status throws at equals.
    	String statusString2 = "";
    	//Fetch closed
    	if (status.equals("Closed"))
    	{
    		// SQLite matches column names without regard to case, so Status here is the status
    		// column.
    		statusString2 = " AND Status='Closed' ";
    	}
    	if (status.equals("Open"))
    		statusString2 = " AND Status='Open' ";
    	// Only rows marked 'Keep' are searched, so reports from createRS never appear.
    	String sQ = "Select * from "+DATABASE_TABLE_RSDATA+" Where "+KEY_KEEPLOCAL+
    			" = 'Keep'"+
    			" AND (" + KEY_DESCRIPTION + " like ?"+
    			" OR " + KEY_RSNO + " like ?)"
    	+ statusString2;
    	// The one pattern is bound to both description and RSno, and either may match. For example,
    	// "12" becomes "%12%". A % or _ typed into the search text acts as a wildcard.
    	String likeString = "%"+statusString+"%";
    	
    	return database.rawQuery(sQ,new String[]{likeString, likeString});
    }
    
  //Search Reports ordered by distance
    public Cursor searchRSsDist(String statusString, String status)
    {
    	
    	String statusString2 = "";
        //Fetch closed
        if (status.equals("Closed"))
        {
        	statusString2 = " AND Status='Closed' ";
        }
        if (status.equals("Open"))
    		statusString2 = " AND Status='Open' ";
        String likeString = "%"+statusString+"%";
        
        // Orders by Dist ascending. SQLite sorts NULL first, so reports whose Dist was never set
        // come before all the others.
        return database.rawQuery("Select * from "+DATABASE_TABLE_RSDATA+" Where "+KEY_KEEPLOCAL+
        		" = 'Keep' AND (" + KEY_DESCRIPTION + " like ?"+
        		" OR " + KEY_RSNO + " like ?)" +
                statusString2+		
        		" Order By "+KEY_DIST,new String[]{likeString, likeString});
    }
    
  
    
  //fetch all RSs ordered by Dist
    public Cursor fetchAllRSDist() 
    {
    	// Uses the same Dist order, but with no keep or status filter.
    	return database.query(DATABASE_TABLE_RSDATA,
	        new String[] {KEY_ROWID, KEY_RSNO, KEY_EXTRAINFO,KEY_DESCRIPTION,KEY_LAT,KEY_LON,KEY_DIST,KEY_GOTOINDEX},
	        null, null, null, null,KEY_DIST);
    }
    
  //fetch RSs with a GoTo index, ordered by it
    public Cursor fetchAllRSLast() 
    {
    	// Takes only rows with gotoindex above zero, so NULL and 0 rows are left out. The report
    	// at index 1, set by UpdateGotoIndex1, comes first.
    	return database.query(DATABASE_TABLE_RSDATA, 
    			new String[] {KEY_ROWID, KEY_RSNO, KEY_EXTRAINFO,KEY_DESCRIPTION,KEY_LAT,KEY_LON,KEY_DIST,KEY_GOTOINDEX,
    			KEY_CREATED,KEY_NOTIFY,KEY_SHORTURL,KEY_OWNER,KEY_PHOTOINFO,KEY_STATUS},
    			"gotoindex > 0", null, null, null,KEY_GOTOINDEX,null);
    }
    
  //build a tagged string of the RSs with a GoTo index, prefixed by "OK" and the count, or "None"
    public String sFetchAllRSLast(double myLat,double myLon) 
    {
    	// Selects the same rows in the same order as fetchAllRSLast.
    	Cursor RSLast = database.query(DATABASE_TABLE_RSDATA, 
    			new String[] {KEY_ROWID, KEY_RSNO, KEY_EXTRAINFO,KEY_DESCRIPTION,KEY_LAT,KEY_LON,KEY_DIST,KEY_GOTOINDEX,
    					KEY_CREATED,KEY_NOTIFY,KEY_SHORTURL,KEY_OWNER,KEY_PHOTOINFO,KEY_STATUS},
    			 "gotoindex > 0", null, null, null,KEY_GOTOINDEX,null);
    	
    	int cn=0;
    	cn = RSLast.getCount();
    	String sRSList = "";
    	if (cn > 0)
    	{
    	RSLast.moveToFirst();
      	
    	while (!RSLast.isAfterLast())
    	{
    	// lat and lon are stored as TEXT and parsed here before being written out again, so "51"
    	// comes out as "51.0". A NULL or non-numeric value makes parseDouble throw.
    	double lat3 = Double.parseDouble(RSLast.getString(
    			RSLast.getColumnIndexOrThrow(KEY_LAT)));
    	double lon3 = Double.parseDouble(RSLast.getString(
    			RSLast.getColumnIndexOrThrow(KEY_LON)));
    	
    	
    	String StringLat = String.valueOf(lat3) + "</Lat>";
    	String StringLon = String.valueOf(lon3) + "</Lon>";
    	
    	// Each record is a run of values, each one followed by a closing tag and with no opening
    	// tags, e.g. R1</RSNo>51.5</Lat>-0.1</Lon>... A NULL column is appended as the text
    	// "null". The distance comes from SearchResult.mDistance2 between (myLat, myLon) and the
    	// row.
    	sRSList = sRSList + RSLast.getString(
    			RSLast.getColumnIndexOrThrow(KEY_RSNO)) + "</RSNo>" +
    			StringLat + 
    			StringLon +
    			String.valueOf(SearchResult.mDistance2(myLat,myLon,lat3,lon3))+ "</Dist>" +
    			RSLast.getString(RSLast.getColumnIndexOrThrow(KEY_DESCRIPTION)) + "</Desc>" +
    			RSLast.getString(RSLast.getColumnIndexOrThrow(KEY_CREATED)) + "</Date>" +
    			RSLast.getString(RSLast.getColumnIndexOrThrow(KEY_NOTIFY)) + "</Nfy>" +
    			RSLast.getString(RSLast.getColumnIndexOrThrow(KEY_OWNER)) + "</User>" +
    			RSLast.getString(RSLast.getColumnIndexOrThrow(KEY_SHORTURL)) + "</SURL>" +
    			RSLast.getString(RSLast.getColumnIndexOrThrow(KEY_PHOTOINFO)) + "</cPI>" +
    			RSLast.getString(RSLast.getColumnIndexOrThrow(KEY_STATUS)) + "</Stat>";
    	
    	RSLast.moveToNext();
    	} //while loop
    	
    	// The count becomes a fixed 6-character header: 3 rows give "OK3   " and 12 give "OK12  ".
    	// A count of 10000 or more is cut short, so 12345 gives "OK1234".
    	String cn2 = ("OK"+String.valueOf(cn)+"            ").substring(0,6); 
    	sRSList = cn2 + sRSList;
    	}
    	else
    	sRSList = "None";
    	RSLast.close();
    	return sRSList;
    }
    
    
    public Cursor fetchRS(long rowId) throws SQLException 
    {
        
    	// The cursor is left on the matching row. With no match, moveToFirst fails and the cursor
    	// is empty, so the caller should check getCount before reading.
    	Cursor mCursor =
                database.query(true, DATABASE_TABLE_RSDATA, new String[] {
                		KEY_ROWID, KEY_RSNO, KEY_EXTRAINFO,KEY_DESCRIPTION,KEY_LAT,KEY_LON},
                		KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
  //Fetch RS from RSNo
    public Cursor fetchRSfromRSNo(String RSNo) throws SQLException 
    {
        
    	// Returns nearly every report column for rows with this RSno, positioned on the first one.
    	// The caller must check that the cursor is not empty and must close it.
    	Cursor mCursor =
                database.query(true, DATABASE_TABLE_RSDATA, new String[] {
                		KEY_ROWID, KEY_RSNO, KEY_EXTRAINFO,KEY_DESCRIPTION,KEY_LAT,KEY_LON,
                		KEY_GOTOINDEX,KEY_ACCURACY,KEY_DIST,KEY_PHOTOLAT,KEY_PHOTOLON,KEY_PHOTOID,KEY_PHOTOINFO,
                		KEY_CREATED,KEY_GOTOCOUNT,KEY_SATNAVCOUNT,KEY_NOTIFY,KEY_OWNER,KEY_SHORTURL,KEY_STATUS},
                		KEY_RSNO + "=?", new String[]{String.valueOf(RSNo)},
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    //Fetch Comment from Comment No
    public Cursor fetchCommentfromCommentNo(String CommentNo) throws SQLException 
    {
        
    	// Looks up the comment by Commentno and leaves the cursor on the first match, or empty
    	// when none exists.
    	Cursor mCursor =
                database.query(true, DATABASE_TABLE_COMMENTS, new String[] {
                		KEY_COMMENT_ROWID, KEY_COMMENT_RSNO, KEY_COMMENT_No,KEY_COMMENT_LAT,
                		KEY_COMMENT_LON,KEY_COMMENT_ACCURACY,KEY_COMMENT_TEXT,KEY_COMMENT_PHOTO_INFO,KEY_COMMENT_PHOTO_LAT,KEY_COMMENT_PHOTO_LON,
                		KEY_COMMENT_PHOTO_ID,KEY_COMMENT_CREATED,KEY_COMMENT_GOTOCOUNT,KEY_COMMENT_SATNAVCOUNT,KEY_COMMENT_EXTRAINFO},
                		KEY_COMMENT_No + "=?", new String[]{String.valueOf(CommentNo)},
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public String GetKeepState(String RSNo) 
    {
    	// If no report has this number, moveToFirst fails and "Error" is returned.
    	Cursor mCursor = database.rawQuery("SELECT ["+ KEY_KEEPLOCAL+ 
				"] FROM "+DATABASE_TABLE_RSDATA+" WHERE "+KEY_RSNO+"=?", 
				new String[]{RSNo});
    	
    	String ret = "Error";
        if (mCursor != null && mCursor.moveToFirst())
        {
            // If several rows share the number, the first row's state is returned. The square
            // brackets quote the column name, which SQLite accepts.
            ret = mCursor.getString(
            mCursor.getColumnIndexOrThrow(KEY_KEEPLOCAL));
        }
        mCursor.close();
    	return ret;
    }
    
    public void SetKeepState(String RSNo, String State) 
    {
    		ContentValues vals = new ContentValues();
    		vals.put(KEY_KEEPLOCAL, State);
    		// The value written here is what fetchAllRSKeep and fetchAllRSLose compare with 'Keep'
    		// and 'Lose', and what deleteNonKeepRS tests.
    		database.update(DATABASE_TABLE_RSDATA, vals, KEY_RSNO + "= ? ", new String[]{RSNo});
    }
    
  //Get Notify state
    public String GetNotifyState(String RSNo) 
    {
    	Cursor mCursor = database.rawQuery("SELECT ["+ KEY_NOTIFY+ 
				"] FROM "+DATABASE_TABLE_RSDATA+" WHERE "+KEY_RSNO+"=?", 
				new String[]{RSNo});
    	
    	// Works the same way as GetKeepState: it returns "Error" when no row has this number, and
    	// otherwise the first row's notify value, which may be null.
    	String ret = "Error";
        if (mCursor != null && mCursor.moveToFirst())
        {
            ret = mCursor.getString(
            mCursor.getColumnIndexOrThrow(KEY_NOTIFY));
        }
        mCursor.close();
    	return ret;
    }
    
  //does Report exist?
    public boolean RSExists(String ReportNo) 
    {
    	// SELECT 1 reads no column data. getCount only tells whether any row matched, and the
    	// cursor is closed on both branches.
    	Cursor c = database.rawQuery("SELECT 1 FROM "+DATABASE_TABLE_RSDATA+
    			" WHERE "+KEY_RSNO+"=?", 
    			new String[]{ReportNo});

    	if (c.getCount() > 0) {
    	    c.close();
    	    return true;
    	}else {
    	    c.close();
    	    return false;
    	}
    }
    
  //does Comment exist?
    public boolean CommentExist(String CommentNo)
    {
    	// Makes the same test as RSExists, applied to comment numbers in the comments table.
    	Cursor c = database.rawQuery("SELECT 1 FROM "+DATABASE_TABLE_COMMENTS+
    			" WHERE "+KEY_COMMENT_No+"=?", 
    			new String[]{CommentNo});

    	if (c.getCount() > 0) {
    	    c.close();
    	    return true;
    	}else {
    	    c.close();
    	    return false;
    	}
    }
    
  //Fetch RSNo
    public Cursor fetchRSNumber(String RSNo) throws SQLException 
    {
    	Cursor mCursor =
                database.query(true, DATABASE_TABLE_RSDATA, new String[] {
                		KEY_RSNO,KEY_ROWID},
                		KEY_RSNO + "=?", new String[]{RSNo},
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    //---helper methods---
    private ContentValues createContentValues(String RSno, String extrainfo, String description) {
        // Shared by createRS and updateRS. In updateRS only these three columns change, and the
        // rest of the row keeps its values.
        ContentValues values = new ContentValues();
        values.put(KEY_RSNO, RSno);
        values.put(KEY_EXTRAINFO, extrainfo);
        values.put(KEY_DESCRIPTION, description);
        return values;
    }
    
    
    
    private ContentValues createLocalRSValues(String extrainfo, String description, String Lat, String Lon, String RSNo) {
		ContentValues values = new ContentValues();
		values.put(KEY_EXTRAINFO, extrainfo);
        values.put(KEY_DESCRIPTION, description);
        values.put(KEY_LAT, Lat);
        values.put(KEY_LON, Lon);
        values.put(KEY_RSNO, RSNo);
        values.put(KEY_KEEPLOCAL, "Keep");
		return values;
	}
    
public Cursor fetchAllComments() 
    {
        // These literal names equal KEY_COMMENT_TEXT, KEY_COMMENT_LAT, KEY_COMMENT_LON and
        // KEY_COMMENT_RSNO.
        return database.query(DATABASE_TABLE_COMMENTS, new String[] {"commenttext", "lat", "lon", "RSno"},
        		null, null, null, null,        		
        		null);
    }



public boolean deleteCommentbyRSNo(String RSNo) {
	
    // KEY_RSNO is "RSno", the same column name the comments table uses, so this removes every
    // comment attached to that report.
    return database.delete(DATABASE_TABLE_COMMENTS, KEY_RSNO + "=?", new String[]{RSNo}) > 0;
}
}
