/*
 * Drives the tool screens through taps and the service replacement, then reads results off the
 * screen and the map's overlays. Tests reach a screen with openAfterSignIn or a tap on a menu row
 * and follow the started activity with next. Map tests wait until the overlay list reaches its
 * full count before checking pins with assertPin. Sensor input and media playback go through
 * Robolectric shadows: accelerate feeds one accelerometer reading to whatever listeners the
 * whistle screen registered.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sollanor.core.Help;
import com.sollanor.fareestimator.FareEstimatorForm;
import com.sollanor.fareestimator.FareEstimatorMap;
import com.sollanor.map.MyItemizedOverlay;
import com.sollanor.map.RouteOverlay;
import com.sollanor.ranks.RanksMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** Tools: fare estimator, taxi ranks, whistle, call and help, through the app's own screens. */
public class ToolsTest extends AppTest {

	@Test
	public void fareEstimatorShowsFareOfDrivingRouteWithBothPins() {
		FareEstimatorForm form = openAfterSignIn(R.id.fareEstimatorCell, FareEstimatorForm.class);
		pickAddress(form, R.id.puAddressCell, "ASHGROVE", "MAIN ST", "12");
		pickAddress(form, R.id.destAddressCell, "BAYVIEW", "OCEAN PDE", "3");
		tap(form, R.id.radioWeekend);
		tap(form, R.id.forwardButton);

		FareEstimatorMap map = next(form, FareEstimatorMap.class);
		List<Overlay> overlays = ((MapView) map.findViewById(R.id.mapView)).getOverlays();
		// Four overlays are expected when done: index 1 is the route, and 2 and 3 are the pickup
		// and destination pins; index 0 is not checked.
		waitFor(() -> overlays.size() == 4);
		// MAIN ST, ASHGROVE to OCEAN PDE, BAYVIEW is 3568 m in a straight line:
		// 2.00 booking + 3.60 flagfall + 3.568 km x 1.70 + 4.00 weekend = 15.67, rounded up.
		assertEquals("$16", text(map, R.id.priceView));
		// The distance view lists the pickup and destination addresses, one per line.
		assertEquals("12 MAIN ST ASHGROVE\n3 OCEAN PDE BAYVIEW", text(map, R.id.distanceView));
		assertTrue(overlays.get(1) instanceof RouteOverlay);
		assertPin(overlays.get(2), "12 MAIN ST", -37.9010, 145.0910);
		assertPin(overlays.get(3), "3 OCEAN PDE", -37.9250, 145.1180);
	}

	@Test
	public void fareEstimatorWithoutDestinationSuburbSaysSo() {
		FareEstimatorForm form = openAfterSignIn(R.id.fareEstimatorCell, FareEstimatorForm.class);
		pickAddress(form, R.id.puAddressCell, "ASHGROVE", "MAIN ST", "12");
		tap(form, R.id.forwardButton);
		waitForMessage("Destination suburb must be provided");
	}

