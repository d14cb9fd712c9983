/*
 * Refreshes one booking in the background: it fetches the server copy by bookingID and copies its
 * status, car and pickup-position fields into the passed object. It then saves that object through
 * BookingDAO and calls the listener with a failure flag.
 */
package com.sollanor.service;

import android.content.Context;
import android.os.AsyncTask;

import com.sollanor.dao.BookingDAO;
import com.sollanor.vo.Booking;

public class UpdateBookingStatusTask extends AsyncTask<Booking, Void, Boolean> {
	private Context context;
	private Booking booking;
	private String error = "";

	private IUpdateBookingStatusListener listener;

	public UpdateBookingStatusTask(Context c, IUpdateBookingStatusListener obj) {
		context =c;
		listener = obj;
	}

	@Override
	protected Boolean doInBackground(Booking... params) {
		BookingService service = BookingService.getInstance(context);
		// Only the first argument is used, so execute must be given at least one booking.
		booking = params[0];
		Booking bkg = service.getBooking(booking.bookingID);
		error = service.getError();
		// An empty error string is the success test; on failure the passed booking is neither
		// changed nor saved.
		if (error.length() == 0) {
			booking.status = bkg.status;
			booking.carNumber = bkg.carNumber;
			booking.carLatitude = bkg.carLatitude;
			booking.carLongitude = bkg.carLongitude;
			booking.pickupLatitude = bkg.pickupLatitude;
			booking.pickupLongitude = bkg.pickupLongitude;
			booking.distanceToPickup = bkg.distanceToPickup;
			BookingDAO dao = BookingDAO.getInstance(context);
			dao.updateBooking(booking);
		}
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.bookingStatusUpdated(booking, error.length() > 0);
	}

	public String getError() {
		return error;
	}

}
