/*
 * A serializable suburb ID and name; its text form is the name, with null shown as an empty string
 * through Utilities.
 */
package com.sollanor.lib;

import java.io.Serializable;

public class Suburb implements Serializable {

	private static final long serialVersionUID = 1L;

	public long suburbID;
	public String suburbName = "";

	public Suburb() {
	}

	public Suburb(long suburbID, String suburbName) {
		this.suburbID = suburbID;
		this.suburbName = suburbName;
	}

	@Override
	public String toString() {
		return Utilities.replaceNullWithEmptyString(suburbName);
	}
}
