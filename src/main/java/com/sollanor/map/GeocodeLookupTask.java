/*
 * Runs DirectGeocoder off the UI thread for the listener's location name and hands the GeoPoint,
 * which may be null, back through setLocationPoint.
 */
package com.sollanor.map;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;

public class GeocodeLookupTask extends AsyncTask<Void, Void, GeoPoint> {
    /**
     * Must be set before execute, since doInBackground passes it to the Geocoder.
     */
    public Context applicationContext;
    private IMapGeocoderListener caller;
    private GeoPoint p;

    public GeocodeLookupTask(IMapGeocoderListener clr) {
        this.caller = clr;
    }

    public void onPreExecute() {
    }

    protected GeoPoint doInBackground(Void... params) {
        this.p = DirectGeocoder.geocode(this.caller.getLocationName(), this.applicationContext);
        return this.p;
    }

    protected void onPostExecute(GeoPoint result) {
        this.caller.setLocationPoint(this.p);
    }

    public void onCancelled() {
    }
}
