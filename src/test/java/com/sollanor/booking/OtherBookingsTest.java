/*
 * Drives four booking paths from the booking menu and checks what reaches the `server` object. The
 * first is a wheelchair booking that is refused for a scooter until anchorage points are
 * confirmed. The second is a map booking whose pickup comes from a GPS fix and a tapped pin
 * balloon. The third books from a previous location written straight into the app's SQLite table,
 * and the fourth from an address-book contact served by the `Contacts` provider declared below.
 * Each test calls `next` on the screen that should have opened the following one, so screens must
 * appear in that order. The booking ID shown on the summary is the key used to read back the
 * booking the server kept.
 */
package com.sollanor.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.MotionEvent;

import com.sollanor.BookingMenu;
import com.sollanor.R;
import com.sollanor.map.MyItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.TaxiService;

/** Wheelchair, map, previous-location and address-book bookings, each from BookingMenu. */
public class OtherBookingsTest extends BookingSteps {

	@Test
	public void scooterNeedsAnchorPointsThenBooksAWheelchairVan() {
		BookingMenu menu = bookingMenu();
		tap(menu, R.id.wheelchairBookingCell);
		WheelchairBookingInfo info = next(menu, WheelchairBookingInfo.class);
		// The pickup gets suburb, street and number.
		pickAddress(info, R.id.puAddressCell, "EASTWOOD", "PARK RD", "8");
		// The destination gets a suburb only, with null street and number.
		pickAddress(info, R.id.destAddressCell, "ASHGROVE", null, null);
		tap(info, R.id.wheelchairCell);
		shadowOf(latestAlert()).clickOnItem(2);	// Scooter
		// Going forward with a scooter but no anchorage answer must raise this message. The
		// positive button dismisses it and leaves the info screen open for the retry.
		tap(info, R.id.forwardButton);
		click(waitForMessage("Scooter must have anchorage points"), AlertDialog.BUTTON_POSITIVE);

		// Answering yes lets the same screen be submitted again.
		tap(info, R.id.radioAnchorPointsYes);
		book(info);
		BookingSummary summary = summaryAfter(menu, info);
		assertEquals("Maxi - Wheelchair Van", text(summary, R.id.carTypeLabel));
		// The summary's booking ID label is parsed as the key into the bookings the server kept,
		// so the checks read what was sent rather than what was shown.
		TaxiService.Booking sent = server.bookings.get(Long.parseLong(text(summary, R.id.bookingIDLabel)));
		// Condition and fleet are compared as the exact strings the server stored.
		assertEquals(Arrays.asList("1"), sent.conditions);
		assertEquals("3", sent.fleet);
	}

	@Test
	public void mapBookingPinsTheAddressOfTheGpsFixAndBooksFromIt() {
		BookingMenu menu = bookingMenu();
		tap(menu, R.id.mapBookingCell);
		MapBooking map = next(menu, MapBooking.class);
		sendGpsFix(map, -37.9012, 145.0910);	// 22 m from the reference point of MAIN ST, ASHGROVE
		MapView mapView = map.findViewById(R.id.mapView);
		// Two overlays must exist before `get(1)` below is cast to `MyItemizedOverlay` and read as
		// the pin.
		waitFor(() -> mapView.getOverlays().size() == 2);
		assertEquals("3 MAIN ST ASHGROVE", text(map, R.id.headerTitle));

		// The pin's pixel position comes from the map's own projection, so the touches below track
		// the marker whatever the zoom and centre.
		Point pin = mapView.getProjection().toPixels(((MyItemizedOverlay) mapView.getOverlays().get(1)).getItem(0).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at one point make a single tap for the MapView's gesture detector,
		// which hands it to the overlays as a GeoPoint. With marker bounds set by
		// `boundCenterBottom`, which run from minus the marker height to 0 in y, a point 2 pixels
		// above the pin falls inside them.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y - 2, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pin.x, pin.y - 2, 0));
		assertEquals("3 MAIN ST|ASHGROVE", text(mapView.findViewById(R.id.balloon_inner_layout)));
		mapView.findViewById(R.id.disclosure_img_button).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));

