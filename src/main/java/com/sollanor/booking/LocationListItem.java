/*
 * Holds one saved location as strings and renders it as a single display line.
 */
package com.sollanor.booking;

import com.sollanor.lib.Utilities;

public class LocationListItem {
	
	public String buildingType, businessName;
	public String unitNumber = "", streetNumber = "", streetID = "0", streetName = "", designationID = "0", designationName = "", suburbID = "0", suburbName = "";
	
	public String toString() {
		// businessName has no default, so it must be set before toString is called; a non-empty
		// name is prefixed with a comma.
		String s = businessName.length() > 0 ? businessName + ", " : "";
		return s + Utilities.getFullAddress(unitNumber, streetNumber, streetName, designationName, suburbName);
	}
}
