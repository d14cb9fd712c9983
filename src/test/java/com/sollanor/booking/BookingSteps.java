package com.sollanor.booking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sollanor.AppTest;
import com.sollanor.BookingMenu;
import com.sollanor.MainMenu;
import com.sollanor.R;
import com.sollanor.core.StreetList;
import com.sollanor.core.StreetNumber;
import com.sollanor.core.SuburbList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import stubs.TaxiService;

/** Steps the booking tests share: the pickers, booking, and bookings kept by the service replacement. */
abstract class BookingSteps extends AppTest {

	/** Starts the app, signs in and opens Book a Taxi. */
	protected BookingMenu bookingMenu() {
		MainMenu menu = signIn(startApp());
		tap(menu, R.id.bookingsCell);
		return next(menu, BookingMenu.class);
	}

	/** A list filters 500 ms after it opens or its search changes; waits for these rows. */
	protected void waitForRows(ListActivity list, String... rows) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> rowsNow(list).equals(Arrays.asList(rows)));
	}

	/** Taps the row once the list shows it. */
	protected void pick(ListActivity list, String row) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> rowsNow(list).contains(row));
		list.getListView().performItemClick(null, rows(list).indexOf(row), 0);
		idle();
	}

	private static List<String> rowsNow(ListActivity list) {
		try {
			return rows(list);
		} catch (RuntimeException e) {	// the lists' filter refills the shown list on its own thread
			return new ArrayList<String>();
		}
	}

	protected static List<String> rows(ListActivity list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(text(adapter.getView(i, null, list.getListView())));
		}
		return rows;
	}

	/** Hands a picker's result back to the screen that started it, as the system does once it finishes. */
	protected void handBack(Activity caller, Activity picker) {
		assertTrue(picker.getClass().getSimpleName() + " still open", picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	protected void pickPickup(BookingInfoBase info, String suburb, String street, String number) {
		tap(info, R.id.puAddressCell);
		SuburbList suburbs = next(info, SuburbList.class);
		pick(suburbs, suburb);
		handBack(info, suburbs);
		StreetList streets = next(info, StreetList.class);
		pick(streets, street);
		handBack(info, streets);
		StreetNumber numbers = next(info, StreetNumber.class);
		type(numbers, R.id.street_number, number);
		tap(numbers, R.id.forwardButton);
		handBack(info, numbers);
	}

	protected void pickDestination(BookingInfoBase info, String suburb) {
		tap(info, R.id.destAddressCell);
		SuburbList suburbs = next(info, SuburbList.class);
		pick(suburbs, suburb);
		handBack(info, suburbs);
	}

	/** Confirms the booking and waits until the service has taken it and the screen has closed. */
	protected void book(BookingInfoBase info) {
		tap(info, R.id.forwardButton);
		click(waitForMessage("Book a cab?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(info::isFinishing);
	}

	/** The booking screen's result reaches BookingMenu, which opens the summary. */
	protected BookingSummary summaryAfter(BookingMenu menu, Activity child) {
		handBack(menu, child);
		BookingSummary summary = next(menu, BookingSummary.class);
		waitForReply();
		return summary;
	}

	/** Waits until no "Please Wait" is showing. */
	protected void waitForReply() {
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/** The texts shown in a view and its children. */
	protected static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String s = text(((ViewGroup) view).getChildAt(i));
			sb.append(sb.length() > 0 && s.length() > 0 ? "|" : "").append(s);
		}
		return sb.toString();
	}

	/** A booking of the signed-in user as the replacement keeps it: 12 MAIN ST ASHGROVE to DOCKLANDS, now. */
	protected static TaxiService.Booking seedBooking(long id, String status) {
		TaxiService.Booking b = new TaxiService.Booking();
		b.id = id;
		b.user = "ann@example.com";
		b.contactName = "Ann Lee";
		b.contactPhone = "0412 345 678";
		b.status = status;
		b.locations.add(location("PickUp", "12", "1001", "1", "101", "NextAvailable"));
		b.locations.add(location("DropOff", "", "0", "0", "104", "None"));
		server.bookings.put(id, b);
		return b;
	}

	private static Map<String, String> location(String type, String number, String street, String designation, String suburb, String timeMode) {
		Map<String, String> l = new LinkedHashMap<String, String>();
		l.put("LocationType", type);
		l.put("PickupTime", "2030-01-01T10:00:00");
		l.put("TimeMode", timeMode);
		l.put("StreetNumber", number);
		l.put("StreetID", street);
		l.put("DesignationID", designation);
		l.put("SuburbID", suburb);
		return l;
	}
}
