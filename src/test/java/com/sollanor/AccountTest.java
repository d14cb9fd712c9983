/*
 * Drives the account screens by tapping, typing and pressing dialog buttons. It then checks the
 * results in two places: the stub service's collections and the app's SQLite file, read directly
 * with SQL. Each test starts from the fresh install that AppTest sets up, so any user, booking or
 * favourite a test needs is put into the stub before the app starts.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.sollanor.appfeedback.AppFeedbackForm;
import com.sollanor.dao.BookingDAO;
import com.sollanor.dao.FavouriteDAO;
import com.sollanor.vo.Booking;
import com.sollanor.vo.Favourite;
import com.sollanor.vo.Location;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.TaxiService;

/**
 * Sign in, my details, forgot password, sign out (Settings) and the address book update and app
 * feedback (Tools), against the service replacement.
 */
public class AccountTest extends AppTest {

	/**
	 * The positive button of an alert, pressed to accept each message.
	 */
	private static final int OK = AlertDialog.BUTTON_POSITIVE;

	@Test
	public void newUserSignsInThenUpdatesDetails() {
		MainMenu menu = signIn(startApp());
		// The stub starts each test with no users, so this entry was created by the sign-in.
		TaxiService.User user = server.users.get("ann@example.com");
		assertEquals("Ann Lee", user.name);
		assertEquals("Ann Lee|0412 345 678|secret|ann@example.com", contactParams(menu));

		MyDetails details = openDetails(menu, R.id.contactDetailsCell);
		// Once the user is signed in, the email cannot be edited and the forgot-password link is
		// hidden.
		assertFalse(details.findViewById(R.id.email).isEnabled());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.forgotPwdTV).getVisibility());
		type(details, R.id.phone_number, "0498 765 432");
		tap(details, R.id.forwardButton);
		click(waitForMessage("Your details saved"), OK);
		idle();
		// idle lets the OK handler run, and that handler finishes the screen.
		assertTrue(details.isFinishing());
		assertEquals("0498 765 432", user.phone);
		assertEquals("Ann Lee|0498 765 432|secret|ann@example.com", contactParams(menu));
	}

	@Test
	public void badDetailsShowErrorsAndCallNothing() {
		// No name is typed, so two errors are expected, joined by a newline in one alert.
		MyDetails details = openDetails(startApp(), R.id.loginCell);
		type(details, R.id.phone_number, "0412");
		type(details, R.id.email, "ann@example.com");
		type(details, R.id.pwd, "secret");
		tap(details, R.id.forwardButton);
		waitForMessage("Invalid phone number\nName cannot be blank");
		// No user was created, so the invalid input never reached the service.
		assertTrue(server.users.isEmpty());
	}

	@Test
	public void knownUserSignsInOnlyWithTheirPasswordAndGetsTheirFavouritesAndBookings() {
		// The user, a favourite and a booking already exist on the service before the app starts,
		// as they would for a returning user on a new phone.
		server.users.put("ann@example.com", new TaxiService.User("ann@example.com", "secret", "Ann", "0400 000 000"));
		TaxiService.Favourite favourite = new TaxiService.Favourite();
		favourite.id = 7;
		favourite.user = "ann@example.com";
		favourite.name = "Home";
		favourite.locations.add(pickup());
		server.favourites.put(favourite.id, favourite);
		TaxiService.Booking booking = new TaxiService.Booking();
		booking.id = 9;
		booking.user = "ann@example.com";
		booking.contactName = "Ann";
		booking.contactPhone = "0400 000 000";
		booking.locations.add(pickup());
		server.bookings.put(booking.id, booking);

		MainMenu menu = startApp();
		MyDetails details = openDetails(menu, R.id.loginCell);
		type(details, R.id.contact_name, "Ann Lee");
		type(details, R.id.phone_number, "0412 345 678");
		type(details, R.id.email, "ann@example.com");
		type(details, R.id.pwd, "wrong");
		tap(details, R.id.forwardButton);
		click(waitForMessage("The password does not match the one registered for ann@example.com"), OK);
		// Four empty values joined by bars: the four rows exist, but the refused sign-in saved
		// nothing.
		assertEquals("|||", contactParams(menu));

		type(details, R.id.pwd, "secret");
		tap(details, R.id.forwardButton);
		click(waitForMessage("Your details saved"), OK);
		assertEquals("Ann Lee|0412 345 678|secret|ann@example.com", contactParams(menu));
		// Sign-in copies the service's favourite and booking into the local tables, keeping the
		// street and suburb IDs from pickup().
		assertEquals("Home", query(menu, "SELECT favourite_name FROM t_favourite WHERE favourite_id = 7 AND pu_street_id = 1001"));
		assertEquals("Dispatching", query(menu, "SELECT status FROM t_booking WHERE booking_id = 9 AND pu_suburb_id = 101"));
	}

	@Test
	public void forgotPasswordShowsServiceErrorOrSendsInstructions() {
		// Only the second email is known, so the first request fails and the second succeeds.
		server.users.put("ann@example.com", new TaxiService.User("ann@example.com", "secret", "Ann", "0412 345 678"));
		MyDetails details = openDetails(startApp(), R.id.loginCell);
		type(details, R.id.email, "bob@example.com");
		tap(details, R.id.forgotPwdTV);
		// The service's reply appears as a second alert after the first one is accepted.
		click(waitForMessage("Password reset instructions will be sent to bob@example.com"), OK);
		click(waitForMessage("No account found for that email address"), OK);
		// A failed reset leaves the screen open so the email can be corrected.
		assertFalse(details.isFinishing());

		type(details, R.id.email, "ann@example.com");
		tap(details, R.id.forgotPwdTV);
		click(waitForMessage("Password reset instructions will be sent to ann@example.com"), OK);
		click(waitForMessage("Please check your email for password reset instructions"), OK);
		idle();
		assertTrue(details.isFinishing());
	}

	@Test
	public void signOutClearsContactBookingsLocationsAndFavourites() {
		MainMenu menu = signIn(startApp());
		// One row is written straight into each local table through the DAOs, so the counts read 1
		// 1 1 before sign-out.
		BookingDAO.getInstance(menu).createBooking(new Booking());
		BookingDAO.getInstance(menu).createLocation(new Location("PickUp"));
		FavouriteDAO.getInstance(menu).createFavourite(new Favourite());
		assertEquals("1 1 1", localRows(menu));

		tap(menu, R.id.settingsCell);
		SettingsMenu settings = next(menu, SettingsMenu.class);
		tap(settings, R.id.logOutCell);
		click(waitForMessage("Are you sure you wish to sign out?"), OK);
		idle();
		assertTrue(settings.isFinishing());
		// Sign-out empties all three tables and blanks the four contact values.
		assertEquals("0 0 0", localRows(menu));
		assertEquals("|||", contactParams(menu));

		tap(menu, R.id.settingsCell);
		settings = next(menu, SettingsMenu.class);
		// Back in Settings, the sign-in cell is offered again and the sign-out cell is gone from
		// the layout.
		assertNotNull(settings.findViewById(R.id.loginCell));
		assertNull(settings.findViewById(R.id.logOutCell));
	}

	@Test
	public void updateAddressBookStepsToLatestVersionOnce() {
		ToolsMenu tools = openAfterSignIn(R.id.toolsCell, ToolsMenu.class);
		String suburbs = "ASHGROVE,BAYVIEW,CEDAR HILLS,EASTWOOD,FERNDALE";
		// Each entry is a suburb ID and a street name, in suburb then street ID order, and
		// group_concat joins the entries with commas.
		String streets = "101 MAIN,101 STATION,101 ASHFORD,102 MAIN,102 BEACH,102 OCEAN,103 HILL,103 CEDAR,"
				+ "105 PARK,105 CHURCH,105 VALLEY,106 FERN";
		// Runs twice; the second run must leave the version, suburbs and streets exactly as the
		// first left them, so no step is applied twice.
		for (int run = 0; run < 2; run++) {
			tap(tools, R.id.updateDbCell);
			click(waitForMessage("Your address book is up to date"), OK);
			assertEquals("3", query(tools, "SELECT parameter_value FROM sys_parameter WHERE parameter_name = 'db_version'"));
			assertEquals(suburbs, query(tools, "SELECT group_concat(suburb_name) FROM (SELECT suburb_name FROM sys_suburb ORDER BY suburb_id)"));
			assertEquals(streets, query(tools, "SELECT group_concat(suburb_id || ' ' || street_name) FROM "
					+ "(SELECT suburb_id, street_name FROM sys_street ORDER BY suburb_id, street_id)"));
		}
	}

	@Test
	public void failedAddressBookStepIsTakenAgainOnTheNextUpdate() {
		ToolsMenu tools = openAfterSignIn(R.id.toolsCell, ToolsMenu.class);
		// The stub fails the step to version 3, so the update stops at version 2.
		server.failingVersions.add(3);
		tap(tools, R.id.updateDbCell);
		click(waitForMessage("Unable to connect. Please try again or call Example Taxi Co"), OK);
		// The stored version stays at 2, which is where the next run resumes.
		assertEquals("2", query(tools, "SELECT parameter_value FROM sys_parameter WHERE parameter_name = 'db_version'"));

		server.failingVersions.clear();
		tap(tools, R.id.updateDbCell);
		click(waitForMessage("Your address book is up to date"), OK);
		assertEquals("3", query(tools, "SELECT parameter_value FROM sys_parameter WHERE parameter_name = 'db_version'"));
		// A street from the retried step is present once the retry succeeds.
		assertEquals("VALLEY", query(tools, "SELECT street_name FROM sys_street WHERE street_id = 1013"));
	}

	@Test
	public void appFeedbackReachesServiceButNotWhenEmpty() {
		ToolsMenu tools = openAfterSignIn(R.id.toolsCell, ToolsMenu.class);
		tap(tools, R.id.appFeedbackCell);
		AppFeedbackForm form = next(tools, AppFeedbackForm.class);
		// The empty submission only shows an alert; the final equality proves it added nothing to
		// the service's list.
		tap(form, R.id.submitCell);
		click(waitForMessage("Please complete the feedback field"), OK);

		type(form, R.id.commentsField, "Quick pickup, thanks");
		tap(form, R.id.forwardButton);
		click(waitForMessage("Thank you. We have received your feedback"), OK);
		idle();
		assertTrue(form.isFinishing());
		// The feedback is stored under the signed-in user's email together with the typed comment.
		assertEquals(List.of(new TaxiService.Feedback("ann@example.com", "Quick pickup, thanks")), server.feedback);
	}

	@Test
	public void feedbackWithAPasswordChangedElsewhereIsRefused() {
		ToolsMenu tools = openAfterSignIn(R.id.toolsCell, ToolsMenu.class);
		// The service password changes after sign-in, so the locally stored password no longer
		// matches.
		server.users.get("ann@example.com").pwd = "changed";
		tap(tools, R.id.appFeedbackCell);
		AppFeedbackForm form = next(tools, AppFeedbackForm.class);
		type(form, R.id.commentsField, "Hello");
		tap(form, R.id.submitCell);
		waitForMessage("Invalid username or password. Please check My Details in Settings");
		assertTrue(server.feedback.isEmpty());
	}

	/**
	 * Goes from MainMenu to Settings to MyDetails through the given Settings cell, either the
	 * sign-in cell or the contact details cell.
	 */
	private MyDetails openDetails(MainMenu menu, int cell) {
		tap(menu, R.id.settingsCell);
		SettingsMenu settings = next(menu, SettingsMenu.class);
		tap(settings, cell);
		return next(settings, MyDetails.class);
	}

	/** A pickup as the service keeps it: street 1001 (MAIN ST) in suburb 101. */
	private static Map<String, String> pickup() {
		return Map.of("LocationType", "PickUp", "StreetNumber", "12", "StreetID", "1001", "DesignationID", "1", "SuburbID", "101");
	}

	/** contact_name|phone|pwd|user as stored in sys_parameter. */
	private static String contactParams(Activity a) {
		// The inner ORDER BY sets the order of the joined values; if none of the four rows exists
		// the result is null, not an empty string.
		return query(a, "SELECT group_concat(parameter_value, '|') FROM (SELECT parameter_value FROM sys_parameter "
				+ "WHERE parameter_name IN ('contact_name', 'phone', 'pwd', 'user') ORDER BY parameter_name)");
	}

	/** Rows in t_booking, t_location and t_favourite. */
	private static String localRows(Activity a) {
		// Three scalar subqueries joined by spaces; for example, one row in each table gives 1 1
		// 1.
		return query(a, "SELECT (SELECT COUNT(*) FROM t_booking) || ' ' || (SELECT COUNT(*) FROM t_location) || ' ' "
				+ "|| (SELECT COUNT(*) FROM t_favourite)");
	}

	private static String query(Activity a, String sql) {
		// A separate read-only connection, opened and closed for each query.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("13cabs.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		// Only the first column of the first row is read; no rows gives null.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}
}
