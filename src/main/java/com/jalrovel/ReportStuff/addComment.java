/*
 * Runs a screen that adds a text comment, with an optional camera photo and an averaged GPS
 * position, to an existing report whose number and description arrive as intent extras. onCreate
 * reads preferences and extras and names the photo files from the stored LocalCommentNo. It then
 * starts GPS updates and a self-restarting one-second timer that samples fixes into ring buffers
 * and keeps running averages. The camera writes into the big picture file, and onActivityResult
 * rotates it, rescales it and saves a thumbnail. The create button stores the comment through
 * DBAdapter, rewrites the report's combined comments string, advances LocalCommentNo and opens
 * RSDetails.
 */
package com.jalrovel.ReportStuff;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class addComment extends Activity {

	ImageView imgPhoto;
	String newNo, newDesc, oldNo;
	ImageView TopRS;
	int iLocalReportNo;
	Uri outputFileUri;
	int iLocalCommentNo;
	Bitmap bmpSmallPic;
	String sPath, RSNo, RSDesc;
	private Button btnTakePhoto;
	Button btnCreateComment, btnCancelComment, btnResetGPS;
	File fileSmallPicture, fileBigPicture;
	boolean RSExists, RSSearchOnline;
	double RSDistance;
	TextView tvAddcommentHeading, tvEnterReportHeading,tvGPSInfo,tvNewText,tvInfo,tvReportInfo;
	long newR;
	double LatAverage,LonAverage,AccuAverage,PhotoLat, PhotoLon;
	int iExifHeight;
	int iExifWidth;
	private DownloadManager downloadManager;

	int bPressed = 0;

	int height_tmp;
	int width_tmp;
	long newRecNo = 0;
	Bitmap bmpSmall, bmpBig;
	protected CountDownTimer GPSCountDownTimer;
	static Display display;
	String pathandfilesmall, pathandfilebig, sGPSState;
	LocationManager mlocManager;
	int iSmallWidth, iSmallHeight;
	String sID,localNo = "Blank";
	String sDistFormat, sPhotoID;
	final int REQUESTCODE_RS_GOTO = 8;
	final int REQUESTCODE_COMMENT = 7;
	int CodeVersion = 0;

	private DBAdapter dbHelper;
	public static final String thePrefs = "MyPrefs";
	String sUsername, sDeletedRSs = "", TempTime = "";
	long lsmallBytes;
	int CAMERA_PIC_REQUEST = 1;
	Boolean tryExif = false;
	/**
	 * Starts as "0" and becomes "L" or "P" once a photo is taken or an existing thumbnail is
	 * reloaded; it is saved with the comment as its photo property.
	 */
	String sPhotoState = "", sPortraitOrLandscape = "0";
	boolean bGotpic = false;

	String TextPhotoSendResult = "Photo not sent.";

	/**
	 * Lats, Lons and Accus form a ring buffer of up to MaxPoints fixes. CurPoint is the next slot
	 * to write and TotPoints is how many slots hold data for the averages.
	 */
	int MaxPoints = 300;
	double[] Lats = new double[MaxPoints];
	double[] Lons = new double[MaxPoints];
	double[] Accus = new double[MaxPoints];
	int TotPoints = 0, CurPoint = 0;
	String sGPSMsgInfo = "GPSInfo";
	GPSInfo mGPSInfo = new GPSInfo();

	DecimalFormat df0 = new DecimalFormat("#,###,###,##0");
	final DecimalFormat df1 = new DecimalFormat("#,###,###,##0.0");
	DecimalFormat df6 = new DecimalFormat("#,###,###,##0.000000");
	DecimalFormat df7 = new DecimalFormat("#,###,###,##0.0000000");

	String picInfo, logDate;
	ArrayList<Long> imagelist = new ArrayList<Long>();

	/**
	 * Declares no members; TakeAPhoto calls FileProvider directly.
	 */
	public abstract class GenericFileProvider extends FileProvider {
	}

	/**
	 * Length in pixels of the thumbnail's longer side; the shorter side keeps the photo's aspect
	 * ratio.
	 */
	int iSmallPicSize = 250;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only camera results that returned RESULT_OK are processed; a cancelled capture leaves
		// any files untouched.
		if (requestCode == CAMERA_PIC_REQUEST) {
			if (resultCode == RESULT_OK) {
				//Fix to stop camera rotating picture
				sPath = getFilesDir().toString() + "/ReSt";
				// The file names are rebuilt from the stored LocalCommentNo, the same value
				// onCreate used for the file the camera was told to write into.
				SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
				iLocalCommentNo=settings.getInt("LocalCommentNo",1);
				localNo="NC"+String.valueOf(iLocalCommentNo);

				fileBigPicture = new File(sPath, "/" + localNo + "b.jpg");
				fileSmallPicture = new File(sPath, "/" + localNo + "s.jpg");

				if (fileBigPicture != null) {

					// The photo position is the single current fix at capture time, not the
					// running average.
					PhotoLat=mGPSInfo.GetGPSLat();
					PhotoLon=mGPSInfo.GetGPSLon();

					bmpBig = BitmapFactory.decodeFile(fileBigPicture.getAbsolutePath());
					//Get height and width
					height_tmp = bmpBig.getHeight();
					width_tmp = bmpBig.getWidth();
					//Read exif info and adjust orientation to correct for camera rotate
					try {
						ExifInterface ei = new ExifInterface(fileBigPicture.getAbsolutePath());
						int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);

						Matrix m = new Matrix();
						// Applies the EXIF rotation to the pixels. Undefined or unknown
						// orientations, or a failure to read the EXIF data, leave the bitmap as
						// decoded.
						switch(orientation) {
							case ExifInterface.ORIENTATION_NORMAL:
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								m.postRotate(90);
								bmpBig = Bitmap.createBitmap(bmpBig, 0, 0, width_tmp, height_tmp, m, true);
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								m.postRotate(180);
								bmpBig = Bitmap.createBitmap(bmpBig, 0, 0, width_tmp, height_tmp, m, true);
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								m.postRotate(270);
								bmpBig = Bitmap.createBitmap(bmpBig, 0, 0, width_tmp, height_tmp, m, true);
								break;
							case ExifInterface.ORIENTATION_UNDEFINED:
							default:
								break;

						}

					}
					catch( IOException e) {
					}
					// Fix completed
					bGotpic = true;
					sPhotoState = "Change Photo"; // tell user they can
					// change image
					//Load the large version
					height_tmp = bmpBig.getHeight();
					width_tmp = bmpBig.getWidth();
					// The big image is forced to exactly 1600x1200 or 1200x1600 whatever its
					// aspect ratio. The dimensions read just above are from before this scaling,
					// and the thumbnail uses them.
					if(width_tmp > height_tmp) {
						// Wider than high: scale to 1600x1200
						bmpBig = Bitmap.createScaledBitmap(bmpBig,1600, 1200, true);
						sPortraitOrLandscape="L";
					} else {
						// Higher than wide: scale to 1200x1600
						bmpBig = Bitmap.createScaledBitmap(bmpBig,1200, 1600, true);
						sPortraitOrLandscape="P";
					}


					// The thumbnail keeps the pre-scaling aspect ratio with integer division. For
					// example, 4000x3000 gives width 250 and height 250*3000/4000 = 187.
					if(height_tmp > width_tmp) {
						iSmallHeight=iSmallPicSize;
						iSmallWidth=(iSmallHeight*width_tmp/height_tmp);
					} else {
						iSmallWidth=iSmallPicSize;
						iSmallHeight=(iSmallWidth*height_tmp/width_tmp);

					}
					//Create smaller version
					bmpSmall = Bitmap.createScaledBitmap(bmpBig, iSmallWidth, iSmallHeight, true);

					// The big file is overwritten with the rotated, rescaled image at JPEG quality
					// 90, and the thumbnail is written beside it; any exception is only printed.
					FileOutputStream out = null;
					// Save new sized files
					try {
						out = new FileOutputStream(fileBigPicture);
						bmpBig.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();

						Thread.sleep(10);
						out = new FileOutputStream(fileSmallPicture);
						bmpSmall.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Converts an EXIF orientation code to degrees. Code 99, the value getExifOrientation returns
	 * when the file could not be read, is passed through unchanged.
	 */
	private int getBitmapRotation(int exifRotation) {
		switch (exifRotation) {
			case ExifInterface.ORIENTATION_NORMAL: return 0;
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			case 99: return 99;
			default: return 0;
		}
	}

	/**
	 * Starts at 99 so a failed read reports that value. A tag value of 0 is replaced by 11 for
	 * portrait or 88 for landscape, judged from the EXIF ImageWidth and ImageLength.
	 */
	private int getExifOrientation() {
		int exifOrientation = 99;

		try {
			ExifInterface exif = new ExifInterface(fileBigPicture.toString());
			exifOrientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			iExifWidth=Integer.parseInt(exif.getAttribute("ImageWidth"));
			iExifHeight=Integer.parseInt(exif.getAttribute("ImageLength"));
			if(exifOrientation==0) {
				if(iExifWidth<iExifHeight) {
					// Portrait picture
					exifOrientation=11;
				} else {
					// Landscape picture
					exifOrientation=88;
				}
			}
		} catch (IOException e) {
		}
		return exifOrientation;
	}

	/**
	 * A first pass decodes only the bounds. Each halving that keeps both sides at least 70 adds
	 * one to scale. For example, 640x480 becomes 320x240 with scale 2, then 160x120 with scale 3,
	 * and stops because 120/2 < 70.
	 */
	private Bitmap decodeFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			// Find the scale value
			final int REQUIRED_SIZE = 70; // low res
			width_tmp = o.outWidth; height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale++;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// Also leaves width_tmp and height_tmp at the halved sizes, which other methods read
			// as fields.
			o2.inSampleSize = scale;
			return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addcomment);
		this.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this,R.color.colourBack));
		dbHelper = new DBAdapter(this);
		dbHelper.open();

		btnTakePhoto = findViewById(R.id.btnACTakePhoto);
		btnCreateComment = findViewById(R.id.btnACCreateReport);
		btnCancelComment = findViewById(R.id.btnACCancel);
		btnResetGPS = findViewById(R.id.btnACRestartGPS);
		tvAddcommentHeading = findViewById(R.id.tvAC1Heading);
		tvEnterReportHeading = findViewById(R.id.tvAC2EnterReportHeading);
		tvGPSInfo = findViewById(R.id.tvAC3GPS);
		tvNewText = findViewById(R.id.tvAC4ReportorComment);
		tvInfo = findViewById(R.id.tvAC5Info);
		tvReportInfo = findViewById(R.id.tvAC2ReportInfo);

		imgPhoto = findViewById(R.id.ACReportImage);

		TopRS = findViewById(R.id.logosmall);
		 // Any exception thrown during the rest of setup is swallowed, so the screen may stay
		 // partly wired.
		 try {
		TopRS.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				if (fileSmallPicture.exists()) {
					fileSmallPicture.delete();
					fileBigPicture.delete();
				}
				finish();
			 }
		});

		// The sID read here is replaced by the "UID" extra when extras are present.
		SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
		sID = settings.getString("sID", "999");
		CodeVersion = settings.getInt("CodeVersion", 0);
		sUsername = settings.getString("sUsername", "Enter Username");
		iLocalReportNo=settings.getInt("LocalReportNo",1);
		iLocalCommentNo=settings.getInt("LocalCommentNo",1);
		sPath = getFilesDir().toString() + "/ReSt";
		// Read the report details passed in
		Bundle extras = getIntent().getExtras();
		// Without extras the screen shows no report, sets no listeners other than the logo, and
		// starts no GPS.
		if (extras == null) {
			return;
		} else {
			sID = extras.getString("UID");
			RSNo = extras.getString("RSNo");
			RSDesc = extras.getString("RSDesc");
			tvReportInfo.setText("Add Comment to "+RSNo +" - "+RSDesc);
			tvEnterReportHeading.setText("Enter Comment Details (Max.500):");
			btnCreateComment.setText("Add Comment");
			btnCreateComment.setVisibility(View.VISIBLE);
			tvAddcommentHeading.setText("New Comment");
		}
		// Files to hold the pictures
		fileBigPicture = new File(sPath, "/" + "NC" +String.valueOf(iLocalCommentNo)+ "b.jpg");
		fileSmallPicture = new File(sPath, "/" + "NC" +String.valueOf(iLocalCommentNo)+ "s.jpg");

		// Set up GPS for new photo
		mlocManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Without either location permission setup ends here, so the GPS timer, button listeners
		// and download receiver are never set.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// No location permission: stop setting up the screen
			return;
		}
		// A minimum time and distance of 0 ask for every GPS update; mGPSInfo holds the latest fix
		// that the timer reads.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPSInfo);
		startGPSTimer();

		// A thumbnail left over for the same comment number is shown again, and its shape restores
		// the portrait or landscape flag.
		if (fileSmallPicture.exists()) {
			imgPhoto.setImageBitmap(BitmapFactory.decodeFile(fileSmallPicture.toString()));
			bGotpic = true; // detect if photo exists
			bmpSmallPic=BitmapFactory.decodeFile(fileSmallPicture.toString());
			if(bmpSmallPic.getWidth()>bmpSmallPic.getHeight()) {
				sPortraitOrLandscape="L";
			} else {
				sPortraitOrLandscape="P";
			}

		}
		// Show the full size photo when tapped
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (fileBigPicture.exists()) {
						Intent intent = new Intent(addComment.this, showImage.class);
						intent.putExtra("DImage", fileBigPicture.getName());
						startActivity(intent);
					}

				} catch (Exception e) {
					e.getMessage();
				}
			}
		});
		// Deletes any earlier pair of photo files before launching the camera, so a retake
		// replaces them.
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (fileSmallPicture.exists()) {
					fileSmallPicture.delete();
					fileBigPicture.delete();
				}
				TakeAPhoto();
			}
		});
		btnCreateComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a completely empty text is rejected here; the timer's "No Description!"
				// label for texts under 3 characters does not block creation.
				if (tvNewText.getText().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"Enter a report or comment...", Toast.LENGTH_LONG)
							.show();
				} else {
					btnCreateComment.setVisibility(View.INVISIBLE);
					// Start upload service with report generation
					Intent intent = new Intent(addComment.this,UploadNewInfo.class);
					startActivity(intent);

					Intent myIntent = new Intent(addComment.this, RSDetails.class);
					myIntent.putExtra("NewNo", "NC" + String.valueOf(iLocalCommentNo));
					myIntent.putExtra("CalledFrom","newComment");
					SetDateTimeString();
					String sCommentText=tvNewText.getText().toString();
					// Both the local number and the photo name are NC<number>. Positions are
					// formatted to 7 decimals and accuracy to 1. The local newRecNo receives the
					// new row id, leaving the field of the same name untouched.
					Long newRecNo = dbHelper.createLocalComment(
							"NC" + String.valueOf(iLocalCommentNo),
							RSNo,
							sCommentText,
							df7.format(LatAverage),
							df7.format(LonAverage),
							df7.format(PhotoLat),
							df7.format(PhotoLon),
							df1.format(AccuAverage),
							"NC" + String.valueOf(iLocalCommentNo),sPortraitOrLandscape, logDate, 0,0,"");

					// A null result means the report has no stored comments yet and is treated as
					// "None".
					String sComments=dbHelper.fetchCommentsfromReportNo(RSNo);

					if(sComments==null) {
						sComments="None";
					}

					// Build new comment info
					// "OK   2RSNo...</cRSNo>ID..</cID>NCNo..</cNo>Comment..</cComm>Lat..</cLat>Lon..</cLon>Acc..</cAcc>Logdate..</cCT>photoprop..</cPI>username..</cUN>"
					String thisComment="";
					// Get totals for added comment
					thisComment+=sID+"</cID>";
					thisComment+="NC"+String.valueOf(iLocalCommentNo)+"</cNo>";
					thisComment+=sCommentText+"</cComm>";
					thisComment+=df7.format(LatAverage)+"</cLat>";
					thisComment+=df7.format(LonAverage)+"</cLon>";
					thisComment+= df1.format(AccuAverage)+"</cAcc>";
					thisComment+=logDate+"</cCT>";
					thisComment+=sPortraitOrLandscape+"</cPI>";
					thisComment+=sUsername+"</cUN>";

					String newComment;
					// The stored string starts with "OK" and a 4-character count field at
					// positions 2–5. For example, "OK   1…" parses to 1 and becomes "OK   2"
					// followed by everything after position 6. An unparsable count restarts at 1,
					// and strings of 6 characters or fewer start a new header with the report
					// number.
					if(sComments.length()>6)
					{
						int iTemp=0;
						try {
							iTemp = Integer.parseInt(sComments.substring(2, 6).trim());
						} catch (NumberFormatException nfe) {
						}
						String sTemp="   "+String.valueOf(iTemp + 1);
						newComment="OK "+sTemp.substring(sTemp.length()-3)+sComments.substring(6);
					}
					else
					{
						newComment="OK   1"+RSNo+"</cRSNo>";
					}
					// The rebuilt string is stored for the report and also passed to RSDetails as
					// "FakeComment".
					dbHelper.UpdateCommentsValue(RSNo, newComment+thisComment);
					myIntent.putExtra("FakeComment", newComment+thisComment);
					myIntent.putExtra("NewC", String.valueOf(newRecNo));
					myIntent.putExtra("RSNo", String.valueOf(RSNo));
					myIntent.putExtra("RSDesc", String.valueOf(RSDesc));
					myIntent.putExtra("CommentText", sCommentText);
					myIntent.putExtra("Lat", df7.format(LatAverage));
					myIntent.putExtra("Lon", df7.format(LonAverage));
					myIntent.putExtra("Acc",df1.format(AccuAverage));
					myIntent.putExtra("Desc", tvNewText.getText().toString());
					myIntent.putExtra("photoInfo",sPortraitOrLandscape);
					myIntent.putExtra("Username",sUsername);
					// The counter advances only after its current value has been used for the
					// database row, the files and the intent extras, so the next comment gets
					// fresh file names.
					updateLocalNo();
					startActivity(myIntent);
					finish();
				}
			}
		});
		btnCancelComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (fileSmallPicture.exists()) {
					fileSmallPicture.delete();
					fileBigPicture.delete();
				}
				finish();
			}
		});
		btnResetGPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Restarts averaging. The next valid fix is written to slot 0 and becomes the
				// whole average, and older slots are only counted again as they are overwritten.
				TotPoints=0;
				CurPoint=0;
			}
		});
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Registered last, so any early return or exception above leaves it unregistered, which
		// onDestroy tolerates.
		registerReceiver(onComplete, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		 }
		 catch(Exception e)
		 {
		 }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-restarting timer and GPS listening so neither outlives the screen.
		if (GPSCountDownTimer != null) {
			GPSCountDownTimer.cancel();
		}
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mGPSInfo);
		try {
			unregisterReceiver(onComplete);
		} catch (IllegalArgumentException e) {
			// Receiver was never registered (onCreate returned early)
		}
	}

	/**
	 * Increments the field and commits it at once, so the new value is on disk before the activity
	 * finishes.
	 */
	public void updateLocalNo()
	{
		SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		iLocalCommentNo++;
		editor.putInt("LocalCommentNo", iLocalCommentNo);
		editor.commit();

	}
	public void TakeAPhoto() {
	try {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera app writes the full image straight into fileBigPicture through this content
		// URI. The authority string must match a FileProvider declared for the app.
		outputFileUri = FileProvider.getUriForFile(this,"com.jalrovel.ReportStuff.provider",fileBigPicture);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, CAMERA_PIC_REQUEST);
	} catch (Exception e) {
		e.getMessage();
	}
}
	/**
	 * A 1000 ms timer with a 1000 ms interval ticks about once a second. onFinish starts it again,
	 * so it loops until onDestroy cancels it.
	 */
	public void startGPSTimer() {
		// Get values from current GPS
		GPSCountDownTimer=new CountDownTimer(1000,1000) {

			public void onTick(long ms) {

				// Update current point from GPS data
				Lats[CurPoint]=mGPSInfo.GetGPSLat();
				Lons[CurPoint]=mGPSInfo.GetGPSLon();
				sGPSState=mGPSInfo.GetGPSStatusLabel();

				// The photo button is hidden on every tick and shown again only while a non-zero
				// latitude is available, so a photo cannot be taken before a fix.
				btnTakePhoto.setVisibility(View.INVISIBLE);
				// Are we getting a signal?
				if(sGPSState.equals("GPS Disabled"))
				{
					sGPSMsgInfo = "Turn GPS on to add photo.";
					btnResetGPS.setVisibility(View.GONE);
				} else {
					// Does current record have a value?
					if (Lats[CurPoint] == 0) {
						sGPSMsgInfo = "Wait for GPS";
						btnResetGPS.setVisibility(View.GONE);
					} else {
						btnResetGPS.setVisibility(View.VISIBLE);
						btnTakePhoto.setVisibility(View.VISIBLE);
						// Increase number of GPS points up to max (300)
						if (TotPoints<MaxPoints) {
							TotPoints++;
						}
						// Update current point
						Lats[CurPoint]=mGPSInfo.GetGPSLat();
						Lons[CurPoint]=mGPSInfo.GetGPSLon();
						Accus[CurPoint]=mGPSInfo.GetAccuracy();
						// Calculate new averages include most recent GPS point
						LatAverage=0;
						LonAverage=0;
						AccuAverage=0;
						// Sums only the first TotPoints slots. For example, with fixes at
						// latitudes 10.0 and 10.2 the average is 10.1.
						for(int x=0; x<TotPoints;x++){
							LatAverage=LatAverage+Lats[x];
							LonAverage=LonAverage+Lons[x];
							AccuAverage=AccuAverage+Accus[x];
						}
						LatAverage=LatAverage/TotPoints;
						LonAverage=LonAverage/TotPoints;
						AccuAverage=AccuAverage/TotPoints;
						// Update point to record most recent GPS
						CurPoint++;
						// Check if at end of max number of recorded points
						if(CurPoint>MaxPoints-1){
							// Reset to start at beginning
							CurPoint=0;
						}
						// Format the message for the screen orientation
						if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
							// If landscape show on one line
							sGPSMsgInfo = "Lat:"+df7.format(LatAverage)+" Lon:"+
									df7.format(LonAverage)+" Accuracy:"+
									df1.format(AccuAverage)+"m Points: "+String.valueOf(TotPoints);
						} else {
							// If portrait show in block format
							sGPSMsgInfo = "Lat:"+df7.format(LatAverage)+" Lon:"+
									df7.format(LonAverage)+"\nAccuracy:"+
									df1.format(AccuAverage)+"m Points: "+String.valueOf(TotPoints);
						}
					}
				}
				tvGPSInfo.setText(sGPSMsgInfo);

				// Check if we have a filled out description
				newDesc=tvNewText.getText().toString();
				// The label warns below 3 characters.
				if(newDesc.length()<3)
				{
					btnCreateComment.setText("No Description!");
				} else{
					btnCreateComment.setText("Add Comment");
				}

				// Reloads the thumbnail every tick, which picks up the file written in
				// onActivityResult.
				if (fileSmallPicture.exists()) {
					imgPhoto.setImageBitmap(BitmapFactory.decodeFile(fileSmallPicture.toString()));
					bGotpic = true; // detect if photo exists
				}

			}
			// Restarting here keeps the one-second loop going.
			public void onFinish() {
				GPSCountDownTimer.start();
			}

		}.start();
	}
	//************************************************************************************************
	// on done Image View
	BroadcastReceiver onComplete = new BroadcastReceiver() {
		// Removes the finished download's id (boxed to Long) from imagelist and logs when the list
		// becomes empty.
		public void onReceive(Context ctxt, Intent intent) {
			long refID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
					-1);

			imagelist.remove(refID);
			if (imagelist.isEmpty()) {
				Log.e("INSIDE", "" + refID);
			}
		}
	};
	/**
	 * Numbers are padded by prefixing "00" and keeping the last digits, giving dd/MMM/yyyy
	 * HH:mm:ss. For example, day 5 and hour 9 become 05 and 09. The month uses the device's
	 * default locale.
	 */
	private void SetDateTimeString() {
		String sDay, sYear, sMonth, sSec, sHour,sMin;
		final Calendar c = Calendar.getInstance();
		sDay = "00" + String.valueOf(c.get(Calendar.DAY_OF_MONTH));

		SimpleDateFormat month = new SimpleDateFormat("MMM");
		sMonth = month.format(c.getTime());


		sYear = "00" + String.valueOf(c.get(Calendar.YEAR));

		sHour = "00" + String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		sMin = "00" + String.valueOf(c.get(Calendar.MINUTE));
		sSec = "00" + String.valueOf(c.get(Calendar.SECOND));
		logDate = sDay.substring(sDay.length() - 2) + "/" + sMonth + "/"+ sYear.substring(sYear.length() - 4) + " "+ sHour.substring(sHour.length() - 2) + ":"
				+ sMin.substring(sMin.length() - 2) + ":"+ sSec.substring(sSec.length() - 2);
	}
}
