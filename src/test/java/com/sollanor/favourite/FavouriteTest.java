/*
 * Runs favourite scenarios against the service replacement in `server`: add, edit, delete, sync,
 * booking from a favourite, shortcuts, and refused saves. `seedFavourite` puts records straight
 * into `server.favourites`, and `openFavourites` must follow the seeding for them to reach the
 * phone. `localFavourites` reads the phone's `t_favourite` table directly, so each test can
 * compare three views of one favourite: the list row, the server record and the local row.
 * `rowText` and `contextMenu` populate the list's rows through Robolectric shadows before reading
 * or long-pressing them.
 */
package com.sollanor.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollanor.AppTest;
import com.sollanor.BookingMenu;
import com.sollanor.MainMenu;
import com.sollanor.R;
import com.sollanor.booking.BookingInfo;
import com.sollanor.booking.BookingSummary;
import com.sollanor.core.RemarkList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.TaxiService;

/** Favourites: MainMenu -> BookingMenu -> FavouriteList, signed in, against the service replacement. */
public class FavouriteTest extends AppTest {

	/**
	 * JUnit makes a new instance for each test, so IDs restart here. The first `seedFavourite` in
	 * a test returns 40 and the next returns 41.
	 */
	private long seeded = 40;

	@Test
	public void addFavourite() {
		FavouriteList list = openFavourites();
		tap(list, R.id.forwardButton);
		FavouriteInfo info = next(list, FavouriteInfo.class);
		type(info, R.id.favouriteNameField, "Home");
		pickAddress(info, R.id.puAddressCell, "ASHGROVE", "STATION RD", "12");
		pickAddress(info, R.id.destAddressCell, "BAYVIEW", null, null);
		tap(info, R.id.radioWagon);
		tap(info, R.id.puRemarksCell);
		RemarkList remarks = next(info, RemarkList.class);
		// The picked remark's text is kept to compare with the remark the server stored for the
		// pickup.
		String remark = pick(remarks, null);
		handBack(info, remarks);
		tap(info, R.id.forwardButton);
		// Saving needs this confirmation. The test waits for the info screen to finish before
		// handing its result back, so the list refreshes after a completed save.
		click(waitForMessage("Save favourite?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(info::isFinishing);
		handBack(list, info);

		assertEquals(1, list.getListAdapter().getCount());
		// The address item itself spans two lines: the pickup, then "Going to" and the
		// destination.
		assertEquals("Home\n12 STATION RD ASHGROVE\nGoing to BAYVIEW", rowText(list, 0));
		// Only one favourite exists at the server, so the first value is the one just saved.
		TaxiService.Favourite saved = server.favourites.values().iterator().next();
		assertEquals("Home", saved.name);
		// After choosing the wagon, the condition list must be exactly "10".
		assertEquals(List.of("10"), saved.conditions);
		assertEquals("1002", saved.locations.get(0).get("StreetID"));
		assertEquals(remark, saved.locations.get(0).get("Remark"));
		assertEquals("102", saved.locations.get(1).get("SuburbID"));
		// The server's ID becomes the local `favourite_id`, and the car type is stored as the word
		// Wagon.
		assertEquals(saved.id + "|Home|12|1002|Wagon|102", localFavourites(list));
	}

	@Test
	public void nameWithMarkupCharactersIsSavedAndSyncedAsTyped() {
		FavouriteList list = openFavourites();
		tap(list, R.id.forwardButton);
		FavouriteInfo info = next(list, FavouriteInfo.class);
		type(info, R.id.favouriteNameField, "Fish & Chips <Pier>");
		pickAddress(info, R.id.puAddressCell, "ASHGROVE", "STATION RD", "12");
		tap(info, R.id.forwardButton);
		click(waitForMessage("Save favourite?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(info::isFinishing);
		// The name must reach the server exactly as typed, with no escaping of the ampersand or
		// angle brackets.
		assertEquals("Fish & Chips <Pier>", server.favourites.values().iterator().next().name);
		shadowOf(list).clickMenuItem(R.id.sync_item);
		// The pipes on both sides make the match fail for a name that sync altered or extended.
		waitFor(() -> localFavourites(list).contains("|Fish & Chips <Pier>|"));
	}

	@Test
	public void favouriteWithoutNameIsRefused() {
		FavouriteList list = openFavourites();
		tap(list, R.id.forwardButton);
		FavouriteInfo info = next(list, FavouriteInfo.class);
		tap(info, R.id.forwardButton);
		// With both name and pickup missing, both messages appear in one dialog separated by a
		// blank line, and nothing reaches the server.
		waitForMessage("Favourite name required\n\nPickup street number, name and suburb must be provided");
		assertTrue(server.favourites.isEmpty());
	}

	@Test
	public void editFavourite() {
		long id = seedFavourite("Home");
		// The destination gets a street and designation the edit does not change, to check that a
		// save keeps them.
		server.favourites.get(id).locations.get(1).putAll(Map.of("StreetID", "1005", "DesignationID", "4"));
		FavouriteList list = openFavourites();
		contextMenu(list, 0, "Edit");
		FavouriteInfo info = next(list, FavouriteInfo.class);
		type(info, R.id.favouriteNameField, "Work");
		tap(info, R.id.forwardButton);
		click(waitForMessage("Save favourite?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(info::isFinishing);
		handBack(list, info);

		assertEquals("Work", rowText(list, 0).split("\n")[0]);
		assertEquals("Work", server.favourites.get(id).name);
		// The destination's extra IDs survive the save unchanged.
		assertEquals("1005|4", server.favourites.get(id).locations.get(1).get("StreetID") + "|" + server.favourites.get(id).locations.get(1).get("DesignationID"));
		assertEquals(id + "|Work|12|1002|Wagon|102", localFavourites(list));
	}

	@Test
	public void refusedSaveShowsTheServiceError() {
		long id = seedFavourite("Home");
		FavouriteList list = openFavourites();
		// The record is removed after the list has loaded, so the phone still lists it but the
		// save finds nothing at the server.
		server.favourites.remove(id);
		contextMenu(list, 0, "Edit");
		FavouriteInfo info = next(list, FavouriteInfo.class);
		tap(info, R.id.forwardButton);
		click(waitForMessage("Save favourite?"), AlertDialog.BUTTON_POSITIVE);
		// The service's error text, carrying the ID, must be shown while the screen stays open and
		// the local row stays as seeded.
		waitForMessage("Favourite " + id + " not found");
		assertFalse(info.isFinishing());
		assertEquals(id + "|Home|12|1002|Wagon|102", localFavourites(list));
	}

	@Test
	public void saveAfterARefusalStillUpdatesTheSameFavourite() {
		long id = seedFavourite("Home");
		FavouriteList list = openFavourites();
		TaxiService.Favourite kept = server.favourites.remove(id);
		contextMenu(list, 0, "Edit");
		FavouriteInfo info = next(list, FavouriteInfo.class);
		tap(info, R.id.forwardButton);
		click(waitForMessage("Save favourite?"), AlertDialog.BUTTON_POSITIVE);
		click(waitForMessage("Favourite " + id + " not found"), AlertDialog.BUTTON_POSITIVE);
		// The record returns under the same ID before the retry.
		server.favourites.put(id, kept);
		tap(info, R.id.forwardButton);
		click(waitForMessage("Save favourite?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(info::isFinishing);
		// The server's keys must be exactly that one ID, so the retry updated the favourite rather
		// than creating another.
		assertEquals(List.of(id), List.copyOf(server.favourites.keySet()));
		assertEquals(id + "|Home|12|1002|Wagon|102", localFavourites(list));
	}

	@Test
	public void deleteFavourite() {
		long id = seedFavourite("Home");
		FavouriteList list = openFavourites();
		contextMenu(list, 0, "Delete");
		click(waitForMessage("This favourite will be deleted. Are you sure?"), AlertDialog.BUTTON_POSITIVE);
		// The row count reaches 0 only once the deletion is done, so the checks below follow it.
		waitFor(() -> list.getListAdapter().getCount() == 0);

		assertFalse(server.favourites.containsKey(id));
		// The empty string means `t_favourite` has no rows left.
		assertEquals("", localFavourites(list));
	}

	@Test
	public void syncReplacesLocalFavourites() {
		seedFavourite("Home");
		FavouriteList list = openFavourites();
		// Home is already on the phone. The server is then emptied and given a Gym favourite for
		// this user and one for another user.
		server.favourites.clear();
		long gym = seedFavourite("Gym");
		server.favourites.get(seedFavourite("Not mine")).user = "bob@example.com";
		shadowOf(list).clickMenuItem(R.id.sync_item);
		// Gym at row 0 shows the sync has refreshed the list.
		waitFor(() -> rowText(list, 0).startsWith("Gym"));

		// Only Gym remains: the old Home is dropped and the other user's favourite is not brought
		// in.
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(gym + "|Gym|12|1002|Wagon|102", localFavourites(list));
	}

	@Test
	public void bookFromFavourite() {
		seedFavourite("Home");
		FavouriteList list = openFavourites();
		// Rows must be populated before a click at position 0 can reach one.
		shadowOf(list.getListView()).populateItems();
		shadowOf(list.getListView()).performItemClick(0);
		BookingInfo booking = next(list, BookingInfo.class);
		assertEquals("12 STATION RD ASHGROVE", text(booking, R.id.puAddressLabel));
		// The seeded destination has a suburb ID only, so only the suburb name shows.
		assertEquals("BAYVIEW", text(booking, R.id.destAddressLabel));
		book(booking);
		handBack(list, booking);
		next(list, BookingSummary.class);

		TaxiService.Booking sent = server.bookings.values().iterator().next();
		assertEquals("1002", sent.locations.get(0).get("StreetID"));
		assertEquals("102", sent.locations.get(1).get("SuburbID"));
		// The favourite's condition carries into the booking.
		assertEquals(List.of("10"), sent.conditions);
	}

	@Test
	public void shortcutOpensBookingForFavourite() {
		long id = seedFavourite("Home");
		FavouriteList list = openFavourites();
		contextMenu(list, 0, "Create Shortcut");
		// The shortcut is requested by broadcasting the launcher's install intent, which must be
		// the first broadcast the application sent.
		Intent install = shadowOf(list.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Home", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainMenu.class.getName(), shortcut.getComponent().getClassName());
		// The favourite ID travels as a string extra named FID.
		assertEquals(String.valueOf(id), shortcut.getStringExtra("FID"));

		// Starting MainMenu with the shortcut's intent must lead through BookingMenu straight to a
		// BookingInfo filled from that favourite.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, shortcut).setup().get();
		BookingInfo booking = next(next(menu, BookingMenu.class), BookingInfo.class);
		assertEquals("12 STATION RD ASHGROVE", text(booking, R.id.puAddressLabel));
	}

	/**
	 * Seed before calling this. Favourites added at the server later reach the phone only through
	 * sync, as `syncReplacesLocalFavourites` shows.
	 */
	private FavouriteList openFavourites() {
		BookingMenu bookingMenu = openAfterSignIn(R.id.bookingsCell, BookingMenu.class);
		tap(bookingMenu, R.id.favouritesCell);
		return next(bookingMenu, FavouriteList.class);
	}

	/** A favourite of the user signIn makes, at the replacement: sign-in brings it to the phone. */
	private long seedFavourite(String name) {
		// The pickup has number 12, street 1002 and suburb 101, and the destination only suburb
		// 102. Locally this gives a row such as "40|Home|12|1002|Wagon|102".
		TaxiService.Favourite f = new TaxiService.Favourite();
		// The ID is the counter before the increment.
		f.id = seeded++;
		f.user = "ann@example.com";
		f.name = name;
		f.conditions.add("10");
		// `Map.of` gives an immutable map, so each one is copied into a `LinkedHashMap` that tests
		// such as `editFavourite` can `putAll` into.
		f.locations.add(new LinkedHashMap<>(Map.of("LocationType", "PickUp", "StreetNumber", "12", "StreetID", "1002",
				"DesignationID", "2", "SuburbID", "101")));
		f.locations.add(new LinkedHashMap<>(Map.of("LocationType", "DropOff", "StreetID", "0", "DesignationID", "0", "SuburbID", "102")));
		server.favourites.put(f.id, f);
		return f.id;
	}

	/** Long-presses the row and picks the item of the context menu shown. */
	private void contextMenu(FavouriteList list, int position, String item) {
		ListView rows = list.getListView();
		shadowOf(rows).populateItems();
		// `performLongClick` must report the click as handled, or the assert fails before any menu
		// is read.
		assertTrue(rows.getChildAt(position).performLongClick());
		// Lets queued work run so the context menu's dialog exists.
		idle();
		// The context menu is read as the list of the latest alert dialog.
		ListView items = latestAlert().getListView();
		shadowOf(items).populateItems();
		// The item is found by its text, so its position in the menu does not matter.
		shadowOf(items).performItemClick(shadowOf(items).findIndexOfItemContainingText(item));
		idle();
	}

	private static String rowText(FavouriteList list, int position) {
		ListView rows = list.getListView();
		shadowOf(rows).populateItems();
		View row = rows.getChildAt(position);
		// The name and address texts are joined with a newline, so `split("\n")[0]` gives the
		// name.
		return ((TextView) row.findViewById(R.id.favourite_name_item)).getText() + "\n"
				+ ((TextView) row.findViewById(R.id.address_item)).getText();
	}

	/** The rows of t_favourite: id|name|number|street|car|destination suburb. */
	private static String localFavourites(Activity activity) {
		// Reads the app's database file directly, read-only.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("13cabs.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT favourite_id, favourite_name, pu_street_number, pu_street_id, car_type, dest_suburb_id FROM t_favourite", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Rows are joined by newlines and fields by "|", so no rows give the empty string. A
			// NULL column comes back from `getString` as null and is appended as "null".
			sb.append(sb.length() > 0 ? "\n" : "").append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2))
					.append('|').append(c.getString(3)).append('|').append(c.getString(4)).append('|').append(c.getString(5));
		}
		c.close();
		db.close();
		return sb.toString();
	}
}
