/*
 * Collects a unit number and a street number as text. When the forward button is tapped, it
 * returns both as Strings under "unitNumber" and "streetNumber" with result code 3.
 */
package com.sollanor.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sollanor.R;

public class StreetNumber extends CabsActivity {

	private EditText unitNumberField;
	private EditText streetNumberField;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.street_number);

        unitNumberField = (EditText) findViewById(R.id.unit_number);
        streetNumberField = (EditText) findViewById(R.id.street_number);
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
				
		// forwardButton is bound in super.onStart, so the listener is set after that call; empty
		// fields are returned as empty strings.
		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("unitNumber", unitNumberField.getText().toString());
                returnIntent.putExtra("streetNumber", streetNumberField.getText().toString());              
                setResult(3, returnIntent); 
				finish();
					
			}
		});  		
	}
	
}
