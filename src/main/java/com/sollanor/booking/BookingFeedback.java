/*
 * Issue-report screen for one booking, read from the intent extras under the serializable_booking
 * key. The reason picker opens at once from onCreate and again on tapping reasonCell; picking an
 * entry sets reason and its label. submitFeedback sends booking ID, reason and comments through
 * BookingService on a background task guarded by a 10-second watchdog. feedbackSent clears the
 * watchdog and shows either a retry choice or a thank-you.
 */
package com.sollanor.booking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.core.CabsActivity;
import com.sollanor.service.BookingService;
import com.sollanor.vo.Booking;

//booking feedback -- reason and comments
public class BookingFeedback extends CabsActivity {
	private Booking booking;
	private TableRow reasonCell;
	private TextView reasonLabel;
	/**
	 * Empty when no reason is picked or Cancel was chosen; submitFeedback sends it as it stands.
	 */
	private String reason = "";
	private EditText commentsField;
	private TableRow submitCell;
	/**
	 * The final entry works as Cancel, because showReasonList treats the last index as clearing
	 * the choice, so it must stay last.
	 */
	private CharSequence[] reasons = 
			{	"Driver Was Rude Or Abusive",
				"I Was Not Picked Up",
				"I Was Overcharged",
				"Driver Went The Wrong Way",
				"Driver Refused Pick Up",
				"Condition Of The Car / Driver",
				"Driver Behaved Inappropriately",
				"Driver Failed To Follow Instructions",
				"Driver Was The Best",
				"Lost Property",
				"Other",
				"Cancel" };
	private SubmitFeedbackTask submitFeedbackTask;
	
	Handler stopHandler = new Handler();
	
	/**
	 * Runs 10 seconds after submitFeedback; while the task still runs it cancels it, which skips
	 * onPostExecute, and offers a confirm dialog that submits again.
	 */
	protected Runnable mStopUpdatingTask = new Runnable() {
	    public void run() {
	    	if (submitFeedbackTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
		        popupDialogManager.hideWaitMessage();
				if (submitFeedbackTask != null && submitFeedbackTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					submitFeedbackTask.cancel(true);
				}
				popupDialogManager.showConfirmMessage("Please Check", 
					"Unable to connect. Please try again or call Bayside Taxis", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				submitFeedback();
	    			}});
	    	}
	    }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_feedback);
        
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras holding a Booking under this key, because the task later
        // reads booking.bookingID.
        booking = (Booking)extras.getSerializable(getString(R.string.serializable_booking));

        reasonCell = (TableRow)findViewById(R.id.reasonCell);
        reasonLabel = (TextView)findViewById(R.id.reasonLabel);
        
        reasonCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showReasonList();
            } 
        });
        
        commentsField = (EditText)findViewById(R.id.commentsField);
        submitCell = (TableRow)findViewById(R.id.submitCell);
        
        submitCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	submitFeedback();
            } 
        });

        // Opens the picker straight away so a reason is asked for before comments are typed.
        showReasonList();
    }
    
    private void showReasonList() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(BookingFeedback.this);
        builder.setTitle("Please Select");
    	builder.setItems(reasons, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// With 12 entries, indexes 0 to 10 set that text as the reason; index 11,
		    	// "Cancel", clears reason and resets the label to "Reason".
		    	if (item < reasons.length - 1) {
		    		reason = reasons[item].toString();
		    		reasonLabel.setText(reason);
		    	} else {
		    		reason = "";
		    		reasonLabel.setText("Reason");
		    	}
		    }
		});
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Sends whatever reason and comments are set, even if empty; each call replaces
	 * submitFeedbackTask and posts a new watchdog.
	 */
	private void submitFeedback() {
		popupDialogManager.showWaitMessage("Please Wait", "Contacting Bayside Taxis");
		submitFeedbackTask = new SubmitFeedbackTask();
		submitFeedbackTask.execute();
		stopHandler.postDelayed(mStopUpdatingTask, 10000);
	}
	
	
    /**
     * Runs on the UI thread from onPostExecute; removing the watchdog first keeps it from
     * cancelling or prompting again after a result has arrived.
     */
    private void feedbackSent(boolean inError) {
		stopHandler.removeCallbacks(mStopUpdatingTask);
		popupDialogManager.hideWaitMessage();
		
		if (inError) {
			popupDialogManager.showChoiceMessage("Please Check", submitFeedbackTask.getError(), 
				"Try Again", "Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				submitFeedback();
    			}} , stopActivityListener);
		}else {
			popupDialogManager.showInfoMessage("Thank you. We have received your feedback", stopActivityListener);
		}
    }

    class SubmitFeedbackTask extends AsyncTask<Void, Void, Boolean> {
    	private String error = "";
		
		@Override
		protected Boolean doInBackground(Void... params) {
			BookingService bookingService = BookingService.getInstance(BookingFeedback.this);
			// Sends the comments as typed together with the reason string chosen in the picker.
			bookingService.sendIssueReport(booking.bookingID, reason, commentsField.getText().toString());
			error = bookingService.getError();
			
			return (error.length() == 0) ? true : false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			feedbackSent(error.length() > 0);
		}

		public String getError() {
			return error;
		}
    }
}
