/*
 * Lets the user pick a date and a time, starting from the current moment, and returns them as one
 * GregorianCalendar. Tapping the date or time row opens the matching picker dialog through
 * showDialog and onCreateDialog. Each dialog listener copies its values into both the m* fields
 * and returnDate, then refreshes the two labels. The forward button sends returnDate back under
 * "datetime" with result code 4 and closes the screen.
 */
package com.sollanor.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sollanor.R;
import com.sollanor.lib.Utilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePicker extends CabsActivity {
	/**
	 * Dialog IDs passed to showDialog and switched on in onCreateDialog.
	 */
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;

	/**
	 * Holds the value returned; only year through minute are ever set, so seconds and milliseconds
	 * keep the values from when this object was built.
	 */
	private GregorianCalendar returnDate = new GregorianCalendar();
	
	private TextView mDateDisplay;
	private TextView mTimeDisplay;
	
	private TableRow mPickDateCell;
	private TableRow mPickTimeCell;
	private int mHour;
	private int mMinute;
	private int mYear;
	private int mMonth;
	private int mDay;
	private ImageButton okButton;
	
	/**
	 * For example, choosing 2:05 PM arrives as hourOfDay 14 and minute 5 and is stored as
	 * HOUR_OF_DAY 14 and MINUTE 5.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			
			returnDate.set(Calendar.HOUR_OF_DAY, mHour);
			returnDate.set(Calendar.MINUTE, mMinute);

			updateDisplay();
		}
	};
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, 
		int monthOfYear, int dayOfMonth) {
			mYear = year;
			// The month is zero-based as in Calendar, so March arrives as 2 and is stored
			// unchanged.
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			
			returnDate.set(Calendar.YEAR, mYear);
			returnDate.set(Calendar.MONTH, mMonth);
			returnDate.set(Calendar.DAY_OF_MONTH, mDay);
			
			updateDisplay();
		} 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_picker);
		
		// capture our View elements
		mDateDisplay = (TextView) findViewById(R.id.dateDisplay);
		mPickDateCell = (TableRow) findViewById(R.id.pickDateCell);
		mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
		mPickTimeCell = (TableRow) findViewById(R.id.pickTimeCell);
		// The header's forward button acts as the OK button on this screen.
		okButton = (ImageButton) findViewById(R.id.forwardButton);
		
		// Seeds the fields and returnDate from now, so the labels and the first dialogs open on
		// the current date and time.
		GregorianCalendar c = (GregorianCalendar) Calendar.getInstance();

		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		
		returnDate.set(Calendar.YEAR, mYear);
		returnDate.set(Calendar.MONTH, mMonth);
		returnDate.set(Calendar.DAY_OF_MONTH, mDay);
		returnDate.set(Calendar.HOUR_OF_DAY, mHour);
		returnDate.set(Calendar.MINUTE, mMinute);
		
		//add a click listener to the button
		mPickDateCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		//add a click listener to the button
		mPickTimeCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});		
		
		//add a click listener to the button
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    
                Intent returnIntent = new Intent();
                returnIntent.putExtra("datetime", returnDate);
                // Callers tell this result apart from the other pickers' results by code 4.
                setResult(4, returnIntent);
                finish();   
			}
		});		         
      
		// display the current time
		updateDisplay();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Activity keeps the dialog made for an ID, so the initial values passed here are those at
		// first opening, and later openings reuse that dialog. Unknown IDs return null.
		Dialog dialog = null;
		
		switch (id) {
    		case TIME_DIALOG_ID:
	    		// Passing false selects the 12-hour view.
	    		dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
	    		break;
	    	case DATE_DIALOG_ID:
	    		dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	    		break;
		}
			
		return dialog;
	}	
	
	/**
	 * Both labels are formatted from returnDate, not from the m* fields.
	 */
	private void updateDisplay() {
		mTimeDisplay.setText(
			Utilities.dateFormat(returnDate, Utilities.TIME_FORMAT));
		
		mDateDisplay.setText(
			Utilities.dateFormat(returnDate, Utilities.DATE_DISPLAY_FORMAT));		
	}
	
}
