/*
 * Collects search criteria (name, hashtag, my RSs or online, open, closed or any) and a position,
 * then opens SearchResult with them as extras. If it was opened with a non-empty SearchWhere, the
 * MyLat and MyLon passed in are used. Otherwise the current GPS fix is used and saved as the last
 * position. Without a fix it falls back to the position stored under "dLat"/"dLon" in MyPrefs,
 * which rscomment also writes.
 */
package com.jalrovel.ReportStuff;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class rssearch extends Activity {
	
    private Button btnGoSearch;
    Button btnCancelRS;
    TextView RSName;
    TextView RSHashtag;
    TextView LastSearchMessage;
    ImageView TopRS;
	String sName = "";
	String sHashtag = "";
	String sRadioWhere = "";
	String sRadioStatus = "";
	boolean bRSSearchOnline;
	int bPressed = 0;
	String NoneRS = "";
	public static final String thePrefs = "MyPrefs";
	public String sID;
	double dStoredLat = 0;
	double dStoredLon = 0;
	double dLat = 0;
	double dLon = 0;
	final GPSInfo mGPSInfo = new GPSInfo();
	final int REQUESTCODE_RSS_SEARCH = 4;
	String searchwhere = "";
	double dSearchLat = 0;
	double dSearchLon = 0;
	/**
	 * Set when SearchWhere is non-empty; the search then uses the passed-in coordinates instead of
	 * GPS.
	 */
	boolean bFromRS = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rssearch);
		
		getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.colourBack));
		
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			NoneRS = extras.getString("None");
			searchwhere = extras.getString("SearchWhere");
			// Missing keys give 0.0 from getDouble.
			dSearchLat = extras.getDouble("MyLat");
			dSearchLon = extras.getDouble("MyLon");
        }
		
	    SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
		sID = settings.getString("sID", "999");
		// These are only initial values; the Search click reads the preferences again, so a
		// position saved after onCreate is still used.
		dStoredLat = settings.getFloat("dLat", 0);
		dStoredLon = settings.getFloat("dLon", 0);
        
        btnGoSearch = findViewById(R.id.search_go);
        btnCancelRS = findViewById(R.id.search_cancel);
        RSName = findViewById(R.id.RSName);
        RSHashtag = findViewById(R.id.RSHashtag);
        LastSearchMessage = findViewById(R.id.TextViewSearchMessage);
        RadioButton radio_my_RSs = findViewById(R.id.RadioMyRSs);
        RadioButton radioOpen = findViewById(R.id.RadioOpen);
        RadioButton radioClosed = findViewById(R.id.RadioClosed);
        RadioButton radioAny = findViewById(R.id.RadioAny);
        TopRS = findViewById(R.id.logosmall);
		
		// Get the location manager
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Check GPS permissions
	 	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	    		|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Without location permission no fix comes, so the search falls back to the
				// stored position.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPSInfo);
	    }
        
        
		DBAdapter db = new DBAdapter(this);
		db.open();
      		
		// A non-empty SearchWhere is shown as the last-search message and marks the search as
		// launched with its own coordinates.
		if (searchwhere.length() != 0) {
			LastSearchMessage.setText(searchwhere);
			bFromRS = true;
		}
		
		db.close();
		
		TopRS.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Main menu
	    		Intent main = new Intent(rssearch.this, RSMain.class);
	         	startActivity(main);
	         	finish();
	    	}
	    });
        
        btnGoSearch.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
        		sName = RSName.getText().toString();
        		sHashtag = RSHashtag.getText().toString();
        		
        		// Any choice other than "my RSs" searches online.
        		if (radio_my_RSs.isChecked()) {
        			sRadioWhere = "myRSs";
        			bRSSearchOnline = false;
        		} else {
        			sRadioWhere = "online";
        			bRSSearchOnline = true;
        		}
        		
        		if (radioOpen.isChecked()) {
        			sRadioStatus = "Open";
        		} else if (radioClosed.isChecked()) {
        			sRadioStatus = "Closed";
        		} else {
        			sRadioStatus = "Any";
        		}
        		
        		// A value of 0 means no fix yet.
        		dLat = mGPSInfo.GetGPSLat();
        		dLon = mGPSInfo.GetGPSLon();
        		     		
        		// A search launched with its own coordinates skips the fallback and saving, since
        		// dLat and dLon are replaced below.
        		if (!bFromRS) {
            		if (dLat == 0) {
            			SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
            			dStoredLat = settings.getFloat("dLat", 0);
            			dStoredLon = settings.getFloat("dLon", 0);
            			dLat = dStoredLat;
            			dLon = dStoredLon;
            			// If no position was ever stored, 0,0 is passed on and the toast says the
            			// latest reports are fetched.
            			if (dLat == 0) {
            				Toast.makeText(getApplicationContext(), "No GPS - retrieving latest Reports...", Toast.LENGTH_LONG).show();
            			} else {
            				Toast.makeText(getApplicationContext(), "No GPS - using last known position...", Toast.LENGTH_LONG).show();
            			}
            		} else {
            			// Save as last position
               	    	SaveLastPosition();	
            		}
        		}
           		
        		Intent i = new Intent(rssearch.this, SearchResult.class);
        		i.putExtra("RSName", sName);
        		i.putExtra("RSHashtag", sHashtag);
        		i.putExtra("SearchWhere", sRadioWhere);
        		i.putExtra("SearchStatus", sRadioStatus);
        		if (bFromRS) {
        			dLat = dSearchLat;
        			dLon = dSearchLon;
        		}
        		i.putExtra("MyLat", dLat);
        		i.putExtra("MyLon", dLon);
        		i.putExtra("MyID", sID);
        		
        		// The form stays open beneath the results, so going back returns to it.
        		startActivity(i);

        	}
        });
        
        btnCancelRS.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
		
	}
	
	@Override
	protected void onDestroy() {
		// Stops the GPS updates that onCreate requested.
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mGPSInfo);
	}
	
    /**
     * Stores the fix only when latitude is non-zero, rounded to float, under the keys rscomment
     * also uses.
     */
    public void SaveLastPosition() {
 	   // Store last position
 	   if (dLat != 0) {
 		  SharedPreferences settings = getSharedPreferences(thePrefs, MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putFloat("dLat", (float)dLat);
         editor.putFloat("dLon", (float)dLon);
         editor.commit();
 	   }
 	   
    }

}
