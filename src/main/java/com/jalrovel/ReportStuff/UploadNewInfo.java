/*
 * Uploads reports, comments and photos kept on the device to a web service, one item at a time,
 * while a full-screen view shows a scrolling log of progress. Each pass of UploadAnyInfo picks the
 * first pending report, else the first pending comment, else the first eligible image file, sets
 * sSendState to "Busy" and hands the network call to a one-thread executor. The executor posts the
 * reply back to the main thread, where the handler updates the local database or renames the
 * image, sets "Idle" and calls UploadAnyInfo again, so passes chain until nothing is left or a
 * send fails and finish() runs. Reports and comments go through the SOAP AddNewReport call. An
 * image first gets a new number from GetNewPhotoInfo and is then POSTed as raw bytes. Fields carry
 * state between the steps: localNo, CalledFrom and RSDesc for reports and comments, oldNo and
 * newNo for images, and SplashMessage for each reply.
 */
package com.jalrovel.ReportStuff;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UploadNewInfo extends Activity {
	/**
	 * Replaced at the start of every UploadAnyInfo pass, which closes the previous adapter first;
	 * onDestroy closes the last one.
	 */
	private DBAdapter	dbHelper;
	/**
	 * Redraw timer that restarts itself from onFinish, so it runs until onDestroy cancels it.
	 */
	protected CountDownTimer DisplayTimer;
	/**
	 * Either "newReport" or "newComment", set by UploadAnyInfo; it picks the VarData builder in
	 * AddNewReportOrComment and is also sent as CommOrRep.
	 */
	private String CalledFrom;
	/**
	 * Written on a worker thread with the latest server reply and read by the main-thread callback
	 * that the same worker posts afterwards.
	 */
	String SplashMessage;
	/**
	 * Number of the report or comment being sent, read by AddNewReportOrComment; it stays "Blank"
	 * until a pass finds one.
	 */
	String localNo = "Blank";

	/**
	 * Holds "Idle", "Busy" while a request is in flight, "Fail" after a refused send, or "end"
	 * when nothing is left; onResume, onBackPressed and the image loop test only for "Busy".
	 */
	String sSendState = "Idle";

	/**
	 * oldNo is the local image name without ".jpg" and newNo the number the service issues for it;
	 * both live across the lookup, the send and the rename of one image.
	 */
	String oldNo;
	String newNo;
	String RSNo;
	String RSDesc;
	int	localreports=0;
	int localcomments=0;

	/**
	 * Preferences file holding sID (default "999") and CodeVersion (default 0), which are read
	 * again at the start of each pass.
	 */
	public static final String thePrefs = "MyPrefs";
	public String sID;
	int CodeVersion;
	String sPath;
	/**
	 * Counts every image result, failures included, because ProcessResultofImageUpload increments
	 * it before checking the reply.
	 */
	int imagesuploaded=0;
	String currentimageuploading="";
	String sNewPhotoNo;
	/**
	 * Log lines with the newest at index 0; onDraw shows indexes 0 to 38.
	 */
	final String[] sDisplay = new String[40];
    private UNIView mUNIView;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUNIView = new UNIView(this);
		setContentView(mUNIView);
		dbHelper = new DBAdapter(this);
		dbHelper.open();
		// Images waiting for upload are read from this folder; the trailing slash lets a file name
		// be appended directly.
		sPath = getFilesDir().toString() + "/ReSt/";

	}

    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cancel is needed because the timer's onFinish would otherwise keep restarting it
		// after the activity is gone.
		if (DisplayTimer != null) {DisplayTimer.cancel(); }
		if (dbHelper != null) {dbHelper.close(); }
	}
	@Override
	protected void onResume() {
		super.onResume();
	    // A resume starts an upload pass and the redraw timer unless a pass is still in flight.
	    if (sSendState.equals("Busy") == false) mUNIView.startUNIView();
	    getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.Gray2));
	}

	public void onBackPressed() {
    	// While a reply is pending, back is ignored, so the screen stays until the chain of passes
    	// settles.
    	if (sSendState.equals("Busy") == true) return;    	
    		finish();
    }
	class UNIView extends View {
	    Display display = getWindowManager().getDefaultDisplay();
	    int screenX, screenY;
	    Paint textPaintData = new Paint();
	    double iScale;

	    
	    public UNIView(Context context) {
	        super(context);
	    }
	    /**
	     * Sizes the text to the screen, writes the first log lines, starts redrawing and then
	     * starts the first upload pass on the main thread.
	     */
	    public void startUNIView() {  
	    	display = getWindowManager().getDefaultDisplay();  
		    Point size = new Point();
		    display.getSize(size);
		    screenX = size.x;
		    screenY = size.y;
		    // The shorter side is mapped onto 240 units; a 1080 x 1920 screen gives iScale 4.5, so
		    // the text size is Scaled(10) = 45.
		    if (screenX > screenY) {iScale = screenY/240.0;}
		    else {iScale = screenX/240.0;}
	        textPaintData.setColor(ContextCompat.getColor(UploadNewInfo.this,R.color.colour3));
	        textPaintData.setTextSize(Scaled(10));
	        textPaintData.setFakeBoldText(true);
	        textPaintData.setTextAlign(Paint.Align.LEFT);
	    	AddToDisplay("Data upload");
	    	AddToDisplay("please wait... ");
	    	startDisplayTimer();
	    	invalidate();
	    	UploadAnyInfo();

	    }

	    public void startDisplayTimer() {
    		// A single 500 ms tick followed by a restart in onFinish gives a redraw about every
    		// half second.
    		DisplayTimer = new CountDownTimer(500,500) {
    	        public void onTick(long millisUntilFinished) {
   	        		invalidate();
    	        }
    	        public void onFinish() {
    	            DisplayTimer.start();
    	        }
    	     };
    	     	    DisplayTimer.start();
    	    
    	    
    	}

	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	// At iScale 4.5 the first line starts at x = 76 and y = 112, and each later line sits
	    	// 58 pixels lower.
	    	int upsize1 = Scaled(17);
	    	int upsize2 = Scaled(25);
	    	int i;


	    	try {
	    		// Null or empty entries are skipped without moving y, so the shown lines stack
	    		// with no gaps, newest at the top.
	    		for (i = 0 ; i < 39; i++) {
	    		if (sDisplay[i]==null) continue;
	    		if (sDisplay[i].length()==0) continue;
	    		canvas.drawText(sDisplay[i], upsize1,upsize2, textPaintData);	    			
		    	upsize2 += Scaled(13);
	    		}

	        } catch (Exception e) {
	        	// Any drawing error is swallowed, leaving that frame partly drawn.
	        	e.getMessage();
	        }	
	    }
	    
	    public int Scaled(int i) {
	    	// The cast truncates toward zero: Scaled(17) at 4.5 is 76.5, which becomes 76.
	    	return (int) (i*iScale);
	    }
	}
	/**
	 * Inserts s as the newest line; the line at index 39 is overwritten by the shift and lost.
	 */
	public void AddToDisplay(String s) {
		System.arraycopy(sDisplay, 0, sDisplay, 1, 39); //move all up by 1
		sDisplay[0] = s;	
	}
	 /**
	  * Sends one image file as the raw POST body, with the number in the ReStNo header and porLz
	  * in PorLz; it returns the HTTP reason phrase (for example "OK" from a "200 OK" status line)
	  * or the exception's message, which may be null.
	  */
	 public String sendPicture(String fileName, String porLz, String sNewNo) {
		 String result="";
		 try {
			 FileInputStream	fileInput	=	new FileInputStream(new File(fileName));
	    	   String urlConnect	=	"https://www.fieldreports.example/photosReSt/picupload.aspx";

			 HttpURLConnection	ucon	=	(HttpURLConnection) new URL(urlConnect).openConnection();
			 ucon.setDoInput(true);
			 ucon.setDoOutput(true);
			 ucon.setUseCaches(false);
			 ucon.setRequestMethod("POST");
			 ucon.setRequestProperty("Connection", "Keep-Alive");
			 ucon.setRequestProperty("Content-Type", "multipart/form-data");
			 ucon.setRequestProperty("ReStNo", sNewNo);
			 ucon.setRequestProperty("PorLz", porLz);
			 DataOutputStream	dos	=	new DataOutputStream(ucon.getOutputStream());	
			 // Each chunk is capped at 2,560,000 bytes and bounded by available(); an empty file
			 // gives bufferSize 0, the first read returns 0, the loop is skipped and the body is
			 // empty.
			 int maxBufferSize = 2560 * 1000;
			 int bufferSize = Math.min(fileInput.available(), maxBufferSize);
			 byte[]	buffer	=	new byte[	bufferSize	];

			 int length	=	fileInput.read(buffer, 0, bufferSize);
				while(length	>	0)

				{
				    dos.write(buffer, 0, bufferSize);
				    bufferSize = Math.min(fileInput.available(), maxBufferSize);

				    length	=	fileInput.read(buffer, 0, bufferSize);

				}
				 // Reading the response code completes the request and fetches the status line, so
				 // the reason phrase is available on the next line.
				 ucon.getResponseCode();

				 String serverResponseMessage = ucon.getResponseMessage();
			 fileInput.close();
			 dos.flush();
			 dos.close();
			 result=serverResponseMessage;
		 }
		 catch(Exception ex){
			 result=ex.getMessage();
		 }	
		 return result;
	 }	
	
    /**
     * Runs one pass and starts at most one request: reports come before comments and comments
     * before images, and each reply handler calls this method again to start the next pass.
     */
    public void UploadAnyInfo( ) {
    	try {
    	
    		// The adapter of the last pass, or onCreate's, is closed before a new one is opened.
    		if (dbHelper != null) {dbHelper.close(); }
    		dbHelper = new DBAdapter(this);
    		dbHelper.open();
    		SharedPreferences sharedPref = getSharedPreferences(thePrefs, MODE_PRIVATE);
    		sID = sharedPref.getString("sID","999");
    		CodeVersion = sharedPref.getInt("CodeVersion",0);

	    Cursor listOfLocalReports = dbHelper.getLocalReports();
	    startManagingCursor(listOfLocalReports);
			localreports = listOfLocalReports.getCount();
			// Only the first row is sent in this pass; the next row waits for the pass that this
			// reply starts.
			if (localreports>0) {
				listOfLocalReports.moveToFirst();
				localNo = listOfLocalReports.getString(listOfLocalReports.getColumnIndexOrThrow("RSno"));
				CalledFrom = "newReport";
				RSDesc = listOfLocalReports.getString(listOfLocalReports.getColumnIndexOrThrow("description"));
				sSendState = "Busy";
				AddToDisplay("Upload report " + localNo);		
				ExecSendNewInfo();			
				return;
			}
			Cursor listOfLocalComments = null;
			try {
				listOfLocalComments = dbHelper.getLocalComments();
			} catch (Exception ex) {ex.getMessage();}
			startManagingCursor(listOfLocalComments);
			localcomments = listOfLocalComments.getCount();
			if (localcomments>0) {
				listOfLocalComments.moveToFirst();
				try {
				 localNo = listOfLocalComments.getString(listOfLocalComments.getColumnIndexOrThrow("Commentno"));
				} catch (Exception ex) { ex.getMessage();}
				CalledFrom = "newComment";
				RSDesc = listOfLocalComments.getString(listOfLocalComments.getColumnIndexOrThrow("commenttext"));
				// Empty comment text is replaced because checkNameOK would turn an empty
				// description into its "Error - length 0" text.
				if (RSDesc.length() == 0) {RSDesc = "Description missing " + localNo;}
				sSendState = "Busy";
				AddToDisplay("Upload comment " + localNo);		
				ExecSendNewInfo();			
			}			
			else {
				
				File directory = new File(sPath);
				File[] files = directory.listFiles();
				// A missing or unreadable folder means there is nothing left to send, so the
				// screen closes.
				if (files==null) { finish();  return; }
				for (File file : files) {
					// Once an image has started, every later file is skipped, so a pass uploads at
					// most one image.
					if (sSendState.equals("Busy") == true) {
						continue;			
					}
					String myIMG = file.getName();
		            // Drops the four-character extension: "NR12s.jpg" gives oldNo "NR12s".
		            oldNo = myIMG.substring(0, myIMG.length()-4);
		    		if ((myIMG.startsWith("NC") == true)||(myIMG.startsWith("NR") == true)) {
		    			if ((myIMG != null) && (myIMG.length() >= 8)) {
		    				String sLastEightChars = myIMG.substring(myIMG.length()-8);
		    				// Files ending in "Disp.jpg", such as "NR12sDisp.jpg", are never sent
		    				// on their own; ProcessResultofImageUpload may rename them after their
		    				// base image succeeds.
		    				if (sLastEightChars.equals("Disp.jpg") == false) {
		    					// The lookup's worker reads oldNo later; later loop turns cannot
		    					// overwrite it because the Busy check comes before the assignment.
		    					ExecGetNewPhotoNo();
		  		    			AddToDisplay("Uploading image " + oldNo + "...");
		  		    			sSendState = "Busy";
		    		        }
		    			}
		        	}    		
		        }
				// An image upload just started keeps the screen until its result starts the next pass.
				if (sSendState.equals("Busy") == true) return;
				// No report, comment or image was pending, so the chain of passes ends here.
				sSendState = "end";
				finish();
			}
    	} catch (Exception ex) {ex.getMessage();}
    }
    

    /**
     * Second step of an image upload, started by ExecGetNewPhotoNo once newNo is known; the result
     * is handled on the main thread.
     */
    private void ExecSendNewImage() {
	    	ExecutorService executor = Executors.newSingleThreadExecutor();
	    	final Handler handler = new Handler(Looper.getMainLooper());
	    	executor.execute(new Runnable() {
		 			@Override
		 			public void run() {
		 			    // Background work
		 	    		try {
		    	            SplashMessage = SendImage();
		    	            Thread.sleep(10);
		            	}
		    	        catch (Exception ex) {
		    	        	ex.getMessage();
		    	        }
					handler.post(new Runnable() {
	   		 			@Override
			 			public void run() {
	   		 				// Every reply is processed; one that is not "OK", or none, fails the
	   		 				// upload there and frees the screen.
	   		 				ProcessResultofImageUpload(String.valueOf(SplashMessage));
							}
						});
		 			}
	    	});		
	    	// shutdown lets the submitted task finish and accepts no new work, so each call's
	    	// thread ends after its one upload.
	    	executor.shutdown();
  	
    }
    /**
     * The file is found by its local number but sent under the new number from the lookup.
     */
    public String SendImage() {
    	return sendPicture(sPath + oldNo + ".jpg", "u", newNo);
    }

    /**
     * Reached after a send and also from ExecGetNewPhotoNo when the number lookup returns an
     * "Error" text.
     */
    public void ProcessResultofImageUpload(String results) {
 		imagesuploaded=imagesuploaded+1;
		currentimageuploading = oldNo + ".jpg";
    	// Any reply but "OK", such as an error text or "null" for none, takes the else branch.
    	if (results.equals("OK") == true) {
   			AddToDisplay("Uploaded " + oldNo);
   			// A number ending in "s" that has a "Disp" copy has its own file deleted and the copy
   			// renamed instead: oldNo "NR12s" deletes NR12s.jpg and renames NR12sDisp.jpg to newNo.jpg.
   			// Without a copy the uploaded file itself takes newNo.
   			String sLastChar = oldNo.substring(oldNo.length()-1);
			if (sLastChar.equals("s") == true && new File(sPath + oldNo + "Disp.jpg").exists()) {
				new File(sPath + oldNo + ".jpg").delete();
				oldNo = oldNo + "Disp";
			}
   			// The rename takes the sent file off its old name, so the next pass does not find it
   			// under oldNo; with oldNo "NR12" and newNo "RS345", NR12.jpg becomes RS345.jpg.
   			new File(sPath + oldNo + ".jpg").renameTo(new File(sPath + newNo + ".jpg"));
    		sSendState="Idle";
       		UploadAnyInfo(); 
    	}
    	else {
   			sSendState = "Fail";
   			AddToDisplay("Upload failed! Will try again later. ");
    		Toast.makeText(getApplicationContext(), "Upload failed! Will try again later.", Toast.LENGTH_LONG).show();
    		finish();
    	}
    }
   	/**
   	 * First step of an image upload: it asks the service for a new number for oldNo on a worker
   	 * thread, then sends the image or fails the pass.
   	 */
   	private void ExecGetNewPhotoNo() {
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	final Handler handler = new Handler(Looper.getMainLooper());
    	executor.execute(new Runnable() {
	 			@Override
	 			public void run() {
	 			    // Background work
	 	    		try {
	    	            sNewPhotoNo = GetNewPhotoNoFromOldNo(oldNo);
	            	}
	    	        catch (Exception ex) {
	    	        	ex.getMessage();
	    	        }
	    	        
				handler.post(new Runnable() {
   		 			@Override
		 			public void run() {
   		 				// newNo is set on the main thread before ExecSendNewImage starts the
   		 				// worker that reads it.
   		 				newNo = sNewPhotoNo;
   		 				// Without a number the image is not sent; the pass fails as a refused upload.
   		 				if (newNo.startsWith("Error") == true) {ProcessResultofImageUpload(newNo); return;}
   		 				ExecSendNewImage();
						}
					});
	 			}
    	});		
    	executor.shutdown();
	    	
    }
    
    /**
     * Calls the GetNewPhotoInfo SOAP operation with the user id and the local number and returns
     * the reply text as the new number.
     */
    public String GetNewPhotoNoFromOldNo(String oldNumber) {
    	String result;
    	SoapObject request = new SoapObject("https://www.fieldreports.example/", "GetNewPhotoInfo");
    	request.addProperty("UID", String.valueOf(sID));
    	request.addProperty("oldNo", oldNumber);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The dotNet flag gives ksoap2 the encoding an ASP.NET .asmx service expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE httpTransport = new HttpTransportSE("https://www.fieldreports.example/WebServiceRS.asmx");
        try { httpTransport.call("https://www.fieldreports.example/GetNewPhotoInfo", envelope);
        SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
        result = response.toString();
        } catch (Exception except) {
			// On failure an "Error" text is returned, as the service replies for an unknown number.
			result = "Error: " + except.getMessage(); 
		}      
        return result;
    }

    /**
     * Sends the report or comment chosen by UploadAnyInfo on a worker thread, then routes the
     * reply on the main thread: continue after "OK", continue after "Comment Exists", otherwise
     * stop.
     */
    private void ExecSendNewInfo() {
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	final Handler handler = new Handler(Looper.getMainLooper());
    	executor.execute(new Runnable() {
	 			@Override
	 			public void run() {
	 			    // Background work
	 	    		try {
	 	    			  SplashMessage = AddNewReportOrComment();
	    	            Thread.sleep(10);
	            	}
				catch (Exception ex) {SplashMessage = ex.getMessage();}
				handler.post(new Runnable() {
   		 			@Override
		 			public void run() {
   		 				// Example: if the 16 leading characters are followed by "NR12 ...
   		 				// New:RS345", sOldNo is "NR12", sNewNo "RS345" and sReType "RS3", so the
   		 				// report branch runs.
   		 				if (SplashMessage.substring(0, 2).equals("OK") == true) {
   		 					AddToDisplay(SplashMessage);		
   		 					// Reply holds the local number from index 16 and the server number after "New:"
   		 					int pos = SplashMessage.indexOf(" ", 16);
   		 					String sOldNo  = SplashMessage.substring(16,pos);
   		 					int x = SplashMessage.indexOf("New:", 16);
   		 					String sNewNo  = SplashMessage.substring(x+4);
   		 					String sReType = sNewNo.substring(0, 3);
   		 					// A new number starting with "RSC" marks a comment, which is deleted
   		 					// locally once the server holds it.
   		 					if (sReType.equals("RSC") == true) {
   		 						dbHelper.DeleteUploadedComment(sOldNo);                           	 //delete Comment                      	 
   		 					}
   		 					else {					
   		 						// The report takes its server number and its comments are pointed
   		 						// at that number.
   		 						dbHelper.UpdateLocalRSOnline(sOldNo, sNewNo);
   		 						dbHelper.UpdateLocalRSForComments(sOldNo, sNewNo);
			        			RSNo = sNewNo ;	
   		 					}
   		 					sSendState="Idle";
   		 					UploadAnyInfo();
   						}
						else
							if (SplashMessage.contains("Comment Exists") == true) {
   			            	// The comment number sits between "~#" and "#~": "Comment Exists
   			            	// ~#NC7#~" deletes NC7, and the chain goes on as if it had been sent.
   			            	int start = SplashMessage.indexOf("~#");
   			            	int end = SplashMessage.indexOf("#~", start);
   			            	String sCommentNo = SplashMessage.substring(start+2, end);
    	            		dbHelper.DeleteUploadedComment(sCommentNo);
        	                sSendState="Idle";
       						UploadAnyInfo();
   						}
   		 				else 										
   						{
   							// Any other reply, including a "Send Online Error" text, stops the
   							// chain; the same item is tried again on the next visit.
   							Toast.makeText(getApplicationContext(), "Unable to send to the server at the moment.", Toast.LENGTH_LONG).show();
   							sSendState="Fail";
   							finish();
   	   					} 
					}
				});
    			}
    	});
    	executor.shutdown();
    }
    /**
     * Builds and sends the AddNewReport SOAP call for the current localNo, returning the reply
     * text or an error text.
     */
    public String AddNewReportOrComment() {
        String result;
        	SoapObject retRequest = new SoapObject("https://www.fieldreports.example/", "AddNewReport");
        	retRequest.addProperty("UID", String.valueOf(sID));
            String	vardata;	
           // The VarData builder matches CalledFrom; any other value sends "Blank".
           if (CalledFrom.equals("newReport") == true) 
    				vardata = MakeVardataReport(localNo);
    		else
    			if (CalledFrom.equals("newComment") == true) 
        			vardata = MakeVardataComment(localNo);
     	
    				else 
    					vardata = "Blank";
        	// The description is filtered by checkNameOK, so an unusable one is sent as an "Error
        	// - ..." text.
        	retRequest.addProperty("Description", checkNameOK(RSDesc));
        	retRequest.addProperty("VarData", vardata);
        	retRequest.addProperty("CommOrRep", CalledFrom);
        	retRequest.addProperty("CodeVersion", String.valueOf(CodeVersion));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        	envelope.dotNet = true;
        	envelope.setOutputSoapObject(retRequest);
        	HttpTransportSE httpTransport = new HttpTransportSE("https://www.fieldreports.example/WebServiceRS.asmx");
        	try { httpTransport.call("https://www.fieldreports.example/AddNewReport", envelope);
            // Cast the response
        	SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            result = response.toString();
        	} catch (Exception except) {result = "Send Online Error: " + except.getMessage(); }           
         return result;
   }
  
    /**
     * Keeps only characters in ValidChars and trims the result: "Pothole <A1>" gives "Pothole A1",
     * because the angle brackets are not listed.
     */
    public String checkNameOK(String sIn) {
		int i,j,found;
		String ValidChars = " 0123456789" + ":;=?@ " 
		+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "[\\]" + "`abcdefghijklmnopqrstuvwxyz"
		+ "{" + "}" + "\u00C7" + "\u00FC" + "\u00E9" + "\u00E2" + "\u00E4"
		+ "\u00E0" + "\u00E5" + "\u00E7" + "\u00EA" + "\u00EB" + "\u00E8"
		+ "\u00EF" + "\u00EE" + "\u00EC" + "\u00C4" + "\u00C5" + "\u00C9"
		+ "\u00E6" + "\u00C6" + "\u00F4" + "\u00F6" + "\u00F2" + "\u00FB"
		+ "\u00F9" + "\u00FF" + "\u00D6" + "\u00DC" + "\u00F8" + "\u00A3"
		+ "\u00D8" + "\u00D7" + "\u0192" + "\u00E1" + "\u00ED" + "\u00F3"
		+ "\u00FA" + "\u00F1" + "\u00D1" + "\u00BF" + "\u00A1" + "\u00C1"
		+ "\u00C2" + "\u00C0" + "\u00E3" + "\u00C3" + "\u00F0" + "\u00D0"
		+ "\u00CA" + "\u00CB" + "\u00C8" + "\u00CD" + "\u00CE" + "\u00CF"
		+ "\u00CC" + "\u00D3" + "\u00DF" + "\u00D4" + "\u00D2" + "\u00F5"
		+ "\u00D5" + "\u00B5" + "\u00FE" + "\u00DE" + "\u00DA" + "\u00DB"
		+ "\u00D9" + "\u00FD" + "\u00DD" + "\u00B4" + "!" + "#" + "$"
		+ "&" + "'" + "(" + ")" + "*" + "+" + "," + "-" + "." + "/";

	String sChecked="";
	// The returned error text is sent as the description in place of the input.
	if (sIn.length()==0) return "Error - length 0";
	StringBuilder sb = new StringBuilder();
	for (i=0; i<sIn.length(); i++)
		{
			char ch = sIn.charAt(i);
				found = -1;
				for (j=0; j<ValidChars.length(); j++)
				if (ValidChars.charAt(j)==ch) found=j;
					if (found != -1) sb.append(String.valueOf(ch));
		}
		// Input made only of dropped characters or spaces trims to nothing and returns "Error -
		// trim to 0".
		sChecked = sb.toString().trim();
		if (sChecked.length()>0) return sb.toString().trim();
		return "Error - trim to 0";			 
	}
    /**
     * Joins the comment row's fields with "*", starting with a leading "*": _id, RSno, lat, lon,
     * accuracy, photolat, photolon, photoID, photoinfo, sCreated, gotocount, satnavcount,
     * extrainfo and Commentno, with no trailing "*".
     */
    public String MakeVardataComment(String no){
    	
        Cursor listOfComments = dbHelper.fetchCommentfromCommentNo(no);
        startManagingCursor(listOfComments);
		if (listOfComments.getCount()>0) {
			int iSelectedRow;
			listOfComments.moveToFirst();
			iSelectedRow = listOfComments.getInt(listOfComments.getColumnIndexOrThrow("_id"));
		
			String sRSNo = listOfComments.getString(listOfComments.getColumnIndexOrThrow("RSno"));
			String stmpLat = listOfComments.getString(listOfComments.getColumnIndexOrThrow("lat"));
			String stmpLon = listOfComments.getString(listOfComments.getColumnIndexOrThrow("lon"));
			String saccuracy = listOfComments.getString(listOfComments.getColumnIndexOrThrow("accuracy"));
			String sPhotoLat = listOfComments.getString(listOfComments.getColumnIndexOrThrow("photolat"));
			String sPhotoLon = listOfComments.getString(listOfComments.getColumnIndexOrThrow("photolon"));
			String sPhotoID = listOfComments.getString(listOfComments.getColumnIndexOrThrow("photoID"));
			String sPhotoinfo = listOfComments.getString(listOfComments.getColumnIndexOrThrow("photoinfo"));
			String sCreated = listOfComments.getString(listOfComments.getColumnIndexOrThrow("sCreated"));
			int    igotocount = listOfComments.getInt(listOfComments.getColumnIndexOrThrow("gotocount"));
			int 	isatnavcount = listOfComments.getInt(listOfComments.getColumnIndexOrThrow("satnavcount"));
			String sextrainfo = listOfComments.getString(listOfComments.getColumnIndexOrThrow("extrainfo"));
			String sCommentNo = listOfComments.getString(listOfComments.getColumnIndexOrThrow("Commentno"));
			
        	String tmpVar = "";
        	tmpVar = tmpVar + "*" + String.valueOf(iSelectedRow) + "*";
        	tmpVar = tmpVar + sRSNo + "*";
        	tmpVar = tmpVar + stmpLat + "*" + stmpLon + "*" + saccuracy + "*" + sPhotoLat + "*" + sPhotoLon + "*";
        	tmpVar = tmpVar + sPhotoID + "*" + sPhotoinfo + "*" + sCreated + "*";
        	tmpVar = tmpVar + String.valueOf(igotocount) + "*" + String.valueOf(isatnavcount) + "*";
        	tmpVar = tmpVar + sextrainfo + "*" + sCommentNo;
        	return	tmpVar;
		}
        // With no matching row the text "error" is sent as VarData.
        return "error";
    }

    /**
     * Same "*" layout as MakeVardataComment without the final comment number, so the string ends
     * at extrainfo.
     */
    public String MakeVardataReport(String no){
        Cursor listOfReports = dbHelper.fetchRSfromRSNo(no);
        startManagingCursor(listOfReports);
		if (listOfReports.getCount()>0) {
			int iSelectedRow;
			
			listOfReports.moveToFirst();
			iSelectedRow = listOfReports.getInt(listOfReports.getColumnIndexOrThrow("_id"));
			String sRSNo = listOfReports.getString(listOfReports.getColumnIndexOrThrow("RSno"));
			String stmpLat = listOfReports.getString(listOfReports.getColumnIndexOrThrow("lat"));
			String stmpLon = listOfReports.getString(listOfReports.getColumnIndexOrThrow("lon"));
			String saccuracy = listOfReports.getString(listOfReports.getColumnIndexOrThrow("accuracy"));
			String sPhotoLat = listOfReports.getString(listOfReports.getColumnIndexOrThrow("photolat"));
			String sPhotoLon = listOfReports.getString(listOfReports.getColumnIndexOrThrow("photolon"));
			String sPhotoID = listOfReports.getString(listOfReports.getColumnIndexOrThrow("photoID"));
			String sPhotoinfo = listOfReports.getString(listOfReports.getColumnIndexOrThrow("photoinfo"));
			String sCreated = listOfReports.getString(listOfReports.getColumnIndexOrThrow("sCreated"));
			int    igotocount = listOfReports.getInt(listOfReports.getColumnIndexOrThrow("gotocount"));
			int 	isatnavcount = listOfReports.getInt(listOfReports.getColumnIndexOrThrow("satnavcount"));
			String sextrainfo = listOfReports.getString(listOfReports.getColumnIndexOrThrow("extrainfo"));
		
        	String tmpVar = "";
        	tmpVar = tmpVar + "*" + String.valueOf(iSelectedRow) + "*";
        	tmpVar = tmpVar + sRSNo + "*";
        	tmpVar = tmpVar + stmpLat + "*" + stmpLon + "*" + saccuracy + "*" + sPhotoLat + "*" + sPhotoLon + "*";
        	tmpVar = tmpVar + sPhotoID + "*" + sPhotoinfo + "*" + sCreated + "*";
        	tmpVar = tmpVar + String.valueOf(igotocount) + "*" + String.valueOf(isatnavcount) + "*";
        	tmpVar = tmpVar + sextrainfo ;
        	return	tmpVar;
		}
        // With no matching row the text "error" is sent as VarData.
        return "error";          
    }

    /**
     * Runs UploadAnyInfoOneOff on a worker thread; the posted main-thread callback has an empty
     * body, so results show only through sDisplay and SplashMessage.
     */
    private void ExecUploadOneOff() {
	    	ExecutorService executor = Executors.newSingleThreadExecutor();
	    	final Handler handler = new Handler(Looper.getMainLooper());
	    	executor.execute(new Runnable() {
		 			@Override
		 			public void run() {
		 			    // Background work
		 	    		try {
		    	            UploadAnyInfoOneOff();
		            	}
		    	        catch (Exception ex) {
		    	        	ex.getMessage();
		    	        }
					handler.post(new Runnable() {
	   		 			@Override
			 			public void run() {
							}
						});
		 			}
	    	});		
	    	executor.shutdown();
	    	
	    }

    /**
     * Sends each image whose name starts with "RS" and is at least 8 characters long straight to
     * sendPicture under its own number, with no number lookup and no rename; replies are not
     * checked, and SplashMessage keeps only the last one.
     */
    public void UploadAnyInfoOneOff() {
    	try {
    	
    		dbHelper = new DBAdapter(this);
    		dbHelper.open();
    		SharedPreferences sharedPref = getSharedPreferences(thePrefs, MODE_PRIVATE);
    		sID = sharedPref.getString("sID","999");
    		CodeVersion = sharedPref.getInt("CodeVersion",0);

				File directory = new File(sPath);
				File[] files = directory.listFiles();
				// A missing folder returns without closing the screen, unlike UploadAnyInfo.
				if (files==null) { return; }
				for (File file : files) {
					String myIMG = file.getName();
		            oldNo = myIMG.substring(0, myIMG.length()-4);
		    		if (myIMG.startsWith("RS") == true) {
		    			if ((myIMG != null) && (myIMG.length() >= 8)) {
		    		    	AddToDisplay("Uploading image " + oldNo + "...");
		    		    	SplashMessage = sendPicture(sPath + oldNo + ".jpg", "u", oldNo);
		    				} 
		    	    	}
		    				new File(sPath + oldNo + ".jpg").delete();
		        }
    	} catch (Exception ex) {ex.getMessage();}

    }


}
