/*
 * List-screen counterpart of CabsActivity. onStart binds the optional forward and back buttons
 * from the current layout, with the back button closing the screen. onCreateOptionsMenu builds a
 * menu only when a subclass has set a positive optionsMenuResourceID. Subclasses must set their
 * content view before onStart runs, or the lookups return null.
 */
package com.sollanor.core;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.sollanor.R;
import com.sollanor.lib.PopupDialogManager;

public class CabsListActivity extends ListActivity {

	protected LayoutInflater mInflater;
	
	protected PopupDialogManager popupDialogManager = new PopupDialogManager(this);
	
	protected int optionsMenuResourceID = 0;
	protected CabsActivityMenuManager menuManager = new CabsActivityMenuManager(this);	
	
	protected ImageButton forwardButton;
	protected ImageButton backButton;

	protected final DialogInterface.OnClickListener stopActivityListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};	

	@Override
	protected void onStart() {
		super.onStart();
		
		forwardButton = (ImageButton)findViewById(R.id.forwardButton); 
		
		backButton = (ImageButton)findViewById(R.id.backButton);
		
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
		
		// Zero skips the menu manager; returning true still lets the system show the menu.
		if (optionsMenuResourceID>0) {
			menuManager.createOptionsMenu(menu, optionsMenuResourceID);
		}
		
		return true;
	}	
}
