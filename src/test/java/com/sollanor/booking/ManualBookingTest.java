/*
 * Books taxis the way a user does, screen by screen, and checks what reaches the service and the
 * local database. Each picker is opened by a tap on BookingInfo, followed with next and used, and
 * its result is passed back with handBack. Handing back a suburb makes BookingInfo open the street
 * list, and handing back a street opens the number screen. Other tests check DateTimePicker's time
 * stepping and seven-day limit, open the core DateTimePicker on its own, and show validation
 * stopping a booking that has no street.
 */
package com.sollanor.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.sollanor.BookingMenu;
import com.sollanor.R;
import com.sollanor.core.RemarkList;
import com.sollanor.core.StreetList;
import com.sollanor.core.StreetNumber;
import com.sollanor.core.SuburbList;
import com.sollanor.dao.BookingDAO;
import com.sollanor.vo.Booking;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.TaxiService;

/** Manual booking: BookingMenu -> BookingInfo and its pickers -> CreateBooking -> BookingSummary. */
public class ManualBookingTest extends BookingSteps {

	@Test
	public void bookingThroughThePickersIsKeptHereAndAtTheService() {
		BookingMenu menu = bookingMenu();
		tap(menu, R.id.manualBookingCell);
		BookingInfo info = next(menu, BookingInfo.class);

		tap(info, R.id.puAddressCell);
		SuburbList suburbs = next(info, SuburbList.class);
		waitForRows(suburbs, "A", "ASHGROVE", "B", "BAYVIEW", "C", "CEDAR HILLS", "E", "EASTWOOD");	// pickup suburbs only
		pick(suburbs, "ASHGROVE");
		handBack(info, suburbs);
		StreetList streets = next(info, StreetList.class);
		waitForRows(streets, "A", "ASH AVE", "M", "MAIN ST", "S", "STATION RD");
		// Typing "ma" narrows the streets to MAIN ST, and the letter headers of the groups left
		// empty disappear with them.
		type(streets, R.id.searchField, "ma");
		waitForRows(streets, "M", "MAIN ST");
		pick(streets, "MAIN ST");
		handBack(info, streets);
		StreetNumber numbers = next(info, StreetNumber.class);
		type(numbers, R.id.unit_number, "2");
		type(numbers, R.id.street_number, "12");
		tap(numbers, R.id.forwardButton);
		handBack(info, numbers);
		// Unit and street number join as 2/12 in front of the street and suburb.
		assertEquals("2/12 MAIN ST ASHGROVE", text(info, R.id.puAddressLabel));

		// With no street or number given, only a destination suburb is chosen.
		pickAddress(info, R.id.destAddressCell, "DOCKLANDS", null, null);
		// Choosing Business makes the business name the location's Place.
		tap(info, R.id.radioBusiness);
		type(info, R.id.businessNameField, "Acme Pty");
		tap(info, R.id.puRemarksCell);
		RemarkList remarks = next(info, RemarkList.class);
		pick(remarks, "Wait out the front");
		handBack(info, remarks);

		tap(info, R.id.radioLater);
		DateTimePicker picker = next(info, DateTimePicker.class);
		tap(picker, R.id.pickDateCell);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		click(date, AlertDialog.BUTTON_POSITIVE);
		// idle runs what the date dialog's button posted, so the picker shows the chosen day
		// before moving on.
		idle();
		tap(picker, R.id.forwardButton);
		handBack(info, picker);

		tap(info, R.id.numPaxInfoCell);
		// Item 4 is five passengers, so the list starts at one passenger.
		shadowOf(latestAlert()).clickOnItem(4);
		assertEquals("5 Passengers", text(info, R.id.numPaxInfoLabel));

		book(info);
		BookingSummary summary = summaryAfter(menu, info);
		long id = Long.parseLong(text(summary, R.id.bookingIDLabel));
		assertEquals("Booked, awaiting dispatch", text(summary, R.id.statusLabel));
		// Five passengers make the car a Maxi.
		assertEquals("Maxi", text(summary, R.id.carTypeLabel));

		TaxiService.Booking sent = server.bookings.get(id);
		Map<String, String> pu = sent.locations.get(0);
		assertEquals("ann@example.com", sent.user);
		assertEquals(Arrays.asList("3"), sent.conditions);	// 5 passengers
		assertEquals("3", sent.fleet);
		// The fields are unit, number, street, designation, suburb, place, remark, time mode and
		// passengers, in that order.
		assertEquals("2|12|1001|1|101|Acme Pty|Wait out the front|SpecificTime|5", String.join("|", pu.get("UnitNumber"), pu.get("StreetNumber"),
				pu.get("StreetID"), pu.get("DesignationID"), pu.get("SuburbID"), pu.get("Place"), pu.get("Remark"), pu.get("TimeMode"), pu.get("Pax")));
		// %tF formats tomorrow as yyyy-MM-dd, the date part of the pickup time that is sent.
		assertTrue(pu.get("PickupTime").startsWith(String.format("%tF", tomorrow)));
		assertEquals("104", sent.locations.get(1).get("SuburbID"));

		BookingDAO dao = BookingDAO.getInstance(summary);
		Booking kept = dao.getBooking(id);
		assertEquals("Dispatching|2/12 MAIN ST ASHGROVE|DOCKLANDS|Acme Pty", String.join("|", kept.status, kept.puLocation.toString(),
				kept.destLocation.suburb.suburbName, kept.puLocation.businessName));
		// The local location list keeps the business name and the full pickup address as separate
		// entries.
		assertEquals("[Acme Pty, 2/12 MAIN ST ASHGROVE]", dao.getLocations().toString());
	}

