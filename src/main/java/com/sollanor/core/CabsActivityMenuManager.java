/*
 * Inflates the given menu resource into the passed options menu using the menu inflater of the
 * activity held since construction.
 */
package com.sollanor.core;

import android.app.Activity;
import android.view.Menu;

/**
 * Builds the options menus of the three base activities from a menu resource.
 */
public class CabsActivityMenuManager {

	private final Activity activity;

	public CabsActivityMenuManager(Activity activity) {
		this.activity = activity;
	}

	public void createOptionsMenu(Menu menu, int menuResourceID) {
		activity.getMenuInflater().inflate(menuResourceID, menu);
	}
}