		// The balloon's button must open BookingInfo from the map screen with the pinned address
		// as pickup.
		BookingInfo info = next(map, BookingInfo.class);
		assertEquals("3 MAIN ST ASHGROVE", text(info, R.id.puAddressLabel));
		pickAddress(info, R.id.destAddressCell, "BAYVIEW", null, null);
		book(info);
		// Results go back through the map screen before the menu, in the order the screens were
		// opened.
		handBack(map, info);
		BookingSummary summary = summaryAfter(menu, map);
		Map<String, String> pu = server.bookings.get(Long.parseLong(text(summary, R.id.bookingIDLabel))).locations.get(0);
		// The three pickup IDs are joined with "|" so one assert checks the number, street and
		// suburb the server received.
		assertEquals("3|1001|101", String.join("|", pu.get("StreetNumber"), pu.get("StreetID"), pu.get("SuburbID")));
	}

	@Test
	public void previousLocationBooksFromTheStoredPickup() {
		BookingMenu menu = bookingMenu();
		// The row is written into the app's database file before the list opens, and the
		// connection is closed first so the list reads the committed row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(menu.getDatabasePath("13cabs.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Street, designation and suburb go in as IDs, and the list must show them resolved as
		// "Corner Cafe, 7 BEACH RD BAYVIEW". The empty unit number adds nothing to that text.
		db.execSQL("INSERT INTO t_location (building_type, business_name, unit_number, street_number, street_id, designation_id, suburb_id) VALUES (?,?,?,?,?,?,?)",
				new Object[] { "Business", "Corner Cafe", "", "7", 1004, 2, 102 });
		db.close();
		tap(menu, R.id.previousLocationsCell);
		LocationList locations = next(menu, LocationList.class);
		pick(locations, "Corner Cafe, 7 BEACH RD BAYVIEW");

		BookingInfo info = next(locations, BookingInfo.class);
		pickAddress(info, R.id.destAddressCell, "CEDAR HILLS", null, null);
		book(info);
		handBack(locations, info);
		BookingSummary summary = summaryAfter(menu, locations);
		// The pickup label holds the address only, and the business name is expected in the
		// building-type value.
		assertEquals("7 BEACH RD BAYVIEW|Corner Cafe", text(summary, R.id.puAddressLabel) + "|" + text(summary, R.id.buildingTypeValue));
		// Location 1 is the destination chosen as CEDAR HILLS, and its suburb ID must be 103.
		assertEquals("103", server.bookings.get(Long.parseLong(text(summary, R.id.bookingIDLabel))).locations.get(1).get("SuburbID"));
	}

	@Test
	public void addressBookContactIsMatchedToAKnownStreet() {
		// Registers the provider below under the contacts authority before the menu starts, so the
		// app's queries for the picked contact reach it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		BookingMenu menu = bookingMenu();
		tap(menu, R.id.addressBookCell);
		// No picker is shown; the result goes straight to the menu as if contact 2 had been
		// chosen.
		returnResult(menu, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));
		// Contact 2's address matches no known street, so the menu must refuse it and stay usable
		// for the second try.
		click(waitForMessage("Contact does not have a valid address"), AlertDialog.BUTTON_POSITIVE);

		tap(menu, R.id.addressBookCell);
		returnResult(menu, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		BookingInfo info = next(menu, BookingInfo.class);
		// The contact's "12 Main St." must come out in the service's street spelling.
		assertEquals("12 MAIN ST ASHGROVE", text(info, R.id.puAddressLabel));
	}

	/** The phone's contacts: contact 1 lives at 12 Main St, Ashgrove; contact 2 somewhere the service does not know. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each row holds a contact ID, a street and a city. The postal query below matches on the
		 * ID and gives every match the same region and home type.
		 */
		private static final String[][] POSTAL = { { "1", "12 Main St.", "Ashgrove" }, { "2", "5 Nowhere Lane", "Faraway" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A URI whose first segment is "contacts" is a contact lookup and echoes its last
			// segment back as the `_ID`. Any other URI is answered as a postal-address query.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				c.addRow(new Object[] { uri.getLastPathSegment() });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.TYPE });
			for (String[] p : POSTAL) {
				// The first selection argument is read as the contact ID; an ID with no row gives
				// an empty cursor.
				if (p[0].equals(args[0])) {
					c.addRow(new Object[] { p[1], p[2], "VIC", StructuredPostal.TYPE_HOME });
				}
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
