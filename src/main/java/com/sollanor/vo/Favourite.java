/*
 * Stores a saved trip template: a name, pickup and destination, contact details and car type. It
 * maps the template to and from a ksoap2 message of six indexed properties, validates it, and
 * turns it into a new Booking with toBooking.
 */
package com.sollanor.vo;

import com.sollanor.lib.Utilities;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class Favourite implements Serializable, KvmSerializable {
	private static final long serialVersionUID = 1L;
	
	public int _id = 0;
	public long favouriteID = 0;
	public String favouriteName = "";
	public String contactName = "";
	public String contactPhone = "";
	public Location puLocation = new Location("PickUp");
	public Location destLocation = new Location("DropOff");
	public int noVans = 0;
	public String carType = "Any";

	private StringBuilder errorMsg = new StringBuilder("");
	
	@Override
	public int getPropertyCount() {
		return 6;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		// Index 5 and any larger one fall to Locations.
		switch (index) {
		case 0:
			info.name = "FavouriteID";
			info.type = PropertyInfo.LONG_CLASS;
			break;
		case 1:
			info.name = "FavouriteName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "ContactName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 3:
			info.name = "ContactPhone";
			info.type = PropertyInfo.STRING_CLASS;
			break;			
		case 4:
			info.name = "Conditions";
			info.type = PropertyInfo.VECTOR_CLASS;
			break;
		default:
			info.name = "Locations";
			info.type = PropertyInfo.VECTOR_CLASS;
		}
	}

	@Override
	public Object getProperty(int index) {
		Object property = null;
		switch (index) {
		case 0:
			property = favouriteID;
			break;
		case 1:
			property = favouriteName;
			break;
		case 2:
			property = contactName;
			break;
		case 3:
			property = contactPhone;
			break;
		case 4:
			// Only the Wagon car type is encoded, as code 10; any other car type sends an empty
			// vector.
			Vector<String> conditions = new Vector<String>();
			if (carType.equals("Wagon")) {
				conditions.addElement("10");
			}
			property = conditions;			
			break;
		default:
			Vector<Location> locations = new Vector<Location>(2);
			// Unlike Booking, the stored pickup object itself is sent, with no scooter remark.
			locations.addElement(puLocation);
			locations.addElement(destLocation);
			property = locations;
		}
		return property;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			favouriteID = Long.parseLong(value.toString());
			break;
		case 1:
			favouriteName = value.toString();
			break;
		case 2:
			contactName = value.toString();
			break;
		case 3:
			contactPhone = value.toString();
			break;
		case 4:
			// Code 10 sets Wagon; carType is never reset to Any, so an earlier Wagon stays even
			// when the vector lacks code 10.
			Vector<String> conditions = (Vector<String>) value;
			for (String s : conditions) {
				if (s.equals("10")) {
					carType = "Wagon";
				}
			}
			break;
		default:
			Vector<Location> locations = (Vector<Location>) value;
			for (Location loc : locations) {
				// A type other than PickUp, ignoring case, becomes the destination; when several
				// match, the last one wins.
				if (loc.locationType.equalsIgnoreCase("PickUp")) {
					puLocation = loc;
				} else {
					destLocation = loc;
				}
			}
		}
	}
	
	/**
	 * Requires a name and a full pickup address; the destination is not checked here, though
	 * Booking.isValid requires its suburb.
	 */
	public boolean isValid() {
		boolean valid = false;
		errorMsg.setLength(0);

		if (!Utilities.validateNotBlank(favouriteName)) {
			errorMsg.append("\n\nFavourite name required");
		}

		if (!Utilities.validateNotBlank(puLocation.streetNumber)
				|| puLocation.street.streetID <= 0
				|| puLocation.suburb.suburbID <= 0) {
			errorMsg.append("\n\nPickup street number, name and suburb must be provided");
		}

		if (errorMsg.length() == 0) {
			valid = true;
		}

		return valid;
	}

	public String getError() {
		return errorMsg.toString().trim();
	}
	/**
	 * The booking shares this favourite's Location objects, so edits to its pickup or destination
	 * also change the favourite. Wheelchair and scooter options keep Booking's defaults, and
	 * bookingID stays 0.
	 */
	public Booking toBooking() {
		Booking booking = new Booking();
		booking.contactName = contactName;
		booking.contactPhone = contactPhone;
		booking.puLocation = puLocation;
		booking.destLocation = destLocation;
		booking.carType = carType;
		booking.noVans = noVans;
		return booking;
	}
}
