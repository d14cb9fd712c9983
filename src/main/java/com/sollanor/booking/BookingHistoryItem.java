/*
 * Plain holder for one booking in the history list, whose toString builds the two-line text shown
 * under the booking ID: the pickup address from Utilities.getFullAddress followed by the
 * destination suburb.
 */
package com.sollanor.booking;

import com.sollanor.lib.Utilities;

public class BookingHistoryItem {
	public String bookingID = "";
	public String puUnitNumber = "";
	public String puStreetNumber = "";
	public String puStreetName = "";
	public String puDesignationName = "";
	public String puSuburbName = "";
	public String requestType = "";
	public String puDateTime = "";
	public String destSuburbName = "";
	public String status = "";
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(Utilities.getFullAddress(puUnitNumber, puStreetNumber, puStreetName, puDesignationName, puSuburbName));
		b.append("\nGoing to ");
		b.append(destSuburbName);
		
		return b.toString();
	}
}
