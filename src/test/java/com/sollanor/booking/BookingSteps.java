/*
 * Holds steps that the booking test classes share on top of AppTest. bookingMenu signs in and
 * opens Book a Taxi. summaryAfter follows a booking screen's result through BookingMenu to the
 * summary. waitForReply waits out the progress dialog. seedBooking puts bookings straight into the
 * service replacement's map, keyed by ID, so that a sync or status check finds them.
 */
package com.sollanor.booking;

import android.app.Activity;
import android.app.ProgressDialog;

import com.sollanor.AppTest;
import com.sollanor.BookingMenu;
import com.sollanor.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import stubs.TaxiService;

/** Steps the booking tests share: Book a Taxi, the summary after booking, and bookings kept by the service replacement. */
abstract class BookingSteps extends AppTest {

	/** Starts the app, signs in and opens Book a Taxi. */
	protected BookingMenu bookingMenu() {
		return openAfterSignIn(R.id.bookingsCell, BookingMenu.class);
	}

	/** The booking screen's result reaches BookingMenu, which opens the summary. */
	protected BookingSummary summaryAfter(BookingMenu menu, Activity child) {
		// Handing the child's result to BookingMenu makes it start the summary; next follows that
		// started activity, and the wait lets the summary's request finish.
		handBack(menu, child);
		BookingSummary summary = next(menu, BookingSummary.class);
		waitForReply();
		return summary;
	}

	/** Waits until no "Please Wait" is showing. */
	protected void waitForReply() {
		// This passes when the latest dialog is of some other kind or is a ProgressDialog that is
		// no longer showing; a null latest dialog also passes, since null is never a
		// ProgressDialog.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A booking of the signed-in user as the replacement keeps it: 12 MAIN ST ASHGROVE to DOCKLANDS, now. */
	protected static TaxiService.Booking seedBooking(long id, String status) {
		TaxiService.Booking b = new TaxiService.Booking();
		b.id = id;
		b.user = "ann@example.com";
		b.contactName = "Ann Lee";
		b.contactPhone = "0412 345 678";
		b.status = status;
		// The pickup is street number 12 of street 1001 in suburb 101, to be picked up at the next
		// available time; the drop-off has only suburb 104 and no street.
		b.locations.add(location("PickUp", "12", "1001", "1", "101", "NextAvailable"));
		b.locations.add(location("DropOff", "", "0", "0", "104", "None"));
		// put replaces any booking already kept under this ID.
		server.bookings.put(id, b);
		return b;
	}

	private static Map<String, String> location(String type, String number, String street, String designation, String suburb, String timeMode) {
		// A LinkedHashMap keeps the fields in the order they are put.
		Map<String, String> l = new LinkedHashMap<String, String>();
		l.put("LocationType", type);
		// Every seeded location carries the same fixed pickup time, which the history rows show as
		// 01 January 10:00AM.
		l.put("PickupTime", "2030-01-01T10:00:00");
		l.put("TimeMode", timeMode);
		l.put("StreetNumber", number);
		l.put("StreetID", street);
		l.put("DesignationID", designation);
		l.put("SuburbID", suburb);
		return l;
	}
}
