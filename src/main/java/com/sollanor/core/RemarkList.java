/*
 * Lists driver notes loaded from RemarkDAO and returns the tapped one as a String under "remark"
 * with result code 5.
 */
package com.sollanor.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sollanor.dao.RemarkDAO;

public class RemarkList extends ItemList {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        titleLabel.setText("NOTES TO DRIVER");
        
        RemarkDAO remarkDAO = new RemarkDAO(this);
        // Loaded straight into listItems, so the rows show without the letter headers the filter
        // adds.
        listItems = remarkDAO.getRemarks();
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Items are cast to String, since each row here holds a remark's text.
		String remark = (String)this.listItems.get(position);
		
        Intent returnIntent = new Intent();
        returnIntent.putExtra("remark", remark);               
        setResult(5, returnIntent); 
        
        finish();		
	}			
}
