/*
 * Lets the user send a comment, a new position or general feedback about one RS to a SOAP web
 * service. onCreate wires the spinner and buttons, registers mGPSInfo for GPS updates and starts a
 * timer that fires about once a second. In position mode each tick stores the current fix in a
 * ring of up to 300 points and shows the running average. Submit goes through sendComment, which
 * posts AddComment2 on a background thread, then shows a toast and closes the activity on the main
 * thread. sendComment also saves the current fix as the last position. SendComment reads fields
 * set by the Submit handler (sComment, sType, dLat, dLon) and the averages kept by the timer.
 */
package com.jalrovel.ReportStuff;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * This activity enables users to send feedback.  It also gets the GPS position
 * if the user wants to send a new position for a RS, and averages the GPS positions
 * to try and nail it down.
 */

public class rscomment extends Activity {

	/**
	 * Restarted from its own onFinish, so it repeats until onDestroy cancels it.
	 */
	protected CountDownTimer GPSCountDownTimer;

	String sTitle;
	String sRSNo;
	Spinner CommentType;
	String sComment = "";
	Button theCancel, RestartGPS;
	private Button OKEnter;
	TextView tvRSName, tvRSNumber;
	TextView tvRSComment, tvGPSinfo;
	/**
	 * Receives GPS updates and is read by the Submit handler and the timer; a latitude or
	 * longitude of 0 is treated as no fix yet.
	 */
	final GPSInfo mGPSInfo = new GPSInfo();
	int bPressed = 0;
	/**
	 * Six decimals with digit grouping, for example 51.5 is shown as "51.500000".
	 */
	DecimalFormat df6 = new DecimalFormat("#,###,###,##0.000000");
	DecimalFormat df1 = new DecimalFormat("#,##0.0");
	String SplashMessage;
	double dLat = 0;
	double dLon = 0;
	String sType = "";
	public String sID;
	/**
	 * The same file name and "dLat"/"dLon" keys are read by rssearch, so a position saved here
	 * becomes its fallback.
	 */
	public static final String thePrefs = "MyPrefs";
	SharedPreferences settings;
	int CodeVersion = 0;
	String sGPSState;
	int MaxPoints = 300;  // limit averaging to this many points
	/**
	 * Lats, Lons and Accus form a ring buffer: CurPoint is the next slot to write and TotPoints
	 * counts filled slots, capped at MaxPoints.
	 */
	double Lats[] = new double[MaxPoints];
	double Lons[] = new double[MaxPoints];
	double Accus[] = new double[MaxPoints];
	int TotPoints = 0;
	int CurPoint = 0;
	double LatAverage;
	double LonAverage;
	double AccuAverage;
	String sGPSMsgInfo = "GPSInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rscomment);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colourBack));

		DBAdapter db = new DBAdapter(this);
		db.open();
		db.close();

		settings = getSharedPreferences(thePrefs, MODE_PRIVATE);

		OKEnter = findViewById(R.id.btnSendComment);
		theCancel = findViewById(R.id.btnCancelComment);

		RestartGPS = findViewById(R.id.btnRestartGPSComment);

		tvRSName = findViewById(R.id.CommentRSName);
		tvRSNumber = findViewById(R.id.CommentRSNumber);
		tvRSComment = findViewById(R.id.RSComment);
		CommentType = findViewById(R.id.CommentType);
		tvGPSinfo = findViewById(R.id.CommentGPSinfo);

