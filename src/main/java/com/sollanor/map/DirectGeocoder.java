/*
 * Resolves a place name to the platform Geocoder's first match and turns it into a GeoPoint in
 * microdegrees. If there is no match, or an IOException occurs (its stack trace is printed), the
 * result is null.
 */
package com.sollanor.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class DirectGeocoder {

	public static GeoPoint geocode(String locationName, Context context) {
		GeoPoint p = null;
		Geocoder geocoder = new Geocoder(context);

		try {
			// Asks for at most one result.
			List<android.location.Address> result = geocoder.getFromLocationName(locationName, 1);
			GoogleGeocodeHandler handler = new GoogleGeocodeHandler();
			p = handler.getGeoPoint(result);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return p;
	}

	private static class GoogleGeocodeHandler extends DefaultHandler {
		public GeoPoint getGeoPoint(List<android.location.Address> result) {
			GeoPoint p;
			int latitude;
			int longitude;
			// An empty result list gives null, which geocode passes on unchanged.
			if (result.size() > 0) {
				// resultAddress should be the first element in the list;
				android.location.Address resultAddress = result.get(0);

				double lat = resultAddress.getLatitude();
				double lng = resultAddress.getLongitude();

				// Scales degrees by a million and truncates toward zero, so -27.4698 becomes
				// -27469800.
				latitude = (int) (lat * 1E6);
				longitude = (int) (lng * 1E6);

				p = new GeoPoint(latitude, longitude);

			} else {
				p = null;
			}

			return p;
		}
	}



}
