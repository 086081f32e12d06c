/*
 * Shows the stored UID, username and email from the "MyPrefs" preferences in editable fields, and
 * sends edited values to a SOAP web service when Update is pressed. The Update listener checks the
 * email field, then ExecSendNewSettings runs newSettings on one background thread and posts the
 * reply string to processResult on the main thread. processResult decodes the reply, writes each
 * accepted value back to the preferences and shows the outcome in a dialog. newUsername and
 * newEmail are shared fields, so the values saved are the ones that were sent.
 */
package com.jalrovel.ReportStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class rssettings extends Activity {

	public static final String thePrefs = "MyPrefs";
	TextView RSUsername,RSEmailAddress,RSUID;
	String sUsername = "";
	String sEmailAddress = "";
	ImageView TopRS;
	Button btnClose;
	/**
	 * Read from preferences with "999" as the default, and sent as the UID property of every
	 * update request.
	 */
	public String sID;
	/**
	 * Captured from the fields when Update is pressed, then read by the background request and by
	 * processResult, which saves them when the server replies "Up".
	 */
	String newUsername ="";
	String newEmail ="";
	/**
	 * sResult receives the reply on the background thread, and SendResult is the string that
	 * newSettings builds and returns.
	 */
	String sResult,SendResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rssettings);
		getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.colourBack));
		
		SharedPreferences prefs = getSharedPreferences(thePrefs,MODE_PRIVATE);
		
		sID = prefs.getString("sID", "999");
		sUsername = prefs.getString("sUsername", "Enter Username");
		// "None" is a placeholder that the Update listener turns into an empty email before
		// sending.
		sEmailAddress = prefs.getString("sEmailAddress", "None");

		Button btnUpdate = findViewById(R.id.settingsUpdate);
		btnClose = findViewById(R.id.settingsClose);
		
		RSUID = findViewById(R.id.settingsUID);
		RSUsername = findViewById(R.id.settingsUsername);
		RSEmailAddress = findViewById(R.id.settingsEmail);

		TopRS = findViewById(R.id.logosmall);
		
		TopRS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rssettings.this.finish();//	<--end current Activity
			}
		});
		
		RSUID.setText(sID);
		RSUsername.setText(sUsername);
		RSEmailAddress.setText(sEmailAddress);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rssettings.this.finish();
			}
		});	// end of listener
	

		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// an emptied email field only proceeds when it was the "None" placeholder
				boolean okToProceed = false;
				
				newUsername = RSUsername.getText().toString();
				newEmail = RSEmailAddress.getText().toString();

				// The placeholder is sent as an empty email and skips the '@' check below, so it
				// always proceeds.
				if (newEmail.equals("None")) {
					newEmail="";
					okToProceed = true;
				}		
			
				// The email passes only with an '@' after the first character. For example "a@b"
				// has atPos 1 and passes, while "@b" gives 0 and "ab" gives -1, and both show the
				// dialog. A field emptied by hand leaves okToProceed false, so nothing is sent.
				if (newEmail.length() > 0) {
					int atPos = newEmail.indexOf("@");
					if (atPos <= 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(rssettings.this);
						builder.setMessage("Email error - you need an '@' symbol at least...!")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();}});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						okToProceed = true;
					}
				}

				if (okToProceed) {
					ExecSendNewSettings();
				}
		
			}
		});
						
	}
	
	private void ExecSendNewSettings() {
		// Each press creates a new single-thread executor, and the shutdown below lets the queued
		// task finish before the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				//Background work here
				try {
					// newSettings catches its own exceptions and returns an "Error: " string, so
					// sResult is set on that path too.
					sResult = newSettings(newUsername, newEmail);
				} catch (Exception e) {
				}

				try {
					// This is wrapped separately so that a failure here still lets the result be
					// posted.
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				} catch (Exception e) {
					e.getMessage();
				}				
				
				// processResult builds toasts and dialogs, so it is posted to a Handler on the
				// main looper instead of running on the executor thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						//UI Thread work here
						processResult(sResult);
					}
				});
			}
		});    	
		executor.shutdown();
	}
	
	/**
	 * "_Fail" means the UID was not found. A 4-character reply holds two 2-letter codes, username
	 * first and email second: "OK" for unchanged, "Ex" for taken, "Up" for updated. For example,
	 * "UpEx" saves the username and reports the email as taken. Any other length, such as the
	 * "Error: " text newSettings returns on a failure, is shown as it stands.
	 */
	public void processResult(String sResult)
	{		
		String sMsg = "";
		if (sResult.equals("_Fail")) {
			sMsg = "[1] UID not found :(";
		} else {
			if (sResult.length()==4) {
				String sUserR = sResult.substring(0, 2);
				String sEmailR = sResult.substring(2, 4);
				if (sUserR.equals("OK")) {sMsg = "Username - no change.";}
				if (sUserR.equals("Ex")) {sMsg = sMsg + "Username exists already, try a different name.";}
				if (sUserR.equals("Up"))  {
					// commit() writes synchronously, so the new username is stored before the
					// dialog appears.
					SharedPreferences prefs = getSharedPreferences(thePrefs,MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("sUsername", newUsername);
					editor.commit();

					sMsg = sMsg + " Updated username to " + newUsername + " successfully.";
				}
				// The newline keeps the username part and the email part of the message on
				// separate lines.
				sMsg = sMsg + "\n";
				if (sEmailR.equals("OK")) {sMsg = sMsg + " Email - no change.";}
				if (sEmailR.equals("Ex")) {Toast.makeText(this.getApplicationContext(), "Email exists already....", Toast.LENGTH_LONG).show();
				sMsg = sMsg + " Email exists already....";}
				if (sEmailR.equals("Up")){

					SharedPreferences prefs = getSharedPreferences(thePrefs,MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("sEmailAddress", newEmail);
					editor.commit();
					sMsg = sMsg + " Updated email address to " + newEmail + " successfully. Check your inbox for your confirmation email..";
				}
			} else {
				// For example "Error: timeout" is not 4 characters long, so it appears both as a
				// toast and in the dialog.
				Toast.makeText(this.getApplicationContext(), sResult, Toast.LENGTH_LONG).show();
				sMsg = " " + sResult;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sMsg)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();}});
		AlertDialog alert = builder.create();
		alert.show();		
	}	
	
	/**
	 * On any failure this returns "Error: " and the exception message instead of a server code,
	 * so processResult treats it as an unrecognised reply.
	 */
	public String newSettings(String newUserName,String newEmailAddress){
		String NAMESPACE = "https://www.soapservice.example/";

		String URL = "https://www.soapservice.example/WebServiceRS.asmx";

		String SOAP_ACTION = "https://www.soapservice.example/newIDSettings";
		String METHOD_NAME = "newIDSettings";

		SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
		// The service reads the properties by the names UID, newUserName and newEmail, so those
		// names must match the server method.
		request.addProperty("UID", String.valueOf(sID));
		request.addProperty("newUserName", newUserName);
		request.addProperty("newEmail", newEmailAddress);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Turns on ksoap2's .NET compatibility mode, which matches the ASMX endpoint.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		try {
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// The reply is expected to be one primitive whose text is the status code. A different
			// response type makes the cast throw, and the catch turns that into an "Error: "
			// string.
			SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
			SendResult = response.toString();

		} catch (Exception e) {		
			SendResult =  "Error: " + e.getMessage();		
		}
		return SendResult;
	}	
	
}