		String[] items = new String[]{"Comment about this RS", "New Position for this RS", "General Feedback"};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(rscomment.this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		CommentType.setAdapter(adapter);

		// "999" is used when no user id has been stored yet.
		sID = settings.getString("sID", "999");
		CodeVersion = settings.getInt("CodeVersion", 0);

		final Bundle extras = getIntent().getExtras();
		// Without extras it returns before any listener, GPS request or timer is set up, so the
		// buttons do nothing.
		if (extras == null) {
			return;
		}

		sTitle = extras.getString("RSName");
		sRSNo = extras.getString("RSNo");
		tvRSName.setText("Name:  " + sTitle);
		tvRSNumber.setText("[" + sRSNo + "]");

		OKEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				bPressed = 1;
				sComment = tvRSComment.getText().toString();
				sType = (String) CommentType.getSelectedItem();
				dLon = mGPSInfo.GetGPSLon();
				dLat = mGPSInfo.GetGPSLat();

				// In position mode a longitude of 0 means no fix yet, so only the button label
				// changes; the other modes need a non-empty comment instead.
				if (CommentType.getSelectedItem().toString().equals("New Position for this RS")) {
					if (dLon == 0) {
						OKEnter.setText("Wait for GPS!");
					} else {
						sendComment();
					}
				} else {
					if (sComment.length() == 0) {
						Toast.makeText(getApplicationContext(), "Enter a comment!", Toast.LENGTH_LONG).show();
					} else {
						sendComment();
					}
				}

			}
		});

		theCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		RestartGPS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The count and the write position are cleared, so averaging starts again from the
				// next reading.
				TotPoints = 0;
				CurPoint = 0;
			}
		});

		CommentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Entering position mode empties the ring so the average starts from fresh
				// readings.
				if (CommentType.getSelectedItem().toString().equals("New Position for this RS")) {
					tvGPSinfo.setVisibility(View.VISIBLE);
					TotPoints = 0;
					CurPoint = 0;
				} else {
					tvGPSinfo.setVisibility(View.GONE);
					RestartGPS.setVisibility(View.GONE);
					OKEnter.setText("Submit");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Get the location manager
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Check GPS permissions
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// With neither permission granted it returns before the timer starts, so the GPS text
			// and button labels are never refreshed.
			return;
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPSInfo);

		startGPSTimer();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the GPS and the self-restarting timer that onCreate started.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mGPSInfo);
		if (GPSCountDownTimer != null) {
			GPSCountDownTimer.cancel();
		}
	}

	public void startGPSTimer() {
		// A 1050 ms countdown with nothing done in onTick acts as a tick of roughly one second,
		// handled in onFinish.
		GPSCountDownTimer = new CountDownTimer(1050, 1000) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {

				// GPS Timer has regular timing to check GPS status
				if (CommentType.getSelectedItem().toString().equals("New Position for this RS")) {
					// The latitude is written into the slot only to test for a fix; without one
					// the slot is not counted and is overwritten on a later tick.
					Lats[CurPoint] = mGPSInfo.GetGPSLat();

					sGPSState = mGPSInfo.GetGPSStatusLabel();

					if (sGPSState.equals("GPS Disabled")) {
						sGPSMsgInfo = "Turn GPS on!";
						OKEnter.setText("Enable GPS!");
					} else if (Lats[CurPoint] == 0) {
						sGPSMsgInfo = "Wait for GPS";
						OKEnter.setText("Wait for GPS!");
					} else {

						RestartGPS.setVisibility(View.VISIBLE);
						OKEnter.setText("Submit");

						// After 300 readings TotPoints stays at 300 while CurPoint wraps, so the
						// oldest reading is replaced and the average covers the latest 300.
						if (TotPoints < MaxPoints) {
							TotPoints++;
						}

						Lats[CurPoint] = mGPSInfo.GetGPSLat();
						Lons[CurPoint] = mGPSInfo.GetGPSLon();
						Accus[CurPoint] = mGPSInfo.GetAccuracy();

						LatAverage = 0;
						LonAverage = 0;
						AccuAverage = 0;

						// For example, latitudes 10.0 and 10.2 give TotPoints 2 and LatAverage
						// 10.1.
						for (int i = 0; i < TotPoints; i++) {
							LatAverage += Lats[i];
							LonAverage += Lons[i];
							AccuAverage += Accus[i];
						}

						LatAverage = LatAverage / TotPoints;
						LonAverage = LonAverage / TotPoints;
						AccuAverage = AccuAverage / TotPoints;

						CurPoint++;
						// Slot 299 is the last one, so the next write goes back to slot 0.
						if (CurPoint > (MaxPoints - 1)) CurPoint = 0;

						sGPSMsgInfo = "Lat:" + df6.format(LatAverage) + " Lon:" + df6.format(LonAverage) +
								"\n Accuracy:" + df1.format(AccuAverage) + "m Points: " + String.valueOf(TotPoints);

						// Only this branch and the Submit click refresh sComment; the other branch
						// uses its length to choose the button label.
						sComment = tvRSComment.getText().toString();
					}
				} else {

					RestartGPS.setVisibility(View.GONE);

					if (sComment.length() == 0) {
						OKEnter.setText("Enter Comment");
					} else {
						OKEnter.setText("Submit");
					}
				}
				tvGPSinfo.setText(sGPSMsgInfo);
				// Restarting from onFinish keeps the cycle going until onDestroy cancels it.
				GPSCountDownTimer.start();
			}
		}.start();
	}

	/**
	 * The upload runs in the background and the position is saved at once, without waiting for the
	 * upload to finish.
	 */
	void sendComment() {

		ExecSendComment();

		// Save as last position
		SaveLastPosition();
	}

	/**
	 * Nothing is stored while latitude is 0. The float keeps about seven significant digits, so a
	 * coordinate such as 151.123456 is stored rounded.
	 */
	public void SaveLastPosition() {

		// Store last position
		dLon = mGPSInfo.GetGPSLon();
		dLat = mGPSInfo.GetGPSLat();
		if (dLat != 0) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("dLat", (float) dLat);
			editor.putFloat("dLon", (float) dLon);
			editor.commit();
		}
	}

	private void ExecSendComment() {

		// A new single-thread executor is made for each send; shutdown lets the queued task finish
		// and then ends the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {

				//Background work here
				try {
					// SendComment returns text beginning "Error" on failure, and the toast below
					// is chosen by that prefix.
					SplashMessage = SendComment();
					Thread.sleep(10);
				} catch (Exception e) {
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						//UI Thread work here
						if (SplashMessage.startsWith("Error")) {
							Toast.makeText(getApplicationContext(), "Error with upload - comment saved until online when it will automatically upload.", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), "Thank you for your feedback!", Toast.LENGTH_LONG).show();
						}
						// The activity closes after either toast, so the form is not kept for a
						// retry.
						finish();
					}
				});
			}
		});
		executor.shutdown();

	}



	/**
	 * It makes a network call, so it runs on the executor thread and not on the main thread.
	 */
	public String SendComment() {

		SoapObject request = new SoapObject(
				"https://www.service.example/",
				"AddComment2");
		request.addProperty("UID", sID);
		request.addProperty("RSNo", sRSNo);

		// Position-only submissions have no text, so they are sent with "New Position"; the field
		// itself is changed.
		if (sComment.length() == 0) {
			sComment = "New Position";
		}
		request.addProperty("Comment", sComment);

		request.addProperty("CommentType", sType);

		// With no fix at click time, the last stored position is sent. Otherwise the averaged
		// position is sent, not the single reading, once position mode has averaged any readings.
		if (dLat == 0) {
			dLat = settings.getFloat("dLat", 0);
			dLon = settings.getFloat("dLon", 0);
			request.addProperty("Lat", String.valueOf(dLat));
			request.addProperty("Lon", String.valueOf(dLon));
		} else {
			request.addProperty("Lat", String.valueOf(TotPoints > 0 ? LatAverage : dLat));
			request.addProperty("Lon", String.valueOf(TotPoints > 0 ? LonAverage : dLon));
		}

		request.addProperty("RSName", sTitle);
		request.addProperty("CodeVersion", String.valueOf(CodeVersion));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// Sets ksoap2 to the encoding conventions of .NET services such as the .asmx endpoint
		// below.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
				"https://www.service.example/WebServiceRS.asmx");

		try {
			androidHttpTransport.call("https://www.service.example/AddComment2", envelope);
			// Any failure, including a response that is not a SoapPrimitive, is caught below and
			// returned as an "Error: " string.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

			return response.toString();

		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}


}
