package com.jalrovel.ReportStuff;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Entry screen. It shows the splash sequence, registers the device ID, uploads pending comments
 * and counters, then opens the menu, a linked RS or the arrow screen.
 */
public class RS extends Activity {

	private Sensor mCompass;
	private SensorManager mSensorManager;
	private RSView mRSView;
	private String RSTitle="";
	String RSType ="";
	String TempTime = "";	
	String RSHeadline = "";
	String RSNumber =" ";
	String RSWhere = "";
	boolean CallMenu = false;
	private DBAdapter dbHelper;
	String sSearchResult = "";
	String sComment = "";
	String sCommentType = "";
	String theCommandPassed = "";
	String sPath = "";
	int PICK_A_BUTTON = 99;
	
	public static final String thePrefs = "MyPrefs";
	public String sID = "";
	public String sUsername = "";
	
	int CodeVersion;

	// distance to the report returned by the search
	double RSDist;
	 double lastKnownLat, lastKnownLon;
	
	//***********************************************
	int theButtonPressed;
	//***********************************************

	int iRecordSelected;

	String SplashMessage;
	// The ID check and the comment and counter uploads run at the same time, so each keeps its reply apart from SplashMessage
	String sCommentReply, sGSReply, sIDReply;
	// uploads still running: their replies use the database, so onDestroy leaves it to the last of them to close
	int iUploads = 0;
	
	String IntentRS;
	
	String SendResult = "";
	String GoingToDescription=""; // description of destination
	String gotoNo = ""; // the RS no we are going to

	// Latitude and Longitude as measured
	double dLat = 0;
	double dLon = 0;
	// Latitude and Longitude we are going to
	double dDestLat = 0;
	double dDestLon = 0;
	// Latitude and Longitude we started at
	double dStartLat = 0;
	double dStartLon = 0;
	double dSavedLat = 0; 
	double dSavedLon = 0;
	
	double dStoredLat = 0; 
	double dStoredLon = 0;
	
	ProgressDialog m_ProgressDialog = null;
	
	long newRecNo = 0;
	
	boolean delRec = false;
	String BackFrom = "";
	
	String sSendGSData = ""; // a Gotos and SatNavs log to be uploaded
	
	// The report types
	final int TYPE_Commercial = 1;
	final int TYPE_Emergency = 2;
	final int TYPE_Navigation = 3;
	final int TYPE_Residential = 4;
	final int TYPE_Temporary = 5;
	final int TYPE_Visitor_Interest = 6;
	
	// request codes when switching to and from screens
	final int REQUESTCODE_ENTER_RS_INFO = 1;
	final int REQUESTCODE_ENTER_SEARCH_INFO = 2;
	final int REQUESTCODE_LAST_RSS_USED = 3;
	final int REQUESTCODE_RSS_SEARCH = 4;
	final int REQUESTCODE_MENU = 5; // REturning from the Main Menu
	final int REQUESTCODE_RS_DETAILS = 6; // REturning from details of a found RS Details page
	final int REQUESTCODE_COMMENT = 7; // REturning from details of found RS adding a comment
	
	// the screen states for RSView
	final int SCREEN_MAIN = 10;
	final int SCREEN_ADD_TYPE = 11;
	final int SCREEN_ADD_INFO = 12;
	final int SCREEN_SEARCH = 13;
	final int SCREEN_LAST = 14;
	final int SCREEN_SEARCH_RESULTS = 15;
	final int SCREEN_RS_DETAILS = 16;
	final int SCREEN_ARROW = 17;
	final int SCREEN_LOGO1 = 18;
	final int SCREEN_LOGO2 = 19;
	final int SCREEN_CHECKGPS = 20;
	final int SCREEN_CHECKID = 21;
	int iState = SCREEN_LOGO1;
	
	int AddType;
	boolean RSSearchOnline;
	boolean RSExists;
	
	float fAzimuth = 0;
	
	// flag to indicate if we are waiting for an ID to come back
	boolean bWaitingOnID = true;
	
    /** Called when the activity is first created. */
    @SuppressWarnings({ "static-access", "deprecation" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.colourBack));
        
        // set the view
        mRSView = new RSView(this);
        setContentView(mRSView);
        
        // add in a connection to the db
        dbHelper = new DBAdapter(this);
        dbHelper.open();
        
        // read the preferences
		SharedPreferences storedPrefs = getSharedPreferences(thePrefs, MODE_PRIVATE);
		// "999" means no ID has been issued yet.
		sID = storedPrefs.getString("sID", "999"); //999 means we have not been issued an ID
		
		// Stored as floats by SaveLastPosition, then widened back to double here.
		dStoredLat = storedPrefs.getFloat("dLat", 0);
		dStoredLon = storedPrefs.getFloat("dLon", 0);
		CodeVersion =  storedPrefs.getInt("CodeVersion", 0); // 0 in first ever use;
		sUsername = storedPrefs.getString("sUsername", "Enter Username");
        
        // If we have been opened from a hyperlink, get the RS number..
	      try {
	    	  
	    	  Uri uri = getIntent().getData();
	    	  
	    	  // With no link data, getData() gives null and the call throws. The catch turns that
	    	  // into "None", which is the same as no RS number.
	    	  String RSNo = uri.getQueryParameter("RSNo");
	    	  IntentRS = (RSNo != null) ? RSNo : "None"; 
	    	  
	      } catch (Exception e) {
	    	  IntentRS = "None";
	      }
	      //not checked until view is created
      
        // get a reference to the compass sensor,
        // and the sensor that manages them...
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }
    
	@Override  
    protected void onDestroy() {  
            super.onDestroy();    
            if(this.dbHelper != null && iUploads == 0)  
                    dbHelper.close();  
    }  


	@Override
	protected void onResume(){
			super.onResume();
			mRSView.startRSSystem();	
	}

	@Override
	protected void onPause(){
			super.onPause();
			// startRSSystem asks for these again, and takes the wake lock again while StayAwake is on
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mRSView.mGPSInfo);
			mSensorManager.unregisterListener(mRSView);
			if (mRSView.StayAwake) mRSView.mWakeLock.release();
	}
	
public void checkFolder() {
	      
	    File mFolder = getFilesDir();   
	      
	    // sPath always points at the ReSt subfolder, and that folder is checked and created.
	    sPath = mFolder.toString() +"/ReSt";
	    mFolder = new File(sPath);
	    // check the folder....
	    boolean mExists = mFolder.exists();
	    
	    if (mExists != true) {
	    	
	      if (mFolder.mkdir()) {
	        sPath = getFilesDir().toString() +"/ReSt";
	      } else {
	        // "Error" is set only when the ReSt folder is missing and cannot be created.
	        sPath = "Error";
	      }
	      
	    }
	  }
    
public void CheckUsername(){

    // The username is fetched only while the stored value is still the placeholder. A failed fetch
    // keeps the placeholder so the next start tries again.
    if (sUsername.equals("Enter Username")) {

    	String uName = GetUsername();
    	
    	// save the username in prefs and sUsername if valid
    	if (!uName.equals("Error")) {
    		
    		SharedPreferences storedPrefs = getSharedPreferences(thePrefs, MODE_PRIVATE);
    		SharedPreferences.Editor preferencesEditor =  storedPrefs.edit();
 		    preferencesEditor.putString("sUsername", uName);
 		    preferencesEditor.commit(); 		    
 		    
 		    sUsername = uName;
    	}
    }
}

