/*
 * Holds the latest GPS fix and a readable status line, updated by location callbacks and read back
 * through getters. Until the first fix arrives, position, speed and bearing read 0 and accuracy
 * reads 999.
 */
package com.jalrovel.ReportStuff;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class GPSInfo implements LocationListener {

    double Lat = 0;
    double Lon = 0;
    float mSpeed = 0;
    /**
     * Starts at 999 rather than 0, so a reading taken before any fix never looks precise.
     */
    float mAccuracy = 999;
    float mBearing = 0;
    String StatusLabel = "No GPS info";

    @Override
    public void onLocationChanged(Location location) {
        Lat = location.getLatitude();
        Lon = location.getLongitude();
        mSpeed = location.getSpeed();
        mAccuracy = location.getAccuracy();
        mBearing = location.getBearing();
        // Only a location update puts coordinates into the label; the provider callbacks replace
        // it with a plain state message.
        StatusLabel = "GPS Lat:" + Lat + " Lon:" + Lon;
    }

    @Override
    public void onProviderDisabled(String provider) {
        StatusLabel = "GPS Disabled";
    }

    @Override
    public void onProviderEnabled(String provider) {
        StatusLabel = "GPS Enabled";
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    public String GetGPSStatusLabel(){  return StatusLabel;   }

    /**
     * The primitive field is boxed into a Double on return, so callers can unbox or compare it as
     * a double.
     */
    public Double GetGPSLat(){    return Lat;    }

    public Double GetGPSLon(){    return Lon;    }

    public float  GetSpeed(){    return mSpeed;    }

    public float  GetAccuracy(){    return mAccuracy;    }

    public float  GetBearing(){    return mBearing;    }

}
