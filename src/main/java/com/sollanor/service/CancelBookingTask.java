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
		// This is the same object, not a copy. Status, car number and coordinates change on the
		// caller's booking only once the server has cancelled it.
		Booking tmp_bkg = booking;
		
		bookingService.cancelBooking(tmp_bkg);
		error = bookingService.getError();

		if (error.length() == 0){
			tmp_bkg.status = "Cancelled";
			tmp_bkg.carNumber = "";
			tmp_bkg.carLatitude = "0";
			tmp_bkg.carLongitude = "0";
			booking = tmp_bkg;
			
			BookingDAO bd = BookingDAO.getInstance(this.context);
			booking.status = "Cancelled";
			bd.updateBooking(booking);		
		}
		
		// True means an error occurred. onPostExecute ignores this value and checks error again.
		return (error.length() > 0)?true:false;		
	}
	
	protected void onPostExecute (Boolean result){
		listener.bookingStatusUpdated(booking, error.length() > 0);
	}
	
	public String getError() {
		return error;
	}
}