public void SaveLastPosition(){
	// save the position as the current position if we not zero...
	if (dLat !=0) {

		// Latitude 0 is treated as "no fix", so nothing is saved. Coordinates are stored as
		// floats, keeping about 7 significant digits.
		SharedPreferences storedPrefs = getSharedPreferences(thePrefs, MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor =  storedPrefs.edit();
		preferencesEditor.putFloat("dLat", (float) dLat);
		preferencesEditor.putFloat("dLon", (float) dLon);
		preferencesEditor.commit(); 	
	}
}

void UploadComments() {
	
	// Access the local database and see if there are any comments that need uploading...
	
	Cursor c = dbHelper.fetchAllComments();
	int iComments = c.getCount();
	c.close();
	if (iComments > 0) {
		
		// upload comments
		ExecSendComment();
	}
}
	
	private void ExecCheckID() {
	    
		final Handler handler = new Handler(Looper.getMainLooper());
	    
	    ExecutorService executor = Executors.newSingleThreadExecutor();
	    
	    executor.execute(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	try {
	        		// go and do processing
	     		    sIDReply = CheckID();
	     		    // the username is fetched once the ID is known, off the UI thread
	     		    CheckUsername();
	        		Thread.sleep(10);
	        	}
	        	catch (Exception e){
	        	}


	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                //process results
		                if (sIDReply.substring(0,2).equals("OK")) {
		                }
	                }
	            });
	        }
	    });
	    executor.shutdown();
	}
	
	
	private String CheckID(){
	 
	// "999" is the marker for "no ID issued yet". Once a real ID is stored this makes no network
	// call.
	if (sID.equals("999")) {
		
		final SharedPreferences storedPrefs = getSharedPreferences(thePrefs, MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor =  storedPrefs.edit();
    
		String nID = GetID();
		
		// GetID returns "999" on any failure, so the marker stays and the request is repeated on
		// the next start.
		if (nID.equals("999")) {
	    		return("Error connecting with server :( Try again later.");
		} else {
			
			preferencesEditor.putString("sID", nID);
			preferencesEditor.commit(); 	    			
			sID = nID;
		}
	   }
	
		return("OK");
	}
	
	
	/**
	 * Sends one comment per round. A reply not starting with "Error" is taken as the RS number
	 * whose comments are deleted, then UploadComments starts the next round. Rounds stop when no
	 * comments remain or a reply starts with "Error". The reply must be at least 5 characters.
	 */
	private void ExecSendComment() {
	    
		final Handler handler = new Handler(Looper.getMainLooper());
	    
	    ExecutorService executor = Executors.newSingleThreadExecutor();
	    iUploads++;
	    
	    executor.execute(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	try {
	        		// go and do processing
	     		    sCommentReply = SendComment();
	        		Thread.sleep(10);
	        	}
	        	catch (Exception e){
	        	}

	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                //process results
		                	if (!(sCommentReply.substring(0,5).equals("Error"))) {
			                	try {			                			
			                	dbHelper.deleteCommentbyRSNo(sCommentReply);
			                	// SendComment will have returned the RS number to delete...
			                	
			                	// if no errors interate through records to send all comments to remote
			                	UploadComments();
		                	}
		                	catch (Exception e) {
		                	}
		                }
		                // a next round is counted already, so the count reaches 0 only when the chain ends
		                if (--iUploads == 0 && isDestroyed()) dbHelper.close();
	                }
	            });
	        }
	    });
	    executor.shutdown();
	}
	
	
	
	/**
	 * Returns the server's reply, or a string starting with "Error" on failure or when there is
	 * nothing to send.
	 */
	public String SendComment(){
		 
		Cursor c = dbHelper.fetchAllComments();
		String scomment;
		if (c.getCount() > 0) {

			// Only the first stored comment is sent each call. The cursor is closed before the
			// network call.
			c.moveToFirst();
			SoapObject request = new SoapObject("https://www.reportservice.example/", "AddComment2"); 
					
			request.addProperty("UID",sID);
			request.addProperty("RSNo",String.valueOf(c.getString(c.getColumnIndexOrThrow("RSno"))));
			request.addProperty("Comment", String.valueOf(c.getString(c.getColumnIndexOrThrow("commenttext"))));	
			request.addProperty("Lat",String.valueOf(c.getString(c.getColumnIndexOrThrow("lat"))));
			request.addProperty("Lon",String.valueOf(c.getString(c.getColumnIndexOrThrow("lon"))));       
			request.addProperty("CodeVersion",String.valueOf(CodeVersion));       
			           
			c.close();
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	           // dotNet = true formats the request for the .asmx (ASP.NET) service.
	           envelope.dotNet = true;  
	           envelope.setOutputSoapObject(request);

	           HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");
	           try {
	               androidHttpTransport.call("https://www.reportservice.example/AddComment2", envelope);
	               SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
	               scomment = response.toString();
	               
	               return(scomment);
	           }
	           catch (Exception e) {
	               return("Error: " + e.getMessage());
	           }
			}
			else return("Error: No comments to send");
	}

	    /**
	     * Returns the server-issued ID, or "999" if the call fails.
	     */
	    public String GetID() {
	        
	        try {
	            SoapObject request = new SoapObject("https://www.reportservice.example/", "NewRSID3");
	            request.addProperty("IMEI","Not sending IMEI");       

	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	            envelope.dotNet = true;  
	            envelope.setOutputSoapObject(request);
	            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");

	                androidHttpTransport.call("https://www.reportservice.example/NewRSID3", envelope);
	                SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
	                SendResult = response.toString();
	            
	           } 
	        catch (Exception e) {
	              e.getMessage();
	              SendResult = "999";
	           }
	        
	        return SendResult;
        }
	    
		    /**
		     * Returns the username, or "Error" if the call fails. It also leaves the result in
		     * SendResult.
		     */
		    public String GetUsername() {
		        
 		            SoapObject request = new SoapObject("https://www.reportservice.example/", "GetUIDUsername");
		            request.addProperty("UID",sID);       

		            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		            envelope.dotNet = true;  
		            envelope.setOutputSoapObject(request);
		            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");
		           try {
		                androidHttpTransport.call("https://www.reportservice.example/GetUIDUsername", envelope);
		                SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
		                SendResult = response.toString();
		            
		           } 
		           catch (Exception e) {
		              e.getMessage();
		              SendResult = "Error";
		           }
		        
		        return SendResult;
        }

/**
 * Haversine distance in kilometres between two points given in degrees.
 */
public static double mDistance2(double lat1, double lon1, double lat2, double lon2)
{
    // haversine distance in km
    final int R = 6371; // Radius of the earth
    // 57.2957795 is degrees per radian (180/π). For example, 1° of latitude gives 0.017453 rad,
    // and 6371 × 0.017453 ≈ 111.2 km.
    final double latDistance = (lat2 - lat1) / 57.2957795;
    final double lonDistance = (lon2 - lon1) / 57.2957795;
    
    final double a = Math.sin(latDistance / 2.0) * Math.sin(latDistance / 2.0)
    + Math.sin(lonDistance / 2.0) * Math.sin(lonDistance / 2.0)
    * Math.cos(lat1 /57.2957795) * Math.cos(lat2 /57.2957795);
    // c is the central angle in radians, and R × c gives the distance in km.
    final double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    double distance = R * c;
    
    // A NaN result, for example from a NaN input, is reported as 0 km.
    if (Double.isNaN(distance)) return 0.0; else return distance;
}
	    

