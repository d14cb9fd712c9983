// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), no tiles: moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	// No animation: the centre moves at once.
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoom;
	}

	// The closest zoom at which the span fits the view.
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = 21;
		while (zoom > 1 && (latSpanE6 / 1E6 * Projection.pixelsPerDegree(zoom) > mapView.getHeight()
				|| lonSpanE6 / 1E6 * Projection.pixelsPerDegree(zoom) > mapView.getWidth())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
