/*
 * Feedback screen that sends the text typed in commentsField through AppFeedbackService on a
 * background task. The submit row and, when present, the inherited forward button both call
 * submitFeedback, which rejects blank text, shows a wait message, starts SubmitFeedbackTask and
 * posts a 10-second watchdog. feedbackSent removes the watchdog and shows either a retry choice
 * with the service error or a thank-you that hands off to stopActivityListener.
 */
package com.sollanor.appfeedback;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

import com.sollanor.R;
import com.sollanor.core.CabsActivity;
import com.sollanor.lib.Utilities;
import com.sollanor.service.AppFeedbackService;

public class AppFeedbackForm extends CabsActivity {
	private EditText commentsField;
	private TableRow submitCell;
	private SubmitFeedbackTask submitFeedbackTask;
	Handler stopHandler = new Handler();
	
	/**
	 * Runs 10 seconds after submitFeedback; while the task is still running it cancels it, which
	 * skips onPostExecute, and shows a confirm dialog whose button submits again.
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
        setContentView(R.layout.app_feedback);
        
        commentsField = (EditText)findViewById(R.id.commentsField);
        submitCell = (TableRow)findViewById(R.id.submitCell);
        
        submitCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	submitFeedback();
            } 
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        
		// forwardButton is inherited and may be null, so it is wired only when present, in onStart
		// after onCreate has set the layout.
		if (forwardButton != null) {
			forwardButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	submitFeedback();
		        } 
		    });
		}
    }

	private void submitFeedback() {
		// Whitespace-only text counts as empty here, yet the untrimmed text is what the task
		// sends.
		if (Utilities.stringIsNullOrEmptyOrBlank(commentsField.getText().toString().trim())) {
			popupDialogManager.showInfoMessage("Please complete the feedback field", null);
		} else {
			popupDialogManager.showWaitMessage("Please Wait", "Contacting Bayside Taxis");
			submitFeedbackTask = new SubmitFeedbackTask();
			submitFeedbackTask.execute();
			stopHandler.postDelayed(mStopUpdatingTask, 10000);
		}
	}
	
	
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
    	/**
    	 * Stays empty unless the service reports a problem; feedbackSent reads it through
    	 * getError.
    	 */
    	private String error = "";
		
		@Override
		protected Boolean doInBackground(Void... params) {
			AppFeedbackService service = AppFeedbackService.getInstance(AppFeedbackForm.this);
			service.sendCustomerFeedback(commentsField.getText().toString());
			// Success is judged only by the service's error text being empty, not by any return
			// value from the send.
			error = service.getError();
			
			return (error.length() == 0) ? true : false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Uses the stored error rather than result; both come from the same text, so they
			// agree.
			feedbackSent(error.length() > 0);
		}

		public String getError() {
			return error;
		}
    }
}
