/*
 * Asks the remote service to turn a latitude and longitude into an Address. It uses the same
 * singleton and static _error pattern as the other Remoter subclasses. getAddressForLatLong always
 * returns an Address, so callers must check getError afterwards, because on failure some or all of
 * the fields stay unfilled.
 */
package com.sollanor.service;

import android.content.Context;

import com.sollanor.lib.Address;

public class LocationService extends Remoter {
	
	private static LocationService _instance;
	public static String _error = "";
	
	public LocationService() {
    }

    /**
     * Creates the instance on first use and always rebinds its context to c, which
     * getAuthentication then uses.
     */
    public static LocationService getInstance(Context c)
    {
        if (_instance == null) {
            _instance = new LocationService();
        }
        _instance.context = c;
        return _instance;
    }

    public String getError()
    {
        return _error;
    }

    public Address getAddressForLatLong(double lat, double lon)
    {
        Address address = new Address();
        	String methodBody = getAuthentication() + 
        			"<Longitude>" + lon + "</Longitude>" +
        			"<Latitude>" + lat + "</Latitude>";
            
            try {
                call("GetAddressForLatLong", methodBody);
                
                address.businessName = getVariableValue("place", String.class).toString();
                // An empty place means the address is treated as a house or unit.
                address.buildingType = (address.businessName.length() > 0) ? "Business" : "House / Unit";
                address.streetNumber = getVariableValue("street_number", String.class).toString();
                address.unitNumber = getVariableValue("unit_number", String.class).toString();

                // Requesting Long, and Integer below, makes getVariableValue parse the text; an
                // empty or missing ID throws, and the fields after it stay unset.
                address.suburb.suburbID = (Long)getVariableValue("suburb_id", Long.class);
                address.suburb.suburbName = getVariableValue("suburb_name", String.class).toString();

                address.street.streetID = (Long)getVariableValue("street_id", Long.class);
                address.street.streetName = getVariableValue("street_name", String.class).toString();
                address.street.designationID = (Integer)getVariableValue("designation_id", Integer.class);
                address.street.designationName = getVariableValue("designation_name", String.class).toString();

                _error = getVariableValue("ErrorMessage", String.class).toString();
            }
            catch (Exception ex) {
            	// Any exception, including a number parse failure, replaces the server's message
            	// with this one.
            	_error = "Could not retrieve location address";
            }

        return address;
    }
}
