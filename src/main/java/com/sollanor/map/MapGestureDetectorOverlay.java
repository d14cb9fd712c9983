/*
 * Wraps the listener in a GestureDetector once and passes every touch the map gives this overlay
 * to it, returning the detector's result as whether the event was handled.
 */
package com.sollanor.map;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Feeds the map's touches to a gesture listener.
 */
public class MapGestureDetectorOverlay extends Overlay {
	private final GestureDetector gestureDetector;

	public MapGestureDetectorOverlay(GestureDetector.OnGestureListener listener) {
		gestureDetector = new GestureDetector(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return gestureDetector.onTouchEvent(e);
	}
}
