/*
 * Carries the inputs for a fare estimate, pickup and destination as coordinates and locations plus
 * day type and night surcharge, and checks that both suburbs are set.
 */
package com.sollanor.vo;

import java.io.Serializable;

public class FareEstimatorData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String puLatitude = "0.0";
	public String puLongitude = "0.0";
	public String destLatitude = "0.0";
	public String destLongitude = "0.0";
	public Location puLocation = new Location("PickUp");
	public Location destLocation = new Location("DropOff");
	public String dayType = "Weekday";
	public boolean nightSurcharge = false;

	private StringBuilder errorMsg = new StringBuilder("");

	/**
	 * Only suburb IDs are checked, so coordinates may stay at their "0.0" defaults. Each message
	 * is led by a blank line that getError trims.
	 */
	public boolean isValid() {
		boolean valid = false;
		errorMsg.setLength(0);

		if (puLocation.suburb.suburbID <= 0) {
			errorMsg.append("\n\nPickup suburb must be provided");
		}

		if (destLocation.suburb.suburbID <= 0) {
			errorMsg.append("\n\nDestination suburb must be provided");
		}

		if (errorMsg.length() == 0) {
			valid = true;
		}

		return valid;
	}

	public String getError() {
		return errorMsg.toString().trim();
	}
}
