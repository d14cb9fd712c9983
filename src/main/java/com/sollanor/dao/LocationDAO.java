/*
 * Looks up and maintains suburbs and streets in sys_suburb and sys_street, and resolves free-text
 * addresses against them. Streets are keyed by suburb, street ID and designation ID together, and
 * every lookup and upsert uses all three. The add methods first run a SELECT to test whether the
 * row exists, then either insert or update it, so repeating an add with the same key refreshes the
 * names instead of adding a duplicate row. Single-row lookups return an empty Suburb, Street or
 * Address when nothing matches, and list lookups return empty lists.
 */
package com.sollanor.dao;

import android.content.Context;
import android.database.Cursor;

import com.sollanor.lib.Address;
import com.sollanor.lib.Street;
import com.sollanor.lib.Suburb;

import java.util.ArrayList;

public class LocationDAO extends DatabaseHelper {
	
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	public static LocationDAO _instance;
	
	/**
	 * The Context from the first call builds the object; later calls ignore c.
	 */
	public static LocationDAO getInstance(Context c) {
    	if (_instance == null) _instance = new LocationDAO(c);
    	return _instance;
    }
	
	public LocationDAO(Context context) {
		super(context);
	}
	
	public ArrayList<Object> getSuburbs(String suburbName, String locationType) {
		
		// The trailing % added below makes this a prefix search, so "BEL" matches any name
		// starting with BEL; names come back upper-cased.
		String query = "SELECT suburb_id, UPPER(suburb_name) AS suburb_name FROM sys_suburb WHERE suburb_name LIKE ? ";

		// locationType must not be null because equals is called on it; any value other than
		// "PickUp" returns all suburbs, pick-up or not.
		if (locationType.equals("PickUp")) query += " AND is_pickup_suburb = 1";
		query += " ORDER BY suburb_name";

		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] {suburbName + "%"});
		result.moveToFirst();
		
		ArrayList<Object> suburbs = new ArrayList<Object>(0);
		
		while (!result.isAfterLast()) {
			Suburb suburb = new Suburb(result.getLong(0), result.getString(1));
			suburbs.add(suburb);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return suburbs;

	}
	
	public Suburb getSuburb(String suburbName) {
		
		// Exact match with =, unlike the prefix LIKE in getSuburbs.
		String query = "SELECT suburb_id, UPPER(suburb_name) AS suburb_name FROM sys_suburb WHERE suburb_name = ? ";

		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] {suburbName});
		result.moveToFirst();
		
		// Kept when no row matches; if several match, the loop keeps the last.
		Suburb suburb = new Suburb();
		
		while (!result.isAfterLast()) {
			suburb = new Suburb(result.getLong(0), result.getString(1));
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return suburb;

	}
	
	public void addSuburb(long suburbID, String suburbName, String isPickup) {

		// Existence check that decides between the insert and update below.
		String selectQuery = "Select 1 From sys_suburb WHERE suburb_id = ?";
		String insertQuery = "INSERT INTO sys_suburb (is_pickup_suburb, suburb_id, suburb_name) VALUES(?,?,?)";
		String updateQuery = "UPDATE sys_suburb SET suburb_name = ?, is_pickup_suburb = ? WHERE suburb_id = ?";
		
		openDatabase();
		
		Cursor result = db.rawQuery(selectQuery, new String[] {String.valueOf(suburbID)});
		
		if (result.getCount() == 0) {
			// The insert and update bind their values in different orders, so each array must
			// follow its own statement.
			db.execSQL(insertQuery, new String[] {
				isPickup
				,String.valueOf(suburbID)
				,suburbName
			});
		} else {
			db.execSQL(updateQuery, new String[] {
				suburbName
				,isPickup
				,String.valueOf(suburbID)
			});
		}
		
		result.close();
		db.close();
		
	}
	
	public int removeSuburb(long suburbID) {
		
		openDatabase();
		// The ID is joined into the where clause rather than bound; the return is the number of
		// rows delete removed.
		int rowCount = db.delete("sys_suburb", "suburb_id = " + suburbID, null);
		db.close();
		
		return rowCount;
		
	}
	
	public void addStreet(long suburbID, String streetID, String streetName, String designationID, String designationName) {

		// All three key parts must match for the row to count as existing.
		String selectQuery = "SELECT 1 FROM sys_street WHERE suburb_id = ? AND street_id = ? AND designation_id = ?";
		String insertQuery = "INSERT INTO sys_street (street_id, street_name, designation_id, designation_name, suburb_id) VALUES(?,?,?,?,?)";
		String updateQuery = "UPDATE sys_street SET street_name = ?, designation_name = ? WHERE suburb_id = ? AND street_id = ? AND designation_id = ?";

		openDatabase();
		
		Cursor result = db.rawQuery(selectQuery, new String[] {String.valueOf(suburbID), streetID, designationID});
		if (result.getCount() == 0) {
			db.execSQL(insertQuery, new String[] {
				streetID
				,streetName
				,designationID
				,designationName
				,String.valueOf(suburbID)
			});
		} else {
			db.execSQL(updateQuery, new String[] {
					streetName
					,designationName
					,String.valueOf(suburbID)
					,streetID
					,designationID
			});
		}

		result.close();
		db.close();
		
	}
	
	public int removeStreet(long suburbID, String streetID, String designationID) {
		
		openDatabase();
		int rowCount = db.delete("sys_street", "suburb_id = ? AND street_id = ? AND designation_id = ?", new String[] { String.valueOf(suburbID), streetID, designationID});
		db.close();
		
		return rowCount;

	}
	
	public ArrayList<Object> getStreets(long suburbID) {
		
		// Every street of one suburb, names and designations upper-cased, in name order.
		String query = "SELECT street_id, UPPER(street_name) AS street_name, designation_id, UPPER(designation_name) AS designation_name  FROM sys_street WHERE suburb_id = ? ORDER BY street_name";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] {String.valueOf(suburbID)});
		result.moveToFirst();
		
		ArrayList<Object> streets = new ArrayList<Object>(0);
		
		while (!result.isAfterLast()) {
			Street street = new Street(result.getLong(0), result.getString(1), result.getInt(2), result.getString(3));
			streets.add(street);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return streets;

	}
	
	public ArrayList<Street> getMatchingStreets(long suburbID, String streetName) {
		
		// Exact name match within one suburb; several rows can come back when a name has more than
		// one designation.
		String query = "SELECT street_id, UPPER(street_name) AS street_name, designation_id, UPPER(designation_name) AS designation_name  FROM sys_street WHERE suburb_id = ? AND street_name = ?";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] {String.valueOf(suburbID), streetName});
		result.moveToFirst();
		
		ArrayList<Street> streets = new ArrayList<Street>(0);
		
		while (!result.isAfterLast()) {
			Street street = new Street(result.getLong(0), result.getString(1), result.getInt(2), result.getString(3));
			streets.add(street);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return streets;

	}
	
	public Street getStreet(long suburbID, long streetID, int designationID) {
		
		String query = "SELECT street_id, UPPER(street_name) AS street_name, designation_id, UPPER(designation_name) AS designation_name  FROM sys_street WHERE suburb_id = ? AND street_id = ? AND designation_id = ?";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] {String.valueOf(suburbID), String.valueOf(streetID), String.valueOf(designationID)});
		result.moveToFirst();
		
		ArrayList<Street> streets = new ArrayList<Street>(0);
		
		while (!result.isAfterLast()) {
			Street street = new Street(result.getLong(0), result.getString(1), result.getInt(2), result.getString(3));
			streets.add(street);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		// First row if any, otherwise a blank Street.
		return streets.size() > 0 ? streets.get(0) : new Street();

	}
	
	public Address getSuburbStreetAddress(String suburbID, String streetID, String designationID) {
		
		// The inner join drops streets with no sys_suburb row, so such a street gives an empty
		// Address; only the street and designation names are upper-cased.
		String query = "SELECT sub.suburb_name, UPPER(st.street_name) AS street_name, UPPER(st.designation_name) AS designation_name " +
				"FROM sys_street AS st " +
				"INNER JOIN sys_suburb AS sub ON sub.suburb_id = st.suburb_id " +
				"WHERE st.suburb_id = ? AND st.street_id = ? AND st.designation_id = ?";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] {suburbID, streetID, designationID});
		result.moveToFirst();
		
		ArrayList<Address> addresses = new ArrayList<Address>(0);
		
		while (!result.isAfterLast()) {
			Address address = new Address();
			// The IDs are parsed from the string arguments, not read from the row, so a
			// non-numeric argument throws only once a row has matched.
			address.street.streetID = Long.parseLong(streetID);
			address.street.streetName = result.getString(1);
			address.street.designationID = Integer.parseInt(designationID);
			address.street.designationName = result.getString(2);
			address.suburb.suburbID = Long.parseLong(suburbID);
			address.suburb.suburbName = result.getString(0);
			addresses.add(address);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return addresses.size() > 0 ? addresses.get(0) : new Address();

	}
	
	public Address searchValidAddressPattern(String stringAddress) {
		
		// The given address is the left side of LIKE; with street "A", designation "B" and suburb
		// "C" the pattern is '%A B C%', so the address must contain that exact sequence with
		// single spaces.
		String query = "SELECT  st.suburb_id, sub.suburb_name,  st.street_id, st.street_name,  st.designation_id, st.designation_name " +
				" FROM sys_street st " +
				" JOIN sys_suburb sub ON sub.suburb_id = st.suburb_id " +
				" WHERE ? LIKE ('%' || st.street_name || ' ' || st.designation_name || ' ' || sub.suburb_name || '%') LIMIT 1";
		
		openDatabase();
		
		// Find the first street whose "street designation suburb" text appears in the given address
		Cursor result = db.rawQuery(query, new String[] {stringAddress});
		result.moveToFirst();
		
		ArrayList<Address> addresses = new ArrayList<Address>(0);
		
		while (!result.isAfterLast()) {
			Address address = new Address();
			address.street.streetID = result.getLong(2);
			address.street.streetName = result.getString(3);
			address.street.designationID = result.getInt(4);
			address.street.designationName = result.getString(5);
			address.suburb.suburbID = result.getLong(0);
			address.suburb.suburbName = result.getString(1);
			addresses.add(address);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		// LIMIT 1 returns at most one row; without a match a blank Address comes back.
		return addresses.size() > 0 ? addresses.get(0) : new Address();

	}
	
}
