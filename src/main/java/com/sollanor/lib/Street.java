/*
 * A serializable street row, a street ID and name paired with a designation ID and name, whose
 * list text shows null names as empty.
 */
package com.sollanor.lib;

import java.io.Serializable;

/**
 * A street of the address book: the same street ID can stand in several suburbs and with several
 * designations (ST, RD, ...).
 */
public class Street implements Serializable {

	private static final long serialVersionUID = 1L;

	public long streetID;
	public String streetName = "";
	public int designationID;
	public String designationName = "";

	public Street() {
	}

	public Street(long streetID, String streetName, int designationID, String designationName) {
		this.streetID = streetID;
		this.streetName = streetName;
		this.designationID = designationID;
		this.designationName = designationName;
	}

	/**
	 * What the street list shows, for example "MAIN ST".
	 */
	@Override
	public String toString() {
		// trim drops the joining space when one part is empty, so a street without a designation
		// shows just its name.
		return (Utilities.replaceNullWithEmptyString(streetName) + " " + Utilities.replaceNullWithEmptyString(designationName)).trim();
	}
}
