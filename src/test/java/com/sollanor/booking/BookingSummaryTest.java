/*
 * Follows existing bookings through history, summary, cancellation, feedback and the car's
 * location, with the service replacement answering the app. Most tests seed a booking and sign in
 * so that the history syncs it, then open it through summaryFromHistory. They then change its
 * state at the service with server.dispatch, or by tapping rows, and wait for the screen to catch
 * up. Results are checked both in server.bookings and in BookingDAO, the app's local store.
 */
package com.sollanor.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sollanor.MainMenu;
import com.sollanor.R;
import com.sollanor.dao.BookingDAO;
import com.sollanor.map.MyItemizedOverlay;
import com.sollanor.map.RouteOverlay;
import com.sollanor.service.CancelBookingTask;
import com.sollanor.vo.Booking;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.TaxiService;

/** Booking history, a booking's summary (status, cancel, feedback) and the car's location. */
public class BookingSummaryTest extends BookingSteps {

	@Test
	public void historySyncReplacesTheLocalListWithThisUsersBookings() {
		seedBooking(601, "Completed");	// synced when signing in
		MainMenu menu = signIn(startApp());
		// Clearing the service after sign-in leaves 601 only in the local list; the next sync must
		// drop it, since the list is replaced rather than merged.
		server.bookings.clear();
		seedBooking(602, "Dispatching");
		seedBooking(603, "Cancelled");
		// Booking 604 belongs to another user and must not appear.
		seedBooking(604, "Dispatching").user = "bob@example.com";
		tap(menu, R.id.bookingHistoryCell);
		BookingHistory history = next(menu, BookingHistory.class);
		// Before the refresh, only the booking synced at sign-in is listed.
		assertEquals(1, rows(history).size());

		tap(history, R.id.forwardButton);
		waitFor(() -> rows(history).size() == 2);
		assertEquals("# 603  -  Cancelled|01 January 10:00AM|12 MAIN ST ASHGROVE\nGoing to DOCKLANDS", rows(history).get(0));
		assertTrue(rows(history).get(1).startsWith("# 602  -  Dispatching"));
		// Position 0 is the first row, 603, whose summary must open.
		history.getListView().performItemClick(null, 0, 0);
		BookingSummary summary = next(history, BookingSummary.class);
		assertEquals("603|Cancelled", text(summary, R.id.bookingIDLabel) + "|" + text(summary, R.id.statusLabel));
	}