public void ExecRSSearchOnlineSingle() {
 

	final Handler handler = new Handler(Looper.getMainLooper());
    
    ExecutorService executor = Executors.newSingleThreadExecutor();
    
    executor.execute(new Runnable() {
        @Override
        public void run() {
        	
        	try {
        		// go and do processing
     		    SplashMessage = RS.this.RSSearchOnline();
        		Thread.sleep(10);
        	}
        	catch (Exception e){
       		    // SplashMessage and sSearchResult are fields, so overlapping searches overwrite each
       		    // other's value.
       		    SplashMessage = "Error";
        	}

        	sSearchResult = SplashMessage;
        		
            handler.post(new Runnable() {
                @Override
                public void run() {
                //process results
                	
                	ProcessResult(SplashMessage);
                	m_ProgressDialog.dismiss();
                }
            });
        }
    });
    executor.shutdown();
}

void ProcessResult (String s) {

    // Any reply not starting with "OK" is shown as "RS not Found". That includes "Error" from the
    // worker and "Send Online : ..." from RSSearchOnline. The reply needs at least 2 characters.
    if (s.substring(0,2).equals("OK")) {

	    	// The reply is fixed-width and must be at least 96 characters: columns 0–1 hold "OK",
	    	// 6–16 the RS number, 16–26 latitude, 26–36 longitude, 36–46 distance and 46–96 the
	    	// title. A shorter reply throws here, and a non-numeric coordinate or distance column
	    	// makes parseDouble throw.
	    	RSNumber = s.substring(6,16).trim(); // Send small piece of SplashMessage which should be a single RS
	    	dDestLat = Double.parseDouble(s.substring(16,26).trim());
	    	dDestLon = Double.parseDouble(s.substring(26,36).trim());
	    	RSDist = Double.parseDouble(s.substring(36,46).trim());
	    	RSTitle =s.substring(46,96).trim();
	    	// RSDetails reads the report from the device, so a report not held yet is stored first
	    	if (!dbHelper.RSExists(RSNumber)) dbHelper.createLocalReport(RSNumber, RSTitle, String.valueOf(dDestLat), String.valueOf(dDestLon),
	    			"", "", "", "", "", "", 0, 0, "", 0, "Lose", "N", "", "", "Open");

			Intent myIntent = new Intent(RS.this, RSDetails.class);

			myIntent.putExtra("RSType",AddType);
			myIntent.putExtra("RSNo",RSNumber);
			myIntent.putExtra("RSTitle",RSTitle);
			myIntent.putExtra("RSLat",dDestLat);
			myIntent.putExtra("RSLon",dDestLon);
			myIntent.putExtra("RSDist",RSDist);
			myIntent.putExtra("RSOnline",RSSearchOnline);
			myIntent.putExtra("CalledFrom","Intent");
			RS.this.startActivityForResult(myIntent, REQUESTCODE_RS_DETAILS);
			
			iState = SCREEN_RS_DETAILS;
			// Clearing IntentRS stops SCREEN_MAIN from starting the same online search again on
			// the next draw.
			IntentRS = "None";
    } else {
    	Toast.makeText(getApplicationContext(), "RS not Found.", Toast.LENGTH_LONG).show();
    	iState = SCREEN_MAIN;
    	// the link is done with: the next draw opens the menu instead of searching again
    	IntentRS = "None";
    	mRSView.invalidate();
    }
    
}

public String RSSearchOnline(){
	 
		   
	String s2;
	SoapObject request = new SoapObject("https://www.reportservice.example/", "SearchRSs"); 
			
	request.addProperty("UID",String.valueOf(sID));
	request.addProperty("NamePart", "");
	// The link's RS number is sent as the number filter, with an empty name filter and the current
	// position.
	request.addProperty("NumberPart", String.valueOf(IntentRS));
	request.addProperty("Lat", String.valueOf(dLat));
	request.addProperty("Lon", String.valueOf(dLon));
	request.addProperty("CodeVersion",String.valueOf(CodeVersion));
	           
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
           envelope.dotNet = true;  

           envelope.setOutputSoapObject(request);

           HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");
           try {
               androidHttpTransport.call("https://www.reportservice.example/SearchRSs", envelope);
               SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
               s2 = response.toString();
               return(s2);
           }
           catch (Exception e) {
               return("Send Online : " + e.getMessage());
           }
	}

	/**
	 * Runs SendGSData off the UI thread. Only an "OK" reply triggers removal of the uploaded
	 * counters.
	 */
	private void ExecSendGSData() {
	    
		final Handler handler = new Handler(Looper.getMainLooper());
	    
	    ExecutorService executor = Executors.newSingleThreadExecutor();
	    iUploads++;
	    
	    executor.execute(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	try {
	        		// go and do processing
	     		    sGSReply = RS.this.SendGSData();
	        		Thread.sleep(10);
	        	}
	        	catch (Exception e){
	        		e.getMessage();
	        	}
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
		                //process results
			                if (sGSReply.substring(0,2).equals("OK")) {
		   
			                	ProcessResultofGSUpload(sGSReply);
			                }
			                if (--iUploads == 0 && isDestroyed()) dbHelper.close();
		                	}
		                });
		            }
		        });
		    executor.shutdown();
		    }
	
	/**
	 * The reply is "OK" followed by the accepted RS numbers separated by single spaces. Token 0 is
	 * "OK", so removal starts at token 1.
	 */
	void ProcessResultofGSUpload (String s) {
		       
		String rsNo;
		 //SplashMessage is OK and the RS's that were saved OK        
		    if (s.substring(0,2).equals("OK")) {
		    	
		    	String[] aOKResult;
		    	String Delims = Pattern.quote(" ");
		    	
		    	// Splitting on a single space means double spaces produce empty tokens, which are
		    	// looked up as RS numbers.
		    	aOKResult = s.split(Delims);

		    	// go delete these from the local copy of GotosandSatNavs
		    	for (int i=1; i < aOKResult.length; i++) {
		    		
		    		// remove the goto info
		    		rsNo = aOKResult[i];
		    		// Both counters are cleared for each accepted RS, so a record's counts start
		    		// again from zero.
		    		RemoveGSData(rsNo,"{GotoCount="); // this looks for GotoCount and alters the ExtraInfo
		    		RemoveGSData(rsNo,"{SatNavCount=");
		    	}
		    }
		}
	
