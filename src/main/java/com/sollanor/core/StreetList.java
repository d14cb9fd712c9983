/*
 * Lists the streets of the suburb given by the "suburbID" extra, using ItemList's search and
 * letter headers. A tapped Street is returned under the serializable_street key with result code
 * 2. When the "forwardButtonEnabled" extra is true, the forward button returns an empty Street in
 * the same way.
 */
package com.sollanor.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sollanor.R;
import com.sollanor.dao.LocationDAO;
import com.sollanor.lib.Street;

public class StreetList extends ItemList {

	boolean forwardButtonEnabled;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        titleLabel.setText("STREETS");
        
        // get bundle parameters
        Bundle extras = getIntent().getExtras();
        long suburbID = extras.getLong("suburbID");
        forwardButtonEnabled = extras.getBoolean("forwardButtonEnabled"); 
                
        LocationDAO locationDAO = new LocationDAO(this);
        allItems = locationDAO.getStreets(suburbID);
        
		// The first empty-query filter pass copies allItems into listItems with headers; without
		// it the list stays empty until the user types.
		mHandler.postDelayed(mUpdateTimeTask, 500);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The forward button is found by super.onStart, so this block must follow that call.
		if (forwardButtonEnabled) {
			forwardButton.setVisibility(View.VISIBLE);
			forwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Returned as built by the no-argument constructor, without a chosen street.
					Street street = new Street();
					returnResult(street);					
				}
			});  				
		}
	}		
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		
		Object obj = this.listItems.get(position);
		// Letter header rows are ignored; only Street rows return a result.
		if (obj.getClass().equals(Street.class)) {
			Street street = (Street)obj;
			returnResult(street);
		}
	}	
	
	private void returnResult(Street street) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(getString(R.string.serializable_street), street);               
        setResult(2, returnIntent); 
        
        finish();		
	}
}
