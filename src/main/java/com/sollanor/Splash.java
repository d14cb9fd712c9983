/*
 * Spins an indicator while a background task creates, opens and updates the local database. On
 * success it opens MainMenu and finishes; on failure it shows the task's error text. The task
 * starts in onStart, so a new one runs each time the activity starts. The task's error string
 * carries the outcome from doInBackground to onPostExecute, which runs on the UI thread.
 */
package com.sollanor;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.sollanor.dao.DatabaseHelper;
import com.sollanor.lib.PopupDialogManager;

import java.io.IOException;

public class Splash extends Activity {
	private PopupDialogManager popupDialogManager = new PopupDialogManager(this);
	private CheckCreateDBTask checkCreateDBTask;
	
	@Override
	protected void onStart() {	
		checkCreateDBTask = new CheckCreateDBTask();
		checkCreateDBTask.execute();
		super.onStart();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        startAnimation();
    }
	
	public void startAnimation() {
		// Pivots at half the view's own width and height, so it spins about its centre: one full
		// turn per 1200 ms at constant speed, repeated forever.
		RotateAnimation rotation = new RotateAnimation(0, 360, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1200);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.activityIndicator).startAnimation(rotation);
	}
	
	private class CheckCreateDBTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * An empty string means success; each catch sets non-empty text.
		 */
		private String error = "";
		
		protected Boolean doInBackground(Void... params) {
			
			DatabaseHelper myDbHelper = new DatabaseHelper(Splash.this);
			boolean opened = false;
	
    		try {		
           	 	// The steps run in this order, and a failure skips the later ones; a database
           	 	// that was opened is still closed.
           	 	myDbHelper.createDatabase();
           	 	myDbHelper.openDatabase();
           	 	opened = true;
           	 	myDbHelper.updateDatabase();
           	 	myDbHelper.close();
    		} catch (IOException e) {
    			error = "Unable to Create Fatabase";
    		} catch (SQLException sqle) {
    			error = "Database Creation Was Incomplete";
    			// Closes only if openDatabase succeeded; an SQLException from createDatabase
    			// leaves nothing open.
    			if (opened) myDbHelper.close();
    		}
			
			return error.length() == 0 ? true : false;
		}
		
		protected void onPostExecute(Boolean result) {
			// The Boolean result is not used; success is read again from the error string.
			dbCreationComplete(error.length() > 0);
		}
		
		public String getError() {
    		return error;
    	}
	}
	
	private void dbCreationComplete(boolean in_error) {
		if (in_error) {
		    popupDialogManager.showErrorMessage("Error Occured", checkCreateDBTask.getError(), null);
		} else {
			Intent i = new Intent(this, MainMenu.class);     	
			startActivity(i);
	    	// Finishing removes the splash, so Back from MainMenu does not return here.
	    	finish();
		}
	}
}