	@Test
	public void statusCheckOpensTheCarsLocationOnceACarIsAssigned() {
		seedBooking(611, "Dispatching");
		BookingSummary summary = summaryFromHistory();
		assertEquals("Waiting for driver to accept", text(summary, R.id.statusLabel));
		tap(summary, R.id.statusCell);
		// While the booking is still Dispatching, the status check only reports that it is
		// waiting; the dialog is dismissed before a car is assigned.
		click(waitForMessage("Waiting for a driver to accept booking"), AlertDialog.BUTTON_POSITIVE);

		// dispatch changes the status at the service and gives the booking a car number, which is
		// read back here to build the expected texts.
		server.dispatch(611, "Assigned");
		String car = server.bookings.get(611L).carNumber;
		tap(summary, R.id.statusCell);
		waitFor(() -> text(summary, R.id.statusLabel).equals("Accepted By Car # " + car));
		// A second of looper time lets the summary move on to the car's location, which is then
		// built from the Intent it started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ActivityController<CarLocation> screen = Robolectric.buildActivity(CarLocation.class, shadowOf(summary).getNextStartedActivity()).setup();
		CarLocation location = screen.get();

		MapView mapView = location.findViewById(R.id.mapView);
		// Four overlays: the route at 1, the pickup pin at 2 and the car's pin at 3.
		waitFor(() -> mapView.getOverlays().size() == 4);
		List<Overlay> overlays = mapView.getOverlays();
		assertTrue(overlays.get(1) instanceof RouteOverlay);
		assertEquals("12 MAIN ST", ((MyItemizedOverlay) overlays.get(2)).getItem(0).getTitle());
		assertEquals("Car # " + car, ((MyItemizedOverlay) overlays.get(3)).getItem(0).getTitle());
		assertEquals("Car # " + car, text(location, R.id.carView));
		// The car's street number is not fixed, so any digits are accepted before ASH AVE.
		assertTrue(text(location, R.id.distanceView), text(location, R.id.distanceView).matches("Pick Up: 12 MAIN ST ASHGROVE\nCar: \\d+ ASH AVE, ASHGROVE"));

		screen.pause().resume();	// polling starts again with the map
		waitForReply();
		server.dispatch(611, "PickedUp");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));	// the next poll
		waitForMessage("driver picked up booked passenger");
	}

	@Test
	public void assignedCarWithoutCoordinatesIsReportedAsUnknown() {
		seedBooking(641, "Dispatching");
		BookingSummary summary = summaryFromHistory();
		Booking reply = BookingDAO.getInstance(summary).getBooking(641);	// a status reply with the car but not where it is
		reply.status = "Assigned";
		reply.carNumber = "101";
		// Empty strings, not null, stand for the missing coordinates in this reply.
		reply.carLatitude = "";
		reply.carLongitude = "";
		summary.bookingStatusUpdated(reply, false);
		waitForMessage("Car location is unknown");
	}

	@Test
	public void cancelMarksTheBookingCancelledHereAndAtTheService() {
		// The destination is given street 1008, so the test can check that cancelling keeps the
		// rest of the stored booking and does not reset it along with the status.
		seedBooking(621, "Dispatching").locations.get(1).putAll(Map.of("StreetID", "1008", "DesignationID", "1"));
		BookingSummary summary = summaryFromHistory();
		tap(summary, R.id.cancelCell);
		click(waitForMessage("Cancel this booking?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> text(summary, R.id.statusLabel).equals("Cancelled"));
		// Once the booking is cancelled, the cancel row is gone from the summary.
		assertNull(summary.findViewById(R.id.cancelCell));
		assertEquals("Cancelled", server.bookings.get(621L).status);
		assertEquals("Cancelled", BookingDAO.getInstance(summary).getBooking(621).status);
		assertEquals(1008, BookingDAO.getInstance(summary).getBooking(621).destLocation.street.streetID);
	}

	@Test
	public void refusedCancelLeavesTheBookingAsItWas() {
		seedBooking(641, "PickedUp");
		MainMenu menu = signIn(startApp());
		Booking booking = BookingDAO.getInstance(menu).getBooking(641);
		boolean[] failed = { false };
		// Runs CancelBookingTask outside any screen. The callback's second argument reports
		// failure and is stored in a one-element array, because a lambda can only capture
		// effectively final locals.
		new CancelBookingTask(menu, (b, error) -> failed[0] = error).execute(booking);
		waitFor(() -> failed[0]);
		// The service refuses to cancel a PickedUp booking, and the local object keeps its status.
		assertEquals("PickedUp", booking.status);
	}

	@Test
	public void completedBookingTakesFeedbackToTheService() {
		seedBooking(631, "Completed");
		BookingSummary summary = summaryFromHistory();
		assertNull(summary.findViewById(R.id.cancelCell));
		tap(summary, R.id.feedbackCell);
		BookingFeedback feedback = next(summary, BookingFeedback.class);
		// Item 1 of the issue list shown on opening is the one sent as I Was Not Picked Up.
		shadowOf(latestAlert()).clickOnItem(1);
		type(feedback, R.id.commentsField, "Waited 20 minutes");
		tap(feedback, R.id.submitCell);
		waitForMessage("Thank you. We have received your feedback");
		// The whole recorded list is compared, so exactly one report must reach the service, with
		// user, booking ID, issue and comments.
		assertEquals(Arrays.asList(new TaxiService.IssueReport("ann@example.com", 631, "I Was Not Picked Up", "Waited 20 minutes")),
				server.issueReports);
	}

	/** Signs in (which syncs the history) and opens the only booking from Booking History. */
	private BookingSummary summaryFromHistory() {
		BookingHistory history = openAfterSignIn(R.id.bookingHistoryCell, BookingHistory.class);
		// With a single seeded booking, position 0 is that booking.
		history.getListView().performItemClick(null, 0, 0);
		BookingSummary summary = next(history, BookingSummary.class);
		waitForReply();
		return summary;
	}
}
