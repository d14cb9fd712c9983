/*
 * Singleton that moves the local location database forward one version through remote calls.
 * getNextDbVersion asks which version follows the current one, and upgradeToDbVersion downloads
 * that version's suburb and street changes and applies them through LocationDAO. Errors go into
 * one static string that every caller shares, that each call overwrites, and that getError()
 * returns.
 */
package com.sollanor.service;

import android.content.Context;

import com.sollanor.dao.LocationDAO;

public class UpdateDbService extends Remoter {
	private static UpdateDbService _instance;
	public static String _error = "";

	public static UpdateDbService getInstance(Context c) {
		if (_instance == null) {
			_instance = new UpdateDbService();
		}
		// The context is replaced on every call, so the DAO work uses whichever context was passed
		// last.
		_instance.context = c;
		return _instance;
	}

	public String getError() {
		return _error;
	}

	public int getNextDbVersion(String currVersion) {
		int dbVersion = 0;
		String parameterInput = getAuthentication()
				+ "<CurrentVersion>" + currVersion + "</CurrentVersion>";

		try {
			call("GetNextDbVersion", parameterInput);

			// Stays 0 when the call or parsing throws; the error string then holds the connection
			// message.
			dbVersion = (Integer) getVariableValue("DBVersion", Integer.class);
			_error = getVariableValue("ErrorMessage", String.class).toString();
		} catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}

		return dbVersion;
	}

	public void upgradeToDbVersion(String nextVersion) {
		String parameterInput = getAuthentication() + "<DBVersion>"
				+ nextVersion + "</DBVersion>";
		try {
			call("UpgradeToDbVersion", parameterInput);
			String result = getResult();

			// process suburbs
			String[] suburbs = getArrayStringValue(result, "Suburbs", "WSSuburb");
			LocationDAO dao = LocationDAO.getInstance(context);
			// Each suburb row carries a Deleted flag: true removes the suburb by ID, false passes
			// its name and pickup flag to addSuburb. Suburbs are applied before streets.
			if (suburbs.length != 0) {
				for (int i = 0; i < suburbs.length; i++) {						
					long suburbID = (Long) getVariableValue(suburbs[i], "SuburbID", Long.class);
					String suburbName = getVariableValue(suburbs[i], "SuburbName", String.class).toString();
					String isPickup = getVariableValue(suburbs[i], "IsPickupSuburb", String.class).toString();
					boolean deleted = (Boolean) getVariableValue(suburbs[i], "Deleted", Boolean.class);
					if (deleted) {
						dao.removeSuburb(suburbID);
					} else {					
						dao.addSuburb(suburbID, suburbName, isPickup);
					}
				}
			}
			
			String[] streets = getArrayStringValue(result, "Streets", "WSStreet");
			// Streets are removed by suburb, street and designation IDs together.
			if (streets.length != 0) {
				for (int i = 0; i < streets.length; i++) {						
					long suburbID = (Long) getVariableValue(streets[i], "SuburbID", Long.class);
					String streetID = getVariableValue(streets[i], "StreetID", String.class).toString();
					String streetName = getVariableValue(streets[i], "StreetName", String.class).toString();
					String designationID = getVariableValue(streets[i], "DesignationID", String.class).toString();
					String designationName = getVariableValue(streets[i], "DesignationName", String.class).toString();
					boolean deleted = (Boolean) getVariableValue(streets[i], "Deleted", Boolean.class);
					if (deleted) {
						dao.removeStreet(suburbID, streetID, designationID);
					} else {					
						dao.addStreet(suburbID, streetID, streetName, designationID, designationName);
					}
				}
			}			
			// Read only after all rows are applied; an exception on the way stops the loops at
			// that row and replaces the error with the connection message.
			_error = getVariableValue("ErrorMessage", String.class).toString();			
		} catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
	}
}
