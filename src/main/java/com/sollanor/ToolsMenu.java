/*
 * Menu screen that routes taps on five table rows to other screens or to a local data update. The
 * fare estimator, feedback and update rows first pass checkContact(). The update shows a wait
 * message, runs UpdateDbTask off the UI thread and posts a 60-second watchdog on stopHandler.
 * completeUpdatingDb removes that watchdog when the task finishes, while the watchdog cancels a
 * task still running and offers a retry. The stored db_version parameter is the state the task
 * reads and advances.
 */
package com.sollanor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TableRow;

import com.sollanor.appfeedback.AppFeedbackForm;
import com.sollanor.core.CabsActivity;
import com.sollanor.dao.ParameterDAO;
import com.sollanor.fareestimator.FareEstimatorForm;
import com.sollanor.lib.Parameter;
import com.sollanor.lib.Utilities;
import com.sollanor.ranks.RanksMap;
import com.sollanor.service.UpdateDbService;

public class ToolsMenu extends CabsActivity {
	private TableRow ranksCell;
	private TableRow fareEstimatorCell;
	private TableRow whistlerCell;
	private TableRow updateCell;
	private TableRow appFeedbackCell;
	/**
	 * Watchdog built in onCreate; it always hides the wait message but only cancels and prompts
	 * while updateDbTask is still RUNNING.
	 */
	private Runnable mStopTaskRunnable;
	private Handler stopHandler = new Handler();
	private UpdateDbTask updateDbTask;
	/**
	 * Current db_version parameter, loaded and advanced by UpdateDbTask on its background thread.
	 */
	private Parameter dbVersion;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_menu);
        
        ranksCell = (TableRow)findViewById(R.id.ranksCell);
        fareEstimatorCell = (TableRow)findViewById(R.id.fareEstimatorCell);
        whistlerCell = (TableRow) findViewById(R.id.whistlerCell);
        updateCell = (TableRow) findViewById(R.id.updateDbCell);
        appFeedbackCell = (TableRow) findViewById(R.id.appFeedbackCell);
        
        ranksCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showRanks();
            } 
        });
        
        fareEstimatorCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showFareEstimator();
            } 
        });
        
        whistlerCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showWhistler();
            } 
        });
        
        updateCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	updateDbVersion();
            } 
        });
        
        appFeedbackCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showFeedback();
            } 
        });
        
        // Fires 60 seconds after updateDbVersion starts a task; a cancelled AsyncTask skips
        // onPostExecute, so this dialog takes the place of completeUpdatingDb, and Retry starts a
        // fresh task and watchdog.
        mStopTaskRunnable = new Runnable() {
            public void run() {
            	popupDialogManager.hideWaitMessage();
            	if (updateDbTask != null && updateDbTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            		updateDbTask.cancel(true);
            		popupDialogManager.showChoiceMessage("Please Check", 
                			"Unable to connect. Please try again or call Bayside Taxis", "Retry", "Cancel", new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int id) {
    	    				updateDbVersion();
    	    			}} , stopActivityListener);
            	}
            }
        };
    }
    
    @Override
    protected void onDestroy() {
    	// Drops a pending watchdog so it cannot show dialogs after the activity is destroyed.
    	stopHandler.removeCallbacks(mStopTaskRunnable);
    	super.onDestroy();
    }
    
    private void showRanks() {
    	Intent i = new Intent(this, RanksMap.class);
    	startActivity(i);
    }
    
    private void showFareEstimator() {
    	if (checkContact()) {
    		Intent i = new Intent(this, FareEstimatorForm.class);
    		startActivity(i);
    	}
    }
    
    private void showWhistler() {
    	Intent i = new Intent(this, CabWhistle.class);
    	startActivity(i);
    }
    
    private void showFeedback() {
    	if (checkContact()) {
    		Intent i = new Intent(this, AppFeedbackForm.class);
    		startActivity(i);
    	}
    }
    
    /**
     * Shows the wait message, starts the background update and posts its 60000 ms watchdog
     * together; completeUpdatingDb or mStopTaskRunnable must later hide the message.
     */
    private void updateDbVersion() {
    	if (checkContact()) {
    		popupDialogManager.showWaitMessage("Please Wait", "Checking for update");
    		updateDbTask = new UpdateDbTask();
    		updateDbTask.execute();
    		stopHandler.postDelayed(mStopTaskRunnable, 60000);
    	}
    }
    
    /**
     * Runs on the UI thread from onPostExecute; removing the watchdog first keeps it from
     * cancelling a finished task or showing a second dialog, and the error text is read from
     * updateDbTask, the task that just finished.
     */
    private void completeUpdatingDb(boolean inError) {
        stopHandler.removeCallbacks(mStopTaskRunnable);
		popupDialogManager.hideWaitMessage();
		if (inError) {
			popupDialogManager.showErrorMessage("Please Check", 
				updateDbTask.getError(), null);
		} else {
			popupDialogManager.showInfoMessage("Your address book is up to date", null);
		}
	}
    
    //===== helper classes
    private class UpdateDbTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Empty means success; onPostExecute treats any non-empty text as an error.
    	 */
    	String error = "";

		@Override
		protected Void doInBackground(Void... params) {			
			// Steps the local data one version at a time until getNextDbVersion returns 0. For
			// example, stored "3", next 4: it upgrades to 4, saves "4", and stops if the next
			// lookup returns 0. A failed step is not saved, so the next update takes it again, and
			// the last call's error is reported.
			try {
	    		//get db version number
	    		ParameterDAO dao = ParameterDAO.getInstance(ToolsMenu.this);
	    		dbVersion = dao.getParameter("db_version");
	    		// A blank parameterName is taken to mean no stored row, so version "1" is added as
	    		// the starting point.
	    		if (Utilities.stringIsNullOrEmptyOrBlank(dbVersion.parameterName)) {
	    			//this is the first update
	    			dbVersion = new Parameter("db_version", "1");
	    			dao.addParameter(dbVersion);
	    		}
	    		UpdateDbService udService = UpdateDbService.getInstance(ToolsMenu.this);
	    		int nextVersion = udService.getNextDbVersion(dbVersion.parameterValue);
	    		while (nextVersion != 0) {
	    			//upgrade to next version
	    			udService.upgradeToDbVersion(nextVersion + "");
	    			// Stops at the first failed step, before its version number is saved.
	    			if (udService.getError().length() > 0) break;
	    			dbVersion.parameterValue = nextVersion + "";
	    			dao.saveParameter(dbVersion);
	    			nextVersion = udService.getNextDbVersion(dbVersion.parameterValue);
	    		}
	    		error = udService.getError();
			} catch (Exception ex) {
				// Any exception, from the DAO or the service, is reported as the generic text
				// "Error" instead of the service's own message.
				error = "Error";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			completeUpdatingDb(error.length() > 0);
		}
		
		public String getError() {
			return error;
		}
    }
}
