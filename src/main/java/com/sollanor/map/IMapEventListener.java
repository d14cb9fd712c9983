/*
 * Implemented by callers of ReverseGeocodeLookupTask, which reads their point and hands them the
 * address.
 */
package com.sollanor.map;

import com.sollanor.lib.Address;
import com.google.android.maps.GeoPoint;

public interface IMapEventListener {
	GeoPoint getCurrentLocationPoint();
	void setCurrentAddress(Address currentAddress);
	void setCurrentLocationPoint(GeoPoint p);
}
