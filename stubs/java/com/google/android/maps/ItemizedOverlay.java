// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), no tiles: an overlay of pins,
// each drawn with the marker at its point; a tap inside a pin's marker bounds goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		balloon.setBounds(-w / 2, -balloon.getIntrinsicHeight(), w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Point pin = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			int dx = tap.x - pin.x;
			int dy = tap.y - pin.y;
			if (dx >= bounds.left && dx <= bounds.right && dy >= bounds.top && dy <= bounds.bottom) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Every pin gets the default marker and the shadow flag is ignored. The add-on draws an
		// item's own marker where it has one.
		Point pin = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), pin);
			canvas.save();
			canvas.translate(pin.x, pin.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
