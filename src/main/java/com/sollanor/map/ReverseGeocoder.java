/*
 * Turns a GeoPoint into a GoogleMTDataAddress. The platform Geocoder's first match supplies the
 * street number, street and suburb text, and the handler then matches that suburb and street
 * against the local database through LocationDAO. An IOException returns an empty address with the
 * exception message in error.
 */
package com.sollanor.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.sollanor.dao.LocationDAO;
import com.sollanor.lib.GoogleMTDataAddress;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class ReverseGeocoder {

	public static GoogleMTDataAddress reverseGeocode(GeoPoint locationPoint, Context context) {
		
		Geocoder geocoder = new Geocoder(context);
		GoogleMTDataAddress address = new GoogleMTDataAddress();
		
		// Converts microdegrees to degrees, so 151209300 becomes 151.2093.
		double lat = locationPoint.getLatitudeE6() / 1E6;
		double lng = locationPoint.getLongitudeE6() / 1E6;
		
		try {
			List<android.location.Address> result = geocoder.getFromLocation(lat, lng, 1);
			GoogleReverseGeocodeHandler handler = new GoogleReverseGeocodeHandler();
			address = handler.getFullAddress(result);
		} catch (IOException e) {
			address.error = e.getMessage();
		}
		
		return address;
	}

	private static class GoogleReverseGeocodeHandler extends DefaultHandler {

		private GoogleMTDataAddress address = new GoogleMTDataAddress();
		
		public GoogleMTDataAddress getFullAddress(List<android.location.Address> result) {
			String suburbName = "";
			String streetName = "";
			String streetNumber = "";
			// This stays the result unless both a street name and a suburb are found below.
			address.googleFullAddress = "Address Not Found";
			
			if (result.size() > 0) {
				// resultAddress should be the first element in the list;
				android.location.Address resultAddress = result.get(0);

				String subThoroughfare = resultAddress.getSubThoroughfare();
				String premises = resultAddress.getPremises();
				if (premises == null) {
					premises = "";
				}
				// The street number is the feature name joined with the premises and trimmed; the
				// sub-thoroughfare fills in only when that is empty. For example, feature null,
				// premises null and subThoroughfare "14" give "14".
				String feature = resultAddress.getFeatureName();
				if (feature != null) {
					streetNumber = feature;
				}

				if (premises != null) {
					streetNumber += " " + premises;
					streetNumber = streetNumber.trim();
				}

				if (streetNumber.trim().length() == 0) {
					if (subThoroughfare != null) {
						streetNumber += " " + subThoroughfare;
					}

					streetNumber = streetNumber.trim();
				}

				streetName = resultAddress.getThoroughfare();
				suburbName = resultAddress.getLocality();
			} 
			
			address.streetNumber = streetNumber;

			// Both parts must be non-empty; the street text then reads like "12 Queen Street", and
			// the full text puts the suburb on a second line.
			if (streetName != null 
					&& streetName.length() > 0
					&& suburbName != null
					&& suburbName.length() > 0) {
				address.googleStreetAddress = address.streetNumber + " " + streetName;
				address.googleStreetAddress = address.googleStreetAddress.trim();
				address.googleSuburbName = suburbName;
				address.googleFullAddress = address.streetNumber + " " + streetName + "\n" + suburbName;
				address.googleFullAddress = address.googleFullAddress.trim();
				
			}
			//try to match against database:
			
			LocationDAO locationDAO = new LocationDAO(null);
			// Runs even when the geocoder found no match, looking up an empty suburb name.
			address.suburb = locationDAO.getSuburb(suburbName);
			
			// Only the street's first word is matched, so "Queen Street" searches for "Queen"; the
			// street is set only when exactly one candidate matches.
			if (address.suburb.suburbID > 0 && streetName != null) {
				String[] temp = streetName.split(" ");
				address.mtdataStreets = locationDAO.getMatchingStreets(address.suburb.suburbID, temp[0]);

				if (address.mtdataStreets.size() == 1)
					address.street = address.mtdataStreets.get(0);
			}

			return address;
		}
	}
}
