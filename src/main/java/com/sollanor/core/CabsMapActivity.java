/*
 * Map-screen counterpart of CabsActivity, with the same header button setup and optional options
 * menu. It stays abstract because MapActivity requires subclasses to implement isRouteDisplayed.
 * onStart looks up the forward, back and title views in the current layout, so subclasses set
 * their content view first. A missing back button is skipped.
 */
package com.sollanor.core;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.lib.PopupDialogManager;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;

public abstract class CabsMapActivity extends MapActivity {
	
	public CabsMapActivity() {
		super();
	}
	
	/**
	 * Holds error messages collected by subclasses; this class only creates the empty list.
	 */
	protected ArrayList<String> errors = new ArrayList<String>();
	
	protected PopupDialogManager popupDialogManager = new PopupDialogManager(this);
	
	/**
	 * Subclasses set a positive menu resource before the menu is first created; zero means no
	 * menu.
	 */
	protected int optionsMenuResourceID = 0;
	protected CabsActivityMenuManager menuManager = new CabsActivityMenuManager(this);	
	
	protected ImageButton forwardButton;
	protected ImageButton backButton;
	protected TextView headerTitle;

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
		headerTitle = (TextView)findViewById(R.id.headerTitle);
		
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
}
