/*
 * Base class for the Robolectric app tests. A static block starts one stub TaxiService per JVM and
 * points both service URLs at it through system properties before any app code reads them; before
 * each test, the app's singletons and the stub's stores are cleared. The helpers walk the app as a
 * user would: each started screen is built from the intent the previous screen sent, and taps and
 * typing go to views by ID. Background work is awaited by idling the main looper in a polled loop
 * with a 15-second limit.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sollanor.booking.BookingInfoBase;
import com.sollanor.core.StreetList;
import com.sollanor.core.StreetNumber;
import com.sollanor.core.SuburbList;
import com.sollanor.dao.BookingDAO;
import com.sollanor.dao.FavouriteDAO;
import com.sollanor.dao.LocationDAO;
import com.sollanor.dao.ParameterDAO;
import com.sollanor.dao.RankDAO;
import com.sollanor.vo.Contact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.TaxiService;

/**
 * Runs the app from Splash as the phone would, against the service replacement in stubs/, which
 * one JVM shares (the app's services read its URL once).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final TaxiService server;

	static {
		try {
			server = TaxiService.start(0, TaxiService.DATA_FILE);
		} catch (Exception e) {
			// A static initialiser cannot throw checked exceptions, so the failure is rethrown
			// unchecked and the test class fails to load.
			throw new IllegalStateException(e);
		}
		System.setProperty("sollanor.service.url", server.url());
		System.setProperty("sollanor.directions.url", server.directionsUrl());
	}

	@Before
	public void resetState() {
		// The app keeps these in statics; each test starts from a new install.
		Contact._instance = null;
		ParameterDAO._instance = null;
		LocationDAO._instance = null;
		BookingDAO._instance = null;
		FavouriteDAO._instance = null;
		RankDAO._instance = null;
		// The stub outlives each test, so its stores are emptied here too.
		server.users.clear();
		server.bookings.clear();
		server.favourites.clear();
		server.feedback.clear();
		server.issueReports.clear();
		server.failingVersions.clear();
	}

	/** Starts the app at Splash and returns the MainMenu it opens once the database is built. */
	protected MainMenu startApp() {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash starts MainMenu only after its background work, so this polls instead of reading
		// the intent at once.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return next(splash, MainMenu.class);
	}

	/** Opens the screen that `from` started last, as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity also removes the intent, so started screens are opened in start
		// order, and each one only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start, post-create, resume and visible, so the screen is ready for
		// taps.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Returns a result to `from`, as the screen it started for a result would. */
	protected void returnResult(Activity from, int resultCode, Intent data) {
		// receiveResult uses this intent to find the request code it was started with.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(started, resultCode, data);
		idle();
	}

	/** Runs what the main looper has due. */
	protected void idle() {
		// Runs only the tasks due now on the paused main looper; tasks scheduled later need
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's background work makes the condition true. */
	protected void waitFor(BooleanSupplier condition) {
		// Background threads run in real time, so the deadline uses the wall clock; each round
		// runs due looper tasks, checks the condition, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting");
	}

	/** Waits for an alert with the given message and returns it. */
	protected AlertDialog waitForMessage(String message) {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the newest dialog is checked, so an older alert with the same text no longer
			// counts once another dialog is shown.
			return d instanceof AlertDialog && d.isShowing() && message.equals(messageOf((AlertDialog) d));
		});
		return latestAlert();
	}

	/** The dialog shown last, as an alert. */
	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The message an alert shows. */
	protected static String messageOf(AlertDialog dialog) {
		TextView text = dialog.findViewById(android.R.id.message);
		// Null when the alert has no message view, and null never equals a wanted message.
		return text == null ? null : text.getText().toString();
	}

	/** Presses one of an alert's buttons. */
	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
	}

	/** Types the text into the field with the id. */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view with the id. */
	protected static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Fails with an assertion instead of a NullPointerException when the screen has no such
		// view.
		assertNotNull(view);
		view.performClick();
	}

	/** Signs in through Settings -> MyDetails as a new user and returns to MainMenu. */
	protected MainMenu signIn(MainMenu menu) {
		tap(menu, R.id.settingsCell);
		SettingsMenu settings = next(menu, SettingsMenu.class);
		tap(settings, R.id.loginCell);
		MyDetails details = next(settings, MyDetails.class);
		type(details, R.id.contact_name, "Ann Lee");
		type(details, R.id.phone_number, "0412 345 678");
		type(details, R.id.email, "ann@example.com");
		type(details, R.id.pwd, "secret");
		tap(details, R.id.forwardButton);
		// Waits for the service's reply before returning, so callers see the saved contact.
		click(waitForMessage("Your details saved"), AlertDialog.BUTTON_POSITIVE);
		return menu;
	}

	/** Starts the app, signs in and opens the screen behind a MainMenu cell. */
	protected <T extends Activity> T openAfterSignIn(int cell, Class<T> type) {
		MainMenu menu = signIn(startApp());
		tap(menu, cell);
		return next(menu, type);
	}

	/** Hands a picker's result back to the screen that started it, as the system does once it finishes. */
	protected void handBack(Activity caller, Activity picker) {
		// The picker must already have called finish, or its result code and intent may not be
		// final.
		assertTrue(picker.getClass().getSimpleName() + " still open", picker.isFinishing());
		// The caller gets the picker's own starting intent, which lets the shadow match it to the
		// original request code.
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** A list filters 500 ms after it opens or its search changes; waits for these rows. */
	protected void waitForRows(ListActivity list, String... rows) {
		// Advances the looper clock 500 ms so the delayed filter runs, then polls until the rows
		// match exactly and in order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> rowsNow(list).equals(Arrays.asList(rows)));
	}

	/** Taps the row (the first one if null) once the list shows it and returns its text. */
	protected String pick(ListActivity list, String row) {
		// Same 500 ms advance; a null row waits for any row and then picks the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> row == null ? !rowsNow(list).isEmpty() : rowsNow(list).contains(row));
		String picked = row == null ? rows(list).get(0) : row;
		// Clicks the position of the picked text; with duplicate texts, the first match is used.
		list.getListView().performItemClick(null, rows(list).indexOf(picked), 0);
		idle();
		return picked;
	}

	/** The rows a list shows, or none while its filter refills the shown list on its own thread. */
	private static List<String> rowsNow(ListActivity list) {
		try {
			return rows(list);
		} catch (RuntimeException e) {
			return new ArrayList<String>();
		}
	}

	/** The texts of the rows a list shows. */
	protected static List<String> rows(ListActivity list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		// getView gets no view to reuse, so each row is built fresh and read through text.
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(text(adapter.getView(i, null, list.getListView())));
		}
		return rows;
	}

	/** Picks suburb, street and number through their screens for the form's address cell; only the suburb if street is null. */
	protected void pickAddress(Activity form, int cell, String suburb, String street, String number) {
		tap(form, cell);
		SuburbList suburbs = next(form, SuburbList.class);
		pick(suburbs, suburb);
		handBack(form, suburbs);
		if (street == null) {
			return;
		}
		// Each picker is opened from the form, not from the previous picker, since the form starts
		// the next picker after each result.
		StreetList streets = next(form, StreetList.class);
		pick(streets, street);
		handBack(form, streets);
		StreetNumber numbers = next(form, StreetNumber.class);
		type(numbers, R.id.street_number, number);
		tap(numbers, R.id.forwardButton);
		handBack(form, numbers);
	}

	/** Confirms the booking and waits until the service has taken it and the screen has closed. */
	protected void book(BookingInfoBase info) {
		tap(info, R.id.forwardButton);
		click(waitForMessage("Book a cab?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(info::isFinishing);
	}

	/** Gives the screen's location manager a GPS fix at the point. */
	protected static void sendGpsFix(Activity screen, double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Accuracy in metres and the current time make the location look precise and fresh to code
		// that checks them.
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** The text of the view with the id. */
	protected static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/** The texts shown in a view and its children. */
	protected static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		// The loop condition also ends at once for a view that is neither a TextView nor a
		// ViewGroup, giving an empty string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String s = text(((ViewGroup) view).getChildAt(i));
			// A bar goes only between non-empty parts; for example, children A, an empty group and
			// B give A|B.
			sb.append(sb.length() > 0 && s.length() > 0 ? "|" : "").append(s);
		}
		return sb.toString();
	}
}
