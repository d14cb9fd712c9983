/*
 * A serializable address value: its street-only and full text forms are both built by Utilities
 * from its own fields and those of its Street and Suburb.
 */
package com.sollanor.lib;

import java.io.Serializable;

/**
 * An address of the local address book: a street and suburb with the parts the user adds.
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	public Street street = new Street();
	public Suburb suburb = new Suburb();
	public String unitNumber = "";
	public String streetNumber = "";
	/**
	 * A new address starts with this building type instead of an empty string.
	 */
	public String buildingType = "House / Unit";
	public String businessName = "";
	public String error = "";

	public String getStreetAddress() {
		return Utilities.getStreetAddress(unitNumber, streetNumber, street.streetName, street.designationName);
	}

	public String getFullAddress() {
		return Utilities.getFullAddress(unitNumber, streetNumber, street.streetName, street.designationName, suburb.suburbName);
	}

	@Override
	public String toString() {
		return getFullAddress();
	}
}