//THIS IS CALLED ONCE FOR GOTO, ONCE FOR SATNAVCOUNT - THE PARAMETERS ARE SETUP IN CALLING PROGRAM	
	void RemoveGSData (String rsNo, String theLabel) {
		
		// Expects exactly one row for rsNo. Only the first row is read.
		Cursor c = dbHelper.fetchRSfromRSNo(rsNo);
		
		startManagingCursor(c);
		
	     String extrainfo;
	     
			c.moveToFirst(); // should only be one!!!!
			extrainfo = String.valueOf(c.getString(c.getColumnIndexOrThrow("extrainfo")));
			
			// read through this and extract the label's part
			if (extrainfo.contains(theLabel)) {
			
				int aSatnav = extrainfo.indexOf(theLabel);
				int bSatnav = extrainfo.indexOf("}", aSatnav);
	
				// this is the part....
				String SatnavC = extrainfo.substring(aSatnav, bSatnav+1);
				
				// Removes the whole "{Label=n}" token including its braces. replace removes every
				// identical copy.
				String sCleanExtra = extrainfo.replace(SatnavC,"");
				
				dbHelper.UpdateExtraInfo(rsNo, sCleanExtra);
			}

	}


	public String SendGSData() {

		String a;

		SoapObject request = new SoapObject("https://www.reportservice.example/", "AddGSData"); 

		request.addProperty("UID",sID);
		request.addProperty("sData", sSendGSData);
		request.addProperty("CodeVersion",String.valueOf(CodeVersion));       


		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;  
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");

		try {
			androidHttpTransport.call("https://www.reportservice.example/AddGSData", envelope);
			SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
			a = response.toString();

			return (a);
		}
		catch (Exception e) {
			return("Error: " + e.getMessage());
		}
	}




        
    /**
     * Full-screen view that draws every screen state, follows the compass, and hit-tests the
     * arrow-screen buttons.
     */
    class RSView extends View implements SensorEventListener {
    

    	private Bitmap mArrow,mArrowNorth,mAwakeOn,mAwakeOff;
    	private Bitmap mBack,mSatNav,mLogoBig,mRSTag;
    	
    	final Display display;
		Paint textPaint = new Paint();
		Paint textPaint2 = new Paint();
		Paint textPaint3 = new Paint();
		Paint textPaintRSNo = new Paint();
		TextPaint textPaintTitle = new TextPaint();
		Paint textPaintData = new Paint();
	    int screenX, screenY;
	    
	    Paint linePaint1 = new Paint();
	    Paint linePaint2 = new Paint();
	    Paint linePaint3 = new Paint();
		
		String GPSState = "State Unknown.";
		boolean GPSok;
	    float GPSAccuracy = 999;
		float GPSBearing = 0, testB = 0;
	    float mSpeed = 0;
	    double iScale; // this is a multiplier to make things better
	    boolean bPortraitMode;
	    RectF viewRect;
	    RectF drawableRect,viewRect2,viewRect3;
	    Matrix mBTN;
		double mph;
		String sSpeed;
		int x1,x2,y1,y2;
		int buttonSatNavStartx,buttonStayAwakeStartx,buttonBackStartx;
		int buttonSatNavStarty,buttonStayAwakeStarty,buttonBackStarty;
		String SatNavIt;
	    String SpeedUnits = "mph", DistUnits = "miles";
		LocationManager mlocManager;
		private int gps = 0;
	    StaticLayout layoutText;	

		double TargetDistance = 0;
		double TargetDirection = 0;
		double TempDirection = 0;
		float TempGPSBearing = 0;
		GPSInfo mGPSInfo = new GPSInfo();
		String sAlertMsg = ""; // for the alert message eg GPS disabled
		double StartDistance = 0, StartDirection = 0;

	    final DecimalFormat df6 = new DecimalFormat( "#,###,###,##0.000000" );
	    final DecimalFormat df3 = new DecimalFormat( "#,###,###,##0.000" );
	    final DecimalFormat df1 = new DecimalFormat( "#,###,###,##0.0" );
	    final DecimalFormat df0 = new DecimalFormat( "#,###,###,##0" );
	    
	    // for the compass arrow rotation
	    RectF drawableRectArrow,viewRect4,drawableRect4;
	    Matrix transformN,transform;
	    
	    int TouchX, TouchY;
	    
		int testdegrees = 1;
		    
		// screen wakelock
		private PowerManager.WakeLock mWakeLock;
		private PowerManager mPowerManager;
		
		boolean StayAwake = false;
	
		public RSView(Context context) {
			super(context);
			display = getWindowManager().getDefaultDisplay();
			
			// Decode the bitmaps once at the start
		      BitmapFactory.Options options = new BitmapFactory.Options();
		      options.inPreferredConfig = Bitmap.Config.RGB_565;

		      mArrow = BitmapFactory.decodeResource(getResources(), R.drawable.compass_arrow_1,options);
		      mArrowNorth = BitmapFactory.decodeResource(getResources(), R.drawable.compass_arrow_north,options);
		      mAwakeOn = BitmapFactory.decodeResource(getResources(), R.drawable.awakeon, options);
		      mAwakeOff = BitmapFactory.decodeResource(getResources(), R.drawable.awakeoff, options);
		      mBack = BitmapFactory.decodeResource(getResources(), R.drawable.back, options);
		      mSatNav = BitmapFactory.decodeResource(getResources(), R.drawable.satnav, options);
		      mLogoBig = BitmapFactory.decodeResource(getResources(), R.drawable.rs_logo_navy, options);
		      mRSTag = BitmapFactory.decodeResource(getResources(), R.drawable.tag, options);
		      
		}
		    
		public void startRSSystem() {
			
			Point size = new Point();

			display.getSize(size);
			screenX=size.x;
			screenY=size.y;
			
			if (screenX > screenY) {
				// The short side sets the scale in either orientation. For example, 1920×1080
				// landscape gives 1080/240 = 4.5.
				iScale = screenY/240.0;
				bPortraitMode = false;
			} else {
				iScale = screenX/240.0;
				bPortraitMode = true;
			}

			textPaint.setARGB(255,255,255,255);
			textPaint2.setARGB(255,255,66,66);
			textPaint2.setTextSize(Scaled(30));
			textPaint2.setFakeBoldText(true);
			
			textPaint3.setARGB(255,255,66,66);
			textPaint3.setTextSize(Scaled(20));
			textPaint3.setFakeBoldText(true);
			
			textPaintRSNo.setColor(ContextCompat.getColor(RS.this, R.color.colour1));
			textPaintRSNo.setTextSize(Scaled(20));
			textPaintRSNo.setFakeBoldText(true);
			textPaintRSNo.setTextAlign(Paint.Align.CENTER);
			
			textPaintTitle.setColor(ContextCompat.getColor(RS.this, R.color.colour1));
			textPaintTitle.setTextSize(Scaled(20));
			textPaintTitle.setFakeBoldText(true);
			textPaintTitle.setTextAlign(Paint.Align.CENTER);
			
			textPaintData.setColor(ContextCompat.getColor(RS.this, R.color.colour4));
			textPaintData.setTextSize(Scaled(18));
			textPaintData.setFakeBoldText(true);
			
			linePaint1.setARGB(255, 0, 255, 255);
			linePaint1.setStyle(Paint.Style.STROKE);
			
			linePaint2.setARGB(255, 255, 255, 0);
			linePaint2.setStyle(Paint.Style.STROKE);
			
			linePaint3.setARGB(255, 255, 0, 255);
			linePaint3.setStyle(Paint.Style.STROKE);


			
			if (bPortraitMode) {
				buttonBackStartx = Scaled(3);
				buttonBackStarty = Scaled(220);
				
				buttonStayAwakeStartx = Scaled(83);
				buttonStayAwakeStarty = Scaled(220);
			
				buttonSatNavStartx = Scaled(163);
				buttonSatNavStarty = Scaled(220);
			} else {
				buttonBackStartx = Scaled(245);
				buttonBackStarty = Scaled(35);
				
				buttonStayAwakeStartx = Scaled(245);
				buttonStayAwakeStarty = Scaled(95);
			
				buttonSatNavStartx = Scaled(245);
				buttonSatNavStarty = Scaled(155);
			}
			
			mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
			final LocationManager manager = (LocationManager) RS.this.getSystemService(Context.LOCATION_SERVICE);
			
			// Without either location permission this returns here. The compass listener, wake
			// lock, intent extras and arrow geometry below are then never set up, and SCREEN_ARROW
			// would draw with null matrices.
			if ( ActivityCompat.checkSelfPermission(RS.this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED 
					&& ActivityCompat.checkSelfPermission(RS.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				
				return;

			}
			// Minimum time 0 and minimum distance 0 ask for every GPS update the provider
			// delivers.
			manager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mGPSInfo );
			
			
			// listen to the compass sensor events
			mSensorManager.registerListener(this, 
	                    mCompass, 
	                    SensorManager.SENSOR_DELAY_UI);
			
		      // Get an instance of the PowerManager
			mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        	
        	// keep the screen bright while the lock is held
			
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					 getClass().getName()); 
			if (StayAwake) mWakeLock.acquire();
		    
		    // check for something passed to structure at creation...
		    Bundle extras = getIntent().getExtras();
		    
		    // Only an "iState" extra of "SCREEN_ARROW" opens the arrow screen. A missing iState
		    // makes equals() throw, and the catch then leaves the state unchanged.
		    if (extras != null) {
		    	
		    	String theState = extras.getString("iState");
		    	String theRSNo = extras.getString("RSNo");
		    	
		    	try {
		    		
		    		if (theState.equals("SCREEN_ARROW")) {
		    			
		    			iState = SCREEN_ARROW;
		    			
		    			GoingToDescription = extras.getString("RSDesc");
		    			
		    			dDestLon = extras.getDouble("RSLon");
		    			dDestLat = extras.getDouble("RSLat");

		    			RS.this.RSNumber = theRSNo;
		    			RS.this.RSTitle = GoingToDescription;
		    			RS.this.gotoNo= extras.getString("Goto");
		    			
		    			// Caps the description at 80 characters: 77 characters plus "...".
		    			if (GoingToDescription.length() > 80) GoingToDescription = GoingToDescription.substring(0, 77) + "...";
		    		}
		    	} catch (Exception e){
		    		e.getMessage();
		    	}
		    	       	
		    }
		    
		    	    // The arrow box spans 50..190 horizontally and 80..180 vertically on the 240
		    	    // grid, leaving the side columns for speed, angle, distance and accuracy.
		    	    x1 = Scaled(50);
			    x2 = Scaled(190);
			    y1 = Scaled(80);
			    y2 = Scaled(180);
			    
			    viewRect4 = new RectF(x1, y1, x2, y2);
			    drawableRect4 = new RectF(0, 0, mArrowNorth.getWidth(), mArrowNorth.getHeight());
			    transformN = new Matrix();
			    transform = new Matrix();
			    drawableRectArrow = new RectF(0, 0, mArrow.getWidth(), mArrow.getHeight());  
			    // The layout is built once from GoingToDescription. A description changed later is
			    // not re-wrapped.
			    layoutText = new StaticLayout(GoingToDescription, textPaintTitle, Scaled(240), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);

			invalidate();
		}
		    
		public boolean isFineLocationPermissionGranted() {
		        if (RS.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		            return true;
		        } else {
		            ActivityCompat.requestPermissions(RS.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		            return false;
		        }
		}
	    
		@Override
		public void onSensorChanged(SensorEvent event) {
			
	        // get the angle around the z-axis rotated
	    	if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
	    		
	            // The orientation sensor's first value is the azimuth in degrees; it is rounded to
	            // whole degrees.
	            float fDegrees = Math.round(event.values[0]);
	            fAzimuth = fDegrees;
	    	}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		

	    /**
	     * gps counts checks. 0 or 1 means still unconfirmed, and 2 means confirmed or given up.
	     * The prompt is shown at most once: the first failure raises gps to 1 and prompts, the
	     * second raises it to 2 silently. After that the provider is never queried and false is
	     * returned.
	     */
	    public boolean CheckEnableGPS() {

	    	boolean enabled=false;
	    	// if we have not already had this confirmed....
	    	if (gps <2)
	    	{
	    	try {
	    		enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    		if (enabled==false)
	    		{
	    			gps++; // increase the counter
	    			if  (gps < 2) CheckGPS();// this asks the user to enable it ...
	    		}
	    		else // its OK so set the GPS variable to >1
	    		{
	    			gps=2;
	    			enabled=true;
	    			invalidate();
	    		}
	    	}
	    	catch (Exception e) {
	    		gps++; // increase the counter if we have failed
	    		if  (gps < 2) CheckGPS();
	    	}
	    	}
	    	return enabled;
	    }
	
	    private void MsgDialog(String sMsg) {
	    	
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(mRSView.getContext());
	    	builder.setMessage(sMsg)
	    	.setCancelable(false)
	    	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(final DialogInterface dialog, final int id) {
	    			dialog.cancel();
	    			invalidate(); 
	    		}
	    	});
	    	final AlertDialog alert = builder.create();
	    	alert.show();
	    }
	    
	    
	    
	    boolean bGPSReturnValue = true;
	    
	    /**
	     * show() does not wait for the user, so this returns true at call time. "Continue anyway"
	     * changes bGPSReturnValue only afterwards.
	     */
	    private boolean CheckGPS() {
	    	
	    	bGPSReturnValue = true;
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(mRSView.getContext());
	    	builder.setMessage("Your GPS is disabled. You need to enable it to create reports.")
	    	.setCancelable(false)
	    	.setPositiveButton("Go to Location Settings", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(final DialogInterface dialog, final int id) 
	    		{
	    			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	    			dialog.dismiss();
	    		}
	    	})
	    	.setNegativeButton("Continue anyway", new DialogInterface.OnClickListener() {
	    		public void onClick(final DialogInterface dialog, final int id) {
	    			dialog.cancel();
	    			bGPSReturnValue = false;
	    			invalidate();
	    		}
	    	});
	    	final AlertDialog alert = builder.create();
	    	alert.show();
	    	return bGPSReturnValue;
	    }
	    

		public void ExitEase() {
			System.exit(0);	
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int eventX;
			int eventY;
			
			eventX = (int)event.getX();
			eventY = (int)event.getY();
			
		    switch (event.getAction()) {
		 
			case MotionEvent.ACTION_DOWN: {
				
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				
				break;
			}
			// Only ACTION_UP acts, so a press is handled once when the finger lifts.
			case MotionEvent.ACTION_UP: {
				TouchX = eventX;
				TouchY = eventY;
				
				TestPressed(eventX,eventY);
				invalidate();
				break; }
		   }
			return true;	
		}
		
		public void TestPressed(int TouchX,int TouchY) {
			
			int iStart,iEnd;
			
			// Outside the arrow screen any tap returns to the main screen.
			if (iState != SCREEN_ARROW) {
				iState = SCREEN_MAIN;
				invalidate();
			} else {
			
				iStart = buttonBackStarty;
				// Each button is hit-tested as a 75×55-unit box from its start point. The edges
				// are excluded by the strict comparisons.
				iEnd = iStart + Scaled(55);
				
				if ((TouchY > iStart) && (TouchY < iEnd)) {
					iStart = buttonBackStartx;
					iEnd = iStart + Scaled(75);
					
					if ((TouchX > iStart) && (TouchX < iEnd))
					{
//	Back button						
						iState = SCREEN_RS_DETAILS;
						
		Intent myIntent = new Intent(RS.this, RSDetails.class);

		myIntent.putExtra("RSType",AddType);
		myIntent.putExtra("RSNo",RSNumber);
		myIntent.putExtra("RSTitle",RSTitle);
		myIntent.putExtra("RSLat",String.valueOf(dDestLat));
		myIntent.putExtra("RSLon",String.valueOf(dDestLon));
		myIntent.putExtra("RSDist",String.valueOf(RSDist));
		myIntent.putExtra("RSOnline",RSSearchOnline);
		myIntent.putExtra("CalledFrom","Arrow");	
		startActivity(myIntent);
		
		// Finishing RS means the details screen does not return here.
		RS.this.finish();
					}
				}
		
				iStart = buttonSatNavStarty;
				iEnd = iStart + Scaled(55);
				
				if ((TouchY > iStart) && (TouchY < iEnd)) {
					iStart = buttonSatNavStartx;
					iEnd = iStart + Scaled(75);
					
					if ((TouchX > iStart) && (TouchX < iEnd))
					{
						//SatNav button
						if (StayAwake) 
						{
							// The wake lock is released before leaving for the maps app so the
							// screen does not stay bright.
							StayAwake = false;
							mWakeLock.release(); 
					    }
						
						// Counts this sat-nav use in the local record's extrainfo for the later
						// upload.
						UpdateCount("{SatNavCount=");
						
						// Coordinates are written with Java's default double formatting, such as
						// "51.5,-0.12".
						SatNavIt = "http://maps.google.com/?daddr=" + dDestLat + "," + dDestLon;
						
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(SatNavIt));
						startActivity(intent);
						
					}
				}
				
				iStart = buttonStayAwakeStarty;
				iEnd = iStart + Scaled(55);
				
				if ((TouchY > iStart) && (TouchY < iEnd)) {
					iStart = buttonStayAwakeStartx;
					iEnd = iStart + Scaled(75);
					
					if ((TouchX > iStart) && (TouchX < iEnd))
					{
						//Stay Awake Button pressed
						if (StayAwake) {
								StayAwake=false;
								try 
								{
									mWakeLock.release();
								}
								catch(Exception e) {
									
								}
						} else {
							// acquire the wake lock until we manually
							// release it when we hit OFF
							StayAwake = true;
							// The lock is held until the user toggles it off or taps sat-nav, and
							// while the screen is paused it is let go and taken again on resume.
							// Releasing a lock that is not held throws, hence the catch above.
							mWakeLock.acquire(); 
							
						}
					}
				}
		
			}
		}	
		
