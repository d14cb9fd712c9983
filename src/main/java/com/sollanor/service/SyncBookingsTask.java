/*
 * Refreshes booking history through BookingService off the UI thread, then calls
 * BookingSyncComplete with true if an error occurred. The caller must also be a Context, because
 * the constructor casts it. error is filled from the service only when getBookingHistory returns
 * false.
 */
package com.sollanor.service;

import android.content.Context;
import android.os.AsyncTask;

public class SyncBookingsTask extends AsyncTask<Void, Void, Boolean> {

	private ISyncBookingsCaller caller;
	private BookingService service;
	private String error = "";
    private Context context;
    
	public SyncBookingsTask(ISyncBookingsCaller callerObj)
	{
		caller = callerObj;
        context = (Context)caller;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {

		service = BookingService.getInstance(context);
		if (!service.getBookingHistory()) {
	        error = service.getError();
		} 
		return (error.length() == 0) ? true : false;
	}

    protected void onPostExecute(Boolean result) {
    	
        caller.BookingSyncComplete((error.length() > 0));
    }

	public String getError()
	{
		return error;
	}
}
