/*
 * Finds the user's position, picks the nearest rank and draws the road route between the two on a
 * map. The steps run as a chain of callbacks. onStart calls startUpdatingLocation, and a GPS fix
 * reaches setCurrentLocationPoint, which starts a reverse-geocode task; setCurrentAddress then
 * calls setLocations. That method chooses the closest rank and starts GetRouteTask, whose result
 * goes through routeReturned and mapRouteHandler to addOverlays. A delayed runnable on stopHandler
 * acts as the timeout while isGeocoding is true, and stopAllTasks clears that flag, hides the wait
 * dialog and cancels running work.
 */
package com.sollanor.ranks;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.sollanor.R;
import com.sollanor.core.CabsMapActivity;
import com.sollanor.dao.RankDAO;
import com.sollanor.lib.Address;
import com.sollanor.map.IMapEventListener;
import com.sollanor.map.MapGestureDetectorOverlay;
import com.sollanor.map.MyItemizedOverlay;
import com.sollanor.map.ReverseGeocodeLookupTask;
import com.sollanor.map.Route;
import com.sollanor.map.RouteOverlay;
import com.sollanor.map.RouteProvider;
import com.sollanor.service.GpsService;
import com.sollanor.service.IGpsCaller;
import com.sollanor.vo.Rank;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class RanksMap extends CabsMapActivity implements IMapEventListener, IGpsCaller {
	
	private ReverseGeocodeLookupTask geocoderTask;
	private Address currentAddress;
	/**
	 * Read by mStopGeocoderTask to decide whether a timeout still matters; only stopAllTasks sets
	 * it back to false.
	 */
	private boolean isGeocoding = false;
	private List<Overlay> mapOverlays;
	private MapView mapView;
	private Drawable puPin;
	private Drawable rankPin;
	private MyItemizedOverlay puItemizedOverlay;
	private MyItemizedOverlay rankItemizedOverlay;
	/**
	 * Stays null until getClosestRank finds at least one rank; setLocations checks it to decide
	 * whether to fetch a route.
	 */
	private GeoPoint rankPoint;
	private TextView distanceView;
	private Rank closestRank;
	private Route mRoute;
	/**
	 * Holds one overlay for every rank except the closest, which gets its own rankItemizedOverlay.
	 */
	private ArrayList<MyItemizedOverlay> ranksOverlays;
	protected Handler mapRouteHandler;
	private GetRouteTask getRouteTask;
	private GpsService gpsService;
	private GeoPoint puPoint;

	/**
	 * A tap anywhere on the map closes open balloons; returning false leaves the event unconsumed
	 * for other handlers.
	 */
	private GestureDetector.OnGestureListener mapListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			hideBalloons();
			return false;
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranks_map);
		optionsMenuResourceID = R.menu.back_button_menu;		
		distanceView = (TextView)findViewById(R.id.distanceView);
		puPin = getResources().getDrawable(R.drawable.marker);
		rankPin = getResources().getDrawable(R.drawable.marker_rank);
		mapView = (MapView)findViewById(R.id.mapView);
		mapOverlays = mapView.getOverlays();
		
		// Created in onCreate, so it runs on the main thread. routeReturned sends it a message
		// once the route task ends.
		mapRouteHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {				
				stopAllTasks();				
				popupDialogManager.hideWaitMessage();
				
				if (null == mRoute) {
					popupDialogManager.showErrorMessage("Please Check", "Unable to retrieve location data", stopActivityListener);	
				} else {
					addOverlays();
				}
			}		
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the whole location, geocode and route chain repeats each time
		// the activity becomes visible.
		startUpdatingLocation();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean rv;
		switch (item.getItemId()) {
		case R.id.back_item:
			finish();
			rv = true;
			break;
		default:
			rv = super.onMenuItemSelected(featureId, item);
		}
		return rv;
	}
	
	private void addOverlays() {
		// Clearing first stops overlays piling up when the chain runs again, and puts the gesture
		// overlay at the bottom of the list.
		mapOverlays.clear();
		mapOverlays.add(new MapGestureDetectorOverlay(mapListener));
		mapOverlays.add(new RouteOverlay(mRoute, Color.BLUE));
	
		OverlayItem puOverlayItem = new OverlayItem(puPoint,
				currentAddress.getStreetAddress(),
				currentAddress.suburb.suburbName);

		puItemizedOverlay = new MyItemizedOverlay(puPin, mapView);
		puItemizedOverlay.addOverlay(puOverlayItem);

		mapOverlays.add(puItemizedOverlay);
		
		OverlayItem rankOverlayItem = new OverlayItem(rankPoint,
				closestRank.rankName,
				closestRank.rankSuburb);

		rankItemizedOverlay = new MyItemizedOverlay(rankPin, mapView);
		rankItemizedOverlay.addOverlay(rankOverlayItem);

		mapOverlays.add(rankItemizedOverlay);
		
		if (ranksOverlays != null && ranksOverlays.size() > 0) {
			mapOverlays.addAll(ranksOverlays);
		}
		
		// The centre is the midpoint in microdegrees, and integer division truncates. For example,
		// latitudes -37902979 and -37900000 give -37901489.
		GeoPoint avgPoint = new GeoPoint(
				(puPoint.getLatitudeE6() + rankPoint.getLatitudeE6()) / 2,
				(puPoint.getLongitudeE6() + rankPoint.getLongitudeE6()) / 2);
	
		// The 1.2 factor adds a 20% margin. For example, a latitude gap of 2979 microdegrees
		// becomes a span of 3574.
		int latSpan = (int)(Math.abs(puPoint.getLatitudeE6() - rankPoint.getLatitudeE6()) * 1.2);
		int lngSpan = (int)(Math.abs(puPoint.getLongitudeE6() - rankPoint.getLongitudeE6()) * 1.2);
	
		mapView.getController().animateTo(avgPoint);
		mapView.getController().zoomToSpan(latSpan, lngSpan);
		mapView.setBuiltInZoomControls(true);
		mapView.getZoomButtonsController().setAutoDismissed(false);
		mapView.displayZoomControls(true);
		mapView.invalidate();
	}
	
	private void hideBalloons() {
		if (puItemizedOverlay != null) {
			puItemizedOverlay.hideBalloon();
		}
		
		if (rankItemizedOverlay != null) {
			rankItemizedOverlay.hideBalloon();
		}
	}

	private void getClosestRank() {
		RankDAO dao = RankDAO.getInstance(this);
		ArrayList<Rank> ranks = dao.getRanks();
		// Rebuilt on each call, so overlays from an earlier search are dropped.
		ranksOverlays = new ArrayList<MyItemizedOverlay>(0);
		
		// Compares squared distances in degrees, so no square root is needed. The starting value
		// is large enough for any real rank to replace it.
		double distance = 1000000.0;
		double puLat = puPoint.getLatitudeE6() / 1E6;
		double puLng = puPoint.getLongitudeE6() / 1E6;
		
		int index = -1;
		int i = ranks.size() - 1;
		
		// Walks the list backwards. Because the test is strict, on a tie the rank with the higher
		// index is kept.
		while (i >= 0) {
			Rank r = ranks.get(i);
			double thisDistance = Math.pow(puLat - r.latitude, 2)
					+ Math.pow(puLng - r.longitude, 2);
			if (thisDistance < distance) {
				index = i;
				distance = thisDistance;
			}
			
			OverlayItem localRankOverlayItem = new OverlayItem(
					new GeoPoint((int)(r.latitude * 1E6), (int)(r.longitude * 1E6)),
					r.rankName,
					r.rankSuburb);
			MyItemizedOverlay localRankItemizedOverlay = new MyItemizedOverlay(rankPin, mapView);
			localRankItemizedOverlay.addOverlay(localRankOverlayItem);
			ranksOverlays.add(localRankItemizedOverlay);
			
			i--;
		}

		// index stays -1 when the DAO returns no ranks. In that case closestRank and rankPoint
		// keep their earlier values, which are null the first time.
		if (index > -1) {
			closestRank = ranks.get(index);
			// Overlays were added in reverse order; remove the overlay for the closest rank
			ranksOverlays.remove(ranks.size() - 1 - index);
			rankPoint = new GeoPoint((int)(closestRank.latitude * 1E6),
				(int)(closestRank.longitude * 1E6));
		}
	}

	/**
	 * Returns null if the URL is malformed or the connection fails; the stack trace is printed and
	 * the null goes on to RouteProvider.getRoute.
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
	public GeoPoint getCurrentLocationPoint() {
		return puPoint;
	}

	public String getLocationName() {
		// Builds a "latlng=lat,lng" string from the closest rank, so closestRank must be set
		// first.
		return "latlng=" + closestRank.latitude + "," + closestRank.longitude;
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Reached after a GPS fix. The 20-second timeout below uses the same runnable as the GPS
	 * timeout.
	 */
	public void reverseGeocode() {
		isGeocoding = true;
		if (puPoint != null) {
			geocoderTask = new ReverseGeocodeLookupTask(this);
			popupDialogManager.showWaitMessage("Please Wait",
					"Requesting address");
			geocoderTask.execute();
			stopHandler.postDelayed(mStopGeocoderTask, 20000);
		} else {
			Toast.makeText(this, "Please wait for GPS response", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Requires a non-null address with a non-null suburb, since both are dereferenced before
	 * setLocations runs.
	 */
	public void setCurrentAddress(Address address) {
		currentAddress = address;
		String googleStreetAddress = currentAddress.getStreetAddress();
		String googleSuburbName = currentAddress.suburb.suburbName;
		if ((googleStreetAddress.trim().length() == 0) && (googleSuburbName.trim().length() == 0)) {
		}
		setLocations();
	}

	/**
	 * Does nothing if the work finished in time. "Try Again" restarts the lookup from the GPS
	 * step.
	 */
	protected Runnable mStopGeocoderTask = new Runnable() {
		public void run() {
			if (isGeocoding) {
				stopAllTasks();
				popupDialogManager.showChoiceMessage("Please Check",
						"GPS locator timed out. Retry or go back?", "Go Back",
						"Try Again", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startUpdatingLocation();
							}
						});
			}
		}
	};
	
	private Handler stopHandler = new Handler();


	/**
	 * Removes the pending 10-second GPS timeout before going on; reverseGeocode later schedules a
	 * new one.
	 */
	public void gpsCallComplete() {
		gpsService.stopService();
		stopHandler.removeCallbacks(mStopGeocoderTask);

		if (gpsService.inError()) {
			popupDialogManager.showErrorMessage("GPS Error", gpsService.getError(), stopActivityListener);
		} else {
			GeoPoint point = gpsService.getResult();
			setCurrentLocationPoint(point);
		}
	}

	public void setCurrentLocationPoint(GeoPoint point) {
		isGeocoding = true;
		puPoint = point;
		reverseGeocode();
	}

	private void setLocations() {
		getClosestRank();
		
		// A null rankPoint means no rank was found. stopAllTasks hides the wait dialog, and no
		// route is requested.
		if (rankPoint == null) {
			stopAllTasks();
		} else {
			getRouteTask = new GetRouteTask();
			getRouteTask.execute();
		}
	}
	
	private void routeReturned(Route route) {
		mRoute = route;
		// The message is sent before the null check, so the handler closes the wait dialog in both
		// cases. It reads mRoute, which is assigned on the line above.
		mapRouteHandler.sendEmptyMessage(0);
		// The handler reports a missing route to the user
		if (mRoute == null) {
			return;
		}
		int length = mRoute.getLength();
		String lengthDescription = length + "m";
		// Values are truncated, not rounded: 12345 m gives 12.345, then 1234 hundredths, shown as
		// "12.34km". Up to 999 the value stays in metres.
		if (length > 999) {
			float val = length / 1000.0f;
			int valueInTwoDecimalPlaces = (int)(val * Math.pow(10, 2));
			lengthDescription = ((float) (valueInTwoDecimalPlaces / Math.pow(10, 2))) + "km";
		}
		// Shows the part of the route's end name before its last comma, followed by the length.
		distanceView.setText(mRoute.getEndName().substring(0, mRoute.getEndName().lastIndexOf(',')) + " - " + lengthDescription);
	}

	/**
	 * Builds the route URL from both points in degrees and fetches it off the main thread;
	 * onPostExecute returns the result on the main thread.
	 */
	class GetRouteTask extends AsyncTask<Void, Void, Route> {
		Route route;
		protected Route doInBackground(Void... params) {
			String url = RouteProvider.getUrl(puPoint.getLatitudeE6() / 1E6,
					puPoint.getLongitudeE6() / 1E6,	rankPoint.getLatitudeE6() / 1E6,
					rankPoint.getLongitudeE6() / 1E6, true);
			InputStream is = getConnection(url);
			route = RouteProvider.getRoute(is);
			return route;
		}
	
		protected void onPostExecute(Route result) {
			routeReturned(result);
		}
	}
	
	private void startUpdatingLocation() {
		popupDialogManager.showWaitMessage("Please Wait",
				"Finding location");
		// On the emulator product, a fixed point is used instead of GPS, and no GPS timeout is
		// scheduled.
		if (Build.PRODUCT.equals("google_sdk")) {
			setCurrentLocationPoint(new GeoPoint(-37902979,145093094));
		} else {
			gpsService = new GpsService(this);
			gpsService.startService();

			isGeocoding = true;
			stopHandler.postDelayed(mStopGeocoderTask, 10000);
		}
	}
	
	/**
	 * Only tasks still in RUNNING state are cancelled. Clearing isGeocoding makes any timeout
	 * already posted do nothing when it fires.
	 */
	private void stopAllTasks() {
		if (gpsService != null) gpsService.stopService();

		isGeocoding = false;
		popupDialogManager.hideWaitMessage();
		
		if (geocoderTask != null && geocoderTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			geocoderTask.cancel(true);
		}
		
		if (getRouteTask != null && getRouteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			getRouteTask.cancel(true);
		}		
	}
	
}