//  this will loop through all the RS's stored and look for gotoCount and SatNavCount added to ExtraInfo
//  and upload the non-zero counts
		
		void UploadGotoSatNavs() {
			
			// Builds sSendGSData as "<count> " followed by "<RSno> <goto> <satnav> " for each
			// record with a non-zero total. For example, two records give "2 R1 3 0 R2 1 2 ".
			Cursor c = dbHelper.fetchAllRS2();
			startManagingCursor(c);
			
			int iRecsProcessed = 0;
			
		    boolean GCount,SCount;
		    String extrainfo;
		    String RSNum;
		    String GC,SC;
		    int aGoto,bGoto,aSatnav,bSatnav;
			c.moveToFirst();
			
			// An empty cursor is after-last straight away, so nothing is queued.
			while(!c.isAfterLast()){
				
				
				extrainfo = String.valueOf(c.getString(c.getColumnIndexOrThrow("extrainfo")));
				
				// read through this and extract the Gotocount bit
				
	//{TravelStatCount=1} {GotoCount=1}{SatNavCount=1} - example extra info
				
				RSNum = String.valueOf(c.getString(c.getColumnIndexOrThrow("RSno")));
				
				// Records with an empty RS number or one starting with "L" are never uploaded.
				if (RSNum.length() !=0) {
					
					if (!(RSNum.substring(0, 1).equals("L"))) {//Exclude RS's starting with L
						
						
						GCount = extrainfo.contains("{GotoCount=");
						if (GCount) {
							// The payload order is goto then sat-nav.
							aGoto = extrainfo.indexOf("{GotoCount=");
							bGoto = extrainfo.indexOf ("}",aGoto);
							
							// this is the part....
							GC = extrainfo.substring(aGoto + "{GotoCount=".length() ,bGoto);
							
						} else {
							GC = "0";
						}				
						
						SCount = extrainfo.contains("{SatNavCount=");
						if (SCount) {
							aSatnav = extrainfo.indexOf("{SatNavCount=");
							bSatnav = extrainfo.indexOf ("}",aSatnav);
							
							// this is the part....
							SC = extrainfo.substring(aSatnav + "{SatNavCount=".length() ,bSatnav);
							
							
						} else {
							SC = "0";
						}
						
						// Both counts must be integers, or parseInt throws and the scan stops.
						if ((Integer.parseInt(GC)+ Integer.parseInt(SC)) > 0) {
							iRecsProcessed = iRecsProcessed + 1;
							// these have been assigned values so I should add them to the field
							
							sSendGSData = sSendGSData + RSNum + " " + GC +" " + SC + " ";
							
						}
					}	
				} 
				
				c.moveToNext();
			}
			
		    stopManagingCursor(c);
		    c.close();

			if (iRecsProcessed > 0) {
				// The record count is prefixed only when at least one record qualified. With none,
				// nothing is sent.
				sSendGSData = String.valueOf(iRecsProcessed) + " " + sSendGSData;
				ExecSendGSData(); // code to send this online
			 }
				}  
	    
