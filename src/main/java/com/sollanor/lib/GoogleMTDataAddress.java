/*
 * Address subtype that holds MTData street candidates alongside Google's address texts.
 */
package com.sollanor.lib;

import java.util.ArrayList;

/*
 * contains MTData & Google data
 *
 */

public class GoogleMTDataAddress extends Address {

	/**
	 * Starts as an empty list, not null.
	 */
	public ArrayList<Street> mtdataStreets = new ArrayList<Street>();
	
	/**
	 * The Google texts start empty rather than null.
	 */
	public String googleFullAddress = "";
	public String googleStreetAddress = "";
	public String googleSuburbName = "";
	
	private static final long serialVersionUID = 2L;
}
