// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), no tiles: a linear mapping
// between microdegrees and view pixels around the map centre, 256 * 2^zoom pixels to 360 degrees.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double pixelsPerDegree(int zoom) {
		return 256.0 * (1 << zoom) / 360.0;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = pixelsPerDegree(mapView.zoom) / 1E6;
		out.x = (int) Math.round(mapView.getWidth() / 2 + (in.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		// Latitude scales linearly here, unlike the add-on's Mercator projection, which stretches
		// it away from the equator.
		out.y = (int) Math.round(mapView.getHeight() / 2 - (in.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerDegree(mapView.zoom) / 1E6;
		return new GeoPoint((int) Math.round(mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2) / scale),
				(int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2) / scale));
	}
}
