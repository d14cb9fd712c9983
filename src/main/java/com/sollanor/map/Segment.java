/*
 * An immutable route-step value whose start point, instruction text and length are fixed by its
 * constructor.
 */
package com.sollanor.map;

import com.google.android.maps.GeoPoint;

/**
 * One step of a route: where it starts, its instruction and its length in metres.
 */
public class Segment {
	private final GeoPoint point;
	private final String instruction;
	private final int length;

	public Segment(GeoPoint point, String instruction, int length) {
		this.point = point;
		this.instruction = instruction;
		this.length = length;
	}
}
