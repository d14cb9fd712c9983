/*
 * Booking details screen that adds a choice between two car types to what BookingInfoBase
 * provides. onCreate sets the layout before initView so both this class and the base class can
 * find their views. The radio buttons start checked from booking.carType and pass "Any" or "Wagon"
 * to setCarType when tapped.
 */
package com.sollanor.booking;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.sollanor.R;

public class BookingInfo extends BookingInfoBase {
	private RadioButton carTypeAnyButton;
	private RadioButton carTypeWagonButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_info);
        
        initView();
    }
    
    @Override
    protected void initView() {
    	super.initView();
    	
    	carTypeAnyButton = (RadioButton)findViewById(R.id.radioAny);
        carTypeWagonButton = (RadioButton)findViewById(R.id.radioWagon);
        
        // A carType other than "Any" or "Wagon" leaves both buttons unchecked; booking.carType
        // must be non-null here.
        carTypeAnyButton.setChecked(booking.carType.equals("Any"));
        carTypeWagonButton.setChecked(booking.carType.equals("Wagon"));
        
        carTypeAnyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {          
            	setCarType("Any"); 
            } 
        });
        
        carTypeWagonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {          
            	setCarType("Wagon"); 
            } 
        });
    }
}
