package com.sollanor.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollanor.lib.Utilities;
import com.sollanor.vo.Booking;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** The rules bookings rest on: validation, the conditions sent, and the status shown. */
public class BookingRulesTest {

	@Test
	public void isValidReportsEveryProblemTogetherAndForgetsThemOnceMended() {
		Booking b = new Booking();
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
		b.puLocation.pax = 5;
		b.scooter = 1;
		assertFalse(b.isValid());
		assertEquals("Scooter must have anchorage points", b.getError());
		b.anchorPoints = 1;
		assertTrue(b.isValid());
		assertEquals("", b.getError());
	}

	@Test
	public void conditionsFollowCarTypeAndPassengersAndOnlyThenRaiseTheFleet() {
		Booking b = new Booking();
		b.carType = "Wagon";
		assertEquals(Arrays.asList("10"), b.getConditions());
		assertEquals(1, b.fleet);
		b.puLocation.pax = 7;
		assertEquals(Arrays.asList("10", "5"), b.getConditions());
		assertEquals(3, b.fleet);
	}

	@Test
	public void statusDescriptionFollowsStatusCarAndPickupTime() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals("Accepted By Car # 12", Utilities.getStatusDescription("Assigned", "NextAvailable", "", "12"));
		assertEquals("Accepted", Utilities.getStatusDescription("Assigned", "NextAvailable", "", ""));
		assertEquals("Waiting for driver to accept", Utilities.getStatusDescription("Dispatching", "NextAvailable", "", ""));
		assertEquals("Not available", Utilities.getStatusDescription("NotDispatched", "NextAvailable", "", ""));
		// A later pickup waits for dispatch; one at midnight on 1 January, years back, no longer does.
		assertEquals("Booked, awaiting dispatch", Utilities.getStatusDescription("Dispatching", "SpecificTime", (year + 2) + "-01-01T00:00:00", ""));
		assertEquals("Waiting for driver to accept", Utilities.getStatusDescription("Dispatching", "SpecificTime", (year - 2) + "-01-01T00:00:00", ""));
	}
}
