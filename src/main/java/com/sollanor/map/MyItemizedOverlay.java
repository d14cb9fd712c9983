/*
 * An ItemizedOverlay backed by its own list of items. A tap on a pin shows one shared balloon
 * view, built once and then refilled with that item's title, snippet and click handler. Because
 * the same view is reused for every pin, only one balloon shows at a time.
 */
package com.sollanor.map;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollanor.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Pins drawn with one marker. Tapping a pin opens a balloon above it with the item's title and
 * snippet and a disclosure button.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private final ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private final MapView mapView;
	private final int markerHeight;
	private View balloonView;
	private View.OnTouchListener disclosureButtonListener;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom puts the marker's bottom centre on the item's point; the raw height is
		// kept to lift the balloon above the marker.
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		this.markerHeight = defaultMarker.getIntrinsicHeight();
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate must follow every change to the list so the base class re-reads size and
		// createItem.
		populate();
	}

	/**
	 * The listener hears each tap on the disclosure button once, when it is released.
	 */
	public void setDisclosureButtonEventListener(View.OnTouchListener listener) {
		disclosureButtonListener = listener;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		showBalloon(index);
		return true;
	}

	/**
	 * Called when the balloon's text is tapped; subclasses override it.
	 */
	protected boolean onBalloonTap(int index, OverlayItem item) {
		return false;
	}

	public void hideBalloon() {
		if (balloonView != null) {
			mapView.removeView(balloonView);
		}
	}

	private void showBalloon(final int index) {
		final OverlayItem item = getItem(index);
		if (balloonView == null) {
			balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, null);
			balloonView.findViewById(R.id.disclosure_img_button).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (disclosureButtonListener == null) {
						return false;
					}
					// Down and move events return true so the button keeps getting the gesture;
					// only the release reaches the listener, and its result is returned.
					return event.getAction() != MotionEvent.ACTION_UP || disclosureButtonListener.onTouch(v, event);
				}
			});
		}
		((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) balloonView.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());
		// A new click listener on each tap, so the balloon reports the index and item it now
		// shows.
		balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});

		// The view is removed first, since a view that still has a parent cannot be added again;
		// this also moves the balloon when another pin is tapped.
		hideBalloon();
		// Anchored at the item's point with a y offset of minus the marker height, so the
		// balloon's bottom centre sits on top of the pin.
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -markerHeight, MapView.LayoutParams.BOTTOM_CENTER));
	}
}