// increase the count in the extra info of the current RS, or add it with a count of 1
		
		void UpdateCount(String Counter) {
			// poke in what we want to count to get the increment...
			// GotoCount or SatNavCount
			
			Cursor c = dbHelper.fetchRSfromRSNo(RSNumber);
			
			// Adds one to the counter in the current RS's extrainfo. For example, "{GotoCount=2}"
			// becomes "{GotoCount=3}", and a missing counter is appended as " {SatNavCount=1}".
			startManagingCursor(c);
			
		    String extrainfo;
		    String GC;
		    int aCounter,bCounter,iVal,LenCounter;
			c.moveToFirst(); // only ever get one!
			extrainfo = String.valueOf(c.getString(c.getColumnIndexOrThrow("extrainfo")));
				
				if (extrainfo.contains(Counter)) {
					aCounter = extrainfo.indexOf(Counter);
					bCounter = extrainfo.indexOf ("}",aCounter);
					LenCounter = Counter.length();
					GC = extrainfo.substring(aCounter + LenCounter,bCounter);
					iVal = Integer.parseInt(GC) + 1;
					
					// The old token includes the closing brace so the replacement keeps the
					// "{Label=n}" form.
					String OldToken = extrainfo.substring(aCounter,bCounter +1);
					String NewToken = Counter + String.valueOf(iVal) + "}";
					
					String sNewExtra = extrainfo.replace(OldToken, NewToken);
					
					dbHelper.UpdateExtraInfo(RSNumber,sNewExtra);
					
				} else {
					// append it to the extra info...
					String sNewExtra = extrainfo + " " + Counter + "1}";
					dbHelper.UpdateExtraInfo(RSNumber,sNewExtra);
				}

			
		}
		

		/**
		 * Initial great-circle bearing in degrees, from north clockwise, from the first point to
		 * the second.
		 */
		public double mBearing1(double lat1d, double lon1d, double lat2d, double lon2d)
		{

		    // initial bearing in degrees from the first point to the second
		    double	lat1 =  lat1d/57.2957795 ;
		    double	lat2 =  lat2d/57.2957795 ;
		    double	lon1 =  lon1d/57.2957795 ;
		    double	lon2 =  lon2d/57.2957795 ;
		    
		    final double dLon = lon2-lon1;
		    
		    final double y = Math.sin(dLon) * Math.cos(lat2);
		    final double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
		    // atan2 returns −π..π, so theBearing is in −180..180 at this point.
		    double theBearing = Math.atan2(y, x) * 57.2957795;
		    
		    // NaN returns 0 before normalising. Otherwise (b + 360) % 360 maps the value into
		    // 0..360, so −90 becomes 270 and 45 stays 45.
		    if (Double.isNaN(theBearing)) return 0.0; else
		    
		    theBearing = (theBearing + 360) % 360;
		    
		    return theBearing;
		    
		}

	    /**
	     * Spins until more than iLength milliseconds have passed. It never sleeps or yields.
	     */
	    public void mPause(int iLength) {
	    	
	    	long iStart = System.currentTimeMillis();
	    	long iEnd = System.currentTimeMillis();
	    	boolean iFlag = true;
	    	while (iFlag)
	    	{
	    		// Strict "<": returns once elapsed time exceeds iLength, so 700 waits just over
	    		// 700 ms.
	    		if (iStart + iLength < iEnd) iFlag = false;
	    		iEnd = System.currentTimeMillis();
	    	}
	    	
	    }
	    
		/**
		 * Draws the screen for the current state and moves the state machine on
		 */
		protected void onDraw(Canvas mcanvas) {
			
	    	//Split the screen in 2 where we are at the mid points
			int xPos = screenX / 2 - Scaled(62);
			int yPos = (screenY / 2) - 100;
			
			
	    	// State sequence: SCREEN_LOGO1 → SCREEN_LOGO2 → SCREEN_CHECKID → SCREEN_CHECKGPS →
	    	// SCREEN_MAIN. SCREEN_ARROW is entered only from intent extras. Any other state draws
	    	// the logo and falls back to SCREEN_MAIN.
	    	switch (iState) {
	      
	        case SCREEN_MAIN:
	        	
				yPos = (screenY / 3) - Scaled(50);
				mcanvas.drawBitmap(mLogoBig, (screenX / 2) - (mLogoBig.getWidth() / 2), yPos, null);
				mcanvas.drawBitmap(mRSTag, (screenX / 2) - (mRSTag.getWidth() / 2), yPos + Scaled(100), null);
				
			    // handle an RS number passed in by a link
			    if (IntentRS.equals("None")) {
			    	
			    	// CallMenu ensures the menu is started only once, even if onDraw runs again
			    	// before finish() takes effect.
			    	if (!(CallMenu)) {
			    		CallMenu = true;
			    		Intent myIntent = new Intent(RS.this, RSMain.class);
			    		RS.this.startActivityForResult(myIntent, REQUESTCODE_MENU);
			    		
			    		RS.this.finish();
			    	}
			    }
			    else
			    {
			    	//Do an online search for this RS Location
                   	 m_ProgressDialog = ProgressDialog.show(RS.this, "Please wait...", "Retrieving data ...", true);
 
                   	 // The progress dialog is dismissed on the main thread once ProcessResult has
                   	 // run.
                   	 ExecRSSearchOnlineSingle();
			    }
			    
	        	 break ;

	        	 
			case SCREEN_LOGO1:
				
				yPos = (screenY / 3) - Scaled(50);
				mcanvas.drawBitmap(mLogoBig, (screenX / 2) - (mLogoBig.getWidth() / 2), yPos, null);
				mcanvas.drawBitmap(mRSTag, (screenX / 2) - (mRSTag.getWidth() / 2), yPos + Scaled(100), null);
	        	 
		        // The state changes after invalidate(). The next draw happens after this one
		        // returns, so it sees SCREEN_LOGO2.
		        invalidate();	//invokes onDraw again	        
		        iState = SCREEN_LOGO2;				
				break ;
				
			case SCREEN_LOGO2:
				
				yPos = (screenY / 3) - Scaled(50);
				mcanvas.drawBitmap(mLogoBig, (screenX / 2) - (mLogoBig.getWidth() / 2), yPos, null);
				mcanvas.drawBitmap(mRSTag, (screenX / 2) - (mRSTag.getWidth() / 2), yPos + Scaled(100), null);
				
				// Runs on the draw pass. The ID check and then the username fetch happen on a worker
				// thread, while the folder check and the upload scans run here in order.
				ExecCheckID();    
				checkFolder();
				
				// take this time to check whether we need to do a upload of GtoCounts
				UploadGotoSatNavs();
				UploadComments();

				
				// Busy-waits about 700 ms on the UI thread so the logo stays visible.
				mPause (700);
				
		        iState = SCREEN_CHECKID;	
		        
		        invalidate();	//invokes onDraw again	        
		        			
				break ;
				
			case SCREEN_CHECKID:

				// check to see if the GPS is on....
				// this will display if it is not on and if it is already on skip to finish

				yPos = (screenY / 3) - Scaled(50);
				mcanvas.drawBitmap(mLogoBig, (screenX / 2) - (mLogoBig.getWidth() / 2), yPos, null);
				mcanvas.drawBitmap(mRSTag, (screenX / 2) - (mRSTag.getWidth() / 2), yPos + Scaled(100), null);
				
		        // The state moves on before CheckEnableGPS. The GPS dialog, if shown, does not
		        // hold the sequence at this screen.
		        iState = SCREEN_CHECKGPS;	
		        
		        CheckEnableGPS();
	
				break ;
	
			case SCREEN_CHECKGPS:
				
				yPos = (screenY / 3) - Scaled(50);
				mcanvas.drawBitmap(mLogoBig, (screenX / 2) - (mLogoBig.getWidth() / 2), yPos, null);
				mcanvas.drawBitmap(mRSTag, (screenX / 2) - (mRSTag.getWidth() / 2), yPos + Scaled(100), null);

		        iState = SCREEN_MAIN;

		        invalidate();	//invokes onDraw again	        
	
				break ;
				
			
	        case SCREEN_ARROW:
	        	
	     	   		dLat = mGPSInfo.GetGPSLat();
	     	   		dLon = mGPSInfo.GetGPSLon();
	     	   		GPSAccuracy = mGPSInfo.GetAccuracy();
	     	   		mSpeed = mGPSInfo.GetSpeed();
	     	   		GPSBearing = mGPSInfo.GetBearing();
	     	   		GPSState = mGPSInfo.GetGPSStatusLabel();
	        	
		    		TargetDistance = mDistance2(dLat, dLon, dDestLat, dDestLon);
		    		double TargetPoint = mBearing1( dLat, dLon, dDestLat, dDestLon);
		    		
		    		TargetDirection = TargetPoint;

	        		// at low speed use the compass bearing instead of the GPS bearing
	     	   		if (mSpeed < 4 ){
	    	   			// Below a speed of 4 the compass azimuth replaces the GPS bearing as the
	    	   			// heading.
	    	   			GPSBearing = fAzimuth;
	    	   		}
				    
			    	// A message replaces both arrows when GPS is disabled or no fix has arrived. A
			    	// latitude of exactly 0 counts as "no fix".
			    	if (GPSState.equals("GPS Disabled")) { 	    
		    	   			sAlertMsg = "Turn GPS on!";
			    	} else if (dLat ==0) { 	    
		    	   			sAlertMsg = "Wait for GPS";
			    	} else sAlertMsg = "";
			    	
			    	

/** Draw The Screen
 * 
 */

			    	if (sAlertMsg.length() > 0)
			    	{
	    				// DISPLAY A MESSAGE!!!
				        textPaintData.setTextSize(Scaled(20));
				        textPaintData.setTextAlign(Paint.Align.CENTER);
				        
				        mcanvas.drawText(sAlertMsg, Scaled(120), Scaled(135), textPaintRSNo);
			    		
			    	} else {
	    	    		
					// Fits the north arrow into viewRect4. It is rotated by −heading about its
					// centre so it keeps pointing north while the device turns.
					transformN.setRectToRect(drawableRect4, viewRect4, Matrix.ScaleToFit.CENTER);
					transformN.preRotate(-GPSBearing, mArrowNorth.getWidth()/2, mArrowNorth.getHeight()/2);
					mcanvas.drawBitmap(mArrowNorth, transformN, null);

					
					transform.setRectToRect(drawableRectArrow, viewRect4, Matrix.ScaleToFit.CENTER);
					// The target arrow turns by target bearing minus heading, so 0 means straight
					// ahead.
					transform.preRotate((float) TargetPoint - GPSBearing, mArrow.getWidth()/2, mArrow.getHeight()/2);
					mcanvas.drawBitmap(mArrow, transform, null);
			    	}
			    	
	  		    	// draw the title
			    	
					float textXPos = textPaintTitle.measureText(GoingToDescription);

					
					// Text wider than two layout lines (Scaled(480)) starts almost at the top.
					// Shorter titles are moved down by Scaled(21).
					if (textXPos > Scaled(480))
						textXPos=1;
					else
						textXPos=Scaled(21);
					
					// The layout is drawn with a centred paint, so the origin moves to the middle
					// of the 240-unit grid. It is moved back afterwards so later drawing is not
					// offset.
					mcanvas.translate(Scaled(120), textXPos);
					layoutText.draw(mcanvas);
					mcanvas.translate(Scaled(-120), -textXPos);

	
	               	// The left column is drawn left-aligned at x = Scaled(3). The right column
	               	// further down switches to RIGHT at Scaled(237).
	               	textPaintData.setTextAlign(Paint.Align.LEFT);

					
	     		    // mSpeed is treated as metres per second: ×3.6 gives km/h and /1.6 gives mph.
	     		    // The ×100 and /100 around Math.round use long division, so the fraction is
	     		    // dropped. For example, 10 m/s gives round(2250) = 2250, then 2250/100 = 22.
	     		    mph = Math.round(( mSpeed * 100/ 1.6 * 3.6)) / 100;
	     		    
	     		    // Caps the speed so the figure stays three digits wide.
	     		    if (mph > 888) mph = 888;
			    	xPos = Scaled(3) ;
			    	yPos = Scaled(105);
				    
					if (SpeedUnits.equals("kph")) 
					{
						// The mph figure is converted back to km/h for display, so kph is derived
						// from the already-whole mph value.
						sSpeed = df0.format(mph * 1.609344);
					} 
			     		    else
					{
						sSpeed = df0.format(mph);
			     	}	

		 		    textPaintData.setTextSize(Scaled(25));
		 		    mcanvas.drawText(sSpeed, xPos, yPos, textPaintData);
					textPaintData.setTextSize(Scaled(12));
					mcanvas.drawText(SpeedUnits, xPos, yPos + Scaled(14), textPaintData);
	        	
					xPos = Scaled(3) ;
			    	yPos = Scaled(152);
			    	
			    	textPaintData.setTextSize(Scaled(12));
				 	mcanvas.drawText("Angle", xPos, yPos, textPaintData);
				 	textPaintData.setTextSize(Scaled(25));
				 	// Folds the heading difference into 0..180. For example, target 350° and
				 	// heading 10° give |340|, shown as 20°.
				 	int iAngle = (int) Math.abs(TargetDirection-GPSBearing);
				 	if (iAngle > 180) iAngle = 360-iAngle;
				 	mcanvas.drawText( String.valueOf(iAngle)+ "\u00B0", xPos, yPos + Scaled(26), textPaintData);
					textPaintData.setTextAlign(Paint.Align.RIGHT);
				 	
				 	xPos = Scaled(237) ;
					yPos = Scaled(105);
					
					String sDistUnits;
				    textPaintData.setTextSize(Scaled(25));
		     		// TargetDistance arrives in km and becomes miles here.
		     		TargetDistance = TargetDistance *  0.621371192 ;
					// Above 1000 miles the distance is shown with no decimals, above 0.5 miles
					// with one decimal, and otherwise in metres.
					if (TargetDistance > 1000) {
					 	mcanvas.drawText(df0.format(TargetDistance), xPos, yPos, textPaintData);
					 	sDistUnits = "miles";} 
					else
		 			if (TargetDistance > 0.5) {
		 					 mcanvas.drawText(df1.format(TargetDistance), xPos, yPos, textPaintData);
		 					 sDistUnits = "miles";}
						else
		 				{
		 					// Converts miles back to km and then to metres. For example, 0.3 miles
		 					// gives 0.4828 km, shown as "483" metres.
		 					TargetDistance = (TargetDistance / 0.621371192) * 1000;
		 					 mcanvas.drawText(df0.format(TargetDistance), xPos, yPos, textPaintData);
		 					 sDistUnits = "metres";}
				 
					textPaintData.setTextSize(Scaled(12));
					mcanvas.drawText(sDistUnits, xPos, yPos + Scaled(14), textPaintData);

					xPos = Scaled(237) ;
			    	yPos = Scaled(152);
			    	textPaintData.setTextAlign(Paint.Align.RIGHT);
			    	textPaintData.setTextSize(Scaled(12));
			    	mcanvas.drawText("Accuracy", xPos, yPos, textPaintData);
			    	textPaintData.setTextSize(Scaled(25));
			    	mcanvas.drawText(df0.format(GPSAccuracy) + "m", xPos, yPos + Scaled(26), textPaintData);

			    
				    xPos = Scaled(120);
				    yPos = Scaled(210);
			
			
			    	mcanvas.drawText("Report:" + String.valueOf(gotoNo), xPos, yPos, textPaintRSNo);

			    	
			    	// The back, stay-awake and sat-nav bitmaps are each fitted into a 75×55-unit
			    	// box at the same origins that TestPressed hit-tests.
			    	Matrix matrix3 = new Matrix();
			    	
			    	RectF viewRect3 = new RectF(buttonBackStartx,buttonBackStarty,buttonBackStartx+Scaled(75),buttonBackStarty+Scaled(55));
			    	RectF drawableRect3 = new RectF(0, 0, mBack.getWidth(), mBack.getHeight());
			    	
			    	RectF viewRect4 = new RectF(buttonStayAwakeStartx,buttonStayAwakeStarty,buttonStayAwakeStartx+Scaled(75),buttonStayAwakeStarty+Scaled(55));
			    	
			    	RectF viewRect5 = new RectF(buttonSatNavStartx,buttonSatNavStarty,buttonSatNavStartx+Scaled(75),buttonSatNavStarty+Scaled(55));
			    	
			    	matrix3.setRectToRect(drawableRect3, viewRect3, Matrix.ScaleToFit.CENTER);
			    	mcanvas.drawBitmap(mBack, matrix3, null);
			    	
			    	// The stay-awake image reuses the back bitmap's source rect, so both awake
			    	// bitmaps are assumed to share that size.
			    	matrix3.setRectToRect(drawableRect3, viewRect4, Matrix.ScaleToFit.CENTER);
			    	if (StayAwake) {
			    		// bit map on 
				    	mcanvas.drawBitmap(mAwakeOn, matrix3, null);
			    	} else {
			    		// bit map off
				    	mcanvas.drawBitmap(mAwakeOff, matrix3, null);
			    	}
			    	
			    
			    	matrix3.setRectToRect(drawableRect3, viewRect5, Matrix.ScaleToFit.CENTER);
			    	mcanvas.drawBitmap(mSatNav, matrix3, null);
					
					
					// The arrow screen always requests another draw, so it redraws continuously
					// with fresh GPS and compass values.
					invalidate();
					
	        			break ;        	
	        			      			
	        default: // All modes that are not yet coded use the main screen!
	 				
				mcanvas.drawBitmap(mLogoBig, xPos, yPos, null);
				mcanvas.drawBitmap(mRSTag, (screenX / 2) - (mRSTag.getWidth() / 2), yPos + Scaled(100), null);
				
		        iState = SCREEN_MAIN;

	        	break ;
	    	}	        

	    }

		
	   /**
	    * All layout is designed on a 240-unit grid across the short side of the screen. With a
	    * 1080-pixel short side, iScale is 4.5 and Scaled(20) is 90. The cast truncates, so
	    * Scaled(3) at scale 4.5 gives 13.
	    */
	   public int Scaled(int x) {
		   
		   return (int) (x * iScale);	   
	   }
	    
    }
    
}
