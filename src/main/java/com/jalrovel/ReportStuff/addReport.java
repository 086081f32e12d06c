/*
 * Collects one report (typed text, one camera photo and an averaged GPS position), stores it as a
 * local database row, and then publishes it. A one-second timer fills a 300-slot ring buffer of
 * fixes, keeps running averages, and sets the create button's label, which the click handler reads
 * to decide what to do. On submit, TryUpload sends the row through a SOAP call on a worker thread,
 * parses the server's old and new numbers on the main thread, and hands over to ExecSendNewImage.
 * That method posts both JPEGs, fetches a short URL and then calls showDetails. Fields such as
 * localNo, oldNo, newNo, RSNo and the SplashMessage strings carry state between these steps, and
 * the typed text survives trips to the camera through a SharedPreferences entry.
 */
package com.jalrovel.ReportStuff;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class addReport extends Activity {
    static Display display;

    /**
     * Name of the SharedPreferences file that holds the local report counter, the user id and
     * name, the code version and the unsent report text.
     */
    public static final String thePrefs = "MyPrefs";

    ImageView imgPhoto,TopRS;
    private Button btnTakePhoto;
    Bitmap bmpBig,bmpSmall;
    String sID,sUsername;
    private DownloadManager downloadManager;
    TextView tvGPSInfo,tvNewText,tvAddinfoHeading,tvEnterReportHeading,tvInfo;
    Button btnCreateReport,btnCancelReport,btnResetGPS;

    String RSDesc,newDesc,RSNo,oldNo,newNo,sPath;
    double PhotoLat, PhotoLon;
    int iLocalReportNo;
    long newR;
    private DBAdapter dbHelper;
    String logDate;
    long newRecNo = 0;
    int CodeVersion = 0;

    File fileBigPicture,fileSmallPicture;
    String localNo = "Blank";
    Uri outputFileUri;

    /**
     * Set to "Change Photo" once a picture is processed; onActivityResult sets it.
     */
    Boolean tryExif = false;
    /**
     * Request code that links startActivityForResult in TakeAPhoto to the branch in
     * onActivityResult.
     */
    int CAMERA_PIC_REQUEST = 45;
    int iSmallHeight,iSmallWidth;
    String sPhotoState = "";
    boolean bGotpic = false;

    /**
     * Stays "0" until a photo is processed, then becomes "L" or "P"; that value is stored with the
     * row and sent to the details screen.
     */
    String sPortraitOrLandscape = "0";
    LocationManager mlocManager;
    String SplashMessage,SplashMessage_s,SplashMessage_b,RSShortURL;

    int iExifWidth,iExifHeight,height_tmp,width_tmp;
    /**
     * Guards against a second submit while an upload is running; showDetails clears it, and
     * onDestroy checks it before closing the database.
     */
    boolean bAddingReport = false;
    int MaxPoints = 300;
    /**
     * Lats, Lons and Accus form a ring buffer: CurPoint is the next slot to write and TotPoints
     * counts the filled slots, up to MaxPoints.
     */
    double[] Lats = new double[MaxPoints];
    double[] Lons = new double[MaxPoints];
    double[] Accus = new double[MaxPoints];
    int TotPoints = 0,CurPoint=0;
    double LatAverage,LonAverage,AccuAverage;
    String sGPSMsgInfo = "GPSInfo",sGPSState;
    GPSInfo mGPSInfo = new GPSInfo();
    protected CountDownTimer GPSCountDownTimer;
    DecimalFormat df7 = new DecimalFormat("#,###,###,##0.0000000");
    final DecimalFormat df1 = new DecimalFormat("#,###,###,##0.0");

    /**
     * Length in pixels of the thumbnail's longer side.
     */
    int iSmallPicSize = 250;
    ArrayList<Long> imagelist = new ArrayList<Long>();
    String sReportDetails = "";

    /**
     * Runs after the camera returns. The counter is read again from preferences so the file names
     * match the one TakeAPhoto gave the camera. The photo's coordinates are the current fix at the
     * moment the result arrives, not the average.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode == RESULT_OK) {
                sPath = getFilesDir().toString() + "/ReSt" ;
                SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
                iLocalReportNo = settings.getInt("LocalReportNo", 1);
                localNo = "NR" + String.valueOf(iLocalReportNo);

                fileBigPicture = new File(sPath,"/" + localNo + "b.jpg");
                fileSmallPicture = new File(sPath,"/" + localNo + "s.jpg");

                if (fileBigPicture != null) {
                    PhotoLat = mGPSInfo.GetGPSLat();
                    PhotoLon =  mGPSInfo.GetGPSLon();
                    // The camera wrote the full-size image straight into this file through the URI
                    // passed in TakeAPhoto.
                    bmpBig = BitmapFactory.decodeFile(fileBigPicture.getAbsolutePath());
                    height_tmp = bmpBig.getHeight();
                    width_tmp = bmpBig.getWidth();
                    try {
                        ExifInterface exif = new ExifInterface(fileBigPicture.getAbsolutePath());
                        // Only the 90, 180 and 270 orientation tags rotate the bitmap; any other
                        // tag leaves it as decoded. If reading EXIF fails, the IOException is
                        // dropped and the unrotated bitmap is used.
                        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        Matrix matrix = new Matrix();
                        switch (rotation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                bmpBig = Bitmap.createBitmap(bmpBig, 0, 0, width_tmp, height_tmp, matrix, true);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                bmpBig = Bitmap.createBitmap(bmpBig, 0, 0, width_tmp, height_tmp, matrix, true);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                bmpBig = Bitmap.createBitmap(bmpBig, 0, 0, width_tmp, height_tmp, matrix, true);
                                break;
                        }
                    } catch (IOException ignored){ }
                    bGotpic = true;
                    sPhotoState = "Change Photo";

                    height_tmp = bmpBig.getHeight();
                    width_tmp = bmpBig.getWidth();
                    // Dimensions are read again after the EXIF rotation, so this test sees the
                    // upright image. Wider images become 1600x1200 tagged "L", and all others
                    // become 1200x1600 tagged "P". The tag is stored with the local report and
                    // passed to the details screen.
                    if (width_tmp > height_tmp) {
                        bmpBig = Bitmap.createScaledBitmap(bmpBig,1600, 1200 , true);
                        sPortraitOrLandscape = "L";
                    }
                    else {
                        bmpBig = Bitmap.createScaledBitmap(bmpBig,1200,1600, true);
                        sPortraitOrLandscape = "P";
                    }

                    // thumbnail size follows the dimensions read before scaling
                    if (height_tmp > width_tmp) {
                        iSmallHeight = iSmallPicSize;
                        // Integer division rounds down: for an upright 3000x4000 photo, the width
                        // is 250 * 3000 / 4000 = 187 and the height is 250.
                        iSmallWidth = iSmallHeight * width_tmp / height_tmp;
                    }
                    else  {
                        iSmallWidth = iSmallPicSize;
                        // For a 4000x3000 landscape photo: width 250, height 250 * 3000 / 4000 =
                        // 187. The thumbnail is scaled from the 1600x1200 bitmap, so it ends up
                        // 250x187.
                        iSmallHeight = iSmallWidth * height_tmp / width_tmp;
                    }
                    bmpSmall = Bitmap.createScaledBitmap(bmpBig, iSmallWidth,iSmallHeight, true);

                    try {
                        // The processed big image overwrites the camera's original file, at JPEG
                        // quality 90. Any exception is printed and the remaining writes are
                        // skipped.
                        FileOutputStream outBig = new FileOutputStream(fileBigPicture);
                        bmpBig.compress(Bitmap.CompressFormat.JPEG, 90, outBig);
                        outBig.close();
                        Thread.sleep(10);
                        FileOutputStream outSmall = new FileOutputStream(fileSmallPicture);
                        bmpSmall.compress(Bitmap.CompressFormat.JPEG, 90, outSmall);
                        outSmall.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Works out a sample size from the image bounds alone, then decodes at that size. Each pass
     * halves both dimensions while both halves stay at least 70. A 1600x1200 image passes four
     * times (800x600, 400x300, 200x150, 100x75) and stops at 50, so scale is 5. BitmapFactory
     * rounds a sample size down to a power of two. The loop also overwrites the shared width_tmp
     * and height_tmp fields. It returns null if the file is missing.
     */
    private Bitmap decodeFile(File f){
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f),null,o);

