/*
 * Runs BookingService.makeBooking on a background thread, then hands the booking and an error flag
 * to the listener on the main thread.
 */
package com.sollanor.service;

import android.content.Context;
import android.os.AsyncTask;

import com.sollanor.vo.Booking;

import java.util.HashMap;

public class CreateBookingTask extends AsyncTask<Booking, Void, Boolean> {
	private Booking booking;
	private String error = "";
	private Context context;
	private IUpdateBookingStatusListener listener;
	
	public CreateBookingTask(IUpdateBookingStatusListener listener) {
		// The listener has to be a Context as well, such as an activity, or this cast throws
		// ClassCastException.
		this.context = (Context)listener;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Booking... params) {
		booking = params[0];
		error = "";
		
		BookingService bookingService = BookingService.getInstance(this.context);
		HashMap<String, String> result = bookingService.makeBooking(booking);
		// The error is read straight after makeBooking because BookingService keeps it in a static
		// field that the next operation overwrites.
		error = bookingService.getError();
		// makeBooking returns null when the booking fails validation
		if (result != null)
			booking.bookingID = Long.parseLong(result.get("BookingID"));

		return (error.length() > 0)?true:false;		
	}
	
	protected void onPostExecute (Boolean result){
		listener.bookingStatusUpdated(booking, error.length() > 0);
	}
	
	public String getError() {
		return error;
	}
}
