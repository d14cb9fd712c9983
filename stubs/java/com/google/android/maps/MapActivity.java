// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps), no tiles: the activity a MapView lives in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
