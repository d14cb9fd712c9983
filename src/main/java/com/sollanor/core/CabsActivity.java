/*
 * Base screen for the app's activities: on each start it reloads the shared Contact and binds the
 * optional forward, back and title views, wiring the back button to close the screen. Subclasses
 * call setContentView in onCreate so that the lookups in onStart find their views. They can also
 * set optionsMenuResourceID to get a menu built by CabsActivityMenuManager. checkContact must run
 * after onStart because it reads the contact set there; when the contact is invalid it shows a
 * popup whose button opens MyDetails.
 */
package com.sollanor.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollanor.MyDetails;
import com.sollanor.R;
import com.sollanor.lib.PopupDialogManager;
import com.sollanor.vo.Contact;

import java.util.ArrayList;

public class CabsActivity extends Activity {

	protected ArrayList<String> errors = new ArrayList<String>();
	
	protected PopupDialogManager popupDialogManager = new PopupDialogManager(this);
	
	/**
	 * Zero means no options menu; any positive menu resource ID is handed to the menu manager.
	 */
	protected int optionsMenuResourceID = 0;
	protected CabsActivityMenuManager menuManager = new CabsActivityMenuManager(this);	
	
	protected ImageButton forwardButton;
	protected ImageButton backButton;
	protected TextView headerTitle;
	
	/**
	 * Shared dialog button handler for subclasses that close the screen after showing a message.
	 */
	protected final DialogInterface.OnClickListener stopActivityListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	
	protected Contact contact;

	@Override
	protected void onStart() {
		super.onStart();
		
		// Fetched again on every start, so returning from MyDetails sees the updated contact.
		contact = Contact.getInstance(this);
		
		forwardButton = (ImageButton)findViewById(R.id.forwardButton); 
		
		backButton = (ImageButton)findViewById(R.id.backButton);
		headerTitle = (TextView)findViewById(R.id.headerTitle);
		
		// Layouts without a back button leave it null, and then no listener is set.
		if (backButton != null) {		
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		if (optionsMenuResourceID>0) {
			menuManager.createOptionsMenu(menu, optionsMenuResourceID);
		}
		
		return true;
	}	

	protected void showMyDetailsWithMessage() {
		popupDialogManager.showInfoMessage("Your details are required for this option",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMyDetails();
					}
				});
	}
	
	protected void showMyDetails() {
		Intent i = new Intent(this, MyDetails.class);
		startActivity(i);
	}

	/**
	 * Checks to see if we have a valid contact, if we do not, it shows detail page
	 */
	protected boolean checkContact() {
		// Returns true only for a valid contact; on false the details screen is already being
		// offered, so the caller should not go on.
		boolean ret = true;
		
		if (contact.isValid()==false) {
			showMyDetailsWithMessage();
			ret = false;
		}
		
		return ret;
	}	
}
