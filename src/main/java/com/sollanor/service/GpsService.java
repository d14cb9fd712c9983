/*
 * Gets the device's position for an IGpsCaller that is also an Activity and stores it as a
 * GeoPoint in microdegrees. startService first looks for a recent, accurate last-known fix and
 * reports it at once. Otherwise it registers a listener with the best fine-accuracy provider and
 * reports each new fix. The caller is told through gpsCallComplete and then reads getResult or
 * inError and getError. stopService must follow startService, because it uses the manager and
 * listener that startService creates.
 */
package com.sollanor.service;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import java.util.Calendar;
import java.util.List;

public class GpsService{
	
	/**
	 * Must be an Activity, because startService casts it to reach the location service.
	 */
	private IGpsCaller caller;
	private GeoPoint currentLocationPoint;
	private String error = "";
	private LocationListener locationListener;
	LocationManager locationManager;
	
	public GpsService(IGpsCaller obj)
	{
		caller = obj;
	}
	
	public void startService()
	{
		locationManager = (LocationManager) ((Activity)caller)
            .getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocationListener() {
	      public void onLocationChanged(Location location) {
	    	  // Degrees are multiplied by 1E6 and truncated to int; for example, latitude -33.8688
	    	  // becomes -33868800.
	    	  currentLocationPoint = new GeoPoint(
	  	            (int) (location.getLatitude() * 1E6),
	  	            (int) (location.getLongitude() * 1E6));
	    	  caller.gpsCallComplete();
	
	      }
	
	      // Unregisters itself and records an error; nothing in this class clears error, so
	      // inError stays true for this instance from then on.
	      public void onProviderDisabled(String provider) {
            locationManager.removeUpdates(this); 
			error = "GPS Location Service Disabled";
            caller.gpsCallComplete();
	      }
	
	      public void onProviderEnabled(String provider) {
	      }
	
	      public void onStatusChanged(String provider, int status,
	          Bundle extras) {
	      }
	    };
	
		// Get an initial fix on location
	    Location loc = getBestLastKnownLocation();
	
	    if (loc != null) {
	    	currentLocationPoint = new GeoPoint((int) (loc.getLatitude() * 1E6),
	  	            (int) (loc.getLongitude() * 1E6));
	    	// In this branch no listener is registered, so the caller gets exactly one callback.
	    	caller.gpsCallComplete();
	    	
	    } 
	    else {
		    // Set up the criteria we're interested in:
		    // * Finer accuracy
		    // * Don't care about altitude
		    // * Don't care about bearing
		    // * Don't care about speed
	        Criteria crit = new Criteria();
		    crit.setAccuracy(Criteria.ACCURACY_FINE);
		    crit.setAltitudeRequired(false);
		    crit.setBearingRequired(false);
		    crit.setSpeedRequired(false);
		    
		    String best = locationManager.getBestProvider(crit, false);
	        
	        // Asks for updates at most every 10000 ms with no minimum distance, and every update
	        // calls gpsCallComplete again until stopService.
	        locationManager.requestLocationUpdates(best, 10000, 0, locationListener);
	    }
	 }
	
	/**
	 * Returns the freshest fix from the enabled providers that is less than two minutes old and
	 * has a non-zero accuracy of at most 200, or null if there is none. bestTime starts ten
	 * minutes back, so the two-minute test is what limits age, and a later provider replaces the
	 * current pick only when its fix is newer.
	 */
	private Location getBestLastKnownLocation() {
	    List<String> providers = locationManager.getProviders(true);
	
	    Calendar timeThreshold = Calendar.getInstance();
	    timeThreshold.add(Calendar.MINUTE, -2);
	    Calendar locCal = Calendar.getInstance();
	
	    Location bestLoc = null;
	    Calendar bestTime = Calendar.getInstance();
	    bestTime.add(Calendar.MINUTE, -10);
	    
	    for (String provider : providers) {
	        Location loc = locationManager.getLastKnownLocation(provider);
	        if (loc == null) {
	            // No location from provider.
	            continue;
	        }
	        float accuracy = loc.getAccuracy();
	        locCal.setTimeInMillis(loc.getTime());
	
	        // We need to be pretty close and pretty fresh for this fix.
	        if (locCal.after(timeThreshold) && accuracy != 0.0 && accuracy <= 200 &&
	                locCal.after(bestTime)) {
	            bestLoc = loc;
	            // Cloned because locCal is reused for every provider and would otherwise change
	            // bestTime.
	            bestTime = (Calendar) locCal.clone();
	        }
	    }
	
	    return bestLoc;
	}

	public boolean inError()
	{
		return (error.length() > 0);
	}
	
	public GeoPoint getResult()
	{
		return currentLocationPoint;
	}
	
	public String getError()
	{
		return error;
	}
	
	public void stopService()
	{
		locationManager.removeUpdates(locationListener);
	}
}
