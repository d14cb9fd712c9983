/*
 * Holds a named rank's coordinates and suburb, set through the constructor and kept in public
 * fields.
 */
package com.sollanor.vo;

public class Rank {

	public double latitude = 0.0;
	
	public double longitude = 0.0;
	
	public String rankSuburb = "";
	
	public String rankName = "";
	
	public Rank(double latitude, double longitude, String rankSuburb, String rankName){
		this.latitude = latitude;
		this.longitude = longitude;
		this.rankSuburb = rankSuburb;
		this.rankName = rankName;
	}
}
