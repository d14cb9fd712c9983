/*
 * Reads, lists, inserts, updates and deletes saved trips in the t_favourite table, each trip
 * holding a pick-up and a destination location. Every method calls openDatabase before it uses the
 * inherited db handle and closes db before it returns, so no connection stays open between calls.
 * Reads join sys_street and sys_suburb to turn stored IDs into display names, using outer joins so
 * a favourite whose IDs match no lookup row is still returned. getFavourite fills a complete
 * Favourite for editing, while getFavourites returns lighter FavouriteListItem rows for a list.
 */
package com.sollanor.dao;

import android.content.Context;
import android.database.Cursor;

import com.sollanor.favourite.FavouriteListItem;
import com.sollanor.lib.Utilities;
import com.sollanor.vo.Favourite;

import java.util.ArrayList;

public class FavouriteDAO extends DatabaseHelper {
	
	/**
	 * Shared instance, created lazily by getInstance and reused by callers that go through it.
	 */
	public static FavouriteDAO _instance;
	
	/**
	 * Only the Context passed on the first call is used; later calls return the existing object
	 * and ignore c.
	 */
	public static FavouriteDAO getInstance(Context c) {
    	if (_instance == null) _instance = new FavouriteDAO(c);
    	return _instance;
    }
	
	public FavouriteDAO(Context context) {
		super(context);
	}
	
	public Favourite getFavourite(String favouriteID) {
		
		// The street join matches on street, designation and suburb together, because one street
		// ID is looked up per suburb and designation; for example pu_street_id 5, designation 2
		// and suburb 9 match only the sys_street row holding all three values.
		String query =
			"SELECT f.favourite_id, f.favourite_name, f.pu_unit_number, f.pu_street_number, " +
			"f.pu_street_id, f.pu_designation_id, pu_st.street_name, pu_st.designation_name, " +
			"f.pu_suburb_id, pu_sub.suburb_name, f.pu_building_type, f.pu_business_name, f.pu_remark_text, " +
			"f.dest_unit_number, f.dest_street_number, f.dest_street_id, " +
			"f.dest_designation_id, '' AS dest_street_name, '' AS dest_designation_name, f.dest_suburb_id, " +
			"dest_sub.suburb_name, f.dest_building_type, f.dest_business_name, f.dest_remark_text, f.car_type " +
			
			"FROM t_favourite AS f " +			
			"LEFT OUTER JOIN sys_street AS pu_st ON pu_st.street_id = f.pu_street_id AND " +
			"pu_st.designation_id = f.pu_designation_id AND pu_st.suburb_id = f.pu_suburb_id " +
			"LEFT OUTER JOIN sys_suburb AS pu_sub ON pu_sub.suburb_id = f.pu_suburb_id " +
			"LEFT OUTER JOIN sys_suburb AS dest_sub ON dest_sub.suburb_id = f.dest_suburb_id " +
			"WHERE f.favourite_id = ? ";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query,  new String[] {favouriteID});
		// On an empty cursor moveToFirst leaves it past the end, so the loop below never runs.
		result.moveToFirst();
		
		// Returned as is when no row matches, so callers get an empty Favourite rather than null.
		Favourite favourite = new Favourite();
		
