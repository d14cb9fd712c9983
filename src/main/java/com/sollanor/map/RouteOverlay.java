/*
 * Holds a Route and a 5-pixel anti-aliased stroke paint; each draw projects the route's points to
 * screen pixels again, so the line follows panning and zooming.
 */
package com.sollanor.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * Draws the route's points as one line in the given colour.
 */
public class RouteOverlay extends Overlay {
	private final Route route;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteOverlay(Route route, int color) {
		this.route = route;
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing, so the line is painted once per frame.
		if (shadow) {
			return;
		}
		List<GeoPoint> points = route.getPoints();
		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < points.size(); i++) {
			mapView.getProjection().toPixels(points.get(i), p);
			// The first point starts the path; an empty point list draws an empty path.
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
