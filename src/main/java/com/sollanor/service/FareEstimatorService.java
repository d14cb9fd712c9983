/*
 * Fetches fare-calculation parameters, and the route coordinates for a pickup and a destination,
 * from the remote service. Both methods send the authentication block, read values from the result
 * of the inherited call, and report their outcome through the static _error field.
 * getFareEstimatorParams returns a new object or null. getRoute fills in and returns the same
 * FareEstimatorData it was given.
 */
package com.sollanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.sollanor.fareestimator.FareEstimatorParams;
import com.sollanor.vo.FareEstimatorData;

public class FareEstimatorService extends Remoter {
	private static FareEstimatorService _instance = null;
	
	public static String _error = "";
	
	public static FareEstimatorService getInstance(Context context) {
		if (_instance == null) {
			_instance = new FareEstimatorService();
		}
		_instance.context = context;
		return _instance;
	}
	
	public String getError() {
		return _error;
	}

	private static String xmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	/**
	 * Returns null on any failure, including a fee that is missing or not a number, because
	 * Double.parseDouble then throws into the catch.
	 */
	public FareEstimatorParams getFareEstimatorParams() {
		String params = getAuthentication();
		FareEstimatorParams feParams = null;
		
		try {
			call("GetFareEstimatorParams", params);
			String result = getResult();
			
			// The five values are passed by position in this order: booking fee, flagfall, silver
			// service fee, per-km rate, then night surcharge.
			feParams = new FareEstimatorParams(Double.parseDouble(getVariableValue(result, "BookingFee", String.class).toString()),
					Double.parseDouble(getVariableValue(result, "FlagfallFee", String.class).toString()), 
					Double.parseDouble(getVariableValue(result, "SilverServiceFee", String.class).toString()), 
					Double.parseDouble(getVariableValue(result, "KmRate", String.class).toString()), 
					Double.parseDouble(getVariableValue(result, "NightSurchargeRate", String.class).toString()));
			
			_error = getVariableValue("ErrorMessage", String.class).toString();
			
		}catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
		return feParams;
	}
	
	public FareEstimatorData getRoute(FareEstimatorData feData) {
		// Addresses are sent by name rather than by the IDs used for bookings, with pickup first
		// and destination second.
		String params = getAuthentication() +
			"<Points>" +
				"<Address>"+
					"<unit_number>"+ xmlText(feData.puLocation.unitNumber) +"</unit_number>"+
					"<street_number>"+ xmlText(feData.puLocation.streetNumber) +"</street_number>"+
					"<street_name>"+ xmlText(feData.puLocation.street.streetName) +"</street_name>"+
					"<designation_name>"+ xmlText(feData.puLocation.street.designationName) +"</designation_name>"+
					"<suburb_name>"+ xmlText(feData.puLocation.suburb.suburbName) +"</suburb_name>"+
				"</Address>"+
				"<Address>" +
					"<unit_number>"+ xmlText(feData.destLocation.unitNumber) +"</unit_number>"+
					"<street_number>"+ xmlText(feData.destLocation.streetNumber) +"</street_number>"+
					"<street_name>"+ xmlText(feData.destLocation.street.streetName) +"</street_name>"+
					"<designation_name>"+ xmlText(feData.destLocation.street.designationName) +"</designation_name>"+
					"<suburb_name>"+ xmlText(feData.destLocation.suburb.suburbName) +"</suburb_name>"+
				"</Address>"+
			"</Points>";
		
		try {
			call("GetRoute", params);
			String result = getResult();
			
			String[] legs = getArrayStringValue(result, "Legs", "Leg");
			// Each leg overwrites all four coordinates, so the last leg wins: with legs A to B and
			// B to C, pickup gets B's coordinates and destination gets C's. With no legs, the
			// coordinates keep their previous values.
			for(int i = 0; i < legs.length; i++) {
				String s_address = getVariableValue(legs[i], "StartAddress", String.class).toString();
				String e_address = getVariableValue(legs[i], "EndAddress", String.class).toString();
				
				
			 feData.puLatitude = getVariableValue(s_address, "latitude", String.class).toString();
			 feData.puLongitude = getVariableValue(s_address, "longitude", String.class).toString();
			 feData.destLatitude = getVariableValue(e_address, "latitude", String.class).toString();
			 feData.destLongitude = getVariableValue(e_address, "longitude", String.class).toString();
			}
			
			_error = getVariableValue("ErrorMessage", String.class).toString();
			
		}catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
		return feData;
	}
}
