/*
 * Lets the user pick a pickup point on a map. A GPS lookup, a fixed point on the emulator, or a
 * long press sets currentPoint, which is reverse geocoded into an Address. A valid address
 * replaces the map pin and the header text. The pin's disclosure button, the forward button or the
 * book menu item then opens BookingInfo with that address as pickup. Timeouts of 20 seconds for
 * GPS and 10 seconds for geocoding cancel stalled lookups and offer retry or manual entry, and a
 * result code 7 from BookingInfo is forwarded to this activity's caller.
 */
package com.sollanor.booking;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sollanor.R;
import com.sollanor.core.CabsMapActivity;
import com.sollanor.lib.Address;
import com.sollanor.map.IMapEventListener;
import com.sollanor.map.MapGestureDetectorOverlay;
import com.sollanor.map.MyItemizedOverlay;
import com.sollanor.map.ReverseGeocodeLookupTask;
import com.sollanor.service.GpsService;
import com.sollanor.service.IGpsCaller;
import com.sollanor.vo.Booking;
import com.sollanor.vo.Location;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class MapBooking extends CabsMapActivity implements IMapEventListener, IGpsCaller {

	private MapView mapView;
	private MyItemizedOverlay itemizedOverlay;
	private List<Overlay> mapOverlays;
	private MapController mc;
	private GestureDetector.OnGestureListener mapListener;
	private Button showCurrPointBtn;

	/**
	 * This is the last chosen map point. reverseGeocode refuses to run while it is null and shows
	 * a toast instead.
	 */
	private GeoPoint currentPoint;
	private Toast balloonToast;
	private Drawable pin;
	private Address currentAddress;
	/**
	 * These hold the first valid address and point accepted by setCurrentAddress; the show-current
	 * button restores them.
	 */
	private Address firstAddress;
	private GeoPoint firstPoint;

	private ReverseGeocodeLookupTask geocoderTask;
	private GpsService gpsService;
	private Handler gHandler = new Handler();

	private Handler mHandler = new Handler();
	/**
	 * Once set, the first zoom has been applied, so later points keep whatever zoom the user
	 * chose.
	 */
	private boolean scaled = false;
	/**
	 * This is true only while a GPS lookup is pending. Whichever of gpsCallComplete or
	 * mStopGeocoderTask runs first clears it, so the other one does nothing.
	 */
	private boolean geocoding = false;
	/**
	 * Cleared by showBookingInfo so that returning from BookingInfo through onStart does not start
	 * a new GPS lookup.
	 */
	private boolean updateLocation = true;
	private boolean firstAddressFlag = true;

	private final View.OnTouchListener balloonDisclosureButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			showBookingInfo();
			return true; // tells the caller the event has been handled
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		optionsMenuResourceID = R.menu.map_booking_menu;

		setContentView(R.layout.map_booking);

		mapView = (MapView) findViewById(R.id.mapView);
		pin = getResources().getDrawable(R.drawable.marker);

		mapListener = new GestureDetector.OnGestureListener() {
			public boolean onDown(MotionEvent e) {
				return false;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			public void onLongPress(MotionEvent e) {
				// The press position is always stored in currentPoint, but it is only geocoded when no
				// GPS lookup is running. This stops a press from racing the GPS result.
				currentPoint = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
				if (!geocoding) {
					setCurrentLocationPoint(currentPoint);
				}
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			public boolean onSingleTapUp(MotionEvent e) {
				// itemizedOverlay stays null until the first valid address has been shown.
				if (itemizedOverlay != null) {
					itemizedOverlay.hideBalloon();
				}

				return false;
			}
		};

		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		mapOverlays = mapView.getOverlays();
		mc = mapView.getController();
		balloonToast = Toast.makeText(mapView.getContext(), "Tap marker to book cab\nLong tap the map to move pin", Toast.LENGTH_LONG);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showBookingInfo();
			}
		});
		
		showCurrPointBtn = (Button) findViewById(R.id.show_current);
		showCurrPointBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// This redraws the first accepted point and address without geocoding again. The
				// button is hidden in startUpdatingLocation and shown only in the branch of
				// setCurrentAddress that also records firstAddress and firstPoint.
				currentPoint = firstPoint;
				setCurrentAddress(firstAddress);
			}
		});

		if (updateLocation) {
			startUpdatingLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (balloonToast != null) {
			balloonToast.cancel();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retVal = true;

		if (item.getItemId() == R.id.back_item) {
			finish();
		} else if (item.getItemId() == R.id.book_item) {
			showBookingInfo();
		} else {
			retVal = super.onMenuItemSelected(featureId, item);
		}

		return retVal;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (resultCode) {
			case 7:
				Intent returnIntent = new Intent();
				Booking booking = (Booking) data.getSerializableExtra(getString(R.string.serializable_booking));
				returnIntent.putExtra(getString(R.string.serializable_booking), booking);
				setResult(7, returnIntent);
				finish();
				break;
			default:
				break;
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	private void startUpdatingLocation() {

		forwardButton.setVisibility(View.INVISIBLE);
		this.showCurrPointBtn.setVisibility(View.INVISIBLE);
		popupDialogManager.showWaitMessage("Please Wait", "Finding location");

		// On the emulator, a fixed point is geocoded directly, with no GPS service and no timeout.
		if (Build.PRODUCT.equals("google_sdk")) {
			setCurrentLocationPoint(new GeoPoint(-37902979, 145093094));
		} else {
			// A lookup still running from an earlier start stops with its timeout.
			if (gpsService != null)
				gpsService.stopService();
			// Dropping the earlier timeout before posting a new one leaves a single pending
			// timeout, so an old one cannot fire early against the new lookup.
			mHandler.removeCallbacks(mStopGeocoderTask);
			gpsService = new GpsService(this);
			// The flag is raised before startService, so a result delivered during the start call
			// is still handled by gpsCallComplete.
			geocoding = true;
			gpsService.startService();
			mHandler.postDelayed(mStopGeocoderTask, 20000);
		}
	}

	public void gpsCallComplete() {
		// If the 20 second timeout has already cleared the flag, a late GPS result is ignored.
		if (geocoding) {
			geocoding = false;
			gpsService.stopService();
			mHandler.removeCallbacks(mStopGeocoderTask);

			if (gpsService.inError()) {
				popupDialogManager.hideWaitMessage();
				// A GPS error replaces the wait dialog with an error dialog that shows
				// gpsService.getError() and uses stopActivityListener.
				popupDialogManager.showErrorMessage("GPS Error", gpsService.getError(), stopActivityListener);
			} else {
				setCurrentLocationPoint(gpsService.getResult());
			}
		}
	}

	private void showGeocoderErrorPopup() {

		popupDialogManager.showChoiceMessage("Please Check", "Unable to Locate. Retry or enter address manually?", "Retry", "Enter Address", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Retry geocodes the existing point again when there is one, and otherwise
				// restarts the GPS lookup.
				if (currentPoint != null) {
					setCurrentLocationPoint(currentPoint);
				} else {
					startUpdatingLocation();
				}
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				showBookingInfo();
			}
		});
	}

	protected Runnable mStopGeocoderTask = new Runnable() {
		public void run() {
			if (geocoding) {
				geocoding = false;
				gpsService.stopService();
				popupDialogManager.hideWaitMessage();
				showGeocoderErrorPopup();
			}
		}
	};

	protected Runnable mStopReverseGeocoderTask = new Runnable() {
		public void run() {
			// The task is cancelled only if it is still running; setCurrentAddress removes this
			// callback as soon as an address arrives.
			if (geocoderTask != null && geocoderTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				geocoderTask.cancel(true);
				popupDialogManager.hideWaitMessage();
				showGeocoderErrorPopup();
			}
		}
	};

	public void reverseGeocode() {
		if (currentPoint != null) {
			geocoderTask = new ReverseGeocodeLookupTask(this);
			popupDialogManager.showWaitMessage("Please Wait", "Requesting address");
			geocoderTask.execute();
			// If no address arrives within 10 seconds, mStopReverseGeocoderTask cancels the task
			// and offers retry or manual entry.
			gHandler.postDelayed(mStopReverseGeocoderTask, 10000);
		} else {
			Toast.makeText(this, "Please Wait For GPS Response", Toast.LENGTH_LONG).show();
		}
	}

	public void setCurrentLocationPoint(final GeoPoint point) {
		// The forward button stays hidden until setCurrentAddress accepts an address for this new
		// point.
		this.forwardButton.setVisibility(View.INVISIBLE);
		currentPoint = point;
		if (!scaled) {
			scaled = true;
			// Zoom level 17 is applied only on the first point ever set; later points keep the
			// current zoom.
			mc.setZoom(17);
		}
		reverseGeocode();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void setCurrentAddress(final Address address) {
		// An address has arrived, so the pending 10 second timeout and the wait dialog are no
		// longer needed.
		gHandler.removeCallbacks(mStopReverseGeocoderTask);
		popupDialogManager.hideWaitMessage();

		// An address counts only when both its suburb ID and street ID are nonzero. Otherwise the
		// pin and header are left unchanged and the retry choice is shown.
		if (address.suburb.suburbID != 0 && address.street.streetID != 0) {
			// Long presses and single taps reach mapListener only through this gesture overlay,
			// and the shown code adds it only here, after the overlays are cleared.
			mapOverlays.clear();
			MapGestureDetectorOverlay mapGestureDetectorOverlay = new MapGestureDetectorOverlay(mapListener);
			mapOverlays.add(mapGestureDetectorOverlay);
			
			if (firstAddressFlag) {
				firstAddressFlag = false;
				this.firstAddress = address;
				this.firstPoint = currentPoint;
			}
			
			currentAddress = address;

			if (itemizedOverlay != null) {
				itemizedOverlay.hideBalloon();
				mapOverlays.remove(itemizedOverlay);
				itemizedOverlay = null;
			}

			itemizedOverlay = new MyItemizedOverlay(pin, mapView) {
				// Called when user taps the balloon window.
				@Override
				protected boolean onBalloonTap(int index, OverlayItem item) {
					balloonToast.show();
					return true;
				}
			};

			itemizedOverlay.setDisclosureButtonEventListener(balloonDisclosureButtonListener);
			mapOverlays.add(itemizedOverlay);

			String googleStreetAddress = currentAddress.getStreetAddress();
			String googleSuburbName = currentAddress.suburb.suburbName;

			// When both parts are blank, the pin shows placeholder text inviting the user to enter
			// an address; tapping it still leads to BookingInfo through the disclosure button.
			if (googleStreetAddress.trim().length() == 0 && googleSuburbName.trim().length() == 0) {
				googleStreetAddress = "Address Not Found";
				googleSuburbName = "Tap To Enter Address";
				headerTitle.setText("ADDRESS NOT FOUND");
			} else {
				// For example, the street address "12 Main St" with the suburb "Richmond" gives
				// the header "12 Main St RICHMOND".
				headerTitle.setText(googleStreetAddress + " " + googleSuburbName.toUpperCase());
			}

			this.forwardButton.setVisibility(View.VISIBLE);
			this.showCurrPointBtn.setVisibility(View.VISIBLE);
			
			OverlayItem overlayItem = new OverlayItem(currentPoint, googleStreetAddress, googleSuburbName);

			itemizedOverlay.addOverlay(overlayItem);
			mc.animateTo(currentPoint);

			if (!scaled) {
				mc.setZoom(18);
			}
			
			balloonToast.show();
		} else {
			showGeocoderErrorPopup();
		}
	}

	public void showBookingInfo() {
		// Leaving for BookingInfo stops onStart from restarting the GPS lookup when this screen
		// comes back.
		updateLocation = false;
		Booking booking = new Booking();
		// The pickup is filled only for an address with a positive suburb ID; otherwise
		// BookingInfo receives an empty Booking. BookingInfo also receives "OnLoad" set to
		// "getStreet".
		if (currentAddress != null && currentAddress.suburb.suburbID > 0) {
			booking.puLocation = Location.fromAddress(currentAddress, "PickUp");
		}

		Bundle extras = new Bundle();
		extras.putSerializable(getString(R.string.serializable_booking), booking);
		extras.putSerializable("OnLoad", "getStreet");

		Intent i = new Intent(this, BookingInfo.class);
		i.putExtras(extras);
		startActivityForResult(i, 7);
	}

	public GeoPoint getCurrentLocationPoint() {
		return currentPoint;
	}
}
