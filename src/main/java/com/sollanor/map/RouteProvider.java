/*
 * Builds a Directions request URL from two coordinates and a travel mode, and turns a reply stream
 * into a Route through JsonRouteParser.
 */
package com.sollanor.map;

import java.io.InputStream;

public class RouteProvider {

	/**
	 * Directions request for the two points, in degrees. The service base comes from the system
	 * property sollanor.directions.url, the Google Directions JSON service by default.
	 */
	public static String getUrl(double fromLat, double fromLng, double toLat, double toLng, boolean walking) {
		String base = System.getProperty("sollanor.directions.url", "https://maps.googleapis.com/maps/api/directions/json");
		// Coordinates are appended with Java's double text; for example -27.5 and 153.0 give
		// origin=-27.5,153.0.
		return base + "?origin=" + fromLat + "," + fromLng
				+ "&destination=" + toLat + "," + toLng
				+ "&mode=" + (walking ? "walking" : "driving") + "&sensor=true";
	}

	/**
	 * Returns null for a null stream or a reply that cannot be read as a route.
	 */
	public static Route getRoute(InputStream is) {
		if (is == null) {
			return null;
		}
		return new JsonRouteParser().parse(is);
	}
}
