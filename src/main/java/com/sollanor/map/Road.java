/*
 * A named, coloured route line made of coordinate rows and points; both arrays start empty.
 */
package com.sollanor.map;

public class Road {
	public double[][] mRoute = new double[0][];
	public Point[] mPoints = new Point[0];
	public String mName, mDescription;
	public int mColor, mWidth;
}