	@Test
	public void leavingFareEstimatorWhileItWaitsShowsNothingLater() {
		FareEstimatorForm form = openAfterSignIn(R.id.fareEstimatorCell, FareEstimatorForm.class);
		pickAddress(form, R.id.puAddressCell, "ASHGROVE", "MAIN ST", "12");
		pickAddress(form, R.id.destAddressCell, "BAYVIEW", "OCEAN PDE", "3");
		tap(form, R.id.forwardButton);
		synchronized (server) {	// the service answers nothing meanwhile
			// The map screen is built and torn down while its request is still held by the lock. A
			// minute of main-looper time then runs anything the screen scheduled.
			Robolectric.buildActivity(FareEstimatorMap.class, shadowOf(form).getNextStartedActivity()).setup().pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		}
		// Once the lock is released the held reply can arrive; idle runs what it posts, and no
		// dialog may show for the screen that is gone.
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ranksMapRoutesOnFootToNearestRank() {
		ToolsMenu tools = openAfterSignIn(R.id.toolsCell, ToolsMenu.class);
		tap(tools, R.id.ranksCell);
		RanksMap ranks = next(tools, RanksMap.class);

		// The fix becomes the first pin, titled with the street address found for that point.
		sendGpsFix(ranks, -37.9000, 145.0930);

		List<Overlay> overlays = ((MapView) ranks.findViewById(R.id.mapView)).getOverlays();
		// Six overlays: the route at 1, the user's pin at 2, the nearest rank at 3, and the two
		// other ranks at 4 and 5, each a one-item MyItemizedOverlay.
		waitFor(() -> overlays.size() == 6);
		// ASHGROVE STATION RANK (-37.9035, 145.0955) is 447 m away; STATION RD is the street nearest it.
		assertEquals("8 STATION RD - 447m", text(ranks, R.id.distanceView));
		assertTrue(overlays.get(1) instanceof RouteOverlay);
		assertPin(overlays.get(2), "21 MAIN ST", -37.9000, 145.0930);
		assertPin(overlays.get(3), "ASHGROVE STATION RANK", -37.9035, 145.0955);
		assertEquals("EASTWOOD PARK RANK", ((MyItemizedOverlay) overlays.get(4)).getItem(0).getTitle());
		assertEquals("BAYVIEW BEACH RANK", ((MyItemizedOverlay) overlays.get(5)).getItem(0).getTitle());
	}

	@Test
	public void shakingStartsWhistleOnceAndRestPlaysNothing() {
		// The accelerometer is added to the shadow SensorManager before the whistle screen opens,
		// so the sensor is there when the screen looks for one.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The media info gives the whistle resource a 1200 ms duration and no preparation delay,
		// so a player can start at once and completes after 1200 ms of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.sollanor/" + R.raw.whistle),
				new ShadowMediaPlayer.MediaInfo(1200, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener records every MediaPlayer the app makes, so the list's size counts
		// whistles.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		MainMenu menu = startApp();
		tap(menu, R.id.toolsCell);
		ToolsMenu tools = next(menu, ToolsMenu.class);
		tap(tools, R.id.whistlerCell);
		next(tools, CabWhistle.class);

		// Five readings near rest, with gravity on z, must not count as a shake.
		for (int i = 0; i < 5; i++) {
			accelerate(sensors, accelerometer, 0.1f, 0.2f, 9.8f);
		}
		assertEquals(0, players.size());

		// A swing of 15 and 10 on x and y, a return to rest, and then the opposite swing make one
		// shake, which must create exactly one player.
		accelerate(sensors, accelerometer, 15f, 10f, 9.8f);
		accelerate(sensors, accelerometer, 0f, 0f, 9.8f);
		accelerate(sensors, accelerometer, -15f, -10f, 9.8f);
		assertEquals(1, players.size());
		assertEquals(R.raw.whistle, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));	// the whistle has played
		// END is the state after release, so the player was let go once its 1200 ms had played.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void callRowDialsTheBookingOffice() {
		MainMenu menu = startApp();
		tap(menu, R.id.call13CABSCell);
		// The call row starts an ACTION_CALL Intent, and its tel: number comes from string
		// resources.
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + menu.getString(R.string.call_13cabs_number), call.getDataString());
	}

	@Test
	public void helpShowsPageFromAssetsWithItsTitle() throws Exception {
		MainMenu menu = startApp();
		// The test takes whichever page is listed first in the Help asset folder, so it holds for
		// any file name there.
		String file = menu.getAssets().list("Help")[0];
		Help help = Robolectric.buildActivity(Help.class, new Intent(menu, Help.class).putExtra("mFileName", file)).setup().get();

		assertEquals("file:///android_asset/Help/" + file, shadowOf((WebView) help.findViewById(R.id.webkit)).getLastLoadedUrl());
		String title = text(help, R.id.headerTitle);
		// The title must end with a space and the file name without .html, compared in lower case;
		// for a file faq.html, a title ending in " faq" passes.
		assertTrue(title, title.toLowerCase(Locale.ROOT).endsWith(" " + file.replace(".html", "")));
	}

	/**
	 * Sends one x, y, z reading to every listener registered on the shadow manager for this
	 * sensor; the assertions straight after each call rely on its effect being visible at once.
	 */
	private static void accelerate(SensorManager sensors, Sensor sensor, float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
	}

	/**
	 * Each pin overlay holds its item at index 0. GeoPoint stores microdegrees, so dividing by 1E6
	 * gives degrees, which are compared within 1E-5 degrees, about a metre.
	 */
	private static void assertPin(Overlay overlay, String title, double lat, double lng) {
		MyItemizedOverlay pins = (MyItemizedOverlay) overlay;
		assertEquals(title, pins.getItem(0).getTitle());
		GeoPoint p = pins.getItem(0).getPoint();
		assertEquals(lat, p.getLatitudeE6() / 1E6, 1E-5);
		assertEquals(lng, p.getLongitudeE6() / 1E6, 1E-5);
	}
}
