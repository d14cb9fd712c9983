/*
 * Shows a bundled HTML help page, named by the "mFileName" extra, in a WebView with JavaScript
 * enabled, and sets the header text from a fixed title map.
 */
package com.sollanor.core;

import android.os.Bundle;
import android.webkit.WebView;

import com.sollanor.R;

import java.util.HashMap;

public class Help extends CabsActivity {
	
    private HashMap<String,String> titles = new HashMap<String,String>();
    
	private WebView browser;
	private String mFileName;
	
	public void onCreate(Bundle bundle) {		
            
        super.onCreate (bundle);

        titles.put("my13cabs.html", "WHAT IS my13CABS");
      
        mFileName = this.getIntent().getExtras().getString("mFileName");
        setContentView(R.layout.help_view);		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// headerTitle is bound by super.onStart, so this must follow it; file names missing from
		// the map look up null.
		headerTitle.setText(titles.get(mFileName));
		
		browser = (WebView)findViewById(R.id.webkit);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.loadUrl("file:///android_asset/Help/"+mFileName);
	}
}
