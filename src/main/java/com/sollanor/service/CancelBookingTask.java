/*
 * Cancels a booking on a background thread through BookingService. When the server reports no
 * error, it marks the booking cancelled, clears its vehicle details and saves it through
 * BookingDAO. The listener is then told on the main thread whether an error occurred.
 */
package com.sollanor.service;

import android.content.Context;
import android.os.AsyncTask;

import com.sollanor.dao.BookingDAO;
import com.sollanor.vo.Booking;

public class CancelBookingTask extends AsyncTask<Booking, Void, Boolean> {
	private Booking booking;
	private String error = "";
	private Context context;
	private IUpdateBookingStatusListener listener;
	
	public CancelBookingTask(Context context, IUpdateBookingStatusListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Booking... params) {
		booking = params[0];
		
		BookingService bookingService = BookingService.getInstance(this.context);
		// Status, car number and coordinates change on the caller's booking only once the server
		// has cancelled it.
		bookingService.cancelBooking(booking);
		error = bookingService.getError();

		if (error.length() == 0){
			booking.status = "Cancelled";
			booking.carNumber = "";
			booking.carLatitude = "0";
			booking.carLongitude = "0";
			
			BookingDAO bd = BookingDAO.getInstance(this.context);
			booking.status = "Cancelled";
			bd.updateBooking(booking);		
		}
		
		// The result is true when an error message is present. onPostExecute ignores it and checks
		// the error string directly.
		return (error.length() > 0)?true:false;		
	}
	
	protected void onPostExecute (Boolean result){
		listener.bookingStatusUpdated(booking, error.length() > 0);
	}
	
	public String getError() {
		return error;
	}
}
