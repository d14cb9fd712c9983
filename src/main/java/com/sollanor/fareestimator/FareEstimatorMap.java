/*
 * Shows the estimated fare and the driving route for the addresses passed in from the form. The
 * work runs in three AsyncTask stages chained through their onPostExecute callbacks.
 * ParamLookupTask fetches the fare rates, GetRouteTask asks FareEstimatorService to locate both
 * addresses, and GoogleRouteTask fetches the road route between the coordinates. One stopHandler
 * runnable acts as a watchdog for the stage in progress. Each completion removes it before posting
 * it again for the next stage, and if it fires, all tasks are cancelled and an error dialog
 * appears. When the route arrives, calculateFare prices it and addOverlays draws the route and
 * both pins.
 */
package com.sollanor.fareestimator;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.core.CabsMapActivity;
import com.sollanor.map.MapGestureDetectorOverlay;
import com.sollanor.map.MyItemizedOverlay;
import com.sollanor.map.Route;
import com.sollanor.map.RouteOverlay;
import com.sollanor.map.RouteProvider;
import com.sollanor.service.FareEstimatorService;
import com.sollanor.vo.FareEstimatorData;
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

public class FareEstimatorMap extends CabsMapActivity
{
    private MapView mapView;
    private List<Overlay> mapOverlays;
    private Drawable puPin;
    private Drawable destPin;
    private MyItemizedOverlay puItemizedOverlay;
    private MyItemizedOverlay destItemizedOverlay;
    private MapController mc;
    private GeoPoint puPoint;
    private GeoPoint destPoint;
    /**
     * Arrives from the form's intent. setLocations later replaces it with the object GetRouteTask
     * returns, which carries the coordinates.
     */
    private FareEstimatorData fareEstimatorData;
    private Route mRoute;
    private RouteOverlay routeOverlay;
    private TextView distanceView;
    private TextView priceView;
    /**
     * Stays null until ParamLookupTask succeeds. calculateFare is reached only after that, through
     * the later stages.
     */
    private FareEstimatorParams params;
    private GestureDetector.OnGestureListener mapListener;
    private ParamLookupTask paramLookupTask;
    private GetRouteTask getRouteTask;
    private GoogleRouteTask googleRouteTask;
    /**
     * Returning true marks each touch on the drop-off balloon's disclosure button as consumed.
     */
    private final View.OnTouchListener balloonDisclosureButtonListener = new View.OnTouchListener() {
        public boolean onTouch(final View v, final MotionEvent event) {
            return true;
        }
    };
    /**
     * Created with the activity on the main thread, so addOverlays runs there. RouteReturned sends
     * the message after it sets the fare text.
     */
    private Handler mapRouteHandler = new Handler()
    {
        public void handleMessage(Message message) {
            addOverlays();
        }
    };

