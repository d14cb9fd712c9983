/*
 * Reads and writes bookings and saved locations in the app's SQLite database, and turns street and
 * suburb IDs into names by joining the sys_street and sys_suburb tables. Each method opens the
 * database into the db field inherited from DatabaseHelper, runs one statement and closes it
 * before returning, so no connection stays open between calls. Queries walk a Cursor from
 * moveToFirst until isAfterLast and copy columns by position into value objects, so each SELECT
 * list and the getters that read it must change together. getInstance hands out one shared
 * instance, created on first use.
 */
package com.sollanor.dao;

import android.content.Context;
import android.database.Cursor;

import com.sollanor.booking.BookingHistoryItem;
import com.sollanor.booking.LocationListItem;
import com.sollanor.lib.Utilities;
import com.sollanor.vo.Booking;
import com.sollanor.vo.Location;

import java.util.ArrayList;

public class BookingDAO extends DatabaseHelper
{
	/**
	 * Stays null until the first getInstance call.
	 */
	public static BookingDAO _instance = null;
	
	/**
	 * The instance is built only on the first call; the context passed on later calls is ignored.
	 */
	public static BookingDAO getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new BookingDAO(context);
		}
		
		return _instance;
	}

	/**
	 * The constructor is public, so code outside getInstance can still build separate instances;
	 * each construction also resets the shared database folder path from its context.
	 */
	public BookingDAO(Context context) 
	{
		super(context);
	}

	/**
	 * Loads one booking by ID with its pickup and destination locations. The pickup street is
	 * matched on street, designation and suburb together, and the INNER JOINs drop the row when
	 * the pickup street, the pickup suburb or the destination suburb has no lookup row.
	 */
	public Booking getBooking(long bookingID)
	{
		String query = "SELECT b.booking_id, b.contact_name, b.contact_number, " +
				"b.pu_unit_number, b.pu_street_number, b.pu_street_id, b.pu_designation_id, pu_st.street_name, pu_st.designation_name, b.pu_suburb_id, pu_sub.suburb_name, b.pu_building_type, b.pu_business_name, b.pu_remark_text, b.request_type, b.pu_datetime, " +
				"b.dest_unit_number, b.dest_street_number, b.dest_street_id, b.dest_designation_id, '' AS dest_street_name, '' AS dest_designation_name, b.dest_suburb_id, dest_sub.suburb_name, b.dest_building_type, b.dest_business_name, b.dest_remark_text, " +
				"b.car_type, b.status, b.pax, b.one_wheelchair, b.two_wheelchairs, b.scooter " +
				"FROM t_booking AS b " +
				"INNER JOIN sys_street AS pu_st ON pu_st.street_id = b.pu_street_id AND pu_st.designation_id = b.pu_designation_id AND pu_st.suburb_id = b.pu_suburb_id " +
				"INNER JOIN sys_suburb AS pu_sub ON pu_sub.suburb_id = b.pu_suburb_id " +
				"INNER JOIN sys_suburb AS dest_sub ON dest_sub.suburb_id = b.dest_suburb_id " +
				"WHERE booking_id = ? ";
		
		Cursor result;
		Booking booking;
		
		openDatabase();
		result = db.rawQuery(query, new String[] { Long.toString(bookingID) });
		result.moveToFirst();
		
		// When no row matches, this empty Booking is returned, so callers get an object with
		// default field values rather than null.
		booking = new Booking();
		
		// If several rows matched, each pass replaces booking and the last row wins.
		while (!result.isAfterLast())
		{
			booking = new Booking();
			booking.bookingID = result.getLong(0);
			booking.contactName = Utilities.replaceNullWithEmptyString(result.getString(1));
			booking.contactPhone = Utilities.replaceNullWithEmptyString(result.getString(2));
			booking.puLocation.unitNumber = Utilities.replaceNullWithEmptyString(result.getString(3));
			booking.puLocation.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(4));
			booking.puLocation.street.streetID = result.getLong(5);
			booking.puLocation.street.designationID = result.getInt(6);
			booking.puLocation.street.streetName = Utilities.replaceNullWithEmptyString(result.getString(7));
			booking.puLocation.street.designationName = Utilities.replaceNullWithEmptyString(result.getString(8));
			booking.puLocation.suburb.suburbID = result.getInt(9);
			booking.puLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(10));
			booking.puLocation.buildingType = result.getString(11);
			booking.puLocation.businessName = Utilities.replaceNullWithEmptyString(result.getString(12));
			booking.puLocation.remark = Utilities.replaceNullWithEmptyString(result.getString(13));
			// request_type and pu_datetime fill timeMode and expectedTime, the same pairing that
			// createBooking and updateBooking use when writing.
			booking.puLocation.timeMode = result.getString(14);
			booking.puLocation.expectedTime = result.getString(15);
			booking.destLocation.unitNumber = Utilities.replaceNullWithEmptyString(result.getString(16));
			booking.destLocation.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(17));
			booking.destLocation.street.streetID = result.getLong(18);
			booking.destLocation.street.designationID = result.getInt(19);
			// Columns 20 and 21 are empty placeholder strings and are not read, so the destination
			// street and designation names are left unset and the index jumps from 19 to 22.
			booking.destLocation.suburb.suburbID = result.getInt(22);
			booking.destLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(23));
			booking.destLocation.buildingType = result.getString(24);
			booking.destLocation.businessName = Utilities.replaceNullWithEmptyString(result.getString(25));
			booking.destLocation.remark = Utilities.replaceNullWithEmptyString(result.getString(26));
			booking.carType = result.getString(27);
			booking.status = Utilities.replaceNullWithEmptyString(result.getString(28));
			// pax is kept on the pickup location, not on the booking itself.
			booking.puLocation.pax = result.getInt(29);
			booking.oneWheelchair = result.getInt(30);
			booking.twoWheelchairs = result.getInt(31);
			booking.scooter = result.getInt(32);
			
			result.moveToNext();
		}
		
		result.close();
		db.close();

		return booking;
	}
	
	/**
	 * Lists every booking as flat BookingHistoryItem rows of display strings, highest booking_id
	 * first, or an empty list when there are none. It uses the same joins as getBooking, so a
	 * booking whose pickup street or either suburb lacks a lookup row is left out.
	 */
	public ArrayList<BookingHistoryItem> getBookings()
	{
		String query = "SELECT b.booking_id, b.pu_unit_number, b.pu_street_number, pu_st.street_name, pu_st.designation_name, pu_sub.suburb_name, b.request_type, b.pu_datetime, dest_sub.suburb_name, b.status " +
				"FROM t_booking AS b " +
				"INNER JOIN sys_street AS pu_st ON pu_st.street_id = b.pu_street_id AND pu_st.designation_id = b.pu_designation_id AND pu_st.suburb_id = b.pu_suburb_id " +
				"INNER JOIN sys_suburb AS pu_sub ON pu_sub.suburb_id = b.pu_suburb_id " +
				"INNER JOIN sys_suburb AS dest_sub ON dest_sub.suburb_id = b.dest_suburb_id " +
				"ORDER BY b.booking_id DESC ";
		
		Cursor result;
		BookingHistoryItem booking;
		ArrayList<BookingHistoryItem> bookings;
		
		openDatabase();
		result = db.rawQuery(query, null);
		result.moveToFirst();
		
		bookings = new ArrayList<BookingHistoryItem>(0);
		
		while (!result.isAfterLast())
		{
			booking = new BookingHistoryItem();
			// The ID is read as text here, while getBooking reads it as a long.
			booking.bookingID = result.getString(0);
			booking.puUnitNumber = Utilities.replaceNullWithEmptyString(result.getString(1));
			booking.puStreetNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
			booking.puStreetName = Utilities.replaceNullWithEmptyString(result.getString(3));
			booking.puDesignationName = Utilities.replaceNullWithEmptyString(result.getString(4));
			booking.puSuburbName = Utilities.replaceNullWithEmptyString(result.getString(5));
			booking.requestType = result.getString(6);
			booking.puDateTime = result.getString(7);
			booking.destSuburbName = Utilities.replaceNullWithEmptyString(result.getString(8));
			booking.status = Utilities.replaceNullWithEmptyString(result.getString(9));
			bookings.add(booking);
			
			result.moveToNext();
		}
		
		result.close();
		db.close();

		return bookings;
	}
	
	/**
	 * Inserts a booking under the booking_id the caller set. The bind array must follow the column
	 * list order exactly, and numeric fields are turned into strings, so every value binds as
	 * text. Street names are not stored, only their IDs, and reads get the names back through
	 * joins.
	 */
	public void createBooking(Booking booking)
	{
		String query = "INSERT INTO t_booking (booking_id, contact_name, contact_number, pu_unit_number, pu_street_number, pu_street_id, pu_designation_id, pu_suburb_id, pu_building_type, pu_business_name, pu_remark_text, request_type, pu_datetime, dest_unit_number, dest_street_number, dest_street_id, dest_designation_id, dest_suburb_id, dest_building_type, dest_business_name, dest_remark_text, car_type, status, pax, one_wheelchair, two_wheelchairs, scooter ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		openDatabase();
		db.execSQL(query, new String[] { Long.toString(booking.bookingID), booking.contactName, booking.contactPhone, 
				booking.puLocation.unitNumber, booking.puLocation.streetNumber, Long.toString(booking.puLocation.street.streetID), Integer.toString(booking.puLocation.street.designationID), Long.toString(booking.puLocation.suburb.suburbID), booking.puLocation.buildingType, booking.puLocation.businessName, booking.puLocation.remark, booking.puLocation.timeMode, booking.puLocation.expectedTime,
				booking.destLocation.unitNumber, booking.destLocation.streetNumber, Long.toString(booking.destLocation.street.streetID), Integer.toString(booking.destLocation.street.designationID), Long.toString(booking.destLocation.suburb.suburbID), booking.destLocation.buildingType, booking.destLocation.businessName, booking.destLocation.remark,
				booking.carType, booking.status, Integer.toString(booking.puLocation.pax), Integer.toString(booking.oneWheelchair), Integer.toString(booking.twoWheelchairs), Integer.toString(booking.scooter) });
		db.close();
	}
	
	/**
	 * Rewrites every column of the row whose booking_id matches; booking_id is bound last to fill
	 * the WHERE placeholder. If no row has that ID, nothing changes and no error is raised.
	 */
	public void updateBooking(Booking booking)
	{
		String query = "UPDATE t_booking SET contact_name = ?, contact_number = ?, pu_unit_number = ?, pu_street_number = ?, pu_street_id = ?, pu_designation_id = ?, pu_suburb_id = ?, pu_building_type = ?, pu_business_name = ?, pu_remark_text = ?, request_type = ?, pu_datetime = ?, dest_unit_number = ?, dest_street_number = ?, dest_street_id = ?, dest_designation_id = ?, dest_suburb_id = ?, dest_building_type = ?, dest_business_name = ?, dest_remark_text = ?, car_type = ?, status = ?, pax = ?, one_wheelchair = ?, two_wheelchairs = ?, scooter = ? WHERE booking_id = ? ";
		
		openDatabase();
		db.execSQL(query, new String[] { booking.contactName, booking.contactPhone, 
				booking.puLocation.unitNumber, booking.puLocation.streetNumber, Long.toString(booking.puLocation.street.streetID), Integer.toString(booking.puLocation.street.designationID), Long.toString(booking.puLocation.suburb.suburbID), booking.puLocation.buildingType, booking.puLocation.businessName, booking.puLocation.remark, booking.puLocation.timeMode, booking.puLocation.expectedTime,
				booking.destLocation.unitNumber, booking.destLocation.streetNumber, Long.toString(booking.destLocation.street.streetID), Integer.toString(booking.destLocation.street.designationID), Long.toString(booking.destLocation.suburb.suburbID), booking.destLocation.buildingType, booking.destLocation.businessName, booking.destLocation.remark,
				booking.carType, booking.status, Integer.toString(booking.puLocation.pax), Integer.toString(booking.oneWheelchair), Integer.toString(booking.twoWheelchairs), Integer.toString(booking.scooter), Long.toString(booking.bookingID) });
		db.close();
	}
	
	/**
	 * Empties t_booking; saved locations in t_location are untouched.
	 */
	public void deleteBookings()
	{
		String query = "DELETE FROM t_booking";
		
		openDatabase();
		db.execSQL(query);
		db.close();
	}
	
	/**
	 * Looks for an exact match on all five address parts, and only whether a row exists matters
	 * because the selected columns are never read. The LEFT OUTER JOINs keep a location even when
	 * its street or suburb has no lookup row, so this can report true for a location that
	 * getLocations leaves out. An empty unitNumber does not match a stored NULL unit_number, since
	 * = never matches NULL in SQL.
	 */
	public boolean locationExists(String unitNumber, String streetNumber, long streetID, int designationID, long suburbID)
	{
		String query = "SELECT l.building_type, l.business_name, st.street_name, st.designation_name, sub.suburb_name " +
				"FROM t_location AS l " +
				"LEFT OUTER JOIN sys_street AS st ON st.street_id = l.street_id AND st.designation_id = l.designation_id " +
				"LEFT OUTER JOIN sys_suburb AS sub ON sub.suburb_id = l.suburb_id " +
				"WHERE l.unit_number = ? AND l.street_number = ? AND l.street_id = ? AND l.designation_id = ? AND l.suburb_id = ? ";
		
		boolean locationExists;
		Cursor result;
		
		locationExists = false;
		
		openDatabase();
		result = db.rawQuery(query, new String[] { unitNumber, streetNumber, Long.toString(streetID), Integer.toString(designationID), Long.toString(suburbID) });
		result.moveToFirst();
		
		// After moveToFirst, an empty result is already after its last row, so this tests for at
		// least one match.
		if (!result.isAfterLast())
		{
			locationExists = true;
		}
		
		result.close();
		db.close();

		return locationExists;
	}
	
	/**
	 * Stores an address for reuse without checking for duplicates, so a caller that wants one row
	 * per address has to call locationExists first.
	 */
	public void createLocation(Location location)
	{
		String query = "INSERT INTO t_location (building_type, business_name, unit_number, street_number, street_id, designation_id, suburb_id ) VALUES (?,?,?,?,?,?,?)";
		
		openDatabase();
		db.execSQL(query, new String[] { location.buildingType, location.businessName, location.unitNumber, location.streetNumber, Long.toString(location.street.streetID), Integer.toString(location.street.designationID), Long.toString(location.suburb.suburbID) });
		db.close();
	}
	
	/**
	 * Removes every saved location.
	 */
	public void deleteLocations()
	{
		String query = "DELETE FROM t_location";
		
		openDatabase();
		db.execSQL(query);
		db.close();
	}

	/**
	 * Returns saved locations as LocationListItem objects in a list typed as Object, with IDs as
	 * strings. Unlike locationExists, this uses INNER JOINs and the street join also requires the
	 * suburb to match, so a location whose street and suburb pair is missing from sys_street is
	 * dropped. With no ORDER BY, rows come back in whatever order SQLite returns.
	 */
	public ArrayList<Object> getLocations()
	{
		String query = "SELECT l.building_type, l.business_name, l.unit_number, l.street_number, l.street_id, st.street_name, l.designation_id, st.designation_name, l.suburb_id, sub.suburb_name " +
				"FROM t_location AS l " +
				"INNER JOIN sys_street AS st ON st.street_id = l.street_id AND st.designation_id = l.designation_id  AND st.suburb_id = l.suburb_id " +
				"INNER JOIN sys_suburb AS sub ON sub.suburb_id = l.suburb_id ";
		
		Cursor result;
		LocationListItem location;
		ArrayList<Object> locations;
		
		openDatabase();
		result = db.rawQuery(query, null);
		result.moveToFirst();
		
		locations = new ArrayList<Object>(0);
		
		while (!result.isAfterLast())
		{
			location = new LocationListItem();
			location.buildingType = Utilities.replaceNullWithEmptyString(result.getString(0));
			location.businessName = Utilities.replaceNullWithEmptyString(result.getString(1));
			location.unitNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
			location.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(3));
			// ID columns fall back to "0" for NULL, while name columns go through
			// replaceNullWithEmptyString.
			location.streetID = Utilities.replaceNull(result.getString(4), "0");
			location.streetName = Utilities.replaceNullWithEmptyString(result.getString(5));
			location.designationID = Utilities.replaceNull(result.getString(6), "0");
			location.designationName = Utilities.replaceNullWithEmptyString(result.getString(7));
			location.suburbID = Utilities.replaceNull(result.getString(8), "0");
			location.suburbName = Utilities.replaceNullWithEmptyString(result.getString(9));
			locations.add(location);
			
			result.moveToNext();
		}
		
		result.close();
		db.close();

		return locations;
	}
}
