/*
 * Lets a user type a problem report about one item and sends it to a SOAP web service. onCreate
 * reads the user ID and code version from shared preferences and the report number, subject and
 * description from intent extras, then wires the buttons. Submit validates the text, stores it in
 * sReport, and ExecSendReportAProblem runs SendReportAProblem on a worker thread. That method
 * stamps logDate and posts the request. The reply lands in SplashMessage and is shown in a dialog
 * on the main thread, so these fields are state shared between the worker and the UI thread.
 */
package com.jalrovel.ReportStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SubmitReport extends Activity {

    public static final String thePrefs = "MyPrefs";

    String sReport, logDate, RSAbout, RSNo, AboutDesc, sID, SplashMessage;
    int CodeVersion;

    private Button btnSubmitReport;
    ImageView TopRS;
    TextView tvRSNo, tvRSText, etReport;
    Button btnCancelReport;
    ProgressDialog m_ProgressDialog = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_a_problem);

        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.colourBack));

        DBAdapter db = new DBAdapter(this);
        db.open();
        db.close();

        SharedPreferences prefs =  getSharedPreferences(thePrefs, Context.MODE_PRIVATE);
        // Falls back to "999" when no ID has been saved, and CodeVersion falls back to 0, so a
        // report can still be sent before either preference is written.
        sID = prefs.getString("sID", "999");
        CodeVersion = prefs.getInt("CodeVersion", 0);

        Bundle extras = getIntent().getExtras();

        // Without extras, onCreate stops before any listener is attached, so the layout shows but
        // none of its buttons or the logo react.
        if (extras == null) {
            return;
        }

        RSNo = extras.getString("ReportNo");
        RSAbout = extras.getString("ReportAbout");
        AboutDesc = extras.getString("AboutDescription");

        btnSubmitReport = findViewById(R.id.btnRAP_Submit);
        btnCancelReport = findViewById(R.id.btnRAP_Cancel);

        tvRSNo = findViewById(R.id.tvRAP_RSNo);
        tvRSText = findViewById(R.id.tvRAP_RSText);
        etReport  = findViewById(R.id.etReport);

        TopRS = findViewById(R.id.logosmall);
        TopRS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });

        // Any exception while filling the labels is swallowed so the button listeners below are
        // still attached.
        try
        {
            tvRSNo.setText("Report a problem with :" + RSAbout);
            tvRSText.setText(AboutDesc);
        }
        catch(Exception e)
        {
        }

        btnSubmitReport.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                // Needs at least five characters: "help" (4) shows the toast, "help!" (5) is sent.
                if(etReport.getText().length() < 5)
                {
                    Toast.makeText(getApplicationContext(), "Enter a report longer than 4 characters...", Toast.LENGTH_LONG).show();
                }
                else
                {
                    sReport = etReport.getText().toString();

                    ExecSendReportAProblem();
                }

            }
        });

        btnCancelReport.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                finish();
            }
        });
    }



    private void ExecSendReportAProblem()
    {

        // Each submit gets its own single-thread executor, so the network call never runs on the
        // UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // SendReportAProblem catches its own failures and returns an "Error: ..."
                    // string, so SplashMessage normally holds text for the dialog.
                    SplashMessage = SendReportAProblem();

                    Thread.sleep(10);
                } catch (Exception e) {
                }

                // The result is posted to the main looper because the dialog must be built and
                // shown on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been closed while the report was being sent.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // Takes at most the first two characters; Math.min keeps a one-character
                        // reply such as "O" from overflowing substring. Any reply starting with
                        // "OK", such as "OKAY", counts as success.
                        String sContent = SplashMessage.substring(0, Math.min(2, SplashMessage.length()));

                        String tmpMsg;

                        if(sContent.equals("OK"))
                        {
                            tmpMsg = "Report Sent OK.";
                        }
                        else
                        {
                            tmpMsg = "Error sending report : " + SplashMessage;
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SubmitReport.this);
                        alertDialogBuilder.setMessage(tmpMsg);
                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                // Only a successful reply closes the screen; after an error the
                                // dialog is dismissed and the typed report stays so the user can
                                // resend.
                                if (SplashMessage.startsWith("OK")) {
                                    finish();
                                }
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });
            }
        });
        // shutdown rejects new tasks but lets the already queued send finish, after which the
        // worker thread can end.
        executor.shutdown();
    }

    /**
     * Blocks on the network, so call it only off the UI thread; it returns the server's reply
     * text, or "Error: " plus the exception message for any failure, including a non-primitive
     * response failing the cast below.
     */
    public String SendReportAProblem()
    {
        SetDateTimeString();

        final String NAMESPACE = "https://www.problemreports.example/";
        final String METHOD_NAME = "ReportAProblem";
        final String URL = "https://www.problemreports.example/WebServiceRS.asmx";
        final String SOAP_ACTION = "https://www.problemreports.example/ReportAProblem";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("UID", sID);
        request.addProperty("DID", "No");
        request.addProperty("RSNo", RSNo);
        request.addProperty("RSAbout", RSAbout);
        request.addProperty("Problem", sReport);
        request.addProperty("sDateTime", logDate);

        // Sent as text so every property in the request is a string.
        request.addProperty("CodeVersion", String.valueOf(CodeVersion));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // Makes ksoap2 encode the request in the form .NET ASMX services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        try
        {

            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();

            return resultString.toString();
        }
        catch (Exception e)
        {
            return "Error: " + e.getMessage();
        }

    }

    /**
     * Writes logDate in dd/MMM/yyyy HH:mm:ss form with a 24-hour clock; it must run before the
     * request is built, since the request reads logDate.
     */
    private void SetDateTimeString() {
        // Create a calendar object with today's date
        Calendar calendar = Calendar.getInstance();

        // Each numeric part gets a "00" prefix and is then cut to its last characters to zero-pad
        // it: day 7 becomes "007", then "07".
        String sDay = "00" + String.valueOf(calendar.get(Calendar.DATE));
        // The month abbreviation comes from the device's default locale, so its text varies
        // between devices.
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String sMonth = month_date.format(calendar.getTime());
        String sYear = "00" + String.valueOf(calendar.get(Calendar.YEAR));

        String sHour = "00" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        String sMin = "00" + String.valueOf(calendar.get(Calendar.MINUTE));
        String sSec = "00" + String.valueOf(calendar.get(Calendar.SECOND));

        // Format: dd/MMM/yyyy HH:mm:ss
        sDay = sDay.substring(sDay.length()-2);
        // Keeps the last four characters, so a four-digit year passes through unchanged.
        sYear = sYear.substring(sYear.length()-4);
        // Hour 9 becomes "009", then "09"; minutes and seconds are padded the same way.
        sHour = sHour.substring(sHour.length()-2);
        sMin = sMin.substring(sMin.length()-2);
        sSec = sSec.substring(sSec.length()-2);

        logDate = sDay + "/" + sMonth + "/" + sYear + " " + sHour + ":" + sMin + ":" + sSec;
    }
}
