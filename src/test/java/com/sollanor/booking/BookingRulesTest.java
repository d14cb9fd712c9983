/*
 * Checks booking rules directly on the value objects and Utilities, without opening any screen.
 * Booking.isValid gathers every failed check into getError, with a blank line between messages,
 * and empties it once all checks pass. getConditions builds condition codes from car type and
 * passenger count and sets fleet as it does so. getStatusDescription turns status, time mode,
 * pickup time and car number into the text shown. Location's ksoap2 property accessors are checked
 * by a round trip through an index loop.
 */
package com.sollanor.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollanor.lib.Utilities;
import com.sollanor.vo.Booking;
import com.sollanor.vo.Location;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.ksoap2.serialization.PropertyInfo;

/** The rules bookings rest on: validation, the conditions sent, and the status shown. */
public class BookingRulesTest {

	@Test
	public void isValidReportsEveryProblemTogetherAndForgetsThemOnceMended() {
		Booking b = new Booking();
		// Setting maxi and wheelchair on an empty booking adds the passenger-count and
		// wheelchair-type messages after the four basic ones.
		b.maxi = 1;
		b.wheelchair = 1;
		assertFalse(b.isValid());
		assertEquals("Contact name required\n\nContact phone required\n\nPickup street number, name and suburb must be provided\n\n"
				+ "Destination suburb must be provided\n\nNumber of passengers must be 5 or more\n\nWheelchair type not specified", b.getError());

		b.contactName = "Ann Lee";
		b.contactPhone = "0412 345 678";
		b.puLocation.streetNumber = "12";
		b.puLocation.street.streetID = 1001;
		b.puLocation.suburb.suburbID = 101;
		b.destLocation.suburb.suburbID = 104;
		// Five passengers is enough to clear the maxi passenger message, which asks for 5 or more.
		b.puLocation.pax = 5;
		// Setting scooter clears the wheelchair-type message but raises the anchorage one, which
		// is then the only error left.
		b.scooter = 1;
		assertFalse(b.isValid());
		assertEquals("Scooter must have anchorage points", b.getError());
		b.anchorPoints = 1;
		assertTrue(b.isValid());
		// Once valid, getError is empty rather than still holding the last message.
		assertEquals("", b.getError());
	}

	@Test
	public void conditionsFollowCarTypeAndPassengersAndOnlyThenRaiseTheFleet() {
		Booking b = new Booking();
		b.carType = "Wagon";
		// With the car-type condition alone, fleet stays 1; seven passengers add a second
		// condition, and fleet becomes 3.
		assertEquals(Arrays.asList("10"), b.getConditions());
		assertEquals(1, b.fleet);
		b.puLocation.pax = 7;
		assertEquals(Arrays.asList("10", "5"), b.getConditions());
		assertEquals(3, b.fleet);
	}

	@Test
	public void statusDescriptionFollowsStatusCarAndPickupTime() {
		// The test dates are built from the current year, so the "later" and "years back" cases
		// stay true whenever the test runs.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals("Accepted By Car # 12", Utilities.getStatusDescription("Assigned", "NextAvailable", "", "12"));
		assertEquals("Accepted", Utilities.getStatusDescription("Assigned", "NextAvailable", "", ""));
		assertEquals("Waiting for driver to accept", Utilities.getStatusDescription("Dispatching", "NextAvailable", "", ""));
		assertEquals("Not available", Utilities.getStatusDescription("NotDispatched", "NextAvailable", "", ""));
		// A later pickup waits for dispatch; one at midnight on 1 January, years back, no longer does.
		assertEquals("Booked, awaiting dispatch", Utilities.getStatusDescription("Dispatching", "SpecificTime", (year + 2) + "-01-01T00:00:00", ""));
		assertEquals("Waiting for driver to accept", Utilities.getStatusDescription("Dispatching", "SpecificTime", (year - 2) + "-01-01T00:00:00", ""));
		// Last year's last minute is past, although its month, day, hour and minute are larger.
		assertEquals("Waiting for driver to accept", Utilities.getStatusDescription("Dispatching", "SpecificTime", (year - 1) + "-12-31T23:59:00", ""));
		// Day, month and year are joined by slashes, and hour and minute follow without zero
		// padding: 5 January 2024 at 09:07 becomes 5/1/2024 9 7, with month 0 shown as 1.
		assertEquals("5/1/2024 9 7", Utilities.toDisplayDateString(new GregorianCalendar(2024, Calendar.JANUARY, 5, 9, 7)));
	}

	@Test
	public void locationSendsEachValueUnderItsNameAndReadsItBack() {
		// Both objects are PickUp locations, so their property lists line up index by index.
		Location sent = new Location("PickUp"), read = new Location("PickUp");
		sent.buildingType = "Business";
		sent.businessName = "Gym";
		sent.unitNumber = "3";
		sent.streetNumber = "12";
		sent.street.streetID = 1001;
		sent.street.designationID = 1;
		sent.suburb.suburbID = 101;
		StringBuilder wire = new StringBuilder();
		for (int i = 0; i < sent.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			sent.getPropertyInfo(i, null, info);
			// Each index is written under its wire name and also copied into read through
			// setProperty, which checks both directions in the same pass.
			wire.append(info.name).append('=').append(sent.getProperty(i)).append(' ');
			read.setProperty(i, sent.getProperty(i));
		}
		// endsWith leaves any earlier properties unchecked; the last six must appear in exactly
		// this order with these values.
		assertTrue(wire.toString(), wire.toString().endsWith("Place=Gym UnitNumber=3 StreetNumber=12 StreetID=1001 DesignationID=1 SuburbID=101 "));
		// All seven values, building type included, must land back in their own fields.
		assertEquals("Business|Gym|3|12|1001|1|101", read.buildingType + "|" + read.businessName + "|" + read.unitNumber + "|" + read.streetNumber
				+ "|" + read.street.streetID + "|" + read.street.designationID + "|" + read.suburb.suburbID);
	}
}
