/*
 * Main menu activity: it wires buttons to the search, nearest-report, new-report and settings
 * screens, keeps a device ID and a stored position in the "MyPrefs" preferences, and synchronises
 * the local report database with a SOAP web service. Sync runs in two stages on single-thread
 * executors. SyncRSs sends the local report numbers, and the main-thread handler deletes or queues
 * the reports named in the reply. FetchRSs then downloads the queued reports and inserts them
 * before showMyList opens the results screen. SplashMessage and sFetchList carry data between
 * these stages, so a fetch only makes sense after the sync that filled sFetchList.
 */
package com.jalrovel.ReportStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RSMain extends Activity {
    public static final String thePrefs = "MyPrefs";
    Button  btnSync, btnLastGoto, btnSettings, btnCreateNewRS;
    TextView tvIDinfo;
    /**
     * Written by the background sync and fetch tasks and read by the main-thread handler they post
     * to.
     */
    String  SplashMessage;
    int CodeVersion;
    public String sID, sDeletedRSs;
    /**
     * Folder under the app's private files directory where new-report photos are kept.
     */
    String sPath;

    final int  REQUESTCODE_RSS_SEARCH = 4;      // For startActivityForResult
    /**
     * Last good position from preferences, used when the GPS reading is 0.
     */
    double dStoredLat = 0, dStoredLon = 0;
    double dLat = 0, dLon = 0;
    final GPSInfo mGPSInfo=new GPSInfo();
    /**
     * Space-separated report numbers that the sync reply names but the local database lacks, each
     * with a leading space. It is cleared after each fetch.
     */
    String sFetchList="";
    private ProgressDialog m_ProgressDialog = null;
    private DBAdapter dbHelper;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    String sSoftwareVersion="Set", sCopyright="Set";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs_main);
        // The database must be open before any listener or sync step below uses dbHelper.
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.colourBack));
        dbHelper = new DBAdapter(this);
        dbHelper.open();

        Button btnSearchRSs = findViewById(R.id.btnSearchRSs);
        btnLastGoto = findViewById(R.id.btnLastRSs);
        btnCreateNewRS = findViewById(R.id.btnCreateNew);
        btnSync=findViewById(R.id.btnSync);
        // Hidden at start, so the sync path can only run once this button is made visible.
        btnSync.setVisibility(View.GONE);
        btnSettings=findViewById(R.id.btnSettings);
        tvIDinfo=findViewById(R.id.tvIDinfo);

        SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
        // Coordinates are stored as floats and widened to double here, so they carry only float
        // precision.
        dStoredLat=settings.getFloat("dLat",0);
        dStoredLon=settings.getFloat("dLon",0);
        // "999" is the default when no ID has been stored; checkID treats it as missing and asks
        // the server for one.
        sID=settings.getString("sID", "999");
        CodeVersion=settings.getInt("CodeVersion", 0);
        sDeletedRSs = settings.getString("DeletedRSs", "");
        sPath = getFilesDir().toString() + "/ReSt";

        btnSearchRSs.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent myIntent = new Intent(RSMain.this, rssearch.class);
                        RSMain.this.startActivity(myIntent);
                    }
                }
        );

        btnLastGoto.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Both getters return 0 until the GPS listener has received a location
                        // update.
                        dLat = mGPSInfo.GetGPSLat();
                        dLon = mGPSInfo.GetGPSLon();

                        // Only latitude is tested, so a fix exactly on the equator is treated as
                        // no fix and the stored position is used instead.
                        if (dLat==0) {
                            // GPS problem, use saved coordinates
                            dLat=dStoredLat;
                            dLon=dStoredLon;
                            if (dLat==0)
                                Toast.makeText(getApplicationContext(), "Position unknown, using 0,0 for co-ordinates...", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "Using last known position...", Toast.LENGTH_LONG).show();
                        }
                        else
                            SaveLastPosition();

                        Intent myIntent = new Intent(RSMain.this, SearchResult.class);
                        myIntent.putExtra("SearchWhere","Last");
                        myIntent.putExtra("MyLat", dLat);
                        myIntent.putExtra("MyLon", dLon);
                        RSMain.this.startActivity(myIntent);
                    }
                }
        );

        btnCreateNewRS.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Clear old report photos
                        int RepNo;
                        // The report number defaults to 1 when none has been stored. For RepNo 3
                        // the three files are NR3b.jpg, NR3s.jpg and NR3sDisp.jpg under sPath.
                        SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
                        RepNo=settings.getInt("LocalReportNo",1);

                        File FileB= new File(sPath, "/NR" + String.valueOf(RepNo) + "b.jpg");
                        File FileS= new File(sPath, "/NR" + String.valueOf(RepNo) + "s.jpg");
                        File FileSDisp= new File(sPath, "/NR" + String.valueOf(RepNo) + "sDisp.jpg");
                        // All three files are deleted only when the "s" file exists; a "b" or
                        // "sDisp" file without it is left in place.
                        if (FileS.exists()) {
                            FileS.delete();
                            FileB.delete();
                            FileSDisp.delete();
                        }

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("sReportDetails", "");
                        // commit writes synchronously, so the cleared report details are saved
                        // before the new-report screen starts.
                        editor.commit();

                        Intent myIntent = new Intent(RSMain.this, addReport.class);
                        myIntent.putExtra("UID", sID);
                        myIntent.putExtra("Calledfrom", "NewReport");
                        RSMain.this.startActivity(myIntent);
                    }

                }
        );


        btnSync.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog stays up until the sync or fetch handler dismisses it on the
                        // main thread.
                        m_ProgressDialog = ProgressDialog.show(RSMain.this, "Please wait...", "Synchronising with online data ...", true);
                        ExecSyncRSs();
                    }
                }
        );

        btnSettings.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent myIntent = new Intent(RSMain.this, rssettings.class);
                        RSMain.this.startActivity(myIntent);
                    }
                }
        );

        // These must run before the ID text below is built, because that text uses CodeVersion,
        // sSoftwareVersion and sCopyright.
        checkCodeVersion();
        SetCopyrightString();
        SetSoftwareVersion();
        tvIDinfo.setText("www.sample-vendor.example     " + sSoftwareVersion + "\n" + sCopyright + "\n ID: " + sID);

        // The upload screen starts only when checkpermissions reports true.
        if (checkpermissions())
            startActivity(new Intent(this, UploadNewInfo.class));
        // Runs last; if a new ID arrives, it rewrites the ID text again on the main thread.
        checkID();
    }

    /**
     * Returns true when location permission is already granted, or when it is missing and the
     * platform says a rationale should be shown. It returns false only when the permission is
     * missing and no rationale is due. A request dialog is shown whenever the permission is
     * missing.
     */
    private boolean checkpermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        boolean blnRtn = true;

        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("GPS");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                blnRtn = false;
                // Need Rationale
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }

        return blnRtn;
    }

    /**
     * Adds the permission to the list when it is not granted and returns the platform's rationale
     * flag. It returns true when the permission is already held.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<String, Integer>();

                // Seeded as granted, so if the result arrays are empty, the check below passes and
                // no toast is shown.
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                // Actual results overwrite the seeded entry; grantResults is read at the same
                // index as permissions.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Notify about disabled permissions

                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT)
                            .show();
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    /**
     * The Cancel button has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    void checkCodeVersion() {
        int ver;
        try {
            // The long version code is cast to int, and the preference is rewritten only when the
            // value differs from the stored one.
            ver=(int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            if (ver != CodeVersion) {
                // Changed code, so update value stored
                CodeVersion = ver;
                SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("CodeVersion", CodeVersion);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On lookup failure the value falls back to 0 in memory and is not saved.
            CodeVersion = 0;
        }
    }

    /**
     * Clears the local data through three database calls; the string arguments are passed as they
     * stand.
     */
    public void deleteLocalData() {
        dbHelper.deleteNonKeepRS("keep");
        dbHelper.deleteAllComments();
        dbHelper.deleteAllReports("hi");
    }

    public void checkID(){

        // Asks the server for an ID when the stored one is the default "999", is "None", is longer
        // than 15 characters, or contains square brackets.
        if (sID.equals("999") || sID.equals("None") || sID.length() > 15 ||
            sID.contains("[") || sID.contains("]")){
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String Result=GetID();

                    SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Any reply other than "999" is stored, including the "None" that GetID
                    // returns on failure. Because this method also treats "None" as missing, the
                    // next start asks again.
                    if (!Result.equals("999")) {
                        // Got an id, so save it
                        editor.putString("sID", Result);
                        editor.commit();
                        sID=Result;
                    }


                    // The text view may only be changed on the main thread, so the update is
                    // posted through the main-looper handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                                tvIDinfo.setText("www.sample-vendor.example     " + sSoftwareVersion +"\n" + sCopyright + "\n ID: " + sID);
                        }
                    });
                }
            });
            // Lets the single worker thread end once this one task finishes.
            executor.shutdown();

        }
    }
    public String GetID()    {
        // Returned unchanged when the call throws, because the catch below ignores the exception.
        String myID = "None";

        SoapObject request=new SoapObject("https://www.sample-vendor.example/","NewID3");
        request.addProperty("App","ReportStuff");      // name of a parameter accepted by SOAP method I want to call

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;                         // set as SOAP web method is from .NET framework, for others set to false
        envelope.setOutputSoapObject(request);

        // transport object is created with given WSDL URL
        HttpTransportSE transport = new HttpTransportSE("https://www.sample-vendor.example/WebServicePOG.asmx");

        try {
            transport.call("https://www.sample-vendor.example/NewID3", envelope);

            // The reply is expected to be a single primitive value; any other type makes this cast
            // throw, and the method then returns "None".
            SoapPrimitive resultString=(SoapPrimitive) envelope.getResponse();
            myID=resultString.toString();

        }
        catch (Exception e){
        }

        return myID;
    }

    public void SaveLastPosition(){
        // A latitude of 0 is treated as no fix and never saved, matching the check in the "Last"
        // button handler.
        if (dLat != 0) {
            SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("dLat", (float) dLat);
            editor.putFloat("dLon", (float) dLon);
            editor.commit();
        }
    }

    private void ExecSyncRSs(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three trailing spaces keep the message at least three characters long
                    // for the substring check on the main thread. SyncRSs returns "Error: ..."
                    // rather than throwing when the call fails.
                    SplashMessage=SyncRSs()+"   ";

                    Thread.sleep(10);
                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply such as "OK 5 del12 34   " splits into "OK", "5", "del12" and
                        // "34", because split drops trailing empty strings. The loop starts at
                        // index 2, so it deletes report 12 if it exists locally and queues 34 if
                        // it is absent.
                        if (SplashMessage.substring(0, 3).equals("OK ")){
                            // Received some Reports...
                            String[] split = SplashMessage.split(" ");
                            // Process either del<RS num> or <RSnumber>
                            // Latter is pretty much same as FETCH
                            int NumRS = split.length;
                            for (int i = 2; i <= NumRS - 1; i++) {
                            // Check if it needs to be deleted locally
                                String sAction = split[i];
                                // Consecutive spaces inside the reply produce empty tokens, which
                                // are skipped here.
                                if (sAction.length()>0) {
                                    // may be empty string
                                    if (sAction.startsWith("del")) {
                                        String sRS = sAction.substring(3);
                                        if (dbHelper.RSExists(sRS)) {
                                            dbHelper.deleteRSbyRSNo(sRS);
                                        }
                                    } else {
                                        // Check if we have this RS, if NOT -> fetch (no details OK)
                                        if (!dbHelper.RSExists(sAction))
                                            sFetchList = sFetchList + " " + sAction;
                                    }
                                }
                            }

                            // The fetch stage dismisses the dialog and shows the list itself;
                            // without queued numbers this is done here instead.
                            if (sFetchList.length()>0)
                                ExecFetchRSs();
                            else {
                                m_ProgressDialog.dismiss();
                                showMyList();
                            }

                            try {
                                SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // The deleted-report buffer is cleared only after an "OK " reply;
                                // any other reply leaves it in place.
                                editor.putString("DeletedRSs", "");
                                editor.commit();
                                sDeletedRSs = "";
                            }
                            catch (Exception e) {}
                        }
                        else {
                            // Got nothing, message and finish
                            m_ProgressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "No Reports Saved :(", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }


    /**
     * Returns the report numbers from fetchAllRSLose, each followed by a space, for example "12 13
     * ", or "" when there are none. The cursor is always closed before returning.
     */
    public String GetLoseRSs(){
        StringBuilder sRSs = new StringBuilder();
        Cursor cursor = dbHelper.fetchAllRSLose();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                sRSs.append(cursor.getString(cursor.getColumnIndexOrThrow("RSno"))).append(" ");
                cursor.moveToNext();
            }
        }
        cursor.close();
        return sRSs.toString();
    }


    /**
     * Packs the whole local state into one request string: the numbers from GetLoseRSs inside
     * braces, followed by the numbers from fetchAllRSKeep. For example, lose rows 12 and 13 and
     * keep rows 45 and 46 give "{12 13 }45 46 ". It returns the server's text, "None" if no reply
     * was read, or "Error: " plus the exception message.
     */
    public String SyncRSs(){
        String myResult = "None";
        String sRSNos = "";

        SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);

        // Get all deleted RSs out of DB
        sDeletedRSs = GetLoseRSs();
        // And add them as the deleted rs buffer
        sRSNos ="{" + sDeletedRSs + "}";

        // Add all kept RSs
        Cursor cursor = dbHelper.fetchAllRSKeep();

        // Code stuff together to save calling web service loads
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                sRSNos=sRSNos + cursor.getString(cursor.getColumnIndexOrThrow("RSno")) + " ";
                cursor.moveToNext();
            }
        }
        cursor.close();

        SoapObject request=new SoapObject("https://www.sample-vendor.example/","SyncRSs");
        request.addProperty("UID",sID);      // name of a parameter accepted by SOAP method I want to call
        request.addProperty("RSs",sRSNos);      // name of a parameter accepted by SOAP method I want to call
        // The version goes as text, matching how the other properties are sent.
        request.addProperty("CodeVersion",String.valueOf(CodeVersion));

        // transport object is created with given WSDL URL
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE("https://www.sample-vendor.example/WebServiceRS.asmx");

        try {
            transport.call("https://www.sample-vendor.example/SyncRSs", envelope);

            // Cast result as Soap Primitive
            SoapPrimitive resultString=(SoapPrimitive) envelope.getResponse();
            myResult=resultString.toString();

        }
        catch (Exception e){
            // The "Error" prefix never matches "OK ", so the handler treats a failed call as an
            // empty result.
            myResult="Error: " + e.getMessage();
        }

        return myResult;
    }


    private void ExecFetchRSs(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    SplashMessage=FetchRSs();

                    Thread.sleep(10);
                }
                catch (Exception e){
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the fetch fails, this block is skipped, but the fetch list is still
                        // cleared and the list screen still opens.
                        if (SplashMessage.substring(0, 3).equals("OK ")){
                            // Received some Reports...
                            String[] split = SplashMessage.split("~:");
                            // Field 1 holds the report count, and each report takes seven fields
                            // from index 2: title, author, info, number, latitude, longitude and
                            // status. With a count of 2, report 0 reads indices 2 to 8 and report
                            // 1 reads 9 to 15.
                            int NumRS=Integer.valueOf(split[1]);
                            String RSnumber , RSlat, RSlong, RSstatus, RStitle, RSinfo, RSauth;

                            int ii;
                            // Seven fields per report, after the header and the count
                            for (int i = 0; i <= NumRS - 1; i++) {
                                ii=i*7;
                                RStitle=split[ii+2];
                                RSauth=split[ii+3];
                                RSinfo=split[ii+4];
                                RSnumber=split[ii+5];
                                RSlat=split[ii+6];
                                RSlong=split[ii+7];
                                RSstatus=split[ii+8];

                                // Entries whose number reads "error" are skipped, and numbers
                                // already in the database are never inserted twice.
                                if (!RSnumber.equals("error")) {
                                    if (!dbHelper.RSExists(RSnumber)) {
                                        // Each new report is stored with the "Keep" marker, so the
                                        // next SyncRSs sends it among the kept numbers.
                                        long RSid = dbHelper.createLocalReport(RSnumber, RStitle, RSlat, RSlong, "",
                                                    "", "", "", RSinfo, "", 0, 0, "", 50,
                                                    "Keep", "", "None", RSauth, RSstatus);
                                        // Shows the row ID that createLocalReport returned for
                                        // each inserted report.
                                        Toast.makeText(getApplicationContext(), String.valueOf(RSid), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        }

                        // Cleared on every path, so the next sync starts with an empty fetch list.
                        sFetchList="";
                        m_ProgressDialog.dismiss();
                        showMyList();
                    }
                });
            }
        });
        executor.shutdown();
    }


    /**
     * Sends the queued numbers in sFetchList exactly as built, with leading spaces, and returns
     * the server's text, "None" if no reply was read, or "Error: " plus the exception message.
     */
    public String FetchRSs(){
        String myResult = "None";

        SoapObject request=new SoapObject("https://www.sample-vendor.example/","FetchRSList");
        request.addProperty("UID",sID);      // name of a parameter accepted by SOAP method I want to call
        request.addProperty("RSList",sFetchList);      // name of a parameter accepted by SOAP method I want to call
        request.addProperty("CodeVersion", String.valueOf(CodeVersion));      // name of a parameter accepted by SOAP method I want to call

        // transport object is created with given WSDL URL
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE("https://www.sample-vendor.example/WebServiceRS.asmx");

        try {
            transport.call("https://www.sample-vendor.example/FetchRSList", envelope);

            // Cast result as Soap Primitive
            SoapPrimitive resultString=(SoapPrimitive) envelope.getResponse();
            myResult=resultString.toString();
        }
        catch (Exception e){
            myResult="Error: " + e.getMessage();
        }
        return myResult;
    }


    /**
     * Opens the user's own reports centred on the stored position rather than the live GPS
     * reading. It also overwrites dLat and dLon with the stored values.
     */
    void showMyList(){
        Intent myIntent = new Intent(this, SearchResult.class);
        myIntent.putExtra("RSName", "");
        myIntent.putExtra("RSNumber", "");
        myIntent.putExtra("SearchWhere", "myRSs");
        dLat=dStoredLat;
        dLon=dStoredLon;
        myIntent.putExtra("MyLat", dLat);
        myIntent.putExtra("MyLon", dLon);
        myIntent.putExtra("MyID", sID);
        // Started for a result under request code 4.
        startActivityForResult(myIntent, REQUESTCODE_RSS_SEARCH);
    }

    private void SetCopyrightString(){
        // The "00" prefix guarantees at least two characters, so the substring below always keeps
        // the last two digits of the year.
        String Year2="00" + String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        Year2=Year2.substring(Year2.length() - 2);
        sCopyright="@ 2016-20"+ Year2 + " Sample Vendor";
    }

    private void SetSoftwareVersion(){
        sSoftwareVersion="v1.28";
    }
}
