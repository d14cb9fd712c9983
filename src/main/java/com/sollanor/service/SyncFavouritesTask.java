/*
 * Downloads favourites through FavouriteService on a background thread, keeps the service's error
 * text, and tells the caller on the UI thread whether it failed.
 */
package com.sollanor.service;

import android.content.Context;
import android.os.AsyncTask;

public class SyncFavouritesTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private FavouriteService service;
	private String error = "";
	private ISyncFavouritesCaller caller;



	public SyncFavouritesTask(ISyncFavouritesCaller callerObj) {
		caller = callerObj;
		// The caller object must also be a Context, or this cast throws ClassCastException.
		context = (Context) callerObj;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		service = FavouriteService.getInstance(context);
		if (!service.getFavourites()) {
			error = service.getError();
		}
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// True here means an error was recorded; callers fetch the text through getError().
		caller.FavouriteSyncComplete(error.length()>0 ? true : false);
	}

	public String getError() {
		return error;
	}

}
