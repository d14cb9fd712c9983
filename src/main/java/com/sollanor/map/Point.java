/*
 * Package-visible holder of a named point's description, icon URL and coordinates.
 */
package com.sollanor.map;

public class Point {
	String mName;
	String mDescription;
	String mIconUrl;
	double mLatitude;
	double mLongitude;
}
