/*
 * Holds the flattened fields for one favourite row and formats the row's address text. It shows
 * the pickup address built by Utilities.getFullAddress, or "Address Not Entered" when that is
 * blank. Then comes "Going to" and the destination suburb, or "As Directed" when there is none.
 */
package com.sollanor.favourite;

import com.sollanor.lib.Utilities;

public class FavouriteListItem {
	
	public String favouriteID = "";
	public String favouriteName = "";
	public String puUnitNumber = "";
	public String puStreetNumber = "";
	public String puStreetName = "";
	public String puDesignationName = "";
	public String puSuburbName = "";
	public String destSuburbName = "";

	public String toString() {
		// Normalises the field itself, so after the first call a null or empty destination is
		// stored as "As Directed".
		destSuburbName = Utilities.replaceNullWithEmptyString(destSuburbName);
		destSuburbName = (destSuburbName.length() == 0 ? "As Directed" : destSuburbName);
		String puAddress = Utilities.getFullAddress(puUnitNumber,
				puStreetNumber, puStreetName, puDesignationName, puSuburbName);
		puAddress = (puAddress.trim().length() == 0 ? "Address Not Entered"
				: puAddress);
		return puAddress + "\nGoing to " + destSuburbName;
	}
}
