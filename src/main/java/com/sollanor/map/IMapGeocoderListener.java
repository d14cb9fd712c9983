/*
 * Supplies the name GeocodeLookupTask looks up and receives its GeoPoint, which may be null.
 */
package com.sollanor.map;

import com.google.android.maps.GeoPoint;

public interface IMapGeocoderListener {
	String getLocationName();
	void setLocationPoint(GeoPoint p);
}