		while (!result.isAfterLast()) {
			// A fresh object per row means that if several rows matched, the last one is returned.
			favourite = new Favourite();
			favourite.favouriteID = result.getLong(0);
			favourite.favouriteName = result.getString(1);
			// Text columns that can be null, including names left null by an unmatched outer join,
			// go through replaceNullWithEmptyString before reaching the object.
			favourite.puLocation.unitNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
			favourite.puLocation.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(3));
			favourite.puLocation.street.streetID = result.getLong(4);
			favourite.puLocation.street.designationID = result.getInt(5);
			favourite.puLocation.street.streetName = Utilities.replaceNullWithEmptyString(result.getString(6));
			favourite.puLocation.street.designationName = Utilities.replaceNullWithEmptyString(result.getString(7));
			favourite.puLocation.suburb.suburbID = result.getInt(8);
			favourite.puLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(9));
			favourite.puLocation.buildingType = result.getString(10);
			favourite.puLocation.businessName = Utilities.replaceNullWithEmptyString(result.getString(11));
			favourite.puLocation.remark = Utilities.replaceNullWithEmptyString(result.getString(12));
			favourite.destLocation.unitNumber = Utilities.replaceNullWithEmptyString(result.getString(13));
			favourite.destLocation.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(14));
			favourite.destLocation.street.streetID = result.getLong(15);
			favourite.destLocation.street.designationID = result.getInt(16);
			// Indexes 17 and 18 are the literal empty dest street and designation name columns of
			// the SELECT and are not read, so the destination suburb ID sits at index 19.
			favourite.destLocation.suburb.suburbID = result.getInt(19);
			favourite.destLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(20));
			favourite.destLocation.buildingType = result.getString(21);
			favourite.destLocation.businessName = Utilities.replaceNullWithEmptyString(result.getString(22));
			favourite.destLocation.remark = Utilities.replaceNullWithEmptyString(result.getString(23));
			favourite.carType = result.getString(24);
			result.moveToNext();
		}
		// The cursor is closed before the database it reads from.
		result.close();
		db.close();
		
		return favourite;

	}
	
	public ArrayList<FavouriteListItem> getFavourites() {
		
		// Same joins as getFavourite, but only the columns a list row shows; with no WHERE clause
		// every favourite is returned.
		String query =
			"SELECT f.favourite_id, f.favourite_name, f.pu_unit_number, f.pu_street_number, " +
			"pu_st.street_name, pu_st.designation_name, pu_sub.suburb_name, dest_sub.suburb_name " +
			
			"FROM t_favourite AS f " +			
			"LEFT OUTER JOIN sys_street AS pu_st ON pu_st.street_id = f.pu_street_id AND " +
			"pu_st.designation_id = f.pu_designation_id AND pu_st.suburb_id = f.pu_suburb_id " +
			"LEFT OUTER JOIN sys_suburb AS pu_sub ON pu_sub.suburb_id = f.pu_suburb_id " +
			"LEFT OUTER JOIN sys_suburb AS dest_sub ON dest_sub.suburb_id = f.dest_suburb_id ";
			
		openDatabase();
		
		Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		
		// Starts empty, so a table with no favourites yields an empty list, not null.
		ArrayList<FavouriteListItem> favourites = new ArrayList<FavouriteListItem>(0);
		
		while (!result.isAfterLast()) {
			FavouriteListItem favourite = new FavouriteListItem();
			// Read as a string here, while getFavourite reads the same column with getLong.
			favourite.favouriteID = result.getString(0);
			favourite.favouriteName = result.getString(1);
			favourite.puUnitNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
			favourite.puStreetNumber = Utilities.replaceNullWithEmptyString(result.getString(3));
			favourite.puStreetName = Utilities.replaceNullWithEmptyString(result.getString(4));
			favourite.puDesignationName = Utilities.replaceNullWithEmptyString(result.getString(5));
			favourite.puSuburbName = Utilities.replaceNullWithEmptyString(result.getString(6));
			favourite.destSuburbName = Utilities.replaceNullWithEmptyString(result.getString(7));
			favourites.add(favourite);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return favourites;

	}
	
	public void createFavourite(Favourite favourite) {
		// Nineteen columns match the nineteen placeholders below, grouped five rows of three plus
		// one of four.
		String query = "INSERT INTO t_favourite (" +
				"favourite_id, " +
				"favourite_name, " +
				"pu_unit_number, " +
				"pu_street_number, " +
				"pu_street_id, " +
				"pu_designation_id, " +
				"pu_suburb_id, " +
				"pu_building_type, " +
				"pu_business_name, " +
				"pu_remark_text, " +
				"dest_unit_number, " +
				"dest_street_number, " +
				"dest_street_id, " +
				"dest_designation_id, " +
				"dest_suburb_id, " +
				"dest_building_type, " +
				"dest_business_name, " +
				"dest_remark_text, " +
				"car_type " +
				
				") VALUES (" +
						
				"?,?,?," +
				"?,?,?," +
				"?,?,?," +
				"?,?,?," +
				"?,?,?," +
				"?,?,?,?" +
				")";
		
		openDatabase();
		// Bind values must follow the column list order exactly; numeric IDs are turned into
		// strings because the bind array is String[].
		db.execSQL(query, new String[] {
				Long.toString(favourite.favouriteID),
				favourite.favouriteName,
				favourite.puLocation.unitNumber,
				favourite.puLocation.streetNumber,
				Long.toString(favourite.puLocation.street.streetID),
				Integer.toString(favourite.puLocation.street.designationID),
				Long.toString(favourite.puLocation.suburb.suburbID),
				favourite.puLocation.buildingType,
				favourite.puLocation.businessName,
				favourite.puLocation.remark,
				favourite.destLocation.unitNumber,
				favourite.destLocation.streetNumber,
				Long.toString(favourite.destLocation.street.streetID),
				Integer.toString(favourite.destLocation.street.designationID),
				Long.toString(favourite.destLocation.suburb.suburbID),
				favourite.destLocation.buildingType,
				favourite.destLocation.businessName,
				favourite.destLocation.remark,
				favourite.carType
		});
		db.close();
		
	}
	
	public void updateFavourite(Favourite favourite) {
		
		// Eighteen SET placeholders come first and the favourite ID fills the last placeholder in
		// the WHERE clause.
		String query = "UPDATE t_favourite SET " +
				"favourite_name = ?, " +
				"pu_unit_number = ?, " +
				"pu_street_number = ?, " +
				"pu_street_id = ?, " +
				"pu_designation_id = ?, " +
				"pu_suburb_id = ?, " +
				"pu_building_type = ?, " +
				"pu_business_name = ?, " +
				"pu_remark_text = ?, " +
				"dest_unit_number = ?, " +
				"dest_street_number = ?, " +
				"dest_street_id = ?, " +
				"dest_designation_id = ?, " +
				"dest_suburb_id = ?, " +
				"dest_building_type = ?, " +
				"dest_business_name = ?, " +
				"dest_remark_text = ?, " +
				"car_type = ?" +
				
				"WHERE favourite_id = ? ";
				
		openDatabase();
		// The ID is bound last to match the WHERE placeholder; a favourite whose ID has no row
		// changes nothing.
		db.execSQL(query, new String[] {
				favourite.favouriteName,
				favourite.puLocation.unitNumber,
				favourite.puLocation.streetNumber,
				Long.toString(favourite.puLocation.street.streetID),
				Integer.toString(favourite.puLocation.street.designationID),
				Long.toString(favourite.puLocation.suburb.suburbID),
				favourite.puLocation.buildingType,
				favourite.puLocation.businessName,
				favourite.puLocation.remark,
				favourite.destLocation.unitNumber,
				favourite.destLocation.streetNumber,
				Long.toString(favourite.destLocation.street.streetID),
				Integer.toString(favourite.destLocation.street.designationID),
				Long.toString(favourite.destLocation.suburb.suburbID),
				favourite.destLocation.buildingType,
				favourite.destLocation.businessName,
				favourite.destLocation.remark,
				favourite.carType,
				Long.toString(favourite.favouriteID)
		});
		db.close();
		
	}
	
	public void deleteFavourites() {
		
		// No WHERE clause, so every favourite is removed.
		String query = "DELETE FROM t_favourite";
		
		openDatabase();
		db.execSQL(query);
		db.close();
		
	}
	
	public void deleteFavourite(String favouriteID) {

		// The ID is bound as a parameter, so a value with no matching row deletes nothing.
		String query = "DELETE FROM t_favourite WHERE favourite_id = ?";
		
		openDatabase();
		db.execSQL(query, new String[] {favouriteID});
		db.close();
		
	}

}
