/*
 * Holds a car booking and maps it to and from a ksoap2 message of nine indexed properties. Index 6
 * turns car type, wheelchair and passenger options into condition codes, and index 8 carries the
 * pickup and drop-off locations. isValid checks the fields a booking needs and gathers every
 * failure into one message that getError returns.
 */
package com.sollanor.vo;

import com.sollanor.lib.Utilities;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class Booking implements Serializable, KvmSerializable {
	private static final long serialVersionUID = 1L;

	public int _id = 0;
	public long bookingID = 0;
	public String contactName = "";
	public String contactPhone = "";
	public GregorianCalendar puDatetime;
	public Location puLocation = new Location("PickUp");
	public Location destLocation = new Location("DropOff");
	public int noVans = 0;
	public String status = "Undefined";
	public String carNumber = "";
	public String carLatitude = "0";
	public String carLongitude = "0";
	public String pickupLatitude;
	public String pickupLongitude;
	public String distanceToPickup;

	public int oneWheelchair = 0;
	public int twoWheelchairs = 0;
	public int scooter = 0;
	public int anchorPoints = 0;
	public String carType = "Any";

	public int maxi;
	public int wheelchair = 0;
	/**
	 * Starts at 1 and is raised to 3 only by getConditions; nothing here sets it back.
	 */
	public int fleet = 1;
	private int pax = 1;

	private StringBuilder errorMsg = new StringBuilder("");

	@Override
	public int getPropertyCount() {
		return 9;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		// Every index not 0 to 7 falls to Locations, so index 8 and any larger one describe the
		// same property.
		switch (index) {
		case 0:
			info.name = "BookingID";
			info.type = PropertyInfo.LONG_CLASS;
			break;
		case 1:
			info.name = "ContactName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "ContactPhone";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 3:
			info.name = "VehicleNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 4:
			info.name = "VehicleLat";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 5:
			info.name = "VehicleLng";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 6:
			info.name = "Conditions";
			info.type = PropertyInfo.VECTOR_CLASS;
			break;
		case 7:
			info.name = "FleetID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		default:
			info.name = "Locations";
			info.type = PropertyInfo.VECTOR_CLASS;
		}
	}
	


	/**
	 * Builds the condition list and, as a side effect, sets fleet to 3 for any wheelchair, scooter
	 * or more than four passengers. Example: Wagon, one wheelchair and 7 passengers give ["10",
	 * "1", "5"] and fleet 3.
	 */
	public Vector<String> getConditions() {

		Vector<String> conditions = new Vector<String>();

		if (carType.equals("Wagon")) {
			conditions.addElement("10");
		}
		
		if (oneWheelchair == 1 || scooter == 1) {
			conditions.addElement("1");
			fleet = 3;
		}

		if (twoWheelchairs == 1) {
			conditions.addElement("2");
			fleet = 3;
		}

		if (puLocation.pax > 4) {
			fleet = 3;
		}

		// Passenger counts 5 to 11 map to codes 3 to 9; 4 or fewer, or 12 and more, add no code,
		// though any count over 4 still sets fleet 3.
		switch (puLocation.pax) {
		case 5:
			conditions.addElement("3");
			break;
		case 6:
			conditions.addElement("4");
			break;
		case 7:
			conditions.addElement("5");
			break;
		case 8:
			conditions.addElement("6");
			break;
		case 9:
			conditions.addElement("7");
			break;
		case 10:
			conditions.addElement("8");
			break;
		case 11:
			conditions.addElement("9");
			break;
		default:
			break;
		}
		return conditions;
	}

	@Override
	public Object getProperty(int index) {
		Object property = null;
		switch (index) {
		case 0:
			property = bookingID;
			break;
		case 1:
			property = contactName;
			break;
		case 2:
			property = contactPhone;
			break;
		case 3:
			property = carNumber;
			break;
		case 4:
			property = carLatitude;
			break;
		case 5:
			property = carLongitude;
			break;
		case 6:
			// fleet is updated only here, so reading index 7 before index 6 returns the fleet left
			// by an earlier call.
			property = getConditions();
			break;
		case 7:
			property = fleet;
			break;
		default:
			Vector<Location> locations = new Vector<Location>(2);
			// The prefix goes on the object from puLocation.copy(), not on puLocation itself;
			// remark "Gate 2" becomes "Electric Scooter. Gate 2", and an empty remark gives
			// "Electric Scooter.".
			Location puLoc = puLocation.copy();
			if (scooter == 1) {
				puLoc.remark = "Electric Scooter."
						+ (puLoc.remark.length() > 0 ? " " + puLoc.remark : "");
			}
			locations.addElement(puLoc);
			locations.addElement(destLocation);
			property = locations;
		}
		return property;
	}


	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			// Throws NumberFormatException if the value is not a whole number.
			bookingID = Long.parseLong(value.toString());
			break;
		case 1:
			contactName = value.toString();
			break;
		case 2:
			contactPhone = value.toString();
			break;
		case 3:
			carNumber = value.toString();
			break;
		case 4:
			carLatitude = value.toString();
			break;
		case 5:	
			carLongitude = value.toString();
			break;
		case 6:
			Vector<String> conditions = (Vector<String>) value;
			// Only code 10 is read back, setting carType to Wagon; wheelchair, scooter and
			// passenger codes are not restored, and carType is never reset to Any.
			for (String s : conditions) {
				if (s.equals("10")) {
					carType = "Wagon";
				}
			}
			break;
		default:
			Vector<Location> locations = (Vector<Location>) value;
			// Any location whose type is not PickUp, ignoring case, becomes the destination; if
			// several match, the last one wins.
			for (Location loc : locations) {
				if (loc.locationType.equalsIgnoreCase("PickUp")) {
					puLocation = loc;
				} else {
					destLocation = loc;
				}
			}
		}
	}

	public String getError() {
		return errorMsg.toString().trim();
	}

	/**
	 * Clears earlier messages first, so each call reports only the current state. Every failure is
	 * led by a blank line that getError trims off; a blank name and phone give "Contact name
	 * required\n\nContact phone required".
	 */
	public boolean isValid() {
		boolean valid = true;
		errorMsg.setLength(0);

		if (!Utilities.validateNotBlank(contactName)) {
			errorMsg.append("\n\nContact name required");
		}
		if (!Utilities.validateNotBlank(contactPhone)) {
			errorMsg.append("\n\nContact phone required");
		}

		if (!Utilities.validateNotBlank(puLocation.streetNumber)
				|| puLocation.street.streetID <= 0
				|| puLocation.suburb.suburbID <= 0) {
			errorMsg.append("\n\nPickup street number, name and suburb must be provided");
		}

		if (destLocation.suburb.suburbID <= 0) {
			errorMsg.append("\n\nDestination suburb must be provided");
		}

		if (maxi == 1 && puLocation.pax < 5) {
			errorMsg.append("\n\nNumber of passengers must be 5 or more");
		}

		if (wheelchair == 1 && oneWheelchair == 0 && twoWheelchairs == 0
				&& scooter == 0) {
			errorMsg.append("\n\nWheelchair type not specified");
		}

		if (scooter == 1 && anchorPoints == 0) {
			errorMsg.append("\n\nScooter must have anchorage points");
		}

		if (errorMsg.length() != 0) {
			valid = false;
		}

		return valid;
	}
}
