/*
 * Holds one booking stop (its type, customer details, passenger count, remark, time and time mode)
 * on top of an inherited address, and exposes it to ksoap2 as fourteen indexed properties. The
 * factory methods and copy create an instance through the constructor's defaults and then
 * overwrite fields. getProperty, getPropertyInfo and setProperty must keep the same index order, 0
 * to 13, so each index names, reads and writes the same field.
 */
package com.sollanor.vo;

import com.sollanor.lib.Address;
import com.sollanor.lib.Utilities;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class Location extends Address implements KvmSerializable {

	private static final long serialVersionUID = 1L;

	public String locationType;

	public String customerName;

	public String customerPhone;

	public int pax;

	public String remark;

	public String expectedTime;

	public String timeMode;

	/**
	 * Sets defaults for every field this class declares; locationType must not be null because
	 * equalsIgnoreCase is called on it. The match ignores case, so "pickup" gives NextAvailable
	 * while any other type, such as "DropOff", gives None.
	 */
	public Location(String locationType) {
		this.locationType = locationType;
		customerName = "";
		customerPhone = "";
		pax = 1;
		remark = "";

		expectedTime = Utilities.DEFAULT_DATETIME_WEBSERVICE_FORMAT;

		if (this.locationType.equalsIgnoreCase("PickUp"))
			timeMode = "NextAvailable";
		else
			timeMode = "None";
	}

	/**
	 * Takes street, suburb and the four address details from a, while the customer fields, pax and
	 * times keep the constructor defaults. The street and suburb references are shared with a, not
	 * duplicated.
	 */
	public static Location fromAddress(Address a, String locationType) {
		Location l = new Location(locationType);
		l.street = a.street;

		l.suburb = a.suburb;

		l.unitNumber = a.unitNumber;
		l.streetNumber = a.streetNumber;
		l.buildingType = a.buildingType;
		l.businessName = a.businessName;

		return l;
	}

	/**
	 * Only street and suburb come from a here; the four detail strings come from the arguments
	 * instead.
	 */
	public static Location fromAddress(Address a, String locationType,
			String unitNumber, String streetNumber, String buildingType,
			String businessName) {
		Location l = new Location(locationType);
		l.street = a.street;

		l.suburb = a.suburb;
		l.unitNumber = unitNumber;
		l.streetNumber = streetNumber;
		l.buildingType = buildingType;
		l.businessName = businessName;

		return l;
	}

	/**
	 * The constructor resets timeMode from the type, but every field is then overwritten, so the
	 * copy matches this one. Street and suburb objects are shared, so setting index 11, 12 or 13
	 * on either instance changes both.
	 */
	public Location copy() {
		Location returnObj = new Location(locationType);
		returnObj.customerName = customerName;
		returnObj.customerPhone = customerPhone;
		returnObj.pax = pax;
		returnObj.remark = remark;
		returnObj.expectedTime = expectedTime;
		returnObj.timeMode = timeMode;

		returnObj.street = street;

		returnObj.suburb = suburb;

		returnObj.unitNumber = unitNumber;
		returnObj.streetNumber = streetNumber;
		returnObj.buildingType = buildingType;
		returnObj.businessName = businessName;

		return returnObj;

	}

	@Override
	public Object getProperty(int index) {
		Object returnObj = null;
		switch (index) {
		case 0:
			returnObj = this.locationType;
			break;
		case 1:
			returnObj = this.customerName;
			break;
		case 2:
			returnObj = this.customerPhone;
			break;
		case 3:
			returnObj = this.pax;
			break;
		case 4:
			returnObj = this.remark;
			break;
		case 5:
			returnObj = this.expectedTime;
			break;
		case 6:
			returnObj = this.timeMode;
			break;
		case 7:
			// Sends a flag, not the text: "House / Unit" gives "1", and any other value, such as
			// "Business", gives "0". A null buildingType throws here.
			if (buildingType.equals("House / Unit"))
				returnObj = "1";
			else
				returnObj = "0";
			break;
		case 8:
			returnObj = this.businessName;
			break;
		case 9:
			returnObj = this.unitNumber;
			break;
		case 10:
			returnObj = this.streetNumber;
			break;
		case 11:
			returnObj = this.street.streetID;
			break;
		case 12:
			returnObj = this.street.designationID;
			break;
		// Index 13, and any other index not listed, reads the suburb ID.
		default:
			returnObj = this.suburb.suburbID;
			break;
		}

		return returnObj;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of indices, 0 to 13, that the three switches handle.
		return 14;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable table,
			PropertyInfo info) {
		switch (index) {
		case 0:
			info.name = "LocationType";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 1:
			info.name = "CustomerName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "CustomerPhone";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 3:
			info.name = "Pax";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 4:
			info.name = "Remark";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 5:
			// The wire name for expectedTime is PickupTime, whatever the location type.
			info.name = "PickupTime";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 6:
			info.name = "TimeMode";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 7:
			info.name = "BuildingType";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 8:
			info.name = "Place";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 9:
			info.name = "UnitNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 10:
			info.name = "StreetNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 11:
			info.name = "StreetID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 12:
			info.name = "DesignationID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		// Any index above 12 is described as SuburbID, matching getProperty and setProperty.
		default:
			info.name = "SuburbID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		}
	}

	@Override
	public void setProperty(int index, Object obj) {

		switch (index) {
		case 0:
			this.locationType = obj.toString();
			break;
		case 1:
			this.customerName = obj.toString();
			break;
		case 2:
			this.customerPhone = obj.toString();
			break;
		case 3:
			// Indices 3, 11, 12 and 13 parse the value's text, so a non-integer string throws
			// NumberFormatException.
			this.pax = Integer.parseInt(obj.toString());
			break;
		case 4:
			this.remark = obj.toString();
			break;
		case 5:
			this.expectedTime = obj.toString();
			break;
		case 6:
			this.timeMode = obj.toString();
			break;
		case 7:
			// Reverses the flag from getProperty: "1" becomes "House / Unit" and anything else
			// becomes "Business", so no other original text is restored.
			this.buildingType = obj.toString().equals("1") ? "House / Unit" : "Business";
			break;
		case 8:
			this.businessName = obj.toString();
			break;
		case 9:
			this.unitNumber = obj.toString();
			break;
		case 10:
			this.streetNumber = obj.toString();
			break;
		case 11:
			this.street.streetID = Integer.parseInt(obj.toString());
			break;
		case 12:
			this.street.designationID = Integer.parseInt(obj.toString());
			break;
		default:
			this.suburb.suburbID = Integer.parseInt(obj.toString());
			break;
		}
	}

}