	@Test
	public void laterPickupOpensOnTheNextStepAndKeepsTheScreenInStepWithTheChoice() throws Exception {
		BookingMenu menu = bookingMenu();
		tap(menu, R.id.manualBookingCell);
		BookingInfo info = next(menu, BookingInfo.class);
		tap(info, R.id.radioLater);
		DateTimePicker picker = next(info, DateTimePicker.class);
		String today = text(picker, R.id.dateDisplay), opening = text(picker, R.id.timeDisplay);
		// The current time is cut to the whole minute; the opening time shown must fall within the
		// next ten minutes.
		long now = System.currentTimeMillis() / 60000 * 60000;
		// The pattern matches the two displays joined by a space, such as 05 January 2030 9:10AM.
		long shown = new SimpleDateFormat("dd MMMM yyyy h:mma").parse(today + " " + opening).getTime();
		assertTrue(opening + " is not the next step", shown >= now && shown <= now + 10 * 60000);

		tap(picker, R.id.pickTimeCell);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		TimePicker clock = ReflectionHelpers.getField(time, "mTimePicker");
		clock.setHour(10);
		clock.setMinute(50);
		clock.setMinute(51);	// one step up from 10:50
		click(time, AlertDialog.BUTTON_POSITIVE);
		// Moving the minute up from 10:50 goes to the next step, 11:00, not to 10:51.
		assertEquals("11:00AM", text(picker, R.id.timeDisplay));

		tap(picker, R.id.pickDateCell);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(date, AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals(String.format("%1$td %1$tB %1$tY", day), text(picker, R.id.dateDisplay));
		// Nine days on from tomorrow is ten days ahead, beyond the seven-day limit.
		day.add(Calendar.DAY_OF_MONTH, 9);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(date, AlertDialog.BUTTON_POSITIVE);
		waitForMessage("Bookings cannot be made more than 7 days in advance");
		// After the refusal the screen shows the opening date and time again, not the 11:00 and
		// tomorrow picked earlier.
		assertEquals(today + " " + opening, text(picker, R.id.dateDisplay) + " " + text(picker, R.id.timeDisplay));
	}

	@Test
	public void coreDateTimePickerOpensAndReturnsItsDateOnDone() {
		startApp();	// no screen opens this one; the app's database first
		com.sollanor.core.DateTimePicker picker = Robolectric.buildActivity(com.sollanor.core.DateTimePicker.class).setup().get();
		tap(picker, R.id.forwardButton);
		assertTrue(picker.isFinishing());
		// The picker finishes with result code 4 and returns a Calendar under the datetime extra.
		assertEquals(4, shadowOf(picker).getResultCode());
		assertTrue(shadowOf(picker).getResultIntent().getSerializableExtra("datetime") instanceof Calendar);
	}

	@Test
	public void missingPickupStreetShowsTheBookingsErrorAndBooksNothing() {
		BookingMenu menu = bookingMenu();
		tap(menu, R.id.manualBookingCell);
		BookingInfo info = next(menu, BookingInfo.class);
		// Only a suburb is picked, so the street list opens next.
		pickAddress(info, R.id.puAddressCell, "BAYVIEW", null, null);
		StreetList streets = next(info, StreetList.class);
		pick(streets, "B");	// a letter header: nothing happens
		assertFalse(streets.isFinishing());
		streets.onBackPressed();	// no street chosen
		handBack(info, streets);
		pickAddress(info, R.id.destAddressCell, "EASTWOOD", null, null);

		tap(info, R.id.forwardButton);
		waitForMessage("Pickup street number, name and suburb must be provided");
		// Validation stops the booking before any request, so the service keeps no booking.
		assertTrue(server.bookings.isEmpty());
	}
}