    /**
     * Carries the single watchdog, mStopRoutingTask. Each stage posts it with its own delay, and
     * each completion removes it.
     */
    private final Handler stopHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fare_estimator_map);
        optionsMenuResourceID = R.menu.back_button_menu;

        Bundle extras = getIntent().getExtras();
        fareEstimatorData = (FareEstimatorData)extras.getSerializable(getString(R.string.serializable_fareestimator_data));

        distanceView = (TextView) findViewById(R.id.distanceView);
        priceView = (TextView) findViewById(R.id.priceView);
        mapView = (MapView) findViewById(R.id.mapView);
        puPin = getResources().getDrawable(R.drawable.marker);
        destPin = getResources().getDrawable(R.drawable.marker2);

        mapView.setBuiltInZoomControls(true);
        mapView.displayZoomControls(true);

        mapOverlays = mapView.getOverlays();
        mc = mapView.getController();

        // Every gesture except a plain down hides any open balloon. Returning false reports the
        // gesture as not consumed.
        mapListener = new GestureDetector.OnGestureListener() {
            public boolean onDown(final MotionEvent e) {
                return false;
            }

            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                hideBalloons();
                return false;
            }

            public void onLongPress(final MotionEvent e) {
                hideBalloons();
            }

            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                hideBalloons();
                return false;
            }

            public void onShowPress(final MotionEvent e) {
                hideBalloons();
            }

            public boolean onSingleTapUp(final MotionEvent e) {
                hideBalloons();
                return false;
            }
        };


        // Starts the stage chain. The wait dialog stays up until a later stage or the watchdog
        // hides it.
        getCoordinates();
    }

    /**
     * Leaving the screen stops the pending stage and its watchdog, so neither reports later.
     */
    @Override
    protected void onDestroy() {
        stopHandler.removeCallbacks(mStopRoutingTask);
        stopAllTasks();
        super.onDestroy();
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Only the back item is handled here, and every other item goes to the base class.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.back_item:
                finish();
                break;
            default:
                returnValue = super.onMenuItemSelected(featureId, item);
        }
        return returnValue;
    }


    /**
     * Either overlay can still be null before the first route is drawn.
     */
    private void hideBalloons() {
        if (puItemizedOverlay != null) {
            puItemizedOverlay.hideBalloon();
        }
        if (destItemizedOverlay != null) {
            destItemizedOverlay.hideBalloon();
        }
    }

    /**
     * First stage, with a 10 second watchdog. If ParamLookupTask has not finished by then,
     * mStopRoutingTask cancels it.
     */
    private void getCoordinates()
    {
        paramLookupTask = new ParamLookupTask();
        popupDialogManager.showWaitMessage("Please Wait", "Requesting coordinates");
        paramLookupTask.execute();
        stopHandler.postDelayed(mStopRoutingTask, 10000);
    }

    /**
     * The route length is divided by 1000 and charged at KmRate, then the booking fee and flagfall
     * are added. A weekend or night trip adds Tariff2Surcharge once, even when both apply.
     * Example: a length of 12345 gives 12.345, which at KmRate 2.00 is 24.69. Adding BookingFee
     * 2.00 and FlagfallFee 3.50 gives 30.19, and a weekend surcharge of 5.00 gives 35.19.
     * Math.ceil then rounds that up to 36.
     */
    protected double calculateFare() {
        double length = mRoute.getLength() / 1000.0;
        double fare = length * params.KmRate;

        double price = 0.00;
        price += params.BookingFee;
        price += params.FlagfallFee;
        price += fare;

        boolean isTariff2 = false;

        if (fareEstimatorData.dayType.equals("Weekend"))
            isTariff2 = true;
        if (fareEstimatorData.nightSurcharge)
            isTariff2 = true;

        if (isTariff2)
            price += params.Tariff2Surcharge;

        return Math.ceil(price);
    }

    /**
     * Rebuilds every overlay from scratch. Open balloons are hidden before the old pin overlays
     * are dropped, and the list is then cleared so that repeated calls do not stack copies.
     */
    private void addOverlays() {
        if (puItemizedOverlay != null) {
            puItemizedOverlay.hideBalloon();
            mapOverlays.remove(puItemizedOverlay);
        }
        if (destItemizedOverlay != null) {
            destItemizedOverlay.hideBalloon();
            mapOverlays.remove(destItemizedOverlay);
        }
        mapOverlays.clear();

        mapOverlays.add(new MapGestureDetectorOverlay(mapListener));

        routeOverlay = new RouteOverlay(mRoute, Color.BLUE);
        mapOverlays.add(routeOverlay);

        puItemizedOverlay = new MyItemizedOverlay(puPin, mapView);
        mapOverlays.add(puItemizedOverlay);

        // Decimal-degree strings become integer microdegrees for GeoPoint, so -33.8688 becomes
        // -33868800. parseDouble throws if a string is not numeric.
        int puLatE6 = (int) (Double.parseDouble(fareEstimatorData.puLatitude) * 1E6);
        int puLonE6 = (int) (Double.parseDouble(fareEstimatorData.puLongitude) * 1E6);
        int destLatE6 = (int) (Double.parseDouble(fareEstimatorData.destLatitude) * 1E6);
        int destLonE6 = (int) (Double.parseDouble(fareEstimatorData.destLongitude) * 1E6);

        puPoint = new GeoPoint(puLatE6, puLonE6);
        destPoint = new GeoPoint(destLatE6, destLonE6);
        OverlayItem puOverlayItem = new OverlayItem(puPoint, fareEstimatorData.puLocation.getStreetAddress(),
                fareEstimatorData.puLocation.suburb.suburbName);
        puItemizedOverlay.addOverlay(puOverlayItem);

        destItemizedOverlay = new MyItemizedOverlay(destPin, mapView);
        destItemizedOverlay.setDisclosureButtonEventListener(balloonDisclosureButtonListener);
        mapOverlays.add(destItemizedOverlay);

        OverlayItem carOverlayItem = new OverlayItem(destPoint, fareEstimatorData.destLocation.getStreetAddress(),
                fareEstimatorData.destLocation.suburb.suburbName);
        destItemizedOverlay.addOverlay(carOverlayItem);

        // The centre is the integer mean of the two points and the spans are their absolute
        // differences, so zoomToSpan fits both pins. For example, latitudes -33868800 and
        // -33900000 give a centre of -33884400 and a span of 31200.
        GeoPoint centerPoint = new GeoPoint((puLatE6 + destLatE6) / 2, (puLonE6 + destLonE6) / 2);
        int latSpan = Math.abs(puLatE6 - destLatE6);
        int lngSpan = Math.abs(puLonE6 - destLonE6);

        mc.animateTo(centerPoint);
        mc.zoomToSpan(latSpan, lngSpan);

        mapView.invalidate();
    }

    /**
     * Prints the stack trace and returns null if the URL is malformed or the connection fails.
     * GoogleRouteTask passes the result on to RouteProvider.getRoute unchanged.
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

    /**
     * Second stage done. Only the exact string "0.0" as pickup latitude counts as not located, and
     * then the error text comes from GetRouteTask. Otherwise the third stage starts with a fresh
     * 10 second watchdog.
     */
    private void setLocations(FareEstimatorData locatedData) {
        this.fareEstimatorData = locatedData;
        stopHandler.removeCallbacks(mStopRoutingTask);
        if (!fareEstimatorData.puLatitude.equals("0.0")) {
            googleRouteTask = new GoogleRouteTask();
            googleRouteTask.execute(fareEstimatorData);
            stopHandler.postDelayed(mStopRoutingTask, 10000);
        } else {
            popupDialogManager.hideWaitMessage();
            popupDialogManager.showErrorMessage("Please Check", getRouteTask.getError(), stopActivityListener);
        }
    }

    /**
     * First stage done. An empty error string means success, while any error text is shown and
     * ends the chain. On success the rates are stored and the address lookup starts with a 50
     * second watchdog.
     */
    private void lookupParamsComplete(FareEstimatorParams fareEstimatorParams) {
        stopHandler.removeCallbacks(mStopRoutingTask);
        if (paramLookupTask.getError().length() > 0) {
            popupDialogManager.hideWaitMessage();
            popupDialogManager.showErrorMessage("Error Occured", paramLookupTask.getError(), stopActivityListener);
        } else {
            params = fareEstimatorParams;
            getRouteTask = new GetRouteTask();
            getRouteTask.execute(fareEstimatorData);
            stopHandler.postDelayed(mStopRoutingTask, 50000);
        }
    }

    /**
     * Final stage: the watchdog and the wait dialog are removed in every case. A null route or a
     * zero length gives an error. Otherwise the fare, already rounded up by calculateFare, is cast
     * to int and shown with both addresses, or "-" when it is not above zero.
     */
    private void RouteReturned(Route route) {
        this.mRoute = route;
        stopHandler.removeCallbacks(mStopRoutingTask);
        popupDialogManager.hideWaitMessage();
        if (mRoute != null && mRoute.getLength() != 0) {
            int fare = (int) calculateFare();
            if (fare > 0) {
                priceView.setText("$" + fare);
                distanceView.setText(fareEstimatorData.puLocation.getFullAddress() + "\n" +
                        fareEstimatorData.destLocation.getFullAddress());
            } else {
                priceView.setText("-");
                distanceView.setText("Estimate not available");
            }

            mapRouteHandler.sendEmptyMessage(0);
        } else {            
            popupDialogManager.showErrorMessage("Please Check", "Route can not be calculated", stopActivityListener);
        }
    }

    /**
     * Fires only if the current stage outlives its delay. It cancels whatever is still running and
     * reports a geocoder error through stopActivityListener.
     */
    protected Runnable mStopRoutingTask = new Runnable() {
        public void run() {
            stopAllTasks();
            popupDialogManager.hideWaitMessage();
            popupDialogManager.showErrorMessage("Please Check", "Geocoder error", stopActivityListener);
        }
    };


    /**
     * Only tasks still RUNNING are cancelled. A cancelled AsyncTask skips onPostExecute, so no
     * later stage starts after this.
     */
    private void stopAllTasks() {
        popupDialogManager.hideWaitMessage();
        if (paramLookupTask != null && paramLookupTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            paramLookupTask.cancel(true);
        }
        if (getRouteTask != null && getRouteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getRouteTask.cancel(true);
        }
        if (googleRouteTask != null && googleRouteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            googleRouteTask.cancel(true);
        }
    }

    /**
     * Runs the rate lookup off the main thread and keeps the service's error text, which
     * lookupParamsComplete reads through getError.
     */
    private class ParamLookupTask extends AsyncTask<Void, Void, FareEstimatorParams> {
        private FareEstimatorParams fareEstimatorParams;
        private String _error = "";

        protected FareEstimatorParams doInBackground(Void... args) {
            FareEstimatorService fareEstimatorService = FareEstimatorService.getInstance(FareEstimatorMap.this);
            fareEstimatorParams = fareEstimatorService.getFareEstimatorParams();
            _error = fareEstimatorService.getError();
            return fareEstimatorParams;
        }

        protected void onPostExecute(FareEstimatorParams fareEstimatorParams) {
            lookupParamsComplete(fareEstimatorParams);
        }

        public String getError() {
            return _error;
        }
    }

    /**
     * Locates both addresses through FareEstimatorService and keeps its error text, which
     * setLocations shows when no coordinates come back.
     */
    private class GetRouteTask extends AsyncTask<FareEstimatorData, Void, FareEstimatorData> {
        private String _error = "";

        protected FareEstimatorData doInBackground(FareEstimatorData... params) {
            FareEstimatorService fareEstimatorService = FareEstimatorService.getInstance(getBaseContext());
            FareEstimatorData locatedData = fareEstimatorService.getRoute(params[0]);
            _error = fareEstimatorService.getError();
            return locatedData;
        }

        protected void onPostExecute(FareEstimatorData locatedData) {
            setLocations(locatedData);
        }

        public String getError() {
            return _error;
        }
    }


    /**
     * Reads the coordinates from the activity's fareEstimatorData, which setLocations has just set
     * to the same object passed here as params[0]. It then asks RouteProvider for the route URL
     * and parses the response stream.
     */
    private class GoogleRouteTask extends AsyncTask<FareEstimatorData, Void, Route> {

        protected Route doInBackground(FareEstimatorData... params) {
            String url = RouteProvider.getUrl(Double.parseDouble(fareEstimatorData.puLatitude),
                    Double.parseDouble(fareEstimatorData.puLongitude),
                    Double.parseDouble(fareEstimatorData.destLatitude),
                    Double.parseDouble(fareEstimatorData.destLongitude),
                    false);
            InputStream is = getConnection(url);
            return RouteProvider.getRoute(is);
        }

        protected void onPostExecute(Route route) {
            RouteReturned(route);
        }
    }
}
