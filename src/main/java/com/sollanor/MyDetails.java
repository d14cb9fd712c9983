/*
 * Activity that edits the user's contact details, either signing in a new profile or updating an
 * existing one, and can request a password reset email. The fields are filled from the shared
 * contact in onCreate. saveContact validates a fresh Contact and runs SaveContactTask. On success
 * contactSaved copies the values back, and for a first sign-in it chains favourites sync and then
 * booking-history sync through the caller callbacks. Every async step posts mStopSyncTask to
 * stopHandler with a 60-second delay, and each completion callback removes it, so the runnable
 * acts as a per-step timeout.
 */
package com.sollanor;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollanor.core.CabsActivity;
import com.sollanor.lib.Utilities;
import com.sollanor.service.ContactService;
import com.sollanor.service.ISyncBookingsCaller;
import com.sollanor.service.ISyncFavouritesCaller;
import com.sollanor.service.SaveContactTask;
import com.sollanor.service.SyncBookingsTask;
import com.sollanor.service.SyncFavouritesTask;
import com.sollanor.vo.Contact;

public class MyDetails extends CabsActivity implements ISyncFavouritesCaller, ISyncBookingsCaller {
	private EditText phoneNumberField;
	private EditText contactNameField;
	private EditText emailField;
	private EditText pwdField;
	private TextView pwdForgotText;
	/**
	 * Holds the edited values until the save succeeds; only then are its fields copied into
	 * contact.
	 */
	Contact new_contact;
	private Handler stopHandler = new Handler();
	private SaveContactTask saveTask;
	private SyncFavouritesTask syncFavouritesTask;
	private SyncBookingsTask syncBookingTask;
	private ResetPasswordTask resetPwdTask;
	/**
	 * Set in onStart from whether the stored contact is already valid; chooses the update or
	 * sign-in wording and whether syncing follows a save.
	 */
	private boolean loginFlag = false;
	/**
	 * Address captured by startResetPwd and reused by the retry button; cleared when invalid so a
	 * later runResetPwdTask does nothing.
	 */
	private String userEmail = "";

