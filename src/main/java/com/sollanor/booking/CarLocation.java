/*
 * Shows a booking's pickup point and its assigned car on a map, with the route between them, and
 * keeps the car's position fresh by polling the booking status. onResume calls geocode, which
 * takes the pickup point either from the booking's stored coordinates or from a GeocodeLookupTask.
 * setLocationPoint and setCarLocation then start a GetRouteTask. When that task finishes, or is
 * cancelled after 10 seconds, displayMap redraws the overlays and a status poll is posted 30
 * seconds later. bookingStatusUpdated copies the new car data into the booking and, while the
 * booking is Assigned with a known car position, calls geocode again, so the cycle repeats.
 * onPause cancels the tasks and pending callbacks.
 */
package com.sollanor.booking;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.core.CabsMapActivity;
import com.sollanor.lib.Utilities;
import com.sollanor.map.GeocodeLookupTask;
import com.sollanor.map.IMapGeocoderListener;
import com.sollanor.map.MapGestureDetectorOverlay;
import com.sollanor.map.MyItemizedOverlay;
import com.sollanor.map.Route;
import com.sollanor.map.RouteOverlay;
import com.sollanor.map.RouteProvider;
import com.sollanor.service.IUpdateBookingStatusListener;
import com.sollanor.service.UpdateBookingStatusTask;
import com.sollanor.vo.Booking;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class CarLocation extends CabsMapActivity implements IMapGeocoderListener, IUpdateBookingStatusListener {
	
	private MapView mapView;
	private MapController mc;
	private Drawable puPin, carPin;	
	private List<Overlay> mapOverlays;
	private MyItemizedOverlay puItemizedOverlay;	
	private MyItemizedOverlay carItemizedOverlay;
	private GestureDetector.OnGestureListener mapListener;
	private GeoPoint puPoint;
	private GeoPoint carPoint;
	/**
	 * Car position in degrees, parsed from the booking by setCarLocation; carPoint holds the same
	 * position in microdegrees.
	 */
	double carLat;
	double carLng;
	private RouteOverlay routeOverlay;	
	private GetRouteTask getRouteTask;
	/**
	 * Route from pickup to car, written by GetRouteTask on its background thread and read by
	 * displayMap and addOverlays; it stays null until a route has been loaded.
	 */
	private Route mRoute;
	private TextView distanceView;
	private TextView carView;
	private Booking booking;
	private GeocodeLookupTask geocoderTask;
	private UpdateBookingStatusTask bookingStatusTask;
	private boolean updating = false;
	/**
	 * True from the moment a status poll is posted until bookingStatusUpdated runs or onPause
	 * clears it; both ways a route fetch can end check it, so a new route does not post a second
	 * poll while one is pending.
	 */
	private boolean isTaskExecuting = false;
	/**
	 * Created on the UI thread along with the activity, so the runnables it posts run there and
	 * may touch views.
	 */
	private Handler updateStatusHandler = new Handler();
	
	private Runnable updateCarLocationRunnable = new  Runnable() {
    	public void run() {
    		// Update booking and car status
    		runUpdateStatusTask();		
    	}
	};
	
	private Handler stopGetRouteHandler = new Handler();	
	/**
	 * Timeout for GetRouteTask, posted 10 seconds after each route request. A cancelled AsyncTask
	 * skips onPostExecute, so this runnable does that method's work itself: it draws the map with
	 * whatever mRoute holds and starts the 30-second status poll.
	 */
	private Runnable stopGetRouteRunnable = new  Runnable() {
		public void run() {
			// Cancel route task
			if (getRouteTask != null && getRouteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				getRouteTask.cancel(true);
				displayMap();
				if (!isTaskExecuting) {
					isTaskExecuting = true;
					updateStatusHandler.postDelayed(updateCarLocationRunnable, 30 * 1000);
				}			
			}			
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionsMenuResourceID = R.menu.map_booking_menu;        
        setContentView(R.layout.car_location);        
        
        Bundle extras = getIntent().getExtras(); 
        // The launching intent must carry a serialized Booking under this key, because every later
        // step reads booking.
        booking = (Booking) extras.getSerializable(this.getString(R.string.serializable_booking));
        
        carView = (TextView)findViewById(R.id.carView);
        distanceView = (TextView)findViewById(R.id.distanceView);        
        mapView = (MapView) findViewById(R.id.mapView);
        puPin = this.getResources().getDrawable(R.drawable.marker);
        carPin = this.getResources().getDrawable(R.drawable.marker2);        
        
        mapView.setBuiltInZoomControls(true);
        mapView.displayZoomControls(true);
        mapOverlays = mapView.getOverlays();
        mc = mapView.getController();
        
        // Shared by each MapGestureDetectorOverlay that addOverlays creates, so any tap, scroll,
        // fling or press on the map closes open balloons; every method that returns a value
        // returns false.
        mapListener = new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				hideBalloons();
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				hideBalloons();
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				hideBalloons();
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				hideBalloons();
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				hideBalloons();
				return false;
			}
		};
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// forwardButton comes from the base activity; this screen has no next step, so it is
		// hidden.
		forwardButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the geocode, route and poll cycle each time the screen returns, since onPause
		// cancelled it.
		geocode();
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		if (bookingStatusTask != null && bookingStatusTask.getStatus().equals(AsyncTask.Status.RUNNING))
			bookingStatusTask.cancel(true);
		if (getRouteTask!= null && getRouteTask.getStatus().equals(AsyncTask.Status.RUNNING))
			getRouteTask.cancel(true);
		stopGetRouteHandler.removeCallbacks(stopGetRouteRunnable);
		updateStatusHandler.removeCallbacks(updateCarLocationRunnable);
		// The removed or cancelled poll never reaches bookingStatusUpdated, so the next display may post one.
		isTaskExecuting = false;
	}
	
	@Override
	public void onBackPressed() {	
		Intent returnIntent = new Intent();
		returnIntent.putExtra(this.getString(R.string.serializable_booking), booking);
		// Hands the booking, with any status and car fields copied in by bookingStatusUpdated,
		// back to the caller under result code 8.
		setResult(8, returnIntent);
		super.onBackPressed();
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.back_item) {
            finish();
            return true;
        } else
        	return super.onMenuItemSelected(featureId, item);
    }

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * The car line uses the route's end name; without a route only the pickup address is shown.
	 * This also hides the wait message shown by setCarLocation or bookingStatusUpdated.
	 */
	private void displayMap() {
		if (mRoute != null)
			distanceView.setText("Pick Up: " + booking.puLocation.getFullAddress() + "\nCar: " + mRoute.getEndName());
		else
			distanceView.setText("Pick Up: " + booking.puLocation.getFullAddress()); 		
		addOverlays();
		this.popupDialogManager.hideWaitMessage();
		
	}
	
	private void hideBalloons() {
		if (puItemizedOverlay != null)
			puItemizedOverlay.hideBalloon();
		if (carItemizedOverlay != null)
			carItemizedOverlay.hideBalloon();
	}

	private void runUpdateStatusTask() {
		bookingStatusTask = new UpdateBookingStatusTask(this, this);
		bookingStatusTask.execute(booking);			
	}
	
	//We need to use this to clear old overlays
	private void addOverlays() {	
		// Closes the previous markers' balloons before dropping them; clear then also removes the
		// old gesture and route overlays, so each call rebuilds the list in draw order: gesture
		// detector, route, pickup, car.
		if (puItemizedOverlay != null) {
			puItemizedOverlay.hideBalloon();
			mapOverlays.remove(puItemizedOverlay);
		}
		if (carItemizedOverlay != null) {
			carItemizedOverlay.hideBalloon();
			mapOverlays.remove(carItemizedOverlay);
		}	
		mapOverlays.clear();
		
		//Add gesture detector to hide balloons on map gestures
		mapOverlays.add(new MapGestureDetectorOverlay(mapListener));		
		
		if (mRoute != null) {
			routeOverlay = new RouteOverlay(mRoute, Color.BLUE);
			mapOverlays.add(routeOverlay);
		}		
		
		// Passenger Pickup Marker
		puItemizedOverlay = new MyItemizedOverlay(puPin, mapView);
        mapOverlays.add(puItemizedOverlay);
        OverlayItem puOverlayItem = new OverlayItem(puPoint, booking.puLocation.getStreetAddress(), booking.puLocation.suburb.suburbName);
        puItemizedOverlay.addOverlay(puOverlayItem);
        
        //Car Marker Overlay
        carItemizedOverlay = new MyItemizedOverlay(carPin, mapView);
        // Set event listener
        carItemizedOverlay.setDisclosureButtonEventListener(balloonDisclosureButtonListener);
        mapOverlays.add(carItemizedOverlay);
        // Tapping this balloon's disclosure button calls geocode through
        // balloonDisclosureButtonListener.
        OverlayItem carOverlayItem = new OverlayItem(carPoint, "Car # " + booking.carNumber, "Tap to refresh");
        carItemizedOverlay.addOverlay(carOverlayItem);
                
        // Centres on the midpoint in microdegrees: a pickup latitude of -27,470,000 and a car
        // latitude of -27,490,000 give -27,480,000. Each span is the gap widened by 20% so both
        // pins fit inside the view, so a gap of 20,000 becomes 24,000.
        int centerLat = (puPoint.getLatitudeE6() + carPoint.getLatitudeE6()) / 2;
        int centerLong = (puPoint.getLongitudeE6() + carPoint.getLongitudeE6()) / 2;
        GeoPoint midPoint = new GeoPoint(centerLat, centerLong);
        
        int latSpan = (int) (Math.abs(puPoint.getLatitudeE6() - carPoint.getLatitudeE6()) * 1.2);
        int lngSpan = (int) (Math.abs(puPoint.getLongitudeE6() - carPoint.getLongitudeE6()) * 1.2);
        
        mc.animateTo(midPoint);
        mc.zoomToSpan(latSpan, lngSpan);
        mapView.invalidate();
	}
	
	/**
	 * This refresh does not poll the booking status; it only rebuilds the route from the
	 * coordinates already in booking. Returning true consumes the touch.
	 */
	private View.OnTouchListener balloonDisclosureButtonListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			geocode();
			return true;
		}
	};
	
	/**
	 * On a malformed URL or an I/O failure, prints the stack trace and returns null, which
	 * GetRouteTask passes on to RouteProvider.getRoute.
	 */
	private InputStream getConnection(String url) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			is = conn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return is;
	}
		
	@Override
	public String getLocationName() {		
		// Builds the geocoder query from the pickup parts: unit 3, number 12, street Main,
		// designation St and suburb Kent give 3-12 Main St, Kent, followed by the fixed region
		// suffix.
		String pickupAddress = (booking.puLocation.streetNumber + " "
			+ booking.puLocation.street.streetName + " "
			+ booking.puLocation.street.designationName + ", "
			+ booking.puLocation.suburb.suburbName).trim();
		
		if (booking.puLocation.unitNumber.length() > 0) {
			pickupAddress = booking.puLocation.unitNumber + "-"
				+ pickupAddress;
		}
		pickupAddress = pickupAddress + ", Queensland, Australia";
		return pickupAddress;
	}
	
	public void geocode() {		
		// A lookup runs only when both stored pickup coordinates are missing, with this activity
		// given to the task as listener and context. Otherwise the decimal degrees are scaled to
		// microdegrees, so -27.47 becomes -27,470,000.
		if (Utilities.stringIsNullOrEmptyOrBlank(booking.pickupLatitude) && booking.pickupLongitude.equals("")) {
			geocoderTask = new GeocodeLookupTask(this);
			geocoderTask.applicationContext = this;
			geocoderTask.execute();
		} else {
			GeoPoint pickupGeoPoint = new GeoPoint((int) (Double.parseDouble(booking.pickupLatitude) * 1e6), (int) (Double.parseDouble(booking.pickupLongitude) * 1e6));				
			setLocationPoint(pickupGeoPoint);
		}
	}

	@Override
	public void setLocationPoint(GeoPoint point) {
		// Both the stored and the looked-up pickup point arrive here. A null point ends with an
		// error shown with stopActivityListener; any other point leads on to the car position and
		// the route fetch.
		updating = false;
		popupDialogManager.hideWaitMessage();
		if (point == null) {		
			this.popupDialogManager.showErrorMessage("Please Check", "Unable to show pickup point", stopActivityListener);
		} else {		
			puPoint = point;		
			setCarLocation();
		}
	}
	
	private void setCarLocation() {
		//Car point		
		carView.setText("Car # " + booking.carNumber);        
		// An empty or non-numeric carLatitude or carLongitude gives 0.
		carLat = Utilities.parseCoordinate(booking.carLatitude);
        carLng = Utilities.parseCoordinate(booking.carLongitude);
        // The car marker needs microdegrees, while the route URL takes both points in degrees, so
        // the pickup point is divided back by 1E6.
        carPoint = new GeoPoint((int)(carLat*1E6), (int)(carLng*1E6));
        String url = RouteProvider.getUrl(
        		puPoint.getLatitudeE6()/1E6, puPoint.getLongitudeE6()/1E6, 
        		carLat, carLng, false);                       
    	this.popupDialogManager.showWaitMessage("Please Wait", "Map will show in a few moments");
    	getRouteTask = new GetRouteTask();
        getRouteTask.execute(url);
        //Cancel Get Route Task after 10 secs			
		stopGetRouteHandler.postDelayed(stopGetRouteRunnable, 10 * 1000);
	}
	
	@Override
	public void bookingStatusUpdated(Booking bkg, boolean inError) {
		// Cleared first so that a later displayMap after a new route may post the next poll; the
		// error path and every status other than Assigned with a known car post none, which ends
		// polling.
		isTaskExecuting = false;
		if (inError) {
			this.popupDialogManager.showInfoMessage("Unable to connect. Please try again or call Harbour Taxi Co", stopActivityListener);
		} else {				
			// Only these fields are taken from the fetched booking; the rest of the local booking,
			// such as puLocation, stays as it was.
			booking.status = bkg.status;
			booking.carNumber = bkg.carNumber;
			booking.carLatitude = bkg.carLatitude;
			booking.carLongitude = bkg.carLongitude;		
			booking.pickupLatitude = bkg.pickupLatitude;
			booking.pickupLongitude = bkg.pickupLongitude;
			booking.distanceToPickup = bkg.distanceToPickup;
			
			// Only Assigned continues the cycle through geocode; a status string not listed here
			// shows nothing.
			if (booking.status.equals("Assigned")) {				
				// Coordinates of exactly 0.0, empty or non-numeric are treated as no known car position.
				if (booking.carNumber.length() > 0 && Math.abs(Utilities.parseCoordinate(booking.carLatitude)) > 0 && Math.abs(Utilities.parseCoordinate(booking.carLongitude)) > 0) {
					this.popupDialogManager.showWaitMessage("Please Wait", "Updating car location");
					geocode();
				} else {
					this.popupDialogManager.showErrorMessage("Please Check", "Car location is unknown", null);				
				}							
			} else if (booking.status.equals("Dispatching")) {
				this.popupDialogManager.showErrorMessage("Please Check", "Waiting for a driver to accept booking", stopActivityListener);
			} else if (booking.status.equals("PickedUp")) {
				this.popupDialogManager.showErrorMessage("Please Check", "driver picked up booked passenger", stopActivityListener);
			} else if (booking.status.equals("Cancelled")) {
				this.popupDialogManager.showErrorMessage("Please Check", "Booking is cancelled", stopActivityListener);
			} else if (booking.status.equals("Completed")) {
				this.popupDialogManager.showErrorMessage("Please Check", "Booking is complete", stopActivityListener);
			} else if (booking.status.equals("Undefined")) {
				this.popupDialogManager.showErrorMessage("Please Check", "Error occurred. Please call Harbour Taxi Co", stopActivityListener);				
			}			
		}
	}
	
	protected Runnable mStopGeocoderTask = new Runnable() {
		public void run()   {
			if (updating) {
				updating = false;
				popupDialogManager.hideWaitMessage();
				// Stop geocoding task				
				if (geocoderTask != null && geocoderTask.getStatus().equals(AsyncTask.Status.RUNNING))
					geocoderTask.cancel(true);		
				popupDialogManager.showErrorMessage("Geocoder Error", "Tap OK to go back", stopActivityListener);
			}
		}
	};
	
	/**
	 * doInBackground downloads and parses the route off the UI thread into mRoute. onPostExecute
	 * then runs on the UI thread, draws the map and posts the next poll 30 seconds later unless
	 * one is already pending.
	 */
	private class GetRouteTask extends AsyncTask<String, Void, Void> {				
		
		@Override
		protected Void doInBackground(String... urls) {
			InputStream is = getConnection(urls[0]);
            mRoute = RouteProvider.getRoute(is);
			return null;			
		}
		
		@Override
		protected void onPostExecute(Void result) {			
		  displayMap(); 
		  if (!isTaskExecuting) {
			  isTaskExecuting = true;
			  updateStatusHandler.postDelayed(updateCarLocationRunnable, 30 * 1000);
		  }			
		}
	};		
}