//The new size we want to scale to
            final int REQUIRED_SIZE=70;

//Find the correct scale value.
            width_tmp=o.outWidth;
            height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale++;
            }

//Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {}
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the timer starts here; the layout, views and GPS listener are set up in onResume.
        startGPSTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the typed text whenever the screen is left, for example when the camera opens, so
        // onResume can put it back.
        SaveReportDetails(tvNewText.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout is inflated again on every resume, so all view fields and click listeners are
        // rebound each time.
        setContentView(R.layout.addreport);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this,R.color.colourBack));

        // The database adapter is opened once and kept across resumes.
        if (dbHelper == null) {
            dbHelper = new DBAdapter(this);
            dbHelper.open();
        }

        btnTakePhoto = findViewById(R.id.btnARTakePhoto);
        btnCreateReport = findViewById(R.id.btnARCreateReport);
        btnCancelReport = findViewById(R.id.btnARCancel);
        btnResetGPS = findViewById(R.id.btnARRestartGPS);

        tvAddinfoHeading = findViewById(R.id.tvAR1Heading);
        tvEnterReportHeading = findViewById(R.id.tvAR2EnterReportHeading);
        tvGPSInfo= findViewById(R.id.tvAR3GPS);
        tvNewText = findViewById(R.id.tvAR4Report);
        tvInfo = findViewById(R.id.tvAR5Info);

        imgPhoto = findViewById(R.id.ARReportImage);

        TopRS = findViewById(R.id.logosmall);
        TopRS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileSmallPicture.exists()) {
                    fileSmallPicture.delete();
                    fileBigPicture.delete();
                }
                finish();
            }
        });

        SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
        sID = settings.getString("sID","999");
        sUsername = settings.getString("sUsername","Enter Username");
        CodeVersion = settings.getInt("CodeVersion",0);
        iLocalReportNo = settings.getInt("LocalReportNo", 1);
        sReportDetails = settings.getString("sReportDetails","");
        // Restores text saved by onPause or TakeAPhoto, then clears the stored copy so it is
        // restored only once.
        if (sReportDetails.length() > 0) {
            tvNewText.setText(sReportDetails);
            SaveReportDetails("");
        }
        sPath = getFilesDir().toString() + "/ReSt";

        Bundle extras = getIntent().getExtras();
        // Without extras the method stops here, leaving the GPS listener and the photo, create,
        // cancel and reset listeners unregistered.
        if (extras == null) {  return;  }
        sID = extras.getString("UID");

        tvAddinfoHeading.setText("New Report");
        tvEnterReportHeading.setText("Enter Report Details (Max.500):");
        btnCreateReport.setText("Add Report");
        btnCreateReport.setVisibility(View.VISIBLE);

        // The local number "NR" plus the counter names both picture files, for example NR7b.jpg
        // and NR7s.jpg for counter 7.
        localNo = "NR" + String.valueOf(iLocalReportNo);
        fileBigPicture = new File(sPath,"/" + localNo + "b.jpg");
        fileSmallPicture = new File(sPath,"/" + localNo + "s.jpg");

        mlocManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        LocationManager loc = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Without either location permission, setup stops before the GPS listener and the
        // remaining button handlers are registered.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {return;}

        // A minimum time and distance of 0 ask for every GPS update; mGPSInfo holds the latest
        // values, which the timer reads.
        loc.requestLocationUpdates( LocationManager.GPS_PROVIDER,0, 0,mGPSInfo);

        // A thumbnail left from an earlier visit counts as a taken photo, so the report can be
        // created without shooting again.
        if (fileSmallPicture.exists()) {
            imgPhoto.setImageBitmap(BitmapFactory.decodeFile(fileSmallPicture.toString()));
            bGotpic = true;
        }

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (fileBigPicture.exists()) {
                        Intent intImage = new Intent(addReport.this,showImage.class);
                        // showImage receives only the file name; the path is not passed.
                        intImage.putExtra("DImage", localNo + "b.jpg");
                        startActivity(intImage);
                    }
                }
                catch (Exception eximg) {
                    eximg.getMessage();
                }
            }
        });

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TakeAPhoto();
            }
        });

        btnCreateReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create button acts on its own label, which the timer tick rewrites every
                // second.
                if (tvNewText.getText().length() == 0) {
                    Toast.makeText(getApplicationContext(), "Enter a report...", Toast.LENGTH_LONG).show();
                }
                else {
                    if (btnCreateReport.getText().equals("Take a Picture")) { TakeAPhoto();}

                    if (btnCreateReport.getText().equals("Create Report!")) {
                        if (bGotpic){
                            Toast.makeText(getApplicationContext(), "Uploading...",Toast.LENGTH_LONG).show();
                            btnCreateReport.setVisibility(View.INVISIBLE);
                            // Only the first tap saves and uploads; later taps during the upload
                            // just show a toast.
                            if (!bAddingReport) {
                                bAddingReport = true;
                                SetDateTimeString();
                                dbHelper.UpdateGotoIndexes();
                                RSDesc = tvNewText.getText().toString();
                                // The local number is passed both as the report number and as the
                                // photo id. The averaged position, the photo position and the
                                // average accuracy are stored as formatted text.
                                newR = dbHelper.createLocalReport(localNo, RSDesc,
                                        df7.format(LatAverage),
                                        df7.format(LonAverage),
                                        df7.format(PhotoLat),
                                        df7.format(PhotoLon),
                                        df1.format(AccuAverage),
                                        localNo,
                                        sPortraitOrLandscape,
                                        logDate,
                                        0,
                                        0,
                                        "",
                                        1,
                                        "Keep",
                                        "N",
                                        "None",
                                        sUsername,
                                        "Open");
                                // Shows the id returned for the new local row, which is also sent
                                // to the details screen as "newR".
                                Toast.makeText(getApplicationContext(), String.valueOf(newR),Toast.LENGTH_SHORT).show();
                                TryUpload();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Uploading",Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {Toast.makeText(getApplicationContext(),"Need to take a picture...",Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        btnCancelReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both picture files are deleted only when the thumbnail exists.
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
                // Restarts the averaging. Old array values stay but are skipped, because the sums
                // read only the first TotPoints slots and new fixes overwrite from slot 0.
                TotPoints = 0;
                CurPoint = 0;
            }
        });

        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the self-restarting timer and the GPS updates registered in onResume.
        GPSCountDownTimer.cancel();
        ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mGPSInfo);
        // An upload still running goes on using the database and ends in showDetails.
        if (dbHelper != null && !bAddingReport) {
            dbHelper.close();
        }
    }

    /**
     * Runs AddNewReport on a one-thread executor, then posts the reply to the main looper.
     * shutdown lets the queued task finish while no further tasks are accepted.
     */
    public void TryUpload () {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SplashMessage = AddNewReport();
                    Thread.sleep(10);
                } catch (Exception e) { }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply beginning "OK" carries two numbers. The old number starts at
                        // index 16 and runs to the next space, and the new number follows "New:".
                        // For a reply such as "OK Added report NR5 New:123", the first space after
                        // index 16 is at 19, so oldNo is "NR5", and "New:" is at 20, so newNo is
                        // "123".
                        if (SplashMessage.substring(0,2).equals("OK")){
                            int iStart = SplashMessage.indexOf(" ",16);
                            oldNo = SplashMessage.substring(16,iStart);
                            int iStart1 = SplashMessage.indexOf("New:",16);
                            newNo = SplashMessage.substring(iStart1 + 4);
                            // Both database updates take the old local number and the new server
                            // number; the photos are sent only after this.
                            dbHelper.UpdateLocalRSOnline(oldNo,newNo);
                            dbHelper.UpdateLocalRSForComments(oldNo,newNo);
                            RSNo = newNo;
                            ExecSendNewImage();
                        }
                        else {
                            // Any other reply skips the photo upload and opens the details screen
                            // with RSNo unchanged.
                            showDetails();
                        }

                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Ends the flow on both the success and the failure path. It bumps the local counter so the
     * next report gets fresh file names, opens UploadNewInfo and then the details screen, and
     * finishes this activity.
     */
    private void showDetails() {
        bAddingReport = false;
        final Intent iDetails = new Intent(this,RSDetails.class);
        iDetails.putExtra("NewNo",localNo);
        iDetails.putExtra("CalledFrom","newReport");
        iDetails.putExtra("newR",String.valueOf(newR));
        iDetails.putExtra("RSNo",RSNo);
        iDetails.putExtra("Lat", df7.format(LatAverage));
        iDetails.putExtra("Lon", df7.format(LonAverage));
        iDetails.putExtra("Acc", df1.format(AccuAverage));
        // The description sent on is filtered by checkNameOK, just as it was for the server.
        iDetails.putExtra("Desc", checkNameOK(tvNewText.getText().toString()));
        iDetails.putExtra("photoInfo", sPortraitOrLandscape);
        iDetails.putExtra("Username",sUsername);
        updateLocalNo();
        try {
            Intent intUpload = new Intent(this, UploadNewInfo.class);
            startActivity(intUpload);
        }
        catch (Exception e){e.getMessage();}

        startActivity(iDetails);
        finish();
    }

    /**
     * Runs in order: thumbnail upload, big image upload, short URL fetch. An exception at any step
     * skips the remaining steps, and the SplashMessage fields keep their earlier values. The
     * database update for the short URL runs on the worker thread.
     */
    private void ExecSendNewImage (){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SplashMessage_s  =  SendImage_s();
                    SplashMessage_b  =  SendImage_b();
                    RSShortURL = FetchSURL();
                    // FetchSURL marks failures with the prefix "Error", so any other reply is
                    // stored as the short URL for RSNo.
                    if (!RSShortURL.substring(0,5).equals("Error")) {
                        dbHelper.UpdateSURL(RSNo,RSShortURL);
                    }
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.getMessage();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SplashMessage_s.substring(0,2).equals("OK")) {
                            // When the thumbnail upload replies "OK", the uploaded "s" file takes
                            // the new number, so the delete below finds nothing left under the old
                            // number.
                            File from = new File(sPath,"/" + oldNo + "s.jpg");
                            File to = new File(sPath, "/" + newNo + "s.jpg");
                            from.renameTo(to);

                            File fromOld = new File(sPath,"/" + oldNo + "s.jpg");
                            fromOld.delete();
                        }

                        // The big file is renamed to the new number only when its upload replied
                        // "OK".
                        if (SplashMessage_b.substring(0,2).equals("OK")) {
                            File from = new File(sPath,"/" + oldNo + "b.jpg");
                            File to = new File(sPath, "/" + newNo + "b.jpg");
                            from.renameTo(to);
                            Toast.makeText(getApplicationContext(), "Report Uploaded.",Toast.LENGTH_LONG).show();
                        }

                        // The details screen gets the server number instead of the local one.
                        localNo = newNo;
                        RSNo = newNo;
                        showDetails();
                    }
                });
            }
        });
        executor.shutdown();
    }



    /**
     * The file is read under the old local number but labelled with the new number plus "s";
     * SendImage_b does the same with "b".
     */
    public String SendImage_s() {
        String fileName = sPath + "/" + oldNo  + "s.jpg";
        String portOrLand = "u";
        String RSNo = newNo + "s";
        return sendPicture(fileName, portOrLand, RSNo);
    }



    public String SendImage_b() {
        String fileName = sPath + "/" + oldNo  + "b.jpg";
        String portOrLand = "u";
        String RSNo = newNo + "b";
        return sendPicture(fileName, portOrLand, RSNo);
    }

    /**
     * Posts the raw file bytes as the request body, with the report number and mode in custom
     * headers. It reads in chunks of at most 2,560,000 bytes, sized by available(). It returns the
     * HTTP reason phrase, for example "OK" for status 200, which the callers test. Any exception
     * returns its message instead.
     */
    public String sendPicture(String imagePath ,String portraitOrLandscape,String rsNo) {
        try {
            int iMaxBufferSize = 2560000;
            String urlString = "https://www.reports.example/photosReSt/picupload.aspx";
            FileInputStream fileInputStream = new FileInputStream(new File(imagePath));

            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data");
            con.setRequestProperty("ReStNo", rsNo);
            con.setRequestProperty("PorLz", portraitOrLandscape);

            DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
            int bytesAvailable = fileInputStream.available();
            int bufferSize = Math.min(bytesAvailable, iMaxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, iMaxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // Reading the response code makes the request complete before the message is read.
            con.getResponseCode();
            String serverResponseMessage = con.getResponseMessage();

            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
            return serverResponseMessage;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static final String SOAP_ACTION = "https://www.reports.example/AddNewReport";
    private static final String METHOD_NAME = "AddNewReport";
    private static final String NAMESPACE = "https://www.reports.example/";
    private static final String URL = "https://www.reports.example/WebServiceRS.asmx";

    /**
     * Sends the SOAP 1.1 call with the user id, the filtered description and the "*"-joined row
     * for localNo. A failure returns text starting "Send Online Error: ", which never starts with
     * "OK".
     */
    public String AddNewReport() {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("UID", String.valueOf(sID));
        String dataS = MakeVardataReport(localNo);
        request.addProperty("Description",checkNameOK(RSDesc));
        request.addProperty("VarData",dataS);
        request.addProperty("CommOrRep","newReport");
        request.addProperty("CodeVersion",String.valueOf(CodeVersion));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet tells ksoap2 to serialize in the form an ASMX service expects.
        envelope.dotNet = true; // asmx
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            return response.toString();
        } catch (Exception e) {
            return "Send Online Error: " + e.getMessage();
        }
    }

    public static final String SOAP_ACTION_SURL = "https://www.reports.example/FetchSURL";
    public static final String METHOD_NAME_SURL = "FetchSURL";

    /**
     * Asks the same service for the short URL of RSNo. Errors come back as "Error: " plus the
     * exception message.
     */
    public String FetchSURL() {
        String RetVal;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_SURL);
        request.addProperty("RSNo",RSNo);
        request.addProperty("CodeVersion",String.valueOf(CodeVersion));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true; // asmx
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        try {
            androidHttpTransport.call(SOAP_ACTION_SURL, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            RetVal = response.toString();
        } catch (Exception e) {
           RetVal = "Error: " + e.getMessage();
        }
        return RetVal;
    }


    /**
     * Keeps only the characters found in the allow-list string and trims the result. For example,
     * "50% done" becomes "50 done" because '%' is not listed. Empty input yields "Error - length
     * 0"; input with nothing left after filtering and trimming yields "Error - trim to 0". The
     * result is never empty.
     */
    public String checkNameOK(String name) {
        String CheckedWord;
        StringBuilder buff = new StringBuilder();
        char CurLetter ;

        if (name.length() == 0) {
            buff = new StringBuilder("Error - length 0");
        }
        else {
            // keep only allowed characters
            for (int i = 0; i < name.length(); i++)	{
                CurLetter = name.charAt(i);
                if (" 0123456789:;=?@ ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]`abcdefghijklmnopqrstuvwxyz{}ÇüéâäàåçêëèïîìÄÅÉæÆôöòûùÿÖÜø£Ø×ƒáíóúñÑ¿¡ÁÂÀãÃðÐÊËÈÍÎÏÌÓßÔÒõÕµþÞÚÛÙýÝ´!#$&'()*+,-./".contains(String.valueOf(CurLetter))) {
                    buff.append(String.valueOf(CurLetter));
                }
            }
        }

        if (buff.toString().trim().length() > 0) {
            CheckedWord = buff.toString().trim();
        }
        else {
            CheckedWord = "Error - trim to 0";
        }
        return CheckedWord;
    }


    /**
     * Builds one string of 13 columns from the first matching row, each preceded by "*": id,
     * number, position, accuracy, photo position, photo id, photo info, created time, two counts
     * and extra info. With no row it returns "error".
     */
    public String MakeVardataReport(String no) {
        String SendString;
        Cursor mCursor =  dbHelper.fetchRSfromRSNo(no);
        // The activity manages the cursor's lifecycle from here on.
        startManagingCursor(mCursor);
        if (mCursor.getCount() > 0){
            mCursor.moveToFirst();
            SendString = "*" + String.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow("_id")))+ "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("RSno")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("lat")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("lon")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("accuracy")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("photolat")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("photolon")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("photoID")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("photoinfo")) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("sCreated")) + "*" +
                    String.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow("gotocount"))) + "*" +
                    String.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow("satnavcount"))) + "*" +
                    mCursor.getString(mCursor.getColumnIndexOrThrow("extrainfo"));
        }
        else {
           SendString = "error";
        }
        return SendString;
    }

    /**
     * commit writes synchronously, so the new counter is saved before the next screen starts.
     */
    public void updateLocalNo() {
        SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        iLocalReportNo++;
        editor.putInt("LocalReportNo",iLocalReportNo);
        editor.commit();
    }

    public void SaveReportDetails(String sTheReport) {
        SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sReportDetails",sTheReport);
        editor.commit();
    }


    /**
     * Saves the text first, since the camera pauses this activity. The camera writes to
     * fileBigPicture through a content URI from the FileProvider authority. If that file is null,
     * nothing starts.
     */
    public void TakeAPhoto() {
        SaveReportDetails(tvNewText.getText().toString());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (fileBigPicture != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this,
                                "com.jalrovel.ReportStuff.provider", fileBigPicture));
                startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
            }
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
    }



    /**
     * Older camera launch using a different FileProvider authority; it stores the URI in
     * outputFileUri.
     */
    public void TakeAPhoto_old() {
        try
        {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            outputFileUri = FileProvider.getUriForFile(this, "com.jalrovel.ReportStuff.fileprovider",fileBigPicture);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
        }
        catch (Exception Ex)
        {
            Ex.getMessage();
        }
    }

    /**
     * The timer ticks once a second. Each tick samples GPS, updates the ring-buffer averages and
     * the info text, and sets the create button's label.
     */
    public void startGPSTimer() {
        GPSCountDownTimer = new CountDownTimer(1000,1000) {
            public void onTick(long millisUntilFinished) {

                // The current latitude is written into the slot first; a value of exactly 0 is
                // treated as no fix.
                Lats[CurPoint] = mGPSInfo.GetGPSLat();
                sGPSState = mGPSInfo.GetGPSStatusLabel();

                btnTakePhoto.setVisibility(View.INVISIBLE);
                btnResetGPS.setVisibility(View.GONE);

                if (sGPSState.equals("GPS Disabled")) {
                    sGPSMsgInfo = "Turn GPS on to take a picture and create report!";
                }
                else {
                    if(Lats[CurPoint] == 0 ) {
                        sGPSMsgInfo = "Waiting for GPS";
                    }
                    else {
                        btnResetGPS.setVisibility(View.VISIBLE);
                        btnTakePhoto.setVisibility(View.VISIBLE);

                        // Example: after 3 fixes, TotPoints is 3 and CurPoint is 3. After 300,
                        // TotPoints stays at 300 and CurPoint wraps to 0, so each new fix replaces
                        // the oldest one and the average covers the last 300.
                        if (TotPoints < MaxPoints) {TotPoints++;}
                        Lats[CurPoint] = mGPSInfo.GetGPSLat();
                        Lons[CurPoint] = mGPSInfo.GetGPSLon();
                        Accus[CurPoint] = mGPSInfo.GetAccuracy();

                        LatAverage = 0.0d;
                        LonAverage = 0.0d;
                        AccuAverage = 0.0d;

                        for (int ii = 0; ii < TotPoints; ii++) {
                            LatAverage += Lats[ii];
                            LonAverage += Lons[ii];
                            AccuAverage += Accus[ii];
                        }
                        LatAverage = LatAverage / TotPoints;
                        LonAverage = LonAverage / TotPoints;
                        AccuAverage = AccuAverage / TotPoints;
                        CurPoint++;
                        if (CurPoint > MaxPoints - 1) { CurPoint = 0;}

                        // In landscape the accuracy stays on the same line; in portrait it moves
                        // to a second line.
                        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                            sGPSMsgInfo = "Lat:" + df7.format(LatAverage) + " Lon:" +
                                    df7.format(LonAverage) + "Accuracy:" +
                                    df1.format(AccuAverage) + "m Points: " + String.valueOf(TotPoints);
                        } else {
                            sGPSMsgInfo = "Lat:" + df7.format(LatAverage) + " Lon:" +
                                    df7.format(LonAverage) + "\nAccuracy:" +
                                    df1.format(AccuAverage) + "m Points: " + String.valueOf(TotPoints);
                        }
                    }
                }

                tvGPSInfo.setText(sGPSMsgInfo);
                newDesc = tvNewText.getText().toString();
                // The label checks run in order: under 3 characters of text, then no value in slot
                // 2, then whether a photo exists. The third fix is the first to fill slot 2.
                if (newDesc.length() < 3) {   btnCreateReport.setText("Add Report Details");  }
                else {
                        if (Lats[2] == 0) {  btnCreateReport.setText("Wait for Location");}
                        else {
                            if (bGotpic) { btnCreateReport.setText("Create Report!"); }
                            else { btnCreateReport.setText("Take a Picture"); }
                        }
                }
            }

            // Restarting in onFinish keeps the one-second tick running until onDestroy cancels
            // it.
            public void onFinish() {
                GPSCountDownTimer.start();
            }
        }.start();
    }

    /**
     * Pads each number with "00" and keeps the last two digits (four for the year), so day 5, hour
     * 9 and minute 7 become "05", "09" and "07". The month is the "MMM" abbreviation in the
     * default locale.
     */
    private void SetDateTimeString() {
        Calendar mCal = Calendar.getInstance();
        String sDay = "00" + String.valueOf(mCal.get(Calendar.DAY_OF_MONTH));
        String sMonth = new SimpleDateFormat("MMM").format(mCal.getTime());

        String sYear = "00" + String.valueOf(mCal.get(Calendar.YEAR));
        String sHour = "00" + String.valueOf(mCal.get(Calendar.HOUR_OF_DAY));
        String sMin = "00" + String.valueOf(mCal.get(Calendar.MINUTE));
        String sSec = "00" + String.valueOf(mCal.get(Calendar.SECOND));

        logDate = sDay.substring(sDay.length() - 2) + "/" + sMonth + "/" + sYear.substring(sYear.length() - 4) + " " + sHour.substring(sHour.length() - 2) + ":" + sMin.substring(sMin.length() - 2) + ":" + sSec.substring(sSec.length() -2) ;

    }
    /**
     * Empty abstract subclass of FileProvider; it adds no behaviour.
     */
    public abstract class GenericFileProvider extends FileProvider {}

}
