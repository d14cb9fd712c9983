/*
 * Launches each activity of the app in turn under Robolectric, so that one broken screen fails
 * this single test. everyScreenOpens first starts the app, then builds an explicit Intent for each
 * screen and passes it to open. withExtra puts a serialized value object under a key read from
 * string resources. Plain extras use literal keys. open recovers the activity class from the
 * Intent through classOf, builds the activity with that Intent, and asks it to fill an options
 * menu.
 */
package com.sollanor;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.sollanor.appfeedback.AppFeedbackForm;
import com.sollanor.booking.BookingFeedback;
import com.sollanor.booking.BookingHistory;
import com.sollanor.booking.BookingInfo;
import com.sollanor.booking.BookingSummary;
import com.sollanor.booking.CarLocation;
import com.sollanor.booking.DateTimePicker;
import com.sollanor.booking.LocationList;
import com.sollanor.booking.MapBooking;
import com.sollanor.booking.WheelchairBookingInfo;
import com.sollanor.core.Help;
import com.sollanor.core.RemarkList;
import com.sollanor.core.StreetList;
import com.sollanor.core.StreetNumber;
import com.sollanor.core.SuburbList;
import com.sollanor.fareestimator.FareEstimatorForm;
import com.sollanor.fareestimator.FareEstimatorMap;
import com.sollanor.favourite.FavouriteInfo;
import com.sollanor.favourite.FavouriteList;
import com.sollanor.ranks.RanksMap;
import com.sollanor.vo.Booking;
import com.sollanor.vo.FareEstimatorData;
import com.sollanor.vo.Favourite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen opens with the extras its caller gives, inflates its layout and builds its options
 * menu; a missing resource or view fails here.
 */
public class ScreensTest extends AppTest {

	@Test
	public void everyScreenOpens() {
		// The app is started first because other tests note that screens need the app's database
		// before they open; the returned MainMenu is the context every Intent below is built from.
		MainMenu menu = startApp();
		// The summary, feedback and car-location screens get a booking that has an ID, a status
		// and pickup coordinates, while BookingInfo and WheelchairBookingInfo get an empty
		// Booking, as a new booking would be.
		Booking booking = new Booking();
		booking.bookingID = 1;
		booking.status = "Dispatching";
		// Booking keeps its coordinates as strings, so they are given here in decimal-degree text.
		booking.pickupLatitude = "-37.9010";
		booking.pickupLongitude = "145.0910";

		open(menu, new Intent(menu, BookingMenu.class));
		open(menu, new Intent(menu, ToolsMenu.class));
		open(menu, new Intent(menu, SettingsMenu.class));
		open(menu, new Intent(menu, MyDetails.class));
		open(menu, new Intent(menu, CabWhistle.class));
		open(menu, withExtra(new Intent(menu, BookingInfo.class), R.string.serializable_booking, new Booking()));
		open(menu, withExtra(new Intent(menu, WheelchairBookingInfo.class), R.string.serializable_booking, new Booking()));
		open(menu, withExtra(new Intent(menu, BookingSummary.class), R.string.serializable_booking, booking));
		open(menu, withExtra(new Intent(menu, BookingFeedback.class), R.string.serializable_booking, booking));
		open(menu, new Intent(menu, BookingHistory.class));
		open(menu, withExtra(new Intent(menu, CarLocation.class), R.string.serializable_booking, booking));
		open(menu, new Intent(menu, MapBooking.class));
		// Unlike the serialized objects, these flags and IDs go in under literal extra names
		// rather than string-resource keys.
		open(menu, new Intent(menu, LocationList.class).putExtra("searchable", false));
		open(menu, new Intent(menu, DateTimePicker.class));
		open(menu, new Intent(menu, FavouriteList.class));
		open(menu, withExtra(new Intent(menu, FavouriteInfo.class), R.string.serializable_favourite, new Favourite()));
		open(menu, new Intent(menu, FareEstimatorForm.class));
		open(menu, withExtra(new Intent(menu, FareEstimatorMap.class), R.string.serializable_fareestimator_data, new FareEstimatorData()));
		open(menu, new Intent(menu, RanksMap.class));
		open(menu, new Intent(menu, AppFeedbackForm.class));
		open(menu, new Intent(menu, SuburbList.class).putExtra("locationType", "PickUp").putExtra("searchable", true));
		// The suburb ID goes in as a long literal, so the extra is stored as a long, not an int.
		open(menu, new Intent(menu, StreetList.class).putExtra("suburbID", 101L).putExtra("searchable", true));
		open(menu, new Intent(menu, StreetNumber.class));
		open(menu, new Intent(menu, RemarkList.class).putExtra("searchable", false));
		open(menu, new Intent(menu, Help.class).putExtra("mFileName", "my13cabs.html"));
	}

	/**
	 * The extra name comes from the application's string resources, so the key always matches the
	 * one the screens look up; putExtra returns the same Intent, so the result can be passed
	 * straight to open.
	 */
	private Intent withExtra(Intent intent, int key, java.io.Serializable value) {
		return intent.putExtra(RuntimeEnvironment.getApplication().getString(key), value);
	}

	private void open(Activity from, Intent intent) {
		// Builds the activity from the Intent itself, so the screen reads the same extras a real
		// caller would give it, and takes it through setup to a visible window.
		Activity screen = Robolectric.buildActivity(classOf(intent), intent).setup().visible().get();
		assertNotNull(screen.getWindow().getDecorView());
		// A PopupMenu anchored to the decor view supplies an empty Menu for onCreateOptionsMenu to
		// fill, so a broken menu resource throws inside this test.
		Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
		screen.onCreateOptionsMenu(menu);
	}

	/**
	 * Every Intent in this file is built with an explicit class, so getComponent is set and its
	 * class name can be loaded. A ClassNotFoundException is wrapped in an unchecked
	 * IllegalStateException so callers need not declare it.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The cast is unchecked because Class.forName returns Class<?>; the names here are all
			// activity classes.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