	/**
	 * Timeout runnable: tasks are checked in the order save, favourites, bookings, reset, and only
	 * the first one still RUNNING is cancelled and offered a retry. If none is running, it only
	 * hides the wait message.
	 */
	protected Runnable mStopSyncTask = new Runnable() {

		@Override
		public void run() {
			popupDialogManager.hideWaitMessage();
			if (saveTask != null
					&& saveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				// A cancelled AsyncTask does not get onPostExecute, so contactSaved will not run
				// for this task; Retry builds a new task from the current field values.
				saveTask.cancel(true);
				popupDialogManager.showChoiceMessage("Please Check",
						"Unable to sync. Retry or cancel?", "Retry", "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								saveContact();
							}

						}, stopActivityListener);
			} else if (syncFavouritesTask != null
					&& syncFavouritesTask.getStatus().equals(
							AsyncTask.Status.RUNNING)) {
				syncFavouritesTask.cancel(true);
				popupDialogManager.showChoiceMessage("Please Check",
						"Unable to sync. Retry or cancel?", "Retry", "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								syncFavourites();
							}

						}, stopActivityListener);
			} else if (syncBookingTask != null
					&& syncBookingTask.getStatus().equals(
							AsyncTask.Status.RUNNING)) {
				syncBookingTask.cancel(true);
				popupDialogManager.showChoiceMessage("Please Check",
						"Unable to sync. Retry or cancel?", "Retry", "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								syncBookingHistory();
							}

						}, stopActivityListener);
			}else if(resetPwdTask!= null
					&& resetPwdTask.getStatus().equals(
							AsyncTask.Status.RUNNING)){
				resetPwdTask.cancel(true);
				popupDialogManager.showChoiceMessage("Please Check",
						"Unable to reset password. Retry or cancel?", "Retry", "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Retry reuses the stored userEmail rather than rereading the
								// field.
								runResetPwdTask();
							}

						}, stopActivityListener);	}
		}
	};


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_details);
		optionsMenuResourceID = R.menu.my_details_menu;

		phoneNumberField = (EditText) findViewById(R.id.phone_number);
		contactNameField = (EditText) findViewById(R.id.contact_name);
		emailField = (EditText) findViewById(R.id.email);
		pwdField = (EditText) findViewById(R.id.pwd);
		pwdForgotText=(TextView) findViewById(R.id.forgotPwdTV);
		// The field values come from this shared instance, which contactSaved later updates in
		// place.
		contact=Contact.getInstance(this);
		phoneNumberField.setText(contact.ContactPhone);
		contactNameField.setText(contact.ContactName);
		emailField.setText(contact.Username);
		pwdField.setText(contact.Pwd);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A valid stored contact means the user is already signed in, so forgot-password is hidden
		// and the email (username) field is locked.
		loginFlag=contact.isValid();
		if(loginFlag){
			pwdForgotText.setVisibility(View.INVISIBLE);
		}else{
			pwdForgotText.setVisibility(View.VISIBLE);
		}
		emailField.setEnabled(loginFlag?false:true);
		 // The forward button does the same thing as the save menu item.
		 forwardButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	saveContact();
	            }
	        });
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for the back and save items; other ids go to the superclass.
		switch (item.getItemId()) {
		case R.id.back_item:
			this.finish();
			break;
		case R.id.save_item:
			saveContact();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}

	/**
	 * Public with a single View parameter, the shape Android's XML onClick attribute calls.
	 */
	public void resetPwdOnClick(View v){
		startResetPwd();
	}

	private void startResetPwd() {
		userEmail=emailField.getText().toString();
		// Invalid input stops here, before any confirmation dialog is shown.
		if ( ! Utilities.validateEmailAddress( userEmail ) )
        {
            popupDialogManager.showErrorMessage("Please Check", "Please enter a valid email",null);
    		userEmail="";
            return;
        }
		
			popupDialogManager.showChoiceMessage("Please Confirm", String.format("Password reset instructions will be sent to %s",userEmail), "Send", "Cancel", 
					new  DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog, int which) {
							popupDialogManager.hideChoiceMessage();
							runResetPwdTask();

						}

					}, 

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							popupDialogManager.hideChoiceMessage();

						}
					});
		}
	private void runResetPwdTask() {
		// Checked again because the timeout's Retry calls this directly, bypassing startResetPwd.
		if ( Utilities.validateEmailAddress( userEmail ) )
        {
			popupDialogManager.showWaitMessage("Please Wait", "Sending Email");
			resetPwdTask = new ResetPasswordTask();
			resetPwdTask.execute(userEmail);
			stopHandler.postDelayed(mStopSyncTask, 60000);
		}
		
	}

	/**
	 * The timeout is removed first so it cannot fire after the result is shown.
	 */
	private void resetPwdCompleted(boolean inError) {
		stopHandler.removeCallbacks(mStopSyncTask);
		popupDialogManager.hideWaitMessage();
		if (inError) {
			popupDialogManager.showErrorMessage("Please Check", resetPwdTask.getError(), null);
		} else { 
			popupDialogManager.showInfoMessage("Please check your email for password reset instructions",
					stopActivityListener);
		}

	}

	/**
	 * Runs the reset call off the UI thread; an empty error string means success.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, Void> {

		private String error = "";

		@Override
		protected Void doInBackground(String... params) {
			ContactService service = ContactService.getInstance(MyDetails.this);
			service.resetPassword(params[0]);
			error = service.getError();
			return null;
		}

		protected void onPostExecute(Void params) {
			// For example, error "" gives length 0, so inError is false and the email-sent info
			// message is shown.
			resetPwdCompleted(error.length() > 0);
		}

		public String getError(){
			return error;
		}
	}

	/**
	 * A fresh Contact is built from all four fields; if it fails isValid its own error message is
	 * shown and no task or timeout starts.
	 */
	private void saveContact(){
		new_contact = new Contact(getApplicationContext());
		new_contact.ContactName=contactNameField.getText().toString();
		new_contact.ContactPhone=phoneNumberField.getText().toString();
		new_contact.Username=emailField.getText().toString();
		new_contact.Pwd=pwdField.getText().toString();
		if(!new_contact.isValid()){
			popupDialogManager.showErrorMessage("Please Check", new_contact.getErrorMessage(), null);
			return;
		}else{
			saveTask = new SaveContactTask(MyDetails.this);
			// The message is "Updating your details" when loginFlag is true, otherwise "Signing in
			// your profile".
			popupDialogManager.showWaitMessage("Please Wait", loginFlag?"Updating your details":"Signing in your profile");
			saveTask.execute(new_contact); 
			stopHandler.postDelayed(mStopSyncTask, 60000);
		}
	}
	
	/**
	 * Called back by SaveContactTask, which was given this activity. The shared contact changes
	 * only on success, so a failed save leaves the stored details untouched.
	 */
	public void contactSaved(boolean inError) {
		stopHandler.removeCallbacks(mStopSyncTask);
		popupDialogManager.hideWaitMessage();
		if (inError) { 
			popupDialogManager.showErrorMessage("Please Check",
					saveTask.getError(), null);
		} else {
			contact.ContactName=new_contact.ContactName;
			contact.ContactPhone=new_contact.ContactPhone;
			contact.Username=new_contact.Username;
			contact.Pwd=new_contact.Pwd;
			if(loginFlag){
				popupDialogManager.showInfoMessage("Your details saved",
						stopActivityListener);
			}else{
				// A first sign-in goes on to pull the user's favourites before the screen closes.
				syncFavourites();
			}
		}
	}
	
	private void syncFavourites() {
		syncFavouritesTask = new SyncFavouritesTask(MyDetails.this);
		popupDialogManager.showWaitMessage("Please Wait", "Syncing your favourites");
		syncFavouritesTask.execute();
		stopHandler.postDelayed(mStopSyncTask, 60000);
	}	

	/**
	 * An error ends the chain with the task's message; success moves on to booking history.
	 */
	public void FavouriteSyncComplete(boolean inError) {
		stopHandler.removeCallbacks(mStopSyncTask);
		popupDialogManager.hideWaitMessage();
		if (inError) { 
			popupDialogManager.showErrorMessage("Please Check",
					syncFavouritesTask.getError(), null);
		} else {
			syncBookingHistory();
		}
	}
	
	private void syncBookingHistory() {
			syncBookingTask = new SyncBookingsTask(MyDetails.this);
			popupDialogManager.showWaitMessage("Please Wait", "Syncing your booking history");
			syncBookingTask.execute();
			stopHandler.postDelayed(mStopSyncTask, 60000);
	}	

	/**
	 * Last step of the chain: the same saved message is shown whatever inError is, and its
	 * listener is the activity's stop listener.
	 */
	public void BookingSyncComplete(boolean inError) {
		stopHandler.removeCallbacks(mStopSyncTask);
		popupDialogManager.hideWaitMessage();
		popupDialogManager.showInfoMessage("Your details saved",	stopActivityListener);
		
	}
}
