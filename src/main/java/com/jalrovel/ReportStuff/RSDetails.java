/*
 * Shows one report and its comments as a list: the first row is the report itself, read from the
 * local database, and the rows after it are parsed from a comments string that a SOAP service
 * returns and the database caches. onResume rebuilds the database helper, adapter and rows every
 * time the screen returns, and must run before any row or dialog work. Tapping a row opens a
 * dialog of actions that start other screens or send SOAP requests. Background work runs on
 * single-thread executors and hands results to the main thread through a Handler, mostly through
 * the shared SplashMessage field.
 */
package com.jalrovel.ReportStuff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * A ListActivity, so the list view and onListItemClick come from the base class; the adapter set
 * in onResume supplies the rows.
 */
public class RSDetails extends ListActivity {

    /**
     * Name of the private SharedPreferences file that onResume reads for the user id, code
     * version, username and fallback report number.
     */
    public static final String thePrefs = "MyPrefs";
    String CalledFrom, RSShortURL, RSNotify, RSUsername;
    ImageView TopRS;
    ImageView imageView = null;
    TextView textView = null;
    String RSDateTime, RSPhotoInfo, RSStatus;
    /**
     * Report location, parsed from the database's text lat and lon columns; it stays 0.0 when the
     * report cannot be found locally.
     */
    double RSLat = 0.0;
    double RSLon = 0.0;
    /**
     * The user's own position from the intent extras; getView treats a latitude of exactly 0 as
     * not given and copies the report location in, so the header row then shows 0 m.
     */
    double MyLat = 0;
    double MyLon = 0;
    double RSDistance = 0;
    /**
     * Distance formats used by getView: df1 keeps one decimal for 1 to 10 km, and df0 rounds to
     * whole units with thousands grouping.
     */
    final DecimalFormat df1 = new DecimalFormat("#,###,###,##0.0");
    DecimalFormat df0 = new DecimalFormat("#,###,###,##0");
    DecimalFormat df6 = new DecimalFormat("#,###,###,##0.000000");
    private String RSNo;
    long newRecNo = 0;
    int CodeVersion = 0;
    String sDeletedRSs = "", sUsername = "";
    private DBAdapter dbHelper;
    private CAdapter m_adapter;
    /**
     * Set from the NewNo extra when the screen is reached after a new report or comment; "Blank"
     * otherwise.
     */
    String localNo = "Blank";
    String sNewComment = "", sPhotoInfo = "", sFakeComments = "";
    ImageView imgThumb;
    String sSmallFile, pathandfilesmall, pathandfilebig, sSURL = "", sNewEmail = "";
    String sPath, sID, RSDesc, SplashMessage;
    /**
     * Collects parsed comments before they are appended to the adapter; right after onResume it is
     * the very list the adapter was built on.
     */
    private ArrayList<CommentClass> m_Comments = null;
    String sSearchResult;
    String sPathandFile;
    int ii = 0;
    boolean RSExists;
    Bitmap bmpSmallPic;
    String sSendState = "Idle";
    /**
     * Ids of DownloadManager requests; onComplete removes the finished id from it.
     */
    ArrayList<Long> imagelist = new ArrayList<Long>();
    private DownloadManager dm;
    /**
     * Running byte count of the current download, reset to 0 when the copy ends; both download
     * methods write it, from different threads.
     */
    long lTotal = 0;
    ArrayList<String> imageNames = new ArrayList<String>();
    Bitmap bsmall, bbig;
    String sSource, sDistFormat;
    /**
     * Static so ScaleImage can measure the screen; it is set only in onResume, so scaling depends
     * on a resume having happened first.
     */
    static Display display;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rs_details);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.colourBack));

        // Used only by the onComplete receiver to look up finished requests by id.
        dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        // Registered here and unregistered in onDestroy, so the receiver spans the whole life of
        // the activity, not only the resumed periods.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Everything below runs on every resume, so the database, preferences, adapter and comment
        // list are rebuilt each time the screen returns; the previous database helper is closed.
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = new DBAdapter(this);
        dbHelper.open();

        SharedPreferences prefs = getSharedPreferences(thePrefs, MODE_PRIVATE);
        // "999" is returned when no id was saved; the id goes into every SOAP request as UID.
        sID = prefs.getString("sID", "999");
        CodeVersion = prefs.getInt("CodeVersion", 0);
        sDeletedRSs = prefs.getString("DeletedRSs", "");
        sUsername = prefs.getString("sUsername", "Enter Username");
        // Pictures live in the app's private files directory; the download methods write into it
        // by joining "/" and the file name.
        sPath = getFilesDir() + "/ReSt";

        display = getWindowManager().getDefaultDisplay();

        m_Comments = new ArrayList<>();

        // The adapter keeps a reference to this same list, which DisplayComments relies on when it
        // puts the report row straight into m_Comments.
        m_adapter = new CAdapter(this, R.layout.comment_row, m_Comments);
        setListAdapter(m_adapter);

        // Tapping the small logo leaves the screen through CheckUploadAndQuit.
        TopRS = findViewById(R.id.logosmall);
        TopRS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckUploadAndQuit();
            }
        });

        // Without extras the method stops here: the adapter stays empty and no report is loaded or
        // shown.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        // CalledFrom must be present, because equals is called on it below; "newComment" and
        // "newReport" get special handling, and any other value leads to an online fetch.
        CalledFrom = bundle.getString("CalledFrom");
        RSNo = bundle.getString("RSNo");
        RSNotify = bundle.getString("Notify");
        RSShortURL = bundle.getString("SURL");
        RSUsername = bundle.getString("Username");
        MyLat = bundle.getDouble("MyLat");
        MyLon = bundle.getDouble("MyLon");

        // A freshly written comment arrives with a ready-made comments string, FakeComment, which
        // is stored and shown below without a network round trip.
        if (CalledFrom.equals("newComment")) {
            sNewComment = bundle.getString("CommentText");
            sPhotoInfo = bundle.getString("photoInfo");
            sFakeComments = bundle.getString("FakeComment");
        }
        // A new report is addressed by its new local number instead of the RSNo extra.
        if (CalledFrom.equals("newReport")) {
            RSNo = bundle.getString("NewNo");
        }

        // If the number is unknown locally, the last working report number from preferences is
        // used instead, or "0" when none was saved.
        if (!dbHelper.RSExists(RSNo)) {
            RSNo = prefs.getString("workingRSNo", "0");
        }

        Cursor c = dbHelper.fetchRSfromRSNo(RSNo);
        startManagingCursor(c);
        if (c.getCount() > 0) {
            c.moveToFirst();
            RSDesc = c.getString(c.getColumnIndexOrThrow("description"));
            // lat and lon are stored as text; a value that is not a number throws
            // NumberFormatException here and ends onResume.
            RSLat = Double.parseDouble(c.getString(c.getColumnIndexOrThrow("lat")));
            RSLon = Double.parseDouble(c.getString(c.getColumnIndexOrThrow("lon")));
            RSPhotoInfo = c.getString(c.getColumnIndexOrThrow("photoinfo"));
            RSStatus = c.getString(c.getColumnIndexOrThrow("status"));
            RSDateTime = c.getString(c.getColumnIndexOrThrow("sCreated"));
            RSNotify = c.getString(c.getColumnIndexOrThrow("notify"));
            RSShortURL = c.getString(c.getColumnIndexOrThrow("shorturl"));
        } else {
            RSDesc = "Couldn't retrieve local Report " + RSNo;
            // Nothing else is known of it: no status or date, and no picture or place to show.
            RSStatus = "";
            RSDateTime = "";
            RSPhotoInfo = "0";
        }
        // The cursor is released at once because every value needed has already been copied into
        // fields.
        stopManagingCursor(c);
        c.close();

        if (CalledFrom.equals("newReport") || CalledFrom.equals("newComment")) {
            localNo = bundle.getString("NewNo");
        }

        pathandfilesmall = sPath + RSNo + "s.jpg";
        pathandfilebig = sPath + RSNo + "b.jpg";
        bmpSmallPic = BitmapFactory.decodeFile(pathandfilesmall);

        // Both paths end in DisplayComments; FetchComments gets there only after the network reply
        // arrives, on the main thread.
        if (CalledFrom.equals("newComment")) {
            // The ready-made string replaces the cached comments before they are shown.
            dbHelper.UpdateCommentsValue(RSNo, sFakeComments);
            DisplayComments(RSNo);
        } else {
            FetchComments(RSNo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(onComplete);
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int iSelected, long id) {

        try {
            super.onListItemClick(l, v, iSelected, id);

            // Position 0 gives the report itself, so CommentNo is then the report number; other
            // positions give a comment's number.
            final String CommentNo = m_adapter.getItem(iSelected).getCCCNo();
            String PicInfo = m_adapter.getItem(iSelected).getPicInfo();
            final String sComment = m_adapter.getItem(iSelected).getCCComment();
            // A row's small picture is "<number>s.jpg" in sPath; File treats the leading slash as
            // a plain separator.
            String sPathandFile = "/" + CommentNo + "s.jpg";
            final File fLocalPicture = new File(sPath, sPathandFile);

            final Dialog dialog = new Dialog(RSDetails.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.details_alert_dialog);
            dialog.setCancelable(true);

            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            // Integer math multiplies before it divides: a 1080 x 1920 screen gives 6480/7 = 925
            // wide and 11520/7 = 1645 high.
            int newHeight = (height * 6/7);
            int newWidth = (width * 6/7);
            dialog.getWindow().getAttributes().height = newHeight;
            dialog.getWindow().getAttributes().width = newWidth;

            Button btnViewFullSize = dialog.findViewById(R.id.btnViewFullSize);

            // A small picture already on the device counts as having a picture even when the row's
            // info says "0", so the picture buttons stay visible.
            if (fLocalPicture.exists()) {
                PicInfo = "X";
            }

            // "0" in the photo info means no picture and no location, so the full-size, go-to and
            // search buttons are hidden.
            if (PicInfo.equals("0")) {
                btnViewFullSize.setVisibility(View.GONE);
            } else {
                btnViewFullSize.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The full-size "<number>b.jpg" is fetched only when the small copy
                        // exists; DownloadFileFromURL(String) then opens showImage once the file
                        // is on disk.
                        if (fLocalPicture.exists()) {
                            DownloadFileFromURL(CommentNo + "b.jpg");
                        }
                        dialog.dismiss();
                    }
                });
            }

            Button btnGotoLocation = dialog.findViewById(R.id.btnGotoLocation);
            if (PicInfo.equals("0")) {
                btnGotoLocation.setVisibility(View.GONE);
            } else {
                btnGotoLocation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Toast toast = Toast.makeText(RSDetails.this, "Go to Image Location", Toast.LENGTH_SHORT);
                        toast.show();

                        Intent i;
                        try {
                            // Values are read again from the adapter at click time rather than
                            // captured when the dialog was built.
                            String TheNo = m_adapter.getItem(iSelected).getCCCNo();
                            String TheLat = m_adapter.getItem(iSelected).getCCLat();
                            String TheLon = m_adapter.getItem(iSelected).getCCLon();
                            String TheDesc = m_adapter.getItem(iSelected).getCCComment();

                            // Marks the report to keep and refreshes the go-to indexes before the
                            // map screen opens with this row's coordinates.
                            dbHelper.SetKeepState(RSNo, "Keep");
                            dbHelper.UpdateGotoIndexes();
                            dbHelper.UpdateGotoIndex1(RSNo);

                            i = new Intent(RSDetails.this, RS.class);
                            i.putExtra("iState", "SCREEN_ARROW");
                            i.putExtra("RSNo", RSNo);
                            i.putExtra("Notify", RSNotify);
                            i.putExtra("Goto", TheNo);
                            // parseDouble throws on a lat or lon that is not a number, which skips
                            // startActivity and CheckUploadAndQuit; the empty catch still lets the
                            // dialog close.
                            i.putExtra("RSLat", Double.parseDouble(TheLat));
                            i.putExtra("RSLon", Double.parseDouble(TheLon));
                            i.putExtra("RSDesc", TheDesc);
                            startActivity(i);
                            CheckUploadAndQuit();
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
            }

            Button btnCreateNewComment = dialog.findViewById(R.id.btnCreateNewComment);
            btnCreateNewComment.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast toast = Toast.makeText(RSDetails.this, "New Comment", Toast.LENGTH_SHORT);
                    toast.show();
                    Intent i;
                    try {
                        // The new comment belongs to the report as a whole, whichever row was
                        // tapped.
                        i = new Intent(RSDetails.this, addComment.class);
                        i.putExtra("UID", sID);
                        i.putExtra("Calledfrom", "NewComment");
                        i.putExtra("RSNo", RSNo);
                        i.putExtra("RSDesc", RSDesc);
                        startActivity(i);
                    } catch (Exception e) {
                    }
                    CheckUploadAndQuit();
                    dialog.dismiss();
                }
            });

            Button btnSearchFromHere = dialog.findViewById(R.id.btnSearchFromHere);
            if (PicInfo.equals("0")) {
                btnSearchFromHere.setVisibility(View.GONE);
            } else {
                btnSearchFromHere.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Toast toast = Toast.makeText(RSDetails.this, "Search From This Report Location", Toast.LENGTH_SHORT);
                        toast.show();
                        Intent i;
                        i = new Intent(RSDetails.this, rssearch.class);
                        i.putExtra("SearchWhere", "Search nearby Reports [" + RSNo + "] ");
                        // The search is centred on the report's location, not on the tapped
                        // comment's.
                        i.putExtra("MyLat", RSLat);
                        i.putExtra("MyLon", RSLon);
                        startActivity(i);
                        CheckUploadAndQuit();
                        dialog.dismiss();
                    }
                });
            }

            // Checked again on each tap, so the save and close labels match the current database.
            RSExists = dbHelper.RSExists(RSNo);
            Button btnSaveorDelete = dialog.findViewById(R.id.btnSaveorDelete);
            // Labels are only set when the report exists locally; otherwise there is nothing to save
            // or delete, and the button is hidden.
            if (RSExists) {
                String sKeepState = dbHelper.GetKeepState(RSNo);
                if (sKeepState == null) {
                    btnSaveorDelete.setText("Save Report on Device");
                } else {
                    if (sKeepState.equals("Keep")) {
                        btnSaveorDelete.setText("Delete Report from Device");
                    } else {
                        btnSaveorDelete.setText("Save Report on Device");
                    }
                }
            } else {
                btnSaveorDelete.setVisibility(View.GONE);
            }
            btnSaveorDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggle: a missing or non-"Keep" state becomes "Keep", and "Keep" becomes
                    // "Lose"; the labels set above name the action this click takes.
                    String sKeepState = dbHelper.GetKeepState(RSNo);
                    if (sKeepState == null) {
                        dbHelper.SetKeepState(RSNo, "Keep");
                        Toast toast = Toast.makeText(RSDetails.this, "Saved Report on Device", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        if (sKeepState.equals("Keep")) {
                            dbHelper.SetKeepState(RSNo, "Lose");
                            Toast toast = Toast.makeText(RSDetails.this, "Deleted Report from Device", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            dbHelper.SetKeepState(RSNo, "Keep");
                            Toast toast = Toast.makeText(RSDetails.this, "Saved Report on Device", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    dialog.dismiss();
                }
            });

            Button btnReportAProblem = dialog.findViewById(R.id.btnReportAProblem);
            btnReportAProblem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast toast = Toast.makeText(RSDetails.this, "Report a Problem", Toast.LENGTH_SHORT);
                    toast.show();
                    Intent i = new Intent(RSDetails.this, SubmitReport.class);
                    i.putExtra("ReportNo", RSNo);
                    i.putExtra("ReportAbout", CommentNo);
                    i.putExtra("AboutDescription", sComment);
                    startActivity(i);
                    CheckUploadAndQuit();
                    dialog.dismiss();
                }
            });

            Button btnNotify = dialog.findViewById(R.id.btnNotify);
            // With notifications off the button keeps its layout text; the server reply decides
            // whether the flag flips.
            if (RSNotify.equals("Y")) {
                btnNotify.setText("Stop sending me new Comments");
            }
            btnNotify.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast toast = Toast.makeText(RSDetails.this, "Sending Notification Request", Toast.LENGTH_SHORT);
                    toast.show();
                    ExecNotificationChange();
                    dialog.dismiss();
                }
            });

            Button btnSURL = dialog.findViewById(R.id.btnSURL);
            btnSURL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ClipboardManager myClipboard;
                    myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the short link loaded from the database or, when the report was not
                    // found, the one from the SURL extra.
                    myClipboard.setText(RSShortURL);
                    Toast toast = Toast.makeText(RSDetails.this, "Shortcut has been copied to the clipboard.", Toast.LENGTH_LONG);
                    toast.show();
                    dialog.dismiss();
                }
            });

            Button btnEmailReport = dialog.findViewById(R.id.btnEmailReport);
            btnEmailReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    sNewEmail = "Hi,\n";
                    sNewEmail += "Report Stuff app user " + sUsername + " has sent you this report for your attention. \n";
                    sNewEmail += "\n";
                    sNewEmail += "Report No: " + RSNo + "\n";
                    sNewEmail += "Created: " + RSDateTime + "\n";
                    sNewEmail += "Reported by: " + RSUsername + "\n";
                    sNewEmail += "Online: " + RSShortURL + "\n";
                    sNewEmail += "Report: " + RSDesc + "\n";
                    sNewEmail += "\n";
                    sNewEmail += "Thanks, \n";
                    sNewEmail += "Report Stuff \n";
                    // The attachment is the tapped row's small picture, served through the
                    // FileProvider authority "<package>.provider".
                    String sPathandFile = "/" + CommentNo + "s.jpg";

                    File file = new File(sPath, sPathandFile);
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, sNewEmail);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "A Report for your attention");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(RSDetails.this, getPackageName() + ".provider", file));
                    // message/rfc822 steers the chooser toward mail apps.
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, "Choose application"));
                    dialog.dismiss();
                }
            });

            Button btnShareReport = dialog.findViewById(R.id.btnShareReport);
            btnShareReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Share sends only the short link as plain text; unlike the other actions it
                    // leaves the dialog open.
                    String sShare = "See Report Stuff " + RSShortURL;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sShare);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Choose application"));
                }
            });

            Button btnCloseReport = dialog.findViewById(R.id.btnCloseReport);
            // The label is set, or the button hidden for an already "Closed" status, only for a
            // report held locally; otherwise the layout's text and visibility stand.
            if (RSExists) {
                if (RSStatus == null) {
                    btnCloseReport.setText("Close Report");
                } else {
                    if (RSStatus.equals("Closed")) {
                        btnCloseReport.setVisibility(View.GONE);
                    } else {
                        btnCloseReport.setText("Close Report");
                    }
                }
            }
            btnCloseReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast toast = Toast.makeText(RSDetails.this, "Sending Report Close Request", Toast.LENGTH_SHORT);
                    toast.show();
                    ExecNotificationChangeReportStatus();
                    dialog.dismiss();
                }
            });

            Button btnCloseNoAction = dialog.findViewById(R.id.btnCloseNoAction);
            btnCloseNoAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The placeholder row of a report with no comments opens no dialog; the buttons above
            // are built but never shown.
            if (!sComment.equals("No Comments yet")) {
                dialog.show();
            }
        } catch (Exception e) {
            // Any exception while building the dialog is shown as a toast, and the screen is left
            // through CheckUploadAndQuit.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            CheckUploadAndQuit();
        }
    }

    /**
     * Starts UploadNewInfo and finishes this activity; most action buttons call it right after
     * starting their own screen, so both get launched.
     */
    private void CheckUploadAndQuit() {

        Intent i = new Intent(this, UploadNewInfo.class);
        startActivity(i);
        finish();
    }

    private void ExecNotificationChangeReportStatus() {

        // A new executor runs the blocking SOAP call off the main thread, and the Handler on the
        // main looper brings the result back to touch views and the database.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // The reply passes through the SplashMessage field, which FetchComments and
                // ExecNotificationChange also write.
                SplashMessage = SendStatusChange();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // "OK" means closed now and "Report Closed" that it was closed already;
                        // both mark the report Closed locally and in row 0, then redraw the list.
                        if (SplashMessage.equals("OK") || SplashMessage.equals("Report Closed")) {
                            dbHelper.updateStatus(RSNo, "Closed");
                            RSStatus = "Closed";
                            m_adapter.getItem(0).setCCStatus("Closed");
                            ListView lv = getListView();
                            ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
                            lv.invalidateViews();
                        } else {
                            Toast.makeText(RSDetails.this, SplashMessage, Toast.LENGTH_SHORT).show();
                        }
                        String sTitleMessage = "", sButtonMessage = "OK";
                        // The same reply picks the dialog text: the two success replies get their
                        // own titles, and anything else, such as "Send Online Error: timeout", is
                        // shown as it came.
                        switch (SplashMessage) {
                            case "OK":
                                sTitleMessage = "Report Closed";
                                break;
                            case "Report Closed":
                                sTitleMessage = "Report was already Closed";
                                break;
                            default:
                                sTitleMessage = SplashMessage;
                                break;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(RSDetails.this);
                        builder.setMessage(sTitleMessage).setCancelable(false).setPositiveButton(sButtonMessage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        });
    }

    /**
     * Called on a worker thread. Builds a SOAP 1.1 StatusChange request and returns the reply's
     * primitive value as text; a failure in the call, the cast or the reply comes back as "Send
     * Online Error: " plus the exception message instead of being thrown.
     */
    public String SendStatusChange() {
        final String METHOD_NAME = "StatusChange";
        final String NAMESPACE = "https://www.reportservice.example/";
        String SOAP_ACTION = "https://www.reportservice.example/StatusChange";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("UID", sID);
        request.addProperty("ReportNo", RSNo);
        request.addProperty("ChangeTo", "Closed");
        request.addProperty("CodeVersion", String.valueOf(CodeVersion));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            return response.toString();
        } catch (final Exception e) {
            return "Send Online Error: " + e.getMessage();
        }
    }

    private void ExecNotificationChange() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are already text from SendNotificationChange; "Error" covers
                    // anything thrown outside its own try.
                    SplashMessage = SendNotificationChange();
                } catch (Exception e) {
                    SplashMessage = "Error";
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // "OK" and "Email Unverified" both mean the server accepted: the local
                        // flag flips, for example "N" becomes "Y", and is saved before the dialog
                        // explains the result.
                        if (SplashMessage.equals("OK") || SplashMessage.equals("Email Unverified")) {
                            String sTitleMessage = "", sButtonMessage = "OK";
                            if (RSNotify.equals("Y")) {
                                RSNotify = "N";
                                sTitleMessage = "You will stop receiving new comments for this Report.";
                            } else {
                                RSNotify = "Y";
                                sTitleMessage = "You will now receive any new comments for this Report.";
                            }
                            dbHelper.updateNotify(RSNo, RSNotify);
                            // Acceptance with an unverified email keeps the flipped flag but swaps
                            // the message for a reminder to verify it.
                            if (SplashMessage.equals("Email Unverified")) {
                                sTitleMessage = "Your request has been accepted but please note your email address needs verified before you will receive notifications. You can enter an email address in the Settings screen.";
                                AlertDialog.Builder builder = new AlertDialog.Builder(RSDetails.this);
                                builder.setMessage(sTitleMessage).setCancelable(false)
                                        .setPositiveButton(sButtonMessage, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RSDetails.this);
                                builder.setMessage(sTitleMessage).setCancelable(false)
                                        .setPositiveButton(sButtonMessage, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            // Redraws the rows so the header's "Receiving Updates" text follows
                            // the new flag.
                            getListView().invalidateViews();
                        } else {
                            Toast.makeText(RSDetails.this, SplashMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same SOAP pattern as SendStatusChange; ChangeFrom carries the current flag, so RSNotify must
     * stay unflipped until the reply arrives, which ExecNotificationChange keeps.
     */
    public String SendNotificationChange() {
        final String METHOD_NAME = "NotificationChange";
        final String NAMESPACE = "https://www.reportservice.example/";
        String SOAP_ACTION = "https://www.reportservice.example/NotificationChange";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("UID", sID);
        request.addProperty("ReportNo", RSNo);
        request.addProperty("ChangeFrom", RSNotify);
        request.addProperty("CodeVersion", String.valueOf(CodeVersion));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            return response.toString();
        } catch (final Exception e) {
            return "Send Online Error: " + e.getMessage();
        }
    }

    private void FetchComments(String ReportNo) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // The reply, even an error text, goes to ProcessCommentResult, which decides
                    // whether to cache it.
                    SplashMessage = FetchCommentsOnline(ReportNo);
                    Thread.sleep(10);

                } catch (Exception e) {
                    SplashMessage = "Error";
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Order matters: the reply is stored first because DisplayComments reads
                        // the comments from the database, not from the reply, so a failed fetch
                        // shows the cached comments.
                        ProcessCommentResult(SplashMessage);
                        DisplayComments(RSNo);
                    }
                });
            }
        });
    }

    void ProcessCommentResult(String result) {
        // result needs at least two characters or substring throws. Replies starting "OK" or "No"
        // are cached; "Error" and "Send Online Error: ..." are not, which leaves the older copy in
        // place.
        String sFlag = result.substring(0, 2);
        if ((sFlag.equals("OK")) || (sFlag.equals("No"))) {
            dbHelper.UpdateCommentsValue(RSNo, result);
        }
    }

    /**
     * Same SOAP pattern with the FetchComments method; the reply is the comments string that
     * DisplayComments parses.
     */
    public String FetchCommentsOnline(String rsno) {

        final String METHOD_NAME = "FetchComments";
        final String NAMESPACE = "https://www.reportservice.example/";
        String SOAP_ACTION = "https://www.reportservice.example/FetchComments";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("UID", String.valueOf(sID));
        request.addProperty("ReportNo", String.valueOf(rsno));
        request.addProperty("CodeVersion", String.valueOf(CodeVersion));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            return response.toString();
        } catch (final Exception e) {
            return "Send Online Error: " + e.getMessage();
        }
    }

    /**
     * Rebuilds the rows from the cached comments string: the report row comes from fields, then
     * each comment is cut out of the string by searching for closing tags in a fixed order.
     */
    private void DisplayComments(String RSReportNo) {

        // Right after onResume m_Comments is the adapter's own list, so clearing it and adding the
        // report row puts that row at position 0.
        m_Comments.clear();
        CommentClass c = new CommentClass();
        String TheComment = RSDesc;
        c.setCCComment(TheComment);
        c.setCCCNo(RSNo);
        c.setCCOwner(RSUsername);
        c.setPicInfo(RSPhotoInfo);
        c.setCCLat(String.valueOf(RSLat));
        c.setCCLon(String.valueOf(RSLon));
        c.setCCDate(RSDateTime);
        c.setCCStatus(RSStatus);
        m_Comments.add(c);

        // From here m_Comments is a new list that only collects the parsed comments; they reach
        // the adapter through add below, after the report row.
        m_Comments = new ArrayList<>();

        int iStartPos = 6;
        String sComment = "";
        String sPicInfo = "", sCommentLat = "", sCommentLon = "", sCommentAcc = "", sCommentDateTime = "", sCommentOwner = "";
        int Commentlen = 0;
        int iCommentsFound = 0;
        String sCommentNo = "";
        String sCommentID = "";

        String Comments = dbHelper.fetchCommentsfromReportNo(RSReportNo);

        // "None" is four characters, so a missing value falls to the placeholder branch.
        if (Comments == null) {
            Comments = "None";
        }
        Commentlen = Comments.length();

        // Layout: two flag characters, four count characters, then the report number ended by
        // "</cRSNo>". For "OK   2R17</cRSNo>..." the count field "   2" gives 2 and the number is
        // "R17".
        if (Commentlen > 6) {

            String sNo;        //this could crash if line not fully exported from db
            try {
                sNo = Comments.substring(2, 6).trim();
                // A count that is not a number counts as 0, so only the report number is read and
                // no comment rows follow.
                iCommentsFound = Integer.parseInt(sNo);
            } catch (NumberFormatException e) {
                iCommentsFound = 0;
            }

            // indexOf returns -1 when a tag is missing, and substring then throws, so the string
            // must hold every tag the count promises.
            int iEndPos = Comments.indexOf("</cRSNo>", iStartPos);
            sCommentNo = Comments.substring(iStartPos, iEndPos).trim();

            if (iCommentsFound > 0) {
                iStartPos = iEndPos + 8;

                // Each pass reads nine values and moves iStartPos past each closing tag, 6
                // characters for "</cID>" and 8 for "</cComm>". There are no opening tags: a value
                // is all the text between two closing tags, trimmed.
                for (int i=0; i <= iCommentsFound-1; i++) {
                    iEndPos = Comments.indexOf("</cID>", iStartPos);
                    sCommentID = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 6;
                    iEndPos = Comments.indexOf("</cNo>", iStartPos);
                    sCommentNo = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 6;
                    iEndPos = Comments.indexOf("</cComm>", iStartPos);
                    sComment = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 8;
                    iEndPos = Comments.indexOf("</cLat>", iStartPos);
                    sCommentLat = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 7;
                    iEndPos = Comments.indexOf("</cLon>", iStartPos);
                    sCommentLon = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 7;
                    iEndPos = Comments.indexOf("</cAcc>", iStartPos);
                    // The accuracy value is read to keep the position in the string, but it is not
                    // stored in the row.
                    sCommentAcc = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 7;
                    iEndPos = Comments.indexOf("</cCT>", iStartPos);
                    sCommentDateTime = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 6;
                    iEndPos = Comments.indexOf("</cPI>", iStartPos);
                    sPicInfo = Comments.substring(iStartPos, iEndPos).trim();

                    iStartPos = iEndPos + 6;
                    iEndPos = Comments.indexOf("</cUN>", iStartPos);
                    sCommentOwner = Comments.substring(iStartPos, iEndPos).trim();
                    c = new CommentClass();
                    c.setCCComment(sComment);
                    c.setCCCNo(sCommentNo);
                    c.setCCOwner(sCommentOwner);
                    c.setPicInfo(sPicInfo);
                    c.setCCLat(sCommentLat);
                    c.setCCLon(sCommentLon);
                    c.setCCDate(sCommentDateTime);
                    m_Comments.add(c);

                    // Skips the six-character "</cUN>" plus one more character before the next
                    // comment's id.
                    iStartPos = iEndPos + 7;
                }
            }

        } else {
            // Placeholder row; onListItemClick and getView recognise it by the exact text "No
            // Comments yet".
            c = new CommentClass();
            c.setCCComment("No Comments yet");
            c.setCCCNo("None");
            c.setCCOwner(" ");
            c.setPicInfo("0");
            c.setCCLat("0");
            c.setCCLon("0");
            c.setCCDate("0");
            m_Comments.add(c);
        }

        int iTotal = m_Comments.size();
        if (m_Comments != null && m_Comments.size() > 0) {
            for (int i = 0; i < iTotal; i++) {
                m_adapter.add(m_Comments.get(i));
            }
        }
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Adapter whose items is the same list passed to the constructor, so getItem, add and
     * items.get see the same rows. Its string and number fields are scratch values overwritten by
     * each getView call.
     */
    private class CAdapter extends ArrayAdapter<CommentClass> {

        private ArrayList<CommentClass> items;
        double Lat1;
        double Lon1, Lat2, Lon2, Dist, Bearing;
        String sDist = "";
        String sCommentNo = "";
        String sComment = "";
        String sCommentOwner = "";
        String sCommentPhotoInfo = "";
        String sCommentLat = "";
        String sCommentLon = "";
        String sCommentDateTime = "";
        String sStatus = "";

        public CAdapter(Context context, int textViewResourceId, ArrayList<CommentClass> itemsParm) {
            super(context, textViewResourceId, itemsParm);
            this.items = itemsParm;
        }

        /**
         * Fills one row. Position 0 is the report, coloured by status and given keep, notify and
         * status text; other positions are comments on grey. Every call for a real row starts a
         * thumbnail load.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            double distance;
            String MyPhotoInfo = RSShortURL;
            View v = convertView;

            // Only a new row gets a ViewHolder; a recycled row keeps its holder and thumbnail
            // view, and its text views are looked up again on each call.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.comment_row, null);
                ViewHolder holder = new ViewHolder();
                holder.imgCommentThumb = v.findViewById(R.id.imgCommentThumb);
                v.setTag(holder);

            }

            CommentClass c = items.get(position);

            if (c != null) {

                TextView tt = v.findViewById(R.id.toptextComment);
                TextView mt = v.findViewById(R.id.middletextComment);
                TextView bt = v.findViewById(R.id.bottomtextComment);
                TextView hd = v.findViewById(R.id.hdnCommentNo);
                // This findViewById is the activity's, not the row's.
                imgThumb = findViewById(R.id.imgThumb);

                sComment = c.getCCComment();
                sCommentNo = c.getCCCNo();
                sCommentPhotoInfo = c.getPicInfo();
                sCommentLat = c.getCCLat();
                sCommentLon = c.getCCLon();
                sCommentDateTime = c.getCCDate();
                sCommentOwner = c.getCCOwner();

                String sKeepState = "", sNotifyState = "";
                if (position == 0) {
                    sStatus = c.getCCStatus();
                    // Any status other than exactly "Open", an empty one included, gets the closed
                    // colour.
                    if (sStatus.equals("Open")) {
                        v.setBackgroundColor(ContextCompat.getColor(RSDetails.this, R.color.StatusOpen));
                    } else {
                        v.setBackgroundColor(ContextCompat.getColor(RSDetails.this, R.color.StatusClosed));
                    }

                    sKeepState = dbHelper.GetKeepState(RSNo);
                    if (sKeepState == null) {
                        // A null keep state shows as " <keep error>" in the header's bottom line.
                        sKeepState = " <keep error>";
                    } else {
                        if (sKeepState.equals("Keep")) {
                            sKeepState = "  Saved";
                        } else {
                            sKeepState = "";
                        }
                    }
                    if (RSNotify.equals("Y")) {
                        sNotifyState = "  Receiving Updates";
                    } else {
                        sNotifyState = "";
                    }
                    sNotifyState = sNotifyState + " Status:" + sStatus;

                } else {
                    v.setBackgroundColor(ContextCompat.getColor(RSDetails.this, R.color.Gray2));
                }

                if (tt != null) {
                    tt.setText(sComment);
                    hd.setText(sCommentNo);
                }

                if (mt != null) {
                    if (!sComment.equals("No Comments yet")) {
                        // Owner, the relative age from Timediff, then the stored date text.
                        mt.setText(sCommentOwner + "\n" + Timediff(sCommentDateTime) + "\n" + sCommentDateTime);
                    } else {
                        mt.setText("");
                    }
                }

                if (bt != null) {
                    if (!sCommentPhotoInfo.equals("0")) {
                        // Comment rows measure from the report's location; the header measures
                        // from the user to the report, whose row holds the report's own lat and
                        // lon.
                        if (position > 0) {
                            distance = mDistance2(RSLat, RSLon, Double.parseDouble(sCommentLat), Double.parseDouble(sCommentLon));
                        } else {
                            if (MyLat == 0) {
                                MyLat = RSLat;
                                MyLon = RSLon;
                            }
                            distance = mDistance2(MyLat, MyLon, Double.parseDouble(sCommentLat), Double.parseDouble(sCommentLon));
                        }
                        String sDistunit = "";
                        // Bands: 12.6 km gives "13 km.", 3.26 km gives "3.3 km.", and 0.4567 km
                        // gives "457 m.".
                        if (distance > 10) {
                            sDistunit = df0.format(distance) + " km.";
                        } else {
                            if (distance > 1) {
                                sDistunit = df1.format(distance) + " km.";
                            } else {
                                sDistunit = df0.format(distance * 1000) + " m.";
                            }
                        }

                        // The keep and notify texts are empty except on row 0, so comment rows
                        // show only the reference and the distance.
                        bt.setText("Ref. " + sCommentNo + "\nDistance: " + sDistunit + sKeepState + sNotifyState);

                    } else {
                        if (!sComment.equals("No Comments yet")) {
                            bt.setText(sCommentNo);
                        } else {
                            bt.setText("");
                        }
                    }
                }

                // The placeholder row loads no image.
                if (!sComment.equals("No Comments yet")) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    cImage imgtoload = new cImage();     //passes the row's thumbnail view and number to the loader
                    imgtoload.setImg(holder.imgCommentThumb);
                    holder.imgCommentThumb.setTag(sCommentNo); // the row the view shows now
                    imgtoload.setRSNo(sCommentNo);
                    imgtoload.setBTV(bt);
                    imgtoload.setphotoInfo(sCommentPhotoInfo);
                    // Each call starts its own background load; the tag set above lets a late
                    // result for a reused view be dropped.
                    ExecImageDownloader(imgtoload);
                }
            }
            return v;
        }

        class ViewHolder {
            ImageView imgCommentThumb;
            int position;
        }
    }

    /**
     * Loads one row thumbnail off the main thread: downloads it when missing, decodes it, and
     * posts it to the view unless the view now shows another row. The view is also held weakly for
     * the final Handler step.
     */
    private void ExecImageDownloader(cImage imgtoload) {

        WeakReference<ImageView> weakPhotoView = new WeakReference<>(imgtoload.getImg());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                String sRSNo = imgtoload.getRSNo();
                String sSmallFile = sRSNo + "s.jpg";
                String pathandfilesmall = sPath + "/" + sSmallFile;
                File fLocalSmallPicture = new File(sPath, "/" + sSmallFile);

                imageView = imgtoload.getImg();
                textView = imgtoload.getBTV();

                Bitmap bSmallBitmap = null;

                // The download runs synchronously on this worker thread, so the second exists
                // check sees its result; a failed download leaves no file and the bitmap stays
                // null.
                if (!fLocalSmallPicture.exists()) {
                    DownloadFileFromURL(imgtoload);

                    if (fLocalSmallPicture.exists()) {
                        bSmallBitmap = BitmapFactory.decodeFile(pathandfilesmall);
                        sSource = "local";
                    } else {
                        bSmallBitmap = null;
                    }

                } else {

                    // The number needs at least two characters for substring; numbers starting
                    // "NR" or "NC" get their path built again here from sPath, "/", the number and
                    // "s.jpg".
                    if (sRSNo.substring(0, 2).equals("NR") || sRSNo.substring(0, 2).equals("NC")) {
                        sSmallFile = "/" + imgtoload.getRSNo() + "s.jpg";
                        pathandfilesmall = sPath + sSmallFile;
                    }
                    bSmallBitmap = BitmapFactory.decodeFile(pathandfilesmall);
                    sSource = "local";
                }

                try {
                    // A missing or undecodable picture falls back to the bundled noimage drawable,
                    // decoded as RGB_565 at two bytes per pixel.
                    if (bSmallBitmap == null) {
                        BitmapFactory.Options mNoImageLoadOpts = new BitmapFactory.Options();
                        mNoImageLoadOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                        bSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage, mNoImageLoadOpts);
                        sSource = "null";
                    }
                    Bitmap finalBThumbnail = bSmallBitmap;

                    ImageView ivThis = imgtoload.getImg();
                    RSDetails.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // A recycled view may show another row by now; its own load sets it.
                            if (sRSNo.equals(ivThis.getTag())) {
                                ivThis.setImageBitmap(finalBThumbnail);
                            }
                        }
                    });

                } catch (Exception e) {
                    String stemp = e.getMessage();
                    sSource = "2 " + stemp;
                }

                // Runs after the thumbnail post: while the view is still reachable it records the
                // last loaded file name in shared fields, and it counts every finished load in ii.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImageView photoView = weakPhotoView.get();
                            if (photoView != null) {
                                RSDetails.this.sSmallFile = imgtoload.getRSNo() + "s.jpg";
                                sPathandFile = sPath + "/" + RSDetails.this.sSmallFile;
                            }
                        } catch (Exception e) {
                            String stemp = e.getMessage();
                            sSource = "2a " + stemp;
                        }
                        ii++;
                    }
                });
            }
        });
        // shutdown lets the submitted task finish and the thread then end; it does not cancel the
        // load.
        executor.shutdown();
    }

    /**
     * Blocking download of a row's small picture, called on ExecImageDownloader's worker. Copies
     * the server file "<number>s.jpg" into sPath and shrinks it with ScaleImage. Returns the
     * number when it downloaded, "Fail" when the file was already there, and "Error: " plus the
     * message on failure.
     */
    private String DownloadFileFromURL(cImage imgtoload) {

        String sFile = "Fail", sSmallFile;
        try {
            URL url;
            String sRSNo = imgtoload.getRSNo();
            sSmallFile = sRSNo + "s.jpg";
            File fLocalSmallPicture = new File(sPath, sSmallFile);

            if (!fLocalSmallPicture.exists()) {
                System.out.println("Downloading");
                url = new URL("https://www.reportservice.example/photosrest/"+sSmallFile);

                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

                OutputStream output = new FileOutputStream(sPath + "/" + sSmallFile);
                // Copies in 1024-byte chunks through an 8 KB buffered stream; lTotal adds each
                // chunk, so a 2500-byte file arrives as 1024, 1024 and 452.
                byte data[] = new byte[1024];

                lTotal = 0;
                int count;
                try {
                    while ((count = input.read(data)) != -1) {
                        lTotal += count;
                        output.write(data, 0, count);
                    }
                    output.flush();
                } finally {
                    output.close();
                    input.close();
                }

                lTotal = 0;

                sFile = imgtoload.getRSNo();
                // The file is rewritten at a size derived from the screen before anything decodes
                // it.
                ScaleImage(sSmallFile);
            } else {
                lTotal = 0;
            }

        } catch (Exception e) {
            // A transfer that broke off leaves no part file for the existence checks to take as whole.
            new File(sPath, imgtoload.getRSNo() + "s.jpg").delete();
            Log.e("Error: ", e.getMessage());
            sFile = "Error: " + e.getMessage();
        }
        return sFile;

    }

    /**
     * Full-size variant started from the dialog: it returns "OK" at once while a worker downloads
     * the named file into sPath if missing. Back on the main thread, a missing file is reported in
     * a toast and a name containing "b.jpg" opens showImage. Unlike the other download, it does
     * not shrink the file.
     */
    private String DownloadFileFromURL(final String sFileName) {

        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        File fLocalSmallPicture = new File(sPath, sFileName);

                        if (!fLocalSmallPicture.exists()) {
                            System.out.println("Downloading");
                            URL url = new URL("https://www.reportservice.example/photosrest/"+sFileName);

                            URLConnection connection = url.openConnection();
                            connection.connect();

                            InputStream input = new BufferedInputStream(connection.getInputStream(),8192);
                            OutputStream output = new FileOutputStream(sPath + "/" + sFileName);
                            byte data[] = new byte[1024];

                            lTotal = 0;
                            int count;
                            try {
                                while ((count = input.read(data)) != -1) {
                                    lTotal += count;
                                    output.write(data, 0, count);
                                }
                                output.flush();
                            } finally {
                                output.close();
                                input.close();
                            }

                            lTotal = 0;
                            // imageNames records each file this method downloaded.
                            imageNames.add(sFileName);
                        } else {
                            lTotal = 0;
                        }

                    } catch (Exception e) {
                        // As above: no part file is left to be taken as the whole picture.
                        new File(sPath, sFileName).delete();
                        Log.e("Error: ", e.getMessage());
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            File file = new File(sPath, sFileName);

                            if(! file.exists() )
                            {
                                Toast.makeText(getApplicationContext()
                                        , "File does not exist: " + file
                                        , Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                if (sFileName.contains("b.jpg")) {
                                    Intent intent = new Intent(RSDetails.this, showImage.class);
                                    intent.putExtra("DImage", sFileName);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
        }
        return "OK";
    }

    /**
     * Haversine distance in kilometres on a 6371 km sphere; dividing by 57.2957795 turns degrees
     * into radians, and dLat and dLon are half the differences. One degree of latitude gives dLat
     * 0.0087266, a 7.615e-5 and c 0.017453, so about 111.19 km.
     */
    public double mDistance2(double lat1, double lon1, double lat2, double lon2){

        double earthRadius = 6371; //in km
        double dLat = (lat2 - lat1) / 57.2957795 / 2.0;
        double dLon = (lon2 - lon1) / 57.2957795 / 2.0;

        double a = Math.sin(dLat) * Math.sin(dLat) +
                Math.sin(dLon) * Math.sin(dLon) * Math.cos(lat1 / 57.2957795) * Math.cos(lat2 / 57.2957795);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        // Rounding can push a a hair above 1, making sqrt(1 - a) NaN; that case is reported as 0.
        if (Double.isNaN(dist)) {
            dist = 0;
        }
        return dist;
    }

    /**
     * One list row; all values are kept as text, and status is only set on row 0, the report row.
     */
    public class CommentClass {
        private String CCCNo;
        private String CCComment;
        private String CCPicInfo;
        private String CCLat;
        private String CCLon;
        private String CCCDateTime;
        private String CCCOwner;
        private String CCStatus;

        public String getCCCNo() {
            return CCCNo;
        }
        public void setCCCNo(String cccNo) {
            CCCNo = cccNo;
        }

        public String getCCComment() {
            return CCComment;
        }
        public void setCCComment(String ccComment) {
            CCComment = ccComment;
        }

        public String getPicInfo() {
            return CCPicInfo;
        }
        public void setPicInfo(String picInfo) {
            CCPicInfo = picInfo;
        }

        public void setCCLat(String ccLat) {
            CCLat = ccLat;
        }
        public String getCCLat() {
            return CCLat;
        }

        public void setCCLon(String ccLon) {
            CCLon = ccLon;
        }
        public String getCCLon() {
            return CCLon;
        }

        public void setCCDate(String v) {
            CCCDateTime = v;
        }
        public String getCCDate() {
            return CCCDateTime;
        }

        public void setCCOwner(String stringowner) {
            CCCOwner = stringowner;
        }
        public String getCCOwner() {
            return CCCOwner;
        }

        public void setCCStatus(String stringstatus) {
            CCStatus = stringstatus;
        }
        public String getCCStatus() {
            return CCStatus;
        }
    }

    /**
     * Carries what a thumbnail load needs: the target view, the row's bottom text view, the number
     * that names the files, and the photo info.
     */
    public class cImage {
        private String RSNo;
        private ImageView img;
        private String imgsrc;
        private TextView btv;
        private String photoInfo;

        public void setBTV(TextView btv2) {
            btv = btv2;
        }

        public TextView getBTV() {
            return btv;
        }

        public void setImg(ImageView imgThumb) {
            img = imgThumb;
        }

        public ImageView getImg() {
            return img;
        }

        public void setimgsrc(String imgsrc2) {
            imgsrc = imgsrc2;
        }

        public String getimgsrc() {
            return imgsrc;
        }

        public void setRSNo(String rsno) {
            RSNo = rsno;
        }

        public String getRSNo() {
            return RSNo;
        }

        public void setphotoInfo(String photo) {photoInfo = photo;}
        public String getphotoInfo() {return photoInfo;}
    }

    /**
     * Turns a stored "dd/MMM/yyyy HH:mm:ss" date into a rough age from now. Parsing uses the
     * default locale for month names, and text that does not parse gives "Date error (2)".
     */
    private String Timediff(String sCDateTime) {
        SimpleDateFormat Format = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
        Date d1 = null;
        try {
            d1 = Format.parse(sCDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return "Date error (2)";
        }

        long time = System.currentTimeMillis();
        Date d2 = new Date(time);
        long diff = d2.getTime() - d1.getTime();
        diff /= 1000;   //convert to seconds
        // Breaks the elapsed time into parts. For example, 90061 seconds give 1 day, 1 hour and 1
        // minute, and the result is "1 day ago.".
        diff /= 60;
        long mins = diff % 60;
        diff /= 60;
        long hrs = diff % 24;
        diff /= 24;
        int days = (int)diff;

        // Bands from coarse to fine: 95 days gives "More than 3 months ago" because 95/30 is 3, 31
        // to 60 days give "More than a month ago.", and 2 to 30 days give "N days ago.".
        if (days > 1095) {
            return "More than 3 years ago.";
        } else if (days > 730) {
            return "More than 2 years ago.";
        } else if (days > 365) {
            return "More than a year ago.";
        }else if (days > 60) {
            return "More than " + String.valueOf(days/30) + " months ago";
        } else if (days > 30) {
            return "More than a month ago.";
        } else if (days > 1) {
            return String.valueOf(days) + " days ago.";
        } else if (days == 1) {
            return "1 day ago.";
        } else if ((days < 1) && (hrs > 1)) {
            return String.valueOf(hrs) + " hours ago.";
        } else if ((days < 1) && (hrs == 1)) {
            return "1 hour ago.";
        } else if ((hrs < 1) && (mins > 1)) {
            return String.valueOf(mins) + " minutes ago.";
        } else if (mins < 0) {
            return "Unknown time difference...";
        } else {
            return "Less than 2 minutes ago.";
        }
    }

    /**
     * Shrinks a picture in sPath in place so the screen's short side corresponds to 240 pixels. On
     * a 1080 x 2400 portrait screen the ratio is 4.5 and the long target is 2400/4.5 = 533, so a
     * 4000 x 3000 photo becomes 533 x 400 and a 3000 x 4000 one 400 x 533. A file that cannot be
     * decoded is left as it was.
     */
    void ScaleImage(String sSourceFile) {

        try {

            String sSourceFullname = sPath + "/" + sSourceFile;
            Bitmap bitmap = BitmapFactory.decodeFile(sSourceFullname);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Point point = new Point();
            display.getSize(point);
            int screenWidth = point.x;
            int screenHeight = point.y;

            // the short screen side maps to 240, the long side is scaled by the same ratio
            double useRatio, LongSide;
            if (screenWidth > screenHeight) {
                useRatio = screenHeight / 240.0;
                LongSide = screenWidth;
            } else {
                useRatio = screenWidth / 240.0;
                LongSide = screenHeight;
            }
            double NewWidth = LongSide / useRatio;
            double NewHeight;
            if (width > height) {
                NewHeight = height * NewWidth / width;
            } else {
                NewHeight = NewWidth;
                NewWidth = width * NewWidth / height;
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)NewWidth, (int)NewHeight, true);

            FileOutputStream out;
            try {
                out = new FileOutputStream(sSourceFullname);
                // Overwrites the source file as JPEG at quality 70.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();
            } catch (Exception e) {
            }

        }  catch (Exception e) {
        }
    }

    /**
     * Handles DownloadManager completions. A successful request whose title contains "b.jpg" is
     * opened in a viewer app through a FileProvider URI with read permission granted; any other
     * title is shrunk with ScaleImage and the list redrawn. The finished id is then dropped from
     * imagelist.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {

            Bundle extras = intent.getExtras();
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
            Cursor c = dm.query(q);

            String title = "";
            // A query for an unknown id returns no row, and nothing is opened or scaled.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    if (title.contains("b.jpg")) {
                        String sFileName = sPath + title;
                        File imageFile = new File(sFileName);
                        Uri fileUri = FileProvider.getUriForFile(RSDetails.this, getPackageName() + ".provider", imageFile);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(fileUri);
                        startActivity(viewIntent);
                    } else {
                        ScaleImage(title);
                        m_adapter.notifyDataSetChanged();
                    }
                }
            }
            c.close();

            long refid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // refid is a primitive long, so it is boxed and remove(Object) deletes the matching id
            // rather than an index.
            imagelist.remove(refid);
        }
    };
}
