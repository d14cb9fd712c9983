/*
 * Saves a Contact through ContactService on a background thread and reports back to the MyDetails
 * screen. doInBackground stores the service's error text. onPostExecute passes true to
 * contactSaved when that text is non-empty, and getError exposes the same text.
 */
package com.sollanor.service;

import android.os.AsyncTask;

import com.sollanor.MyDetails;
import com.sollanor.vo.Contact;

public class SaveContactTask extends AsyncTask<Contact, Void, Boolean> {

	private MyDetails caller;
	private String error = "";
	
	public SaveContactTask(MyDetails obj)
	{
		caller = obj;
	}
	
	@Override
	protected Boolean doInBackground(Contact... params) {

		ContactService service = ContactService.getInstance(caller);
		service.saveContact(params[0]);
		error = service.getError();
		return (error.length() > 0) ? true : false;
	}

    protected void onPostExecute(Boolean result) {
    	
        caller.contactSaved((error.length() > 0));
    }

	public String getError()
	{
		return error;
	}
}
