/*
 * Looks up the listener's current point off the UI thread through LocationService, then passes the
 * resulting Address to setCurrentAddress. With no current point, an empty Address is passed.
 */
package com.sollanor.map;

import android.content.Context;
import android.os.AsyncTask;

import com.sollanor.lib.Address;
import com.sollanor.service.LocationService;

public class ReverseGeocodeLookupTask extends AsyncTask<Void, Void, Address> {
    private Address address = new Address();
    private Context context;
    private IMapEventListener caller;

	public ReverseGeocodeLookupTask(IMapEventListener clr) {
        // The listener must also be a Context, or this cast throws ClassCastException.
        this.context = (Context) clr;
        this.caller = clr;
    }

    public void onPreExecute() {
    }

    protected Address doInBackground(Void... params) {
    	address = new Address();
        if (this.caller.getCurrentLocationPoint() != null) {
            // Converts microdegrees to degrees, so -27469800 becomes -27.4698.
            double lat = this.caller.getCurrentLocationPoint().getLatitudeE6() / 1000000.0d;
            double lng = this.caller.getCurrentLocationPoint().getLongitudeE6() / 1000000.0d;
            LocationService service = LocationService.getInstance(this.context);
            this.address = service.getAddressForLatLong(lat, lng);
        }
        return this.address;
    }

    protected void onPostExecute(Address result) {
        this.caller.setCurrentAddress(this.address);
    }

    public void onCancelled() {
    }
}
