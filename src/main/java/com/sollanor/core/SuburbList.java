/*
 * Lists suburbs for the location type given in the "locationType" extra and returns the tapped
 * Suburb under the serializable_suburb key with result code 1.
 */
package com.sollanor.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sollanor.R;
import com.sollanor.dao.LocationDAO;
import com.sollanor.lib.Suburb;

public class SuburbList extends ItemList {

	/**
	 * The default is overwritten in onCreate by the extra, which is null when the key is absent.
	 */
	private String locationType = "PickUp";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get bundle parameters
        locationType = this.getIntent().getExtras().getString("locationType");        
        
        titleLabel.setText("SUBURBS");
        
        
        
        LocationDAO locationDAO = new LocationDAO(this);
        allItems = locationDAO.getSuburbs("", locationType);
        
		// Same first empty-query filter pass as in StreetList, which moves allItems into listItems
		// with letter headers.
		mHandler.postDelayed(mUpdateTimeTask, 500);
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		
		Object obj = this.listItems.get(position);
		// Header rows are LetterListItem objects, so taps on them return nothing.
		if (obj.getClass().equals(Suburb.class)) {
			Suburb suburb = (Suburb)this.listItems.get(position);
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra(getString(R.string.serializable_suburb), suburb);               
	        setResult(1, returnIntent); 
	        
	        finish();			
		}
	}		

}
